/*
 * Runs a three-page wizard that collects facade options, inputs and outputs, and every page shares
 * the content map given to the constructor. performFinish writes the chosen lists, package and
 * class name back into that map under fixed keys, for the caller to read after the wizard closes.
 */
package com.welbenex.ecd.ui.wizards;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

public class GenerateFacadeWizard extends Wizard {
	/**
	 * This map is shared by every page and the caller; performFinish adds four entries to it.
	 */
	private Map<String, Object> content;

	private SelectFacadePropertyPage selectFacadePropertyPage = null;
	private SelectFacadeInputs selectFacadeInputs = null;
	private SelectFacadeOutputs selectFacadeOutputs = null;

	public GenerateFacadeWizard() {
		super();
	}

	public GenerateFacadeWizard(final Map<String, Object> content) {
		this();
		setContent(content);
	}

	@Override
	public void addPages() {
		this.selectFacadePropertyPage = new SelectFacadePropertyPage(
				"Select Facade Options", getContent());
		addPage(this.selectFacadePropertyPage);
		this.selectFacadeInputs = new SelectFacadeInputs(getContent());
		addPage(this.selectFacadeInputs);
		this.selectFacadeOutputs = new SelectFacadeOutputs(getContent());
		addPage(this.selectFacadeOutputs);
	}

	/**
	 * All four entries are written before completeness is checked, so the map changes even when
	 * finish returns false and the wizard stays open.
	 */
	public boolean performFinish() {
		final List<String> selectedInputs = this.selectFacadeInputs
				.getSelected();
		final List<String> selectedOutputs = this.selectFacadeOutputs
				.getSelected();
		final Map<String, Object> map = getContent();
		map.put("selectedInputList", selectedInputs);
		map.put("selectedOutputList", selectedOutputs);

		final Combo comboFacadePackage = this.selectFacadePropertyPage
				.getComboFacadePackage();
		// The package is the combo's current text and the class name the text field's raw text;
		// neither is checked here.
		map.put("facadePackageNameString", comboFacadePackage.getText());

		final Text textFacadeClassName = this.selectFacadePropertyPage
				.getTextFacadeClassName();
		map.put("facadeClassNameString", textFacadeClassName.getText());
		return this.selectFacadePropertyPage.isPageComplete()
				&& this.selectFacadeInputs.isPageComplete()
				&& this.selectFacadeOutputs.isPageComplete();
	}

	public Map<String, Object> getContent() {
		return this.content;
	}

	public void setContent(final Map<String, Object> content) {
		this.content = content;
	}

	/**
	 * @return the selectFacadePropertyPage
	 */
	public SelectFacadePropertyPage getSelectFacadePropertyPage() {
		return this.selectFacadePropertyPage;
	}

	/**
	 * @return the selectFacadeInputs
	 */
	public SelectFacadeInputs getSelectFacadeInputs() {
		return this.selectFacadeInputs;
	}

	/**
	 * @return the selectFacadeOutputs
	 */
	public SelectFacadeOutputs getSelectFacadeOutputs() {
		return this.selectFacadeOutputs;
	}

}
