/*
 * Converts a date string in a caller-given format into a Lilian day count. callGiving reads the
 * date from parameter 0 and the format from parameter 1, then maps the format onto a java.time
 * pattern. It writes the day count to parameter 2 and sets the feedback items of parameter 3
 * through setStatus. It returns 0 on success and 2 on any failure.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CEEDAYS implements ICallableProgramGiving {

	@Override
	public void call(parameterList param) {
		callGiving(param);
	}

	@Override
	public Object callGiving() {

		return "";
	}

	@Override
	public Object callGiving(final parameterList param) {

		int statuscode = 0;
		try {
			// Any other parameter count returns 2 without setting the feedback code.
			if (param.getLength() == 4) {
				// Counting from the day before 15 October 1582 makes that day 1, matching the
				// Lilian numbering.
				final LocalDate lilianDate = LocalDate.of(1582, Month.OCTOBER, 14);
				String dateString = param.getVariable(0).toString();
				String dateFormat = param.getVariable(1).toString();
				if (dateString == null) {
					this.setStatus(param, "CEE2EC");
					statuscode = 2;
				}
				if (dateFormat == null) {
					this.setStatus(param, "CEE2EM");
					statuscode = 2;
				}
				if (statuscode == 2) {
					return new Integer(statuscode);
				}
				if (dateFormat.equalsIgnoreCase("YYDDD")) {
					// This pattern is a two-digit year followed by the day of the year.
					dateFormat = "yyD";
				}
				// Patterns are tried longest first, so MM/DD/YYYY matches MM/dd/yyyy before its
				// substring MM/dd/yy. A format that matches no entry is passed to ofPattern as
				// given.
				for (final String formatterPattern : CEEDAYS.dateFormatterList) {
					if (dateFormat.toLowerCase().contains(formatterPattern.toLowerCase())) {
						dateFormat = formatterPattern;
						break;
					}
				}
				try {
					LocalDate parsedDate = LocalDate.parse(dateString.trim(), DateTimeFormatter.ofPattern(dateFormat));

					// A date with a two-digit year more than 20 years ahead of the
					// current year is taken to belong to the previous century
					final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
					// A yy pattern parses into 2000–2099. With a current year of 2030, year 99
					// first reads as 2099, which exceeds 2050, so it becomes 1999.
					if (!dateFormat.toLowerCase().contains("yyyy") && currentYear + 20 < parsedDate.getYear()) {
						parsedDate = parsedDate.minusYears(100);
					}

					// Dates before the epoch day give a negative count.
					param.set(2, new Variable(Long.valueOf(ChronoUnit.DAYS.between(lilianDate, parsedDate))));
					statuscode = 0;
				} catch (final DateTimeParseException e) {
					LogSetup.LOGGER.warning("CEEDAYS DateTimeParseException " + e.getMessage());
					this.setStatus(param, "CEE2EM");
					statuscode = 2;

				}
				if (statuscode == 0) {
					this.setStatus(param, "CEE000");
				}

			} else {
				statuscode = 2;
			}

		} catch (final Exception e) {
			LogSetup.LOGGER.warning("CEEDAYS exception " + e.getMessage());
			// Any other exception also sets CEE2EC and returns 2.
			this.setStatus(param, "CEE2EC");
			statuscode = 2;
		}
		return new Integer(statuscode);
	}

	/**
	 * Each item of parameter 3, array elements included, gets the named condition set.
	 */
	private void setStatus(final parameterList pList, final String status) {
		for (final Variable v : pList.getVariable(3).getChildrenWithArrayElementsAsItems()) {
			v.setConditionalStatusByName(status, true);
		}
	}

	public static final List<String> dateFormatterList = new ArrayList<>();
	static {
		CEEDAYS.dateFormatterList.add("MM/dd/yyyy");
		CEEDAYS.dateFormatterList.add("MM/dd/yy");
		CEEDAYS.dateFormatterList.add("dd/MM/yyyy");
		CEEDAYS.dateFormatterList.add("dd/MM/yy");
		CEEDAYS.dateFormatterList.add("MMddyyyy");
		CEEDAYS.dateFormatterList.add("yyyyMMdd");
		CEEDAYS.dateFormatterList.add("MMddyy");
		CEEDAYS.dateFormatterList.add("ddMMyyyy");
		CEEDAYS.dateFormatterList.add("ddMMyy");
		CEEDAYS.dateFormatterList.sort((o1, o2) -> o2.length() - o1.length());
	}

	@Override
	public void call() {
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
