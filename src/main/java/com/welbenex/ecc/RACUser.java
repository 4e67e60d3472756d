/*
 * Names an authenticated user as a serializable Principal; two instances are equal when their
 * names are equal, a null name included, and hashCode follows the same name, so they work as set
 * and map keys.
 */
package com.welbenex.ecc;

import java.io.Serializable;
import java.security.Principal;

/**
 * The user principal RACLogon adds to the subject of an authenticated login.
 */
public class RACUser implements Principal, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public RACUser(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RACUser && java.util.Objects.equals(name, ((RACUser) o).name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "RACUser(" + name + ")";
    }
}
