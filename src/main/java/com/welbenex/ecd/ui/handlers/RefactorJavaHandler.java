/*
 * Runs a source refactoring over each element of the current structured selection, inside a
 * cancelable progress dialog and as a workspace-modifying operation. Each element is resolved to a
 * workspace file, passed to RefactorUtils.refactorSource by its filesystem path, and then
 * refreshed so the workspace sees the content rewritten on disk. After each refactoring, the
 * project's resources folder is refreshed, along with any member inside it that has the same name
 * as the source file. A failed refactoring is shown in a message box and logged without ending the
 * run, while a failed refresh stops processing of the remaining elements.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.core.RefactorUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.handlers.HandlerUtil;

public class RefactorJavaHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Selections that are not structured, such as a text selection, fall through, and the
        // command does nothing.
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        if (selection instanceof IStructuredSelection) {
            // The size is read up front and used as the total work for the progress monitor; both
            // values are final so the anonymous runnable can use them.
            final int size = ((IStructuredSelection)selection).size();
            final Iterator selIterator = ((IStructuredSelection)selection).iterator(); 
            try {
	            // The delegating operation runs the runnable as a single workspace operation, so
	            // resource changes made for every file are reported together when it ends.
	            WorkspaceModifyDelegatingOperation IRunnablewithProgress = new WorkspaceModifyDelegatingOperation(
	                    new IRunnableWithProgress() {
	
	                        @Override
	                        public void run(IProgressMonitor monitor) {
	                            // One unit of work per selected element.
	                            monitor.beginTask(LocaleMessages.Refactor_Processing, size);
	                            while (selIterator.hasNext()) {
	                                IFile ifile = null;
		                            Object selectObj = selIterator.next();
		                            
		                            // A Java compilation unit is not itself an IFile, so it is
		                            // adapted to its resource and its filesystem location is
		                            // mapped back to the workspace file; any other element is
		                            // expected to already be an IFile.
		                            if (selectObj instanceof ICompilationUnit) {
		                                IResource resource = Platform.getAdapterManager().getAdapter((ICompilationUnit)selectObj, IResource.class);
		                                if (resource != null) {
			                                IPath ifilePath = resource.getLocation();
			                                ifile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(ifilePath);
			                            }
		                            } else {
		                                ifile = (IFile)selectObj;
		                            }
		                            // update program source file.
		                            try {
		                                refactorElasticSource(ifile, monitor);
		                                // Refreshes only the file itself (depth zero), so the
		                                // workspace picks up the content rewritten on disk.
		                                ifile.refreshLocal(IResource.DEPTH_ZERO, null);
		                            } catch (InterruptedException e) {
		                                // the user was canceled.
		                                break;
		                            } catch (CoreException e) {
		                                // A refresh failure ends the loop: the remaining elements
		                                // are not processed, and this element gets no worked tick.
		                                break;
		                            }
	                                // Worked for each file.
	                                monitor.worked(1);
	                            }
	                            // Runs whether the loop finished or broke out early, so the
	                            // progress dialog always sees the task end.
	                            monitor.done();
	                        }
	                    });
	            try {
	                // Because fork is false, the runnable runs in the UI thread, where the
	                // Display.getCurrent() call in refactorElasticSource returns the display;
	                // cancel is enabled by the second argument.
	                new ProgressMonitorDialog(Display.getCurrent().getActiveShell()).run(
	                        false, true, IRunnablewithProgress);
	            } catch (InterruptedException e) {
	                // the user was canceled.
	                // do nothing.
	            } catch (InvocationTargetException e) {
	                // Exceptions thrown out of the runnable arrive wrapped in an
	                // InvocationTargetException and are only written to the plug-in log, not shown
	                // to the user.
	                Status status = new Status(
	                        IStatus.ERROR, CobolCore.getPluginId(), 1, 
	                        CobolCore.getResourceString("RefactorJavaHandler.internal_error"), e);
	                CobolCore.getPlugin().getLog().log(status);
	            }
            } catch (Exception e) {
	            // Any other exception that reaches here is shown in an error box with the
	            // exception's message.
	            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
	            mb.setMessage(e.getMessage());
	            mb.open();
            }
        }
        return null;
    }
    
    /**
     * Refactors one file in place through its filesystem path and reports a failure both to the
     * user and to the log. Afterwards it refreshes the project's resources folder whenever that
     * folder was found.
     */
    private void refactorElasticSource(IFile file, IProgressMonitor monitor) throws InterruptedException {
	    /*
	     * Find the IFolder resources within the project.
	     */
	    String resourceFolderPath = CobolCore.getResourcesFolder(file.getProject());
	    // The cast fails if the resources folder path resolves to a project or file; findMember
	    // returning null makes the finally block skip the refreshes.
	    IFolder folder = (IFolder) ResourcesPlugin.getWorkspace().getRoot().findMember(resourceFolderPath);
	    	    
        String sourceFileName = file.getName();
        // The location URI is converted to a filesystem path and written with forward slashes,
        // e.g. a file at C:\ws\p\A.java gives C:/ws/p/A.java.
        String sourceFilePath = URIUtil.toPath(file.getLocationURI()).toPortableString();
	    try {
	        // refactor the source file.
	        RefactorUtils.refactorSource(sourceFilePath);
	
		} catch (Exception e) {
			// A new Shell on the current display parents the box; Display.getCurrent() returns a
			// display only on the UI thread.
			MessageBox mb = new MessageBox(new Shell(Display.getCurrent()), SWT.OK);
			mb.setText(LocaleMessages.Refactor_ErrorTitle);
			mb.setMessage(LocaleMessages.Refactor_ParseError + ", msg='" + e.getMessage() + "'");
			mb.open();
            Status status = new Status(
                    IStatus.ERROR, CobolCore.getPluginId(), 1, 
                    CobolCore.getResourceString("RefactorJavaHandler.internal_error"), e);
            CobolCore.getPlugin().getLog().log(status);
            // Returning still runs the finally block, so the refreshes happen after a failed
            // refactoring too, and the caller then refreshes the file itself.
            return;
		} finally {
            /*
             * Refresh the matching file and the resources folder.
             */
            try {
                // Only a member of the resources folder with the same simple name as the source
                // file is refreshed, e.g. A.java refreshes the folder's A.java if it exists.
                IResource member = folder != null ? folder.findMember(sourceFileName) : null;
                if (member != null) {
                    member.refreshLocal(IResource.DEPTH_ZERO, monitor);
                }
            } catch (CoreException e) {
                Status status = new Status(
                        IStatus.ERROR, CobolCore.getPluginId(), 1, 
                        CobolCore.getResourceString("RefactorJavaHandler.internal_error"), e);
                CobolCore.getPlugin().getLog().log(status);
            }
            // Each refresh has its own try block, so a failure in the first is logged and the
            // full-depth folder refresh still runs.
            try {
                if (folder != null) {
                    folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
                }
            } catch (CoreException e1) {
                Status status = new Status(
                        IStatus.ERROR, CobolCore.getPluginId(), 1, 
                        CobolCore.getResourceString("RefactorJavaHandler.internal_error"), e1);
                CobolCore.getPlugin().getLog().log(status);
            }
	    }
	}
}
