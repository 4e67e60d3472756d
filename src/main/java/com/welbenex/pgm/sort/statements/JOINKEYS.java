package com.welbenex.pgm.sort.statements;

import com.welbenex.pgm.sort.fields.SortField;

import java.io.File;
import java.util.List;

/**
 * Holds the two input files of a join and the key fields read from each one.
 */
public class JOINKEYS {

	private File file1;
	private File file2;
	private List<SortField> f1Fields;
	private List<SortField> f2Fields;

	/**
	 * @return the file1
	 */
	public File getFile1() {
		return file1;
	}

	/**
	 * @param file1
	 *            the file1 to set
	 */
	public void setFile1(String file1) {
		// The string is wrapped as a path without checking that the file exists; new File throws
		// NullPointerException on a null argument, so a null name fails here rather than later.
		this.file1 = new File(file1);
	}

	/**
	 * @return the file2
	 */
	public File getFile2() {
		return file2;
	}

	/**
	 * @param file2
	 *            the file2 to set
	 */
	public void setFile2(String file2) {
		this.file2 = new File(file2);
	}

	/**
	 * @return the f1Fields
	 */
	public List<SortField> getF1Fields() {
		return f1Fields;
	}

	/**
	 * @param f1Fields
	 *            the f1Fields to set
	 */
	public void setF1Fields(List<SortField> f1Fields) {
		// The caller's list is stored as given, so later changes to it are seen here.
		this.f1Fields = f1Fields;
	}

	/**
	 * @return the f2Fields
	 */
	public List<SortField> getF2Fields() {
		return f2Fields;
	}

	/**
	 * @param f2Fields
	 *            the f2Fields to set
	 */
	public void setF2Fields(List<SortField> f2Fields) {
		this.f2Fields = f2Fields;
	}

}
