/*
 * Implements distributed-processing and terminal-control commands by reading named options from a
 * tag list and a parallel parameter array. It passes them to the transaction's principal bridge
 * facility, or to one of that facility's conversations, and writes results back into the caller's
 * variables. Every method first fetches the principal facility from the environment and raises
 * INVREQ when there is none. Methods that act on a single conversation then look it up through
 * getConversation and raise NOTALLOC when none comes back. Options are found with tags.indexOf,
 * whose result addresses params, and a negative index means the option was not coded; outputs go
 * back through IDatatype setters, except SET targets, whose params slot is replaced by the
 * returned byte array.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeAttachHeaderControlBlock;
import com.welbenex.etp.transaction.bridge.BridgeCommand;
import com.welbenex.etp.transaction.bridge.BridgeCommandResult;
import com.welbenex.etp.transaction.bridge.BridgeConversationCommand;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.BridgeProcessData;
import com.welbenex.etp.transaction.bridge.BridgeReceiveTerminalControlCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendTerminalControlCommand;
import com.welbenex.etp.transaction.bridge.ConversationBridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Declares no instance fields of its own, so every command method works only from its three
 * arguments and the objects reachable from them.
 */
public class DistributedProcessing extends DefaultTransactionService implements com.welbenex.etp.transaction.api.DistributedProcessing {

    /**
     * The values 1, 2 and 4 are distinct powers of two, so each occupies its own bit and any mix
     * of them can be built with OR and tested with AND without overlap.
     */
    protected static final int BUILD_FLAG_DATASTR = 1;

    protected static final int BUILD_FLAG_IUTYPE = 2;

    protected static final int BUILD_FLAG_RECFM = 4;

    /**
     * Allocates a conversation on the principal facility. At most one target source is used, by
     * precedence: PARTNER, otherwise SYSID with an optional PROFILE, otherwise SESSION. The unused
     * sources stay null in the facility call. For example, with both PARTNER and SYSID coded only
     * partner is set, and SYSID and PROFILE are ignored. The facility's result supplies the value
     * written to STATE and the conversation id written to EIBRSRCE.
     */
    @Override
	public void allocate(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        // With no principal facility there is nothing to call, so the command fails with INVREQ
        // before any option is read; every method below starts with this same guard.
        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String partner = null;
        String sysid = null;
        String profile = null;
        String session = null;

        int index = tags.indexOf("PARTNER");
        if (index >= 0) {
            partner = ParameterParser.toString(params[index]);
        } else {
            index = tags.indexOf("SYSID");
            if (index >= 0) {
                sysid = ParameterParser.toString(params[index]);

                // Resolve sysid through the environment.

                sysid = env.getSysId(sysid);

                // By this point the SYSID text has been replaced by what env.getSysId resolves it
                // to. PROFILE is read only on this SYSID branch, so a PROFILE coded together with
                // PARTNER or SESSION has no effect.
                index = tags.indexOf("PROFILE");
                if (index >= 0) {
                    profile = ParameterParser.toString(params[index]);
                }
            } else {
                // SESSION is consulted only when neither PARTNER nor SYSID is present, so it is
                // the last of the three target sources.
                index = tags.indexOf("SESSION");
                if (index >= 0) {
                    session = ParameterParser.toString(params[index]);
                }
            }
        }

        // NOQUEUE is a bare flag with no parameter; its presence alone becomes the boolean passed
        // to facility.allocate together with the single chosen target.
        boolean noqueue = tags.contains("NOQUEUE");

        // Allocate conversation

        BridgeCommandResult result = facility.allocate(partner, sysid, profile, session, noqueue);

        // Return result.

        index = tags.indexOf("STATE");
        // Both outputs are optional and are written only after allocate has returned, so an
        // exception thrown by the facility leaves the caller's STATE and EIBRSRCE variables
        // unchanged.
        if (index >= 0) {
            ((IDatatype) params[index]).fromInt(result.getState());
        }

        index = tags.indexOf("EIBRSRCE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromText(result.getConversationId());
        }
	}

    /**
     * Collects attach-header fields into a BridgeAttachHeaderControlBlock and hands it to the
     * facility with ATTACHID. Each field is independent and optional. Absent text options stay
     * null and absent IUTYPE, DATASTR and RECFM stay null arrays, so the control block receives
     * null for anything not coded. The three byte options are taken as converted without any
     * length adjustment, unlike FROM in send.
     */
    @Override
	public void buildAttach(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String attachid = null;
        String process = null;
        String queue = null;
        String resource = null;
        String rprocess = null;
        String rresource = null;
        byte[] datastr = null;
        byte[] iutype = null;
        byte[] recfm = null;

        int index = tags.indexOf("ATTACHID");
        if (index >= 0) {
            attachid = ParameterParser.toString(params[index]);
        }

        index = tags.indexOf("PROCESS");
        if (index >= 0) {
            process = ParameterParser.toString(params[index]);
        }

        index = tags.indexOf("RESOURCE");
        if (index >= 0) {
            resource = ParameterParser.toString(params[index]);
        }

        index = tags.indexOf("RPROCESS");
        if (index >= 0) {
            rprocess = ParameterParser.toString(params[index]);
        }

        index = tags.indexOf("RRESOURCE");
        if (index >= 0) {
            rresource = ParameterParser.toString(params[index]);
        }

        index = tags.indexOf("QUEUE");
        if (index >= 0) {
            queue = ParameterParser.toString(params[index]);
        }

        index = tags.indexOf("IUTYPE");
        if (index >= 0) {
            iutype = ParameterParser.toByteArray(params[index]);
        }

        index = tags.indexOf("DATASTR");
        if (index >= 0) {
            datastr = ParameterParser.toByteArray(params[index]);
        }

        index = tags.indexOf("RECFM");
        if (index >= 0) {
            recfm = ParameterParser.toByteArray(params[index]);
        }

        // ATTACHID is not part of the block; it travels as a separate argument to buildAttach, and
        // the constructor arguments follow the same order in which the options were read.
        BridgeAttachHeaderControlBlock controlBlock = new BridgeAttachHeaderControlBlock(process, resource, rprocess, rresource, queue, iutype, datastr, recfm);

        // Build attach.

        facility.buildAttach(attachid, controlBlock);
	}

    /**
     * Connects a process on an existing conversation. The conversation is named by CONVID, or by
     * SESSION when CONVID is absent, and either value is passed as the id with a null session
     * argument. The process is identified by PARTNER, or, when PARTNER is absent, by PROCNAME cut
     * to PROCLENGTH. PIPLIST is sized exactly to PIPLENGTH, SYNCLEVEL defaults to 0 when not
     * coded, and the state returned by the conversation goes to STATE.
     */
    @Override
	public void connectProcess(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        int index = 0;

        String convid = null;
        String partner = null;
        String procname = null;
        byte[] piplist = null;
        int synclevel = 0;

        index = tags.indexOf("CONVID");
        if (index >= 0) {
            convid = ParameterParser.toString(params[index]);
        } else {
            index = tags.indexOf("SESSION");
            if (index >= 0) {
                convid = ParameterParser.toString(params[index]);
            }
        }

        index = tags.indexOf("SYNCLEVEL");
        if (index >= 0) {
            synclevel = ParameterParser.toInt(params[index]);
        }

        index = tags.indexOf("PARTNER");
        if (index >= 0) {
            partner = ParameterParser.toString(params[index]);
        } else {
            index = tags.indexOf("PROCNAME");
            if (index >= 0) {
                procname = ParameterParser.toString(params[index]);
            }
            // PROCLENGTH only shortens the name. With PROCNAME "ABCDEF" and PROCLENGTH 3 the name
            // becomes "ABC", while PROCLENGTH 6, 10 or -1 leaves it whole. PROCLENGTH has no
            // effect when PROCNAME is absent or converts to null.
            if (procname != null) {
                int l = 0;
                index = tags.indexOf("PROCLENGTH");
                if (index >= 0) {
                    l = ParameterParser.toInt(params[index]);
                    if (l >= 0 && l < procname.length()) {
                        procname = procname.substring(0, l);
                    }
                }
            }
        }

        index = tags.indexOf("PIPLIST");
        if (index >= 0) {
            piplist = ParameterParser.toByteArray(params[index]);
            // A null conversion result skips resizing entirely, so PIPLENGTH is ignored and the
            // process data carries a null list.
            if (piplist != null) {
                // PIPLENGTH sets the exact list size in both directions. A 10-byte list with
                // PIPLENGTH 4 keeps its first 4 bytes; with PIPLENGTH 12 it is copied into a
                // 12-byte array whose last 2 bytes are zero. Equal lengths keep the original array
                // object.
                index = tags.indexOf("PIPLENGTH");
                if (index >= 0) {
                    int length = ParameterParser.toInt(params[index]);
                    if (length < piplist.length) {
                        byte[] result = new byte[length];
                        System.arraycopy(piplist, 0, result, 0, length);
                        piplist = result;
                    } else if (length > piplist.length) {
                        byte[] result = new byte[length];
                        System.arraycopy(piplist, 0, result, 0, piplist.length);
                        piplist = result;
                    }
                }
            }
        }

        // Establish BridgeProcessData

        BridgeProcessData processData = new BridgeProcessData(procname, partner, piplist, synclevel);

        // Execute command

        ConversationBridgeFacility conversation = facility.getConversation(convid, null);

        // When getConversation finds nothing for the id, the command ends with NOTALLOC before
        // connectProcess is called, and STATE is not written.
        if (conversation == null) {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        int state = conversation.connectProcess(processData);

        index = tags.indexOf("STATE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromInt(state);
        }
	}

    /**
     * Sends data and receives the reply in one bridge command. A converse command object comes
     * from the facility and is filled option by option, then handed to facility.converse. The
     * result supplies STATE, EIBAID, EIBCPOSN and the received data. Received data lands in INTO
     * or SET, its length goes to TOLENGTH and/or TOFLENGTH, and LENGERR is raised afterwards when
     * the bridge reports truncation and NOTRUNCATE was not coded.
     */
    @Override
	public void converse(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        // Establish structure

        BridgeConversationCommand converseCommand = (BridgeConversationCommand) facility.createBridgeCommand(BridgeCommand.TYPE_CONVERSE);

        // Flag options are always set, to false when absent, whatever the freshly created command
        // object held before this call.
        converseCommand.setASIS(tags.contains("ASIS"));

        int index = tags.indexOf("ATTACHID");
        if (index >= 0) {
            converseCommand.setAttachId(ParameterParser.toString(params[index]));
        }

        index = tags.indexOf("CONVID");
        if (index >= 0) {
            converseCommand.setConversationId(ParameterParser.toString(params[index]));
        }

        index = tags.indexOf("CTLCHAR");
        if (index >= 0) {
            converseCommand.setControlCharacter(ParameterParser.toChar(params[index]));
        }

        converseCommand.setDefiniteResponse(tags.contains("DEFRESP"));

        index = tags.indexOf("DEST");
        if (index >= 0) {
            converseCommand.setDestination(ParameterParser.toString(params[index]));
        }

        // DEFAULT and ALTERNATE matter only together with ERASE, and DEFAULT wins when both are
        // coded. Without ERASE no erase setter is called at all.
        if (tags.contains("ERASE")) {
            if (tags.contains("DEFAULT")) {
                converseCommand.setErase(BridgeCommand.ERASE_DEFAULT);
            } else if (tags.contains("ALTERNATE")) {
                converseCommand.setErase(BridgeCommand.ERASE_ALTERNATE);
            } else {
                converseCommand.setErase(BridgeCommand.ERASE);
            }
        }

        converseCommand.setFMH(tags.contains("FMH"));

        // The send length comes from LENGTH, or from FLENGTH when LENGTH is absent. The value -1
        // marks that neither was coded, and LENGTH wins when both are.
        index = tags.indexOf("FROM");
        if (index >= 0) {

            int fromIndex = index;
            int length = -1;
            index = tags.indexOf("LENGTH");
            if (index < 0) {
                index = tags.indexOf("FLENGTH");
            }
            if (index >= 0) {
                length = ParameterParser.toInt(params[index]);
            }

            byte[] from = ParameterParser.toByteArray(params[fromIndex]);
            // Length resolution: with no data and no length the payload is an empty array of
            // length 0. With no data but LENGTH 5 it is 5 zero bytes. With data and no length, the
            // data's own size becomes the length.
            if (from == null) {
                if (length < 0) {
                    length = 0;
                }
                from = new byte[length];
            } else if (length < 0) {
                length = from.length;
            }

            // Adjust length of data.

            if (from.length < length) {
                // The payload is forced to exactly length bytes. For example, 10 bytes of FROM
                // with LENGTH 4 send only the first 4, and with LENGTH 12 they are padded with 2
                // trailing zero bytes.
                byte[] result = new byte[length];
                System.arraycopy(from, 0, result, 0, from.length);
                from = result;
            } else if (from.length > length) {
                byte[] result = new byte[length];
                System.arraycopy(from, 0, result, 0, length);
                from = result;
            }

            // The length and flength fields on the command both receive the same resolved value,
            // whichever option supplied it.
            converseCommand.setFrom(from);
            converseCommand.setFLength(length);
            converseCommand.setLength(length);
        }

        // "INTO" and "SET" both specify data to receive, used later.

        int intoIndex = tags.indexOf("INTO");
        // Only the positions are captured here; they are used after the bridge returns. When both
        // are coded, INTO takes priority and SET is left untouched.
        int setIndex = tags.indexOf("SET");

        index = tags.indexOf("LDC");
        if (index >= 0) {
            converseCommand.setLogicalDeviceCode(ParameterParser.toString(params[index]));
        }

        converseCommand.setLeaveKeyboardLocked(tags.contains("LEAVEKB"));

        index = tags.indexOf("LINEADDR");
        if (index >= 0) {
            converseCommand.setLineAddress(ParameterParser.toInt(params[index]));
        }

        // A value of -1 means no maximum has been given yet. Any negative value coded by the
        // caller is treated the same way and falls through to the fallbacks below.
        int maxLength = -1;

        // Determine maximum length.

        index = tags.indexOf("MAXLENGTH");
        if (index >= 0) {
            maxLength = ParameterParser.toInt(params[index]);
        }

        // MAXFLENGTH is read after MAXLENGTH, so when both are coded MAXFLENGTH's value wins.
        index = tags.indexOf("MAXFLENGTH");
        if (index >= 0) {
            maxLength = ParameterParser.toInt(params[index]);
        }

        // If no maximum is provided, use the TO length.

        int lengthIndex = tags.indexOf("TOLENGTH");
        int fLengthIndex = tags.indexOf("TOFLENGTH");

        // TOLENGTH and TOFLENGTH are in/out. Their incoming values supply the maximum when no
        // MAXLENGTH or MAXFLENGTH gave one, and they are overwritten with the received length
        // later. TOFLENGTH overrides TOLENGTH, and a value that is still negative becomes 0. For
        // example, no maximum option with TOLENGTH 80 gives a maximum of 80.
        if (maxLength < 0) {
            if (lengthIndex >= 0) {
                maxLength = ParameterParser.toInt(params[lengthIndex]);
            }

            if (fLengthIndex >= 0) {
                maxLength = ParameterParser.toInt(params[fLengthIndex]);
            }

            // Still no maximum length, use zero.

            if (maxLength < 0) {
                maxLength = 0;
            }
        }

        boolean noTruncate = tags.contains("NOTRUNCATE");

        converseCommand.setMaxLength(maxLength);
        converseCommand.setNoTruncate(noTruncate);

        converseCommand.setPseudoBinary(tags.contains("PSEUDOBIN"));

        index = tags.indexOf("SESSION");
        if (index >= 0) {
            converseCommand.setSession(ParameterParser.toString(params[index]));
        }

        // STATE is located before the bridge call but written only after facility.converse returns
        // a result.
        int stateIndex = tags.indexOf("STATE");

        converseCommand.setStructuredFields(tags.contains("STRFIELD"));

        // Now pass the command to the bridge.

        BridgeCommandResult result = facility.converse(converseCommand);

        // Output order matters. STATE, EIBAID and EIBCPOSN are written before the received data,
        // and all of them before any LENGERR, so the caller sees them even when the command fails
        // for truncation.
        if (stateIndex >= 0) {
            ((IDatatype) params[stateIndex]).fromInt(result.getState());
        }

        index = tags.indexOf("EIBAID");
        if (index >= 0) {
            ((IDatatype) params[index]).fromChar(result.getAID());
        }

        index = tags.indexOf("EIBCPOSN");
        if (index >= 0) {
            ((IDatatype) params[index]).fromInt(result.getCursorPosition());
        }

        // Size up the returned data

        if (intoIndex >= 0 || setIndex >= 0) {
            // A null data result is treated as zero bytes, so INTO gets an empty value and both
            // length targets get 0.
            byte[] data = result.getData();
            if (data == null) {
                data = new byte[0];
            }

            int len = data.length;

            // TOLENGTH receives the received length narrowed to a short by the cast, which keeps
            // only the low 16 bits, while TOFLENGTH receives the full int.
            if (lengthIndex >= 0) {
                ((IDatatype) params[lengthIndex]).fromShort((short) len);
            }

            if (fLengthIndex >= 0) {
                ((IDatatype) params[fLengthIndex]).fromInt(len);
            }

            // INTO copies the data into the caller's variable through fromByteArray. SET instead
            // replaces the params slot with the array itself, so the caller reads it back from
            // params.
            if (intoIndex >= 0) {
                ((IDatatype) params[intoIndex]).fromByteArray(data);
            } else if (setIndex >= 0) {
                params[setIndex] = data;
            }

            // Truncation is reported only after every output has been delivered, NOTRUNCATE
            // suppresses it completely, and it is checked only when INTO or SET was coded.
            if (result.isTruncated() && !noTruncate) {
                throw new TransactionException(TransactionException.LENGERR);
            }
        }
	}

    /**
     * Reads an attach header back from the facility and copies each requested field to its target.
     * The header is located by ATTACHID, else CONVID, else SESSION; only the first one present is
     * passed and the other two stay null. Text fields go out through fromText, and IUTYPE, DATASTR
     * and RECFM through fromByteArray. Each is written only if its option is coded.
     */
    @Override
	public void extractAttach(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String attachid = null;
        String convid = null;
        String session = null;

        int index = tags.indexOf("ATTACHID");
        if (index < 0) {
            index = tags.indexOf("CONVID");
            if (index < 0) {
                index = tags.indexOf("SESSION");
                if (index >= 0) {
                    session = ParameterParser.toString(params[index]);
                }
            } else {
                convid = ParameterParser.toString(params[index]);
            }
        } else {
            attachid = ParameterParser.toString(params[index]);
        }

        // The lookup happens once, and every output below reads from this single header object.
        BridgeAttachHeaderControlBlock header = facility.extractAttach(attachid, convid, session);

        // Return attach

        index = tags.indexOf("PROCESS");
        if (index >= 0) {
            ((IDatatype) params[index]).fromText(header.getProcess());
        }

        index = tags.indexOf("RESOURCE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromText(header.getResource());
        }

        index = tags.indexOf("RPROCESS");
        if (index >= 0) {
            ((IDatatype) params[index]).fromText(header.getRProcess());
        }

        index = tags.indexOf("RRESOURCE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromText(header.getRResource());
        }

        index = tags.indexOf("QUEUE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromText(header.getQueue());
        }

        index = tags.indexOf("IUTYPE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromByteArray(header.getIUType());
        }

        index = tags.indexOf("DATASTR");
        if (index >= 0) {
            ((IDatatype) params[index]).fromByteArray(header.getDataStr());
        }

        index = tags.indexOf("RECFM");
        if (index >= 0) {
            ((IDatatype) params[index]).fromByteArray(header.getRecFM());
        }
	}

    /**
     * Looks up the conversation by CONVID, or by SESSION when CONVID is absent, and returns the
     * value from extractAttributes in STATE. Unlike connectProcess, SESSION goes into the session
     * argument of getConversation rather than being used as the id.
     */
    @Override
	public void extractAttributes(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String convid = null;
        String session = null;

        int index = tags.indexOf("CONVID");
        if (index >= 0) {
            convid = ParameterParser.toString(params[index]);
        } else {
            index = tags.indexOf("SESSION");
            if (index >= 0) {
                session = ParameterParser.toString(params[index]);
            }
        }

        ConversationBridgeFacility conversation = facility.getConversation(convid, session);

        if (conversation == null) {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        int state = conversation.extractAttributes();

        index = tags.indexOf("STATE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromInt(state);
        }
	}

    /**
     * Returns the logon message held by the principal facility itself. No conversation lookup is
     * done: the principal facility must itself be a ConversationBridgeFacility, otherwise NOTALLOC
     * is raised. The message, or an empty array when it is null, goes to INTO or SET, and its
     * length goes to LENGTH as an int.
     */
    @Override
	public void extractLogonMsg(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        ConversationBridgeFacility conversation = null;

        if (facility instanceof ConversationBridgeFacility) {
            conversation = (ConversationBridgeFacility) facility;
        } else {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        int intoIndex = -1;
        int setIndex = -1;

        // SET is consulted only when INTO is absent, so coding both fills INTO alone.
        intoIndex = tags.indexOf("INTO");
        if (intoIndex < 0) {
            setIndex = tags.indexOf("SET");
        }

        // LENGTH is purely an output here; no maximum is read, and the message is not cut to any
        // size.
        int index = tags.indexOf("LENGTH");

        byte[] result = conversation.extractLogonMsg();
        if (result == null) {
            result = new byte[0];
        }

        if (index >= 0) {
            ((IDatatype) params[index]).fromInt(result.length);
        }

        if (intoIndex >= 0) {
            ((IDatatype) params[intoIndex]).fromByteArray(result);
        } else if (setIndex >= 0) {
            params[setIndex] = result;
        }
	}

    /**
     * Reads the process data of a conversation chosen by CONVID, or by SESSION passed as the id,
     * just as connectProcess does. It returns the name, sync level and PIP list to whichever of
     * PROCNAME, SYNCLEVEL and PIPLIST are coded.
     */
    @Override
	public void extractProcess(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String convid = null;

        int index = tags.indexOf("CONVID");
        if (index >= 0) {
            convid = ParameterParser.toString(params[index]);
        } else {
            index = tags.indexOf("SESSION");
            if (index >= 0) {
                convid = ParameterParser.toString(params[index]);
            }
        }

        ConversationBridgeFacility conversation = facility.getConversation(convid, null);

        if (conversation == null) {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        BridgeProcessData processData = conversation.extractProcess();

        index = tags.indexOf("PROCNAME");
        if (index >= 0) {
            String procName = processData.getProcessName();
            if (procName == null) {
                procName = "";
            }

            // The name is cut to 32 characters unless MAXPROCLENGTH, read directly through
            // IDatatype.toInt, supplies another limit; PROCLENGTH then receives the length
            // actually written. A 40-character name with no MAXPROCLENGTH yields its first 32
            // characters and PROCLENGTH 32. With MAXPROCLENGTH 50 all 40 characters come back and
            // PROCLENGTH is 40. A null name becomes empty with length 0.
            int len = 32;
            int maxLengthIndex = tags.indexOf("MAXPROCLENGTH");
            if (maxLengthIndex >= 0) {
                len = ((IDatatype) params[maxLengthIndex]).toInt();
            }
            if (procName.length() > len) {
                procName = procName.substring(0, len);
            }

            len = procName.length();

            ((IDatatype) params[index]).fromText(procName);

            // PROCLENGTH sits inside the PROCNAME branch, so it is written only when PROCNAME is
            // coded.
            index = tags.indexOf("PROCLENGTH");
            if (index >= 0) {
                ((IDatatype) params[index]).fromInt(len);
            }
        }

        index = tags.indexOf("SYNCLEVEL");
        if (index >= 0) {
            int syncLevel = processData.getSyncLevel();
            ((IDatatype) params[index]).fromInt(syncLevel);
        }

        index = tags.indexOf("PIPLIST");
        if (index >= 0) {
            // A null list becomes empty, so PIPLENGTH then reports 0; PIPLENGTH is written only
            // when PIPLIST is coded.
            byte[] pipData = processData.getPIPList();
            if (pipData == null) {
                pipData = new byte[0];
            }

            ((IDatatype) params[index]).fromByteArray(pipData);

            index = tags.indexOf("PIPLENGTH");
            if (index >= 0) {
                ((IDatatype) params[index]).fromInt(pipData.length);
            }
        }
	}

    /**
     * Maps a NETNAME through the principal facility, which must itself be a
     * ConversationBridgeFacility, or NOTALLOC is raised. The two boolean arguments tell extractTCT
     * which result is wanted: (true, false) when SYSID is coded, and (false, true) when TERMID is
     * coded and SYSID is not. SYSID takes precedence over TERMID, and nothing is looked up unless
     * NETNAME is coded.
     */
    @Override
	public void extractTCT(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        ConversationBridgeFacility conversation = null;

        if (facility instanceof ConversationBridgeFacility) {
            conversation = (ConversationBridgeFacility) facility;
        } else {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        int index = tags.indexOf("NETNAME");
        if (index >= 0) {
            String netname = ParameterParser.toString(params[index]);

            index = tags.indexOf("SYSID");
            if (index >= 0) {
                String value = conversation.extractTCT(netname, true, false);

                ((IDatatype) params[index]).fromText(value);
            } else {
                index = tags.indexOf("TERMID");
                if (index >= 0) {
                    String value = conversation.extractTCT(netname, false, true);

                    ((IDatatype) params[index]).fromText(value);
                } else {
                    String value = conversation.extractTCT(netname, false, false);

                    ((IDatatype) params[index]).fromText(value);
                }
            }
        }
	}

    /**
     * Frees the conversation named by CONVID or SESSION, with SESSION passed in the session
     * argument, and reports the state returned by free in STATE.
     */
    @Override
	public void free(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String convid = null;
        String session = null;

        int index = tags.indexOf("CONVID");
        if (index >= 0) {
            convid = ParameterParser.toString(params[index]);
        } else {
            index = tags.indexOf("SESSION");
            if (index >= 0) {
                session = ParameterParser.toString(params[index]);
            }
        }

        ConversationBridgeFacility conversation = facility.getConversation(convid, session);

        if (conversation == null) {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        int state = conversation.free();

        // Return state.

        index = tags.indexOf("STATE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromInt(state);
        }
	}

    /**
     * Only CONVID identifies the conversation here; with CONVID absent a null id is passed, and
     * what getConversation returns for it decides between the call and NOTALLOC.
     */
    @Override
	public void issueAbend(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String convid = null;

        int index = tags.indexOf("CONVID");
        if (index >= 0) {
            convid = ParameterParser.toString(params[index]);
        }

        ConversationBridgeFacility conversation = facility.getConversation(convid, null);

        if (conversation == null) {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        int state = conversation.issueAbend();

        // Return state.

        index = tags.indexOf("STATE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromInt(state);
        }
	}

    /**
     * Uses the same CONVID-only lookup as issueAbend, and the state from issueConfirmation goes to
     * STATE.
     */
    @Override
	public void issueConfirmation(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String convid = null;

        int index = tags.indexOf("CONVID");
        if (index >= 0) {
            convid = ParameterParser.toString(params[index]);
        }

        ConversationBridgeFacility conversation = facility.getConversation(convid, null);

        if (conversation == null) {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        int state = conversation.issueConfirmation();

        // Return state.

        index = tags.indexOf("STATE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromInt(state);
        }
	}

    /**
     * Passes TERMID, CTLCHAR and WAIT straight to the facility. A missing CTLCHAR is sent as char
     * 0, a missing TERMID as null, and a missing WAIT as false.
     */
    @Override
	public void issueCopy(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String termid = null;
        char ctlchar = 0;
        boolean wait;

        int index = tags.indexOf("TERMID");
        if (index >= 0) {
            termid = ParameterParser.toString(params[index]);
        }

        index = tags.indexOf("CTLCHAR");
        if (index >= 0) {
            ctlchar = ParameterParser.toChar(params[index]);
        }

        wait = tags.contains("WAIT");

        facility.issueCopy(termid, ctlchar, wait);
	}

    /**
     * Reads no options; the disconnect is delegated directly to the principal facility.
     */
    @Override
	public void issueDisconnect(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        facility.issueDisconnect();
	}

    /**
     * Both end commands share facility.issueEnd(endFile, endOutput). This one always sets the
     * first argument and adds the second when ENDOUTPUT is coded. As a result, ISSUE ENDFILE
     * ENDOUTPUT and ISSUE ENDOUTPUT ENDFILE reach the facility identically as (true, true).
     */
    @Override
	public void issueEndFile(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        boolean endoutput = tags.contains("ENDOUTPUT");

        facility.issueEnd(true, endoutput);
	}

    /**
     * Mirrors issueEndFile, with the output flag forced true and the file flag taken from an
     * optional ENDFILE.
     */
    @Override
	public void issueEndOutput(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        boolean endfile = tags.contains("ENDFILE");

        facility.issueEnd(endfile, true);
	}

    @Override
	public void issueEods(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        facility.issueEODS();
	}

    /**
     * WAIT is the only option read, and the environment itself is passed along to the facility,
     * unlike most facility calls in this class.
     */
    @Override
	public void issueEraseAup(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        boolean wait = tags.contains("WAIT");

        facility.issueEraseAllUnprotectedFields(env, wait);
	}

    /**
     * Uses the same CONVID-only lookup as issueAbend, and the state from issueError goes to STATE.
     */
    @Override
	public void issueError(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String convid = null;

        int index = tags.indexOf("CONVID");
        if (index >= 0) {
            convid = ParameterParser.toString(params[index]);
        }

        ConversationBridgeFacility conversation = facility.getConversation(convid, null);

        if (conversation == null) {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        int state = conversation.issueError();

        index = tags.indexOf("STATE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromInt(state);
        }
	}

    /**
     * PROGRAM may be absent, in which case null is passed; CONVERSE is a bare flag whose presence
     * becomes the boolean argument.
     */
    @Override
	public void issueLoad(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String program = null;

        int index = tags.indexOf("PROGRAM");
        if (index >= 0) {
            program = ParameterParser.toString(params[index]);
        }

        boolean converse = tags.contains("CONVERSE");

        facility.issueLoad(program, converse);
	}

    /**
     * FROM and LENGTH are read only when LUNAME is coded, so without LUNAME the facility gets null
     * for both the name and the data. LENGTH resizes FROM exactly as PIPLENGTH does in
     * connectProcess: a shorter length keeps a prefix, and a longer one pads with zero bytes.
     */
    @Override
	public void issuePass(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String luname = null;
        byte[] from = null;
        String logmode = null;

        int index = tags.indexOf("LUNAME");
        if (index >= 0) {
            luname = ParameterParser.toString(params[index]);

            index = tags.indexOf("FROM");
            if (index >= 0) {
                from = ParameterParser.toByteArray(params[index]);
            }
            if (from != null) {
                index = tags.indexOf("LENGTH");
                if (index >= 0) {
                    int length = ParameterParser.toInt(params[index]);

                    if (length < from.length) {
                        byte[] result = new byte[length];
                        System.arraycopy(from, 0, result, 0, length);
                        from = result;
                    } else if (length > from.length) {
                        byte[] result = new byte[length];
                        System.arraycopy(from, 0, result, 0, from.length);
                        from = result;
                    }
                }
            }
        }

        boolean noquiesce = tags.contains("NOQUIESCE");
        boolean logonlogmode = tags.contains("LOGONLOGMODE");

        // LOGONLOGMODE overrides LOGMODE. When it is coded, LOGMODE is never read, and null is
        // passed alongside the flag set to true.
        if (!logonlogmode) {
            index = tags.indexOf("LOGMODE");
            if (index >= 0) {
                logmode = ParameterParser.toString(params[index]);
            }
        }

        facility.issuePass(luname, from, logonlogmode, logmode, noquiesce);
	}

    /**
     * Uses the same CONVID-only lookup as issueAbend, and the state from issuePrepare goes to
     * STATE.
     */
    @Override
	public void issuePrepare(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String convid = null;

        int index = tags.indexOf("CONVID");
        if (index >= 0) {
            convid = ParameterParser.toString(params[index]);
        }

        ConversationBridgeFacility conversation = facility.getConversation(convid, null);

        if (conversation == null) {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        int state = conversation.issuePrepare();

        index = tags.indexOf("STATE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromInt(state);
        }
	}

    @Override
	public void issuePrint(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        facility.issuePrint();
	}

    /**
     * Calls the same facility method as issueDisconnect and reads no options, so the two commands
     * behave identically at this layer.
     */
    @Override
	public void issueReset(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        facility.issueDisconnect();
	}

    /**
     * Locates the conversation through CONVID, or through SESSION passed in the session argument,
     * and returns the state from issueSignal in STATE.
     */
    @Override
	public void issueSignal(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String convid = null;
        String session = null;

        int index = tags.indexOf("CONVID");
        if (index >= 0) {
            convid = ParameterParser.toString(params[index]);
        } else {
            index = tags.indexOf("SESSION");
            if (index >= 0) {
                session = ParameterParser.toString(params[index]);
            }
        }

        ConversationBridgeFacility conversation = facility.getConversation(convid, session);

        if (conversation == null) {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        int state = conversation.issueSignal();

        index = tags.indexOf("STATE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromInt(state);
        }
	}

    /**
     * Uses the same lookup as issueSignal, but point returns nothing, so there is no STATE output.
     */
    @Override
	public void point(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String convid = null;
        String session = null;

        int index = tags.indexOf("CONVID");
        if (index >= 0) {
            convid = ParameterParser.toString(params[index]);
        } else {
            index = tags.indexOf("SESSION");
            if (index >= 0) {
                session = ParameterParser.toString(params[index]);
            }
        }

        ConversationBridgeFacility conversation = facility.getConversation(convid, session);

        if (conversation == null) {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        conversation.point();
	}

    /**
     * Receives terminal or conversation data without sending any. The command object comes from
     * the facility, and its maximum is taken from MAXLENGTH or MAXFLENGTH, else from the current
     * LENGTH or FLENGTH, else 0. Results go to STATE, EIBAID, EIBCPOSN and INTO or SET. LENGERR
     * follows all output when the result is truncated and NOTRUNCATE is absent.
     */
    @Override
	public void receive(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        // Establish structure

        BridgeReceiveTerminalControlCommand receiveCommand = (BridgeReceiveTerminalControlCommand) facility.createBridgeCommand(BridgeCommand.TYPE_RECEIVE);

        receiveCommand.setASIS(tags.contains("ASIS"));

        receiveCommand.setBuffer(tags.contains("BUFFER"));

        int index = tags.indexOf("CONVID");
        if (index >= 0) {
            receiveCommand.setConversationId(ParameterParser.toString(params[index]));
        }

        // "INTO" and "SET" both specify data to receive, used later.

        int intoIndex = tags.indexOf("INTO");
        int setIndex = tags.indexOf("SET");

        receiveCommand.setLeaveKeyboardLocked(tags.contains("LEAVEKB"));

        int maxLength = -1;

        // Determine maximum length.

        index = tags.indexOf("MAXLENGTH");
        if (index >= 0) {
            maxLength = ParameterParser.toInt(params[index]);
        }

        index = tags.indexOf("MAXFLENGTH");
        if (index >= 0) {
            maxLength = ParameterParser.toInt(params[index]);
        }

        // If no maximum is provided, use the current length.

        int lengthIndex = tags.indexOf("LENGTH");
        int fLengthIndex = tags.indexOf("FLENGTH");

        // LENGTH and FLENGTH are in/out here. Their incoming values cap the receive when no
        // explicit maximum was given, and on return they are overwritten with the received count.
        // For example, with LENGTH holding 100 and no MAXLENGTH the command's maximum is 100, and
        // afterwards LENGTH holds the actual number of bytes. FLENGTH wins over LENGTH when both
        // are coded.
        if (maxLength < 0) {
            if (lengthIndex >= 0) {
                maxLength = ParameterParser.toInt(params[lengthIndex]);
            }

            if (fLengthIndex >= 0) {
                maxLength = ParameterParser.toInt(params[fLengthIndex]);
            }

            // Still no maximum length, use zero.

            if (maxLength < 0) {
                maxLength = 0;
            }
        }

        boolean noTruncate = tags.contains("NOTRUNCATE");

        receiveCommand.setMaxLength(maxLength);

        receiveCommand.setNoTruncate(noTruncate);

        receiveCommand.setPassbook(tags.contains("PASSBOOK"));

        receiveCommand.setPseudoBinary(tags.contains("PSEUDOBIN"));

        index = tags.indexOf("SESSION");
        if (index >= 0) {
            receiveCommand.setSession(ParameterParser.toString(params[index]));
        }

        int stateIndex = tags.indexOf("STATE");

        // Now pass the command to the bridge.

        Object envHashtable = env.getObject("exceptionHashtable");
        // The environment object stored under exceptionHashtable is handed to the facility
        // together with the command; converse and send pass no such object.
        BridgeCommandResult result = facility.receive(receiveCommand, envHashtable);

        if (stateIndex >= 0) {
            ((IDatatype) params[stateIndex]).fromInt(result.getState());
        }

        index = tags.indexOf("EIBAID");
        if (index >= 0) {
            ((IDatatype) params[index]).fromChar(result.getAID());
        }

        index = tags.indexOf("EIBCPOSN");
        if (index >= 0) {
            ((IDatatype) params[index]).fromInt(result.getCursorPosition());
        }

        // Size up the returned data

        if (intoIndex >= 0 || setIndex >= 0) {
            // Null data counts as zero bytes. LENGTH then gets the count narrowed to a short, and
            // FLENGTH gets it as an int.
            byte[] data = result.getData();
            if (data == null) {
                data = new byte[0];
            }

            int len = data.length;

            if (lengthIndex >= 0) {
                ((IDatatype) params[lengthIndex]).fromShort((short) len);
            }

            if (fLengthIndex >= 0) {
                ((IDatatype) params[fLengthIndex]).fromInt(len);
            }

            if (intoIndex >= 0) {
                ((IDatatype) params[intoIndex]).fromByteArray(data);
            } else if (setIndex >= 0) {
                params[setIndex] = data;
            }

            // Raised only after INTO or SET and the length targets were written, so the caller
            // keeps the partial data even on LENGERR.
            if (result.isTruncated() && !noTruncate) {
                throw new TransactionException(TransactionException.LENGERR);
            }
        }
	}

    /**
     * Builds a send command from FROM, sized to LENGTH or FLENGTH, and from the display and
     * protocol options, then hands it to facility.send. STATE is written only when the facility
     * returns a non-null result.
     */
    @Override
	public void send(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        // Establish structure

        BridgeSendTerminalControlCommand sendCommand = (BridgeSendTerminalControlCommand) facility.createBridgeCommand(BridgeCommand.TYPE_SEND);

        int index = tags.indexOf("FROM");
        if (index >= 0) {

            int fromIndex = index;
            int length = -1;
            // Unlike in receive, LENGTH and FLENGTH are pure inputs here and are never written
            // back; LENGTH wins when both are coded.
            index = tags.indexOf("LENGTH");
            if (index < 0) {
                index = tags.indexOf("FLENGTH");
            }
            if (index >= 0) {
                length = ParameterParser.toInt(params[index]);
            }

            // The sizing is the same as in converse. A null FROM with no length gives an empty
            // payload, and 10 bytes with LENGTH 4 send only the first 4.
            byte[] from = ParameterParser.toByteArray(params[fromIndex]);
            if (from == null) {
                if (length < 0) {
                    length = 0;
                }
                from = new byte[length];
            } else if (length < 0) {
                length = from.length;
            }

            // Adjust length of data.

            if (from.length < length) {
                byte[] result = new byte[length];
                System.arraycopy(from, 0, result, 0, from.length);
                from = result;
            } else if (from.length > length) {
                byte[] result = new byte[length];
                System.arraycopy(from, 0, result, 0, length);
                from = result;
            }

            sendCommand.setFrom(from);
            sendCommand.setLength(length);
            sendCommand.setFLength(length);
        }

        sendCommand.setASIS(tags.contains("ASIS"));

        index = tags.indexOf("ATTACHID");
        if (index >= 0) {
            sendCommand.setAttachId(ParameterParser.toString(params[index]));
        }

        sendCommand.setCommonBuffer(tags.contains("CBUFF"));

        sendCommand.setChainNotComplete(tags.contains("CNOTCOMPL"));

        sendCommand.setConfirm(tags.contains("CONFIRM"));

        index = tags.indexOf("CONVID");
        if (index >= 0) {
            sendCommand.setConversationId(ParameterParser.toString(params[index]));
        }

        index = tags.indexOf("CTLCHAR");
        if (index >= 0) {
            sendCommand.setControlCharacter(ParameterParser.toChar(params[index]));
        }

        sendCommand.setDefiniteResponse(tags.contains("DEFRESP"));

        index = tags.indexOf("DEST");
        if (index >= 0) {
            sendCommand.setDestination(ParameterParser.toString(params[index]));
        }

        // Erase selection matches converse: DEFAULT before ALTERNATE, both ignored without ERASE.
        if (tags.contains("ERASE")) {
            if (tags.contains("DEFAULT")) {
                sendCommand.setErase(BridgeCommand.ERASE_DEFAULT);
            } else if (tags.contains("ALTERNATE")) {
                sendCommand.setErase(BridgeCommand.ERASE_ALTERNATE);
            } else {
                sendCommand.setErase(BridgeCommand.ERASE);
            }
        }

        sendCommand.setFMH(tags.contains("FMH"));

        sendCommand.setInvite(tags.contains("INVITE"));

        sendCommand.setLast(tags.contains("LAST"));

        index = tags.indexOf("LDC");
        if (index >= 0) {
            sendCommand.setLogicalDeviceCode(ParameterParser.toString(params[index]));
        }

        sendCommand.setLeaveKeyboardLocked(tags.contains("LEAVEKB"));

        index = tags.indexOf("LINEADDR");
        if (index >= 0) {
            sendCommand.setLineAddress(ParameterParser.toInt(params[index]));
        }

        // The passbook flag is keyed on the tag PASSBK here, while receive checks the tag
        // PASSBOOK.
        sendCommand.setPassbook(tags.contains("PASSBK"));

        sendCommand.setPseudoBinary(tags.contains("PSEUDOBIN"));

        index = tags.indexOf("SESSION");
        if (index >= 0) {
            sendCommand.setSession(ParameterParser.toString(params[index]));
        }

        sendCommand.setStructuredFields(tags.contains("STRFIELD"));

        sendCommand.setWait(tags.contains("WAIT"));

        // Now pass the command to the bridge.

        BridgeCommandResult result = facility.send(sendCommand);

        // A null result skips STATE, leaving the caller's variable as it was.
        if (result != null) {
            index = tags.indexOf("STATE");
            if (index >= 0) {
                ((IDatatype) params[index]).fromInt(result.getState());
            }
        }
	}

    /**
     * Reads no options and waits through the principal facility directly rather than through a
     * conversation.
     */
    @Override
	public void waitSignal(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        facility.waitSignal();
	}

    /**
     * Locates the conversation by CONVID or SESSION, as issueSignal does; waitTerminal returns
     * nothing, so there is no STATE output.
     */
    @Override
	public void waitTerminal(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String convid = null;
        String session = null;

        int index = tags.indexOf("CONVID");
        if (index >= 0) {
            convid = ParameterParser.toString(params[index]);
        } else {
            index = tags.indexOf("SESSION");
            if (index >= 0) {
                session = ParameterParser.toString(params[index]);
            }
        }

        ConversationBridgeFacility conversation = facility.getConversation(convid, session);

        if (conversation == null) {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        conversation.waitTerminal();
	}

    /**
     * Uses the same CONVID-only lookup as issueAbend, and the state returned by waitConvid goes to
     * STATE.
     */
    @Override
	public void waitConvid(TransactionEnvironment env, TransactionTags tags, Object[] params) {

        BridgeFacility facility = env.getPrincipalFacility();

        if (facility == null) {
            throw new TransactionException(TransactionException.INVREQ);
        }

        String convid = null;
        int state;

        int index = tags.indexOf("CONVID");
        if (index >= 0) {
            convid = ParameterParser.toString(params[index]);
        }

        ConversationBridgeFacility conversation = facility.getConversation(convid, null);

        if (conversation == null) {
            throw new TransactionException(TransactionException.NOTALLOC);
        }

        state = conversation.waitConvid();

        index = tags.indexOf("STATE");
        if (index >= 0) {
            ((IDatatype) params[index]).fromInt(state);
        }
	}

}
