package com.welbenex.pgm;

import java.sql.Connection;

/**
 * The DB2 sample unload program as TSO runs it (RUN PROGRAM(DSNTIAUL)): the statements of SYSIN
 * are unloaded to SYSREC00, SYSREC01, ... by DSNTIAUL2, through the connection the caller sets in conn.
 */
public class DSNTIAUL {
	public static Connection conn = null;

	public static void main(String[] args) {
		DSNTIAUL2.conn = conn;
		DSNTIAUL2.main(args);
	}
}
