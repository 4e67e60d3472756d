/*
 * Writes today's date, from the system clock in the default time zone, as eight digits in yyyyMMdd
 * form into the caller's first parameter; the other entry points do nothing or return fixed
 * values.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class IGZEDT4 implements ICallableProgramGiving {
	public Object callGiving(){
		return new Numeric(1);
	}
	public void call(){
	}
	public Object callGiving(parameterList param){
		call(param);
		return new Numeric();
	}
	public void call(parameterList param){
		// With no parameter, nothing is written.
		if (param == null || param.getLength() < 1) {
			return;
		}
		Variable charDate = param.getVariable(0);
		charDate.fromText(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
	}
	public void cancel()
	{
		return;
	}
	public String redirectCall()
	{
		return null;
	}
}
