package com.welbenex.ecd.ui.handlers;

/**
 * A handler that generates SQL from a record layout (.xfd) with the choices of GenerateDDLWizard.
 */
public interface IGenerateHandler
{
	/** The target DBMS, one of the names of XfdUtils.Database (case ignored). */
	void setDbms(String dbms);

	/** True for VARCHAR columns instead of CHAR for PIC X fields. */
	void setUseVarchar(boolean useVarchar);

	/** The table name to use instead of the layout's own, or null. */
	void setTableName(String tableName);
}
