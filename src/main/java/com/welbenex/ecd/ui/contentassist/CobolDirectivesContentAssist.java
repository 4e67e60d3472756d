/*
 * Shows a resizable tool window over the parent shell that lists every compiler directive from
 * CobolCore in a checkable table. Its Insert button gathers the checked rows and inserts them once
 * at the stored offset, then closes the window. The constructor only stores the target; nothing
 * appears until open() is called.
 */
package com.welbenex.ecd.ui.contentassist;

import com.welbenex.ecd.core.CobolCore;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The pop-up of the compiler directives for "$SET DIRECTIVE": the checked ones are written at the
 * insertion offset after the accepted prefix words, as "prefix(directive directive ...)".
 */
public class CobolDirectivesContentAssist
{
	private final Shell parent;
	private final Point location;
	private final IDocument document;
	private final int offset;
	private final String prefix;

	public CobolDirectivesContentAssist(Shell parent, Point location, IDocument document, int offset, String prefix)
	{
		this.parent = parent;
		this.location = location;
		this.document = document;
		this.offset = offset;
		this.prefix = prefix;
	}

	public void open()
	{
		final Shell shell = new Shell(parent, SWT.ON_TOP | SWT.RESIZE | SWT.TOOL);
		shell.setLayout(new GridLayout(1, false));
		final Table table = new Table(shell, SWT.CHECK | SWT.V_SCROLL | SWT.BORDER);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String d : CobolCore.getCompilerDirectives())
			new TableItem(table, SWT.NONE).setText(d);
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("Insert");	//$NON-NLS-1$
		ok.addListener(SWT.Selection, e -> {
			List<String> chosen = new ArrayList<String>();
			// Rows are read in table order, so the inserted directives keep the order that
			// getCompilerDirectives gave.
			for (TableItem item : table.getItems())
			{
				if (item.getChecked())
					chosen.add(item.getText());
			}
			// When nothing is checked, nothing is written, but the window still closes below.
			if (!chosen.isEmpty())
			{
				try
				{
					// A length of 0 inserts without replacing any text; for example, prefix "SET"
					// with A and B checked gives "SET(A B)".
					document.replace(offset, 0, prefix + "(" + String.join(" ", chosen) + ")");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} catch (BadLocationException x)
				{
					// the document changed while the pop-up was open: nothing is inserted
				}
			}
			shell.dispose();
		});
		// Makes Enter run Insert.
		shell.setDefaultButton(ok);
		shell.setBounds(location.x, location.y, 300, 260);
		shell.open();
	}
}
