package me.twig.libs.charts.ganttchartlibrary.model;

/**
 * A task row of a Gantt chart: a bar from its start to its end date (yyyy-MM-dd). The bar takes
 * color ("#rrggbb") when given, else red for a critical task and blue for others. data is what the
 * task was made from, for the caller.
 */
public class Task {

    private String id;
    private String name;
    private String startDate;
    private String endDate;
    private String status;
    private String color;
    private double percentCompleted;
    private String description;
    private boolean critical;
    private Object data;

    public Task(String id, String name, String startDate, String endDate, String status, String color,
                double percentCompleted, String description, boolean critical, Object data) {
        this.id = id;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
        this.color = color;
        this.percentCompleted = percentCompleted;
        this.description = description;
        this.critical = critical;
        this.data = data;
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

    public String getStatus() {
        return status;
    }

    public String getColor() {
        return color;
    }

    public double getPercentCompleted() {
        return percentCompleted;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCritical() {
        return critical;
    }

    public Object getData() {
        return data;
    }
}
