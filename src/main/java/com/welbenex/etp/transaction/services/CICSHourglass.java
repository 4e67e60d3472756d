package com.welbenex.etp.transaction.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * This class is designed to replicate the behavior of the actual CICS HOURGlass. 
 */

public class CICSHourglass {

	public static final Logger LOGGER = Logger.getLogger("com.welbenex");
	
	/**
	 * Static state is shared by all instances and threads without synchronization. It remembers
	 * the last row read so the fixed-time offset can be reset when the row changes.
	 */
	private static String currentDateValue=null,currentTimeValue=null;
	
	private static String currentDirection=null;

	/**
	 * 0 means the fixed-time clock has not started yet.
	 */
	private static long timeOffset=0;
	
	private static final String FIXED_TIME="F"; 
	

	/**
	 * This method returns a calendar object when invoked. 
	 * @param sysId the system identifier whose date shift values are looked up.
	 * @param tableName the table name where the date shift values are stored.
	 * @param conn the database connection.
	 * @return the date-shifted calendar, or a default calendar if no date shift applies. 
	 * */
    public Calendar getCalendar(String sysId,String tableName,Connection conn) throws Exception {
    	
		if (sysId == null) {
			LOGGER.info("SYSID is null, returning default gregorian calendar");
			return new GregorianCalendar();
		}

		if (conn == null) {
			LOGGER.info("SQL connection is null, returning default gregorian calendar");
			return new GregorianCalendar();
		}

		if (!doesTableExist(conn,tableName)) {
			LOGGER.info("Table " + tableName + " does not exist in the database");
			return new GregorianCalendar();
		}

		// One way or another we will need to query the table...
		try (PreparedStatement selectPreparedStatement = conn.prepareStatement(getSQLQuery(tableName))) {
		// Only sysId is bound as a parameter. The table name is concatenated into the query text.
		selectPreparedStatement.setString(1, sysId);
		boolean isVal;

		isVal = selectPreparedStatement.execute();

		if (isVal) {
			ResultSet selectResultSet = selectPreparedStatement.getResultSet();

			if (selectResultSet.next()) {
				// Columns 2 to 5 are status, date, time and direction, in the select order. Column
				// 1 is not read.
				String status = selectResultSet.getString(2);
				String dateShiftDate = selectResultSet.getString(3);
				String dateShiftTime = selectResultSet.getString(4);
				String dateShiftDirection = selectResultSet.getString(5);

				// Only "N", trimmed and in any case, disables the shift. Null, "Y" and any other
				// value apply it.
				if (status != null && status.trim().equalsIgnoreCase("N")) {
					// If status is "N" return the default gregorian Calendar.
					return new GregorianCalendar();
				} else { // status other than N ,then either "Y", or an invalid value.
					// Recorded before parseTime so that a changed row resets the fixed-time offset
					// before it is used.
					setDateShiftValues(dateShiftDate, dateShiftTime, dateShiftDirection);
					Calendar ca = Calendar.getInstance();
					// If dateShiftDate is not null, set the date.
					if (dateShiftDate != null) {
						LocalDate shiftedDate = parseDate(dateShiftDirection, dateShiftDate);
						// clear() also wipes the time fields, which are all set again below.
						// Without a date, the calendar keeps today's date.
						ca.clear();
						ca.set(shiftedDate.getYear(), shiftedDate.getMonthValue() - 1, shiftedDate.getDayOfMonth());
					}
					// Always called. A null time or direction yields the current time.
					LocalDateTime shiftedTime = parseTime(dateShiftDirection, dateShiftTime);
					// A shift that crosses midnight moves the date by the days crossed.
					ca.add(Calendar.DATE, (int) ChronoUnit.DAYS.between(LocalDate.now(), shiftedTime.toLocalDate()));
					ca.set(Calendar.HOUR_OF_DAY, shiftedTime.get(ChronoField.HOUR_OF_DAY));
					ca.set(Calendar.MINUTE, shiftedTime.get(ChronoField.MINUTE_OF_HOUR));
					ca.set(Calendar.SECOND, shiftedTime.get(ChronoField.SECOND_OF_MINUTE));
					ca.set(Calendar.MILLISECOND, shiftedTime.get(ChronoField.MILLI_OF_SECOND));
					return ca;
				}
			}
			else return new GregorianCalendar(); // no row for this SYSID
		} else {
			return new GregorianCalendar();
		}
		}
	
    } 

	/**
	 * Checks whether the given table exists; the name is matched as given.
	 * @param conn database connection object 
	 * @param tableName table name
	 * @return true if the table exists, false otherwise
	 * */
	protected boolean doesTableExist(Connection conn, String tableName) throws SQLException {
		try (ResultSet tableRS = conn.getMetaData().getTables(null, null, tableName, null)) {
			return tableRS.next();
		}
	}

	/**
	 * Parses the time taking into account the direction, if existing.
	 * @param direction the direction
	 * @param timeStr the time value as string 
	 * @return the calculated time, on today's date or, for a shift across midnight, the day it falls on.
	 * */
	private LocalDateTime parseTime(final String direction, final String timeStr) {

		LocalDateTime currentLocalTime = LocalDateTime.now();

		if (timeStr != null && direction != null) {
			// Requires "HH:mm", for example "09:30". Any other format throws
			// DateTimeParseException, which propagates out of getCalendar.
			LocalTime localTime = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm"));

			if (direction.equalsIgnoreCase("A")) // Absolute (set to value)
				return localTime.atDate(currentLocalTime.toLocalDate());
			else if (direction.equalsIgnoreCase("E") || direction.equalsIgnoreCase("P")) // Equal (or Positive): Add the
																							// time to the current
																							// system time.
				return currentLocalTime.plusHours(localTime.getHour()).plusMinutes(localTime.getMinute());
			else if (direction.equalsIgnoreCase("W") || direction.equalsIgnoreCase("M")) // Withdraw or Minus:
																							// Subtract the time
																							// from the current
																							// system time.
				return currentLocalTime.minusHours(localTime.getHour()).minusMinutes(localTime.getMinute());
			else if (direction.equalsIgnoreCase(FIXED_TIME)) { // Fixed: starts at the given time and advances with the elapsed time
				// On the first call, the start is recorded and the given time is returned. Later
				// calls add the elapsed time, so "08:00" becomes 08:01:30 after 90 seconds.
				// Changing the row resets the start.
				if (timeOffset == 0)
					timeOffset = System.currentTimeMillis();
				else
					localTime = localTime.plus((System.currentTimeMillis() - timeOffset), ChronoUnit.MILLIS);
				return localTime.atDate(currentLocalTime.toLocalDate());
			}
			return localTime.atDate(currentLocalTime.toLocalDate()); // any other direction: the time as given
		}
		return currentLocalTime; // no time or direction: current time.
	}

	/**
	 * Parses the date stored in the DB, based on the DIRECTION information for the DATE. 
	 * @param direction direction value
	 * @param dateStr date value as string 
	 * @return date object 
	 * */
	private LocalDate parseDate(final String direction, final String dateStr) {
		LocalDate currentDate = LocalDate.now();

		if (dateStr != null && direction != null) {
			try {
				
				// An explicit date ignores the direction, but the direction must still be non-null
				// or today is returned.
				if (dateStr.contains("-")) { //Examples: 2023-12-22
					return LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
				} else if (dateStr.startsWith("Y")) {// EXAMPLE: YM8, to subtract 8 years from today's date.

					// charAt(1) is the sign and the rest is the count, so "YP 3" is plus three
					// years. A short or non-numeric value throws, and the catch returns today.
					int yearsShiftVal = Integer.parseInt(dateStr.substring(2).trim());

					if (String.valueOf(dateStr.charAt(1)).equalsIgnoreCase("P")) // Positive value - Add x years.

						return currentDate.plusYears(yearsShiftVal);

					else if (String.valueOf(dateStr.charAt(1)).equalsIgnoreCase("M")) // Negative value - Subtract x years
						return currentDate.minusYears(yearsShiftVal);

					else
						return currentDate = LocalDate.now();
				}

			} catch (Exception e) {	return currentDate = LocalDate.now(); }

		}else
			return currentDate = LocalDate.now();

		// Reached for a value with no '-' that does not start with 'Y'. Today is used.
		return currentDate;
	}

	/**
	 * Returns the SQL query that fetches data from the table passed as argument.
	 * @param tableName  IBM hourglass table name
	 * @return SQL query as string
	 * */
	private String getSQLQuery(final String tableName) {
		// The column order here is what the positional reads in getCalendar rely on.
		return "select ds_dateshif_usr,ds_dateshif_status,ds_dateshif_date,ds_dateshif_time,ds_dateshif_direction"
				+ " from " + tableName + " where ds_dateshif_sysid=?; ";

	}
	
	/**
	 * After getting values from DB, we keep them in static variables of this class. If any of the three values changed, reset the (static) time offset variable.
	 * @param dateShiftDateFromDB date stored in DB 
	 * @param dateShiftTimeFromDB time stored in DB
	 * @param dateShiftDirectionFromDB direction stored in DB 
	 * */
	private static void setDateShiftValues(final String dateShiftDateFromDB,final String dateShiftTimeFromDB,final String dateShiftDirectionFromDB) {
		
		boolean updateValues = false;

		// Objects.equals treats two nulls as equal, so a row that stays null does not reset the
		// offset.
		if (!Objects.equals(currentDateValue, dateShiftDateFromDB)) {
			currentDateValue = dateShiftDateFromDB;
			updateValues = true;
		}
		if (!Objects.equals(currentTimeValue, dateShiftTimeFromDB)) {
			currentTimeValue = dateShiftTimeFromDB;
			updateValues = true;
		}
		if (!Objects.equals(currentDirection, dateShiftDirectionFromDB)) {
			currentDirection = dateShiftDirectionFromDB;
			updateValues = true;
		}
		// If any of these are different than the previous ones, reset the time offset.
		if (updateValues)
			timeOffset = 0;
	}

}
