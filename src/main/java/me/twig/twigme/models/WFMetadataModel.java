package me.twig.twigme.models;

/**
 * Workflow metadata of a task card (its "wfMetaData" text): the task and estimate tags and the key
 * they are sent under.
 */
public class WFMetadataModel {

    private Tags tags;
    private String tagsObjectKey;

    public Tags getTags() {
        return tags;
    }

    public String getTagsObjectKey() {
        return tagsObjectKey;
    }

    public static class Tags {
        private String task;
        /**
         * For example "estimate::5".
         */
        private String estimate;

        public String getTask() {
            return task;
        }

        public String getEstimate() {
            return estimate;
        }
    }
}
