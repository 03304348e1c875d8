/*
 * A light geofence record points to its parent by groupId. Tree keeps groups and geofences in two
 * flat lists and rebuilds the hierarchy on each call by scanning for matching parent ids. No index
 * is kept, so each lookup costs a full pass over a list.
 */
package com.evsadex.fortmonitor.backend.data;

import java.util.ArrayList;
import java.util.List;

public class GeoFancyLight {
    public long id;
    public String name;
    public long groupId;
    public String path;

    public GeoFancyLight() {
        id = 0;
        name = "";
        groupId = 0;
        path = "";
    }

    public static class Tree {
        public List<Group> groups = new ArrayList<>();
        public List<GeoFancyLight> geoFancies = new ArrayList<>();

        public Tree() {
        }

        /**
         * Returns the first group with this id, or null when none matches. If ids repeat, the
         * earlier entry in the list wins.
         */
        public Group getGroup(long id) {
            for (Group group : groups) {
                if (group.id == id) {
                    return group;
                }
            }
            return null;
        }

        /**
         * Returns a new list of the direct child groups only, in list order. It is empty when no
         * group has this parent id.
         */
        public List<Group> getGroupGroups(long groupId) {
            List<Group> groupGroups = new ArrayList<>();
            for (Group group : groups) {
                if (group.parentGroupId == groupId) {
                    groupGroups.add(group);
                }
            }
            return groupGroups;
        }

        /**
         * Returns a new list of the geofences placed directly in this group, leaving out those in
         * subgroups.
         */
        public List<GeoFancyLight> getGroupGeoFancies(long groupId) {
            List<GeoFancyLight> groupGeoFancies = new ArrayList<>();
            for (GeoFancyLight geoFancy : geoFancies) {
                if (geoFancy.groupId == groupId) {
                    groupGeoFancies.add(geoFancy);
                }
            }
            return groupGeoFancies;
        }

        /**
         * Walks the tree depth first. The geofences of each child group come first, through
         * recursion, and the group's own geofences come last. For example, group 1 with child
         * group 2 holding geofence B, and geofence A directly in 1, gives [B, A].
         */
        public List<GeoFancyLight> getGroupNestedGeoFancies(long groupId) {
            List<GeoFancyLight> groupNestedGeoFancies = new ArrayList<>();
            for (Group group : getGroupGroups(groupId)) {
                groupNestedGeoFancies.addAll(getGroupNestedGeoFancies(group.id));
            }
            groupNestedGeoFancies.addAll(getGroupGeoFancies(groupId));
            return groupNestedGeoFancies;
        }


        /**
         * A group links to its parent through parentGroupId. Its count fields are stored values
         * and are not worked out from the lists in Tree.
         */
        public static class Group {
            public long id;
            public String name;
            public long parentGroupId;
            public String path;
            public String childesPath;
            public int groupsCount;
            public int geoFanciesCount;

            public Group() {
                id = 0;
                name = "";
                parentGroupId = 0;
                path = "";
                childesPath = "";
                groupsCount = 0;
                geoFanciesCount = 0;
            }
        }
    }
}
