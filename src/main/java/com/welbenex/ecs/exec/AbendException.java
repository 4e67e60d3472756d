package com.welbenex.ecs.exec;

import java.io.PrintStream;
import java.io.PrintWriter;

/** A runtime exception to represent an ABEND.
 * 
 *
 */
public class AbendException extends RuntimeException {
	/**
	 * Printed as a separator line before the embedded exception's trace in every printStackTrace
	 * form.
	 */
	public static final String CAUSED_BY = "Caused by:";

	/** Ignore the exception altogether and continue execution making no movement
	 * (from a COBOL perspective) and process the next statement.
	 * 
	 */
	public static final int IGNORE_EXCEPTION = 0;
	
	/** Rethrow the exception so it can be caught by the general Java exception handler and
	 * processed, effectively as an interruption of code flow.
	 * 
	 */
	public static final int RETHROW_EXCEPTION = 1;
	
	/** Terminate processing for a controlled exit.
	 * 
	 */
	public static final int EXIT_PROGRAM = 2;
	
	/**
	 * -1 matches none of the three behavior constants, so the five-argument constructor leaves the
	 * behavior unrecognized until setDefaultBehavior is called.
	 */
	private int defaultBehavior = -1;
	/**
	 * Shadows Throwable's own detail message, which is never passed to the superclass, so
	 * getMessage is overridden to return this field.
	 */
	private String message;
	private String longMessage;
	/**
	 * Not handed to the superclass as its cause, which is why the trace methods below print it
	 * themselves after CAUSED_BY.
	 */
	private Throwable abendException;
	private String abcode;
	private boolean ignoreHandler;
	private boolean presented;
	/**
	 * Stored inverted so that the default false means a dump is available.
	 */
	private boolean nodump;
	private String programName;
	
	/** Create an exception and intialize it with the applicable parameters.
	 * 
	 * @param message
	 * The specified message.  This would ordinarily be from the perspective of the function that originated
	 * the exception and represent token information as to the origination of the exception.  This will be
	 * what is surfaced to the user in most instances.
	 * @param longMessage
	 * A long message that provides more detail to the message.  This will be what is included in a dump and
	 * written to log files and intended for analysis by a programmer.  Due to the puposse of the exception,
	 * this will be the human-readable most of the two (though it could documented with references).
	 * @param exc
	 * A lower exception that is being embedded in this exception.  A common occurrence but not always
	 * necessary or helpful.
	 * @param abcode
	 * A four-character form of the message to indicate the type of exception.  This can be from the perspective
	 * of the originating program or can be more of an analog to the abend code from a mainframe system.
	 * @param ignoreHandler
	 * Whether specific handlers should be ignored or not in a similar fashion to NOHANDLE.
	 */
	public AbendException(String message, String longMessage, Throwable exc, String abcode, 
			boolean ignoreHandler) {
		this.message = message;
		this.longMessage = longMessage;
		this.abendException = exc;
		this.abcode = abcode;
		this.ignoreHandler = ignoreHandler;
	}
	
	/** Wrap an arbitrary object as an ABEND with the code AUSR that is rethrown by default.
	 * 
	 * When this construction is uses, the incoming message is converted into a normalized handling
	 * and reported to the terminal with whatever means are provided.
	 * 
	 * @param exception
	 * The incoming exception, or any other object whose string form becomes the message.
	 */
	public AbendException(Object exception) {
		if (exception instanceof Throwable) {
			abendException = (Throwable) exception;
			// A Throwable may carry a null message; both messages are then null and getDumpMessage
			// shows only the code.
			this.message = abendException.getMessage();
			this.longMessage = this.message;
		}
		else {
			// A null argument becomes the text "null" here rather than a null message.
			this.message = String.valueOf(exception);
			this.longMessage = String.valueOf(exception);
		}
		this.defaultBehavior = RETHROW_EXCEPTION;
		this.abcode = "AUSR";
	}
	
	/** Create an exception and initialize it with a given behavior.
	 * 
	 * @param defaultBehavior
	 * The behavior to inform the rest of the program.
	 */
	public AbendException(int defaultBehavior) {
		// Message, long message and abcode stay null, so toString falls back to the Throwable form
		// and getDumpMessage returns an empty string.
		this.defaultBehavior = defaultBehavior;
	}
	
	/** Set the program name.
	 * 
	 * @param name
	 * The name.
	 */
	public void setProgramName(String name) {
		programName = name;
	}
	
	/** Get the name of the program.
	 * 
	 * @return
	 * The name.
	 */
	public String getProgramName() {
		return programName;
	}
	
	/** The message to surface to the user to indicate to some degree what has happened in the program.
	 * 
	 * @return
	 * The message.
	 */
	public String getMessage() {
		return this.message;
	}
	
	/** A long message that provides more detail about the program and may have a means to correct the situation 
	 * if one exists.
	 * 
	 * @return
	 * The message.
	 */
	public String getLongMessage() {
		return this.longMessage;
	}

	/** Get the hosted exception if one exists.
	 * @return
	 * The embedded exception.
	 */
	public Throwable getAbendException() {
		return this.abendException;
	}
	
	/** Get the default behavior from the exception.
	 * @return
	 * The default behavior.
	 */
	public int getDefaultBehavior() {
		return this.defaultBehavior;
	}
	
	/** Change the default behavior of the exception.
	 * @param value
	 * The new behavior.
	 */
	public void setDefaultBehavior(int value) {
		this.defaultBehavior = value;
	}
	
	/** Determine whether specific handlers should be ignored.
	 * @return
	 * Whether they should or not.
	 */
	public boolean isIgnoreHandler() {
		return this.ignoreHandler;
	}
	
	/** Get the ABEND code that identifies the particular condition.  This is a string of four characters
	 * to emulate that situation.  It can also be the designator for the class of exception that is occurring.
	 * 
	 * @return
	 * The ABEND code.
	 */
	public String getAbcode() {
		return this.abcode;
	}
	
	/** Set whether this exception has been surfaced to the user.
	 * @param state
	 * The new state.
	 */
	public void setPresented(boolean state) {
		this.presented = state;
	}
	
	/** Get to see if the exception has been presented to the user.
	 * 
	 * @return
	 * The state.
	 */
	public boolean hasBeenPresented() {
		return this.presented;
	}
	
	/** Set the state of the dump.
	 * 
	 * @param state
	 * True indicates the dump is generated and available, false suppresses a dump.
	 */
	public void setDump(boolean state) {
		this.nodump = !state;
	}
	
	/** Get to see whether the dump is available.
	 * 
	 * @return
	 * The state of the dump.
	 */
	public boolean hasDump() {
		return !this.nodump;
	}

	/** Generate the message that is dumped when performing first fault data capture at the time of the ABEND.  This
	 * content is what a user of the system may be interested in (versus a linearly generated stream that an
	 * expert may be interested in).
	 * 
	 * @return
	 * The generated content.
	 */
	public String getDumpMessage() {
		StringBuilder result = new StringBuilder();

		// Without an abcode the result is empty even when messages exist; the long message wins
		// over the short one, e.g. "ABCODE 'AUSR': file not found".
		if (this.abcode != null) {
			result.append("ABCODE '").append(this.abcode).append("'");
			if (this.longMessage != null)
				result.append(": ").append(this.longMessage);
			else if (this.message != null)
				result.append(": ").append(this.message);
		}
		
		return result.toString();
	}
	
	/** Print the stack trace to the console in a reasonable format.  Note that this is a different call
	 * that to the output stream version.
	 * 
	 */
	public void printStackTrace() {
		// Throwable.printStackTrace() calls printStackTrace(System.err), which is overridden
		// below, so the ABEND header and the no-dump throw apply here as well.
		super.printStackTrace();
		if (this.abendException != null) {
			System.out.println(CAUSED_BY);
			abendException.printStackTrace();
		}
	}
	
	/** When reporting the ABEND code, we use the ABCODE parameter.
	 * 
	 */
	public String toString() {
		// Throwable's trace output starts with toString(), so the trace's first line shows the
		// abcode instead of the class name.
		return this.abcode != null ? this.abcode : super.toString();
	}
	
	/** Print the stack trace to the stream in a reasonable format.
	 * 
	 */
	public void printStackTrace(PrintStream out) {
		// The header is written before the no-dump check, so it still appears when the throw
		// follows.
		out.println("ABEND ABCODE(" + this.toString() + "): " + (this.nodump ? "WITH NO DUMP" : "WITH DUMP"));
		// With no dump no trace is written; the caller receives a new RuntimeException instead.
		if (this.nodump)
			/* A little drastic but how else do we generate an abnormal termination? */
			throw new RuntimeException("No dump is available.");
		
		out.println("");
		super.printStackTrace(out);
		if (this.abendException != null) {
			out.println("");
			out.println(CAUSED_BY);
			abendException.printStackTrace(out);
		}
	}

	/** Print the stack trace to the stream in a reasonable format.
	 * 
	 */
	public void printStackTrace(PrintWriter out) {
		// Mirrors the PrintStream version; the two must be kept in step.
		out.println("ABEND ABCODE(" + this.toString() + "): " + (this.nodump ? "WITH NO DUMP" : "WITH DUMP"));
		if (this.nodump)
			/* A little drastic but how else do we generate an abnormal termination? */
			throw new RuntimeException("No dump is available.");
		
		out.println("");
		super.printStackTrace(out);
		if (this.abendException != null) {
			out.println("");
			out.println(CAUSED_BY);
			abendException.printStackTrace(out);
		}
	}

}
