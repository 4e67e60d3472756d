/*
 * Submits a JCL deck to a JES server over HTTP or HTTPS and prints the server's reply in a
 * workbench console. execute builds the deck from the active text editor, or from every file in a
 * structured selection, behind one "deck=" prefix. It then takes the server settings from the
 * preferences, unless execute(String[]) supplied them, posts the deck through submit and prints
 * each reply line to the "EBP Server Console". If a JesServerView is open for the same server, its
 * job tree is refreshed. ebpServerSettings holds the settings for one submission only and is reset
 * to null afterwards.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.preferences.JESServerPrefsPage;
import com.welbenex.ecd.ui.views.JesServerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.texteditor.ITextEditor;

public class JclSubmitHandler extends AbstractHandler {
	/**
	 * Holds URL, alias, refresh interval, user and password in that order, as getServerSettings
	 * builds them; when null, execute loads them from the preferences.
	 */
	String[] ebpServerSettings;

	/**
	 * Submits with settings given by the caller instead of the preferences; the finally block
	 * clears them even if execute throws, so the next menu run reads the preferences again.
	 */
	public void execute(String[] settings) {
		try {
			ebpServerSettings = settings;
			// The event is never read, so an empty one is enough.
			execute(new ExecutionEvent());
		} catch (ExecutionException e) {
			e.printStackTrace(); // Basically impossible
		} finally {
			ebpServerSettings = null;
		}
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		String deck = null;
		// Its boolean result is ignored, so a setup failure only shows a dialog and the submission
		// still goes ahead.
		setUpConnections();

		// Since this is also a sub-menu handler, it could be called from the active editor or from the selection
		ISelection selection = CobolPlugin.getActiveWorkbenchWindow().getSelectionService().getSelection();

		// with editor, the selection is a text stream of the editor text
		if (! (selection instanceof IStructuredSelection)) {
			IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			// The active editor is cast to ITextEditor, and its whole document text becomes the
			// deck.
			IDocument doc = ((ITextEditor) editor).getDocumentProvider().getDocument(editor.getEditorInput());
			deck = "deck=" + doc.get();
		}
		else {
			// with selection, use the file resource for the text stream of the file
			for (Object o : ((IStructuredSelection) selection).toArray()) {
				// Each selected element is cast to IFile, and its contents are decoded with the
				// platform default charset.
				IFile f = (IFile) o;
				 try {
			           BufferedReader bufferedReader =
			        	   new BufferedReader(new InputStreamReader (f.getContents()));

			            String inputLine;
			            String all = "";

			            // Read all lines, each terminated by a newline.
			            while ((inputLine = bufferedReader.readLine()) != null) {
			                all += inputLine + "\n";
			            }
			            bufferedReader.close();
			            // Several files are joined in selection order behind a single prefix; for
			            // example, files holding "A" and "B" give "deck=A\nB\n".
			            deck = (deck == null ? "deck=" : deck) + all;
				 } catch (Exception e) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Submit JCL",
							e.getMessage());
					// A read failure on any file cancels the whole submission before anything is
					// sent.
					return null;
				 }
			}
		}

		if (ebpServerSettings == null)
			ebpServerSettings = getServerSettings(CobolPlugin.getDefault().getPreferenceStore(),
					JESServerPrefsPage.getPassword(CobolPlugin.getDefault().getPreferenceStore()));

		try {
			List<String> answer = submit(deck, getWorkspaceCharset());

			// Get/Create/Refresh the "EBP Server Console"
			MessageConsole myConsole;
			myConsole = findConsole("EBP Server Console");
			IWorkbenchPage page = PlatformUI.getWorkbench().
					getActiveWorkbenchWindow().getActivePage();
			String id = IConsoleConstants.ID_CONSOLE_VIEW;
			// VIEW_CREATE opens the console view without forcing it to the front; the view is
			// brought forward only when an error line is seen.
			IConsoleView view = (IConsoleView) page.showView(id, null, IWorkbenchPage.VIEW_CREATE);
			view.display(myConsole);

			// Create a console stream to send output to
			MessageConsoleStream out = myConsole.newMessageStream();

			boolean errorReturned = false;
			for (String l : answer) {
				out.println(l);
				// The match is a case-sensitive substring test, so a line containing only "ERROR"
				// leaves the flag false.
				if (l.contains("error")) errorReturned = true;
			}

			if (errorReturned) {
				page.showView(id, null, IWorkbenchPage.VIEW_VISIBLE);
				view.setScrollLock(false);  // auto scroll
			}

			// Search current perspective to see if "JesServerView" ID exists in pages
			IViewReference thisView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().
					findViewReference("com.welbenex.ecd.ui.views.JesServerView",
							(ebpServerSettings[1] + EBPServerListDialog.charSep + ebpServerSettings[0]).replace(':', '!'));
			if (thisView != null) {
				IViewPart thisPart = thisView.getView(false);
				if (thisPart != null) {
					thisPart.getAdapter(JesServerView.class).refreshJobsTree();
				}
			}
		}

		catch (Exception e) {
			String ExMsg = "JCL Exception error:\n" + e.getMessage() +
					"\nSee http://support.product.example > Product Manuals > Elastic Batch Platform for more information.";
			// HttpURLConnection reports an HTTP error status in its IOException message, so a 401
			// reply is shown as a login failure.
			if (e instanceof IOException && e.getMessage().contains("401"))
				ExMsg = "Your User id or Password is not correct";
			MessageDialog.openError(null, "JCL Submit", ExMsg);
			e.printStackTrace();
		}
		// Clears the settings so that the next menu run reloads them from the preferences.
		ebpServerSettings = null;
		return null;
	}

	/**
	 * Posts the deck to the /submit of the EBP server that ebpServerSettings names (URL, alias,
	 * refresh, user, password), with the user's basic authentication, and returns the server's
	 * answer line by line.
	 */
	List<String> submit(String deck, String cSet) throws IOException {
			// Create Basic Auth header
			String userpass = ebpServerSettings[3] + ":" + ebpServerSettings[4];
			String basicAuth;
			try {
				// The credentials are encoded as UTF-8; the fallback uses the default charset's
				// bytes.
				basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes());
			}

			String url_str = ebpServerSettings[0] + "/submit?";

			// Build the submit URL
			URL url = new URL(url_str);

			BufferedReader br = null;

			// Use HTTPS or plain HTTP depending on the URL
			if (url_str.startsWith("https")) {
				HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
				c.setRequestProperty("Authorization",  basicAuth);
				c.setDoOutput(true);
				c.setDoInput (true);
				c.setRequestMethod("POST");
				// Each timeout is 30 seconds; when one runs out, an IOException is raised that
				// execute reports in a dialog.
				c.setConnectTimeout(30000);
				c.setReadTimeout(30000);
				c.setRequestProperty("Content-Type", "text/plain; charset="+cSet+"");
				c.setRequestProperty("Content-Length", String.valueOf(deck.length()));

				c.connect();

				OutputStream o = c.getOutputStream();
				o.write(deck.getBytes());
				o.flush();

				// Reading the response throws an IOException on an HTTP error status, so nothing
				// is returned in that case.
				br = new BufferedReader(new InputStreamReader(c.getInputStream()));
			}
			else {
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestProperty("Authorization",  basicAuth);
				c.setDoOutput(true);
				c.setDoInput (true);
				c.setRequestMethod("POST");
				c.setConnectTimeout(30000);
				c.setReadTimeout(30000);
				c.setRequestProperty("Content-Type", "text/plain; charset="+cSet+"");
				c.setRequestProperty("Content-Length", String.valueOf(deck.length()));

				c.connect();

				OutputStream o = c.getOutputStream();
				o.write(deck.getBytes());
				o.flush();

				br = new BufferedReader(new InputStreamReader(c.getInputStream()));
			}

			List<String> answer = new ArrayList<String>();
			// Reads to the end of the stream; each list entry has its line terminator removed.
			for (String l; (l = br.readLine()) != null;)
				answer.add(l);
			br.close();
			return answer;
	}

	/**
	 * The JES server settings { URL, alias, refresh interval, user, password } from the
	 * preferences and the password that JESServerPrefsPage.getPassword reads, as the JES server
	 * view reads them.
	 */
	static String[] getServerSettings(IPreferenceStore store, String password) {
		String url = store.getString(JESServerPrefsPage.JESSERVER_PREFERENCE);
		// An unset or empty URL falls back to serverDefault.
		if (url == null || url.isEmpty())
			url = JESServerPrefsPage.serverDefault;
		// The refresh interval is stored as an int and returned as its decimal string.
		return new String[] { url, store.getString(JESServerPrefsPage.JESSERVERNAME_PREFERENCE),
				String.valueOf(store.getInt(JESServerPrefsPage.JESREFRESH_PREFERENCE)),
				store.getString(JESServerPrefsPage.JESSERVER_USER), password };
	}

	private String getWorkspaceCharset() {
		// The result is used only in the Content-Type header of the request.
		String cSetString = StandardCharsets.UTF_8.name(); // default
		try {
			// Use the workspace encoding only if it is supported
			String encoding = ResourcesPlugin.getEncoding();
			// isSupported throws IllegalArgumentException for a null or illegal name, which the
			// catch absorbs so UTF-8 is kept.
			if (Charset.isSupported(encoding))
				cSetString = encoding;
		} catch (IllegalArgumentException e) {
			// default
		}
		return cSetString;
	}
	/**
	 * Reuses the console that has this name, so repeated submissions append to one console; the
	 * match is cast to MessageConsole.
	 */
	private MessageConsole findConsole(String name) {
		IConsoleManager conMan = ConsolePlugin.getDefault().getConsoleManager();
		IConsole[] existing = conMan.getConsoles();
		for (int i = 0; i < existing.length; i++)
			if (name.equals(existing[i].getName()))
				return (MessageConsole) existing[i];
		//no console found, so create a new one
		MessageConsole myConsole = new MessageConsole(name, null);
		conMan.addConsoles(new IConsole[]{myConsole});
		return myConsole;
	}

	/**
	 * The command is enabled for any structured selection; otherwise the active editor must
	 * contain a JOB statement.
	 */
	public boolean isEnabled() {
		// Check for selection viewer or active editor to invoke on
		if (CobolPlugin.getActiveWorkbenchWindow().getSelectionService().getSelection() instanceof IStructuredSelection)
			return true;

		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		IDocument doc = ((ITextEditor) editor).getDocumentProvider().getDocument(editor.getEditorInput());
		int nl = doc.getNumberOfLines();
		try {
			int o=0, l=0;
			String ll="", lu = "";
			for (int i=0; i<nl; i++) {
				o = doc.getLineOffset(i);
				// The line length includes the line delimiter, so the trailing newline counts as
				// whitespace in the split below.
				l = doc.getLineLength(i);
				ll = doc.get(o, l);
				if (ll.startsWith("//*")) continue;
				lu = ll.toUpperCase();
				// The text splits into two or more pieces only if JOB has whitespace on both
				// sides; for example, "//MYJOB  JOB (A)" gives "//MYJOB" and "(A)".
				String[] jcl = lu.split("\\s+JOB\\s+");
				if (jcl.length >= 2) return true;
			}
		} catch (BadLocationException e) {
			// After this dialog the method falls through and returns false.
			MessageDialog.openError(null, "JCL Handler Error",
					"BadLocationException occurred in menu handler for JCL:\n" + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	private boolean setUpConnections() {
		try {
			// Install the default trust managers and host name check
			SSLContext sc = SSLContext.getInstance("SSL");
			// With null key and trust managers, the context uses the platform defaults; it is
			// rebuilt on every submission.
			sc.init(null, null, new SecureRandom());
			// Sets the default factory for every HttpsURLConnection opened after this point in the
			// JVM, not only for this handler's connections.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			return true;
		} catch (Exception e) {
			MessageDialog.openError(null, "JCL Submit",
					"Exception occurred on connection setup:\n"  + e.getMessage());
			return false;
		}
	}
}
