/*
 * Carries out the program control commands of a transaction: LINK, LOAD, RELEASE, XCTL and RETURN.
 * Each public command method finds its options through tags, which give the position of each named
 * option in params. It checks names and lengths and throws TransactionException with a condition
 * and a code when input is bad. LINK looks up a program or transaction through the shared
 * ProgramManager, prepares the communication area, channel and input message, runs the program and
 * writes the returned bytes back into the caller's area. XCTL and RETURN run nothing themselves;
 * they record the next program, transaction, area, channel or input message on the principal
 * facility. LOAD puts a program instance, a byte stream or a map table built from a BMS file into
 * the SET/ENTRY parameters, and the transaction-phase calls are passed on to the same
 * ProgramManager.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.DisplayFieldObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;
import com.welbenex.etp.presentation.controller.bms.file.BMSFile;
import com.welbenex.etp.presentation.controller.bms.file.BMSMap;
import com.welbenex.etp.presentation.controller.bms.file.BMSMapSet;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeCommandResult;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.TaskInfo;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.utils.ClassPathUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

/**
 * Program control (LINK, LOAD, RELEASE, XCTL, RETURN)
 */
public class ProgramControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.ProgramControl {
    /**
     * Prefix put in front of every log message written by this class.
     */
    private static final String PGM = "ProgramControl";

    /**
     * The one manager that every command and every transaction-phase call of this instance goes
     * through, so lookups, removals, commit, rollback and dumps all act on the same object.
     */
    private final ProgramManager programManager = new ProgramManager();

    /**
     * LINK PROGRAM((data-value)) [COMMAREA((data-value))] [LENGTH(data-value)]
     * [DATALENGTH(data-value)] [CHANNEL(data-value)] [INPUTMSG(data-value)]
     * [INPUTMSGLEN(data-value)] [SYSID(data-value)] [TRANSID(data-value)] [SYNCONRETURN]
     */
    @Override
    public void link(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
        String func = PGM + ".link(env,tags,Obj[]): ";
        // This block runs only while isLogSetup() reports false and at least one logging flag is
        // on. It sets up logging with directory "logdir" and level "finer" and prints a start line
        // to standard output first.
        if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && !LogSetup.isLogSetup()) {
        	System.out.println(func + "Start log.");
            LogSetup.setup("logdir", "finer");
            if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Start log.");
        }
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("params: TransactionEnvironment, TransactionTags, Object[]. ");
        }
        // A null value marks an option that was not given, and -1 marks a length that was not
        // given. In particular, an inputmsglen of -1 tells the private link to use the input
        // message at its own length.
        String program = null;
        Object commarea = null;
        byte[] inputmsg = null;
        int length = -1;
        int datalength = -1;
        int inputmsglen = -1;
        String sysid = null;
        String transid = null;
        boolean synconreturn = false;
        IDatatype commAreaDataType = null;
        String channelName = null;

        // tags.indexOf returns a negative value for an absent option, so each option block is
        // guarded by index >= 0. A PROGRAM of only blanks fails with PGMIDERR code 1, while an
        // absent or null PROGRAM leaves program null and the lookup falls back to TRANSID.
        int index = tags.indexOf("PROGRAM");
        if (index >= 0) {
            program = ParameterParser.toString(params[index]);
            if (program != null) {
                program = program.trim();
                if (program.length() == 0) {
                    throw new TransactionException("PROGRAM is all blanks", TransactionException.PGMIDERR, 1);
                }
            }
        }
        // A TRANSID of only blanks is reported as INVREQ code 16, not as PGMIDERR as for PROGRAM.
        index = tags.indexOf("TRANSID");
        if (index >= 0) {
            transid = ParameterParser.toString(params[index]);
            if (transid != null) {
                transid = transid.trim();
                if (transid.length() == 0) {
                    throw new TransactionException("TRANSID is all blanks", TransactionException.INVREQ, 16);
                }
            }
        }
        index = tags.indexOf("SYSID");
        if (index >= 0) {
            sysid = ParameterParser.toString(params[index]);
            // The raw SYSID value is passed through env.getSysId, and only its result is used from
            // here on.
            sysid = env.getSysId(sysid);
        }

        index = tags.indexOf("COMMAREA");
        if (index >= 0) {
            // The COMMAREA argument is kept as its datatype (a byte[] wrapped without copying) so
            // the bytes returned by the linked program can be written back into it after the call.
            commAreaDataType = (params[index] instanceof byte[]) ? new CommArea((byte[]) params[index]) : (IDatatype) params[index];
            // The raw argument decides how the private link builds its CommArea. When it is null,
            // LENGTH and DATALENGTH are not read at all and the call returns no bytes to write
            // back.
            commarea = params[index];
            if (commarea != null) {
                // An explicit LENGTH wins; otherwise the length comes from the array or from the
                // datatype's getLength().
                index = tags.indexOf("LENGTH");
                if (index >= 0) {
                    length = ParameterParser.toInt(params[index]);
                } else {
                    length = commarea instanceof byte[] ? ((byte[]) commarea).length : ((IDatatype) commarea).getLength();
                }
                // 32767 is the largest signed 16-bit value. For example, a 40000-byte area given
                // without LENGTH fails with LENGERR code 11.
                if (length < 0 || length > 32767) {
                    throw new TransactionException("COMMAREA length not in bounds [0,32767].", TransactionException.LENGERR, 11);
                }

                // DATALENGTH must lie in 0..LENGTH. For example, LENGTH 100 with DATALENGTH 120
                // fails with LENGERR 13, and DATALENGTH -1 fails with LENGERR 12.
                index = tags.indexOf("DATALENGTH");
                if (index >= 0) {
                    datalength = ParameterParser.toInt(params[index]);
                    if (datalength < 0) {
                        throw new TransactionException("DATALENGTH < 0", TransactionException.LENGERR, 12);
                    }
                    if ((length >= 0) && (datalength > length)) {
                        throw new TransactionException("DATALENGTH > LENGTH", TransactionException.LENGERR, 13);
                    }
                }
            }
        }

        index = tags.indexOf("CHANNEL");
        if (index >= 0) {
            channelName = ParameterParser.toString(params[index]);

            // NUL characters become spaces before trimming, so trailing binary zeros in a
            // fixed-width name are dropped. For example, "ORDERS\0\0" becomes "ORDERS", and only
            // then is it matched against Container.LEGAL_CHANNEL_NAME.
            channelName = channelName.replace('\0', ' ').trim();

            if (!Container.LEGAL_CHANNEL_NAME.matcher(channelName).matches()) {
                throw new TransactionException("The name specified on the CHANNEL option contains an illegal character or combination of characters",
                                               TransactionException.CHANNELERR,
                                               1);
            }
        }

        // INPUTMSGLEN is read only when INPUTMSG is present, and it must lie in 0..32767 or
        // LENGERR 27 is thrown.
        index = tags.indexOf("INPUTMSG");
        if (index >= 0) {
            inputmsg = ParameterParser.toByteArray(params[index]);
            index = tags.indexOf("INPUTMSGLEN");
            if (index >= 0) {
                inputmsglen = ParameterParser.toInt(params[index]);
                if (inputmsglen < 0 || inputmsglen > 32767) {
                    throw new TransactionException("INPUTMSGLEN not in bounds [0,32767].", TransactionException.LENGERR, 27);
                }
            }
        }
        // SYNCONRETURN carries no value; its presence alone sets the flag.
        synconreturn = tags.contains("SYNCONRETURN");

        // The private link returns bytes only when a COMMAREA argument was given, so
        // commAreaDataType is set whenever the result is non-null.
        byte[] commAreaResult = link(env, program, channelName, commarea, length, datalength, inputmsg, inputmsglen, sysid, transid, synconreturn);

        if (commAreaResult != null) {
            commAreaDataType.fromByteArray(commAreaResult);
        }
    }

    /**
     * Looks up the target, wraps the area and opens the channel, hands any input message to the
     * facility, and runs the program. Returns the area's bytes after the run, or null when no area
     * was passed.
     */
    private byte[] link(com.welbenex.etp.transaction.api.TransactionEnvironment env,
                        String programName,
                        String channelName,
                        Object commarea,
                        int length,
                        int dataLength,
                        byte[] inputMessage,
                        int inputMessageLen,
                        String sysId,
                        String transId,
                        boolean syncOnReturn) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("params: TransactionEnvironment, String, byte[], int, int, byte[], int, String, String, boolean. programName="
                    + programName + ". sysId=" + sysId + ". transId=" + transId + ". syncOnReturn=" + syncOnReturn + ". length=" + length + ". dataLength="
                    + dataLength + ". channelName=" + (channelName == null ? "<none>" : channelName));
        }
        // Without an explicit SYSID, fall back to the program specific parameter.
        String sysidImplied = null;
        if (sysId == null) {
            sysidImplied = env.getParameter("program." + programName + ".sysid");
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.finer("sysid=env.getParameter('program." + programName + ".sysid = " + sysidImplied);
            }
        } else {
            sysidImplied = sysId;
        }
        if (sysidImplied != null) {
            sysidImplied = sysidImplied.trim().toLowerCase();
        }
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("sysidImplied = " + sysidImplied);
        }
        String currentSystemId = null;
        BridgeFacility facility = env.getPrincipalFacility();
        if (facility != null) {
            TaskInfo taskInfo = facility.getCurrentTaskInformation();
            if (taskInfo != null) {
                currentSystemId = taskInfo.getSystemId();
                if (currentSystemId != null) {
                    currentSystemId = currentSystemId.trim().toLowerCase();
                }
            }
        }

        // The lookup first tries the program name with the transaction and system ids, then the
        // transaction id alone. For example, an unknown PROGRAM "PAY1" with a known TRANSID "T001"
        // runs T001's program.
        com.welbenex.etp.transaction.link.Program program = null;
        if (programName != null) {
            program = programManager.getProgram(transId, programName, sysId, env);
        }

        if (program == null) {
            if (transId != null) {
                program = programManager.getTransaction(transId, sysId, env);
            }
            if (program == null) {
                // When both lookups fail, the PGMIDERR message names whichever of program and
                // transaction were given, from most to least specific.
                if ((programName != null) && (transId != null)) {
                    throw new TransactionException("Could not find program '" + programName + "', transaction '" + transId + "'.", TransactionException.PGMIDERR, 1);
                }
                if (programName != null) {
                    throw new TransactionException("Could not find program '" + programName + "'.", TransactionException.PGMIDERR, 1);
                }
                if (transId != null) {
                    throw new TransactionException("Could not find transaction '" + transId + "'.", TransactionException.PGMIDERR, 1);
                }
                throw new TransactionException("Could not find program.", TransactionException.PGMIDERR, 1);
            }
        }

        CommArea commArea = null;

        if (dataLength < 0) {
            dataLength = length;
        }
        // A byte[] area is wrapped together with the checked LENGTH; any other object is handed to
        // the CommArea constructor as it is.
        if (commarea != null) {
            if (commarea instanceof byte[]) {
                commArea = new CommArea((byte[]) commarea, length);
            } else {
                commArea = new CommArea(commarea);
            }
        }
        CommChannel commChannel = null;

        // The channel is fetched from the environment by name only when CHANNEL was given;
        // otherwise the program gets a null channel.
        if (channelName != null) {
            commChannel = env.getChannel(channelName, true);
        }

        // The input message is delivered only when a principal facility exists; without one,
        // INPUTMSG has no effect on a LINK.
        facility = env.getPrincipalFacility();
        if (facility != null) {
            if (inputMessage != null) {
                // Copy if necessary.
                if (inputMessageLen != inputMessage.length && inputMessageLen >= 0) {
                    byte[] copy = new byte[inputMessageLen];
                    if (inputMessageLen > inputMessage.length) {
                        System.arraycopy(inputMessage, 0, copy, 0, inputMessage.length);
                    } else {
                        System.arraycopy(inputMessage, 0, copy, 0, inputMessageLen);
                    }
                    inputMessage = copy;
                }

                // The message is stored as the facility's receive result before program.link, so
                // it is already in place while the linked program runs.
                BridgeCommandResult result = new BridgeCommandResult(inputMessage);
                facility.setReceiveResult(result);
            }
        }

        program.link(commArea, commChannel, syncOnReturn);

        if (commArea != null) {
            // If the area is backed by a variable, its current bytes are returned. Otherwise the
            // area's own bytes are returned without a copy, so the write-back in the public link
            // sees what the program left there.
            if (commArea.getCommAreaVariable() != null) {
                return commArea.getCommAreaVariable().getBytes();
            }
            return commArea.toByteArrayNoCopy();
        }

        return null;
    }

    /**
     * LOAD PROGRAM|RESOURCE(data-area) [SET|ENTRY(pointer-ref)] [LENGTH(data-value)] [FLENGTH(data-value)]
     */
    @Override
    public void load(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(PGM + ".load()");
        }

        // PROGRAM takes precedence over RESOURCE. When neither is tagged, the method changes
        // nothing.
        int index = tags.indexOf("PROGRAM");
        if (index < 0) {
            index = tags.indexOf("RESOURCE");
        }

        if (index >= 0) {
            String resourceName = ParameterParser.toString(params[index]);

            if (resourceName != null) {
                resourceName = resourceName.trim();
            }

            int setIndex = tags.indexOf("SET");
            int entryIndex = tags.indexOf("ENTRY");

            // With ENTRY but no SET, setIndex and entryIndex are equal, so the assignments below
            // write the same slot twice.
            if (setIndex < 0) {
                setIndex = entryIndex;
            }

            // A Runnable in the SET or ENTRY slot means a program is requested; anything else
            // means data. If neither SET nor ENTRY is tagged, setIndex is -1 and a program is
            // loaded.
            if (setIndex < 0 || params[setIndex] instanceof Runnable) {
                /* The SET option points to a Runnable, */
                /* so resolve the program instance. */

                String programName = "resource." + resourceName.toLowerCase();
                // The parameter "resource." plus the lowercased name decides the path. When it is
                // absent, the program manager is asked; when present, its value is taken as a
                // class name to instantiate.
                String streamName = env.getParameter(programName);
                if (streamName == null) {
                    // The manager is asked with a null transaction id and the lowercased name. A
                    // miss fails with PGMIDERR 1, naming the parameter key that was looked up.
                    com.welbenex.etp.transaction.link.Program program = programManager.getProgram((String) null,
                                                                                                                                                                    resourceName.toLowerCase(),
                                                                                                                                                                    env);
                    if (program == null) {
                        throw new TransactionException("Table entry " + programName + " not found.", TransactionException.PGMIDERR, 1);
                    }
                    if (setIndex >= 0) {
                        params[setIndex] = program;
                    }
                    if (entryIndex >= 0) {
                        params[entryIndex] = program;
                    }
                } else {
                    try {
                        // The class is loaded through this class's loader without being
                        // initialized. newInstance then runs its no-argument constructor, and the
                        // instance must be a Runnable.
                        Class<?> c = Class.forName(streamName, false, this.getClass().getClassLoader());
                        Runnable result = (Runnable) c.newInstance();

                        if (setIndex >= 0) {
                            params[setIndex] = result;
                        }
                        if (entryIndex >= 0) {
                            params[entryIndex] = result;
                        }

                        // LENGTH, or FLENGTH if LENGTH is absent, is set to 0 because a loaded
                        // program has no byte length to report.
                        int lengthIndex = tags.indexOf("LENGTH");
                        if (lengthIndex < 0) {
                            lengthIndex = tags.indexOf("FLENGTH");
                        }

                        if (lengthIndex >= 0) {
                            ((IDatatype) params[lengthIndex]).fromInt(0);
                        }
                    } catch (ClassNotFoundException e) {
                        throw new TransactionException("Could not load '" + streamName + "'", TransactionException.PGMIDERR, 3);
                    } catch (InstantiationException e) {
                        throw new TransactionException("Could not load '" + streamName + "'", TransactionException.PGMIDERR, 3);
                    } catch (IllegalAccessException e) {
                        throw new TransactionException("Could not load '" + streamName + "'", TransactionException.PGMIDERR, 3);
                    }
                }
            } else {
                /* The SET option is pointing to data so load it. */

                String programName = "resource." + resourceName.toLowerCase();
                // Data path: when no stream is configured for the resource, the resource is tried
                // as a BMS map; otherwise the named stream is read.
                String streamName = env.getParameter(programName);
                if (streamName == null) {
                	DataPointer ptr = null; 
                	// Only a DataPointer in the SET slot is passed on for map loading; any other
                	// value leaves ptr null.
                	if (params[setIndex] instanceof DataPointer) {
                		ptr = (DataPointer) params[setIndex];
                	}
                	// When no map table could be built, the resource counts as not found, with
                	// PGMIDERR 1.
                	if (!isMapToLoad(resourceName, ptr)) {
                       throw new TransactionException("Table entry " + programName + " not found.", TransactionException.PGMIDERR, 1);
                	}
                } else {
	                byte[] result = null;
	
	                try {
	                    // A failed read and a null result both become PGMIDERR code 3 naming the
	                    // stream; only the IOException is kept as the cause.
	                    result = env.getInputBytes(streamName);
	                } catch (java.io.IOException e) {
	                    throw new TransactionException(e, "Could not load '" + streamName + "'", TransactionException.PGMIDERR, 3);
	                }
	
	                if (result == null) {
	                    throw new TransactionException("Could not load '" + streamName + "'", TransactionException.PGMIDERR, 3);
	                } else {
	                    try {
	                        if (setIndex >= 0) {
	                            params[setIndex] = result;
	                        }
	                        if (entryIndex >= 0) {
	                            params[entryIndex] = result;
	                        }
	
	                        // The length option receives the byte count of the stream; for
	                        // example, a 1200-byte stream sets LENGTH to 1200.
	                        int lengthIndex = tags.indexOf("LENGTH");
	                        if (lengthIndex < 0) {
	                            lengthIndex = tags.indexOf("FLENGTH");
	                        }
	
	                        if (lengthIndex >= 0) {
	                            ((IDatatype) params[lengthIndex]).fromInt(result.length);
	                        }
	                    } catch (RuntimeException e) {
						}
					}
				}
			}
		}
    }
    
    /**
     * Builds a map table from the first map of the first map set in the chosen BMS file and points
     * ptr at it. Returns true on success and false when no file matches or reading or parsing
     * fails.
     */
    private boolean isMapToLoad(String resourceName, DataPointer ptr) {
        // A BMS file on the class path whose name without extension equals the resource name is
        // used; otherwise the first one whose file name contains the resource name.
        List<java.io.File> bmsFileList = ClassPathUtils.getBMSFileListFromCP();
    	String fullFileName = null;
    	for (java.io.File f: bmsFileList) {
    		String fileName = f.getName();
    		int dot = fileName.lastIndexOf('.');
    		// For resource "MAP1", a file "MAP1.bms" is taken at once. "XMAP1A.bms" is kept only
    		// as a fallback while no exact match has been seen, and the comparison is
    		// case-sensitive on the trimmed name.
    		if ((dot > 0 ? fileName.substring(0, dot) : fileName).equals(resourceName)) {
    			fullFileName = f.getAbsolutePath();
    			break;
    		}
    		if (fullFileName == null && fileName.contains(resourceName)) {
    			fullFileName = f.getAbsolutePath();
    		}
    	}
    	
    	if (fullFileName != null) {
    		try {
				// The file is parsed and its bundle information is built with the basic producer;
				// the set and form information is then read from it by name.
				BMSFile bmsFile = new BMSFile(fullFileName);
				FormSetBundleInfoProducer infoProducer   = new BasicFormSetBundleInfoProducer();
				FormSetBundleInfo formSetBundleInfo = bmsFile.getFormSetBundleInfo(infoProducer);
	            DisplayMapSetObject mapSetObject = null;
	            DisplayMapObject mapObject = null;

	            // Only the first map set and its first map are used, and any further sets or maps
	            // in the file are ignored.
	            Iterator<?> iterator = bmsFile.getBMSMapSets();
	            if (iterator.hasNext()) {
	                 BMSMapSet mapSet = (BMSMapSet)iterator.next();
	                 String mapSetName = mapSet.getName();
	                 com.welbenex.etp.presentation.api.model.FormSetInfo formSetInfo = bmsFile.getFormSetInfo(formSetBundleInfo, mapSetName);

	                 Iterator<?> mapsIterator = mapSet.getBMSMaps();
	                 if (mapsIterator.hasNext()) {
	                     BMSMap map = (BMSMap)mapsIterator.next();
	                     String mapName = map.getName().trim();
	                     FormInfo formInfo = bmsFile.getFormInfo(formSetBundleInfo, formSetInfo, mapName);
	                     
	                     mapSetObject = DisplayMapSetObject.createDisplayMapSetObject(formSetBundleInfo, formSetInfo);
	                     mapObject = DisplayMapObject.createDisplayMapObject(mapSetObject, formInfo);
	                 }
	            }
	            // Populate Map and all of its fields with values from BMS.
	            // begin BMS-MAPTABHDR
	            DisplayFieldObject[] displayFieldObjectArray = mapObject.getFields();
	            // The table is a 102-byte header (64+8+2+28) followed by one 42-byte entry per
	            // named field, and unnamed fields get no entry. With 3 named fields, for example,
	            // the table is 102+3*42 = 228 bytes.
	            int numOfFields = displayFieldObjectArray.length;
	            int numOfNamedFields = 0;

	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            // The header is written as zeros here, and the count and size values are patched
	            // into it once the entries are known.
	            baos.write(new byte[64]); // display-mapname
	            baos.write(new byte[8]); // pad
	            baos.write(new byte[2]); // display-mapfldcnt
	            baos.write(new byte[28]); // FILLER
	            // begin BMS-MAPTABENTRY
	            String filler = "                                ";
	            for (DisplayFieldObject displayFieldObject : displayFieldObjectArray) {
	            	// Handle named fields. Created by a DFHMDF in the original bms source.
	                String fldName = displayFieldObject.getName();
	                // Only fields with a name are counted and written, so numOfNamedFields can be
	                // smaller than numOfFields.
	                if (fldName != null) {
	                    numOfNamedFields++;

	                    // field name
	                    int fldNameLen = fldName.trim().length();
	                    int fldOccurs = displayFieldObject.getOccurs();	                    
	                    int fldColumn = displayFieldObject.getColumn();
	                    int fldLine = displayFieldObject.getLine();
	                    int fldDataLen = displayFieldObject.getLength();
	                    displayFieldObject.getJustify();
	                    
	                    byte[] fldNameByteArray = fldName.trim().getBytes();
	                    // The name takes a fixed 32 bytes, padded with Variable.SPACE_BYTE. Bytes
	                    // past 32 are dropped, while the length field still holds the full trimmed
	                    // length.
	                    byte[] fldNameBytes = new byte[32];
	                    for (int i = 0; i < 32; i++) {
	                    	if (i < fldNameByteArray.length) {
	                    		fldNameBytes[i] = fldNameByteArray[i];
	                    	} else {
	                    		fldNameBytes[i] = Variable.SPACE_BYTE;
	                    	}
	                    }
	                    // compute some lengths and position --> 42 bytes
	                    baos.write(fldNameBytes);
	                    // Each number is written as two bytes, high byte first, keeping only the
	                    // low 16 bits. For example, a name length of 6 becomes 0x00,0x06.
	                    baos.write(new byte[]{ (byte) (fldNameLen >>> 8), (byte) fldNameLen});  // display-maptabnmlen, 2 bytes
	                    baos.write(new byte[]{ (byte) (fldOccurs >>> 8), (byte) fldOccurs});  // display-maptaboccurrence, 2 bytes
	                    int fldOffset = (fldLine-1)*80 + fldColumn;
	                    baos.write(new byte[]{(byte) (fldOffset >>> 8), (byte) fldOffset}); // display-maptaboffset, 2 bytes
	                    baos.write(new byte[]{(byte) (fldDataLen >>> 8), (byte) fldDataLen}); // display-maptabidat, 2 bytes
	                    baos.write(new byte[2]); // FILLER
	                }
	            }
	            // end BMS-MAPTABENTRY
	            // end BMS-MAPTABHDR
	            byte[] ba = baos.toByteArray();
	            // revise a few statistics
	            ba[72] = (byte) (numOfNamedFields >>> 8); //display-mapfldcnt
	            // Together with the line above, this writes the named-field count high byte first
	            // into bytes 72-73, the 2-byte slot after the 64+8 leading bytes. For example, 300
	            // fields become 0x01,0x2C.
	            ba[73] = (byte) numOfNamedFields;
	            // The map attribute count goes into bytes 76-77, which lie in the 28-byte block
	            // spanning bytes 74-101.
	            int numMapAttrs = mapObject.getMapattsCnt();
	            ba[76] = (byte) (numMapAttrs >>> 8); // map attribute count
	            ba[77] = (byte) numMapAttrs;
	            // Mapsize (also known as map offset) will be a constant of 52,  end of map table. (50 offset)
	            int mapOffsetConstant = 52;
	            // The constant 52 is written into bytes 50-51, which lie within the first 64-byte
	            // block of the header.
	            ba[50] = (byte) (mapOffsetConstant >>> 8); //display-maptabmapsize
	            ba[51] = (byte) mapOffsetConstant;
	            // Copy the Map to shared memory where it can be referenced by the program map pointer.
	            ptr.setPointerToSharedBytes(ba);
				env.getVirtualStoragePtrList().add(ptr);

	        	return true;
	        	
			} catch (IOException | TransformerConfigurationException | ParserConfigurationException e) {
				// Read and parse failures are only printed, and control falls through to return
				// false, which the caller turns into PGMIDERR 1.
				e.printStackTrace();
			}
    	}
    	return false;
	}

	/**
     * RELEASE PROGRAM(data-area)
     */
    @Override
    public void release(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(PGM + ".release()");
        }
        // Only a tagged, non-null PROGRAM has any effect; its trimmed name is removed from the
        // shared program manager.
        int index = tags.indexOf("PROGRAM");
        if (index >= 0) {
            String programName = ParameterParser.toString(params[index]);

            if (programName != null) {
                programName = programName.trim();

                programManager.remove(programName);
            }
        }
    }

    /**
     * RETURN [TRANSID(data-value)] [COMMAREA(data-value)] [LENGTH(data-value)] [INPUTMSG(data-value)] [INPUTMSGLEN(data-value)] [CHANNEL(data-value)]
     * [IMMEDIATE]
     */
    @Override
    public void returnControl(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(PGM + ".returnControl()");
        }
        // The facility is read once and used by every branch below; it may be null.
        BridgeFacility facility = env.getPrincipalFacility();

        // IMMEDIATE, COMMAREA and CHANNEL are read only when TRANSID is tagged.
        int index = tags.indexOf("TRANSID");
        if (index >= 0) {
            int programLevel = env.getProgramLevel();
            boolean immediate = tags.contains("IMMEDIATE");
            // IMMEDIATE is refused below the top level. For example, at program level 2 it fails
            // with INVREQ 2, while at level 1 it is accepted.
            if (immediate && programLevel > 1) {
                throw new TransactionException("Cannot RETURN IMMEDIATE at program level " + programLevel, TransactionException.INVREQ, 2);
            }

            String transactionId = ParameterParser.toString(params[index]);

            // The facility receives the id even when it is null, but the environment's transaction
            // id changes only for a non-null value.
            facility.setNextTransactionId(transactionId, immediate);

            if (transactionId != null) {
            	env.setTransactionId(transactionId);
            }

            index = tags.indexOf("COMMAREA");
            if (index >= 0) {
                // COMMAREA and CHANNEL are also allowed only at program level 1 or below.
                if (programLevel > 1) {
                    throw new TransactionException("Cannot RETURN COMMAREA at program level " + programLevel, TransactionException.INVREQ, 2);
                }
                byte[] commarea = ParameterParser.toByteArray(params[index]);
                // A null area becomes LENGERR 26 rather than being treated as an empty area.
                if (commarea == null) {
                    throw new TransactionException("COMMAREA must have non-zero address.", TransactionException.LENGERR, 26);
                }

                index = tags.indexOf("LENGTH");
                if (index >= 0) {
                    int length = ParameterParser.toInt(params[index]);
                    if (length < 0 || length > 32767) {
                        throw new TransactionException("COMMAREA length not in bounds [0,32767].", TransactionException.LENGERR, 11);
                    }

                    // LENGTH pads with zeros or cuts the area: 4 bytes with LENGTH 6 become 6
                    // bytes ending in two zeros, and with LENGTH 2 only the first 2 bytes are
                    // kept.
                    if (length != commarea.length) {
                        byte[] result = new byte[length];

                        if (length > commarea.length) {
                            System.arraycopy(commarea, 0, result, 0, commarea.length);
                        } else if (length < commarea.length) {
                            System.arraycopy(commarea, 0, result, 0, length);
                        }

                        commarea = result;
                    }
                }

                facility.setNextCommArea(new CommArea(commarea));
            }

            index = tags.indexOf("CHANNEL");
            if (index >= 0) {
                if (programLevel > 1) {
                    throw new TransactionException("Cannot RETURN CHANNEL at program level " + programLevel, TransactionException.INVREQ, 2);
                }
                String channelName = ParameterParser.toString(params[index]);

                // The named channel is fetched from the environment and recorded as the next
                // channel on the facility.
                facility.setNextCommChannel(env.getChannel(channelName, true));
            }
        }

        // INPUTMSG is handled whether or not TRANSID was given, and a null message is skipped.
        index = tags.indexOf("INPUTMSG");
        if (index >= 0) {
            byte[] inputMessage = ParameterParser.toByteArray(params[index]);

            if (inputMessage != null) {
                index = tags.indexOf("INPUTMSGLEN");
                int length = -1;

                if (index >= 0) {
                    length = ParameterParser.toInt(params[index]);
                    // INPUTMSGLEN must lie in 0..32767; a length that differs from the message
                    // size pads the message with zeros or cuts it, as for COMMAREA.
                    if (length < 0 || length > 32767) {
                        throw new TransactionException("INPUTMSG length not in bounds [0,32767].", TransactionException.LENGERR, 11);
                    }

                    if (inputMessage.length != length) {
                        byte[] copy = new byte[length];

                        if (length > inputMessage.length) {
                            System.arraycopy(inputMessage, 0, copy, 0, inputMessage.length);
                        } else {
                            System.arraycopy(inputMessage, 0, copy, 0, length);
                        }
                        inputMessage = copy;
                    }
                }

                BridgeCommandResult result = new BridgeCommandResult(inputMessage);

                // The facility is checked only after the message is prepared. Without one,
                // INPUTMSG fails with INVREQ 8.
                if (facility == null) {
                    throw new TransactionException("Cannot RETURN INPUTMSG with no facility.", TransactionException.INVREQ, 8);
                }

                facility.setReceiveResult(result);
            }
        }

        if (facility != null) {
            // ENDACTIVITY is checked last, after the next transaction, area, channel and input
            // message have been recorded.
            boolean endActivity = tags.contains("ENDACTIVITY");
            if (endActivity) {
                facility.endActivity();
            }
        }
    }

    /**
     * XCTL PROGRAM|TRANSID(data-value) [COMMAREA(data-value)] [LENGTH (data-value)] [INPUTMSG(data-value)]
     * [INPUTMSGLEN(data-value)]
     */
    @Override
    public void xctl(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(PGM + ".xctl()");
        }
        String programName = null;
        byte[] commarea = null;
        byte[] inputMessage = null;

        com.welbenex.etp.transaction.link.Program xctl = null;
        // PROGRAM takes precedence over TRANSID. With neither, the command fails with PGMIDERR 1,
        // and a TRANSID value is looked up as a transaction while being held in programName.
        int index = tags.indexOf("PROGRAM");
        if (index >= 0) {
            programName = ParameterParser.toString(params[index]);
            xctl = programManager.getProgram(null, programName, env);
        } else {
            index = tags.indexOf("TRANSID");
            if (index < 0) {
                throw new TransactionException("Neither PROGRAM nor TRANSID specified for XCTL.", TransactionException.PGMIDERR, 1);
            }
            programName = ParameterParser.toString(params[index]);

            xctl = programManager.getTransaction(programName, env);
        }

        // A failed lookup raises PGMIDERR 1 with no message text.
        if (xctl == null) {
            throw new TransactionException(TransactionException.PGMIDERR, 1);
        }

        BridgeFacility facility = env.getPrincipalFacility();
        if (facility != null) {
            // XCTL does not run the target here; it only records it on the facility, and with no
            // facility nothing is recorded.
            facility.setXCTLProgram(xctl);
        }
        // Clear the attention identifier before control passes to the next program.
        if (facility instanceof DefaultTerminalBridgeFacility) {
            ((DefaultTerminalBridgeFacility) facility).setAID('\0');
            ((DefaultTerminalBridgeFacility) facility).getController().getCurrentActivePartition().setPreviousAID('\0');
        }

        index = tags.indexOf("SYSID");
        if (index >= 0) {
            // SYSID is refused with INVREQ 1.
            throw new TransactionException("SYSID not allowed on XCTL.", TransactionException.INVREQ, 1);
        }

        // Area and input message are prepared only when a facility exists to hold them.
        if (facility != null) {
            index = tags.indexOf("COMMAREA");
            if (index >= 0) {
                commarea = ParameterParser.toByteArray(params[index]);

                index = tags.indexOf("LENGTH");
                if (index >= 0) {
                    int length = ParameterParser.toInt(params[index]);
                    if (length < 0 || length > 32767) {
                        throw new TransactionException("COMMAREA length not in bounds [0,32767].", TransactionException.LENGERR, 11);
                    }

                    // LENGTH resizes the area as in RETURN. For example, 10 bytes with LENGTH 4
                    // keep the first 4, and with LENGTH 12 gain two zero bytes.
                    if (length > commarea.length) {
                        byte[] result = new byte[length];
                        System.arraycopy(commarea, 0, result, 0, commarea.length);
                        commarea = result;
                    } else if (length < commarea.length) {
                        byte[] result = new byte[length];
                        System.arraycopy(commarea, 0, result, 0, length);
                        commarea = result;
                    }
                }

                facility.setNextCommArea(new CommArea(commarea));
            }else{
            	// Without COMMAREA, the next area is set to null, so the target gets no area from
            	// this XCTL.
            	facility.setNextCommArea(null);
            }

            int length = -1;
            index = tags.indexOf("INPUTMSG");
            if (index >= 0) {
                inputMessage = ParameterParser.toByteArray(params[index]);

                if (inputMessage != null) {
                    index = tags.indexOf("INPUTMSGLEN");
                    if (index >= 0) {
                        length = ParameterParser.toInt(params[index]);
                        if (length < 0 || length > 32767) {
                            throw new TransactionException("INPUTMSG length not in bounds [0,32767].", TransactionException.LENGERR, 11);
                        }

                        // The input message is padded or cut to INPUTMSGLEN as in LINK, then
                        // stored as the facility's receive result.
                        if (inputMessage.length != length && length >= 0) {
                            byte[] copy = new byte[length];

                            if (length > inputMessage.length) {
                                System.arraycopy(inputMessage, 0, copy, 0, inputMessage.length);
                            } else {
                                System.arraycopy(inputMessage, 0, copy, 0, length);
                            }
                            inputMessage = copy;
                        }
                    }

                    BridgeCommandResult result = new BridgeCommandResult(inputMessage);
                    facility.setReceiveResult(result);
                }
            }
        }
    }

    /**
     * Prepare phase of 2 Phase Commit protocol (if needed).
     * 
     * @throws TransactionException
     *             Contains CICS codes.
     */
    @Override
    public void prepare() throws TransactionException {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(PGM + ".prepare()");
        }
        // Forwards to the shared program manager; a TransactionException it throws reaches the
        // caller unchanged.
        programManager.prepare();
    }

    /**
     * Tells the program manager to abort.
     *
     * @throws TransactionException
     */
    @Override
    public void abort() throws TransactionException {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(PGM + ".abort()");
        }
        // Forwards to the shared program manager; a TransactionException it throws reaches the
        // caller unchanged.
        programManager.abort();
    }

    /**
     * Tells the program manager to commit.
     *
     * @throws TransactionException
     */
    @Override
    public void commit() throws TransactionException {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(PGM + ".commit()");
        }
        // Forwards to the shared program manager; a TransactionException it throws reaches the
        // caller unchanged.
        programManager.commit();
    }

    /**
     * Tells the program manager to roll back.
     *
     * @throws TransactionException
     */
    @Override
    public void rollback() throws TransactionException {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(PGM + ".rollback()");
        }
        // Forwards to the shared program manager; a TransactionException it throws reaches the
        // caller unchanged.
        programManager.rollback();
    }

    /**
     * Tells the program manager that the task has ended.
     */
    @Override
    public void end() {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(PGM + ".end()");
        }
        // Forwards the end of the task to the shared program manager.
        programManager.end();
    }

    /**
     * Tells the program manager that the task has abended.
     */
    @Override
    public void abend() {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(PGM + ".abend()");
        }
        // Forwards the abnormal end of the task to the shared program manager.
        programManager.abend();
    }

    /**
     * Writes the base service dump first, then a "Program Manager:" heading and the program
     * manager's own dump to the environment.
     */
    @Override
    public void dump(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(PGM + ".dump()");
        }
        super.dump(env, tags, params);

        // The module name is the runtime class name, so a subclass shows its own name in the dump.
        String module = getClass().getName();

        env.dump(module, "Program Manager:");
        programManager.dump(env);
    }
}
