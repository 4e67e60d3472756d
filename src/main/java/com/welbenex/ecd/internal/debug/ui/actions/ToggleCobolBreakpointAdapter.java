/*
 * Toggles COBOL line breakpoints, and as an adapter factory hands out this same object as the
 * toggle target. toggleLineBreakpoints first deletes an existing COBOL line breakpoint on the same
 * file and line. Otherwise it tries the project's Java sources that carry SMAP data, maps the
 * COBOL line to Java lines, and finds the type around the first of those lines. It then creates a
 * Java line breakpoint there and wraps it in a COBOL line breakpoint. If no unit maps the line,
 * nothing is created and a warning is logged. Method breakpoints and watchpoints are never
 * offered.
 */
package com.welbenex.ecd.internal.debug.ui.actions;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.internal.debug.ui.BreakpointUtils;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Toggles COBOL line breakpoints in the COBOL editor (ruler double-click, Run > Toggle
 * Breakpoint): the COBOL line is mapped through the SMAP of the Java class that the program is
 * compiled to, a Java line breakpoint is set on the first Java line of it, and a COBOL line
 * breakpoint on the COBOL line wraps it. Toggling again deletes both. Also the adapter factory that
 * gives the COBOL editor this target.
 */
@SuppressWarnings("restriction")
public class ToggleCobolBreakpointAdapter implements IToggleBreakpointsTarget, IAdapterFactory {

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		// Only the toggle target type is served; any other adapter type gets null.
		return adapterType == IToggleBreakpointsTarget.class ? adapterType.cast(this) : null;
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { IToggleBreakpointsTarget.class };
	}

	/** The COBOL file of the editor, or null. */
	private static IResource getCobolFile(IWorkbenchPart part) {
		// The part must adapt to a text editor whose input adapts to a resource, and that resource
		// must be a COBOL file; otherwise null, which turns toggling off.
		ITextEditor editor = part.getAdapter(ITextEditor.class);
		IResource resource = editor == null ? null : editor.getEditorInput().getAdapter(IResource.class);
		return CobolCore.isCobolFile(resource) ? resource : null;
	}

	@Override
	public boolean canToggleLineBreakpoints(IWorkbenchPart part, ISelection selection) {
		return selection instanceof ITextSelection && getCobolFile(part) != null;
	}

	@Override
	public void toggleLineBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
		IResource cobolFile = getCobolFile(part);
		if (cobolFile == null || !(selection instanceof ITextSelection)) {
			return;
		}
		int line = ((ITextSelection) selection).getStartLine() + 1;
		// A match is deleted and the method returns, which makes a second toggle on the same line
		// remove the breakpoint; only the first match is deleted.
		for (IBreakpoint bp : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(CDIDebugModel.getPluginIdentifier())) {
			if (bp instanceof ICobolLineBreakpoint && cobolFile.equals(bp.getMarker().getResource())
					&& ((ICobolLineBreakpoint) bp).getLineNumber() == line) {
				bp.delete();
				return;
			}
		}
		// Units are tried in the order given, the main type's unit first, and the first one that
		// has SMAP entries, maps the line and yields a type is used.
		for (ICompilationUnit cu : getCompilationUnits(cobolFile)) {
			if (!CDIDebugModel.hasSmapLinesEntries(cobolFile, cu)) {
				continue;
			}
			// The mapping may give several Java lines; only the first one gets the breakpoint.
			int[] javaLines = CDIDebugModel.getMappedLine(cobolFile, cu, line);
			if (javaLines == null) {
				continue;
			}
			IType type = getType(cu, javaLines[0]);
			if (type == null) {
				continue;
			}
			Map<String, Object> attributes = new HashMap<String, Object>();
			BreakpointUtils.addJavaBreakpointAttributes(attributes, type);
			// Arguments: the unit's resource, the qualified type name, the Java line, -1 and -1
			// for no character range, hit count 0, and true to register the breakpoint with the
			// manager.
			IJavaLineBreakpoint javaBreakpoint = JDIDebugModel.createLineBreakpoint(cu.getResource(), type.getFullyQualifiedName(), javaLines[0], -1, -1, 0, true, attributes);
			// The COBOL breakpoint wraps the Java one, so deleting the COBOL breakpoint by a later
			// toggle is the single step the user sees.
			CDIDebugModel.createLineBreakpoint(cobolFile, javaBreakpoint);
			return;
		}
		// Reached when no unit maps the line; the toggle then ends without a breakpoint and only
		// logs a warning.
		CDIDebugUIPlugin.log(new Status(IStatus.WARNING, CDIDebugUIPlugin.PLUGIN_ID,
				cobolFile.getName() + " line " + line + ": no Java line; compile the program for debugging")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The Java sources of the project (with an SMAP beside them), the one of the program's main
	 * type first.
	 */
	private static List<ICompilationUnit> getCompilationUnits(IResource cobolFile) throws CoreException {
		List<ICompilationUnit> units = new ArrayList<ICompilationUnit>();
		IType main = CobolCore.getMainTypeFromCobolFile(cobolFile);
		if (main != null) {
			units.add(main.getCompilationUnit());
		}
		// Only source roots are searched, since an SMAP path is looked up per compilation unit.
		for (IPackageFragmentRoot root : JavaCore.create(cobolFile.getProject()).getPackageFragmentRoots()) {
			if (root.getKind() != IPackageFragmentRoot.K_SOURCE) {
				continue;
			}
			for (IJavaElement child : root.getChildren()) {
				for (ICompilationUnit cu : ((IPackageFragment) child).getCompilationUnits()) {
					// Skips the main unit already added, so no unit is tried twice, and keeps only
					// units with an SMAP source path.
					if (!units.contains(cu) && CDIDebugModel.getSMAPSourcePath(cu) != null) {
						units.add(cu);
					}
				}
			}
		}
		return units;
	}

	/** The type whose code the Java line is in. */
	private static IType getType(ICompilationUnit cu, int javaLine) throws CoreException {
		try {
			int offset = new Document(cu.getSource()).getLineOffset(javaLine - 1);
			IJavaElement element = cu.getElementAt(offset);
			IJavaElement type = element == null ? null : element.getAncestor(IJavaElement.TYPE);
			// An offset outside any member, such as on an import line, has no enclosing type, so
			// the unit's primary type is used instead.
			return type != null ? (IType) type : cu.findPrimaryType();
		}
		catch (BadLocationException e) {
			return null;
		}
	}

	@Override
	public boolean canToggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) {
		return false;
	}

	@Override
	public void toggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) {
	}

	@Override
	public boolean canToggleWatchpoints(IWorkbenchPart part, ISelection selection) {
		return false;
	}

	@Override
	public void toggleWatchpoints(IWorkbenchPart part, ISelection selection) {
	}
}
