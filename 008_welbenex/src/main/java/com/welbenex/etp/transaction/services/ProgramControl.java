package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.DisplayFieldObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;
import com.welbenex.etp.presentation.controller.bms.file.BMSFile;
import com.welbenex.etp.presentation.controller.bms.file.BMSMap;
import com.welbenex.etp.presentation.controller.bms.file.BMSMapSet;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeCommandResult;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.TaskInfo;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.utils.ClassPathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

/**
 * 
 * ProgramControl provides services to the program manager within a
 * transaction.
 *
 * @see ProgramManager
 */

public class ProgramControl extends DefaultTransactionService
implements com.welbenex.etp.transaction.api.ProgramControl {

    private static final String PGM = "ProgramControl";

    private final ProgramManager programManager = new ProgramManager();

    // Link commands require special parameter handling because the CommArea
    // may be assigned or updated after the link occurs.
    /**
     * Perform a transactional LINK.
     * @param env A transaction environment.
     * @param tags The tag list for this request.
     * @param args A parameter list.
     */
    // Tags processed here:
    //    PROGRAM
    //    COMMAREA
    //    TRANSID
    //    SYNCONRETURN
    //    SYSID
    //    INPUTMSG
    //    INPUTMSGLEN
    //    CHANNEL
    @Override
    public void link(final TransactionEnvironment env, final TransactionTags tags,
            final Object[] args) {

        if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && ! LogSetup.isLogSetup()) {
            System.out.println("ProgramControl.link(env,tags,Obj[]): Start log.");
            LogSetup.setup("logdir", "finer");
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("Start log.");
            }
        }
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("params: TransactionEnvironment, TransactionTags, Object[]. ");
        }

        String programName = null;
        Object commArea = null;
        byte[] inputMsg = null;
        int pos;
        int length = -1;
        int dataLength = -1;
        int inputMsgLength = -1;
        String sysid = null;
        String transId = null;
        boolean syncOnReturn = false;
        // If the COMMAREA is an immutable data type such as a
        // string, then updates to a commarea parameter will
        // not be seen by the caller. We have to work around that.
        IDatatype commAreaType = null;
        String channelName = null;

        // Pick the program name based on the presence of a "PROGRAM"
        // token and an argument with a non-null value.

        if ((pos = tags.indexOf("PROGRAM")) >= 0) {
            // A PROGRAM tag whose value is null leaves programName null, and the inner link then
            // falls back to TRANSID.
            programName = ParameterParser.toString(args[pos]);
            if (programName != null) {
                programName = programName.trim();
                if (programName.length() == 0) {
                    throw new TransactionException("PROGRAM is all blanks", 27, 1);
                }
            }
        }
        if ((pos = tags.indexOf("TRANSID")) >= 0) {
            transId = ParameterParser.toString(args[pos]);
            if (transId != null) {
                transId = transId.trim();
                if (transId.length() == 0) {
                    throw new TransactionException("TRANSID is all blanks", 16, 16);
                }
            }
        }

        if ((pos = tags.indexOf("SYSID")) >= 0) {
            // Need this to get the full system id
            // including cics prefix.
            sysid = env.getSysId(ParameterParser.toString(args[pos]));
        }
        // COMMAREA is optional. Don't assume that it is present.
        if ((pos = tags.indexOf("COMMAREA")) >= 0) {
            // A byte[] argument is wrapped without copying, so the copy back after the call
            // reaches the caller's array as it does a datatype.
            commAreaType = args[pos] instanceof byte[] ? new CommArea((byte[]) args[pos]) : (IDatatype) args[pos];
            commArea = args[pos];
            if (commArea != null) {
                if ((pos = tags.indexOf("LENGTH")) >= 0) {
                    length = ParameterParser.toInt(args[pos]);
                } else {
                    length = commArea instanceof byte[]
                            ? ((byte[]) commArea).length
                                    : ((IDatatype) commArea).getLength();
                }
                // The length is checked against 0..32767 whether it came from LENGTH or from the
                // data itself.
                if ((length < 0) || (length > Short.MAX_VALUE)) {
                    throw new TransactionException("COMMAREA length not in bounds [0,32767].", 
                            22, 11);
                }
                // Got the commarea. Check if there is a DATALENGTH.
                if ((pos = tags.indexOf("DATALENGTH")) >= 0) {
                    dataLength = ParameterParser.toInt(args[pos]);
                    if (dataLength < 0) {
                        throw new TransactionException("DATALENGTH < 0", 
                                22, 12);
                    }
                    // length has already been checked to be non-negative here, so DATALENGTH is
                    // only compared with it.
                    if (length >= 0 && dataLength > length) {
                        throw new TransactionException("DATALENGTH > LENGTH", 
                                22, 13);
                    }
                }
            } 
        }

        if ((pos = tags.indexOf("CHANNEL")) >= 0) {
            // Unlike PROGRAM and TRANSID, a null CHANNEL value is not allowed for here.
            channelName = ParameterParser.toString(args[pos]);
            // NUL characters become spaces so that padded fixed-length names trim cleanly before
            // they are matched.
            channelName = channelName.replace('\000', ' ');
            channelName = channelName.trim();
            Matcher m = Container.LEGAL_CHANNEL_NAME.matcher(channelName);
            if (! m.matches()) {
                throw new TransactionException("The name specified on the CHANNEL option contains an illegal character or combination of characters", 
                        122, 1);
            }
        }

        // Got the inputMsg. See if there is an associated length.
        if ((pos = tags.indexOf("INPUTMSG")) >= 0) {
            inputMsg = ParameterParser.toByteArray(args[pos]);
            if ((pos = tags.indexOf("INPUTMSGLEN")) >= 0) {
                inputMsgLength = ParameterParser.toInt(args[pos]);
                if ((inputMsgLength < 0) || (inputMsgLength > Short.MAX_VALUE)) {
                    throw new TransactionException("INPUTMSGLEN not in bounds [0,32767].", 
                            22, 27);
                }
            }
        }

        byte[] outCommArea = link(env, programName, channelName,
                commArea, length, dataLength, inputMsg, inputMsgLength,
                sysid, transId, tags.contains("SYNCONRETURN"));
        // Update the caller, if necessary. There is an outCommArea if
        // the caller passed us a real commArea (by value or reference).
        // If the COMMAREA was implemented with an immutable datatype, update the user's data area
        // with the data coming back from the called program.
        if (outCommArea != null) {
            // outCommArea is non-null only when a COMMAREA was passed, so commAreaType has been
            // set here. It is copied back because an immutable datatype would not otherwise show
            // the called program's changes to the caller.
            commAreaType.fromByteArray(outCommArea);
        }
    }

    /**
     * Perform a transactional LINK.
     * @param env A transaction environment.
     * @param programName The program to execute.
     * @param channelName The channel on which to transport container data.
     * @param commArea The COMMAREA. Note that some data types translate this into a CommArea.
     * @param length The length input to the program.
     * @param dataLength The DATALENGTH value, or -1 if it was not given.
     * @param inputMsg A block of data to make available to the called program on a RECEIVE.
     * @param inputMsgLength The length of the input message data.
     * @param sysid The system id.
     * @param transId An optional TRANSID.
     * @param syncOnReturn A flag regarding sync upon program return.
     * @return The COMMAREA data after the call, or null if there was no COMMAREA.
     */
    private byte[] link(final TransactionEnvironment env, final String programName, 
            final String channelName,
            final Object commArea, final int length, int dataLength, byte[] inputMsg, final int inputMsgLength,
            final String sysid, final String transId, final boolean syncOnReturn) {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("params: TransactionEnvironment, String, byte[], int, int, byte[], int, String, String, boolean. " + 
                    "programName=" + programName + ". "+ 
                    "sysId=" + sysid + ". " +
                    "transId=" + transId + ". " +
                    "syncOnReturn=" + syncOnReturn + ". " +
                    "length=" + length + ". " +
                    "dataLength=" + dataLength + ". " +
                    "channelName=" + (channelName == null ? "<none>" : channelName)
                    );
        }

        Program program = null;

        // If the sysid is not specified on the link request, get the one from the
        // program parameters for the requested program name.
        String sysidValue = null;
        if (sysid == null) {
            // A programName of null produces the key "program.null.sysid".
            sysidValue = env.getParameter("program." + programName + ".sysid");
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("sysid=env.getParameter('program." + programName + ".sysid = " + sysidValue);
            }
        } else {
            sysidValue = sysid;
        }
        if (sysidValue != null) {
            // sysidValue is only logged; the lookup below is given the raw sysid.
            sysidValue = sysidValue.trim().toLowerCase();
        }
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("sysidImplied = " + sysidValue);
        }

        boolean runLocal = false;
        // Look up the system id of the current task.
        BridgeFacility principalFacility = env.getPrincipalFacility();
        if (principalFacility != null) {
            // currentSysId is worked out but not used afterwards, so runLocal stays false.
            TaskInfo ti = principalFacility.getCurrentTaskInformation();
            if (ti != null) {
                String currentSysId = ti.getSystemId();
                if (currentSysId != null) {
                    currentSysId = currentSysId.trim().toLowerCase();
                }
            }
        }
        // TODO: Deal with sysid if a LINK is not executed in the same region.

        // If one is specified, the program name overrides the transaction ID.

        if (programName != null) {
            // A program found by name wins over TRANSID, which is only used when this lookup
            // returns null.
            program = programManager.getProgram(transId,
                    programName,
                    sysid, // use sysid, not derived sysidValue
                    env);
        }

        if (program == null && transId != null) {
            // Fall back to the transaction when no program was found.
            program = programManager.getTransaction(transId, sysid, env);
        }

        if (program == null) {
            // It is treated as an error to attempt LINK if the program is not found.
            if (programName != null && transId != null) {
                throw new TransactionException("Could not find program '" + programName + "', transaction '" + transId + "'.", 27, 1);
            } else if (programName != null) {
                throw new TransactionException("Could not find program '" + programName + "'.", 27, 1);
            } else if (transId != null) {
                throw new TransactionException("Could not find transaction '" + transId + "'.", 27, 1);
            } else {
                throw new TransactionException("Could not find program.", 27, 1);
            }
        }

        // Create an area to preserve the addresses and lengths
        // in the calling program.
        CommArea prog_commArea = null;
        // When no DATALENGTH was given it defaults to LENGTH, which is itself -1 when there is no
        // COMMAREA.
        if (dataLength < 0) {
            dataLength = length;
        }
        // Wrap the COMMAREA, if one was provided.
        if (commArea != null) {
            // A byte array is taken with the given length; other data types are wrapped as they are.
            if (commArea instanceof byte[]) {
                // Only a byte[] COMMAREA takes the explicit length; other datatypes are wrapped
                // whole.
                prog_commArea = new CommArea((byte[]) commArea,
                        length);
            } else {
                prog_commArea = new CommArea(commArea);
            }
        }

        CommChannel ch = null;
        if (channelName != null) {
            // Creates the channel if necessary.
            ch = env.getChannel(channelName, true);
        }

        // The input message is only passed on when there is a principal facility.
        BridgeFacility facility = env.getPrincipalFacility();
        if (facility != null && inputMsg != null) {
            // A negative length (not given) or a matching length passes the caller's array through
            // unchanged; otherwise the message is padded with zeros or cut off to the new length.
            if (inputMsgLength != inputMsg.length && inputMsgLength >= 0) {
                // Copy the message to avoid passing-by-reference.
                byte[] inputMsgCopy = new byte[inputMsgLength];
                if (inputMsgLength > inputMsg.length) {
                    System.arraycopy(inputMsg, 0, inputMsgCopy, 0,
                            inputMsg.length);
                } else {
                    System.arraycopy(inputMsg, 0, inputMsgCopy, 0,
                            inputMsgLength);
                }
                inputMsg = inputMsgCopy;
            }
            // The message is placed as the pending RECEIVE result before the program runs, so the
            // called program's first RECEIVE gets it.
            facility.setReceiveResult(new BridgeCommandResult(inputMsg));
        }
        program.link(prog_commArea, ch, syncOnReturn);
        // Return the CommArea to the caller so that the data type
        // may be updated if necessary.
        if (prog_commArea != null) {
            // Cover the case where the programmer replaced the COMMAREA.
            // It is the programmer's responsibility to make sure that
            // the pointer in ProgramData is correctly set and that the
            // length in ProgramData is also set.
            // TODO: Need to watch for the case where the update is immutable, such
            // as String, by using footprint. Right now, mutable types are not updated
            // correctly.
            if (prog_commArea.getCommAreaVariable() != null) {
                // A replaced COMMAREA variable takes precedence over the original wrapped bytes.
                return prog_commArea.getCommAreaVariable().getBytes();
            } else {
                // The returned array may share storage with the CommArea.
                return prog_commArea.toByteArrayNoCopy();
            }
        }
        return null;
    }

    /**
     * Perform a transactional LOAD.
     * @param env A transaction environment.
     * @param tags The tag list for this request.
     * @param args A parameter list.
     */
    // Tags processed here:
    //    PROGRAM
    //    RESOURCE
    //    SET
    //    ENTRY
    //    LENGTH
    //    FLENGTH
    // Supports maps by looking them up by name.
    @Override
    public void load(final TransactionEnvironment env, final TransactionTags tags,
            final Object[] args) {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("ProgramControl.load()");
        }
        // Extract the program name and remember the offset
        // position within the parameter list. We are going to update
        // the SET or ENTRY parameter, if it is present, and possibly
        // the LENGTH parameter.
        int pos = tags.indexOf("PROGRAM");
        // RESOURCE is only used when there is no PROGRAM tag.
        if (pos < 0) {
            pos = tags.indexOf("RESOURCE");
        }
        if (pos >= 0) {
            int lenPos = -1;
            String programName = ParameterParser.toString(args[pos]);
            if (programName != null) {
                programName = programName.trim();
            }
            // SET is optional. If SET is not specified, use ENTRY, which may also be omitted.
            // Both are updated when present.
            int setPos = tags.indexOf("SET");
            int entryPos = tags.indexOf("ENTRY");
            if (setPos < 0) {
                setPos = entryPos;
            }
            // A Runnable in SET or ENTRY asks for an executable; anything else is treated as a
            // data load.
            if (setPos >= 0 && args[setPos] instanceof Runnable) {
                // If neither PROGRAM nor RESOURCE gives a value, programName is null and
                // toLowerCase throws here.
                String prog = "resource." + programName.toLowerCase();
                String className = env.getParameter(prog);
                if (className == null) {
                    // No resource defined. Is it a program?
                    Program transModule = programManager.getProgram((String) null, programName.toLowerCase(), env);
                    if (transModule == null) {
                        throw new TransactionException("Table entry " + prog + " not found.", 27, 1);
                    }
                    // Program entry may be executed.
                    if (setPos >= 0) {
                        args[setPos] = transModule;
                    }
                    if (entryPos >= 0) {
                        args[entryPos] = transModule;
                    }
                } else {
                    try {
                        // className names a Runnable class to instantiate.
                        final Class<?> cls = Class.forName(className, false,
                                this.getClass().getClassLoader());
                        final Object obj = cls.newInstance();
                        final Runnable runableObj = (Runnable) obj;
                        if (setPos >= 0) {
                            args[setPos] = runableObj;
                        }
                        if (entryPos >= 0) {
                            args[entryPos] = runableObj;
                        }
                        // The length of a class resource is reported as zero.
                        int filelength = 0;
                        if ((lenPos = tags.indexOf("LENGTH")) < 0) {
                            // Older specifications used FLENGTH instead of LENGTH.
                            lenPos =  tags.indexOf("FLENGTH");
                        }
                        if (lenPos >= 0 ) {
                            ((IDatatype) args[lenPos]).fromInt(filelength);
                        }
                    } catch (ClassNotFoundException e) {
                        throw new TransactionException("Could not load '" + className + "'", 27, 3);
                    } catch (InstantiationException e) {
                        throw new TransactionException("Could not load '" + className + "'", 27, 3);
                    } catch (IllegalAccessException e) {
                        throw new TransactionException("Could not load '" + className + "'", 27, 3);
                    }
                }
            }        else {
                // The resource parameter names a file whose contents are loaded.
                String prog = "resource." + programName.toLowerCase();
                String fileName = env.getParameter(prog);
                if (fileName == null) {
                    DataPointer dp = null;
                    if (setPos >= 0 && args[setPos] instanceof DataPointer) {
                        dp = (DataPointer) args[setPos];
                    }
                    // No resource defined. Is it a map?
                    if (!isMapToLoad(programName, dp)) {
                        throw new TransactionException("Table entry " + prog + " not found.", 27, 1);
                    }
                } else {
                    byte[] inputBytes = null;
                    try {
                        inputBytes = env.getInputBytes(fileName);
                    } catch (IOException e1) {
                        throw new TransactionException(e1, "Could not load '" + fileName + "'", 27, 3);
                    }
                    if (inputBytes == null) {
                        throw new TransactionException("Could not load '" + fileName + "'", 27, 3);
                    }
                        else {
                            try {
                                if (setPos >= 0) {
                                    args[setPos] = inputBytes;
                                }
                                if (entryPos >= 0) {
                                    args[entryPos] = inputBytes;
                                }
                                // The length is the size of the loaded data.
                                int filelength = inputBytes.length;
                                if ((lenPos = tags.indexOf("LENGTH")) < 0) {
                                    // Older specifications used FLENGTH instead of LENGTH.
                                    lenPos =  tags.indexOf("FLENGTH");
                                }
                                if (lenPos >= 0 ) {
                                    ((IDatatype) args[lenPos]).fromInt(filelength);
                                }
                            } catch (RuntimeException ignored)  { 
                            }
                        }
                }
            }
        }
    }
    
    private boolean isMapToLoad(String programName, DataPointer dp) {
        
        String matchingMapFileName = null;
        List<File> fileList = ClassPathUtils.getBMSFileListFromCP();
        for (File f : fileList) {
            // A file whose name without extension equals programName is preferred; otherwise
            // the first file on the class path whose name contains programName is taken.
            String n = f.getName();
            int dot = n.lastIndexOf('.');
            String base = dot > 0 ? n.substring(0, dot) : n;
            if (base.equals(programName)) {//exact match
                matchingMapFileName = f.getAbsolutePath();
                break;
            }
            if (matchingMapFileName == null && n.contains(programName)) {//match
                matchingMapFileName = f.getAbsolutePath();
            }
        }
        if (matchingMapFileName != null) {
            BMSFile bmsFile;
            try {
                bmsFile = new BMSFile(matchingMapFileName);
                FormSetBundleInfo fsbi = bmsFile.getFormSetBundleInfo(
                        new BasicFormSetBundleInfoProducer());
                FormSetInfo fsi = null;
                DisplayMapObject queryDmo = null;
                Iterator<BMSMapSet> mapSetsIt = bmsFile.getBMSMapSets();
                while (mapSetsIt.hasNext()) { //associate mapset with map name
                    BMSMapSet bmsMapSet = mapSetsIt.next();
                    fsi = bmsFile.getFormSetInfo(fsbi, bmsMapSet.getName());
                    Iterator<BMSMap> formIt = bmsMapSet.getBMSMaps();
                    while (formIt.hasNext()) {
                        //should be one map per mapset
                        BMSMap bmsMap = formIt.next();
                        FormInfo formInfo = bmsFile.getFormInfo(fsbi, fsi, bmsMap.getName().trim());
                        DisplayMapSetObject dmso = 
                                DisplayMapSetObject.createDisplayMapSetObject(fsbi, fsi);
                        queryDmo = DisplayMapObject.createDisplayMapObject(dmso, formInfo);
                        break;
                    }
                    break;
                }
                
                // queryDmo is set only from the first map of the first map set; a file with no map
                // sets or no maps leaves it null here.
                DisplayFieldObject[] fields = queryDmo.getFields();
                int fieldCount = fields.length;
                // Fields with a null name are skipped, so the count written into the header can be
                // lower than fields.length.
                int actualCnt = 0;//might be less than total count!
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                byte[] mapName = new byte[64];
                baos.write(mapName);
                
                byte[] mapSnap = new byte[8];
                baos.write(mapSnap);
                
                byte[] unused = new byte[2] ;
                baos.write(unused);
                
                byte[] reserved = new byte[28];
                baos.write(reserved);
                
                String fileName = new String(
                        "                                ");
                
                for (DisplayFieldObject dfo : fields){
                    String fieldName = dfo.getName();
                    if (fieldName != null) {
                        actualCnt++;
                        
                        int startColumn;
                        int startRow;

                        int internalLength;

                        int justify;

                        
                        String fieldTrimmed = fieldName.trim();
                        int fieldNameLen = fieldTrimmed.length();
                        int occurance = dfo.getOccurs();
                        
                        startColumn = dfo.getColumn();
                        startRow = dfo.getLine();
                        internalLength = dfo.getLength();
                        justify = dfo.getJustify();
                        // getBytes() uses the platform default charset, so a name with non-ASCII
                        // characters can take more bytes than fieldNameLen counts.
                        byte[] fieldNameArr = fieldName.trim().getBytes();
                        // Each field entry starts with a 32-byte name that is padded with spaces
                        // and cut off past 32 bytes; the trimmed length is written separately
                        // after it.
                        byte[] fieldNameForBuffer = new byte[32];
                        for (int i = 0; i < 32; i++) {
                            if (i < fieldNameArr.length) {
                                fieldNameForBuffer[i] = fieldNameArr[i];
                            } else {
                                fieldNameForBuffer[i] = Variable.SPACE_BYTE;
                            }
                        }
                        baos.write(fieldNameForBuffer); //32 bytes
                        
                        //fieldNameLength
                        byte[] fieldNameLengthArr = new byte[] {(byte)(fieldNameLen >>> 8),(byte)fieldNameLen };
                        // All numeric entries are two bytes, high byte first. Values above 65535
                        // wrap without any error.
                        baos.write(fieldNameLengthArr);
                        
                        //occurs
                        byte[] optionArr = new byte[] {(byte)(occurance >>> 8),(byte)occurance };
                        baos.write(optionArr);
                        
                        //startScreenPosition
                        int startScreenPosition = ( (startRow - 1) * 80) + startColumn; //TODO - check
                        // Rows are taken as 80 columns wide and 1-based, so row 3, column 5 gives
                        // (3 - 1) * 80 + 5 = 165. Only the low 16 bits are kept.
                        byte[] screenPosArr = new byte[] {(byte)(startScreenPosition >>> 8),(byte)startScreenPosition };
                        baos.write(screenPosArr);
                        
                        //internal length
                        byte[] internalLengthArr = new byte[] {(byte)(internalLength >>> 8),(byte)internalLength };
                        baos.write(internalLengthArr);
                        
                        //option
                        byte[] optionArr1 = new byte[] {(byte)(0 >>> 8),(byte)0 };
                        // The per-field option is always written as zero, so every field entry is
                        // 32 + 5 * 2 = 42 bytes.
                        baos.write(optionArr1);
                    }
                }
                byte[] writtenFieldsArray = baos.toByteArray();
                //fill fieldCount field
                byte[] fieldCntArr = new byte[] { (byte) (actualCnt >>> 8),(byte) actualCnt };
                // The header is 64 name bytes, 8 snapshot bytes, 2 unused and 28 reserved, so
                // bytes 72-73 and 76-77 fall inside the reserved block and are overwritten here
                // with big-endian counts after the fields are known. A map with 300 fields stores
                // 0x01 and 0x2C.
                writtenFieldsArray[72] = fieldCntArr[0];
                writtenFieldsArray[73] = fieldCntArr[1];
                //fill POF cnt field
                int pofCnt = queryDmo.getMapattsCnt();
                byte[] fieldPofCntArr = new byte[] { (byte) (pofCnt >>> 8), (byte) pofCnt };
                writtenFieldsArray[76] = fieldPofCntArr[0];
                writtenFieldsArray[77] = fieldPofCntArr[1];
                //copy offensetoproperties
                int offset = 52;
                byte[] offsetOutput = { (byte) (offset >>> 8), (byte) offset };
                writtenFieldsArray[50] = offsetOutput[0];
                writtenFieldsArray[51] = offsetOutput[1]; 
                // Without a DataPointer the layout is still built and true is returned, but the
                // bytes go nowhere.
                if (dp != null) {
                    dp.setPointerToSharedBytes(writtenFieldsArray);
                    // Recording the pointer in the virtual storage list ties the shared buffer to
                    // the environment.
                    env.getVirtualStoragePtrList().add(dp);
                }
                return true;
            } catch (IOException | TransformerConfigurationException | ParserConfigurationException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Perform a transactional RELEASE.
     * <p> When RELEASE refers to a program, the one held
     * by the name is released.
     * @param env A transaction environment.
     * @param tags The tag list for this request.
     * @param args A parameter list.
     */
    // Tags processed here:
    //    PROGRAM
    @Override
    public void release(final TransactionEnvironment env, final TransactionTags tags,
            final Object[] args) {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("ProgramControl.release()");
        }
        int pos = tags.indexOf("PROGRAM");
        if (pos >= 0) {
            final String s = ParameterParser.toString(args[pos]);
            if (s != null) {
                final String program = s.trim();
                // A PROGRAM that is null leaves nothing to release and does nothing.
                programManager.remove(program);
            }
        }
    }

    /**
     * Perform a transactional RETURN.
     * @param env A transaction environment.
     * @param tags The tag list for this request.
     * @param args A parameter list.
     */
    // Tags processed here:
    //    INPUTMSG
    //    INPUTMSGLEN
    //    TRANSID
    //    CHANNEL
    //    COMMAREA
    //    LENGTH
    @Override
    public void returnControl(final TransactionEnvironment env, final TransactionTags tags,
            final Object[] args) {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("ProgramControl.returnControl()");
        }
        BridgeFacility bf = env.getPrincipalFacility();

        int loc;
        if ((loc = tags.indexOf("TRANSID")) >= 0) {

            int programLevel = env.getProgramLevel();
            boolean immediate = tags.contains("IMMEDIATE");
            // IMMEDIATE, COMMAREA and CHANNEL are only allowed from the top-level program.
            if (immediate && programLevel > 1) {
                throw new TransactionException("Cannot RETURN IMMEDIATE at program level " + programLevel, 16, 2);
            }

            final String transId = ParameterParser.toString(args[loc]);

            // TRANSID processing assumes a principal facility; bf is checked for null only in the
            // INPUTMSG and ENDACTIVITY paths.
            bf.setNextTransactionId(transId, immediate);
            if (transId != null) {
                // A null TRANSID still clears the next transaction but keeps the current id.
                env.setTransactionId(transId);
            }
            if ((loc = tags.indexOf("COMMAREA")) >= 0) {
                if (programLevel > 1) {
                    throw new TransactionException("Cannot RETURN COMMAREA at program level " + programLevel, 16, 2);
                }
                byte[] commArea = ParameterParser.toByteArray(args[loc]);

                // COMMAREA cannot be null.
                if (commArea == null) {
                    throw new TransactionException("COMMAREA must have non-zero address.", 22, 26);
                }
                if ((loc = tags.indexOf("LENGTH")) >= 0 ) {
                    int length = ParameterParser.toInt(args[loc]);
                    if ((length < 0) || (length > Short.MAX_VALUE)) {
                        throw new TransactionException("COMMAREA length not in bounds [0,32767].", 22, 11);
                    }
                    // The COMMAREA is always copied when its length differs, padding with zeros or
                    // cutting off, so later changes by the caller cannot reach the next
                    // transaction.
                    if (length != commArea.length) {
                        // Make a copy of the commarea
                        final byte[] temp = new byte[length];
                        if (length > commArea.length) {
                            System.arraycopy(commArea, 0, temp, 0, commArea.length);
                        } else if (length < commArea.length) {
                            System.arraycopy(commArea, 0, temp, 0, length);
                        }
                        commArea = temp;
                    }
                }
                bf.setNextCommArea(new CommArea(commArea));
            }
            if ((loc = tags.indexOf("CHANNEL")) >= 0 ) {
                if (programLevel > 1) {
                    throw new TransactionException("Cannot RETURN CHANNEL at program level " + programLevel, 16, 2);
                }
                CommChannel ch = env.getChannel(ParameterParser.toString(args[loc]), true);
                bf.setNextCommChannel(ch);
            } 
        }

        int inputMsgLength = -1;
        if ((loc = tags.indexOf("INPUTMSG")) >= 0) {
            byte[] msgValue = ParameterParser.toByteArray(args[loc]);
            if (msgValue != null) {
                // If no input message length is given, the
                // message is passed on as it is.
                if ((loc = tags.indexOf("INPUTMSGLEN")) >= 0) {
                    inputMsgLength = ParameterParser.toInt(args[loc]);
                    if ((inputMsgLength < 0) || (inputMsgLength > Short.MAX_VALUE)) {
                        throw new TransactionException("INPUTMSG length not in bounds [0,32767].", 22, 11);
                    }

                    if (msgValue.length != inputMsgLength) {
                        // TODO: Need to make sure the length in the return is a constraint.
                        // Make a copy of the message
                        final byte[] temp = new byte[inputMsgLength];
                        if (inputMsgLength > msgValue.length) {
                            System.arraycopy(msgValue, 0, temp, 0, msgValue.length);
                        } else {
                            System.arraycopy(msgValue, 0, temp, 0, inputMsgLength);
                        }
                        msgValue = temp;
                    }
                }
                final BridgeCommandResult br = new BridgeCommandResult(msgValue);
                // A null facility is only an error once a message value actually exists.
                if (bf == null) {
                    throw new TransactionException("Cannot RETURN INPUTMSG with no facility.", 16, 8);
                } else {
                    bf.setReceiveResult(br);
                }
            }
        }

        // ENDACTIVITY is applied last, after the next transaction data is set.
        if (bf != null && tags.contains("ENDACTIVITY")) {
            bf.endActivity();
        }
    }

    /**
     * Perform a transactional XCTL.
     * @param env A transaction environment.
     * @param tags The tag list for this request.
     * @param args A parameter list.
     */
    // Tags processed here:
    //    PROGRAM
    //    TRANSID
    //    SYSID
    //    COMMAREA
    //    LENGTH
    //    INPUTMSG
    //    INPUTMSGLEN
    @Override
    public void xctl(final TransactionEnvironment env, final TransactionTags tags,
            final Object[] args) {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("ProgramControl.xctl()");
        }
        int pos;
        String programName = null;
        String sysid = null;
        Object commArea = null;
        Program xferTo = null;

        if ((pos = tags.indexOf("PROGRAM")) >= 0) {
            programName = ParameterParser.toString(args[pos]);
            // PROGRAM takes precedence over TRANSID, and the name is not trimmed here, unlike in
            // link.
            xferTo = programManager.getProgram(null, programName, env);
        } else {
            if ((pos = tags.indexOf("TRANSID")) < 0) {
                throw new TransactionException("Neither PROGRAM nor TRANSID specified for XCTL.", 27, 1);
            }
            // PROGRAM takes precedence over TRANSID.
            final String transId = ParameterParser.toString(args[pos]);
            xferTo = programManager.getTransaction(transId, env);
        }

        if (xferTo == null) {
            throw new TransactionException(27, 1);
        }

        BridgeFacility bf = env.getPrincipalFacility();
        if (bf != null) {
            bf.setXCTLProgram(xferTo);
        }

        // Reset the AID to a "not set" condition.
        if (bf instanceof DefaultTerminalBridgeFacility) {
            DefaultTerminalBridgeFacility dtb = (DefaultTerminalBridgeFacility) bf;
            dtb.setAID('\0');
            dtb.getController().getCurrentActivePartition().setPreviousAID('\0');
        }

        // SYSID is rejected only after the XCTL target is already registered.
        if (tags.indexOf("SYSID") >= 0) {
            throw new TransactionException("SYSID not allowed on XCTL.", 16, 1);
        }

        // Just as with a Link, we will replace the COMMAREA if it
        // is present in the XCTL tag list.
        if ((bf != null)) {

            if ((pos = tags.indexOf("COMMAREA")) >= 0) {
                byte[] commAreaVal = ParameterParser.toByteArray(args[pos]);
                // A COMMAREA that converts to null fails at commAreaVal.length when LENGTH is
                // given.
                if ((pos = tags.indexOf("LENGTH")) >= 0) {
                    int length = ParameterParser.toInt(args[pos]);
                    if ((length < 0) || (length > Short.MAX_VALUE)) {
                        throw new TransactionException("COMMAREA length not in bounds [0,32767].", 22, 11);
                    }
                    if (length > commAreaVal.length) {
                        byte[] bytesNew = new byte[length];
                        System.arraycopy(commAreaVal, 0, bytesNew, 0, commAreaVal.length);
                        commAreaVal = bytesNew;
                    } else if (length < commAreaVal.length){
                        byte[] bytesNew = new byte[length];
                        System.arraycopy(commAreaVal, 0, bytesNew, 0, length);
                        commAreaVal = bytesNew;
                    } // else the length is equal to the commbuffer length.
                }
                // Pass a new CommArea to the next program.
                bf.setNextCommArea(new CommArea(commAreaVal));
            } else {
                // No COMMAREA given: clear the one from the
                // previous program.
                bf.setNextCommArea(null);
            }

            int inputMsgLength = -1;
            if ((pos = tags.indexOf("INPUTMSG")) >= 0) {
                byte[] msgValue = ParameterParser.toByteArray(args[pos]);
                if (msgValue != null) {
                    // If no input message length is given, the
                    // message is passed on as it is.
                    if ((pos = tags.indexOf("INPUTMSGLEN")) >= 0) {
                        inputMsgLength = ParameterParser.toInt(args[pos]);
                        if ((inputMsgLength < 0) || (inputMsgLength > Short.MAX_VALUE)) {
                            throw new TransactionException("INPUTMSG length not in bounds [0,32767].", 22, 11);
                        }

                        if (msgValue.length != inputMsgLength && inputMsgLength >= 0) {
                            // TODO: Need to make sure the length in the return is a constraint.
                            // Make a copy of the message
                            final byte[] temp = new byte[inputMsgLength];
                            if (inputMsgLength > msgValue.length) {
                                System.arraycopy(msgValue, 0, temp, 0, msgValue.length);
                            } else {
                                System.arraycopy(msgValue, 0, temp, 0, inputMsgLength);
                            }
                            msgValue = temp;
                        }
                    }
                    final BridgeCommandResult br = new BridgeCommandResult(msgValue);
                    bf.setReceiveResult(br);
                }
            }
        }
    }

    /**
     * Prepare to commit a transaction.
     * @throws TransactionException Any error arising on the prepare operation.
     */

    @Override
    public void prepare() throws TransactionException {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("ProgramControl.prepare()");
        }
        programManager.prepare();
    }

    /**
     * Abort the transaction.
     * @throws TransactionException Any error arising on the abort operation.
     */
    @Override
    public void abort()  throws TransactionException {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("ProgramControl.abort()");
        }
        programManager.abort();
    }

    /**
     * Commit the transaction.
     * @throws TransactionException Any error arising on the commit operation.
     */
    @Override
    public void commit()  throws TransactionException {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("ProgramControl.commit()");
        }
        programManager.commit();
    }

    /**
     * Roll back the transaction.
     * @throws TransactionException Any error arising on the rollback operation.
     */
    @Override
    public void rollback()  throws TransactionException {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("ProgramControl.rollback()");
        }
        programManager.rollback();
    }

    /**
     * End the transaction.
     */
    @Override
    public void end() {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("ProgramControl.end()");
        }

        programManager.end();
    }

    /**
     * Abnormally end the transaction.
     */
    @Override
    public void abend() {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("ProgramControl.abend()");
        }

        programManager.abend();
    }

    @Override
    public void dump(TransactionEnvironment env, TransactionTags tags, Object[] vargs) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("ProgramControl.dump()");
        }
        // Dump the default transaction service data, and then
        // dump ProgramControl specific data.

        super.dump(env, tags, vargs);
        env.dump(this.getClass().getName(), "Program Manager:");
        programManager.dump(env);
    }
}
