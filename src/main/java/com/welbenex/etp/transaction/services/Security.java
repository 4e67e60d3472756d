/*
 * Carries out the security commands of a task: password change and verification, resource access
 * queries, sign-on and sign-off, and a security rebuild. Each command finds its options by name in
 * the tag list and reads their values from the argument array at the same index. Each command
 * first requires a principal facility from the environment. It then passes the gathered inputs
 * either to that facility's security interface or, for sign-on and sign-off, to the facility
 * itself as a terminal bridge. Results are written back only into arguments whose tags are
 * present, and no state is kept between calls.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.TerminalBridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.security.SecurityCommandResponse;
import com.welbenex.etp.transaction.security.SecurityInterface;

/**
 * This class implements the transaction services for the security domain.
 *
 */
public class Security extends DefaultTransactionService
    implements com.welbenex.etp.transaction.api.Security {

    @Override
    public void changePassword(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p) {
        // When the task has no principal facility, each command here fails with INVREQ and no
        // reason code.
        BridgeFacility facility = env.getPrincipalFacility();
        if (facility == null) throw new TransactionException(TransactionException.INVREQ);

        // Options left out stay null and are passed on as null.
        String userid = null;
        int index = tags.indexOf("USERID");
        if (index >= 0)
            userid = ParameterParser.toString(p[index]);

        char password[] = null;
        char newpassword[] = null;

        index = tags.indexOf("PASSWORD");
        if (index >= 0)
            password = ParameterParser.toString(p[index]).toCharArray();

        index = tags.indexOf("NEWPASSWORD");
        if (index >= 0)
            newpassword = ParameterParser.toString(p[index]).toCharArray();

    	// The security interface is looked up only after all options are read, so a missing
    	// interface gives reason 18 whichever options were supplied.
    	SecurityInterface esm = facility.getUserSecurityInterface();
        if (esm == null)
        	throw new TransactionException("No External Security Manager", 
        			TransactionException.INVREQ, 18);
        SecurityCommandResponse response = esm.changePassword(userid, password, newpassword);
        password = null;
        newpassword = null;
        // A null response from the security interface is reported as reason 29, separately from
        // the missing-interface case.
        if (response == null)
        	throw new TransactionException("No External Security Manager Response", 
        			TransactionException.INVREQ, 29);

        // ESMRESP and ESMREASON are optional outputs; when their tags are absent the codes are not
        // returned.
        index = tags.indexOf("ESMRESP");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getResponseCode());

        index = tags.indexOf("ESMREASON");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getReasonCode());
    }

    @Override
    public void querySecurity(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p) {
        BridgeFacility facility = env.getPrincipalFacility();
        if (facility == null) throw new TransactionException(TransactionException.INVREQ);

        String resid = null;
        int index = tags.indexOf("RESID");
        if (index >= 0)
            resid = ParameterParser.toString(p[index]);

        String restype = null;
        String resclass = null;
        int residlength = -1;

        // RESTYPE takes priority: when it is present, RESCLASS and RESIDLENGTH are not read, and
        // residlength stays -1.
        index = tags.indexOf("RESTYPE");
        if (index >= 0) {
            restype = ParameterParser.toString(p[index]);
        } else {
            index = tags.indexOf("RESCLASS");
            if (index >= 0)
                resclass = ParameterParser.toString(p[index]);
            index = tags.indexOf("RESIDLENGTH");
            if (index >= 0)
                residlength = ParameterParser.toInt(p[index]);
        }

        // 54 is both the default and the value LOG selects. An explicit LOGMESSAGE overrides LOG
        // and NOLOG and must be 54 or 55, otherwise INVREQ with reason 7 is thrown.
        int logmessage = 54;
        index = tags.indexOf("LOGMESSAGE");
        if (index >= 0) {
            logmessage = ParameterParser.toInt(p[index]);
            switch (logmessage) {
                case 54:
                case 55:
                    break;
                default:
                    throw new TransactionException(
                            "Invalid value for LOGMESSAGE", TransactionException.INVREQ, 7);
            }
        } else if (tags.contains("LOG")) {
            logmessage = 54;
        } else if (tags.contains("NOLOG")) {
            logmessage = 55;
        }


        SecurityInterface esm = facility.getUserSecurityInterface();
        if (esm == null)
        	throw new TransactionException("No External Security Manager", 
        			TransactionException.INVREQ, 10);

        // Each access option ORs its own mask into access, so any one of them makes access
        // nonzero; for example, READ plus UPDATE gives 0xffffff01 | 0xffffff02 = 0xffffff03.
        int access = 0;

        index = tags.indexOf("READ");
        if (index >= 0)
            access |= 0xffffff01;

        index = tags.indexOf("UPDATE");
        if (index >= 0)
            access |= 0xffffff02;

        index = tags.indexOf("CONTROL");
        if (index >= 0)
            access |= 0xffffff04;

        index = tags.indexOf("ALTER");
        if (index >= 0)
            access |= 0xffffff08;


        SecurityCommandResponse response = null;

        // Picks the query form. RESTYPE without access options uses the plain form. Any access
        // option uses the access form, in which restype may be null. Otherwise the class and
        // id-length form is used, with resclass possibly null and residlength possibly -1.
        if (restype != null && access == 0) {
            response = esm.querySecurity(resid, restype, logmessage);
        } else if (access != 0) {
            response = esm.querySecurity(resid, restype, access, logmessage);
        } else {
            response = esm.querySecurity(resid, resclass, residlength, logmessage);
        }

        if (response == null)
        	throw new TransactionException("No External Security Manager Response", 
        			TransactionException.INVREQ, 10);

        index = tags.indexOf("ESMRESP");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getResponseCode());

        index = tags.indexOf("ESMREASON");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getReasonCode());

        // The READ, UPDATE, CONTROL and ALTER tags that built the access mask also receive the
        // per-access results, so these arguments serve as both input flags and outputs.
        index = tags.indexOf("READ");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getRead());

        index = tags.indexOf("UPDATE");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getUpdate());

        index = tags.indexOf("CONTROL");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getControl());

        index = tags.indexOf("ALTER");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getAlter());
    }

    @Override
    public void signOff(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p) {
        BridgeFacility facility = env.getPrincipalFacility();
        if (facility == null) throw new TransactionException(TransactionException.INVREQ);

        // Only terminal-initiated tasks may sign off. For other tasks, a start code beginning with
        // D in either case gives reason 200; any other code, including null, gives reason 2.
        if (!facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
        	String startCode = facility.getCurrentTaskInformation().getStartCode();
        	if (startCode != null && startCode.toUpperCase().startsWith("D")) {
        		throw new TransactionException("The command is not allowed for a DPL program", 
        				TransactionException.INVREQ, 200);
        	} else {
        		throw new TransactionException("No terminal associated with this task",
        				TransactionException.INVREQ, 2);
        	}
        }

        ((TerminalBridgeFacility)facility).signoff(env);
    }

    @Override
    public void signOn(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p) {
        BridgeFacility facility = env.getPrincipalFacility();
        if (facility == null) throw new TransactionException(TransactionException.INVREQ);

        // Uses the same terminal check as sign-off, but the no-terminal case reports reason 10
        // instead of 2.
        if (!facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
        	String startCode = facility.getCurrentTaskInformation().getStartCode();
        	if (startCode != null && startCode.toUpperCase().startsWith("D")) {
        		throw new TransactionException("The command is not allowed for a DPL program", 
        				TransactionException.INVREQ, 200);
        	} else {
        		throw new TransactionException("No terminal associated with this task",
        				TransactionException.INVREQ, 10);
        	}
        }

        String userid = null;
        String groupid = null;
        String langcode = null;
        // natlang stays the zero char when NATLANG is not given.
        char natlang = 0;

        int index = tags.indexOf("USERID");
        if (index >= 0)
            userid = ParameterParser.toString(p[index]);

        index = tags.indexOf("GROUPID");
        if (index >= 0)
            groupid = ParameterParser.toString(p[index]);

        index = tags.indexOf("LANGCODE");
        if (index >= 0)
            langcode = ParameterParser.toString(p[index]);

        index = tags.indexOf("NATLANG");
        if (index >= 0)
            natlang = ParameterParser.toChar(p[index]);

        char password[] = null;
        char newpassword[] = null;

        index = tags.indexOf("PASSWORD");
        if (index >= 0)
            password = ParameterParser.toString(p[index]).toCharArray();

        index = tags.indexOf("NEWPASSWORD");
        if (index >= 0)
            newpassword = ParameterParser.toString(p[index]).toCharArray();

        // OIDCARD is read as raw bytes rather than text.
        byte oidcard[] = null;
        index = tags.indexOf("OIDCARD");
        if (index >= 0)
        	oidcard = ParameterParser.toByteArray(p[index]);

        // Sign-on goes through the terminal facility together with the environment, not directly
        // to the security interface; a null response gives reason 12.
        SecurityCommandResponse response = ((TerminalBridgeFacility)facility).signon(env, userid, password, newpassword, groupid, langcode, natlang, oidcard);
        password = null;
        newpassword = null;
        oidcard = null;
        if (response == null)
        	throw new TransactionException("No External Security Manager Response", 
        			TransactionException.INVREQ, 12);

        index = tags.indexOf("ESMRESP");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getResponseCode());

        index = tags.indexOf("ESMREASON");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getReasonCode());

        // LANGINUSE is filled as text, while NATLANGINUSE is filled as a single char.
        index = tags.indexOf("LANGINUSE");
        if (index >= 0)
            ((IDatatype)p[index]).fromText(response.getLanguageInUse());

        index = tags.indexOf("NATLANGINUSE");
        if (index >= 0)
            ((IDatatype)p[index]).fromChar(response.getNationalLanguageInUse());
    }

    @Override
    public void verifyPassword(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p) {
        BridgeFacility facility = env.getPrincipalFacility();
        if (facility == null) throw new TransactionException(TransactionException.INVREQ);

        String userid = null;
        char password[] = null;

        int index = tags.indexOf("USERID");
        if (index >= 0)
            userid = ParameterParser.toString(p[index]);

        index = tags.indexOf("PASSWORD");
        if (index >= 0)
            password = ParameterParser.toString(p[index]).toCharArray();

    	// Uses the same reason codes as changePassword: 18 for a missing interface and 29 for a
    	// missing response.
    	SecurityInterface esm = facility.getUserSecurityInterface();
        if (esm == null)
        	throw new TransactionException("No External Security Manager", 
        			TransactionException.INVREQ, 18);
        SecurityCommandResponse response = esm.verifyPassword(userid, password);
        password = null;
        if (response == null)
        	throw new TransactionException("No External Security Manager Response", 
        			TransactionException.INVREQ, 29);

        index = tags.indexOf("ESMRESP");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getResponseCode());

        index = tags.indexOf("ESMREASON");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getReasonCode());

        // CHANGETIME, EXPIRYTIME and LASTUSETIME are written through fromLong, while DAYSLEFT and
        // INVALIDCOUNT go through fromInt.
        index = tags.indexOf("CHANGETIME");
        if (index >= 0)
            ((IDatatype)p[index]).fromLong(response.getChangeTime());

        index = tags.indexOf("DAYSLEFT");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getDaysLeft());

        index = tags.indexOf("EXPIRYTIME");
        if (index >= 0)
            ((IDatatype)p[index]).fromLong(response.getExpiryTime());

        index = tags.indexOf("INVALIDCOUNT");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getInvalidCount());

        index = tags.indexOf("LASTUSETIME");
        if (index >= 0)
            ((IDatatype)p[index]).fromLong(response.getLastUseTime());
    }

    @Override
    public void performSecurity(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] p) {
        BridgeFacility facility = env.getPrincipalFacility();
        if (facility == null) throw new TransactionException(TransactionException.INVREQ);

    	// Reads no inputs. Both failure cases report reason 1, and only ESMRESP is returned.
    	SecurityInterface esm = facility.getUserSecurityInterface();
        if (esm == null)
        	throw new TransactionException("No External Security Manager", 
        			TransactionException.INVREQ, 1);

        SecurityCommandResponse response = esm.performSecurityRebuild();
        if (response == null)
        	throw new TransactionException("No External Security Manager Response", 
        			TransactionException.INVREQ, 1);

        int index = tags.indexOf("ESMRESP");
        if (index >= 0)
            ((IDatatype)p[index]).fromInt(response.getResponseCode());
    }

}
