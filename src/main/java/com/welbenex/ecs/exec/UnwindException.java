package com.welbenex.ecs.exec;

public class UnwindException extends java.lang.RuntimeException {

	/*
	 * EIB function codes that end the current program instead of unwinding to a paragraph
	 */
	public final static int UNWIND  = 0;
	/**
	 * Any other value, including UNWIND, unwinds to the paragraph held by the procedure pointer.
	 */
	public final static int XCTL  = 3588;
	public final static int RETURN = 3592;
	public final static int ABEND_PROGRAM = 3598;

	private ProcedurePointer procPointer;
	private int eibfn;

	public UnwindException (int eibfn) {
		this.eibfn = eibfn;
	}

	public UnwindException (ProcedurePointer entrypoint) {
		this.procPointer = entrypoint;
	}

	public int getFN() { return eibfn; }

	public ProcedurePointer getProcedurePointer() { return procPointer; }

	public int getEntryPoint() { if (procPointer != null) return procPointer.getParagraph(); return -1; }

	public Object getProgram() { if (procPointer != null) return procPointer.getProgramObject(); return null; }

	public Context getContext() { if (procPointer != null) return procPointer.getContext(); return null; }

	/**
	 * Exits the SQL context first, but not when the program was reached by a call, so every
	 * outcome below starts with that context closed.
	 */
	public int unwind(Context context, Object program) throws UnwindException {
		//
		// we must exit the SQL context
		//
		SqlContext sqlContext = context.getExistingSqlContext();
		if (sqlContext !=null && !context.isProgramCalled()) {
			sqlContext.exit();
		}
		switch (eibfn) {
		case XCTL:
			throw new ExitProgramException("UNWIND XCTL");
		case RETURN:
			throw new ExitProgramException("UNWIND RETURN");
		case ABEND_PROGRAM:
			throw new ExitProgramException("UNWIND ABEND PROGRAM");
		default:
			Object uncontext = getContext();
			// Without both contexts, ownership is decided by program identity. Another program's
			// unwind is rethrown so an outer frame can handle it.
			if (context == null || uncontext == null) {
				if (program != getProgram())
					throw this;
				//
				// the paragraph the procedure pointer refers to
				//
				return getEntryPoint();
			}
			if (context != uncontext) {
				throw this;
			}
			//
			// the paragraph the procedure pointer refers to
			//
			return getEntryPoint();
		}
	}

	/**
	 * @param context the current context
	 * @return the entry paragraph to resume at, or -1 for XCTL, RETURN or ABEND.
	 */
	public int unwind(Context context) throws UnwindException {
		switch (eibfn) {
		case XCTL:
		case RETURN:
		case ABEND_PROGRAM:
			return -1;
		default:
			Object uncontext = getContext();
			if (context != uncontext) {
				throw this;
			}
			//
			// the paragraph the procedure pointer refers to
			//
			return getEntryPoint();
		}
	}
}
