/*
 * Holds the position settings, optional header and trailer line lists, raw bytes and a running
 * record count for one section, all in one mutable object. Setters return the same instance so
 * they can be chained, and the lists and bytes stay null until set.
 */
package com.welbenex.pgm.sort.statements;

import java.util.List;

public class Section {
    private int start = 0;
    private int offset = 0;
    private int skipLines = 0;
    private List<String> header3;
    private List<String> trailer3;
    private int recordCount = 0;
    /**
     * Package-private, so same-package code can replace it without the setter; getSection returns
     * this same array, not a copy.
     */
    byte[] section;

    public Section() {
        this.header3 = null;
        this.trailer3 = null;
        this.section = null;
    }

    public int getStart() {
        return start;
    }

    public int getOffset() {
        return offset;
    }

    public int getSkipLines() {
        return skipLines;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public List<String> getHeader3() {
        return header3;
    }

    public List<String> getTrailer3() {
        return trailer3;
    }

    public byte[] getSection() {
        return section;
    }

    /**
     * Returning this allows chains such as new Section().start(0).offset(4).skipLines(1).
     */
    public Section start(int start) {
        this.start = start;
        return this;
    }

    public Section offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Section skipLines(int skipLines) {
        this.skipLines = skipLines;
        return this;
    }

    public void incrementRecordCount() {
        this.recordCount++;
    }

    /**
     * Resets the count to 1 rather than 0, so two later increments give 3.
     */
    public void initRecordCount() {
        this.recordCount = 1;
    }

    public Section header3(List<String> header3) {
        this.header3 = header3;
        return this;
    }

    public Section trailer3(List<String> trailer3) {
        this.trailer3 = trailer3;
        return this;
    }

    public Section section(byte[] section) {
        this.section = section;
        return this;
    }
}
