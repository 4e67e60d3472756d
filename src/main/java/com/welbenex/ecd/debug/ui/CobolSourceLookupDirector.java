/*
 * Resolves the source element the debugger should show for a stack frame, adding COBOL-specific
 * handling on top of the Java source lookup it extends. For a COBOL frame it looks up the
 * workspace resource. If there is no resource, or the resource's project is closed, it falls back
 * to the external source resource. Otherwise it checks whether the COBOL editor is the default
 * editor for the file's extension. If it is not, associateFileToEditor builds a new file-editor
 * mapping, sets its default editor through reflection, and replaces the registry's mapping array
 * on the UI thread.
 */
package com.welbenex.ecd.debug.ui;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolStackFrame;

import java.lang.reflect.Method;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.launching.JavaSourceLookupDirector;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IFileEditorMapping;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.registry.EditorDescriptor;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.internal.registry.FileEditorMapping;

public class CobolSourceLookupDirector extends JavaSourceLookupDirector {

	public Object getSourceElement(Object element) {
		if (element instanceof ICobolStackFrame) {		
			// Frames that report isCobolSource() as false, and any element that is not an
			// ICobolStackFrame, get plain Java source lookup.
			if (!((ICobolStackFrame)element).isCobolSource()) {
				return super.getSourceElement(element);
			}
			IResource elem = CDIDebugModel.getSourceResource((ICobolStackFrame)element);
			if (elem != null) {
				// Check if it is in a closed project
				IProject proj = elem.getProject();
				// A resource inside a closed project is not returned. The frame is served from the
				// external source resource instead, the same as when no workspace resource exists.
				if (!proj.isOpen()) {
					return CDIDebugModel.getExternalSourceResource((ICobolStackFrame)element);
				}
				
				// Make the COBOL editor the default for the extension if it is not already.
				IEditorRegistry edreg = PlatformUI.getWorkbench().getEditorRegistry();
				// Lookup is by file name. A null descriptor means no default editor is set, and
				// that case also triggers the association.
				IEditorDescriptor edesc = edreg.getDefaultEditor(elem.getName());
				if (edesc != null) {
					if (!edesc.getId().equalsIgnoreCase("com.welbenex.ecd.ui.coboleditor")) {
						// getFileExtension is null for a name without a dot. The mapping step is
						// then skipped, but the resource is still returned.
						if (elem.getFileExtension() != null) {
							associateFileToEditor(elem.getFileExtension());
						}
					}
				} else {
					if (elem.getFileExtension() != null) {
						associateFileToEditor(elem.getFileExtension());
					}
				}
				return elem;
			}
			return CDIDebugModel.getExternalSourceResource((ICobolStackFrame)element);
		}
		return super.getSourceElement(element);
	}
	
	/**
	 * elemName receives the file extension from getSourceElement. The new mapping is appended to
	 * the registry's existing mappings and does not replace an entry for the same extension.
	 */
	private void associateFileToEditor(String elemName) {
		EditorRegistry editorReg = (EditorRegistry) PlatformUI.getWorkbench().getEditorRegistry();


		final EditorDescriptor desc = (EditorDescriptor) editorReg.findEditor("com.welbenex.ecd.ui.coboleditor");

		final FileEditorMapping newmapping = new FileEditorMapping(elemName);
		newmapping.addEditor(desc);
	    boolean eclipse_3_4 = true;

	    try {
	      Method warmethod = null;

	      // The parameter type of setDefaultEditor differs between platform versions
	      try {
	        warmethod = newmapping.getClass().getMethod("setDefaultEditor", new Class[] {org.eclipse.ui.IEditorDescriptor.class});
	      } catch (NoSuchMethodException ew) {
	        eclipse_3_4 = false;
	        try {
	          warmethod = newmapping.getClass().getMethod("setDefaultEditor", new Class[] {org.eclipse.ui.internal.registry.EditorDescriptor.class});
	        } catch ( NoSuchMethodException ewb) {
	          if (Display.getDefault().getActiveShell() != null) {
	            MessageDialog.openWarning(Display.getDefault().getActiveShell(), 
	                "File Mapping", "Unable to map file extension :" + elemName);
	          }                
	          ewb.printStackTrace();
	          return;
	        }
	      }

	      if (eclipse_3_4) {
	        warmethod.invoke(newmapping, new Object [] {desc});
	      } else {
	        warmethod.invoke(newmapping, new Object [] {desc});
	      }
	    } catch (Exception err)  {
	      // Unable to invoke the methods, ignore.
	      err.printStackTrace();
	      // Any reflective invocation failure also leaves the registry unchanged.
	      return;
	    }
		


		EditorRegistry edReg = editorReg;

		// The mappings are copied into an array one slot longer with the new mapping in the last
		// slot. For example, 5 existing mappings give a 6-element array with the new one at index
		// 5. Each entry is cast to FileEditorMapping.
		IFileEditorMapping mappings [] = edReg.getFileEditorMappings();
		FileEditorMapping newmaps [] = new FileEditorMapping [mappings.length +1];
		for (int i = 0; i < mappings.length; i++) {
			newmaps[i] = (FileEditorMapping)mappings[i];
		}
		newmaps [mappings.length] = newmapping;

		final FileEditorMapping [] newmaps2 = newmaps;
		final EditorRegistry regfinal = edReg;
		// syncExec runs setFileEditorMappings on the display thread and blocks the caller until it
		// finishes.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {		
				regfinal.setFileEditorMappings(newmaps2);							
			}
		});
	}
}
