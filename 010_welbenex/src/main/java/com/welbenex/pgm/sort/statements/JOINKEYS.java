/*
 * Holds the settings for the two join inputs: for each side, its file list, whether that input is
 * already sorted, and the sort fields that form its join key.
 */
package com.welbenex.pgm.sort.statements;

import com.welbenex.pgm.sort.fields.SortField;

import java.io.File;
import java.util.List;

public class JOINKEYS {

	/**
	 * Every field stays null or false until its setter runs, and no setter copies or checks its
	 * argument, so the lists are stored and returned exactly as given.
	 */
	private List<File> file1; 
	private boolean isSortedF1; 
	private List<File> file2; 
	private boolean isSortedF2;
	private List<SortField> f1Fields; 
	private List<SortField> f2Fields;
	
	public List<File> getFile1() {
		return file1;
	}
	public void setFile1(List<File> file1) {
		this.file1 = file1;
	}
	public List<File> getFile2() {
		return file2;
	}
	public void setFile2(List<File> file2) {
		this.file2 = file2;
	}
	public List<SortField> getF1Fields() {
		return f1Fields;
	}
	public void setF1Fields(List<SortField> f1Fields) {
		this.f1Fields = f1Fields;
	}
	public List<SortField> getF2Fields() {
		return f2Fields;
	}
	public void setF2Fields(List<SortField> f2Fields) {
		this.f2Fields = f2Fields;
	}
	public boolean isSortedF1() {
		return isSortedF1;
	}
	public void setSortedF1(boolean isSortedF1) {
		this.isSortedF1 = isSortedF1;
	}
	public boolean isSortedF2() {
		return isSortedF2;
	}
	public void setSortedF2(boolean isSortedF2) {
		this.isSortedF2 = isSortedF2;
	}
}
