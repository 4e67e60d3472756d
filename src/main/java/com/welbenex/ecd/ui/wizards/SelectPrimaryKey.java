/*
 * Wizard page that turns the record layout's columns, taken from a GenerateDDLHandler, into a
 * check list and hands the checked ones to that handler as the primary key. Each check change
 * rebuilds the key list and pushes a copy to the handler. The page's completeness is computed from
 * the handler's key-selection mode and that list, not from a stored flag.
 */
package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.ui.handlers.GenerateDDLHandler;
import com.welbenex.ecd.ui.handlers.IGenerateHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The second page of GenerateDDLWizard: the columns of the record layout, of which the checked ones
 * (in layout order) form the table's primary key. Complete when the handler selects no key columns
 * or at least one column is checked.
 */
public class SelectPrimaryKey extends WizardPage
{
	private final IGenerateHandler handler;
	private final List<String> keys = new ArrayList<String>();

	public SelectPrimaryKey(String pageName, IGenerateHandler handler)
	{
		super(pageName);
		setTitle(pageName);
		this.handler = handler;
	}

	public void createControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		// Any other handler gives an empty list, so the table has no rows and the check listener
		// never runs.
		final List<String> columns = handler instanceof GenerateDDLHandler ? ((GenerateDDLHandler) handler).getColumns() : new ArrayList<String>();
		final CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(container, SWT.BORDER | SWT.FULL_SELECTION);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new LabelProvider());
		viewer.setInput(columns.toArray());
		viewer.addCheckStateListener(event -> {
			// Rebuilding from columns keeps layout order whatever the click order: checking C and
			// then A of columns A, B, C yields [A, C].
			keys.clear();
			for (String c : columns)
			{
				if (viewer.getChecked(c))
					keys.add(c);
			}
			((GenerateDDLHandler) handler).setPrimaryKey(new ArrayList<String>(keys));
			setPageComplete(isPageComplete());
		});
		setControl(container);
	}

	public boolean isPageComplete()
	{
		return !(handler instanceof GenerateDDLHandler) || !((GenerateDDLHandler) handler).isSelectingKeyColumns() || !keys.isEmpty();
	}
}
