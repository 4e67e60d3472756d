/*
 * Checks how RACLookup decides a read of one resource whose allow map gives STAFF read and whose
 * deny map gives CONTRACTORS read. The decision method is reached by reflection and returns 1 for
 * allowed and -1 for denied.
 */
package com.welbenex.ecc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The directory's access rules for a resource as RAC applies them to a user's groups. */
class RACLookupTest {

    @Test
    void aDenyOfALaterGroupWinsOverAnAllowOfAnEarlierOne() throws Exception {
        Method isAccessAllowed = RACLookup.class.getDeclaredMethod("isAccessAllowed", String.class, List.class, String.class,
                RACLookup.AuthorizedResource.class);
        isAccessAllowed.setAccessible(true);
        RACLookup.AuthorizedResource payroll = new RACLookup.AuthorizedResource(0, "PAYROLL", null, null, null,
                Collections.singletonMap("STAFF", "read"), Collections.singletonMap("CONTRACTORS", "read"));

        // bob holds STAFF first and CONTRACTORS second, so the later deny overrides the earlier
        // allow. ann, with STAFF only, is allowed.
        assertEquals(-1, isAccessAllowed.invoke(RACLookup.getInstance(), "bob", Arrays.asList("STAFF", "CONTRACTORS"), "read", payroll));
        assertEquals(1, isAccessAllowed.invoke(RACLookup.getInstance(), "ann", Arrays.asList("STAFF"), "read", payroll));
    }
}
