package com.welbenex.ecd.internal.debug.ui.launcher;

import com.welbenex.ecd.core.CobolCore;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/*
 * Launches a COBOL application: a Java application launch whose main type name may be the name of
 * a COBOL file of the project (as CobolApplicationShortcut stores it), which is run through the
 * Java type generated from that file.
 */
public class CobolApplicationLaunchDelegate extends JavaLaunchDelegate {

	@Override
	public String getMainTypeName(ILaunchConfiguration configuration) throws CoreException {
		// Each lookup step passes null on, so any miss returns the stored name unchanged.
		String name = super.getMainTypeName(configuration);
		IJavaProject javaProject = name == null ? null : getJavaProject(configuration);
		IFile cobolFile = javaProject == null ? null : CobolCore.getCobolFileWithName(javaProject.getProject(), name);
		IType type = cobolFile == null ? null : CobolCore.getMainTypeFromCobolFile(cobolFile);
		// "PROG.cbl" becomes the generated type's qualified name when found; a Java class name
		// stored directly passes through.
		return type != null ? type.getFullyQualifiedName() : name;
	}
}
