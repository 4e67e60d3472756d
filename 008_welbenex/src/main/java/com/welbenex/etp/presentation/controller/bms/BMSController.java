/*
 * Executes BMS-style screen commands against a FormPresenter. Send, receive and purge requests are
 * dispatched by numeric command type to private handlers, which pick a partition, copy the
 * command's options into it and let ActivePartition do the presenter work. Partitions belong to
 * partition sets: a base set made in the constructor stays current until sendPartitionSet loads or
 * reuses a named set, and the partition handlers work on whichever set is current at call time.
 * Map and map set definitions are loaded on demand, first from a legacy BMSFile and then from the
 * presenter's form set bundle producer, and are kept on the partition. Failures are recorded in
 * one shared BMSStatus that callers read through getBMSStatus after a false or null return.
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

public class BMSController {
	/**
	 * Controller-level flag; it changes only in setUpperCaseTranslation, and only when a current
	 * partition exists to receive the same value.
	 */
	private boolean isUpperCaseTranslation;
	private boolean isTrace;
	private FormPresenter formPresenter;
	/**
	 * Cache of partition sets loaded by sendPartitionSet, keyed by the command's name. The base
	 * set is never stored here; a null name selects it instead.
	 */
	private Map<String,ActivePartitionSet> activePartitionSets = new HashMap<String,ActivePartitionSet>();
	private ActivePartitionSet baseActivePartitionSet;
	private ActivePartitionSet currentActivePartitionSet;
	/**
	 * One status object reused for every command. This class writes it only on failure paths, so
	 * after a success it still holds the last failure's values.
	 */
	private final BMSStatus bmsStatus = new BMSStatus(0,0,null);
	
	public boolean isUpperCaseTranslation() {
		return this.isUpperCaseTranslation;
	}
	/**
	 * The new value reaches the current partition and the controller flag together. If it equals
	 * the stored flag, or there is no current partition, nothing changes, so the flag and the
	 * partition stay in step.
	 */
	public void setUpperCaseTranslation(boolean isUpperCaseTranslation) {
		if ( (this.isUpperCaseTranslation != isUpperCaseTranslation) && (this.currentActivePartitionSet != null) && (this.currentActivePartitionSet.getCurrentActivePartition() != null) ) {
			this.currentActivePartitionSet.getCurrentActivePartition().setUpperCaseTranslation(isUpperCaseTranslation);
			this.isUpperCaseTranslation = isUpperCaseTranslation;
		}
	}
	/**
	 * Can only switch translation on. It acts when the controller flag is false, the argument is
	 * true and the partition's isUpperCaseTranslationAndNotASIS is false. Unlike
	 * setUpperCaseTranslation it leaves the controller flag at false, so each later call repeats
	 * the check against the partition.
	 */
	public void setUpperCaseTranslationOnTransaction(boolean isUpperCaseTranslation) {
		if ( this.isUpperCaseTranslation == false 
				&& isUpperCaseTranslation == true
				&& (this.currentActivePartitionSet != null) 
				&& (this.currentActivePartitionSet.getCurrentActivePartition() != null) 
				&& this.currentActivePartitionSet.getCurrentActivePartition().isUpperCaseTranslationAndNotASIS() != isUpperCaseTranslation) {
			this.currentActivePartitionSet.getCurrentActivePartition().setUpperCaseTranslation(isUpperCaseTranslation);
		}
	}
	private final void trace(Exception e) {
		trace("An exception occurred, e=");
		formPresenter.dump(e);
	}
	/**
	 * Every trace line goes to the presenter's dump output with a fixed prefix, so tracing needs
	 * formPresenter to be set, which the constructor does first.
	 */
	private final void trace(String message) {
		formPresenter.dump("BMSController: " + message);
	}
	public BMSController(FormPresenter formPresenter) {
		this(formPresenter,false,false);
	}
	/**
	 * The presenter gets the same trace setting as the controller. The base partition set is built
	 * with isPrimary and made current; it stays current until sendPartitionSet switches sets.
	 */
	public BMSController(FormPresenter formPresenter, boolean isPrimary, boolean isTrace) {
		super();
		this.formPresenter = formPresenter;
		formPresenter.setTrace(isTrace);
		this.isTrace = isTrace;
		this.baseActivePartitionSet = new ActivePartitionSet(isPrimary,isTrace);
		this.currentActivePartitionSet = this.baseActivePartitionSet;
	}
	public boolean isTrace() {
		return this.isTrace;
	}
	public FormPresenter getFormPresenter() {
		return this.formPresenter;
	}
	/**
	 * A null name selects the base set. Any other name is looked up only in the cache, so a name
	 * not yet loaded yields null, which tells sendPartitionSet to load it.
	 */
	private ActivePartitionSet getActivePartitionSet(String partitionSetName) {
		if (partitionSetName == null) {
			return baseActivePartitionSet;
		}
		return this.activePartitionSets.get(partitionSetName);
	}
	private void addActivePartitionSet(String partitionSetName, ActivePartitionSet activePartitionSet) {
		this.activePartitionSets.put(partitionSetName, activePartitionSet);		
	}
	public ActivePartition getCurrentActivePartition() {
		return this.currentActivePartitionSet.getCurrentActivePartition();
	}
	/**
	 * Searches only the current partition set, so a partition that belongs to another set gives
	 * null.
	 */
	private ActivePartition getActivePartition(String partitionName) {
		return this.currentActivePartitionSet.getActivePartition(partitionName);
	}
	/**
	 * The output partition (the named 'out' partition or the current one) is resolved before
	 * 'activate' is handled. Activating another partition changes which one is current for later
	 * commands, but this command's settings still go to the partition resolved here. Both
	 * invalid-name cases set status 65 and return false without touching the partition.
	 */
	private boolean sendControl(BMSSendControlCommand command) {
		ActivePartition activePartition = null;
		String outPartitionName = command.getOutPartition();
		if (outPartitionName != null) {
			activePartition = getActivePartition(outPartitionName);
			if (activePartition == null) {
				bmsStatus.updateStatus(65, 0, "Invalid 'out' partition specified: '" + outPartitionName + "'");
				return false;
			}
		} else {
			activePartition = getCurrentActivePartition();
		}
		String activatePartitionName = command.getPartitionToActivate();
		boolean result;
		// Activation is tried only when a name is given; a false return from
		// setCurrentActivePartition means the name is not in the current set.
		if ( (activatePartitionName != null) && (this.currentActivePartitionSet.setCurrentActivePartition(activatePartitionName) == false) ) {
			bmsStatus.updateStatus(65, 0, "Invalid 'activate' partition specified: '" + activatePartitionName + "'");
			return false;
		} else {
			activePartition.setCursor(command.getCursor());
			activePartition.setFormfeed(command.isFormfeed());
			activePartition.setErase(command.getErase());
			// The erase value is set both as the ordinary erase and as the send-control erase;
			// sendMap and sendText set only the ordinary one.
			activePartition.setSendControlErase(command.getErase());
			activePartition.setControlCode(command.getControlCode());
			result = activePartition.sendControl(this.formPresenter);
			if (result == false) {
				// On failure the partition's abend code, both response codes and its message are
				// copied into the shared status before false is returned.
				this.bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(), activePartition.getResponseCode2(), activePartition.getStatusMessage());
				if (isTrace) {
					trace("SEND CONTROL failed, status=" + bmsStatus);
				}
			}
		}
		if (isTrace) {
			trace("Returning from SEND CONTROL");
		}
		return result;
	}
	/**
	 * Resolves and activates partitions as sendControl does, makes sure the partition holds the
	 * requested map, may rewrite attribute bytes in the outgoing data, then hands the data to
	 * ActivePartition.sendMap. Returns false with status set when a partition name, map set
	 * bundle, map set or map cannot be found.
	 */
	private boolean sendMap(BMSSendMapCommand command) {
		if (isTrace) {
			trace("Called SEND MAP");
		}
		ActivePartition activePartition = null;
		String outPartitionName = command.getOutPartition();
		if (outPartitionName != null) {
			activePartition = getActivePartition(outPartitionName);
			if (activePartition == null) {
				bmsStatus.updateStatus(65, 0, "Invalid 'out' partition specified: '" + outPartitionName + "'");
				return false;
			}
		} else {
			activePartition = getCurrentActivePartition();
		}
		String activatePartitionName = command.getPartitionToActivate();
		if (activatePartitionName != null) {
			if (isTrace) {
				trace("Attempting to make partition named '" + activatePartitionName + "' the active partition");
			}
			if (this.currentActivePartitionSet.setCurrentActivePartition(activatePartitionName) == false) {
				if (isTrace) {
					trace("The partition specified is invalid");
				}
				bmsStatus.updateStatus(65, 0, "Invalid 'activate' partition specified: '" + activatePartitionName + "'");
				return false;
			}
		}
		if (isTrace) {
			trace("The active partition is '" + activePartition.getName() + "'");
		}
		activePartition.setCursor(command.getCursor());
		activePartition.setFormfeed(command.isFormfeed());
		activePartition.setErase(command.getErase());
		activePartition.setControlCode(command.getControlCode());
		activePartition.setAccumulate(command.isAccumulate());
		if (isTrace) {
			trace("Cursor=" + command.getCursor() + ", formfeed=" + command.isFormfeed() + ", erase=" + command.getErase() + ", control code=" + command.getControlCode() + ", accumulate=" + command.isAccumulate());
		}
		String to = command.getName();
		String from = command.getMapSet();
		// With no map set name the map name is used for both, e.g. a map named ABC1 with no map
		// set is looked up in map set ABC1.
		if (from == null) {
			from = to;
		}
		if (isTrace) {
			trace("Map name='" + to + "', mapSetName='" + from + "'");
		}
		byte[] source = command.getFrom();
		int size = command.getLength();
		// The three flags are passed unchanged to ActivePartition.sendMap; paging also turns off
		// the attribute walk below.
		boolean paging = command.isMapOnly();
		boolean pageing = command.isDataOnly();
		boolean doit = command.isImplydata();
		FormSetBundleInfo formSetBundleInfo = null;
		FormSetInfo formSetInfo = null;
		FormInfo formInfo = null;
		DisplayMapSetObject displayMapSetObject = activePartition.getMapSet();
		DisplayMapObject displayMapObject  = activePartition.getMap();
		// The names of the map already loaded are captured before any reload and compared again
		// after it to set isSameMap. An empty string stands for none loaded, so the first send on
		// a partition never counts as the same map.
		String currentMapSetName = (displayMapSetObject != null) ? displayMapSetObject.getName() : "";
		String currentMapName = (displayMapObject != null) ? displayMapObject.getName() : "";
		// The loaded map is kept only when pageing is true and both names match, ignoring case.
		// Every other send loads the definitions again, even for the same map.
		if ( (pageing == false) || (from.equalsIgnoreCase(currentMapSetName) == false) || (to.equalsIgnoreCase(currentMapName) == false) ) {
			//--the old partition doesn't have the map set we want, so open the one we want
			if (isTrace) {
				trace("Active partition did not currently have this map loaded");
			}
			//--from legacy BMS map file
			BMSFile bmsFile = null;
			FormSetBundleInfoProducer formSetBundleInfoProducer = this.formPresenter.getFormProducer().getFormSetBundleInfoProducer(); //bundle producer instantiate here since it could be used twice.
			// Lookup order: the legacy BMSFile first; if opening or reading it throws IOException,
			// the bundle producer reads the same name. The send fails with ABMM only if that also
			// throws or returns null, and the message carries the first exception's text.
			try {
				if (isTrace) {
					trace("Attempting to open legacy BMS form file named '" + from + "'...");
				}
				bmsFile = new BMSFile(from,this.isTrace,this.formPresenter.getDumpPrintWriter());
				formSetBundleInfo = bmsFile.getFormSetBundleInfo(formSetBundleInfoProducer);
			} catch (IOException e) {
				//--attempt to get the form set info from the new format.
				if (isTrace) {
					trace("Could not open legacy BMS form file, attempting to open new form file...");
				}
				try {
					formSetBundleInfo = formSetBundleInfoProducer.readFormSetBundleInfo(from);
				} catch (IOException e1) {
					//--both failed, so nothing here
				}
				if (formSetBundleInfo == null) {
					//--still nothing, so give up
					bmsStatus.updateStatus("ABMM", 1, 0, "Could not find BMS map set bundle: '" + from + "' (make sure that the filename is not mixed case), msg=" + e.getMessage());
					return false;
				}
			}
			if (isTrace) {
				trace("bmsFile=" + bmsFile);
			}
			//--form set info from the legacy map file
			if (bmsFile != null) {
				formSetInfo = bmsFile.getFormSetInfo(formSetBundleInfo,from);
			}
			//--no form set info from map file, get new format.
			if (formSetInfo == null) {
				formSetInfo = formSetBundleInfo.getFormSetInfo(from);
				if (formSetInfo == null) {
					bmsStatus.updateStatus("ABMM", 1, 0, "Could not find BMS map set: '" + from + "', make sure that the filename is not mixed case");
					return false;
				}
			}
			if (isTrace) {
				trace("formSetInfo=" + formSetInfo);
			}
			//--choose map source: the legacy map file first, then the form set info
			if (bmsFile != null) {
				formInfo = bmsFile.getFormInfo(formSetBundleInfo,formSetInfo, to);
			}
			if (formInfo == null) {
				// A missing map is reported as ABMO rather than ABMM, so callers can tell a
				// missing map from a missing map set.
				formInfo = formSetInfo.getFormInfo(to);
				if (formInfo == null) {
					bmsStatus.updateStatus("ABMO", 1, 0, "Could not find BMS map: '" + to + "'");
					return false;
				}
			}
			if (isTrace) {
				trace("formInfo=" + formInfo);
			}
			// New display objects are built from the chosen infos and stored on the partition,
			// replacing what it held.
			displayMapSetObject = DisplayMapSetObject.createDisplayMapSetObject(formSetBundleInfo,formSetInfo);
			displayMapObject = DisplayMapObject.createDisplayMapObject(displayMapSetObject, formInfo);
			activePartition.setMap(displayMapSetObject,displayMapObject);
		}
		// Read back from the partition so the walk below sees the map it actually holds, whether
		// just loaded or kept.
		displayMapObject = activePartition.getMap();
		displayMapSetObject = activePartition.getMapSet();
		// Attribute bytes are rewritten only when MDT help is on for the partition and it holds
		// both a map and a map set; otherwise the data goes out as the caller gave it.
		if ( (activePartition.isMDTHelpOn() == true) && (displayMapObject != null) && (displayMapSetObject != null) ) {
			//--walk the outgoing map data and adjust the field attribute bytes
			boolean isSameMap = false;
			String mapName = displayMapObject.getName();
			// Both the map set name and the map name must match the map already loaded for it to
			// count as the same map. It enables copying zero attributes from the current buffer.
			if ( (displayMapSetObject.getName().equalsIgnoreCase(currentMapSetName)) && (mapName.equalsIgnoreCase(currentMapName)) ) {
				isSameMap = true;
			}
			// The partition's existing buffer, read at the same offsets as source, supplies zero
			// attributes when the same map is sent again.
			byte[] current = activePartition.getBuffer();
			int index = 0;
			// With a TIOA prefix the first field header starts at byte 12 instead of 0.
			if (displayMapObject.isTIOAPrefix()) {
				index = 12; //TIOA prefix length
			}
			DisplayFieldObject displayFieldObjects[] = activePartition.getFields();
			int length = displayFieldObjects.length;
			String currentGroup = null;
			boolean isMDTOffMDTOn = displayMapSetObject.getMode() == 1;
			boolean isSendOrReceiveOrDataBoth = displayMapObject.getDataFormat() == 1;
			int dataStructureAttributes = displayMapObject.getDataStructureAttributes(); //--bit flags
			int extendedAttributes = displayMapObject.getExtendedAttributes();
			// 71 is 0x47, which sets bits 0x01, 0x02, 0x04 and 0x40, so the walk below skips four
			// extra bytes after each attribute byte.
			if ( (dataStructureAttributes == 0) && (extendedAttributes == 2) ) {
				dataStructureAttributes = 71; //default set of data structure attributes
			}
			auto_fill:
			for (int k = 0; k < length; k++) {
				DisplayFieldObject displayFieldObject = displayFieldObjects[k];
				// Unnamed fields are skipped without moving the offset, so they take no bytes in
				// the outgoing data.
				if (displayFieldObject.getName() == null) {
					continue;
				}
				String groupName = displayFieldObject.getGroupName();
				int occurs = displayFieldObject.getOccurs();
				if (occurs < 1) {
					occurs = 1;
				}
				// A repeated field loses its group, so each occurrence is handled as an ordinary
				// field with its own header.
				if ( (groupName != null) && (occurs > 1) ) {
					//--group items can not be multiply occurring
					groupName = null;
				}
				int fieldLength = activePartition.getFieldLength(displayFieldObject, true);
				for (int l = 1; l <= occurs; l++) {
					// When paging is true every occurrence is skipped, so no byte of source is
					// changed.
					if (paging) {
						continue;
					}
					int nextIndex = index + fieldLength;
					if (groupName != null) {
						//--only the first field of a group carries the attribute bytes
						if ( (currentGroup == null) || (groupName.equalsIgnoreCase(currentGroup) == false) ) {
							index += 2; //skip the length
							// For the attribute values listed, bit 0x02 is set in place; any other
							// value is left as it is.
							switch (source[index]) {
								case -63:
								case -55:
								case -47:
								case -39:
								case -23:
								case -15:
								case -7:
								case 77:
								case 93:
								case 109:
								case 125:
									source[index] |= 2;
									break;
								default:
									break;
							}
							// On a resend of the same map, a zero attribute is replaced by the
							// byte at the same offset in the partition's current buffer.
							if ( isSameMap && (source[index] == 0) ) {
								source[index] = current[index];
							}
							index++; //attribute
							nextIndex += 3;
							//--skip the extended attribute bytes
							if ((dataStructureAttributes & 2) == 2) {
								index++;
								nextIndex++;
							}
							if ((dataStructureAttributes & 4) == 4) {
								index++;
								nextIndex++;
							}
							if ((dataStructureAttributes & 1) == 1) {
								index++;
								nextIndex++;
							}
							if ((dataStructureAttributes & 0x40) == 0x40) {
								index++;
								nextIndex++;
							}
							if ((dataStructureAttributes & 0x80) == 0x80) {
								index++;
								nextIndex++;
							}
							if ((dataStructureAttributes & 8) == 8) {
								index++;
								nextIndex++;
							}
							if ((dataStructureAttributes & 0x20) == 0x20) {
								index++;
								nextIndex++;
							}
						}
					} else {
						index += 2; //skip the length
						switch (source[index]) {
							case -63:
							case -55:
							case -47:
							case -39:
							case -23:
							case -15:
							case -7:
							case 77:
							case 93:
							case 109:
							case 125:
								source[index] |= 2;
								break;
							default:
								break;
						}
						if ( isSameMap && (source[index] == 0) ) {
							source[index] = current[index];
						}
						index++; //attribute
						nextIndex += 3;
						// For ungrouped fields this end check comes before the extended attribute
						// bytes are added, so the walk stops as soon as the header plus data would
						// pass size.
						if (nextIndex > size) {
							//--past the end of the map data
							break auto_fill;
						}
						//--skip the extended attribute bytes
						if ((dataStructureAttributes & 2) == 2) {
							index++;
							nextIndex++;
						}
						if ((dataStructureAttributes & 4) == 4) {
							index++;
							nextIndex++;
						}
						if ((dataStructureAttributes & 1) == 1) {
							index++;
							nextIndex++;
						}
						if ((dataStructureAttributes & 0x40) == 0x40) {
							index++;
							nextIndex++;
						}
						if ((dataStructureAttributes & 0x80) == 0x80) {
							index++;
							nextIndex++;
						}
						if ((dataStructureAttributes & 8) == 8) {
							index++;
							nextIndex++;
						}
						if ((dataStructureAttributes & 0x20) == 0x20) {
							index++;
							nextIndex++;
						}
					}
					// Ends the walk once the next field would start beyond size, the data length
					// taken from the command.
					if (nextIndex > size) {
						//--past the end of the map data
						break auto_fill;
					}
					currentGroup = groupName;
					index = nextIndex;
					// Also stops when the next field would start exactly at size, since no bytes
					// are left for it.
					if (index >= size) {
						break auto_fill;
					}
				}
			}
		}
		// source, changed in place by the walk above, is passed on with size and the three flags.
		boolean result = activePartition.sendMap(this.formPresenter, source, size, paging, pageing, doit);
		if (result == false) {
			this.bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(), activePartition.getResponseCode2(), activePartition.getStatusMessage());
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
	 * Returns the partition's result, or null with status set when the 'in' partition, map set
	 * bundle, map set or map cannot be found, or when the partition itself returns null. Unlike
	 * sendMap there is no 'activate' handling, and the map is reloaded only when the partition
	 * lacks one or the names differ.
	 */
	private BMSReceiveResult receiveMap(BMSReceiveMapCommand command, Object controllerContext) {
		ActivePartition activePartition = null;
		String inPartitionName = command.getInPartition();
		if (inPartitionName != null) {
			activePartition = getActivePartition(inPartitionName);
			if (activePartition == null) {
				bmsStatus.updateStatus(65, 0, "Invalid 'in' partition specified: '" + inPartitionName + "'");
				return null;
			}
		} else {
			activePartition = getCurrentActivePartition();
		}
		String to = command.getName();
		String from = command.getMapSet();
		if (from == null) {
			from = to;
		}
		// When neither a map name nor a map set is given, from is null and the partition's current
		// map is used without loading.
		if (from != null) {
    		// A partition with no map set or map loaded yet always loads the requested one.
    		if ( (activePartition.getMapSet() == null) || (activePartition.getMap() == null) || (from.equalsIgnoreCase(activePartition.getMapSet().getName()) == false) || (to.equalsIgnoreCase(activePartition.getMap().getName()) == false) ) {
				//--the old partition doesn't have the map set we want, so open the one we want
        		BMSFile bmsFile = null;
        		FormSetBundleInfoProducer formSetBundleInfoProducer = this.formPresenter.getFormProducer().getFormSetBundleInfoProducer(); //bundle producer instantiate here since it could be used twice.
        		FormSetBundleInfo formSetBundleInfo = null;
        		FormSetInfo formSetInfo = null;
        		FormInfo formInfo = null;
        		// Same lookup order and fallback as in sendMap: legacy BMSFile first, then the
        		// bundle producer.
        		try {
        			if (isTrace) {
        				trace("Attempting to open legacy BMS form file named '" + from + "'...");
        			}
        			bmsFile = new BMSFile(from, this.isTrace, this.formPresenter.getDumpPrintWriter());
        			formSetBundleInfo = bmsFile.getFormSetBundleInfo(formSetBundleInfoProducer);
        		} catch (IOException e) {
        			//--attempt to get the form set info from the new format.
        			if (isTrace) {
        				trace("Could not open legacy BMS form file, attempting to open new form file...");
        			}
        			try {
        				formSetBundleInfo = formSetBundleInfoProducer.readFormSetBundleInfo(from);
        			} catch (IOException e1) {
        				//--both failed, so nothing here
        			}
        			if (formSetBundleInfo == null) {
        				//--still nothing, so give up
        				bmsStatus.updateStatus("ABMM", 1, 0, "Could not find BMS map set bundle: '" + from + "' (make sure that the filename is not mixed case), msg=" + e.getMessage());
        				return null;
        			}
        		}
        		//--form set info from the legacy map file
        		if (bmsFile != null) {
        			formSetInfo = bmsFile.getFormSetInfo(formSetBundleInfo,from);
        		}
        		//--no form set info from map file, get new format.
        		if (formSetInfo == null) {
        			formSetInfo = formSetBundleInfo.getFormSetInfo(from);
        			if (formSetInfo == null) {
        				bmsStatus.updateStatus("ABMM", 1, 0, "Could not find BMS map set: '" + from + "', make sure that the filename is not mixed case");
        				return null;
        			}
        		}
        		//--choose map source: the legacy map file first, then the form set info
        		if (bmsFile != null) {
        			formInfo = bmsFile.getFormInfo(formSetBundleInfo,formSetInfo, to);
        		}
        		if (formInfo == null) {
        			formInfo = formSetInfo.getFormInfo(to);
        			if (formInfo == null) {
        				bmsStatus.updateStatus("ABMO", 1, 0, "Could not find BMS map: '" + to + "'");
        				return null;
        			}
        		}
        		DisplayMapSetObject displayMapSetObject = DisplayMapSetObject.createDisplayMapSetObject(formSetBundleInfo,formSetInfo);
        		DisplayMapObject displayMapObject = DisplayMapObject.createDisplayMapObject(displayMapSetObject, formInfo);
    			activePartition.setMap(displayMapSetObject,displayMapObject);
    		}
		}

		BMSReceiveResult result = null;
		byte[] source = null;
		// A terminal receive reads input through the presenter. ASIS is pushed to the partition
		// only when true, so an earlier true setting is not cleared here.
		if (command.isTerminal()) {
			if (command.isASIS()) {
				activePartition.setASIS(command.isASIS());
			}
			result = activePartition.receiveMap(this.formPresenter, command.isASIS(), controllerContext);
		} else {
			//--non-terminal, the map data comes from the command
			source = command.getFrom();
			int size = command.getLength();
			result = activePartition.receiveMap(this.formPresenter, source, size);
		}
		if (result == null) {
			this.bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(), activePartition.getResponseCode2(), activePartition.getStatusMessage());

		}
		return result;
	}
	/**
	 * Reads an unsigned big-endian 16-bit value, because each byte is masked before the shift:
	 * bytes 0x01, 0x02 give 258 and 0x80, 0x00 give 32768, not a negative number.
	 */
	private int getShort(byte[] source, int index) {
		return (int)((short)(source[index] & 0xff) << 8 | (short)(source[index+1] & 0xff));
	}
	/**
	 * Each byte becomes the char with the same value from 0 to 255, with no character set
	 * decoding; e.g. byte -1 becomes char 255.
	 */
	private String getString(byte[] source, int index, int length) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			buffer.append((char)(source[index++] & 0xff));
		}
		return buffer.toString();
	}
	/**
	 * Resolves and activates partitions as sendMap does, then sets justify, header and trailer on
	 * the partition before sending the text.
	 */
	private boolean sendText(BMSSendTextCommand command) {
		if (isTrace) {
			trace("Called SEND TEXT");
		}
		ActivePartition activePartition = null;
		String outPartitionName = command.getOutPartition();
		if (isTrace) {
			trace("outPartition='" + outPartitionName + "'");
		}
		if (outPartitionName != null) {
			activePartition = getActivePartition(outPartitionName);
			if (activePartition == null) {
				bmsStatus.updateStatus(65, 0, "Invalid 'out' partition specified: '" + outPartitionName + "'");
				return false;
			}
		} else {
			activePartition = getCurrentActivePartition();
		}
		String activatePartitionName = command.getPartitionToActivate();
		if (activatePartitionName != null) {
			if (isTrace) {
				trace("Attempting to make partition named '" + activatePartitionName + "' the active partition");
			}
			if (this.currentActivePartitionSet.setCurrentActivePartition(activatePartitionName) == false) {
				if (isTrace) {
					trace("The partition specified is invalid");
				}
				bmsStatus.updateStatus(65, 0, "Invalid 'activate' partition specified: '" + activatePartitionName + "'");
				return false;
			}
		}
		if (isTrace) {
			trace("Active partition=" + activePartition.getName());
		}
		activePartition.setCursor(command.getCursor());
		activePartition.setFormfeed(command.isFormfeed());
		activePartition.setErase(command.getErase());
		activePartition.setControlCode(command.getControlCode());
		activePartition.setJustify(command.getJustify());
		activePartition.setAccumulate(command.isAccumulate());
		if (isTrace) {
			trace("Cursor=" + command.getCursor() + ", formfeed=" + command.isFormfeed() + ", erase=" + command.getErase() + ", control code=" + command.getControlCode() + ", justify=" + command.getJustify() + ", accumulate=" + command.isAccumulate());
		}
		String text;
		char translateChar;
		byte[] header = command.getHeader();
		// Header layout read here: bytes 0-1 hold the text length, byte 3 the substitution char,
		// and the text starts at byte 4; byte 2 is not read. E.g. {0, 5, x, '*',
		// 'H','E','L','L','O'} gives text HELLO with substitution char '*'.
		if (header != null) {
			int size = getShort(header, 0);
	        translateChar = (char)(header[3] & 0xff);
	        text = getString(header, 4, size);
			if (isTrace) {
				trace("header='" + text + "', substChar='" + translateChar + "'");
			}
	        activePartition.setHeader(text, translateChar);
		} else {
			// With no header, any header left on this partition by an earlier SEND TEXT is
			// cleared; the trailer below works the same way.
			activePartition.clearHeader();
		}
		byte[] trailer = command.getTrailer();
		if (trailer != null) {
			int size = getShort(trailer, 0);
	        translateChar = (char)(trailer[3] & 0xff);
	        text = getString(trailer, 4, size);
			if (isTrace) {
				trace("trailer='" + text + "', substChar='" + translateChar + "'");
			}
	        activePartition.setTrailer(text, translateChar);
		} else {
			activePartition.clearTrailer();
		}
		String from = command.getFrom();
		int size = command.getLength();
		// Text longer than the command length is cut to that length, e.g. ABCDEF with length 4
		// sends ABCD; shorter text is sent as it is.
		if ( (from != null) && (from.length() > size) ) {
			from = from.substring(0,size);
		}
		if (isTrace) {
			trace("From='" + from + "', length=" + size);
		}
		boolean result = activePartition.sendText(this.formPresenter, from);
		if (result == false) {
			this.bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(), activePartition.getResponseCode2(), activePartition.getStatusMessage());
			if (isTrace) {
				trace("SEND TEXT failed, status=" + bmsStatus);
			}
		}
		if (isTrace) {
			trace("Returning from SEND TEXT");
		}
		return result;
	}
	private boolean sendPage(BMSSendPageCommand command) {
		if (isTrace) {
			trace("Called SEND PAGE (no-op)");
		}
		if (isTrace) {
			trace("Returning from SEND PAGE");
		}
		return true;
	}
	/**
	 * The command name is both the cache key and the file name. A cached set is made current and
	 * its info is sent to the presenter again; an uncached one is loaded, cached, made current and
	 * sent. A null name matches the base set, so it switches back to the base set.
	 */
	private boolean sendPartitionSet(BMSSendPartitionSetCommand command) {
		String partitionSetTranId = command.getName();
		ActivePartitionSet activePartitionSet = getActivePartitionSet(partitionSetTranId);
		if (activePartitionSet == null) {
			PartitionSetInfoProducer partitionSetInfoProducer = this.formPresenter.getPartitionSetProducer().getPartitionSetInfoProducer();
			// A missing producer fails with status 16 before any file is tried.
			if (partitionSetInfoProducer == null) {
				this.bmsStatus.updateStatus(16,0,"Could not find partition set producer for: '" + partitionSetTranId + "'");
				return false;
			}
			PartitionSetInfo partitionSetInfo = null;
    		try {
    			if (isTrace) {
    				trace("Attempting to open legacy BMS partition set file named '" + partitionSetTranId + "'...");
    			}
    			BMSFile bmsFile = new BMSFile(partitionSetTranId, this.isTrace, this.formPresenter.getDumpPrintWriter());
    			partitionSetInfo = bmsFile.getPartitionSetInfo(partitionSetInfoProducer);
    		} catch (IOException e) {
    			//--attempt to get the partition set info from the new format.
    			if (isTrace) {
    				trace("Could not open legacy BMS partition set file, attempting to open new partition set file...");
    			}
    			// The producer is asked only when the legacy file throws IOException; a null from
    			// it fails with status 64.
    			partitionSetInfo = partitionSetInfoProducer.getPartitionSetInfo(partitionSetTranId);
    			if (partitionSetInfo == null) {
    				//--still nothing, so give up
    				bmsStatus.updateStatus(64, 0, "Invalid partition set specified: '" + partitionSetTranId + "'");
    				return false;
    			}
    		}
			// The new set is cached and made current before the presenter is told, so a later send
			// with the same name takes the cached branch.
			activePartitionSet = new ActivePartitionSet(partitionSetTranId, partitionSetInfo, this.isTrace);
			addActivePartitionSet(partitionSetTranId, activePartitionSet);
			this.currentActivePartitionSet = activePartitionSet;
			this.formPresenter.sendPartitionSet(partitionSetInfo);
		} else {
			this.currentActivePartitionSet = activePartitionSet;
			this.formPresenter.sendPartitionSet(activePartitionSet.getPartitionSetInfo());
		}
		return true;
	}
	/**
	 * Dispatches on getType: 1 control, 2 and 3 map, 4 page, 5 partition set, 6 to 8 text. These
	 * match the command classes createBMSCommand builds for those numbers. Any other type,
	 * including the receive and route types, sets status 16 and returns false.
	 */
	public boolean send(BMSSendCommand command) {
		if (isTrace) {
			trace("Called send, type=" + command.getType());
		}
		boolean result;
		switch (command.getType()) {
			case 1: {
				result = sendControl((BMSSendControlCommand)command);
				break;
			}
			case 2: {
				result = sendMap((BMSSendMapCommand)command);
				break;
			}
			case 3: {
				result = sendMap((BMSSendMapCommand)command);
				break;
			}
			case 4: {
				result = sendPage((BMSSendPageCommand)command);
				break;
			}
			case 5: {
				result = sendPartitionSet((BMSSendPartitionSetCommand)command);
				break;
			}
			case 6: {
				result = sendText((BMSSendTextCommand)command);
				break;
			}
			case 7: {
				result = sendText((BMSSendTextCommand)command);
				break;
			}
			case 8: {
				result = sendText((BMSSendTextCommand)command);
				break;
			}
			default: {
				this.bmsStatus.updateStatus(16, 0, "An unrecognized command was given to BMS controller");
				if (isTrace) {
				    trace("Returning from send with error");
				}
				return false;
			}
		}
		return result;
	}
	/**
	 * Types 17 and 18 both go to receiveMap. Any other type returns null without touching the
	 * status, which keeps its previous values.
	 */
	public BMSReceiveResult receive(BMSReceiveCommand command, Object controllerContext) {
		BMSReceiveResult result = null;
		switch (command.getType()) {
			case 17: {
				result = receiveMap((BMSReceiveMapCommand)command, controllerContext);
				break;
			}
			case 18: {
				result = receiveMap((BMSReceiveMapCommand)command, controllerContext);
				break;
			}
		}
		return result;
	}
	public boolean route(BMSRouteCommand command) {
	
		return false;
	}
	/**
	 * Acts on the current partition of the current set; on failure the partition's codes and
	 * message are copied into the status.
	 */
	public boolean purgeMessage() {
		ActivePartition activePartition = getCurrentActivePartition();
		if (isTrace) {
			trace("Called PURGE MESSAGE, active partition=" + activePartition.getName());
		}
		boolean result = activePartition.purgeMessage(this.formPresenter);
		if (result == false) {
			this.bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(), activePartition.getResponseCode2(), activePartition.getStatusMessage());
			if (isTrace) {
				trace("PURGE MESSAGE failed, status=" + bmsStatus);
			}
		}
		if (isTrace) {
			trace("Returning from PURGE MESSAGE");
		}
		return result;
	}
	public BMSStatus getBMSStatus() {
		//--return a copy of the status
		return (BMSStatus)this.bmsStatus.clone();
	}
	/**
	 * Builds an empty command object for a type number; types 3, 7, 8 and 18 use constructors with
	 * flags. An unknown type gives null, and passing that null to send or receive would fail on
	 * getType.
	 */
	public static BMSCommand createBMSCommand(int type) {
		BMSCommand bmsCommand = null;
		switch (type) {
			case 1: {
				bmsCommand = new BMSSendControlCommand();
				break;
			}
			case 2: {
				bmsCommand = new BMSSendMapCommand();
				break;
			}
			case 3: {
				bmsCommand = new BMSSendMapCommand(true);
				break;
			}
			case 4: {
				bmsCommand = new BMSSendPageCommand();
				break;
			}
			case 5: {
				bmsCommand = new BMSSendPartitionSetCommand();
				break;
			}
			case 6: {
				bmsCommand = new BMSSendTextCommand();
				break;
			}
			case 7: {
				bmsCommand = new BMSSendTextCommand(true,false);
				break;
			}
			case 8: {
				bmsCommand = new BMSSendTextCommand(false,true);
				break;
			}
			case 17: {
				bmsCommand = new BMSReceiveMapCommand();
				break;
			}
			case 18: {
				bmsCommand = new BMSReceiveMapCommand(true);
				break;
			}
			case 19: {
				bmsCommand = new BMSReceivePartitionCommand();
				break;
			}
			case 48: {
				bmsCommand = new BMSRouteCommand();
				break;
			}
		}
		return bmsCommand;
	}
	/**
	 * Like getCursorPosition and getAID below, this goes to the current partition of the current
	 * set, so after sendPartitionSet it follows the newly current set.
	 */
	public void updateFormRequest(FormRequest formRequest) {
		ActivePartition activePartition = getCurrentActivePartition();
		activePartition.updateFormRequest(this.formPresenter, formRequest);
	}
	public int getCursorPosition() {
		ActivePartition activePartition = getCurrentActivePartition();
		return activePartition.getCursor();
	}
	/**
	 * Returns the AID the partition kept from an earlier input, not a new read from the presenter.
	 */
	public char getAID() {
		ActivePartition activePartition = getCurrentActivePartition();
		return activePartition.getPreviousAID();
	}
}
