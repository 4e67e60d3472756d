package com.welbenex.ecd.internal.ui.wizards;

/**
 * A page of the COBOL export wizard that keeps its choices for the next export once the export
 * has succeeded.
 */
public interface ICobolResourceWizardPage
{
	/**
	 * Stores this page's current choices in the wizard's dialog settings.
	 */
	void finish();
}
