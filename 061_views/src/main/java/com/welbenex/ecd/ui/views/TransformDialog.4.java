package com.welbenex.ecd.ui.views;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TransformDialog extends Dialog implements ICobolRuntime {
	private String lastProtocol = null;
	Object inputDCBObject = null;
	RecordEditorView.DCBTYPE outDcbType;
	Text inputDcbText, outDcbLoc;
	private Button logBttn;
	private Text logText;
	RecordEditorView editorView;
	private Button rangeRadioBttn, countRadioBttn;
	private Text datalocText;
	private String datanameText;
	private Text countText, fromText, toText, lenText;
	private Text tblNameText;
	private static Text recMin, recMax, recAvg;
	private Combo orientationCmb, recFormatCmb, charsetCombo, protocolCombo;
	TreeItem primaryItem, alternateItem;
	Tree keyTree, inputKeyTree;
	private Point[] dcbEditSize;
	int recFrom, recTo;
	String inDsnName, inDsnPath;
	String profFileLoc;
	String outDsnName, outDsnPath;

	private static final String RECFORMAT_VALUES[] = { "F - Fixed",
			"V - Variable", "U - Unknown", "FB - Fixed block",
			"VB - Variable block", "FBS - Fixed Block Spanned",
			"VBS - Variable Block Spanned", "FBA - Fixed Block ASA",
			"VBA - Variable Block ASA" };

	static String TRANSFORM_TITLE = "Record Editor Transform";

	
	Shell dcbShell;

    Class<?> dcbClass = null;
    Object _DCBObject;

    Method _DCB_unlockDCB;
    Method _DCB_getAltKeyOffsets;
    Method _DCB_getAltKeyLengths;
    Method _DCB_getAltKeyDuplicates;
    Method _DCB_getAltKeyGroups;
    Method _DCB_getCharset;
    Method _DCB_isIndexed;
    Method _DCB_isNumbered;
    Method _DCB_getKeyOffset;
    Method _DCB_getKeyLength;
    Method _DCB_getOrientation;
    Method _DCB_getRecordMinimum;
    Method _DCB_getRecordMaximum;
    Method _DCB_getRecordAverage;
    Method _DCB_getRecordFormat;
    Method _DCB_getProtocol;
    Method _DCB_getDcbPath;

	/**
	 * Children are expanded depth-first before their parent, and leaf items are left untouched.
	 */
	private void setTreeState(TreeItem node, boolean state) {
		for (TreeItem treeItem : node.getItems()) {
			if (treeItem.getItemCount() > 0)
				setTreeState(treeItem, state);
		}
		node.setExpanded(state);

	}

	
	public void openDialog2() {
		dcbShell.open();
		dcbShell.pack();
		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	public void openDialog(RecordEditorView recordEditorView,
			String longFileName, String longFilePath, Point dcbPane[]) {

		inDsnName = longFileName;
		inDsnPath = longFilePath;
		editorView = recordEditorView;
		outDcbLoc.setText(editorView.getDcbLocationLbl().getText());
		outDcbType = editorView.dcbtype;
		// This check returns before the shell is opened, so no event loop runs for blank input.
		if (longFileName == null || longFilePath == null
				|| longFileName.isEmpty() || longFilePath.isEmpty()) {
			MessageDialog
					.openError(dcbShell, TRANSFORM_TITLE,
							"Dataset name/path cannot be blank");
			return;
		}

		dcbShell.open();
		this.dcbEditSize = dcbPane;
		try {
			// The DCB is reached through reflection, via dcbClass and the Method fields. If
			// construction or loading throws, an error dialog is shown but the dialog still opens
			// and runs its event loop.
			inputDCBObject = _DCBObject = dcbClass.getConstructor(String.class, String.class, boolean.class)
			.newInstance(longFileName, longFilePath, true);
			datanameText = longFileName;
			datalocText.setText(longFilePath);
			loadDCBToUI(true);
		} catch (Exception e) {
			ECErrorDialog.openError(
					TRANSFORM_TITLE,
					"openDialog:",
					e);
		}

		setSqlConn();
		
		if ((editorView.getProfileFile() != null) && !(editorView.getProfileFile().isEmpty()))
		{
			profFileLoc = editorView.getProfileFile();
			loadProfile(profFileLoc);
		}

		Display display = getParent().getDisplay();

		// This call blocks the caller until the shell is disposed.
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

	}

	private void loadDCBToUI(boolean showAll) throws Exception {
		int i, j;
		String protocolStr;
		TreeItem inputPrimaryItem = null;
		TreeItem inputAltItem = null;
		primaryItem.removeAll();
		alternateItem.removeAll();
		protocolStr = (String) _DCB_getProtocol.invoke(_DCBObject);
		// This is reset before matching, so it stays empty when no combo item matches.
		lastProtocol = "";
		if (protocolStr == null || protocolStr.isEmpty()) {
			protocolCombo.setText(lastProtocol);
			if (showAll) {
				inputDcbText.append("Protocol:" + lastProtocol
						+ "\n");
			}
		}
		else {
			for (String prot: protocolCombo.getItems())
			{
				if (prot.isEmpty())
					continue;
				// The protocol is recognised by "name:" appearing in the stored protocol string,
				// and the first combo item that matches wins. Empty items are skipped so that a
				// bare ":" cannot match.
				if (protocolStr.contains(prot + ":"))
				{
					lastProtocol = prot;
	                protocolCombo.setText(prot);
	                if (showAll)
	                	inputDcbText.append("Protocol:" + prot + "\n");
	                break;
				}
			}
		}

	
		if (_DCB_getOrientation.invoke(_DCBObject) != null) {
			orientationCmb
					.setText(_DCB_getOrientation.invoke(_DCBObject).toString());
			if (showAll) {
				inputDcbText.append("Orientation:"
						+ orientationCmb.getText() + "\n");
			}
		}

		/* show key info if number or indexed org */
		if ((Boolean) _DCB_isIndexed.invoke(_DCBObject)) {
			if (showAll)
			{
				/*
				 * show the input key tree only for indexed organization
				 */
				inputKeyTree.setVisible(true);
				inputPrimaryItem = new TreeItem(inputKeyTree, SWT.NONE);
				inputPrimaryItem.setText("Primary");
				inputAltItem = new TreeItem(inputKeyTree, SWT.NONE);
				inputAltItem.setText("Alternate");
			}

			Object keyOff = _DCB_getKeyOffset.invoke(_DCBObject);
			Object keyLen = _DCB_getKeyLength.invoke(_DCBObject);
			if (keyOff != null && keyLen != null) {
				Integer[] keyOffsets = (Integer[]) keyOff;
				Integer[] keyLengths = (Integer[]) keyLen;
				for (j = 0; j < keyOffsets.length; j++) {
					TreeItem treeItem = new TreeItem(primaryItem, SWT.NONE);
					String[] treeData = {
							"[" + keyOffsets[j] + "," + keyLengths[j] + "]",
							keyOffsets[j].toString(), keyLengths[j].toString() };
					treeItem.setText(treeData);
					// For the inputKeyTree
					if (showAll)
					{
						TreeItem treeItem1 = new TreeItem(inputPrimaryItem, SWT.NONE);
						treeItem1.setText(treeData);
					}
				}
			}

			
			Object altKeyOff = _DCB_getAltKeyOffsets.invoke(_DCBObject);
			Integer[] altKeyOffs = null;
			if (altKeyOff != null)
				altKeyOffs = (Integer[])altKeyOff;
			if (altKeyOff != null && altKeyOffs.length > 0) {
				

				Integer[] altKeyLengths = (Integer[]) _DCB_getAltKeyLengths.invoke(_DCBObject);
				Boolean[] altKeyDuplicates = (Boolean[]) _DCB_getAltKeyDuplicates.invoke(_DCBObject);
				Integer[] altKeyGroups = (Integer[]) _DCB_getAltKeyGroups.invoke(_DCBObject);

				TreeItem itemGrp = alternateItem;
				TreeItem itemGrp1 = inputAltItem;
				int cgrp = -1;
				for (i = 0; i < altKeyOffs.length; i++) {
					// Alternate keys that share a group number are nested under one "Composite"
					// node. A new node starts whenever the group changes, and -1 marks a
					// standalone key that goes directly under the Alternate root. For example,
					// groups [-1,0,0,1] give one plain key, then a two-part composite, then a
					// one-part composite.
					if (altKeyGroups[i] != cgrp || altKeyGroups[i] == -1) {

						if (altKeyGroups[i] == -1) {
							itemGrp = alternateItem;
							itemGrp1 = inputAltItem;
						} else {
							itemGrp = new TreeItem(alternateItem, SWT.NONE);
							itemGrp.setText("Composite");
							itemGrp.setText(3, altKeyDuplicates[i] ? "Y" : "N");
							// for the inputKeyTree
							if (showAll)
							{
								itemGrp1 = new TreeItem(inputAltItem, SWT.NONE);
								itemGrp1.setText("Composite");
								itemGrp1.setText(3,
										altKeyDuplicates[i] ? "Y" : "N");
							}
						}
						cgrp = altKeyGroups[i];
					}
					TreeItem treeItem = new TreeItem(itemGrp, SWT.NONE);
					String[] treeData;

					// Only standalone alternate keys carry the duplicates flag in their label and
					// fourth column. Composite members leave that to their group node.
					if (itemGrp == alternateItem)
						treeData = new String[] {
								"[" + altKeyOffs[i] + ","
										+ altKeyLengths[i] + ","
										+ ((altKeyDuplicates[i]) ? "Y" : "N")
										+ "]", altKeyOffs[i].toString(),
								altKeyLengths[i].toString(),
								(altKeyDuplicates[i]) ? "Y" : "N" };
					else
						treeData = new String[] {
								"[" + altKeyOffs[i] + ","
										+ altKeyLengths[i] + "]",
								altKeyOffs[i].toString(),
								altKeyLengths[i].toString() };

					treeItem.setText(treeData);

					// For the inputKeyTree
					if (showAll)
					{
						TreeItem treeItem1 = new TreeItem(itemGrp1, SWT.NONE);
						treeItem1.setText(treeData);
					}
				}
			}

			for (TreeItem item : keyTree.getItems()) {
				if (item.getItemCount() > 0)
					setTreeState(item, true);
			}
			if (showAll)
			{
				for (TreeItem item1 : inputKeyTree.getItems()) {
					if (item1.getItemCount() > 0)
						setTreeState(item1, true);
				}
			}

		} else {
			if ((Boolean) _DCB_isNumbered.invoke(_DCBObject)) {
				Object keyLen = _DCB_getKeyLength.invoke(_DCBObject);
				if (keyLen != null) {
					Integer[] keyLengths = (Integer[]) keyLen;
					lenText.setText(keyLengths[0].toString());
					if (showAll) {
						inputDcbText.append("Relative Key Length:"
								+ lenText.getText() + "\n");
					}
				}
			}
		}

		if (_DCB_getRecordMinimum.invoke(_DCBObject) != null) {
			recMin.setText(_DCB_getRecordMinimum.invoke(_DCBObject).toString());
			if (showAll) {
				inputDcbText
						.append("Rec Min:" + recMin.getText() + "  ");
			}
		} else
			recMin.setEnabled(false);
		if (_DCB_getRecordMaximum.invoke(_DCBObject) != null) {
			recMax.setText(_DCB_getRecordMaximum.invoke(_DCBObject).toString());
			if (showAll) {
				inputDcbText
						.append("Rec Max:" + recMax.getText() + "  ");
			}
		}

		if (_DCB_getRecordAverage.invoke(_DCBObject) != null) {
			recAvg.setText(_DCB_getRecordAverage.invoke(_DCBObject).toString());
			if (showAll) {
				inputDcbText.append("Rec Avg:" + recAvg.getText()
						+ "  ");
			}
		}

		if (showAll) {
			inputDcbText.append("\n");
		}
		if (_DCB_getRecordFormat.invoke(_DCBObject) != null) {
			String recFormat;
			Object recFormatObj = null;
			recFormatObj = _DCB_getRecordFormat.invoke(_DCBObject);
			// The trailing space makes the prefix match exact. "F" matches "F - Fixed" but not "FB
			// - Fixed block", and "FB" matches "FB - Fixed block" but not "FBS - Fixed Block
			// Spanned".
			recFormat = recFormatObj.toString() + " ";
			for (String s : RECFORMAT_VALUES) {
				if (s.startsWith(recFormat)) {
					recFormatCmb.setText(s);
					if (showAll) {
						inputDcbText
								.append("Format:" + recFormatCmb.getText() + "\n");
					}
					break;
				}
			}
		}


		String charset = (String) _DCB_getCharset.invoke(_DCBObject);
		charsetCombo.setText(charset.trim().toUpperCase());
		if (showAll) {
			inputDcbText.append("Charset:" + charsetCombo.getText() + "\n");
		}

		// The DCB is unlocked only after every getter has been read. After this point only the DCB
		// path is fetched.
		_DCB_unlockDCB.invoke(_DCBObject);
		
		if ( protocolCombo.getText().equals("VDB") && orientationCmb.getText().equals("INDEXED"))
		{
			// A relation line ends with "-relate=<dataname>", and the text before that marker is
			// kept as the relation prefix. Key lines are later matched as whole lines of prefix
			// plus "-keyoff=..." or "-keylen=...".
			String relate = "-relate=" + datanameText;
			ArrayList relates = new ArrayList();
			ArrayList keyList = new ArrayList();
			String path = (String)_DCB_getDcbPath.invoke(_DCBObject);
			if (path != null) {
				BufferedReader reader = new BufferedReader(new FileReader(path));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.endsWith(relate)) { 
						relates.add(line.split("-relate=")[0]); }
					else if (line.contains("-keylen=") ||
							line.contains("-keyoff="))
					{
						keyList.add(line);
					}
				}
				reader.close();
			}
			for (TreeItem altItem: alternateItem.getItems())
			{
				String keyOffsets = "";
				String keyLengths = "";
				if (altItem.getText(0).equals("Composite"))
				{
					for (TreeItem kL: altItem.getItems())
					{
			    		// Composite members are joined into comma lists. For example, member
			    		// offsets 0 and 8 with lengths 4 and 6 give "-keyoff=0,8" and
			    		// "-keylen=4,6".
			    		keyOffsets += (keyOffsets.isEmpty()) ? "-keyoff=" + kL.getText(1) :
		    			"," + kL.getText(1);
			    		keyLengths += (keyLengths.isEmpty()) ? "-keylen=" + kL.getText(2) :
		    			"," + kL.getText(2);
					}
				}
				else
				{
					keyOffsets="-keyoff=" + altItem.getText(1);
					keyLengths="-keylen=" + altItem.getText(2);
				}
				
				for (Object ob: relates)
				{
					String rel = (String)ob;
					// Both the offset line and the length line must exist for the same relation
					// prefix. The first relation that satisfies this is taken.
					if (keyList.contains(rel+keyOffsets) && keyList.contains(rel+keyLengths))
					{
						// Column 4 is filled first. Column 5 receives the relation only when
						// column 4 already holds a value.
						if (altItem.getText(4).isEmpty())
							altItem.setText(4,rel);
						else
							altItem.setText(5,rel);
						break;
					}
				}
			}
			if (showAll)
			{
				for (TreeItem altItem: inputAltItem.getItems())
				{
					String keyOffsets = "";
					String keyLengths = "";
					if (altItem.getText(0).equals("Composite"))
					{
						for (TreeItem kL: altItem.getItems())
						{
				    		keyOffsets += (keyOffsets.isEmpty()) ? "-keyoff=" + kL.getText(1) :
			    			"," + kL.getText(1);
				    		keyLengths += (keyLengths.isEmpty()) ? "-keylen=" + kL.getText(2) :
			    			"," + kL.getText(2);
						}
					}
					else
					{
						keyOffsets="-keyoff=" + altItem.getText(1);
						keyLengths="-keylen=" + altItem.getText(2);
					}
					
					for (Object ob: relates)
					{
						String rel = (String)ob;
						if (keyList.contains(rel+keyOffsets) && keyList.contains(rel+keyLengths))
						{
							altItem.setText(4, rel);
							break;
						}
					}
				}

				inputKeyTree.getColumn(4).setResizable(true);
				inputKeyTree.getColumn(4).setWidth(150);
				// Any key left without a relation gets a default name. The primary key takes the
				// dataset name, and alternate i takes name_i, so dataset CUST gives CUST_0, CUST_1
				// and so on.
				if (inputPrimaryItem.getText(4).isEmpty())
					inputPrimaryItem.setText(4, datanameText);
				for (i=0; i < inputAltItem.getItemCount(); i++)
					if (inputAltItem.getItem(i).getText(4).isEmpty())
						inputAltItem.getItem(i).setText(4, datanameText + "_" + i);
			}
		}

	}

	private boolean validateInput() {

		if (logBttn.getSelection() && logText.getText().isEmpty()) {
			MessageDialog
					.openError(dcbShell, TRANSFORM_TITLE, "Log file not specified");
			return false;
		}
		// In count mode recFrom holds the count and recTo stays 0. In range mode both hold the
		// bounds, and from must not exceed to; for example, 5..5 is accepted.
		recFrom = recTo = 0;
		if (countRadioBttn.getSelection()) {
			if (countText.getText().isEmpty()
					|| (recFrom = Integer.valueOf(countText.getText())) == 0) {
				MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
						"Invalid count value");
				return false;
			}

		}
		if (rangeRadioBttn.getSelection()) {
			if (fromText.getText().isEmpty()
					|| toText.getText().isEmpty()
					|| (recFrom = Integer.valueOf(fromText.getText())) > (recTo = Integer
							.valueOf(toText.getText()))) {
				MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
						"Invalid range value");
				return false;
			}
		}

		if (datalocText.isVisible() && datalocText.getText().isEmpty()) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Invalid output dataset location");
			return false;
		}



		if ( datalocText.isVisible() && datalocText.getText().equals(inDsnPath)) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
			"Input/Output file names match");
			return false;
		}
		
		// The protocol prefix selects the protocol combo entry. A VSQL prefix is always stripped.
		// A VDB prefix is kept only when dcb.mode.db is "true".
		if (datalocText.getText().startsWith("VDB:"))
		{
			protocolCombo.setText("VDB");
		    if (!(System.getProperty("dcb.mode.db").equalsIgnoreCase("true")))
		    {
			    String loc = datalocText.getText();
			    String val = loc.substring(loc.indexOf(':')+1);
			    datalocText.setText(val);
		    }
		}
		else if (datalocText.getText().startsWith("VSQL:"))
		{
			protocolCombo.setText("VSQL");
		    String loc = datalocText.getText();
		    String val = loc.substring(loc.indexOf(':')+1);
		    datalocText.setText(val);
		}
		
	    if (!(System.getProperty("dcb.mode.db").equalsIgnoreCase("true")))
	    {
			// The directory part includes the trailing separator, so "/data/out.dat" gives
			// "/data/". The DCB is written there, so that directory must be writable.
			int slsl = datalocText.getText().lastIndexOf(File.separatorChar);
			File dir = new File(datalocText.getText().substring(0,slsl+1));
			if (dir.canWrite() == false) {
				MessageDialog
						.openError(
								dcbShell,
								TRANSFORM_TITLE,
								"Cannot create  Dataset Control Block (DCB) to hold descriptive dataset information at "
										+ datalocText.getText().substring(0,
												slsl+1)
										+ ".dcb\n"
										+ "Check directory permissions and ownership.");
				return false;
			}
	    }

		// A visible key tree needs at least one primary key segment before the transform can
		// proceed.
		if (keyTree.isVisible() && primaryItem.getItemCount() == 0) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Primary key not specified");
			return false;
		}

		if (lenText.isVisible()) {
			if (lenText.getText().isEmpty() || Integer.parseInt(lenText.getText()) == 0) {
				MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
						"Relative key value not specified");
				return false;
			}
		}

		if (recMin.isVisible() && recMin.isEnabled())
			if (recMin.getText().isEmpty()) {
				MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
						"Minimum record length not specified");
				return false;
			}
		if (recMax.isVisible() && recMax.isEnabled())
			if (recMax.getText().isEmpty()) {
				MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
						"Maximum record length not specified");
				return false;
			}
		// A missing average record length defaults to the maximum record length.
		if (recAvg.isVisible() && recAvg.isEnabled() && recAvg.getText().isEmpty())
			recAvg.setText(recMax.getText());
		//charset needs to be specified
		if (charsetCombo.getText().trim().isEmpty()) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Charset needs to be specified");
			charsetCombo.setFocus();
			return false;
		} else {
			try {
				// These bytes only serve as a probe. Decoding them throws
				// UnsupportedEncodingException when the JVM does not know the charset name, and
				// the decoded text is discarded.
				byte[] array = new byte[] { 66, 67, 68, 69, 70, 49, 50, 51, 52 };
				new String(array,
						charsetCombo.getText().trim().toUpperCase());
			} catch (UnsupportedEncodingException uee) {
				MessageDialog.openWarning(dcbShell, TRANSFORM_TITLE,
						"UnsupportedEncodingException Exception: "
								+ uee.getMessage()
								+ "\n Java does not support the charset/codepage.");
				charsetCombo.setFocus();
				return false;
			}
		}
		// compute outputDsnname, outputdsnpath
		outDsnName = datanameText;
		outDsnPath = datalocText.getText();
		if (protocolCombo.getText().equals("VDB")) {
			if (tblNameText.getText().trim().isEmpty()) {
				MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
						"Output DSN name not specified");
				return false;
			}
			// Matching input and output paths would overwrite the input DCB entry, so the user
			// must confirm before continuing.
			if (inDsnPath.equals(outDsnPath)) {
				if (MessageDialog.openConfirm(dcbShell, TRANSFORM_TITLE,
						"Output DSN name matches input DSN name. This will cause the output DCB entry to overwrite the existing input DCB entry. Continue?") == false)
					return false;
			}
		}
		if (protocolCombo.getText().equals("VDB")) {
			outDsnName = tblNameText.getText();
			// The output path is the location's directory plus the table name. For example,
			// "/data/x" with table ORDERS gives "/data/ORDERS". Without a separator, the path
			// keeps the location text as entered.
			int ind = datalocText.getText().lastIndexOf(File.separatorChar);
			if (ind != -1)
				outDsnPath = datalocText.getText().substring(0,
						ind + 1)
						+ outDsnName;
		}
		return true;
	}

}
