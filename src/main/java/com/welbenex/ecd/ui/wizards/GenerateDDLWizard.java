/*
 * Runs a two-page wizard for generating DDL: a DBMS selection page built from the handler and
 * content list, then a primary-key page built from the handler. On finish, the table name is
 * copied from the first page to the handler.
 */
package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.ui.handlers.GenerateVDBViewHandler;
import com.welbenex.ecd.ui.handlers.IGenerateHandler;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;

public class GenerateDDLWizard extends Wizard {
	private List<String> content;
	private SelectDbmsPage selectDbmsPage = null;
	private SelectPrimaryKey selectPrimaryKeyPage = null;
	private IGenerateHandler handler;

	public GenerateDDLWizard() {
		super();
	}

	public GenerateDDLWizard(final IGenerateHandler handler,
			final List<String> content) {
		this();
		setHandler(handler);
		setContent(content);
	}

	@Override
	public void addPages() {
		// A view handler gets a first page whose title also names the record layout structure; any
		// other handler gets the plain DBMS title.
		if (handler instanceof GenerateVDBViewHandler) {
			this.selectDbmsPage = new SelectDbmsPage(
					"Select DBMS,Record Layout Structure", getHandler(), getContent());			
		}else{
			this.selectDbmsPage = new SelectDbmsPage("Select DBMS",
			getHandler(), getContent());
		}

		addPage(this.selectDbmsPage);

		this.selectPrimaryKeyPage = new SelectPrimaryKey("Select Primary Key",
				getHandler());
		addPage(this.selectPrimaryKeyPage);

	}

	public boolean performFinish() {
		// The table name reaches the handler before completeness is checked, so it is set even
		// when finish returns false.
		getHandler().setTableName(this.selectDbmsPage.getTableName());
		
		return (this.selectDbmsPage.isPageComplete() && this.selectPrimaryKeyPage
				.isPageComplete());

	}

	public List<String> getContent() {
		return this.content;
	}

	public void setContent(final List<String> content) {
		this.content = content;
	}

	public IGenerateHandler getHandler() {
		return this.handler;
	}

	public void setHandler(final IGenerateHandler handler) {
		this.handler = handler;
	}

}
