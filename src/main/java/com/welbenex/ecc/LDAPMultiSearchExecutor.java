package com.welbenex.ecc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Loads resource access rules from LDAP for many resource-name patterns using a single one-level
 * search.
 */
public class LDAPMultiSearchExecutor {

    private final static Logger LOGGER = Logger.getLogger(LDAPMultiSearchExecutor.class.getName());
    private final String resourceBase;
    private final String resourceMemberAttribute;
    private final String resourceRuleAttribute;
    private final String roleName;  // e.g. "cn" if the role is contained like "cn=ReadFiles"
    private final String objectClass;  // e.g. "orclresourcegroup" for OID
    private final String userPattern;  // e.g. "cn={0},ou=users,dc=example,dc=com"
    private final boolean debug;

    /**
     * Creates a new LDAPMultiSearchExecutor with OID schema configuration.
     *
     * @param resourceBase           The base DN to search under
     * @param resourceMemberAttribute The attribute containing members (orclaci)
     * @param resourceRuleAttribute   The attribute containing rules (orclentrytld)
     * @param roleName               The name of the role in the member DN, or null
     * @param objectClass            The object class to filter on (e.g. "orclresourcegroup" or "group")
     * @param userPattern            The pattern for identifying direct user DN entries in orclaci
     * @param debug                  Whether to emit debug output
     */
    public LDAPMultiSearchExecutor(String resourceBase,
                                    String resourceMemberAttribute,
                                    String resourceRuleAttribute,
                                    String roleName,
                                    String objectClass,
                                    String userPattern,
                                    boolean debug) {
        this.resourceBase = resourceBase;
        this.resourceMemberAttribute = resourceMemberAttribute;
        this.resourceRuleAttribute = resourceRuleAttribute;
        this.roleName = roleName;
        // An objectClass that is null or empty falls back to "group".
        this.objectClass = (objectClass != null && !objectClass.isEmpty()) ? objectClass : "group";
        this.userPattern = userPattern;
        this.debug = debug;
    }

    /**
     * Executes an optimized search for multiple resources in one or more queries.
     * Instead of N separate searches, this performs 1 search with an LDAP filter that matches all patterns.
     *
     * @param ctx       The DirContext to search in
     * @param patterns  List of patterns the resources should match (e.g. "/CICS/FOO*")
     * @param username  user DN if available (otherwise null), used in debug output
     * @param batchNum  the sequence number of this batch (from one - only different if doing retry batched search)
     * @param NumMulti  the total number of batches in this call (one or more)
     * @param maxPatterns the total number of pattern entries to search for (may be spread among multiple batches)
     * @param pattLast  where this batch's patterns start in the total sequence (zero-based)
     * @return Map of resource name to ResourceData for all matching resources
     * @throws NamingException if the search fails
     */
    public Map<String, ResourceData> executeMultiSearch(DirContext ctx, List<String> patterns, String username,
                                                         int batchNum, int NumMulti, int maxPatterns, int pattLast) throws NamingException {
        // Null or empty patterns return an immutable empty map without contacting the directory.
        if (patterns == null || patterns.isEmpty()) {
            return Collections.emptyMap();
        }

        // search result object
        Map<String, ResourceData> results = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // net result accumulator
        String searchFilter = buildMultiSearchFilter(patterns);

        SearchControls searchControls = new SearchControls();
        // Only direct children of resourceBase are searched.
        searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        searchControls.setReturningAttributes(new String[] {"cn", resourceRuleAttribute, resourceMemberAttribute});

        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D    executeMultiSearch: searching base: " + resourceBase);
            LOGGER.log(Level.FINEST, "HCI835D    executeMultiSearch: filter: " + searchFilter);
            // For example, pattLast 10 with 5 patterns logs the range "10-14".
            int maxPatt = pattLast + patterns.size() - 1; // these are zero-based so never neg
            if (NumMulti>1)
                LOGGER.log(Level.FINEST, "HCI835D    executeMultiSearch: patterns " +pattLast + "-" + maxPatt + " of "+maxPatterns +" (batch "+batchNum+" of "+NumMulti+")");
            else
                LOGGER.log(Level.FINEST, "HCI835D    executeMultiSearch: "+patterns.size()+" patterns");
        }

        NamingEnumeration<SearchResult> searchResults = ctx.search(resourceBase, searchFilter, searchControls);

        while (searchResults.hasMore()) {
            SearchResult result = searchResults.next();
            Attributes attrs = result.getAttributes();

            String resourceName = getAttributeValue(attrs, "cn");
            if (resourceName == null) {
                continue;
            }

            // Parse allow/deny defaults from orclentrytld
            String allowDefault = null;
            String denyDefault = null;
            // Default rules are values starting with "allow:" or "deny:", ignoring case. Their
            // remainders are lowercased and joined with commas. For example, "Allow:READ" plus
            // "allow:update" gives "read,update".
            String[] entryTlds = getAttributeValues(attrs, resourceRuleAttribute);
            if (entryTlds != null) {
                for (String tld : entryTlds) {
                    String tldLower = tld.toLowerCase();
                    if (tldLower.startsWith("allow:")) {
                        if (allowDefault == null)
                            allowDefault = tldLower.substring(6);
                        else
                            allowDefault = allowDefault + "," + tldLower.substring(6);
                    } else if (tldLower.startsWith("deny:")) {
                        if (denyDefault == null)
                            denyDefault = tldLower.substring(5);
                        else
                            denyDefault = denyDefault + "," + tldLower.substring(5);
                    }
                }
            }

            // Parse allow/deny rules from orclaci
            Map<String, String> allowAccessToGroup = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Map<String, String> denyAccessToGroup = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // User maps are case-sensitive HashMaps, unlike the group maps. Two DNs that differ
            // only in case are therefore stored separately.
            Map<String, String> allowAccessToUser = new HashMap<>();
            Map<String, String> denyAccessToUser = new HashMap<>();

            String[] members = getAttributeValues(attrs, resourceMemberAttribute);
            if (debug && username != null)
                LOGGER.log(Level.FINEST, "HCI835D      checking for user DN: " + username);
            if (members != null) {
                for (String member : members) {
                    if (debug)
                        LOGGER.log(Level.FINEST, "HCI835D      processing member: " + member);

                    // Try to split this compound "group" attribute into its DN and orclentrytld parts. group dn first.
                    String rolename = member;
                    String entrytld = null;
                    String splitAt = "," + resourceRuleAttribute + "=";
                    // Splits at the first ",<ruleAttribute>=" found, ignoring case. A match at
                    // index 0 does not count, so rolename stays the whole member.
                    int splitIdx = member.toLowerCase().indexOf(splitAt.toLowerCase());
                    if (splitIdx > 0) {
                        // Found splitter, so member is a compound attribute.
                        rolename = member.substring(0,splitIdx);
                        entrytld = member.substring(splitIdx + splitAt.length());
                        if (debug) {
                            LOGGER.log(Level.FINEST, "HCI835D        extracted DN: " + rolename);
                            LOGGER.log(Level.FINEST, "HCI835D        extracted " + resourceRuleAttribute + ": " + entrytld);
                        }
                    } else {
                        if (debug)
                            LOGGER.log(Level.FINEST, "HCI835D        no " + resourceRuleAttribute + " found in member entry");
                    }
                    // Now, if there's a userPattern and a split, then see whether the dn (before the split) matches.
                    // If it matches, the entry grants rules to a user directly. Otherwise, it is a group entry.

                    boolean isDirectUser = false;
                    // Direct-user detection happens only when a userPattern is set and the member
                    // carried an inline rule.
                    if (userPattern != null && !userPattern.isEmpty()) {
                        if (entrytld != null) {
                            // Transform userPattern for regex matching:
                            // - Escape backslashes (Windows paths)
                            // - Escape dots (domain separators like dc=example.com)
                            // - Replace {0} with wildcard (one or more chars)
                            // - Allow optional whitespace around commas
                            String patternRegex = userPattern
                                    .replace("\\", "\\\\")
                                    .replace(".", "\\.")
                                    .replace("{0}", ".+")  // match one or more characters
                                    .replace(",", "\\s*,\\s*");  // allow spaces around commas
                            try {
                                isDirectUser = rolename.matches("(?i)" + patternRegex);
                                if (debug) {
                                    if (isDirectUser)
                                        LOGGER.log(Level.FINEST, "HCI835D        DN matches userPattern - treating as user DN");
                                    else
                                        LOGGER.log(Level.FINEST, "HCI835D        DN does not match userPattern - treating as group DN");
                                }
                            } catch (Exception e) {
                                // Invalid regex pattern, treat as group DN
                                if (debug)
                                    LOGGER.log(Level.FINEST, "HCI835D        Failed to compile userPattern regex: " + e.getMessage());
                            }
                        }
                    }

                    if (isDirectUser) {
                        if (debug)
                            LOGGER.log(Level.FINEST, "HCI835D        detected DIRECT USER DN: " + rolename);
                        // Parse orclentrytld entries like "allow:read" or "allow:update" or "deny:read"/"deny:update"
                        String allowList = "";
                        String denyList = "";

                        // Rules are '/'-separated "kind:right" pairs. Pieces without exactly one
                        // ':' are skipped, and kinds other than allow or deny are ignored.
                        String[] tldParts = entrytld.split("/");
                        for (String tldPart : tldParts) {
                            String[] split = tldPart.split(":");
                            if (split.length == 2) {
                                if (split[0].equalsIgnoreCase("allow")) {
                                    if (!allowList.isEmpty())
                                        allowList += ",";
                                    allowList += split[1];
                                } else if (split[0].equalsIgnoreCase("deny")) {
                                    if (!denyList.isEmpty())
                                        denyList += ",";
                                    denyList += split[1];
                                }
                            }
                        }

                        if (!allowList.isEmpty()) {
                            // Repeated entries for the same DN add to the earlier list instead of
                            // replacing it.
                            if (allowAccessToUser.containsKey(rolename))
                                allowList = allowAccessToUser.get(rolename) + "," + allowList;
                            allowAccessToUser.put(rolename, allowList.toLowerCase());
                            if (debug)
                                LOGGER.log(Level.FINEST, "HCI835D        stored direct user allow: " + rolename + " -> " + allowList);
                        }
                        if (!denyList.isEmpty()) {
                            if (denyAccessToUser.containsKey(rolename))
                                denyList = denyAccessToUser.get(rolename) + "," + denyList;
                            denyAccessToUser.put(rolename, denyList.toLowerCase());
                            if (debug)
                                LOGGER.log(Level.FINEST, "HCI835D        stored direct user deny: " + rolename + " -> " + denyList);
                        }
                    } else {
                        // Parse group DN: extract role name and parse orclentrytld
                        String role = null;
                        String parsedEntrytld = entrytld;

                        // Only parse if roleName is configured
                        if (this.roleName != null && !this.roleName.isEmpty()) {
                            // The role value comes from the full member string split on commas. A
                            // "<ruleAttribute>=" part there can replace the earlier split value.
                            // Parts whose value itself contains '=' are ignored.
                            String[] memberparts = member.split(",");
                            for (String part : memberparts) {
                                String[] split = part.split("=");
                                if (split.length == 2) {
                                    if (split[0].equalsIgnoreCase(this.roleName)) {
                                        role = split[1];
                                        if (parsedEntrytld != null)
                                            break;
                                    } else if (split[0].equalsIgnoreCase(resourceRuleAttribute)) {
                                        parsedEntrytld = split[1];
                                        if (role != null)
                                            break;
                                    }
                                }
                            }
                        }

                        // Only parse group rules if we have both a role AND a rule
                        String allowList = "";
                        String denyList = "";

                        // A group rule is stored only when both a role and rule text exist. A
                        // member with no roleName configured contributes nothing.
                        if (role != null && parsedEntrytld != null) {
                            // Parse orclentrytld for this group
                            String[] tldParts = parsedEntrytld.split("/");
                            for (String tldPart : tldParts) {
                                String[] split = tldPart.split(":");
                                if (split.length == 2) {
                                    if (split[0].equalsIgnoreCase("allow")) {
                                        if (!allowList.isEmpty())
                                            allowList += ",";
                                        allowList += split[1];
                                    } else if (split[0].equalsIgnoreCase("deny")) {
                                        if (!denyList.isEmpty())
                                            denyList += ",";
                                        denyList += split[1];
                                    }
                                }
                            }

                            // Store group-based access rules
                            if (!allowList.isEmpty()) {
                                if (allowAccessToGroup.containsKey(role))
                                    allowList = allowAccessToGroup.get(role) + "," + allowList;
                                allowAccessToGroup.put(role, allowList.toLowerCase());
                            }
                            if (!denyList.isEmpty()) {
                                if (denyAccessToGroup.containsKey(role))
                                    denyList = denyAccessToGroup.get(role) + "," + denyList;
                                denyAccessToGroup.put(role, denyList.toLowerCase());
                            }
                        }
                    }
                }
            }

            // Create resource data structure
            ResourceData rd = new ResourceData(
                    resourceName,
                    allowDefault,
                    denyDefault,
                    allowAccessToGroup.isEmpty() ? null : allowAccessToGroup,
                    denyAccessToGroup.isEmpty() ? null : denyAccessToGroup,
                    allowAccessToUser.isEmpty() ? null : allowAccessToUser,
                    denyAccessToUser.isEmpty() ? null : denyAccessToUser
            );

            results.put(resourceName, rd);

            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D    executeMultiSearch: found resource: " + resourceName);
                if (allowDefault != null)
                    LOGGER.log(Level.FINEST, "HCI835D      default allow rule: " + allowDefault);
                if (denyDefault != null)
                    LOGGER.log(Level.FINEST, "HCI835D      default deny rule: " + denyDefault);
                for (String user : allowAccessToUser.keySet())
                    LOGGER.log(Level.FINEST, "HCI835D      direct user allow: " + user + " -> " + allowAccessToUser.get(user));
                for (String user : denyAccessToUser.keySet())
                    LOGGER.log(Level.FINEST, "HCI835D      direct user deny: " + user + " -> " + denyAccessToUser.get(user));
                if (!allowAccessToGroup.isEmpty())
                    LOGGER.log(Level.FINEST, "HCI835D      group allow rules: " + allowAccessToGroup);
                if (!denyAccessToGroup.isEmpty())
                    LOGGER.log(Level.FINEST, "HCI835D      group deny rules: " + denyAccessToGroup);
            }
        }

        if (debug)
            LOGGER.log(Level.FINEST, "HCI835D    executeMultiSearch: found " + results.size() + " matching resources");

        return results;
    }

    /**
     * Builds an LDAP search filter that matches any of the given patterns.
     *
     * @param patterns List of patterns that resources should match
     * @return LDAP filter string
     */
    private String buildMultiSearchFilter(List<String> patterns) {
        StringBuilder filter = new StringBuilder();
        // For example, patterns "A" and "B" give (&(objectClass=group)(|(cn=A)(cn=B))).
        filter.append("(&(objectClass=").append(objectClass).append(")(|");

        for (String pattern : patterns) {
            // '*' is escaped, so a trailing '*' in a pattern is matched literally and never acts
            // as a wildcard.
            String escapedPattern = escapeLDAPSearchFilter(pattern);
            filter.append("(cn=").append(escapedPattern).append(")");
        }

        filter.append("))" );

        return filter.toString();
    }

    /**
     * Escape special LDAP search filter characters per RFC 4515.
     *
     * @param filter The filter string to escape
     * @return The escaped filter string
     */
    private String escapeLDAPSearchFilter(String filter) {
        if (filter == null)
            return null;

        StringBuilder sb = new StringBuilder();
        for (char c : filter.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private String getAttributeValue(Attributes attrs, String attrName) {
        try {
            Attribute attr = attrs.get(attrName);
            if (attr == null) {
                return null;
            }
            // Only the first value of a multi-valued attribute is returned. Null is returned when
            // the attribute is missing or the directory read fails.
            Object value = attr.get();
            return value == null ? null : value.toString();
        } catch (NamingException e) {
            return null;
        }
    }

    private String[] getAttributeValues(Attributes attrs, String attrName) {
        try {
            Attribute attr = attrs.get(attrName);
            if (attr == null) {
                return null;
            }
            List<String> values = new ArrayList<>();
            NamingEnumeration<?> ne = attr.getAll();
            while (ne.hasMore()) {
                Object value = ne.next();
                if (value != null) {
                    values.add(value.toString());
                }
            }
            // Null values are dropped. An attribute with no remaining values gives null, never an
            // empty array.
            return values.isEmpty() ? null : values.toArray(new String[0]);
        } catch (NamingException e) {
            return null;
        }
    }

    /**
     * Data structure to hold resource information from LDAP.
     */
    public static class ResourceData {
        public final String name;
        public final String allowDefault;
        public final String denyDefault;
        public final Map<String, String> allowAccessToGroup;
        public final Map<String, String> denyAccessToGroup;
        public final Map<String, String> allowAccessToUser;
        public final Map<String, String> denyAccessToUser;

        public ResourceData(String name, String allowDefault, String denyDefault,
                            Map<String, String> allowAccessToGroup,
                            Map<String, String> denyAccessToGroup,
                            Map<String, String> allowAccessToUser,
                            Map<String, String> denyAccessToUser) {
            this.name = name;
            this.allowDefault = allowDefault;
            this.denyDefault = denyDefault;
            this.allowAccessToGroup = allowAccessToGroup;
            this.denyAccessToGroup = denyAccessToGroup;
            this.allowAccessToUser = allowAccessToUser;
            this.denyAccessToUser = denyAccessToUser;
        }

        @Override
        public String toString() {
            return "ResourceData{" +
                    "name='" + name + '\'' +
                    ", allowDefault='" + allowDefault + '\'' +
                    ", denyDefault='" + denyDefault + '\'' +
                    ", allowGroups=" + (allowAccessToGroup != null ? allowAccessToGroup.size() : 0) +
                    ", denyGroups=" + (denyAccessToGroup != null ? denyAccessToGroup.size() : 0) +
                    ", allowUsers=" + (allowAccessToUser != null ? allowAccessToUser.size() : 0) +
                    ", denyUsers=" + (denyAccessToUser != null ? denyAccessToUser.size() : 0) +
                    '}';
        }
    }
}
