/*
 * Carries out basic mapping support requests for a transaction by reading the named options in
 * TransactionTags, converting the matching entries of the positional params array, and filling a
 * bridge command made by the principal BridgeFacility. Receive methods copy the returned data, AID
 * and cursor position back into caller data areas through IDatatype. SEND MAP, TEXT and CONTROL
 * all use the shared send method, which picks the command type from the tags. Each tag's index
 * from tags.indexOf is used directly as its index into params, so the two must stay aligned.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeCommandResult;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.BridgeReceiveMapCommand;
import com.welbenex.etp.transaction.bridge.BridgeReceivePartitionCommand;
import com.welbenex.etp.transaction.bridge.BridgeRouteCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendControlCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendMapCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendPageCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendPartitionSetCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendTextCommand;
import com.welbenex.etp.transaction.bridge.TerminalBridgeFacility;
import com.welbenex.etp.transaction.exception.AIDException;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Basic mapping support commands (SEND/RECEIVE MAP, TEXT, CONTROL, PAGE,
 * partitions and ROUTE), passed on to the principal bridge facility.
 */
public class BasicMappingSupport extends DefaultTransactionService implements
		com.welbenex.etp.transaction.api.BasicMappingSupport {

	/**
	 * Reads one partition's input into INTO or SET and reports the AID and cursor position; fails
	 * with INVREQ when there is no principal facility and with INVPARTN when PARTN is missing.
	 */
	public void receivePartn(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {

		BridgeFacility f = env.getPrincipalFacility();
		if (f == null) {
			throw new TransactionException(TransactionException.INVREQ);
		}

		BridgeReceivePartitionCommand p = (BridgeReceivePartitionCommand) f
				.createBridgeCommand(BridgeReceivePartitionCommand.TYPE_RECEIVE_PARTN);

		int indx = tags.indexOf("PARTN");
		if (indx < 0) {
			throw new TransactionException(TransactionException.INVPARTN);
		}
		p.setName(ParameterParser.toString(params[indx]));

		// ASIS
		p.setASIS(tags.contains("ASIS"));

		BridgeCommandResult res = f.receive(p, env);
		byte[] data = res.getData();
		if (data != null) {
			// LENGTH overrides the INTO area's own length as the limit; with neither INTO nor
			// LENGTH the limit stays -1 but is never checked.
			int setX = tags.indexOf("SET");
			int lgthX = tags.indexOf("LENGTH");
			int lgth = -1;
			IDatatype into = null;
			int intoX = tags.indexOf("INTO");
			if (intoX >= 0) {
				into = (IDatatype) params[intoX];
				lgth = into.getLength();
			}
			if (lgthX >= 0) {
				lgth = ParameterParser.toInt(params[lgthX]);
			}

			if (intoX >= 0) {
				// If INTO is an 80-byte area and the partition returns 100 bytes, LENGERR is
				// raised and nothing is copied; with LENGTH 120 the same data is accepted.
				if (data.length > lgth) {
					throw new TransactionException(TransactionException.LENGERR);
				}
				into.fromByteArray(data);
			} else if (setX >= 0) {
				params[setX] = data;
			}
		}
		indx = tags.indexOf("EIBAID");
		if (indx >= 0) {
			((IDatatype) params[indx]).fromChar(res.getAID());
		}
		indx = tags.indexOf("EIBCPOSN");
		if (indx >= 0) {
			((IDatatype) params[indx]).fromInt(res.getCursorPosition());
		}

	}

	/**
	 * RECEIVE INTO and RECEIVE SET are both handled by receiveMap, which tells them apart by the
	 * tags.
	 */
	public void receiveInto(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		receiveMap(env, tags, params);
	}

	public void receiveSet(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		receiveMap(env, tags, params);
	}

	/**
	 * Builds a RECEIVE MAP command, runs it, copies results into SET or INTO, LENGTH, EIBAID and
	 * EIBCPOSN, and then always ends by throwing AIDException with the received AID, so callers
	 * must treat that exception as the normal completion path.
	 */
	public void receiveMap(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {

		BridgeFacility f = env.getPrincipalFacility();
		if (f == null) {
			throw new TransactionException(TransactionException.INVREQ);
		}

		// map name
		int indx = tags.indexOf("MAP");
		String name;
		if (indx < 0) {
			name = null;
		} else {
			name = ParameterParser.toString(params[indx]);
		}

		// mappingdev
		BridgeReceiveMapCommand p = null;
		// MAPPINGDEV selects a different command type as well as setting the device name, so it
		// has to be resolved before the command object exists.
		int mdX = tags.indexOf("MAPPINGDEV");
		if (mdX >= 0) {
			p = (BridgeReceiveMapCommand) f
					.createBridgeCommand(BridgeReceiveMapCommand.TYPE_RECEIVE_MAP_MAPPINGDEV);
			p.setMappingDev(ParameterParser.toString(params[mdX]));
		} else {
			p = (BridgeReceiveMapCommand) f
					.createBridgeCommand(BridgeReceiveMapCommand.TYPE_RECEIVE_MAP);
		}
		p.setName(name);

		// mapset
		indx = tags.indexOf("MAPSET");
		if (indx >= 0) {
			p.setMapSet(ParameterParser.toString(params[indx]));
		}

		// from
		int fromX = tags.indexOf("FROM");
		if (fromX >= 0) {

			// FROM data is forced to exactly LENGTH bytes: 10 bytes with LENGTH 4 keeps the first
			// 4, with LENGTH 12 it becomes the 10 bytes plus 2 zero bytes, and null data without
			// LENGTH becomes an empty array.
			int lgth = -1;
			int lgthX = tags.indexOf("LENGTH");
			if (lgthX >= 0) {
				lgth = ParameterParser.toInt(params[lgthX]);
			}

			byte[] data = null;
			data = ParameterParser.toByteArray(params[fromX]);

			if (data == null) {
				if (lgth < 0) {
					lgth = 0;
				}
				data = new byte[lgth];
			} else if (lgth < 0) {
				lgth = data.length;
			}

			if (lgth < data.length) {
				byte[] newData = new byte[lgth];
				System.arraycopy(data, 0, newData, 0, lgth);
				data = newData;
			} else if (lgth > data.length) {
				byte[] newData = new byte[lgth];
				System.arraycopy(data, 0, newData, 0, data.length);
				data = newData;
			}

			p.setFrom(data);
			p.setLength(lgth);
		} else {
			// terminal
			indx = tags.indexOf("TERMINAL");
			if (indx >= 0) {
				p.setTerminal(true);
				// asis
				p.setASIS(tags.contains("ASIS"));
				// inpartn
				indx = tags.indexOf("INPARTN");
				if (indx >= 0) {
					p.setInPartition(ParameterParser.toString(params[indx])
							.trim());
				}
			} else {
				// asis
				p.setASIS(tags.contains("ASIS"));
			}
		}
		// The environment's exception table object is handed to the facility with the command, not
		// the environment itself as in receivePartn.
		Object excMap = env.getObject("exceptionHashtable");
		BridgeCommandResult res = f.receive(p, excMap);

		// SET?
		int setX = tags.indexOf("SET");
		// INTO?
		int intoX = tags.indexOf("INTO");

		int lenX = tags.indexOf("LENGTH");
		// SET is checked before INTO, so INTO is ignored when both are present.
		if (setX >= 0) {
			byte[] data = res.getData();
			if (!(params[setX] instanceof IDatatype)) {
				throw new TransactionException("SET",
						"SET of CICS RECEIVE must be a data pointer. SET is type "
								+ params[setX].getClass().getName(), TransactionException.ILLOGIC);
			}
			if (data != null) {
				// A DataPointer target is filled with fromDataPointer; any other IDatatype
				// receives a plain byte copy.
				if ((IDatatype) params[setX] instanceof DataPointer) {
					((IDatatype) params[setX]).fromDataPointer(data);
				} else {
					((IDatatype) params[setX]).fromByteArray(data);
				}
			}
			// LENGTH is written back only when data came back, so a null result leaves the
			// caller's length unchanged.
			if (lenX >= 0) {
				if (!(params[lenX] instanceof IDatatype)) {
					throw new TransactionException("LENGTH",
							"LENGTH of CICS RECEIVE must be a data area of type Variable. LENGTH is type "
									+ params[lenX].getClass().getName(), TransactionException.ILLOGIC);
				}
				if (data != null) {
					((IDatatype) params[lenX]).fromInt(data.length);
				}
			}
		} else if (intoX >= 0) {
			byte[] data = res.getData();
			if (!(params[intoX] instanceof IDatatype)) {
				throw new TransactionException("INTO",
						"INTO of CICS RECEIVE must be a data area of type Variable, not a literal of type String. INTO is type "
								+ params[intoX].getClass().getName(), TransactionException.ILLOGIC);
			}
			if (data != null) {
				((IDatatype) params[intoX]).fromByteArray(data);
			}

			if (lenX >= 0) {
				if (!(params[lenX] instanceof IDatatype)) {
					throw new TransactionException("LENGTH",
							"LENGTH of CICS RECEIVE must be a data area of type Variable. LENGTH is type "
									+ params[lenX].getClass().getName(), TransactionException.ILLOGIC);
				}
				if (data != null) {
					((IDatatype) params[lenX]).fromInt(data.length);
				}
			}
			// The log line casts INTO to Variable, which assumes the INTO area is a Variable as
			// well as an IDatatype.
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("intoIndex=" + intoX + ". INTO: "
						+ ((Variable) params[intoX]).toDisplayString() + "<<< ");
			}
		}

		char aid = res.getAID();
		indx = tags.indexOf("EIBAID");
		if (indx >= 0) {
			((IDatatype) params[indx]).fromChar(aid);
		}

		indx = tags.indexOf("EIBCPOSN");
		if (indx >= 0) {
			((IDatatype) params[indx]).fromInt(res.getCursorPosition());
		}

		// Thrown even after a successful receive; the AID it carries is the one already stored in
		// EIBAID.
		AIDException aide = new AIDException(aid);
		throw aide;

	}

	/**
	 * Unlike the other commands, a missing principal facility makes this a silent no-op rather
	 * than an INVREQ.
	 */
	public void sendPartnSet(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		BridgeFacility f = env.getPrincipalFacility();
		if (f == null) {
			return;
		}
		int indx = tags.indexOf("PARTNSET");
		if (indx < 0) {
			throw new TransactionException(TransactionException.INVPARTNSET);
		}

		BridgeSendPartitionSetCommand p = (BridgeSendPartitionSetCommand) f
				.createBridgeCommand(BridgeSendPartitionSetCommand.TYPE_SEND_PARTNSET);
		// Only this partition set name is trimmed before use; ParameterParser.toString may return
		// null, which is passed on as is.
		String name = ParameterParser.toString(params[indx]);
		if (name != null) {
			name = name.trim();
		}
		p.setName(name);
		// NO RESULTS

		f.send(p);
	}

	public void sendMap(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		send(env, tags, params);
	}

	public void sendText(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		send(env, tags, params);
	}

	public void sendControl(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		send(env, tags, params);
	}

	/**
	 * Builds and sends a SEND PAGE command; SET or INTO switches it to set mode so the built page
	 * comes back to the caller instead of going out.
	 */
	public void sendPage(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {

		BridgeFacility f = env.getPrincipalFacility();
		if (f == null) {
			throw new TransactionException(TransactionException.INVREQ);
		}

		int indx;

		BridgeSendPageCommand p = (BridgeSendPageCommand) f
				.createBridgeCommand(BridgeSendPageCommand.TYPE_SEND_PAGE);

		// CURRENT and ALL only refine AUTOPAGE; with neither AUTOPAGE nor NOAUTOPAGE the command
		// keeps whatever default it was created with.
		if (tags.contains("AUTOPAGE")) {
			if (tags.contains("CURRENT")) {
				p.setAutopage(BridgeSendPageCommand.AUTOPAGE_CURRENT);
			} else if (tags.contains("ALL")) {
				p.setAutopage(BridgeSendPageCommand.AUTOPAGE_ALL);
			} else {
				p.setAutopage(BridgeSendPageCommand.AUTOPAGE);
			}
		} else {
			if (tags.contains("NOAUTOPAGE")) {
				p.setAutopage(BridgeSendPageCommand.AUTOPAGE_NONE);
			}
		}

		p.setRetain(tags.contains("RETAIN"));
		p.setRelease(tags.contains("RELEASE"));
		// TRANSID is only read together with RELEASE and is ignored otherwise.
		if (p.isRelease()) {
			indx = tags.indexOf("TRANSID");
			if (indx >= 0) {
				p.setTransId(ParameterParser.toString(params[indx]));
			}
		}
		indx = tags.indexOf("TRAILER");
		if (indx >= 0) {
			p.setTrailer(ParameterParser.toByteArray(params[indx]));
		}

		// set? into?
		int setX = tags.indexOf("SET");
		int intoX = tags.indexOf("INTO");
		boolean setOrInto = ((setX >= 0) || (intoX >= 0));
		if (setOrInto) {
			p.setMode(BridgeSendPageCommand.MODE_SET);
		}
		p.setOperPurge(tags.contains("OPERPURGE"));
		indx = tags.indexOf("FMHPARM");
		if (indx >= 0) {
			p.setFmhParm(ParameterParser.toString(params[indx]));
		}
		p.setLast(tags.contains("LAST"));
		BridgeCommandResult res = f.send(p);

		// SET receives the raw result bytes, which may be null, while INTO is given a one-byte
		// zero array when no data came back, so the target area is always written.
		if (setOrInto) {
			byte[] data = null;
			if (res != null) {
				data = res.getData();
			}
			if (setX >= 0) {
				params[setX] = data;
			} else if (intoX >= 0) {
				if (data == null) {
					data = new byte[1];
				}
				((IDatatype) params[intoX]).fromByteArray(data);
			}
		}
	}

	/**
	 * Only a terminal-initiated task may purge, and the facility is then cast to
	 * TerminalBridgeFacility for the call.
	 */
	public void purgeMessage(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		BridgeFacility f = env.getPrincipalFacility();
		if (f == null) {
			throw new TransactionException(TransactionException.INVREQ);
		}
		if (!f.getCurrentTaskInformation().isTerminalInitiatedTask()) {
			throw new TransactionException(TransactionException.INVREQ);
		}
		((TerminalBridgeFacility) f).purgeMessage();
	}

	public void route(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		BridgeFacility f = env.getPrincipalFacility();
		if (f == null) {
			throw new TransactionException(TransactionException.INVREQ);
		}
		if (!f.getCurrentTaskInformation().isTerminalInitiatedTask()) {
			throw new TransactionException(TransactionException.INVREQ);
		}

		// Time options are read in priority order INTERVAL, then TIME, then separate HOURS,
		// MINUTES and SECS; with none of them calendar stays null and the route command gets a
		// null time.
		int secs = 0, mins = 0, hours = 0;
		Calendar calendar = null;
		boolean AT = false;
		int indx;
		boolean hms = false;
		indx = tags.indexOf("INTERVAL");
		if (indx >= 0) {
			calendar = new GregorianCalendar();
			// The value is read as decimal hhmmss: 13045 gives secs 45, mins 30 and hours 1;
			// digits above the sixth are dropped by the final modulo.
			int hhmmss = ParameterParser.toInt(params[indx]);
			secs = hhmmss % 100;
			hhmmss = hhmmss / 100;
			mins = hhmmss % 100;
			hhmmss = hhmmss / 100;
			hours = hhmmss % 100;
		} else {
			indx = tags.indexOf("TIME");
			if (indx >= 0) {
				calendar = new GregorianCalendar();
				int hhmmss = ParameterParser.toInt(params[indx]);
				secs = hhmmss % 100;
				hhmmss = hhmmss / 100;
				mins = hhmmss % 100;
				hhmmss = hhmmss / 100;
				hours = hhmmss % 100;
				AT = true;
			} else {
				indx = tags.indexOf("HOURS");
				if (indx >= 0) {
					hours = ParameterParser.toInt(params[indx]);
					hms = true;
				}
				indx = tags.indexOf("MINUTES");
				if (indx >= 0) {
					mins = ParameterParser.toInt(params[indx]);
					hms = true;
				}
				indx = tags.indexOf("SECS");
				if (indx >= 0) {
					secs = ParameterParser.toInt(params[indx]);
					hms = true;
				}
				// The separate fields only create a calendar if at least one of them was given,
				// even when its value is zero.
				if (hms) {
					calendar = new GregorianCalendar();
				}
			}
		}
		// AT is set by a TIME value above or by the AT tag. With AT the fields are set on
		// today's calendar; otherwise they
		// are added to the current time, so 90 minutes rolls over into the hour.
		if (calendar != null) {
			AT = AT || tags.contains("AT");
			if (AT) {
				// Fields equal to zero are skipped in both branches, so with AT a zero hour keeps
				// the current hour rather than setting midnight.
				if (hours > 0) {
					calendar.set(Calendar.HOUR_OF_DAY, hours);
				}
				if (mins > 0) {
					calendar.set(Calendar.MINUTE, mins);
				}
				if (secs > 0) {
					calendar.set(Calendar.SECOND, secs);
				}
			} else {
				if (hours > 0) {
					calendar.add(Calendar.HOUR_OF_DAY, hours);
				}
				if (mins > 0) {
					calendar.add(Calendar.MINUTE, mins);
				}
				if (secs > 0) {
					calendar.add(Calendar.SECOND, secs);
				}
			}
		}

		// The route command gets the computed time, NLEOM and whichever of LDC, LIST, OPCLASS,
		// REQID, TITLE and ERRTERM were supplied, and is passed to the terminal facility's route
		// method.
		BridgeRouteCommand p = (BridgeRouteCommand) f
				.createBridgeCommand(BridgeRouteCommand.TYPE_ROUTE);
		p.setRouteTime(calendar);
		p.setRouteTime(calendar);
		p.setNlEom(tags.contains("NLEOM"));
		indx = tags.indexOf("LDC");
		if (indx >= 0) {
			p.setLogicalDeviceCode(ParameterParser.toString(params[indx]));
		}
		indx = tags.indexOf("LIST");
		if (indx >= 0) {
			p.setList(ParameterParser.toString(params[indx]));
		}
		indx = tags.indexOf("OPCLASS");
		if (indx >= 0) {
			p.setOpClass(ParameterParser.toString(params[indx]));
		}
		indx = tags.indexOf("REQID");
		if (indx >= 0) {
			p.setReqId(ParameterParser.toString(params[indx]));
		}
		indx = tags.indexOf("TITLE");
		if (indx >= 0) {
			p.setTitle(ParameterParser.toString(params[indx]));
		}
		indx = tags.indexOf("ERRTERM");
		if (indx >= 0) {
			p.setErrorTerm(ParameterParser.toString(params[indx]));
		}

		((TerminalBridgeFacility) f).route(p);
	}

	/**
	 * Shared builder for SEND MAP, TEXT and CONTROL: picks the command type, sets the control,
	 * erase, partition and mode options common to all types, adds map- or text-specific options,
	 * sends, and returns SET or INTO data.
	 */
	protected void send(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		BridgeFacility f = env.getPrincipalFacility();
		if (f == null) {
			throw new TransactionException(TransactionException.INVREQ);
		}

		// bridge command type: 1 control, 2 map, 3 map with mappingdev,
		// 4 page, 6 text, 7 text mapped, 8 text noedit
		int type = -1;
		// The first matching tag decides: MAP beats CONTROL, CONTROL beats TEXT, TEXT beats PAGE,
		// and a bare FROM is sent as plain text; with none of these the request fails with INVREQ.
		if (tags.contains("MAP")) {
			if (tags.contains("MAPPINGDEV")) {
				type = BridgeSendMapCommand.TYPE_SEND_MAP_MAPPINGDEV;
			} else {
				type = BridgeSendMapCommand.TYPE_SEND_MAP;
			}
		} else if (tags.contains("CONTROL")) {
			type = BridgeSendControlCommand.TYPE_SEND_CONTROL;
		} else if (tags.contains("TEXT")) {
			if (tags.contains("NOEDIT")) {
				type = BridgeSendTextCommand.TYPE_SEND_TEXT_NOEDIT;
			} else if (tags.contains("MAPPED")) {
				type = BridgeSendTextCommand.TYPE_SEND_TEXT_MAPPED;
			} else {
				type = BridgeSendTextCommand.TYPE_SEND_TEXT;
			}
		} else if (tags.contains("PAGE")) {
			type = BridgeSendPageCommand.TYPE_SEND_PAGE;
		} else if (tags.contains("FROM")) {
			type = BridgeSendTextCommand.TYPE_SEND_TEXT;
		} else {
			throw new TransactionException(TransactionException.INVREQ);
		}

		// Every type is handled through the BridgeSendControlCommand view first, so the facility
		// must return a subclass of it for each type chosen above.
		BridgeSendControlCommand p = (BridgeSendControlCommand) f
				.createBridgeCommand(type);

		int indx = tags.indexOf("CURSOR");
		if (indx >= 0) {
			// A CURSOR tag with a null value means the symbolic cursor position rather than a
			// numeric offset.
			if (params[indx] != null) {
				p.setCursor(ParameterParser.toInt(params[indx]));
			} else {
				p.setCursor(BridgeSendControlCommand.CURSOR_SYMBOLIC);
			}
		}

		// Flags are combined with bitwise OR; this value is stored now and stored again after the
		// line-length flag is added further down.
		int control = 0;
		if (tags.contains("PRINT")) {
			control = control | BridgeSendControlCommand.CTRL_PRINT;
		}
		if (tags.contains("FREEKB")) {
			control = control | BridgeSendControlCommand.CTRL_FREEKB;
		}
		if (tags.contains("ALARM")) {
			control = control | BridgeSendControlCommand.CTRL_ALARM;
		}
		if (tags.contains("FRSET")) {
			control = control | BridgeSendControlCommand.CTRL_FRESET;
		}
		p.setControlCode(control);

		if (tags.contains("ERASE")) {
			if (tags.contains("ALTERNATE")) {
				p.setErase(BridgeSendControlCommand.ERASE_ALTERNATE);
			} else if (tags.contains("DEFAULT")) {
				p.setErase(BridgeSendControlCommand.ERASE_DEFAULT);
			} else {
				p.setErase(BridgeSendControlCommand.ERASE);
			}
		} else if (tags.contains("ERASEAUP")) {
			p.setErase(BridgeSendControlCommand.ERASE_ALL_UNPROTECTED);
		}

		indx = tags.indexOf("MSR");
		if (indx >= 0) {
			p.setMSR(ParameterParser.toByteArray(params[indx]));
		}
		// With LDC, OUTPARTN and ACTPARTN are not read at all.
		indx = tags.indexOf("LDC");
		if (indx >= 0) {
			p.setLogicalDeviceCode(ParameterParser.toString(params[indx]));
		} else {
			indx = tags.indexOf("OUTPARTN");
			if (indx >= 0) {
				p.setOutPartition(ParameterParser.toString(params[indx]));
			}
			indx = tags.indexOf("ACTPARTN");
			if (indx >= 0) {
				p.setPartitionToActivate(ParameterParser
						.toString(params[indx]));
			}
		}
		p.setAccumulate(tags.contains("ACCUM"));

		// SET, INTO, TERMINAL, PAGING

		int setX = -1;
		int intoX = -1;
		boolean setOrInto = false;
		// SET and INTO are only looked up without TERMINAL, so a terminal send never returns data
		// to the caller.
		if (tags.contains("TERMINAL")) {
			if (tags.contains("WAIT")) {
				if (tags.contains("LAST")) {
					p.setMode(BridgeSendControlCommand.MODE_TERMINAL_WAIT_LAST);
				} else {
					p.setMode(BridgeSendControlCommand.MODE_TERMINAL_WAIT);
				}
			} else {
				if (tags.contains("LAST")) {
					p.setMode(BridgeSendControlCommand.MODE_TERMINAL_LAST);
				}
			}
		} else {
			setX = tags.indexOf("SET");
			intoX = tags.indexOf("INTO");
			setOrInto = ((setX >= 0) || (intoX >= 0));
			if (setOrInto) {
				p.setMode(BridgeSendControlCommand.MODE_SET);
			} else if (tags.contains("PAGING")) {
				p.setMode(BridgeSendControlCommand.MODE_PAGING);
			}
		}
		indx = tags.indexOf("REQID");
		if (indx >= 0) {
			p.setReqId(ParameterParser.toString(params[indx]));
		}

		// At most one line-length flag is added, checked in the order HONEOM, L40, L64, L80.
		if (tags.contains("HONEOM")) {
			control = control | BridgeSendControlCommand.CTRL_LENGTH_HONEOM;
		} else if (tags.contains("L40")) {
			control = control | BridgeSendControlCommand.CTRL_LENGTH_L40;
		} else if (tags.contains("L64")) {
			control = control | BridgeSendControlCommand.CTRL_LENGTH_L64;
		} else if (tags.contains("L80")) {
			control = control | BridgeSendControlCommand.CTRL_LENGTH_L80;
		}
		p.setControlCode(control);
		if ((type == BridgeSendMapCommand.TYPE_SEND_MAP) || (type == BridgeSendMapCommand.TYPE_SEND_MAP_MAPPINGDEV)) {
			BridgeSendMapCommand m = (BridgeSendMapCommand) p;

			indx = tags.indexOf("MAP");
			if (indx >= 0) {
				m.setName(ParameterParser.toString(params[indx]));
			}
			indx = tags.indexOf("MAPPINGDEV");
			if (indx >= 0) {
				m.setMappingDev(ParameterParser.toString(params[indx]).trim());
			}
			indx = tags.indexOf("MAPSET");
			if (indx >= 0) {
				m.setMapSet(ParameterParser.toString(params[indx]));
			}
			m.setMapOnly(tags.contains("MAPONLY"));

			// Without ACCUM, a map send with neither DATAONLY nor ERASE is marked implied-data and
			// data-only; ERASE alone turns data-only off, and DATAONLY keeps it on even with
			// ERASE; with ACCUM both flags keep their defaults.
			if (!tags.contains("ACCUM")) {
				if (!tags.contains("DATAONLY") && (!tags.contains("ERASE"))) {
					m.setImplydata(true);
					m.setDataOnly(true);
				} else {
					m.setImplydata(false);
					m.setDataOnly(tags.contains("DATAONLY")
							|| (!tags.contains("ERASE")));
				}
			}
			// FROM is padded with zero bytes or truncated to LENGTH exactly as in receiveMap.
			indx = tags.indexOf("FROM");
			if (indx >= 0) {
				byte[] data = ParameterParser.toByteArray(params[indx]);
				int lgth = -1;
				indx = tags.indexOf("LENGTH");
				if (indx >= 0) {
					lgth = ParameterParser.toInt(params[indx]);
				}
				if (data == null) {
					if (lgth < 0) {
						lgth = 0;
					}
					data = new byte[lgth];
				} else if (lgth < 0) {
					lgth = data.length;
				}

				if (data.length < lgth) {
					byte[] newData = new byte[lgth];
					System.arraycopy(data, 0, newData, 0, data.length);
					data = newData;
				} else if (data.length > lgth) {
					byte[] newData = new byte[lgth];
					System.arraycopy(data, 0, newData, 0, lgth);
					data = newData;
				}
				m.setFrom(data);
				m.setLength(lgth);
			}
			m.setNlEom(tags.contains("NLEOM"));
			indx = tags.indexOf("FMHPARM");
			if (indx >= 0) {
				m.setFmhParm(ParameterParser.toString(params[indx]));
			}

			m.setNoFlush(tags.contains("NOFLUSH"));

		} else if (type != 1) {

			BridgeSendTextCommand t = (BridgeSendTextCommand) p;
			indx = tags.indexOf("FROM");
			if (indx >= 0) {
				String data = ParameterParser.toString(params[indx]);
				int lgth = -1;
				indx = tags.indexOf("LENGTH");
				if (indx >= 0) {
					lgth = ParameterParser.toInt(params[indx]);
				}
				// With null FROM the text becomes LENGTH spaces, built in 40-space blocks and then
				// cut; LENGTH 50 gives two blocks cut to 50.
				if (data == null) {
					if (lgth < 0) {
						lgth = 0;
					}
					data = "                                        ";
					while (data.length() < lgth) {
						data = data
								+ "                                        ";
					}
					data = data.substring(0, lgth);
				} else if (lgth < 0) {
					lgth = data.length();
				}

				// StringBuffer.setLength pads with NUL characters, not spaces, so "ABC" with
				// LENGTH 5 becomes ABC followed by two NULs.
				if (data.length() < lgth) {
					StringBuffer sb = new StringBuffer(data);
					sb.setLength(lgth);
					data = sb.toString();
				} else if (data.length() > lgth) {
					data = data.substring(0, lgth);
				}
				t.setFrom(data);
				t.setLength(lgth);
			}
			t.setNlEom(tags.contains("NLEOM"));
			indx = tags.indexOf("FMHPARM");
			if (indx >= 0) {
				t.setFmhParm(ParameterParser.toString(params[indx]));
			}
			indx = tags.indexOf("HEADER");
			if (indx >= 0) {
				t.setHeader(ParameterParser.toByteArray(params[indx]));
			}
			indx = tags.indexOf("TRAILER");
			if (indx >= 0) {
				t.setTrailer(ParameterParser.toByteArray(params[indx]));
			}
			// An explicit JUSTIFY value takes priority over the JUSFIRST and JUSLAST keywords.
			indx = tags.indexOf("JUSTIFY");
			if (indx >= 0) {
				t.setJustify(ParameterParser.toInt(params[indx]));
			} else {
				if (tags.contains("JUSFIRST")) {
					t.setJustify(BridgeSendTextCommand.JUSFIRST);
				} else if (tags.contains("JUSLAST")) {
					t.setJustify(BridgeSendTextCommand.JUSLAST);
				}
			}
		}

		BridgeCommandResult res = f.send(p);

		// Same result handling as sendPage: SET takes the raw bytes or null, INTO gets at least
		// one zero byte.
		if (setOrInto) {
			byte[] data = null;
			if (res != null) {
				data = res.getData();
			}
			if (setX >= 0) {
				params[setX] = data;
			} else if (intoX >= 0) {
				if (data == null) {
					data = new byte[1];
				}
				((IDatatype) params[intoX]).fromByteArray(data);
			}
		}

	}

}
