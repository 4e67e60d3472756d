package com.welbenex.etp.transaction.tn3270.ims;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.FormatNotFoundException;
import com.welbenex.etp.transaction.tn3270.mfs.DField;
import com.welbenex.etp.transaction.tn3270.mfs.Format;
import com.welbenex.etp.transaction.tn3270.mfs.LoginFormat;
import com.welbenex.etp.transaction.tn3270.mfs.MField;
import com.welbenex.etp.transaction.tn3270.mfs.MSG;
import com.welbenex.etp.transaction.tn3270.mfs.StartFormat;
import com.welbenex.etp.transaction.tn3270.security.LogonResult;
import com.welbenex.etp.transaction.tn3270.security.SecurityController;
import com.welbenex.etp.transaction.tn3270.security.TrxSecurityException;
import com.welbenex.etp.transaction.tn3270.server.SendException;
import com.welbenex.etp.transaction.tn3270.server.mps.Dispatcher;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSendException;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

import java.util.Iterator;

/**
 * The terminal side of one session: shows the sign-on screen and the start screen, signs the user
 * on and off and hands the messages entered to message processing.
 */
public class IMSHandler {

	private static final String SHUTDOWN_MESSAGE = "The server is shutting down, no sign-on possible.";
	private static final String SIGN_OFF = "/SIGN OFF";

	private final TerminalSession session;

	public IMSHandler(TerminalSession session) {
		this.session = session;
	}

	/**
	 * Each screen is this session's copy from the format store; a missing format is not expected
	 * here and surfaces as an unchecked IllegalStateException.
	 */
	private Format format(String outputMsg) {
		try {
			return ConfigurationHandler.getInstance().getFormatStore().getFormatByOutputMsg(outputMsg);
		} catch (FormatNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void show(Format mask, String sysMsg) throws TerminalSendException {
		// Set before sending, so processTerminalMessage reads the terminal's reply against this
		// format.
		session.setCurrentMask(mask);
		// A non-empty system message is sent instead of the format's output message, not in
		// addition to it.
		if (sysMsg == null || sysMsg.isEmpty()) {
			session.sendMsgToTerminal(mask.getOutputMsg());
		} else {
			session.sendSysMsg(sysMsg);
		}
	}

	public void showLoginMask(String sysMsg, LoginFormat.LoginFormField focus) throws TerminalSendException {
		Format mask = format(LoginFormat.OUTPUT_DESC_NAME);
		// focus decides where the cursor lands; USER puts it at row 5, column 21.
		mask.setCursor(focus.getCursorPosition());
		show(mask, sysMsg);
	}

	/**
	 * The start screen, where a transaction is entered; in demo mode its fields are filled with
	 * placeholders.
	 */
	public void showHomeMask(String sysMsg, boolean demoMode) throws TerminalSendException {
		Format mask = format(StartFormat.OUTPUT_DESC_NAME);
		if (demoMode) {
			mask.fill();
			mask.setDemoMode(true);
		}
		show(mask, sysMsg);
	}

	/** The CLEAR key: a fresh start screen, or the sign-on screen before a sign-on. */
	public void clearScreen() throws TerminalSendException {
		if (session.getUser() == null) {
			showLoginMask("", LoginFormat.LoginFormField.USER);
		} else {
			showHomeMask("", false);
		}
	}

	public void showShutDownNotification() throws TerminalSendException {
		// Before any screen was shown there is no mask to carry the system message, so the sign-on
		// format is set first.
		if (session.getCurrentMask() == null) {
			session.setCurrentMask(format(LoginFormat.OUTPUT_DESC_NAME));
		}
		session.sendSysMsg(SHUTDOWN_MESSAGE);
	}

	/**
	 * Signs on with the sign-on screen's message; else hands the message to message processing,
	 * "/SIGN OFF" signs off.
	 *
	 * @throws TrxSecurityException when the sign-on is refused; its message is the reason
	 */
	public void processTerminalMessage(MSG msg) throws SendException, TrxSecurityException {
		// Needs a current mask. The sign-on screen is checked before the user, so a session still
		// on that screen signs on again.
		if (LoginFormat.NAME.equals(session.getCurrentMask().getName())) {
			signOn(msg);
		} else if (session.getUser() == null) {
			// Input from any other screen without a signed-on user only brings the sign-on screen
			// back.
			showLoginMask("", LoginFormat.LoginFormField.USER);
		} else if (SIGN_OFF.equalsIgnoreCase(msg.getContentOfFirstField().trim())) {
			// Compared after trimming and ignoring case, so " /sign off " also signs off; no
			// screen is sent here.
			SecurityController.getInstance().logoff(session.getUser());
			session.setUser(null);
		} else {
			Dispatcher.getInstance().dispatchMessage(session, msg);
		}
	}

	private void signOn(MSG msg) throws TerminalSendException, TrxSecurityException {
		String user = text(msg.getMField(LoginFormat.LoginFormField.USER.name()));
		String password = text(msg.getMField(LoginFormat.LoginFormField.PASSWORD.name()));
		// An empty user id is refused as a wrong password without asking the security controller.
		LogonResult result = user.isEmpty() ? LogonResult.WRONG_PASSWORD
				: SecurityController.getInstance().login(user, password);
		if (result != LogonResult.SUCCESS) {
			// the refused password is not sent back to the terminal
			for (Iterator<DField> it = session.getCurrentMask().getDFields(); it.hasNext();) {
				DField field = it.next();
				// This is the session's own copy of the mask, so clearing the field changes no
				// other session.
				if (LoginFormat.LoginFormField.PASSWORD.name().equals(field.getName())) {
					field.setStringValue("");
				}
			}
			// The cursor goes to the password for the next try; the user id stays as entered.
			session.getCurrentMask().setCursor(LoginFormat.LoginFormField.PASSWORD.getCursorPosition());
			throw new TrxSecurityException(result.getMessage());
		}
		// The user is recorded only after SUCCESS, and only then does the start screen follow.
		session.setUser(user);
		showHomeMask("", false);
	}

	private static String text(MField field) {
		// An absent field counts as empty, which signOn treats as no user id.
		return field == null ? "" : field.getStringValue().trim();
	}
}
