/*
 * Pairs a raw record with a list of byte arrays derived from it; the list starts empty and grows
 * through addManipulatedRecord.
 */
package com.welbenex.pgm.sort.reports;

import java.util.ArrayList;
import java.util.List;

/**
 * Data implementation of the DataRecord
 */
public class DataRecord
{
    private byte[] record;
    private List<byte[]> manipulatedRecordList;

    public DataRecord( byte[] record )
    {
        this.record = record;
        this.manipulatedRecordList = new ArrayList<>();
    }

    public void setRecord( byte[] record )
    {
        this.record = record;
    }

    public void setManipulatedRecordList( List<byte[]> manipulatedRecordList )
    {
        // Replaces the list as a whole; passing null makes later addManipulatedRecord calls throw
        // NullPointerException.
        this.manipulatedRecordList = manipulatedRecordList;
    }

    public byte[] getRecord()
    {
        // Returns the stored array itself, so changes the caller makes are seen by this record.
        return record;
    }

    public List<byte[]> getManipulatedRecordList()
    {
        return manipulatedRecordList;
    }

    public void addManipulatedRecord( byte[] manipulatedRecord )
    {
        this.manipulatedRecordList.add( manipulatedRecord );
    }
}
