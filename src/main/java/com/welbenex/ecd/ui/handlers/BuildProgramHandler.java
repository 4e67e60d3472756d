/*
 * Eclipse command handler that builds the COBOL programs the user has selected. isEnabled reads
 * the current selection and fills two shared lists: the chosen files and their distinct projects.
 * It also clears the builder's on-demand list. execute then touches each gathered file, adds it to
 * CobolBuilder's build-on-demand list, and schedules one incremental build job per project.
 * execute works only from what the last isEnabled call gathered.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.core.builder.impl.CobolBuilder;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.ArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;

/**
 * Build a specific program
 */

public class BuildProgramHandler extends AbstractHandler {
    /**
     * Distinct projects owning the gathered files; execute schedules exactly one build job per
     * entry.
     */
    ArrayList<IProject> projectList = new ArrayList<IProject>();
    /**
     * Files gathered by isEnabled and consumed by execute; rebuilt from scratch on every isEnabled
     * call.
     */
    ArrayList<IResource> cobolResourceArray = new ArrayList<IResource>();

    public Object execute(ExecutionEvent event) throws ExecutionException {
	for (IResource iResource : cobolResourceArray) {
	    try {
		if (iResource.getProject().hasNature("com.welbenex.ecd.core.cobolnature")) {
		    String sourcePath = CobolCore.getCobolFolderName(iResource.getProject(), "cobol_srcfolder_name");
		    // Only shows a message; the loop still goes on to touch this resource, and the second
		    // loop still queues it.
		    if (!iResource.getProjectRelativePath().toString().startsWith(sourcePath)) {
			MessageDialog.openInformation(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "BuildProgram",
				"Unable to build program " + iResource.getName()
					+ " since it is not part of a cobol source folder");

		    }
		}
	    } catch (CoreException e) {
		e.printStackTrace();
	    }

	    // Touching marks the resource changed so the incremental build visits it; a failure here
	    // is ignored and the file is still queued below.
	    try {
		// Touch the file to mark it as "changed" so it will be
		// built on demand
		iResource.touch(null);
	    } catch (CoreException e) {
		// may happen
	    }
	}
	// Queuing happens in a separate pass, after every resource has been touched.
	for (IResource iResource : cobolResourceArray) {
	    // Add faux delta to build on demand list for the builder
	    CobolBuilder.addToBuildOnDemand(iResource);
	}
	// get the build job scheduled
	for (final IProject project : projectList) {
	    // Each job captures its own final project, so projects build as independent background
	    // jobs.
	    Job buildJob = new Job("COBOL User Requested Build") {
		protected IStatus run(IProgressMonitor monitor) {
		    monitor.beginTask("Build Program", IProgressMonitor.UNKNOWN);
		    try {
			// Any exception, including cancellation, is swallowed, so the job reports OK whether
			// or not the build succeeded.
			project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
		    } catch (OperationCanceledException e) {
			// cancelled
		    } catch (Exception e) {
			// print and return ok
			e.printStackTrace();
		    }

		    monitor.done();
		    return Status.OK_STATUS;
		}

		// Joins the manual-build job family, so code that looks up or waits on that family also
		// sees this job.
		public boolean belongsTo(Object family) {
		    return ResourcesPlugin.FAMILY_MANUAL_BUILD.equals(family);
		}
	    };
	    buildJob.schedule();

	}

	return null;
    }

    /**
     * Resets all shared state first, so a stale earlier selection can never leak into the next
     * execute.
     */
    public boolean isEnabled() {
	CobolBuilder.clearBuildOnDemand();
	boolean retVal = false;
	cobolResourceArray.clear();
	projectList.clear();

	ISelection selection = CobolPlugin.getActiveWorkbenchWindow().getSelectionService().getSelection();
	if (selection instanceof IStructuredSelection) {

	    Object[] selectedArray = ((IStructuredSelection) selection).toArray();
	    for (Object object : selectedArray) {
		Object resource = null;
		if (object instanceof IResource) {
		    resource = object;
		} else if (object instanceof IAdaptable) {
		    resource = ((IAdaptable) object).getAdapter(IResource.class);
		} else {
		    continue;
		}
		IResource iResource = (IResource) resource;
		if (iResource == null) {
		    // element does not adapt to a resource
		    continue;
		}
		if (iResource instanceof IFolder) {
		    // ignore
		} else {
		    String fileName = iResource.getName();
		    // Extension checks are case-insensitive, e.g. "Prog.CLASS" is skipped, while
		    // "PROG.cbl" goes on to the lookup.
		    if ((iResource instanceof IFile) && (!fileName.toLowerCase().endsWith(".java"))
			    && (!fileName.toLowerCase().endsWith(".smap"))
			    && (!fileName.toLowerCase().endsWith(".class"))) {
			// Kept only when CobolCore finds a COBOL file of this name in the resource's project.
			if (CobolCore.getCobolFileWithName(iResource.getProject(), iResource.getName()) != null) {
			    retVal = true;
			    cobolResourceArray.add(iResource);
			    // Two selected files in one project still yield a single project entry and one
			    // build job.
			    if (!projectList.contains(iResource.getProject())) {
				projectList.add(iResource.getProject());
			    }
			}
		    }
		}
	    }

	} else if (selection instanceof TextSelection) {
	    IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
		    .getActiveEditor();
	    IEditorInput activeEditorInput = activeEditor == null ? null : activeEditor.getEditorInput();
	    // A text selection adds the editor's file without the extension or COBOL-name checks used
	    // above.
	    if (activeEditorInput instanceof IFileEditorInput) {
		IFile iFile = ((IFileEditorInput) activeEditorInput).getFile();
		retVal = true;
		cobolResourceArray.add(iFile);
		if (!projectList.contains(iFile.getProject())) {
		    projectList.add(iFile.getProject());
		}
	    }
	}

	return retVal;
    }

}
