package com.welbenex.ecd.ui.contentassist;

import org.eclipse.jface.text.contentassist.ContentAssistant;

/**
 * The content assistant of the COBOL editor; the completion processor asks it whether its
 * proposal list is showing, to chain the proposals of a directive.
 */
public class CobolContentAssistant extends ContentAssistant
{
	/** True while the proposal list is open. */
	public boolean isProposalActive()
	{
		// Exposes the inherited pop-up check to the completion processor.
		return isProposalPopupActive();
	}
}
