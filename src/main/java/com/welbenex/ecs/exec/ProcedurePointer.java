package com.welbenex.ecs.exec;

import com.welbenex.ecs.exception.EcDataIncompatible;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents a procedure pointer.
 */
public class ProcedurePointer extends Variable implements Runnable {

    /**
     * These references cannot be serialized; writeObject and readObject reject serialization
     * outright.
     */
    private ICobolInterface program;    // not Serializable
    private ICallableProgram callable;  // not Serializable
    private Runnable runnable;          // not Serializable
    public ProcedurePointer() {
        super();
    }

    /**
     * -1 means no paragraph, and a paragraphTo of -1 means no perform range.
     */
    private int paragraph = -1;
    private int paragraphTo = -1;
    private Context context; // do not serialize this

    /**
     * Display current callee and its entry points
     */
    public String toString() {
    	if (runnable != null) {
    		return "ProcedurePointer ("+runnable+")";
    	} else {
    		return "ProcedurePointer { ("+paragraph+","+paragraphTo+"): program="+program+", callable="+callable+"}";
    	}
    }
    /**
     * Constructor for perform from a procedure.
     * Java pointer set to called program and entry point is set to performFrom
     * @param program the variable contains the cobol program executable
     * @param performFrom first paragraph ID to execute
     * @see Executable
     */
    public ProcedurePointer(ICobolInterface program, int performFrom) {
        super();
        this.program = program;
        this.paragraph=performFrom;
    }
    
    public ProcedurePointer(ICobolInterface program, int performFrom, int performTo) {
        super();
        this.program = program;
        this.paragraph=performFrom;
        this.paragraphTo=performTo;
    }

    public ProcedurePointer(ICobolInterface program, Context context, int performFrom) {
        super();
        this.program = program;
        this.paragraph=performFrom;
        this.context = context;
    }

    public ProcedurePointer(ICobolInterface program, Context context, int performFrom, int performTo) {
        super();
        this.program = program;
        this.paragraph=performFrom;
        this.paragraphTo=performTo;
        this.context = context; 
    }
    
    /**
     * A program that is not an ICobolInterface leaves program null; the cast failure is only
     * logged.
     */
    ProcedurePointer(Object program, Context context, int entryLabel) {
        super();
        try {
            this.program = (ICobolInterface)program;
        } catch(RuntimeException e) {
            if (LogSetup.IS_LOGGING_INFO) {
                LogSetup.LOGGER.info("catch(RuntimeException e)");
                e.printStackTrace();
            }
        }
        this.paragraph=entryLabel;
        this.context = context; 
    }

    /**
     * Constructor with initial picture entry.
     * @param pic contains definition of this new variable.
     */
    public ProcedurePointer(VarInit pic) {
        this();
        setPicture(pic);
    }

    // copy constructor
    public ProcedurePointer(ProcedurePointer param) {
        super();
        this.program=param.program;
        this.callable=param.callable;
        this.paragraph=param.paragraph;
        this.paragraphTo=param.paragraphTo;
        this.context = param.context;
        this.runnable = param.runnable;
        // there is no memory support available
    }
    
    // attempt casting.
    public ProcedurePointer(Variable param) {
        super();
        if (param instanceof ProcedurePointer) {
            ProcedurePointer procParam = (ProcedurePointer)param;
            this.program=procParam.program;
            this.callable=procParam.callable;
            this.paragraph=procParam.paragraph;
            this.paragraphTo=procParam.paragraphTo;
            this.runnable=procParam.runnable;
            this.context=procParam.context;
        }
        else {
            this.paragraph=param.toInt();
            this.paragraphTo=-1;
        }
        // there is no memory support available        
    }
    
    /**
     * Resets Runnable to call 
     * @param runnable Runnable to call
     */
    public void setProcedurePointer(Runnable runnable) {
        this.runnable=runnable;
        this.program=null;
        this.callable=null;
        this.paragraph=-1;
        this.paragraphTo=-1;
        this.context = null;
    }

    /**
     * Resets pointer with input object
     * @param pointer object must contain valid program to call
     */
    public void setProcedurePointer(Object pointer) {
        // A null argument clears every target, including the context.
        if (pointer==null) {
            this.runnable=null;
            this.program=null;
            this.callable=null;
            this.paragraph=-1;
            this.paragraphTo=-1;
            this.context = null;
        }
        else if (pointer instanceof Runnable && !(pointer instanceof ProcedurePointer)) {
            setProcedurePointer((Runnable)pointer);
        }
        else if (pointer instanceof ProcedurePointer) {
            setProcedurePointer((ProcedurePointer)pointer);
        } 
        else if (pointer instanceof Variable) {
            setProcedurePointer((Variable)pointer);
        } 
        else {
            throw new EcDataIncompatible();
        }
    }

    /**
     * Resets pointer with input program pointer
     * @param pointer procedure pointer
     */
    public void setProcedurePointer(ProcedurePointer pointer) {
        // Copies everything except context, so this pointer keeps its own context.
        this.program=pointer.program;
        this.callable=pointer.callable;
        this.paragraph=pointer.paragraph;
        this.paragraphTo=pointer.paragraphTo;
        this.runnable=pointer.runnable;
    }
    
    /**
     * Resets pointer with input program pointer
     * @param pointer variable pointer
     */
    public void setProcedurePointer(Variable pointer) {
        // A plain Variable replaces only the paragraph and the runnable; program and callable are
        // kept.
        if (pointer instanceof ProcedurePointer) {
            setProcedurePointer((ProcedurePointer)pointer);
        } 
        else  {
            if (pointer==null) {
                this.paragraph=-1;
            } 
            else {
                this.paragraph=pointer.toInt();
            }
            this.paragraphTo=-1;
            this.runnable=null;
        }
    }
    
    /**
     * Resets entry address to 1st durable paragraph/section 
     * @param pprogram the cobol program
     * @see Executable
     */
    public void setProcedure(ICobolInterface pprogram) {
        if (pprogram==null) setProcedure();
        else {
            this.program= pprogram;
            this.callable= pprogram;
            this.paragraph=-1;
            this.paragraphTo=-1;
            this.runnable=null;
        }
    }
    
    public void setProcedure(ICobolInterface pprogram, int paragraph) {
        this.program= pprogram;
        this.callable= pprogram;
        this.paragraph=paragraph;
        this.paragraphTo=-1;
        this.runnable=null;
    }
    
    public void setProcedure(ICobolInterface pprogram, int paragraph, int paragraphTo) {
        this.program= pprogram;
        this.callable= pprogram;
        this.paragraph=paragraph;
        this.paragraphTo=paragraphTo;
        this.runnable=null;
    }
    
    public void setProcedure(Runnable runnable) {
        this.runnable = runnable;
        this.program=null;
        this.callable=null;
        this.paragraph=-1;
        this.paragraphTo=-1;
        this.context = null;
    }
    
    /**
     * paragraphTo is left untouched here, unlike the two-argument form.
     */
    public void setProcedure(int paragraph) {
        this.program= null;
        this.callable= null;
        this.paragraph=paragraph;
        this.runnable=null;
    }

    public void setProcedure(int paragraph, int paragraphTo) {
        this.program= null;
        this.callable= null;
        this.paragraph=paragraph;
        this.paragraphTo=paragraphTo;
        this.runnable=null;
    }
    /**
     * Resets entry address to 1st durable paragraph/section 
     * @see Executable
     */
    public void setProcedure() {
        this.program= null;
        this.callable= null;
        this.paragraph=-1;
        this.paragraphTo=-1;
        this.runnable=null;
    }

    /**
     * Resets pointer to new callable cobol program.
     * @param pcallable pointer set to program
     * ready by calling with entry label
     */
    public void setProcedure(ICallableProgram pcallable) {
        // program is cleared first so that it stays null when the callable is not an
        // ICobolInterface; the cast failure is only logged.
        try {
            this.program=null;
            this.callable= pcallable;
            this.program = (ICobolInterface)this.callable;
        } catch(Exception any) {
            if (LogSetup.IS_LOGGING_INFO) {
                LogSetup.LOGGER.info("catch(Exception any)");
                any.printStackTrace();
            }
        }
    }
    
    /**
     * Executes paragraph on specified thread.
     * invoke run(current thread ID, this entry)
     * @param currentThread the thread to perform on
     * @param entry the paragraph to perform for perform
     * @see Executable
     */
    public void perform (int currentThread, int entry){
        // Failures from a program or callable target are logged at info level and passed on to
        // the caller, as are those from a runnable.
        if (program!=null) {
            try {
                program.run(currentThread, entry);
            } catch(Throwable t) {
                if (LogSetup.IS_LOGGING_INFO) {
                    LogSetup.LOGGER.info("catch(Throwable t)");
                    t.printStackTrace();
                }
                throw rethrow(t);
            }
        }
        else if (callable!=null) {
            try {
                callable.call();
            } catch(Throwable t) {
                if (LogSetup.IS_LOGGING_INFO) {
                    LogSetup.LOGGER.info("catch(Throwable t)");
                    t.printStackTrace();
                }
                throw rethrow(t);
            }
        } else if (runnable!=null) {
            runnable.run();
        }
    }
    
    /**
     * Executes paragraph on the default thread.
     * invoke run(-1, this entry)
     * @param entry the paragraph to perform for perform
     */
    public void perform (int entry){
        if (program!=null) {
            try {
                program.run(-1, entry);
            } catch(Throwable t) {
                if (LogSetup.IS_LOGGING_INFO) {
                    LogSetup.LOGGER.info("catch(Throwable t)");
                    t.printStackTrace();
                }
                throw rethrow(t);
            }
        }
        else if (callable!=null) {
            try {
                callable.call();
            } catch(Throwable t) {
                if (LogSetup.IS_LOGGING_INFO) {
                    LogSetup.LOGGER.info("catch(Throwable t)");
                    t.printStackTrace();
                }
                throw rethrow(t);
            }
        } else if (runnable!=null) {
            runnable.run();
        }
    }
    
    /**
     * The referenced cobol executable will initialize and 
     * enter on the first procedure paragraph.
     * @see {@link AbstractCobol#run(int, int)}
     */
    public void perform (){
        if (program!=null) {
            // When both ends are set, the pair is performed as a range. Otherwise the context
            // entry paragraph is set first and the program runs from the paragraph.
            if (paragraph!=-1 && paragraphTo!=-1) {
	            try {
	                program.perform(paragraph, paragraphTo);                
	            } catch(Throwable t) {
	                if (LogSetup.IS_LOGGING_INFO) {
	                    LogSetup.LOGGER.info("catch(Throwable t)");
	                    t.printStackTrace();
	                }
	                throw rethrow(t);
	            }
            }
            else {
                if (context != null && paragraph >= 0)
                    context.setEntryParagraph(paragraph);
                try {
                    program.run(-1,paragraph);
                } catch(Throwable t) {
                    if (LogSetup.IS_LOGGING_INFO) {
                        LogSetup.LOGGER.info("catch(Throwable t)");
                        t.printStackTrace();
                    }
                    throw rethrow(t);
                }
            }
        }
        else if (callable!=null) {
            try {
                callable.call();
            } catch(Throwable t) {
                if (LogSetup.IS_LOGGING_INFO) {
                    LogSetup.LOGGER.info("catch(Throwable t)");
                    t.printStackTrace();
                }
                throw rethrow(t);
            }
        } else if (runnable!=null) {
            // As on the program and callable paths, exceptions from the runnable propagate.
            runnable.run();
        }
    }

    /**
     * Passes on a failure of the performed program or callable; a checked one is wrapped.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof Error) throw (Error) t;
        if (t instanceof RuntimeException) return (RuntimeException) t;
        return new IPCException(t, "Cannot perform procedure");
    }

    /**
     * Runnable interface
     * @see {@link AbstractCobol#run(int, int)}
     */
    public void run (){
        perform();
    }

    /**
     * Two pointers to the same functionality, evaluate as equals
     * @param o the reference pointer
     * @return result of comparison
     */
    public boolean equals(Object o) {
        if (o instanceof ProcedurePointer) return equals((ProcedurePointer) o);
        return false;
    }
    
    /**
     * Two pointers to the same functionality, evaluate as equals
     * @param x the reference pointer
     * @return result of comparison
     */
    public boolean equals(ProcedurePointer x) {
        // Reference equality on program and callable; runnable and context are not compared.
        if ((program == x.program) && (paragraph == x.paragraph) && (callable == x.callable) && (paragraphTo == x.paragraphTo)) return true;
        else return false;
    }

    /**
     * A pointer to the given paragraph without a callable, evaluates as equals
     * @param x the paragraph ID to compare with
     * @return result of comparison
     */
    public boolean equals(int x) {
        // A pointer with a callable set never equals a bare paragraph id.
        if ((paragraph == x) && (callable == null)) return true;
        else return false;
    }

    /**
     * methods for using in build program
     * @return returns the paragraph
     */
    public int getParagraph() {
        return paragraph;
    }
    
    public int getFinalParagraph() {
        return paragraphTo;
    }
    
    /**
     * @return if this pointer has a valid program
     */
    public boolean hasValidProgram() {
        return (program!=null);
    }
    
    /**
     * @return returns the program or the callable
     */
    public Object getProgramObject() {
        if (program != null) return program;
        else return callable;
    }
    
    /**
     * @return locking owner - either cobol program, or in-coming interface, 
     * or when neither is set, then this class
     */
    public Object getLockObject() {
        // Falls back to the Class object, so all pointers without a target share one lock.
        if (program != null) return program;
        else if (callable != null) return callable;
        else return getClass(); //the <class>.class - root-most generic case
    }
    
    /**
     * flushes the data buffer 
     */
    
    public void flushDirtyToMemory() {
        // we do not support memory mapped pointers.
    }
    
    /**
     * flushes the data buffer 
     */
    
    public void flushToMemory() {
        // we do not support memory mapped pointers.
    }
    
    /**
     * fills the data buffer when necessary
     */
    
    public void fillFromMemory() {
        // we do not support memory mapped pointers.
    }

    /**
     * Procedure pointers do not map to native storage.
     */
    public boolean isNative(){ return false; }

    
    /**
     * @return the value as a primitive byte 
     */
    public byte toByte() {
        // Numeric conversions expose the paragraph id, so a pointer with no paragraph reports -1.
        return (byte)paragraph;
    }
    
    /**
     * @return the value as a primitive short 
     */
    public short toShort() {
        return (short)paragraph;
    }
    
    /**
     * @return the value as a primitive integer
     */
    public int toInt() {
        return paragraph;
    }
    
    /**
     * @return the value as a primitive long
     */
    public long toLong() {
        return paragraph;
    }
    
    /**
     * @return the value as a primitive float
     */
    public float toFloat() {
        return (float)paragraph;
    }
    
    /**
     * @return the value as a primitive double
     */
    public double toDouble() {
        return (double)paragraph;
    }
    
    /**
     * @return this value as Bignum
     */
    public Bignum toBignum() {
        return BignumUtils.newBignum(paragraph);
    }
    
    /**
     * @return this modifiable value as Bignum
     */
    public Bignum toModifyBignum() {
        return BignumUtils.newBignum(paragraph);
    }
    
    private void writeObject(ObjectOutputStream out)
            throws IOException {
        throw new NotSerializableException(
                "ProcedurePointer cannot be serialized.");
    }
    
    private void readObject(ObjectInputStream in)
            throws IOException {
        throw new NotSerializableException(
                "ProcedurePointer cannot be serialized.");
    }

	public Context getContext() {
		return context;
	}

}
