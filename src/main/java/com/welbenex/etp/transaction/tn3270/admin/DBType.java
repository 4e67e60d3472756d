package com.welbenex.etp.transaction.tn3270.admin;

/**
 * The database kinds of the setting db-type; toString gives the value as the settings file
 * spells it.
 */
public enum DBType {
	/**
	 * The setting spellings differ from the constant names, e.g. ORACLE gives "Oracle".
	 */
	DB2("DB2"), ORACLE("Oracle"), POSTGRESQL("PostgreSQL");

	private final String setting;

	DBType(String setting) {
		this.setting = setting;
	}

	@Override
	public String toString() {
		return setting;
	}
}
