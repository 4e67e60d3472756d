/*
 * Prepares, connects and releases the DD cards of one job step. acquireLocks runs first: it checks
 * access rights, carries out dispositions, takes shared or exclusive locks and records
 * dddName-to-ddName pairs in DDNameMap. connectDDs reads that map to rename cards while it turns
 * the step's cards into a list of -D arguments for the program, and registers SYSIN, SYSOUT and
 * SYSERR with JobOutput, defaulting any missing one to a dummy target. concatenateDSNs can then
 * merge each '+'-joined path list in those arguments into one file per DD. After the step,
 * disconnectDDs frees each dataset, removes temporary files, settles CA-DYNAM generations and
 * submits internal reader decks, while smaller helpers propagate charsets, print diagnostics and
 * copy output.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.ebp.Resource;
import com.welbenex.jcl.exception.DDException;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * One instance carries DDNameMap between calls, so the mapping built by acquireLocks reaches
 * connectDDs only when both run on the same object.
 */
public class DDCardHandler {

    /**
     * Maps a card's dddName to its ddName. Entries are added in acquireLocks and looked up in
     * connectDDs after a leading '$' is stripped. Nothing shown clears the map, so pairs from
     * earlier steps stay for later calls on this instance, and a repeated dddName keeps only the
     * last ddName.
     */
    Map<String, String> DDNameMap = new HashMap<>();

    /**
     * Returns the worst outcome over the step. It is 0 when every reservation went through, -1
     * when a lock call returned true, and -2 for a refused authorization or a disposition that
     * reported a problem; -2 overrides -1 and nothing below -2 is ever set. Failures do not stop
     * the loop, but once worstRC is non-zero no later card reaches the locking block, so those
     * cards get no lock and a null lastErrorMessage. Their dispositions and alter checks still
     * run.
     */
    public int acquireLocks(final String stepName, LinkedList<DDCard> stepDDs, String userName, List<String> groupList,
                            String jobMsgClass, PrintStream msgPrintStream) {
        // try to reserve all the datasets of the step
        int worstRC = 0;
        // Keys already reserved in this step, in the form DSN plus the generation or member suffix
        // built below, so a second card naming the same DSN and generation is recognised as a
        // repeat.
        List<String> mappedDsnList = new ArrayList<>(stepDDs.size());
        // Works on a copy sorted by DD name, so cards are handled in name order whatever their
        // order in the step; stepDDs itself keeps its order.
        List<DDCard> sortedStepDDs = stepDDs.stream().sorted(Comparator.comparing(DDCard::getDDName)).collect(Collectors.toList());
        for (DDCard aDD : sortedStepDDs) {
            if (null != aDD.getSubSYSDDReference())//Skip subsystem references (e.g. IMS)
                continue;
            // A card carrying a dddName reserves nothing; it only records which ddName the dddName
            // stands for, which connectDDs later uses to rename cards.
            if (aDD.dddName != null && !aDD.dddName.isEmpty()) {
                //This is a DDDS reference, just keep track of the dddname to ddname mapping
                DDNameMap.put(aDD.dddName, aDD.ddName);
                continue;
            }
            // SYSOUT cards need update rights on their output class and are never locked. A class
            // beginning with '*' means the job's message class: with SYSOUT=* and jobMsgClass A
            // the check runs on class A, while SYSOUT=B checks class B.
            if (aDD.isSysout()) {
                String outputclass;
                if (aDD.getSysout().charAt(0) == '*') {
                    outputclass = jobMsgClass;
                } else {
                    outputclass = aDD.getSysout();
                }

                // With no OurRAC set, no check is made. A refusal logs HCI175E and raises the
                // result to -2, and the card is then skipped without ending the loop.
                if (EBP.OurRAC != null)
                    if (!EBP.OurRAC.Authorize(userName, groupList, 2, outputclass, "update")) {
                        EBP.log(false, msgPrintStream, "HCI175E", userName, "alter", "OUTPUT CLASS", outputclass);
                        if (worstRC > -3) {
                            worstRC = -2;
                        }
                    }
                continue;
            }
            // Only real datasets are reserved: DUMMY, internal reader and in-stream (immediate)
            // cards, and cards without a DSN, fall through with nothing done.
            if (!aDD.ddDummy && !aDD.ddIntrdr && !aDD.ddImmediate && aDD.ddDSN != null) {
                // errDSN is both the duplicate key and the name shown in messages. For DSN A.B,
                // ddGDGorPDS "+1" parses to 1 and gives A.B(+1), or A.B(G=1) for a CA-DYNAM
                // absolute generation. "0" gives A.B(0) and "-1" gives A.B(-1). A member such as
                // MEM fails to parse and gives A.B(MEM).
                String errDSN = aDD.ddDSN;
                if (aDD.ddGDGorPDS != null) {
                    try {
                        int ddGDG = Integer.parseInt(aDD.ddGDGorPDS);
                        if (ddGDG > 0) {
                            if (aDD.hasCadynamDAbsGeneration()) {
                                errDSN += "(G=";
                            } else {
                                errDSN += "(+";
                            }
                        } else {
                            errDSN += "(";
                        }
                        errDSN = errDSN + ddGDG + ")";
                    } catch (NumberFormatException nf) {
                        errDSN += "(" + aDD.ddGDGorPDS + ")";
                    }
                }

                // When a DSN and generation pair appears a second time in the step, the card is
                // marked as sharing the generation and gets no new one. Its reference points to
                // the last other card with the same ddDSN and the same generation or member.
                if (mappedDsnList.contains(errDSN)) {
                    aDD.setShareGen(true);
                    // The scan uses the unsorted stepDDs order, so the reference is the last match
                    // in the step as written, not in DD name order.
                    for (DDCard d : stepDDs) {
                        if (d != aDD) {
                            if (aDD.ddDSN.equals(d.ddDSN) && Objects.equals(aDD.ddGDGorPDS, d.ddGDGorPDS)) {
                                aDD.setSharedGenRef(d);
                            }
                        }
                    }
                } else {
                    mappedDsnList.add(errDSN);
                }

                // Carried out for every real dataset before the checks below, even after an
                // earlier card has failed. A true result counts as a failed disposition in each
                // branch below, except on a standard label card, where it means the card needs no
                // reservation.
                boolean dispositionRC = aDD.carryOutDisposition(true, false);

                if (aDD.isStandardLabelDDCard() && dispositionRC) {
                    // nothing to reserve for this label DD
                } else {
                    // The shown name is replaced by the card's failure text, and then by its
                    // resolved path when that is non-empty, so messages prefer the real file path.
                    if (aDD.failures != null)
                        errDSN = aDD.failures;
                    if (!aDD.getAbsolutePath().isEmpty())
                        errDSN = aDD.getAbsolutePath();

                    // Set when the alter check below has passed, so a NEW dataset is not checked
                    // for alter rights a second time.
                    boolean alreadyCheckedForAlter = false;

                    // If secure, check (alter rights) in case of deleting file
                    if (aDD.ddDispNormal == DDCard.Disp.DELETE || aDD.ddDispAbnormal == DDCard.Disp.DELETE
                            || aDD.ddDispNormal == DDCard.Disp.UNCATLG
                            || aDD.ddDispAbnormal == DDCard.Disp.UNCATLG) {
                        if (EBP.OurRAC != null)
                            if (!EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "alter")) {
                                EBP.log(false, msgPrintStream, "HCI175E", userName, "alter", "DATASET", aDD.ddDSN);
                                if (worstRC > -3) {
                                    worstRC = -2;
                                }
                            } else {
                                alreadyCheckedForAlter = true;
                            }
                    }

                    // Stays null when the card is reserved. It is written to lastErrorMessage
                    // either way, so a successful pass clears an older message.
                    String errMsg = null;

                    // Reservation is attempted only while no failure has been seen in this step;
                    // the first failure makes every later card skip this block.
                    if (worstRC == 0) {
                        // NEW datasets other than pipes get an exclusive lock, tried in this
                        // order: disposition failure first, then alter rights unless already
                        // granted, then the lock itself. A pipe with NEW status falls to the
                        // shared branch below instead.
                        if (aDD.ddDispStatus == DDCard.Disp.NEW && aDD.ddDSNType != DDCard.DSNType.PIPE) {
                            if (dispositionRC) {
                                if (aDD.ddDCB.isTapeDCB()) {
                                    // For a tape DCB, an empty shown name is swapped for a text
                                    // saying the tape would overwrite an existing VOLSER file.
                                    if (errDSN != null && errDSN.isEmpty()) {
                                        errDSN = "Tape file creation was going to overwrite existing VOLSER file. Abending job";
                                    }
                                }

                                EBP.log(false, msgPrintStream, "HCI129E", stepName, aDD.getDDName(),
                                        errDSN);
                                // The same message is formatted again from the message table so it
                                // can be kept on the card; its arguments must match the logged
                                // call.
                                errMsg = String.format(EBP.getMessage("HCI129E"), stepName, aDD.getDDName(),
                                        errDSN);

                                if (worstRC > -3) {
                                    worstRC = -2;
                                }
                            } else if (!alreadyCheckedForAlter && EBP.OurRAC != null
                                    && !EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "alter")) {
                                EBP.log(false, msgPrintStream, "HCI175E", userName, "alter", "DATASET",
                                        aDD.ddDSN);
                                errMsg = String.format(EBP.getMessage("HCI175E"), userName, "alter",
                                        "DATASET", aDD.ddDSN);
                                if (worstRC > -3) {
                                    worstRC = -2;
                                }
                            } else if (aDD.lock(Resource.LockType.EXC)) {
                                EBP.log(false, msgPrintStream, "HCI130E", stepName, aDD.getDDName(),
                                        errDSN);
                                errMsg = String.format(EBP.getMessage("HCI130E"), stepName, aDD.getDDName(),
                                        errDSN);

                                if (worstRC > -1) {
                                    worstRC = -1;
                                }
                            }
                        } else if ((aDD.ddDispStatus != DDCard.Disp.OLD && aDD.ddDispStatus != DDCard.Disp.MOD)
                                || aDD.ddDSNType == DDCard.DSNType.PIPE) {
                            // shared (read) access
                            if (aDD.ddDispStatus == DDCard.Disp.SHR || aDD.ddDSNType == DDCard.DSNType.PIPE) {
                                // A failed disposition on shared access reports HCI133E when the
                                // DCB exists and HCI135E when it does not; both give -2.
                                if (dispositionRC) {
                                    if (aDD.dcbExists) {
                                        EBP.log(false, msgPrintStream, "HCI133E", stepName, aDD.getDDName(), errDSN);
                                        errMsg = String.format(EBP.getMessage("HCI133E"), stepName, aDD.getDDName(),
                                                errDSN);
                                    } else {
                                        EBP.log(false, msgPrintStream, "HCI135E", stepName, aDD.getDDName());
                                        errMsg = String.format(EBP.getMessage("HCI135E"), stepName, aDD.getDDName());
                                    }

                                    if (worstRC > -2) {
                                        worstRC = -2;
                                    }
                                } else if (EBP.OurRAC != null
                                        && !EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "read")) {
                                    EBP.log(false, msgPrintStream, "HCI175E", userName, "read", "DATASET",
                                            aDD.ddDSN);
                                    errMsg = String.format(EBP.getMessage("HCI175E"), userName, "read",
                                            "DATASET", aDD.ddDSN);
                                    if (worstRC > -3) {
                                        worstRC = -2;
                                    }
                                } else if (aDD.lock(Resource.LockType.SHR)) {
                                    EBP.log(false, msgPrintStream, "HCI131E", stepName, aDD.getDDName(),
                                            errDSN);
                                    errMsg = String.format(EBP.getMessage("HCI131E"), stepName,
                                            aDD.getDDName(), errDSN);

                                    if (worstRC > -1) {
                                        worstRC = -1;
                                    }
                                }
                            }
                        } else if (dispositionRC) {
                            // OLD or MOD
                            if (aDD.dcbExists) {
                                // OLD and MOD need update rights and an exclusive lock. A failed
                                // disposition is reported as for shared access, with HCI133E or
                                // HCI135E depending on whether the DCB exists.
                                EBP.log(false, msgPrintStream, "HCI133E", stepName, aDD.getDDName(), errDSN);
                                errMsg = String.format(EBP.getMessage("HCI133E"), stepName, aDD.getDDName(),
                                        errDSN);
                            } else {
                                EBP.log(false, msgPrintStream, "HCI135E", stepName, aDD.getDDName());
                                errMsg = String.format(EBP.getMessage("HCI135E"), stepName, aDD.getDDName());
                            }

                            if (worstRC > -2) {
                                worstRC = -2;
                            }
                        } else if (EBP.OurRAC != null
                                && !EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "update")) {
                            EBP.log(false, msgPrintStream, "HCI175E", userName, "update", "DATASET",
                                    aDD.ddDSN);
                            errMsg = String.format(EBP.getMessage("HCI175E"), userName, "update",
                                    "DATASET", aDD.ddDSN);
                            if (worstRC > -3) {
                                worstRC = -2;
                            }
                        } else if (aDD.lock(Resource.LockType.EXC)) {
                            EBP.log(false, msgPrintStream, "HCI130E", stepName, aDD.getDDName(),
                                    errDSN);
                            errMsg = String.format(EBP.getMessage("HCI130E"), stepName,
                                    aDD.getDDName(), errDSN);

                            if (worstRC > -1) {
                                worstRC = -1;
                            }
                        }
                    }

                    // Recorded on the card even when it is null after success, so callers can read
                    // why this particular card was not reserved.
                    aDD.lastErrorMessage = errMsg;
                }
            }
        }
        return worstRC;
    }

    /**
     * Builds the -D arguments that hand the step's DD cards to the program, and registers SYSIN,
     * SYSOUT, SYSERR and spool files with jobOutput along the way. Cards add properties keyed by
     * their lowercased name, such as infile=path, infile.disp=mod or infile.recfm=fba. When a
     * dummy, in-stream or spool allocation, or a SYSIN, SYSOUT or SYSERR association, returns
     * true, the arguments gathered so far are returned at once. That early return skips the file
     * switch, CTLCARDS and the default SYSIN, SYSOUT and SYSERR.
     */
    public LinkedList<String> connectDDs(JobCard jobCard, String stepname, NameValue localVars,
                                         LinkedList<DDCard> stepDDs, String stepPGM, JobInput jobInput, JobOutput jobOutput) {

        // The found flags tell whether the step has its own SYSIN, SYSOUT or SYSERR, so the
        // defaults at the end are skipped. The prior flags tell whether the last named card was
        // one of them: unnamed cards after SYSIN are joined to SYSIN, and cards after SYSOUT or
        // SYSERR are not appended to any argument.
        boolean foundSysin = false;
        boolean foundSysout = false;
        boolean foundSyserr = false;
        boolean priorSysin = false;
        boolean priorSysout = false;
        boolean priorSyserr = false;
        // Only the last subsystem reference card in the step is kept; its arguments are copied
        // after the loop.
        String subSysReferenceDD = null;
        String referenceDDName = null;
        LinkedList<String> ret = new LinkedList<>();
        // SORT, SYNCSORT and HSORT get extra arguments, and their unnamed cards are skipped.
        boolean isSortPGM = stepPGM.equalsIgnoreCase("SORT") || stepPGM.equalsIgnoreCase("SYNCSORT") || stepPGM.equalsIgnoreCase("HSORT");
        // Colon-terminated list of PDS member names, passed as CTLCARDS; members M1 and M2 give
        // "M1:M2:".
        String ctlcardslist = "";

        for (DDCard dd : stepDDs) {
            if (null != dd.getSubSYSDDReference()) {
                //Here we have a subprotocol reference DD like IMS...
                subSysReferenceDD = dd.getSubSYSDDReference();
                referenceDDName = dd.ddName;
                continue;
            }
            String sweep = null;
            // A leading '$' is dropped before the dddName lookup, so "$SYSIN" becomes SYSIN, and a
            // name found in DDNameMap is then replaced by its ddName. This ddName is used for most
            // keys below, while dd.ddName keeps the raw name for several SYSIN, SYSOUT and SYSERR
            // checks.
            String ddName = dd.ddName == null ? null : (dd.ddName.charAt(0) == '$' ? dd.ddName.substring(1) : dd.ddName);
            if (DDNameMap.containsKey(ddName)) {
                ddName = DDNameMap.get(ddName);
            }

            // Concatenated DDs have no ddname of their own, use the one of the prior DD
            if (ddName == null && dd.concatenatedPrior != null) {
                ddName = dd.concatenatedPrior.ddName;
            }

            if (dd.ddGDGorPDS != null && !dd.ddGDGorPDS.isEmpty()) {
                if (!DDCard.GDGGenerationNumber.matcher(dd.ddGDGorPDS).matches()) { //If PDS mapping pattern
                    ctlcardslist += dd.ddGDGorPDS + ":"; //Append for CTLCARDS (Sort will read non-generation DDs
                                                        // from CTLCARDS list
                }
            }

            /**
             * Parm if new GDG file is created
             */
            if (dd.ddDispStatus == DDCard.Disp.NEW && dd.hasGDG()) {
                // Added before the STEPLIB and skip checks, so every NEW card with a generation
                // contributes its dataset path even when the card is not connected.
                ret.add("-D~GDG=" + dd.ddDCB.getDatasetNamePath());
            }

            // STEPLIB is never passed as a DD. For sort programs, a card with no name of its own
            // and no named prior card is dropped here.
            if ("STEPLIB".equals(dd.ddName) || (isSortPGM && ddName == null))
                continue;

            // For sort steps under the JCL flavor, the job id is added once per card reaching this
            // point, so it may repeat in the list. SORTOUT and SORTOF cards with one or two word
            // characters, such as SORTOF1 or SORTOFA2, also pass their organization, orientation,
            // record format, charset and lrecl when these are set.
            if (isSortPGM && jobCard.jobFlavor == JobCard.Flavor.JCL) {
                ret.add("-Dcurrentjobid=" + jobCard.getJobID());
                if ((dd.getDDName().equalsIgnoreCase("SORTOUT") || dd.getDDName().toUpperCase().matches("SORTOF(\\w{1,2})"))
                        && dd.ddDCB != null) {
                    if (dd.ddDCB.getOrganization() != null)
                        ret.add("-D" + dd.getDDName().toLowerCase() + ".organization=" + dd.ddDCB.getOrganization().toString());
                    if (dd.ddDCB.getOrientation() != null)
                        ret.add("-D" + dd.getDDName().toLowerCase() + ".orientation=" + dd.ddDCB.getOrientation().toString());
                    if (dd.ddDCB.getRecordFormat() != null)
                        ret.add("-D" + dd.getDDName().toLowerCase() + ".recordFormat=" + dd.ddDCB.getRecordFormat().toString());
                    if (dd.ddDCB.getCharset() != null)
                        ret.add("-D" + dd.getDDName().toLowerCase() + ".charset=" + dd.ddDCB.getCharset());
                    if (dd.ddDCB.getLrecl() != null)
                        ret.add("-D" + dd.getDDName().toLowerCase() + ".lrecl=" + dd.ddDCB.getLrecl());
                }
            }
            // Tape DCBs are flagged with tape, tapedcbname and tapevolser properties; these are
            // removed again if a concatenated card is later appended to this DD.
            if (dd.ddDCB != null && dd.ddDCB.isTapeDCB()) {
                ret.add("-D" + dd.getDDName().toLowerCase() + ".tape=true");
                ret.add("-D" + dd.getDDName().toLowerCase() + ".tapedcbname=" + dd.ddDCB.datasetName);
                ret.add("-D" + dd.getDDName().toLowerCase() + ".tapevolser=" + dd.ddVolSer);
            }

            // Sort steps get the disposition of every card with a status, with OLD turned into mod
            // for the JCS flavor; the general JCS rule below adds the same mod entry a second
            // time.
            if (isSortPGM && (dd.ddDispStatus != null)) {
                if ((jobCard.jobFlavor == JobCard.Flavor.JCS) && (dd.ddDispStatus == DDCard.Disp.OLD)) {
                    ret.add("-D" + ddName.toLowerCase() + ".disp=" + DDCard.Disp.MOD.name().toLowerCase());
                } else {
                    ret.add("-D" + ddName.toLowerCase() + ".disp="
                            + dd.ddDispStatus.name().toLowerCase());
                }
            }
            // IDCAMS receives only NEW dispositions through this rule.
            if (dd.ddDispStatus == DDCard.Disp.NEW && stepPGM.equalsIgnoreCase("IDCAMS")) {
                ret.add("-D" + ddName.toLowerCase() + ".disp=" + dd.ddDispStatus.name().toLowerCase());
            }

            // Under the JCS flavor, any OLD card is passed as mod, whatever the program.
            if ((jobCard.jobFlavor == JobCard.Flavor.JCS) && (dd.ddDispStatus == DDCard.Disp.OLD)) {
                ret.add("-D"+ddName.toLowerCase()+".disp="+DDCard.Disp.MOD.name().toLowerCase());
            }

            /* Skip DDs that are not executable and CA-DYNAM generation DDs not meant to be connected here */
            if (((jobCard.jobFlavor != JobCard.Flavor.JCS) && !dd.isExecutable(localVars))
                    || (!isSortPGM && dd.getDDName().equalsIgnoreCase("DLBL") && dd.isDDCardWithGDGCaDynam())
                    || ((jobCard.jobFlavor == JobCard.Flavor.JCS) && !isSortPGM && dd.isDDCardWithGDGCaDynam()))
                continue;

            // Pass record format and buffer size
            if (dd.ddName != null && dd.ddDCB != null) {
                // FBA and VBA pass through as fba and vba. Variable format becomes lseq for line
                // sequential files, and for PO files whose parent directory name contains a dot;
                // other V files and all other formats get no recfm.
                if (dd.ddDCB.getRecordFormat() == DCB.RecordFormat.FBA) {
                    ret.add("-D" + ddName.toLowerCase() + ".recfm=fba");
                } else if (dd.ddDCB.getRecordFormat() == DCB.RecordFormat.VBA) {
                    ret.add("-D" + ddName.toLowerCase() + ".recfm=vba");
                } else if (dd.ddDCB
                        .getRecordFormat() == DCB.RecordFormat.V) {
                    if (dd.ddDCB.getOrientation() == DCB.Orientation.LINESEQUENTIAL) {
                        ret.add("-D" + ddName.toLowerCase() + ".recfm=lseq");
                    } else if (dd.ddDCB
                            .getOrganization() == DCB.Organization.PO) {
                        //PO files with "." in the PO name are treated as line sequential.
                        File f = new File(dd.getAbsolutePath());
                        if (f != null && f.getParent().contains("."))
                            ret.add("-D" + ddName.toLowerCase() + ".recfm=lseq");
                    }
                }
                // A non-zero buffer size is passed under a key of its own, e.g.
                // -DIO-BUFFER-SIZE-infile=32768.
                if (dd.ddDCB.getBufSize() != null && dd.ddDCB.getBufSize() != 0) {
                    ret.add("-DIO-BUFFER-SIZE-" + ddName.toLowerCase() + "=" + dd.ddDCB.getBufSize());
                }
            }

            // DUMMY DD
            if (dd.ddDummy) {
                // Sort steps are told when a DUMMY card carries an init DCB.
                if (isSortPGM && dd.ddDCB != null && dd.ddDCB.isInitDCB()) {
                    ret.add("-D" + ddName.toLowerCase() + ".initdcb=true");
                }
                //No dummy dataset for the VSE SYSIN parm prefix DD
                if (!dd.getDDName().equals("vse_sysyin_param_prefix") && dd.createDummyDataset()) {
                    // ddname is unaccessible for dataset, abend job
                    return ret;
                }
            } else if (dd.ddImmediate) {
                //Assign Immediate dataset task here
                if (dd.createImmediateDataset(localVars, isSortPGM && ddName.equalsIgnoreCase("SYSIN"))) {
                    return ret;
                } else {
                    ret.add("-D" + dd.getDDName().toLowerCase() + ".recfm=lseq");
                }
            } else if (!dd.hasPDS() && dd.ddDCB != null && dd.ddDCB.isOrganization(DCB.Organization.GDG) && !dd.hasGDG()) {
                //Generate sweep list
                String base = dd.getAbsolutePath();
                File g = new File(dd.getAbsolutePath());
                if (g.isFile() && !"JCS".equals(jobInput.getJobType())) {
                    base = dd.getAbsolutePath().substring(0, dd.getAbsolutePath().lastIndexOf(File.separatorChar));
                    g = new File(base);
                }
                if ((g.isDirectory()) && (g.canRead())) {
                    FilenameFilter gdgMemberFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            if (name.matches("G([0-9]{4})V([0-9]{2})"))
                                return true;
                            return false;
                        }
                    };

                    String[] files = g.list(gdgMemberFilter);
                    // Iterate through the list of generations and build the sweep list
                    if (files != null) {
                        // Sort the generations by name
                        Arrays.sort(files);

                        // The fixed-width digits make name order match generation order; only the
                        // first entry has no leading '+'.
                        for(String aFile : files) {
                            if (sweep == null) {
                                sweep = "";
                            } else {
                                sweep += "+";
                            }
                            sweep += base+File.separator+aFile;
                        }
                    }
                }
            }
            // SYSOUT cards are allocated in the spool, except DUMMY ones in JCS jobs. A route set
            // on the command line replaces the card's own class.
            if (dd.isSysout() && (!"JCS".equals(jobInput.getJobType()) || !dd.ddDummy)) {
                // Call association, and assign to Sysout spool area for later copying
                String printSpooler = jobInput.getRoute(true); // Is spool destination set by the command line?
                if (jobOutput.allocateDataset(stepname, dd.ddName, printSpooler == null ? dd.getSysout() : printSpooler,
                        jobInput.wasSuspended(), dd.ddSysoutWriter, dd.ddSysoutForm)) {
                    // abend ddname is unaccessible for this job
                    return ret;
                } else {
                    // The card's path now names the spool file, so the code below and later calls
                    // on this card see that file. Organization, blksize and lrecl follow, and a
                    // SORTOUT without an lrecl uses its blksize as the lrecl.
                    dd.absolutePath = jobOutput.getDatasetPath(stepname, dd.ddName);
                    if(dd.ddDCB.getOrganization()!=null)
                        ret.add("-D" + dd.getDDName().toLowerCase() + ".organization=" + dd.ddDCB.getOrganization().toString());
                    if(dd.ddDCB.getBlksize()!=null)
                        ret.add("-D" + dd.getDDName().toLowerCase() + ".blksize=" + dd.ddDCB.getBlksize().toString());
                    if(dd.ddDCB.getLrecl()!=null)
                        ret.add("-D" + dd.getDDName().toLowerCase() + ".lrecl=" + dd.ddDCB.getLrecl());
                    else if(dd.ddName.equalsIgnoreCase("SORTOUT") && dd.ddDCB.getBlksize() != null)
                        ret.add("-D" + dd.getDDName().toLowerCase() + ".lrecl=" + dd.ddDCB.getBlksize().toString());
                }
            } else if ("SYSIN".equalsIgnoreCase(ddName)) {
                // The mapped name decides here, so an unnamed card that inherited SYSIN also lands
                // in this branch. A concatenated SYSIN card that is not in-stream is joined
                // through associateDatasetConcatanete; other SYSIN cards are associated as input.
                // Both use the sweep list when a GDG base was expanded.
                if ((dd.concatenatedPrior != null) && (!dd.ddImmediate)) {
                    jobOutput.associateDatasetConcatanete(stepname, ddName, dd.ddDSN, sweep == null ? dd.getAbsolutePath() : sweep);
                } else {
                    // SYSIN file association, defer creation to the step
                    if (jobOutput.associateDataset(stepname, ddName, dd.ddDSN,
                            sweep == null ? dd.getAbsolutePath() : sweep, true, false)) {
                        return ret;
                    }
                }
            } else if ("SYSOUT".equalsIgnoreCase(dd.ddName)) {
                // SYSOUT file association, defer creation to the step
                if (jobOutput.associateDataset(stepname, dd.ddName, dd.ddDSN, dd.getAbsolutePath(), false, dd.ddDispStatus == DDCard.Disp.MOD)) {
                    return ret;
                }
            } else if ("SYSERR".equalsIgnoreCase(dd.ddName)) {
                // SYSERR file association, defer creation to the step
                if (jobOutput.associateDataset(stepname, dd.ddName, dd.ddDSN, dd.getAbsolutePath(), false, dd.ddDispStatus == DDCard.Disp.MOD)) {
                    return ret;
                }
            }

            // Handle concatenation now

            if ("SYSIN".equalsIgnoreCase(dd.ddName)) {
                foundSysin = true;
                priorSysin = true;
            } else if ("SYSOUT".equalsIgnoreCase(dd.ddName)) {
                foundSysout = true;
                priorSysout = true;
            } else if ("SYSERR".equalsIgnoreCase(dd.ddName)) {
                foundSyserr = true;
                priorSyserr = true;
            } else if (dd.ddName != null && dd.getAbsolutePath().length() > 0) {
                priorSyserr = false;
                priorSysout = false;
                priorSysin = false;
                if (dd.ddDispStatus == DDCard.Disp.MOD) {
                    ret.add("-D" + ddName.toLowerCase() + ".disp=" + "mod");
                }
                if (dd.ddDCB != null && dd.ddDCB.getBufno() != null) {
                    ret.add("-D" + ddName.toLowerCase() + ".bufno=" + dd.ddDCB.getBufno());
                }
                if (dd.ddDCB != null)
                    ret.add("-D" + ddName.toLowerCase() + "=" + dd.ddDCB.getProtocol() + (sweep == null ? dd.getAbsolutePath() : sweep));
                else
                    ret.add("-D" + ddName.toLowerCase() + "=" + (sweep == null ? dd.getAbsolutePath() : sweep));
                jobOutput.deallocateDataset(stepname, dd.ddName);
            } else if (dd.ddName != null && dd.ddDCB != null && (dd.ddDCB.hasProtocol(DCB.Protocol.VSQL) ||
                    dd.ddDCB.hasProtocol(DCB.Protocol.REMOTE) || dd.ddDCB.hasProtocol(DCB.Protocol.VDB))) {
                // VSQL, REMOTE and VDB cards need no local path; their value is the protocol
                // followed by the DSN instead of a file path.
                priorSyserr = false;
                priorSysout = false;
                priorSysin = false;
                if (dd.ddDispStatus == DDCard.Disp.MOD) {
                    ret.add("-D" + ddName.toLowerCase() + ".disp=" + "mod");
                }
                if (dd.ddDCB != null && dd.ddDCB.getBufno() != null) {
                    ret.add("-D" + ddName.toLowerCase() + ".bufno=" + dd.ddDCB.getBufno());
                }
                ret.add("-D" + ddName.toLowerCase() + "=" + dd.ddDCB.getProtocol() + dd.ddDSN);
            } else if (priorSysin && dd.getAbsolutePath().length() > 0) {//concatenate onto SYSIN
                // Unnamed cards following SYSIN are added to SYSIN's input one path at a time,
                // with a sweep list split back into its paths. A concatenated card already
                // resolved to SYSIN was joined by associateDatasetConcatanete above, so it is not
                // added twice.
                if (dd.concatenatedPrior != null && !dd.ddImmediate && "SYSIN".equalsIgnoreCase(ddName)) {
                    // already joined onto SYSIN by the association above
                } else if (sweep == null)
                    jobOutput.concatenateDataset(dd.ddDSN, dd.getAbsolutePath());
                else {
                    for (String aPath : sweep.split("\\+")) {
                        jobOutput.concatenateDataset(dd.ddDSN, aPath);
                    }
                }
            } else if (!(priorSysout || priorSyserr) && dd.getAbsolutePath().length() > 0 && ret.size() > 0) {
                // Other following cards append their path to the latest argument of the same name,
                // turning -Dinfile=/a into -Dinfile=/a+/b. A card with no name to use is dropped.
                // Nothing is appended after SYSOUT or SYSERR, or while the list is still empty.
                String actualDDName = ddName;
                if (actualDDName == null) {
                    if (dd.concatenatedPrior != null) {
                        actualDDName = dd.getDDName();
                    }
                }

                if (actualDDName == null) {
                    continue;
                }

                String ddPathParam = "-D" + actualDDName.toLowerCase() + "=";
                String pathToAppend = sweep == null ? dd.getAbsolutePath() : sweep;
                String tapeParam = "-D" + actualDDName.toLowerCase() + ".tape";

                // Tape do not support concatenation
                ret.removeIf(el -> el.startsWith(tapeParam));

                // Searching from the end finds the most recent path argument. Keys such as .disp
                // or .recfm do not match, since '=' does not follow the name directly.
                for (int i = ret.size() - 1; i >= 0; --i) {
                    if (ret.get(i).startsWith(ddPathParam)) {
                        ret.set(i, ret.get(i) + "+" + pathToAppend);
                        break;
                    }
                }
            }
        }

        // This runs before the file switch, so the copied arguments go into the file as well.
        if(subSysReferenceDD != null && referenceDDName != null) {
            // Copies every argument of the referenced DD under the name of the card that made the
            // reference.
            ret.addAll(handleSubSysReference(ret, subSysReferenceDD, referenceDDName));
        }

        if (stepDDs.size() > 50) { //Too many parms, pass them through a file
            String systemEnvFilePath = createSystemEnviromentFile(ret);
            if (systemEnvFilePath != null) {
                ret.removeIf(d -> d.startsWith("-D"));
                ret.add(systemEnvFilePath);
            }
        }

        if (!ctlcardslist.isEmpty()) {
            ret.add("-DCTLCARDS=" + ctlcardslist);
        }
        // Default missing SYSIN, SYSOUT and SYSERR to dummy datasets.
        String dummyPath;
        // A backslash separator means Windows, whose null device is NUL.
        if (File.separator.charAt(0) == '\\' ) {//In Windows
            dummyPath = "NUL";
        } else {
            dummyPath = "/dev/null";

        }
        // A step with no SYSIN card reads a DUMMY input from the null device.
        if (!foundSysin) {
            jobOutput.associateDataset(stepname, "SYSIN", "DUMMY", dummyPath, true, false);
        }

        // Temporary directory, removed on exit.
        Path tempPath = null;
        // SYSOUT and SYSERR defaults point at a new temporary directory marked for removal at
        // exit; if it cannot be made, they fall back to the null device. dummyPath is reused for
        // the sort work path below, so it names that directory or the null device.
        try {
            tempPath = Files.createTempDirectory("TEMPDUMMY");
            tempPath.toFile().deleteOnExit();
            dummyPath = tempPath.toString();

            if (!foundSysout) {
                jobOutput.associateDataset(stepname, "SYSOUT", "DUMMY", dummyPath, false, false);
            }
            if (!foundSyserr) {
                jobOutput.associateDataset(stepname, "SYSERR", "DUMMY", dummyPath, false, false);
            }
        } catch (IOException e) {
            if (!foundSysout) {
                jobOutput.associateDataset(stepname, "SYSOUT", "DUMMY", dummyPath, false, false);
            }
            if (!foundSyserr) {
                jobOutput.associateDataset(stepname, "SYSERR", "DUMMY", dummyPath, false, false);
            }
        }

        if (isSortPGM) {
            ret.add("-Dsort.temppath=" + dummyPath);
        }

        // IDCAMS is told when the step supplied its own SYSIN.
        if (foundSysin && stepPGM.equalsIgnoreCase("IDCAMS")) {
            ret.add("-Dsysinfound=yes");
        }

        return ret;
    }

    /**
     * Name of the property whose value is the path of the file written by
     * createSystemEnviromentFile.
     */
    public static String systemEnviromentFileArgs = "SYSTEMENVARGS";

    /**
     * Writes each -D argument on its own line to a new temporary file, prefixed EBP with a random
     * UUID in its suffix, and returns the single argument that points to it. Any exception yields
     * null, which makes connectDDs keep the arguments inline.
     */
    private String createSystemEnviromentFile(List<String> arguments) {
        try {
            List<String> systemArguments = arguments.stream().filter(d -> d.startsWith("-D")).collect(Collectors.toList());

            File systemEnvFile = File.createTempFile("EBP","systenvargs"+ UUID.randomUUID());
            Files.write(systemEnvFile.toPath(), systemArguments);
            return "-D" + systemEnviromentFileArgs + "=" + systemEnvFile ;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns copies of the arguments whose key begins with the reference name, with that prefix
     * switched to ddName. For reference DBIN and ddName IMS, -Ddbin=/x becomes -Dims=/x and
     * -Ddbin.disp=old becomes -Dims.disp=old. result itself is left unchanged.
     */
    private LinkedList<String> handleSubSysReference(LinkedList<String> result, String reference, String ddName) {
        LinkedList<String> referencesArgs = new LinkedList<>();
        for(String ddArg: result) {
            if(ddArg.startsWith("-D"+reference.toLowerCase())) {
                String refArg = ddArg.replace("-D"+reference.toLowerCase(),"-D"+ddName.toLowerCase());
                referencesArgs.add(refArg);

            }
        }
        return referencesArgs;
    }

    /**
     * Replaces each argument whose value lists several paths joined by '+' with one argument
     * naming a single merged file in the step's work directory; other arguments are copied
     * unchanged and in order. The merged file sits in workingDirectory/<step>/<ddname>, with jobId
     * and currentStep appended in DCB database mode, and its DCB takes the first source's GDG
     * data. I/O errors are rethrown as DDException.
     */
    public List<String> concatenateDSNs(List<String> ret,String workingDirectory,String stepName,String jobId,String currentStep){

        List<String> result = new ArrayList<String>(ret.size());

        for(String dsnRecord: ret) {
            //-Dsysin=DSN1+DSN2
            if(dsnRecord.contains("+")){
                // Key and value are split on '=', and the key after -D is the ddname, so
                // -Dsysin=/a+/b gives sysin with paths /a and /b. The ims key is passed through as
                // it is.
                String [] split = dsnRecord.split("=");
                String ddName = split[0].substring(2);
                if("ims".equalsIgnoreCase(ddName)) {//Skip IMS DDNames to concat
                    result.add(dsnRecord);
                    continue;
                }
                // Attribute keys such as .disp or .tape do not name paths, so they are passed
                // through even when their value holds a '+'.
                if(ddName.contains(".")
                        && ( ddName.endsWith(".tape")
                        || ddName.endsWith(".tapevolser")
                        || ddName.endsWith(".tapedcbname")
                        || ddName.endsWith(".disp")
                        || ddName.endsWith(".recfm")
                        || ddName.endsWith(".organization")
                        || ddName.endsWith(".orientation")
                        || ddName.endsWith(".recordFormat")
                        || ddName.endsWith(".charset")
                        || ddName.endsWith(".lrecl")
                        || ddName.endsWith(".blksize")
                        || ddName.endsWith(".bufno")
                        || ddName.endsWith(".initdcb")
                )) {
                    result.add(dsnRecord);
                    continue;
                }
                String pathsStr = split[1];
                String [] paths = pathsStr.split("\\+");
                // The step directory is the second dot-separated part of stepName when there is
                // one: PROC1.STEP2 gives STEP2, while STEP1 stays STEP1. The directory is created
                // when missing.
                String stepdirnm = stepName.indexOf('.') == -1 ? stepName : stepName.split("\\.")[1];
                File stepDir  = new File(workingDirectory + File.separator + stepdirnm);
                File dest = null;
                if (!stepDir.exists()) {
                    stepDir.mkdir();
                }
                if (DCBFactory.isModeDcbDB()) {
                    dest = new File(workingDirectory + File.separator + stepdirnm + File.separator + ddName +"."+jobId+"."+currentStep);
                } else {
                    dest = new File(workingDirectory + File.separator + stepdirnm + File.separator + ddName);
                }

                File [] sources = new File[paths.length];

                // Strip known protocol prefixes from the paths
                ArrayList<String> protValues = new ArrayList<>(Arrays.asList("EC:","MF:","MF3:","MF8:","ENV:","REMOTE:","CISAM:","DISAM:","EISAM:","AS400:","ACU:","IBM:","IBMV:","IBMVB:","IBMVBD:","SYNC:","VSQL:","VDB:"));
                // Each known prefix is cut from its path, and the last one cut is put back before
                // the merged file's path, so -Dinfile=MF:/a+MF:/b ends as -Dinfile=MF:<merged
                // file>. Unknown prefixes stay in the path.
                String proto = "";
                for(int i=0;i<paths.length;i++){
                    int idx = paths[i].indexOf(':');
                    if(idx != -1){
                        String prot = paths[i].substring(0,idx+1);
                        if (protValues.contains(prot)) {
                            paths[i] = paths[i].substring(idx+1);
                            proto = prot;
                        }
                    }
                    sources[i] = new File(paths[i]);
                }
                List<DCB> inDCBList = new ArrayList<>();
                DCB.RecordFormat prevFormat = null;
                DCB.Orientation prevOrientation = null;
                boolean isCatFileType = false;
                // Each source's DCB is read, with paths under a configured tape library treated as
                // tape. The first DCB with both a format and an orientation sets the baseline;
                // while either is missing, the baseline moves to the next file. A later file that
                // differs allows a record-aware merge only if its protocol is empty or starts with
                // IBM, or, with no protocol, its orientation is LINESEQUENTIAL or NONINDEXED. Any
                // other differing file forces mergeFiles and ends the scan.
                for(File inFile: sources) {
                    boolean isTape = false;
                    for (String tapePath : EBPConfig.getEBPTapeLibs()) {
                        if(inFile.getAbsolutePath().startsWith(tapePath)) {
                            isTape = true;
                        }
                    }
                    DCB iDCB = DCBFactory.getInstance(inFile.getAbsolutePath().substring(inFile.getAbsolutePath().lastIndexOf(File.separator) + 1 ), inFile.getAbsolutePath(), false, isTape);
                    if(prevFormat != null && prevOrientation != null) {
                        if(prevFormat != iDCB.getRecordFormat() || prevOrientation != iDCB.getOrientation()) {
                            String testOrientation = Objects.toString(iDCB.getOrientation(),"");
                            String testProtocol = iDCB.getProtocol();
                            // Differing formats are merged record by record only for plain/IBM or sequential files
                            if(testProtocol != null) {
                                testProtocol = testProtocol.trim();
                                if(!"".equalsIgnoreCase(testProtocol) && !testProtocol.startsWith("IBM")) {
                                    isCatFileType = false;
                                    break;
                                }
                                isCatFileType = true;
                            } else {
                                if(!"LINESEQUENTIAL".equalsIgnoreCase(testOrientation) && !"NONINDEXED".equalsIgnoreCase(testOrientation)) {
                                    isCatFileType = false;
                                    break;
                                }
                                isCatFileType = true;
                            }
                        }
                    } else {
                        prevFormat = iDCB.getRecordFormat();
                        prevOrientation = iDCB.getOrientation();
                    }
                    if(iDCB != null) {
                        inDCBList.add(iDCB);
                    }
                }
                try {
                    // mergeDifferentFiles is given the collected DCBs along with the files;
                    // otherwise mergeFiles joins the sources as they are.
                    if (isCatFileType) {
                        Utils.mergeDifferentFiles(dest, inDCBList, sources);
                    } else {
                        Utils.mergeFiles(dest, sources);
                    }
                    boolean isTape = false;
                    for (String tapePath : EBPConfig.getEBPTapeLibs()) {
                        if(sources[0].getAbsolutePath().startsWith(tapePath)) {
                            isTape = true;
                        }
                    }
                    // The merged file's DCB takes the GDG data of the first source and is then
                    // saved.
                    DCB inputDCB_1 = DCBFactory.getInstance( sources[0].getAbsolutePath().substring(sources[0].getAbsolutePath().lastIndexOf(File.separator) + 1 ), sources[0].getAbsolutePath(), false, isTape );
                    DCB concatDCB = DCBFactory.getInstance( dest.getAbsolutePath().substring(dest.getAbsolutePath().lastIndexOf(File.separator) + 1 ), dest.getAbsolutePath(), false);
                    concatDCB.mergeGDG(inputDCB_1);
                    concatDCB.saveDCB();
                } catch (IOException e) {
                    throw new DDException(e.getMessage(),e);
                }
                // The value is the last stripped prefix plus dest's absolute path, e.g.
                // -Dsysin=MF:/work/STEP2/sysin.
                result.add(String.format("-D%s=%s%s",ddName,proto,dest.getAbsoluteFile()));
            } else {
                result.add(dsnRecord);
            }
        }
        return result;
    }

    /**
     * System DD names, compared case-sensitively, that take no part in charset propagation.
     */
    private static ArrayList<String> systemDDList = new ArrayList<>(Arrays.asList("SYSOUT", "SYSUDUMP", "SYSTSPRT", "SYSPRINT",
            "SYSERR", "SYSIN", "SYSUT1", "SYSUT2", "SYSABOUT", "SYSDBOUT", "SORTMSG", "SYSABEND"));

    /**
     * Gives every NEW non-system card the charset of the first non-system card with status MOD,
     * OLD, NEW or SHR whose DCB has one, or ISO-8859-1 when none has. If the first such card uses
     * IBM037, each NEW card gets IBM037. The DCB is saved only when it has a dataset name path.
     */
    public void saveDDCardDCB(LinkedList<DDCard> stepDDs) {
        String inCharset = "ISO-8859-1";
        for (DDCard eachDD : stepDDs) {
            if (!(systemDDList.contains(eachDD.ddName))) {
                if (eachDD.ddDispStatus == DDCard.Disp.MOD || eachDD.ddDispStatus == DDCard.Disp.OLD
                        || eachDD.ddDispStatus == DDCard.Disp.NEW || eachDD.ddDispStatus == DDCard.Disp.SHR) {
                    if (eachDD.ddDCB.getCharset() != null) {
                        inCharset = eachDD.ddDCB.getCharset();
                        break;
                    }
                }
            }
        }

        for (DDCard eachDD : stepDDs) {
            if (!(systemDDList.contains(eachDD.ddName))) {
                if (eachDD.ddDispStatus == DDCard.Disp.NEW) {
                    eachDD.ddDCB.setCharset(inCharset);
                    if (eachDD.ddDCB.getDatasetNamePath() != null && !eachDD.ddDCB.getDatasetNamePath().isEmpty()) {
                        eachDD.ddDCB.saveDCB();
                    }
                }
            }
        }
    }

    /**
     * Logs one HCI001D line per card with its DSN, its path (the current generation's path when
     * there is one), a permission string such as drwx or -rw-, its size and its modification time.
     * For a path that does not exist, File reports size 0 and time 0, shown as the epoch date.
     */
    public void printDebugDDCardsInfo(LinkedList<DDCard> ddCards, PrintStream msgPrintStream) {
        for (DDCard aDD : ddCards) {
            String aMsg = "$HASP001D CONNECTED DD '" + aDD.getDDName() + (aDD.ddDSN == null ? "" : "' TO DSN '" + aDD.ddDSN)
                    + "' AS '" + Objects.toString(aDD.getCurrentGDGFileAbsolutePath(), aDD.getAbsolutePath()) + "' PERMISSIONS ";
            File testFile = new File(aDD.getAbsolutePath());
            if (testFile.isDirectory())
                aMsg = aMsg + "d";
            else
                aMsg = aMsg + "-";

            if (testFile.canRead())
                aMsg = aMsg + "r";
            else
                aMsg = aMsg + "-";

            if (testFile.canWrite())
                aMsg = aMsg + "w";
            else
                aMsg = aMsg + "-";

            if (testFile.canExecute())
                aMsg = aMsg + "x";
            else
                aMsg = aMsg + "-";

            aMsg = aMsg + " SIZE " + testFile.length() + " MODIFIED " + (new Date(testFile.lastModified())).toString() + " ";
            EBP.log(false, msgPrintStream, "HCI001D", aMsg);
        }
    }

    /**
     * When hasAssignReaderToSysXXX holds, every SYSIN1 card gets a copy named SYSIN placed just
     * before it, and the step's list is replaced by the new one; all other cards keep their order.
     */
    public void updateStepDDsWhenAssignToReader(StepCard sc) {
        if (sc.hasAssignReaderToSysXXX()) {
            LinkedList<DDCard> newStepDDs = new LinkedList<>();
            for (DDCard dd : sc.stepDDs) {
                if (dd.getDDName().equals("SYSIN1")) {
                    DDCard sysinDD = new DDCard(dd);
                    sysinDD.setDDName("SYSIN");
                    newStepDDs.add(sysinDD);
                }
                newStepDDs.add(dd);
            }
            sc.stepDDs = newStepDDs;
        }
    }

    /**
     * Chooses how a CA-DYNAM generation card is released: disconnectDDCardWithGDGCaDynam(false)
     * when a SORT or HSORT step ended with RC 0 on a SORTOUT card, or when the generation was
     * changed after creation, and the no-argument form otherwise. The change check runs first in
     * every case and clears its marker.
     */
    private void disconnectDDWithGDGCaDynam(StepCard step, DDCard dd) {
        boolean isPgmSort = Objects.toString(step.stepPgm, "").equalsIgnoreCase("HSORT")
                || Objects.toString(step.stepPgm, "").equalsIgnoreCase("SORT");
        boolean isDDNameSortout = Objects.toString(dd.ddName, "").trim().toUpperCase().startsWith("SORTOUT");
        boolean isFileModifiedAfterCreation = this.isGenerationFileModifiedAfterCreation(dd.getNextGDGFileAbsolutePath());

        if ((isPgmSort && step.stepRC == 0 && isDDNameSortout) || isFileModifiedAfterCreation) {
            dd.disconnectDDCardWithGDGCaDynam(false);
        } else {
            dd.disconnectDDCardWithGDGCaDynam();
        }
    }

    /**
     * A label of 1 in the generation's DCB marks a change. The marker is cleared and saved, so a
     * second call on the same file returns false.
     */
    private boolean isGenerationFileModifiedAfterCreation(String nextGDGFileAbsolutePath) {
        File generation = new File(nextGDGFileAbsolutePath);
        DCB dcb = DCBFactory.getInstance(generation.getName(), generation.getAbsolutePath());
        dcb.loadDCB();

        if (dcb.getLabel() != null && dcb.getLabel() == 1) {
            dcb.setLabel(null);
            dcb.saveDCB();
            return true;
        }

        return false;
    }

    /**
     * Copies the card's file into CLASS<class>/<dest> beside it, so /spool/out.txt with class A
     * and dest PRT ends in /spool/CLASSA/PRT/out.txt. Returns 0 on success. It returns 16 after
     * logging HCI001E when anything fails, including an existing target, since Files.copy here
     * does not replace.
     */
    public int copyDDCardOutput(DDCard ddCard, String outputClassName, String dest, PrintStream messageStream) {
        try {
            File ddCardFile = new File(ddCard.getAbsolutePath());
            // Copy to CLASS{classname}/{destination} next to the output file
            Path path = Paths.get(ddCardFile.getParent() + File.separator + "CLASS" + outputClassName + File.separator + dest);
            Files.createDirectories(path);

            File destination = new File(ddCardFile.getParent() + File.separator + "CLASS" + outputClassName + File.separator + dest + File.separator + ddCardFile.getName());
            Files.copy(ddCardFile.toPath(), destination.toPath());
        } catch (Exception e) {
            EBP.log(true, messageStream, "HCI001E", "Failed to copy the output to class destination folder. Exception " + e.getMessage());
            return 16;
        }

        return 0;
    }

    /**
     * Releases every card of a finished step. It deallocates each card from jobOutput, deletes
     * in-stream and CA-DYNAM delete files unless HC_KEEPTEMP is set, settles CA-DYNAM generations,
     * and submits internal reader files as new jobs.
     */
    public void disconnectDDs(StepCard step, JobInput jobInput, JobOutput jobOutput, PrintStream msgPrintStream) {
        String stepname = step.stepName;
        for (DDCard dd : step.stepDDs) {
            jobOutput.deallocateDataset(stepname, dd.ddName);
            if (dd.ddImmediate || dd.isCA_DYNAM_DDeleteFile()) {
                if(!EBP.HC_KEEPTEMP) {
                    File f = new File(dd.getAbsolutePath());
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
            if (dd.isDDCardWithGDGCaDynam()) {
                this.disconnectDDWithGDGCaDynam(step, dd);
            }
            if (dd.ddIntrdr) { // Process internal batch requests
                File f = new File(dd.getAbsolutePath());
                FileInputStream fis = null;
                // An empty or missing reader file has nothing to submit and is removed.
                if (f.length() <= 0) {
                    if(!EBP.HC_KEEPTEMP) {
                        f.delete();
                    }
                } else {
                    try {
                        fis = new FileInputStream(f);
                    } catch (FileNotFoundException fnfe) {
                        // fis stays null, the request is skipped
                    }

                    if (fis != null) {
                        // Submission parameters start with an empty class and no hold. The owner's
                        // user id, EBP.USERROLE and groups are added when an owner is set, and
                        // EXEC symbols are added as text: integers in decimal, booleans as TRUE or
                        // FALSE.
                        EBP.ParmsDict dict = new EBP.ParmsDict();
                        dict.put("class", "");
                        dict.put("hold", "no");

                        // Check if we have USER
                        List<String> groups = null;
                        if (jobInput.getOwnerUser() != null) {
                            dict.put("SYSUID", jobInput.getOwnerUser());
                            dict.put("SYSGID", EBP.USERROLE);
                            groups = jobInput.getOwnerGroups();
                        }

                        // set the execution parms
                        NameValue execParms = dd.getInStep().stepExecSymbols; // Add EXEC
                        // parms to the
                        // dictionary
                        if (execParms != null) {
                            for (NameValue aNV : execParms) {
                                if (aNV.isInteger()) {
                                    dict.put(aNV.name, "" + aNV.intValue);
                                } else if (aNV.isString()) {
                                    dict.put(aNV.name, aNV.stringValue);
                                } else if (aNV.isBoolean()) {
                                    dict.put(aNV.name, aNV.boolValue ? "TRUE" : "FALSE");
                                }
                            }
                        }
                        // dict is read back after submitJob for job, jobname and other fields.
                        // Code 0 logs HCI151I with the job number, using 601 when job is not a
                        // number; codes 201 to 207 each log HCI152E wrapping a more specific
                        // message; any other code logs nothing. The file is deleted afterwards
                        // whatever the result, unless HC_KEEPTEMP is set.
                        switch (EBP.submitJob(fis, dict, groups)) {
                            case 0: { // HCI151I: job submitted
                                int jn;
                                try {
                                    jn = Integer.parseInt(dict.get("job"));
                                } catch (NumberFormatException nf) {
                                    jn = 601;
                                }
                                EBP.log(true, msgPrintStream, "HCI151I", jn, dict.get("jobname"));
                                break;
                            }
                            case 201:
                                EBP.log(true, msgPrintStream, "HCI152E", EBP.log(dict, "HCI706E", dict.get("class")).toUpperCase());
                                break;
                            case 202:
                                EBP.log(true, msgPrintStream, "HCI152E",
                                        EBP.log(dict, "HCI722E", dict.get("jobtype"), dict.get("class")).toUpperCase());
                                break;
                            case 203:
                                EBP.log(true, msgPrintStream, "HCI152E",
                                        EBP.log(dict, "HCI705E", dict.get("class"), dict.get("jobtype"), dict.get("decktype"))
                                                .toUpperCase());
                                break;
                            case 204:
                                EBP.log(true, msgPrintStream, "HCI152E",
                                        EBP.log(dict, "HCI707E", dict.get("jobtype")).toUpperCase());
                                break;
                            case 205:
                                EBP.log(true, msgPrintStream, "HCI152E",
                                        EBP.log(dict, "HCI708E", dict.get("message"), dict.get("class")).toUpperCase());
                                break;
                            case 206:
                                EBP.log(true, msgPrintStream, "HCI152E", EBP.log(dict, "HCI731E"));
                                break;
                            case 207:
                                EBP.log(true, msgPrintStream, "HCI152E",
                                        EBP.log(dict, "HCI175E", dict.get("SYSUID"), "SUBMIT", "JOB CLASS", dict.get("class")));
                                break;
                        }
                        if(!EBP.HC_KEEPTEMP) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }
}
