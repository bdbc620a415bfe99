/*
 * Shared base for admin commands that print permissions as a table. Permission strings arrive
 * grouped under a source key. Each string is split on colons: the action comes from the second
 * field, the resource type from the third, and the resource name from the rest, which defaults to
 * * when absent. Strings for the same type and name are merged into one set of actions. The merged
 * entries are sorted by type and name, then printed in the requested format, with the actions
 * shown as letters such as -RW---. Subclasses call printPermissions, or printPermissionList for an
 * ungrouped collection.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.AdminSecure;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.util.AbstractTabularOutput;
import com.clarkparsia.stardog.util.TabularOutputFactory;
import com.google.common.base.Joiner;
import com.google.inject.Inject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class PermissionImpl<T extends AdminSecure> extends AdminSecureCmd<T> {

    @Inject
    protected PermissionImpl(Class<T> aCmd, PasswordReader reader) {
        super(aCmd, reader);
    }

    /**
     * The source column is added only when inherited permissions are requested. printPermissions
     * sizes each row from whichever header array it picks.
     */
    private static final String[] headersWithSource = new String[] { "Resource Type", "Resource Name", "Permissions", "Source" };
    private static final String[] headers = new String[] { "Resource Type", "Resource Name", "Permissions" };
    /**
     * actionTypes and actionLetters are parallel arrays: the letter at index i marks the action at
     * index i in formatActions, so both arrays must keep the same order and length.
     */
    private static final ActionType[] actionTypes = new ActionType[] { ActionType.CREATE, ActionType.READ,
                                              ActionType.WRITE, ActionType.DELETE,
                                              ActionType.LIST, ActionType.GRANT };
    private static final String[] actionLetters = new String[] { "C", "R", "W", "D", "L", "G" };

    /**
     * Grouping key for permissions. equals and hashCode use only the type and the name, so the
     * same resource listed under two sources collapses into one entry.
     */
    private static class PermissionTarget {
        private ResourceType resourceType;
        private String resourceName;
        private String source;

        public PermissionTarget(ResourceType type, String name, String source) {
            this.resourceType = type;
            this.resourceName = name;
            this.source = source;
        }

        public ResourceType getResourceType() {
            return this.resourceType;
        }

        public String getResourceName() {
            return this.resourceName;
        }

        public String getSource() {
            return this.source;
        }

        /**
         * Splits the string on colons and returns null when no resource type can be found. For
         * example, x:y has two parts and y is not *, so it yields null. x:* yields type * and name
         * *, and * must then still match a ResourceType's text like any other type.
         */
        public static PermissionTarget parse(String permission, String source) {
            String[] parts = permission.split(":");

            String resourceName = null;
            String resourceType = null;

            if (parts.length > 2) {
                resourceType = parts[2];
            } else {
                if (parts.length > 1 && parts[1].equals("*")) {
                    resourceType = "*";
                } else {
                    return null;
                }
            }

            // The name fields are rejoined with colons, so a name that contains colons survives
            // the split. For example, x:y:t:a:b gives type t and name a:b. String.split drops
            // trailing empty fields, so x:y:t: also gets name *.
            if (parts.length > 3) {
                resourceName = Joiner.on(":").join(Arrays.copyOfRange(parts, 3, parts.length));
            } else {
                // Resource name not specified, may represent all resources
                resourceName = "*";
            }

            // The type is matched against each enum constant's toString text, case-sensitively. An
            // unknown type yields null, and toPermissionMap then skips the string.
            for (ResourceType type : ResourceType.values()) {
                if (resourceType.equals(type.toString())) {
                    return new PermissionTarget(type, resourceName, source);
                }
            }

            return null;
        }

        @Override
        public int hashCode() {
            // The hash combines only the name and the type, which keeps it consistent with equals
            // below.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((resourceName == null) ? 0 : resourceName.hashCode());
            result = prime * result + ((resourceType == null) ? 0 : resourceType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof PermissionTarget))
                return false;
            PermissionTarget other = (PermissionTarget) obj;
            if (resourceName == null) {
                if (other.resourceName != null)
                    return false;
            } else if (!resourceName.equals(other.resourceName))
                return false;
            if (resourceType == null) {
                if (other.resourceType != null)
                    return false;
            } else if (!resourceType.equals(other.resourceType))
                return false;
            return true;
        }

    }

    /**
     * Used for comparing the order permission targets, so that they can be sorted. Compares the resource types,
     * then the resource names lexicographically, then the sources.
     * 
     */
    private static class PermissionComparator implements Comparator<PermissionTarget>{

        /**
         * The comparator holds no state, so one shared instance serves every comparison.
         */
        private static BracketFirstComparator bracketComparator = new BracketFirstComparator();
        
        @Override
        public int compare(PermissionTarget o1, PermissionTarget o2) {
            // first do resource type to group by resource type
            int v = o1.getResourceType().toString().compareTo(o2.getResourceType().toString());
            if (v != 0) {
                return v;
            } 

            // second do resource name to group the same resources together
            v = o1.getResourceName().compareTo(o2.getResourceName());
            if (v != 0) {
                return v;
            }
            
            // finally sort so sources starting with a bracket come first
            return bracketComparator.compare(o1.getSource(), o2.getSource());
        }
        
    }
    
    /**
     * Orders strings that start with [ before all others and treats two strings in the same group
     * as equal. For example, [a] vs b gives -1, and a vs b gives 0.
     */
    private static class BracketFirstComparator implements Serializable, Comparator<String> {

        @Override
        public int compare(final String s1, final String s2) {
            if (s1.startsWith("[")) {
                if (s2.startsWith("[")) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                if (s2.startsWith("[")) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Returns the ActionType whose text equals the second colon field. It returns null when there
     * is no second field or the field matches no constant.
     */
    private ActionType parseActionType(String aTarget) {
        String[] parts = aTarget.split(":");

        if (parts.length <= 1) {
            return null;
        }

        for (ActionType type : ActionType.values()) {
            if (type.toString().equals(parts[1])) {
                return type;
            }
        }

        return null;
    }

    /**
     * Builds the merged map. Each string under each source is parsed for a target and an action,
     * and a string that fails either parse is skipped. Actions for equal targets collect into one
     * set. HashMap keeps the first key inserted, so the source stored is that of the first string
     * met for the target.
     */
    private Map<PermissionTarget, Set<ActionType>> toPermissionMap(
            Map<String, Collection<String>> aActionMap) {
        Map<PermissionTarget, Set<ActionType>> permissions = new HashMap<PermissionTarget, Set<ActionType>>();

        for (Map.Entry<String, Collection<String>> entry : aActionMap
                .entrySet()) {
            for (String target : entry.getValue()) {

                PermissionTarget resourceTarget = PermissionTarget.parse(
                        target, entry.getKey());
                if (resourceTarget == null) {
                    continue;
                }

                ActionType actionType = parseActionType(target);
                if (actionType == null) {
                    continue;
                }

                Set<ActionType> actions = permissions.get(resourceTarget);
                if (actions == null) {
                    actions = new HashSet<ActionType>();
                    permissions.put(resourceTarget, actions);
                }

                actions.add(actionType);
            }
        }

        return permissions;
    }

    private String formatActions(final Set<ActionType> aActions) {
        StringBuffer acts = new StringBuffer();
        // ALL prints every letter, CRWDLG, whatever else the set holds.
        if (aActions.contains(ActionType.ALL)) {
            for (String letter : actionLetters) {
                acts.append(letter);
            }
        } else {
            // Each of the six actions gives its letter, or - when absent. For example, {READ,
            // WRITE} gives -RW---. Actions outside the six, other than ALL, do not appear.
            for (int i = 0; i < actionTypes.length; i++) {
                if (aActions.contains(actionTypes[i])) {
                    acts.append(actionLetters[i]);
                } else {
                    acts.append("-");
                }
            }
        }
        return acts.toString();
    }

    /*
     * Lists a flat collection of permissions under an empty source.
     */
    protected void printPermissionList(final Collection<String> aPermissions,
            final String aFormatString) {
        Map<String, Collection<String>> localPermissions = new HashMap<String, Collection<String>>();
        // The empty string is the only source key here. With inherited set to false, the source
        // column is left out, so that key is never printed.
        localPermissions.put("", aPermissions);
        printPermissions(localPermissions, aFormatString, false);
    }

    protected void printPermissions(
            final Map<String, Collection<String>> aActionMap, final String aFormatString,
            final boolean aIncludeInherited) {

        Map<PermissionTarget, Set<ActionType>> permissions = toPermissionMap(aActionMap);

        // The chosen header array also fixes the row width below, so every row has as many cells
        // as there are headers.
        String[] tabularOutputLabels = (aIncludeInherited) ? headersWithSource : headers;
        
        AbstractTabularOutput out = TabularOutputFactory.createTabularOutput(aFormatString,
                                                                             System.out,
                                                                             tabularOutputLabels);

        // The keys are copied into a list so they can be sorted, because HashMap iteration order
        // is unspecified.
        List<PermissionTarget> matchings = new LinkedList<PermissionTarget>(permissions.keySet());

        Collections.sort(matchings, new PermissionComparator());

        for (PermissionTarget resourceTarget : matchings) {
            // must accommodate all the entries in the header
            Object[] objects = new Object[tabularOutputLabels.length];
            objects[0] = resourceTarget.getResourceType().toString();
            objects[1] = resourceTarget.getResourceName();
            // permissions.get cannot return null here, because every key in the list came from
            // that map.
            objects[2] = formatActions(permissions.get(resourceTarget));

            // The fourth cell exists only with the with-source headers, so it is filled only in
            // that case.
            if (aIncludeInherited) {
                objects[3] = resourceTarget.getSource();
            }
            
            out.addRow(objects);
        }

        out.output();
    }

}
