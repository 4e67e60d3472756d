package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.Resource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A DD card of a step: the dataset (or SYSOUT class, DUMMY, in-stream data) a program reaches by
 * its DD name, with the disposition, DCB and generation (GDG) or member (PDS) it names. The
 * fields are set by the JCL reader (JCLJobInterpreter) and copied by DDCardInitializer; the path
 * of the dataset is found (or chosen, for a new one) when the step allocates it.
 */
public class DDCard extends Statement {

    /** A relative or absolute generation number of a GDG, as in DSN=A.B(+1), A.B(0), A.B(-1). */
    public static final Pattern GDGGenerationNumber = Pattern.compile("[+-]?[0-9]+");
    /**
     * Only the four-digit number is kept. generationName always writes V00, so "G0012V00" yields
     * 12.
     */
    private static final Pattern GenerationFile = Pattern.compile("G([0-9]{4})V([0-9]{2})");

    public String ddName;
    public String ddProcStep;
    public String dddName;
    public String ddDummyVar;
    public String initAttribs;

    public String ddSysout;
    public String ddSysoutVariable;
    public String ddSysoutWriter;
    public String ddSysoutForm;
    public LinkedList<String[]> ddOutput;
    public LinkedList<OutputCard> ddOutputCards;
    public boolean ddIntrdr;
    public boolean hasSYSnnnPrinterAssigned;
    public boolean hasSYSnnnPunchAssigned;

    public boolean ddDummy;
    public boolean ddTemp;
    public boolean ddReferBack;
    public boolean ddImmediate;
    public boolean ddSticky;
    public String ddDSN;
    public String ddGDGorPDS;
    public String ddUnit;
    public String ddUnitAff;
    public String ddVolSer;
    public String[] ddVolRef;
    public String ddLabel;
    public String ddRetpdExpdt;

    public Disp ddDispStatus;
    public Disp ddDispNormal;
    public Disp ddDispAbnormal;

    public DCB ddDCB;
    public String[] ddModelDCB;
    public String ddSpace;

    public String ddCntlLabel;
    public String ddCntlStep;
    public String ddCntlProc;

    public LinkedList<String> ddImmediateData;
    public boolean ddImmedSymSub;
    public String ddImmedDelim;

    public String absolutePath;
    public String failures;
    public int ddPathMode;
    public String ddPathOpt;
    public DSNType ddDSNType;
    public String workingDirectory;

    public DDCard concatenatedNext;
    public DDCard concatenatedPrior;
    public String lastErrorMessage;
    public NameValue ddSymbols;
    public String ddCaDynamD;
    public Integer ddCaDynamDAbsGeneration;
    public String jclHourglass;
    public String subSystemDDReference;
    public int jobID;
    public boolean ddIsAssignCard;
    public boolean ddIsDefaultAssignCard;
    public String specialDDState;
    public StepCard inStep;
    public String volumeParameter;
    public boolean hasOPTBlockSize;
    public boolean hasSDDDCode;
    public boolean ddHasExtentStatement;
    public String destination;

    /** Set by carryOutDisposition: the catalog holds an entry for the dataset. */
    public boolean dcbExists;

    /**
     * When this is set and sharedGenRef has already resolved its generation, allocation reuses
     * that path instead of resolving one of its own.
     */
    private boolean shareGen;
    private DDCard sharedGenRef;
    /** The generation file this DD reaches (new or existing), once allocated. */
    private String generationPath;

    public DDCard(IfThenElseCard in, int jobid) {
        super(in);
        DDCardInitializer.initializeNew(this, jobid);
    }

    public DDCard(DDCard cpy) {
        super(cpy);
        DDCardInitializer.copy(this, cpy);
    }

    public DDCard(DDCard cpy, NameValue replacement) {
        super(cpy);
        DDCardInitializer.copyWithParameterSubstitution(this, cpy, replacement);
    }

    // ---------------------------------------------------------------- names and links

    /** The DD name; a concatenated card without a name of its own answers its first card's. */
    public String getDDName() {
        if (ddName != null)
            return ddName;
        // The lookup walks back along the concatenation. A first card without a name gives "".
        return concatenatedPrior != null ? concatenatedPrior.getDDName() : "";
    }

    public void setDDName(String name) {
        ddName = name;
    }

    public void setDDUnit(String unit) {
        ddUnit = unit;
        // Only a DCB present at this moment is marked as tape. A DCB set afterwards is not.
        if (unit != null && unit.toUpperCase().startsWith("TAPE") && ddDCB != null)
            ddDCB.setTapeDCB();
    }

    public StepCard getInStep() {
        return inStep;
    }

    public void setInStep(StepCard step) {
        inStep = step;
    }

    public void add(OutputCard oc) {
        if (ddOutputCards == null)
            ddOutputCards = new LinkedList<>();
        ddOutputCards.add(oc);
    }

    public String getDestination() {
        return destination;
    }

    public String getSubSYSDDReference() {
        return subSystemDDReference;
    }

    public String getSysout() {
        return ddSysout;
    }

    public boolean isSysout() {
        // A blank SYSOUT class counts as no SYSOUT.
        return ddSysout != null && !ddSysout.isBlank();
    }

    public void setShareGen(boolean share) {
        shareGen = share;
    }

    public void setSharedGenRef(DDCard ref) {
        sharedGenRef = ref;
    }

    public boolean hasGDG() {
        // "+1", "0", "-1" and "3" count as generations. Anything else that is not empty counts as
        // a member.
        return ddGDGorPDS != null && GDGGenerationNumber.matcher(ddGDGorPDS).matches();
    }

    public boolean hasPDS() {
        return ddGDGorPDS != null && !ddGDGorPDS.isEmpty() && !hasGDG();
    }

    public boolean hasCadynamDAbsGeneration() {
        return ddCaDynamDAbsGeneration != null;
    }

    public boolean isDDCardWithGDGCaDynam() {
        return ddCaDynamD != null && hasGDG();
    }

    public boolean isCA_DYNAM_DDeleteFile() {
        return ddCaDynamD != null && ddDispNormal == Disp.DELETE;
    }

    public boolean isStandardLabelDDCard() {
        return ddDCB != null && ddDCB.isTapeDCB() && ddLabel != null && ddLabel.toUpperCase().contains("SL");
    }

    /** True when the lock is held by another job. A temporary dataset is the job's own. */
    public boolean lock(Resource.LockType type) {
        if (isTemporary())
            return false;
        return Resource.lockResource(ddDSN, type, jobID);
    }

    // ---------------------------------------------------------------- DCB parameters

    /**
     * Applies DCB subparameters (LRECL=80,RECFM=FB,BLKSIZE=..., DSORG=..., or the name of a
     * dataset whose catalog entry is the model) to the DCB of this card.
     */
    public void handleDCBSymbolicsReplacement(String dcbParameters) {
        if (dcbParameters == null || dcbParameters.isBlank())
            return;
        String text = dcbParameters.trim();
        // One pair of outer parentheses is stripped, as in "(LRECL=80,RECFM=FB)".
        if (text.startsWith("(") && text.endsWith(")"))
            text = text.substring(1, text.length() - 1);
        for (String item : text.split(",")) {
            int eq = item.indexOf('=');
            try {
                if (eq < 0) {
                    // An item without "=" names a model dataset. If it is not found, the item is
                    // ignored.
                    String model = findExisting(item.trim());
                    if (model != null)
                        ddDCB.mergeGDG(DCBFactory.getInstance(item.trim(), model, false));
                    continue;
                }
                String key = item.substring(0, eq).trim().toUpperCase();
                String value = item.substring(eq + 1).trim();
                switch (key) {
                    case "LRECL": ddDCB.setLrecl(Integer.valueOf(value)); break;
                    case "BLKSIZE": ddDCB.setBlksize(Integer.valueOf(value)); break;
                    case "BUFNO": ddDCB.setBufno(Integer.valueOf(value)); break;
                    case "RECFM": ddDCB.setRecordFormat(value.toUpperCase()); break;
                    case "DSORG": ddDCB.setOrganization(value.toUpperCase()); break;
                    case "LIMIT": ddDCB.setLimit(Integer.valueOf(value)); break;
                    case "CHARSET": ddDCB.setCharset(value); break;
                    // Unknown keywords skip setInitDCB.
                    default: continue;
                }
                ddDCB.setInitDCB();
            } catch (NumberFormatException | DCB.InvalidDCBException e) {
                // Only the last bad item is kept in failures.
                failures = "DCB " + item;
            }
        }
    }

    // ---------------------------------------------------------------- paths

    public String getAbsolutePath() {
        return absolutePath == null ? "" : absolutePath;
    }

    private static List<String> dataLibs() {
        List<String> libs = new ArrayList<>();
        // With no data libraries, findExisting finds nothing and newPath falls back to the working
        // directory.
        if (JCLJobInterpreter.DataLib != null)
            libs.addAll(Arrays.asList(JCLJobInterpreter.DataLib));
        return libs;
    }

    /** The path of a catalogued dataset in the data libraries, or null when there is none. */
    private String findExisting(String dsn) {
        // The given name comes first, then its alternatives, without duplicates. Each name is
        // tried in every library before the next name.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        names.add(dsn);
        for (String alt : EBP.alternativeDSNPaths(dsn, false))
            names.add(alt);
        for (String name : names)
            for (String lib : dataLibs()) {
                // "." stands for the job's working directory.
                File f = new File(".".equals(lib) ? workingDirectory : lib, name);
                if (f.exists())
                    return f.getAbsolutePath();
            }
        return null;
    }

    /** Where a new dataset goes: newdsndirectory, else the first writable data library. */
    private String newPath(String dsn) {
        String dir = EBPConfig.getPropertyString("newdsndirectory");
        if (dir == null || dir.isBlank()) {
            // A blank setting counts as unset.
            dir = null;
            for (String lib : dataLibs()) {
                File d = new File(".".equals(lib) ? workingDirectory : lib);
                if (d.isDirectory() && d.canWrite()) {
                    dir = d.getAbsolutePath();
                    break;
                }
            }
            if (dir == null)
                dir = workingDirectory;
        }
        // Only new names are lowercased. findExisting searches with the name as given.
        if ("yes".equalsIgnoreCase(EBPConfig.getPropertyString("newdsnlowercase")))
            dsn = dsn.toLowerCase();
        return new File(dir, dsn).getAbsolutePath();
    }

    private boolean isTemporary() {
        return ddTemp || (ddDSN != null && ddDSN.startsWith("&&"));
    }

    /** The file of the dataset (without generation or member), existing or to be created. */
    private String basePath() {
        if (isTemporary()) {
            String name = ddDSN;
            // "&&X" becomes the job's name for that temporary. Without a step and a job, the raw
            // "&&X" name is used as the file name.
            if (name.startsWith("&&") && inStep != null && inStep.inJob != null)
                name = inStep.inJob.temporaryDSN(name.substring(2));
            return new File(workingDirectory, name).getAbsolutePath();
        }
        String found = findExisting(ddDSN);
        return found != null ? found : newPath(ddDSN);
    }

    private static List<Integer> generations(File base) {
        List<Integer> gens = new ArrayList<>();
        String[] files = base.list();
        if (files != null)
            for (String f : files) {
                java.util.regex.Matcher m = GenerationFile.matcher(f);
                if (m.matches())
                    gens.add(Integer.parseInt(m.group(1)));
            }
        // The sort is by number, so 10 comes after 9.
        gens.sort(null);
        return gens;
    }

    private static String generationName(int number) {
        return String.format("G%04dV00", number);
    }

    /**
     * The generation this card names: an absolute number, or one relative to the newest
     * generation when the job first reached this GDG (so a (+1) made by one step is (+1) for the
     * later steps of the job too).
     */
    private String generationFile(String base) {
        File dir = new File(base);
        List<Integer> gens = generations(dir);
        // An empty or missing base counts as newest 0, so (+1) gives G0001V00.
        int newest = gens.isEmpty() ? 0 : gens.get(gens.size() - 1);
        if (inStep != null && inStep.inJob != null)
            newest = inStep.inJob.gdgBaseGeneration(base, newest);
        String g = ddGDGorPDS;
        int number;
        // "+0" counts as relative 0. An unsigned number other than "0" is absolute.
        if (g.startsWith("+") || g.startsWith("-") || g.equals("0")) {
            int rel = Integer.parseInt(g.startsWith("+") ? g.substring(1) : g);
            if (rel > 0) {
                number = newest + rel;
            } else {
                // (0) is the newest generation, (-1) the one before it
                List<Integer> known = new ArrayList<>();
                for (int n : gens)
                    if (n <= newest)
                        known.add(n);
                // With known [3, 4, 5], (-1) gives index 1, which is generation 4. (-3) gives
                // index -1, which is null. (0) on an empty base is also null.
                int idx = known.size() - 1 + rel;
                if (idx < 0)
                    return null;
                number = known.get(idx);
            }
        } else {
            // "7" gives G0007V00 whether or not that file exists.
            number = Integer.parseInt(g);
        }
        return new File(dir, generationName(number)).getAbsolutePath();
    }

    public String getNextGDGFileAbsolutePath() {
        if (generationPath != null)
            return generationPath;
        if (ddDSN == null)
            return null;
        File base = new File(basePath());
        List<Integer> gens = generations(base);
        // Unlike generationFile, this ignores the job's recorded base and takes the highest file
        // on disk. If G0003V00 is the highest, the result is G0004V00.
        return new File(base, generationName((gens.isEmpty() ? 0 : gens.get(gens.size() - 1)) + 1)).getAbsolutePath();
    }

    public String getCurrentGDGFileAbsolutePath() {
        if (!hasGDG())
            return null;
        if (generationPath != null)
            return generationPath;
        return generationFile(basePath());
    }

    // ---------------------------------------------------------------- allocation and disposition

    /**
     * At allocation (allocation true) finds the file of the dataset and returns true when its
     * state does not suit the status: a NEW dataset that exists, an OLD or SHR one that does not.
     * At the end of the step applies the normal (or, with abnormal, the abnormal) disposition:
     * DELETE removes the dataset and its catalog entry, CATLG and KEEP keep it (a NEW one is
     * created empty if the program wrote nothing, and a new generation makes the oldest ones roll
     * off past the GDG limit), UNCATLG drops the entry, PASS leaves it to the later steps.
     * Returns true when the disposition failed.
     */
    public boolean carryOutDisposition(boolean allocation, boolean abnormal) {
        // These kinds have no catalogued dataset file to allocate or dispose of.
        if (ddDSN == null || ddDummy || ddImmediate || isSysout())
            return false;
        if (allocation)
            return allocate();
        Disp disp = abnormal ? ddDispAbnormal : ddDispNormal;
        if (disp == null)
            disp = ddDispStatus == Disp.NEW ? (isTemporary() ? Disp.PASS : Disp.CATLG) : Disp.KEEP;
        // A temporary is only ever deleted here. Every other disposition leaves it as it is.
        if (isTemporary() && disp != Disp.DELETE)
            return false;
        File f = new File(getAbsolutePath());
        switch (disp) {
            case DELETE:
                // A directory (a GDG base or a PDS) is never deleted here, and that counts as
                // success.
                if (f.isDirectory())
                    return false;
                DCB dcb = DCBFactory.getInstance(f.getName(), f.getAbsolutePath());
                dcb.deleteDCB();
                // The catalog entry goes first. The result is true only when the file exists and
                // could not be deleted.
                return f.exists() && !f.delete();
            case UNCATLG:
                DCBFactory.getInstance(f.getName(), f.getAbsolutePath()).deleteDCB();
                return false;
            case CATLG:
            case KEEP:
                // OLD and SHR datasets are left as they are, with no catalog write.
                if (ddDispStatus == Disp.NEW || ddDispStatus == Disp.MOD) {
                    try {
                        // An empty file is created so that the entry points at an existing file.
                        if (!f.exists() && !f.createNewFile())
                            return true;
                    } catch (IOException e) {
                        return true;
                    }
                    // Name and path are taken from the actual file, so the entry's key names the
                    // allocated generation or member.
                    ddDCB.setDatasetName(f.getName());
                    ddDCB.setDatasetNamePath(f.getAbsolutePath());
                    ddDCB.saveDCB();
                    // Rolling off runs after the save and reads the generation files on disk, so
                    // the new generation counts toward the limit.
                    if (hasGDG())
                        rollOff(f.getParentFile());
                }
                return false;
            default:
                return false;
        }
    }

    private boolean allocate() {
        // Cleared on each allocation, so only this attempt's failure is reported.
        failures = null;
        String base = basePath();
        File baseFile = new File(base);
        String path = base;
        if (hasGDG()) {
            DCB gdg = DCBFactory.getInstance(baseFile.getName(), base, false);
            // A GDG base must be an existing directory, whatever the status.
            if (!baseFile.isDirectory()) {
                failures = ddDSN + "(" + ddGDGorPDS + ")";
                dcbExists = false;
                absolutePath = "";
                return true;
            }
            // The shared path is used only once the referenced card has been allocated. Otherwise
            // this card resolves its own.
            path = shareGen && sharedGenRef != null && sharedGenRef.generationPath != null
                    ? sharedGenRef.generationPath : generationFile(base);
            if (path == null) {
                failures = ddDSN + "(" + ddGDGorPDS + ")";
                absolutePath = "";
                dcbExists = true;
                // An unknown relative generation fails unless the status is NEW.
                return ddDispStatus != Disp.NEW;
            }
            generationPath = path;
            // A new generation takes on the attributes of its GDG base.
            if (ddDispStatus == Disp.NEW)
                ddDCB.mergeGDG(gdg);
        } else if (hasPDS()) {
            path = new File(baseFile, ddGDGorPDS).getAbsolutePath();
        }
        absolutePath = path;
        File f = new File(path);
        ddDCB.setDatasetNamePath(path);
        ddDCB.setDatasetName(f.getName());
        dcbExists = DCB.exists(f.getName(), path);
        boolean exists = f.exists();
        if (ddDispStatus == Disp.NEW) {
            if (exists)
                return true;
            File parent = f.getParentFile();
            // Only the parent is created here. The file itself appears at CATLG or KEEP.
            if (parent != null && !parent.exists())
                parent.mkdirs();
            return false;
        }
        if (ddDispStatus == Disp.MOD) {
            try {
                // MOD creates a missing file now. Its DCB is still written at CATLG or KEEP.
                if (!exists)
                    f.createNewFile();
            } catch (IOException e) {
                return true;
            }
            return false;
        }
        // Any other status, such as OLD or SHR, needs an existing file.
        return !exists;
    }

    private void rollOff(File base) {
        DCB gdg = DCBFactory.getInstance(base.getName(), base.getAbsolutePath(), false);
        Integer limit = gdg.getLimit();
        // With no limit or a non-positive limit, nothing rolls off.
        if (limit == null || limit <= 0)
            return;
        List<Integer> gens = generations(base);
        // With generations [1..5] and limit 3, the loop removes G0001 and G0002, oldest first,
        // catalog entry before file.
        for (int i = 0; i < gens.size() - limit; i++) {
            File old = new File(base, generationName(gens.get(i)));
            DCBFactory.getInstance(old.getName(), old.getAbsolutePath()).deleteDCB();
            old.delete();
        }
    }

    /** DUMMY: an empty file in the job's working directory. True on failure. */
    public boolean createDummyDataset() {
        try {
            File dir = new File(workingDirectory);
            dir.mkdirs();
            // createTempFile gives each call a new name, so several DUMMY cards never share a
            // file.
            File f = File.createTempFile("DUMMY_" + getDDName() + "_", ".dat", dir);
            absolutePath = f.getAbsolutePath();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /** In-stream data (DD * / DD DATA) written to its file. True on failure. */
    public boolean createImmediateDataset(NameValue symbols, boolean isSortSysin) {
        return DDCardHandler.createImmediateDataset(this, symbols, isSortSysin);
    }

    public void disconnectDDCardWithGDGCaDynam() {
        disconnectDDCardWithGDGCaDynam(true);
    }

    /** Ends a CA-DYNAM generation: with removeEmpty, a generation left empty is removed again. */
    public void disconnectDDCardWithGDGCaDynam(boolean removeEmpty) {
        if (generationPath == null)
            return;
        File f = new File(generationPath);
        // Only an empty file is removed. With removeEmpty false, the generation always stays.
        if (removeEmpty && f.isFile() && f.length() == 0) {
            DCBFactory.getInstance(f.getName(), f.getAbsolutePath()).deleteDCB();
            f.delete();
        }
    }

    @Override
    public String toString() {
        return "DD Card: NAME=" + getDDName() + (ddDSN == null ? "" : " DSN=" + ddDSN
                + (ddGDGorPDS == null ? "" : "(" + ddGDGorPDS + ")"));
    }
}
