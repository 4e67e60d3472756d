package com.welbenex.ecd.ui.contentassist;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * A COBOL completion: the replacement text for the document range at the replacement offset; the
 * caret goes to the cursor position within the replacement. The proposal list is computed again
 * by the processor at each key (it chains the proposals of a directive), so proposals do not
 * filter themselves.
 */
public class CobolCompletionProposal implements ICompletionProposal
{
	private final String replacementString;
	private final int replacementOffset;
	private final int replacementLength;
	private final int cursorPosition;
	private final Image image;
	private final String displayString;
	private final IContextInformation contextInformation;
	private final String additionalProposalInfo;

	public CobolCompletionProposal(String replacementString, int replacementOffset, int replacementLength, int cursorPosition)
	{
		// The proposal has no image, display string, context information or extra info.
		this(replacementString, replacementOffset, replacementLength, cursorPosition, null, null, null, null);
	}

	public CobolCompletionProposal(String replacementString, int replacementOffset, int replacementLength, int cursorPosition, Image image,
			String displayString, IContextInformation contextInformation, String additionalProposalInfo)
	{
		this.replacementString = replacementString;
		this.replacementOffset = replacementOffset;
		this.replacementLength = replacementLength;
		this.cursorPosition = cursorPosition;
		this.image = image;
		this.displayString = displayString;
		this.contextInformation = contextInformation;
		this.additionalProposalInfo = additionalProposalInfo;
	}

	public String getReplacementString()
	{
		return replacementString;
	}

	public void apply(IDocument document)
	{
		try
		{
			// Replaces replacementLength characters from replacementOffset, so a length of 0 is a
			// pure insertion.
			document.replace(replacementOffset, replacementLength, replacementString);
		} catch (BadLocationException e)
		{
			// the document changed under the proposal: nothing is inserted
		}
	}

	public Point getSelection(IDocument document)
	{
		// The caret lands at replacementOffset plus cursorPosition, with nothing selected, so
		// cursorPosition counts from the start of the replacement. For example, offset 40 with
		// cursor 3 puts the caret at 43.
		return new Point(replacementOffset + cursorPosition, 0);
	}

	public String getAdditionalProposalInfo()
	{
		return additionalProposalInfo;
	}

	public String getDisplayString()
	{
		// Without a display string, the list shows the replacement text itself.
		return displayString != null ? displayString : replacementString;
	}

	public Image getImage()
	{
		return image;
	}

	public IContextInformation getContextInformation()
	{
		return contextInformation;
	}
}
