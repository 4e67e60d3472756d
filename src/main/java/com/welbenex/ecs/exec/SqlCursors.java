/*
 * Keeps a registry of named SQL cursors and creates, resets, opens, closes and removes them.
 * Cursors are looked up by a normalized lowercase name. Result sets returned by stored procedures
 * are copied into an in-memory list, and their positions are grouped by procedure name. Locator
 * variables take those positions and can later open a cursor over a saved set. The allocate-style
 * methods push the current log mode onto the cursor they return, and the bulk close and deallocate
 * loops swallow per-cursor failures so one bad cursor does not stop the rest.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.sql.InMemoryResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public class SqlCursors {

	public static final String DEFAULT_CURSOR_NAME = "default";
	/**
	 * Created on the first saveResultSet call; a result set's position in this list is the number
	 * handed to locator variables.
	 */
	private ArrayList<ResultSet> SavedResultSets = null;
	/**
	 * Maps a procedure name to positions in SavedResultSets, in the order they were saved, across
	 * every call of that procedure.
	 */
	private HashMap<String, ArrayList<Integer>> SavedStoredProcs = null;
	/**
	 * Keys are always the output of cursorName, so lookups with differently cased or padded names
	 * reach the same cursor.
	 */
	private final Hashtable<String, SqlCursor> cursors = new Hashtable<String, SqlCursor>();
	private int openSequence = 0;
	private boolean logMode;

	public void setLogMode(boolean value) {
		this.logMode = value;
	}

	/**
	 * Null or blank input maps to the default name; anything else goes through String.valueOf,
	 * then is trimmed and lowercased, so " Cur1 " becomes "cur1".
	 */
	private String cursorName(Object name) {
		if (name == null)
			return DEFAULT_CURSOR_NAME;
		String text = String.valueOf(name);
		text = text.trim();
		if (text.length() == 0)
			return DEFAULT_CURSOR_NAME;
		return text.toLowerCase();
	}

	/**
	 * A SqlCursor argument is returned as-is with no table lookup. Otherwise the normalized name
	 * is looked up, giving null if absent. When a cursor is found, CobolBase.execSql is set to its
	 * prepared statement's text.
	 */
	public final SqlCursor getCursor(Object cursorName) {
		if (cursorName instanceof SqlCursor) {
			CobolBase.execSql.set(((SqlCursor) cursorName).getPreparedStatement().toString());
			return (SqlCursor) cursorName;
		}
		if (cursors.get(cursorName(cursorName)) != null)
			CobolBase.execSql.set(cursors.get(cursorName(cursorName)).getPreparedStatement().toString());

		return cursors.get(cursorName(cursorName));
	}
	
	public final Hashtable<String,SqlCursor> getCursors() {
		return cursors;
	}

	public final SqlCursor allocate(Object cursorName) {
		return allocate(cursorName, false);
	}
	
	/**
	 * An existing cursor is reused by resetting it with the new hold flag; only an unknown name
	 * creates and registers a new cursor.
	 */
	public final SqlCursor allocate(Object passCursorName, boolean withHold) {
		String cursorName = cursorName(passCursorName);
		SqlCursor currentCursor = getCursor(cursorName);
		if (currentCursor != null) {
			currentCursor.reset(withHold);
		} else {
			cursors.put(cursorName, currentCursor = new SqlCursor(cursorName, withHold, this));
		}
		currentCursor.setLogMode(logMode);
		return currentCursor;
	}

	public final SqlCursor reAllocate(Object cursorName) {
		return reAllocate(cursorName, false);
	}

	/**
	 * Unlike allocate, an existing cursor is not reset. Its parameters are cleared and its result
	 * set is closed while it is marked invalid, and the hold flag is then updated. A SQLException
	 * from any step skips the steps after it and is not rethrown.
	 */
	public final SqlCursor reAllocate(Object passCursorName, boolean withHold) {
		String cursorName = cursorName(passCursorName);
		SqlCursor currentCursor = getCursor(cursorName);
		if (currentCursor != null) {
			try {
				currentCursor.resetParameters();
				currentCursor.setValid(false);
				currentCursor.closeRs();
				currentCursor.setValid(true);
				currentCursor.setWithHold(withHold);
			} catch (SQLException se) {
				// ignore.
			}
		} else {
			cursors.put(cursorName, currentCursor = new SqlCursor(cursorName, withHold, this));
		}
		currentCursor.setLogMode(logMode);
		return currentCursor;
	}

	/**
	 * Fails with SQLState 24000 if the named cursor is already open; a closed one is reset, and an
	 * unknown name gets a new cursor.
	 */
	public final SqlCursor allocateOpen(Object passCursorName, boolean withHold) throws SQLException {
		String cursorName = cursorName(passCursorName);
		SqlCursor currentCursor = getCursor(cursorName);
		if (currentCursor != null) {
			currentCursor.setLogMode(logMode);
			if (currentCursor.isOpen()) {
				throw new SQLException("Elastic COBOL SQL: Invalid Cursor State, Cursor Already Open",
						"24000", 24000);
			} else {
				currentCursor.reset(withHold);
			}
		} else {
			cursors.put(cursorName, currentCursor = new SqlCursor(cursorName, withHold, this));
			currentCursor.setLogMode(logMode);
		}
		return currentCursor;
	}

	/**
	 * Same open-state check as allocateOpen, but a closed cursor is prepared the reAllocate way
	 * instead of being reset.
	 */
	public final SqlCursor reAllocateOpen(Object passCursorName, boolean withHold) throws SQLException {
		String cursorName = cursorName(passCursorName);
		SqlCursor currentCursor = getCursor(cursorName);
		if (currentCursor != null) {
			currentCursor.setLogMode(logMode);
			if (currentCursor.isOpen()) {
				throw new SQLException("Elastic COBOL SQL: Invalid Cursor State, Cursor Already Open",
						"24000", 24000);
			} else {
				try {
					currentCursor.resetParameters();
					currentCursor.setValid(false);
					currentCursor.closeRs();
					currentCursor.setValid(true);
					currentCursor.setWithHold(withHold);
				} catch (SQLException se) {
					// ignore.
				}
			}
		} else {
			cursors.put(cursorName, currentCursor = new SqlCursor(cursorName, withHold, this));
			currentCursor.setLogMode(logMode);
		}
		return currentCursor;
	}

	/**
	 * The result set is copied into an InMemoryResultSet. Its index is the list size after the add
	 * minus one, so the third set saved gets 2, and that index is recorded under the procedure
	 * name.
	 */
	public final void saveResultSet(String storedProcName, ResultSet resultSet) throws SQLException {
		if (this.SavedResultSets == null)
			this.SavedResultSets = new ArrayList<ResultSet>();
		if (this.SavedStoredProcs == null)
			this.SavedStoredProcs = new HashMap<String, ArrayList<Integer>>();
		
		synchronized(this.SavedResultSets) {
			this.SavedResultSets.add(new InMemoryResultSet(resultSet));
			Integer number = this.SavedResultSets.size() - 1;
			if (this.SavedStoredProcs.get(storedProcName) == null)
				this.SavedStoredProcs.put(storedProcName, new ArrayList<Integer>());
			this.SavedStoredProcs.get(storedProcName).add(number);
		}
	}

	/**
	 * Locators receive the procedure's recorded positions in order, earliest first. For example,
	 * if sets were saved at 0 and 3, two locators get 0 and 3. It throws 24000 if the procedure
	 * has no saved sets or fewer sets than locators.
	 */
	public final void associateLocator(String storedProcName, Variable[] locatorVariables) throws SQLException {
		if (this.SavedStoredProcs == null || this.SavedStoredProcs.get(storedProcName) == null)
			throw new SQLException("Elastic COBOL SQL: 24000: Stored Procedure '"+storedProcName+"' not called", "24000");
		if (locatorVariables.length > this.SavedStoredProcs.get(storedProcName).size())
			throw new SQLException("Elastic COBOL SQL: 24000: Stored Procedure '"+storedProcName+"' did not return as many result sets as you want to ASSOCIATE with locator variables", "24000");
		ArrayList<Integer> ar = this.SavedStoredProcs.get(storedProcName);
		int idx = 0;
		for (Variable locator : locatorVariables) {
			locator.fromInt(ar.get(idx++));
		}
	}
	
	/**
	 * An existing closed cursor is neither reset nor cleared here; it only gets the saved result
	 * set at the locator's index. A missing cursor is registered before the locator is checked, so
	 * it stays in the table even when the check throws 24000.
	 */
	public final SqlCursor allocateOpen(String passCursorName, Variable loc) throws SQLException {
		String cursorName = cursorName(passCursorName);
		SqlCursor currentCursor = getCursor(cursorName);
		if (currentCursor != null) {
			currentCursor.setLogMode(logMode);
			if (currentCursor.isOpen()) {
				throw new SQLException("Elastic COBOL SQL: Invalid Cursor State, Cursor Already Open",
						"24000", 24000);
			}
		} else {
			cursors.put(cursorName, currentCursor = new SqlCursor(cursorName, false, this));
			currentCursor.setLogMode(logMode);
		}
		if (this.SavedResultSets != null && loc.toInt() >= 0 && loc.toInt() < this.SavedResultSets.size()) {
			currentCursor.setResultSet(this.SavedResultSets.get(loc.toInt()));
			return currentCursor;
		}
		throw new SQLException("Elastic COBOL SQL: Invalid Locator Variable State, Locator not associated with a Stored Procedure",
				"24000", 24000);
		
	}

	/**
	 * Returns the first cursor whose prepared statement name matches, ignoring errors from
	 * individual cursors. Otherwise it allocates crName, resetting it if it exists, and tags it
	 * with psName.
	 */
	public final SqlCursor findStmtNameOrAllocate(String psName, String crName) throws SQLException {
		try {
			Enumeration<String> e = cursors.keys();
			while(e.hasMoreElements()) {
				String csName = e.nextElement();
				try {
					SqlCursor currentCursor = getCursor(csName);
					if (currentCursor.ofPSName(psName))
						return currentCursor;
				} catch (Exception e1) {
				}
			}
		} catch (NoSuchElementException e) {
		}
		SqlCursor allocedCursor = allocate(crName);
		allocedCursor.setPSName(psName);
		return allocedCursor;
	}

	/**
	 * The entry is removed before close runs, so it is gone even if close throws. The result is
	 * close's return value, or false for an unknown name.
	 */
	public final boolean deallocate(Object passCursorName) throws SQLException {
		String cursorName = cursorName(passCursorName);
		SqlCursor currentCursor = getCursor(cursorName);
		if (currentCursor != null) {
			cursors.remove(cursorName);
			return currentCursor.close();
		}
		return false;
	}

	/**
	 * The Hashtable key enumeration is not fail-fast, so deallocate can remove entries while this
	 * loop walks the keys.
	 */
	public final void deallocateAll() throws SQLException {
		try {
			Enumeration<String> e = cursors.keys();
			while(e.hasMoreElements()) {
				String cursorName = e.nextElement();
				try {
					deallocate(cursorName);
				} catch (Exception e1) {				
				}
			}
		} catch (NoSuchElementException e) {
			//Do nothing here
		}
	}
	
	/**
	 * open returning false means the cursor was already open.
	 */
	public final SqlCursor open(Object cursorName) throws SQLException {
		SqlCursor cursor = getCursor(cursorName);
		if (cursor == null)
			throw new SQLException("Elastic COBOL SQL: 24000.R6: Cannot open non-existant cursor", "24000");
		if (!cursor.open())
			throw new SQLException("Elastic COBOL SQL: 24000.R6: Cannot open an already opened cursor", "24000");
		return cursor;
	}

	public final void close(Object cursorName) throws SQLException {
		SqlCursor cursor = getCursor(cursorName);
		if (cursor == null)
			throw new SQLException("Elastic COBOL SQL: 24000.R7: Cannot close non-existant cursor", "24000");
		if (!cursor.close())
			throw new SQLException("Elastic COBOL SQL: 24000.R7: Cannot close an already closed cursor", "24000");
	}

	/**
	 * Each cursor's own deallocate is called, and the table is then cleared whatever those calls
	 * threw.
	 */
	public final void closeAll() {
		try {
			Enumeration<String> e = cursors.keys();
			while (e.hasMoreElements()) {
				try{
					SqlCursor cursor = cursors.get(e.nextElement());
					cursor.deallocate();
				} catch (Exception e1) {
					//Do nothing here
				}
			}
		} catch (NoSuchElementException e) {
			//Do nothing here
		}
		cursors.clear();
	}

	/**
	 * The first pass deallocates cursors that are not held and, unless all is true, not retained.
	 * The second pass removes the same set of cursors from the table. With all false, a cursor
	 * that is not held but is retained stays registered.
	 */
	public final void closeAllNotHeld(boolean all) throws SQLException {
		try {
			Enumeration<String> e = cursors.keys();
			while(e.hasMoreElements()) {
				try {
					SqlCursor cursor = cursors.get(e.nextElement());
					if (!cursor.isHold() && (all || !cursor.isRetainCursor()))
						cursor.deallocate();
				} catch (Exception e1) {
				}
			}
		} catch (NoSuchElementException e) {
		}
		try {
			Enumeration<String> e = cursors.keys();
			while(e.hasMoreElements()) {
				try {
					String key = e.nextElement();
					SqlCursor cursor = cursors.get(key);
					if (!cursor.isHold() && (all || !cursor.isRetainCursor()))
						cursors.remove(key);
				} catch (Exception e1) {
				}
			}
		} catch (NoSuchElementException e) {
		}
	}
	
	/**
	 * The name is not normalized, and null becomes "null". Unlike the other loops, a failure from
	 * deallocate propagates and ends the scan.
	 */
	public final void deallocatePrepare(Object passPsName) throws SQLException {
		String psName = String.valueOf(passPsName);
		try {
			Enumeration<String> e = cursors.keys();
			while(e.hasMoreElements()) {
				String key = e.nextElement();
				SqlCursor cursor = cursors.get(key);
				if (cursor.ofPSName(psName)) {
					deallocate(key);
				}
			}
		} catch (NoSuchElementException e) {
		}
	}

	/**
	 * Returns the current value and then increments it, so the first call yields 0.
	 */
	public int assignNextOpenSequence() {
		return openSequence++;
	}
}
