package com.welbenex.ecd.core;

import org.eclipse.core.resources.IProject;

/**
 * A COBOL project: an Eclipse project with the COBOL nature.
 */
public interface ICobolProject {
	/** The project's resource. */
	IProject getProject();
}
