package com.welbenex.etp.presentation.controller.dds;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that holds the modified active records for a given workstation screen.
 */
@SuppressWarnings({ "UnusedDeclaration" })
public class ActiveRecordTable
{
	/** Dirty flag which indicates that one or more active records have been updated */
	private boolean isDirty = false;
	/** An ordered list of active records as they appear on the screen from top to bottom */
	private List<ActiveRecord> recordsInScreenOrder = new ArrayList<ActiveRecord>();
	/** An ordered list of active records as the application last wrote them to the screen */
	private List<ActiveRecord> recordsInChronologicalOrder = new ArrayList<ActiveRecord>();

	/** Constructs an empty active record table. */
	ActiveRecordTable() {}

	/**
	 * Returns a list of all active records for this form as iterated in screen
	 * order.
	 *
	 * @return A list of all active records in screen order, from top to bottom.
	 */
	List<ActiveRecord> getRecordsInScreenOrder()
	{
		return recordsInScreenOrder;
	}

	/**
	 * Returns a list of all active records for this form as iterated in chronological
	 * order with respect to the order of writing.
	 *
	 * @return A list of all active records in chronological order.
	 */
	List<ActiveRecord> getRecordsInChronologicalOrder()
	{
		return recordsInChronologicalOrder;
	}

	/**
	 * Indicates whether or not the form of which this active record map represents
	 * has updates that have been applied.
	 *
	 * @return Indicator whether form has modifications.
	 */
	boolean isDirty()
	{
		return isDirty;
	}

	/**
	 * Sets the dirty state of this active record table collection.
	 *
	 * @param flag True to consider the records dirty, else false to consider the records not dirty.
	 */
	void setDirty(boolean flag)
	{
		isDirty = flag;
	}

	/**
	 * Returns a list of current help records in screen order as they should be
	 * displayed on the current screen.  This list consists of all records, in
	 * screen order, that were written at or after the last record that defined
	 * a help "clear record active" specification.  If there are no records
	 * defining a help "clear record active" specification, then this method
	 * will consider all records in screen order as "current."
	 *
	 * @return List of current help records in screen order, or null if none.
	 */
	List<ActiveRecord> getHelpRecordsInScreenOrder()
	{
		// Both lists are set at construction and never reassigned here, so this null check is only
		// defensive.
		if( recordsInChronologicalOrder == null )
		{
			return null;
		}

		// First find last record that asked to clear help
		int ndx = -1;
		// Scan backwards so the most recently written "clear help" record is the one found.
		for( int i = recordsInChronologicalOrder.size()-1; i >= 0; --i )
		{
			ActiveRecord ar = recordsInChronologicalOrder.get(i);
			if( ar.getClearActiveHelpSpecifications() )
			{
				// Found!
				ndx = i;
				break;
			}
		}
		if( ndx < 0 )
		{
			// None found, so return all the records on the screen
			return recordsInScreenOrder;
		}

		// Now run through records in screen order and collect every record
		// that was written at or after the "clear help" record.
		List<ActiveRecord> list = null;
		for( int i = 0; i < recordsInScreenOrder.size(); ++i )
		{
			ActiveRecord ar = recordsInScreenOrder.get(i);
			// The chronological position decides whether a record is current; a record missing
			// from that list gets -1 and is always skipped.
			int chronIndex = recordsInChronologicalOrder.indexOf(ar);
			if( chronIndex >= ndx )
			{
				// Current record was written at or after "clear help record active" specification.
				if( list == null )
				{
					list = new ArrayList<ActiveRecord>();
				}
				list.add(ar);
			}
		}

		// Null, not an empty list, when no record qualifies; for example, with ndx 2 and every
		// record at index 0 or 1.
		return list;
	}

	/**
	 * Returns a list of current help records as they should be displayed for
	 * the current cursor position.
	 *
	 * @param cursorx The zero-based cursor column position.
	 * @param cursory The zero-based cursor line position.
	 * @return List of help records for cursor position.
	 */
	List<String[]> getListOfCurrentHelpRecords(int cursorx, int cursory)
	{
		// Get actual ActiveRecord where cursor is positioned
		ActiveRecord ar = getActiveRecordContainingHelpAreaAtCursor(cursorx,cursory);
		// The cursor must lie in a help area of some current record; otherwise there is no help at
		// all.
		if( ar == null )
		{
			return null;
		}

		// Get list of help-capable records in screen order.
		List<ActiveRecord> records = getHelpRecordsInScreenOrder();
		if( records == null )
		{
			return null;
		}

		// See if 'ar' is among the help-capable records list
		int count = 0;
		int recSize = records.size();
		for( ; count < recSize; ++count )
		{
			ActiveRecord curAr = records.get(count);
			if( ar == curAr )
			{
				break;
			}
		}
		// The record at the cursor is not among the current help records, so no help is shown.
		if( count == recSize )
		{
			return null;
		}

		// Adjust line and column for 1-based indexing
		List<String[]> list = new ArrayList<String[]>();
		// Callers pass zero-based positions, but the records compare against one-based line and
		// column; for example, (0,0) becomes line 1, column 1.
		int line = cursory+1;
		int column = cursorx+1;

		// Get help records starting with 'ar'
		if( ar.getListOfCurrentHelpRecordsStartingAt(list,line,column) )
		{
			if( list.size() == 0 )
			{
				return null;
			}
			return list;
		}
		// Move to the record after 'ar', wrapping from the last record back to index 0.
		if( ++count == recSize ) count = 0;

		// Get help records from the records following 'ar', wrapping around to the top of the screen
		for( int i = 0; i < recSize; ++i )
		{
			ActiveRecord r = records.get(count);
			// A full cycle has reached 'ar' again; its earlier help entries are gathered after the
			// loop.
			if( ar == r )
			{
				break;
			}
			// Get list of help records for 'r'; stop when it reports completion
			if( r.getListOfCurrentHelpRecords(list) )
			{
				if( list.size() == 0 )
				{
					return null;
				}
				return list;
			}
			if( ++count == recSize ) count = 0;
		}

		// Finally, get the remaining records in 'ar' that occur before the current line and column
		ar.getListOfCurrentHelpRecordsEndingBefore(list,line,column);

		// An empty result is reported as null so callers test for one case only.
		if( list.size() == 0 )
		{
			return null;
		}
		return list;
	}

	/**
	 * Returns the active record (if any) whose standard help region specifications
	 * contains the given cursor position.  If no help region is defined at the
	 * given cursor position, then this method returns null.
	 *
	 * <p>
	 * A help region is defined by an application writing a record that specifies
	 * at least one standard help region on the screen.  A standard help region
	 * for a given record is cleared when the subsequent record written to the
	 * screen specifies that it wants to clear all help regions, whether they are
	 * standard or extended.
	 * </p>
	 *
	 * <p>
	 * This method iterates through the active record table backwards in order to
	 * honor all conditioned help requests.  The search stops at the first record
	 * covering the cursor line that clears active help specifications.
	 * </p>
	 *
	 * @param cursorx The zero-based cursor column position.
	 * @param cursory The zero-based cursor line position.
	 * @return The instance of the active record whose help region contains the given cursor position, else null if no help region at cursor position
	 */
	ActiveRecord getActiveRecordContainingHelpAreaAtCursor(int cursorx, int cursory)
	{
		if( recordsInChronologicalOrder == null )
		{
			return null;
		}
		int line = cursory;
		int column = cursorx;

		for( int i = recordsInChronologicalOrder.size()-1; i >= 0; --i )
		{
			ActiveRecord r = recordsInChronologicalOrder.get(i);
			// Only records covering the cursor line are checked; a record that clears help stops
			// the search only when it covers that line.
			if( r.getStartLine() <= line && r.getEndLine() >= line )
			{
				// Help areas use one-based coordinates, hence the +1 on both values.
				if( r.isCursorInActiveHelpArea(line+1,column+1) )
				{
					return r;
				}
				if( r.getClearActiveHelpSpecifications() )
				{
					break;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the active record whose record name matches the given name.
	 *
	 * @param format The name of the active record being retrieved
	 * @return The active record whose record name matches the given name, else null if no such format exists.
	 */
	ActiveRecord getActiveRecord(String format)
	{
		if( recordsInChronologicalOrder == null )
		{
			return null;
		}

		// Search newest first, so the latest write wins when two records share a name; names match
		// regardless of case.
		for( int i = recordsInChronologicalOrder.size()-1; i >= 0; --i )
		{
			ActiveRecord ar = recordsInChronologicalOrder.get(i);
			String name = ar.getName();
			if( name != null && name.equalsIgnoreCase(format) )
			{
				return ar;
			}
		}
		return null;
	}

	/**
	 * Returns the name of the last active record that was written, and which
	 * contains at least one input-capable field.  If no record contains an
	 * input-capable field, the name of the last record written is returned.
	 *
	 * @return The name of the record written last, which contains at least one input-capable field.
	 */
	String getNameOfLastRecordWritten()
	{
		if( recordsInChronologicalOrder == null )
		{
			return null;
		}

 		int i = recordsInChronologicalOrder.size()-1;
 		if( i < 0 )
		{
			return null;
		}

		// Look to see if last one written is input capable
		ActiveRecord ar;
		// The index is decremented after the read, so the loop below starts at the record before
		// the last one.
		ActiveRecord lastWritten = recordsInChronologicalOrder.get(i--);
		if( lastWritten.getRecordContainsInputCapableFields() )
		{
			return lastWritten.getName();
		}

		// Look to see if earlier records are input capable
		ar = null;
		for( ; i >= 0; --i )
		{
			ar = recordsInChronologicalOrder.get(i);
			if( ar.getRecordContainsInputCapableFields() )
			{
				return ar.getName();
			}
		}
		// With no input-capable record, fall back to the name of the last record written.
		return lastWritten.getName();
	}

	/**
	 * Finds the record that should be scrolled for a subfile control record
	 * write operation.  The current algorithm looks for the first record in
	 * screen order whose display record has a subfile control record.  If
	 * there are multiple records having this characteristic, the first one
	 * in screen order is returned.
	 *
	 * @return The record name of the subfile record that should be scrolled.
	 */
	String findSubfileControlRecordToScroll()
	{
		if( recordsInScreenOrder == null )
		{
			return null;
		}

		for( int i = 0; i < recordsInScreenOrder.size(); ++i )
		{
			ActiveRecord r = recordsInScreenOrder.get(i);
			// Assumes every record has a display record object; a null one raises a
			// NullPointerException.
			if( r.getDisplayRecordObject().getSubfileControlRecord() != null )
			{
				// Found!
				return r.getName();
			}
		}

		return null;
	}
}
