package me.twig.twigme.models;

/**
 * One input widget of an INPUT form, as
 * {"widget": "...", "properties": [{"name", "value", "values", "metadata"}]}.
 */
public class InputWidgetDataModel {

    private String widget;
    private WidgetProperties[] properties;

    public String getWidget() {
        return widget;
    }

    public WidgetProperties[] getProperties() {
        return properties;
    }

    /**
     * One named property of a widget (TEXT, HINT, DEFAULT, LIST, ...).
     */
    public static class WidgetProperties {
        private String name;
        private String value;
        private String[] values;
        /**
         * Entries of a LIST property.
         */
        private WidgetMetadata[] metadata;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String[] getValues() {
            return values;
        }

        public WidgetMetadata[] getMetadata() {
            return metadata;
        }
    }

    /**
     * One entry of a list: the text shown, the value returned, and the dependency ids that tie it
     * to an entry of another list.
     */
    public static class WidgetMetadata {
        private String dep_id;
        private String on_dep_id;
        private String displayText;
        private String returnObject;

        public String getDep_id() {
            return dep_id;
        }

        public String getOn_dep_id() {
            return on_dep_id;
        }

        public String getDisplayText() {
            return displayText;
        }

        public String getReturnObject() {
            return returnObject;
        }
    }
}
