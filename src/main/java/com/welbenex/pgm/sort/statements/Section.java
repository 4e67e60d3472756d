/*
 * Holds the layout settings of one section, set through fluent methods that each return the same
 * instance for chaining, along with the records collected for it. reset clears only the collected
 * records and the section bytes. Start, offset, skipLines, headers, trailers and the page-head
 * flag are kept, so a configured Section can be reused.
 */
package com.welbenex.pgm.sort.statements;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains information about a section
 */
public class Section
{
    private int start = 0;
    private int offset = 0;
    private int skipLines = 0;
    private List<String> header3 = null;
    private List<String> trailer3 = null;
    /**
     * Left package-private, as is records, so classes in this package can access them directly as
     * well as through the fluent methods.
     */
    byte[] section = null;
    private boolean pageHead = false;

    List<byte[]> records = new ArrayList<>();

    public int getStart()
    {
        return start;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getSkipLines()
    {
        return skipLines;
    }

    public List<String> getHeader3()
    {
        return header3;
    }

    public List<String> getTrailer3()
    {
        return trailer3;
    }

    public byte[] getSection()
    {
        return section;
    }

    public boolean getPageHead()
    {
        return pageHead;
    }

    public List<byte[]> getRecords()
    {
        // Returns the live list; adding to it affects this section until reset swaps in a new
        // list.
        return records;
    }

    public Section start( int start )
    {
        this.start = start;
        return this;
    }

    public Section offset( int offset )
    {
        this.offset = offset;
        return this;
    }

    public Section skipLines( int skipLines )
    {
        this.skipLines = skipLines;
        return this;
    }

    public Section header3( List<String> header3 )
    {
        this.header3 = header3;
        return this;
    }

    public Section trailer3( List<String> trailer3 )
    {
        this.trailer3 = trailer3;
        return this;
    }

    public Section section( byte[] section )
    {
        this.section = section;
        return this;
    }

    public Section pageHead()
    {
        // Only sets the flag; no method clears it once set, and reset keeps it.
        this.pageHead = true;
        return this;
    }

    public void addRecord( byte[] record )
    {
        this.records.add( record );
    }

    public void reset()
    {
        // A new list replaces the old one rather than emptying it, so a list obtained earlier from
        // getRecords keeps its records.
        this.records = new ArrayList<byte[]>();
        this.section = null;
    }
}
