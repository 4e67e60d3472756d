package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * CEELOCT - This function returns, in various forms, the number of seconds
 * which have elapsed since October 14, 1582. CEELOCT is a simple MVS program
 * invocable library function but it is not language specific. It should be
 * possible to apply CEELOCT to any application regardless of its implementation
 * language. Usage CALL "CEELOCT" USING Lilian-Date, Seconds, Gregorian
 * Days, Feedback-Code.
 *
 * Where: Lilian-Date PIC S9(9) BINARY Seconds COMP-2 Gregorian ;
 *
 */
public class CEELOCT implements ICallableProgramGiving {

	private static final String JCS_DATE_PARAMETER = "jcsjobdate";

	@Override
	public void call(final parameterList parm) {
		this.callGiving(parm);
	}

	@Override
	public Object callGiving() {

		return "";
	}

	/**
	 * Returns a Variable holding the status: "0" on success, "2" for the wrong argument count, "1"
	 * for any exception.
	 */
	@Override
	public Object callGiving(final parameterList parmList) {
		int statusCode = 0;
		try {
			if (parmList.getLength() == 4) {
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				// Calendar months are zero-based, so 9 means October.
				final Calendar lilianCalendar = new GregorianCalendar(1582, 9, 14);

				final Calendar currenTime = getCurrentCalendar();

				// And let's create the LocalDateTime for the needs of the
				// DAYS and the MILLIS
				final LocalDateTime lilianDate = LocalDateTime.ofInstant(lilianCalendar.toInstant(),
						ZoneId.systemDefault());
				final LocalDateTime currentDate = LocalDateTime.ofInstant(currenTime.toInstant(),
						ZoneId.systemDefault());
				// ChronoUnit counts from this instant after converting the calendar across the
				// 1582 cutover, and that comes out 10 days short. The + 10 corrects for it, so 15
				// October 1582 gives day 1.
				final long days = ChronoUnit.DAYS.between(lilianDate, currentDate) + 10;
				// 864000 is those same 10 days expressed in seconds (10 × 86400).
				final double seconds = ((double) ChronoUnit.MILLIS.between(lilianDate, currentDate)) / 1000
						+ ((double) 864000);

				parmList.set(0, new Variable(Long.valueOf(days)));
				parmList.set(1, new Variable(Double.valueOf(seconds)));
				// Formats the timestamp as 17 digits, yyyyMMddHHmmssSSS.
				parmList.set(2, new Variable(sdf.format(currenTime.getTime())));
				for (final Variable v : parmList.getVariable(3).getChildrenWithArrayElementsAsItems()) {
					v.setConditionalStatusByName("CEE000", true);
				}


			} else {
				statusCode = 2;
			}
		} catch (final Exception e) {
			statusCode = 1;
		}
		return new Variable(String.valueOf(statusCode));
	}

	/**
	 * The global parameter jcsjobdate, in dd/MM/yyyy form, replaces today's date at midnight. A
	 * value that cannot be parsed falls back to the current time.
	 */
	private Calendar getCurrentCalendar() {
		Calendar today = Calendar.getInstance();
		if (RuntimeEnvironment.getGlobalParameter(CEELOCT.JCS_DATE_PARAMETER) != null) {
			try {
				final String receivedDate = RuntimeEnvironment.getGlobalParameter(CEELOCT.JCS_DATE_PARAMETER);
				final DateTimeFormatter pattern = DateTimeFormatter.ofPattern("dd/MM/yyyy");
				final LocalDate localDate = LocalDate.parse(receivedDate, pattern);
				// Calendar months are zero-based
				today.clear();
				today.set(localDate.getYear(), localDate.getMonthValue() - 1, localDate.getDayOfMonth());
			} catch (final Exception e) {
				// Fall back to the current date
				today = Calendar.getInstance();
			}
		}
		return today;
	}

	@Override
	public void call() {
		// Not implemented
	}

	@Override
	public void cancel() {
		// Not implemented
	}

	@Override
	public String redirectCall() {
		return null;
	}

}
