package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.ui.wizards.GenerateDDLWizard;
import com.welbenex.ecs.util.XfdUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Generate DDL: for each selected record layout (.xfd file) asks with GenerateDDLWizard for the
 * DBMS, VARCHAR columns, the table name and the primary key columns, and writes the CREATE TABLE
 * statements beside the layout as &lt;name&gt;.ddl.
 */
public class GenerateDDLHandler extends AbstractHandler implements IGenerateHandler
{
	/** The DBMS names the wizard offers */
	static final List<String> DBMS_NAMES = new ArrayList<String>();
	static
	{
		// Names come in the enum's declaration order and are filled in once, when the class loads.
		for (XfdUtils.Database db : XfdUtils.Database.values())
			DBMS_NAMES.add(db.name());
	}

	/**
	 * Any letter case of an enum name works because generate upper-cases it. An unknown name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private String dbms = XfdUtils.Database.POSTGRES.name();
	private boolean useVarchar;
	private String tableName;
	private boolean selectingKeyColumns;
	private List<String> primaryKey = new ArrayList<String>();
	private String xfd;

	public void setDbms(String dbms)
	{
		this.dbms = dbms;
	}

	public void setUseVarchar(boolean useVarchar)
	{
		this.useVarchar = useVarchar;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public void setSelectingKeyColumns(boolean selectingKeyColumns)
	{
		this.selectingKeyColumns = selectingKeyColumns;
	}

	public boolean isSelectingKeyColumns()
	{
		return selectingKeyColumns;
	}

	public void setPrimaryKey(List<String> primaryKey)
	{
		this.primaryKey = primaryKey;
	}

	/** The columns of the layout that the wizard runs for (binary fields left out). */
	public List<String> getColumns()
	{
		return xfd == null ? new ArrayList<String>() : XfdUtils.generateColumnList(xfd);
	}

	/** Writes the DDL of the layout file into the output file. */
	void generate(File layout, File output)
	{
		// Primary key columns are passed only when the wizard selected them. Otherwise null goes
		// in their place.
		XfdUtils.generateDDL(layout.getPath(), output.getPath(), XfdUtils.Database.valueOf(dbms.toUpperCase()), useVarchar,
				selectingKeyColumns ? primaryKey : null, null, tableName);
	}

	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		run(this, event, ".ddl", this::generate);	//$NON-NLS-1$
		return null;
	}

	/** Sets the layout the wizard and the generation work on. */
	void setLayout(File layout)
	{
		xfd = layout.getPath();
	}

	/**
	 * The work of both generate handlers: for each selected .xfd file, runs the wizard with the
	 * handler, asks before overwriting the output (&lt;name&gt;&lt;suffix&gt; beside it) and writes it.
	 */
	static void run(final IGenerateHandler handler, ExecutionEvent event, final String suffix, final Generator generator)
	{
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (!(selection instanceof IStructuredSelection))
			return;
		final Shell shell = HandlerUtil.getActiveShell(event);
		for (Object o : ((IStructuredSelection) selection).toArray())
		{
			// The extension match ignores case. Other resources are skipped without a message.
			if (!(o instanceof IFile) || !"xfd".equalsIgnoreCase(((IFile) o).getFileExtension()))	//$NON-NLS-1$
				continue;
			final IFile file = (IFile) o;
			final File layout = file.getLocation().toFile();
			// Only the DDL handler is given the layout, so its wizard can list that layout's
			// columns.
			if (handler instanceof GenerateDDLHandler)
				((GenerateDDLHandler) handler).setLayout(layout);
			// Cancelling the wizard ends the whole command, so the remaining selected layouts are
			// not processed.
			if (new WizardDialog(shell, new GenerateDDLWizard(handler, DBMS_NAMES)).open() != Window.OK)
				return;
			// The four characters of ".xfd" are cut whatever their case, e.g. "Cust.XFD" with
			// suffix ".ddl" gives "Cust.ddl".
			String name = file.getName().substring(0, file.getName().length() - ".xfd".length()) + suffix;	//$NON-NLS-1$
			final File output = new File(layout.getParentFile(), name);
			if (output.exists())
			{
				MessageBox mb = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL);
				mb.setText(LocaleMessages.XFD_OverwriteTitle);
				mb.setMessage(name + " " + LocaleMessages.XFD_Overwrite);	//$NON-NLS-1$
				int answer = mb.open();
				// CANCEL stops the command for all remaining files, while NO skips just this one.
				if (answer == SWT.CANCEL)
					return;
				if (answer == SWT.NO)
					continue;
			}
			try
			{
				// With fork false the generator runs on the UI thread. Any runtime exception it
				// throws arrives wrapped in the InvocationTargetException caught below.
				new ProgressMonitorDialog(shell).run(false, true, new WorkspaceModifyDelegatingOperation(pm -> {
					pm.beginTask(LocaleMessages.XFD_Processing, 1);
					generator.generate(layout, output);
					try
					{
						// Refreshing the layout's folder one level deep makes the new output file
						// visible in the workspace.
						file.getParent().refreshLocal(IResource.DEPTH_ONE, pm);
					} catch (CoreException e)
					{
						CobolCore.log(e);
					}
					pm.done();
				}));
			} catch (InterruptedException e)
			{
				return;
			} catch (InvocationTargetException e)
			{
				MessageBox mb = new MessageBox(shell, SWT.OK);
				mb.setText(LocaleMessages.XFD_ErrorTitle);
				mb.setMessage(LocaleMessages.XFD_ParseError + ", msg='" + e.getCause().getMessage() + "'");	//$NON-NLS-1$ //$NON-NLS-2$
				mb.open();
				CobolCore.log(new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, String.valueOf(e.getCause().getMessage()), e.getCause()));
			}
		}
	}

	/** Writes the SQL of a layout file into an output file. */
	interface Generator
	{
		void generate(File layout, File output);
	}
}
