package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.parameterList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Callable program 'CBLTDLI'.
 * 
 * Forwards each call to com.welbenex.eims.dli.CBLTDLI, which is
 * loaded by reflection from etrans.jar. If that class cannot be loaded or the
 * call fails, the error is printed and the return code in the Context object
 * is set to 196.
 */
public class CBLTDLI implements ICallableProgramGiving {

    /**
     * The class and Method are cached statically and shared by all instances. The target instance
     * is cached per instance, so each CBLTDLI object creates its own delegate once.
     */
    private static Class<?> cbltdliClass = null;
    private static final String _programId = "CBLTDLI";
    private static Method cbltdliCallMethod = null;
    private Object cbltdliInstance = null;

    /** The _context. */
    public Context _context = null;

    /**
     * Setup.
     *
     * @param _passContext the _pass context
     * @return the context
     */
    public Context setup(Context _passContext) {
	_context = _passContext;
	if (_context == null) {
	    _context = new Context();
	}
	_context.setupContext(_passContext, _programId, this);
	return _context;
    }

    /**
     * Call giving.
     *
     * @return the object
     */
    @SuppressWarnings("nls")
    @Override
    public Object callGiving() {
	// Always returns 1 without forwarding anything. Only the parameterList forms reach the
	// delegate.
	return new Numeric(1);
    }

    /**
     * Call.
     */
    @SuppressWarnings("nls")
    @Override
    public void call() {
	return;
    }

    /**
     * Call giving.
     *
     * @param param the param
     * @return the object
     */
    @SuppressWarnings("nls")
    @Override
    public Object callGiving(parameterList param) {
	// Passing the current _context keeps it when one already exists. A new Context is made only
	// when none is set.
	setup(_context);
	call(param);
	return _context.getReturnCode();
    }

    /**
     * Call.
     *
     * @param param
     *            the param
     */
    @SuppressWarnings({ "nls" })
    @Override
    public void call(parameterList param) {
	try {
	    // The lookups run only until the first success. A failed load leaves the fields null, so
	    // the next call tries again.
	    if (cbltdliInstance == null) {
		if (cbltdliCallMethod == null) {
		    if (cbltdliClass == null)
			cbltdliClass = Class.forName("com.welbenex.eims.dli.CBLTDLI");
		    cbltdliCallMethod = cbltdliClass.getMethod("call", parameterList.class);
		}
		cbltdliInstance = cbltdliClass.newInstance();
	    }
	    cbltdliCallMethod.invoke(cbltdliInstance, param);

	    return;
	} catch (ClassNotFoundException e) {
	    System.err
		    .println("CBLTDLI: Error: etrans.jar must be on classpath to invoke Elastic IMS DB Callback. A "  + e.toString());
	} catch (NoSuchMethodException e) {
	    System.err
		    .println("CBLTDLI: Error: etrans.jar must be on classpath to invoke Elastic IMS DB Callback. B "  + e.toString());
	} catch (SecurityException e) {
	    System.err
		    .println("CBLTDLI: Error: etrans.jar must be on classpath to invoke Elastic IMS DB Callback. C "  + e.toString());
	} catch (IllegalAccessException e) {
	    System.err
		    .println("CBLTDLI: Error: etrans.jar must be on classpath to invoke Elastic IMS DB Callback. D "  + e.toString());
	} catch (IllegalArgumentException e) {
	    System.err
		    .println("CBLTDLI: Error: etrans.jar must be on classpath to invoke Elastic IMS DB Callback. E "  + e.toString());
	} catch (InvocationTargetException e) {
	    // The delegate's own exception is reported through its cause rather than the reflection
	    // wrapper.
	    if (e.getCause() != null)
		System.err.println("IMS DB: Error: " + e.getCause().toString());
	    else
		System.err.println("CBLTDLI: Error: CBLTDLI Entry Point Exception occured during execution. F "  + e.toString());
	} catch (InstantiationException e) {
	    System.err
		    .println("CBLTDLI: Error: etrans.jar must be on classpath to invoke Elastic IMS DB Callback. G "  + e.toString());
	}

	// Got here because something went wrong
	_context.getReturnCode().setToValue(196);
	// Every failure path reaches here and sets return code 196. A successful call returns earlier
	// and leaves the return code as the delegate left it.
	return;

    }

    /**
     * Cancel.
     */
    @Override
    public void cancel() {

    }

    /**
     * Redirect call.
     *
     * @return the string
     */
    @Override
    public String redirectCall() {
	return null;
    }
}
