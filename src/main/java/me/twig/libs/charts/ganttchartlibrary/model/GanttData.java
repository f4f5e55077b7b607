package me.twig.libs.charts.ganttchartlibrary.model;

import java.util.ArrayList;

/**
 * The one Gantt chart being shown: a project with its tasks and milestones. initGanttData
 * replaces the chart before it.
 */
public class GanttData {

    private static GanttData ganttData;

    private Project project;
    private ArrayList<Task> tasks;
    private ArrayList<Milestone> milestones;

    private GanttData(Project project, ArrayList<Task> tasks, ArrayList<Milestone> milestones) {
        this.project = project;
        this.tasks = tasks != null ? tasks : new ArrayList<Task>();
        this.milestones = milestones != null ? milestones : new ArrayList<Milestone>();
    }

    public static void initGanttData(Project project, ArrayList<Task> tasks, ArrayList<Milestone> milestones) {
        ganttData = new GanttData(project, tasks, milestones);
    }

    public static GanttData getGanttData() {
        return ganttData;
    }

    public Project getProject() {
        return project;
    }

    public ArrayList<Task> getTasks() {
        return tasks;
    }

    public ArrayList<Milestone> getMilestones() {
        return milestones;
    }
}
