package com.welbenex.ecd.ui.contentassist;

import com.welbenex.ecd.core.CobolVariableElement;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The pop-up of a program's data items (program, section, group, item, as the SMAP file describes
 * them), those starting with the typed word when there is one. Choosing an item (Enter or a double
 * click) writes the accepted prefix words and the item's name over the text typed since the
 * insertion offset; Escape closes the pop-up.
 */
public class CobolVariableContentAssist
{
	private final ITextViewer viewer;
	private final Point location;
	private final CobolVariableElement root;
	private final IDocument document;
	private final int offset;
	private final String typed;
	private final String prefix;

	public CobolVariableContentAssist(ITextViewer viewer, Point location, CobolVariableElement root, IDocument document, int offset, String typed, String prefix)
	{
		this.viewer = viewer;
		this.location = location;
		this.root = root;
		this.document = document;
		this.offset = offset;
		// The typed word is upper-cased once, and names are upper-cased in add, so matching
		// ignores case. Null becomes "", which means no filter.
		this.typed = typed == null ? "" : typed.toUpperCase();	//$NON-NLS-1$
		this.prefix = prefix;
	}

	public CobolVariableContentAssist(ITextViewer viewer, Point location, CobolVariableElement root, IDocument document, int offset, String prefix)
	{
		this(viewer, location, root, document, offset, null, prefix);
	}

	public void open()
	{
		final Shell shell = new Shell(viewer.getTextWidget().getShell(), SWT.ON_TOP | SWT.RESIZE | SWT.TOOL);
		shell.setLayout(new FillLayout());
		final Tree tree = new Tree(shell, SWT.SINGLE | SWT.V_SCROLL);
		add(tree, null, root);
		// Only a filtered tree is opened down to its matches; an unfiltered tree starts collapsed.
		if (!typed.isEmpty())
			expand(tree.getItems());
		// The pop-up is placed one line below the given point so it does not cover the line being
		// typed.
		shell.setBounds(location.x, location.y + viewer.getTextWidget().getLineHeight(), 360, 240);
		tree.addListener(SWT.DefaultSelection, e -> {
			TreeItem item = (TreeItem) e.item;
			// Rows without data are containers, so choosing one leaves the pop-up open.
			if (item != null && item.getData() != null)
			{
				insert((String) item.getData());
				shell.dispose();
			}
		});
		tree.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_ESCAPE)
				shell.dispose();
		});
		// Focus leaving the pop-up closes it.
		shell.addListener(SWT.Deactivate, e -> shell.dispose());
		shell.open();
		tree.setFocus();
	}

	/** Adds the children of the element; an item's data is the name to insert. */
	private boolean add(Tree tree, TreeItem parent, CobolVariableElement element)
	{
		boolean any = false;
		// An element without children adds nothing and returns false.
		for (CobolVariableElement child : element.hasChildren() ? element.getChildren() : new CobolVariableElement[0])
		{
			String name = String.valueOf(child.getName());
			// Only elements that have a Java name and are not fillers can be inserted.
			boolean isItem = child.getjavaName() != null && !child.isFiller();
			TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
			item.setText(name);
			// startsWith("") is always true, so with no typed word every insertable item is shown.
			boolean shown = isItem && name.toUpperCase().startsWith(typed);
			if (isItem)
				item.setData(name.split(" ")[0]);	//$NON-NLS-1$
			// The recursive call comes first in the condition so that the child's subtree is
			// always built and pruned. An item survives when a descendant survives, when it
			// matches itself, or when it is a container and nothing was typed; otherwise it is
			// disposed.
			if (add(tree, item, child) || shown || (!isItem && typed.isEmpty()))
				any = true;
			else
				item.dispose();
		}
		return any;
	}

	/** Opens the items down to the matches, parents first (a child opened under a closed parent stays closed). */
	private static void expand(TreeItem[] items)
	{
		for (TreeItem item : items)
		{
			item.setExpanded(item.getItemCount() > 0);
			expand(item.getItems());
		}
	}

	private void insert(String name)
	{
		// The widget caret differs from the document offset when text is folded, so it is
		// converted to a model offset when the viewer supports that.
		int caret = viewer.getTextWidget().getCaretOffset();
		if (viewer instanceof ITextViewerExtension5)
			caret = ((ITextViewerExtension5) viewer).widgetOffset2ModelOffset(caret);
		// The prefix and name are joined by one space; a null or empty prefix inserts the name
		// alone.
		String text = (prefix == null || prefix.isEmpty() ? "" : prefix + " ") + name;	//$NON-NLS-1$ //$NON-NLS-2$
		try
		{
			// Replaces the text typed since the pop-up opened. For example, offset 100 and caret
			// 103 replace 3 characters. A caret before the offset gives length 0, which is a plain
			// insertion.
			document.replace(offset, Math.max(0, caret - offset), text);
			// The caret is placed right after the inserted text.
			viewer.setSelectedRange(offset + text.length(), 0);
		} catch (BadLocationException e)
		{
			// the document changed while the pop-up was open: nothing is inserted
		}
	}
}
