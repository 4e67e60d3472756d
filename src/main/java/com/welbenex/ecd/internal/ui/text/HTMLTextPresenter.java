package com.welbenex.ecd.internal.ui.text;

/**
 * Shows the COBOL editor's hover and proposal texts, which are HTML, as styled text (the text
 * presenter of JFace).
 */
@SuppressWarnings("restriction")
public class HTMLTextPresenter extends org.eclipse.jface.internal.text.html.HTMLTextPresenter
{
	/**
	 * The flag is passed unchanged to the JFace presenter.
	 */
	public HTMLTextPresenter(boolean enforceUpperLineLimit)
	{
		super(enforceUpperLineLimit);
	}
}
