package me.twig.libs.charts.ganttchartlibrary.model;

/**
 * A milestone row of a Gantt chart: one marked day (yyyy-MM-dd).
 */
public class Milestone {

    private String id;
    private String name;
    private String date;

    public Milestone(String id, String name, String date) {
        this.id = id;
        this.name = name;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }
}
