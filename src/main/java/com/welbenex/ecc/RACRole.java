package com.welbenex.ecc;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A role (group) principal RACLogon adds to the subject: one per group of the user, and the
 * "Roles" group whose members are those roles.
 */
public class RACRole implements Principal, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final Set<Principal> members = new LinkedHashSet<>();

    public RACRole(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** @return true when the member was not already in the group */
    public boolean addMember(Principal member) {
        return members.add(member);
    }

    public Set<Principal> getMembers() {
        // Read-only view over the live set, so later addMember calls show through it.
        return Collections.unmodifiableSet(members);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the name, so two roles with the same name but different
        // members count as equal and collide in a set.
        return o instanceof RACRole && java.util.Objects.equals(name, ((RACRole) o).name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "RACRole(" + name + ")";
    }
}
