/*
 * Serves INQUIRE TERMINAL and SET TERMINAL using a process-wide registry of known terminals and
 * the upper-case translation flag of the current terminal's BMS controller. Each inquiry first
 * registers the calling terminal in the shared static map. It then looks up the requested name and
 * writes the stored device and model, the system id and the translation status into the caller's
 * parameter objects, whose positions match the tag positions. Setting is limited to the calling
 * transaction's own terminal and only changes upper-case translation. Recognised but unsupported
 * options, and the netname and discard commands, end in an ILLOGIC error.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.presentation.controller.bms.BMSController;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.HashMap;

/**
 * Instances hold no state of their own; every access to the shared static registry goes through
 * the lock on Terminal.class.
 */
public class Terminal 
	extends DefaultTransactionService 
	implements com.welbenex.etp.transaction.api.Terminal {

	/**
	 * These codes are written to UCTRANST on inquiry and accepted as a numeric UCTRANST value on
	 * set: 450 turns translation on, 451 turns it off, and setTerminal treats 452 like 450.
	 */
	public static final int UCTRAN= 450;
	public static final int NOUCTRAN= 451;
	public static final int TRANIDONLY= 452;

	/**
	 * Registry entry holding the name together with the device and model codes that inquiry
	 * reports; its fields are assigned only in the constructor.
	 */
	private class ATerminal{
		String TerminalName;
		int Device;
		int Model;

		public ATerminal(String TerminalName
				, int Device
				, int Model) {
			this.TerminalName= TerminalName;
			this.Device= Device;
			this.Model= Model;
		}
	}

	static int num= 1;
	/**
	 * Registry keyed by terminal name and shared by every instance; it stays null until the first
	 * inquiry creates it, and it is guarded by the Terminal.class lock.
	 */
	static HashMap<String, ATerminal> Terminals;

	/**
	 * Inserts an entry only when the name is absent, so an existing terminal keeps the device and
	 * model it was first registered with. Callers must hold the Terminal.class lock, since the map
	 * is a plain HashMap.
	 */
	private void findAndAdd(String terminalName
			, int terminalDevice
			, int terminalModel)
					throws TransactionException {

		if(Terminals.containsKey(terminalName))
			return;

		Terminals.put(terminalName, new ATerminal(terminalName, terminalDevice, terminalModel));
	}

	@Override
	public void inquireTerminal(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		String InqTerminal= null;
		String RemoteSystem= null;

		int index;
		int RemoteSystemIdx;

		// A transaction with no principal facility cannot inquire; it fails with INVREQ before the
		// registry is touched.
		BridgeFacility facility= env.getPrincipalFacility();
		if (facility == null) {
			throw new TransactionException(TransactionException.INVREQ);
		}

		// The lazy creation and every access to the map are synchronized on this class, because
		// the map is shared by all transactions.
		String myTerminal= env.getTerminalId();
		synchronized (Terminal.class) {
			if(Terminals == null)
				Terminals= new HashMap<String, ATerminal>();

			// add our terminal if it's not already there
			// The calling terminal is always registered before the lookup, so inquiring about your own
			// terminal succeeds even on the first call. Any other name is found only if something else
			// already added it.
			findAndAdd(myTerminal
						, 145    // device
						, 3279); // model
		}

		// get the terminal name
		index= tags.indexOf("TERMINAL");
		// The tag position doubles as the index into params; a missing TERMINAL tag gives
		// TERMIDERR.
		if (index < 0) {
			throw new TransactionException("TERMINAL data-value not specified", TransactionException.TERMIDERR, 1);
		}

		// verify the terminal exists
		InqTerminal= ParameterParser.toString(params[index]);
		ATerminal found;
		// The lookup takes the same lock as the insertion, so field values written before the put
		// are visible when they are read below outside the lock.
		synchronized (Terminal.class) {
			found= Terminals.get(InqTerminal);
		}
		if(found == null) {
			throw new TransactionException("TERMINAL '" + InqTerminal + "' does not exist", TransactionException.TERMIDERR, 1);
		}

		// deal with remote system
		RemoteSystemIdx= tags.indexOf("REMOTESYSTEM");
		// The system id comes from the current task information and is upper-cased, so "sys1" is
		// returned as "SYS1".
		if(RemoteSystemIdx >= 0) {
			// When there is a remote system, enter the system id.
			RemoteSystem= env.getPrincipalFacility().getCurrentTaskInformation().getSystemId().toUpperCase();
			((IDatatype)params[RemoteSystemIdx]).fromText(RemoteSystem);
		}

		// treat the other factors
		index= tags.indexOf("DEVICE");
		// DEVICE and TERMMODEL receive the values stored with the entry that was found, not those
		// of the caller's terminal.
		if(index >= 0) {
			((IDatatype)params[index]).fromInt(found.Device);
		}

		index= tags.indexOf("TERMMODEL");
		if(index >= 0)
			((IDatatype)params[index]).fromInt(found.Model);

		// UCTRANST is answered from the live BMS controller rather than from the registry; when
		// the facility is not a DefaultTerminalBridgeFacility, the parameter is left untouched.
		index= tags.indexOf("UCTRANST");
		if(index >= 0) {
			if (facility instanceof DefaultTerminalBridgeFacility) {
				DefaultTerminalBridgeFacility tf= (DefaultTerminalBridgeFacility)facility;
				BMSController controller= tf.getController();
				if (controller.isUpperCaseTranslation()) {
					((IDatatype)params[index]).fromInt(UCTRAN);
				} else {
					((IDatatype)params[index]).fromInt(NOUCTRAN);
				}
			}
		}

		// Each assignment in the chain stores its position before the test, so the first tag found
		// in this order is the one named in the ILLOGIC message. Values for supported tags have
		// already been written into params by the time this throws.
		if ((index = tags.indexOf("ACCESSMETHOD")) >= 0
				|| (index = tags.indexOf("ACQSTATUS")) >= 0
				|| (index = tags.indexOf("AIDCOUNT")) >= 0
				|| (index = tags.indexOf("ALTPAGEHT")) >= 0
				|| (index = tags.indexOf("ALTPAGEWD")) >= 0
				|| (index = tags.indexOf("ALTPRINTER")) >= 0
				|| (index = tags.indexOf("ALTPRTCOPYST")) >= 0
				|| (index = tags.indexOf("ALTSCRNHT")) >= 0
				|| (index = tags.indexOf("ALTSCRNWD")) >= 0
				|| (index = tags.indexOf("ALTSUFFIX")) >= 0
				|| (index = tags.indexOf("APLKYBDST")) >= 0
				|| (index = tags.indexOf("APLTEXTST")) >= 0
				|| (index = tags.indexOf("ASCII")) >= 0
				|| (index = tags.indexOf("ATISTATUS")) >= 0
				|| (index = tags.indexOf("AUDALARMST")) >= 0
				|| (index = tags.indexOf("AUTOCONNECT")) >= 0
				|| (index = tags.indexOf("BACKTRANSST")) >= 0
				|| (index = tags.indexOf("COLORST")) >= 0
				|| (index = tags.indexOf("CONSOLE")) >= 0
				|| (index = tags.indexOf("COPYST")) >= 0
				|| (index = tags.indexOf("CORRELID")) >= 0
				|| (index = tags.indexOf("CREATESESS")) >= 0
				|| (index = tags.indexOf("DATASTREAM")) >= 0
				|| (index = tags.indexOf("DEFPAGEHT")) >= 0
				|| (index = tags.indexOf("DEFPAGEWD")) >= 0
				|| (index = tags.indexOf("DEFSCRNHT")) >= 0
				|| (index = tags.indexOf("DEFSCRNWD")) >= 0
				|| (index = tags.indexOf("DISCREQST")) >= 0
				|| (index = tags.indexOf("DUALCASEST")) >= 0
				|| (index = tags.indexOf("EXITTRACING")) >= 0
				|| (index = tags.indexOf("EXTENDEDDSST")) >= 0
				|| (index = tags.indexOf("FMHPARMST")) >= 0
				|| (index = tags.indexOf("FORMFEEDST")) >= 0
				|| (index = tags.indexOf("GCHARS")) >= 0
				|| (index = tags.indexOf("GCODES")) >= 0
				|| (index = tags.indexOf("HFORMST")) >= 0
				|| (index = tags.indexOf("HILIGHTST")) >= 0
				|| (index = tags.indexOf("KATAKANAST")) >= 0
				|| (index = tags.indexOf("LIGHTPENST")) >= 0
				|| (index = tags.indexOf("LINKSYSTEM")) >= 0
				|| (index = tags.indexOf("MAPNAME")) >= 0
				|| (index = tags.indexOf("MAPSETNAME")) >= 0
				|| (index = tags.indexOf("MODENAME")) >= 0
				|| (index = tags.indexOf("MSRCONTROLST")) >= 0
				|| (index = tags.indexOf("NATLANG")) >= 0
				|| (index = tags.indexOf("NATURE")) >= 0
				|| (index = tags.indexOf("NEXTTRANSID")) >= 0
				|| (index = tags.indexOf("NQNAME")) >= 0
				|| (index = tags.indexOf("OBFORMATST")) >= 0
				|| (index = tags.indexOf("OBOPERIDST")) >= 0
				|| (index = tags.indexOf("OPERID")) >= 0
				|| (index = tags.indexOf("OUTLINEST")) >= 0
				|| (index = tags.indexOf("PAGEHT")) >= 0
				|| (index = tags.indexOf("PAGESTATUS")) >= 0
				|| (index = tags.indexOf("PAGEWD")) >= 0
				|| (index = tags.indexOf("PARTITIONSST")) >= 0
				|| (index = tags.indexOf("PRINTADAPTST")) >= 0
				|| (index = tags.indexOf("PRINTER")) >= 0
				|| (index = tags.indexOf("PROGSYMBOLST")) >= 0
				|| (index = tags.indexOf("PRTCOPYST")) >= 0
				|| (index = tags.indexOf("QUERYST")) >= 0
				|| (index = tags.indexOf("RELREQST")) >= 0
				|| (index = tags.indexOf("REMOTENAME")) >= 0
				|| (index = tags.indexOf("REMOTESYSNET")) >= 0
				|| (index = tags.indexOf("SCRNHT")) >= 0
				|| (index = tags.indexOf("SCRNWD")) >= 0
				|| (index = tags.indexOf("SECURITY")) >= 0
				|| (index = tags.indexOf("SERVSTATUS")) >= 0
				|| (index = tags.indexOf("SESSIONTYPE")) >= 0
				|| (index = tags.indexOf("SIGNONSTATUS")) >= 0
				|| (index = tags.indexOf("SOSIST")) >= 0
				|| (index = tags.indexOf("TASKID")) >= 0
				|| (index = tags.indexOf("TCAMCONTROL")) >= 0
				|| (index = tags.indexOf("TERMPRIORITY")) >= 0
				|| (index = tags.indexOf("TERMSTATUS")) >= 0
				|| (index = tags.indexOf("TEXTKYBDST")) >= 0
				|| (index = tags.indexOf("TEXTPRINTST")) >= 0
				|| (index = tags.indexOf("TRACING")) >= 0
				|| (index = tags.indexOf("TRANSACTION")) >= 0
				|| (index = tags.indexOf("TTISTATUS")) >= 0
				|| (index = tags.indexOf("USERAREA")) >= 0
				|| (index = tags.indexOf("USERAREALEN")) >= 0
				|| (index = tags.indexOf("USERID")) >= 0
				|| (index = tags.indexOf("USERNAME")) >= 0
				|| (index = tags.indexOf("VALIDATIONST")) >= 0
				|| (index = tags.indexOf("VFORMST")) >= 0
				|| (index = tags.indexOf("ZCPTRACING")) >= 0
				) {
			throw (new TransactionException("INQUIRE TERMINAL '"+tags.getTag(index)+"' not impl", TransactionException.ILLOGIC, 1));
		}
	}
	@Override
	public void setTerminal(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		int index;
		// Unlike inquiry, setting never reads or writes the terminal registry.
		BridgeFacility facility= env.getPrincipalFacility();

		if (facility == null) {
			throw new TransactionException(TransactionException.INVREQ);
		}

		index= tags.indexOf("TERMINAL");
		if (index < 0) {
			throw new TransactionException("TERMINAL data-value not specified", TransactionException.TERMIDERR, 1);
		}
		String myTerminal= env.getTerminalId();
		String SetTerminal= ParameterParser.toString(params[index]);
		// Both names must be non-null and equal; a null on either side or any other name gives
		// TERMIDERR.
		if((myTerminal == null) || (SetTerminal == null)) {
			throw new TransactionException("SET TERMINAL can only modify this transaction's terminal", TransactionException.TERMIDERR, 1);
		} else if (!myTerminal.equals(SetTerminal)) {
			throw new TransactionException("SET TERMINAL can only modify this transaction's terminal: "+myTerminal+","+SetTerminal, TransactionException.TERMIDERR, 1);
		} else if (facility instanceof DefaultTerminalBridgeFacility) {
			DefaultTerminalBridgeFacility tf= (DefaultTerminalBridgeFacility)facility;
			BMSController controller= tf.getController();

			// The three translation options are applied in this order, so the later one wins:
			// UCTRAN overrides both NOUCTRAN and a UCTRANST value, and a valid UCTRANST code
			// overrides NOUCTRAN.
			index= tags.indexOf("NOUCTRAN");
			if (index >= 0) {
				controller.setUpperCaseTranslation(false);
			}
			index= tags.indexOf("UCTRANST");
			if (index >= 0) {
				// When the tag position is beyond the end of params, UCTRANST is ignored.
				if(index < params.length) {
					String tranny= ParameterParser.toString(params[index]);

					int trancode= 0;
					try {
						// A null or non-numeric value leaves trancode at 0, which matches none of
						// the codes, so translation stays unchanged; for example "451" turns it
						// off and "ABC" does nothing.
						trancode= Integer.parseInt(tranny);
					} catch(NumberFormatException|NullPointerException nfe) {
						; // do nothing
					}

					if(trancode == UCTRAN) {
						controller.setUpperCaseTranslation(true);
					} else if(trancode == NOUCTRAN) {
						controller.setUpperCaseTranslation(false);
					} else if(trancode == TRANIDONLY) {
						controller.setUpperCaseTranslation(true);
					}
				}
			}
			index= tags.indexOf("UCTRAN");
			if (index >= 0) {
				controller.setUpperCaseTranslation(true);
			}

			// the remaining options are not supported
			if ((index = tags.indexOf("ACQSTATUS")) >= 0
					|| (index = tags.indexOf("ACQUIRED")) >= 0
					|| (index = tags.indexOf("COLDACQ")) >= 0
					|| (index = tags.indexOf("RELEASED")) >= 0
					|| (index = tags.indexOf("ALTPRINTER")) >= 0
					|| (index = tags.indexOf("ALTPRTCOPYST")) >= 0
					|| (index = tags.indexOf("ALTPRTCOPY")) >= 0
					|| (index = tags.indexOf("ATISTATUS")) >= 0
					|| (index = tags.indexOf("ATI")) >= 0
					|| (index = tags.indexOf("NOALTPRTCOPY")) >= 0
					|| (index = tags.indexOf("NOATI")) >= 0
					|| (index = tags.indexOf("CREATESESS")) >= 0
					|| (index = tags.indexOf("DISCREQST")) >= 0
					|| (index = tags.indexOf("CREATE")) >= 0
					|| (index = tags.indexOf("DISCREQ")) >= 0
					|| (index = tags.indexOf("NOCREATE")) >= 0
					|| (index = tags.indexOf("NODISCREQ")) >= 0
					|| (index = tags.indexOf("EXITTRACING")) >= 0
					|| (index = tags.indexOf("MAPNAME")) >= 0
					|| (index = tags.indexOf("EXITTRACE")) >= 0
					|| (index = tags.indexOf("NOEXITTRACE")) >= 0
					|| (index = tags.indexOf("MAPSETNAME")) >= 0
					|| (index = tags.indexOf("NEXTTRANSID")) >= 0
					|| (index = tags.indexOf("OBFORMATST")) >= 0
					|| (index = tags.indexOf("OPERID")) >= 0
					|| (index = tags.indexOf("OBFORMAT")) >= 0
					|| (index = tags.indexOf("NOOBFORMAT")) >= 0
							|| (index = tags.indexOf("PAGESTATUS")) >= 0
							|| (index = tags.indexOf("PRINTER")) >= 0
							|| (index = tags.indexOf("AUTOPAGEABLE")) >= 0
							|| (index = tags.indexOf("PAGEABLE")) >= 0
							|| (index = tags.indexOf("PRTCOPYST")) >= 0
							|| (index = tags.indexOf("PURGETYPE")) >= 0
							|| (index = tags.indexOf("PRTCOPY")) >= 0
							|| (index = tags.indexOf("FORCEPURGE")) >= 0
							|| (index = tags.indexOf("NOPRTCOPY")) >= 0
							|| (index = tags.indexOf("KILL")) >= 0
							|| (index = tags.indexOf("PURGE")) >= 0
							|| (index = tags.indexOf("CANCEL")) >= 0
							|| (index = tags.indexOf("RELREQST")) >= 0
							|| (index = tags.indexOf("SERVSTATUS")) >= 0
							|| (index = tags.indexOf("RELREQ")) >= 0
							|| (index = tags.indexOf("INSERVICE")) >= 0
							|| (index = tags.indexOf("NORELREQ")) >= 0
							|| (index = tags.indexOf("OUTSERVICE")) >= 0
							|| (index = tags.indexOf("TCAMCONTROL")) >= 0
							|| (index = tags.indexOf("TERMPRIORITY")) >= 0
							|| (index = tags.indexOf("TRACING")) >= 0
							|| (index = tags.indexOf("TTISTATUS")) >= 0
							|| (index = tags.indexOf("SPECTRACE")) >= 0
							|| (index = tags.indexOf("ZCPTRACING")) >= 0
							|| (index = tags.indexOf("ZCPTRACE")) >= 0
							|| (index = tags.indexOf("TRANIDONLY")) >= 0
							) {
				// The translation changes made above have already been applied to the controller
				// when this is thrown.
				throw (new TransactionException("SET TERMINAL not impl", TransactionException.ILLOGIC, 1));
			}

		} else {
			throw new TransactionException("SET TERMINAL requires a transaction with a terminal", TransactionException.INVREQ, 1);
		}
	}

	/**
	 * The netname and discard commands are not provided; each always raises ILLOGIC with reason 1.
	 */
	@Override
	public void inquireNetname(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		throw (new TransactionException("INQUIRE NETNAME not impl", TransactionException.ILLOGIC, 1));
	}
	@Override
	public void setNetname(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		throw (new TransactionException("SET NETNAME not impl", TransactionException.ILLOGIC, 1));
	}
	@Override
	public void discardTerminal(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		throw (new TransactionException("DISCARD TERMINAL not impl", TransactionException.ILLOGIC, 1));
	}
}
