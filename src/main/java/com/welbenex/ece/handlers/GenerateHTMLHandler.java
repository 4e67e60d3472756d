/*
 * Generates HTML forms from the files selected in the workbench, one form per map, into the
 * project's resources folder. execute walks the selection inside a workspace-modifying operation
 * run by a progress dialog, and it calls generateHTML for each file. generateHTML parses the file
 * with BMSFile and walks its map sets and maps. For each map it prompts before overwriting an
 * existing form, writes the form and refreshes the workspace. Choosing Cancel in the overwrite
 * prompt throws InterruptedException, which ends the whole run.
 */
package com.welbenex.ece.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;
import com.welbenex.etp.presentation.controller.bms.file.BMSFile;
import com.welbenex.etp.presentation.controller.bms.file.BMSMap;
import com.welbenex.etp.presentation.controller.bms.file.BMSMapSet;
import com.welbenex.etp.presentation.controller.bms.html.HTMLFormProducer;
import com.welbenex.ece.ui.UIPlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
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

public class GenerateHTMLHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
	    ISelection currentSelection = HandlerUtil.getCurrentSelection(event);
        // A selection that is not structured does nothing and returns null.
        if ( !(currentSelection instanceof IStructuredSelection)) return null;
        int size = ((IStructuredSelection)currentSelection).size();
        // The selection size sets the total work units, and the monitor advances one unit per
        // file.
        final Iterator selIterator = ((IStructuredSelection)currentSelection).iterator();
        // generate HTML forms
        WorkspaceModifyDelegatingOperation operation = new WorkspaceModifyDelegatingOperation(
                new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor) {
                        monitor.beginTask(LocaleMessages.BMS_Processing, size);
                        while (selIterator.hasNext()) {
                            // Each selected element is cast to IFile.
                            IFile file = (IFile) selIterator.next();
                            try {
                                generateHTML(file, monitor);
                            }
                            catch(InterruptedException e) {
                                break;
                            }
                            monitor.worked(1);
                        }
                        monitor.done();
                    }
                }
        );
        try {
            // With fork false the operation runs on the UI thread, which generateHTML relies on
            // because it opens MessageBoxes. The second argument makes the dialog cancelable.
            new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(false, true, operation);
        }
        catch(InterruptedException e) {
            // ignore
        }
        catch(InvocationTargetException e) {
            UIPlugin.log(e);
        }
        
		return null;
	}

	private void generateHTML(IFile file, IProgressMonitor monitor) throws InterruptedException {
        BMSFile bmsFile = null;
        IProject project = file.getProject();   
        // get the preference for resources folder
        String resourcesFolder = CobolCore.getResourcesFolder(project);
        try {
            // Projects with this nature get their forms in a "resources" subfolder of the
            // configured folder.
            if (project.hasNature("com.welbenex.epli.ui.eplinature")){
                resourcesFolder += File.separator +"resources";
            }
        }
        catch (CoreException e) {
        	// ignore
            return;
        }
        // findMember returns null when no such folder exists in the workspace.
        IFolder folder = (IFolder)ResourcesPlugin.getWorkspace().getRoot().findMember(resourcesFolder);
        
        try {
            bmsFile = new BMSFile(file.getLocation().toOSString());
            
            BasicFormSetBundleInfoProducer bundleProducer = new BasicFormSetBundleInfoProducer();
            HTMLFormProducer producer = new HTMLFormProducer( bundleProducer,null);
            // The bundle info is built once per file and shared by every map set and map in it.
            FormSetBundleInfo bundleInfo = bmsFile.getFormSetBundleInfo(bundleProducer);
            Iterator mapsetIter = bmsFile.getBMSMapSets();

            while (mapsetIter.hasNext()) {
                BMSMapSet mapset = (BMSMapSet)mapsetIter.next();                
                String mapSetName = mapset.getName();
                monitor.subTask(mapSetName);

                FormSetInfo formSetInfo = bmsFile.getFormSetInfo(bundleInfo, mapSetName);

                Iterator itMap = mapset.getBMSMaps();               
                while(itMap.hasNext()){
                    BMSMap map = (BMSMap)itMap.next();
                    // The map name is trimmed before use. For example, map set "ACCT" with map
                    // "MENU  " produces ACCT_MENU.html.
                    String mapName =map.getName().trim();
                    FormInfo formInfo = bmsFile.getFormInfo(bundleInfo,formSetInfo,mapName);
                    
                    PrintWriter out = null;
                    
                    String formFile = mapSetName + "_" +mapName + ".html";
                    monitor.subTask(formFile);
                    try{
                        // check if the file exists
                        File outputFile = new File(folder.getLocation().toFile(), formFile);                        
                        // Yes falls through and overwrites the file. No returns from generateHTML.
                        // Cancel throws InterruptedException to end the whole run.
                        if (outputFile.exists()) {
                            MessageBox messageBox = new MessageBox(Display.getDefault().getActiveShell(), SWT.YES | SWT.NO | SWT.CANCEL);
                            messageBox.setText(LocaleMessages.BMS_OverwriteTitle);
                            messageBox.setMessage(formFile + " " + LocaleMessages.BMS_Overwrite);
                            int rc = messageBox.open();
                            if (rc == SWT.NO) {
                                return;
                            }
                            else if (rc == SWT.CANCEL) {
                                throw new InterruptedException();
                            }
                        }
                        
                        // The append flag is false, so an existing file is truncated.
                        out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile.getAbsolutePath(), false)));
                      
                        // create display map 
                        DisplayMapObject.createDisplayMapObject(DisplayMapSetObject.createDisplayMapSetObject(bundleInfo, formSetInfo), formInfo);
                        
                        // write out the form
                        out.println(producer.createForm(bundleInfo, formSetInfo, formInfo).getDisplayObject(false));
                        
                    } catch(InterruptedException e){
                        // Rethrowing keeps the generic catch below from swallowing the cancel
                        // request.
                        throw e;
                    } catch(Exception e){
                        // Any other error on a map shows a parse-error message, logs the exception
                        // and stops processing this file.
                        MessageBox messageBox = new MessageBox(Display.getDefault().getActiveShell(), SWT.OK);
                        messageBox.setText(LocaleMessages.BMS_ErrorTitle);
                        messageBox.setMessage(LocaleMessages.BMS_ParseError);
                        messageBox.open();
                        UIPlugin.log(e);
                        return;
                    }finally{
                        // The writer is closed even when creating the form failed.
                        if(out !=null ){
                            try{
                                out.close();
                            }catch(Exception ee){
                               //ignore 
                            }
                        }
                        try {
                            // This refreshes only the written file, and only if the workspace
                            // already knows it. New files become visible through the folder
                            // refresh in the outer finally.
                            IResource resource = folder == null ? null : folder.findMember(formFile);
                                if (resource != null) {
                                    resource.refreshLocal(IResource.DEPTH_ZERO, monitor);
                                }
                            }
                            catch (CoreException e) {
                                UIPlugin.log(e);
                            }
                        }
                    }
                }
            }        
        catch(InterruptedException e) {
            // Cancel propagates to execute's loop, which stops processing files.
            throw e;
        }
        catch(Exception e) {
            MessageBox messageBox = new MessageBox(Display.getDefault().getActiveShell(), SWT.OK);
            messageBox.setText(LocaleMessages.BMS_ErrorTitle);
            // This message differs from the per-map one by including the exception's text.
            messageBox.setMessage(LocaleMessages.BMS_ParseError + ", msg='" + e.getMessage()+ "'");
            messageBox.open();
            UIPlugin.log(e);
        } finally {
            try {
                if (bmsFile != null) {
                    // The parsed file is closed on every path out of this method.
                    bmsFile.close();
                }
            }
            catch(Exception e) {
                // ignore
            }
            try {
                if (folder != null) {
                    // A deep refresh of the folder makes newly written forms visible in the
                    // workspace.
                    folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
                }
            }
            catch (CoreException e) {
                UIPlugin.log(e);
            }
        }
	}
}
