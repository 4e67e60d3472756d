/*
 * Holds a Cobol procedure pointer as a Variable. Its target is one of three things: a Cobol
 * program with an entry paragraph (plus an optional final paragraph and Context), a callable
 * program, or a plain Runnable. The setProcedure and setProcedurePointer overloads overwrite the
 * target fields. perform() and run() dispatch on them, checking the program first, then the
 * callable, then the runnable. Failures from the program and callable paths are logged and passed
 * on through rethrow. Numeric reads return the entry paragraph, where -1 means none is set.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.exception.EcDataIncompatible;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ProcedurePointer extends Variable implements Runnable {

    /** The Cobol program we are going to run. */
    private ICobolInterface program;
    
    /** The Callable object we are looking at. */
    private ICallableProgram callable;
    
    /**
     * Set by the Runnable overloads, which clear every other target field and the context;
     * otherwise it is only copied from another pointer.
     */
    private Runnable runnable;
    
    /** Constructor */
    public ProcedurePointer() {
    }
    
    /** The paragraph in the Cobol program to start running. */
    private int paragraph = -1;

    /** The final, ending paragraph to be performed. */
    private int paragraphTo = -1;
    
    /** The calling context, if any, whose entry paragraph is set before the program is run. */  
    private Context context;
    
    /**
     * Overrides the default toString() method implementation to give more detail about our
     * ProcedurePointer object.
     * @return String - a string representation of this ProcedurePointer object.
     */
    @Override
    public String toString() {
    	// A Runnable target is described alone; otherwise both paragraph numbers (-1 when unset)
    	// and both program references are shown.
    	if(runnable != null) return "ProcedurePointer (" + runnable + ")";
    	return "ProcedurePointer { (" + paragraph + "," + paragraphTo + "): "
    			+ "program=" + program
    			+ ", callable=" + callable
    			+ "}";
    }

    public ProcedurePointer(ICobolInterface program, int performFrom) {
        this.program = program;
        this.paragraph = performFrom;
    }
        
    /**
     * When both bounds are 0 or more, perform() hands the range to program.perform(performFrom,
     * performTo); if either bound is -1, it falls back to a single run from performFrom.
     */
    public ProcedurePointer(ICobolInterface program, int performFrom, int performTo) {
        this.program = program;
        this.paragraph = performFrom;
        this.paragraphTo = performTo;
    }
    
    /**
     * Creates a pointer to a paragraph of a Cobol program together with its call context.
     * @param program - the Cobol program containing the paragraph.
     * @param context - the context for a call to a specific paragraph.
     * @param performFrom - the paragraph to actually call into.
     */
    public ProcedurePointer(ICobolInterface program, Context context, int performFrom) {
        this.program = program;
        this.paragraph = performFrom;
        this.context = context;
    }
    
    /**
     * perform() sets the context's entry paragraph only on the single-paragraph path, so with both
     * bounds set the context is not touched.
     */
    public ProcedurePointer(ICobolInterface program, Context context, int performFrom, int performTo) {
        this.program = program;
        this.paragraph = performFrom;
        this.paragraphTo = performTo;
        this.context = context;
    }

    /**
     * Creates a pointer from an untyped program object; if it is not a Cobol program the
     * failure is logged and no program is set.
     * @param program Object - the Cobol program containing the paragraph.
     * @param context - the context for a call to a specific paragraph.
     * @param entryLabel int - the paragraph to actually call into.
     */
	ProcedurePointer(Object program, Context context, int entryLabel) {
    	// For anything that is not an ICobolInterface, the cast throws ClassCastException, a
    	// RuntimeException. It is logged when info logging is on and program stays null, so
    	// perform() does nothing until some target is set.
    	try {
    		this.program = (ICobolInterface) program;
    	} catch (RuntimeException e) { if(LogSetup.IS_LOGGING_INFO) { LogSetup.LOGGER.info("catch(RuntimeException e)"); e.printStackTrace(); } }
    	this.paragraph = entryLabel;
        this.context = context;
    }

    public ProcedurePointer(Pic pic) {
        this();
        setPicture(pic);
    }

    /** Copy constructor */
    public ProcedurePointer(ProcedurePointer param) {
        this.program = param.program;
        this.callable = param.callable;
        this.paragraph = param.paragraph;
        this.paragraphTo = param.paragraphTo;
        this.context = param.context;
        this.runnable = param.runnable;
    }

    /**
     * A Variable that is not a pointer is read as a paragraph number through toInt. Program,
     * callable, runnable and context stay null, so perform() on the result does nothing.
     */
    public ProcedurePointer(Variable param) {
        if (param instanceof ProcedurePointer) {
        	ProcedurePointer procParam = (ProcedurePointer)param;
            this.program = procParam.program;
            this.callable = procParam.callable;
            this.paragraph = procParam.paragraph;
            this.paragraphTo = procParam.paragraphTo;
            this.runnable = procParam.runnable;
            this.context = procParam.context;
        } else {
            this.paragraph = param.toInt();
            this.paragraphTo = -1;
        }
    }
    
    public void setProcedurePointer(Runnable runnable) {
    	this.runnable = runnable;
    	this.program = null;
        this.callable = null;
        this.paragraph = -1;
        this.paragraphTo = -1;
        this.context = null;
    }

    public void setProcedurePointer(Object pointer) {
    	// ProcedurePointer is itself both a Runnable and a Variable, so the Runnable branch
    	// excludes it; otherwise a pointer would be stored as a plain runnable instead of having
    	// its fields copied. Anything that is not null, a Runnable or a Variable is rejected with
    	// EcDataIncompatible.
    	if(pointer == null) {
    		this.runnable = null;
    		this.program = null;
	        this.callable = null;
	        this.paragraph = -1;
	        this.paragraphTo = -1;
	        this.context = null;
    	} else if(pointer instanceof Runnable && !(pointer instanceof ProcedurePointer)) {
    		setProcedurePointer((Runnable) pointer);
    	} else if(pointer instanceof ProcedurePointer) {
    		setProcedurePointer((ProcedurePointer) pointer);
    	} else if(pointer instanceof Variable) {
    		setProcedurePointer((Variable) pointer);
    	} else {
    		throw new EcDataIncompatible();
    	}
    }

    public void setProcedurePointer(ProcedurePointer pointer) {
        this.program = pointer.program;
        this.callable = pointer.callable;
        this.paragraph = pointer.paragraph;
        this.paragraphTo = pointer.paragraphTo;
        this.runnable = pointer.runnable;
    }

    /**
     * Program, callable and context are kept, so this only changes the paragraph; a null Variable
     * means no paragraph (-1).
     */
    public void setProcedurePointer(Variable pointer) {
        if (pointer instanceof ProcedurePointer) {
            setProcedurePointer((ProcedurePointer) pointer);
            return;
        }

        if (pointer == null) {
            this.paragraph = -1;
        } else {
            this.paragraph = pointer.toInt();
        }
        this.paragraphTo = -1;
        this.runnable = null;
    }

    /**
     * The program is stored as the callable too, which compiles because ICobolInterface is
     * assignable to ICallableProgram; perform() still takes the program path because it checks
     * program first. With paragraph -1, perform() calls program.run(-1, -1).
     */
    public void setProcedure(ICobolInterface pprogram) {
    	if(pprogram == null) {
    		setProcedure();
    		return;
    	}
        this.program = pprogram;
        this.callable = pprogram;
        this.paragraph = -1;
        this.paragraphTo = -1;
        this.runnable = null;
    }

    public void setProcedure(ICobolInterface pprogram, int paragraph) {
        this.program = pprogram;
        this.callable = pprogram;
        this.paragraph = paragraph;
        this.paragraphTo = -1;
        this.runnable = null;
    }

    public void setProcedure(ICobolInterface pprogram, int paragraph, int paragraphTo) {
        this.program = pprogram;
        this.callable = pprogram;
        this.paragraph = paragraph;
        this.paragraphTo = paragraphTo;
        this.runnable = null;
    }
    
    public void setProcedure(Runnable runnable) {
    	this.runnable = runnable;
    	this.program = null;
        this.callable = null;
        this.paragraph = -1;
        this.paragraphTo = -1;
        this.context = null;
    }
    
    public void setProcedure(int paragraph) {
    	this.program = null;
        this.callable = null;
        this.paragraph = paragraph;
        this.runnable = null;
    }
    
    public void setProcedure(int paragraph, int paragraphTo) {
    	this.program = null;
        this.callable = null;
        this.paragraph = paragraph;
        this.paragraphTo = paragraphTo;
        this.runnable = null;
    }

    public void setProcedure() {
    	this.program = null;
        this.callable = null;
        this.paragraph = -1;
        this.paragraphTo = -1;
        this.runnable = null;
    }
    
    public void setProcedure(ICallableProgram pcallable) {
        try {
        	// program is cleared before the cast, so when pcallable is not an ICobolInterface and
        	// the cast throws, only callable is set and perform() uses callable.call(). A Cobol
        	// program passed here ends up in both fields.
        	this.program = null;
            this.callable = pcallable;
            this.program = (ICobolInterface) callable;
        } catch (Exception any) { if(LogSetup.IS_LOGGING_INFO) { LogSetup.LOGGER.info("catch(Exception any)"); any.printStackTrace(); } }
    }

    /**
     * Runs from the given entry on the given thread number, ignoring the stored paragraphs and
     * context; callable and runnable targets get neither argument.
     */
    public void perform(int currentThread, int entry) {
        if (program != null) {
            try {
                program.run(currentThread, entry);
            } catch (Throwable t) { if(LogSetup.IS_LOGGING_INFO) { LogSetup.LOGGER.info("catch(Throwable t)"); t.printStackTrace(); } throw rethrow(t); }
        } else if (callable != null) {
            try {
                callable.call();
            } catch (Throwable t) { if(LogSetup.IS_LOGGING_INFO) { LogSetup.LOGGER.info("catch(Throwable t)"); t.printStackTrace(); } throw rethrow(t); }
        } else if (runnable != null) {
            runnable.run();
        }
    }
        
    /**
     * Same dispatch as perform(int, int), with -1 as the thread number.
     */
    public void perform(int entry) {
        if (program != null) {
            try {
                program.run(-1, entry);
            } catch (Throwable t) { if(LogSetup.IS_LOGGING_INFO) { LogSetup.LOGGER.info("catch(Throwable t)"); t.printStackTrace(); } throw rethrow(t); }
        } else if (callable != null) {
            try {
                callable.call();
            } catch (Throwable t) { if(LogSetup.IS_LOGGING_INFO) { LogSetup.LOGGER.info("catch(Throwable t)"); t.printStackTrace(); } throw rethrow(t); }
        } else if (runnable != null) {
            runnable.run();
        }
    }
    
    public void perform() {
    	if (program != null) {
    		// A range is performed only when both bounds are set. Paragraph 3 with paragraphTo -1
    		// runs program.run(-1, 3), while 3 and 7 call program.perform(3, 7). With paragraph -1
    		// the context is left alone.
    		if (paragraph == -1 || paragraphTo == -1) {
    			if(context != null && paragraph >= 0) context.setEntryParagraph(paragraph); // reset context to match the (re)assigned paragraph
    			try {
    				program.run(-1, paragraph);
    			} catch (Throwable t) { if(LogSetup.IS_LOGGING_INFO) { LogSetup.LOGGER.info("catch(Throwable t)"); t.printStackTrace(); } throw rethrow(t); }
    		} else {
    			try {
    				program.perform(this.paragraph, this.paragraphTo);
    			} catch (Throwable t) { if(LogSetup.IS_LOGGING_INFO) { LogSetup.LOGGER.info("catch(Throwable t)"); t.printStackTrace(); } throw rethrow(t); }
    		}
    	} else if (callable != null) {
    		try {
    			callable.call();
    		} catch (Throwable t) { if(LogSetup.IS_LOGGING_INFO) { LogSetup.LOGGER.info("catch(Throwable t)"); t.printStackTrace(); } throw rethrow(t); }
    	} else if(runnable != null) {
    		// Exceptions from a Runnable are not caught; those of the program and callable paths
    		// are logged and passed on.
    		runnable.run();
    	}
    }
    
    /** Passes on a failure of the performed program or callable; a checked one is wrapped. */
    private static RuntimeException rethrow(Throwable t) {
    	// An Error is thrown here, so for it this method never returns. A RuntimeException is
    	// returned unchanged for the caller to throw; any other Throwable is wrapped in
    	// IPCException. Callers write throw rethrow(t) so each catch visibly ends in a throw.
    	if(t instanceof Error) throw (Error) t;
    	if(t instanceof RuntimeException) return (RuntimeException) t;
    	return new IPCException(t, "Cannot perform procedure");
    }
    
    @Override
    public void run()
    {
    	perform();
    }
    
    @Override
    public boolean equals(Object o) {
    	// Anything that is not a pointer, including a boxed Integer, is unequal; equals(int) is
    	// chosen only for an int argument at compile time.
    	if(o instanceof ProcedurePointer) return equals((ProcedurePointer) o);
    	return false;
    }
    
    public boolean equals(ProcedurePointer x) {
        // Programs and callables compare by reference; runnable and context are not compared.
        return (program == x.program && paragraph == x.paragraph && callable == x.callable && paragraphTo == x.paragraphTo); 
    }

    public boolean equals(int x) {
        // True only when no callable is set, whatever the paragraph.
        return (paragraph == x && callable == null);
    }

    public int getParagraph() {
        return this.paragraph;
    }

    public int getFinalParagraph() {
        return this.paragraphTo;
    }
    
    public boolean hasValidProgram() {
    	return program != null;
    }
    
    public Object getProgramObject() {
    	if(program != null) return program;
    	return callable;
    }
    
    /**
     * Falls back to the ProcedurePointer class object, so all pointers with neither a program nor
     * a callable share one lock.
     */
    public Object getLockObject() {
    	if(program != null) return program;
    	if(callable != null) return callable;
    	return getClass(); // class level lock
    }

    @Override
    public void flushDirtyToMemory() { }

    @Override
    public void flushToMemory() { }

    @Override
    public void fillFromMemory() { }

    @Override
    public boolean isNative() {
        return false;
    }

    @Override
    public byte toByte() {
        // The narrowing cast keeps the low byte: paragraph 300 gives 44, while -1 stays -1.
        return (byte) paragraph;
    }

    @Override
    public short toShort() {
        return (short) paragraph;
    }

    @Override
    public int toInt() {
        return paragraph;
    }

    @Override
    public long toLong() {
        return paragraph;
    }

    @Override
    public float toFloat() {
        return (float) paragraph;
    }

    @Override
    public double toDouble() {
        return (double) paragraph;
    }
    
    @Override
    public Bignum toBignum() {
        return new Bignum(paragraph);
    }

    @Override
    public Bignum toModifyBignum() {
        return new Bignum(paragraph);
    }

	/**
	 * Procedure pointers cannot be serialized; always throws.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		throw new NotSerializableException("ProcedurePointer cannot be serialized.");
	}

	/**
	 * Procedure pointers cannot be deserialized; always throws.
	 * @param in ObjectInputStream - the stream that would be read from
	 */
	private void readObject(ObjectInputStream in) throws IOException {
		throw new NotSerializableException("ProcedurePointer cannot be serialized.");
	}
	
	public Context getContext() {
		return context;
	}
	
	@Override
	public ProcedurePointer setOffset(int intOffset) {
		// Returns this with the narrower type so calls can be chained.
		super.setOffset(intOffset);
		return this;
	}
		
}
