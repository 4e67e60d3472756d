/*
 * Defines a runtime exception that carries, besides its message, an optional object, a file name,
 * a numeric location and a statement label. The object can be a nested Throwable or any other
 * payload. The printStackTrace overrides append it and the other fields as labeled lines after the
 * standard trace, and toString appends the getDescription text to the message. Subclasses change
 * behavior by overriding getDescription and isFatal.
 */
package com.welbenex.ecs.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

public class EcAll extends RuntimeException {
    private static final long serialVersionUID = 6399980502355561944L;

    public static final String CAUSED_BY = "Caused by:";
    public static final String DESCRIPTION = "Description        : ";
    public static final String OBJECT = "Exception Object   : ";
    public static final String FILE = "Exception File     : ";
    public static final String LOCATION = "Exception Location : ";
    public static final String STATEMENT = "Exception Statement: ";

    /**
     * Defaults to "RAISE" and is printed unless it is set to null.
     */
    private Object exceptionStatement = "RAISE";
    private Object exceptionFile;

    /**
     * A location of 0 is treated as unset and is left out of printed traces.
     */
    private int exceptionLocation;
    protected String exceptionMessage;

    protected Object exceptionObject;

    public EcAll() {
        this("EC-ALL");
    }

    public EcAll(String message) {
        super(message);
        this.exceptionMessage = message;
    }

    public EcAll(Object object) {
        super(String.valueOf(object));
        this.exceptionMessage = String.valueOf(object);
        this.exceptionObject = object;
    }

    /**
     * The stored message is the plain concatenation of both arguments, e.g. "Bad record " and 42
     * give "Bad record 42".
     */
    public EcAll(String message, Object object) {
        super(message + object);
        this.exceptionMessage = message + object;
        this.exceptionObject = object;
    }

    /**
     * Through the delegated constructor, both the message and the exception object become
     * "EC-ALL".
     */
    public EcAll(String filename, int location) {
        this("EC-ALL", filename, location);
        this.exceptionMessage = "EC-ALL";
    }

    /**
     * The message doubles as the exception object here, so printed traces also show it on the
     * object line.
     */
    public EcAll(String message, String filename, int location) {
        super(message);
        this.exceptionMessage = message;
        this.exceptionObject = message;
        this.exceptionFile = filename;
        this.exceptionLocation = location;
    }

    public EcAll(Object object, String filename, int location) {
        super(String.valueOf(object));
        this.exceptionMessage = String.valueOf(object);
        this.exceptionObject = object;
        this.exceptionFile = filename;
        this.exceptionLocation = location;
    }

    public EcAll(String message, Object object, String filename, int location) {
        super(message + object);
        this.exceptionMessage = message + object;
        this.exceptionObject = object;
        this.exceptionFile = filename;
        this.exceptionLocation = location;
    }

    public Object getExceptionObject() {
        return this.exceptionObject;
    }

    public Object getExceptionFile() {
        return exceptionFile;
    }

    public Object getExceptionStatement() {
        return this.exceptionStatement;
    }

    public int getExceptionLocation() {
        return this.exceptionLocation;
    }

    public String getExceptionMessage() {
        return this.exceptionMessage;
    }

    public void setExceptionObject(Object object) {
        this.exceptionObject = object;
    }

    public void setExceptionFile(Object object) {
        this.exceptionFile = object;
    }

    public void setExceptionStatement(Object object) {
        this.exceptionStatement = object;
    }

    public void setExceptionLocation(int location) {
        this.exceptionLocation = location;
    }

    public void setExceptionMessage(String message) {
        this.exceptionMessage = message;
    }

    /**
     * Falls back to the standard Throwable text only if the message was set to null; with the
     * defaults this yields "EC-ALL:COBOL Exception".
     */
    public String toString() {
        String description = getDescription();
        return (exceptionMessage != null) ? exceptionMessage + ":" + description : super.toString() + ":" + description;
    }

    /**
     * The standard trace goes to System.err, but these extra lines go to System.out. Unlike the
     * stream and writer forms, this one prints neither the description nor the class of the
     * object.
     */
    public void printStackTrace() {
        super.printStackTrace();
        if (exceptionObject != null) {
            if (exceptionObject instanceof Throwable) {
                System.out.println(CAUSED_BY);
                ((Throwable) exceptionObject).printStackTrace();
            }
            else System.out.println(OBJECT + exceptionObject);
        }

        if (exceptionFile != null) System.out.println(FILE + exceptionFile);
        if (exceptionLocation != 0) System.out.println(LOCATION + exceptionLocation);
        if (exceptionStatement != null) System.out.println(STATEMENT + exceptionStatement);
    }

    /**
     * Whether this exception is considered fatal.
     * 
     * @return true if a fatal exception and false otherwise.
     */
    public boolean isFatal() {
        return false;
    }

    /**
     * Returns the same field as getExceptionObject.
     */
    public Object getObject() {
        return exceptionObject;
    }

    public void printStackTrace(PrintStream pw) {

        super.printStackTrace(pw);

        // The else binds to the inner if, so it runs only for a non-null object that is not a
        // Throwable, which is printed with its runtime class.
        if (exceptionObject != null) if (exceptionObject instanceof Throwable) {
            pw.println(CAUSED_BY);
            ((Throwable) exceptionObject).printStackTrace(pw);
        }
        else pw.println(OBJECT + exceptionObject + " (" + exceptionObject.getClass() + ")");

        String description = getDescription();
        if (description != null) pw.println(DESCRIPTION + description);
        if (exceptionFile != null) pw.println(FILE + exceptionFile);
        if (exceptionLocation != 0) pw.println(LOCATION + exceptionLocation);
        if (exceptionStatement != null) pw.println(STATEMENT + exceptionStatement);
    }

    public void printStackTrace(PrintWriter pw) {

        super.printStackTrace(pw);

        // Produces the same output as the PrintStream form, written to a PrintWriter.
        if (exceptionObject != null) if (exceptionObject instanceof Throwable) {
            pw.println(CAUSED_BY);
            ((Throwable) exceptionObject).printStackTrace(pw);
        }
        else pw.println(OBJECT + exceptionObject + " (" + exceptionObject.getClass() + ")");

        String description = getDescription();
        if (description != null) pw.println(DESCRIPTION + description);
        if (exceptionFile != null) pw.println(FILE + exceptionFile);
        if (exceptionLocation != 0) pw.println(LOCATION + exceptionLocation);
        if (exceptionStatement != null) pw.println(STATEMENT + exceptionStatement);
    }

    /**
     * Describes this exception; subclasses may override.
     */
    public String getDescription() {
        // Besides toString, the stream and writer forms of printStackTrace print this text on the
        // description line.
        return "COBOL Exception";
    }
}
