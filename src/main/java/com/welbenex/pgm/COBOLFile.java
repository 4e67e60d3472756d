package com.welbenex.pgm;

import com.welbenex.jcl.DCB;

import java.io.IOException;

/**
 * Record access to a catalogued dataset for the utilities and the file services, opened with a
 * Mode and read or written record by record. Sequential datasets (line, fixed or variable records,
 * as the catalog entry says) are read and written here; VSAM clusters (indexed, relative) go
 * through the runtime's file support (com.welbenex.ecs.isamsql.COBOLFile).
 */
public class COBOLFile {

	/** How the file is opened: input, output, extend, update, output replacing the file, ... */
	public enum Mode {
		READ, WRITE, EXTEND, READWRITE, REMOVEWRITE, QUERY, FOR_REMOVAL
	}

	private final DCB dcb;
	private IDCAMS.RecordReader reader;
	private IDCAMS.RecordWriter writer;
	private com.welbenex.ecs.isamsql.COBOLFile runtimeFile;
	/** The relative record number of the last record written to a relative cluster. */
	private long rrn;

	public COBOLFile(DCB dcb) throws NoClassDefFoundError {
		this.dcb = dcb;
	}

	/** The catalog entry the file was opened with. */
	public DCB getDCB() {
		return dcb;
	}

	public boolean open(Mode mode) {
		return open(mode, null);
	}

	/**
	 * @param accessRandom true random, false sequential, null as the program reads (VSAM only)
	 * @return false when the file is open already or cannot be opened
	 */
	public boolean open(Mode mode, Boolean accessRandom) {
		if (reader != null || writer != null || runtimeFile != null || dcb == null) return false;
		IDCAMS.Dataset d = IDCAMS.Dataset.of(dcb, dcb.getDatasetNamePath());
		try {
			if (d.isIndexed()) {
				com.welbenex.ecs.isamsql.COBOLFile file = new com.welbenex.ecs.isamsql.COBOLFile(runtimeDCB(dcb));
				if (!file.open(com.welbenex.ecs.isamsql.COBOLFile.Mode.valueOf(mode.name()), accessRandom)) return false;
				runtimeFile = file;
				rrn = 0;
			} else if (mode == Mode.READ || mode == Mode.QUERY) {
				reader = d.reader();
			} else {
				writer = d.writer(mode);
			}
			return true;
		} catch (IOException | RuntimeException | LinkageError e) {
			Utils.log(false, "HCI001E", "Cannot open " + dcb.getDatasetName() + ": " + e);
			return false;
		}
	}

	/** The next record, null at the end (or when the file is not open for reading). */
	public byte[] read() {
		try {
			if (runtimeFile != null) return runtimeFile.read();
			return reader == null ? null : reader.read();
		} catch (IOException e) {
			Utils.log(false, "HCI001E", "Cannot read " + dcb.getDatasetName() + ": " + e.getMessage());
			return null;
		}
	}

	public boolean write(byte[] record) {
		try {
			if (runtimeFile != null && dcb.isOrientation(DCB.Orientation.NUMBERED)) return runtimeFile.write(record, ++rrn);
			if (runtimeFile != null) return runtimeFile.write(record);
			if (writer == null) return false;
			writer.write(record);
			return true;
		} catch (IOException e) {
			Utils.log(false, "HCI001E", "Cannot write " + dcb.getDatasetName() + ": " + e.getMessage());
			return false;
		}
	}

	public void close() {
		try {
			if (runtimeFile != null) runtimeFile.close();
			if (reader != null) reader.close();
			if (writer != null) writer.close();
		} catch (IOException e) {
			Utils.log(false, "HCI001E", "Cannot close " + dcb.getDatasetName() + ": " + e.getMessage());
		}
		runtimeFile = null;
		reader = null;
		writer = null;
	}

	/** The runtime's entry with the attributes of the catalog entry. */
	private static com.welbenex.ecs.isamsql.DCB runtimeDCB(DCB dcb) {
		com.welbenex.ecs.isamsql.DCB r = new com.welbenex.ecs.isamsql.DCB(dcb.getDatasetName(), dcb.getDatasetNamePath());
		if (dcb.getOrganization() != null) r.setOrganization(com.welbenex.ecs.isamsql.DCB.Organization.valueOf(dcb.getOrganization().name()));
		if (dcb.getOrientation() != null) r.setOrientation(com.welbenex.ecs.isamsql.DCB.Orientation.valueOf(dcb.getOrientation().name()));
		if (dcb.getRecordFormat() != null) r.setRecordFormat(com.welbenex.ecs.isamsql.DCB.RecordFormat.valueOf(dcb.getRecordFormat().name()));
		if (dcb.getProtocols() != null) {
			for (DCB.Protocol p : dcb.getProtocols()) r.addProtocol(com.welbenex.ecs.isamsql.DCB.Protocol.valueOf(p.name()));
		}
		if (dcb.getRecordMinimum() != null) r.setRecordMinimum(dcb.getRecordMinimum());
		if (dcb.getRecordAverage() != null) r.setRecordAverage(dcb.getRecordAverage());
		if (dcb.getLrecl() != null) {
			r.setRecordMaximum(dcb.getLrecl());
			r.setLrecl(dcb.getLrecl());
		}
		if (dcb.getBlksize() != null) r.setBlksize(dcb.getBlksize());
		if (dcb.getLimit() != null) r.setLimit(dcb.getLimit());
		if (dcb.getKeyOffset() != null) r.setKeyOffset(dcb.getKeyOffset());
		if (dcb.getKeyLength() != null) r.setKeyLength(dcb.getKeyLength());
		if (dcb.getAltKeyOffsets() != null) r.setAltKeyOffsets(dcb.getAltKeyOffsets());
		if (dcb.getAltKeyLengths() != null) r.setAltKeyLengths(dcb.getAltKeyLengths());
		if (dcb.getAltKeyDuplicates() != null) r.setAltKeyDuplicates(dcb.getAltKeyDuplicates());
		if (dcb.getAltKeyGroups() != null) r.setAltKeyGroups(dcb.getAltKeyGroups());
		if (dcb.getReuse() != null) r.setReuse(dcb.getReuse());
		if (dcb.getRelate() != null) r.setRelate(dcb.getRelate());
		if (dcb.getAssociates() != null) r.setAssociates(dcb.getAssociates());
		if (dcb.getCharset() != null) r.setCharset(dcb.getCharset());
		return r;
	}
}
