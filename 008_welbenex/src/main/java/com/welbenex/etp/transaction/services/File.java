/*
 * Answers an INQUIRE FILE request by turning the FILE or DATASET tag value into a file name and
 * reporting attributes of that file. The name is first mapped through "file.<name>" parameters,
 * then a leading prefix up to ':' and a trailing ';' suffix are removed. The result is probed as a
 * class-loader resource, then a system resource, then a path on disk, and the stream is opened
 * only to learn whether the file exists. Each requested tag then receives either a fixed code or
 * one of two codes chosen by that existence. When the file is missing, some values come from
 * "<name>-keylen", "-keyoff", "-recfm", "-lrecl" and "-relate" parameters instead. The set,
 * discard and transaction lifecycle calls do nothing, and no state is kept between calls.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <h2>Purpose:</h2>
 * Transaction FILE service
 * <ul>
 * <li>Inquire on file attributes</li>
 * <li>Set file properties (no-op)</li>
 * <li>Discard file (no-op)</li>
 * </ul>
 */
public class File extends DefaultTransactionService implements com.welbenex.etp.transaction.api.File {
    /**
     * Maps a file name to its configured name.<br>
     * The trimmed name is looked up as parameter "file.&lt;name&gt;", then as "file.&lt;lowercase name&gt;".<br>
     * If neither parameter is set, the trimmed name is returned. If the name is null, null is returned.
     *
     * @param transactionEnvironment
     * @param fileName
     *
     * @return
     */
    private String getFilename(TransactionEnvironment transactionEnvironment, String fileName) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("Hello. filename=" + fileName + ". ");
        }

        // ret1 holds the trimmed name so that it can be returned when no mapping parameter exists;
        // ret2 holds the mapped value when one is found.
        final String ret1;
        String ret2;
        if (fileName == null) {
            ret1 = null;
        } else {
            ret1 = fileName.trim();
            // Example: " Cust " trims to "Cust", so "file.Cust" is tried first and "file.cust"
            // second, and the first non-null value wins. Only the lookup key is lowercased; a name
            // with no mapping is returned trimmed but with its case kept.
            ret2 = transactionEnvironment.getParameter("file." + ret1);
            if (ret2 == null) {
                ret2 = transactionEnvironment.getParameter("file." + ret1.toLowerCase());
            }
            if (ret2 != null) {
                return ret2;
            }
        }
        return ret1;
    }

    /**
     * Writes results into the caller's datatypes array in place, at the positions the tags report,
     * and returns nothing. Tags that are not requested are never touched, so their datatypes keep
     * whatever values they held before the call.
     */
    @Override
    public void inquireFile(final TransactionEnvironment transactionEnvironment, final TransactionTags tags, final Object datatypes[]) {
        // FILE takes precedence over DATASET. If neither tag is present, the method writes nothing
        // at all.
        int datasetIndex = tags.indexOf("FILE");
        if (datasetIndex < 0) {
            datasetIndex = tags.indexOf("DATASET");
        }
        if (datasetIndex >= 0) {
            final String originalDatasetName = ParameterParser.toString(datatypes[datasetIndex]);
            // The name supplied by the caller is kept apart from the mapped filename, because
            // BASEDSNAME, BASENAME and DSNAME echo this name back when the file exists. They
            // report the mapped name only when it does not.
            String datasetName = originalDatasetName;
            String filename = getFilename(transactionEnvironment, datasetName);
            // A null name, or a mapping parameter whose value is empty, skips the probe and every
            // tag, leaving all datatypes unchanged.
            if (filename != null && !filename.isEmpty()) {
                // Strip any prefix up to the first ':' and anything from the last ';'.
                int index = filename.indexOf(':');
                // Only the first ':' counts, so "a:b:c" becomes "b:c". Example:
                // "x:data/cust.txt;1" becomes "data/cust.txt;1" and then, cut at the last ';',
                // "data/cust.txt".
                if (index >= 0) filename = filename.substring(index + 1);
                index = filename.lastIndexOf(';');
                if (index >= 0) filename = filename.substring(0, index);
                InputStream is = null;
                ClassLoader cl;
                // Existence is probed through the class loader first. The system class loader and
                // then the file system are tried if the previous lookup returns null or throws a
                // RuntimeException. A missing file leaves is null.
                try {
                    // The stream's content is never read. Whether it ends up null is the only
                    // thing the tag blocks below look at.
                    cl = this.getClass().getClassLoader();
                    is = cl.getResourceAsStream(filename);
                    if (is == null) is = ClassLoader.getSystemResourceAsStream(filename);
                    // A FileInputStream path is resolved against the process working directory,
                    // unlike the resource lookups, which search the class path.
                    if (is == null) is = new FileInputStream(filename);
                } catch (FileNotFoundException fnfe) {
                } catch (RuntimeException t) {
                    try {
                        is = ClassLoader.getSystemResourceAsStream(filename);
                    } catch (RuntimeException t2) {
                        try {
                            is = new FileInputStream(filename);
                        } catch (FileNotFoundException fnfe) {
                        }
                    }
                }
                // Each tag block stands on its own and reuses index for that tag's position. Where
                // a tag has two codes, the first is written when the probe found the file and the
                // second when it did not.
                if ((index = tags.indexOf("ACCESSMETHOD")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(6);
                    } else {
                        ((IDatatype) datatypes[index]).fromInt(1);
                    }
                }
                if ((index = tags.indexOf("ADD")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(41);
                    } else {
                        ((IDatatype) datatypes[index]).fromInt(42);
                    }
                }
                // For a missing file, the "-relate" parameter is keyed by the stripped filename,
                // not the caller's name. Example: "x:cust;1" is looked up as "cust-relate".
                if ((index = tags.indexOf("BASEDSNAME")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromText(datasetName);
                    } else {
                        String relatedDatasets = transactionEnvironment.getParameter(filename + "-relate");
                        if (relatedDatasets != null) {
                            ((IDatatype) datatypes[index]).fromText(relatedDatasets);
                        } else {
                            ((IDatatype) datatypes[index]).fromText(filename);
                        }
                    }
                }
                // BASENAME, DISPOSITION and EMPTYSTATUS are written only when the file exists, and
                // are otherwise left as they were.
                if ((index = tags.indexOf("BASENAME")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromText(datasetName);
                    }
                }
                if ((index = tags.indexOf("BLOCKFORMAT")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(16);
                    } else {
                        ((IDatatype) datatypes[index]).fromInt(17);
                    }
                }
                // Tags with no existence check, such as this one and the later fixed-value blocks,
                // get the same constant whether or not the file was found.
                if ((index = tags.indexOf("BLOCKKEYLEN")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(0);
                }
                if ((index = tags.indexOf("BLOCKSIZE")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(0);
                }
                if ((index = tags.indexOf("BROWSE")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(39);
                    } else {
                        ((IDatatype) datatypes[index]).fromInt(40);
                    }
                }
                if ((index = tags.indexOf("DELETE")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(43);
                    } else {
                        ((IDatatype) datatypes[index]).fromInt(44);
                    }
                }
                if ((index = tags.indexOf("DISPOSITION")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(27);
                    }
                }
                if ((index = tags.indexOf("DSNAME")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromText(datasetName);
                    } else {
                        ((IDatatype) datatypes[index]).fromText(filename);
                    }
                }
                if ((index = tags.indexOf("EMPTYSTATUS")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(32);
                    }
                }
                if ((index = tags.indexOf("ENABLEDSTATUS")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(23);
                    } else {
                        ((IDatatype) datatypes[index]).fromInt(24);
                    }
                }
                if ((index = tags.indexOf("EXCLUSIVE")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(1);
                }
                if ((index = tags.indexOf("FWDRECSTATUS")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(361);
                }
                if ((index = tags.indexOf("JOURNALNUM")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(0);
                }
                // For an existing file, a constant is reported whatever the file holds. For a
                // missing file, the "-keylen" parameter must be a decimal integer, because
                // Integer.valueOf throws NumberFormatException otherwise and that exception leaves
                // inquireFile, skipping every later tag.
                if ((index = tags.indexOf("KEYLENGTH")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(1);
                    } else {
                        final String sKLen = transactionEnvironment.getParameter(filename + "-keylen");
                        if (sKLen != null) {
                            ((IDatatype) datatypes[index]).fromInt(Integer.valueOf(sKLen));
                        } else {
                            ((IDatatype) datatypes[index]).fromInt(0);
                        }
                    }
                }
                // The key position follows the same rule as the key length: a constant when the
                // file is found, otherwise the "-keyoff" parameter, or 0 when that parameter is
                // unset.
                if ((index = tags.indexOf("KEYPOSITION")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(2);
                    } else {
                        final String sKOff = transactionEnvironment.getParameter(filename + "-keyoff");
                        if (sKOff != null) {
                            ((IDatatype) datatypes[index]).fromInt(Integer.valueOf(sKOff));
                        } else {
                            ((IDatatype) datatypes[index]).fromInt(0);
                        }
                    }
                }
                if ((index = tags.indexOf("LSRPOOLID")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(0);
                }
                if ((index = tags.indexOf("MAXNUMRECS")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(0);
                }
                if ((index = tags.indexOf("OBJECT")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(10); // TODO handle binary objects
                }
                if ((index = tags.indexOf("OPENSTATUS")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(18);
                    } else {
                        ((IDatatype) datatypes[index]).fromInt(19);
                    }
                }
                if ((index = tags.indexOf("READ")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(35);
                    } else {
                        ((IDatatype) datatypes[index]).fromInt(36);
                    }
                }
                if ((index = tags.indexOf("RECORDFORMAT")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(13);
                    } else {
                        // The comparison ignores case. "V" or "v" gives the same code as an unset
                        // parameter and as an existing file, "F" gives a different code, and any
                        // other text, such as "FB", gives a third code.
                        final String sRecfm = transactionEnvironment.getParameter(filename + "-recfm");
                        if (sRecfm != null) {
                            if (sRecfm.equalsIgnoreCase("V")) {
                                ((IDatatype) datatypes[index]).fromInt(13);
                            } else if (sRecfm.equalsIgnoreCase("F")) {
                                ((IDatatype) datatypes[index]).fromInt(12);
                            } else {
                                ((IDatatype) datatypes[index]).fromInt(14); // TODO symbolic of other formats
                            }
                        } else {
                            ((IDatatype) datatypes[index]).fromInt(13);
                        }
                    }
                }
                // An existing file always reports 2000, whatever its real record length. A missing
                // file uses the "-lrecl" parameter, which must parse as an integer, or 0 when that
                // parameter is unset.
                if ((index = tags.indexOf("RECORDSIZE")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(2000);
                    } else {
                        final String sLrecl = transactionEnvironment.getParameter(filename + "-lrecl");
                        if (sLrecl != null) {
                            ((IDatatype) datatypes[index]).fromInt(Integer.valueOf(sLrecl));
                        } else {
                            ((IDatatype) datatypes[index]).fromInt(0);
                        }
                    }
                }
                if ((index = tags.indexOf("RECOVSTATUS")) >= 0) {
                    if (is != null) {
                        ((IDatatype) datatypes[index]).fromInt(29);
                    } else {
                        ((IDatatype) datatypes[index]).fromInt(30);
                    }
                }
                if ((index = tags.indexOf("RELTYPE")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(1);
                }
                if ((index = tags.indexOf("REMOTENAME")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(0);
                }
                if ((index = tags.indexOf("REMOTESYSTEM")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(0);
                }
                if ((index = tags.indexOf("STRINGS")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(1);
                }
                if ((index = tags.indexOf("TABLE")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(100);
                }
                if ((index = tags.indexOf("TYPE")) >= 0) {
                    ((IDatatype) datatypes[index]).fromInt(8);
                }
                // Existence alone chooses the UPDATE code; no parameter is consulted for it.
                if ((index = tags.indexOf("UPDATE")) >= 0) {
                    if (is != null) { // TODO Determine if read-write based on config
                        ((IDatatype) datatypes[index]).fromInt(37);
                    } else {
                        ((IDatatype) datatypes[index]).fromInt(38);
                    }
                }
                // The probe stream is closed once every tag is filled. A failure on close is
                // ignored because the stream was only ever used to test existence.
                try {
                    if (is != null) is.close();
                } catch (IOException e) {
                    // intentional
                }
            }
        }
    }

    /**
     * Accepts the same arguments as inquireFile but changes no property and writes nothing back to
     * the datatypes.
     */
    @Override
    public void setFile(final TransactionEnvironment transactionEnvironment, final TransactionTags tags, final Object datatypes[]) {
    }

    @Override
    public void discardFile(final TransactionEnvironment transactionEnvironment, final TransactionTags tags, final Object datatypes[]) {
// Don't do this for now
    }

    /**
     * prepare, abort, commit, rollback, end and abend are all empty because a call leaves nothing
     * behind to prepare, commit or undo.
     */
    @Override
    public void prepare() throws TransactionException {
    }

    @Override
    public void abort() throws TransactionException {
    }

    @Override
    public void commit() throws TransactionException {
    }

    @Override
    public void rollback() throws TransactionException {
    }

    @Override
    public void end() {
    }

    @Override
    public void abend() {
    }

    /**
     * Calls the superclass dump first and then adds a single fixed line, keyed by this class name,
     * stating that the service has no state.
     */
    @Override
    public void dump(final TransactionEnvironment transactionEnvironment, final TransactionTags tags, final Object datatypes[]) {
        super.dump(transactionEnvironment, tags, datatypes);
        transactionEnvironment.dump(this.getClass().getName(), "INQUIRE FILE - no state'");
    }
}
