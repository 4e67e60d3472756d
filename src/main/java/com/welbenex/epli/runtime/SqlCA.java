/*
 * Exposes one shared record built from nested Group subclasses, holding blank-padded character
 * fields, a varying message field, integer fields, a six-element integer array and two nested
 * groups of character flags.
 */
package com.welbenex.epli.runtime;

public class SqlCA {
	private static class Sqlca extends Group {

		/**
		 * Initial values match the declared lengths: "SQLCA   " and sqlerrp are 8 characters, each
		 * flag 1 and sqlstate 5.
		 */
		@CHAR(8)
		public String sqlcaid = "SQLCA   ";

		public Integer sqlcabc = 136;

		public Integer sqlcode = 0;

		@CHAR(70)
		@VARY
		public String sqlerrm = "";

		@CHAR(8)
		public String sqlerrp = "        ";

		public Array<Integer> sqlerrd = new Array<Integer>(6, null, null, 0, "SQLERRD");

		private class Sqlwarn extends Group {
			@CHAR(1)
			public String sqlwarn0 = " ";
			@CHAR(1)
			public String sqlwarn1 = " ";
			@CHAR(1)
			public String sqlwarn2 = " ";
			@CHAR(1)
			public String sqlwarn3 = " ";
			@CHAR(1)
			public String sqlwarn4 = " ";
			@CHAR(1)
			public String sqlwarn5 = " ";
			@CHAR(1)
			public String sqlwarn6 = " ";
			@CHAR(1)
			public String sqlwarn7 = " ";
		}

		public Sqlwarn sqlwarn = new Sqlwarn();

		private class Sqlext extends Group {

			@CHAR(1)
			public String sqlwarn8 = " ";
			@CHAR(1)
			public String sqlwarn9 = " ";
			@CHAR(1)
			public String sqlwarna = " ";
			@CHAR(5)
			public String sqlstate = "     ";
		}

		public Sqlext sqlext = new Sqlext();
	}

	/**
	 * Created once when the class initializes, so every caller sees the same instance and its
	 * changes.
	 */
	public static Sqlca sqlca = new Sqlca();
}
