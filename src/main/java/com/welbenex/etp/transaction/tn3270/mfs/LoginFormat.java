package com.welbenex.etp.transaction.tn3270.mfs;

/**
 * The sign-on screen: user id and password (not displayed); its output message STMLINOUT leaves
 * the entered fields as they are, its input message STMLININ carries USER and PASSWORD.
 */
public class LoginFormat extends Format {

	public static final String NAME = "SPGTM_LOGIN";
	public static final String IN_MSG = "STMLININ";
	public static final String OUTPUT_DESC_NAME = "STMLINOUT";

	/** The entry fields of the sign-on screen and where their data starts. */
	public enum LoginFormField {
		/**
		 * Row and length of each entry; both have their attribute byte at COLUMN and data from
		 * column 21.
		 */
		USER(5, 8), PASSWORD(6, 20);

		private final int row;
		private final int length;

		LoginFormField(int row, int length) {
			this.row = row;
			this.length = length;
		}

		/** The cursor position at the start of the field's data. */
		public CursorPosition getCursorPosition() {
			// USER gives row 5, column 21.
			return CursorPosition.fromFMT(row, COLUMN + 1);
		}
	}

	/**
	 * Column of the attribute byte; the data starts one column later.
	 */
	private static final int COLUMN = 20;

	public LoginFormat() {
		super(NAME);

		addLiteral(1, 2, "'SIGN ON'");
		addLiteral(3, 2, "'Enter your user id and password.'");
		addLiteral(LoginFormField.USER.row, 2, "'User id  . . . .'");
		addLiteral(LoginFormField.PASSWORD.row, 2, "'Password . . . .'");

		// Input message fields follow the enum order, USER then PASSWORD, with the screen fields'
		// lengths.
		MSG in = new MSG(IN_MSG, MSG.Type.input);
		for (LoginFormField entry : LoginFormField.values()) {
			DField df = DField.createByLabel(entry.name());
			df.setRow(entry.row);
			df.setColumn(COLUMN);
			df.setLength(entry.length);
			if (entry == LoginFormField.PASSWORD) {
				// NODISP so the password is not shown as it is typed.
				df.addAttribute(DField.NODISP);
			}
			addField(df);

			MField mf = MField.createByLabel(entry.name());
			mf.setLength(entry.length);
			in.addField(mf);
		}
		addMessage(in);
		addMessage(new MSG(OUTPUT_DESC_NAME, MSG.Type.output));
		setCursor(LoginFormField.USER.getCursorPosition());
	}

	private void addLiteral(int row, int column, String literal) {
		DField df = DField.createByLiteral(literal);
		df.setRow(row);
		df.setColumn(column);
		addField(df);
	}
}
