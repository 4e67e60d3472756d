/*
 * Opens a resizable dialog that holds a CobolBreakpointPreferencePage and acts as its container.
 * It gives the page a private PreferenceStore through getPreferenceStore. It ties the OK button to
 * the page's validity and shows the page's error message in a label above it. On OK, after the
 * page accepts, store copies the store values onto the breakpoint; the breakpoint is not touched
 * before that.
 */
package com.welbenex.ecd.internal.debug.ui.actions;

import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The properties of one COBOL breakpoint, on its preference page (CobolBreakpointPreferencePage):
 * enabled, hit count, suspend policy, condition and thread filters. The page works on a preference
 * store that it fills from the breakpoint; OK writes the store back to the breakpoint.
 */
public class CobolBreakpointPropertiesDialog extends Dialog implements IPreferencePageContainer {
	/**
	 * The breakpoint that store writes to.
	 */
	private final ICobolBreakpoint fBreakpoint;
	/**
	 * Starts empty and lives only as long as the dialog.
	 */
	private final PreferenceStore fStore = new PreferenceStore();
	private CobolBreakpointPreferencePage fPage;
	/**
	 * Shows the page's current error message.
	 */
	private Label fMessage;

	public CobolBreakpointPropertiesDialog(Shell parentShell, ICobolBreakpoint breakpoint) {
		super(parentShell);
		fBreakpoint = breakpoint;
		// Adds SWT.RESIZE to the default style so the dialog can be resized.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(ActionMessages.getString("CobolBreakpointPropertiesDialog.title")); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		fMessage = new Label(area, SWT.WRAP);
		fMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fPage = new CobolBreakpointPreferencePage(fBreakpoint);
		// The container is set before createControl, so the page already has this dialog's store
		// and update callbacks while it builds its controls.
		fPage.setContainer(this);
		fPage.createControl(area);
		fPage.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Runs once the OK button exists; calls made earlier find no button and do nothing.
		updateButtons();
	}

	@Override
	protected void okPressed() {
		// When the page refuses, the dialog stays open. A failure while storing is only logged,
		// and the dialog still closes.
		if (fPage.performOk()) {
			try {
				store();
			}
			catch (CoreException e) {
				CDIDebugUIPlugin.log(e);
			}
			super.okPressed();
		}
	}

	/** Writes the values of the page's store to the breakpoint. */
	private void store() throws CoreException {
		fBreakpoint.setEnabled(fStore.getBoolean("ENABLED")); //$NON-NLS-1$
		fBreakpoint.setTriggerPoint(fStore.getBoolean("TRIGGER_POINT")); //$NON-NLS-1$
		// Stores -1 as the hit count when the hit count is switched off.
		fBreakpoint.setHitCount(fStore.getBoolean("HIT_COUNT_ENABLED") ? fStore.getInt("HIT_COUNT") : -1); //$NON-NLS-1$ //$NON-NLS-2$
		// Any suspend policy other than the page's thread policy becomes SUSPEND_VM.
		fBreakpoint.setSuspendPolicy(CobolBreakpointPreferencePage.THREAD_SUSPEND_POLICY.equals(fStore.getString("SUSPEND_POLICY")) //$NON-NLS-1$
				? IJavaBreakpoint.SUSPEND_THREAD : IJavaBreakpoint.SUSPEND_VM);
		if (fBreakpoint instanceof ICobolLineBreakpoint && ((ICobolLineBreakpoint) fBreakpoint).supportsCondition()) {
			ICobolLineBreakpoint lb = (ICobolLineBreakpoint) fBreakpoint;
			boolean enabled = fStore.getBoolean("CONDITION_ENABLED"); //$NON-NLS-1$
			String condition = fStore.getString("CONDITION"); //$NON-NLS-1$
			// The condition text is written only when it is enabled and differs from the current
			// one, so disabling keeps the old text on the breakpoint.
			if (enabled && !condition.equals(lb.getCondition())) {
				lb.setCondition(condition);
			}
			lb.setConditionEnabled(enabled);
		}
	}

	@Override
	public IPreferenceStore getPreferenceStore() {
		return fStore;
	}

	@Override
	public void updateButtons() {
		// Guards against null because the page can call this before the buttons or the page exist.
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null && fPage != null) {
			ok.setEnabled(fPage.isValid());
		}
	}

	@Override
	public void updateMessage() {
		if (fMessage != null && fPage != null) {
			String error = fPage.getErrorMessage();
			// A null error message clears the label.
			fMessage.setText(error == null ? "" : error); //$NON-NLS-1$
		}
	}

	@Override
	public void updateTitle() {
		if (fPage != null && fPage.getTitle() != null) {
			// The page title, when it has one, replaces the dialog title.
			getShell().setText(fPage.getTitle());
		}
	}
}
