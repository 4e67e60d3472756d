/*
 * Describes one dataset's attributes and keeps them as text properties in a ".dcb" file in the
 * dataset's directory, under keys of the form "<dataset>-<key>". A load finds that file, takes an
 * exclusive lock and reads it whole. It then fills any unset fields from this dataset's entries
 * and applies built-in defaults. If anything changed, it writes the file back. The setters cascade
 * into each other: key arrays force the VS organization and INDEXED orientation, orientations
 * force an organization, and record formats swap the IBMV/IBMVB protocols. The changed flag, the
 * lock, the onDisk and isDamaged flags and the loaded properties are shared state between load,
 * save and delete. saveDCB rewrites only this dataset's keys and keeps every other dataset's
 * entries in the same file.
 */
package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.LogSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Data Control Block (DCB) management.
 *
 * The DCB describes a dataset: its organization, the orientation of its
 * records, the protocols used to access it, its record format, record size
 * expressed as min/avg/max and its block size. For generation datasets the
 * DCB holds the generation limit.
 *
 * Indexed (and numbered) datasets also carry their primary key and any
 * alternate keys, which may allow duplicates and may be grouped.
 *
 * This DCB class stores its results in the ".dcb" file within the same
 * directory as the associated dataset.
 */


public class DCB {
	// descriptive enumerations
	public static enum RecordFormat {F, FS, V, U, FB, VB, FBS, VBS, FBA, VBA}
	public static enum Organization {PS, PO, GDG, VS, TAPE}
	public static enum Orientation {INDEXED,NONINDEXED,LINEAR,NUMBERED,LINESEQUENTIAL}
	/**
	 * setProtocol parses these from colon-separated names. toString(Protocol) writes EISAM back as
	 * "EC", so an EISAM entry that is saved and loaded again comes back as EC.
	 */
	public static enum Protocol {EC, MF, MF3, MF8, ENV, REMOTE, CISAM, DISAM, EISAM, AS400, ACU, IBM, IBMV, IBMVB, SYNC, VSQL, VDB, CB,ROX}



	// DCB fields

    // bits of notSticky, marking attributes that were only filled in with defaults
    protected final static int    STICKY_ORGANIZATION = 0x0001;
    /**
     * Each STICKY_* value is a separate bit, so the four can be combined in the one notSticky byte
     * and tested with a mask, as in (notSticky & STICKY_ORIENTATION) == STICKY_ORIENTATION.
     */
    protected final static int    STICKY_ORIENTATION = 0x0002;
    protected final static int    STICKY_RECORDFORMAT = 0x0004;
    protected final static int    STICKY_CHARSET = 0x0008;
    // property keys, stored as <dataset name>-<key> = <value>
    protected final static String KEY_ORGANIZATION = "dsorg";
    protected final static String KEY_ORIENTATION = "orient";
    protected final static String KEY_RECORDFORMAT = "recfm";
    protected final static String KEY_PROTOCOL = "proto";
    protected final static String KEY_RECORDMINIMUM = "recmin";
    protected final static String KEY_RECORDAVERAGE = "recavg";
    protected final static String KEY_LRECL = "lrecl";
    protected final static String KEY_BLKSIZE = "blksize";
    protected final static String KEY_LIMIT = "limit";
    /**
     * Loaded keys are matched with endsWith after the dataset prefix check. "altkeylens" and
     * "altkeyoffs" end in "s", so they never match "keylen" or "keyoff" and the primary and
     * alternate key entries stay apart.
     */
    protected final static String KEY_KEYLENGTH = "keylen";
    protected final static String KEY_KEYOFFSET = "keyoff";
    protected final static String KEY_ALTKEYOFFSETS = "altkeyoffs";
    protected final static String KEY_ALTKEYLENGTHS = "altkeylens";
    protected final static String KEY_ALTKEYDUPLICATES = "altkeydups";
    protected final static String KEY_ALTKEYGROUPS = "altkeygroups";
    protected final static String KEY_LABEL = "label";
    protected final static String KEY_EXPDT = "expdt";
    protected final static String KEY_REUSE = "reuse";
    protected final static String KEY_RELATE = "relate";
    protected final static String KEY_ASSOCIATES = "associates";
    protected final static String KEY_CHARSET = "charset";
    protected final static String KEY_PATH = "path";

    /**
     * This field is static and shared by every instance. loadDCB puts a message here when it
     * cannot create the .dcb file and resets it to the empty string after a successful load.
     */
    public static String LastError = "";

    /**
     * A null field means "not set". merge2, merge(Properties), mergeDefaultAttributes and
     * loadDCBFromSystemProp fill only null fields, and saveDCB removes the matching key for each
     * null field.
     */
    protected Organization         organization;
	protected Orientation 	       orientation;
	protected RecordFormat 	       recordFormat;
    protected EnumSet<Protocol>    protocols;

    protected Integer 	           recordMinimum;
    protected Integer 	           recordAverage;
    /**
     * lrecl also serves as the record maximum: getRecordMaximum and setRecordMaximum read and
     * write this same field, and fixed formats tie it to recordMinimum and recordAverage.
     */
    protected Integer 			   lrecl;
    protected Integer 			   blksize;
    /**
     * bufno and bufsize are never written by saveDCB. bufno is copied only by merge and merge2,
     * and setBufno does not mark the DCB changed.
     */
    protected transient Integer    bufno;
    protected transient Integer    bufsize;
    /**
     * Cleared by setOrganization whenever the organization becomes anything but GDG; setLimit in
     * turn forces GDG.
     */
    protected Integer 			   limit;   //for GDG Organization

    /**
     * The key arrays hold one entry per key part. The four altKey arrays are parallel, with one
     * entry per alternate key. toString prints keys only when the lengths of the paired arrays
     * agree.
     */
    protected Integer[]   keyOffset;
    protected Integer[]   keyLength;
    protected Integer[]   altKeyOffsets;
    protected Integer[]   altKeyLengths;
    protected Boolean[]   altKeyDuplicates;
    /**
     * A group value of -1 means the alternate key is in no group. merge(Properties) fills every
     * slot with -1 when offsets are loaded without groups.
     */
    protected Integer[]   altKeyGroups;


    // dataset name, name as configured on system/file name computed from actual path
    protected String    datasetName;
    /**
     * Holds the dataset path after extractPath has removed any "PROTO:" prefixes. loadDCB, saveDCB
     * and exists derive the .dcb location from it.
     */
    protected String    datasetNamePath;
    /**
     * Recomputed from datasetNamePath on every load and save. It points inside the path when that
     * is a directory, to ".dcb" beside the file otherwise, and to a bare ".dcb" in the working
     * directory when there is no parent.
     */
    protected String 	dcbPath; 			// path to the DCB file

    // Data Control Block (as in actual ".dcb" file is also a properties object)
    // Property key signature <dataset name>-<property name> as a string
    protected String 	expdt;
    protected Boolean   reuse;
    protected String 	relate;
    /**
     * addAssociate puts new names at index 0, so the newest associate comes first.
     */
    protected String[]  associates;
    protected String    path;
    /**
     * Holds the whole .dcb file, including entries of other datasets in the same directory.
     * saveDCB replaces only this dataset's keys and stores the rest unchanged.
     */
    protected Properties     properties;


    /**
     * The exclusive lock on the .dcb file taken by loadDCB or saveDCB(). saveDCB(raf) or unlockDCB
     * releases it.
     */
    protected FileLock       fileLock;
    protected boolean        onDisk;
    /**
     * Set by most setters when a value really changes. The load methods write the file back only
     * when it is true, and a successful save clears it.
     */
    protected boolean        changed;
    /**
     * Once set, loadDCB, saveDCB and deleteDCB do nothing and toString returns only a warning
     * text.
     */
    protected boolean        isDamaged;
    protected Integer        label;
    protected String         charset;
    /**
     * Holds the STICKY_* bits. setDefaultAttributes sets a bit when it fills a field with a
     * built-in default, so mergeDefaultAttributes may still replace that field from properties.
     */
    protected byte           notSticky;


    /**
     * Resets every field to null or false and clears notSticky. The constructors use it, and
     * exists uses it to reuse a factory instance as scratch space.
     */
    private void init() {
        this.datasetName = null;
        this.datasetNamePath = null;
        
        this.organization = null;
        this.orientation = null;
        this.recordFormat = null;
        this.protocols = null;
        this.recordMinimum = null;
        this.recordAverage = null;
        this.lrecl = null;
        this.blksize = null;
        this.bufno = null;
        this.bufsize = null;
        this.limit = null;
        this.keyOffset = null;
        this.keyLength = null;
        this.altKeyOffsets = null;
        this.altKeyLengths = null;
        this.altKeyDuplicates = null;
        this.altKeyGroups = null;
        this.dcbPath = null;
        this.properties = null;
        this.label = null;
        this.expdt = null;
        this.reuse = null;
        this.relate = null;
        this.associates = null;
        this.path = null;
        this.fileLock = null;
        this.onDisk = false;
        this.isDamaged = false;
        this.changed = false;
        this.charset = null;
        
        this.notSticky = 0x00;
    }
    
    /**
     * DCB 
     */
	public DCB() {
        // Gives an empty DCB with no properties object. A load is needed before merge(Properties),
        // expiredDSNs or removeDCB, which all use properties.
        this.init();
	}

	/**
	 * merge copies only cpy's non-null fields into a new object whose fields all start null, so
	 * the copy mirrors what cpy has set. Arrays are copied, but the protocols EnumSet is assigned
	 * by reference, so later addProtocol calls on either object show in both.
	 */
	public DCB(DCB cpy)	{
		this.merge(cpy);
        // merged would pick up the following, override
        this.dcbPath = cpy.dcbPath;
        // The copy starts without the file contents and without the lock. A load or saveDCB()
        // reads the file again for it.
        this.properties = null;
        this.fileLock = null;
        this.onDisk = cpy.onDisk;

        this.isDamaged = cpy.isDamaged;
        this.changed = cpy.changed;
        this.notSticky = cpy.notSticky;
	}

    /**
     * Merging the set attributes of cpy over anything 
     * @param cpy
     */
	public void merge(DCB cpy){
        // Assigns fields directly rather than through the setters. No cascade runs and changed is
        // not set, and a null in cpy never clears a value here.
        if (cpy.datasetName!=null)          this.datasetName = cpy.datasetName;
        if (cpy.datasetNamePath!=null)      this.datasetNamePath = cpy.datasetNamePath;
        if (cpy.organization!=null)         this.organization = cpy.organization;
        if (cpy.orientation!=null)		   this.orientation = cpy.orientation;
        if (cpy.recordFormat!=null)		   this.recordFormat = cpy.recordFormat;
        if (cpy.protocols!=null) {
            this.protocols = cpy.protocols;
        }
        if (cpy.recordMinimum!=null)		   this.recordMinimum = cpy.recordMinimum;
        if (cpy.recordAverage!=null)		   this.recordAverage = cpy.recordAverage;
        if (cpy.lrecl!=null)			   this.lrecl = cpy.lrecl;
        if (cpy.blksize!=null)			   this.blksize = cpy.blksize;
        if (cpy.bufno!=null)			   this.bufno = cpy.bufno;
        if (cpy.limit!=null)			   this.limit = cpy.limit;
        if (cpy.keyOffset!=null)		   { this.keyOffset = new Integer[cpy.keyOffset.length];
                                               System.arraycopy(cpy.keyOffset,0,this.keyOffset,0,cpy.keyOffset.length);
                                             }
        if (cpy.keyLength!=null)		   { this.keyLength = new Integer[cpy.keyLength.length];
                                               System.arraycopy(cpy.keyLength,0,this.keyLength,0,cpy.keyLength.length);
                                             }
        if (cpy.altKeyOffsets!=null)	   { this.altKeyOffsets = new Integer[cpy.altKeyOffsets.length];
                                               System.arraycopy(cpy.altKeyOffsets,0,this.altKeyOffsets,0,cpy.altKeyOffsets.length);
                                             }
        if (cpy.altKeyLengths!=null)	   { this.altKeyLengths = new Integer[cpy.altKeyLengths.length];
                                               System.arraycopy(cpy.altKeyLengths,0,this.altKeyLengths,0,cpy.altKeyLengths.length);
                                             }
        if (cpy.altKeyDuplicates!=null)	   { this.altKeyDuplicates = new Boolean[cpy.altKeyDuplicates.length];
                                               System.arraycopy(cpy.altKeyDuplicates,0,this.altKeyDuplicates,0,cpy.altKeyDuplicates.length);
                                             }
        if (cpy.altKeyGroups!=null)		   { this.altKeyGroups = new Integer[cpy.altKeyGroups.length];
                                               System.arraycopy(cpy.altKeyGroups,0,this.altKeyGroups,0,cpy.altKeyGroups.length);
                                             }
        if (cpy.label!=null)		    	   this.label = cpy.label;
        if (cpy.expdt!=null)		    	   this.expdt = cpy.expdt;
        if (cpy.reuse!=null)			   this.reuse = cpy.reuse;
        if (cpy.relate!=null)			   this.relate = cpy.relate;
        if (cpy.path!=null)			   	   this.path = cpy.path;
        if (cpy.associates!=null)	   	   {   this.associates = new String[cpy.associates.length];
            System.arraycopy(cpy.associates,0,this.associates,0,cpy.associates.length);
        }
        if (cpy.dcbPath!=null) this.dcbPath = cpy.dcbPath;
        if (cpy.charset!=null) this.charset = cpy.charset;

	}

    /**
     * Merging cpy as source of defaults for the attributes this has not set
     * @param cpy
     */
    public void merge2(DCB cpy){
        // Has the reverse precedence of merge: this object's own values win, and cpy only fills
        // gaps. Like merge it assigns directly, so no setter cascade runs.
        if (this.datasetName==null && cpy.datasetName!=null)          this.datasetName = cpy.datasetName;
        if (this.datasetNamePath==null && cpy.datasetNamePath!=null)      this.datasetNamePath = cpy.datasetNamePath;
        if (this.organization==null && cpy.organization!=null)         this.organization = cpy.organization;
        if (this.orientation==null && cpy.orientation!=null)		   this.orientation = cpy.orientation;
        if (this.recordFormat==null && cpy.recordFormat!=null)		   this.recordFormat = cpy.recordFormat;
        if (this.protocols==null && cpy.protocols!=null)             this.protocols = cpy.protocols;
        if (this.recordMinimum==null && cpy.recordMinimum!=null)	   this.recordMinimum = cpy.recordMinimum;
        if (this.recordAverage==null && cpy.recordAverage!=null)	   this.recordAverage = cpy.recordAverage;
        if (this.lrecl==null && cpy.lrecl!=null)		   this.lrecl = cpy.lrecl;
        if (this.blksize==null && cpy.blksize!=null)		   this.blksize = cpy.blksize;
        if (this.bufno==null && cpy.bufno!=null)		   this.bufno = cpy.bufno;
        if (this.limit==null && cpy.limit!=null)		   this.limit = cpy.limit;
        if (this.keyOffset==null && cpy.keyOffset!=null)   { this.keyOffset = new Integer[cpy.keyOffset.length];
                                                             System.arraycopy(cpy.keyOffset,0,this.keyOffset,0,cpy.keyOffset.length);
                                                           }
        if (this.keyLength==null && cpy.keyLength!=null)   { this.keyLength = new Integer[cpy.keyLength.length];
                                                             System.arraycopy(cpy.keyLength,0,this.keyLength,0,cpy.keyLength.length);
                                                           }
        if (this.altKeyOffsets==null && cpy.altKeyOffsets!=null)	  { this.altKeyOffsets = new Integer[cpy.altKeyOffsets.length];
                                                                        System.arraycopy(cpy.altKeyOffsets,0,this.altKeyOffsets,0,cpy.altKeyOffsets.length);
                                                                     }
        if (this.altKeyLengths==null && cpy.altKeyLengths!=null)	  { this.altKeyLengths = new Integer[cpy.altKeyLengths.length];
                                                                        System.arraycopy(cpy.altKeyLengths,0,this.altKeyLengths,0,cpy.altKeyLengths.length);
                                                                       }
        if (this.altKeyDuplicates==null && cpy.altKeyDuplicates!=null)   { this.altKeyDuplicates = new Boolean[cpy.altKeyDuplicates.length];
                                                                           System.arraycopy(cpy.altKeyDuplicates,0,this.altKeyDuplicates,0,cpy.altKeyDuplicates.length);
                                                                          }
        if (this.altKeyGroups==null && cpy.altKeyGroups!=null)		 { this.altKeyGroups = new Integer[cpy.altKeyGroups.length];
                                                                       System.arraycopy(cpy.altKeyGroups,0,this.altKeyGroups,0,cpy.altKeyGroups.length);
                                                                        }
        if (this.label==null && cpy.label!=null)		    	   this.label = cpy.label;
        if (this.expdt==null && cpy.expdt!=null)		    	   this.expdt = cpy.expdt;
        if (this.reuse==null && cpy.reuse!=null)			   this.reuse = cpy.reuse;
        if (this.relate==null && cpy.relate!=null)			   this.relate = cpy.relate;
        if (this.path==null && cpy.path!=null)			   	   this.path = cpy.path;
        if (this.associates==null && cpy.associates!=null)	   { this.associates = new String[cpy.associates.length];
                                                                   System.arraycopy(cpy.associates,0,this.associates,0,cpy.associates.length);
                                                                   }
        if (this.dcbPath==null && cpy.dcbPath!=null) this.dcbPath = cpy.dcbPath;
        if (this.charset==null && cpy.charset!=null) this.charset = cpy.charset;
    }

    /**
     * Merging the given properties and filling unset attributes from this dataset's entries
     * @param props
     */
    public void merge(Properties props){
        // The given entries are first copied into the loaded properties, so saveDCB will also
        // store them. Then only keys with this dataset's prefix are applied.
        this.properties.putAll(props);
        String sw = this.datasetName + "-";

        Enumeration<Object> keys = this.properties.keys();
        // Properties keys are taken to be Strings. A non-String key would fail later with a
        // ClassCastException.
        final List<String> list = (List<String>) (List<?>) Collections.list(keys);
        // Sorting fixes the order in which the cascading setters run. For "DS-dsorg=VS",
        // "DS-keylen=8", "DS-keyoff=0" and "DS-orient=INDEXED", dsorg sets VS, keylen keeps VS,
        // keyoff sets INDEXED, and orient is then a no-op. Because "altkeydups" sorts before
        // "dsorg" and already sets VS, a later dsorg entry is skipped, since organization is no
        // longer null.
        Collections.sort(list);
        for (String aKey : list) {
            if (aKey.startsWith(sw)) {
                try {
                    if (this.organization == null && aKey.endsWith(KEY_ORGANIZATION)) setOrganization(this.properties.getProperty(aKey));
                    else if (this.orientation == null && aKey.endsWith(KEY_ORIENTATION)) setOrientation(this.properties.getProperty(aKey));
                    else if (this.recordFormat == null && aKey.endsWith(KEY_RECORDFORMAT)) setRecordFormat(this.properties.getProperty(aKey));
                    else if (this.protocols == null && aKey.endsWith(KEY_PROTOCOL)) setProtocol(this.properties.getProperty(aKey));
                    else if (this.recordMinimum == null && aKey.endsWith(KEY_RECORDMINIMUM)) setRecordMinimum(Integer.parseInt(this.properties.getProperty(aKey)));
                    else if (this.recordAverage == null && aKey.endsWith(KEY_RECORDAVERAGE)) setRecordAverage(Integer.parseInt(this.properties.getProperty(aKey)));
                    else if (this.lrecl == null && aKey.endsWith(KEY_LRECL)) setLrecl(Integer.parseInt(this.properties.getProperty(aKey)));
                    else if (this.blksize == null && aKey.endsWith(KEY_BLKSIZE)) setBlksize(Integer.parseInt(this.properties.getProperty(aKey)));
                    else if (this.limit == null && aKey.endsWith(KEY_LIMIT)) setLimit(Integer.parseInt(this.properties.getProperty(aKey)));
                    else if (this.keyLength == null && aKey.endsWith(KEY_KEYLENGTH)) setKeyLength(toIntegerArray(this.properties.getProperty(aKey)));
                    else if (this.keyOffset == null && aKey.endsWith(KEY_KEYOFFSET)) setKeyOffset(toIntegerArray(this.properties.getProperty(aKey)));
                    else if (this.altKeyOffsets == null && aKey.endsWith(KEY_ALTKEYOFFSETS)) setAltKeyOffsets(toIntegerArray(this.properties.getProperty(aKey)));
                    else if (this.altKeyLengths == null && aKey.endsWith(KEY_ALTKEYLENGTHS)) setAltKeyLengths(toIntegerArray(this.properties.getProperty(aKey)));
                    else if (this.altKeyDuplicates == null && aKey.endsWith(KEY_ALTKEYDUPLICATES)) setAltKeyDuplicates(toBooleanArray(this.properties.getProperty(aKey)));
                    else if (this.altKeyGroups == null && aKey.endsWith(KEY_ALTKEYGROUPS)) setAltKeyGroups(toIntegerArray(this.properties.getProperty(aKey)));
                    else if (this.label == null && aKey.endsWith(KEY_LABEL)) setLabel(Integer.parseInt(this.properties.getProperty(aKey)));
                    else if (this.expdt == null && aKey.endsWith(KEY_EXPDT)) setExpdt(this.properties.getProperty(aKey));
                    else if (this.reuse == null && aKey.endsWith(KEY_REUSE)) setReuse("true".equals(this.properties.getProperty(aKey)));
                    else if (this.relate == null && aKey.endsWith(KEY_RELATE)) setRelate(this.properties.getProperty(aKey));
                    else if (this.path == null && aKey.endsWith(KEY_PATH)) setPath(this.properties.getProperty(aKey));
                    else if (this.associates == null && aKey.endsWith(KEY_ASSOCIATES)) setAssociates(toStringArray(this.properties.getProperty(aKey)));
                    else if (this.charset == null && aKey.endsWith(KEY_CHARSET)) setCharset(this.properties.getProperty(aKey));
                } catch(InvalidDCBException | NumberFormatException e) { /* invalid entries are ignored */}
            }
        }
        // set the default group of all the altKeys if its not set.
        if (this.altKeyOffsets!=null && this.altKeyGroups == null) {
            // Example: with three alternate key offsets and no groups entry, the groups become
            // [-1,-1,-1]. toString and saveDCB can then treat all four arrays as having the same
            // length.
            Integer[] groups = new Integer[this.altKeyOffsets.length];
            Arrays.fill(groups, -1);
            this.setAltKeyGroups(groups);
        }
    }




    /**
     * Fills only null fields, so loaded values are kept. Each setter marks changed, so a load that
     * needed any default writes the file back. The order is organization, then orientation, then
     * record format: PS and then LINESEQUENTIAL cause no cascade, and V is not fixed, so it does
     * not switch the orientation to NONINDEXED.
     */
    protected void setDefaultAttributes(){
        if (this.organization==null){
            this.setOrganization(Organization.PS);
            this.notSticky |= DCB.STICKY_ORGANIZATION;
        }
        if (this.orientation==null){
            this.setOrientation(Orientation.LINESEQUENTIAL);
            this.notSticky |= DCB.STICKY_ORIENTATION;
        }
        if (this.recordFormat==null){
            this.setRecordFormat(RecordFormat.V);
            this.notSticky |= DCB.STICKY_RECORDFORMAT;
        }
        if (this.charset==null){
            this.setCharset("ISO-8859-1");
            this.notSticky |= DCB.STICKY_CHARSET;
        }
    }

    /**
     * loading of defaults from the dataset's and the DEFAULT- entries;
     * attributes only filled in with defaults may be overridden
     * @param props
     */
    public void mergeDefaultAttributes(Properties props){
        // Runs two passes over the sorted keys, first with the dataset's own prefix and then with
        // "DEFAULT-". A field filled in the first pass is no longer null, so DEFAULT- entries only
        // fill what remains, except for the four attributes whose notSticky bit is set. Every
        // applied entry sets changed, and loadDCB uses that to decide whether to create a missing
        // .dcb file.
        Enumeration<Object> keys =  props.keys();
        final List<String> list = (List<String>) (List<?>) Collections.list(keys);
        Collections.sort(list);

        for (String dsnPrefix : new String[]{ this.datasetName + "-" , "DEFAULT-"}) {
            for (String aKey : list) {
                if (aKey.startsWith(dsnPrefix)) {
                    try {
                        if ((this.organization == null || (this.notSticky & DCB.STICKY_ORGANIZATION) == DCB.STICKY_ORGANIZATION) && aKey.endsWith(DCB.KEY_ORGANIZATION)) { setOrganization(props.getProperty(aKey)); changed = true;}
                        else if ((this.orientation == null || (this.notSticky & DCB.STICKY_ORIENTATION) == DCB.STICKY_ORIENTATION) && aKey.endsWith(DCB.KEY_ORIENTATION)) { setOrientation(props.getProperty(aKey)); changed = true;}
                        else if ((this.recordFormat == null || (this.notSticky & DCB.STICKY_RECORDFORMAT) == DCB.STICKY_RECORDFORMAT) && aKey.endsWith(DCB.KEY_RECORDFORMAT)) { setRecordFormat(props.getProperty(aKey)); changed = true;}
                        else if (this.protocols == null && aKey.endsWith(DCB.KEY_PROTOCOL)) { setProtocol(props.getProperty(aKey)); changed = true;}
                        else if (this.recordMinimum == null && aKey.endsWith(DCB.KEY_RECORDMINIMUM)) { setRecordMinimum(Integer.parseInt(props.getProperty(aKey))); changed = true;}
                        else if (this.recordAverage == null && aKey.endsWith(DCB.KEY_RECORDAVERAGE)) { setRecordAverage(Integer.parseInt(props.getProperty(aKey))); changed = true;}
                        else if (this.lrecl == null && aKey.endsWith(DCB.KEY_LRECL)) { setLrecl(Integer.parseInt(props.getProperty(aKey))); changed = true;}
                        else if (this.blksize == null && aKey.endsWith(DCB.KEY_BLKSIZE)) { setBlksize(Integer.parseInt(props.getProperty(aKey))); changed = true;}
                        else if (this.limit == null && aKey.endsWith(DCB.KEY_LIMIT)) { setLimit(Integer.parseInt(props.getProperty(aKey))); changed = true;}
                        else if (this.keyLength == null && aKey.endsWith(DCB.KEY_KEYLENGTH)) { setKeyLength(toIntegerArray(props.getProperty(aKey))); changed = true;}
                        else if (this.keyOffset == null && aKey.endsWith(DCB.KEY_KEYOFFSET)) { setKeyOffset(toIntegerArray(props.getProperty(aKey))); changed = true;}
                        else if (this.altKeyOffsets == null && aKey.endsWith(DCB.KEY_ALTKEYOFFSETS)) { setAltKeyOffsets(toIntegerArray(props.getProperty(aKey))); changed = true;}
                        else if (this.altKeyLengths == null && aKey.endsWith(DCB.KEY_ALTKEYLENGTHS)) { setAltKeyLengths(toIntegerArray(props.getProperty(aKey))); changed = true;}
                        else if (this.altKeyDuplicates == null && aKey.endsWith(DCB.KEY_ALTKEYDUPLICATES)) { setAltKeyDuplicates(toBooleanArray(props.getProperty(aKey))); changed = true;}
                        else if (this.altKeyGroups == null && aKey.endsWith(DCB.KEY_ALTKEYGROUPS)) { setAltKeyGroups(toIntegerArray(props.getProperty(aKey))); changed = true;}
                        else if (this.label == null && aKey.endsWith(DCB.KEY_LABEL)) { setLabel(Integer.parseInt(props.getProperty(aKey))); changed = true;}
                        else if (this.expdt == null && aKey.endsWith(DCB.KEY_EXPDT)) { setExpdt(props.getProperty(aKey)); changed = true;}
                        else if (this.reuse == null && aKey.endsWith(DCB.KEY_REUSE)) { setReuse("true".equals(props.getProperty(aKey))); changed = true;}
                        else if (this.relate == null && aKey.endsWith(DCB.KEY_RELATE)) { setRelate(props.getProperty(aKey)); changed = true;}
                        else if (this.path == null && aKey.endsWith(DCB.KEY_PATH)) { setPath(props.getProperty(aKey)); changed = true;}
                        else if (this.associates == null && aKey.endsWith(DCB.KEY_ASSOCIATES)) { setAssociates(toStringArray(props.getProperty(aKey))); changed = true;}
                        else if ((this.charset == null || (this.notSticky & DCB.STICKY_CHARSET) == DCB.STICKY_CHARSET) && aKey.endsWith(DCB.KEY_CHARSET)) { setCharset(props.getProperty(aKey)); changed = true;}
                    } catch (InvalidDCBException | NumberFormatException e) { /* invalid entries are ignored */}
                }
            }
        }
    }

	
	/**
	 * Builds a DCB without touching the disk. The properties are empty, the path has its prefixes
	 * removed, and protocols come from those prefixes. For "MF:CISAM:/data/X" the path becomes
	 * "/data/X" and the protocols {MF, CISAM}.
	 */
	public DCB(String dsn, String dsnPath){
        this.init();
		this.properties = new Properties();
		this.datasetName = dsn;
	    this.datasetNamePath = extractPath(dsnPath);
        try {
            this.setProtocol(extractProtocols(dsnPath));
        } catch (InvalidDCBException e) {}
        // Only without an explicit name is one derived from the directory's .dcb entries or the
        // file name.
        if (this.datasetName==null) this.deriveDatasetName();
	}

	
	/**
	 * Loads before looking at the path prefixes, so protocols stored in the .dcb file take
	 * precedence. The prefixes are used only when the load left no protocols.
	 */
	public DCB(String dsn, String dsnPath, boolean forUpdate) {
        this.init();
		this.datasetName = dsn;
	    this.datasetNamePath = extractPath(dsnPath);
        if (this.datasetName==null) this.deriveDatasetName();
        this.loadDCB(forUpdate);
		// the loaded DCB may already have set the protocol
		if (this.protocols==null || this.protocols.size()==0) {
            try {
                this.setProtocol(extractProtocols(dsnPath));
            } catch (InvalidDCBException e) {}
		}
        // A missing lrecl after the load is taken as a sign that the file had no entry for this
        // dataset.
        if (this.lrecl==null && LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.warning("DataSet Name not found in dcb using defaults : " + this.datasetName);
            LogSetup.LOGGER.warning("looked in  : " + dsnPath);
        }
	}

    /**
     * Answers without locking this DCB. It checks system properties first, then the database mode,
     * and only then reads the .dcb file under a shared lock. It returns true as soon as any key
     * starts with "<dsn>-", and false on a missing path or file and on every listed read error.
     */
    public synchronized static boolean exists(String dsn, String dsnPath) {
        if ((System.getProperty(dsn + "-dsorg")!=null) || (System.getProperty(dsn + "-proto")!=null))
        return true;

        // In database mode the .dcb file is not consulted at all.
        if (DCBFactory.isModeDcbDB()) return DCBDB.exists(dsn, dsnPath);

        DCB tmp  = DCBFactory.getInstance();
        tmp.init();
        tmp.datasetName = dsn;
        tmp.datasetNamePath = extractPath(dsnPath);
        try {
            tmp.setProtocol(extractProtocols(dsnPath));
        } catch (InvalidDCBException e) {}
        if (tmp.datasetName==null) tmp.deriveDatasetName();
        // Without a path no .dcb location can be derived, so the dataset counts as absent.
        if (tmp.datasetNamePath==null) {
            return false;
        }
        tmp.properties = new Properties();
        File dsnFile = new File(tmp.datasetNamePath);
        File dcbFile = null;
        if (dsnFile.exists()) {
            // Uses the same location rule as loadDCB, so both look at the same file.
            if (dsnFile.isDirectory()) tmp.dcbPath = dsnFile.getAbsolutePath() + File.separator + ".dcb";
        	else if (dsnFile.getParentFile()==null) tmp.dcbPath = ".dcb";
        	else tmp.dcbPath = dsnFile.getParentFile().getAbsolutePath()+File.separator+".dcb";
        } else {
            if (dsnFile.getParentFile()==null) tmp.dcbPath = ".dcb";
        	else tmp.dcbPath = dsnFile.getParentFile().getAbsolutePath()+File.separator+".dcb";
        }

        dcbFile = new File(tmp.dcbPath);
        if (!dcbFile.exists())
            return false;
        try {

            // A shared lock (third argument true) needs only a readable channel, so the file is
            // opened in "r" mode. This lets several readers check at once.
            RandomAccessFile randomAccessFile =  new RandomAccessFile(dcbFile, "r");
            FileChannel rafchan = randomAccessFile.getChannel();
            tmp.fileLock  = rafchan.lock(0L,Long.MAX_VALUE,true);
            InputStream is = Channels.newInputStream(rafchan);
            tmp.properties.load(is);
            tmp.fileLock.release();
            tmp.fileLock = null;
            randomAccessFile.close();
            randomAccessFile = null;
        } catch (OverlappingFileLockException e) {
            return false;
        } catch (AsynchronousCloseException e) {
            return false;
        } catch (FileLockInterruptionException e) {
            return false;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        if (tmp.datasetName!=null) {
            String sw = tmp.datasetName + "-";
            final Enumeration<Object> keys = tmp.properties.keys();
            while (keys.hasMoreElements()) {
                String aKey = (String) keys.nextElement();
                if (aKey.startsWith((sw))) {
                    return true;
                }
            }
        }
        return false;
    }

	// always, return all the internals
	
	/**
	 * accessor getOrganization()
	 * @return
	 */
	public Organization getOrganization(){ return this.organization; }


	/**
	 * accessor getOrientation()
	 * @return
	 */
	public Orientation getOrientation(){ return this.orientation; }


	/**
	 * getter
	 * @return
	 */
	public RecordFormat getRecordFormat(){ return this.recordFormat; }


	/**
	 * accessor getProtocols()
	 * @return
	 */
	public EnumSet<Protocol> getProtocols(){ return this.protocols; }

    /**
     * accessor getProtocol()
     *
     * Returns the colon separated DCB's protocol string.
     * Also known as proto.
     *
     * @return  String
     */
    public String getProtocol(){
        // Each protocol is followed by a colon, in enum declaration order rather than insertion
        // order: {CISAM, MF} gives "MF:CISAM:". No protocols give "". setProtocol accepts this
        // text back, because split drops the trailing empty element.
        return toString(protocols);
    }


	/**
	 * getter
	 * @return
	 */
    public Integer getRecordMinimum(){ return this.recordMinimum; }


	/**
	 * getter getRecordAverage()
	 * @return
	 */
    public Integer getRecordAverage()
    { return this.recordAverage; }


	/**
	 * getter getLrecl()
	 * @return
	 */
    public Integer getLrecl()
		  { return this.lrecl; }


	/**
	* getter getRecordMaximum()
	* @return
	*/
    public Integer getRecordMaximum()
    { return this.lrecl; }

    /**
     * getter getBlksize()
     * @return
     */
    public Integer getBlksize()
		  { return this.blksize; }


	/**
	 * getter
	 * @return
	 */
    public Integer getBufno()
    { return this.bufno; }


	/**
	 * getter getLimit()
	 * @return
	 */
    public Integer getLimit()
		  { return this.limit; }


	/**
	 * getter getLabel()
	 * @return
	 */
    public Integer getLabel()
		  { return this.label; }


	/**
	 * getter getExpdt()
 	 * @return
	 */
    public String getExpdt()
		  { return this.expdt; }


	/**
	 * getter getKeyOffset()
 	 * @return
	 */
    public Integer[] getKeyOffset()
		  { return this.keyOffset; }


	/**
	 * getter getKeyLength()
 	 * @return
	 */
    public Integer[] getKeyLength()
		  { return this.keyLength; }


	/**
	 * getter getAltKeyOffsets()
 	 * @return
	 */
    public Integer[] getAltKeyOffsets()
	{ return this.altKeyOffsets; }


	/**
	 * getter getAltKeyLengths()
  	 * @return
	 */
    public Integer[] getAltKeyLengths()
		  { return this.altKeyLengths; }


	/**
	 * getter getAltKeyDuplicates()
	  	 * @return
	 */
    public Boolean[] getAltKeyDuplicates()
    { return this.altKeyDuplicates; }


	/**
	 * getter
	 * @return
	 */
    public Integer[] getAltKeyGroups(){ return this.altKeyGroups; }


	// if return is null then its not set
	
	/**
	 * accessor getReuse()
	 * @return
	 */
	public Boolean getReuse(){ return this.reuse; }


	/**
	 * accessor isReuseable()
	 * @return reuse
	 */
	public boolean isReuseable(){ return this.reuse!=null?this.reuse:false; }


	/**
	 * accessor getRelate()
	 * @return
	 */
    public String getRelate()
		  { return this.relate; }


    /**
     * accessor getPath()
     * @return
     */
    public String getPath()
    { return this.path; }


	/**
	 * accessor getAssociates()
	 * @return
	 */
	public String[] getAssociates()
		  { return this.associates; }


	/**
	 * accessor getDatasetName() 
	 * @return
	 */
	public String getDatasetName()
    { return this.datasetName; }


    /**
     * getter
     * @return
     */
    public String getDatasetNamePath() { return this.datasetNamePath; }


    /**
     * accessor getDcbPath()
     * @return
     */
    public String getDcbPath()
	{ return this.dcbPath; }


	/**
	 * accessor getCharset()
	 * @return
	 */
	public String getCharset(){
		return this.charset;
	}

	// mutators


    /**
     * setter
     * @param x
     */
    public void setDatasetName(String x) { this.datasetName = x; }


    /**
     * setter
     * @param x
     */
    public void setDatasetNamePath(String x) { try {this.setProtocol(extractProtocols(x));} catch (InvalidDCBException e) {}; x = extractPath(x); this.changed = true; this.datasetNamePath = x;}


    /**
     * mutator setOrganization()
     * @param x
     */
	public void setOrganization(Organization x){ 
		// Acts only on a real change. Leaving VS drops the primary key, and leaving GDG drops the
		// limit. The alternate keys are kept in both cases.
		if (this.organization!=x) { this.changed = true; this.organization = x;
			if (this.organization!=Organization.VS) {
				this.keyLength = null;
				this.keyOffset = null;
			}
			if (this.organization!=Organization.GDG) {
				this.limit = null;
			}
		} 
	}
	
	
	/**
	 * mutator setOrientation()
	 * @param x
	 */
	public void setOrientation(Orientation x){ 
		// Each orientation enforces its own rules. INDEXED, LINEAR and NUMBERED force VS and drop
		// the limit. NUMBERED keeps keyLength, because toStringArray reads keyLength[0] as the
		// relative key length, but drops keyOffset. NONINDEXED and LINESEQUENTIAL drop the primary
		// key.
		if (this.orientation!=x) { this.changed = true; this.orientation = x;
			switch (this.orientation) {
				case INDEXED:
					this.setOrganization(Organization.VS);
					this.limit = null;
					break;
				case NONINDEXED:
					this.keyLength = null;
					this.keyOffset = null;
					break;
				case LINEAR:
					this.setOrganization(Organization.VS);
					this.limit = null;
					this.keyLength = null;
					this.keyOffset = null;
					break;
				case NUMBERED:
					this.setOrganization(Organization.VS);
					this.limit = null;
					this.keyOffset = null;
					break;
				case LINESEQUENTIAL:
					this.keyLength = null;
					this.keyOffset = null;
				default:
					break;
			}
		} 
	}
	
	
	/**
	 * mutator setRecordFormat()
	 * @param x
	 */
	public void setRecordFormat(RecordFormat x){ 
		// On a change to a fixed format, recordMinimum is set to lrecl, but only if a minimum was
		// already set. A null or LINESEQUENTIAL orientation becomes NONINDEXED. The IBMV and IBMVB
		// protocols are swapped to match: with {IBMV}, setting VB leaves {IBMVB}.
		if (this.recordFormat!=x) { this.changed = true; this.recordFormat = x;
			if (this.isFixed()) {
			   if (this.recordMinimum!=null) {
			      this.recordMinimum = this.lrecl;
			   }
			   if (this.orientation==null || this.orientation==Orientation.LINESEQUENTIAL)
				   this.setOrientation(Orientation.NONINDEXED);
			}
			if (this.hasProtocol(Protocol.IBMV) && this.recordFormat==RecordFormat.VB) {
				this.removeProtocol(Protocol.IBMV);
				this.addProtocol(Protocol.IBMVB);
			} else if (this.hasProtocol(Protocol.IBMVB) && this.recordFormat==RecordFormat.V) {
				this.removeProtocol(Protocol.IBMVB);
				this.addProtocol(Protocol.IBMV);	
			}
		} 
	}


    /**
     * setter
     * @param l
     */
    public void setLabel(Integer l){ 
		// Marks changed only when the new value differs from the one held.
		if (this.label!=l) { this.label = l;
	this.changed = true;
	}
	}


    /**
     * setter
     * @param s
     */
    public void setExpdt(String s){
        // Accepts "RETPD=n" (today plus n days), an optional "EXPDT=" prefix, long "y-M-d h:m:s"
        // text, five characters as yyddd (split to yy/ddd), seven characters as yyyyDDD, or "y/D"
        // text. A value that does not parse, or a bad RETPD number, leaves d at the current time.
        // Whatever results is stored as getDateTime text. A null argument changes nothing.
        if (s!=null) {
            Date d = new Date();
            if (s.startsWith("RETPD=")) {
                Calendar c = Calendar.getInstance();
                try {
                    // Calendar.add rolls the month and year as needed, so a large day count lands
                    // in a later year.
                    c.add(Calendar.DATE,(Integer.parseInt(s.substring(6))));
                } catch (NumberFormatException e) {}
                d = c.getTime();
            } else {
                if (s.startsWith("EXPDT=")) s = s.substring(6);
                try {
                    if (s.length()>16) {
                        SimpleDateFormat sdf = new SimpleDateFormat("y-M-d h:m:s");
                        sdf.setTimeZone(TimeZone.getDefault());
                        d = sdf.parse(s);
                    } else if ((s.length()==5) || (s.length()==7))  {
                    } else {
                        d = new SimpleDateFormat("y/D").parse(s);
                    }
                    if (s.length()==5) {
                        s = s.substring(0, 2) + "/" + s.substring(2);
                        d = new SimpleDateFormat("y/D").parse(s);
                    } else if (s.length()==7) {
                        DateFormat fmt = new SimpleDateFormat("yyyyDDD");
                        d = fmt.parse(s);
                    }

                }
                catch (ParseException e) {}
            }
            // Is reached for every non-null argument, so a failed parse still stores a date and
            // marks changed.
            this.expdt =  this.getDateTime(d);
            this.changed = true;
        }
    }


	/**
	 * setter
	 * @param reuse
	 */
	public void setReuse(Boolean reuse){ 
		// Compares by value, with null handled: setting TRUE over TRUE is a no-op, and setting
		// null over TRUE clears the value and marks changed.
		if (this.reuse!=reuse && (this.reuse==null || !this.reuse.equals(reuse))) { this.reuse = reuse;
		this.changed = true;
		}
	}


	/**
	 * setter
	 * @param relate
	 */
	public void setRelate(String relate){ 
		// Unlike most setters, setRelate and setPath mark changed even when the value is the same.
		this.relate = relate;
		this.changed = true;
	}


    /**
     * setter
     * @param path
     */
    public void setPath(String path){
        this.path= path;
        this.changed = true;
    }


	/**
	 * setter
	 * @param associates
	 */
	public void setAssociates(String[] associates) {
		// Stores a copy, so later changes to the caller's array do not reach this DCB.
		if (associates==null)
		  this.associates = null;
		else {
		  this.associates = new String[associates.length];
		  System.arraycopy(associates,0,this.associates,0,associates.length);
	    }
		this.changed = true;
	}


    /**
     * setter
     * @param associate
     */
    public void addAssociate(String associate){
        // A null argument clears all associates. A name already present, compared ignoring case,
        // returns without marking changed. Otherwise the name is put first: ["B"] plus "A" gives
        // ["A","B"].
        if (associate==null)
            this.associates = null;
        else {
            if (this.associates==null) {
                this.associates = new String[1];
            } else {
                for (String assc : this.associates) {
                    if (assc.equalsIgnoreCase(associate))
                        return;
                }
                String[] tmp = new String[this.associates.length+1];
		        // Shifts the old entries up by one, leaving slot 0 for the new name.
		        System.arraycopy(this.associates,0,tmp,1,this.associates.length);
		        this.associates = tmp;
	         }
            this.associates[0] = associate;
        }
        this.changed = true;
    }

	/**
	 * Changes only on a case-insensitive difference. Setting "utf-8" over "UTF-8" keeps the stored
	 * spelling and does not mark changed.
	 */
	public void setCharset(String chset) { 
		if ((this.charset==null&&chset!=null) ||
			(chset==null&&this.charset!=null) || !(this.charset.equalsIgnoreCase(chset))) {
			this.charset = chset;
			this.changed = true;
		}
	}	
	
	// state inquiries

    /**
     * status
     * @return
     */
    public boolean isDamaged(){ return this.isDamaged; }


    /**
     * status onDisk()
     * @return
     */
    public boolean onDisk() { return this.onDisk; }


    /**
     * status inquiry
     *
     * Always returns false.
     * @return
     */
    public boolean isOpen() {return false; }


	// state inquiries
	public boolean isOrganization(Organization x){ return this.organization == x; }
	public boolean isOrientation(Orientation x){ return this.orientation == x; }
	public boolean isIndexed(){
		return this.orientation == Orientation.INDEXED;
	}
	public boolean isNumbered(){
		return this.orientation == Orientation.NUMBERED;
	}
	
	/**
	 * Only F, FS, FB, FBS and FBA count as fixed. A null format is neither fixed nor variable.
	 */
	public boolean isFixed(){
		if (recordFormat==null)
			return false;
		return (this.recordFormat==RecordFormat.F 
			|| this.recordFormat==RecordFormat.FS
			|| this.recordFormat==RecordFormat.FB
			|| this.recordFormat==RecordFormat.FBS
			|| this.recordFormat==RecordFormat.FBA);
	}
	
	/**
	 * Every non-null format that is not fixed, U included, counts as variable. For a set format,
	 * isFixed and isVariable are therefore exact opposites.
	 */
	public boolean isVariable(){
		if (recordFormat==null)
			return false;
		if (this.recordFormat==RecordFormat.U)
			return true;
		return (!this.isFixed());
	}
		
	/**
	 * Treats "IBM1047", "IBM-1047" and "Cp1047" as one code page, so each spelling matches the
	 * others. Every other name is compared ignoring case. The stored charset is dereferenced, so
	 * it must be set, which setDefaultAttributes ensures after a load.
	 */
	public boolean isCharset(String x) {
		if ((x.equalsIgnoreCase("IBM1047") || x.equalsIgnoreCase("IBM-1047") || x.equalsIgnoreCase("Cp1047")) &&
			(charset.equalsIgnoreCase("IBM1047") || charset.equalsIgnoreCase("IBM-1047") ||  charset.equalsIgnoreCase("Cp1047")) )
			return true;
		return charset.equalsIgnoreCase(x);
	}


    /**
     * accessor
     * @param x
     * @return
     */
    public boolean hasProtocol(Protocol x){
		if (this.protocols==null)
			return false;
		return this.protocols.contains(x);
	}


    /**
     * adds a protocol; any protocol but ENV and REMOTE turns a
     * missing or line sequential orientation into NONINDEXED
     * @param x
     */
    public void addProtocol(Protocol x){
		// The set is created on first use. The orientation switch here assigns the field directly,
		// bypassing setOrientation, so no organization or key cascade runs.
		if (this.protocols==null)
			this.protocols = EnumSet.noneOf(Protocol.class);
		this.protocols.add(x);
		this.changed = true;
		if (x!=Protocol.ENV && x!=Protocol.REMOTE && (this.orientation==null || this.orientation==Orientation.LINESEQUENTIAL)) this.orientation = Orientation.NONINDEXED;
	}


    /**
     * mutator
     * @param x
     */
    public void removeProtocol(Protocol x){
	   // An emptied set is turned back to null. hasProtocol then returns false, and saveDCB
	   // removes the "proto" key instead of writing an empty value.
	   if (this.protocols!=null) {
		   this.protocols.remove(x);
		   if (this.protocols.isEmpty()) {
			  this.protocols = null;
		   }
		   this.changed = true;
	   }
	}

    /**
     * syntactic precondition Protocol removal
     * @param x
     * @throws InvalidDCBException
     */
    public void removeProtocol(String x) throws InvalidDCBException {
        // Accepts the same names and aliases as addProtocol(String): "ECOBOL" removes EC, and the
        // VIS and VISUAL names remove ACU. An unknown name throws without changing anything.
        if      ( "EC"       .equalsIgnoreCase(x) || "ECOBOL".equalsIgnoreCase(x))   removeProtocol(Protocol.EC);
        else if ( "MF"       .equalsIgnoreCase(x))                          removeProtocol(Protocol.MF);
        else if ( "MF3"       .equalsIgnoreCase(x))                        removeProtocol(Protocol.MF3);
        else if ( "MF8"       .equalsIgnoreCase(x))                        removeProtocol(Protocol.MF8);
        else if ( "ENV"      .equalsIgnoreCase(x))                          removeProtocol(Protocol.ENV);
        else if ( "REMOTE"   .equalsIgnoreCase(x))                          removeProtocol(Protocol.REMOTE);
        else if ( "IBM"      .equalsIgnoreCase(x))                          removeProtocol(Protocol.IBM);
        else if ( "IBMV"     .equalsIgnoreCase(x))                          removeProtocol(Protocol.IBMV);
        else if ( "IBMVB"    .equalsIgnoreCase(x))                          removeProtocol(Protocol.IBMVB);
        else if ( "SYNC"     .equalsIgnoreCase(x))                          removeProtocol(Protocol.SYNC);
        else if ( "CISAM"    .equalsIgnoreCase(x))                          removeProtocol(Protocol.CISAM);
        else if ( "DISAM"    .equalsIgnoreCase(x))                          removeProtocol(Protocol.DISAM);
        else if ( "EISAM"    .equalsIgnoreCase(x))                          removeProtocol(Protocol.EISAM);
        else if ( "AS400"    .equalsIgnoreCase(x))                          removeProtocol(Protocol.AS400);
        else if ( "CB"       .equalsIgnoreCase(x))                          removeProtocol(Protocol.CB);
        else if ( "ROX"      .equalsIgnoreCase(x))                          removeProtocol(Protocol.ROX);
        else if ( "VSQL"     .equalsIgnoreCase(x))                          removeProtocol(Protocol.VSQL);
        else if ( "VDB"      .equalsIgnoreCase(x))                          removeProtocol(Protocol.VDB);
        else if ( "ACU"      .equalsIgnoreCase(x) || "VIS4".equalsIgnoreCase(x) || "VISUAL4".equalsIgnoreCase(x)||
                "VIS"      .equalsIgnoreCase(x) || "VISUAL".equalsIgnoreCase(x) )                              removeProtocol(Protocol.ACU);
        else throw new InvalidDCBException();
    }

    /**
     * mutator
     * @param x
     */
    public void clearProtocol(){
        // Marks changed only when protocols were set.
        if (this.protocols!=null) {
            this.protocols = null;
            this.changed = true;
        }
    }


	/**
	 * setter
	 * @param x
	 */
    public void setRecordMinimum(Integer x){ 
        // For fixed formats, lrecl follows the minimum: with FB, setRecordMinimum(80) also sets
        // lrecl to 80. Variable and undefined formats keep the minimum and lrecl apart.
        if (this.recordMinimum!=x && (this.recordMinimum==null || !(this.recordMinimum.equals(x) )) ) {
		this.changed = true;
		this.recordMinimum = x;
	      if (this.recordFormat!=null) {
	    	  switch (this.recordFormat) {
	    		case F:
	    		case FS:
	    		case FB:
	    		case FBS:
	    		case FBA:
	    			if (this.lrecl!=this.recordMinimum) {
	    				this.lrecl = this.recordMinimum;
	    			}
	    			break;
	    		default:
	    			break;
	    	  }
          }
	}
	} 


	/**
	 * setter
	 * @param x
	 */
    public void setRecordAverage(Integer x)
	{
        // For fixed formats the average overrides both other sizes: with FB, setRecordAverage(120)
        // sets lrecl and recordMinimum to 120 as well.
        if (this.recordAverage!=x && (this.recordAverage==null || !(this.recordAverage.equals(x) )) ) { this.changed = true;
	this.recordAverage = x;
	      if (this.recordFormat!=null) {
	    	  switch (this.recordFormat) {
	    		case F:
	    		case FS:
	    		case FB:
	    		case FBS:
	    		case FBA:
	    			if (this.recordAverage!=this.lrecl && (this.recordAverage==null || !(this.recordAverage.equals(this.lrecl) )) )    
	    				this.lrecl = this.recordMinimum = this.recordAverage;
	    			break;
	    		default:
	    			break;
	    	  }
          }
	} 
	} 


	/**
	 * setter
	 * @param x
	 */
    public void setRecordMaximum(Integer x)
	{ 
        // Writes the same field as setLrecl, and neither cascades to recordMinimum.
        if (this.lrecl!=x && (this.lrecl==null || !(this.lrecl.equals(x) ))) { this.changed = true;
	this.lrecl = x;
	} 
	} 


	/**
	 * setter
	 * @param x
	 */
    public void setLrecl(Integer x)
			  {
        if (this.lrecl!=x && (this.lrecl==null || !(this.lrecl.equals(x) ))) { this.changed = true;
	this.lrecl = x;
	} 
	} 


	/**
	 * setter
	 * @param x
	 */
    public void setBlksize(Integer x)
			  { 
        if (this.blksize!=x &&  (this.blksize==null || !(this.blksize.equals(x) ))) { this.changed = true;
	this.blksize = x;
	} 
	} 


	/**
	 * setter
	 * @param x
	 */
    public void setBufno(Integer x)
	{ 
        // bufno is not persisted, so this setter leaves changed alone.
        if (this.bufno!=x && (this.bufno==null || !(this.bufno.equals(x) ))) {
	this.bufno = x;
	} 
	} 


	/**
	 * setter
	 * @param x
	 */
    public void setLimit(Integer x)
			  { 
        // Forces GDG through setOrganization. Since GDG is not VS, that also clears keyLength and
        // keyOffset.
        if (this.limit!=x && (this.limit==null || !(this.limit.equals(x) ))) { this.changed = true;
	this.limit = x;
	setOrganization(Organization.GDG);
	} 
	} 


	/**
	 * setter
	 * @param x
	 */
    public void setKeyOffset(Integer[] x) {
		// Copies the array and then forces VS and INDEXED. setOrientation(INDEXED) calls
		// setOrganization(VS) again as a no-op. Passing null clears only the offsets and leaves
		// the organization as it is.
		if (x!=null) {
			this.changed = true;
			this.keyOffset = new Integer[x.length];
			System.arraycopy(x, 0, this.keyOffset, 0, x.length);
			setOrganization(Organization.VS);
			setOrientation(Orientation.INDEXED);

		} else {
			if (this.keyOffset!=null) {
				this.changed = true;
				this.keyOffset = null;
			}
		}
	}


	/**
	 * setter
	 * @param x
	 */
    public void setKeyLength(Integer[] x) {
		// Forces VS but leaves the orientation alone, so a NUMBERED dataset can hold a key length
		// without becoming INDEXED.
		if (x!=null) {
			this.changed = true;
			this.keyLength = new Integer[x.length];
			System.arraycopy(x, 0, this.keyLength, 0, x.length);
			setOrganization(Organization.VS);

		} else {
			if (this.keyLength!=null) {
				this.changed = true;
				this.keyLength = null;
			}
		}
		
	}


	/**
	 * setter
	 * @param x
	 */
	public void setAltKeyOffsets(Integer[] x) {
		// Each alternate-key setter copies its array and forces VS and INDEXED. Passing null
		// clears only that one array, so the four parallel arrays can differ in length until all
		// have been set.
		if (x!=null) {
			this.changed = true;
			this.altKeyOffsets = new Integer[x.length];
			System.arraycopy(x, 0, this.altKeyOffsets, 0, x.length);
			setOrganization(Organization.VS);
			setOrientation(Orientation.INDEXED);

		} else {
			if (this.altKeyOffsets!=null) {
				this.changed = true;
				this.altKeyOffsets = x;
			}
		}
	}


	/**
	 * setter
	 * @param x
	 */
	public void setAltKeyLengths(Integer[] x) {
		if (x!=null) {
			this.changed = true;
			this.altKeyLengths = new Integer[x.length];
			System.arraycopy(x, 0, this.altKeyLengths, 0, x.length);
			setOrganization(Organization.VS);
			setOrientation(Orientation.INDEXED);
		} else {
			if (this.altKeyLengths!=null) {
				this.changed = true;
				this.altKeyLengths = x;
			}
		}
	}


	/**
	 * setter
	 * @param x
	 */
	public void setAltKeyDuplicates(Boolean[] x) {
		if (x!=null) {
			this.changed = true;
			this.altKeyDuplicates = new Boolean[x.length];
			System.arraycopy(x, 0, this.altKeyDuplicates, 0, x.length);
			setOrganization(Organization.VS);
			setOrientation(Orientation.INDEXED);
		} else {
			if (this.altKeyDuplicates!=null) {
				this.changed = true;
				this.altKeyDuplicates = x;
			}
		}
	}


	/**
	 * setter
	 * @param x
	 */
	public void setAltKeyGroups(Integer[] x) {
		if (x!=null) {
			this.changed = true;
			this.altKeyGroups = new Integer[x.length];		
			System.arraycopy(x, 0, this.altKeyGroups, 0, x.length);
			setOrganization(Organization.VS);
			setOrientation(Orientation.INDEXED);
		} else {
			if (this.altKeyGroups!=null) {
				this.changed = true;
				this.altKeyGroups = x;
			}
		}		
	}

    /**
     * records - Invalid attribute being set.
     */
    public class InvalidDCBException extends Exception {
        /**
         * An inner, non-static class, so each instance is tied to the DCB that threw it. Every
         * setter taking a String throws it on a name it does not know.
         */
        private static final long serialVersionUID = 1L;
    }

    /**
     * Syntactic Precondition accessors. It will throws up on invalid syntax
     * @param x
     * @throws InvalidDCBException
     */
    public void setOrganization(String x) throws InvalidDCBException {
        Organization xx = null;
        // Compares ignoring case. null matches nothing, so it throws like any unknown name.
        if      ( "PS"   .equalsIgnoreCase(x) )  xx = Organization.PS;
        else if ( "PO"   .equalsIgnoreCase(x) )  xx = Organization.PO;
        else if ( "GDG"  .equalsIgnoreCase(x) )  xx = Organization.GDG;
        else if ( "TAPE" .equalsIgnoreCase(x) )  xx = Organization.TAPE;
        else if ( "VS"   .equalsIgnoreCase(x) )  xx = Organization.VS;
        else throw new InvalidDCBException();
        this.setOrganization(xx);
    }

    /**
     * Syntactic Precondition accessors. It will throws up on invalid syntax
     * @param x
     * @throws InvalidDCBException
     */
    public void setOrientation(String x) throws InvalidDCBException {
        Orientation xx = null;
        // Compares ignoring case, then calls the enum setter, which applies the orientation
        // cascade.
        if      ( "INDEXED"        .equalsIgnoreCase(x) )  xx = Orientation.INDEXED;
        else if ( "NONINDEXED"     .equalsIgnoreCase(x) )  xx = Orientation.NONINDEXED;
        else if ( "LINEAR"         .equalsIgnoreCase(x) )  xx = Orientation.LINEAR;
        else if ( "NUMBERED"       .equalsIgnoreCase(x) )  xx = Orientation.NUMBERED;
        else if ( "LINESEQUENTIAL" .equalsIgnoreCase(x) )  xx = Orientation.LINESEQUENTIAL;
        else throw new InvalidDCBException();
        this.setOrientation(xx);
    }


    /**
     * Syntactic Precondition accessors. It will throws up on invalid syntax
     * @param x
     * @throws InvalidDCBException
     */
    public void setRecordFormat(String x) throws InvalidDCBException {

        RecordFormat xx = null;
        // Unlike the organization and orientation parsers this one is case-sensitive: "FB" is
        // accepted and "fb" throws.
        if      ( "F"   .equals(x) )  xx = RecordFormat.F;
        else if ( "FS"  .equals(x) )  xx = RecordFormat.FS;
        else if ( "FB"  .equals(x) )  xx = RecordFormat.FB;
        else if ( "FBS" .equals(x) )  xx = RecordFormat.FBS;
        else if ( "FBA" .equals(x) )  xx = RecordFormat.FBA;
        else if ( "V"   .equals(x) )  xx = RecordFormat.V;
        else if ( "VB"  .equals(x) )  xx = RecordFormat.VB;
        else if ( "VBS" .equals(x) )  xx = RecordFormat.VBS;
        else if ( "VBA" .equals(x) )  xx = RecordFormat.VBA;
        else if ( "U"   .equals(x) )  xx = RecordFormat.U;
        else throw new InvalidDCBException();
        this.setRecordFormat(xx);
    }

    /**
     * Syntactic Precondition Protocol accessors. It will throws up on invalid syntax
     * @param x
     * @throws InvalidDCBException
     */
    public void addProtocol(String x) throws InvalidDCBException {
        // null or empty clears all protocols, so setProtocol("") leaves none set.
        if (x == null || x.isEmpty()) {
            this.clearProtocol();
            return;
        }

        if      ( "EC"       .equalsIgnoreCase(x) || "ECOBOL".equalsIgnoreCase(x))   addProtocol(Protocol.EC);
        else if ( "MF"       .equalsIgnoreCase(x))                          addProtocol(Protocol.MF);
        else if ( "MF3"       .equalsIgnoreCase(x))                          addProtocol(Protocol.MF3);
        else if ( "MF8"       .equalsIgnoreCase(x))                          addProtocol(Protocol.MF8);
        else if ( "ENV"      .equalsIgnoreCase(x))                          addProtocol(Protocol.ENV);
        else if ( "REMOTE"   .equalsIgnoreCase(x))                          addProtocol(Protocol.REMOTE);
        else if ( "IBM"      .equalsIgnoreCase(x))                          addProtocol(Protocol.IBM);
        else if ( "IBMV"     .equalsIgnoreCase(x))                          addProtocol(Protocol.IBMV);
        else if ( "IBMVB"    .equalsIgnoreCase(x))                          addProtocol(Protocol.IBMVB);
        else if ( "SYNC"     .equalsIgnoreCase(x))                          addProtocol(Protocol.SYNC);
        else if ( "CISAM"    .equalsIgnoreCase(x))                          addProtocol(Protocol.CISAM);
        else if ( "DISAM"    .equalsIgnoreCase(x))                          addProtocol(Protocol.DISAM);
        else if ( "EISAM"    .equalsIgnoreCase(x))                          addProtocol(Protocol.EISAM);
        else if ( "AS400"    .equalsIgnoreCase(x))                          addProtocol(Protocol.AS400);
        else if ( "CB"       .equalsIgnoreCase(x))                          addProtocol(Protocol.CB);
        else if ( "ROX"      .equalsIgnoreCase(x))                          addProtocol(Protocol.ROX);
        else if ( "VSQL"     .equalsIgnoreCase(x))                {
            // VSQL also forces a VS organization with INDEXED orientation, on top of the
            // orientation change made by the enum addProtocol.
            addProtocol(Protocol.VSQL);
            setOrganization(Organization.VS);
            setOrientation(Orientation.INDEXED);
        }
        else if ( "VDB"      .equalsIgnoreCase(x))                {
            addProtocol(Protocol.VDB);
            setOrganization(Organization.VS);
            if (this.getOrganization()==null) setOrientation(Orientation.INDEXED);
        }
        else if ( "ACU"      .equalsIgnoreCase(x) || "VIS4".equalsIgnoreCase(x) || "VISUAL4".equalsIgnoreCase(x)||
                  "VIS"      .equalsIgnoreCase(x) || "VISUAL".equalsIgnoreCase(x) )                              addProtocol(Protocol.ACU);
        else throw new InvalidDCBException();

        // Without a record format, IBMV implies V and IBMVB implies VB. The checks that follow
        // keep these protocols in step with the format. With FB set, adding "IBMV" removes it
        // again, since FB is neither V nor VB.
        if (this.hasProtocol(Protocol.IBMV) && this.getRecordFormat()==null) {
            this.setRecordFormat(RecordFormat.V);
        } else if (this.hasProtocol(Protocol.IBMVB) && this.getRecordFormat()==null) {
            this.setRecordFormat(RecordFormat.VB);
        }
        if (this.hasProtocol(Protocol.IBMV)) {
            if (this.recordFormat != RecordFormat.V) {
                this.removeProtocol(Protocol.IBMV);
            }
            if (this.recordFormat == RecordFormat.VB) {
                this.addProtocol(Protocol.IBMVB);
            }
        } else if (this.hasProtocol(Protocol.IBMVB)) {
            if (this.recordFormat != RecordFormat.VB) {
                this.removeProtocol(Protocol.IBMVB);
            }
            if (this.recordFormat == RecordFormat.V) {
                this.addProtocol(Protocol.IBMV);
            }
        }
    }


    /**
     * accessor
     * @param protocolNames
     * @throws InvalidDCBException
     */
    public void setProtocol(String protocolNames) throws InvalidDCBException
    {
        // Replaces rather than adds. "MF:CISAM" gives {MF, CISAM} whatever was set before. An
        // unknown name throws after the names before it have been added.
        this.clearProtocol();
        if (protocolNames!=null) {
            String[] list = protocolNames.split(":");
            for (String x : list) addProtocol(x);
        }
    }


	// I/O
	public String toString() { 
		// Builds a multi-line summary. A damaged DCB gives only the warning text.
		if (this.isDamaged()) {
			return "DCB is not to be trusted!";
		}
		String rc = "DCB: ";
		if (this.datasetName!=null) { rc = rc + this.datasetName + "\n";  }
		if (this.datasetNamePath!=null) { rc = rc + this.datasetNamePath + "\n";  }
		if (this.organization!=null) { rc = rc + toString(this.organization) + " "; }
		if (this.orientation !=null)  { rc = rc + toString(this.orientation) + " ";  }
		if (this.recordFormat!=null)   { rc = rc + toString(this.recordFormat) + " "; }
		rc = rc + "\n";
		if (this.protocols!=null) { rc = rc + "PROTOCOL(" + toString(this.protocols) + ") "; }
		// The sizes print in min, average, max order, each one only if set. With only lrecl 80 the
		// output is "RECSIZE(,80) LRECL(80)".
		if (this.lrecl!=null || this.recordMinimum!=null || this.recordAverage!=null) { rc = rc + "RECSIZE(";  }
		if (this.recordMinimum!=null) { rc = rc + this.recordMinimum; }
		if (this.recordAverage!=null) { rc = rc + "," + this.recordAverage; }
		if (this.lrecl!=null) { rc = rc + "," + this.lrecl; }
		if (this.lrecl!=null || this.recordMinimum!=null || this.recordAverage!=null)  { rc = rc + ") ";  }
		if (this.lrecl!=null) { rc = rc + "LRECL(" + this.lrecl + ") ";  }
		if (this.blksize!=null) { rc = rc + "BLKSIZE(" + this.blksize + ") ";  }
		if (this.bufno!=null) { rc = rc + "BUFNO(" + this.bufno + ") ";  }
		rc = rc + "\n";
		if (this.keyLength!=null && this.keyOffset!=null && this.keyLength.length==this.keyOffset.length) {
			rc = rc + "KEY(";
			for (int i = 0; i<this.keyLength.length; i++) {
				rc = rc + "(" + this.keyLength[i] + "," + this.keyOffset[i] + ")";
			}
			rc = rc + ")\n";
		}
		// Alternate keys are printed only when all four arrays are set and equal in length.
		if (this.altKeyOffsets!=null && this.altKeyLengths!=null && this.altKeyDuplicates!=null && this.altKeyGroups!=null && 
				this.altKeyOffsets.length==this.altKeyLengths.length && this.altKeyOffsets.length==this.altKeyDuplicates.length && this.altKeyOffsets.length==this.altKeyGroups.length) {
			rc = rc + "ALTKEYS(";
			// Brackets mark runs of the same group. For groups [1,1,2,-1] the output is
			// "[(..),(..),][(..),](..)": "[" opens group 1, "][" switches to group 2, and "]"
			// closes before the ungrouped key.
			int lastSplitGroup = -1;
			for (int i = 0; i<this.altKeyOffsets.length; i++) {
				if (this.altKeyGroups[i]!=lastSplitGroup) {
					if (lastSplitGroup==-1)
						rc = rc + "[";
					else if (this.altKeyGroups[i]==-1)
						rc = rc + "]";
					else 
						rc = rc + "][";
					lastSplitGroup = this.altKeyGroups[i];
				}
				rc = rc + "(" + this.altKeyOffsets[i] + "," + this.altKeyLengths[i] + "," + this.altKeyDuplicates[i] + ")";
				if (i+1<this.altKeyOffsets.length)
					rc = rc + ",";
			}
			// Closes the last group when the list ends inside one.
			if (lastSplitGroup!=-1)
				rc = rc + "]";
			rc = rc + ")\n";
		}	
		if (this.associates!=null) { rc = rc + "ASSOCIATES("; 
                for (int i = 0; i < this.associates.length; i++)
                  rc = rc + this.associates[i] + " "; 
                rc = rc + ")\n"; 
        }
		if (this.limit!=null) { rc = rc + "LIMIT(" + this.limit + ") "; }
		if (this.label!=null) { rc = rc + "LABEL(" + this.label + ") "; }
		if (this.expdt!=null) { rc = rc + "EXPDT(" + this.expdt + ") "; }
		if (this.reuse!=null) { rc = rc + (this.reuse ? "REUSE " : "NOREUSE "); }
		if (this.relate!=null) { rc = rc + "RELATE(" + this.relate + ") "; }
		if (this.path!=null) { rc = rc + "PATH(" + this.path + ") "; }
		if (this.charset!=null) { rc = rc + "CHARSET(" + this.charset.toString() + ") "; }
		return rc;
	}


	/**
	 * toStringArray()
	 * @return
	 */
	public String[] toStringArray() { 
		// Returns two display lines. The first carries protocols, organization, orientation,
		// record format and charset. The second carries sizes and, depending on the orientation,
		// the primary and alternate keys or the relative key length.
		StringBuilder lbl;
		String [] result = new String[2];
		lbl = new StringBuilder(100).append("DCB Info :"); 
        if ( this.getProtocol() != null) lbl.append("Protocols=[").append(this.getProtocol()).append("], ");
        if ( this.organization != null)  lbl.append("Organization=").append(this.organization.toString()).append(", ");
        if ( this.orientation  != null)  lbl.append("Orientation=").append(this.orientation.toString()).append(", "); 
        if ( this.recordFormat != null)  lbl.append("Record Format=").append(this.recordFormat.toString()).append(", ");
        lbl.append("Charset=").append(this.charset).append(", ");
        result[0] = lbl.toString();
        lbl = new StringBuilder(100).append("          "); 
        if (this.recordMinimum != null) lbl.append("Rec Min=").append(this.recordMinimum.toString()).append(", ");
        if (this.lrecl != null) lbl.append("Rec Max=").append(this.lrecl.toString()).append(", ");
        
		// When an INDEXED DCB has a primary key, its offsets and lengths are assumed to be of
		// equal size. A NUMBERED DCB is assumed to have at least one key length.
		if ( this.isOrientation(Orientation.INDEXED) ) {
			lbl.append("Primary Key[Offset,Length]=>(");
			// Stops at once when either primary key array is null, so an INDEXED DCB without a key
			// prints "()".
			for (int i=0; this.keyOffset!=null && this.keyLength!=null && i<this.keyOffset.length; i++ ) {
				lbl.append("[");
				lbl.append(this.keyOffset[i].toString()).append(",").append(this.keyLength[i].toString());
				if (i+1<this.keyOffset.length)
					lbl.append(",");
				lbl.append("]");
		    }
			lbl.append(")").append(" ");
			
			if (this.altKeyOffsets!=null && this.altKeyOffsets.length > 0) {
				lbl.append("Alternate Key Info[Offset,Length,Duplicates]=>{"); 
				int lastSplitGroup = -1;
				for (int i=0; i<this.altKeyOffsets.length; i++ ) {
					// Missing groups count as -1, so without groups no brackets are printed.
					// Unlike toString, no commas are placed between entries here.
					int group = this.altKeyGroups!=null ? this.altKeyGroups[i] : -1;
					if (group!=lastSplitGroup) {
						if (lastSplitGroup==-1)
							lbl.append("[");
						else if (group==-1)
							lbl.append("]");
						else 
                            lbl.append("][");
						lastSplitGroup = group;
					}
					lbl.append("(").append(this.altKeyOffsets[i]).append(",").append(this.altKeyLengths[i]).append(",").append(this.altKeyDuplicates[i]).append(")");
			   }	
		       if (lastSplitGroup!=-1)
			        lbl.append("]");
		        lbl.append("}");
            }
        } else if (this.isOrientation(Orientation.NUMBERED)) {
			lbl.append("Relative Key Length=").append(keyLength[0].toString()).append(")  ");

		}
        result[1] = lbl.toString();
		return result;
	}


	/**
	 * toString(Integer x)
	 * @param x
	 * @return
	 */
	public String toString(Integer x){
		// A null Integer gives "" rather than "null".
		if (x==null) return "";
		return ""+x;
	}


	/**
	 * toString(Protocol proto)
	 * @param proto
	 * @return
	 */
	public String toString(Protocol proto){ 
		// EC and EISAM both return "EC".
		switch (proto) {
			case EC:
			case EISAM:
				return "EC";
			case MF:
				return "MF";
			case MF3:
				return "MF3";
			case MF8:
				return "MF8";
			case ENV:
				return "ENV";
			case REMOTE:
				return "REMOTE";
			case CISAM:
				return "CISAM";
			case DISAM:
				return "DISAM";
			case AS400:
				return "AS400";
			case ACU:
				return "ACU";
			case IBM:
				return "IBM";
			case IBMV:
                return "IBMV";
			case IBMVB:
                return "IBMVB";
			case SYNC:
                return "SYNC";
			case VSQL:
				return "VSQL";
			case VDB:
				return "VDB";
			case CB:
				return "CB";
			case ROX:
				return "ROX";

			default:
			 return "";
		}
	}


	/**
	 * toString(EnumSet<Protocol> proto)
	 * @param proto
	 * @return
	 */
	public String toString(EnumSet<Protocol> proto){
		// Returns "" for null, so callers of getProtocol never get null.
		String protocol = "";
		if (proto!=null) {
			for (Protocol p : proto) {
				protocol = protocol + this.toString(p) + ":";
			}
		} 
		return protocol;
	}


	/**
	 * toString(Organization org)
	 * @param org
	 * @return
	 */
	public String toString(Organization org) {
		switch (org) {
			case PS:
				return "PS";
			case PO:
                return "PO";
			case GDG:
                return "GDG";
			case VS:
                return "VS";
			case TAPE:
                return "TAPE";
			default:
			 return "";
		}
	}


	/**
	 * toString(Orientation orient)
	 * @param orient
	 * @return
	 */
	public String toString(Orientation orient) {
		switch (orient) {
			case INDEXED:
				return "INDEXED";
			case NONINDEXED:
				return "NONINDEXED";
			case LINEAR:
				return "LINEAR";
			case NUMBERED:
				return "NUMBERED"; 
			case LINESEQUENTIAL:
				return "LINESEQUENTIAL";
			default:
			 return "";
		}
	}


	/**
	 * toString(RecordFormat recfm)
	 * @param recfm
	 * @return
	 */
	public String toString(RecordFormat recfm) {
		switch (recfm) {
			case F:
				return "F";
			case FS:
				return "FS";
			case V:
				return "V";
			case U:
				return "U";
			case FB:
				return "FB";
			case VB:
				return "VB";
			case FBS:
				return "FBS";
			case VBS:
				return "VBS";
			case FBA:
				return "FBA";
			case VBA:
				return "VBA";
			default:
			 return " ";
		}
	}


	/**
	 * expiredDSNs()
	 * @return
	 */
	public String[][] expiredDSNs() {
		// Scans every loaded entry, not only this dataset's, for keys ending in "expdt". Each
		// value is parsed as UTC text, and the method returns pairs of [dataset name, text] for
		// dates before now. Unparseable values are skipped. The properties must be loaded first.
		final Date now = new Date();
		final ArrayList<String[]> expDSNs = new ArrayList<>();
		final Enumeration<Object> keys = this.properties.keys();
	
		while (keys.hasMoreElements()) {
			String aKey = (String) keys.nextElement();
			if (aKey.endsWith("expdt")) {
				final String expdt = this.properties.getProperty(aKey);
				final SimpleDateFormat sdf = new SimpleDateFormat("Y-M-d H:m:s");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
					final Date d = sdf.parse(expdt);
					if (d.before(now)) {
						// Removing six characters strips "-expdt" and leaves the dataset name:
						// "PAY-expdt" gives "PAY".
						expDSNs.add(new String[]{aKey.substring(0, aKey.length()-6),expdt});
					}
				} catch (ParseException e) { }
			}
		}
		return expDSNs.toArray(new String[0][]);
	}


	/**
	 * removeDCB
	 * @param dsn
	 */
	public void removeDCB(final String dsn) {
		// prefix with dataset name
		final String sw = dsn + "-";
		// Removes the keys only from the loaded properties and marks changed. The file itself
		// changes on the next saveDCB.
		final Enumeration<Object> keys = this.properties.keys();
		while (keys.hasMoreElements()) {
	       final String aKey = (String) keys.nextElement();
           if (aKey.startsWith(sw)) {
               this.properties.remove(aKey);
               this.changed = true;
           }
		}
	}


	/**
	 * loadDCB
	 * @return
	 */
	public synchronized RandomAccessFile loadDCB() {
	  // Returns the still-open, locked file so the caller can pass it to saveDCB(raf), or release
	  // it with unlockDCB. If the load changed anything, the file has already been saved, closed
	  // and unlocked, which deleteDCB checks for. It returns null when damaged, without a path,
	  // for device paths, on I/O errors, or when no file exists and nothing needs storing.
	  if (this.isDamaged || this.datasetNamePath==null)
		 return null;

	  this.properties = new Properties();
	  // Device paths and "NUL:" get no .dcb file and keep empty properties.
	  if (this.datasetNamePath.startsWith("/dev") || this.datasetNamePath.equalsIgnoreCase("NUL:"))
		  return null;

      File dsnFile = new File(this.datasetNamePath);
      File dcbFile = null;
      if (dsnFile.exists()) {
          if (dsnFile.isDirectory()) this.dcbPath = dsnFile.getAbsolutePath() + File.separator + ".dcb";
      	  else if (dsnFile.getParentFile()==null) this.dcbPath = ".dcb";
      	  else this.dcbPath = dsnFile.getParentFile().getAbsolutePath()+File.separator+".dcb";
      } else {
          if (dsnFile.getParentFile()==null) this.dcbPath = ".dcb";
      	  else this.dcbPath = dsnFile.getParentFile().getAbsolutePath()+File.separator+".dcb";
      }
      
      
      dcbFile = new File(this.dcbPath);
      if (
          !dcbFile.exists()) {
		  // With no file, entries from system properties are applied first. If none applied,
		  // defaults are set in memory only and no file is created. Otherwise an empty file is
		  // created so that it can be locked, read and saved below.
		  this.mergeDefaultAttributes(System.getProperties());
		  if (!this.changed) {
			  this.setDefaultAttributes();
			  this.onDisk = false;
			  return null;
		  } else {
		     try {
		            	dcbFile.createNewFile();
			    this.changed = true;
			  } catch (IOException e) {
		            LastError = "Acme Software runtime Error: Cannot create Data Control Block (DCB) to hold descriptive dataset information at "+this.dcbPath + ". Check directory permissions and ownership";
		            System.err.println(LastError);
			  this.onDisk = false;
			  return null;
		      }
		  }
      }
      try {
 	     
    	  String mode = "rw";
    	  // An exclusive lock needs a writable channel, so "rw" is required here. A read-only
    	  // channel would throw NonWritableChannelException.
    	  RandomAccessFile randomAccessFile  =  new RandomAccessFile(dcbFile, mode);
    	  FileChannel rafchan = randomAccessFile.getChannel();
    	  // Blocks until another process releases its lock on the file. It throws
    	  // OverlappingFileLockException if this JVM already holds an overlapping lock.
    	  this.fileLock = rafchan.lock(0L,Long.MAX_VALUE,false);
    	  InputStream is = Channels.newInputStream(rafchan);
    	  this.properties.load(is); 
    	  // Falls back to the plain file name here, whereas deriveDatasetName upper-cases it.
    	  if (this.datasetName==null) this.datasetName = dsnFile.getName();
    	  if (this.datasetName!=null)
    		this.merge(this.properties);
 		// Runs after the merge, so only fields with no stored entry get defaults, and any default
 		// applied forces the save below.
 		this.setDefaultAttributes();
 		if (this.changed)
 			saveDCB(randomAccessFile);
 		this.onDisk = true;
 		LastError = "";
 		return randomAccessFile;
 	 } catch (FileNotFoundException e) {
 		this.onDisk = false;
 		return null;
 	 } catch (IOException e) {
 		this.onDisk = false;
 		return null;
 	 }      
	}


	/**
	 * loadDCB
	 *
	 * This method loads the DCB, locking its file while reading.
	 * If forupdate is set to true a missing DCB file is created.
	 *
	 * @param forupdate
	 */
	public synchronized void loadDCB(boolean forupdate)
	{
		// Works like loadDCB() but returns nothing. forupdate creates the .dcb file even when no
		// entries apply. The lock is always let go before returning, and lock or I/O failures mark
		// the DCB damaged.
		if (this.isDamaged || this.datasetNamePath==null)
			return;


		this.properties = new Properties();
		if (this.datasetNamePath.startsWith("/dev") || this.datasetNamePath.equalsIgnoreCase("NUL:"))
			return;

		File dsnFile = new File(this.datasetNamePath);
		File dcbFile = null;
		if (dsnFile.exists()) {
			if (dsnFile.isDirectory()) this.dcbPath = dsnFile.getAbsolutePath() + File.separator + ".dcb";
			else if (dsnFile.getParentFile()==null) this.dcbPath = ".dcb";
			else this.dcbPath = dsnFile.getParentFile().getAbsolutePath()+File.separator+".dcb";
		} else {
			if (dsnFile.getParentFile()==null) this.dcbPath = ".dcb";
			else this.dcbPath = dsnFile.getParentFile().getAbsolutePath()+File.separator+".dcb";
		}


		dcbFile = new File(this.dcbPath);
		if (
				!dcbFile.exists()) {
			this.mergeDefaultAttributes(System.getProperties());
			// Without forupdate and with nothing to store, no file is created, as in the other
			// overload.
			if (!this.changed && !forupdate) {
				this.setDefaultAttributes();
				this.onDisk = false;
				return;
			} else {
				try {
					dcbFile.createNewFile();
					this.changed = true;
				} catch (IOException e) {
					LastError = "Acme Software runtime Error: Cannot create Data Control Block (DCB) to hold descriptive dataset information at "+this.dcbPath + ". Check directory permissions and ownership";
					System.err.println(LastError);
					this.onDisk = false;
					return;
				}
			}
		}

		try {
			String mode = "rw";
			RandomAccessFile randomAccessFile  =  new RandomAccessFile(dcbFile, mode);
			FileChannel rafchan = randomAccessFile.getChannel();
			this.fileLock = rafchan.lock(0L,Long.MAX_VALUE,false);
			InputStream is = Channels.newInputStream(rafchan);
			this.properties.load(is);
			if (this.datasetName==null) this.datasetName = dsnFile.getName();
			if (this.datasetName!=null)
				this.merge(this.properties);
			this.setDefaultAttributes();
			if (this.changed)
				saveDCB(randomAccessFile);
			else {
				// Nothing was written, so the lock and file are released here. saveDCB does the
				// same on the changed path.
				this.fileLock.release();
				randomAccessFile.close();
			}
			this.onDisk = true;
			LastError = "";

		} catch (OverlappingFileLockException e) {
			this.isDamaged = true;
			this.onDisk = false;
			this.fileLock = null;
			return;
		} catch (NonWritableChannelException e) {
			this.onDisk = false;
			this.isDamaged = true;
			this.fileLock = null;
		} catch (FileNotFoundException e) {
		    this.onDisk = false;
		    this.isDamaged = true;
            this.fileLock = null;
			return;
		} catch (ClosedChannelException e) {
			this.onDisk = false;
			this.isDamaged = true;
			this.fileLock = null;
			return;
		} catch (IOException e) {
			this.onDisk = false;
			this.isDamaged = true;
			this.fileLock = null;
			return;
		}
	}



    /**
     * Re-reads the file under an exclusive lock just before writing, so entries written by other
     * datasets since the load are kept. It returns early when damaged, and when organization is PS
     * and every attribute in the list below is null.
     */
    public synchronized void saveDCB() {
		if (this.isDamaged)
			return;
		if (this.organization == Organization.PS && 
			this.orientation == null &&
			this.recordFormat == null &&
			this.protocols == null &&
			this.recordMinimum == null &&
			this.recordAverage == null &&
			this.lrecl == null &&
			this.blksize == null &&
			this.limit == null &&
			this.keyOffset == null &&
			this.keyLength == null &&
			this.altKeyOffsets == null &&
			this.altKeyLengths == null &&
			this.altKeyDuplicates == null &&
			this.altKeyGroups == null &&
			this.expdt == null &&
			this.label == null)
			return;
		try {
			File dsnFile = new File(this.datasetNamePath);
			File dcbFile = null;
			if (dsnFile.exists()) {
				if (dsnFile.isDirectory()) this.dcbPath = dsnFile.getAbsolutePath() + File.separator + ".dcb";
				else if (dsnFile.getParentFile()==null) this.dcbPath = ".dcb";
				else this.dcbPath = dsnFile.getParentFile().getAbsolutePath()+File.separator+".dcb";
			} else {
				if (dsnFile.getParentFile()==null) this.dcbPath = ".dcb";
				else this.dcbPath = dsnFile.getParentFile().getAbsolutePath()+File.separator+".dcb";
			}
			dcbFile = new File(this.dcbPath);

			RandomAccessFile randomAccessFile  =  new RandomAccessFile(dcbFile, "rw");
			FileChannel rafchan = randomAccessFile.getChannel();
			fileLock = rafchan.lock(0L,Long.MAX_VALUE,false);
			InputStream is = Channels.newInputStream(rafchan);
			// The fresh properties replace the loaded ones, so changes made through removeDCB
			// since the load are not carried over.
			this.properties = new Properties();
			this.properties.load(is);
			saveDCB(randomAccessFile);
		} catch (IOException e) {}
	}


    /**
     * saveDCB
     */
    public synchronized void saveDCB(RandomAccessFile randomAccessFile) {
		// Writes each field under "<dataset>-<key>" and removes the key when the field is null or
		// an empty array, so the stored entries mirror the object. With a file handle the whole
		// properties set is rewritten to it. Without one, a fresh copy loads the file, this DCB is
		// merged over it and the copy saves. Because merge skips nulls, fields null here keep
		// their stored values on that path.
		if (this.properties==null)
			this.properties = new Properties();

        if (this.datasetName != null) {

            final String sw = this.datasetName + "-";

            if (this.organization != null) this.properties.setProperty(sw + KEY_ORGANIZATION, this.toString(organization));
            else this.properties.remove(sw + KEY_ORGANIZATION);
            if (this.orientation != null) properties.setProperty(sw + KEY_ORIENTATION, this.toString(this.orientation));
            else this.properties.remove(sw + KEY_ORIENTATION);
            if (this.recordFormat != null)  properties.setProperty(sw + KEY_RECORDFORMAT, this.toString(this.recordFormat));
            else this.properties.remove(sw + KEY_RECORDFORMAT);
            if (this.protocols != null)     properties.setProperty(sw + KEY_PROTOCOL, this.toString(this.protocols));
            else this.properties.remove(sw + KEY_PROTOCOL);
            if (this.recordMinimum != null) properties.setProperty(sw + KEY_RECORDMINIMUM, this.toString(this.recordMinimum));
            else this.properties.remove(sw + KEY_RECORDMINIMUM);
            if (this.recordAverage != null) properties.setProperty(sw + KEY_RECORDAVERAGE, this.toString(this.recordAverage));
            else this.properties.remove(sw + KEY_RECORDAVERAGE);
            if (this.lrecl != null)	        properties.setProperty(sw + KEY_LRECL, this.toString(this.lrecl));
            else this.properties.remove(sw + KEY_LRECL);
            if (this.blksize != null)       properties.setProperty(sw + KEY_BLKSIZE, this.toString(this.blksize));
            else this.properties.remove(sw + KEY_BLKSIZE);
            if (this.limit != null)         properties.setProperty(sw + KEY_LIMIT, this.toString(this.limit));
            else this.properties.remove(sw + KEY_LIMIT);
            if (this.keyLength != null)     properties.setProperty(sw + KEY_KEYLENGTH, this.toString(this.keyLength));
            else this.properties.remove(sw + KEY_KEYLENGTH);
            if (this.keyOffset != null)     properties.setProperty(sw + KEY_KEYOFFSET, this.toString(this.keyOffset));
            else this.properties.remove(sw + KEY_KEYOFFSET);
            // Empty alternate-key arrays are removed like null ones, so a zero-length array never
            // reaches the file.
            if (this.altKeyLengths != null && this.altKeyLengths.length>0) properties.setProperty(sw + KEY_ALTKEYLENGTHS, this.toString(this.altKeyLengths));
            else this.properties.remove(sw + KEY_ALTKEYLENGTHS);
            if (this.altKeyOffsets != null && this.altKeyOffsets.length>0 ) properties.setProperty(sw + KEY_ALTKEYOFFSETS, this.toString(this.altKeyOffsets));
            else this.properties.remove(sw + KEY_ALTKEYOFFSETS);
            if (this.altKeyDuplicates != null && this.altKeyDuplicates.length>0) properties.setProperty(sw + KEY_ALTKEYDUPLICATES, this.toString(this.altKeyDuplicates));
            else this.properties.remove(sw + KEY_ALTKEYDUPLICATES);
            if (this.altKeyGroups != null && this.altKeyGroups.length>0) properties.setProperty(sw + KEY_ALTKEYGROUPS, this.toString(this.altKeyGroups));
            else this.properties.remove(sw + KEY_ALTKEYGROUPS);
            if (this.label != null)         properties.setProperty(sw + KEY_LABEL, this.toString(this.label));
            else this.properties.remove(sw + KEY_LABEL);
            if (this.expdt != null)         properties.setProperty(sw + KEY_EXPDT, this.expdt);
            else this.properties.remove(sw + KEY_EXPDT);
            if (this.reuse != null)         properties.setProperty(sw + KEY_REUSE, this.toString(this.reuse));
            else this.properties.remove(sw + KEY_REUSE);
            if (this.relate != null)        properties.setProperty(sw + KEY_RELATE, this.relate);
            else this.properties.remove(sw + KEY_RELATE);
            if (this.path != null)        properties.setProperty(sw + KEY_PATH, this.path);
            else this.properties.remove(sw + KEY_PATH);
            if (this.associates != null && this.associates.length!=0)   properties.setProperty(sw + KEY_ASSOCIATES, this.toString(this.associates));
            else this.properties.remove(sw + KEY_ASSOCIATES);
            if (this.charset!=null)  properties.setProperty(sw + KEY_CHARSET, this.charset);
            else this.properties.remove(sw + KEY_CHARSET);
        }



        try {

            if (randomAccessFile != null) {
                // An empty properties set is not written. The file is deleted once closed, which
                // happens when deleteDCB removes the last dataset in a directory.
                if (!properties.isEmpty()) {
                    // Truncation comes first because the new text may be shorter than the old, and
                    // stale bytes would otherwise remain after it.
                    randomAccessFile.setLength(0);
                    OutputStream os = Channels.newOutputStream(randomAccessFile.getChannel());
                    this.properties.store(os, "Acme Software, Inc. - Data Control Block");
                    os.flush();
                }
				if (fileLock != null && fileLock.isValid()) 
					fileLock.release();
                randomAccessFile.close();
                if (properties.isEmpty()) {
                	File d = new File(this.dcbPath);
                	d.delete();
                }
            } else {
            	 // The copy takes its own lock through loadDCB. When the file is not on disk, the
            	 // copy's handle is only closed and nothing is written.
            	 DCB copy = DCBFactory.getInstance(this);
                RandomAccessFile raf = copy.loadDCB();
                if (copy.onDisk) {
                	copy.merge(this);
                	copy.saveDCB(raf);
                } else {
                	if (raf!=null)
               		try {
               			raf.close();
               		}
               		catch(Throwable e) {}
                }
           	 
            }
        } catch (OverlappingFileLockException e) {
            this.isDamaged = true;
            this.onDisk = false;
            fileLock = null;
        } catch (NonWritableChannelException e) {
            this.onDisk = false;
            this.isDamaged = true;
            return;
        } catch (ClosedChannelException e) {
            this.isDamaged = true;
            this.onDisk = false;
            fileLock = null;
        } catch (IOException e) {
            this.isDamaged = true;
            this.onDisk = false;
            return;
        }
        // After a successful write, no lock is held, the DCB counts as on disk, and changed is
        // cleared.
        randomAccessFile = null;
		fileLock = null;
        this.onDisk = true;
        this.changed = false;
	}




    /**
     * releases the lock on the DCB file, if held
     */
    public synchronized void unlockDCB() {
        // Intended for callers of loadDCB() that end without saving. A failed release marks the
        // DCB damaged, and the lock reference is dropped either way.
        try {
            if (this.fileLock != null && this.fileLock.isValid())
                this.fileLock.release();
        } catch (IOException e) {
            isDamaged = true;
            onDisk = false;
        }
        this.fileLock = null;
    }

    /**
	 * deleteDCB
	 */
	public synchronized void deleteDCB() {
		// elements should be prefaced with: dsn-
		RandomAccessFile raf = loadDCB();
		if (raf != null && !raf.getChannel().isOpen() && !this.isDamaged) {
			// loadDCB saved and closed the file, so it is opened, locked and read again
			RandomAccessFile reopened = null;
			try {
				reopened = new RandomAccessFile(this.dcbPath, "rw");
				this.fileLock = reopened.getChannel().lock(0L,Long.MAX_VALUE,false);
				this.properties = new Properties();
				this.properties.load(Channels.newInputStream(reopened.getChannel()));
			} catch (IOException e) {
				if (reopened != null) try { reopened.close(); } catch (IOException ignored) {}
				reopened = null;
			}
			raf = reopened;
		}
		if (raf != null) {
			// Clearing every attribute makes saveDCB remove this dataset's keys, even apart from
			// the prefix sweep below.
			if (this.onDisk && !this.isDamaged) {

				this.organization = null;
				this.orientation = null;
				this.recordFormat = null;
				this.protocols = null;

				this.recordMinimum = null;
				this.recordAverage = null;
				this.lrecl = null;
				this.blksize = null;
				this.limit = null;
				this.keyOffset = null;
				this.keyLength = null;
				this.altKeyOffsets = null;
				this.altKeyLengths = null;
				this.altKeyDuplicates = null;
				this.altKeyGroups = null;
				this.expdt = null;
				this.reuse = null;
				this.relate = null;
				this.path = null;
				this.associates = null;
				this.charset = null;
				this.label = null;
				this.changed = true;
				
				// Datasets that name this one as their "relate" value are deleted too. When
				// deleting A, an entry "B-relate=A" adds "B-" to the prefixes, since removing
				// seven characters strips "-relate".
				final ArrayList<String> allDCBstarts = new ArrayList<>();
				Enumeration<Object> keys = this.properties.keys();
				while (keys.hasMoreElements()) {
					String challenge = (String) keys.nextElement();
					if (challenge.endsWith("-relate")) {
						if (this.datasetName.equals(this.properties.getProperty(challenge))) {
							allDCBstarts.add(challenge.substring(0, challenge.length()-7) + "-");
						}
					}
				}
				// The dataset's own prefix is always removed, with or without related entries.
				allDCBstarts.add(this.datasetName + "-");
				
				for (String aDCBstart : allDCBstarts) {
					// Re-enumerates for each prefix, because the previous pass removed keys.
					keys = this.properties.keys();
					while (keys.hasMoreElements()) {
						String challenge = (String) keys.nextElement();
						if (challenge.startsWith(aDCBstart)) {
							this.properties.remove(challenge);
						}
					}
				}                                      
				// Saves the remaining entries, or deletes the file when none are left.
				saveDCB(raf);
			}
		}

	}


    /**
     * derives the dataset name from the DCB entries or the file name
     */
    private void deriveDatasetName() {
        // Reads the .dcb file of the path's parent directory without locking it. It takes the
        // first key whose part before the first "-" matches the end of the path, ignoring case,
        // with separators replaced by dots. For "/data/PAY/MASTER" the path becomes
        // ".data.pay.master", so a key "PAY.MASTER-dsorg" yields "PAY.MASTER". Properties
        // enumerate in hash order, so among several matches the chosen one is not fixed.
        if ((this.datasetName==null) && (this.datasetNamePath != null)) {
            File     f   = new File(this.datasetNamePath);

            if (f.getParentFile() == null) {
                this.dcbPath = ".dcb";
            } else {
                this.dcbPath = f.getParentFile().getAbsolutePath() + File.separator + ".dcb";
            }
            File      d  = new File(this.dcbPath);
            final Properties properties = new Properties();
            try {
                if (d.exists()) {
                    if (d.canRead()) {
                        FileInputStream fis = new FileInputStream(d);
                        properties.load(fis);
                        fis.close();
                    }
                }
                String checkDSNPath;
                String possibleDSN;
                // Two ways of getting the datasetName.
                // One: The DCB contains it
                final Enumeration<Object> keys = properties.keys();
				while (keys.hasMoreElements()) {
                   possibleDSN = ((String)keys.nextElement()).split("-")[0];
				   // Lower-casing happens before the separators are replaced, and the key is
				   // lower-cased too, so the match ignores case on both sides.
				   checkDSNPath = this.datasetNamePath.toLowerCase().replace( File.separatorChar, '.');
				   if (checkDSNPath.endsWith(possibleDSN.toLowerCase())) {
					   this.datasetName = possibleDSN;
					   break;
				   }
				}
            } catch (FileNotFoundException e) {
           		this.isDamaged = true;
            } catch (IOException e) {
           		this.isDamaged = true;
            }
            // Two: the file name in upper case
            if (this.datasetName==null) {
            	// Without a matching entry, the upper-cased file name is used: "/data/pay.dat"
            	// gives "PAY.DAT".
            	this.datasetName = f.getName().toUpperCase();
            }
        } else {
        	// Only reached when there is no path, since callers invoke this only while the name is
        	// null.
        	this.isDamaged = true;
        }
    }


    // DSN utility method
    private static String extractPath(String dsnPath) {
        // Strips each leading "NAME:" prefix while the colon sits past index 1. "MF:CISAM:/data/X"
        // becomes "/data/X", while "C:\data" keeps its drive letter because its colon is at index
        // 1.
        if (dsnPath == null) return null;
        int i;
        // strip protocol
        while ((i = dsnPath.indexOf(':')) > 1) {
            dsnPath = dsnPath.substring(i + 1);
        }
        return dsnPath;
    }


    // DSN utility method
    private static String extractProtocols(String dsnPath) {
        // Collects the prefixes that extractPath strips, each with its colon. "MF:CISAM:/data/X"
        // gives "MF:CISAM:", and a path with no prefix gives "".
        if (dsnPath == null) return null;
        int i;
        String protocols = "";
        // collect protocol prefixes
        while ((i = dsnPath.indexOf(':')) > 1) {
        	protocols = protocols + dsnPath.substring(0, i+1);
            dsnPath = dsnPath.substring(i + 1);
        }
        return protocols;
    }



	/**
	 * toIntegerArray, String -> Integer[]
	 * @param x
	 * @return
	 */
	private static Integer [] toIntegerArray(String x) {
        // Splits on commas: "0,8" gives [0,8]. Any element that is not a plain integer, including
        // one with spaces such as " 8", makes the whole result null.
        if (x==null) 
        	return null;
        final String[]  y = x.split(",");
        Integer[] z = new Integer[y.length];
        try {
			for (int i=0; i<y.length; i++)
				z[i] = Integer.parseInt(y[i]);
		} catch (NumberFormatException e) {
			return null;
		}
		return z;
	}

	
	/**
	 * toStringArray(String x)
	 * @return
	 */
	private static String[] toStringArray(String x) {
        if (x==null) return null;
        return x.split(",");
	}
	
	
	/**
	 * toBooleanArray, String -> Boolean[]
	 * @param x
	 * @return
	 */
	private static Boolean[] toBooleanArray(String x) {
        // Any element other than "true", compared ignoring case, becomes false, so "yes" or an
        // empty element reads as false.
        if (x==null) 
        	return null;
        String[] y = x.split(",");
        Boolean[] z = new Boolean[y.length];
        for (int i=0; i<y.length; i++)
        	z[i] = "true".equalsIgnoreCase(y[i]);
		return z;
	}



	/**
	 * toString, Integer[] -> String
	 * @param x
	 * @return
	 */
	protected static String toString(Integer [] x){
		// Joins with commas, the inverse of toIntegerArray: [0,8] gives "0,8". A null array gives
		// null.
		if (x == null) return null;
		StringBuilder y = new StringBuilder();
		for (int i = 0 ; i < x.length ; i++ ) {
			if (i>0) y.append(",");
			y.append(x[i]);
        }
		return y.toString();
	}
	
	/**
	 * toString(Boolean [] x)
	 * @param x
	 * @return
	 */
	protected static String toString(Boolean [] x){
		if (x == null) return null;
		StringBuilder y = new StringBuilder();
		for (int i = 0 ; i < x.length ; i++ ) {
			if (i>0) y.append(",");
			y.append(toString(x[i]));
        }
		return y.toString();
	}

	/**
	 * toString(String[] x)
	 * @param x
	 * @return
	 */
	protected static String toString(String[] x) {
		if (x==null)
			return null;
		StringBuilder y = new StringBuilder();
			for (int i = 0 ; i < x.length ; i++ ) {
				if (i>0) y.append(",");
				y.append(x[i]);
	        }
		return y.toString();
	}

	
	/**
	 * toString(Boolean x)
	 * @param x
	 * @return
	 */
	protected static String toString(Boolean x) { 
		if (x==null) return null;
		return x ? "true" : "false";
	}


	/**
	 * Uses a 24-hour clock in the JVM's default time zone. This is the form setExpdt stores and
	 * expiredDSNs later parses.
	 */
	private static final SimpleDateFormat HC_DT_FORMAT = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	public static String getDateTime(Date theDate) {
		if (theDate == null) theDate = new Date();
		return HC_DT_FORMAT.format(theDate);
	}

    /**
     * Applies system-property entries for the given name the way merge(Properties) does, without
     * copying them into the loaded properties and without defaulting alternate-key groups. It
     * returns true once any key has the prefix, even if every value was rejected, and logs a
     * warning when none had it.
     */
    public boolean loadDCBFromSystemProp(String filename){

	    boolean isLoad = false;
        final Properties properties = System.getProperties();
        filename = filename + "-";
        Enumeration<Object> keys = properties.keys();
        final List<String> list = (List<String>) (List<?>) Collections.list(keys);
        Collections.sort(list);
        for (String aKey : list) {
            if (aKey.startsWith(filename)) {
                try {
                    isLoad=true;
                    if (this.organization == null && aKey.endsWith("dsorg")) setOrganization(properties.getProperty(aKey));
                    else if (this.orientation == null && aKey.endsWith("orient")) setOrientation(properties.getProperty(aKey));
                    else if (this.recordFormat == null && aKey.endsWith("recfm")) setRecordFormat(properties.getProperty(aKey));
                    else if (this.protocols == null && aKey.endsWith("proto")) setProtocol(properties.getProperty(aKey));
                    else if (this.recordMinimum == null && aKey.endsWith("recmin")) setRecordMinimum(Integer.parseInt(properties.getProperty(aKey)));
                    else if (this.recordAverage == null && aKey.endsWith("recavg")) setRecordAverage(Integer.parseInt(properties.getProperty(aKey)));
                    else if (this.lrecl == null && aKey.endsWith("lrecl")) setLrecl(Integer.parseInt(properties.getProperty(aKey)));
                    else if (this.blksize == null && aKey.endsWith("blksize")) setBlksize(Integer.parseInt(properties.getProperty(aKey)));
                    else if (this.limit == null && aKey.endsWith("limit")) setLimit(Integer.parseInt(properties.getProperty(aKey)));
                    else if (this.keyLength == null && aKey.endsWith("keylen")) setKeyLength(toIntegerArray(properties.getProperty(aKey)));
                    else if (this.keyOffset == null && aKey.endsWith("keyoff")) setKeyOffset(toIntegerArray(properties.getProperty(aKey)));
                    else if (this.altKeyOffsets == null && aKey.endsWith("altkeyoffs")) setAltKeyOffsets(toIntegerArray(properties.getProperty(aKey)));
                    else if (this.altKeyLengths == null && aKey.endsWith("altkeylens")) setAltKeyLengths(toIntegerArray(properties.getProperty(aKey)));
                    else if (this.altKeyDuplicates == null && aKey.endsWith("altkeydups")) setAltKeyDuplicates(toBooleanArray(properties.getProperty(aKey)));
                    else if (this.altKeyGroups == null && aKey.endsWith("altkeygroups")) setAltKeyGroups(toIntegerArray(properties.getProperty(aKey)));
                    else if (this.label == null && aKey.endsWith("label")) setLabel(Integer.parseInt(properties.getProperty(aKey)));
                    else if (this.expdt == null && aKey.endsWith("expdt")) setExpdt(properties.getProperty(aKey));
                    else if (this.reuse == null && aKey.endsWith("reuse")) setReuse("true".equals(properties.getProperty(aKey)));
                    else if (this.relate == null && aKey.endsWith("relate")) setRelate(properties.getProperty(aKey));
                    else if (this.path == null && aKey.endsWith("path")) setPath(properties.getProperty(aKey));
                    else if (this.associates == null && aKey.endsWith("associates")) setAssociates(toStringArray(properties.getProperty(aKey)));
                    else if (this.charset == null && aKey.endsWith("charset")) setCharset(properties.getProperty(aKey));
                } catch (InvalidDCBException | NumberFormatException e) { /* invalid entries are ignored */}
            }
        }
        if (!isLoad && LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.warning("Warning! System properties does not contain dcb info for : " + this.datasetName);
            LogSetup.LOGGER.warning("Warning! Possible corruption in Base DCB");
        }
        return isLoad;
    }
    public Properties getProperties() {
	    // Returns the live properties object, so changes the caller makes to it are stored by the
	    // next saveDCB(raf).
	    return properties;
    }
}
