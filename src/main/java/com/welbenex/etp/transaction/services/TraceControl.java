/*
 * Turns trace-related commands into calls on the transaction environment. The tag-based entry
 * points parse and range-check their parameters, then hand plain values to protected overloads
 * that do the work. TRACE switches four trace kinds on or off, and ENTER TRACENUM writes a user
 * trace entry after fitting the FROM data to its length. MONITOR validates its arguments, but its
 * worker always rejects the command as unsupported. Dump adds one capability line after the
 * inherited dump output.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * The default JCICS/CICS TraceControl service implementation.
 */
public class TraceControl 
    extends DefaultTransactionService 
    implements com.welbenex.etp.transaction.api.TraceControl {

    /**
     * Both enter variants share one parser, so TRACENUM and ENTER behave identically.
     */
    @Override
    public void enterTracenum(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
        enterInternal(env, tags, params);
    }

    @Override
    public void monitor(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
        int index= tags.indexOf("POINT");
        // Without a POINT tag the command does nothing, and DATA1, DATA2 and ENTRYNAME are not
        // even checked.
        if (index >= 0) {
            int point= ParameterParser.toInt(params[index]);
            if (point < 0 || point > 255) {
                throw new TransactionException("Invalid POINT, must be between 0 and 255 inclusive.", TransactionException.INVREQ, 1);
            }
            byte[] user1= null;
            byte[] user2= null;
            index= tags.indexOf("DATA1");
            if (index >= 0) {
                user1= ParameterParser.toByteArray(params[index]);
                // A null conversion result is accepted and passed on as null; only a non-null
                // array whose length is not four bytes fails, with reason 3 for DATA1 and 4 for
                // DATA2.
                if (user1 != null && user1.length != 4) {
                    throw new TransactionException("Invalid DATA1, must be four (4) bytes long.", TransactionException.INVREQ, 3);
                }
            }
            index= tags.indexOf("DATA2");
            if (index >= 0) {
                user2= ParameterParser.toByteArray(params[index]);
                if (user2 != null && user2.length != 4) {
                    throw new TransactionException("Invalid DATA2, must be four (4) bytes long.", TransactionException.INVREQ, 4);
                }
            }
            // ENTRYNAME defaults to USER when the tag is absent.
            String entryName= "USER";
            index= tags.indexOf("ENTRYNAME");
            if (index >= 0) {
                entryName= ParameterParser.toString(params[index]);
            }
            monitor(env, point, entryName, user1, user2);
        }
    }
    /**
     * Reached only after every check has passed, and always throws UNSUPPORTED_COMMAND.
     */
    protected void monitor(com.welbenex.etp.transaction.api.TransactionEnvironment env, int point, String entryName, byte[] user1, byte[] user2){
        throw new TransactionException("MONITOR is not supported", TransactionException.UNSUPPORTED_COMMAND);
    }

    @Override
    public void trace(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
        boolean enable= !tags.contains("OFF"); // on unless OFF is given
        boolean system= tags.contains("SYSTEM");
        boolean ei= tags.contains("EI");
        boolean user= tags.contains("USER");
        boolean single= tags.contains("SINGLE");

        // ALL selects every kind; with no kind tag at all nothing changes, even when OFF is given.
        if (tags.contains("ALL")) {
            system= true;
            ei= true;
            user= true;
            single= true;
        }

        trace(env, enable, system, ei, user, single);
    }

    protected void trace(com.welbenex.etp.transaction.api.TransactionEnvironment env, boolean enabled, boolean system, boolean ei, boolean user, boolean single) {
        // trace kinds: 3 system, 2 EI, 1 user, 0 single step
        if (system) {
            env.setTrace(3, enabled);
        }
        if (ei) {
            env.setTrace(2, enabled);
        }
        if (user) {
            env.setTrace(1, enabled);
        }
        if (single) {
            env.setTrace(0, enabled);
        }
    }

    @Override
    public void enter(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
        enterInternal(env, tags, params);
    }

    public void enterInternal(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
        int tracenum= 0;
        String from= null;

        int index= tags.indexOf("TRACENUM");
        // TRACENUM takes precedence over TRACEID; with neither tag the number is 0.
        if (index < 0) {
            index= tags.indexOf("TRACEID"); // alternate name
        }
        if (index >= 0) {
            tracenum= ParameterParser.toInt(params[index]);
        }

        if (tracenum < 0 || tracenum > 199) {
            throw new TransactionException("Invalid TRACENUM, must be between 0 and 199 inclusive.", TransactionException.INVREQ, 1);
        }

        index= tags.indexOf("FROM");
        if (index >= 0 && params[index] != null) {
            from= ParameterParser.toString(params[index]); // check the entire string length, we truncate/pad later.
        }

        // This default applies whenever FROM is given, so without FROMLENGTH a ten-character FROM
        // such as "ABCDEFGHIJ" is cut to "ABCDEFGH".
        int length= 8; // default length 8
        index= tags.indexOf("FROMLENGTH");
        if (index >= 0 && params[index] != null) {
            length= ParameterParser.toInt(params[index]);
            if (length < 0 || length > 4000) {
                throw new TransactionException("Invalid FROM length, must be between 0 and 4000 inclusive.", TransactionException.LENGERR, 4);
            }
        }

        // The length is counted in characters, for example "ABC" with length 5 becomes "ABC"
        // followed by two NUL bytes. The padding adds one NUL byte per missing character to the
        // platform-charset bytes, so a multibyte character is kept whole.
        if (from != null && length != from.length()) {
            if (length < from.length()) {
                from= from.substring(0, length);
            }
            else {
                // Encoding and decoding both use the platform default charset, and the NUL count
                // is added to the encoded byte length rather than to the character count.
                byte[] fromBytes= from.getBytes();
                byte[] result= new byte[fromBytes.length + length - from.length()];
                System.arraycopy(fromBytes, 0, result, 0, fromBytes.length);
                from= new String(result);
            }
        }

        String resource= null;
        index= tags.indexOf("RESOURCE");
        if (index >= 0) {
            resource= ParameterParser.toString(params[index]);
        }

        boolean exception= tags.contains("EXCEPTION");

        // Without EXCEPTION, user trace must be enabled; with EXCEPTION, the entry goes ahead
        // whatever that flag says.
        if (!exception && !env.isTraceUser()) {
            throw new TransactionException("User trace requested, but user trace not enabled and no EXCEPTION clause.", TransactionException.INVREQ, 3);
        }

        // When the master trace switch is off, the call returns after validation without writing
        // anything.
        if (env.isTraceMaster()) {
            enter(env, tracenum, from, resource, exception);
        }
    }
    
    protected void enter(com.welbenex.etp.transaction.api.TransactionEnvironment env, int tracenum, String from, String resource, boolean exception) {
        env.trace(tracenum, from, resource, exception);
    }

    @Override
    public void dump(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {

        // The inherited output comes first, then one line labelled with the runtime class name,
        // which is the subclass name when a subclass is used.
        super.dump(env, tags, params);

        String module= getClass().getName();
        env.dump(module, "Platform is Trace Capable: true");
    }

}
