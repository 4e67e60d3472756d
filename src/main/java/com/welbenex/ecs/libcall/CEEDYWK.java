package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import java.time.LocalDate;
import java.time.Month;

/**
 * "Returns a 32-bit integer value based on the given input Lilian date that
 * describes the day of the week."
 */
public class CEEDYWK implements ICallableProgramGiving {

	@Override
	public void call(final parameterList parm) {
		this.callGiving(parm);
	}

	@Override
	public Object callGiving() {

		return "";
	}

	/**
	 * Writes the day of the week as 1 for Sunday through 7 for Saturday. A wrong argument count or
	 * a bad date returns a Variable holding "2" and leaves the feedback code unset.
	 */
	@Override
	public Object callGiving(final parameterList param) {
		// CALL "CEEDYWK" USING Lilian-Date, Day-of-Week, Feedback-Code.

		try {
			if (param.getLength() == 3) {
				final LocalDate lilianDate = LocalDate.of(1582, Month.OCTOBER, 14);
				final long daysToAdd = Long.valueOf(param.getVariable(0).toNumericValueString());
				// "Saturday" 7
				// The starting day is 1 = Sunday so we need to add 1 to be ok
				final int dayValue = lilianDate.plusDays(daysToAdd).getDayOfWeek().plus(1).getValue();
				param.set(1, new Variable(Integer.valueOf(dayValue)));
			} else {
				return new Variable(String.valueOf(2));
			}
		} catch (final Exception e) {
			return new Variable(String.valueOf(2));
		}
		for (final Variable v : param.getVariable(2).getChildrenWithArrayElementsAsItems()) {
			v.setConditionalStatusByName("CEE000", true);
		}

		return new Integer(0);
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
