/*
 * Routes BMS-style send, receive and purge requests to display partitions and presents the results
 * through a FormPresenter. The public send and receive methods dispatch on a numeric command type
 * to private handlers. Each handler picks a target partition (one named in the command, looked up
 * in the current partition set, or else that set's current partition), may switch the current
 * partition, and loads the map set and map into the partition when needed before handing the work
 * to the partition. A base partition set exists from construction; named sets are loaded by SEND
 * PARTITIONSET, cached by name and then become current. Failures are written into one shared
 * status object, which getBMSStatus hands out as a clone.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;
import com.welbenex.etp.presentation.controller.bms.file.BMSFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds mutable per-controller state (the current partition set and the shared status), and none
 * of its methods synchronize, so each command runs against whatever state the previous command
 * left.
 */
public class BMSController {
	// current active partition is determined by the currentActivePartitionSet
	private FormPresenter formPresenter;

	/**
	 * Named partition sets loaded by sendPartitionSet, keyed by the exact name given, so lookups
	 * are case-sensitive; the base set is never stored here and is reached with a null name
	 * instead.
	 */
	private Map<String, ActivePartitionSet> activePartitionSets = new HashMap<String, ActivePartitionSet>();
	/**
	 * Built by the constructor and never replaced; getActivePartitionSet returns it whenever the
	 * requested name is null.
	 */
	private ActivePartitionSet baseActivePartitionSet;
	/**
	 * Starts as the base set and is reassigned only by sendPartitionSet.
	 */
	private ActivePartitionSet currentActivePartitionSet; // current active partition set in use

	private boolean isTrace;
	private boolean isUpperCaseTranslation;

	/**
	 * A single instance updated in place by every failing handler; nothing in this class resets it
	 * on success, so it keeps the most recent failure until another failure overwrites it.
	 */
	private final BMSStatus bmsStatus = new BMSStatus(0, 0, null);

	/**
	 * Defaults to no upper-case translation and no tracing.
	 */
	public BMSController(FormPresenter formPresenter) {
		this(formPresenter, false, false);
	}

	public BMSController(FormPresenter formPresenter, boolean uppercaseTranslation, boolean trace) {
		this.formPresenter = formPresenter;
		// The trace flag is passed to the presenter as well, so the presenter's dump output and
		// this controller's trace calls are switched on together.
		formPresenter.setTrace(trace);
		isTrace = trace;
		// The constructor argument goes to the base partition set and to the
		// isUpperCaseTranslation field.
		isUpperCaseTranslation = uppercaseTranslation;
		baseActivePartitionSet = new ActivePartitionSet(uppercaseTranslation, trace);
		currentActivePartitionSet = baseActivePartitionSet;
	}

	public boolean isUpperCaseTranslation() {
		return isUpperCaseTranslation;
	}

	/**
	 * Changes nothing, not even the flag, when the value is unchanged or there is no current
	 * partition; otherwise it updates the current partition first and then the controller's flag.
	 */
	public void setUpperCaseTranslation(boolean uppercaseTranslation) {
		if (isUpperCaseTranslation != uppercaseTranslation && currentActivePartitionSet != null && currentActivePartitionSet.getCurrentActivePartition() != null) {
			currentActivePartitionSet.getCurrentActivePartition().setUpperCaseTranslation(uppercaseTranslation);
			isUpperCaseTranslation = uppercaseTranslation;
		}
	}

	// change upper case translation
	// set upper case translation if the current state of upper case translation is false
	// a set upper case translation of false will be ignored to prevent a toggling uppercase translation during a transaction
	public void setUpperCaseTranslationOnTransaction(boolean uppercaseTranslation) {
		// only allow a change of uppercase translation to true
		if (!isUpperCaseTranslation && uppercaseTranslation) {
			// Only the current partition is changed here; the controller's isUpperCaseTranslation
			// flag keeps its value, so later calls still pass the outer test. The partition is
			// touched only when its isUpperCaseTranslationAndNotASIS result is not already true.
			if (currentActivePartitionSet != null && currentActivePartitionSet.getCurrentActivePartition() != null) {
				if (currentActivePartitionSet.getCurrentActivePartition().isUpperCaseTranslationAndNotASIS() != uppercaseTranslation) {
					currentActivePartitionSet.getCurrentActivePartition().setUpperCaseTranslation(uppercaseTranslation);
				}
			}
		}
	}

	/**
	 * Writes a fixed prefix line and then lets the presenter dump the exception itself.
	 */
	private final void trace(Exception e) {
		trace("An exception occurred, e=");
		formPresenter.dump(e);
	}

	private final void trace(String x) {
		formPresenter.dump("BMSController: " + x);
	}

	public boolean isTrace() {
		return isTrace;
	}

	public FormPresenter getFormPresenter() {
		return formPresenter;
	}

	/**
	 * A null name selects the base set; any other name returns the cached set or null when it has
	 * not been loaded yet.
	 */
	private ActivePartitionSet getActivePartitionSet(String name) {
		if (name == null)
			return baseActivePartitionSet;
		else
			return activePartitionSets.get(name);
	}

	private void addActivePartitionSet(String name, ActivePartitionSet activePartitionSet) {
		activePartitionSets.put(name, activePartitionSet);
	}

	public ActivePartition getCurrentActivePartition() {
		return currentActivePartitionSet.getCurrentActivePartition();
	}

	/**
	 * Looks only in the current partition set; a null result is turned by the callers into an
	 * INVPARTN status.
	 */
	private ActivePartition getActivePartition(String name) {
		return currentActivePartitionSet.getActivePartition(name);
	}

	/**
	 * Resolves the target partition before any activation, so when both 'out' and 'activate' are
	 * given, the control settings go to the 'out' partition (or to the partition that was current
	 * before this call), not to the newly activated one. Returns false with INVPARTN if either
	 * name is unknown.
	 */
	private boolean sendControl(BMSSendControlCommand sendControlCommand) {
		ActivePartition activePartition = null;
		String outPartition = sendControlCommand.getOutPartition();
		if (outPartition != null) {
			activePartition = getActivePartition(outPartition);
			if (activePartition == null) {
				bmsStatus.updateStatus(BMSStatus.INVPARTN, 0, "Invalid 'out' partition specified: '" + outPartition + "'");
				return false;
			}
		} else
			activePartition = getCurrentActivePartition();

		String actPartition = sendControlCommand.getPartitionToActivate();
		if (actPartition != null) {
			// An unknown 'activate' name fails here, after the target was resolved but before any
			// setting is applied to it.
			boolean result = currentActivePartitionSet.setCurrentActivePartition(actPartition);
			if (!result) {
				bmsStatus.updateStatus(BMSStatus.INVPARTN, 0, "Invalid 'activate' partition specified: '" + actPartition + "'");
				return false;
			}
		}

		// All four settings must be on the partition before sendControl, which reads them when it
		// builds the output.
		activePartition.setCursor(sendControlCommand.getCursor());
		activePartition.setFormfeed(sendControlCommand.isFormfeed());
		activePartition.setErase(sendControlCommand.getErase());
		activePartition.setControlCode(sendControlCommand.getControlCode());

		boolean result = activePartition.sendControl(formPresenter);
		if (!result) {
			// The partition keeps its own abend code, response codes and message; they are copied
			// into the shared status only on failure.
			bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(), activePartition.getResponseCode2(), activePartition.getStatusMessage());
			if (isTrace) {
				trace("SEND CONTROL failed, status=" + bmsStatus);
			}
		}
		if (isTrace) {
			trace("Returning from SEND CONTROL");
		}
		return result;
	}

	/**
	 * Follows the same partition selection and activation as sendControl, then makes sure the
	 * requested map is loaded, optionally marks attribute bytes in the caller's data buffer, and
	 * hands the buffer to the partition. Returns false with a status set on any failure.
	 */
	private boolean sendMap(BMSSendMapCommand sendMapCommand) {
		if (isTrace) {
			trace("Called SEND MAP");
		}
		ActivePartition activePartition = null;
		String outPartition = sendMapCommand.getOutPartition();
		if (outPartition != null) {
			activePartition = getActivePartition(outPartition);
			if (activePartition == null) {
				bmsStatus.updateStatus(BMSStatus.INVPARTN, 0, "Invalid 'out' partition specified: '" + outPartition + "'");
				return false;
			}
		} else
			activePartition = getCurrentActivePartition();

		String actPartition = sendMapCommand.getPartitionToActivate();
		if (actPartition != null) {
			if (isTrace) {
				trace("Attempting to make partition named '" + actPartition + "' the active partition");
			}
			boolean result = currentActivePartitionSet.setCurrentActivePartition(actPartition);
			if (!result){
				if (isTrace) {
					trace("The partition specified is invalid");
				}
				bmsStatus.updateStatus(BMSStatus.INVPARTN, 0, "Invalid 'activate' partition specified: '" + actPartition + "'");
				return false;
			}
		}
		if (isTrace) {
			trace("The active partition is '" + activePartition.getName() + "'");
		}
		
		activePartition.setCursor(sendMapCommand.getCursor());
		activePartition.setFormfeed(sendMapCommand.isFormfeed());
		activePartition.setErase(sendMapCommand.getErase());
		activePartition.setControlCode(sendMapCommand.getControlCode());
		activePartition.setAccumulate(sendMapCommand.isAccumulate());

		if (isTrace) {
			trace("Cursor=" + sendMapCommand.getCursor() + ", formfeed=" + sendMapCommand.isFormfeed() + ", erase=" + sendMapCommand.getErase() + ", control code=" + sendMapCommand.getControlCode()
					+ ", accumulate=" + sendMapCommand.isAccumulate());
		}

		String mapSetName = sendMapCommand.getMapSet();
		String mapName = sendMapCommand.getName();

		// For example, a command naming map "A" with no map set looks for map set "A".
		if (mapSetName == null) // the map set is the same as the map
			mapSetName = mapName;
		if (isTrace) {
			trace("Map name='" + mapName + "', mapSetName='" + mapSetName + "'");
		}

		byte[] from = sendMapCommand.getFrom();
		int len = sendMapCommand.getLength();
		boolean isMapOnly = sendMapCommand.isMapOnly();
		boolean isDataOnly = sendMapCommand.isDataOnly();
		boolean isImplydata = sendMapCommand.isImplydata();

		FormSetBundleInfo formSetBundleInfo = null;
		FormSetInfo formSetInfo = null;
		FormInfo formInfo = null;

		// Empty strings stand in for a partition with nothing loaded, so the name comparisons
		// below never see null and always fail for such a partition.
		DisplayMapSetObject dmso = activePartition.getMapSet();
		DisplayMapObject dmo = activePartition.getMap();
		String apMapsetName = (dmso != null) ? dmso.getName() : "";
		String apMapName = (dmo != null) ? dmo.getName() : "";
		// The map is reused only for DATAONLY with the same map set and map (compared ignoring
		// case); any other send, even of the same map, reloads it. For example, map "M1" of set
		// "S1" already loaded and sent again without DATAONLY is read again.
		if (!isDataOnly || !mapSetName.equalsIgnoreCase(apMapsetName) || !mapName.equalsIgnoreCase(apMapName)) {
			// need to load or reload the form
			if (isTrace) {
				trace("Active partition did not currently have this map loaded");
			}
			BMSFile bmsFile = null;
			FormSetBundleInfoProducer formSetBundleInfoProducer = formPresenter.getFormProducer().getFormSetBundleInfoProducer();
			try {
				if (isTrace) {
					trace("Attempting to open legacy BMS form file named '" + mapSetName + "'...");
				}
				// Constructing BMSFile is what throws IOException when the legacy file cannot be
				// opened, and that exception selects the fallback producer path.
				bmsFile = new BMSFile(mapSetName, isTrace, formPresenter.getDumpPrintWriter());
				formSetBundleInfo = bmsFile.getFormSetBundleInfo(formSetBundleInfoProducer);
			} catch (IOException e) {
				if (isTrace) {
					trace("Could not open legacy BMS form file, attempting to open new form file...");
				}
				try {
					// An IOException from the producer is ignored; a null bundle then fails with
					// ABMM, whose message carries the first exception's text.
					formSetBundleInfo = formSetBundleInfoProducer.readFormSetBundleInfo(mapSetName);
				} catch (IOException ex) {
				}
				if (formSetBundleInfo == null) {
					bmsStatus.updateStatus("ABMM", BMSStatus.ERROR, 0, "Could not find BMS map set bundle: '" + mapSetName + "' (make sure that the filename is not mixed case), msg=" + e.getMessage());
					return false;
				}
			}
			if (isTrace) {
				trace("bmsFile=" + bmsFile);
			}

			// The legacy file is asked first at each level (map set, then map); its null answer
			// falls back to the bundle and then to the map set lookup.
			if (bmsFile != null)
				formSetInfo = bmsFile.getFormSetInfo(formSetBundleInfo, mapSetName);
			if (formSetInfo == null) { // can happen if either reading not by BMS (null bmsFile) or if old BMS
										// definition not matching format
				formSetInfo = formSetBundleInfo.getFormSetInfo(mapSetName);
				if (formSetInfo == null) {
					bmsStatus.updateStatus("ABMM", BMSStatus.ERROR, 0, "Could not find BMS map set: '" + mapSetName + "', make sure that the filename is not mixed case");
					return false;
				}
			}
			if (isTrace) {
				trace("formSetInfo=" + formSetInfo);
			}

			if (bmsFile != null)
				formInfo = bmsFile.getFormInfo(formSetBundleInfo, formSetInfo, mapName);
			if (formInfo == null) { // can happen if either reading not by BMS (null bmsFile) or if old BMS
									// definition not matching format
				formInfo = formSetInfo.getFormInfo(mapName);
				if (formInfo == null) {
					bmsStatus.updateStatus("ABMO", BMSStatus.ERROR, 0, "Could not find BMS map: '" + mapName + "'");
					return false;
				}
			}
			if (isTrace) {
				trace("formInfo=" + formInfo);
			}

			// The new display objects replace whatever map the partition held, which the names
			// captured above no longer reflect.
			DisplayMapSetObject displayMapSetObject = DisplayMapSetObject.createDisplayMapSetObject(formSetBundleInfo, formSetInfo);
			DisplayMapObject displayMapObject = DisplayMapObject.createDisplayMapObject(displayMapSetObject, formInfo);
			activePartition.setMap(displayMapSetObject, displayMapObject);
		}

		DisplayMapObject map = activePartition.getMap();
		DisplayMapSetObject mapset = activePartition.getMapSet();
		
		// with MDT help on, walk the fields of the data buffer and set the MDT bit in their attribute bytes
		if (activePartition.isMDTHelpOn() && map != null && mapset != null) {
			// Set only when the map set and map now loaded carry the same names as those loaded
			// before this call.
			boolean isExistingActive =false;
			mapName = map.getName();
			mapSetName = mapset.getName();
			// The map and map set names that were loaded before this call are compared with the
			// names that are loaded now. If both match, zero attribute bytes in the new
			// data are taken from the same offset in the partition buffer.
			if (mapSetName.equalsIgnoreCase(apMapsetName) && mapName.equalsIgnoreCase(apMapName)) {
				isExistingActive = true;
			}
			
			byte apb[] = activePartition.getBuffer();
			int index = 0;
			// A TIOA prefix shifts the first field's bytes 12 positions into the buffer.
			if (map.isTIOAPrefix()) {
				index = 12;
			}
			DisplayFieldObject[] fields = activePartition.getFields();
			int numFields = fields.length;
			String groupName = null;
			String lastGroupName = null;
			int mode = mapset.getMode();
			boolean isInputOnly = (mode == 1);
			boolean isBlockMode = (map.getDataFormat() == 1);
			
			int dsAtts = map.getDataStructureAttributes();
			int extAtts = map.getExtendedAttributes();
			
			// An explicit non-zero data structure attribute value is kept as is; the default
			// applies only when it is zero and the extended attributes value is 2.
			if (dsAtts == 0) {
				// default to highlighting, color, programmed symbol and field validation
				if (extAtts == 2) {
					dsAtts = 0x47;
				}
			}
			
			char attrChar = 0, extAttrColorChar = 0, extAttrPSChar = 0, extAttrHilightChar = 0,
					extAttrValidnChar = 0, extAttrOutlineChar = 0,
					extAttrSOSIChar = 0, extAttrTranspChar = 0;
			int fieldLengthFiller = 0;
			int fieldNumCursorOverride = -1;
			// Each field occurrence takes 2 bytes, then one attribute byte, then one byte for each
			// bit set in dsAtts, then fieldLen data bytes. For example, with only the color bit
			// set and fieldLen 5 starting at index 0: the attribute is read at 2, color at 3, and
			// index ends at 9. The walk stops as soon as a field would end past len.
			outer:
			for (int i=0;i<numFields;i++) {
				DisplayFieldObject field = fields[i];

				String name = field.getName();
				if (name != null) {
					groupName = field.getGroupName();
					int occurs = field.getOccurs();
					// An occurs value of zero or less still counts as one occurrence.
					if (occurs < 1) {
						occurs = 1;
					}
					// A group whose fields repeat is walked field by field, the same as ungrouped
					// fields.
					if (groupName != null && occurs > 1)
						groupName = null;
					int fieldLen = activePartition.getFieldLength(field, true);
				
					for (int j=1;j<=occurs;j++) {
						// With MAPONLY no occurrence is processed, so the buffer is left untouched
						// and index never moves.
						if (isMapOnly)
							continue;
	
						int endIndex = index+fieldLen;
					
						if (groupName != null) {
							// Only the first field of a group carries the attribute bytes; later
							// members of the same group just advance index by their data length.
							if (lastGroupName == null || !groupName.equalsIgnoreCase(lastGroupName)) {
								// set attributes for the first field in the group
								index += 2;
								// The listed byte values get bit 0x02 set in place, which changes
								// the caller's 'from' array before it is sent.
								switch(from[index]) {
								case (byte)0xC1: case (byte)0xC9: case (byte)0xD1: case (byte)0xD9:
								case (byte)0xE9: case (byte)0xF1: case (byte)0xF9:
								case (byte)0x4D: case (byte)0x5D: case (byte)0x6D: case (byte)0x7D:
									from[index] |= 0x02;
								}
								// A zero attribute byte inherits the byte at the same offset of
								// the partition's current buffer, so a DATAONLY resend of the same
								// map keeps earlier attributes.
								if (isExistingActive) {
									if (from[index] == 0x0) {
										from[index] = apb[index];
									}
								}
								attrChar = (char) (from[index++] & 0xff);
								endIndex += 3;
								if ((dsAtts & 0x02) == 0x02) { // color
									extAttrColorChar = (char) (from[index++] & 0xff);
									endIndex++;
								}
								if ((dsAtts & DisplayObject.ATTS_PS) == DisplayObject.ATTS_PS) { // programmed symbol
									extAttrPSChar = (char) (from[index++] & 0xff);
									endIndex++;
								}
								if ((dsAtts & DisplayObject.ATTS_HILIGHT) == DisplayObject.ATTS_HILIGHT) { // highlighting
									extAttrHilightChar = (char) (from[index++] & 0xff);
									endIndex++;
								}
								if ((dsAtts & DisplayObject.ATTS_VALIDN) == DisplayObject.ATTS_VALIDN) { // field validation
									extAttrValidnChar = (char) (from[index++] & 0xff);
									endIndex++;
								}
								if ((dsAtts & DisplayObject.ATTS_OUTLINE) == DisplayObject.ATTS_OUTLINE) { // outlining
									extAttrOutlineChar = (char) (from[index++] & 0xff);
									endIndex++;
								}
								if ((dsAtts & DisplayObject.ATTS_SOSI) == DisplayObject.ATTS_SOSI) { // SOSI
									extAttrSOSIChar = (char) (from[index++] & 0xff);
									endIndex++;
								}
								if ((dsAtts & DisplayObject.ATTS_TRANSP) == DisplayObject.ATTS_TRANSP) { // transparency
									extAttrTranspChar = (char) (from[index++] & 0xff);
									endIndex++;
								}
							}
						} else {
							index += 2;
							switch(from[index]) {
							case (byte)0xC1: case (byte)0xC9: case (byte)0xD1: case (byte)0xD9:
							case (byte)0xE9: case (byte)0xF1: case (byte)0xF9:
							case (byte)0x4D: case (byte)0x5D: case (byte)0x6D: case (byte)0x7D:
								from[index] |= 0x02;
							}
							if (isExistingActive) {
								if (from[index] == 0x0) {
									from[index] = apb[index];
								}
							}
							attrChar = (char) (from[index++] & 0xff);
							endIndex += 3;
							// Stops here so that no extended attribute byte beyond len is read for
							// an ungrouped field.
							if (endIndex > len)
								break outer;
							if ((dsAtts & 0x02) == 0x02) { // color
								extAttrColorChar = (char) (from[index++] & 0xff);
								endIndex++;
							}
							if ((dsAtts & DisplayObject.ATTS_PS) == DisplayObject.ATTS_PS) { // programmed symbol
								extAttrPSChar = (char) (from[index++] & 0xff);
								endIndex++;
							}
							if ((dsAtts & DisplayObject.ATTS_HILIGHT) == DisplayObject.ATTS_HILIGHT) { // highlighting
								extAttrHilightChar = (char) (from[index++] & 0xff);
								endIndex++;
							}
							if ((dsAtts & DisplayObject.ATTS_VALIDN) == DisplayObject.ATTS_VALIDN) { // field validation
								extAttrValidnChar = (char) (from[index++] & 0xff);
								endIndex++;
							}
							if ((dsAtts & DisplayObject.ATTS_OUTLINE) == DisplayObject.ATTS_OUTLINE) { // outlining
								extAttrOutlineChar = (char) (from[index++] & 0xff);
								endIndex++;
							}
							if ((dsAtts & DisplayObject.ATTS_SOSI) == DisplayObject.ATTS_SOSI) { // SOSI
								extAttrSOSIChar = (char) (from[index++] & 0xff);
								endIndex++;
							}
							if ((dsAtts & DisplayObject.ATTS_TRANSP) == DisplayObject.ATTS_TRANSP) { // transparency
								extAttrTranspChar = (char) (from[index++] & 0xff);
								endIndex++;
							}
						}
						if (endIndex > len)
							break outer;
						// Remembered after each occurrence so the next field of the same group
						// skips the attribute bytes.
						lastGroupName = groupName;
						index = endIndex;
						if (index >= len)
							break outer;
					}
				}
			}
		}


		// The partition receives the same array, including any attribute bytes changed above,
		// along with the MAPONLY, DATAONLY and IMPLYDATA flags.
		boolean result = activePartition.sendMap(formPresenter, from, len, isMapOnly, isDataOnly, isImplydata);
		if (!result) {
			bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(), activePartition.getResponseCode2(), activePartition.getStatusMessage());
			if (isTrace) {
				trace("SEND MAP failed, status=" + bmsStatus);
			}
		}
		if (isTrace) {
			trace("Returning from SEND MAP");
		}
		return result;
	}

	/**
	 * Selects the 'in' partition the same way the send handlers do, loads the requested map when
	 * it differs from the loaded one, then reads either from the terminal or from the caller's
	 * buffer. Returns null on failure, with the status set.
	 */
	private BMSReceiveResult receiveMap(BMSReceiveMapCommand receiveMapCommand, Object env) {
		ActivePartition activePartition = null;
		String inPartition = receiveMapCommand.getInPartition();
		if (inPartition != null) {
			activePartition = getActivePartition(inPartition);
			if (activePartition == null) {
				bmsStatus.updateStatus(BMSStatus.INVPARTN, 0, "Invalid 'in' partition specified: '" + inPartition + "'");
				return null;
			}
		} else {
			activePartition = getCurrentActivePartition();
		}

		String mapSetName = receiveMapCommand.getMapSet();
		String mapName = receiveMapCommand.getName();
		if (mapSetName == null) // the map set is the same as the map
			mapSetName = mapName;

		// When the command names neither map set nor map, whatever map the partition already holds
		// is used.
		if (mapSetName != null) {
			// A partition with no map set or map loaded yet always loads the requested one.
			if (activePartition.getMapSet() == null || activePartition.getMap() == null || !mapSetName.equalsIgnoreCase(activePartition.getMapSet().getName()) || !mapName.equalsIgnoreCase(activePartition.getMap().getName())) {
				BMSFile bmsFile = null;
				FormSetBundleInfoProducer formSetBundleInfoProducer = formPresenter.getFormProducer().getFormSetBundleInfoProducer();
				FormSetBundleInfo formSetBundleInfo = null;
				FormSetInfo formSetInfo = null;
				FormInfo formInfo = null;
				try {
					if (isTrace) {
						trace("Attempting to open legacy BMS form file named '" + mapSetName + "'...");
					}
					bmsFile = new BMSFile(mapSetName, isTrace, formPresenter.getDumpPrintWriter());
					formSetBundleInfo = bmsFile.getFormSetBundleInfo(formSetBundleInfoProducer);
				} catch (IOException e) {
					if (isTrace) {
						trace("Could not open legacy BMS form file, attempting to open new form file...");
					}
					try {
						formSetBundleInfo = formSetBundleInfoProducer.readFormSetBundleInfo(mapSetName);
					} catch (IOException ex) {
					}
					if (formSetBundleInfo == null) {
						bmsStatus.updateStatus("ABMM", BMSStatus.ERROR, 0, "Could not find BMS map set bundle: '" + mapSetName + "' (make sure that the filename is not mixed case), msg=" + e.getMessage());
						return null;
					}
				}
				if (bmsFile != null)
					formSetInfo = bmsFile.getFormSetInfo(formSetBundleInfo, mapSetName);
				if (formSetInfo == null) { // can happen if either reading not by BMS (null bmsFile) or if old BMS
											// definition not matching format
					formSetInfo = formSetBundleInfo.getFormSetInfo(mapSetName);
					if (formSetInfo == null) {
						bmsStatus.updateStatus("ABMM", BMSStatus.ERROR, 0, "Could not find BMS map set: '" + mapSetName + "', make sure that the filename is not mixed case");
						return null;
					}
				}
				if (bmsFile != null)
					formInfo = bmsFile.getFormInfo(formSetBundleInfo, formSetInfo, mapName);
				if (formInfo == null) { // can happen if either reading not by BMS (null bmsFile) or if old BMS
										// definition not matching format
					formInfo = formSetInfo.getFormInfo(mapName);
					if (formInfo == null) {
						bmsStatus.updateStatus("ABMO", BMSStatus.ERROR, 0, "Could not find BMS map: '" + mapName + "'");
						return null;
					}
				}
				DisplayMapSetObject displayMapSetObject = DisplayMapSetObject.createDisplayMapSetObject(formSetBundleInfo, formSetInfo);
				DisplayMapObject displayMapObject = DisplayMapObject.createDisplayMapObject(displayMapSetObject, formInfo);
				activePartition.setMap(displayMapSetObject, displayMapObject);
			}
		}
		BMSReceiveResult result = null;

		// Terminal input goes through the presenter with the env object; otherwise the data comes
		// from the command's own buffer and length.
		if (receiveMapCommand.isTerminal()) {
			if (receiveMapCommand.isASIS()) {
				// ASIS is only ever switched on here; a receive without ASIS leaves the
				// partition's earlier setting in place.
				activePartition.setASIS(receiveMapCommand.isASIS());
			}
			result = activePartition.receiveMap(formPresenter, receiveMapCommand.isASIS(), env);
		} else {
			byte[] from = receiveMapCommand.getFrom();
			int length = receiveMapCommand.getLength();
			result = activePartition.receiveMap(formPresenter, from, length);
		}
		// A null result from the partition is the only failure signal, so its codes are copied
		// into the status.
		if (result == null) {
			bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(), activePartition.getResponseCode2(), activePartition.getStatusMessage());
		}
		return result;
	}

	/**
	 * Reads a big-endian unsigned 16-bit value; for example, bytes 0x01 and 0x02 give 258.
	 */
	private int getShort(byte[] data, int offset) {
		return ((((short) data[offset]) & 0xFF) << 8) | (((short) data[offset + 1]) & 0xFF);
	}

	/**
	 * Maps each byte to the char with the same value from 0 to 255, with no charset decoding.
	 */
	private String getString(byte[] data, int offset, int len) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < len; i++) {
			buffer.append(((char) (data[offset++] & 0xFF)));
		}
		return buffer.toString();
	}

	/**
	 * Same partition selection and activation as sendMap; then sets the header, trailer and the
	 * text, truncated to the given length, on the partition and sends it.
	 */
	private boolean sendText(BMSSendTextCommand sendTextCommand) {
		if (isTrace) {
			trace("Called SEND TEXT");
		}

		ActivePartition activePartition = null;
		String outPartition = sendTextCommand.getOutPartition();
		if (isTrace) {
			trace("outPartition='" + outPartition + "'");
		}
		if (outPartition != null) {
			activePartition = getActivePartition(outPartition);
			if (activePartition == null) {
				bmsStatus.updateStatus(BMSStatus.INVPARTN, 0, "Invalid 'out' partition specified: '" + outPartition + "'");
				return false;
			}
		} else
			activePartition = getCurrentActivePartition();

		String actPartition = sendTextCommand.getPartitionToActivate();
		if (actPartition != null) {
			if (isTrace) {
				trace("Attempting to make partition named '" + actPartition + "' the active partition");
			}
			boolean result = currentActivePartitionSet.setCurrentActivePartition(actPartition);
			if (!result){
				if (isTrace) {
					trace("The partition specified is invalid");
				}
				bmsStatus.updateStatus(BMSStatus.INVPARTN, 0, "Invalid 'activate' partition specified: '" + actPartition + "'");
				return false;
			}
		}
		if (isTrace) {
			trace("Active partition=" + activePartition.getName());
		}
		activePartition.setCursor(sendTextCommand.getCursor());
		activePartition.setFormfeed(sendTextCommand.isFormfeed());
		activePartition.setErase(sendTextCommand.getErase());
		activePartition.setControlCode(sendTextCommand.getControlCode());
		activePartition.setJustify(sendTextCommand.getJustify());
		activePartition.setAccumulate(sendTextCommand.isAccumulate());
		if (isTrace) {
			trace("Cursor=" + sendTextCommand.getCursor() + ", formfeed=" + sendTextCommand.isFormfeed() + ", erase=" + sendTextCommand.getErase() + ", control code="
					+ sendTextCommand.getControlCode() + ", justify=" + sendTextCommand.getJustify() + ", accumulate=" + sendTextCommand.isAccumulate());
		}

		// Header layout as read here: length in bytes 0 and 1, the substitution character in byte
		// 3, and the text from byte 4; byte 2 is not read. A null header clears any header left
		// from an earlier send.
		byte[] header = sendTextCommand.getHeader();
		if (header != null) {
			int len = getShort(header, 0);
			char substChar = (char) (header[3] & 0xFF);
			String headerText = getString(header, 4, len);

			if (isTrace) {
				trace("header='" + headerText + "', substChar='" + substChar + "'");
			}
			activePartition.setHeader(headerText, substChar);
		} else
			activePartition.clearHeader();

		byte[] trailer = sendTextCommand.getTrailer();
		if (trailer != null) {
			int len = getShort(trailer, 0);
			char substChar = (char) (trailer[3] & 0xFF);
			String trailerText = getString(trailer, 4, len);

			if (isTrace) {
				trace("trailer='" + trailerText + "', substChar='" + substChar + "'");
			}
			activePartition.setTrailer(trailerText, substChar);
		} else
			activePartition.clearTrailer();

		String from = sendTextCommand.getFrom();
		int len = sendTextCommand.getLength();
		// Text longer than len is cut to len; shorter text is sent as is, not padded.
		if (from != null && from.length() > len)
			from = from.substring(0, len);

		if (isTrace) {
			trace("From='" + from + "', length=" + len);
		}

		boolean result = activePartition.sendText(formPresenter, from);
		if (!result) {
			bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(), activePartition.getResponseCode2(), activePartition.getStatusMessage());
			if (isTrace) {
				trace("SEND TEXT failed, status=" + bmsStatus);
			}
		}
		if (isTrace) {
			trace("Returning from SEND TEXT");
		}
		return result;
	}

	/**
	 * Accepts the command and does nothing, always returning true.
	 */
	private boolean sendPage(BMSSendPageCommand sendPageCommand) {
		if (isTrace) {
			trace("Called SEND PAGE (no-op)");
		}
		boolean result = true;
		if (isTrace) {
			trace("Returning from SEND PAGE");
		}
		return result;
	}

	/**
	 * Switches to the named partition set, loading it the first time (legacy file first, then the
	 * producer) and caching it, and sends its layout to the presenter either way.
	 */
	private boolean sendPartitionSet(BMSSendPartitionSetCommand sendPartitionSetCommand) {
		String partitionSetName = sendPartitionSetCommand.getName();
		// A null name yields the base set, which is never null, so the else branch re-sends the
		// base set.
		ActivePartitionSet activePartitionSet = getActivePartitionSet(partitionSetName);

		if (activePartitionSet == null) {
			PartitionSetInfoProducer partitionSetInfoProducer = formPresenter.getPartitionSetProducer().getPartitionSetInfoProducer();
			if (partitionSetInfoProducer == null) {
				bmsStatus.updateStatus(BMSStatus.INVREQ, 0, "Could not find partition set producer for: '" + partitionSetName + "'");
				return false;
			}

			PartitionSetInfo partitionSetInfo = null;
			BMSFile bmsFile = null;
			try {
				if (isTrace) {
					trace("Attempting to open legacy BMS partition set file named '" + partitionSetName + "'...");
				}
				bmsFile = new BMSFile(partitionSetName, isTrace, formPresenter.getDumpPrintWriter());
				partitionSetInfo = bmsFile.getPartitionSetInfo(partitionSetInfoProducer);
			} catch (IOException e) {
				if (isTrace) {
					trace("Could not open legacy BMS partition set file, attempting to open new partition set file...");
				}				// check for new format definition
				// The producer is expected to return null for an unknown set; that null, not an
				// exception, produces INVPARTNSET.
				partitionSetInfo = partitionSetInfoProducer.getPartitionSetInfo(partitionSetName);
				if (partitionSetInfo == null) {
					bmsStatus.updateStatus(BMSStatus.INVPARTNSET, 0, "Invalid partition set specified: '" + partitionSetName + "'");
					return false;
				}
			}
			// Cached before becoming current, so a later send with this name takes the else branch
			// and skips reloading.
			activePartitionSet = new ActivePartitionSet(partitionSetName, partitionSetInfo, isTrace);
			addActivePartitionSet(partitionSetName, activePartitionSet);
			currentActivePartitionSet = activePartitionSet;

			formPresenter.sendPartitionSet(partitionSetInfo);
		} else {
			// A cached set becomes current again with its previously selected partition.
			currentActivePartitionSet = activePartitionSet;
			formPresenter.sendPartitionSet(activePartitionSet.getPartitionSetInfo());
		}
		return true;
	}

	/**
	 * Types 2 and 3 both go to sendMap, and 6, 7 and 8 all go to sendText; the command objects
	 * built by createBMSCommand carry any differences. Any other type sets INVREQ and returns
	 * false.
	 */
	public boolean send(BMSSendCommand sendCommand) {
		if (isTrace) {
			trace("Called send, type=" + sendCommand.getType());
		}
		switch (sendCommand.getType()) {
		case 1:
			return sendControl((BMSSendControlCommand) sendCommand);

		case 2:
			return sendMap((BMSSendMapCommand) sendCommand);

		case 3:
			return sendMap((BMSSendMapCommand) sendCommand);

		case 4:
			return sendPage((BMSSendPageCommand) sendCommand);

		case 5:
			return sendPartitionSet((BMSSendPartitionSetCommand) sendCommand);

		case 6:
			return sendText((BMSSendTextCommand) sendCommand);

		case 7:
			return sendText((BMSSendTextCommand) sendCommand);

		case 8:
			return sendText((BMSSendTextCommand) sendCommand);
		default:
			bmsStatus.updateStatus(BMSStatus.INVREQ, 0, "An unrecognized command was given to BMS controller");
			if (isTrace) {
				trace("Returning from send with error");
			}
			return false;
		}
	}

	/**
	 * Only types 17 and 18 are handled; any other type, including 19 from createBMSCommand,
	 * returns null without changing the status.
	 */
	public BMSReceiveResult receive(BMSReceiveCommand receiveCommand, Object envHashtable) {
		switch (receiveCommand.getType()) {
		case 17:
			return receiveMap((BMSReceiveMapCommand) receiveCommand, envHashtable);
		case 18:
			return receiveMap((BMSReceiveMapCommand) receiveCommand, envHashtable);
		default:
			return null;
		}
	}

	/**
	 * Always returns false and leaves the status unchanged.
	 */
	public boolean route(BMSRouteCommand routeCommand) {
		return false;
	}

	/**
	 * Acts on the current partition of the current set only.
	 */
	public boolean purgeMessage() {
		ActivePartition activePartition = getCurrentActivePartition();
		if (isTrace) {
			trace("Called PURGE MESSAGE, active partition=" + activePartition.getName());
		}
		boolean result = activePartition.purgeMessage(formPresenter);
		if (!result) {
			bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(), activePartition.getResponseCode2(), activePartition.getStatusMessage());
			if (isTrace) {
				trace("PURGE MESSAGE failed, status=" + bmsStatus);
			}
		}
		if (isTrace) {
			trace("Returning from PURGE MESSAGE");
		}
		return result;
	}

	/**
	 * A clone, so callers can keep or change the returned value without touching the controller's
	 * status.
	 */
	public BMSStatus getBMSStatus() {
		return (BMSStatus) bmsStatus.clone();
	}

	/**
	 * Type numbers match those in send and receive; unknown types give null.
	 */
	public static BMSCommand createBMSCommand(int type) {
		switch (type) {
		case 1:
			return new BMSSendControlCommand();
		case 2:
			return new BMSSendMapCommand();
		case 3:
			return new BMSSendMapCommand(true);
		case 4:
			return new BMSSendPageCommand();
		case 5:
			return new BMSSendPartitionSetCommand();
		case 6:
			return new BMSSendTextCommand();
		case 7:
			return new BMSSendTextCommand(true, false);
		case 8:
			return new BMSSendTextCommand(false, true);
		case 17:
			return new BMSReceiveMapCommand();
		case 18:
			return new BMSReceiveMapCommand(true);
		case 19:
			return new BMSReceivePartitionCommand();
		case 48:
			return new BMSRouteCommand();
		default:
			return null;
		}
	}

	/**
	 * These three accessors all read the current partition of the current partition set.
	 */
	public void updateFormRequest(FormRequest formRequest) {
		ActivePartition activePartition = getCurrentActivePartition();
		activePartition.updateFormRequest(formPresenter, formRequest);
	}

	public int getCursorPosition() {
		ActivePartition activePartition = getCurrentActivePartition();
		return activePartition.getCursor();
	}

	public char getAID() {
		ActivePartition activePartition = getCurrentActivePartition();
		return activePartition.getPreviousAID();
	}

}
