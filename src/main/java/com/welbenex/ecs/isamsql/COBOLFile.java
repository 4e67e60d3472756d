/*
 * Gives callers a byte-array interface to one record file that may be indexed, relative or
 * sequential. A DCB describes the file and its settings are defaulted and normalised by init. At
 * open time an idxFile, relFile or seqFile is created to match the orientation and does the I/O.
 * init lays out a private Memory in this order: a 2-byte file status at offset 0, a 4-byte record
 * length at offset 2 for variable formats, an 8-byte relative key for NUMBERED files, and then the
 * record, with key parts declared inside the record area. Every operation copies caller bytes into
 * the shared record and key variables and calls the backing file, treating a true return as
 * failure. Operations also check the isOpen, isDamaged, mode, hasRead and hasStarted flags, so a
 * file must be opened before it is read, started, written, rewritten or deleted.
 */
package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.RecordFile;
import com.welbenex.ecs.exec.Utilities;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.VariableList;
import com.welbenex.ecs.exec.idxFile;
import com.welbenex.ecs.exec.relFile;
import com.welbenex.ecs.exec.seqFile;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Until an init call completes, isDamaged is true and every open, read, write and close refuses to
 * act, so a half-built instance can never reach the backing file.
 */
public class COBOLFile
{
    /**
     * open(Mode, Boolean) turns each mode into the integer flag word passed to the backing file's
     * open, and read, write, rewrite and delete check the stored mode to refuse operations that do
     * not fit it.
     */
    public static enum Mode
    {
        READ, WRITE, EXTEND, READWRITE, REMOVEWRITE, QUERY, FOR_REMOVAL
    };

    private Mode mode;
    /**
     * Access style set by open: 4 when the caller passes null, 2 for random and 1 for sequential;
     * the sequential read methods return null when it is 2.
     */
    private int access;
    /**
     * Set only from the backing file's open result and cleared by close or by isOpen() when the
     * SQL connection is found closed.
     */
    private boolean isOpen;
    private boolean isDamaged;
    /**
     * Cleared by close and by orderbykey when it switches to an alternate key, so delete and
     * non-indexed rewrite then need a fresh read.
     */
    private boolean hasRead; //after a successful READ, it is possible to do a DELETE/REWRITE
    private boolean hasStarted; //after a START, it is possible to do a READ NEXT sequentially
    /**
     * The data set that is actually opened; when setDCB resolves a related base data set, this
     * holds the base and indexDCB holds the DCB that was passed in.
     */
    private DCB baseDCB;
    /**
     * Non-null only when setDCB found an existing related base data set; getDCB and toString
     * prefer it over baseDCB.
     */
    private DCB indexDCB;

    private Context _context;
    private Memory _memory;
    /**
     * The record area, declared at memory offset 6, or 14 for NUMBERED files; every read copies
     * out of it and every write moves into it.
     */
    private Variable _record;
    /**
     * For INDEXED files the primary key, as one Variable or as a VariableList of parts; for
     * NUMBERED files the 8-byte relative key; null for sequential files.
     */
    private Variable _primkey;
    /**
     * The key used for keyed reads, starts and deleteByKey; orderbykey sets it to the primary key
     * or to a matching alternate key.
     */
    private Variable _key;
    /**
     * Alternate keys in declaration order, each a plain Variable or a VariableList; the scale of
     * each entry carries the duplicates flag (1 allowed, 0 unique).
     */
    private LinkedList<Variable> _altkeys;
    /**
     * The 4-byte record length at memory offset 2, present only for variable formats; reads use it
     * as the returned length and writes set it from the record length.
     */
    private com.welbenex.ecs.exec.Binary _occurs;
    /**
     * The 2-byte file status at memory offset 0, handed to the backing file at declare time so it
     * can report results there.
     */
    private com.welbenex.ecs.exec.Variable _status;
    /**
     * Only one of these three is created by open, chosen by orientation; the others stay null
     * unless a copy cloned them.
     */
    private idxFile _ifile;
    private relFile _rfile;
    private seqFile _sfile;

    //key fields already declared, by "offset:length"
    private HashMap<String, Variable> _fields = new HashMap<String, Variable>();
    /**
     * Last key part declared; each new part is declared with the previous one as its sibling,
     * chaining all parts created by init, addkey and addSplitkey.
     */
    private Variable sibling = null;

    /**
     * Makes an independent copy that has its own Memory of the same size as the source's. It
     * re-declares the record, key parts, status and record length at the source's addresses,
     * rebuilds the key lists, clones any backing file objects and relinks VDB-backed clones to the
     * new variables. Scalar state, including the SQL connection, is copied directly.
     */
    public COBOLFile(COBOLFile cpy)
    {
        mode = cpy.mode;
        access = cpy.access;
        isOpen = cpy.isOpen;
        isDamaged = cpy.isDamaged;
        hasRead = cpy.hasRead;
        hasStarted = cpy.hasStarted;
        sqlConnection = cpy.sqlConnection;
        readMode = cpy.readMode;
        execCICSReadUpdate = cpy.execCICSReadUpdate;

        if (cpy.baseDCB != null)
        {
            baseDCB = DCBFactory.getInstance(cpy.baseDCB);
        }
        if (cpy.indexDCB != null)
        {
            indexDCB = DCBFactory.getInstance(cpy.indexDCB);
        }
        if (cpy._context != null)
        {
            _context = new Context(cpy._context);
        }
        if (cpy._memory != null)
        {
            // A new Memory is sized from the source's top of memory, so every address re-declared
            // below lands at the same offset it had in the source.
            _memory = new Memory(cpy._memory.getTopOfMemory(), new String[0]);
        }
        if (cpy._record != null)
        {
            _record = new Variable();
            _record.declare(_memory, cpy._record.getAddress(), cpy._record.getSize(),
                "The Record", null, null, null, null, null,
                0);
        }
        // This local chains the parts declared here; the sibling field keeps its initial null.
        Variable sibling = null;
        _fields.clear();
        if (cpy._primkey != null)
        {
            // For a composite primary key, each part is re-declared at its original address and
            // size and registered in _fields, so an alternate key that shares a part reuses the
            // same Variable.
            if (cpy._primkey instanceof VariableList)
            {
                Variable cpyVarsList[] = ((VariableList)cpy._primkey).getList();
                Variable varsList[] = new Variable[cpyVarsList.length];
                for (int i = 0; i < cpyVarsList.length; i++)
                {
                    varsList[i] = new Variable();
                    varsList[i].declare(_memory, cpyVarsList[i].getAddress(), cpyVarsList[i].getSize(),
                        "idx" + cpyVarsList[i].getRecordPosition() + "_" + cpyVarsList[i].getSize(),
                        null, null, _record, null, sibling,
                        0);
                    // In this constructor the map key uses the declared address, not the
                    // record-relative offset used by init and addkey.
                    _fields.put(varsList[i].getAddress() + ":" + varsList[i].getSize(), varsList[i]);
                    sibling = varsList[i];
                }
                _primkey = new VariableList(varsList);
            }
            else
            {
                _primkey = new Variable();
                _primkey.declare(_memory, cpy._primkey.getAddress(), cpy._primkey.getSize(),
                    "idx" + cpy._primkey.getRecordPosition() + "_" + cpy._primkey.getSize(), null, null,
                    _record, null, null,
                    0);
                sibling = _primkey;
            }
            // Identity comparison: _key is carried over only when the source's current key object
            // was its primary key; otherwise the alternate-key loop below may set it.
            if (cpy._key == cpy._primkey)
            {
                _key = _primkey;
            }
        }

        if (cpy._altkeys != null)
        {
            _altkeys = new LinkedList<Variable>();
            for (Variable cpyAltKey : cpy._altkeys)
            {
                Variable newAltKey;
                if (cpyAltKey instanceof VariableList)
                {
                    Variable cpyVarsList[] = ((VariableList)cpyAltKey).getList();
                    Variable varsList[] = new Variable[cpyVarsList.length];
                    for (int i = 0; i < cpyVarsList.length; i++)
                    {
                        // A part already declared for the primary key or for an earlier alternate
                        // key is reused, so shared byte ranges map to one Variable.
                        varsList[i] = _fields.get(cpyVarsList[i].getAddress() + ":" + cpyVarsList[i].getSize());
                        if (varsList[i] == null)
                        {
                            varsList[i] = new Variable();
                            varsList[i].declare(_memory, cpyVarsList[i].getAddress(), cpyVarsList[i].getSize(),
                                "idx" + cpyVarsList[i].getRecordPosition() + "_" + cpyVarsList[i].getSize(),
                                null, null, _record, null, sibling,
                                0);
                            _fields.put(varsList[i].getAddress() + ":" + varsList[i].getSize(), varsList[i]);
                            sibling = varsList[i];
                        }
                    }
                    newAltKey = new VariableList(varsList);
                    // Keeps the duplicates flag that the source stored in the list's scale.
                    newAltKey.setScale(cpyAltKey.getScale());
                }
                else
                {
                    // A single-part alternate key that covers the same bytes as an existing part
                    // becomes that very Variable, so two keys can share one object.
                    newAltKey = _fields.get(cpyAltKey.getAddress() + ":" + cpyAltKey.getSize());
                    if (newAltKey == null)
                    {
                        newAltKey = new Variable();
                        newAltKey.declare(_memory, cpyAltKey.getAddress(), cpyAltKey.getSize(),
                            "idx" + cpyAltKey.getRecordPosition() + "_" + cpyAltKey.getSize(), null, null,
                            _record, null, sibling,
                            0);
                        // The duplicates flag is copied only when the Variable is new; a reused
                        // part keeps the scale it already has.
                        newAltKey.setScale(cpyAltKey.getScale());
                        _fields.put(newAltKey.getAddress() + ":" + newAltKey.getSize(), newAltKey);
                        sibling = newAltKey;
                    }
                }
                // Appending in source order keeps index i here aligned with index i in
                // cpy._altkeys, which the swap loop below relies on.
                _altkeys.add(newAltKey);
                // Identity test again: the copy's current key becomes whichever rebuilt key stands
                // in the same place as the source's current key.
                if (cpy._key == cpyAltKey)
                {
                    _key = newAltKey;
                }
            }
        }

        if (cpy._occurs != null)
        {
            _occurs = new Binary();
            _occurs.declare(_memory, cpy._occurs.getAddress(), cpy._occurs.getSize(),
                cpy._occurs.getName(), null, null, null, null, null,
                0);
        }
        if (cpy._status != null)
        {
            _status = new Variable();
            _status.declare(_memory, cpy._status.getAddress(), cpy._status.getSize(),
                cpy._status.getName(), null, null, null, null, null,
                0);
        }
        
        if (cpy._ifile != null)
        {
            // The backing indexed file is cloned rather than re-declared; for the VDB variant, the
            // swap calls then pair each of the source's variables with its re-declared
            // counterpart.
            _ifile = cpy._ifile.clone();
            if (_ifile instanceof VDBIndexedFile)
            {
                ((VDBIndexedFile)_ifile).swap(cpy._status, _status);
                ((VDBIndexedFile)_ifile).swap(cpy._primkey, _primkey);
                ((VDBIndexedFile)_ifile).swap(cpy._occurs, _occurs);
                if (cpy._altkeys != null)
                {
                    // Alternate keys are paired by list position, which matches because _altkeys
                    // was filled in the same order as the source list.
                    for (int i = 0; i < cpy._altkeys.size(); i++)
                    {
                        ((VDBIndexedFile)_ifile).swap(cpy._altkeys.get(i), _altkeys.get(i));                                
                    }
                }
            }
        }
        if (cpy._rfile != null)
        {
            // The relative variant pairs only status, relative key and record length, since
            // relative files have no alternate keys here.
            _rfile = cpy._rfile.clone();
            if (_rfile instanceof VDBRelativeFile)
            {
                ((VDBRelativeFile)_rfile).swap(cpy._status, _status);
                ((VDBRelativeFile)_rfile).swap(cpy._primkey, _primkey);
                ((VDBRelativeFile)_rfile).swap(cpy._occurs, _occurs);
            }                
        }
        if (cpy._sfile != null)
        {
            // The sequential variant has no key, so only status and record length are paired.
            _sfile = cpy._sfile.clone();
            if (_sfile instanceof VDBSequentialFile)
            {
                ((VDBSequentialFile)_sfile).swap(cpy._status, _status);
                ((VDBSequentialFile)_sfile).swap(cpy._occurs, _occurs);
            }
        }
    }    
    
    /**
     * Full constructor: isDamaged is set first so the object stays unusable unless init runs to
     * the end and clears it.
     */
    public COBOLFile(DCB.Orientation hasOrient, DCB.RecordFormat recfm, String proto, String theDSNPath,
        int recordMin, int recordMax, Integer[] keyOff, Integer[] keyLen) throws NoClassDefFoundError
    {
        isDamaged = true;
        init(hasOrient, recfm, proto, theDSNPath, recordMin, recordMax, keyOff, keyLen, null, null, null, null);
    }

    /**
     * Fixed-format shortcut: minimum and maximum record length are both recordMax and the record
     * format is F.
     */
    public COBOLFile(DCB.Orientation hasOrient, String proto, String theDSNPath, int recordMax,
        Integer[] keyOff, Integer[] keyLen) throws NoClassDefFoundError
    {
        isDamaged = true;
        init(hasOrient, DCB.RecordFormat.F, proto, theDSNPath, recordMax, recordMax, keyOff, keyLen, null, null, null, null);
    }

    /**
     * For F, FB, FBS and FBA the minimum is forced to the maximum, so min 1 and max 80 becomes
     * 80..80. The default key at offset 0 with length 64 is stored only if the resulting
     * orientation is INDEXED.
     */
    public COBOLFile(DCB.Orientation hasOrient, DCB.RecordFormat recfm, String proto, String theDSNPath,
        int recordMin, int recordMax) throws NoClassDefFoundError
    {
        isDamaged = true;
        if (recfm == DCB.RecordFormat.F || recfm == DCB.RecordFormat.FB
            || recfm == DCB.RecordFormat.FBS || recfm == DCB.RecordFormat.FBA)
        {
            recordMin = recordMax;
        }
        init(hasOrient, recfm, proto, theDSNPath, recordMin, recordMax,
            new Integer[]{0}, new Integer[]{64}, null, null, null, null);
    }

    /**
     * Variable records from 1 byte up to recordMax, with the same default key, which is used only
     * for INDEXED orientation.
     */
    public COBOLFile(DCB.Orientation hasOrient, String proto, String theDSNPath, int recordMax) throws NoClassDefFoundError
    {
        isDamaged = true;
        init(hasOrient, DCB.RecordFormat.V, proto, theDSNPath, 1, recordMax,
            new Integer[]{0}, new Integer[]{64}, null, null, null, null);
    }

    /**
     * Line-sequential variable records from 1 byte to recordMax, with no protocol given.
     */
    public COBOLFile(String theDSNPath, int recordMax) throws NoClassDefFoundError
    {
        isDamaged = true;
        init(DCB.Orientation.LINESEQUENTIAL, DCB.RecordFormat.V, null, theDSNPath, 1, recordMax,
            new Integer[]{0}, new Integer[]{64}, null, null, null, null);
    }

    /**
     * Builds the file from an existing descriptor; the descriptor's own key offsets also pick the
     * current key through setDCB.
     */
    public COBOLFile(DCB dcb) throws NoClassDefFoundError
    {
        setDCB(dcb);
    }

    /**
     * Same path as the DCB constructor, for a database-backed descriptor.
     */
    public COBOLFile(DCBDB dcb) throws NoClassDefFoundError
    {
        setDCB(dcb);
    }
    
    /**
     * Only sequential files take print control; for indexed or relative files, and before open,
     * the call does nothing.
     */
    public void applyPrintControl()
    {
        if (_sfile != null)
        {
            _sfile.applyPrintControl();
        }
    }
    
    /**
     * Points the file at a descriptor and rebuilds the memory layout. If the DCB names a related
     * data set (getRelate) and that data set exists, the related one becomes the base and is
     * loaded, and the given DCB becomes the index DCB. Otherwise the given DCB is the base.
     * Example: name CUST.AIX relating to CUST with path /d/CUST.AIX gives base path /d/CUST.
     */
    public void setDCB(DCB dcb)
    {
        isDamaged = true;
        if (dcb == null)
        {
            // A null descriptor, or one with no data set name, leaves the file damaged, so later
            // operations refuse to act.
            return;
        }
        if (dcb.getDatasetName() == null)
        {
            return;
        }
        if (dcb.getRelate() != null)
        {
            String baseDatasetName = dcb.getRelate();
            // String.replace swaps every occurrence of the data set name in the path, not only the
            // last path segment.
            String baseDatasetNamePath = dcb.getDatasetNamePath().replace(dcb.getDatasetName(), dcb.getRelate());
            if (DCB.exists(baseDatasetName, baseDatasetNamePath))
            {
                baseDCB = DCBFactory.getInstance(baseDatasetName, baseDatasetNamePath);
                // Under CICS a descriptor that is not database-backed is loaded from system
                // properties keyed by the base data set name; all other cases load it from the
                // DCB's own source.
                if (Utilities.isCurrentEnviromentCICS())
                {
                    if (baseDCB instanceof DCBDB)
                    {
                        baseDCB.loadDCB(false);
                    }
                    else
                    {
                        baseDCB.loadDCBFromSystemProp(baseDatasetName);
                    }
                }
                else
                {
                    baseDCB.loadDCB(false);                    
                }
                // The index DCB's associates are copied onto the base, because open and deleteFile
                // read associates from baseDCB.
                baseDCB.setAssociates(dcb.getAssociates());
                indexDCB = dcb;
            }
            else
            {
                baseDCB = dcb;
            }
        }
        else
        {
            baseDCB = dcb;
            indexDCB = null;
        }
        // init builds the variables from baseDCB; orderbykey then picks as current key the
        // alternate key whose parts match the given DCB's key offsets and lengths, and falls back
        // to the primary key.
        init();
        orderbykey(dcb.getKeyOffset(), dcb.getKeyLength());
    }

    @Override
    public String toString()
    {
        // Describes the index DCB (when present) and then the base DCB, followed by the open flag
        // and mode. Only the first key offset and length of each DCB are shown.
        String info = "COBOLFile ";
        if (indexDCB != null)
        {
            info += "INDEX DATASET='" + indexDCB.getDatasetName() +
                "'; PROTOCOL=" + indexDCB.toString(indexDCB.getProtocols()) +
                "; DSORG=" + indexDCB.toString(indexDCB.getOrganization()) +
                "; ORG=" + indexDCB.toString(indexDCB.getOrientation()) + ";\n\t\tRECFM=" +
                indexDCB.toString(indexDCB.getRecordFormat());
            if (indexDCB.getKeyOffset() != null)
            {
                info += "; KEY OFFSET=" + indexDCB.getKeyOffset()[0];
            }
            if (indexDCB.getKeyLength() != null)
            {
                info += "; KEY LENGTH=" + indexDCB.getKeyLength()[0];
            }
            info += ";\n\t";
        }
        if (baseDCB != null)
        {
            info += "BASE DATASET='" + baseDCB.getDatasetName() +
                "'; PROTOCOL=" + baseDCB.toString(baseDCB.getProtocols()) +
                "; DSORG=" + baseDCB.toString(baseDCB.getOrganization()) +
                "; ORG=" + baseDCB.toString(baseDCB.getOrientation()) + ";\n\t\tRECFM=" +
                baseDCB.toString(baseDCB.getRecordFormat());
            if (baseDCB.getKeyOffset() != null)
            {
                info += "; KEY OFFSET=" + baseDCB.getKeyOffset()[0];
            }
            if (baseDCB.getKeyLength() != null)
            {
                info += "; KEY LENGTH=" + baseDCB.getKeyLength()[0];
            }
            info += ";\n\t";
        }
        info += "OPEN=" + isOpen;
        
        if (mode != null)
        {
            info += "; MODE=" + mode;
        }

        return info;
    }

    /**
     * Returns the descriptor the caller supplied when it was resolved to a related base, so
     * callers see the index DCB rather than the base.
     */
    public DCB getDCB()
    {
        if (indexDCB != null)
        {
            return indexDCB;
        }
        else
        {
            return baseDCB;
        }
    }

    /**
     * Creates and normalises a base DCB from constructor arguments. When no base exists yet and
     * the path's data set already exists, the stored descriptor is loaded and supplies the
     * orientation, format and protocol if those are null, and the record limits if they are
     * negative. Key and alternate-key arrays are replaced by the stored ones only when the caller
     * passed non-null arrays. Afterwards the arguments are written onto baseDCB, and init() builds
     * the layout.
     */
    private void init(DCB.Orientation hasOrient, DCB.RecordFormat recfm, String proto, String theDSNPath,
        Integer recordMin, Integer recordMax,
        Integer[] keyOff, Integer[] keyLen,
        Integer[] altKeyOffs, Integer[] altKeyLens, Boolean[] altKeyDups, Integer[] altKeyGroups) throws NoClassDefFoundError
    {
        if (baseDCB == null)
        {
            if (theDSNPath != null)
            {
                baseDCB = DCBFactory.getInstance(null, theDSNPath);
                if (DCB.exists(baseDCB.getDatasetName(), baseDCB.getDatasetNamePath()))
                {
                    baseDCB.loadDCB(false);
                    if (hasOrient == null && baseDCB.getOrientation() != null)
                    {
                        hasOrient = baseDCB.getOrientation();
                    }
                    if (recfm == null && baseDCB.getRecordFormat() != null)
                    {
                        recfm = baseDCB.getRecordFormat();
                    }
                    if (proto == null && !baseDCB.getProtocol().isEmpty())
                    {
                        proto = baseDCB.getProtocol();
                    }
                    // A negative limit means the stored descriptor's value is used; a null limit
                    // is defaulted just below instead.
                    if (recordMin != null && recordMin < 0 && baseDCB.getRecordMinimum() != null)
                    {
                        recordMin = baseDCB.getRecordMinimum();
                    }
                    if (recordMax != null && recordMax < 0 && baseDCB.getLrecl() != null)
                    {
                        recordMax = baseDCB.getLrecl();
                    }
                    if (keyOff != null && baseDCB.getKeyOffset() != null)
                    {
                        keyOff = baseDCB.getKeyOffset();
                    }
                    if (keyLen != null && baseDCB.getKeyLength() != null)
                    {
                        keyLen = baseDCB.getKeyLength();
                    }
                    // Alternate-key duplicate flags are never taken from the stored descriptor, so
                    // altKeyDups stays as passed and the alternate keys are set below only if it
                    // is non-null.
                    if (altKeyOffs != null && baseDCB.getAltKeyOffsets() != null)
                    {
                        altKeyOffs = baseDCB.getAltKeyOffsets();
                    }
                    if (altKeyLens != null && baseDCB.getAltKeyLengths() != null)
                    {
                        altKeyLens = baseDCB.getAltKeyLengths();
                    }
                    if (altKeyGroups != null && baseDCB.getAltKeyGroups() != null)
                    {
                        altKeyGroups = baseDCB.getAltKeyGroups();
                    }
                }
            }
        }

        if (recordMin == null)
        {
            // Defaults: VS organisation gets a minimum of 1 and everything else 0; a missing
            // maximum becomes 16384.
            if (baseDCB.getOrganization() == DCB.Organization.VS)
            {
                recordMin = 1;
            }
            else
            {
                recordMin = 0;
            }
        }
        if (recordMax == null)
        {
            recordMax = 16384;
        }
        // With no orientation given, supplying both key arrays makes the file INDEXED; otherwise
        // it is LINESEQUENTIAL.
        if (hasOrient == null)
        {
            if (keyOff != null && keyLen != null)
            {
                baseDCB.setOrientation(DCB.Orientation.INDEXED);
            }
            else
            {
                baseDCB.setOrientation(DCB.Orientation.LINESEQUENTIAL);
            }
        }
        else
        {
            baseDCB.setOrientation(hasOrient);
        }
        if (recfm == null)
        {
            if (recordMin == recordMax)
            {
                baseDCB.setRecordFormat(DCB.RecordFormat.F);
            }
            else
            {
                baseDCB.setRecordFormat(DCB.RecordFormat.V);
            }
        }
        else
        {
            baseDCB.setRecordFormat(recfm);
        }
        try
        {
            // An invalid protocol is ignored, leaving whatever protocol the descriptor already
            // had.
            baseDCB.setProtocol(proto);
        }
        catch (DCB.InvalidDCBException ex)
        {
        }
        // The protocol is read before and after setting the path, so a protocol implied by the
        // path can be merged with the one given to the constructor.
        String protoFromConstructor = baseDCB.getProtocol();
        baseDCB.setDatasetNamePath(theDSNPath);
        String protoFromDSNPath = baseDCB.getProtocol();
        try
        {
            // If the path gave none, the constructor's protocol is used; if both exist, the path's
            // comes first. Commas are stripped from both, so "a," and "b," give "ab".
            if (protoFromDSNPath.isEmpty() && !protoFromConstructor.isEmpty())
            {
                baseDCB.setProtocol(protoFromConstructor.replace(",", ""));
            }
            else if (!protoFromDSNPath.isEmpty() && !protoFromConstructor.isEmpty())
            {
                baseDCB.setProtocol(protoFromDSNPath.replace(",", "") + protoFromConstructor.replace(",", ""));
            }
        }
        catch (DCB.InvalidDCBException ex)
        {
        }
        // A fixed format pins both limits to the maximum. A non-fixed format with min >= max is
        // turned into F, so V with 80..80 becomes F with 80..80. Otherwise it stays V, as with
        // 1..80.
        if (baseDCB.isFixed())
        {
            baseDCB.setRecordMaximum(recordMax);
            baseDCB.setRecordMinimum(recordMax);
        }
        else if (recordMin >= recordMax)
        {
            baseDCB.setRecordFormat(DCB.RecordFormat.F);
            baseDCB.setRecordMaximum(recordMax);
            baseDCB.setRecordMinimum(recordMax);
        }
        else
        {
            baseDCB.setRecordFormat(DCB.RecordFormat.V);
            baseDCB.setRecordMaximum(recordMax);
            baseDCB.setRecordMinimum(recordMin);
        }
        // Keys are stored only for INDEXED files. Alternate keys are stored only when offsets,
        // lengths and duplicate flags all have the same count; groups are passed through
        // unchecked.
        if (baseDCB.getOrientation() == DCB.Orientation.INDEXED)
        {
            baseDCB.setKeyOffset(keyOff);
            baseDCB.setKeyLength(keyLen);
            //TODO: more validations here for alt keys
            if (altKeyOffs != null && altKeyLens != null && altKeyDups != null
                && altKeyOffs.length == altKeyLens.length && altKeyOffs.length == altKeyDups.length)
            {
                baseDCB.setAltKeyOffsets(altKeyOffs);
                baseDCB.setAltKeyLengths(altKeyLens);
                baseDCB.setAltKeyDuplicates(altKeyDups);
                baseDCB.setAltKeyGroups(altKeyGroups);
            }
        }

        init();
    }
    
    /**
     * Repairs missing limits, orientation and format on baseDCB, builds a new Context and Memory,
     * declares status, record length, keys and the record at fixed offsets, and resets all open
     * and position state. Every constructor path and setDCB reaches here last.
     */
    private void init()
    {   
        //try to repair bare minimum mandatory parameters
        if (baseDCB.getRecordMinimum() == null)
        {
            if (baseDCB.isFixed())
            {
                // A fixed format with no minimum copies the maximum, so both limits agree.
                baseDCB.setRecordMinimum(baseDCB.getRecordMaximum());
            }
            else
            {
                if (baseDCB.getOrganization() == DCB.Organization.VS)
                {
                    baseDCB.setRecordMinimum(1);
                }
                else
                {
                    baseDCB.setRecordMinimum(0);
                }
            }
        }
        if (baseDCB.getRecordMaximum() == null)
        {
            baseDCB.setRecordMaximum(16384);
        }
        if (baseDCB.getOrientation() == null)
        {
            if (baseDCB.getKeyOffset() != null && baseDCB.getKeyLength() != null)
            {
                baseDCB.setOrientation(DCB.Orientation.INDEXED);
            }
            else
            {
                baseDCB.setOrientation(DCB.Orientation.LINESEQUENTIAL);
            }
        }
        if (baseDCB.getRecordFormat() == null)
        {
            // The limits are Integer objects, so they are compared by value.
            if (baseDCB.getRecordMinimum().equals(baseDCB.getRecordMaximum()))
            {
                baseDCB.setRecordFormat(DCB.RecordFormat.F);
            }
            else
            {
                baseDCB.setRecordFormat(DCB.RecordFormat.V);
            }
        }

        // A new Context is created on each init, so a re-initialised file does not share execution
        // context with its earlier state.
        _context = new Context();

        int separateKeySize;
        // Only NUMBERED files reserve room for the 8-byte relative key between the length field
        // and the record.
        if (baseDCB.getOrientation() == DCB.Orientation.NUMBERED)
        {
            separateKeySize = 8;
        }
        else
        {
            separateKeySize = 0;
        }
        //layout: status (2 bytes), record length (4 bytes), optional relative key, record
        _memory = new Memory(baseDCB.getLrecl() + 6 + separateKeySize, new String[0]);

        _status = new Variable();
        _status.declare(_memory, 0, 2, "File Status", 2, null, null, null, null,
            67108864);
        // Only variable formats get the 4-byte length field at offset 2; for fixed formats _occurs
        // stays null and reads return LRECL bytes.
        if (baseDCB.isVariable())
        {
            _occurs = new Binary();
            _occurs.declare(_memory, 2, 4, "Record Length", 8, null, null, null, null,
                67108864);
        }
        else
        {
            _occurs = null;
        }

        // The record object is constructed here so that key parts can be declared with a reference
        // to it, but it is declared only after them, at offset 6 plus the relative key size.
        _record = new Variable();
        sibling = null;
        if (baseDCB.getOrientation() == DCB.Orientation.INDEXED)
        {
            // A single-part key is declared at record offset plus 6 and named
            // idx<offset>_<length>, so offset 0 with length 8 sits at memory offset 6 as idx0_8.
            if (baseDCB.getKeyOffset().length == 1)
            {
                _primkey = new Variable();
                _primkey.declare(_memory, baseDCB.getKeyOffset()[0] + 6, baseDCB.getKeyLength()[0],
                    "idx" + baseDCB.getKeyOffset()[0] + "_" + baseDCB.getKeyLength()[0], null, null,
                    _record, null, sibling,
                    0);
                sibling = _primkey;

                _key = _primkey;
            }
            else
            {
                // A composite primary key becomes a VariableList. Its parts are registered in
                // _fields under record-relative "offset:length" keys so that alternate keys can
                // reuse them.
                Variable varsList[] = new Variable[baseDCB.getKeyOffset().length];
                for (int i = 0; i < baseDCB.getKeyOffset().length; i++)
                {
                    varsList[i] = _fields.get(baseDCB.getKeyOffset()[i] + ":" + baseDCB.getKeyLength()[i]);
                    if (varsList[i] == null)
                    {
                        varsList[i] = new Variable();
                        varsList[i].declare(_memory, baseDCB.getKeyOffset()[i] + 6, baseDCB.getKeyLength()[i],
                            "idx" + baseDCB.getKeyOffset()[i] + "_" + baseDCB.getKeyLength()[i],
                            null, null, _record, null, sibling,
                            0);
                        _fields.put(baseDCB.getKeyOffset()[i] + ":" + baseDCB.getKeyLength()[i], varsList[i]);
                        sibling = varsList[i];
                    }
                }
                _primkey = new VariableList(varsList);

                _key = _primkey;
            }
        }
        else if (baseDCB.getOrientation() == DCB.Orientation.NUMBERED)
        {
            // The relative key is an 8-byte Binary at offset 6, outside the record, and serves
            // both as primary and current key.
            _primkey = new com.welbenex.ecs.exec.Binary();
            _primkey.declare(_memory, 6, separateKeySize, "rel", separateKeySize, null, null, null, null,
                67108864);

            _key = _primkey;
        }
        else
        {
            // Sequential orientations have no key, so keyed start, read and delete paths find null
            // keys.
            _primkey = null;
            _key = null;
        }
        // Alternate keys are rebuilt only when offsets, lengths and duplicate flags have the same
        // count; the list is reset first so repeated inits do not append to an old list.
        if (baseDCB.getAltKeyOffsets() != null && baseDCB.getAltKeyLengths() != null && baseDCB.getAltKeyDuplicates() != null
            && baseDCB.getAltKeyOffsets().length == baseDCB.getAltKeyLengths().length && baseDCB.getAltKeyOffsets().length == baseDCB.getAltKeyDuplicates().length)
        {
            _altkeys = null;

            {
                // Consecutive entries with the same group number form one composite key, and group
                // -1 is always a single-part key. Groups [-1,2,2,5] give a single key for entry 0,
                // a split key for entries 1..2, and one for entry 3 flushed after the loop. A
                // split key takes its duplicates flag from its first entry.
                int lastGroup = -1;
                int begGroup = -1;
                for (int i = 0; i < baseDCB.getAltKeyOffsets().length; i++)
                {
                    //handle key groups; group -1 is a single-part key
                    if (baseDCB.getAltKeyGroups()[i] != lastGroup || baseDCB.getAltKeyGroups()[i] == -1)
                    {
                        // Reaching a new group or a -1 entry first flushes the group that was
                        // open, covering entries begGroup up to but not including i.
                        if (lastGroup != -1)
                        {
                            addSplitkey(Arrays.copyOfRange(baseDCB.getAltKeyOffsets(), begGroup, i),
                                Arrays.copyOfRange(baseDCB.getAltKeyLengths(), begGroup, i),
                                baseDCB.getAltKeyDuplicates()[begGroup]);
                        }
                        if (baseDCB.getAltKeyGroups()[i] == -1)
                        {
                            addkey(baseDCB.getAltKeyOffsets()[i], baseDCB.getAltKeyLengths()[i],
                                baseDCB.getAltKeyDuplicates()[i]);
                        }
                        else
                        {
                            begGroup = i;
                        }
                        lastGroup = baseDCB.getAltKeyGroups()[i];
                    }
                }
                // The last group has no following entry to trigger its flush, so it is emitted
                // here over begGroup to the end.
                if (lastGroup != -1)
                {
                    addSplitkey(Arrays.copyOfRange(baseDCB.getAltKeyOffsets(), begGroup, baseDCB.getAltKeyOffsets().length),
                        Arrays.copyOfRange(baseDCB.getAltKeyLengths(), begGroup, baseDCB.getAltKeyOffsets().length),
                        baseDCB.getAltKeyDuplicates()[begGroup]);
                }
            }
        }

        // The record is declared last, at 6 for indexed and sequential files or 14 for relative
        // ones, with LRECL bytes and the primary key passed in.
        _record.declare(_memory, 6 + separateKeySize, baseDCB.getLrecl(),
            "The Record", null, null, null, _primkey, null,
            0);

        // Any connection is dropped, so setConnection must be called again after setDCB. The read
        // mode returns to its default of 1, and the file ends up closed but usable.
        sqlConnection = null;
        hasStarted = false;
        hasRead = false;
        isDamaged = false;
        isOpen = false;
        readMode = 1;
    }

    /**
     * Adds a single-part alternate key at record offset keyoff, declared at memory offset keyoff +
     * 6. A byte range that is already declared is reused, and its scale is overwritten with this
     * key's duplicates flag, which affects every key sharing that Variable. The key is appended
     * even if the same range is already in the list.
     */
    public void addkey(Integer keyoff, Integer keylen, Boolean duplicates)
    {
        if (_altkeys == null)
        {
            _altkeys = new LinkedList<Variable>();
        }
        Variable aKey = _fields.get(keyoff + ":" + keylen);
        if (aKey == null)
        {
            aKey = new Variable();
            aKey.setScale(duplicates ? 1 : 0);
            aKey.declare(_memory, keyoff + 6, keylen,
                "idx" + keyoff + "_" + keylen,
                null, null, _record, null, sibling,
                0);
            _fields.put(keyoff + ":" + keylen, aKey);
            sibling = aKey;
        }
        else
        {
            aKey.setScale(duplicates ? 1 : 0);
        }
        _altkeys.add(aKey);
    }

    /**
     * Adds a composite alternate key. Parts are looked up or declared the same way as in addkey,
     * and the duplicates flag is stored on the new VariableList, so shared parts keep their own
     * scale.
     */
    public void addSplitkey(Integer keyoff[], Integer keylen[], Boolean duplicates)
    {
        if (_altkeys == null)
        {
            _altkeys = new LinkedList<Variable>();
        }
        Variable varsList[] = new Variable[keyoff.length];
        for (int i = 0; i < keyoff.length; i++)
        {
            varsList[i] = _fields.get(keyoff[i] + ":" + keylen[i]);
            if (varsList[i] == null)
            {
                varsList[i] = new Variable();
                varsList[i].declare(_memory, keyoff[i] + 6, keylen[i],
                    "idx" + keyoff[i] + "_" + keylen[i],
                    null, null, _record, null, sibling,
                    0);
                _fields.put(keyoff[i] + ":" + keylen[i], varsList[i]);
                sibling = varsList[i];
            }
        }
        VariableList aSplitKey = new VariableList(varsList);
        aSplitKey.setScale(duplicates ? 1 : 0);
        _altkeys.add(aSplitKey);
    }

    /**
     * Clears the preferred flag on the previous key before choosing a new one, so only one key is
     * marked preferred at a time.
     */
    public void orderbykey(Integer keyoff[], Integer keylen[])
    {
        //defaults to the primary key; an alternate key matching the given offsets and lengths becomes the current key
        if (_key != null)
        {
            _key.clearPreferredKey();
        }
        _key = _primkey;
        if (_altkeys != null)
        {
            for (Variable aKey : _altkeys)
            {
                if (aKey instanceof VariableList)
                {
                    int j = 0;
                    // A composite key matches only when every part's record position and size
                    // equal keyoff[j] and keylen[j] in order; the first mismatch leaves j short of
                    // the part count.
                    for (Variable var : ((VariableList)aKey).getList())
                    {
                        if (var.getRecordPosition() != keyoff[j] || var.getSize() != keylen[j])
                        {
                            break;                                
                        }
                        j++;
                    }
                    if (j == ((VariableList)aKey).getList().length)
                    {
                        _key = aKey;
                        // Switching to an alternate key clears hasRead, so delete and non-indexed
                        // rewrite need a new read under the new key.
                        hasRead = false;
                        break;
                    }
                }
                else
                {
                    // A single-part key is compared against the first offset and length only.
                    if (aKey.getRecordPosition() == keyoff[0] && aKey.getSize() == keylen[0])
                    {
                        _key = aKey;
                        hasRead = false;
                        break;
                    }
                }
            }
        }
        if (_key != null)
        {
            _key.setPreferredKey();
        }
    }

    public String getStatus()
    {
        // Returns the fixed text "35" when no status variable has been declared, as when the file
        // is still damaged; otherwise it returns the two status characters.
        return _status == null ? "35" : _status.toText();
    }

    public boolean open()
    {
        // Opens for reading with checked access (access 4).
        return open(Mode.READ, null);
    }
    
    public boolean open(Mode mode)
    {
        return open(mode, null);
    }

    /**
     * Maps the exact, case-sensitive mode name to the enum; any other name is printed and gives
     * false without changing state.
     */
    public boolean open(String mode, Boolean accessRandom)
    {
        if (mode.equals("READ"))
        {
            return open(Mode.READ, accessRandom);
        }
        else if (mode.equals("WRITE"))
        {
            return open(Mode.WRITE, accessRandom);
        }
        else if (mode.equals("EXTEND"))
        {
            return open(Mode.EXTEND, accessRandom);
        }
        else if (mode.equals("READWRITE"))
        {
            return open(Mode.READWRITE, accessRandom);
        }
        else if (mode.equals("REMOVEWRITE"))
        {
            return open(Mode.REMOVEWRITE, accessRandom);
        }
        else if (mode.equals("QUERY"))
        {
            return open(Mode.QUERY, accessRandom);
        }
        else if (mode.equals("FOR_REMOVAL"))
        {
            return open(Mode.FOR_REMOVAL, accessRandom);
        }
        System.out.println("Invalid Open Mode:" + mode);
        return false;
    }   
    
    /**
     * Refuses a file that is already open or damaged. Otherwise it records mode and access,
     * creates the backing file for the orientation under the name protocols + path, declares it
     * with the status, key, block size and record limits, and opens it with the mode's flag word.
     * The return value and isOpen both come from the backing open call.
     */
    public boolean open(Mode mode, Boolean accessRandom)
    {
        if (isOpen || isDamaged)
        {
            return false;
        }
        this.mode = mode;
        //access: 4 = checked, 2 = random, 1 = sequential
        if (accessRandom == null)
        {
            access = 4;
        }
        else if (accessRandom)
        {
            access = 2;
        }
        else
        {
            access = 1;
        }
        int intRecMode = 0;
        // A missing minimum becomes LRECL before it is passed to declare.
        if (baseDCB.getRecordMinimum() == null)
        {
            baseDCB.setRecordMinimum(baseDCB.getLrecl());
        }
        // Record mode given to declare: 1 for fixed, 2 for variable, and 0 when the format is
        // neither.
        if (baseDCB.isFixed())
        {
            intRecMode = 1;
        }
        else if (baseDCB.isVariable())
        {
            intRecMode = 2;
        }
        switch (baseDCB.getOrientation())
        {
            case INDEXED:
                // The block size is passed twice and becomes 0 when the descriptor has none.
                _ifile = RecordFile.getIdxFile(_context, baseDCB.toString(baseDCB.getProtocols()) + baseDCB.getDatasetNamePath());

                _ifile.declare(false, baseDCB.toString(baseDCB.getProtocols()) + baseDCB.getDatasetNamePath(), 0, _status, access,
                    _primkey, (baseDCB.getBlksize() == null ? 0 : baseDCB.getBlksize()), (baseDCB.getBlksize() == null ? 0 : baseDCB.getBlksize()),
                    false, baseDCB.getRecordMinimum(), baseDCB.getLrecl(), _occurs, intRecMode);

                if (_altkeys != null)
                {
                    for(Variable aKey : _altkeys)
                    {
                        //512 allows duplicates
                        _ifile.alternateKey(aKey, (aKey.getScale() == 0 ? 0 : 512));
                    }
                }

                _ifile.endDeclare();
                break;
        
            case NUMBERED:
                _rfile = RecordFile.getRelFile(_context, baseDCB.toString(baseDCB.getProtocols()) + baseDCB.getDatasetNamePath());
                _rfile.declare(false, baseDCB.toString(baseDCB.getProtocols()) + baseDCB.getDatasetNamePath(), 0, _status, access,
                    _primkey, (baseDCB.getBlksize() == null ? 0 : baseDCB.getBlksize()), (baseDCB.getBlksize() == null ? 0 : baseDCB.getBlksize()),
                    false, baseDCB.getRecordMinimum(), baseDCB.getLrecl(), _occurs, intRecMode);                
                _rfile.endDeclare();
                break;
        
                case NONINDEXED:
                case LINESEQUENTIAL:
                case LINEAR:
                    // For FBA records, a system property named path + ".recfm" is set to "fba"
                    // before the sequential file is obtained.
                    if("FBA".equalsIgnoreCase(baseDCB.getRecordFormat().name()) 
                            || "FBA".equalsIgnoreCase(baseDCB.getRecordFormat().name()))
                        System.setProperty(baseDCB.getDatasetNamePath() + ".recfm", baseDCB.getRecordFormat().name().toLowerCase());
                    _sfile = RecordFile.getSeqFile(_context, baseDCB.toString(baseDCB.getProtocols()) + baseDCB.getDatasetNamePath());                    
                    _sfile.declare(false, baseDCB.toString(baseDCB.getProtocols()) + baseDCB.getDatasetNamePath(), 0, 
                            null, '\0', _status, (baseDCB.getBlksize() == null ? 0 : baseDCB.getBlksize()), 
                            (baseDCB.getBlksize() == null ? 0 : baseDCB.getBlksize()), false, baseDCB.getRecordMinimum(), 
                            baseDCB.getLrecl(), _occurs, false, null, 0, null, 0, null, 0,
                                null, 0, null, intRecMode);
                    // Only LINESEQUENTIAL orientation turns on line-sequential handling;
                    // NONINDEXED and LINEAR share the same declare but keep it off.
                    _sfile.setLineSequential(baseDCB.getOrientation() == DCB.Orientation.LINESEQUENTIAL);

                    _sfile.endDeclare();
                    break;
            }
        //open flags passed to the record file
        int rw = 0;
        // Each Mode maps to a fixed flag value that is passed unchanged to the backing file's
        // open.
        switch (mode)
        {
            case READ:
            rw = 1;
            break;
            
            case WRITE:
            rw = 10;
            break;
            
            case EXTEND:
            rw = 14;
            break;

            case READWRITE:
            rw = 11;
            break;

            case REMOVEWRITE:
            rw = 138;
            break;

            case QUERY:
            rw = 0;
            break;

            case FOR_REMOVAL:
            rw = 128;
            break;
        }
        switch (baseDCB.getOrientation())
        {
            case INDEXED:
                // The connection and the first associate name reach only the VDB-backed indexed
                // variant; other implementations open without them.
                if (sqlConnection != null && _ifile instanceof VDBIndexedFile)
                {
                    ((VDBIndexedFile)_ifile).setConnection(sqlConnection);
                }
                if (baseDCB.getAssociates() != null && _ifile instanceof VDBIndexedFile)
                {
                    ((VDBIndexedFile)_ifile).setAixOrPathName((baseDCB.getAssociates()[0]));
                } 
                isOpen = _ifile.open(rw);
                break;
            case NUMBERED:
                if (sqlConnection != null && _rfile instanceof VDBRelativeFile)
                {
                    ((VDBRelativeFile)_rfile).setConnection(sqlConnection);
                }
                isOpen = _rfile.open(rw);
                break;                
            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
                if (sqlConnection != null && _sfile instanceof VDBSequentialFile)
                {
                    ((VDBSequentialFile)_sfile).setConnection(sqlConnection);
                }
                isOpen = _sfile.open(rw);
                break;
        }
        return isOpen;
    }

    //READER...
    public byte[] read(byte[] key, boolean genericFromKeyAllowed)
    {
        // Keyed read that allows a generic match; compare mode 0 is used unless setReadMode
        // changed the read mode.
        return readImpl(key, 0, genericFromKeyAllowed);
    }

    /**
     * Keyed read with compare mode 0 and no generic matching.
     */
    public byte[] read(byte[] key)
    {
        return read(key, 0);
    }
    
    /**
     * Runs SQL only through a VDB-backed file of the matching orientation; for other
     * implementations, or before open, nothing happens.
     */
    public void executeSQL(String sqlStmt)
    {
        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            if (_ifile instanceof VDBIndexedFile)
            {
                ((VDBIndexedFile)_ifile).executeSql(sqlStmt);
            }
            break;

            case NUMBERED:
            if (_rfile instanceof VDBRelativeFile)
            {
                ((VDBRelativeFile)_rfile).executeSql(sqlStmt);
            }
            break;

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            if (_sfile instanceof VDBSequentialFile)
            {
                ((VDBSequentialFile)_sfile).executeSql(sqlStmt);
            }
            break;
        }
    }

    //READER...
    public byte[] read(byte[] key, int compareMode)
    {
        // Keyed read with a caller-chosen compare mode and no generic matching.
        return readImpl(key, compareMode, false);
    }

    /**
     * Shared keyed read. Only the indexed path uses the key with partial matching; the relative
     * path places the bytes in the relative key, and the sequential path ignores them. A
     * successful read returns a new array holding the record bytes, sized from the length field or
     * from LRECL, and sets hasRead.
     */
    private byte[] readImpl(byte[] key, int compareMode, boolean genericFromKeyAllowed)
    {
        // A non-default read mode goes into the bits above 8, so read mode 3 with compare mode 0
        // gives 768; read mode 1 leaves compareMode untouched.
        if (readMode != 1)
        {
            compareMode |= (readMode << 8);
        }
        if (!isOpen || isDamaged)
        {
            return null;
        }
        if (mode == Mode.WRITE || mode == Mode.EXTEND)
        {
            //TODO: flag if wrong mode (file status 47)
            return null;
        }
        boolean rc = false;
        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            //explicitly moves low-values before/after key field
            _key.moveLowValues();
            // A search key shorter than the key gets a temporary group size for the compare, so 4
            // bytes against a 10-byte key compare on 4 bytes only; the size is reset after the
            // read.
            _key.move(key);
            if (_key.getLength() > key.length)
            {
                _key.setGroupSize(key.length); //set temporary length for assembled group compare
            }

            rc = _ifile.read(null, null, null, _record, _key, compareMode, null, genericFromKeyAllowed, execCICSReadUpdate);
            if (_key.getLength() >= key.length)
            {
                _key.resetGroupSize();
            }
            break;

            case NUMBERED:
            //explicitly moves low-values before/after key field
            _key.moveLowValues();
            // The relative key is filled from the caller's bytes, starting at the key's first
            // byte.
            _key.fromByteArray(key, 0, key.length);

            rc = _rfile.read(null, null, null, _record, compareMode, null);
            break;

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            rc = _sfile.read(_record, compareMode, null);
            break;

            default:
            rc = true;
        }
        // A true result from the backing read means no record was returned, so the caller gets
        // null and hasRead keeps its previous value.
        if (rc)
        {
            return null;
        }

        int lenRead;
        if (_occurs == null)
        {
            // Fixed records are returned at full LRECL; variable records use the length the read
            // left in the 4-byte field, so a 23-byte record gives a 23-byte array.
            lenRead = baseDCB.getLrecl();
        }
        else
        {
            lenRead = _occurs.toInt();
        }

        byte[] rec = new byte[lenRead];
        System.arraycopy(_record.getBytes(), 0, rec, 0, lenRead);
        hasRead = true;
        return rec;
    }

    /**
     * True only for a VS-organised file whose current key has the same name as the primary key;
     * keys are compared by name rather than by identity.
     */
    public boolean isVsamPrimaryKey(){
        if(baseDCB != null && baseDCB.getOrganization() == com.welbenex.ecs.isamsql.DCB.Organization.VS) {
            if(_key != null && _primkey != null && _key.getName().equals(_primkey.getName()))
                return true;
        }
        return false;
    }

    public byte[] read(boolean genericFromKeyAllowed)
    {
        // Sequential read-next that allows a generic match.
        return readImpl(genericFromKeyAllowed);
    }

    public byte[] read()
    {
        // Sequential read-next without generic matching.
        return readImpl(false);
    }

    //READER...
    private byte[] readImpl(boolean genericFromKeyAllowed)
    {
        // Reads the next record in sequence. Random-only access (2) refuses, and for an indexed
        // file that has been neither read nor started, the key is first positioned at low values.
        // Null means refused or failed; otherwise the record bytes are copied out as in the keyed
        // read.
        if (!isOpen || isDamaged)
        {
            return null;
        }
        if (mode == Mode.WRITE || mode == Mode.EXTEND)
        {
            //TODO: flag if wrong mode (file status 47)
            return null;
        }
        if (access == 2) //random access only
        {
            return null;
        }
        boolean rc = false;
        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            //position before the first record when not yet positioned
            if (!hasRead && !hasStarted)
            {
            _key.moveLowValues();
            rc = _ifile.start(1, _key);
            }
            rc = _ifile.readNext(_record, genericFromKeyAllowed);
            break;

            case NUMBERED:
            // For the database-backed relative file, the result of its own readNext is kept in
            // rc.
            if (sqlConnection != null && _rfile instanceof VDBRelativeFile)
            {
                rc = ((VDBRelativeFile)_rfile).readNext(_record);
            }
            else
            {
                rc = _rfile.readNext(_record);
            }
            break;

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            // With a connection set, the VDB-backed sequential file's readNext is called through
            // the cast.
            if (sqlConnection != null && _sfile instanceof VDBSequentialFile)
            {
                rc = ((VDBSequentialFile)_sfile).readNext(_record);
            }
            else
            {
                rc = _sfile.readNext(_record);    
            }
            break;

            default:
            rc = true;
        }
        if (rc)
        {
            return null;
        }

        int lenRead;
        if (_occurs == null)
        {
            lenRead = baseDCB.getLrecl();
        }
        else
        {
            lenRead = _occurs.toInt();
        }

        byte[] rec = new byte[lenRead];
        System.arraycopy(_record.getBytes(), 0, rec, 0, lenRead);
        hasRead = true;
        return rec;
    }

    //returns an actual variable so we can execute indexed file methods directly
    public Variable getKeyByteVar()
    {
        // For indexed files this returns the primary key even when an alternate key is current;
        // relative files return the 8-byte relative key, and sequential files return null.
        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            return _primkey;

            case NUMBERED:
            return _key;

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            default:
            return null;
        }
    }    
    
    //returns a snapshot of primary key as byte array so we can issue read commands
    public byte[] getKeyByteArray()
    {
        // Snapshot of the primary key bytes, or of the relative key for NUMBERED files, taken from
        // the shared memory at the time of the call.
        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            return _primkey.toByteArray();

            case NUMBERED:
            return _key.toByteArray();

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            default:
            return null;
        }
    }

    public void setKeyByteArray(byte[] theKey)
    {
        // Writes directly into the primary or relative key area, which for indexed files lies
        // inside the record; sequential files ignore the call.
        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            _primkey.fromByteArray(theKey);
            break;

            case NUMBERED:
            _key.fromByteArray(theKey);
            break;

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            default:
            return;
        }
    }

    public int getReadMode()
    {
        return readMode;
    }

    /**
     * Values outside 1..4 fall back to 1, so 0 or 5 both store 1; readImpl shifts any value other
     * than 1 into the compare mode.
     */
    public void setReadMode(int readMode)
    {
        if (readMode < 1 || readMode > 4)
        {
            this.readMode = 1;
        }
        else
        {
            this.readMode = readMode;
        }
    }
    
    /**
     * This flag is passed as the last argument of every keyed indexed read.
     */
    public void setUpdateMode(boolean execCICSReadUpdate)
    {
        this.execCICSReadUpdate = execCICSReadUpdate;
    }
    
    public boolean getUpdateMode()
    {
        return execCICSReadUpdate;
    }

    //READER...
    //positions at the first record and returns it
    public byte[] start()
    {
        // Positions at the first record and returns it. Indexed files zero-fill the current key,
        // start with op 1 and read next. Relative and sequential files are closed and reopened for
        // sequential READ, which replaces the previous mode and access. Success sets both
        // hasStarted and hasRead.
        if (!isOpen || isDamaged)
        {
            return null;
        }
        if (mode == Mode.WRITE || mode == Mode.EXTEND)
        {
            //TODO: flag if wrong mode (file status 47)
            return null;
        }
        boolean rc = false;
        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            _key.move(new byte[_key.getSize()]); //just fill group with zeros
            rc = _ifile.start(1, _key);
            // The start result is discarded; only readNext's result decides whether a record is
            // returned.
            rc = _ifile.readNext(_record);
            break;

            case NUMBERED:
            close();
            try
            {
                open(Mode.READ, false);    
                rc = _rfile.read(_record);
            }
            catch (Exception ex)
            {
                // An exception during reopen or read counts as failure, so the method returns
                // null.
                rc = true;
            }
            break;

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            close();
            try
            {
                open(Mode.READ, false);
                rc = _sfile.read(_record);
            }
            catch (Exception ex)
            {
                rc = true;
            }
            break;

            default:
            rc = true;
        }
        if (rc)
        {
            return null;
        }

        int lenRead;
        if (_occurs == null)
        {
            lenRead = baseDCB.getLrecl();
        }
        else
        {
            lenRead = _occurs.toInt();
        }

        byte[] rec = new byte[lenRead];
        System.arraycopy(_record.getBytes(), 0, rec, 0, lenRead);
        hasStarted = true;
        hasRead = true;
        return rec;
    }

    //READER...
    public boolean start(int op, byte[] _srchKey)
    {
        // Positions for later sequential reads and returns true on success. With op 0, a search
        // key shorter than the current key uses a temporary group size for a partial match.
        // Non-indexed files are reopened and the bytes are placed in the record. LINESEQUENTIAL
        // and LINEAR fail. hasStarted is set whatever the result.
        if (!isOpen || isDamaged)
        {
            return false;
        }
        if (mode == Mode.WRITE || mode == Mode.EXTEND)
        {
            //TODO: flag if wrong mode (file status 47)
            return false;
        }
        boolean rc = false;
        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            if (op == 0 && _srchKey.length < _key.getSize())
            {
                _key.setGroupSize(_srchKey.length); //set temporary length for assembled group compare
            }
            // The search bytes are written into the current key, which shares memory with the
            // record area.
            _key.fromByteArray(_srchKey);
            rc = _ifile.start(op, _key);
            if (op == 0 && _srchKey.length < _key.getSize())
            {
                _key.resetGroupSize();
            }
            break;

            case NUMBERED:
            _key.fromByteArray(_srchKey);

            rc = _rfile.start(op, _key);
            break;

            case NONINDEXED:
            //reopen from the beginning and place the search key in the record
            this.close();
            this.open(Mode.READ, false);

            _record.fromByteArray(_srchKey);
            rc = false;
            break;

            default:
            rc = true;
        }
        hasStarted = true;
        return !rc;
    }
    
    //READER...
    public boolean start(int op, Variable _srchVar)
    {
        // Same as the byte-array start, but the key is moved from a Variable, and only indexed and
        // relative files can succeed.
        if (!isOpen || isDamaged)
        {
            return false;
        }
        if (mode == Mode.WRITE || mode == Mode.EXTEND)
        {
            //TODO: flag if wrong mode (file status 47)
            return false;
        }
        boolean rc = false;
        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            if (op == 0 && _srchVar.getSize() < _key.getSize())
            {
                _key.setGroupSize(_srchVar.getSize()); //set temporary length for assembled group compare
            }
            _key.move(_srchVar);
            rc = _ifile.start(op, _key);
            if (op == 0 && _srchVar.getSize() < _key.getSize())
            {
                _key.resetGroupSize();
            }
            break;

            case NUMBERED:
            {
                _key.move(_srchVar);
                rc = _rfile.start(op, _key);
                break;
            }

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            default:
            rc = true;
        }
        hasStarted = true;
        return !rc;
    }
    
    //READER...
    public boolean start(int op, String pic, String val)
    {
        // Builds a temporary Variable from the picture string and value, then starts with it.
        return start(op, new com.welbenex.ecs.exec.Variable(pic, val));
    }
    
    public boolean end()
    {
        // Ends work only on a VDB-backed indexed or relative file, with indexed taking precedence;
        // sequential files are not touched, and the result is always false.
        if(_ifile != null && _ifile instanceof VDBIndexedFile) {
            ((VDBIndexedFile)_ifile).end();
        } else if(_rfile != null && _rfile instanceof VDBRelativeFile) {
            ((VDBRelativeFile)_rfile).end();
        }
        return false;
    }
    
    public boolean is_VDB_ESDS()
    {
        // True only after open has created a VDB-backed sequential file.
        if ((_sfile != null) && (_sfile instanceof VDBSequentialFile))
            return true;
        return false;
    }

    /**
     * Callers should check is_VDB_ESDS first; otherwise the cast or the null _sfile makes this
     * call throw.
     */
    public void setESDSKey(int esdsKey)
    {
        ((VDBSequentialFile) _sfile).vdb.setESDSKey(esdsKey);
    }

    public int getESDSKey()
    {
        // Same precondition as setESDSKey: _sfile must be the VDB sequential variant.
        return ((VDBSequentialFile) _sfile).vdb.esdsKey;
    }

    public void resetVDBFetchSize(final int fetchsize)
    {
        // Only the first VDB variant found, checked in the order indexed, relative, sequential,
        // gets the new fetch size.
        if(_ifile != null && _ifile instanceof VDBIndexedFile) {
            ((VDBIndexedFile)_ifile).resetDefaultAndGlobalFetchSize(fetchsize);
        } else if(_rfile != null && _rfile instanceof VDBRelativeFile) {
            ((VDBRelativeFile)_rfile).resetDefaultAndGlobalFetchSize(fetchsize);
        } else if (_sfile != null && _sfile instanceof VDBSequentialFile)
            ((VDBSequentialFile)_sfile).resetDefaultAndGlobalFetchSize(fetchsize);
    }

    //READER...
    public byte[] readPrev()
    {
        // Reads the previous record under the same refusals as read-next; unlike the forward
        // reads, it does not set hasRead.
        if (!isOpen || isDamaged)
        {
            return null;
        }
        if (mode == Mode.WRITE || mode == Mode.EXTEND)
        {
            //TODO: flag if wrong mode (file status 47)
            return null;
        }
        if (access == 2) //random access only
        {
            return null;
        }
        boolean rc = false;
        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            rc = _ifile.readPrevious(_record);
            break;

            case NUMBERED:
            rc = _rfile.readPrevious(_record);
            break;

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            rc = _sfile.readPrevious(_record);
            break;

            default:
            rc = true;
        }
        if (rc)
        {
            return null;
        }

        int lenRead;
        if (_occurs == null)
        {
            lenRead = baseDCB.getLrecl();
        }
        else
        {
            lenRead = _occurs.toInt();
        }

        byte[] rec = new byte[lenRead];
        System.arraycopy(_record.getBytes(), 0, rec, 0, lenRead);
        return rec;
    }

    public boolean isOpen()
    {
        // Besides the flag, this checks any SQL connection, and a closed or failing connection
        // clears isOpen for good until open is called again.
        if (isOpen)
        {
            //a closed or failing connection means the file is no longer open
            try
            {
                if (sqlConnection != null && sqlConnection.isClosed())
                {
                    isOpen = false;
                }
            }
            catch (SQLException ex)
            {
                isOpen = false;
            }
        }
        return isOpen;
    }

    //WRITER...
    public boolean write(byte[] record, long rrn)
    {
            // The record number becomes its decimal text, so 42 is sent as the bytes "42"; only
            // NUMBERED files use it as the relative key.
            return write(record, ("" + rrn).getBytes());
    }

    //WRITER...
    public boolean write(byte[] record)
    {
        // A write with no external key; a relative file then writes with whatever value the
        // relative key already holds.
        return write(record, null);
    }

    //WRITER...
    public boolean write(byte[] record, byte[] externalKey)
    {
        // Writes one record. READ mode and null records are refused, while every other mode is
        // allowed. The length field is set to the record length capped at LRECL, so 100 bytes with
        // LRECL 80 gives 80. The record area is space-filled when the lengths differ, so a 10-byte
        // record leaves bytes 10..79 as spaces. The backing write's failure flag is inverted into
        // the return value.
        boolean rc = false;

        if (!isOpen || isDamaged)
        {
            return false;
        }
        if (mode == Mode.READ)
        {
            //TODO: flag if wrong mode (file status 47)
            return false;
        }
        if (record == null)
        {
            return false;
        }
        if (_occurs != null)
        {
            if (record.length > baseDCB.getLrecl())
            {
                _occurs.move(baseDCB.getLrecl());
            }
            else
            {
                _occurs.move(record.length);
            }
        }
        if (_record.getLength() != record.length)
        {
            _record.moveSpaces();
        }
        _record.move(record);

        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            rc = _ifile.write(null, null, null, _record, 0, null);
            break;

            case NUMBERED:
            if (externalKey != null)
            {
                // The external key is moved into the relative key before writing, so the relative
                // file can use it to place the record.
                _key.move(externalKey);
            }

            rc = _rfile.write(null, null, null, _record, 0, null);
            break;

            case NONINDEXED:
            case LINEAR:
            rc = _sfile.write(_record, 0, null);
            break;

            case LINESEQUENTIAL:
            // Line-sequential files use the write overload with the extra true argument;
            // NONINDEXED and LINEAR use the plain one.
            rc = _sfile.write(_record, 0, null, true);
            break;

            default:
            return false;
        }

        return !rc;
    }

    //WRITER...
    public boolean rewrite(byte[] record)
    {
        // Replaces the current record; the mode must be READWRITE. Indexed files skip the
        // prior-read check; the other orientations need hasRead. Null or empty records are
        // refused. The length field and space padding are prepared as in write, and the return
        // value is the inverted failure flag.
        boolean rc = false;

        if (!isOpen || isDamaged || (!hasRead && !baseDCB.isOrientation(DCB.Orientation.INDEXED)))
        {
            return false;
        }
        if (mode != Mode.READWRITE)
        {
            //TODO: flag if wrong mode (file status 47)
            return false;
        }
        if (record == null || record.length == 0)
        {
            return false;
        }

        if (_occurs != null)
        {
            if (record.length > baseDCB.getLrecl())
            {
                _occurs.move(baseDCB.getLrecl());
            }
            else
            {
                _occurs.move(record.length);
            }
        }
        if (_record.getLength() != record.length)
        {
            _record.moveSpaces();
        }
        _record.move(record);

        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            rc = _ifile.rewrite(null, null, null, _record, 0, null);
            break;

            case NUMBERED:
            rc = _rfile.rewrite(null, null, null, _record, 0, null);
            break;

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            rc = _sfile.rewrite(_record, 0, null);
            break;

            default:
            return false;
        }

        if (rc)
        {
            return false;
        }
        return true;
    }

    //WRITER...
    public boolean deleteByPrimary(byte[] key)
    {
        // Deletes by primary key, whatever key is current. The bytes go into the primary key for
        // indexed files or the relative key for relative ones, and the delete happens only in
        // READWRITE mode; sequential files always return false.
        boolean rc = false;

        if (!isOpen || isDamaged)
        {
            return false;
        }
        if (mode != Mode.READWRITE)
        {
            //TODO: flag if wrong mode (file status 47)
            return false;
        }

        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            //_primkey is same byte-space as _record
            _primkey.fromByteArray(key);
            rc = _ifile.delete();
            break;

            case NUMBERED:
            _key.fromByteArray(key);
            rc = _rfile.delete();
            break;

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            default:
            return false;
        }

        if (rc)
        {
            return false;
        }
        return true;
    }

    //WRITER...
    public boolean deleteByKey(byte[] key, boolean generic)
    {
        // Deletes by the current key. A null key means the current key's own bytes are reused, and
        // a file with no current key returns false. Indexed files pass the key bytes and the
        // generic flag to the backing delete; relative files delete by the relative key.
        boolean rc = false;

        if (!isOpen || isDamaged)
        {
            return false;
        }
        if (mode != Mode.READWRITE)
        {
            //TODO: flag if wrong mode (file status 47)
            return false;
        }
        if (key == null)
        {
            if (_key == null)
            {
                return false;
            }
            key = _key.toByteArray();
        }

        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            //_key is same byte-space as _record
            _key.fromByteArray(key);
            rc = _ifile.delete(null, _key, key, 0, 0.0, generic);
            break;

            case NUMBERED:
            _key.fromByteArray(key);
            rc = _rfile.delete();
            break;

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            default:
            return false;
        }

        if (rc)
        {
            return false;
        }
        return true;
    }

    //WRITER...
    public boolean delete()
    {
        // Deletes the record last read, so the file must be open, undamaged, READWRITE and have
        // hasRead set; sequential orientations always return false.
        boolean rc = false;

        if (!isOpen || isDamaged || !hasRead)
        {
            return false;
        }
        if (mode != Mode.READWRITE)
        {
            //TODO: flag if wrong mode (file status 47)
            return false;
        }

        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            rc = _ifile.delete();
            break;

            case NUMBERED:
            rc = _rfile.delete();
            break;

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            default:
            return false;
        }

        if (rc)
        {
            return false;
        }
        return true;
    }

    //CLOSER...
    public void close()
    {
        // Closing a file that is not open, or is damaged, does nothing. Otherwise the backing file
        // is closed and hasRead and isOpen are cleared, so a later delete or non-indexed rewrite
        // needs a new read after reopening.
        if (!isOpen || isDamaged)
        {
            return;
        }

        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            _ifile.close();
            break;

            case NUMBERED:
            _rfile.close();
            break;

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            _sfile.close();
            break;
        }
        hasRead = false;
        isOpen = false;
    }

    //CLOSER...
    public boolean deleteFile()
    {
        // Works through the backing object created by open and returns false when there is none.
        // For indexed files, each associate data set is deleted first: its path is the base path
        // with the data set name replaced by the associate name, and it is declared like the base
        // and opened with flag 0. Only associates that open are deleted.
        switch (baseDCB.getOrientation())
        {
            case INDEXED:
            if (_ifile == null)
            {
                return false;
            }
            if (baseDCB.getAssociates() != null)
            {
                for (String anAssociate : baseDCB.getAssociates())
                {
                    idxFile _associate = RecordFile.getIdxFile(_context, baseDCB.toString(baseDCB.getProtocols()) + baseDCB.getDatasetNamePath().replace(baseDCB.getDatasetName(), anAssociate));
                    _associate.declare(false, baseDCB.toString(baseDCB.getProtocols()) + baseDCB.getDatasetNamePath().replace(baseDCB.getDatasetName(), anAssociate), 0, _status, access,
                        _primkey, (baseDCB.getBlksize() == null ? 0 : baseDCB.getBlksize()), (baseDCB.getBlksize() == null ? 0 : baseDCB.getBlksize()),
                        false, baseDCB.getRecordMinimum(), baseDCB.getLrecl(), _occurs, baseDCB.isFixed() ? 1 : (baseDCB.isVariable() ? 2 : 0));
                    _associate.endDeclare();
                    if (_associate.open(0))
                    {
                        _associate.deleteFile();
                    }
                }
            }
            return _ifile.deleteFile();

            case NUMBERED:
            if (_rfile == null)
            {
                return false;
            }
            return _rfile.deleteFile();

            case NONINDEXED:
            case LINESEQUENTIAL:
            case LINEAR:
            if (_sfile == null)
            {
                return false;
            }
            return _sfile.deleteFile();
        }
        return false;
    }

    /**
     * The connection is handed to VDB-backed files during open, so setConnection must come after
     * setDCB (whose init clears it) and before open.
     */
    private Connection sqlConnection;
    /**
     * Kept between 1 and 4 by setReadMode and reset to 1 by init; readImpl folds values other than
     * 1 into the compare mode.
     */
    private int readMode;
    private boolean execCICSReadUpdate;

    /**
     * Stores the connection, which takes effect at the next open and is also checked by isOpen().
     */
    public void setConnection(final Connection con)
    {
        this.sqlConnection = con;
    }

    int tmp = 0;
    /**
     * Starts a unit of work on every backing file that exists; only the one created by the last
     * open, or cloned by the copy constructor, is non-null.
     */
    public void begin()
    {
        if (_ifile != null)
        {
            _ifile.begin();    
        }
        if (_rfile != null)
        {
            _rfile.begin();    
        }
        if (_sfile != null)
        {
            _sfile.begin();    
        }
    }

    /**
     * Rolls back on every backing file that exists, in the order indexed, relative, sequential.
     */
    public void rollback()
    {
        if (_ifile != null)
        {
            _ifile.rollback();    
        }
        if (_rfile != null)
        {
            _rfile.rollback();    
        }
        if (_sfile != null)
        {
            _sfile.rollback();    
        }
    }

    /**
     * Commits on every backing file that exists, in the same order as begin and rollback.
     */
    public void commit()
    {
        if (_ifile != null)
        {
            _ifile.commit();    
        }
        if (_rfile != null)
        {
            _rfile.commit();    
        }
        if (_sfile != null)
        {
            _sfile.commit();    
        }
    }

    /**
     * Command-line self-test. Flags pick read and/or write, indexed, sequential or line-sequential
     * orientation, and fixed or variable records; an unknown flag prints usage and exits. The
     * defaults are read plus write, indexed, variable records and the file name
     * test-cobol-file.dat.
     */
    public static void main(String[] args)
    {
        boolean testRead = false;
        boolean testWrite = false;
        boolean testIndexed = false;
        boolean testSequential = false;
        boolean testLineSequential = false;
        boolean testFixed = false;
        boolean testVariable = false;
        String fname = null;
        System.out.println("COBOLFile - test COBOL index file API");
        for (String flag : args)
        {
            if (flag.equals("-r"))
            {
                testRead = true;
            }
            else if (flag.equals("-w"))
            {
                testWrite = true;
            }
            else if (flag.equals("-i"))
            {
                testIndexed = true;
                testSequential = false;
                testLineSequential = false;
            }
            else if (flag.equals("-s"))
            {
                testIndexed = false;
                testSequential = true;
                testLineSequential = false;
            }
            else if (flag.equals("-l"))
            {
                testIndexed = false;
                testSequential = false;
                testLineSequential = true;
            }
            else if (flag.equals("-f"))
            {
                testFixed = true;
                testVariable = false;
            }
            else if (flag.equals("-v"))
            {
                testFixed = false;
                testVariable = true;
            }
            else if (fname == null && flag.charAt(0) != '-')
            {
                fname = flag;
            }
            else
            {
                System.out.println("java COBOLFile [-r] [-w] [-i|s|l] [-f|v] my-test-file.dat");
                System.out.println("   -r   -- read the file");
                System.out.println("   -w   -- write the file");
                System.out.println("   -i|s|l -- index or sequentail or line-sequential test");
                System.out.println("   -f|v -- fixed or variable test");
                System.exit(1);
            }
        }
        // With neither -r nor -w, both phases run, so the file is written before it is read back.
        if (!testRead && !testWrite)
        {
            testWrite = true;
            testRead = true;
        }
        if (!testIndexed && !testSequential && !testLineSequential)
        {
            testIndexed = true;
        }
        if (!testFixed && !testVariable)
        {
            testVariable = true;
        }
        if (fname == null)
        {
            fname = "test-cobol-file.dat";
        }

        DCB.Orientation orientation;
        int keySize;
        if (testIndexed)
        {
            orientation = DCB.Orientation.INDEXED;
            keySize = 8;
        }
        else if (testSequential)
        {
            orientation = DCB.Orientation.NONINDEXED;
            keySize = 0;
        }
        else if (testLineSequential)
        {
            orientation = DCB.Orientation.LINESEQUENTIAL;
            keySize = 0;
        }
        else
        {
            orientation = DCB.Orientation.LINEAR;
            keySize = 0;
        }
        DCB.RecordFormat recordformat;
        int minRecSize;
        int maxRecSize;
        if (testFixed)
        {
            recordformat = DCB.RecordFormat.F;
            minRecSize = 80;
            maxRecSize = 80;
        }
        else if (testVariable)
        {
            recordformat = DCB.RecordFormat.V;
            minRecSize = 1;
            maxRecSize = 80;
        }
        else
        {
            recordformat = DCB.RecordFormat.U;
            minRecSize = 1;
            maxRecSize = 1;
        }
        COBOLFile f = null;
        try
        {
            // Indexed tests use an 8-byte key at offset 0, so the first eight characters of each
            // test record are its key. Variable tests take records of 1..80 bytes, and fixed tests
            // 80..80.
            f = new COBOLFile(orientation, recordformat, null, fname, minRecSize, maxRecSize, new Integer[]{0}, new Integer[]{keySize});
        }
        catch(NoClassDefFoundError e)
        {
            System.out.println("FAIL: exception on open(write): " + e);
            System.exit(1);
        }
        if (testWrite)
        {
            // Three records are written in non-sorted key order; in indexed mode each is later
            // found by key, while sequential modes read them back in write order.
            f.open(Mode.WRITE);
            if (!f.write("12345678hi there".getBytes()))
            {
                System.out.println("FAIL: could not write record with key 12345678");
            }
            if (!f.write("87654321bye there".getBytes()))
            {
                System.out.println("FAIL: could not write record with key 87654321");
            }
            if (!f.write("00000000first record".getBytes()))
            {
                System.out.println("FAIL: could not write record with key 00000000");
            }
            f.close();
        }
        if (testRead)
        {
            f.open(Mode.READ);
            byte[] buf;
            String keymsg;
            if (orientation == DCB.Orientation.INDEXED)
            {
                buf = f.read("87654321".getBytes());
                keymsg = " with key 87654321=";
            }
            else
            {
                buf = f.read();
                keymsg = " is=";
            }
            if (buf != null)
            {
                System.out.println("PASS record length " + buf.length + keymsg + new String(buf));
            }
            else
            {
                System.out.println("FAIL: record 87654321 not found, status=" + f.getStatus());
            }
            if (orientation == DCB.Orientation.INDEXED)
            {
                buf = f.read("00000000".getBytes());
                keymsg = " with key 00000000=";
            }
            else
            {
                buf = f.read();
                keymsg = " is=";
            }
            if (buf != null)
            {
                System.out.println("PASS record length " + buf.length + keymsg + new String(buf));
            }
            else
            {
                System.out.println("FAIL: record 00000000 not found, status=" + f.getStatus());
            }
            if (orientation == DCB.Orientation.INDEXED)
            {
                buf = f.read("12345678".getBytes());
                keymsg = " with key 12345678=";
            }
            else
            {
                buf = f.read();
                keymsg = " is=";
            }
            if (buf != null)
            {
                System.out.println("PASS record length " + buf.length + keymsg + new String(buf));
            }
            else
            {
                System.out.println("FAIL: record 12345678 not found, status=" + f.getStatus());
            }
            if (orientation == DCB.Orientation.INDEXED)
            {
                // "UNKNOWN" is 7 bytes against the 8-byte key, so the read compares on 7 bytes and
                // a PASS is printed only when no record matches; sequential modes instead expect
                // end of file on the fourth read.
                buf = f.read("UNKNOWN".getBytes());
                keymsg = " with key UNKNOWN=";
            }
            else
            {
                buf = f.read();
                keymsg = " should have been EOF but was=";
            }
            if (buf != null)
            {
                System.out.println("FAIL record length " + buf.length + keymsg + new String(buf));
            }
            else
            {
                System.out.println("PASS: record UNKNOWN not found, status=" + f.getStatus());
            }
        }
    }
}
