/*
 * Carries out table commands for a running program: it reads a two-letter command code from the
 * first parameter's command area and, for the fetch and browse codes, reads records from a Redis
 * store through RedisUtil. Host, port and the logging switch are resolved once when the class
 * loads. A generic fetch (FG) keeps the matching keys and a cursor in instance fields, which GF,
 * GL, GN and GP then walk, so those calls only find data after an FG on the same instance. Results
 * go back into the caller's variables: the record into the I/O area, and the found flag, error
 * code and count into the command area.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.xio.RedisUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import redis.clients.jedis.resps.ScanResult;

/**
 * @remarks
 * <p>Implements a TBCALL compliant ical function.
 * @see ICallable
 */
@SuppressWarnings("unused")
public class TBCALL implements ICallableProgramGiving {
    /**
     * Defaults to "localhost"; PORT defaults to "6379" and stays a string that each fetch parses,
     * so a non-numeric value fails at fetch time, not at class load.
     */
    static final String HOST;
    static final String PORT;
    static final boolean LOG_ENABLED;
    /**
     * Key list from the most recent FG; null until one runs, and replaced by each later FG.
     */
    ScanResult<String> resultsFromFetchKey = null;
    /**
     * Cursor into the FG key list; -1 until an FG with at least one match sets it to 0.
     */
    int fetchKeyIndex = -1;

    static {
        String host;
        // Each lookup tries system properties, then global runtime parameters, then
        // deploy.properties, and falls back to the default when all return null.
        HOST = (host = findProperty("tblbase.host")) != null ? host : "localhost";
        String port;
        PORT = (port = findProperty("tblbase.port")) != null ? port : "6379";
        String logredis;
        // Boolean.valueOf yields true only for "true" in any letter case; any other value turns
        // logging off.
        LOG_ENABLED = (logredis = findProperty("logredis")) != null ? Boolean.valueOf(logredis) : false;
    }

    /**
     * The no-argument form does no work and always answers 1.
     */
    public Object callGiving()
    {
      return new Numeric(1);
    }

    @Override
    public void call() {
    }

    /**
     * Runs the command, then returns an empty Numeric whatever the command's outcome.
     */
    public Object callGiving(parameterList param)
    {
      call(param);

      return new Numeric();
    }

    /**
     * Interface to call the interface module.
     */
    @Override
    public void call(parameterList param) {
        Variable commandArea = null;
        Variable parm2 = null;
        Variable ioArea = null;
        Variable keyInfo = null;
        Variable tableList = null;
        Variable defineArea = null;
        Variable statusArea = null;
        Variable baseName = null;
        Variable altDefArea = null;
        // With a null parameter list nothing is read or written.
        if (param != null) {
            // evaluate the number of parameters
            if (param.getLength() == 1) {
                commandArea = param.getVariable(0);
            } else if (param.getLength() == 2) {
                commandArea = param.getVariable(0);
                parm2 = param.getVariable(1);
            } else if (param.getLength() == 3) {
                commandArea = param.getVariable(0);
                ioArea = param.getVariable(1);
                keyInfo = param.getVariable(2);
            }

            Variable commandCode = null;
            Variable tableName = null;
            Variable tableFound = null;
            Variable errorCode = null;
            Variable count = null;

            if (commandArea != null) {
                // Command area layout: the code is the first child, the table name its sibling and
                // the found flag the next sibling; the error code and count sit at child positions
                // 4 and 5.
                commandCode = commandArea.getChild();
                tableName = commandCode.getSibling();
                tableFound = tableName.getSibling();
                errorCode = commandArea.getChild(4);
                count = commandArea.getChild(5);
            }

            String commandCodeStr = null;
            if (commandCode != null) {
                commandCodeStr = commandCode.toText();
            } else {
                commandCodeStr = "";
            }

            // Only the two-argument form gets here; the command code decides whether the second
            // parameter is the I/O area, a define area, a base name or a status area.
            if (parm2 != null) {
                switch (commandCodeStr) {

                    case "SK": /* SetKey */
                    case "FK":
                    case "FC":
                    case "FG":
                    case "GF": /* GetFirst */
                    case "GL": /* GetLast */
                    case "GN": /* GetNext */
                    case "GP":
                        ioArea = parm2;
                        break;
                    case "GD": /* Get Dtable */
                        defineArea = parm2;
                        if (defineArea != null) {
                            // Create a dtable structure
                            defineArea.getChild(1).fromText("S");
                            defineArea.getChild(24).fromText("R");
                            defineArea.getChild(25).fromText("N");
                            tableFound.fromText("Y");
                        }
                        break;
                    case "CA":
                        baseName = parm2;
                        altDefArea = keyInfo;
                        break;
                    case "CS":
                    case "LS":
                        statusArea = parm2;
                        break;
                    case "OR":
                    case "IA":
                        baseName = parm2;
                        break;
                }
            }

            // Only trailing whitespace is cut, so leading blanks stay part of the key; null unless
            // the three-argument form was used.
            String key = (keyInfo != null) ? keyInfo.toText().replaceAll("\\s+$", "") : null;
            List<String> resultList = (resultsFromFetchKey != null) ? resultsFromFetchKey.getResult() : null;

            // Based on the command code group the operation accordingly.
            switch (commandCodeStr) {
                // These codes only print a label to standard output, even when logging is off;
                // they touch neither the store nor the caller's variables.
                case "OR":
                    System.out.println("Open For Read");
                    break;
                case "OW":
                    System.out.println("Open For Write");
                    break;
                case "CL":
                    System.out.println("Close Table");
                    break;
                case "RL":
                    System.out.println("Release Table");
                    break;
                case "ST":
                    System.out.println("Store Table");
                    break;
                case "MT":
                    System.out.println("Empty Table");
                    break;
                case "XT":
                    System.out.println("Eliminate Table");
                    break;
                case "DT":
                    System.out.println("Define Table");
                    break;
                case "VS":
                    System.out.println("Virtual System");
                    break;
                case "FK":
                    // The two-argument form has no key argument; the key is in the I/O area.
                    fetchByKey(ioArea, keyInfo != null ? keyInfo : ioArea, tableName, tableFound, errorCode, count);
                    break;
                case "FG":
                    fetchByGeneric(ioArea, tableName, tableFound, errorCode, count, key);
                    break;
                case "GF": /* Get First */
                    // GF, GL, GN and GP work on the key list left by an earlier FG; without one
                    // they only log a miss.
                    getFirst(ioArea, tableFound, errorCode);
                    break;
                case "GL": /* Get Last */
                    getLast(ioArea, tableFound, errorCode);
                    break;
                case "GN": /* Get Next */
                    getNext(ioArea, tableFound, errorCode);
                    break;
                case "GP":
                    getPrevious(ioArea, tableFound, errorCode);
                    break;


            }
        }
    }

    /**
     * Opens a new RedisUtil for each call and looks up the table name, trimmed at both ends, with
     * the key trimmed only at the end. A hit sets found "Y", error 0 and count 1 and copies the
     * record into the I/O area. A miss sets "N", count 0 and error 100 and leaves the I/O area as
     * it was.
     */
    private void fetchByKey(Variable ioArea, Variable keyInfo, Variable tableName, Variable tableFound,
                            Variable errorCode, Variable count) {
        log("Fetch By Key");
        RedisUtil redisUtil = new RedisUtil(HOST, Integer.parseInt(PORT), LOG_ENABLED);
        String fetchedRecordByKey = redisUtil.fetchByKey(tableName.toText().trim(), keyInfo.toText().replaceAll("\\s+$", ""));
        if (Objects.nonNull(fetchedRecordByKey)) {
            log("Record found by key(" + fetchedRecordByKey + ")");
            tableFound.fromText("Y");
            errorCode.fromInt(0);
            count.fromInt(1);

            ioArea.fromText(fetchedRecordByKey);
        } else {
            log("No record found!");
            tableFound.fromText("N");
            count.fromInt(0);
            errorCode.fromInt(100);
        }
    }


    /**
     * Replaces the saved key list with the new scan result. On a hit the first key is read with
     * the one-argument fetchByKey, so the key is used as the scan returned it, with no table name,
     * and the cursor is reset to 0. A null or empty result reports "N", count 0 and error 100 and
     * leaves the cursor unchanged.
     */
    private void fetchByGeneric(Variable ioArea, Variable tableName, Variable tableFound, Variable errorCode,
                                Variable count, String key) {
        log("Fetch Generic");
        RedisUtil redisUtil = new RedisUtil(HOST, Integer.parseInt(PORT), LOG_ENABLED);
        resultsFromFetchKey = redisUtil.getFetchByGeneric(tableName.toText().trim(), key);
        if (Objects.nonNull(resultsFromFetchKey) && !resultsFromFetchKey.getResult().isEmpty()) {
            log("Records found. size(" + resultsFromFetchKey.getResult().size() + ")");

            tableFound.fromText("Y");
            errorCode.fromInt(0);
            count.fromInt(1);

            List<String> keyList = resultsFromFetchKey.getResult();
            String firstRecord = redisUtil.fetchByKey(keyList.get(0));
            log("Fetch Bey Generic First Record " + "firstRecord(" + firstRecord + ")");
            fetchKeyIndex = 0;
            ioArea.fromText(firstRecord);
        } else {
            log("No record found!");
            tableFound.fromText("N");
            count.fromInt(0);
            errorCode.fromInt(100);
        }
    }

    /**
     * The I/O area is cleared first, so a miss leaves it empty while the found flag and error code
     * keep their earlier values.
     */
    private void getPrevious(Variable ioArea, Variable tableFound, Variable errorCode) {
        log("Get Previous");
        RedisUtil redisUtil = new RedisUtil(HOST, Integer.parseInt(PORT), LOG_ENABLED);
        ioArea.fromText(null);
        if (Objects.nonNull(resultsFromFetchKey) && Objects.nonNull(resultsFromFetchKey.getResult()) && !resultsFromFetchKey.getResult().isEmpty()) {
            // Stops at the first entry: a cursor of 2 moves to 1, while a cursor of 0 stays 0, so
            // repeated GP calls keep returning the first record.
            fetchKeyIndex = (fetchKeyIndex - 1 < 0) ? 0 : (fetchKeyIndex - 1);
            String prevKey = resultsFromFetchKey.getResult().get(fetchKeyIndex);
            String prevRecord = redisUtil.fetchByKey(prevKey);
            log("Get Previous " + "prevKey(" + prevKey + ") prevRecord(" + prevRecord + ")");
            tableFound.fromText("Y");
            errorCode.fromInt(0);
            ioArea.fromText(prevRecord);
        } else {
            log("No record found!");
        }
    }

    private void getNext(Variable ioArea, Variable tableFound, Variable errorCode) {
        log("Get Next");
        ioArea.fromText(null);
        List<String> resultList = (resultsFromFetchKey != null) ? resultsFromFetchKey.getResult() : null;
        if (Objects.nonNull(resultsFromFetchKey) && Objects.nonNull(resultsFromFetchKey.getResult()) && !resultsFromFetchKey.getResult().isEmpty()) {
            RedisUtil redisUtil = new RedisUtil(HOST, Integer.parseInt(PORT), LOG_ENABLED);
            // Stops at the last entry: with 3 keys, a cursor of 0 moves to 1, and a cursor of 2
            // gives 3 == 3 and stays 2, so repeated GN calls return the last record again.
            fetchKeyIndex = ((fetchKeyIndex + 1) == resultList.size()) ? (resultList.size() - 1) : (fetchKeyIndex + 1);
            String nextKey = resultsFromFetchKey.getResult().get(fetchKeyIndex);
            String nextRecord = redisUtil.fetchByKey(nextKey);
            log("Get Next " + "nextKey(" + nextKey + ") nextRecord(" + nextRecord + ")");
            tableFound.fromText("Y");
            errorCode.fromInt(0);
            ioArea.fromText(nextRecord);
        } else {
            log("No record found!");
        }
    }

    /**
     * Unlike the other browse methods, this sets the found flag to "N" before checking, so a miss
     * reports "N". A hit also resets the cursor to 0.
     */
    private void getFirst(Variable ioArea, Variable tableFound, Variable errorCode) {
        log("Get First");
        ioArea.fromText(null);
        tableFound.fromText("N");
        if (Objects.nonNull(resultsFromFetchKey) && Objects.nonNull(resultsFromFetchKey.getResult()) && !resultsFromFetchKey.getResult().isEmpty()) {
            RedisUtil redisUtil = new RedisUtil(HOST, Integer.parseInt(PORT), LOG_ENABLED);
            fetchKeyIndex = 0;
            String firstKey = resultsFromFetchKey.getResult().get(0);
            String firstRecord = redisUtil.fetchByKey(firstKey);
            log("Get First " + "firstKey(" + firstKey + ") firstRecord(" + firstRecord + ")");
            tableFound.fromText("Y");
            errorCode.fromInt(0);
            ioArea.fromText(firstRecord);
        } else {
            log("No record found!");
        }
    }

    /**
     * Reads the record for the last key but leaves fetchKeyIndex unchanged, so a following GN or
     * GP moves from the earlier cursor position.
     */
    private void getLast(Variable ioArea, Variable tableFound, Variable errorCode) {
        log("Get Last");
        ioArea.fromText(null);
        List<String> resultList = (resultsFromFetchKey != null) ? resultsFromFetchKey.getResult() : null;
        if (Objects.nonNull(resultsFromFetchKey) && Objects.nonNull(resultsFromFetchKey.getResult()) && !resultsFromFetchKey.getResult().isEmpty()) {
            RedisUtil redisUtil = new RedisUtil(HOST, Integer.parseInt(PORT), LOG_ENABLED);
            String lastKey = resultsFromFetchKey.getResult().get(resultList.size() - 1);
            String lastRecord = redisUtil.fetchByKey(lastKey);
            log("Get Last " + "lastKey(" + lastKey + ") lastRecord(" + lastRecord + ")");
            tableFound.fromText("Y");
            errorCode.fromInt(0);
            ioArea.fromText(lastRecord);
        } else {
            log("No record found!");
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public String redirectCall() {
        return null;
    }

    /**
     * Output goes to standard output and only when the logredis setting is true.
     */
    private static void log(String message) {
        if (LOG_ENABLED) {
            System.out.println(message);
        }
    }

    /**
     * Returns null when no source has the key, which sends the static initializer to its default.
     */
    private static String findProperty(String propKey) {
        String propValue = System.getProperty(propKey);
        if (propValue == null) {
            propValue = RuntimeEnvironment.getGlobalParameter(propKey);

            if (propValue == null) {
                // deploy.properties is opened again on each lookup that reaches this point; a
                // missing file is reported to standard error and a read failure is printed, and
                // both leave the result null.
                try (InputStream input = TBCALL.class.getClassLoader().getResourceAsStream("deploy.properties")) {
                    Properties prop = new Properties();

                    if (input == null) {
                        System.err.println("Unable to find deploy.properties on classpath");
                    } else {
                        //load a properties file from class path, inside static method
                        prop.load(input);
                        propValue = prop.getProperty(propKey);
                    }

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return propValue;
    }

}
