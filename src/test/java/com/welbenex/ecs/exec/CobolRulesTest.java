/*
 * Exercises the runtime's data items against COBOL rules. Each test declares an item over a Memory
 * buffer, moves values into it, and checks the value read back and, through toHexString, the raw
 * bytes. Tests that switch the global IBM flag restore it in a finally block. In the declare
 * calls, 0x4400000 is the flag of the items that keep a sign and 0x4000000 that of those that drop
 * it, as the sign test shows.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The COBOL data rules the jobs rest on: truncation and padding, signs, and the packed-decimal
 * and binary forms in memory.
 */
class CobolRulesTest {
    private static String hex(Variable v) {
        return v.toHexString();
    }

    @Test
    void alphanumericMovePadsAndTruncatesOnTheRight() {
        // Text moves fill a 5-byte item from the left: longer text is cut to ABCDE, shorter text
        // is padded with spaces, and ALL XY repeats until the item is full.
        Variable x = new Variable(5);
        x.move("ABCDEFG");
        assertEquals("ABCDE", x.toString());
        x.move("AB");
        assertEquals("AB   ", x.toString());
        x.move(Variable.HIGH_VALUES);
        assertTrue(x.isHighValues());
        x.moveAll("XY");
        assertEquals("XYXYX", x.toString());
        // Comparison pads the shorter operand with spaces, so AB equals AB followed by three
        // spaces.
        assertEquals(0, new Variable("AB").compare(new Variable("AB   ")));
        assertTrue(new Variable("AB").compare(new Variable("AC")) < 0);
    }

    @Test
    void numericMoveTruncatesHighOrderDigitsAndDecimals() {
        DisplayP d = new DisplayP();
        // The two trailing arguments give 2 of the 5 digits to the decimals. The move drops the
        // high-order 12 and the third decimal 8 instead of rounding.
        d.declare(new Memory(5), 0, 5, "D", 5, null, null, null, null, 0x4000000, 2, 0);
        d.move(12345.678);
        assertEquals("34567", d.toString()); // 9(3)V99: 345.67
        assertEquals(345.67, d.toDouble(), 0.0001);
    }

    @Test
    void unsignedReceiverDropsTheSignAndSignedKeepsIt() {
        DisplayP u = new DisplayP();
        u.declare(new Memory(3), 0, 3, "U", 3, null, null, null, null, 0x4000000);
        // An unsigned receiver keeps only the magnitude, so -42 reads back as 42.
        u.move(-42);
        assertEquals(42, u.toInt());
        DisplayP s = new DisplayP();
        s.declare(new Memory(3), 0, 3, "S", 3, null, null, null, null, 0x4400000);
        s.move(-42);
        assertEquals(-42, s.toInt());
        assertEquals("04", s.toString().substring(0, 2)); // sign overpunched on the last digit
    }

    @Test
    void packedDecimalBytesAndBack() {
        Memory m = new Memory(4);
        PackedDecimalI p = new PackedDecimalI();
        p.declare(m, 0, 4, "P", 7, null, null, null, null, 0x4400000, 2, 0);
        // Seven digits with 2 decimals pack into 4 bytes as 0012345 followed by a sign nibble, D
        // for negative and C for positive.
        p.move(-123.45);
        assertEquals("0012345D", hex(p));
        p.move(123.45);
        assertEquals("0012345C", hex(p));
        // Replacing the last byte with 9D turns the final digit from 5 into 9 and keeps the
        // negative sign, so the value reads -123.49.
        m.setByte(3, (byte) 0x9D);
        assertEquals(-123.49, p.toDouble(), 0.0001);
    }

    @Test
    void freshLeadingSignPackedItemsAreNumeric() {
        PackedDecimalI i = new PackedDecimalI();
        // Items whose sign comes ahead of the digits must still initialise to bytes that pass the
        // numeric test, in both packed classes.
        i.signPosition = 2;
        i.declare(new Memory(3), 0, 3, "I", 5, null, null, null, null, 0x4400000);
        i.initData();
        assertTrue(i.isNumeric(DisplayP.getZonedDescription()), hex(i));
        PackedDecimalP p = new PackedDecimalP();
        p.signPosition = 2;
        p.declare(new Memory(3), 0, 3, "P", 5, null, null, null, null, 0x4400000);
        p.initData();
        assertTrue(p.isNumeric(DisplayP.getZonedDescription()), hex(p));
    }

    @Test
    void ibmCompareOfANumberBuiltFromAnIntWithText() {
        boolean ibm = RuntimeEnvironment.isIBM;
        RuntimeEnvironment.isIBM = true;
        try {
            // Under IBM rules a Numeric made from the int 42 compares equal to the text 42.
            assertEquals(0, new Numeric(42).compare(new Variable("42")));
        } finally {
            RuntimeEnvironment.isIBM = ibm;
        }
    }

    @Test
    void indexFromDecimalDropsTheFraction() {
        Index x = new Index();
        // The fraction is truncated, not rounded, so 3.7 becomes 3.
        x.fromBigDecimal(new java.math.BigDecimal("3.7"));
        assertEquals(3, x.toInt());
    }

    @Test
    void binaryIsBigEndianAndTruncatedToItsDigits() {
        Memory m = new Memory(2);
        Binary b = new Binary();
        b.declare(m, 0, 2, "B", 4, null, null, null, null, 0x4400000);
        // Binary is two's complement with the high byte first, so -2 is FFFE. 12345 keeps only its
        // low four digits, 2345, which is 0929.
        b.move(-2);
        assertEquals("FFFE", hex(b));
        b.move(12345);
        assertEquals(2345, b.toInt());
        assertEquals("0929", hex(b));
    }

    @Test
    void unsignedEightByteBinaryWithTheTopBitSetReadsWhole() {
        Memory m = new Memory(8);
        Binary b = new Binary();
        b.declare(m, 0, 8, "B", 18, null, null, null, null, 0x4000000);
        // With the top bit set, the eight bytes read as the unsigned value 2^63 + 2. The scaled
        // item, declared with 2 as its last argument, multiplies that by 100. BinaryRev reads the
        // same value from bytes stored in reverse order.
        m.setLong(0, 0x8000000000000002L);
        assertEquals("9223372036854775810", b.toBignum().toString());
        Binary scaled = new Binary();
        scaled.declare(m, 0, 8, "S", 18, null, null, null, null, 0x4000000, 0, 2);
        assertEquals("922337203685477581000", scaled.toBignum().toString());
        Memory r = new Memory(8);
        BinaryRev rev = new BinaryRev();
        rev.declare(r, 0, 8, "R", 18, null, null, null, null, 0x4000000);
        r.setLongReverse(0, 0x8000000000000002L);
        assertEquals("9223372036854775810", rev.toBignum().toString());
    }

    @Test
    void binaryKeepsItsSignAndScaleWhenWritten() {
        Binary n = new Binary();
        n.declare(new Memory(4), 0, 4, "N", 9, null, null, null, null, 0x4400000);
        n.move(-12345);
        assertEquals("-345", n.toNumericString(3, false));
        Binary s = new Binary();
        s.declare(new Memory(2), 0, 2, "S", 4, null, null, null, null, 0x4000000, 3, 1);
        // With 3 decimal places, 1.234 is stored as the whole number 1234, which is 04D2 in hex.
        s.move("1.234");
        assertEquals("04D2", hex(s));
    }

    @Test
    void leadingSignPackedBytesAreNumericAndSignSeparateHasItsOwnByte() {
        PackedDecimal6 p = new PackedDecimal6();
        p.signPosition = 2;
        Memory m = new Memory(2);
        p.declare(m, 0, 2, "P", 3, null, null, null, null, 0x4400000);
        // C1 23 holds the sign nibble first, then the digits 1, 2 and 3.
        m.setByte(0, (byte) 0xC1);
        m.setByte(1, (byte) 0x23);
        assertTrue(p.isNumeric(DisplayP.getZonedDescription()));
        // A separate sign takes its own byte, so S999 is four bytes long.
        DisplayA a = new DisplayA("S999", "-12");
        assertEquals(4, a.length());
        a.move(-34);
        assertEquals(-34, a.toInt());
    }

    @Test
    void floorClearsTheCachedText() {
        Numeric x = new Numeric("1.5");
        // With flushing off, the first toNumericString caches the text, so floor must drop that
        // cache for the next call to show 1.
        x.setAlwaysFlush(false);
        x.toNumericString();
        x.floor();
        assertEquals("1", x.toNumericString());
    }

    @Test
    void sizeErrorLeavesTheReceiverUnchangedAndRoundedRounds() {
        DisplayP d = new DisplayP();
        d.declare(new Memory(3), 0, 3, "D", 3, null, null, null, null, 0x4000000, 1, 0);
        d.move(99.9);
        // 99.9 plus 1 does not fit in three digits with one decimal, so the add flags a size error
        // and leaves 99.9. The rounded move then turns 1.25 into 1.3.
        d.add(new Numeric(1));
        assertTrue(d.isSizeError());
        assertEquals(99.9, d.toDouble(), 0.0001);
        d.moveR(new Numeric(1.25));
        assertEquals(1.3, d.toDouble(), 0.0001);
    }

    @Test
    void groupMoveChangesTheItemsOfTheGroupAndTableElementsAreAddressed() {
        Memory m = new Memory(9);
        Variable grp = new Variable();
        DisplayP entry = new DisplayP();
        grp.declare(m, 0, 9, "GRP", null, null, null, entry, null, 0);
        entry.declare(m, 0, 3, "ENTRY", 3, null, grp, null, null, 0x4000000, 1, 3, null);
        // The second 3-byte entry sits at bytes 3 to 5 of the 9-byte group. Untouched bytes are
        // zero, hence their replacement with spaces.
        entry.subscript(2).move(7);
        assertEquals("   007   ", grp.toString().replace('\0', ' '));
        // A group move writes the shared bytes directly, so each entry then reads its own three
        // digits.
        grp.move("001002003");
        assertEquals(3, entry.subscript(3).toInt());
        assertEquals(2, entry.subscript(2).toInt());
    }

    @Test
    void allLiteralRepeatsAndSetAddressMovesTheGroupItems() {
        Variable x = new Variable(5);
        x.move(Variable.all("XY"));
        assertEquals("XYXYX", x.toString());
        Memory m = new Memory(4);
        Variable grp = new Variable();
        Variable item = new Variable();
        grp.declare(m, 0, 4, "GRP", null, null, null, item, null, 0);
        item.declare(m, 2, 2, "ITEM", null, null, grp, null, null, 0);
        Variable other = new Variable();
        other.declare(new Memory("0123456789WXYZ".getBytes()), 10, 4, "OTHER", null, null, null, null, null, 0);
        // The group now starts at OTHER's offset 10, WXYZ, so the item at offset 2 within it reads
        // YZ.
        grp.setAddressToAddress(other);
        assertEquals("YZ", item.toString());
    }

    @Test
    void tableElementsAndCheckedIndexWrap() {
        DisplayP d = new DisplayP();
        d.declare(new Memory(12), 0, 4, "D", 4, null, null, null, null, 0x4000000);
        assertEquals(3, d.createNumericArray(3).elements());
        Index x = new Index(10, 1);
        // Setting the index to 10 and checking a step of 1 wraps it to 1 and raises the size
        // error.
        x.setToValue(10);
        x.setUpCheck(1);
        assertEquals(1, x.toInt());
        assertTrue(x.isSizeError());
    }

    @Test
    void tableSortWithDuplicatesKeepsEqualKeysInTheirTableOrder() {
        Variable[] rows = { new Variable("--"), new Variable("B1"), new Variable("A1"), new Variable("B2"),
                new Variable("A2") };
        Variable[] keys = new Variable[rows.length];
        for (int i = 0; i < rows.length; i++)
            keys[i] = new Variable(rows[i].toString().substring(0, 1));
        // Rows are ordered by their first character alone. Rows with equal keys, A1 and A2 or B1
        // and B2, keep the order they had in the table.
        new SortTable(rows).key(keys).sort(512, null);
        assertEquals("[--, A1, A2, B1, B2]", java.util.Arrays.toString(rows));
    }

    @Test
    void variableListComparesEveryComponent() {
        VariableList list = new VariableList(new Variable[] { new Variable(2), new Variable(3) }, "L",
                new Memory("ABCDE".getBytes()), 5);
        // The list spans components of 2 and 3 bytes over ABCDE. A last byte of A in the other
        // operand makes the list compare higher, and with the final argument true a 3-byte ABC
        // still compares equal.
        assertEquals(0, list.compareBytes("ABCDE".getBytes(), 0, 5, false));
        assertEquals(1, list.compareBytes("ABCDA".getBytes(), 0, 5, false));
        assertEquals(0, list.compareBytes("ABC".getBytes(), 0, 3, true));
    }
}
