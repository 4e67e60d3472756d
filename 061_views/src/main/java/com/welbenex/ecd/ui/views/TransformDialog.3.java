package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TransformDialog extends Dialog implements ICobolRuntime
{
	Label readLabel;
	Label writeLabel;
	Label lblDupslabel;
	Label lblDupsfailed;
	Button exitBttn;
	Button startBttn;

	int xcursor = 0;
	int ycursor = 0;
	TreeItem primaryItem;
	TreeItem alternateItem;
	Tree keyTree;
	int mouseButton = 0;
	String profFileLoc;
	String outDsnName;
	static String TRANSFORM_TITLE = "Record Editor Transform";
	Shell dcbShell;
	Class<?> dcbClass = null;
	Object _DCBObject;

	Method _DCB_unlockDCB;
	Method _DCB_saveDCB;
	Method _DCB_setOrientation;
	Method _DCB_setRecordFormat;
	Method _DCB_setKeyOffset;
	Method _DCB_setKeyLength;
	Method _DCB_setAltKeyOffsets;
	Method _DCB_setAltKeyLengths;
	Method _DCB_setAltKeyDuplicates;
	Method _DCB_setAltKeyGroups;
	Method _DCB_setRecordMinimum;
	Method _DCB_setRecordMaximum;
	Method _DCB_setRecordAverage;
	Method _DCB_setProtocol;
	Method _DCB_setCharset;
	Method _DCB_setReuse;
	Method _DCB_setDatasetName;
	Method _DCB_setDatasetNamePath;
	Method _DCB_setRelate;
	Method _DCB_setPath;
	Method _DCB_addAssocName;
	Shell thisShell;
	
	boolean killTransform = false;
	
	/**
	 * Writes the current settings to a uniquely named profile in the temp directory, runs the
	 * external Transform class on it in a child JVM and mirrors its progress lines into the dialog
	 * labels. It blocks on the child's output, so it must be called off the UI thread.
	 */
	private void doTransform() {
		String		profName;
		File		scratchFile;
		
		profName = "tprof" + UUID.randomUUID() + ".prof";
		scratchFile = new File(System.getProperty("java.io.tmpdir"), profName);
		// Widgets may only be touched on the UI thread, so the profile path is resolved and the
		// profile saved through syncExec before the child starts.
		Display.getDefault().syncExec(new Runnable()
		{
			public void run()
			{
				try {
					profFileLoc = scratchFile.getCanonicalPath();
				} catch (IOException ex) {
					MessageDialog.openError(thisShell, TRANSFORM_TITLE, ex.getMessage());
					btnStop.setEnabled(false);
					startBttn.setEnabled(true);
					exitBttn.setEnabled(true);
					return;
				}
				saveToProfile(false);
			}
		});
		
		// The transform runs in a separate JVM; its output reports progress and messages
		ProcessBuilder procBuilder = new ProcessBuilder();
		procBuilder.redirectErrorStream(true);
		StringBuilder sbCP = new StringBuilder();
		// On Windows the whole classpath is wrapped in double quotes so entries containing spaces
		// stay one argument; the closing quote is added after all entries.
		if (File.pathSeparatorChar == ';')
			sbCP.append("\"");
		sbCP.append(CobolCore.getCobolCore().getPluginDir())
				.append(File.separatorChar)
				.append("elastic_cobol").append(File.separatorChar)
				.append("ecobol.jar")
				.append(File.pathSeparatorChar);
		String dbDrivers;
		String[] ddrvs;
        dbDrivers = CobolPlugin.getDefault().getPreferenceStore().getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_DRIVERS);
        if (!dbDrivers.isEmpty()) {
		    ddrvs = dbDrivers.split(",");
		    for (String jar: ddrvs)
			    sbCP.append(jar).append(File.pathSeparatorChar);
        }
		// Requires the dcb.mode.db system property to be set; getProperty returns null when it is
		// absent and this call would then throw.
		if (System.getProperty("dcb.mode.db").equalsIgnoreCase("true"))
			sbCP.append(System.getProperty("dcb.db.driverjar"))
				.append(File.pathSeparatorChar);;
		if (File.pathSeparatorChar == ';')
			sbCP.append("\"");

		procBuilder.command("java", "-cp", sbCP.toString(),
							"com.welbenex.ecs.util.Transform", 
							"eclipsefore", 
							editorView.validateRecord? "" : "norecvalidate",
							profFileLoc);
		Process process;
		
		try {
			process = procBuilder.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			boolean inMessages = false;
			erred = false;
			allMessgs = new StringBuilder();
			// The line is kept in a field, not a local, because the Runnables below read it from
			// the UI thread; syncExec blocks this reader until each update has run, so the value
			// cannot change underneath them.
			while ((processStreamLine = reader.readLine()) != null)
			{
				// The abort flag is only checked when the child writes a line; a silent transform
				// keeps running until its next output.
				if (killTransform)
				{				
					process.destroyForcibly();
					break;
				} else
					if (processStreamLine.startsWith("counter"))
				{
					// A counter line carries four colon-separated values after the tag, e.g.
					// "counter:10:9:1:0" sets read 10, written 9, duplicates 1, failed 0.
					String[] vals = processStreamLine.split(":");
					Display.getDefault().syncExec(new Runnable()
					{
						public void run()
						{
							// The dialog may have been closed while the child ran; updating a
							// disposed label would throw.
							if (!readLabel.isDisposed()){
								readLabel.setText(vals[1]);
								writeLabel.setText(vals[2]);
								lblDupslabel.setText(vals[3]);
								lblDupsfailed.setText(vals[4]);
							}
						}
					});
				}
				else
					if (processStreamLine.startsWith("Records read:"))
					{
						Display.getDefault().syncExec(new Runnable()
						{
							public void run()
							{
								if (!readLabel.isDisposed()){
									readLabel.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
								}
							}
						});
					}
					else
						if (processStreamLine.startsWith("Records written:"))
						{
							Display.getDefault().syncExec(new Runnable()
							{
								public void run()
								{
									if (!writeLabel.isDisposed()){
										writeLabel.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
									}
								}
							});
						}
						else
							if (processStreamLine.startsWith("Duplicates written:"))
							{
								Display.getDefault().syncExec(new Runnable()
								{
									public void run()
									{
										if (!lblDupslabel.isDisposed()){
											lblDupslabel.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
										}
									}
								});
							}
							else
								if (processStreamLine.startsWith("Duplicate writes failed:"))
								{
									Display.getDefault().syncExec(new Runnable()
									{
										public void run()
										{
											if (!lblDupsfailed.isDisposed()){
												lblDupsfailed.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
											}
										}
									});
								} else if (processStreamLine.endsWith("Generating VDB views:")){
									inMessages = true;
								} else if (processStreamLine.startsWith("[ERROR]")){
									allMessgs.append(processStreamLine + "\n");
									inMessages = true;
									erred = true;
								} else if (inMessages){
									allMessgs.append(processStreamLine + "\n");
								}		
			}
			reader.close();
		} catch (Exception ex){
			ex.printStackTrace();
		}

		// This runs after the stream ends, on success, error, abort or launch failure, so the
		// buttons are always restored and the temporary profile deleted.
		Display.getDefault().syncExec(new Runnable()
		{
			public void run()
			{
				if (killTransform)
					MessageDialog.openInformation(dcbShell, TRANSFORM_TITLE, "Conversion Aborted");
				else if (erred)
					MessageDialog.openInformation(dcbShell, TRANSFORM_TITLE, "Conversion Error\n" + allMessgs.toString());
				else
					MessageDialog.openInformation(dcbShell, TRANSFORM_TITLE, "Conversion Completed\n" + allMessgs.toString());
				new File(profFileLoc).delete();
				killTransform = false;
				btnStop.setEnabled(false);
				startBttn.setEnabled(true);
				exitBttn.setEnabled(true);
			}
		});
	}

	/**
	 * Moves editing to the previous editable column of the key tree, or to the last editable
	 * column of the previous row. Column 1 has no earlier column on the same row, and the primary
	 * node itself never steps back from column 4.
	 */
	private void setPrevTreeEditCol(TreeItem item, int col) {
		int colEdit = -1;
		if (col == 2)
			colEdit = 1;
		else if (col == 3 && item.getParentItem().equals(alternateItem)
				  && !item.getText(0).equals("Composite"))
				  colEdit = 2;
		else if (col == 4) {
			if (item.equals(primaryItem))
				return;
			else
				colEdit = 3;
		}
		if (colEdit != -1) {
			// Setting the cursor and faking a Return selection makes the tree's selection listener
			// open an editor at that cell.
			mouseButton = 1;
			xcursor = item.getBounds(colEdit).x+1;
			ycursor = item.getBounds(colEdit).y+1;
			Event evt = new Event();
			evt.detail = SWT.CR;
			evt.item = item;
			keyTree.notifyListeners(SWT.Selection, evt);
			return;
		}
		TreeItem titem = getPrevCursorItem(item);
		if (titem != null) {
			keyTree.setSelection(titem);
			mouseButton = 1;
			// Only under the VDB protocol is column 4 of the primary node editable, so only then
			// is it a stop.
			if (titem.equals(primaryItem) && protocolCombo.getText().equals("VDB"))
				colEdit = 4;
			else if (titem.getParentItem().equals(alternateItem)) {
				if (protocolCombo.getText().equals("VDB"))
					colEdit = 4;
				else
					colEdit = 3;
			} else if (titem.getParentItem().equals(primaryItem))
				colEdit = 2;
			else
				colEdit = 2;
			xcursor = titem.getBounds(colEdit).x+1;
			ycursor = titem.getBounds(colEdit).y+1;
			Event evt = new Event();
			evt.detail = SWT.CR;
			evt.item = titem;
			keyTree.notifyListeners(SWT.Selection, evt);
		}
	}
	
	/**
	 * Forward counterpart: offset, length, then duplicates for plain alternate keys, then column 4
	 * under VDB; otherwise moves to the next row, where Composite nodes start at column 3.
	 */
	private void setNextTreeEditCol(TreeItem item, int col) {
		int colEdit = -1;
		if (col == 1)
			colEdit = 2;
		else if (col == 2 && item.getParentItem().equals(alternateItem)
				  && !item.getText(0).equals("Composite"))
			colEdit = 3;
		else if (col == 3 && protocolCombo.getText().equals("VDB"))
			colEdit = 4;      
		if (colEdit != -1) {
			mouseButton = 1;
			xcursor = item.getBounds(colEdit).x+1;
			ycursor = item.getBounds(colEdit).y+1;
			Event evt = new Event();
			evt.detail = SWT.CR;
			evt.item = item;
			keyTree.notifyListeners(SWT.Selection, evt);
            return;
		}
		TreeItem titem = getNextCursorItem(item);
		if (titem != null) {
			keyTree.setSelection(titem);
            mouseButton = 1;
            if (titem.getText(0).equals("Composite"))
                colEdit = 3;
            else
                colEdit = 1;
            xcursor = titem.getBounds(colEdit).x+1;
            ycursor = titem.getBounds(colEdit).y+1;
            Event evt = new Event();
            evt.detail = SWT.CR;
            evt.item = titem;
            keyTree.notifyListeners(SWT.Selection, evt);
		}
	}
	
	/**
	 * Returns the row before the given one in the order primary keys, alternate keys, Composite
	 * children, or null when there is none. Every branch returns, so the loop runs at most once.
	 */
	private TreeItem getPrevCursorItem(TreeItem item) {
		int idx;
		
		for (;;) {
			if (item.equals(primaryItem))
				return null;
			if (item.getParentItem().equals(primaryItem)) {
				idx = primaryItem.indexOf(item) - 1;
				if (idx >= 0) {
					return primaryItem.getItem(idx);
				}
				if (protocolCombo.getText().equals("VDB"))
					return primaryItem;
				else 
					return null;
			} else if (item.getParentItem().equals(alternateItem)) {
				idx = alternateItem.indexOf(item) - 1;
				if (idx >= 0) {
					// Stepping back onto a Composite alternate key lands on its last child rather
					// than the group node.
					if (alternateItem.getItem(idx).getItemCount() > 0) {
						int nCount = alternateItem.getItem(idx).getItemCount()-1;
						return alternateItem.getItem(idx).getItem(nCount);
					} else
						return alternateItem.getItem(idx);					
				} else if (primaryItem.getItemCount() > 0)
					return primaryItem.getItem(primaryItem.getItemCount()-1);
				else if (protocolCombo.getText().equals("VDB"))
					return primaryItem;
				else
					return null;
			} else if (item.getParentItem().getText(0).equals("Composite")){
				idx = item.getParentItem().indexOf(item) - 1;
				if (idx >= 0)
					return item.getParentItem().getItem(idx);
				else {
					item = item.getParentItem();
					return item;
				}
				
			}
		}
	}
	
    /**
     * Builds and saves a separate DCB for one key row: column 5 names the index file when
     * forIndexFile is set, otherwise column 4 names the dataset. A blank name means nothing is
     * written.
     */
    private void createIndexDCBEntry(Constructor<?> ctor,
			boolean forIndexFile, TreeItem curItem)
			throws InvocationTargetException, Exception 
	{
			Object		oDest;
			int			iDSPath, i;
			Object		oOffsets, oLengths;
			Object		oEnt;

			if (forIndexFile) {
					if (curItem.getText(5).trim().isEmpty())
							return;
					oDest = curItem.getText(
									5).trim();
			} else {
					if (curItem.getText(4).trim().isEmpty())
							return;
					oDest = curItem.getText(4).trim();
			}

			oEnt = null;

			// The previous DCB is unlocked before a new one replaces it.
			if (_DCBObject != null)
					_DCB_unlockDCB.invoke(_DCBObject);

			_DCBObject = dcbClass.getConstructor(
							new Class[] { String.class, String.class,
											boolean.class }).newInstance(oDest,
							(iDSPath = datalocText.getText().lastIndexOf(
											File.separatorChar)) < 0 ? oDest
											: datalocText.getText().substring(0,
															iDSPath + 1)
															+ oDest, true);

			_DCB_setDatasetName.invoke(_DCBObject, oDest);

			_DCB_setDatasetNamePath.invoke(_DCBObject, iDSPath < 0 ? oDest
							: (datalocText.getText().substring(0, iDSPath + 1) + oDest));
			if (curItem.getText(0).equals("Composite")) {
					oOffsets = new Integer[curItem.getItemCount()];
					oLengths = new Integer[curItem.getItemCount()];
					i = 0;
					for (TreeItem item : curItem.getItems()) {
							((Object[]) oOffsets)[i] = Integer.valueOf(item
											.getText(1));
							((Object[]) oLengths)[i] = Integer.valueOf(item
											.getText(2));
							i += 1;
					}
					_DCB_setKeyOffset.invoke(_DCBObject,
									new Object[] { oOffsets });
					_DCB_setKeyLength.invoke(_DCBObject,
									new Object[] { oLengths });
			} else {
					_DCB_setKeyOffset.invoke(_DCBObject,
									new Object[] { new Integer[] { Integer.valueOf(curItem
													.getText(1)) } });
					_DCB_setKeyLength.invoke(_DCBObject,
									new Object[] { new Integer[] { Integer.valueOf(curItem
													.getText(2)) } });
			}
			
			// oEnt is always null here, so these per-entry DCBs never carry alternate keys.
			_DCB_setAltKeyOffsets.invoke(_DCBObject, oEnt);
			_DCB_setAltKeyLengths.invoke(_DCBObject, oEnt);
			_DCB_setAltKeyDuplicates.invoke(_DCBObject, oEnt);
			_DCB_setAltKeyGroups.invoke(_DCBObject, oEnt);
			
			saveUIToDCB(true);
			if (forIndexFile) {
					if (!curItem.getText(5).trim()
									.isEmpty())
							_DCB_setRelate.invoke(_DCBObject, outDsnName);
			}

			if (!forIndexFile) {
					if (!curItem.getText(5).trim()
									.isEmpty()) {
							_DCB_setPath.invoke(_DCBObject, curItem.getText(
											5).trim());
							// The association list is reset with a null entry before the path name
							// is added.
							_DCB_addAssocName.invoke(_DCBObject,
											new Object[] { null });
							_DCB_addAssocName.invoke(               
											_DCBObject,
											curItem.getText(
															5)
															.trim());
					}
			}

			_DCB_saveDCB.invoke(_DCBObject);
			_DCB_unlockDCB.invoke(_DCBObject);
	}
	
    /**
     * Returns the row after the given one in the same order as getPrevCursorItem; an empty primary
     * node falls through to the alternate node via continue.
     */
    private TreeItem getNextCursorItem(TreeItem item) {
    	
    	for (;;) {
    		if (item.equals(primaryItem)) {
    			if (item.getItemCount() > 0)
    				return item.getItem(0);
    			else {
    				item = alternateItem;
    				continue;
    			}
    		 } else if (item.equals(alternateItem)) {
 				if (item.getItemCount() > 0)
					return item.getItem(0);
 				else
 					return null;
    		 } else if (item.getText(0).equals("Composite")) {
    			 if (item.getItemCount() > 0)
    				 return item.getItem(0);
    			 else
    				 return null;
    		 } else {
		    		int nxt = item.getParentItem().indexOf(item) + 1;
		    		if (item.getParentItem().equals(primaryItem)) {
		    			if (nxt < primaryItem.getItemCount())
		    				return primaryItem.getItem(nxt);
		    			item = alternateItem;
		    		} else if (item.getParentItem().equals(alternateItem)) {
		    			if (nxt < alternateItem.getItemCount())
		    				return alternateItem.getItem(nxt);
		    			return null;
		    		} else {
		    			if (nxt < item.getParentItem().getItemCount()) {
		    				return item.getParentItem().getItem(nxt);
		    			}
		    			// From the last child of a Composite group, continues with the group's
		    			// next sibling.
		    			item = item.getParentItem();
		    			nxt = item.getParentItem().indexOf(item) + 1;
		    			if (nxt < item.getParentItem().getItemCount())
		    				return item.getParentItem().getItem(nxt);
		    			else
		    				return null;
		    		}
    		 }	
    	}
	}
 
	/**
	 * Copies the dialog fields into the current DCB. When saveIdxFiles is set the primary and
	 * alternate keys are left as the caller set them. Numeric fields must hold valid integers or
	 * parsing throws.
	 */
	private void saveUIToDCB(boolean saveIdxFiles)
            throws Exception {
			Integer[]			oOffsets, oLengths;
			Boolean[]			oDups;
			int					altKeyCnt;
			Integer[]			oGroups;
			boolean				fDups;
	
			_DCB_setOrientation.invoke(_DCBObject, orientationCmb.getText()
					.split(" ")[0]);
			_DCB_setRecordFormat.invoke(_DCBObject, recFormatCmb.getText()
					.split(" ")[0]);

			if (!saveIdxFiles) {
	
					if (keyTree.isVisible()) {
							oOffsets = new Integer[primaryItem.getItemCount()];
							oLengths = new Integer[primaryItem.getItemCount()];
							int i = 0;
							for (TreeItem item : primaryItem.getItems()) {
									oOffsets[i] = Integer.parseInt(item.getText(1));
									oLengths[i] = Integer
													.parseInt(item.getText(2));
									i++;
							}
							_DCB_setKeyOffset.invoke(_DCBObject, new Object[] { oOffsets });
							_DCB_setKeyLength.invoke(_DCBObject, new Object[] { oLengths });
					} else {
							if (lenText.isVisible()) {
									_DCB_setKeyOffset.invoke(_DCBObject, (Object) null);
									_DCB_setKeyLength
													.invoke(_DCBObject,
																	new Object[] { new Integer[] { Integer
																					.valueOf(lenText.getText()) } });
							} else {
									_DCB_setKeyOffset.invoke(_DCBObject, (Object) null);
									_DCB_setKeyLength.invoke(_DCBObject, (Object) null);
							}
					}
					
					if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
			
							// Counts one slot per plain alternate key and one per Composite child,
							// so the arrays below match the flattened list.
							altKeyCnt = 0;
							for (TreeItem item : alternateItem.getItems()) {
								if (item.getItemCount() > 0)
										altKeyCnt += item.getItemCount();
								else
										altKeyCnt++;
							}
			
							oOffsets = new Integer[altKeyCnt];
							oLengths = new Integer[altKeyCnt];
							oDups = new Boolean[altKeyCnt];
							oGroups = new Integer[altKeyCnt];
							altKeyCnt = 0;
							int k = 0;
							for (TreeItem item : alternateItem.getItems()) {
									if (item.getItemCount() == 0) {
											oOffsets[altKeyCnt] = Integer.valueOf(item
															.getText(1));
											oLengths[altKeyCnt] = Integer.valueOf(item
															.getText(2));
											oDups[altKeyCnt] = item.getText(3)
															.equals("Y") ? true : false;
											// A group of -1 marks a single-field key; Composite
											// children share group k, numbered 0, 1, ... in tree
											// order, and take the duplicates flag of their group
											// node.
											oGroups[altKeyCnt] = -1;
											altKeyCnt++;
									} else {
											fDups = item.getText(3).equals(
															"Y") ? true : false;
											for (TreeItem subItem : item.getItems()) {
													oOffsets[altKeyCnt] = Integer.valueOf(subItem
																	.getText(1));
													oLengths[altKeyCnt] = Integer.valueOf(subItem
																	.getText(2));
													oDups[altKeyCnt] = fDups;
													oGroups[altKeyCnt] = k;
													altKeyCnt++;
											}
											k++;
									}
								}
							_DCB_setAltKeyOffsets.invoke(_DCBObject,
											new Object[] { oOffsets });
							_DCB_setAltKeyLengths.invoke(_DCBObject,
											new Object[] { oLengths });
							_DCB_setAltKeyDuplicates.invoke(_DCBObject,
											new Object[] { oDups });
							_DCB_setAltKeyGroups.invoke(_DCBObject,
											new Object[] { oGroups });
					} else {
							_DCB_setAltKeyOffsets.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyLengths.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyDuplicates.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyGroups.invoke(_DCBObject, (Object) null);
					}
			}
	
			if (recMin.isEnabled())
					_DCB_setRecordMinimum.invoke(_DCBObject,
									Integer.valueOf(recMin.getText()));
			else if (recFormatCmb.getText().startsWith("F"))
					_DCB_setRecordMinimum.invoke(_DCBObject,
									Integer.valueOf(recMax.getText()));
			else
					_DCB_setRecordMinimum.invoke(_DCBObject, (Object) null);

			_DCB_setRecordMaximum.invoke(_DCBObject,
							Integer.valueOf(recMax.getText()));

			if (recAvg.isEnabled()) {
					// An empty average defaults to the maximum record length.
					if (recAvg.getText().isEmpty())
							_DCB_setRecordAverage.invoke(_DCBObject,
											Integer.valueOf(recMax.getText()));
					else
							_DCB_setRecordAverage.invoke(_DCBObject,
											Integer.valueOf(recAvg.getText()));
			}
			if (!protocolCombo.getText().isEmpty())
					_DCB_setProtocol.invoke(_DCBObject, protocolCombo.getText());
			else
					_DCB_setProtocol.invoke(_DCBObject, (Object) null);

			_DCB_setCharset.invoke(_DCBObject, charsetCombo.getText());

			if (protocolCombo.getText().equals("VDB")) {
					// VDB datasets are never reused, and index entries relate to the table name.
					_DCB_setReuse.invoke(_DCBObject, false);
					if (saveIdxFiles)
							_DCB_setRelate.invoke(_DCBObject, tblNameText.getText());
			}
	}
	
	private Button btnStop;	
	RecordEditorView editorView;
	boolean erred;
	private Text datalocText;
	private static Text recMin;
	private static Text recMax;
	private static Text recAvg;
	private Text lenText;
	private Combo orientationCmb;
	private Combo recFormatCmb;
	private Combo charsetCombo;
	private Combo protocolCombo;

	private Text tblNameText;
	String processStreamLine;
	StringBuilder allMessgs;
}
