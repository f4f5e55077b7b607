package me.twig.libs.charts.ganttchartlibrary.model;

/**
 * The project a Gantt chart covers; its start and end dates (yyyy-MM-dd) bound the chart's days.
 */
public class Project {

    private String id;
    private String name;
    private String startDate;
    private String endDate;

    public Project(String id, String name, String startDate, String endDate) {
        this.id = id;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
