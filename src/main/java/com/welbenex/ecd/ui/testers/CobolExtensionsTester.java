/*
 * Answers the isCobolCopyFile property by checking the workbench's active editor, not the element
 * passed in. It is true only when that editor's input is a workspace file that CobolCore accepts
 * as COBOL and whose OS path contains the project's configured copy folder name.
 */
package com.welbenex.ecd.ui.testers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;

/**
 * This class implements property testers for the COBOL Product
 */

public class CobolExtensionsTester extends PropertyTester {
	public static final String PROPERTY_IS_COPYFILE = "isCobolCopyFile";

	/* (non-Javadoc)
	 * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object, java.lang.String, java.lang.Object[], java.lang.Object)
	 */
	public boolean test(Object element, String propertyName, Object[] args,
			Object expectedValue) {
		if (propertyName.equalsIgnoreCase(PROPERTY_IS_COPYFILE)) {
			CobolEditor editor = (CobolEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			if(editor.getEditorInput() instanceof IFileEditorInput) {
				IFileEditorInput input = (IFileEditorInput) editor.getEditorInput();
				String copyFolderName = CobolCore.getCobolFolderName(input.getFile().getProject(), "cobol_copyfolder_name");
				// Containment is a plain substring test on the whole path, so the folder name
				// matches anywhere in it, even in a parent directory.
				if(CobolCore.isCobolFile(input.getFile()) && URIUtil.toPath(input.getFile().getLocationURI()).toOSString().contains(copyFolderName)) {
					return true;
				}
			}
		}
	   return false;
	}

}
