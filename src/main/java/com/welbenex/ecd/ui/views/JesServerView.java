package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.preferences.JESServerPrefsPage;
import com.welbenex.ecd.ui.handlers.EBPServerListDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The JES server view (id com.welbenex.ecd.ui.views.JesServerView): the jobs of an EBP server's
 * reader (RDR) and output (LST, PUN) queues, as the server's /pdisplay service lists them,
 * refreshed every refresh interval and after a JCL submit. The view's secondary id names the
 * server (alias, EBPServerListDialog.charSep, URL, with ':' as '!'); without one it shows the
 * server of the JES server preference page.
 */
public class JesServerView extends ViewPart {
	public static final String ID = "com.welbenex.ecd.ui.views.JesServerView"; //$NON-NLS-1$

	private static final String[] QUEUES = { "RDR", "LST", "PUN" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private String serverUrl;
	private String serverAlias;
	private int refreshMillis;
	private String user;
	private String password;

	private Tree jobsTree;
	private Job refreshJob;

	@Override
	public void createPartControl(Composite parent) {
		IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
		String url = store.getString(JESServerPrefsPage.JESSERVER_PREFERENCE);
		String alias = store.getString(JESServerPrefsPage.JESSERVERNAME_PREFERENCE);
		String secondary = getViewSite().getSecondaryId();
		if (secondary != null) {
			String s = secondary.replace('!', ':');
			int sep = s.indexOf(EBPServerListDialog.charSep);
			if (sep >= 0) {
				alias = s.substring(0, sep);
				url = s.substring(sep + EBPServerListDialog.charSep.length());
			}
		}
		if (url == null || url.isEmpty())
			url = JESServerPrefsPage.serverDefault;
		int refresh = store.getInt(JESServerPrefsPage.JESREFRESH_PREFERENCE);

		jobsTree = new Tree(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		jobsTree.setHeaderVisible(true);
		for (String h : new String[] { "Job", "Job ID", "Class", "Disposition" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			TreeColumn c = new TreeColumn(jobsTree, SWT.LEFT);
			c.setText(h);
			c.setWidth(140);
		}
		setServerSettings(url, alias, refresh, store.getString(JESServerPrefsPage.JESSERVER_USER),
				JESServerPrefsPage.getPassword(store));
	}

	/**
	 * Points the view at the server (URL, alias shown as the view's title, refresh interval in
	 * milliseconds, 0 for none, basic-auth user and password) and lists its jobs.
	 */
	public void setServerSettings(String url, String alias, int refresh, String user, String pass) {
		this.serverUrl = url;
		this.serverAlias = alias == null || alias.isEmpty() ? url : alias;
		this.refreshMillis = refresh;
		this.user = user;
		this.password = pass;
		setPartName(serverAlias);
		setContentDescription(serverUrl);
		refreshJobsTree();
	}

	/**
	 * Reads the three queues from the server in a background job and shows them; a failure is
	 * shown in the view's description. Schedules the next refresh when an interval is set.
	 */
	public void refreshJobsTree() {
		if (refreshJob != null)
			refreshJob.cancel();
		final String url = serverUrl;
		refreshJob = new Job("Refresh JES jobs of " + serverAlias) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				final List<String[][]> queues = new ArrayList<String[][]>();
				String error = null;
				try {
					for (String q : QUEUES)
						queues.add(readQueue(url, q));
				} catch (Exception e) {
					error = e.toString();
				}
				final String message = error;
				Display display = jobsTree.isDisposed() ? null : jobsTree.getDisplay();
				if (display == null)
					return Status.OK_STATUS;
				display.asyncExec(() -> showQueues(queues, message));
				if (refreshMillis > 0 && !monitor.isCanceled())
					schedule(refreshMillis);
				return Status.OK_STATUS;
			}
		};
		refreshJob.setSystem(true);
		refreshJob.schedule();
	}

	/** The jobs (name, id, class, disposition) of one queue of the server. */
	private String[][] readQueue(String url, String queue) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + "/pdisplay?queue=" + queue + "&scope=ALL").openConnection(); //$NON-NLS-1$ //$NON-NLS-2$
		if (user != null && !user.isEmpty()) {
			String userpass = user + ":" + (password == null ? "" : password); //$NON-NLS-1$ //$NON-NLS-2$
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		c.setConnectTimeout(30000);
		c.setReadTimeout(30000);
		Document doc;
		try (InputStream in = c.getInputStream()) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			doc = dbf.newDocumentBuilder().parse(in);
		}
		NodeList jobs = doc.getElementsByTagName("job"); //$NON-NLS-1$
		String[][] rows = new String[jobs.getLength()][];
		for (int i = 0; i < rows.length; i++) {
			Element job = (Element) jobs.item(i);
			rows[i] = new String[] { text(job, "jobname"), text(job, "jobID"), text(job, "class"), text(job, "disp") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return rows;
	}

	/** The trimmed text of the first child element with the name, or "". */
	private static String text(Element e, String name) {
		NodeList l = e.getElementsByTagName(name);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim(); //$NON-NLS-1$
	}

	private void showQueues(List<String[][]> queues, String error) {
		if (jobsTree.isDisposed())
			return;
		if (error != null) {
			setContentDescription(serverUrl + ": " + error); //$NON-NLS-1$
			return;
		}
		setContentDescription(serverUrl);
		jobsTree.removeAll();
		for (int q = 0; q < queues.size(); q++) {
			TreeItem queueItem = new TreeItem(jobsTree, SWT.NONE);
			queueItem.setText(QUEUES[q] + " (" + queues.get(q).length + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			for (String[] row : queues.get(q))
				new TreeItem(queueItem, SWT.NONE).setText(row);
			queueItem.setExpanded(true);
		}
	}

	@Override
	public void setFocus() {
		jobsTree.setFocus();
	}

	@Override
	public void dispose() {
		if (refreshJob != null)
			refreshJob.cancel();
		super.dispose();
	}
}
