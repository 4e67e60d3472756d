/*
 * A runtime exception that carries an arbitrary thrown object along with an optional file, numeric
 * location and statement, and adds them to its text and stack traces. The constructors set the
 * message and object, and some also set file and location; setters can change any of these later.
 * toString and the printStackTrace overloads call getDescription(), which a subclass can override,
 * as it can isFatal().
 */
package com.welbenex.ecs.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * General runtime exception primarily used to capture information for spawned COBOL exception.
 * This base class contains no knowledge of ECC or Exception Logging.
 */
public class EcAll extends RuntimeException {

	private static final long serialVersionUID = 6399980502355561944L;
	public static final String CAUSED_BY = "Caused by:";
	public static final String DESCRIPTION = "Description        : ";
	public static final String OBJECT = "Exception Object   : ";
	public static final String FILE = "Exception File     : ";
	public static final String LOCATION = "Exception Location : ";
	public static final String STATEMENT = "Exception Statement: ";
	
	protected Object 	exceptionObject;
	/**
	 * Starts as "RAISE", so every stack trace prints a statement line unless a caller sets it to
	 * null.
	 */
	private Object 		exceptionStatement = "RAISE";
	private Object 		exceptionFile;
	/**
	 * Zero means unset: the stack traces print no location line when it is 0.
	 */
	private int 		exceptionLocation;
	protected String 	exceptionMessage;
	
	public EcAll() {
		// Delegates with "EC-ALL", so the message is never null here, while exceptionObject stays
		// null.
		this("EC-ALL");
	}
	
	public EcAll(String message) {
		super(message);
		exceptionMessage = message;
	}
	
	public EcAll(Object objectToThrow) {
		// String.valueOf turns a null object into the text "null", so the message is "null" while
		// exceptionObject is null.
		super(String.valueOf(objectToThrow));
		exceptionMessage = String.valueOf(objectToThrow);
		exceptionObject = objectToThrow;
	}
	
	public EcAll(String message, Object objectToThrow) {
		// The two parts are joined with no separator, so "Bad value: " plus 42 gives "Bad value:
		// 42".
		super(message + objectToThrow);
		exceptionMessage = message + objectToThrow;
		exceptionObject = objectToThrow;
	}

	public EcAll(String file, int location) {
		this("EC-ALL", file, location);
		exceptionMessage = "EC-ALL";
	}
	
	public EcAll(String message, String file, int location) {
		super(message);
		exceptionMessage = message;
		// The message is also stored as the object, so the stack trace prints it on an object line
		// with its class, java.lang.String.
		exceptionObject = message;
		exceptionFile = file;
		exceptionLocation = location;
	}
	
	public EcAll(Object objectToThrow, String file, int location) {
		super(String.valueOf(objectToThrow));
		exceptionMessage = String.valueOf(objectToThrow);
		exceptionObject = objectToThrow;
		exceptionFile = file;
		exceptionLocation = location;
	}
	
	public EcAll(String message, Object objectToThrow, String file, int location) {
		super(message + objectToThrow);
		exceptionMessage = message + objectToThrow;
		exceptionObject = objectToThrow;
		exceptionFile = file;
		exceptionLocation = location;
	}

	public Object getExceptionObject() {
		return exceptionObject;
	}
	
	public Object getExceptionFile() {
		return exceptionFile;
	}
	
	public Object getExceptionStatement() {
		return exceptionStatement;
	}

	public int getExceptionLocation() {
		return exceptionLocation;
	}
	
	public String getExceptionMessage() {
		return exceptionMessage;
	}
	
	public void setExceptionObject(Object object) {
		exceptionObject = object;
	}
	
	public void setExceptionFile(Object object) {
		exceptionFile = object;
	}
	
	public void setExceptionStatement(Object object) {
		exceptionStatement = object;
	}

	public void setExceptionLocation(int loc) {
		exceptionLocation = loc;
	}
	
	public void setExceptionMessage(String message) {
		exceptionMessage = message;
	}
	
	public String toString() {
		final String description = getDescription();
		if (exceptionMessage != null) {
			// Uses the settable exceptionMessage rather than getMessage(), so with the defaults
			// this gives "EC-ALL:COBOL Exception".
			return exceptionMessage + ":" + description;
		} else {
			return super.toString() + ":" + description;
		}
	}

	public void printStackTrace() {
		// Throwable writes this trace to standard error, but the lines below go to System.out, and
		// this overload prints no description line.
		super.printStackTrace();

		if(exceptionObject != null) {
			// A Throwable object is not set as the cause; its whole trace is printed after the
			// "Caused by:" marker.
			if (exceptionObject instanceof Throwable) {
				System.out.println(CAUSED_BY);
				((Throwable)exceptionObject).printStackTrace();
			} else {
				System.out.println(OBJECT + exceptionObject);
			}
		}
		if(exceptionFile != null) {
			System.out.println(FILE + exceptionFile);
		}
		if(exceptionLocation != 0) {
			System.out.println(LOCATION + exceptionLocation);
		}
		if(exceptionStatement != null) {
			System.out.println(STATEMENT + exceptionStatement);
		}
	}
	
	public void printStackTrace(PrintStream out) {
		super.printStackTrace(out);
		
		if(exceptionObject != null) {
			if (exceptionObject instanceof Throwable) {
				out.println(CAUSED_BY);
				((Throwable)exceptionObject).printStackTrace(out);
			} else {
				// Adds the runtime class, for example "Exception Object   : 42 (class
				// java.lang.Integer)".
				out.println(OBJECT + exceptionObject + " (" + exceptionObject.getClass() + ")");
			}
		}
		final String description = getDescription();
		// The base description is never null; the check only matters when an override returns
		// null.
		if (description != null) {
			out.println(DESCRIPTION + description);
		}
		if(exceptionFile != null) {
			out.println(FILE + exceptionFile);
		}
		if(exceptionLocation != 0) {
			out.println(LOCATION + exceptionLocation);
		}
		if(exceptionStatement != null) {
			out.println(STATEMENT + exceptionStatement);
		}
	}
	
	public void printStackTrace(PrintWriter out) {
		// Prints the same lines in the same order as the PrintStream overload, but to a writer.
		super.printStackTrace(out);
		
		if(exceptionObject != null) {
			if (exceptionObject instanceof Throwable) {
				out.println(CAUSED_BY);
				((Throwable)exceptionObject).printStackTrace(out);
			} else {
				out.println(OBJECT + exceptionObject + " (" + exceptionObject.getClass() + ")");
			}
		}
		final String description = getDescription();
		if (description != null) {
			out.println(DESCRIPTION + description);
		}
		if(exceptionFile != null) {
			out.println(FILE + exceptionFile);
		}
		if(exceptionLocation != 0) {
			out.println(LOCATION + exceptionLocation);
		}
		if(exceptionStatement != null) {
			out.println(STATEMENT + exceptionStatement);
		}
	}
	
	/** Is this exception fatal. This base class always returns false (non-fatal).
	 * 
	 * @return whether the exception is fatal
	 */
	public boolean isFatal() {
		return false;
	}
	
	/** Returns the object that was thrown
	 * 
	 * @return the thrown object
	 */
	public Object getObject() {
		return exceptionObject;
	}
	
	/** Allow the code thrower to describe why
	 * we're throwing this.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		// This text is also appended after the colon in toString().
		return "COBOL Exception";
	}
}
