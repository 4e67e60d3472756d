package com.welbenex.ecd.internal.core;

import com.welbenex.ecd.core.CobolCore;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Keeps the Java files generated from the COBOL sources in step with the sources.
 */
public class CobolModelManager
{
	/**
	 * Deletes the Java files (OS paths) generated from the source by an earlier compile, with their
	 * .smap line maps, and tells the workspace.
	 */
	public static void removeJavaIntermediateSource(IResource source, String[] oldTargets)
	{
		for (String target : oldTargets)
		{
			for (String path : new String[] { target, target + ".smap" })	//$NON-NLS-1$
			{
				// A file that is already gone is passed over.
				new File(path).delete();
				// Paths outside the workspace give no file and are only deleted on disk.
				IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(path));
				try
				{
					if (file != null)
						file.refreshLocal(IResource.DEPTH_ZERO, null);
				} catch (CoreException e)
				{
					CobolCore.log(e);
				}
			}
		}
	}
}
