/*
 * Loads a DDS source from the classpath and presents it as a file whose records become forms. The
 * constructor splits the text at each line with 'R' or 'r' at index 16: lines before the first
 * such line are parsed as file-level DDSStatements, and each R line starts a new DDSRecord holding
 * everything up to the next one. The PresentationFile methods then build form-set and form models
 * on demand, returning models the bundle or set already holds and otherwise creating them, copying
 * keywords, conditions and field attributes into PropertyElementNode trees. No partition sets are
 * provided.
 */
package com.welbenex.etp.presentation.controller.dds.file;

import com.welbenex.etp.presentation.api.io.PresentationFile;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DDSFile implements PresentationFile {

	private static final int OFFSET = -1;

	/**
	 * Zero-based index of the character that marks a record line.
	 */
	private static final int NAME_TYPE_COLUMN           = 16;

	private String filename = null;
	/**
	 * Stays null when only blanks come before the first record line.
	 */
	private DDSStatement[] fileLevelStatements;

	/**
	 * Records in source order; null when no record line was found, which makes each record getter
	 * return null.
	 */
	private List<DDSRecord> ddsRecords;

	private boolean isTrace = false; 

	/**
	 * Appended after every line read, because readLine strips the line ending and the parsed
	 * blocks are split on this separator.
	 */
	private String lineSep;

	public DDSFile(String filename) throws IOException {
		this(filename, false);
	}

	public DDSFile(String filename, boolean trace) throws IOException {
		this.filename = filename;
		isTrace = trace;
		try {
			lineSep = System.getProperty("line.separator");
		}
		catch (Exception e) {
			lineSep = "\n"; // Default to UNIX.
		}
		// A null reader means the resource was found under neither case of the name.
		BufferedReader reader = getBufferedReader(filename);
		if (reader == null) {
			throw new IOException("DDS file '" + filename + "' not found");
		}
		if (isTrace) { trace("Found file, now getting contents..."); }
		try {
			String fileLevelEntries = "", text = null;
			while ((text = reader.readLine()) != null) {
				// Lines of 16 characters or fewer cannot mark a record and count as file-level
				// text.
				char ch = text.length() > NAME_TYPE_COLUMN ? text.charAt(NAME_TYPE_COLUMN) : ' ';
				if (ch == 'R' || ch == 'r') {
					break;
				}
				fileLevelEntries += (text + lineSep);
			}
			if (fileLevelEntries.trim().length() > 0) {
				fileLevelStatements = DDSStatement.parseDDSLinesIntoDDSStatements(fileLevelEntries, isTrace);
			}
			// "text" is pointing at the first Record level
			if (text != null) {
				// Every record line, the first included, gets lineSep after it.
				String recordLevelEntries = text + lineSep;
				ddsRecords = new ArrayList<DDSRecord>();
				// Each new R line closes the block gathered so far and starts a fresh one with
				// itself, so a record's text runs from its R line to the line before the next.
				while ((text = reader.readLine()) != null) {
					char ch = text.length() > NAME_TYPE_COLUMN ? text.charAt(NAME_TYPE_COLUMN) : ' ';
					if (ch == 'R' || ch == 'r') {
						ddsRecords.add(new DDSRecord(recordLevelEntries, isTrace));
						recordLevelEntries = "";
					}
					recordLevelEntries += (text + lineSep);
				}
				// The last record has no following R line, so it is closed once input ends.
				ddsRecords.add(new DDSRecord(recordLevelEntries, isTrace));
			}
		}
		finally {
			if (isTrace) { trace("Done."); }
			// Runs even when parsing throws, so the reader is always released.
			reader.close();
		}
	}
	
	private static final void trace(Exception e) {
		trace("An exception occurred, e=");
		e.printStackTrace(System.out);
	}

	private static final void trace(String text) {
		System.out.println("DDSFile: " + text);
	}

	/**
	 * Tries the trimmed name in uppercase, then in lowercase. getResourceAsStream returns null for
	 * a missing resource and InputStreamReader rejects null with a NullPointerException, so a miss
	 * falls into the catch and the next case; null comes back when both fail.
	 */
	private BufferedReader getBufferedReader(String filename) {
		if (isTrace) { trace("Called getBufferedReader(" + filename + ")"); }
		if (filename == null) {
			return null;
		}
		filename = filename.trim();
		try {
			if (isTrace) { trace("Searching for filename in all uppercase..."); }
			return new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(filename.toUpperCase())));
		}
		catch (Exception e) {
			try {
				if (isTrace) { trace("Searching for filename in all lowercase..."); }
				InputStream is = getClass().getClassLoader().getResourceAsStream(filename.toLowerCase());
				return new BufferedReader(new InputStreamReader(is));
			}
			catch (Exception e1) {
				if (isTrace) { trace("Could not find file, is it in the classpath?"); }
				return null;
			}
		}
	}

	public boolean isTrace() {
		return isTrace;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Matches the record's name followed by its zero-based index, so the first record named HEADER
	 * answers to HEADER0, not to HEADER.
	 */
	public DDSRecord getDDSRecord(String recordId) {
		if ((ddsRecords == null) || (recordId == null)) {
			return null;
		}
		int len = ddsRecords.size();
		for (int i = 0; i < len; i++) {
			
			DDSRecord record = ddsRecords.get(i);
			if (recordId.equals(record.getName() + i)) {
				return record;
			}
		}
		return null;
	}

	public DDSRecord getDDSRecord(int index) {
		if (ddsRecords == null) {
			return null;
		}
		int len = ddsRecords.size();
		// Indexes out of range, negative ones included, give null.
		if (index >= 0 && index < len) {
			return ddsRecords.get(index);
		}
		return null;
	}

	public Iterator<DDSRecord> getDDSRecords() {
		if (ddsRecords == null) {
			return null;
		}
		return ddsRecords.iterator();
	}

	@Override
	public FormSetBundleInfo getFormSetBundleInfo(
			FormSetBundleInfoProducer formSetBundleInfoProducer) {
		// A bundle the producer already has stored under the filename is preferred; an IOException
		// or a null result leads to a new one.
		FormSetBundleInfo formSetBundleInfo = null;
		try {
			formSetBundleInfo = formSetBundleInfoProducer.readFormSetBundleInfo(filename);
		}
		catch (IOException e) {
			; // was not found, so fall through and create a new one.
		}
		if (formSetBundleInfo != null) {
			return formSetBundleInfo;
		}
		formSetBundleInfo = formSetBundleInfoProducer.createFormSetBundleInfo(filename);
		return formSetBundleInfo;
	}

	@Override
	public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, int id) {
		// The id is not used: the form set is always the one named by the filename.
		return getFormSetInfo(formSetBundleInfo, filename);
	}

	@Override
	public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, String formSetName) {
		// Returns the set the bundle already holds; otherwise creates it and, when file-level
		// statements exist, attaches a keywords element listing each statement with its conditions
		// and parameters.
		FormSetInfo formSetInfo;
		if (formSetName == null) {
			return null;
		}
		formSetInfo = formSetBundleInfo.getFormSetInfo(formSetName);
		if (formSetInfo != null) {
			return formSetInfo;
		}
		formSetInfo = formSetBundleInfo.createFormSetInfo(formSetName);
		if (fileLevelStatements != null) {
			PropertyElementNode keywordsElement = null;
			PropertyElementNode keywordElement = null;
			int i, j;
			int len = fileLevelStatements.length;
			// The keywords element is created and appended only when at least one statement
			// exists, so an empty array adds nothing.
			if (len > 0) {
				keywordsElement = formSetInfo.createElement("keywords");
			}
			for (i = 0; i < len; i++) {
				DDSStatement statement = fileLevelStatements[i];
				String keywordString = statement.getKeywordString();
				List<String> params = statement.getParametersAsStringTokens();
				String conditions = statement.getConditioningString();
				keywordElement = formSetInfo.createElement("keyword");
				keywordElement.setAttribute("name", keywordString);
				keywordElement.setAttribute("conditions", conditions);
				int numParams = statement.getNumberOfParameters();
				// Parameters become child elements numbered from 1, so a keyword with two
				// parameters gets children with ids 1 and 2.
				for (j = 0; j < numParams; j++) {
					String param = params.get(j);
					PropertyElementNode paramElement = formSetInfo.createElement("keyword");
					paramElement.setAttribute("id", "" + (j + 1));
					paramElement.setAttribute("value", param);
					keywordElement.appendChild(paramElement);
				}
				keywordsElement.appendChild(keywordElement);
			}
			if (len > 0) {
				formSetInfo.appendChild(keywordsElement);
			}
		}
		return formSetInfo;
	}
	
	/**
	 * Builds a form for one record: record-level keywords first, then a fields element with one
	 * field child per DDSField, each carrying its own field-level keywords in the same layout used
	 * at form-set level.
	 */
	private FormInfo createForm(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, DDSRecord record) {
		String formName = record.getName();
		FormInfo formInfo = formSetInfo.createFormInfo(formName);
		DDSStatement[] recordLevelStatements = record.getRecordLevelStatements();
		if (recordLevelStatements != null) {
			PropertyElementNode keywordsElement = null;
			PropertyElementNode keywordElement = null;
			int i, j;
			int len = recordLevelStatements.length;
			if (len > 0) {
				keywordsElement = formInfo.createElement("keywords");
			}
			for (i = 0; i < len; i++) {
				DDSStatement statement = recordLevelStatements[i];
				String keywordString = statement.getKeywordString();
				List<String> params = statement.getParametersAsStringTokens();
				String conditions = statement.getConditioningString();
				keywordElement = formInfo.createElement("keyword");
				keywordElement.setAttribute("name", keywordString);
				keywordElement.setAttribute("conditions", conditions);
				int numParams = statement.getNumberOfParameters();
				for (j = 0; j < numParams; j++) {
					String param = params.get(j);
					PropertyElementNode paramElement = formInfo.createElement("keyword");
					paramElement.setAttribute("id", "" + (j + 1));
					paramElement.setAttribute("value", param);
					keywordElement.appendChild(paramElement);
				}
				keywordsElement.appendChild(keywordElement);
			}
			if (len > 0) {
				formInfo.appendChild(keywordsElement);
			}
		}
		List<DDSField> ddsFields = record.getDDSFields();
		if (ddsFields != null) {
			PropertyElementNode fieldElement;
			int numFields = ddsFields.size();
			// The fields element is appended whenever the list exists, even when it holds no
			// fields.
			PropertyElementNode fieldsElement = formInfo.createElement("fields");
			for (int k = 0; k < numFields; k++) {
				DDSField ddsField = ddsFields.get(k);
				fieldElement = formInfo.createElement("field");
				// Field ids count from 1 in record order.
				fieldElement.setAttribute("id", "" + (k + 1));
				fieldElement.setAttribute("name", ddsField.getName());
				fieldElement.setAttribute("conditions", ddsField.getConditioningString());
				fieldElement.setAttribute("specification", "" + ddsField.getSpecification());
				fieldElement.setAttribute("reference", "" + ddsField.isReference());
				// Relative values above zero get a '+' prefix; negative values already print their
				// '-', and absolute or unset values print as stored. So relative 3 gives '+3',
				// relative -2 gives '-2', absolute 10 gives '10' and an unset length gives '-1'.
				fieldElement.setAttribute("length", ((!ddsField.isLengthAbsolute() && ddsField.getLength() > 0) ? "+" : "") + ddsField.getLength());
				fieldElement.setAttribute("datatype", "" + ddsField.getDatatype());
				fieldElement.setAttribute("decimalplaces", ((!ddsField.isDecimalPositionsAbsolute() && ddsField.getDecimalPositions() > 0) ? "+" : "") + ddsField.getDecimalPositions());
				fieldElement.setAttribute("usage", "" + ddsField.getUsage());
				fieldElement.setAttribute("line", ((!ddsField.isLineAbsolute() && ddsField.getLine() > 0) ? "+" : "") + ddsField.getLine());
				fieldElement.setAttribute("column", ((!ddsField.isColumnAbsolute() && ddsField.getColumn() > 0) ? "+" : "") + ddsField.getColumn());
				DDSStatement[] fieldLevelStatements = ddsField.getFieldLevelStatements();
				if (fieldLevelStatements != null) {
					PropertyElementNode keywordsElement = null;
					PropertyElementNode keywordElement = null;
					int i, j;
					int len = fieldLevelStatements.length;
					if (len > 0) {
						keywordsElement = formInfo.createElement("keywords");
					}
					for (i = 0; i < len; i++) {
						DDSStatement statement = fieldLevelStatements[i];
						String keywordString = statement.getKeywordString();
						List<String> params = statement.getParametersAsStringTokens();
						String conditions = statement.getConditioningString();
						keywordElement = formInfo.createElement("keyword");
						keywordElement.setAttribute("name", keywordString);
						keywordElement.setAttribute("conditions", conditions);
						int numParams = statement.getNumberOfParameters();
						for (j = 0; j < numParams; j++) {
							String param = params.get(j);
							PropertyElementNode paramElement = formInfo.createElement("keyword");
							paramElement.setAttribute("id", "" + (j + 1));
							paramElement.setAttribute("value", param);
							keywordElement.appendChild(paramElement);
						}
						keywordsElement.appendChild(keywordElement);
					}
					if (len > 0) {
						fieldElement.appendChild(keywordsElement);
					}
				}
				fieldsElement.appendChild(fieldElement);
			}
			formInfo.appendChild(fieldsElement);
		}
		return formInfo;
	}

	@Override
	public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, int id) {
		// A form the set already holds is returned as is; otherwise the record at that zero-based
		// index is converted.
		FormInfo formInfo = formSetInfo.getFormInfo(id);
		if (formInfo != null) {
			return formInfo;
		}
		DDSRecord record = getDDSRecord(id);
		if (record == null) {
			return null;
		}
		return createForm(formSetBundleInfo, formSetInfo, record);
	}

	@Override
	public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, String formName) {
		FormInfo formInfo;
		if (formName == null) {
			return null;
		}
		formInfo = formSetInfo.getFormInfo(formName);
		if (formInfo != null) {
			return formInfo;
		}
		// The form name must follow getDDSRecord's name-plus-index form to find a record.
		DDSRecord record = getDDSRecord(formName);
		if (record == null) {
			return null;
		}
		return createForm(formSetBundleInfo, formSetInfo, record);
	}

	@Override
	public PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer partitionSetInfoProducer) {
		// No partition sets come from a DDS source; callers always get null.
		return null;
	}

	@Override
	public void close() {
		// DDSFile has nothing to close.
	}

	public DDSStatement[] getFileLevelStatements() {
		return fileLevelStatements;
	}
}
