/*
 * Sets up and copies the fields of a DDCard in three ways: initializeNew resets the card's field
 * groups to defaults and derives the job's working directory, copy transfers values from another
 * card, and copyWithParameterSubstitution transfers them while resolving symbolic values through a
 * NameValue. Each public method delegates to private helpers, one per group of fields. The
 * substituting path depends on their order: the basic step copies inStep and the dummy flag, the
 * dataset step resolves the DSN, dispositions, unit and temp or generation parts, and the DCB step
 * then reads that resolved DSN and unit. Both copy paths clear the concatenation links and output
 * cards instead of carrying them over.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;

import java.io.File;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Initializer and utility class for DD Cards.
 * Handles initialization, copying, and parameter substitution of DD Card fields.
 */
public class DDCardInitializer {
    
    /**
     * Matches a whole name ending in a generation suffix such as A.B.G0001V00;
     * handleDirectGDGNumber uses it to split that suffix off into ddGDGorPDS.
     */
    private static final Pattern GDGPattern2 = Pattern.compile(".*\\.G[0-9]{4}V[0-9]{2}");
    /**
     * Shared by every call; supplies the random middle part of names generated for unresolved
     * temporary-dataset symbols, a value from 0 to 999998.
     */
    private static Random Rand = new Random();
    
    // =====================================================================================
    // INITIALIZATION METHODS
    // =====================================================================================
    
    /**
     * Initializes a DD Card with default/empty values for all fields.
     * 
     * @param card The DD Card to initialize
     * @param jobid The job ID to assign to this DD card
     */
    public static void initializeNew(DDCard card, int jobid) {
        // initializePathFields takes jobid itself because the working directory ends in a JOB
        // folder for this job.
        initializeBasicFields(card);
        initializeSysoutFields(card);
        initializeDatasetFields(card);
        initializeDispositionFields(card);
        initializeDCBFields(card);
        initializeCntlFields(card);
        initializeImmediateDataFields(card);
        initializePathFields(card, jobid);
        initializeSpecialFields(card);
        
        // jobID, inStep and volumeParameter are set outside the helpers, so a fresh card belongs
        // to no step until its inStep is assigned.
        card.jobID = jobid;
        card.inStep = null;
        card.volumeParameter = null;
    }
    
    private static void initializeBasicFields(DDCard card) {
        card.ddName = null;
        card.ddProcStep = null;
        card.dddName = null;
        card.ddDummyVar = null;
    }
    
    private static void initializeSysoutFields(DDCard card) {
        // ddSysout starts as a single blank rather than null; copySysoutFieldsWithSubstitution
        // falls back to the same blank when its variable resolves to nothing.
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
        // A fresh card starts with SHR status and KEEP for both normal and abnormal ends.
        card.ddDispStatus = Disp.SHR;
        card.ddDispNormal = Disp.KEEP;
        card.ddDispAbnormal = Disp.KEEP;
    }
    
    private static void initializeDCBFields(DDCard card) {
        // Each card gets its own DCB from the factory; both copy paths later rebuild the target's
        // DCB from the source's instead of sharing it.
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
        
        // TempSpoolDir counts as absolute when it starts with '/' or has a drive colon in its
        // second position, so it must have at least two characters unless it starts with '/';
        // otherwise it is placed under the EBP home directory.
        if (JCLJobInterpreter.TempSpoolDir.charAt(0) == '/' || JCLJobInterpreter.TempSpoolDir.charAt(1) == ':')
            card.workingDirectory = JCLJobInterpreter.TempSpoolDir;
        else
            card.workingDirectory = EBP.getHome() + File.separator + JCLJobInterpreter.TempSpoolDir;
        
        // For example, home /opt/app, TempSpoolDir spool and jobid 7 give /opt/app/spool/JOB7 with
        // a '/' separator.
        card.workingDirectory += File.separator + "JOB" + jobid;
    }
    
    private static void initializeSpecialFields(DDCard card) {
        card.concatenatedNext = null;
        card.concatenatedPrior = null;
        card.lastErrorMessage = null;
        card.ddSymbols = null;
        card.ddCaDynamD = null;
        card.ddCaDynamDAbsGeneration = null;
    }
    
    // =====================================================================================
    // COPY METHODS
    // =====================================================================================
    
    /**
     * Copies values from source DD Card to target DD Card.
     * 
     * @param target The DD Card to copy into
     * @param source The DD Card to copy from
     */
    public static void copy(DDCard target, DDCard source) {
        // Most fields are assigned by reference, so arrays such as ddVolRef and ddModelDCB end up
        // shared by source and target; only the DCB and ddSymbols are rebuilt, and ddOutputCards
        // and the concatenation links are cleared.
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
    
    private static void copyBasicFields(DDCard target, DDCard source) {
        target.ddName = source.ddName;
        target.ddProcStep = source.ddProcStep;
        target.dddName = source.dddName;
        target.ddDummyVar = source.ddDummyVar;
        // initAttribs is carried over here even though initializeNew leaves it untouched.
        target.initAttribs = source.initAttribs;
    }
    
    private static void copySysoutFields(DDCard target, DDCard source) {
        target.ddSysout = source.ddSysout;
        target.ddSysoutVariable = source.ddSysoutVariable;
        target.ddSysoutWriter = source.ddSysoutWriter;
        target.ddSysoutForm = source.ddSysoutForm;
        target.ddOutput = source.ddOutput;
        target.ddOutputCards = null;
        target.ddIntrdr = source.ddIntrdr;
        target.hasSYSnnnPrinterAssigned = source.hasSYSnnnPrinterAssigned;
        target.hasSYSnnnPunchAssigned = source.hasSYSnnnPunchAssigned;
    }
    
    private static void copyDatasetFields(DDCard target, DDCard source) {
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
        target.ddVolRef = source.ddVolRef;
        target.ddLabel = source.ddLabel;
        target.ddRetpdExpdt = source.ddRetpdExpdt;
    }
    
    private static void copyDispositionFields(DDCard target, DDCard source) {
        target.ddDispStatus = source.ddDispStatus;
        target.ddDispNormal = source.ddDispNormal;
        target.ddDispAbnormal = source.ddDispAbnormal;
    }
    
    private static void copyDCBFields(DDCard target, DDCard source) {
        target.ddDCB = DCBFactory.getInstance(source.ddDCB);
        target.ddModelDCB = source.ddModelDCB;
        target.ddSpace = source.ddSpace;
    }
    
    private static void copyCntlFields(DDCard target, DDCard source) {
        target.ddCntlLabel = source.ddCntlLabel;
        target.ddCntlStep = source.ddCntlStep;
        target.ddCntlProc = source.ddCntlProc;
    }
    
    private static void copyImmediateDataFields(DDCard target, DDCard source) {
        target.ddImmediateData = source.ddImmediateData;
        target.ddImmedSymSub = source.ddImmedSymSub;
        target.ddImmedDelim = source.ddImmedDelim;
    }
    
    private static void copyPathFields(DDCard target, DDCard source) {
        // failures is not copied, so the target keeps whatever it already held.
        target.absolutePath = source.absolutePath;
        target.ddPathMode = source.ddPathMode;
        target.ddPathOpt = source.ddPathOpt;
        target.ddDSNType = source.ddDSNType;
        target.workingDirectory = source.workingDirectory;
    }
    
    private static void copySpecialFields(DDCard target, DDCard source) {
        target.concatenatedNext = null;
        target.concatenatedPrior = null;
        target.lastErrorMessage = source.lastErrorMessage;
        
        // A null table stays null; otherwise the target gets the table's duplicate() rather than
        // the same reference.
        if (source.ddSymbols == null)
            target.ddSymbols = null;
        else
            target.ddSymbols = source.ddSymbols.duplicate();
        
        target.ddCaDynamD = source.ddCaDynamD;
        target.ddCaDynamDAbsGeneration = source.ddCaDynamDAbsGeneration;
        target.jclHourglass = source.jclHourglass;
        target.subSystemDDReference = source.subSystemDDReference;
        target.jobID = source.jobID;
        target.ddIsAssignCard = source.ddIsAssignCard;
        target.specialDDState = source.specialDDState;
        target.inStep = source.inStep;
        target.volumeParameter = source.volumeParameter;
        target.hasOPTBlockSize = source.hasOPTBlockSize;
        target.hasSDDDCode = source.hasSDDDCode;
        target.ddHasExtentStatement = source.ddHasExtentStatement;
        target.destination = source.destination;
    }
    
    // =====================================================================================
    // COPY WITH PARAMETER SUBSTITUTION METHODS
    // =====================================================================================
    
    /**
     * Copies values from source DD Card to target DD Card with parameter substitution.
     * Substitutes symbolic parameters using NameValue mappings.
     * 
     * @param target The DD Card to copy into
     * @param source The DD Card to copy from
     * @param pd NameValue pairs for parameter substitution
     */
    public static void copyWithParameterSubstitution(DDCard target, DDCard source, NameValue pd) {
        // A null pd is replaced by a NameValue named $$UNDEFINED$$ so every later pd.replace and
        // pd.get call has a receiver.
        if (pd == null)
            pd = new NameValue("$$UNDEFINED$$");
        
        // Order matters: this step sets target.inStep and ddDummy, which the dataset step needs
        // for the JCS checks, for generated temporary names and for its dummy OR; the dataset step
        // in turn must precede the DCB step, which reads target.ddDSN and target.ddUnit.
        copyBasicFieldsWithSubstitution(target, source, pd);
        copySysoutFieldsWithSubstitution(target, source, pd);
        copyDatasetFieldsWithSubstitution(target, source, pd);
        copyDCBFieldsWithSubstitution(target, source, pd);
        copyDispositionFieldsWithSubstitution(target, source, pd);
        copyImmediateDataFieldsWithSubstitution(target, source, pd);
        copySpecialFieldsWithSubstitution(target, source, pd);
    }
    
    private static void copyBasicFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
        target.inStep = source.inStep;
        target.ddName = pd.replace(source.ddName);
        target.ddProcStep = pd.replace(source.ddProcStep);
        target.dddName = source.dddName;
        target.initAttribs = source.initAttribs;
        target.ddDummy = source.ddDummy;
        
        // A DUMMY variable can turn the card into a dummy when its value contains DUMMY, and
        // copyDatasetFieldsWithSubstitution runs later and keeps that flag.
        if (source.ddDummyVar != null && pd.get(source.ddDummyVar) != null)
            if (pd.get(source.ddDummyVar).stringValue.contains("DUMMY"))
                target.ddDummy = true;
    }
    
    private static void copySysoutFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
        target.ddSysoutVariable = source.ddSysoutVariable;
        
        // With no SYSOUT variable the literal value is copied; otherwise the variable is resolved,
        // and a null or empty result gives the blank default.
        if (target.ddSysoutVariable == null)
            target.ddSysout = source.ddSysout;
        else {
            String x = pd.replace(target.ddSysoutVariable);
            if (x != null && x.length() > 0)
                target.ddSysout = x;
            else
                target.ddSysout = " ";
        }
        
        target.ddSysoutWriter = pd.replace(source.ddSysoutWriter);
        target.ddSysoutForm = pd.replace(source.ddSysoutForm);
        target.ddOutput = pd.replace(source.ddOutput);
        target.ddOutputCards = null;
        target.ddIntrdr = source.ddIntrdr;
        target.hasSYSnnnPrinterAssigned = source.hasSYSnnnPrinterAssigned;
        target.hasSYSnnnPunchAssigned = source.hasSYSnnnPunchAssigned;
        // On this path jclHourglass and subSystemDDReference are copied with the SYSOUT fields,
        // whereas copy handles them with the special fields.
        target.jclHourglass = source.jclHourglass;
        target.subSystemDDReference = source.subSystemDDReference;
    }
    
    private static void copyDatasetFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
        target.ddReferBack = source.ddReferBack;
        target.ddImmediate = source.ddImmediate;
        target.ddSticky = source.ddSticky;
        target.ddIsAssignCard = source.ddIsAssignCard;
        // The OR keeps a dummy flag already set from a DUMMY variable in the basic step.
        target.ddDummy = target.ddDummy || source.ddDummy;
        target.volumeParameter = source.volumeParameter;
        target.specialDDState = source.specialDDState;
        target.ddCaDynamD = source.ddCaDynamD;
        target.ddCaDynamDAbsGeneration = source.ddCaDynamDAbsGeneration;
        target.hasOPTBlockSize = source.hasOPTBlockSize;
        target.hasSDDDCode = source.hasSDDDCode;
        target.ddHasExtentStatement = source.ddHasExtentStatement;
        target.destination = source.destination;
        
        // Each handler reads the target DSN the previous one left: symbol substitution with
        // dispositions, dynamic-partition rewrite, volume prefix, temp detection, then splitting
        // off a member or generation.
        handleDSNSubstitution(target, source, pd);
        handleDynamDSubstitution(target);
        handleVolumeParameterPrefix(target);
        checkTempDSN(target, source);
        handleGDGPDSExtraction(target, source, pd);
        handleDirectGDGNumber(target);
        
        // setDDUnit is used instead of a plain assignment; copyDCBFieldsWithSubstitution calls it
        // again once the new DCB exists.
        target.ddUnitAff = pd.replace(source.ddUnitAff);
        target.setDDUnit(pd.replace(source.ddUnit));
        target.ddVolSer = pd.replace(source.ddVolSer);
        
        // Volume references are substituted position by position into a new five-slot array, so
        // the target never shares the source's array.
        if (source.ddVolRef != null) {
            target.ddVolRef = new String[5];
            int cnt = 0;
            for (String aDDVolRef : source.ddVolRef)
                target.ddVolRef[cnt++] = pd.replace(aDDVolRef);
        } else
            target.ddVolRef = null;
        
        target.ddLabel = pd.replace(source.ddLabel);
        target.ddRetpdExpdt = pd.replace(source.ddRetpdExpdt);
    }
    
    private static void handleDSNSubstitution(DDCard target, DDCard source, NameValue pd) {
        // The plain path runs unless the DSN is longer than two characters, starts with '&', has
        // no '&' third, and either starts with && or ends with its own pd.replace result; for
        // example &&TEMP, or &TEMP left unresolved, take the other branch, while A.B or a resolved
        // &DSN take this one.
        if ((source.ddDSN == null) || (source.ddDSN.length() <= 2)
                || (source.ddDSN.charAt(0) != '&') || (source.ddDSN.charAt(2) == '&')
                || ((source.ddDSN.charAt(1) != '&') 
                        && !source.ddDSN.endsWith(pd.replace(source.ddDSN)))
                        && (source.ddDSN.charAt(1) != '&')) {
            target.ddDSN = pd.replace(source.ddDSN);
            target.ddDispStatus = source.ddDispStatus;
            target.ddDispNormal = source.ddDispNormal;
            target.ddDispAbnormal = source.ddDispAbnormal;
        } else {
            String tmp;
            // One ampersand of && is dropped, so &&TEMP and &TEMP are both looked up as &TEMP.
            if (source.ddDSN.charAt(1) == '&')
                tmp = source.ddDSN.substring(1);
            else
                tmp = source.ddDSN;
            
            // Unresolved temporary dataset symbol: generate a temporary name for it
            if (tmp.endsWith(pd.replace(tmp))) {
                // This path dereferences target.inStep.inJob, so the source card must belong to a
                // step with a job; for job ID 42, random value 123 and tmp &TEMP.DATA the name is
                // TEMP and SYS00042.T000123.RA000.TEMP.H01 is appended to the job's symbols under
                // it, with the dataset made NEW, passed on success and deleted on failure.
                String name = tmp.substring(1);
                int j = name.indexOf('.');
                if (j > 0) name = name.substring(0, j);
                String value = String.format("SYS%05d.T%06d.RA000.%s.H01",
                        target.inStep.inJob.getJobID(),
                        Rand.nextInt(999999),
                        name);
                target.inStep.inJob.jobJCLSymbols.append(new NameValue(name).set(value));
                target.ddDispStatus = Disp.NEW;
                target.ddDispNormal = Disp.PASS;
                target.ddDispAbnormal = Disp.DELETE;
            } else {
                target.ddDispStatus = source.ddDispStatus;
                target.ddDispNormal = source.ddDispNormal;
                target.ddDispAbnormal = source.ddDispAbnormal;
            }
            target.ddDSN = pd.replace(tmp);
        }
    }
    
    private static void handleDynamDSubstitution(DDCard target) {
        if ((target.ddDSN != null)
                && (target.inStep != null)
                && (target.inStep.inJob != null)
                && (target.inStep.inJob.jobFlavor == JobCard.Flavor.JCS)) {
            // On failure the DSN keeps its prior value, the step return code and jobMsglevel2
            // become -2, and a null job class is logged as empty text.
            try {
                target.ddDSN = EBP.replaceDynam(target.ddDSN,
                        target.inStep.inJob.jobClass);
            } catch (IllegalArgumentException ex) {
                target.inStep.stepRC = -2;
                target.inStep.inJob.jobMsglevel2 = -2;
                EBP.log(true, "HCI721I", new Object[] { 
                        "Dynamic partition not found for class " +
                                Optional.ofNullable(target.inStep.inJob.jobClass).orElse("")
                                + ", please check the configured classes" });
            }
        }
    }
    
    private static void handleVolumeParameterPrefix(DDCard target) {
        if ((target.volumeParameter != null)
                && (target.ddDSN != null)
                && (target.inStep != null)
                && (target.inStep.inJob != null)
                && (target.inStep.inJob.jobFlavor == JobCard.Flavor.JCS)) {
            // The dot is added to the stored volumeParameter itself, so VOL1 with DSN A.B gives
            // VOL1.A.B and the parameter is left as VOL1.
            if (!target.volumeParameter.endsWith(".")) target.volumeParameter += ".";
            target.ddDSN = target.volumeParameter + target.ddDSN;
        }
    }
    
    private static void checkTempDSN(DDCard target, DDCard source) {
        // Names built by handleDSNSubstitution fit this pattern, but matches() needs the whole
        // name, so one already given a volume prefix does not; whenever this test fails, including
        // when the target was already temp, the source flag is taken.
        if (!target.ddTemp && (target.ddDSN != null)
                && target.ddDSN.matches("SYS[0-9]{5}\\.T[0-9]{6}\\.RA000\\.[A-Z0-9]+\\.H01.*"))
            target.ddTemp = true;
        else
            target.ddTemp = source.ddTemp;
    }
    
    private static void handleGDGPDSExtraction(DDCard target, DDCard source, NameValue pd) {
        // A.B(+1) becomes DSN A.B with ddGDGorPDS +1, and LIB(MEM) becomes LIB with MEM; without
        // parentheses the source's own member or generation is substituted instead.
        if ((target.ddDSN != null) && target.ddDSN.endsWith(")")) {
            int a = target.ddDSN.indexOf('(');
            target.ddGDGorPDS = target.ddDSN.substring(a + 1, target.ddDSN.length() - 1);
            target.ddDSN = target.ddDSN.substring(0, a);
        } else
            target.ddGDGorPDS = pd.replace(source.ddGDGorPDS);
    }
    
    private static void handleDirectGDGNumber(DDCard target) {
        // Runs only when no member or generation was found and the name holds no unresolved '&',
        // so A.B.G0001V00 becomes DSN A.B with ddGDGorPDS G0001V00.
        if ((target.ddGDGorPDS == null) && (target.ddDSN != null)
                && GDGPattern2.matcher(target.ddDSN).matches()
                && target.ddDSN.indexOf('&') == -1) {
            int lastDot = target.ddDSN.lastIndexOf('.');
            String PDSorGDG = target.ddDSN.substring(lastDot + 1);
            target.ddDSN = target.ddDSN.substring(0, lastDot);
            target.ddGDGorPDS = PDSorGDG;
        }
    }
    
    private static void copyDispositionFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
        // Dispositions are set during DSN substitution
    }
    
    private static void copyDCBFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
        target.ddDCB = DCBFactory.getInstance(source.ddDCB);
        // The DCB takes the target DSN as it stands at this point, after the dataset substitution
        // has run.
        target.ddDCB.setDatasetName(target.ddDSN);
        
        if (source.ddDCB.isTapeDCB())
            target.ddDCB.setTapeDCB();
        // The unit was resolved before this DCB was made, so a TAPE unit marks it here.
        target.setDDUnit(target.ddUnit);
        
        if (source.ddModelDCB != null) {
            // Model DCB entries are substituted into a new five-slot array; an entry that started
            // with '&' and resolved to a non-null value is also passed to
            // handleDCBSymbolicsReplacement.
            target.ddModelDCB = new String[5];
            int cnt = 0;
            for (String aDDModelRef : source.ddModelDCB) {
                target.ddModelDCB[cnt] = pd.replace(aDDModelRef);
                if ((aDDModelRef != null) && aDDModelRef.startsWith("&")
                        && (target.ddModelDCB[cnt] != null))
                    target.handleDCBSymbolicsReplacement(target.ddModelDCB[cnt]);
                cnt += 1;
            }
        } else
            target.ddModelDCB = null;
        
        target.ddSpace = source.ddSpace;
        
        // The charset is substituted only when the source DCB has one, so a null charset leaves
        // whatever the new DCB was built with.
        if (source.ddDCB.getCharset() != null)
            target.ddDCB.setCharset(pd.replace(source.ddDCB.getCharset()));
        
        // On this path the CNTL fields are copied with the DCB fields rather than in a group of
        // their own.
        target.ddCntlLabel = source.ddCntlLabel;
        target.ddCntlStep = source.ddCntlStep;
        target.ddCntlProc = source.ddCntlProc;
    }
    
    private static void copyImmediateDataFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
        target.ddImmediateData = source.ddImmediateData;
        target.ddImmedSymSub = source.ddImmedSymSub;
        target.ddImmedDelim = source.ddImmedDelim;
        // The path fields are copied here as well; of them only absolutePath goes through
        // substitution.
        target.ddPathMode = source.ddPathMode;
        target.ddDSNType = source.ddDSNType;
        target.ddPathOpt = source.ddPathOpt;
        target.workingDirectory = source.workingDirectory;
        target.absolutePath = pd.replace(source.absolutePath);
    }
    
    private static void copySpecialFieldsWithSubstitution(DDCard target, DDCard source, NameValue pd) {
        if (source.ddSymbols == null)
            target.ddSymbols = null;
        else
            target.ddSymbols = null;
        
        // Concatenation links are cleared so the new card is not chained to the source's
        // neighbours, while jobID comes from the source.
        target.concatenatedNext = null;
        target.concatenatedPrior = null;
        target.lastErrorMessage = source.lastErrorMessage;
        target.jobID = source.jobID;
    }
}
