/*
 * Generates a COBOL copybook in the project's copylib folder from each selected BMS mapset file.
 * execute walks the selection inside a workspace-modify operation, shown in a progress dialog, and
 * calls generateCopyfile once per file, sharing one progress monitor. generateCopyfile reads
 * mapset and map operands (TIOAPFX, MODE, DATA, DSATTS, EXTATT) to decide which 01-level records
 * to write. processInputMap and processOutputMap then emit the per-field entries. The helper
 * methods at the end parse integers, PICTURE lengths and parenthesized operand lists. Answering
 * Cancel in an overwrite prompt throws InterruptedException, which ends the loop over the
 * remaining files.
 */
package com.welbenex.ece.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.etp.presentation.controller.bms.file.BMSField;
import com.welbenex.etp.presentation.controller.bms.file.BMSFile;
import com.welbenex.etp.presentation.controller.bms.file.BMSMap;
import com.welbenex.etp.presentation.controller.bms.file.BMSMapSet;
import com.welbenex.ece.ui.UIPlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.handlers.HandlerUtil;

public class GenerateCopyFileHandler extends AbstractHandler {

	/**
	 * Codes for the mapset MODE operand. MODE_INOUT is chosen for any value other than IN or OUT,
	 * including a missing or blank operand.
	 */
	private static final int MODE_IN = 1;
	private static final int MODE_OUT = 2;
	private static final int MODE_INOUT = 3;

	/**
	 * Bit masks that getATTS ORs together into one int. Each set bit adds one attribute byte per
	 * field, both in the input record and in the output record's prefix FILLER.
	 */
	public static final int ATTS_HILIGHT = 1; // X'01' Mask for highlighted field
	public static final int ATTS_COLOR_FG = 2; // X'02' Mask for color, or foreground
	public static final int ATTS_PS = 4; // X'04' Mask for programmed symbol set
	public static final int ATTS_SOSI = 8; // X'08' Mask for SO/SI support
	public static final int ATTS_COLOR_BG = 16; // X'10' Mask for background color
	public static final int ATTS_TRANSP = 32; // X'20' Mask for background transparency
	public static final int ATTS_VALIDN = 64; // X'40' Mask for field validation
	public static final int ATTS_OUTLINE = 128; // X'80' Mask for outlining

	/**
	 * COLOR in DSATTS is tested through the foreground bit, value 2.
	 */
	public static final int ATTS_COLOR = ATTS_COLOR_FG;

	/**
	 * Codes returned by getEXTATT. Only EXTATT_YES changes the output, and only when DSATTS yields
	 * no attribute bits.
	 */
	public static final int EXTATT_NO = 0;
	public static final int EXTATT_MAPONLY = 1;
	public static final int EXTATT_YES = 2;

	/**
	 * SEQ_INDENT (7 spaces) puts 01 levels at column 8. AREA_A_INDENT (11 spaces) puts 02 levels
	 * at column 12. AREA_B_INDENT (15 spaces) puts nested 03 levels at column 16.
	 */
	private static final String SEQ_INDENT = "       ";
	private static final String AREA_A_INDENT = "           ";
	private static final String AREA_B_INDENT = "               ";

	
	public GenerateCopyFileHandler()
	{
	}

	
	/**
	 * Acts only on a structured selection, and casts every selected element to IFile. Always
	 * returns null, as AbstractHandler allows.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{
		ISelection selection = HandlerUtil.getCurrentSelection(event);		
		if (selection instanceof IStructuredSelection)
		{
			// The selection size is the total work for the monitor, and each file reports one unit
			// through pm.worked(1).
			final int size = ((IStructuredSelection) selection).size();
			final Iterator selIterator = ((IStructuredSelection) selection).iterator();
			WorkspaceModifyDelegatingOperation op = new WorkspaceModifyDelegatingOperation(
			         new IRunnableWithProgress()
			         {
			         	public void run(IProgressMonitor pm)
			         	{
			                // Per mapset and per map, generateCopyfile refines this task through
			                // subTask on the same monitor.
			                pm.beginTask(LocaleMessages.BMS_Processing, size);
							while (selIterator.hasNext())
							{
								// Generate code for next map set
								IFile mapsetFile = (IFile) selIterator.next();
								try
								{
									generateCopyfile(mapsetFile, pm);
								}
								catch (InterruptedException iex) 
								{
									// Reached when the user answers Cancel to an overwrite prompt.
									// The remaining files are skipped, but pm.done() below still
									// runs.
									break;
								}
								pm.worked(1);
							}
			                pm.done();
			         	}
			         });
			try
			{
		        ProgressMonitorDialog dlg = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
				// Passing fork=false runs the operation on the UI thread, which SWT requires for
				// the MessageBox dialogs opened inside generateCopyfile. Passing cancelable=true
				// lets the dialog offer cancellation.
				dlg.run(false, true, op);
			}
			catch (InterruptedException iex)
			{
			}
			catch (InvocationTargetException itex)
			{
				// Exceptions thrown by the runnable arrive wrapped here and are only logged, not
				// shown to the user.
				UIPlugin.log(itex);
			}
		} // if selection is a StructuredSelection

		return null;
	}

	

	/**
	 * Writes one copybook for a single BMS file, prompting before overwriting, then refreshes the
	 * workspace so the result becomes visible. The copybook name drops the last four characters of
	 * the file name, so "MENU.bms" gives "MENU.cpy". Errors found while parsing or writing are
	 * reported and logged here and are not rethrown. So execute moves on to the next file, and
	 * only Cancel stops the batch.
	 */
	private void generateCopyfile(IFile bmsFile, IProgressMonitor monitor) throws InterruptedException {
		// Get the copylib folder location
		String copylibDir = CobolCore.getCopylibFolder(bmsFile.getProject());
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// The copylib path is resolved as a workspace member and cast to IFolder. It is used for
		// the disk location and for the refresh in the finally block.
		IFolder copylib = (IFolder) root.findMember(copylibDir);

		// Generate output file in copylib
		String mapsetName = bmsFile.getName();
		String copybookName = mapsetName.substring(0, mapsetName.length() - 4) + ".cpy";
		File copybookFile = new File(copylib.getLocation().toFile(), copybookName);
		// Existence is checked on the file system, so a copybook the workspace has not yet seen
		// still triggers the prompt.
		if (copybookFile.exists())
		{
			// Ask user whether to overwrite
			MessageBox msgBox = new MessageBox(Display.getDefault().getActiveShell(), SWT.YES | SWT.NO
					| SWT.CANCEL);
			msgBox.setText(LocaleMessages.BMS_OverwriteTitle);
			msgBox.setMessage(copybookName + " " + LocaleMessages.BMS_Overwrite);
			int response = msgBox.open();

			// No skips only this file: nothing is opened, and the finally block is never reached.
			if (response == SWT.NO)
			{
				// User chose to not overwrite copy file
				return;
			}
			if (response == SWT.CANCEL)
			{
				// User wants to cancel operation
				throw new InterruptedException();
			}
		}

		// First, get values that control behavior of copy file generation
		PrintWriter pwCopybook = null;
		BMSFile bmsFileObj = null;
		try
		{
			// append=false truncates the old copybook before the BMS source is parsed. A parse
			// failure later on leaves only the entries written up to that point.
			pwCopybook = new PrintWriter(new BufferedWriter(new FileWriter(copybookFile.getAbsolutePath(), false)));

			// Both the parsed BMSFile and the writer are closed in the finally block, each guarded
			// by a null check in case construction failed.
			bmsFileObj = new BMSFile(bmsFile.getLocation().toOSString());
			for (Iterator bmsMapsets = bmsFileObj.getBMSMapSets(); bmsMapsets.hasNext();)
			{
				BMSMapSet bmsMapset = (BMSMapSet) bmsMapsets.next();
				monitor.subTask(bmsMapset.getName());

				String strTIOAPFX_DEF = bmsMapset.getOperandValue("TIOAPFX"); //$NON-NLS-1$
				if (strTIOAPFX_DEF == null)
					strTIOAPFX_DEF = ""; //$NON-NLS-1$
				strTIOAPFX_DEF = strTIOAPFX_DEF.trim();
				// The mapset-level TIOAPFX is true only for YES in any case after trimming. A
				// missing operand counts as false, and each map may override it below.
				boolean bTIOAPFX_DEF = "YES".equalsIgnoreCase(strTIOAPFX_DEF);

				String strMODE_DEF = bmsMapset.getOperandValue("MODE"); //$NON-NLS-1$
				if (strMODE_DEF == null)
					strMODE_DEF = ""; //$NON-NLS-1$
				strMODE_DEF = strMODE_DEF.trim();
				// This starting value is always replaced: a missing MODE becomes "", which matches
				// neither IN nor OUT and so selects MODE_INOUT.
				int iMODE_DEF = MODE_IN;
				if ("IN".equalsIgnoreCase(strMODE_DEF)) //$NON-NLS-1$
					iMODE_DEF = MODE_IN;
				else if ("OUT".equalsIgnoreCase(strMODE_DEF)) //$NON-NLS-1$
					iMODE_DEF = MODE_OUT;
				else
					iMODE_DEF = MODE_INOUT;

				String strDATA_DEF = bmsMapset.getOperandValue("DATA"); //$NON-NLS-1$
				if (strDATA_DEF == null)
					strDATA_DEF = ""; //$NON-NLS-1$
				strDATA_DEF = strDATA_DEF.trim();
				if ("BLOCK".equalsIgnoreCase(strDATA_DEF)) //$NON-NLS-1$
				{
					String msgTitle = LocaleMessages.BMS_BlockModeTitle;
					MessageBox msgBox = new MessageBox(Display.getDefault().getActiveShell(), SWT.OK);
					msgBox.setText(msgTitle);
					msgBox.setMessage(LocaleMessages.BMS_BlockUnsupported);
					msgBox.open();
					// The break leaves the mapset loop, so this mapset and any later ones in the
					// file produce no entries. The file is still closed and refreshed.
					break;
				}

				for (Iterator bmsMaps = bmsMapset.getBMSMaps(); bmsMaps.hasNext();)
				{
					BMSMap bmsMap = (BMSMap) bmsMaps.next();
					String mapName = bmsMap.getName().trim();
					monitor.subTask(mapName);

					// TIOAPFX - do we need a Filler at start?
					boolean bTIOAPFX = bTIOAPFX_DEF;
					String strTIOAPFX = bmsMap.getOperandValue("TIOAPFX");
					// A map-level TIOAPFX overrides the mapset default only when it is non-blank.
					// A blank operand keeps the inherited value.
					if (strTIOAPFX != null)
					{
						String str = strTIOAPFX.trim();
						if (str.length() > 0)
						{
							bTIOAPFX = "YES".equalsIgnoreCase(str);
						}
					}

					// Do we need color and field attribute bytes in map?
					int iMAP_ATTS = 0;
					String strDSATTS = bmsMap.getOperandValue("DSATTS");
					// When the map defines DSATTS, that value wins even if no names in it are
					// recognised, and the mapset value is not consulted.
					if (strDSATTS != null)
					{
						iMAP_ATTS = getATTS(strDSATTS);
					}
					else
					{
						// See if this is defined for the mapset
						strDSATTS = bmsMapset.getOperandValue("DSATTS");
						if (strDSATTS != null)
						{
							iMAP_ATTS = getATTS(strDSATTS);
						}
					}

					// Do we need extended attribute bytes in map?
					int iMAP_EXTATT = 0;
					String strEXTATT = bmsMap.getOperandValue("EXTATT");
					if (strEXTATT != null)
					{
						iMAP_EXTATT = getEXTATT(strEXTATT);
					}
					else
					{
						// See if this is defined for the mapset
						strEXTATT = bmsMapset.getOperandValue("EXTATT");
						if (strEXTATT != null)
						{
							iMAP_EXTATT = getEXTATT(strEXTATT);
						}
					}
					// With EXTATT=YES and no DSATTS bits, the mask becomes 1|2|4|64 = 71. That
					// gives a colour, PS, highlight and validation byte for every field.
					if (iMAP_ATTS == 0 && iMAP_EXTATT == EXTATT_YES)
					{
						// There could be extended attributes so we need a set of attribute bytes.
						iMAP_ATTS = ATTS_HILIGHT | ATTS_COLOR_FG | ATTS_PS | ATTS_VALIDN;
					}

					// Does the map have occurs fields i.e. are groups defined?
					boolean bHasOccGroups = false;
					for (Iterator bmsFields = bmsMap.getBMSFields(); bmsFields.hasNext();)
					{
						BMSField bmsField = (BMSField) bmsFields.next();
						// Any field with a nonzero occurs count marks the map. The processors
						// treat only fields with counts above 1 as group members, so a count of
						// exactly 1 is handled as an ordinary field.
						if (bmsField.getOccursCnt() > 0)
						{
							bHasOccGroups = true;
							break;
						}
					}

					// Output structure(s) for map
					if (iMODE_DEF == MODE_OUT)
					{
						// OUT writes only the "O" record and IN only the "I" record. When TIOAPFX
						// applies, each record begins with a 12-byte FILLER, so field offsets stay
						// the same in every record.
						pwCopybook.println(SEQ_INDENT + "01  " + mapName + "O.");
						if (bTIOAPFX)
						{
							pwCopybook.println(AREA_A_INDENT + "02  FILLER PIC X(12).");
						}
						processOutputMap(bmsMap, iMAP_ATTS, pwCopybook, bHasOccGroups);
					}
					else if (iMODE_DEF == MODE_IN)
					{
						pwCopybook.println(SEQ_INDENT + "01  " + mapName + "I.");
						if (bTIOAPFX)
						{
							pwCopybook.println(AREA_A_INDENT + "02  FILLER PIC X(12).");
						}
						processInputMap(bmsMap, iMAP_ATTS, pwCopybook, bHasOccGroups);
					}
					else
					// MODE_INOUT
					{
						pwCopybook.println(SEQ_INDENT + "01  " + mapName + "I.");
						if (bTIOAPFX)
						{
							pwCopybook.println(AREA_A_INDENT + "02  FILLER PIC X(12).");
						}
						processInputMap(bmsMap, iMAP_ATTS, pwCopybook, bHasOccGroups);

						// For INOUT, the output record redefines the input record, so both views
						// share the same storage. processOutputMap sizes its prefix FILLER to
						// match the input layout.
						pwCopybook.println(SEQ_INDENT + "01  " + mapName + "O REDEFINES " + mapName + "I.");
						if (bTIOAPFX)
						{
							pwCopybook.println(AREA_A_INDENT + "02  FILLER PIC X(12).");
						}
						processOutputMap(bmsMap, iMAP_ATTS, pwCopybook, bHasOccGroups);
					}
				} // for each map in mapset
			} // for each mapset in file
		}
		catch (Exception e)
		{
			String msgTitle = LocaleMessages.BMS_ErrorTitle;
			MessageBox msgBox = new MessageBox(Display.getDefault().getActiveShell(), SWT.OK);
			msgBox.setText(msgTitle);
			msgBox.setMessage(LocaleMessages.BMS_ParseError + ", msg='" + e.getMessage()+"'");
			msgBox.open();
			UIPlugin.log(e);
		}
		finally
		{
			if (pwCopybook != null)
			{
				try
				{
					// Close failures are swallowed so that the BMSFile close and the workspace
					// refresh still run.
					pwCopybook.close();
				}
				catch (Exception e)
				{
				}
			}

			if (bmsFileObj != null)
			{
				try
				{
					bmsFileObj.close();
				}
				catch (Exception e)
				{
				}
			}
			// Update the workspace to let user know copy file has been generated/updated
            try
            {
				// Refreshes the copybook resource if the workspace already knows it. The copylib
				// folder is then refreshed to full depth, so a newly created copybook appears as
				// well.
				IResource mdFile = copylib.findMember(copybookName);
				if (mdFile != null)
				  mdFile.refreshLocal(IResource.DEPTH_ZERO, monitor);
			}
			catch (CoreException e)
			{
				UIPlugin.log(e);
			}
            try
            {
				copylib.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			}
			catch (CoreException e)
			{
				UIPlugin.log(e);
			}
            
		}
	} // generateCopyfile()

	

	/**
	 * Writes the input-record fields. For each field this means a 2-byte binary length "L", a flag
	 * byte "F" redefined as attribute byte "A", then one byte per attribute bit in the fixed order
	 * C, P, H, V, U, M, T, and finally the data item "I". For example, with mask 3, field NAME
	 * produces NAMEL, NAMEF, NAMEA, NAMEC, NAMEH and NAMEI. So the bytes before the data total 3
	 * plus the number of attribute bits.
	 */
	private void processInputMap(BMSMap bmsMap, int iMAP_ATTS, PrintWriter pwCopybook, boolean bHasOccGroups)
	{
		for (ListIterator bmsFields = bmsMap.getBMSFieldsList(); bmsFields.hasNext();)
		{
			// The level is reset on every field, because an OCCURS field switches it to 03 for its
			// own entries.
			String LEVEL_IN = "02  "; //$NON-NLS-1$
			BMSField bmsField = (BMSField) bmsFields.next();

			String fieldName = bmsField.getName();
			String copybookName = bmsField.getAlias();
			int iOCCURSCnt = bmsField.getOccursCnt();
			// A group member with a non-blank alias starts the group and supplies the name.
			// Members with a blank alias are skipped, and the loop at the bottom passes over the
			// following members.
			if (bHasOccGroups && iOCCURSCnt > 1)
			{
				// Must be one of group of fields
				if (copybookName != null && !copybookName.trim().equals(""))
				{
					// First member of group of fields
					fieldName = copybookName;
				}
				else
				{
					// Rest of members - handled separately
					continue;
				}
			}
			// Fields without a name produce no entries.
			if (fieldName == null)
				continue;

			fieldName = fieldName.trim();
			String FIELD_INDENT = AREA_A_INDENT;

			String strOCCURS = bmsField.getOperandValue("OCCURS"); //$NON-NLS-1$
			// A missing or blank OCCURS operand defaults to 1. For a grouped field, the group's
			// count replaces it.
			int iOccurs = getInteger(strOCCURS, 1);

			if (bHasOccGroups && iOCCURSCnt > 1)
			{
				iOccurs = iOCCURSCnt;
			}

			// For repeated fields, every entry is nested under a group item named with suffix "G"
			// and moved to level 03 at column 16.
			if (iOccurs > 1)
			{
				// Generate OCCURS group entry
				pwCopybook.println(FIELD_INDENT + LEVEL_IN + fieldName + "G  OCCURS " + iOccurs + ".");

				// Set field entry indent
				FIELD_INDENT = AREA_B_INDENT;
				LEVEL_IN = "03  ";
			}

			// Length
			pwCopybook.println(FIELD_INDENT + LEVEL_IN + fieldName + "L  COMP PIC S9(4).");

			// Field prefix
			pwCopybook.println(FIELD_INDENT + LEVEL_IN + fieldName + "F  PICTURE X.");
			// The FILLER redefines the flag byte, so the same byte can also be read as the
			// attribute byte written next.
			pwCopybook.println(FIELD_INDENT + LEVEL_IN + "FILLER REDEFINES " + fieldName + "F.");

			// Attribute byte style depends on iOccurs
			if (iOccurs > 1)
			{
				// Inside an OCCURS group, "A" sits at level 05, four columns deeper, under the 03
				// FILLER. Otherwise it goes at 03 under the 02 FILLER.
				pwCopybook.println(FIELD_INDENT + "    05  " + fieldName + "A  PICTURE X.");
			}
			else
			{
				pwCopybook.println(AREA_B_INDENT + "03  " + fieldName + "A  PICTURE X.");
			}

			// Color
			if ((iMAP_ATTS & ATTS_COLOR) == ATTS_COLOR)
			{
				pwCopybook.println(FIELD_INDENT + LEVEL_IN + fieldName + "C  PICTURE X.");
			}

			// PS
			if ((iMAP_ATTS & ATTS_PS) == ATTS_PS)
			{
				pwCopybook.println(FIELD_INDENT + LEVEL_IN + fieldName + "P  PICTURE X.");
			}

			// Hilite
			if ((iMAP_ATTS & ATTS_HILIGHT) == ATTS_HILIGHT)
			{
				pwCopybook.println(FIELD_INDENT + LEVEL_IN + fieldName + "H  PICTURE X.");
			}

			// Validation
			if ((iMAP_ATTS & ATTS_VALIDN) == ATTS_VALIDN)
			{
				pwCopybook.println(FIELD_INDENT + LEVEL_IN + fieldName + "V  PICTURE X.");
			}

			// Outlining
			if ((iMAP_ATTS & ATTS_OUTLINE) == ATTS_OUTLINE)
			{
				pwCopybook.println(FIELD_INDENT + LEVEL_IN + fieldName + "U  PICTURE X.");
			}

			// SOSI
			if ((iMAP_ATTS & ATTS_SOSI) == ATTS_SOSI)
			{
				pwCopybook.println(FIELD_INDENT + LEVEL_IN + fieldName + "M  PICTURE X.");
			}

			// Transparency
			if ((iMAP_ATTS & ATTS_TRANSP) == ATTS_TRANSP)
			{
				pwCopybook.println(FIELD_INDENT + LEVEL_IN + fieldName + "T  PICTURE X.");
			}

			// Data
			int iLength = getFieldLength(bmsField, false);
			String strPICIN = bmsField.getOperandValue("PICIN"); //$NON-NLS-1$
			if (strPICIN != null)
			{
				pwCopybook.println(FIELD_INDENT + LEVEL_IN + fieldName + "I  PIC " + strPICIN + ".");
			}
			else
			{
				pwCopybook.println(FIELD_INDENT + LEVEL_IN + fieldName + "I  PIC X(" + iLength + ").");
			}

			if (bHasOccGroups && iOCCURSCnt > 1)
			{
				// Skip the rest of occurrences of field
				String strCurr = fieldName;
				String strNext = fieldName;
				// Skips the remaining fields of the occurs group, which are the ones whose alias
				// matches the group name. The loop stops on the first field with a different alias
				// and then steps back, so the outer loop picks that field up next. If the group is
				// the last entry, the loop stops at the end of the list.
				while (strCurr.equals(strNext) && bmsFields.hasNext())
				{
					BMSField fld = (BMSField) bmsFields.next();
					strNext = fld.getAlias();
				}
				if (!strCurr.equals(strNext))
					bmsFields.previous();
				iOCCURSCnt = 0;
			}

		} // for each bmsField
	}

	
	
	/**
	 * Writes the output-record fields. Each field gets one FILLER covering the length, flag and
	 * attribute bytes, followed by the "O" data item. The FILLER width equals the bytes
	 * processInputMap writes before the data, which keeps the REDEFINES record aligned.
	 */
	private void processOutputMap(BMSMap bmsMap, int iMAP_ATTS, PrintWriter pwCopybook, boolean bHasOccGroups)
	{
		for (ListIterator bmsFields = bmsMap.getBMSFieldsList(); bmsFields.hasNext();)
		{
			String LEVEL_OUT = "02  "; //$NON-NLS-1$
			BMSField bmsField = (BMSField) bmsFields.next();
			int iOCCURSCnt = 0;
			String fieldName = null;
			// When the map has no occurs groups, the name always comes from getName and aliases
			// are ignored.
			if (bHasOccGroups)
			{
				iOCCURSCnt = bmsField.getOccursCnt();
				if (iOCCURSCnt > 1)
				{
					// Must be one of group of fields
					if (bmsField.getAlias() != null && !bmsField.getAlias().trim().equals(""))
					{
						// First member of group of fields
						fieldName = bmsField.getAlias();
					}
					else
					{
						// Rest of members - handled separately
						continue;
					}
				}
				else
				{
					// Not part of group
					fieldName = bmsField.getName();
				}
			}
			else
			{
				fieldName = bmsField.getName();
			}
			// Skip invalid entries
			if (fieldName == null)
				continue;

			fieldName = fieldName.trim();
			String FIELD_INDENT = AREA_A_INDENT;

			String strOCCURS = bmsField.getOperandValue("OCCURS"); //$NON-NLS-1$
			int iOccurs = getInteger(strOCCURS, 1);
			if (bHasOccGroups && iOCCURSCnt > 1)
			{
				iOccurs = iOCCURSCnt;
			}

			if (iOccurs > 1)
			{
				// If any field in the map forms an occurs group, the repeating group item is an
				// unnamed FILLER. Otherwise it is named with suffix "G", as in the input record.
				if (bHasOccGroups)
				{
					// Generate OCCURS group entry with no name
					pwCopybook.println(FIELD_INDENT + LEVEL_OUT + "FILLER  OCCURS " + iOccurs + ".");
				}
				else
				{
					// Generate OCCURS group entry
					pwCopybook.println(FIELD_INDENT + LEVEL_OUT + fieldName + "G  OCCURS " + iOccurs + ".");
				}

				// Set field entry indent
				FIELD_INDENT = AREA_B_INDENT;
				LEVEL_OUT = "03  ";
			}

			// Field prefix and attribute bytes
			int l = 3;
			if ((iMAP_ATTS & ATTS_COLOR) == ATTS_COLOR)
				l++;
			if ((iMAP_ATTS & ATTS_PS) == ATTS_PS)
				l++;
			if ((iMAP_ATTS & ATTS_HILIGHT) == ATTS_HILIGHT)
				l++;
			if ((iMAP_ATTS & ATTS_VALIDN) == ATTS_VALIDN)
				l++;
			if ((iMAP_ATTS & ATTS_OUTLINE) == ATTS_OUTLINE)
				l++;
			if ((iMAP_ATTS & ATTS_SOSI) == ATTS_SOSI)
				l++;
			if ((iMAP_ATTS & ATTS_TRANSP) == ATTS_TRANSP)
				l++;
			pwCopybook.println(FIELD_INDENT + LEVEL_OUT + "FILLER PICTURE X(" + l + ").");

			// Data
			int iLength = getFieldLength(bmsField, true);
			String strPICOUT = bmsField.getOperandValue("PICOUT");
			if (strPICOUT != null)
			{
				pwCopybook.println(FIELD_INDENT + LEVEL_OUT + fieldName + "O  PIC " + strPICOUT + ".");
			}
			else
			{
				pwCopybook.println(FIELD_INDENT + LEVEL_OUT + fieldName + "O  PIC X(" + iLength + ").");
			}

			if (bHasOccGroups && iOCCURSCnt > 1)
			{
				// Skip the rest of occurrences of field
				String strCurr = fieldName;
				String strNext = fieldName;
				// This skips the remaining group members in the same way as processInputMap: it
				// stops on the first field whose alias differs and steps back onto it.
				while (strCurr.equals(strNext) && bmsFields.hasNext())
				{
					BMSField fld = (BMSField) bmsFields.next();
					strNext = fld.getAlias();
				}
				if (!strCurr.equals(strNext))
					bmsFields.previous();
				iOCCURSCnt = 0;
			}
		} // for each bmsField
	}

	/*
	 * --------------------------------------
	 * 
	 * Utility methods
	 * 
	 * --------------------------------------
	 */

	private int getInteger(String strValue, int iDflt)
	{
		// Null or blank input returns the default. Leading zeros are stripped first, so "007"
		// gives 7 and "000" gives 0, not the default. Text that still fails to parse, such as
		// "12A", returns the default.
		if (strValue == null)
			return iDflt;

		// Remove leading zeroes
		strValue = strValue.trim();
		int iStart = 0;
		int iEnd = strValue.length();
		if (iEnd == 0)
			return iDflt;

		while (iStart < iEnd && strValue.charAt(iStart) == '0')
		{
			iStart++;
		}

		if (iStart == iEnd)
			return 0;

		int iVal = iDflt;
		try
		{
			iVal = Integer.parseInt(strValue.substring(iStart));
		}
		catch (NumberFormatException nfe)
		{
		}
		return iVal;
	}

	/**
	 * Counts the storage bytes of a PICTURE string. S, P, V and spaces count 0, N and G count 2,
	 * and every other symbol counts 1. "(n)" adds n-1 more copies of the preceding symbol's width.
	 * For example, "X(5)" gives 1+4=5, "S9(4)V99" gives 0+1+3+0+2=6, and "N(3)" gives 2+4=6. A '('
	 * without a closing ')' ends the scan, and a non-numeric repeat count makes the result 0.
	 */
	private int getPICLength(String strPIC)
	{
		if (strPIC == null)
			return 0;

		strPIC = strPIC.trim();
		int iLength = strPIC.length();

		int iChLength = 0;
		int iAcc = 0;
		try
		{
			int i1 = 0;
			while (i1 < iLength)
			{
				char c = strPIC.charAt(i1);
				switch (c)
				{
				case '(':
					int i2 = strPIC.indexOf(')', i1 + 1);
					if (i2 >= 0)
					{
						// iChLength is the width of the symbol before '('. After an S, P or V it
						// is 0, so a repeat count there adds nothing.
						iAcc += iChLength * (Integer.parseInt(strPIC.substring(i1 + 1, i2).trim()) - 1);
						i1 = i2;
					}
					else
					{
						i1 = iLength;
					}
					break;

				case 'N':
				case 'G':
				case 'n':
				case 'g':
					iAcc += 2;
					iChLength = 2;
					break;

				case 'S':
				case 's':
				case 'P':
				case 'p':
				case 'V':
				case 'v':
				case ' ':
					iChLength = 0;
					break;

				default:
					iAcc++;
					iChLength = 1;
				}

				i1++;
			}
		}
		catch (Exception ex)
		{
			iAcc = 0;
		}
		return iAcc;
	}

	/**
	 * A positive LENGTH operand wins. Otherwise the result comes from the pictures: when only one
	 * of PICIN and PICOUT is present, its length is used; when both are present, the smaller is
	 * used; when neither is, the result is 0. For example, with no LENGTH, PICIN "9(5)" (5) and
	 * PICOUT "ZZ,ZZ9" (6) give 5.
	 */
	private int getFieldLength(BMSField bmsField, boolean bOutput)
	{
		int iLength = getInteger(bmsField.getOperandValue("LENGTH"), 0);
		if (iLength > 0)
			return iLength;

		// Get PIC IN and PIC OUT lengths
		String strPICOUT = bmsField.getOperandValue("PICOUT");
		String strPICIN = bmsField.getOperandValue("PICIN");
		int LPICOUT = getPICLength(strPICOUT);
		int LPICIN = getPICLength(strPICIN);
		if (bOutput)
		{
			if (strPICIN == null)
				iLength = LPICOUT;
			else if (strPICOUT == null)
				iLength = LPICIN;
			else
				iLength = (LPICOUT <= LPICIN) ? LPICOUT : LPICIN;
		}
		else
		{
			if (strPICOUT == null)
				iLength = LPICIN;
			else if (strPICIN == null)
				iLength = LPICOUT;
			else
				iLength = (LPICIN <= LPICOUT) ? LPICIN : LPICOUT;
		}

		return iLength;
	}

	
	
	/**
	 * Turns a DSATTS operand such as "(COLOR,HILIGHT)" into a bit mask, here 2|1 = 3. Names are
	 * matched case-insensitively, unrecognised names are ignored, and duplicates change nothing
	 * because the bits are ORed.
	 */
	private int getATTS(String strATTS)
	{
		if (strATTS == null)
			return 0;

		int iATTS = 0;
		for (Iterator attsIter = getParams(strATTS); attsIter != null && attsIter.hasNext();)
		{
			String strAtt = (String) attsIter.next();
			if ("COLOR".equalsIgnoreCase(strAtt))
			{
				iATTS |= ATTS_COLOR;
			}
			else if ("HILIGHT".equalsIgnoreCase(strAtt))
			{
				iATTS |= ATTS_HILIGHT;
			}
			else if ("OUTLINE".equalsIgnoreCase(strAtt))
			{
				iATTS |= ATTS_OUTLINE;
			}
			else if ("PS".equalsIgnoreCase(strAtt))
			{
				iATTS |= ATTS_PS;
			}
			else if ("SOSI".equalsIgnoreCase(strAtt))
			{
				iATTS |= ATTS_SOSI;
			}
			else if ("TRANSP".equalsIgnoreCase(strAtt))
			{
				iATTS |= ATTS_TRANSP;
			}
			else if ("VALIDN".equalsIgnoreCase(strAtt))
			{
				iATTS |= ATTS_VALIDN;
			}
		}

		return iATTS;
	}

	
	
	/**
	 * The operand is compared case-insensitively without trimming. Any unrecognised value returns
	 * 0, which is the same as NO.
	 */
	protected int getEXTATT(String strEXTATT)
	{
		if (strEXTATT == null)
			return 0;

		int iEXTATT = 0;
		if ("NO".equalsIgnoreCase(strEXTATT))
		{
			iEXTATT = EXTATT_NO;
		}
		else if ("MAPONLY".equalsIgnoreCase(strEXTATT))
		{
			iEXTATT = EXTATT_MAPONLY;
		}
		else if ("YES".equalsIgnoreCase(strEXTATT))
		{
			iEXTATT = EXTATT_YES;
		}
		return iEXTATT;
	}
	
	
	
	/**
	 * Splits an operand list. A string without '(' or without ')' comes back as a single item,
	 * unchanged. Otherwise the text between the first '(' and the last ')' is split on commas, and
	 * each item is trimmed. For example, "(COLOR, PS)" gives ["COLOR", "PS"], while "()" gives one
	 * empty item.
	 */
	private List<String> getParamsAsList(String strOption)
	{
		if (strOption == null)
			return null;

		int i1 = strOption.indexOf('(');
		if (i1 < 0)
		{
			ArrayList<String> params = new ArrayList<String>();
			params.add(strOption);
			return params;
		}

		// parse out the items between parentheses
		int i2 = strOption.lastIndexOf(')');
		if (i2 < 0)
		{
			ArrayList<String> params = new ArrayList<String>();
			params.add(strOption);
			return params;
		}
		strOption = strOption.substring(i1 + 1, i2).trim();

		ArrayList<String> params = new ArrayList<String>();
		int nStart = 0;
		for (;;)
		{
			int nEnd = strOption.indexOf(',', nStart);
			if (nEnd < 0)
				break;
			params.add(strOption.substring(nStart, nEnd).trim());
			nStart = nEnd + 1;
		}
		try
		{
			params.add(strOption.substring(nStart).trim());
		}
		catch (Exception e)
		{
			// do nothing
		}
		return params;
	}

	
	
	/**
	 * Returns null for a null option, which is why getATTS checks the iterator for null before
	 * using it.
	 */
	private Iterator<String> getParams(String strOption)
	{
		List<String> params = getParamsAsList(strOption);
		if (params == null)
			return null;
		return params.iterator();
	}

}
