/*
 * Reads a JSON object whose "tags" key holds a nested object with string "estimate" and "task"
 * values. It also carries two fixed strings, "estimate::" on the nested class and "Tags" on the
 * outer one.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WFMetadataModel implements Serializable {

    public class WorkflowTag implements Serializable{

        @SerializedName("estimate")
        private String estimate;

        @SerializedName("task")
        private String task;

       public final String estimateReplaceString = "estimate::";

        public String getEstimate() {
            return estimate;
        }

        public void setEstimate(String estimate) {
            this.estimate = estimate;
        }

        public String getTask() {
            return task;
        }

        public void setTask(String task) {
            this.task = task;
        }
    }

    @SerializedName("tags")
    private WorkflowTag tags;

    /**
     * Uses a capital T, unlike the lower-case JSON key "tags" that fills the tags field.
     */
    private final String tagsObjectKey = "Tags";

    public WorkflowTag getTags() {
        return tags;
    }

    public void setTags(WorkflowTag tags) {
        this.tags = tags;
    }

    public String getTagsObjectKey() {
        return tagsObjectKey;
    }
}
