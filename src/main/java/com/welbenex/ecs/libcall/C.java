/*
 * Provides a library of callable routines, one per nested class, that a running program invokes by
 * name with a positional parameterList. The routines read their inputs by index, write results
 * back into the same list, and hand back a status as a Numeric, a Variable string, another object,
 * or null. In the classes that implement ICallableProgramGiving directly, callGiving(), call() and
 * call(parameterList) all lead to callGiving(parameterList), so that one method carries the
 * behaviour; the DefaultCall subclasses override only that method, or nothing. State shared
 * between calls lives outside the parameters: RuntimeEnvironment global parameters, Utilities
 * settings such as frame, icon, title and development mode, and the static defaultBarcodeDriver,
 * which BARCODE sets and reuses on later calls.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IGenericBarcode;
import com.welbenex.ecs.exec.ColorProvider;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Exec;
import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.MediaAudio;
import com.welbenex.ecs.exec.MediaImage;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Shutdown;
import com.welbenex.ecs.exec.Utilities;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.exec.smartFile;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * Holds only nested static classes plus the barcode driver fields at the end; nothing in this file
 * creates or needs an instance of it.
 */
public class C {

    /**
     * Reports no caller at all: with one or more parameters param(0) is overwritten with a single
     * blank, and the result is Numeric -1 whether or not parameters were given.
     */
    public static class CALLEDBY implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // Returns a blank name
            if (param != null && param.size() >= 1) { // blank out if a parameter given
                param.set(0, " ");
            }
            // This is the only return, so every call form of this class ends with -1.
            return new Numeric(-1);
        }

        /**
         * Passing null skips the parameter write, so this form only yields the -1.
         */
        public Object callGiving() {
            return callGiving(null);
        }

        /**
         * Chains to call(null) and from there to callGiving(null); the status is discarded, so
         * this form has no visible effect for this class.
         */
        public void call() {
            call(null);
        }

        /**
         * Runs callGiving for its effect on param and drops the returned status; every class here
         * that implements the interface directly is wired the same way.
         */
        public void call(parameterList param) {
            callGiving(param);
        }

        /**
         * Nothing is held between calls, so there is nothing to stop.
         */
        public void cancel() {
        }

        /**
         * Returns null, naming no other routine to run in place of this one.
         */
        public String redirectCall() {
            return null;
        }
    } // CALLEDBY

    /**
     * Passes on the previous call's failure state from Context; for example a stored fail code of
     * 5 puts 5 into param(0), its message into param(1) when that slot exists, and returns
     * Variable "5".
     */
    public static class CALLERR implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // Returns the fail code of the prior call.
            // An optional second parameter receives its message.
            //
            int failCode = Context.getCallPriorFailCode();
            if (param != null && param.size() >= 1) {
                // param(0) = receives the fail code
                // param(1) = receives the fail message (optional)
                param.set(0, failCode);
                if (param.size() >= 2) {
                    // The message is looked up by the same code, and only when the caller supplied
                    // a slot to receive it.
                    param.set(1, Context.getCallFailMessage(failCode));
                }
            }
            // Returned as a decimal string in a Variable, not as a Numeric, whether or not any
            // parameter was given.
            return new Variable(String.valueOf(failCode));
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // CALLERR

    /**
     * Launches a command and then shuts the runtime down through Shutdown.exit; a missing command
     * or anything thrown during launch and exit gives -1.
     */
    public static class CHAIN implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // CHAIN takes a string command as an arg and invokes it as a sub process,
            // then shuts the program down.
            // Returns -1 if there are failures in executing the program.
            if (param != null && param.size() >= 1) {
                try {
                    // Runtime.exec(String) splits the trimmed command on whitespace and starts the
                    // program directly, without a shell, so quoting, pipes and other shell syntax
                    // are not interpreted.
                    Process p = Runtime.getRuntime().exec(param.getString(0).trim());
                    // Exit is requested right after the process has been started; nothing before
                    // this step waits for the child.
                    Shutdown.exit();
                    return new Numeric(p.exitValue());
                } catch (Throwable e) {
                }
            }
            // Reached with no parameters or after any Throwable in the try block; this failure
            // value is a Variable string, while the exit-value path gives a Numeric.
            return new Variable("-1");
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // CHAIN

    /**
     * Changes or reports the runtime's current directory, which is kept in the USER.DIR global
     * parameter and mirrored into the JVM user.dir system property.
     */
    public static class CHDIR implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // Starts at 1, which is also what comes back with no parameters and after an existing
            // path has been applied without error; 0 marks the blank-name query, 2 a failure while
            // storing, 3 a path that does not exist.
            int errorNumber = 1;
            if (param != null && param.size() >= 1) {
                // param(0) = directory name; blank returns the current directory
                // param(1) = receives result (optional)

                String dirName = param.getString(0);
                // getString may give null, so trimming is guarded; a null name and an all-blank
                // name are then treated alike.
                if (dirName != null) {
                    dirName = dirName.trim();
                }
                if (dirName == null || dirName.length() == 0) {
                    // A blank name turns the call into a query: param(0) receives the USER.DIR
                    // global instead of being used as a target.
                    param.set(0, RuntimeEnvironment.getGlobalParameter("USER.DIR"));
                    errorNumber = 0;
                } else {
                    // File.exists is true for ordinary files as well as directories, so only an
                    // absent path gives 3; a relative name is resolved against the JVM's working
                    // directory.
                    if (new File(dirName).exists()) {
                        try {
                            // The global is set first, so if the system property step throws,
                            // USER.DIR already holds the new name while the status reports 2.
                            RuntimeEnvironment.setGlobalParameter("USER.DIR", dirName);
                            // System.getProperties returns the current property set; putting
                            // user.dir into it and handing it back to setProperties makes later
                            // System.getProperty calls see the new value, and a SecurityException
                            // from either step lands in the catch.
                            Properties props = System.getProperties();
                            props.put("user.dir", dirName);
                            System.setProperties(props);
                        } catch (Throwable t) {
                            errorNumber = 2;
                        }
                    } else {
                        errorNumber = 3; // Directory not valid
                    }
                }
                // The status is written back only when a second slot exists; the returned Variable
                // carries it in every case.
                if (param.size() >= 2) { // report result only if size >= 2
                    param.set(1, errorNumber);
                }
            }
            // Returned as a decimal string, e.g. "3" when the path does not exist.
            return new Variable(String.valueOf(errorNumber));
        } // callGiving

        /**
         * Without parameters nothing is changed and "1" is returned.
         */
        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // CHDIR

    /**
     * Copies one file to another through Utilities.copy and reports "0" once both names are
     * present, without inspecting what the copy did.
     */
    public static class COPY implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // Returns 0 for success
            if (param != null && param.size() >= 2) {
                // param(0) = name of source file
                // param(1) = name of dest file
                String sourceFilename = param.getString(0).trim();
                // Both names are trimmed, so trailing blanks from fixed-width fields do not become
                // part of the paths.
                String destFilename = param.getString(1).trim();
                // There is no try block here, so anything Utilities.copy throws reaches the caller
                // instead of becoming a status.
                Utilities.copy(sourceFilename, destFilename);
                return new Variable("0");
            }
            // Fewer than two parameters, or none, give "1".
            return new Variable("1");
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // COPY

    /**
     * Deletes the named file when it exists; the status comes from the existence test.
     */
    public static class DELETE implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // Returns 0 for success, nonzero if something went
            // wrong.
            try {
                if (param != null && param.size() >= 1) {
                    // Unlike most routines in this file the name is not trimmed, so trailing
                    // blanks stay in the path handed to File.
                    String filename = param.getString(0);
                    File f = new File(filename);
                    if (f.exists()) {
                        f.delete();
                        // The no-argument Numeric is the success value here; it is returned as
                        // soon as the file was found to exist.
                        return new Numeric();
                    }
                }
            } catch (Throwable e) {
            } // assume returning 1 is ok
            // Missing parameters, a file that does not exist, and any Throwable from reading the
            // name or from the File calls all end here.
            return new Numeric(1);
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // DELETE

    /**
     * Reports a file's size and last-modified date and time into a caller-supplied area, either as
     * a group of three numeric children or, when that fails, as a packed little-endian byte block.
     */
    public static class FILEINFO implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // Returns 0 on success and 1 on failure.
            if (param != null && param.size() >= 2) {
                // param(0) = name of file to query
                // param(1) = Group containing size, date, time
                try {
                    // A missing file is reported as "1" before any output field is touched.
                    File f = new File(param.getString(0).trim());
                    if (!f.exists()) {
                        return new Variable("1");
                    }
                    // lastModified is milliseconds since the epoch; Calendar.getInstance converts
                    // it using the default time zone and locale.
                    long lastModified = f.lastModified();
                    Date last = new Date(lastModified);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(last);
                    // Calendar.YEAR holds the full year, not a two-digit one.
                    int cen = cal.get(Calendar.YEAR);
                    // Calendar.MONTH runs from 0 to 11, so adding 1 gives the usual 1 to 12.
                    int month = cal.get(Calendar.MONTH) + 1;
                    int date = cal.get(Calendar.DATE);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int min = cal.get(Calendar.MINUTE);
                    int sec = cal.get(Calendar.SECOND);

                    // Packs the date as YYYYMMDD in int arithmetic before widening; for example
                    // month 3 and day 7 contribute 300 + 7 = 307, added to the year times 10000.
                    long file_date = cen * 10000 + month * 100 + date;
                    // Packs the time as HHMMSS00, with hundredths always zero. For example, hour
                    // 3, minute 4 and second 5 give 3040500. Calendar.HOUR_OF_DAY is the 24-hour
                    // field, so the hour part stays within 0 to 23.
                    long file_time = hour * 1000000 + min * 10000 + sec * 100;
                    // File.length gives the size in bytes.
                    long file_size = f.length();

                    Variable file_info, fileSize, fileDate, fileTime;
                    try {
                        // The group form expects three consecutive items below param(1): size,
                        // then date, then time, reached as the first child and its next two
                        // siblings; a missing level or a failing move drops into the fallback
                        // below.
                        file_info = param.getVariable(1);
                        fileSize = file_info.getChild();
                        fileDate = fileSize.getSibling();
                        fileTime = fileDate.getSibling();
                        fileSize.move(file_size);
                        fileDate.move(file_date);
                        fileTime.move(file_time);
                    } catch (Exception e) { // file_info not a group variable
                        // Fallback when param(1) is not a usable group: its byte size decides the
                        // layout. For a 16-byte field, length becomes (16 - 8) / 2 = 4, so bytes
                        // 0-7 hold the size, 8-11 the low four bytes of the date and 12-15 the low
                        // four bytes of the time.
                        int length = param.getSize(1);
                        length -= 8; // room left after the 8-byte size
                        length /= 2; // split between date and time
                        // With an odd remainder one byte is left out; a 17-byte field also gets a
                        // 16-byte block.
                        byte[] result = new byte[8 + length * 2];
                        // Least significant byte first; each shift consumes file_size, so it is
                        // not read again after this loop.
                        for (int i = 0; i < 8; ++i) { // 64-bit length
                            result[i] = (byte) (file_size & 0xFF);
                            file_size >>= 8;
                        }
                        // One loop fills both halves, the date at 8 + i and the time at 8 + length
                        // + i, each least significant byte first; a field under 8 bytes makes the
                        // first loop run past the array, and the outer catch then gives "1".
                        for (int i = 0; i < length; ++i) {
                            result[8 + i] = (byte) (file_date & 0xFF);
                            file_date >>= 8;
                            result[8 + length + i] = (byte) (file_time & 0xFF);
                            file_time >>= 8;
                        }
                        // The packed bytes replace param(1) as a new Variable rather than being
                        // moved into the old one.
                        param.set(1, new Variable(result));
                    } // try-catch
                    // Either form of output counts as success.
                    return new Variable("0");
                } catch (Exception e) {
                }
            }
            // Reached with fewer than two parameters or after an Exception in the outer try, such
            // as a failed getString or File call.
            return new Variable("1");
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // FILEINFO

    /**
     * Ignores its parameters and returns null from every call form.
     */
    public static class FILESYS implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            return null;
        }

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // FILESYS

    /**
     * Works like FILEINFO with one extra slot: param(1) receives the canonical path, and size,
     * date and time go to param(2) in the same two layouts.
     */
    public static class FULLNAME implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // Returns 0 on success and 1 on failure.
            // The full name comes from getCanonicalPath.
            if (param != null && param.size() >= 3) {
                // param(0) = name of file to query
                // param(1) = Fullname returned
                // param(2) = Group containing size, date, time
                try {
                    // A missing file returns "1" before param(1) is written; getCanonicalPath can
                    // throw IOException, which the outer catch turns into "1" with param(1) left
                    // unchanged.
                    File f = new File(param.getString(0).trim());
                    if (!f.exists()) {
                        return new Variable("1");
                    }

                    // get full name
                    param.set(1, f.getCanonicalPath());

                    // get info
                    long lastModified = f.lastModified();
                    // The date and time below use the same YYYYMMDD and HHMMSS00 packing as
                    // FILEINFO, from the default time zone.
                    Date last = new Date(lastModified);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(last);
                    int cen = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH) + 1;
                    int date = cal.get(Calendar.DATE);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int min = cal.get(Calendar.MINUTE);
                    int sec = cal.get(Calendar.SECOND);

                    long file_date = cen * 10000 + month * 100 + date;
                    // Same HHMMSS00 packing as in FILEINFO. Calendar.HOUR_OF_DAY gives a 24-hour value.
                    long file_time = hour * 1000000 + min * 10000 + sec * 100;
                    long file_size = f.length();

                    Variable file_info, fileSize, fileDate, fileTime;
                    try {
                        // Same three-item group layout as FILEINFO, read from param(2).
                        file_info = param.getVariable(2);
                        fileSize = file_info.getChild();
                        fileDate = fileSize.getSibling();
                        fileTime = fileDate.getSibling();
                        fileSize.move(file_size);
                        fileDate.move(file_date);
                        fileTime.move(file_time);
                    } catch (Exception e) { // file_info not a group variable
                        // Same fallback as FILEINFO, sized from param(2): 8 bytes of size, then
                        // equal halves for date and time.
                        int length = param.getSize(2);
                        length -= 8; // room left after the 8-byte size
                        length /= 2; // split between date and time
                        byte[] result = new byte[8 + length * 2];
                        for (int i = 0; i < 8; ++i) { // 64-bit length
                            result[i] = (byte) (file_size & 0xFF);
                            file_size >>= 8;
                        }
                        for (int i = 0; i < length; ++i) {
                            result[8 + i] = (byte) (file_date & 0xFF);
                            file_date >>= 8;
                            result[8 + length + i] = (byte) (file_time & 0xFF);
                            file_time >>= 8;
                        }
                        // Replaces param(2), leaving the canonical path already stored in
                        // param(1).
                        param.set(2, new Variable(result));
                    } // try-catch
                    return new Variable("0");
                } catch (Exception e) {
                }
            }
            // Fewer than three parameters or any Exception in the outer try give "1".
            return new Variable("1");
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // FULLNAME

    /**
     * Looks up a runtime global parameter by the trimmed name in param(0), copies its value into
     * param(1) and returns the value's length.
     */
    public static class GETCGI implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // -1 remains when fewer than two parameters are given or anything in the try throws.
            int size = -1;
            try {
                if (param != null && param.size() >= 2) {
                    String name = param.getString(0).trim();
                    // For a name with no value this is null, and value.length() below then throws
                    // into the catch, so the result is -1.
                    String value = RuntimeEnvironment.getGlobalParameter(name);
                    param.set(1, value);
                    // For example a value "abc" gives 3.
                    size = value.length();
                }
            } catch (Throwable e) {
            }
            // Returns the length of the value or -1 to indicate an error.
            return new Numeric(size);
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // GETCGI

    /**
     * Re-aligns the text of param(0) within its own width and writes it back; the aligned text is
     * also the result.
     */
    public static class JUSTIFY implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            String result = "";
            if (param != null && param.size() >= 1) {
                // param(0) = field to justify
                // param(1) = justification 'L', 'C' or 'R' (optional)
                char justify = 'R';
                // Right alignment applies when no second parameter is given; any letter other than
                // L or C also falls to right.
                if (param.size() >= 2) {
                    justify = param.getChar(1);
                }
                String dataItem = param.getString(0);
                // The width is the length before trimming, so padding is computed against the
                // whole field. For "  AB  " (6 characters, trimmed to "AB"): R prefixes 6 - 2 = 4
                // blanks, C prefixes (6 - 2) / 2 = 2, and L gives "AB" alone.
                int length = dataItem.length();
                if (dataItem != null) {
                    dataItem = dataItem.trim();
                    switch (justify) {
                    case 'L':
                        result = dataItem;
                        break;
                    case 'C': // Center
                        // Integer division rounds the left padding down, e.g. a slack of 5 gives 2
                        // blanks; nothing is appended after the text here.
                        result = Variable.all(' ', (length - dataItem.length()) / 2) + dataItem;
                        break;
                    case 'R': // right
                    default: // default right
                        result = Variable.all(' ', length - dataItem.length()) + dataItem;
                        break;
                    }
                    // The justified text replaces param(0); with no parameters the empty result is
                    // returned instead.
                    param.set(0, result);
                }
            }
            return new Variable(result);
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // JUSTIFY

    /**
     * Accepts any parameters and does nothing: callGiving returns null and param is left
     * untouched.
     */
    public static class KEYMAP implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            return null;
        }

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // KEYMAP

    /**
     * Does nothing with its parameters; every call form ends in callGiving returning null.
     */
    public static class LOCALPRINT implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            return null;
        }

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // LOCALPRINT

    /**
     * Has no effect: callGiving ignores param and returns null.
     */
    public static class LOCKPID implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            return null;
        }

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // LOCKPID

    /**
     * Creates a directory, including any missing parents, after passing the trimmed name through
     * smartFile.convertFilename.
     */
    public static class MAKEDIR implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            try {
                if (param != null && param.size() >= 1) {
                    String dirName  = smartFile.convertFilename(param.getString(0).trim());
                    // File.mkdirs reports false when the directory already exists or cannot be
                    // made, so an existing directory also yields 1.
                    File f = new File(dirName);
                    if (f.mkdirs() || f.mkdirs()) {
                        // The no-argument Numeric is the success status, as in DELETE.
                        return new Numeric();
                    }
                }
            } catch (Throwable e) {
            } // assume returning 1 is ok
            return new Numeric(1);
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // MAKEDIR

    /**
     * Accepts any parameters without acting on them; callGiving returns null and nothing is
     * copied.
     */
    public static class MEMCPY implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            return null;
        }

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // MEMCPY

    /**
     * Gives the number of arguments: Variable.getNarg first, and the global runtime environment's
     * argument count when that is negative.
     */
    public static class NARG implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            if (param != null && param.size() > 0) {
                int narg = Variable.getNarg();
                if (narg < 0) {
                    narg = RuntimeEnvironment.getGlobalRuntimeEnvironment().getArgumentCount();
                }
                // The count goes both into param(0) and into the returned Numeric; with no
                // parameters nothing is counted and null is returned.
                param.set(0, narg);
                return new Numeric(narg);
            }
            return null;
        }

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // NARG

    /**
     * Shows an AWT file dialog for opening or saving and writes the chosen base name and full path
     * back into the caller's group; opcode 1 only answers that the call is supported.
     */
    public static class OPENSAVEBOX implements ICallableProgramGiving {

        /**
         * Opcode for the support query, answered with 1 before the group in param(1) is read.
         */
        public static final int OPENSAVE_SUPPORTED = 1;
        /**
         * Opcodes 2 and 3 pick the open or save dialog; any value other than 1 and 2 is handled
         * like a save.
         */
        public static final int OPENSAVE_OPEN_BOX = 2;
        public static final int OPENSAVE_SAVE_BOX = 3;
        /**
         * Result codes; of these, callGiving itself returns only OPENSAVERR_CANCELLED and
         * OPENSAVERR_NAME_TOO_LARGE.
         */
        public static final int OPENSAVERR_UNSUPPORTED = 0;
        public static final int OPENSAVERR_CANCELLED = -1;
        public static final int OPENSAVERR_NO_MEMORY = -2;
        public static final int OPENSAVERR_NAME_TOO_LARGE = -3;

        /**
         * Does necessary beginning and ending trims
         * @param s Input string to trim
         * @return null if {@literal s} is null, blank, or all null chars, trimmed of blanks otherwise
         */
        private static String trim(String s) {
            // Normalises one text field for the checks below: a null or blank value gives null, so
            // callers only need to test for null.
            if (s == null) {
                return null;
            } // null string returns null
            s = s.trim();
            if (s.length() == 0) {
                return null;
            }

            // A field holding only null chars counts as empty
            int length = s.length();
            for (int i = 0; i < length; ++i) {
                if (s.charAt(i) != 0) {
                    return s;
                }
            } // check for null chars
            return null;
        } // trim

        /**
         * Fewer than two parameters skip everything and give 1, the same value a completed dialog
         * returns.
         */
        public Object callGiving(parameterList param) {
            if (param != null && param.size() >= 2) {
                // 1st parameter is an integer 1(OPENSAVE_SUPPORTED),2(OPENSAVE_OPEN_BOX),3(OPENSAVE_SAVE_BOX)

                int opcode = param.getInt(0);
                // The group in param(1) is not read at all for this query.
                if (opcode == OPENSAVE_SUPPORTED) { // SUPPORTED query
                    return new Numeric(1);
                }

                // ******************************************************************
                // **** The rest of this routine is for either an OPEN or SAVE BOX.
                // ******************************************************************

                Variable vFilename = null, vFlags = null, vDefaultExt = null,
                         vTitle = null, vFilters = null, vDefaultFilter = null,
                         vDefaultDir = null, vBasename = null;

                // Only filename, default extension, title and default directory are read as text;
                // the Variable references are kept so results can be written back into them.
                String opensavFilename = null, opensavDefaultExt = null,
                       opensavTitle = null, opensavDefaultDir = null;

                // The 2nd parameter is a group whose children are read in order
                Variable vSaveData = param.getVariable(1);
                // Children are taken in a fixed order: filename, flags, default extension, title,
                // filters, default filter, default directory, base name. A group with fewer
                // children throws part way, leaving the later references null.
                try {
                    if (vSaveData != null) {
                        vFilename = vSaveData.getChild();
                        vFlags = vFilename.getSibling();
                        vDefaultExt = vFlags.getSibling();
                        vTitle = vDefaultExt.getSibling();
                        vFilters = vTitle.getSibling();
                        vDefaultFilter = vFilters.getSibling();
                        vDefaultDir = vDefaultFilter.getSibling();
                        vBasename = vDefaultDir.getSibling();
                    }
                } catch (Throwable t) {
                }

                // Check if parms set and valid
                try {
                    // The reads stop at the first null reference, so for example a missing title
                    // also leaves the default directory unread, and both fall back to the defaults
                    // below.
                    opensavFilename = vFilename.toString();
                    opensavDefaultExt = vDefaultExt.toString();
                    opensavTitle = vTitle.toString();
                    opensavDefaultDir = vDefaultDir.toString();
                } catch (Throwable t) {
                }
                // Each field is normalised so that a blank value counts as not set.
                if (opensavFilename != null) {
                    opensavFilename = trim(opensavFilename);
                }
                if (opensavDefaultDir != null) {
                    opensavDefaultDir = trim(opensavDefaultDir);
                }
                if (opensavTitle != null) {
                    opensavTitle = trim(opensavTitle);
                }
                if (opensavDefaultExt != null) {
                    opensavDefaultExt = trim(opensavDefaultExt);
                }

                // **** Fill in default parameters if not set ****
                if (opensavDefaultDir == null) {
                    // Falls back to the runtime global user.dir, kept only when it names an
                    // existing path; a null value makes new File throw, which also leaves the
                    // directory unset.
                    try {
                        opensavDefaultDir = RuntimeEnvironment.getGlobalParameter("user.dir");
                        if (!(new File(opensavDefaultDir).exists())) {
                            opensavDefaultDir = null;
                        }
                    } catch (Throwable t) {
                        opensavDefaultDir = null;
                    }
                }
                // The default title depends only on the opcode: 2 gives the open title, anything
                // else the save title.
                if (opensavTitle == null) {
                    if (opcode == OPENSAVE_OPEN_BOX) {
                        opensavTitle = "Open File...";
                    } else {
                        opensavTitle = "Save File As...";
                    }
                }
                // With no file name but an extension, the dialog starts on a pattern, e.g.
                // extension "txt" gives "*.txt".
                if (opensavFilename == null && opensavDefaultExt != null) {
                    opensavFilename = "*." + opensavDefaultExt;
                }

                // **** Open the file dialog ****
                int type = (opcode == OPENSAVE_OPEN_BOX)? 0: 1;
                // Starts as the default directory so the fallback chain below has a value even if
                // the dialog is never shown; type 0 and 1 match FileDialog.LOAD and
                // FileDialog.SAVE.
                String opensavDirectory = opensavDefaultDir;
                try {
                    Frame fileDialogFrame = null;
                    FileDialog fileDialog = null;
                    String defaultFilename = opensavFilename;
                    // Set to a blank before the dialog so that, if any step below throws before
                    // getFile, the name is not null and the code carries on as if " " was chosen
                    // rather than reporting a cancel.
                    opensavFilename = " ";
                    // The dialog needs an owner Frame; this one is made only for it and is
                    // disposed once the dialog has closed.
                    fileDialogFrame = new Frame(opensavTitle);
                    fileDialog = new FileDialog(fileDialogFrame, opensavTitle, type);
                    fileDialog.setTitle(opensavTitle);
                    if (opensavDefaultDir != null) {
                        fileDialog.setDirectory(opensavDefaultDir);
                    }
                    if (defaultFilename != null) {
                        fileDialog.setFile(defaultFilename);
                    }
                    fileDialog.setVisible(true);  // waits for it to be set not visible
                    // getFile returns null when the user cancels, which the check below turns into
                    // OPENSAVERR_CANCELLED.
                    opensavFilename = fileDialog.getFile();
                    opensavDirectory = fileDialog.getDirectory();
                    fileDialogFrame.dispose();
                    fileDialogFrame = null;
                } catch (Throwable e) {
                }

                // A cancel returns before anything is written into the group.
                if (opensavFilename == null) {
                    return new Numeric(OPENSAVERR_CANCELLED);
                }

                // Save opensavFilename in vBasename (Base filename)
                try {
                    // The chosen base name must fit in the base-name field; a longer one gives -3
                    // without writing either field.
                    if (opensavFilename.length() > vBasename.length()) {
                        return new Numeric(OPENSAVERR_NAME_TOO_LARGE);
                    }
                    if (vBasename != null) {
                        vBasename.move(opensavFilename);
                    }
                } catch (Throwable t) {
                }

                // Compute and save fully-qualified name
                try {
                    // The directory comes from the dialog first, then the default directory, then
                    // the user.dir global, and a separator is added when missing; e.g. directory
                    // "data" and file "a.txt" give "data", File.separator, "a.txt".
                    if (opensavDirectory == null) {
                        opensavDirectory = opensavDefaultDir;
                    }
                    if (opensavDirectory == null) {
                        opensavDirectory = RuntimeEnvironment.getGlobalParameter("user.dir");
                    }
                    if (!opensavDirectory.endsWith(File.separator)) {
                        opensavDirectory = opensavDirectory + File.separator;
                    }
                    opensavDirectory = opensavDirectory + opensavFilename;
                    // The full path must fit in the filename field; otherwise -3 is returned after
                    // the base name has already been written.
                    if (opensavDirectory.length() > vFilename.length()) {
                        return new Numeric(OPENSAVERR_NAME_TOO_LARGE);
                    }
                    if (vFilename != null) {
                        vFilename.move(opensavDirectory);
                    }
                } catch (Throwable t) {
                }
            }
            // A completed dialog, the too-few-parameters case and any swallowed failure while
            // writing back all return 1.
            return new Numeric(1);
        } // callGiving

        /**
         * Without parameters this form skips the dialog and returns 1.
         */
        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // OPENSAVEBOX

    /**
     * Rejects every use: each call form reaches callGiving(parameterList), which throws a
     * RuntimeException pointing to SIZE IN instead.
     */
    public static class PARAMSIZE implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            throw(new RuntimeException("Obsolete, use declare SIZE IN numeric-id in PROCEDURE DIVISION USING to obtain paramsize."));
        }

        public Object callGiving() {
           return callGiving(null);
        }

        public void call() {
           call(null);
        }

        public void call(parameterList param) {
           callGiving(param);
        }

        public void cancel() {}
        public String redirectCall() { return null;}
    } // PARAMSIZE

    /**
     * Every call form ends in the RuntimeException thrown here, so no status is ever returned.
     */
    public static class RECOVER implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            throw(new RuntimeException("C$RECOVER not implemented."));
        }

        public Object callGiving() {
           return callGiving(null);
        }

        public void call() {
           call(null);
        }

        public void call(parameterList param) {
           callGiving(param);
        }

        public void cancel() {}
        public String redirectCall() { return null;}
    } // RECOVER

    /**
     * Needs at least three parameters; the first two are overwritten with a blank and the third is
     * left as passed. With fewer nothing changes, and the result is null either way.
     */
    public static class RERR implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            if (param != null && param.size() >= 3) {
                // The first two parameters are set to blanks
                param.set(0, " ");
                param.set(1, " ");
            }
            return null;
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // RERR

    /**
     * Writes the last used file name from Utilities into param(0), or a single blank when none is
     * recorded; returns null.
     */
    public static class RERRNAME implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // 1st parameter gets last used file name
            if (param != null && param.size() >= 1) {
                String rerrName = Utilities.getLastUsedFileName();
                if (rerrName == null) {
                    rerrName = " ";
                }
                param.set(0, rerrName);
            }
            return null;
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // RERRNAME

    /**
     * Runs a command through Exec.exec and keeps the program running; no command or any Throwable
     * gives Variable "-1".
     */
    public static class RUN implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // RUN takes a command as an arg. Unlike CHAIN, the program continues.
            // Returns -1 if there are failures in executing the program,
            // otherwise the result of Exec.exec.
            if (param != null && param.size() >= 1) {
                try {
                    int returnCode = Exec.exec(param.getString(0).trim());
                    // The code from Exec.exec comes back as a Numeric, while failures give a
                    // Variable.
                    return new Numeric(returnCode);
                } catch (Throwable e) {
                }
            }
            return new Variable("-1");
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // RUN

    /**
     * Pauses the calling thread for a number of seconds, 1.0 by default, and returns "1" after a
     * full pause or "0" when the sleep is interrupted or rejected.
     */
    public static class SLEEP implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            double time = 1.0;
            String result = "1";
            if (param != null && param.size() > 0) {
                // Fractions are allowed: 0.25 becomes 250 milliseconds after the multiply and cast
                // below.
                time = param.getDouble(0);
            }
            try {
                // The cast truncates toward zero; a negative time makes Thread.sleep throw
                // IllegalArgumentException, which also gives "0".
                Thread.sleep((long) (time * 1000.0));
            } catch (Exception sleepException) {
                result = "0";
            }
            return new Variable(result);
        } // callGiving

        /**
         * With no parameters this form sleeps the default one second.
         */
        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // SYSTEM

    /**
     * Runs a command through Exec, either the waiting or the other form, without shutting the
     * runtime down.
     */
    public static class SYSTEM implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // SYSTEM takes a command as an arg and invokes it as a sub process.
            // Unlike CHAIN, the program continues running.
            // Returns -1 if there are failures in executing the program.
            // If bit 0 of the optional second parameter is clear, the command
            // is run with Exec.execWait, otherwise with Exec.exec.
            if (param != null && param.size() >= 1) {
                try {
                    // Flags default to 0 without a second parameter, so the waiting form is used;
                    // e.g. flags 3 has bit 0 set and uses Exec.exec, while 2 uses Exec.execWait.
                    int flags = 0;
                    if (param.size() >= 2) {
                        flags = param.getInt(1);
                    }
                    if ((flags & 1) == 0) {
                        int returnCode = Exec.execWait(param.getString(0).trim());
                        // The waiting form returns its code as a Variable string while the other
                        // returns a Numeric.
                        return new Variable(String.valueOf(returnCode));
                    } else {
                        int returnCode = Exec.exec(param.getString(0).trim());
                        return new Numeric(returnCode);
                    }
                } catch (Throwable e) {
                }
            }
            return new Variable("-1");
        } // callGiving

        /**
         * Without a command this form returns "-1".
         */
        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // SYSTEM

    /**
     * Uppercases the first param(1) characters of param(0) and copies the rest unchanged; e.g.
     * "abcd" with 2 gives "ABcd", stored back into param(0) and returned.
     */
    public static class TOUPPER implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // At least two parameters are required; otherwise null is returned and param(0) is
            // untouched.
            if (param != null && param.size() > 1) {
                String text = param.getString(0);
                StringBuffer result = new StringBuffer(text.length());
                int length = param.getInt(1);
                // A count larger than the text makes charAt throw StringIndexOutOfBoundsException,
                // and nothing here catches it.
                for (int i = 0; i < length; i++) {
                    // Character.toUpperCase maps one char to one char, so conversions that would
                    // lengthen the text are not applied.
                    result.append(Character.toUpperCase(text.charAt(i)));
                }
                // Starts where the first loop stopped, so the result keeps the text's length.
                for (int i = length; i < text.length(); i++) {
                    result.append(text.charAt(i));
                }
                String resultString = result.toString();
                param.set(0, resultString);
                return new Variable(resultString);
            }
            return null;
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // TOUPPER

    /**
     * Lowercases the first param(1) characters of param(0) and copies the rest; e.g. "ABCD" with 3
     * gives "abcD", stored back and returned.
     */
    public static class TOLOWER implements ICallableProgramGiving {
        public Object callGiving(parameterList param) {
            // Needs at least two parameters; otherwise null is returned and param(0) is untouched.
            if (param != null && param.size() > 1) {
                String text = param.getString(0);
                StringBuffer result = new StringBuffer(text.length());
                int length = param.getInt(1);
                // As in TOUPPER, a count past the end of the text throws out of this method
                // uncaught.
                for (int i = 0; i < length; i++) {
                    result.append(Character.toLowerCase(text.charAt(i)));
                }
                for (int i = length; i < text.length(); i++) {
                    result.append(text.charAt(i));
                }
                String resultString = result.toString();
                param.set(0, resultString);
                return new Variable(resultString);
            }
            return null;
        } // callGiving

        public Object callGiving() {
            return callGiving(null);
        }

        public void call() {
            call(null);
        }

        public void call(parameterList param) {
            callGiving(param);
        }

        public void cancel() {
        }

        public String redirectCall() {
            return null;
        }
    } // TOLOWER

    /**
     * Loads an image by name through MediaImage and makes it the icon via Utilities.setIconImage:
     * 0 when set, -2 when no image came back, -1 without a name.
     */
    public static class BITMAP extends DefaultCall {
        public Object callGiving(parameterList param) {
            if (param != null && param.size() >= 1) {
                String filename = param.getString(0);
                if (filename != null) {
                    Image image = MediaImage.getImage(filename);
                    if (image != null) {
                        Utilities.setIconImage(image);
                        return new Numeric(0);
                    }
                    return new Numeric(-2);
                }
            }
            return new Numeric(-1);
        } // callGiving
    } // BITMAP

    /**
     * No override here: every call form behaves as DefaultCall defines.
     */
    public static class BTRV extends DefaultCall {
    } // BTRV

    /**
     * Adds nothing to DefaultCall.
     */
    public static class CARG extends DefaultCall {
    } // CARG

    /**
     * Puts the current year from Calendar.YEAR, in the default time zone, into param(0) when
     * present and returns it.
     */
    public static class CENTURY extends DefaultCall {
        public Object callGiving(parameterList param) {
            Calendar cal = Calendar.getInstance();
            int century = cal.get(Calendar.YEAR);
            if (param != null && param.size() >= 1) {
                param.set(0, century);
            }
            return new Numeric(century);
        }
    } // CENTURY

    /**
     * Turns Utilities development mode off regardless of parameters and returns 0.
     */
    public static class CLEARDEVELOPMENTMODE extends DefaultCall {
        public Object callGiving(parameterList param) {
            Utilities.setDevelopmentMode(false);
            return new Numeric(0);
        }
    } // CLEARDEVELOPMENTMODE

    /**
     * Pauses for whole seconds from param(0); with no parameter it returns 0 at once.
     */
    public static class DELAY extends DefaultCall {
        public Object callGiving(parameterList param) {
            if (param != null && param.size() >= 1) {
                int seconds = param.getInt(0);
                try {
                    // seconds * 1000 is int arithmetic, so more than 2147483 seconds wraps; e.g.
                    // 3000000 gives a negative millisecond count, which makes Thread.sleep throw
                    // and yields -2, as an interrupt does.
                    Thread.sleep(seconds * 1000);
                } catch (Throwable t) {
                    return new Numeric(-2);
                }
                return new Numeric(0);
            }
            return new Numeric(0);
        }
    } // DELAY

    /**
     * Inherits all behaviour from DefaultCall.
     */
    public static class FORGET extends DefaultCall {
    } // FORGET

    public static class GETENV extends DefaultCall {
        public Object callGiving(parameterList param) {
            // param(0) = name of the setting (runtime setting, system property or environment
            // variable), param(1) gets its value; gives 1 when it is set, 0 when not.
            if (param != null && param.size() >= 2) {
                String value = RuntimeEnvironment.getGlobalParameter(param.getString(0).trim());
                // An unset name gives a single blank in param(1) rather than null.
                param.set(1, value == null ? " " : value);
                return new Numeric(value == null ? 0 : 1);
            }
            return new Numeric(0);
        } // callGiving
    } // GETENV

    public static class GETLASTFILENAME extends DefaultCall {
        public Object callGiving(parameterList param) {
            // param(0) gets the name of the file that the program used last.
            if (param != null && param.size() >= 1) {
                String name = Utilities.getLastUsedFileName();
                // A missing name is written as one blank; the call's own result is null either
                // way.
                param.set(0, name == null ? " " : name);
            }
            return null;
        } // callGiving
    } // GETLASTFILENAME

    /**
     * Inherits every call form from DefaultCall.
     */
    public static class GETLASTFILEOP extends DefaultCall {
    } // GETLASTFILEOP

    /**
     * No override; DefaultCall handles every call.
     */
    public static class GETRMINFO extends DefaultCall {
    } // GETRMINFO

    public static class GETSYN extends DefaultCall {
    } // GETSYN

    public static class GETSYSINFO extends DefaultCall {
    } // GETSYSINFO

    public static class GUICFG extends DefaultCall {
    } // GUICFG

    public static class MBAR extends DefaultCall {
    } // MBAR

    public static class MEMORYALLOCATE extends DefaultCall {
    } // MEMORYALLOCATE

    public static class MEMORYDEALLOCATE extends DefaultCall {
    } // MEMORYDEALLOCATE

    public static class OSLOCKINFO extends DefaultCall {
    } // OSLOCKINFO

    /**
     * Plays a sound through MediaAudio.playSound and reports 1 when it succeeds.
     */
    public static class PLAYSOUND extends DefaultCall {
        public Object callGiving(parameterList param) {
            if (param != null && param.size() >= 1) {
                String soundName = param.getString(0).trim();
                if (soundName.length() == 0) {
                    // A blank name reaches playSound as null.
                    soundName = null;
                }
                int soundFlags = 0;
                if (param.size() >= 2) {
                    // Flags default to 0 when no second parameter is given.
                    soundFlags = param.getInt(1);
                }
                if (MediaAudio.playSound(soundName, soundFlags)) {
                    return new Numeric(1); // true
                } else {
                    return new Numeric(); // false
                }
            }
            return new Numeric(); // false
        } // callGiving
    } // PLAYSOUND


    public static class RBMENU extends DefaultCall {
    } // RBMENU

    /**
     * Status bars are rejected: any readable text in param(0) throws.
     */
    public static class SBAR extends DefaultCall {
        public Object callGiving(parameterList param) {
            if (param != null && param.size() >= 1) {
                // Only a null display string, or an empty or null list, ends with -1.
                String statusBarText = param.getDisplayString(0);

                // status bars are not supported
                if (statusBarText != null) {
                    throw(new RuntimeException("C$SBAR not supported"));
                }
            }
            return new Numeric(-1);
        } // callGiving
    } // SBAR

    public static class SCRD extends DefaultCall {
    } // SCRD

    public static class SCWR extends DefaultCall {
    } // SCWR

    /**
     * Turns Utilities development mode on regardless of parameters and returns 0.
     */
    public static class SETDEVELOPMENTMODE extends DefaultCall {
        public Object callGiving(parameterList param) {
            Utilities.setDevelopmentMode(true);
            return new Numeric(0);
        }
    } // SETDEVELOPMENTMODE

    public static class SETENV extends DefaultCall {
        public Object callGiving(parameterList param) {
            // param(0) = name of the runtime setting, param(1) = its new value; gives 1 when it
            // was set.
            if (param != null && param.size() >= 2) {
                // Name and value are both trimmed, so an all-blank value is stored as an empty
                // string.
                RuntimeEnvironment.setGlobalParameter(param.getString(0).trim(), param.getString(1).trim());
                return new Numeric(1);
            }
            return new Numeric(0);
        } // callGiving
    } // SETENV

    public static class SETSYN extends DefaultCall {
    } // SETSYN

    /**
     * Changes the main frame from Utilities.getFrame according to the code in param(0); nothing
     * happens when there is no frame.
     */
    public static class SHOW extends DefaultCall {
        public Object callGiving(parameterList param) {
            if (param != null && param.size() >= 1) {
                Frame f = Utilities.getFrame();
                if (f != null) {
                    // Codes: 0 hides; 1, 4, 5 and 7 show; 2 shows and iconifies; 3 shows in normal
                    // state; 6 and 9 iconify or restore without showing; 10 and 11 raise or lower;
                    // 8 and any other value do nothing.
                    switch (param.getInt(0)) {
                        default:
                            break;
                        case 0: // hide
                            if (f != null) {
                                f.setVisible(false);
                            }
                            break;
                        case 1: // show
                        case 4:
                            if (f != null) {
                                f.setVisible(true);
                            }
                            break;
                        case 2: // show iconified
                            if (f != null) {
                                f.setVisible(true);
                            }
                            try {
                                Class<?>[] cparams = {int.class};
                                // setState is looked up by reflection and called with
                                // Frame.ICONIFIED; any failure is swallowed, leaving the frame
                                // merely shown.
                                java.lang.reflect.Method m = Frame.class.getMethod("setState", cparams);
                                if (m != null) {
                                    Object[] oparams = new Object[1];
                                    oparams[0] = Frame.ICONIFIED;
                                    m.invoke(f, oparams);
                                }
                            } catch (Throwable t) {
                            }
                            break;
                        case 3: // show in normal state
                            if (f != null) {
                                f.setVisible(true);
                            }
                            try {
                                Class<?>[] cparams = {int.class};
                                // Same reflective call with Frame.NORMAL, after the frame has been
                                // made visible.
                                java.lang.reflect.Method m = Frame.class.getMethod("setState", cparams);
                                if (m != null) {
                                    Object[] oparams = new Object[1];
                                    oparams[0] = Frame.NORMAL;
                                    m.invoke(f, oparams);

                                }
                            } catch (Throwable t) {
                            }
                            break;
                        case 5: // show
                        case 7:
                            if (f != null) {
                                f.setVisible(true);
                            }
                            break;
                        case 6: // iconify without showing
                            try {
                                Class<?>[] cparams = {int.class};
                                // Iconifies by the same reflective call but leaves visibility as
                                // it was.
                                java.lang.reflect.Method m = Frame.class.getMethod("setState", cparams);
                                if (m != null) {
                                    Object[] oparams = new Object[1];
                                    oparams[0] = Frame.ICONIFIED;
                                    m.invoke(f, oparams);
                                }
                            } catch (Throwable t) {
                            }
                            break;
                        case 9: // restore normal state without showing
                            try {
                                Class<?>[] cparams = {int.class};
                                // Restores the normal state by reflection without changing
                                // visibility.
                                java.lang.reflect.Method m = Frame.class.getMethod("setState", cparams);
                                if (m != null) {
                                    Object[] oparams = new Object[1];
                                    oparams[0] = Frame.NORMAL;
                                    m.invoke(f, oparams);
                                }
                            } catch (Throwable t) {
                            }
                            break;
                        case 10: // move front
                            if (f != null) {
                                f.toFront();
                            }
                            break;
                        case 11: // move back
                            if (f != null) {
                                f.toBack();
                            }
                            break;
                    } // switch
                }
            }
            // This function always returns a 0.
            return new Numeric(0);
        } // callGiving
    } // SHOW

    /**
     * Prints each argument to standard output: a header with the count, then one line per argument
     * with kind, size, usage, place and scale, or OBJECT or OMITTED when no Variable is present;
     * returns 0.
     */
    public static class SHOWARGS extends DefaultCall {
        public Object callGiving(parameterList param) {
            int i;
            int numArgs = 0;
            if (param != null) {
                // A null list counts as zero arguments and still prints the header.
                numArgs = param.size();
            }
            System.out.println("Name=\"C$SHOWARGS\", Args= "+numArgs);
            System.out.println("");

            for (i = 0; i < numArgs; i++) {
                Variable v = param.getVariable(i);
                System.out.print( " Arg # " + i + " " );
                if (v != null) {
                    if (v instanceof Numeric) {
                        System.out.print("NUMERIC ");
                        System.out.print( " Size : " + v.length() );
                        System.out.print( " Usage: " + v.getUsage() );
                        System.out.print( " Place: " + v.getPlace() );
                        System.out.print( " Scale: " + v.getScale() );
                    } else {
                        System.out.print("NON-NUMERIC");
                        System.out.print( " Size : " + v.length() );
                        System.out.print( " Usage: " + v.getUsage() );
                        System.out.print( " Place: " + v.getPlace() );
                        System.out.print( " Scale: " + v.getScale() );
                    }
                } else {
                    // Without a Variable, a non-null object prints OBJECT and null prints OMITTED.
                    Object o = param.getObject(i);
                    if (o != null) {
                        System.out.print("OBJECT");
                    } else {
                        System.out.print("OMITTED");
                    }
                }
                System.out.println( "" );
            }
            // The trailing blank line only follows a non-empty listing.
            if (numArgs > 0) {
                System.out.println( "" );
            }

            return new Numeric(0);
        } // callGiving
    } // SHOWARGS

    /**
     * Any argument at all throws; a null or empty list gives 0.
     */
    public static class TBAR extends DefaultCall {
        public Object callGiving(parameterList param) {
            if (param != null) {
                int paramSize = param.size();
                if (paramSize > 0) {
                    throw(new RuntimeException("C$TBAR not supported"));
                }
            }
            return new Numeric(0);
        } // callGiving
    } // TBAR

    public static class TBAREN extends DefaultCall {
        public Object callGiving(parameterList param) {
            if (param != null) {
                int paramSize = param.size();
                // Throws as soon as there are two or more parameters, since i = 0 already
                // satisfies 0 < size - 1; one parameter or none gives 0, and a null list gives -1.
                for (int i = 0; i < paramSize; i += 2) {
                    if (i < paramSize-1) {
                        throw(new RuntimeException("C$TBAREN not supported"));
                    }
                }
                return new Numeric(0);
            }
            return new Numeric(-1); // invalid parameter
        } // callGiving
    } // TBAREN

    public static class TBARSEQ extends DefaultCall {
        public Object callGiving(parameterList param) {
            if (param != null) {
                int paramSize = param.size();
                // Same pairing check as TBAREN: two or more parameters throw, one or none give 0.
                for (int i = 0; i < paramSize; i += 2) {
                    if (i < paramSize-1) {
                        throw(new RuntimeException("C$TBARSEQ not supported"));
                    }
                }
                return new Numeric(0);
            }
            return new Numeric(-1); // invalid parameter
        } // callGiving
    } // TBARSEQ

    /**
     * Sets the window title through Utilities.setTitle from the display form of param(0); any
     * Throwable, including from reading param(0), gives -1, as does a null list.
     */
    public static class TITLE extends DefaultCall {
        public Object callGiving(parameterList param) {
            try {
                if (param != null) {
                    Utilities.setTitle(param.getDisplayString(0));
                    return new Numeric(0);
                }
            } catch( Throwable t){}
            return new Numeric(-1); // invalid parameter
        } // callGiving
    } // TITLE

    public static class WRU extends DefaultCall {
    } // WRU

    /**
     * Builds a barcode object through an IGenericBarcode driver from key and value pairs and
     * returns the driver's getObject result, or a negative code.
     */
    public static class BARCODE extends DefaultCall {
        // CALL "C$BARCODE" using
        //     key keyarg, ...

        public Object callGiving(parameterList param) {
            if (param != null) {
                int paramSize = param.size();
                IGenericBarcode barcode = null;
                // Keys sit at even indexes with the value after each; stopping below paramSize - 1
                // drops an unpaired trailing key, e.g. with 5 parameters only indexes 0 and 2 are
                // keys. An omitted key skips its value too.
                for (int i = 0; i < paramSize-1; i += 2) {
                    if (!param.isOmitted(i)) {
                        String name = param.getString(i);
                        if (name != null) {
                            if (name.endsWith(".class")) {
                                name = name.substring(0, name.length()-6);
                            }
                            // Keys are normalised to upper case with '-' and ' ' turned into '_'
                            // and '/' into '.', e.g. "int-width" becomes "INT_WIDTH".
                            name = name.trim().toUpperCase().
                                replace('-','_').
                                replace(' ','_').
                                replace('/','.');
                            // DRIVER picks the driver class for this and every later call, since
                            // it is stored in the static field; it does not create an instance.
                            if (name.equals("DRIVER")) {
                                String value = param.getString(i+1);
                                if (value != null) {
                                    value = value.trim();
                                    // the value may name a global parameter holding the driver
                                    String possibleValue = RuntimeEnvironment.getGlobalParameter(value);
                                    if (possibleValue != null) {
                                        value = possibleValue.trim();
                                    }
                                    // Both aliases map to DEFAULT_BARCODE_DRIVER_STRING.
                                    if ("DEFAULT".equals(value)) {
                                        value = DEFAULT_BARCODE_DRIVER_STRING;
                                    }
                                    if ("DRAGON".equals(value)) {
                                        value = DEFAULT_BARCODE_DRIVER_STRING;
                                    }
                                    try {
                                        // An unknown class name gives -1 and ends the call.
                                        defaultBarcodeDriver = Class.forName(value);
                                    } catch (Throwable t) {
                                        return new Numeric(-1);  // invalid driver
                                    }
                                }
                                // DRIVER pairs are never passed to setProperty.
                                continue;
                            }

                            // The instance is made at the first other key from whatever driver is
                            // set at that moment; a later DRIVER pair does not change this call's
                            // instance, so DRIVER must come first to take effect here.
                            if (barcode == null) {
                                // With no driver chosen yet the default class is loaded and
                                // remembered; -2 if it cannot be loaded.
                                if (defaultBarcodeDriver == null) {
                                    try {
                                        defaultBarcodeDriver = Class.forName(DEFAULT_BARCODE_DRIVER_STRING);
                                    } catch (Throwable t) {
                                        return new Numeric(-2);  // No default driver
                                    }
                                }
                                try {
                                    // newInstance needs an accessible no-argument constructor; a
                                    // failure, or a class that is not an IGenericBarcode, gives
                                    // -3.
                                    barcode = (IGenericBarcode)defaultBarcodeDriver.newInstance();
                                } catch (Throwable t) {
                                    return new Numeric(-3);   // Couldn't create driver
                                }
                                if (barcode == null) {
                                    return new Numeric(-4);   // Driver created but null
                                }
                            }

                            Object value = null;
                            try {
                                // The key's prefix or suffix picks how its value is read, e.g.
                                // "BAR_COLOR" through ColorProvider.getColor, "BOOL_SHOW_TEXT" as
                                // a boolean, "INT_WIDTH" as an int; other keys pass the display
                                // string. The normalised key goes to setProperty.
                                if (name.startsWith("COLOR_") || name.endsWith("_COLOR")) {
                                    value = ColorProvider.getColor( param.getString(i+1) );
                                } else if (name.startsWith("BOOL_") || name.startsWith("BOOLEAN_") ||
                                    name.endsWith("_BOOL") || name.endsWith("_BOOLEAN")) {
                                    value = param.getBoolean(i+1);
                                } else if (name.startsWith("INT_") || name.startsWith("INTEGER_") ||
                                    name.endsWith("_INT") || name.endsWith("_INTEGER")) {
                                    value = param.getInt(i+1);
                                } else if (name.startsWith("DOUBLE_") ||  name.endsWith("_DOUBLE")) {
                                    value = param.getDouble(i+1);
                                } else {
                                    value = param.getDisplayString(i+1);
                                }
                                barcode.setProperty(name, value);
                            } catch (Throwable t) {
                                // A failure while reading or setting any value ends the call; the
                                // partly configured instance is not returned.
                                return new Numeric(-5);  // invalid value
                            }
                        }
                    }
                }
                // -6 when no key other than DRIVER, or no key at all, was processed.
                if (barcode != null) {
                    return barcode.getObject();
                } else {
                    return new Numeric(-6); // no object
                }
            }
            // -7 only for a null list.
            return new Numeric(-7);
        } // callGiving
    } // BARCODE

    public static class GETFREEMEMORY extends DefaultCall {
        public Object callGiving(parameterList param) {
            // Runtime.freeMemory gives the free bytes in the current heap; parameters are ignored.
            return new Numeric(Runtime.getRuntime().freeMemory());
        }
    } // GETFREEMEMORY

    public static class GETTOTALMEMORY extends DefaultCall {
        public Object callGiving(parameterList param) {
            // Runtime.totalMemory gives the bytes the heap currently holds, which can grow toward
            // Runtime.maxMemory.
            return new Numeric(Runtime.getRuntime().totalMemory());
        }
    } // GETTOTALMEMORY

    // Name of the default IGenericBarcode provider.
    public static final String DEFAULT_BARCODE_DRIVER_STRING = "com.welbenex.ecs.exec.BarcodeDragon";
    /**
     * Driver class for BARCODE: null until first needed, then kept for the life of the class, so
     * one call's DRIVER choice carries over to later calls.
     */
    private  static Class<?> defaultBarcodeDriver = null;
} // C
