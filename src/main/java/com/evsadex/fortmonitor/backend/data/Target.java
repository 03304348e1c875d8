/*
 * Describes a tracked target: type, name, IMEI, status flags, latest alert level and data time,
 * map position and icon, and where it sits in a group. Tree keeps groups and targets in two flat
 * final lists and links them by parent id. Its queries scan those lists and can limit results to
 * starred targets. Group counts are stored values: hasStarredTargets and the starred filter on
 * groups read targetsStarredCount and never count targets themselves.
 */
package com.evsadex.fortmonitor.backend.data;

import java.util.ArrayList;
import java.util.List;

public class Target {
    public static final int TYPE_CAR = 0;
    public static final int TYPE_TRUCK = 1;
    public static final int TYPE_TRACTOR = 2;
    public static final int TYPE_ARROW = 3;
    public long id;
    public int type;
    public String name;
    public String imei;
    public Status status;
    public int latestAlertLevel;
    public long latestDataReceiveTime;
    public boolean isStarred;
    public Position position;
    public String mapIcon;
    public boolean isRotateMapIcon;
    public double rotateMapIconAngle;
    public long groupId;
    public String path;

    /**
     * Status and position start as fresh objects, so code reading them on a new target never sees
     * null.
     */
    public Target() {
        id = 0;
        name = "";
        type = TYPE_CAR;
        imei = "";
        status = new Status();
        latestAlertLevel = 0;
        latestDataReceiveTime = 0;
        isStarred = false;
        position = new Position();
        mapIcon = "";
        isRotateMapIcon = false;
        rotateMapIconAngle = 0;
        groupId = 0;
        path = "";
    }

    /**
     * Separate boolean status flags, all false at the start. The code does not tie one flag to
     * another.
     */
    public static class Status {
        public boolean hasData;
        public boolean isOnline;
        public boolean isNoGps;
        public boolean isMoving;
        public boolean isBlockedPayment;
        public boolean isBlockedPerson;
        public boolean isNotBlocked;

        public Status() {
            hasData = false;
            isOnline = false;
            isNoGps = false;
            isMoving = false;
            isBlockedPayment = false;
            isBlockedPerson = false;
            isNotBlocked = false;
        }
    }

    /**
     * Both lists are final. They are emptied in place by clear() and never replaced, so references
     * held elsewhere keep seeing the current contents.
     */
    public static class Tree {
        public final List<Group> groups = new ArrayList<>();
        public final List<Target> targets = new ArrayList<>();

        public Tree() {
        }

        public void clear() {
            groups.clear();
            targets.clear();
        }

        /**
         * Looks only at targetsStarredCount on the groups. With no groups, or with counts left at
         * 0, it returns false even when targets are starred.
         */
        public boolean hasStarredTargets() {
            for (Group group : groups) {
                if (group.targetsStarredCount > 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the first group with this id, or null. With repeated ids the earliest entry
         * wins.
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
         * With onlyStarred set, a child group is kept only if its stored starred count is above 0;
         * otherwise every direct child is returned.
         */
        public List<Group> getGroupGroups(long groupId, boolean onlyStarred) {
            List<Group> groupGroups = new ArrayList<>();
            for (Group group : groups) {
                if (group.parentGroupId == groupId && (!onlyStarred || group.targetsStarredCount > 0)) {
                    groupGroups.add(group);
                }
            }
            return groupGroups;
        }

        /**
         * Returns the targets placed directly in this group. With onlyStarred set, only those with
         * isStarred are kept.
         */
        public List<Target> getGroupTargets(long groupId, boolean onlyStarred) {
            List<Target> groupTargets = new ArrayList<>();
            for (Target target : targets) {
                if (target.groupId == groupId && (!onlyStarred || target.isStarred)) {
                    groupTargets.add(target);
                }
            }
            return groupTargets;
        }

        /**
         * Goes depth first: targets from the child groups come before the group's own targets.
         * With onlyStarred, a child group whose starred count is 0 is skipped with all its
         * subtree, even if it holds starred targets.
         */
        public List<Target> getGroupNestedTargets(long groupId, boolean onlyStarred) {
            List<Target> groupNestedTargets = new ArrayList<>();
            for (Group group : getGroupGroups(groupId, onlyStarred)) {
                groupNestedTargets.addAll(getGroupNestedTargets(group.id, onlyStarred));
            }
            groupNestedTargets.addAll(getGroupTargets(groupId, onlyStarred));
            return groupNestedTargets;
        }

        /**
         * Returns the first target with this id, or null when none matches.
         */
        public Target getTarget(long id) {
            for (Target target : targets) {
                if (target.id == id) {
                    return target;
                }
            }
            return null;
        }

        /**
         * Always builds a new list. With onlyStarred false it is a copy of all targets, so
         * changing it leaves the tree as it was.
         */
        public List<Target> getTargets(boolean onlyStarred) {
            List<Target> onlyStarredTargets = new ArrayList<>();
            for (Target target : targets) {
                if (onlyStarred && !target.isStarred) {
                    continue;
                }
                onlyStarredTargets.add(target);
            }
            return onlyStarredTargets;
        }


        /**
         * The counters are stored numbers set along with the group. Tree reads targetsStarredCount
         * when filtering by star.
         */
        public static class Group {
            public long id;
            public String name;
            public long parentGroupId;
            public String path;
            public String childesPath;
            public int groupsCount;
            public int targetsCount;
            public int targetsOnlineCount;
            public int targetsStarredCount;

            public Group() {
                id = 0;
                name = "";
                parentGroupId = 0;
                path = "";
                childesPath = "";
                groupsCount = 0;
                targetsCount = 0;
                targetsOnlineCount = 0;
                targetsStarredCount = 0;
            }
        }
    }
}
