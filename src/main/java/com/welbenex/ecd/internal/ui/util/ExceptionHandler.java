package com.welbenex.ecd.internal.ui.util;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows an exception of a wizard operation to the user and logs it: a CoreException with its
 * status in an error dialog, anything else (an InvocationTargetException is unwrapped) with its
 * message.
 */
public class ExceptionHandler {
	public static void handleException(Throwable t, Shell shell, String title, String message) {
		// An InvocationTargetException is replaced by its cause, so the log and the dialog show
		// the real failure. One without a cause is shown as it stands.
		if (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null)
			t = ((InvocationTargetException) t).getTargetException();
		CobolPlugin.log(t);
		if (t instanceof CoreException) {
			ErrorDialog.openError(shell, title, message, ((CoreException) t).getStatus());
		} else {
			// Falls back to toString when there is no message, so the dialog never shows the word
			// null as the detail.
			String detail = t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.toString();
			MessageDialog.openError(shell, title, message + "\n" + detail); //$NON-NLS-1$
		}
	}
}
