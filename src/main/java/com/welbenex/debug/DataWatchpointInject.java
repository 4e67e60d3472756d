package com.welbenex.debug;

import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.BinaryRev;
import com.welbenex.ecs.exec.Comp1;
import com.welbenex.ecs.exec.Comp1MVS;
import com.welbenex.ecs.exec.Comp1R;
import com.welbenex.ecs.exec.Comp2;
import com.welbenex.ecs.exec.Comp2MVS;
import com.welbenex.ecs.exec.Comp2R;
import com.welbenex.ecs.exec.CompD;
import com.welbenex.ecs.exec.CompD2;
import com.welbenex.ecs.exec.CompS;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.DisplayA;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayMVS;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.PackedDecimal;
import com.welbenex.ecs.exec.PackedDecimal6;
import com.welbenex.ecs.exec.PackedDecimalA;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.ecs.exec.PackedDecimalP;
import com.welbenex.ecs.exec.Variable;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Weaves before and after advice around every method that can change a Variable's value, so a data
 * watchpoint can be checked once an outermost change completes.
 */
@Aspect
public class DataWatchpointInject {
	/**
	 * Depth of watched modifier calls now in progress; every watched entry adds one and every
	 * normal return takes one away.
	 */
	int nestedCntr = 0;

	@AfterReturning(value="execution (* com.welbenex.ecs.exec.Variable.completeInitialization(..))")
	public void adviceInitialize() {
		// Many Variable subclasses overwrite the completeInitialization method
		// defined in Variable. We need to make sure that all of the the subclass
		// methods are instrumented with the before/after advice that implements
		// break on data change
		//
		// Since we don't have a map of all the Variable subclasses, add this advice
		// to the base class Variable and force instantiation of all of the Variable
		// subclasses we know of here so that the AspectJ instrumentation will 
		// instrument each of these methods
		new Binary();
		new BinaryRev();
		new Comp1();
		new Comp1MVS();
		new Comp1R();
		new Comp2();
		new Comp2MVS();
		new Comp2R();
		new CompD();
		new CompD2();
		new CompS();
		new Numeric();
		new Display();
		new DisplayA();
		new DisplayH();
		new DisplayMVS();
		new DisplayP();
		new DataPointer();
		new PackedDecimal();
		new PackedDecimal6();
		new PackedDecimalA();
		new PackedDecimalI();
		new PackedDecimalP();
	}
	
	@Pointcut(value="((execution (* com.welbenex.ecs.exec.Variable.addPointer(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.clearIfNumeric(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.fromByteArray(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.fromDataPointer(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.writeBytesToMemory(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.mask*(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.move*(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.setAddress*(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.setChar(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.setDataPointer(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.setAddressNull(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.setString(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.string*(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.subPointer(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.toLowerCase(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Variable.toUpperCase(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Numeric.add(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Numeric.addRounded(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Numeric.div(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Numeric.divRounded(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Numeric.mod(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Numeric.mul(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Numeric.mulRounded(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Numeric.pow(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Numeric.powRounded(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Numeric.rem(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Numeric.sub(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Numeric.subRounded(..))) " +
			"||(execution (* com.welbenex.ecs.exec.BignumType.idiv(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Comp1.idiv(..))) " +
			"||(execution (* com.welbenex.ecs.exec.Comp2.idiv(..))) " +
			"||(execution (* com.welbenex.ecs.exec.DataPointer.setPointerNull(..))) " +
			"||(execution (* com.welbenex.ecs.exec.DataPointer.setPointer*(..)))) " +
			"&& ( within(com.welbenex.ecs.exec.Variable) " +
			"||within(com.welbenex.ecs.exec.Numeric) " +
			"||within(com.welbenex.ecs.exec.BignumType) " +
			"||within(com.welbenex.ecs.exec.Comp1) " +
			"||within(com.welbenex.ecs.exec.Comp2) " +
			"||within(com.welbenex.ecs.exec.DataPointer)) " +
			"&& target(callee)")
	void modifyMethods (Variable callee) { }

	/**
	 * Counts entry into any watched modifier so calls it makes to other watched modifiers are seen
	 * as nested.
	 */
	@Before(value="modifyMethods(callee)")
	public void adviceBefore(Variable callee) {
		nestedCntr++;
	}
	
	@AfterReturning(value="modifyMethods(callee)")
	public void adviceAfterReturning(Variable callee) {
		// Decremented only on normal return; if a watched method throws, this advice does not run
		// and the counter stays raised, which holds back later breaks.
		nestedCntr--;
		
		// Don't break if we're in the middle of handling a breakpoint
		// don't break for a nested update to a variable - wait until
		// the outermost update is complete so that we can report the
		// old and new value of the whole variable
		
		if ( ! DataWatchPoint.watchBreakEventFired && nestedCntr <= 0 ) {
			// Reached only for the outermost change, e.g. a move that calls setString runs at
			// depth 2 then 1, and only the move's return gets here at 0.
			if ( DataWatchPoint.checkForWatchpointBreaks(callee) ) {
				// Set before the event fires so any changes made while the break is being handled
				// do not raise a second break.
				DataWatchPoint.watchBreakEventFired = true;
				DataWatchPoint.currentWatchpointBreak = callee.getQualifiedName();
				DataWatchPoint.fireWatchBreakEvent();
			}
		}
	}
	
	/**
	 * Matches only the Context.call overload with these exact parameter types; other call
	 * overloads get no watchpoint save or restore.
	 */
	@Pointcut(value="((execution (* com.welbenex.ecs.exec.Context.call(String, String, int , String[][], com.welbenex.ecs.exec.parameterList, Object)))) " +
			"&& (within(com.welbenex.ecs.exec.Context)) " +
			"&& target(callee)")
	void contextCall (Context callee) { }
	
	@Before(value="contextCall(callee)")
	public void beforeContextCall(Context callee) {
		// Saves watchpoint state before the called program runs so it cannot overwrite the
		// caller's state.
		callee.storeWatchPointInfo();
	}
	
	@AfterReturning(value="contextCall(callee)")
	public void afterContextCall(Context callee) {
		// Puts back the caller's watchpoint state; runs only on normal return, so a call that
		// throws leaves the callee's state in place.
		callee.restoreWatchPointInfo();
	}
	
}
