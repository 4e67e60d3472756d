/*
 * Finds forms for one terminal name through a VFormReader. Each VPlusForm is built from an L
 * record plus the M, P and O records, which are loaded by form name. A form exists only if its L
 * record loads; the other records may be null and are passed on as they are. getVPlusForms fetches
 * the list of form names once and caches it, and each iterator then loads forms lazily on every
 * call to next.
 */
package com.welbenex.etp.presentation.controller.vplus.file;

import com.welbenex.etp.presentation.controller.vplus.file.reader.LVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.MVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.OVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.PVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFormReader;

import java.util.Iterator;

/**
 * The set of all forms that exist within an HP 3000 formsfile.
 */
public class VPlusFormSet
{
	private VFormReader reader;
	private String terminalName;
	/**
	 * Set after the first fetch, so a null result, stored as an empty array, is not fetched again.
	 */
	private boolean retrievedFormNames;
	private String[] formNames;


	VPlusFormSet( VFormReader reader, String terminalName )
	{
		this.reader = reader;
		this.terminalName = terminalName;
	}


	public String getTerminalName()
	{
		return terminalName;
	}


	public VPlusForm getVPlusForm( String formName )
	{
		// A null L record means no such form for this terminal, and the other records are then not
		// loaded.
		LVFormRecord lRecord = reader.loadLRecord( terminalName, formName );
		if( lRecord == null ) return null;
		MVFormRecord mRecord = reader.loadMRecord( formName );
		PVFormRecord pRecord = reader.loadPRecord( formName );
		OVFormRecord[] oRecord = reader.loadORecords( formName );
		return new VPlusForm( lRecord, mRecord, pRecord, oRecord );
	}


	public VPlusForm getVPlusForm( int formNumber )
	{
		LVFormRecord lRecord = reader.loadLRecord( terminalName, formNumber );
		if( lRecord == null ) return null;
		// The name comes from the L record because the M, P and O lookups take only a name.
		String formName = lRecord.getFormName();
		MVFormRecord mRecord = reader.loadMRecord( formName );
		PVFormRecord pRecord = reader.loadPRecord( formName );
		OVFormRecord[] oRecord = reader.loadORecords( formName );
		return new VPlusForm( lRecord, mRecord, pRecord, oRecord );
	}


	public Iterator<Object> getVPlusForms()
	{
		if( !retrievedFormNames ) {
			formNames = reader.getAllLRecordFormNames( terminalName );
			// With an empty array, maxIndex is -1 and hasNext is false at once.
			if( formNames == null ) formNames = new String[ 0 ];
			retrievedFormNames = true;
		}
		return new Iterator<Object>() {
			int index = 0;
			int maxIndex = formNames.length - 1;


			// Does nothing; the cached names are left unchanged.
			public void remove()
			{
				// empty
			}


			public boolean hasNext()
			{
				return index <= maxIndex;
			}


			public Object next()
			{
				// Returns null past the end instead of throwing NoSuchElementException.
				if( index > maxIndex ) return null;
				String formName = formNames[ index++ ];
				LVFormRecord lRecord = reader.loadLRecord( terminalName, formName );
				// index has already advanced, so a failed load yields null and the next call moves
				// on to the following name; callers must check for null.
				if( lRecord == null ) return null;
				MVFormRecord mRecord = reader.loadMRecord( formName );
				PVFormRecord pRecord = reader.loadPRecord( formName );
				OVFormRecord[] oRecord = reader.loadORecords( formName );
				return new VPlusForm( lRecord, mRecord, pRecord, oRecord );
			}
		};
	}
}
