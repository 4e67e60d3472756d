package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ByteBuilderTest {

    /**
     * Items read back in order: strings with a character that the default encoding may write as
     * several bytes, plain and fixed width, and after clear() only the items appended since.
     */
    @Test
    void itemsReadBackAsAppended() {
        ByteBuilder b = new ByteBuilder();
        b.append(1);
        // clear() drops the 1 appended before it.
        b.clear();
        b.append("né");
        // Width 3 pads "ça" with one blank.
        b.append("ça", 3);
        b.append(7);
        List<Object> items = new ArrayList<>();
        while (b.hasNext())
            items.add(b.next());
        // The expected strings go through the default encoding, so the test holds however that
        // encoding writes é and ç.
        assertEquals(List.of(new String("né".getBytes()), new String("ça ".getBytes()), 7), items);
    }
}
