/*
 * Implements the MQPUT1 call. The generic entry point unpacks the caller's datatype trees for the
 * object descriptor, message descriptor and put-message options into API objects, checking each
 * structure identifier first. It then finds or creates a connection and passes the message buffer
 * to the connection's mqOpen. Afterwards it writes output fields, the completion code and the
 * reason back into the caller's elements. Two typed overloads make the same checks on objects the
 * caller has already built and return the outcome in an MQPUT1Struct. The write-back helpers must
 * receive the same element arrays the parse helpers read, because both locate fields by position.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.api.MQIMessageDescriptor;
import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;
import com.welbenex.ecs.mqi.api.MQIPutMessageOptions;
import com.welbenex.ecs.mqi.api.MQIPutMessageRecord;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.jms.JMSConnection;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;

/**
 * The class has no fields, so each call builds its own descriptor objects and no state carries
 * over between calls.
 */
public class MQPUT1 extends MQRoutineAbstract implements ICallTarget2 {

	/**
	 * Descends through single-element wrappers: when the array holds exactly one IDatatype, it
	 * recurses into that child, so a group wrapping a group wrapping the real fields yields the
	 * real fields' array. A null array, an array of any other length, or a single non-IDatatype
	 * element is returned as found.
	 */
	private Object[] unwrapElements(IDatatype object) {
		Object result[] = object.getElements();
		if (result == null) {
		} else if (result.length == 1) {
			Object o = result[0];
			if (o instanceof IDatatype) {
				result = unwrapElements((IDatatype) o);
			}
		}
		return result;
	}

	/**
	 * Works like unwrapElements, but also joins two or three children, each flattened recursively,
	 * into one array in order. For example, children that yield 2 and 12 elements give a
	 * 14-element array, with the second child's elements starting at index 2. If any child
	 * flattens to null, the original children array is kept. Arrays of four or more elements are
	 * returned as they are.
	 */
	private Object[] flattenElements(IDatatype object) {
		Object result[] = object.getElements();
		if (result == null) {
		} else if (result.length == 1) {
			Object o = result[0];
			if (o instanceof IDatatype) {
				result = flattenElements((IDatatype) o);
			}
		} else if (result.length == 2) {
			// In the two- and three-child cases every child must be an IDatatype, or the cast
			// throws ClassCastException.
			IDatatype o1 = (IDatatype) result[0];
			IDatatype o2 = (IDatatype) result[1];
			Object ro1[] = flattenElements(o1);
			Object ro2[] = flattenElements(o2);
			if (ro1 != null && ro2 != null) {
				int l1 = ro1.length;
				int l2 = ro2.length;
				result = new Object[l1 + l2];
				System.arraycopy(ro1, 0, result, 0, l1);
				System.arraycopy(ro2, 0, result, l1, l2);
			}
		} else if (result.length == 3) {
			IDatatype o1 = (IDatatype) result[0];
			IDatatype o2 = (IDatatype) result[1];
			IDatatype o3 = (IDatatype) result[2];
			Object ro1[] = flattenElements(o1);
			Object ro2[] = flattenElements(o2);
			Object ro3[] = flattenElements(o3);
			if (ro1 != null && ro2 != null && ro3 != null) {
				int l1 = ro1.length;
				int l2 = ro2.length;
				int l3 = ro3.length;
				result = new Object[l1 + l2 + l3];
				System.arraycopy(ro1, 0, result, 0, l1);
				System.arraycopy(ro2, 0, result, l1, l2);
				System.arraycopy(ro3, 0, result, l1 + l2, l3);
			}
		}
		return result;
	}

	/**
	 * Maps elements by position: indexes 0 and 1 hold the structure identifier and version, and
	 * element ix + 2 feeds the setter for field ix. So element 9 holds field 7, the priority. The
	 * caller must supply at least two elements. A shorter array sets only the leading fields, and
	 * positions that have no case are not read.
	 */
	private MQIMessageDescriptor createMessageDescriptor(Object[] mdo) {

		MQIMessageDescriptor md = new MQIMessageDescriptor();

		int mdl = mdo.length;

		IDatatype odStructId = (IDatatype) mdo[0];
		md.setStructureIdentifier(odStructId.toText());

		IDatatype odStructVersion = (IDatatype) mdo[1];
		md.setStructureVersion(odStructVersion.toInt());

		if (mdl > 2) {

			// Moves the count past the two header elements, so ix counts fields rather than
			// elements.
			mdl -= 2;

			for (int ix = 0; ix < mdl; ++ix) {
				IDatatype dt = (IDatatype) mdo[ix + 2];
				switch (ix) {
				case 0: // Report
					md.setReport(dt.toInt());
					break;
				case 1: // Message type
					md.setMessageType(dt.toInt());
					break;
				case 2: // Expiry
					md.setExpiry(dt.toInt());
					break;
				case 3: // Feedback
					md.setFeedback(dt.toInt());
					break;
				case 4: // Encoding
					md.setEncoding(dt.toInt());
					break;
				case 5: // Character Set
					md.setCharacterSet(dt.toInt());
					break;
				case 6: // Format
					md.setFormat(dt.toText());
					break;
				case 7: // Priority
					md.setPriority(dt.toInt());
					break;
				case 8: // Persistenace
					md.setPersistence(dt.toInt());
					break;
				case 9: // Message Identifier
					md.setMessageId(dt.toText());
					break;
				case 10: // Correlation Identifier
					md.setCorrelationId(dt.toText());
					break;
				case 12: // Reply to queue name
					md.setReplyToQueueName(dt.toText());
					break;
				case 13: // Reply to qmgr name
					md.setReplyToQueueManagerName(dt.toText());
					break;
				case 14: // User Identifier
					md.setUserId(dt.toText());
					break;
				case 15: // Accounting Token
					md.setAccountingToken(dt.toText());
					break;
				case 16: // Application ID Data
					md.setApplicationIdData(dt.toText());
					break;
				case 17: // Put Application Type
					md.setPutApplicationType(dt.toInt());
					break;
				case 18: // Application Name
					md.setPutApplicationName(dt.toText());
					break;
				case 19: // Put Date
					md.setPutDate(dt.toText());
					break;
				case 20: // Put Time
					md.etPutTime(dt.toText());
					break;
				case 21: // Application Origin Data
					md.setApplicationOriginData(dt.toText());
					break;
				case 22: // Group Identifier
					md.setGroupId(dt.toText());
					break;
				case 23: // Message Seqence Number
					md.setMessageSequenceNumber(dt.toInt());
					break;
				case 24: // Offset
					md.setOffset(dt.toInt());
					break;
				case 25: // Message Flags
					md.setMessageFlags(dt.toInt());
					break;
				case 26: // Original Length
					md.setOriginalLength(dt.toInt());
					break;
				}
			}
		}
		return md;
	}

	/**
	 * Copies output fields from md back into the caller's elements, using the same ix + 2 layout
	 * that createMessageDescriptor read. The identifier and version elements are read into md
	 * again rather than written.
	 */
	private void updateMessageDescriptorValues(Object[] mdo, MQIMessageDescriptor md) {

		int mdl = mdo.length;

		IDatatype odStructId = (IDatatype) mdo[0];
		md.setStructureIdentifier(odStructId.toText());

		IDatatype odStructVersion = (IDatatype) mdo[1];
		md.setStructureVersion(odStructVersion.toInt());

		if (mdl > 2) {

			mdl -= 2;

			// Starts at field 6 because none of the leading fields has a write-back case.
			for (int ix = 6; ix < mdl; ++ix) {
				IDatatype dt = (IDatatype) mdo[ix + 2];
				switch (ix) {
				case 9: // Message Identifier
					dt.fromText(md.getMessageId());
					break;
				case 10: // Correlation Identifier
					dt.fromText(md.getCorrelationId());
					break;
				case 14: // User Identifier
					dt.fromText(md.getUserId());
					break;
				case 15: // Accounting Token
					dt.fromText(md.getAccountingToken());
					break;
				case 16: // Application ID Data
					dt.fromText(md.getApplicationIdData());
					break;
				case 17: // Put Application Type
					dt.fromInt(md.getPutApplicationType());
					break;
				case 18: // Application Name
					dt.fromText(md.getPutApplicationName());
					break;
				case 19: // Put Date
					dt.fromText(md.getPutDate());
					break;
				case 20: // Put Time
					dt.fromText(md.getPutTime());
					break;
				case 21: // Application Origin Data
					dt.fromText(md.getApplicationOriginData());
					break;
				case 22: // Group Identifier
					dt.fromText(md.getGroupId());
					break;
				case 23: // Message Seqence Number
					dt.fromInt(md.getMessageSequenceNumber());
					break;
				case 24: // Offset
					dt.fromInt(md.getOffset());
					break;
				}
			}
		}
	}

	/**
	 * Fills mpro from the flattened put-options elements with the same ix + 2 layout. Field 8
	 * gives the record count and field 9 the record fields. Fields 10 and 11 are kept locally as
	 * rpol and rpo_len for the record checks below.
	 */
	private void parsePutMessageOptions(Object[] mporo, MQIPutMessageOptions mpro) {
		int mporl = mporo.length;

		IDatatype mporsid = (IDatatype) mporo[0];
		mpro.setStructureIdentifier(mporsid.toText());

		IDatatype mporver = (IDatatype) mporo[1];
		mpro.setStructureVersion(mporver.toInt());

		int rpol = 0;
		int rpo_len = 0;
		if (mporl > 2) {
			// Do not include the structural identifiers in the traversal of
			// the elements
			mporl -= 2;

			// Iterate over the elements.. assuming the same order that the
			// fields are contained.. which may be incorrect. The structure
			// should ideally be parsed based in byte location.
			for (int ix = 0; ix < mporl; ++ix) {
				IDatatype dt = (IDatatype) mporo[ix + 2];
				switch (ix) {
				case 0: // Options
					mpro.setOptions(dt.toInt());
					break;
				case 2: // Context
					mpro.setContext(dt.toInt());
					break;
				case 8: // Number of records present
					mpro.setNumberOfMessagesPresent(dt.toInt());
					break;
				case 9: // Record Fields
					mpro.setRecordFields(dt.toInt());
					break;
				case 10: // Offset record
					rpol = dt.toInt();
					break;
				case 11: // Offset response
					rpo_len = dt.toInt();
					break;

				// The remaining structures are not fixed location based on the
				// above but based on a field that sets the number of records
				// available in the system. The process of de-marshalling the
				// structure would proceed as follows.
				// 1. After the number of records and the record field and
				// offset/len values are set, the next step is to check to
				// see that the both the record and len sets exist in the
				// structure.
				// 2. At case 14, where the initial record structure begins,
				// the position of the first record and response element
				// positions are identified.
				// 3. The record and response elements are then mapped to
				// corresponding variables.
				case 14:
					int nmp = mpro.getNumberOfMessagesPresent();
					// Records are parsed only when the count is positive, mporl (the element count
					// after the header) is at least 14 + 5 * nmp, and rpol lies between 0x148 and
					// 0x150 inclusive. For example, nmp = 2 needs mporl >= 24. Otherwise the
					// record and response arrays on mpro are not set.
					if (nmp > 0 && mporl >= (14 + 5 * nmp) && rpol >= 0x148 && rpol <= 0x150) {
						// Responses are read only when rpo_len equals rpol plus 108 per record.
						// For example, rpol 0x148 (328) with two records needs rpo_len 544.
						boolean pntr = rpo_len == (rpol + 108 * nmp);
						MQIPutMessageRecord pmr[] = new MQIPutMessageRecord[nmp];
						MQIResponse r[] = new MQIResponse[nmp];
						// Each record takes 5 elements from position 14. The response pairs follow
						// all the records, two elements each, from 14 + 5 * nmp.
						int recx = 14;
						int respx = 0;
						for (int ix2 = 0; ix2 < nmp; ++ix2) {
							// The response pairs come after all the record elements: with nmp = 2,
							// the pairs start at 24 and 26.
							respx = 14 + 5 * nmp + 2 * ix2;
							MQIPutMessageRecord mpr = new MQIPutMessageRecord();

							IDatatype rmid = (IDatatype) mporo[recx++];
							mpr.setMessageId(rmid.toText());

							rmid = (IDatatype) mporo[recx++];
							mpr.setCorrelationId(rmid.toText());

							rmid = (IDatatype) mporo[recx++];
							mpr.setGroupId(rmid.toText());

							rmid = (IDatatype) mporo[recx++];
							mpr.setFeedback(rmid.toInt());

							rmid = (IDatatype) mporo[recx++];
							mpr.setAccountingToken(rmid.toText());

							pmr[ix2] = mpr;

							MQIResponse response = new MQIResponse();
							if (pntr) {
								// A response is read only if its first index is below mporl.
								// Otherwise r[ix2] stays null, which updatePutMessageOptionsValues
								// checks for.
								if (respx < mporl) {
									rmid = (IDatatype) mporo[respx++];
									response.setCode(rmid.toInt());

									rmid = (IDatatype) mporo[respx++];
									response.setReason(rmid.toInt());
									r[ix2] = response;
								}
							}
						}
						mpro.setPutMessageRecords(pmr);
						mpro.setResponseRecords(r);
					}
					// Returns after field 14 whether or not records were parsed, so the loop never
					// visits later elements.
					return;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Writes results from mpro back into the caller's put-options elements. Fields 3 to 7 receive
	 * the destination counts and the resolved queue and queue manager names. At field 14, each
	 * record's five fields, and its response code and reason where present, go to the positions
	 * parsePutMessageOptions read. Records are written only when the count equals the length of
	 * the stored record array.
	 */
	private void updatePutMessageOptionsValues(Object[] mporo, MQIPutMessageOptions mpro) {
		int mporl = mporo.length;

		IDatatype mporsid = (IDatatype) mporo[0];
		mpro.setStructureIdentifier(mporsid.toText());

		IDatatype mporver = (IDatatype) mporo[1];
		mpro.setStructureVersion(mporver.toInt());

		if (mporl > 2) {
			// Do not include the structural identifiers in the traversal of
			// the elements
			mporl -= 2;

			// Iterate over the elements.. assuming the same order that the
			// fields are contained.. which may be incorrect. The structure
			// should ideally be parsed based in byte location.
			for (int ix = 3; ix < mporl; ++ix) {
				IDatatype dt = (IDatatype) mporo[ix + 2];
				switch (ix) {
				case 3: // KnownDestCount
					dt.fromInt(mpro.getKnownDestCount());
					break;
				case 4: // UnkownDestCount
					dt.fromInt(mpro.getUnknownDestCount());
					break;
				case 5: // InvalidDestCount
					dt.fromInt(mpro.getInvalidDestCount());
					break;
				case 6: // ResolvedQueueName
					dt.fromText(mpro.getResolvedQueueName());
					break;
				case 7: // ResolvedQueueManagerName
					dt.fromText(mpro.getResolvedQueueManagerName());
					break;
				case 14:
					int nmp = mpro.getNumberOfMessagesPresent();
					if (nmp > 0 && mporl >= (14 + 5 * nmp)) {
						MQIPutMessageRecord pmr[] = mpro.getPutMessageRecords();
						if (pmr != null) {
							if (pmr.length == nmp) {
								MQIResponse r[] = mpro.getResponseRecords();
								int recx = 14;
								int respx = 0;
								for (int ix2 = 0; ix2 < nmp; ++ix2) {
									respx = 14 + 5 * nmp + 2 * ix2;
									MQIPutMessageRecord mpr = pmr[ix2];

									IDatatype rmid = (IDatatype) mporo[recx++];
									rmid.fromText(mpr.getMessageId());

									rmid = (IDatatype) mporo[recx++];
									rmid.fromText(mpr.getCorrelationId());

									rmid = (IDatatype) mporo[recx++];
									rmid.fromText(mpr.getGroupId());

									rmid = (IDatatype) mporo[recx++];
									rmid.fromInt(mpr.getFeedback());

									rmid = (IDatatype) mporo[recx++];
									rmid.fromText(mpr.getAccountingToken());

									// Skips a null response array and any pair that parsing left
									// null.
									if (respx < mporl && r != null && r[ix2] != null) {
										MQIResponse response = r[ix2];
										rmid = (IDatatype) mporo[respx++];
										rmid.fromInt(response.getCode());

										rmid = (IDatatype) mporo[respx++];
										rmid.fromInt(response.getReason());
									}
								}
							}
						}
					}
					return;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Overload for a transaction environment. It checks the object, message and options
	 * identifiers in that order; a failure returns completion code 2 with reason 2044, 2026 or
	 * 2173 respectively. It then opens a queue through explicitMQOpen, resolves a connection,
	 * passes the buffer to mqOpen and closes the opened queue. The result returns the same
	 * descriptor objects together with the response code and reason.
	 */
	public MQPUT1Struct call(TransactionEnvironmentLean programenvironment, int connectionHandleValue,
			MQIObjectDescriptor objectDescriptor, MQIMessageDescriptor messageDescriptor,
			MQIPutMessageOptions messageOptions, int bufferLengthValue, String messageBufferValue) {

		// The comparison ignores case and includes the trailing spaces, so "od  " passes but "OD"
		// does not.
		if (objectDescriptor == null || !"OD  ".equalsIgnoreCase(objectDescriptor.getStructureIdentifier())) {
			return new MQPUT1Struct(objectDescriptor, messageDescriptor, messageOptions, 2, 2044);
		}

		if (messageDescriptor == null || !"MD  ".equalsIgnoreCase(messageDescriptor.getStructureIdentifier())) {
			return new MQPUT1Struct(objectDescriptor, messageDescriptor, messageOptions, 2, 2026);
		}

		if (messageOptions == null || !"PMO ".equalsIgnoreCase(messageOptions.getStructureIdentifier())) {
			return new MQPUT1Struct(objectDescriptor, messageDescriptor, messageOptions, 2, 2173);
		}

		boolean QMgrMQConSupported = false;
		MQOPENStruct oStruct = null;

		// The flag is false here, so this block runs on every call.
		if (!QMgrMQConSupported) {
			MQCONNStruct cStruct = programenvironment.getMQConnectionStruct();
			// A handle of 0 is replaced by the handle in the environment's stored connection
			// struct, when one exists.
			if (cStruct != null && connectionHandleValue == 0) {
				connectionHandleValue = cStruct.connectionHandle;
			}
			MQOPEN mqo = new MQOPEN();
			// oStruct keeps the queue handle from this open so it can be closed after the send.
			oStruct = mqo.explicitMQOpen(programenvironment, connectionHandleValue, 8196);
		}

		// Create connection for performing the open
		MQIConnectionManager cfm = MQIConnectionManagerAbstract.getInstance();
		// Looks the connection up by handle. A new connection is made only when none is found and
		// the handle is 0; otherwise the call returns reason 2018.
		MQIConnection connection = cfm.getExistingConnection(connectionHandleValue);
		if (connection == null) {
			if (connectionHandleValue == 0) {
				Object connectorInstance = null;
				// Reuses a connector already stored in the environment; without one,
				// mqConnect(null, null) creates the connection.
				connectorInstance = programenvironment.getJMSConnection(null);
				if (connectorInstance != null) {
					connection = cfm.mqConnect(connectorInstance);
				} else {
					connection = cfm.mqConnect(null, null);
				}
				if (connection instanceof JMSConnection) {
					try {
						// Stores the new connection's instance in the environment so later calls
						// find it through getJMSConnection. A failure here is ignored and the call
						// goes on.
						programenvironment.setJMSConnection(null, ((JMSConnection) connection).getConnectionInstance());
					} catch (Exception e) {
						// Connection instance not established
					}
				}
			}
			if (connection == null) {
				return new MQPUT1Struct(objectDescriptor, messageDescriptor, messageOptions, 2, 2018);
			}
		}

		byte[] messageBuffer = new byte[bufferLengthValue];

		// getBytes() encodes the string with the platform default charset.
		messageBuffer = messageBufferValue.getBytes();

		connection.mqOpen(objectDescriptor, messageDescriptor, messageOptions, messageBuffer);

		// The result of mqOpen is read afterwards from the connection's getResponse, not from a
		// return value.
		MQIResponse response = connection.getResponse();

		// Close the queue opened above
		if (oStruct != null) {
			MQCONNStruct cStruct = programenvironment.getMQConnectionStruct();
			MQCLOSE mqc = new MQCLOSE();
			// Closes the queue using the handle from the environment's connection struct and the
			// queue handle that explicitMQOpen returned.
			mqc.call(programenvironment, cStruct.connectionHandle, oStruct.queueHandle, 0);
		}

		return new MQPUT1Struct(objectDescriptor, messageDescriptor, messageOptions, response.getCode(), response.getReason());
	}

	/**
	 * Makes the same checks and the same mqOpen call as the transaction overload, but opens and
	 * closes no queue. For handle 0, a connection is created only when the environment reports
	 * that it runs in a transaction environment.
	 */
	public MQPUT1Struct call(IProgramEnvironment programenvironment, int connectionHandleValue,
			MQIObjectDescriptor objectDescriptor, MQIMessageDescriptor messageDescriptor,
			MQIPutMessageOptions messageOptions, int bufferLengthValue, String messageBufferValue) {

		if (objectDescriptor == null || !"OD  ".equalsIgnoreCase(objectDescriptor.getStructureIdentifier())) {
			return new MQPUT1Struct(objectDescriptor, messageDescriptor, messageOptions, 2, 2044);
		}

		if (messageDescriptor == null || !"MD  ".equalsIgnoreCase(messageDescriptor.getStructureIdentifier())) {
			return new MQPUT1Struct(objectDescriptor, messageDescriptor, messageOptions, 2, 2026);
		}

		if (messageOptions == null || !"PMO ".equalsIgnoreCase(messageOptions.getStructureIdentifier())) {
			return new MQPUT1Struct(objectDescriptor, messageDescriptor, messageOptions, 2, 2173);
		}

		// Create connection for performing the open
		MQIConnectionManager cfm = MQIConnectionManagerAbstract.getInstance();
		MQIConnection connection = cfm.getExistingConnection(connectionHandleValue);
		if (connection == null) {
			if (connectionHandleValue == 0 && programenvironment.isExecutingInTransactionEnvironment()) {
				Object connectorInstance = null;
				connectorInstance = programenvironment.getJMSConnection(null);
				if (connectorInstance != null) {
					connection = cfm.mqConnect(connectorInstance);
				} else {
					connection = cfm.mqConnect(null, null);
				}
				if (connection instanceof JMSConnection) {
					try {
						programenvironment.setJMSConnection(null, ((JMSConnection) connection).getConnectionInstance());
					} catch (Exception e) {
						// Connection instance not established
					}
				}
			}
			if (connection == null) {
				return new MQPUT1Struct(objectDescriptor, messageDescriptor, messageOptions, 2, 2018);
			}
		}

		byte[] messageBuffer = new byte[bufferLengthValue];

		messageBuffer = messageBufferValue.getBytes();

		connection.mqOpen(objectDescriptor, messageDescriptor, messageOptions, messageBuffer);

		MQIResponse response = connection.getResponse();

		return new MQPUT1Struct(objectDescriptor, messageDescriptor, messageOptions, response.getCode(),
				response.getReason());
	}

	/**
	 * Entry point for the interpreter. The eight args are datatype elements in MQPUT1 order, and
	 * results are written into them rather than returned, so every exit returns "0". Each
	 * structure is converted, checked and parsed before any connection work. A bad structure
	 * therefore fails with completion code 2 and its reason without touching a connection.
	 */
	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] assigned, Object args[]) {

		/**
		 * MQPUT1 (HConn,ObjectDescriptor,MessageDescriptor,PutMessageOptions,BufferLength,
		 * Buffer(BufferLength),CompletionCode,Reason)
		 */

		if (args == null || args.length != 8)
			throw new RuntimeException("Invalid number of parameters");

		// Each argument must be an IDatatype, or the cast throws ClassCastException.
		IDatatype hconn = (IDatatype) args[0];
		IDatatype objectd = (IDatatype) args[1];
		IDatatype messaged = (IDatatype) args[2];
		IDatatype putopt = (IDatatype) args[3];
		IDatatype msglh = (IDatatype) args[4];
		IDatatype message = (IDatatype) args[5];
		IDatatype cmpcode = (IDatatype) args[6];
		IDatatype rreason = (IDatatype) args[7];

		/**
		 * Processing the object descriptor.
		 */

		Object od[] = convertObjectDescriptorToArray(objectd);

		// Fewer than two elements means there is no identifier and version, so the descriptor is
		// rejected just as a wrong identifier is.
		if (od == null || od.length < 2) {
			cmpcode.fromInt(2);
			rreason.fromInt(2044);
			return "0";
		}

		IDatatype odStructId = (IDatatype) od[0];
		String structId = odStructId.toText();
		if (!"OD  ".equalsIgnoreCase(structId)) {
			cmpcode.fromInt(2);
			rreason.fromInt(2044);
			return "0";
		}

		MQIObjectDescriptor objd = new MQIObjectDescriptor();

		convertToObjectDescriptor(od, objd);

		/**
		 * Processing the message descriptor.
		 */
		Object md[] = unwrapElements(messaged);

		if (md == null || md.length < 2) {
			cmpcode.fromInt(2);
			rreason.fromInt(2026);
			return "0";
		}

		IDatatype mdStructId = (IDatatype) md[0];
		structId = mdStructId.toText();
		if (!"MD  ".equalsIgnoreCase(structId)) {
			cmpcode.fromInt(2);
			rreason.fromInt(2026);
			return "0";
		}

		// createMessageDescriptor needs the identifier and version at indexes 0 and 1, which the
		// checks above guarantee.
		MQIMessageDescriptor msgd = createMessageDescriptor(md);

		/**
		 * Processing the put options.
		 */
		Object mpo[] = flattenElements(putopt);

		// The put options are flattened rather than only unwrapped, so nested groups of two or
		// three become one positional array for parsePutMessageOptions.
		if (mpo == null || mpo.length < 2) {
			cmpcode.fromInt(2);
			rreason.fromInt(2173);
			return "0";
		}

		IDatatype mpoStructId = (IDatatype) mpo[0];
		structId = mpoStructId.toText();
		if (!"PMO ".equalsIgnoreCase(structId)) {
			cmpcode.fromInt(2);
			rreason.fromInt(2173);
			return "0";
		}

		MQIPutMessageOptions mpro = new MQIPutMessageOptions();

		parsePutMessageOptions(mpo, mpro);

		int connectionHandleValue = hconn.toInt();
		MQOPENStruct oStruct = null;

		// A queue is opened first only in a transaction environment. programenvironment must then
		// be a Context whose transaction environment is a TransactionEnvironmentLean, or the casts
		// throw.
		if (programenvironment.isExecutingInTransactionEnvironment()) {
			TransactionEnvironmentLean tenv = (TransactionEnvironmentLean) (((Context) programenvironment)
					.getTransactionEnvironment());

			boolean QMgrMQConSupported = false;

			if (!QMgrMQConSupported) {
				MQCONNStruct cStruct = tenv.getMQConnectionStruct();
				if (cStruct != null && connectionHandleValue == 0) {
					connectionHandleValue = cStruct.connectionHandle;
				}
				MQOPEN mqo = new MQOPEN();
				oStruct = mqo.explicitMQOpen(programenvironment, connectionHandleValue);
			}
		}

		// Create connection for performing the open
		MQIConnectionManager cfm = MQIConnectionManagerAbstract.getInstance();
		MQIConnection connection = cfm.getExistingConnection(connectionHandleValue);
		if (connection == null) {
			// Unlike the transaction overload, a new connection for handle 0 is created only
			// inside a transaction environment; any other miss ends with reason 2018.
			if (connectionHandleValue == 0 && programenvironment.isExecutingInTransactionEnvironment()) {
				Object connectorInstance = null;
				connectorInstance = programenvironment.getJMSConnection(null);
				if (connectorInstance != null) {
					connection = cfm.mqConnect(connectorInstance);
				} else {
					connection = cfm.mqConnect(null, null);
				}
				if (connection instanceof JMSConnection) {
					try {
						programenvironment.setJMSConnection(null, ((JMSConnection) connection).getConnectionInstance());
					} catch (Exception e) {
						// Connection instance not established
					}
				}
			}
			if (connection == null) {
				cmpcode.fromInt(2);
				rreason.fromInt(2018);
				return "0";
			}
		}

		// BufferLength sets how many bytes non-string formats copy from the message element,
		// starting at offset 0.
		int sbuf = msglh.toInt();

		byte messageBuffer[] = new byte[sbuf];

		// The format is trimmed and compared ignoring case, so "mqstr   " also selects the text
		// path, which sends the text's bytes in the default charset.
		if (msgd.getFormat().trim().equalsIgnoreCase("MQSTR")) {
			messageBuffer = message.toText().getBytes();
		} else {
			message.toByteArray(messageBuffer, 0, sbuf);
		}

		connection.mqOpen(objd, msgd, mpro, messageBuffer);

		MQIResponse response = connection.getResponse();

		// Read right after mqOpen, before the write-back helpers and the queue close run.
		int code = response.getCode();
		int reason = response.getReason();

		/**
		 * Copy the structures back to the caller's parameters.
		 */

		updateObjectDescriptorValues(od, objd);

		// Each update helper writes into the same element arrays that were parsed, so changes land
		// directly in the caller's argument structures.
		updateMessageDescriptorValues(md, msgd);

		updatePutMessageOptionsValues(mpo, mpro);

		// The completion code and reason are set after the write-back; the queue opened earlier is
		// closed only after that.
		cmpcode.fromInt(code);
		rreason.fromInt(reason);

		// Close the queue opened above
		if (oStruct != null) {
			TransactionEnvironmentLean tenv = (TransactionEnvironmentLean) (((Context) programenvironment)
					.getTransactionEnvironment());
			// Uses the handle from the environment's connection struct rather than
			// connectionHandleValue to close the queue.
			MQCONNStruct cStruct = tenv.getMQConnectionStruct();
			MQCLOSE mqc = new MQCLOSE();
			mqc.call(programenvironment, cStruct.connectionHandle, oStruct.queueHandle, 0);
		}

		return "0";
	}

}
