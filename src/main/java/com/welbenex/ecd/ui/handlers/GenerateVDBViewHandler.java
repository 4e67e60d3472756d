package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecs.util.XfdUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Generate VDB View: for each selected record layout (.xfd file) asks with GenerateDDLWizard for the
 * DBMS, VARCHAR columns, a materialized view and the table name, and writes the SQL of the view
 * that shows the layout's fields as columns of the VDB table, after the helper functions that it
 * calls, beside the layout as
 * &lt;name&gt;_view.sql.
 */
public class GenerateVDBViewHandler extends AbstractHandler implements IGenerateHandler
{
	private String dbms = XfdUtils.Database.POSTGRES.name();
	private boolean useVarchar;
	private String tableName;
	private boolean generateMaterialized;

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

	public void setGenerateMaterialized(boolean generateMaterialized)
	{
		this.generateMaterialized = generateMaterialized;
	}

	/**
	 * Writes the view SQL of the layout file into the output file; the view reads the table that
	 * the wizard names, else the layout's dataset.
	 */
	void generate(File layout, File output)
	{
		// Without a table name from the wizard, the name attribute of the layout's first dataset
		// element is used. With no dataset element, null goes to generateView.
		String table = tableName;
		if (table == null)
		{
			try
			{
				NodeList datasets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(layout).getElementsByTagName("dataset");	//$NON-NLS-1$
				if (datasets.getLength() > 0)
					table = ((Element) datasets.item(0)).getAttribute("name");	//$NON-NLS-1$
			} catch (Exception e)
			{
				// The layout path is put in the message, which the shared run method shows to the
				// user as the error cause.
				throw new IllegalArgumentException(layout + ": " + e.getMessage(), e);	//$NON-NLS-1$
			}
		}
		XfdUtils.Database database = XfdUtils.Database.valueOf(dbms.toUpperCase());
		// The view SQL is written first and then read back, so the helper functions can be placed
		// ahead of it in the same file.
		XfdUtils.generateView(layout.getPath(), output.getPath(), database, useVarchar, generateMaterialized, table, null, null, null);
		try
		{
			// the DBMS's helper functions that the view calls come first, as in vdbgen's SQL file
			XfdUtils.printDatabaseHelperFunctions(output.getPath(), database, new String(Files.readAllBytes(output.toPath())));
		} catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// For example, "cust.xfd" gives "cust_view.sql".
		GenerateDDLHandler.run(this, event, "_view.sql", this::generate);	//$NON-NLS-1$
		return null;
	}
}
