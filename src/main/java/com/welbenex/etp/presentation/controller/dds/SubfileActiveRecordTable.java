/*
 * Keeps the state of one subfile: its name, its page and total size, a dirty flag, the top record
 * and start line currently shown, and the list of its active records. getRecord assumes the list
 * is in ascending subfile record number order and stops searching at the first larger number.
 */
package com.welbenex.etp.presentation.controller.dds;

import java.util.ArrayList;
import java.util.List;

/**
 * Records written to a subfile.
 */
class SubfileActiveRecordTable
{
	private String name;
	
	private int subfilePage = -1;
	private int subfileSize = -1;
	
    private boolean isDirty;
	
	private int currentVisibleTopRecord = -1;
	
	private int currentStartLine = -1;
	
    // subfile's records, ordered by record number
    private List<ActiveRecord> recordsInChronologicalOrder = new ArrayList<ActiveRecord>();

    SubfileActiveRecordTable(String name, int subfilePage, int subfileSize)
    {
    	this.name = name;
    	this.subfilePage = subfilePage;
    	
    	// A size smaller than the page is raised to page plus one, so page 10 with size 5 becomes
    	// 11, which makes isPageable true.
    	if (subfileSize < subfilePage)
    	{
    		subfileSize = subfilePage + 1;
    	}
    	this.subfileSize = subfileSize;
    }
    
	String getName()
	{
		return name;
	}
	
	int getSubfileSize()
	{
		return subfileSize;
	}

	int getSubfilePage()
	{
		return subfilePage;
	}

	boolean isPageable()
	{
		// Equal page and size, such as 10 and 10, gives false.
		return subfilePage < subfileSize;
	}
	
	boolean isDirty()
	{
		return isDirty;
	}
	
	void setDirty(boolean flag)
	{
		isDirty = flag;
	}
	
	int getCurrentVisibleTopRecord()
	{
		return currentVisibleTopRecord;
	}
	
	void setCurrentVisibleTopRecord(int value)
	{
		currentVisibleTopRecord = value;
	}
	
	int getCurrentStartLine()
	{
		return currentStartLine;
	}
	
	void setCurrentStartLine(int value)
	{
		currentStartLine = value;
	}
    
    List<ActiveRecord> getRecords()
    {
    	// Returns the live list, so changes made by a caller change this table; it is null after
    	// clearRecords.
    	return recordsInChronologicalOrder;
    }

    /**
     * 
     * @param recordNumber
     * @return the record with that number, or null
     */
    ActiveRecord getRecord(long recordNumber)
    {
    	ActiveRecord ret = null;
    	
    	for (int i = 0; i < recordsInChronologicalOrder.size(); i++)
    	{
        	ActiveRecord cur = recordsInChronologicalOrder.get(i);
    		long curRecNum = cur.getSubfileRecordNumber();
    		
    		// Smaller record numbers are passed over and the first larger one ends the search, so
    		// looking for 5 in 2, 4, 7 stops at 7 and returns null.
    		if (recordNumber > curRecNum)
    		{
    			continue;
    		}
    		else if (recordNumber == curRecNum)
    		{
    			ret = cur;
    			break;
    		}
    		else
    		{
    			// no more records could be numbered higher
    			break;
    		}
    	}
    	
    	return ret;
    }
    
    void clearRecords()
    {
        if (recordsInChronologicalOrder != null)
        {
            recordsInChronologicalOrder.clear();
            // Dropping the list makes later getRecords calls return null; the null check lets a
            // second clearRecords do nothing.
            recordsInChronologicalOrder = null;
        }    
    }
}
