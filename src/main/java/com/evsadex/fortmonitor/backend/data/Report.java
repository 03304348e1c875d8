/*
 * Describes an available report: its id, name, the selector trees it uses and its options. The
 * nested types give the option model, the file format names and the grouped report catalogue.
 * Trees are matched as plain strings against the TREE_ constants.
 */
package com.evsadex.fortmonitor.backend.data;

import java.util.ArrayList;
import java.util.List;

public class Report {
    /**
     * These strings are compared directly with the entries in trees, so their exact spelling
     * matters.
     */
    public static final String TREE_EVENTS = "events";
    public static final String TREE_OBJECTS = "objects";
    public static final String TREE_DRIVERS = "drivers";
    public static final String TREE_GEO_FANCIES = "geozones";
    public String id;
    public String name;
    public List<String> trees;
    public List<Option> options;
    public long groupId;

    /**
     * The lists start empty, not null, so hasTargetsTree works on a default instance.
     */
    public Report() {
        id = "";
        name = "";
        trees = new ArrayList<>();
        options = new ArrayList<>();
        groupId = 0;
    }

    /**
     * Uses List.contains, so it relies on String.equals against the objects tree name.
     */
    public boolean hasTargetsTree() {
        return trees.contains(TREE_OBJECTS);
    }

    public static class Event {
        public long id;
        public String name;

        public Event() {
        }
    }

    /**
     * One class serves every option kind. The type field holds one of the TYPE_ strings, and
     * separate fields carry the selected variant id, a boolean, an int with bounds, and a double
     * with bounds and digits. Options can nest through childOptions.
     */
    public static class Option {
        public static final String TYPE_SELECTION = "radiobutton";
        public static final String TYPE_SWITCH = "checkbox";
        public static final String TYPE_DURATION = "timespan";
        public static final String TYPE_NUMBER = "number";
        public String id;
        public String name;
        public String type;
        public List<ValueVariant> valueVariants;
        public String idValue;
        public boolean booleanValue;
        public int intMin;
        public int intMax;
        public int intValue;
        public double doubleMin;
        public double doubleMax;
        public int digits;
        public double doubleValue;
        public List<Option> childOptions;

        public Option() {
            id = "";
            name = "";
            type = "";
            valueVariants = new ArrayList<>();
            childOptions = new ArrayList<>();
        }

        /**
         * One choice for a selection option, with an id and a display name.
         */
        public static class ValueVariant {
            public String id;
            public String name;

            public ValueVariant() {
            }
        }
    }

    /**
     * File format names kept as string constants.
     */
    public static class FileFormat {
        public static final String PDF = "pdf";
        public static final String XLS = "xls";
    }

    public static class Tree {
        public List<Group> groups;

        public Tree() {
            groups = new ArrayList<>();
        }

        public static class Group {
            public long id;
            public String name;
            public List<Report> reports;

            public Group() {
                id = 0;
                name = "";
                reports = new ArrayList<>();
            }

            /**
             * Stops at the first report with a targets tree. An empty group returns false.
             */
            public boolean hasReportsWithTargetsTree() {
                for (Report report : reports) {
                    if (report.hasTargetsTree()) {
                        return true;
                    }
                }
                return false;
            }
        }
    }
}
