/*
 * Decodes parms[1] and parms[2] with HPDATECONVERT.getCalendar, using the same input type and year
 * window for both. It returns parms[2] minus parms[1] in whole days, writes that to parms[3] when
 * present, and writes the status to parms[4] when present.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;

public class HPDATEDIFF implements ICallTarget {

	private static final long SECOND = 1000;
	private static final long MINUTE = 60000;
	private static final long HOUR = 3600000;
	private static final long DAY = 86400000;

	@Override
	public Object call(boolean[] fileParmRefFlag, Object parms[])
			throws Throwable {

			if (parms == null) {
				return null;
			}
			
			int itemtype_in = ((IDatatype)parms[0]).toInt();
			IDatatype secondTime = (IDatatype)parms[1];
			IDatatype firstTime = (IDatatype)parms[2];
			IDatatype difference = null;
			IDatatype status = null;
			int iStatus = 0;

			if (parms.length > 4 && parms[4] != null) {
			    status = (IDatatype)parms[4];
			}

			int year_window = HPDATECONVERT.YEAR_WINDOW_UNSPECIFIED;
			if (parms.length > 5 && parms[5] != null) {
			    year_window = ((IDatatype)parms[5]).toInt();
			}
			
			try {	
				Calendar secondCal = HPDATECONVERT.getCalendar(itemtype_in, secondTime, year_window);
				Calendar firstCal = HPDATECONVERT.getCalendar(itemtype_in, firstTime, year_window);
				
				long secondMillis = secondCal.getTime().getTime();
				long firstMillis = firstCal.getTime().getTime();
				
				// whole days, rounded to the nearest day
				double diffmillis = firstMillis - secondMillis;
				// Rounding rather than truncating absorbs 23- or 25-hour daylight-saving days: 23
				// hours is 0.958 days, which gives 1. Math.rint rounds exact halves to even.
				int differenceDays = (int)Math.rint(diffmillis / DAY);
				
				if (parms.length > 3 && parms[3] != null) {
				    difference = (IDatatype)parms[3];
					difference.fromInt(differenceDays);
				}
				
				if (status != null) {
					status.fromInt(iStatus);
				}
				
				return new Integer(differenceDays);  				
			}
			
			catch(HPDATECONVERT.CalendarException ex) {
				if (status != null) {
					status.fromInt(ex.getStatus());
				}
						
				// On a window error parms[3] is left as it was.
				return null;
			}
	}

}
