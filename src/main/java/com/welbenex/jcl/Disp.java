/*
 * Lists the DISP keywords and turns JCL text into them, with separate defaults for the status and
 * normal-end positions. Unknown or wrongly placed keywords throw DCB.InvalidDCBException, built
 * through a fresh DCB from DCBFactory.
 */
package com.welbenex.jcl;

public enum Disp {
    NEW, OLD, SHR, MOD, KEEP, DELETE, PASS, CATLG, UNCATLG;
    
    public static Disp fromString(String value) throws DCB.InvalidDCBException {
        if ((value != null) && !value.isEmpty()) {
            try {
                // valueOf is case-sensitive, so shr is rejected while SHR is accepted.
                return valueOf(value);
            } catch (IllegalArgumentException ex) {
                throw DCBFactory.getInstance().new InvalidDCBException();
            }
        }
        return null;
    }
    
    /**
     * A missing status means SHR, while an empty one means NEW.
     */
    public static Disp fromStringForStatus (String value) throws DCB.InvalidDCBException {
        if (value == null)
            return SHR;
        else if (value.isEmpty())
            return NEW;
        else
            return fromString (value);
    }
    
    /**
     * A missing or empty normal disposition defaults to CATLG, and an allocation keyword such as
     * SHR in this position throws InvalidDCBException.
     */
    public static Disp fromStringForNormal (String value) throws DCB.InvalidDCBException {
        if ((value != null) && !value.isEmpty()) {
            Disp result = fromString (value);
            if ((result == DELETE) || (result == KEEP) || (result == PASS)
                    || (result == CATLG) || (result == UNCATLG))
                return result;
            else
                throw DCBFactory.getInstance().new InvalidDCBException();
        }
        return CATLG;
    }
    
    public boolean isAllocationDisposition() {
        return this == NEW || this == OLD || this == SHR || this == MOD;
    }
    
    public boolean isTerminationDisposition() {
        return this == KEEP || this == DELETE || this == PASS || this == CATLG || this == UNCATLG;
    }
}
