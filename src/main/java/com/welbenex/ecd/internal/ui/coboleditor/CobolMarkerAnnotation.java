package com.welbenex.ecd.internal.ui.coboleditor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.texteditor.MarkerAnnotation;

/**
 * The annotation the COBOL editor shows for a problem, task or breakpoint marker of its file.
 */
public class CobolMarkerAnnotation extends MarkerAnnotation
{
	public CobolMarkerAnnotation(IMarker marker)
	{
		// Adds nothing to MarkerAnnotation; only the runtime class differs.
		super(marker);
	}
}
