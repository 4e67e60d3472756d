/*
 * Fills DDCard objects with starting values, copies one DDCard into another, or copies one while
 * resolving symbols through a NameValue. Each public entry point runs a fixed sequence of private
 * helpers, one per field group, and every helper writes directly into the target's fields. The
 * substituting path depends on order: target.inStep is set first because DSN handling reads
 * target.inStep.inJob, and the dataset helper finishes rewriting and splitting ddDSN before the
 * DCB helper records that name. A static Random shared by all calls supplies the six-digit part of
 * generated temporary dataset names.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;

import java.io.File;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Initializes, copies, and copies-with-substitution fields of DDCard.
 */
public class DDCardInitializer {

    /**
     * Matches a whole name that ends in a generation suffix, e.g. "MY.GDG.G0012V00";
     * handleDirectGDGNumber uses it to split that suffix off ddDSN.
     */
    private static final Pattern GDGPattern2 = Pattern.compile(".*\\.G[0-9]{4}V[0-9]{2}");

    /**
     * Its values fill the six-digit T field of the temporary names built in handleDSNSubstitution.
     */
    private static Random Rand = new Random();

    /////////////////////////////////////////////////////////////////////
    //---------------------------------------------------- initialize ---
    /////////////////////////////////////////////////////////////////////
    /**
     * Fully initialize a DDCard for use in a new job.
     *
     * @param card  the DDCard to initialize (must already be allocated)
     * @param jobid the job ID to embed in path-related fields
     */
    public static void initializeNew(DDCard card, int jobid) {
	// The helpers only reset field groups; initializePathFields also derives the working directory
	// from jobid.
	initializeBasicFields(card);
	initializeSysoutFields(card);
	initializeDatasetFields(card);
	initializeDispositionFields(card);
	initializeDCBFields(card);
	initializeCntlFields(card);
	initializeImmediateDataFields(card);
	initializePathFields(card, jobid);
	initializeSpecialFields(card);

	// Set here because none of the helpers assigns jobID.
	card.jobID = jobid;

	// Always null: new job
	card.inStep = null;

	// Always null: new initialization
	card.volumeParameter = null;
    }

    /////////////////////////////////////////////////////////////////////
    //---------------------------------------------------------- copy ---
    /////////////////////////////////////////////////////////////////////
    /**
     * Copy all fields from source DDCard to target DDCard.
     *
     * @param target the DDCard to copy into
     * @param source the DDCard to copy from
     */
    public static void copy(DDCard target, DDCard source) {
	// All nine helpers run, so every field they list on target is overwritten; ddOutputCards and
	// the two concatenation links are cleared rather than copied.
	copyBasicFields(target, source);
	copySysoutFields(target, source);
	copyDatasetFields(target, source);
	copyDispositionFields(target, source);
	copyDCBFields(target, source);
	copyCntlFields(target, source);
	copyImmediateDataFields(target, source);
	copyPathFields(target, source);
	copySpecialFields(target, source);
    }

    /////////////////////////////////////////////////////////////////////
    //----------------------------------- copyWithParameter-Substitution
    /////////////////////////////////////////////////////////////////////
    /**
     * Copy all fields from source DDCard to target DDCard,
     * applying procedure parameter substitution.
     *
     * @param target the DDCard to copy into
     * @param source the DDCard to copy from
     * @param pd     the NameValue for symbol substitution
     */
    public static void copyWithParameterSubstitution(DDCard target, DDCard source, NameValue pd) {
	// Substitute &XXXX or &XXXXYY with actual params, if defined.
	if (pd == null) {pd = new NameValue("$$UNDEFINED$$");}

	// Order matters: the basic helper sets target.inStep, which the dataset helper dereferences,
	// and the dataset helper settles ddDSN before the DCB helper passes it to setDatasetName. Cntl
	// and path fields have no helper of their own here; the DCB and immediate-data helpers copy
	// them.
	copyBasicFieldsWithSubstitution(target, source, pd);
	copySysoutFieldsWithSubstitution(target, source, pd);
	copyDatasetFieldsWithSubstitution(target, source, pd);
	copyDispositionFieldsWithSubstitution(target, source, pd);
	copyDCBFieldsWithSubstitution(target, source, pd);
	copyImmediateDataFieldsWithSubstitution(target, source, pd);
	copySpecialFieldsWithSubstitution(target, source, pd);
    }

    /////////////////////////////////////////////////////////////////////
    //------------------------------------------ helpers: initialize ---
    /////////////////////////////////////////////////////////////////////

    private static void initializeBasicFields(DDCard card) {
	// initAttribs is not set here, although both copy paths carry it over from the source.
	card.ddName = null;
	card.ddProcStep = null;
	card.dddName = null;
	card.ddDummyVar = null;
    }

    private static void initializeSysoutFields(DDCard card) {
	// Starts as a single space rather than null; copySysoutFieldsWithSubstitution falls back to
	// the same single space when a SYSOUT symbol resolves to null or empty.
	card.ddSysout = " ";
	card.ddSysoutVariable = null;
	card.ddSysoutWriter = null;
	card.ddSysoutForm = null;
	card.ddOutput = null;
	card.ddOutputCards = null;
	card.ddIntrdr = false;
	card.hasSYSnnnPrinterAssigned = false;
	card.hasSYSnnnPunchAssigned = false;
    }

    private static void initializeDatasetFields(DDCard card) {
	card.ddDummy = false;
	card.ddTemp = false;
	card.ddReferBack = false;
	card.ddImmediate = false;
	card.ddSticky = false;
	card.ddDSN = null;
	card.ddGDGorPDS = null;
	card.ddUnit = null;
	card.ddUnitAff = null;
	card.ddVolSer = null;
	card.ddVolRef = null;
	card.ddLabel = null;
	card.ddRetpdExpdt = null;
    }

    private static void initializeDispositionFields(DDCard card) {
	// Defaults are SHR, with KEEP for both normal and abnormal end; handleDSNSubstitution replaces
	// all three for generated temporary names.
	card.ddDispStatus = Disp.SHR;
	card.ddDispNormal = Disp.KEEP;
	card.ddDispAbnormal = Disp.KEEP;
    }

    private static void initializeDCBFields(DDCard card) {
	// ddDCB is the only object field here given a factory value instead of null;
	// copyDCBFieldsWithSubstitution calls methods on source.ddDCB without a null check.
	card.ddDCB = DCBFactory.getInstance();
	card.ddModelDCB = null;
	card.ddSpace = null;
    }

    private static void initializeCntlFields(DDCard card) {
	card.ddCntlLabel = null;
	card.ddCntlStep = null;
	card.ddCntlProc = null;
    }

    private static void initializeImmediateDataFields(DDCard card) {
	card.ddImmediateData = null;
	card.ddImmedSymSub = false;
	card.ddImmedDelim = "/*";
    }

    private static void initializePathFields(DDCard card, int jobid) {
	card.absolutePath = "";
	card.failures = null;
	card.ddPathMode = 0;
	card.ddPathOpt = null;
	card.ddDSNType = null;

	// TempSpoolDir counts as absolute when it starts with '/' or has ':' as its second character,
	// as with a drive letter. The test reads charAt(1), so a value that does not start with '/'
	// needs at least two characters.
	if ((JCLJobInterpreter.TempSpoolDir.charAt(0) == '/') || (JCLJobInterpreter.TempSpoolDir.charAt(1) == ':')) {
	    card.workingDirectory = JCLJobInterpreter.TempSpoolDir;
	} else {
	    card.workingDirectory = EBP.getHome() + File.separator + JCLJobInterpreter.TempSpoolDir;
	}
	// Example: TempSpoolDir "spool", EBP home "/opt/app" and jobid 42 with a '/' separator give
	// "/opt/app/spool/JOB42"; an absolute "/var/spool" gives "/var/spool/JOB42".
	card.workingDirectory = card.workingDirectory + File.separator + "JOB" + jobid;
    }

    private static void initializeSpecialFields(DDCard card) {
	// The copy helpers never take the concatenation links from the source either; they always
	// reset them to null.
	card.concatenatedNext = null;
	card.concatenatedPrior = null;
	card.lastErrorMessage = null;

	card.ddSymbols = null;
	card.ddCaDynamD = null;
	card.ddCaDynamDAbsGeneration = null;
    }

    /////////////////////////////////////////////////////////////////////
    //----------------------------------------------- helpers: copy ----
    /////////////////////////////////////////////////////////////////////

    private static void copyBasicFields(DDCard target, DDCard source) {
	// DDCard fields for col 1
	target.ddName = source.ddName;
	target.ddProcStep = source.ddProcStep;
	target.dddName = source.dddName;
	target.ddDummyVar = source.ddDummyVar;
	// initializeNew does not set initAttribs, so a freshly initialized card keeps whatever value
	// DDCard itself gives it.
	target.initAttribs = source.initAttribs;
    }

    private static void copySysoutFields(DDCard target, DDCard source) {
	// DDCard fields for col 2
	target.ddSysout = source.ddSysout;
	target.ddSysoutVariable = source.ddSysoutVariable;
	target.ddSysoutWriter = source.ddSysoutWriter;
	target.ddSysoutForm = source.ddSysoutForm;
	target.ddOutput = source.ddOutput;
	// Output cards are never copied; every copy starts with ddOutputCards null.
	target.ddOutputCards = null;
	target.ddIntrdr = source.ddIntrdr;
	target.hasSYSnnnPrinterAssigned = source.hasSYSnnnPrinterAssigned;
	target.hasSYSnnnPunchAssigned = source.hasSYSnnnPunchAssigned;
    }

    private static void copyDatasetFields(DDCard target, DDCard source) {
	// DDCard fields for col 3
	target.ddDummy = source.ddDummy;
	target.ddTemp = source.ddTemp;
	target.ddReferBack = source.ddReferBack;
	target.ddImmediate = source.ddImmediate;
	target.ddSticky = source.ddSticky;
	target.ddDSN = source.ddDSN;
	target.ddGDGorPDS = source.ddGDGorPDS;
	target.ddUnit = source.ddUnit;
	target.ddUnitAff = source.ddUnitAff;
	target.ddVolSer = source.ddVolSer;
	// ddVolRef is an array assigned by reference, so target and source share it; the substituting
	// copy builds a new array instead.
	target.ddVolRef = source.ddVolRef;
	target.ddLabel = source.ddLabel;
	target.ddRetpdExpdt = source.ddRetpdExpdt;
    }

    private static void copyDispositionFields(DDCard target, DDCard source) {
	// DDCard fields for col 4
	target.ddDispStatus = source.ddDispStatus;
	target.ddDispNormal = source.ddDispNormal;
	target.ddDispAbnormal = source.ddDispAbnormal;
    }

    private static void copyDCBFields(DDCard target, DDCard source) {
	// DDCard fields for col 5
	target.ddDCB = DCBFactory.getInstance(source.ddDCB);
	// ddModelDCB is shared by reference, unlike ddDCB just above, which is obtained from
	// DCBFactory.getInstance(source.ddDCB) rather than assigned from the source.
	target.ddModelDCB = source.ddModelDCB;
	target.ddSpace = source.ddSpace;
    }

    private static void copyCntlFields(DDCard target, DDCard source) {
	// DDCard fields for col 8
	target.ddCntlLabel = source.ddCntlLabel;
	target.ddCntlStep = source.ddCntlStep;
	target.ddCntlProc = source.ddCntlProc;
    }

    private static void copyImmediateDataFields(DDCard target, DDCard source) {
	// DDCard fields for col 10
	target.ddImmediateData = source.ddImmediateData;
	target.ddImmedSymSub = source.ddImmedSymSub;
	target.ddImmedDelim = source.ddImmedDelim;
    }

    private static void copyPathFields(DDCard target, DDCard source) {
	target.absolutePath = source.absolutePath;
	target.ddPathMode = source.ddPathMode;
	target.ddPathOpt = source.ddPathOpt;
	target.ddDSNType = source.ddDSNType;
	// The working directory is copied as is, so the copy keeps the source's JOBnnn directory; it
	// is not rebuilt from jobID.
	target.workingDirectory = source.workingDirectory;
    }

    private static void copySpecialFields(DDCard target, DDCard source) {
	// These fields are not copied: always null
	target.concatenatedNext = null;
	target.concatenatedPrior = null;

	target.lastErrorMessage = source.lastErrorMessage;

	// Takes source.ddSymbols.duplicate() instead of the reference; a null table stays null.
	if (source.ddSymbols == null) target.ddSymbols = null;
	else target.ddSymbols = source.ddSymbols.duplicate();

	target.ddCaDynamD = source.ddCaDynamD;
	target.ddCaDynamDAbsGeneration = source.ddCaDynamDAbsGeneration;
	
	target.jclHourglass = source.jclHourglass;
	
	// subsystem to/from (if non-null)
	target.subSystemDDReference = source.subSystemDDReference;
	
	// jobID and inStep come from the source, whereas initializeNew sets jobID from its argument
	// and clears inStep.
	target.jobID = source.jobID;
	
	// an assignment card
	target.ddIsAssignCard = source.ddIsAssignCard;
	
	target.specialDDState = source.specialDDState;
	
	// could be null: not inside a step
	target.inStep = source.inStep;
	
	target.volumeParameter = source.volumeParameter;
	
	target.hasOPTBlockSize = source.hasOPTBlockSize;
	
	target.hasSDDDCode = source.hasSDDDCode;
	
	target.ddHasExtentStatement = source.ddHasExtentStatement;
	
	target.destination = source.destination;
    }

    /////////////////////////////////////////////////////////////////////
    //--------------------------------------- helpers: copy-with-subst ---
    /////////////////////////////////////////////////////////////////////

    private static void copyBasicFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
	// These fields come first because they are used later in processing
	target.inStep = source.inStep;

	// Perform procedure parameter substitution on various fields
	target.ddName = pd.replace(source.ddName);
	target.ddProcStep = pd.replace(source.ddProcStep);
	// dddName is copied without substitution, while ddName and ddProcStep above go through
	// pd.replace.
	target.dddName = source.dddName;
	target.initAttribs = source.initAttribs;

	// ddDummy starts as the source's flag, and the symbol test below can only turn it on. Example:
	// if ddDummyVar names a symbol whose value contains "DUMMY", the target becomes a dummy even
	// when the source was not.
	target.ddDummy = source.ddDummy;
	// If the dummy parameter's value contains DUMMY, record that we are a dummy DD statement
	if ((source.ddDummyVar != null) && (pd.get(source.ddDummyVar) != null) && 
	    (pd.get(source.ddDummyVar).stringValue.contains("DUMMY")) 
	   ) {
	    target.ddDummy = true;
	}
    }

    private static void copySysoutFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
	// Handle symbolic substitution for SYSOUT DD statements
	target.ddSysoutVariable = source.ddSysoutVariable;
	// Without a SYSOUT symbol the value is copied verbatim. With one, the substituted text is
	// used, and a null or empty result falls back to the single space used by
	// initializeSysoutFields.
	if (target.ddSysoutVariable == null) {
	    target.ddSysout = source.ddSysout;
	} else {
	    String replaced = pd.replace(target.ddSysoutVariable);
	    if ((replaced != null) && (replaced.length() > 0)) {
		target.ddSysout = replaced;
	    } else {
		target.ddSysout = " ";
	    }
	}
	target.ddSysoutWriter = pd.replace(source.ddSysoutWriter);
	target.ddSysoutForm = pd.replace(source.ddSysoutForm);
	target.ddOutput = pd.replace(source.ddOutput);
	target.ddOutputCards = null;
	target.ddIntrdr = source.ddIntrdr;
	target.hasSYSnnnPrinterAssigned = source.hasSYSnnnPrinterAssigned;
	target.hasSYSnnnPunchAssigned = source.hasSYSnnnPunchAssigned;
	target.jclHourglass = source.jclHourglass;
	target.subSystemDDReference = source.subSystemDDReference;
    }

    /**
     * The handle/check calls below must keep their order because each reads target.ddDSN as the
     * previous one left it: substitution, &&DYNAM replacement, volume prefix, temporary-name
     * check, then the two GDG/PDS splits.
     */
    private static void copyDatasetFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
	// Fields copied as-is
	target.ddReferBack = source.ddReferBack;
	target.ddImmediate = source.ddImmediate;
	target.ddSticky = source.ddSticky;
	target.ddIsAssignCard = source.ddIsAssignCard;
	target.volumeParameter = source.volumeParameter;
	target.specialDDState = source.specialDDState;
	target.ddCaDynamD = source.ddCaDynamD;
	target.ddCaDynamDAbsGeneration = source.ddCaDynamDAbsGeneration;
	target.hasOPTBlockSize = source.hasOPTBlockSize;
	target.hasSDDDCode = source.hasSDDDCode;
	target.ddHasExtentStatement = source.ddHasExtentStatement;
	target.destination = source.destination;

	// Handle DSN specification including potential symbolics
	handleDSNSubstitution(target, source, pd);

	// Perform substitution of automatic symbol &&DYNAM
	handleDynamDSubstitution(target);

	// We must apply any "volume parameter" to the DSN
	handleVolumeParameterPrefix(target);

	// Handle "temporary dataset" cases
	checkTempDSN(target, source);

	// Handle GDG/PDS extraction from DSN
	handleGDGPDSExtraction(target, source, pd);

	// Handle case where GDG generation is provided directly
	handleDirectGDGNumber(target);

	// Handle unit/affinity settings
	target.ddUnitAff = pd.replace(source.ddUnitAff);
	target.setDDUnit(pd.replace(source.ddUnit));

	// Remaining substitutions
	target.ddVolSer = pd.replace(source.ddVolSer);

	// Builds a new five-slot array instead of sharing the source's; each entry is substituted, and
	// slots past the source's length stay null.
	if (source.ddVolRef != null) {
	    target.ddVolRef = new String[5];
	    int cnt = 0;
	    for (String aDDVolRef : source.ddVolRef)
		target.ddVolRef[cnt++] = pd.replace(aDDVolRef);
	} else {
	    target.ddVolRef = null;
	}

	target.ddLabel = pd.replace(source.ddLabel);
	target.ddRetpdExpdt = pd.replace(source.ddRetpdExpdt);
    }

    // -------- handleDSNSubstitution --------
    private static void handleDSNSubstitution(DDCard target, DDCard source, NameValue pd) {
	// The special path is taken only for a DSN longer than two characters that starts with '&' and
	// whose third character is not '&'. That covers either a "&&NAME" form or a single "&NAME"
	// whose substituted text is a suffix of the original, as when pd leaves it unchanged.
	// Everything else goes to the plain branch below.
	if ((source.ddDSN != null) && (source.ddDSN.length() > 2) && (source.ddDSN.charAt(0) == '&') && (source.ddDSN.charAt(2) != '&') && 
	    (((source.ddDSN.charAt(1) != '&') && source.ddDSN.endsWith(pd.replace(source.ddDSN))) || (source.ddDSN.charAt(1) == '&'))) {

	    // handle &&XXXXYYYY
	    String tmp;
	    // skip leading & for symbol
	    if (source.ddDSN.charAt(1) == '&') {tmp = source.ddDSN.substring(1);} else {tmp = source.ddDSN;}

	    // tmp now has one leading '&'. If substitution leaves it unresolved, a temporary name is
	    // generated; a resolved symbol keeps the source's dispositions.
	    if (tmp.endsWith(pd.replace(tmp))) {
		// qualified symbol(.XXX.MEMBER)
		String name = tmp.substring(1);
		// Only the part before the first dot names the symbol, e.g. "&TEMP.DATA" gives TEMP; a dot
		// in the first position is not cut.
		int dotIndex = name.indexOf('.');
		if (dotIndex > 0)
		    name = name.substring(0, dotIndex);
		// Example: job ID 42, random value 123 and name TEMP give
		// "SYS00042.T000123.RA000.TEMP.H01". nextInt(999999) yields 0 to 999998, which always fits
		// six digits. This dereferences target.inStep.inJob, so inStep must already be set.
		String value = String.format(
		    "SYS%05d.T%06d.RA000.%s.H01",
		    target.inStep.inJob.getJobID(), Rand.nextInt(999999), name
		);
		// The generated name is stored as a job-level symbol in jobJCLSymbols, not in pd.
		target.inStep.inJob.jobJCLSymbols.append(new NameValue(name).set(value));

		// A generated name gets NEW, then PASS on normal end and DELETE on abnormal end,
		// overriding the source's dispositions.
		target.ddDispStatus = Disp.NEW;
		target.ddDispNormal = Disp.PASS;
		target.ddDispAbnormal = Disp.DELETE;
	    } else {
		target.ddDispStatus = source.ddDispStatus;
		target.ddDispNormal = source.ddDispNormal;
		target.ddDispAbnormal = source.ddDispAbnormal;
	    }
	    // ddDSN is the substitution of tmp, so for "&&NAME" one '&' has already been removed.
	    target.ddDSN = pd.replace(tmp);
	} else {
	    // In this branch the dispositions always come from the source, which is why
	    // copyDispositionFieldsWithSubstitution has nothing left to set.
	    target.ddDSN = pd.replace(source.ddDSN);
	    target.ddDispStatus = source.ddDispStatus;
	    target.ddDispNormal = source.ddDispNormal;
	    target.ddDispAbnormal = source.ddDispAbnormal;
	}
    }

    // -------- handleDynamDSubstitution --------
    private static void handleDynamDSubstitution(DDCard target) {
	// Runs only for JCS-flavor jobs with a known step and job; other cards keep ddDSN as
	// substituted.
	if ((target.ddDSN != null) && (target.inStep != null) && (target.inStep.inJob != null) && 
	    (target.inStep.inJob.jobFlavor == JobCard.Flavor.JCS)) {
	    try {
		target.ddDSN = EBP.replaceDynam(target.ddDSN, target.inStep.inJob.jobClass);
	    } catch (IllegalArgumentException e) {
		// When no dynamic partition is found, ddDSN is left unchanged, and the step return code
		// and jobMsglevel2 are both set to -2 before HCI721I is logged; the exception is not
		// rethrown.
		target.inStep.stepRC = -2;
		target.inStep.inJob.jobMsglevel2 = -2;
		EBP.log(true, "HCI721I", new Object[]{"Dynamic partition not found for class " 
			+ Optional.ofNullable(target.inStep.inJob.jobClass).orElse("") + 
			", please check the configured classes"
		});
	    }
	}
    }

    // -------- handleVolumeParameterPrefix --------
    private static void handleVolumeParameterPrefix(DDCard target) {
	if ((target.volumeParameter != null) && (target.ddDSN != null) && (target.inStep != null) && 
	    (target.inStep.inJob != null) && (target.inStep.inJob.jobFlavor == JobCard.Flavor.JCS)) {
	    // The prefix is made to end in '.', and that change is stored back in volumeParameter.
	    // Example: "VOL1" with DSN "MY.DATA" gives "VOL1.MY.DATA".
	    if (!target.volumeParameter.endsWith(".")) {target.volumeParameter = target.volumeParameter + ".";}
	    target.ddDSN = target.volumeParameter + target.ddDSN;
	}
    }

    // -------- checkTempDSN --------
    private static void checkTempDSN(DDCard target, DDCard source) {
	// String.matches must match the whole DSN. A generated name such as
	// "SYS00042.T000123.RA000.TEMP.H01", optionally followed by more text, matches only when the
	// symbol part is capital letters and no volume prefix was added in front. A target already
	// flagged temporary, or any name that does not match, takes source.ddTemp.
	if (!target.ddTemp && (target.ddDSN != null) && target.ddDSN.matches("SYS[0-9]{5}\\.T[0-9]{6}\\.RA000\\.[A-Z]+\\.H01.*")) {
	    target.ddTemp = true;
	} else {
	    target.ddTemp = source.ddTemp;
	}
    }

    // -------- handleGDGPDSExtraction --------
    private static void handleGDGPDSExtraction(DDCard target, DDCard source, NameValue pd) {
	// Handle GDG/PDS extraction from DSN: both at once <<ddGDGorPDS>> and <<ddDSN>>
	if ((target.ddDSN != null) && target.ddDSN.endsWith(")")) {
	    // The text between the first '(' and the final ')' becomes ddGDGorPDS, and the part before
	    // it becomes ddDSN. For example, "MY.LIB(MEMBER)" gives "MY.LIB" and "MEMBER", and
	    // "MY.GDG(+1)" gives "MY.GDG" and "+1".
	    int parenIndex = target.ddDSN.indexOf('(');
	    target.ddGDGorPDS = target.ddDSN.substring(parenIndex + 1, target.ddDSN.length() - 1);
	    target.ddDSN = target.ddDSN.substring(0, parenIndex);
	} else {
	    // Without a trailing ')', the source's own GDG/PDS value is substituted instead.
	    target.ddGDGorPDS = pd.replace(source.ddGDGorPDS);
	}
    }

    // -------- handleDirectGDGNumber --------
    private static void handleDirectGDGNumber(DDCard target) {
	// Handle case where GDG generation is provided directly <<myGDG.G0000V00>>
	if ((target.ddGDGorPDS == null) && (target.ddDSN != null) && GDGPattern2.matcher(target.ddDSN).matches() && 
	    (target.ddDSN.indexOf('&') == -1)) {

	    // Reached only when no GDG/PDS value was set by the step before and no '&' remains; e.g.
	    // "MY.GDG.G0012V00" splits into "MY.GDG" and "G0012V00".
	    int lastDot = target.ddDSN.lastIndexOf('.');
	    String pdsOrGdg = target.ddDSN.substring(lastDot + 1);
	    target.ddDSN = target.ddDSN.substring(0, lastDot);
	    target.ddGDGorPDS = pdsOrGdg;
	}
    }

    // -------- copyDispositionFieldsWithSubstitution --------
    private static void copyDispositionFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
	// Disposition fields are set in handleDSNSubstitution
    }

    // -------- copyDCBFieldsWithSubstitution --------
    private static void copyDCBFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
	// -- Handle DCB specifications --
	target.ddDCB = DCBFactory.getInstance(source.ddDCB);
	// Uses target.ddDSN after all dataset rewriting and any GDG/PDS split, so the DCB receives the
	// final base name.
	target.ddDCB.setDatasetName(target.ddDSN);

	// Tape status is set explicitly after getInstance; source.ddDCB must not be null here.
	if (source.ddDCB.isTapeDCB())
	    target.ddDCB.setTapeDCB();

	// -- Handle model DCB replacements --
	if (source.ddModelDCB != null) {
	    // Uses the same five-slot layout as ddVolRef. Entries that started with '&' and resolved
	    // to a non-null value are also handed to target.handleDCBSymbolicsReplacement.
	    target.ddModelDCB = new String[5];
	    int cnt = 0;
	    for (String aDDModelRef : source.ddModelDCB) {
		target.ddModelDCB[cnt] = pd.replace(aDDModelRef);
		if ((aDDModelRef != null) && aDDModelRef.startsWith("&") && (target.ddModelDCB[cnt] != null))
		    target.handleDCBSymbolicsReplacement(target.ddModelDCB[cnt]);
		cnt++;
	    }
	} else {
	    target.ddModelDCB = null;
	}

	// -- Additional DCB-related substitutions --
	target.ddSpace = source.ddSpace;
	// Only a non-null charset is substituted; otherwise the target keeps what
	// getInstance(source.ddDCB) gave it.
	if (source.ddDCB.getCharset() != null)
	    target.ddDCB.setCharset(pd.replace(source.ddDCB.getCharset()));
	// Cntl fields are copied here, without substitution, because the substituting copy has no
	// separate Cntl helper.
	target.ddCntlLabel = source.ddCntlLabel;
	target.ddCntlStep = source.ddCntlStep;
	target.ddCntlProc = source.ddCntlProc;
    }

    // -------- copyImmediateDataFieldsWithSubstitution --------
    private static void copyImmediateDataFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
	// -- Handle immediate data and paths --
	target.ddImmediateData = source.ddImmediateData;
	// Immediate data is copied verbatim; only the ddImmedSymSub flag is carried along, and no
	// substitution happens here.
	target.ddImmedSymSub = source.ddImmedSymSub;
	target.ddImmedDelim = source.ddImmedDelim;

	// Path fields are copied here because the substituting copy has no path helper; only
	// absolutePath goes through pd.replace.
	target.ddPathMode = source.ddPathMode;
	target.ddDSNType = source.ddDSNType;
	target.ddPathOpt = source.ddPathOpt;
	target.workingDirectory = source.workingDirectory;
	target.absolutePath = pd.replace(source.absolutePath);
    }

    // -------- copySpecialFieldsWithSubstitution --------
    private static void copySpecialFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
	// -- handle special fields --
	if (source.ddSymbols == null)
	    target.ddSymbols = null;
	else
            // we just need to null it in the copy after we do the INCLUDE
	    target.ddSymbols = null;
	// Both ddSymbols branches above yield null, so a substituting copy never carries a symbol
	// table, unlike copy, which duplicates it.
	target.concatenatedNext = null;
	target.concatenatedPrior = null;
	target.lastErrorMessage = source.lastErrorMessage;
	// jobID comes from the source, as does workingDirectory in the immediate-data helper, so both
	// still refer to the source's job.
	target.jobID = source.jobID;
    }
}
