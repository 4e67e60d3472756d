/*
 * Prepares a job step's DD cards before the step's program runs and releases them afterwards.
 * acquireLocks checks authority and dispositions for each DD, takes exclusive or shared locks,
 * records each DD's error text and fills DDNameMap; connectDDs then reads that map while turning
 * the DDs into "-D" arguments, creating inline and dummy data and associating SYSIN, SYSOUT and
 * SYSERR with jobOutput. concatenateDSNs can then merge every "+"-joined path argument into a
 * single file per DD. After the step, disconnectDDs deallocates the DDs, deletes temporary files
 * and submits internal-reader data as new jobs.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.ebp.Resource;
import com.welbenex.jcl.exception.DDException;
import com.welbenex.pgm.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DDCardHandler {

	/**
	 * Maps a DD's dddName to its ddName. acquireLocks fills it and connectDDs uses it to rename
	 * DDs. Nothing here clears it, so entries stay for the life of the handler across the steps it
	 * handles.
	 */
	Map<String, String> DDNameMap = new HashMap<>();

	public DDCardHandler() {
	}

	/**
	 * Returns 0 when every DD passes, -1 when a lock call reports failure and -2 for an authority
	 * or disposition error. The code only ever assigns 0, -1 or -2, so the "worstRC > -3" guards
	 * always let -2 through. After the first failure, later DDs skip the lock block but still get
	 * the sysout and delete/uncatalog authority checks. Each DD that reaches the end gets its
	 * lastErrorMessage, which is null when that DD had no error.
	 */
	public int acquireLocks(String stepName, LinkedList<DDCard> stepDDs, String userName, List<String> groupList, String jobMsgClass, PrintStream msgPrintStream) {

		int worstRC = 0;
		// Holds the decorated DSN text of each dataset DD seen so far in this step, such as
		// "A.B(+1)". It is used to detect a repeat of the same DSN with the same generation or
		// member.
		List<String> mappedDsnList = new ArrayList<String>(stepDDs.size());
		// Process the DDs in DD name order
		List<DDCard> sortedStepDDs = stepDDs.stream().sorted(Comparator.comparing(DDCard::getDDName))
				.collect(Collectors.toList());
		for (DDCard aDD : sortedStepDDs) {
			// A DD that refers to a subsystem DD takes no lock here. connectDDs copies the
			// arguments of the DD it refers to instead.
			if (aDD.getSubSYSDDReference() != null) {
				continue;
			}
			// A DD with a dddName is not locked. It is only recorded so that connectDDs can rename
			// it to its ddName.
			if (aDD.dddName != null && !aDD.dddName.isEmpty()) {
				DDNameMap.put(aDD.dddName, aDD.ddName);
				continue;
			}
			// For sysout, an output class of '*' stands for the job's message class. Update
			// authority is checked on that class, and a denial sets -2 without stopping the loop.
			if (aDD.isSysout()) {
				String outputclass;
				if (aDD.getSysout().charAt(0) == '*') {
					outputclass = jobMsgClass;
				} else {
					outputclass = aDD.getSysout();
				}
				if (EBP.OurRAC != null
						&& !EBP.OurRAC.Authorize(userName, groupList, 2, outputclass, "update")) {
					EBP.log(false, msgPrintStream, "HCI175E", new Object[] { userName, "alter", "OUTPUT CLASS",
							outputclass });
					if (worstRC > -3) {
						worstRC = -2;
					}
				}
				continue;
			}
			// DUMMY, internal-reader and inline DDs, and any DD without a DSN, have no dataset to
			// lock.
			if (aDD.ddDummy || aDD.ddIntrdr || aDD.ddImmediate || aDD.ddDSN == null) {
				continue;
			}
			// Builds the DSN text used both as the duplicate key and in messages. Traced with DSN
			// A.B: "+1" parses to 1, giving "A.B(+1)", or "A.B(G=1)" when the card uses an
			// absolute generation. "0" gives "A.B(0)" and "-1" gives "A.B(-1)". "MEM" fails to
			// parse and gives "A.B(MEM)".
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
					errDSN += ddGDG + ")";
				} catch (NumberFormatException ignored) {// Probably a member spec
					errDSN += "(" + aDD.ddGDGorPDS + ")";
				}
			}
			// A DSN (including its generation or member suffix) that already appeared in this step
			// is marked as a shared generation. It is linked to the last other DD in stepDDs with
			// the same DSN and the same generation or member.
			if (mappedDsnList.contains(errDSN)) {
				// The duplicate check above uses the decorated DSN text, before that text is
				// replaced below by the failure text or the resolved path.
				aDD.setShareGen(true);
				for (DDCard d : stepDDs) {
					if ((d != aDD) && aDD.ddDSN.equals(d.ddDSN) && Objects.equals(aDD.ddGDGorPDS, d.ddGDGorPDS)) {
						aDD.setSharedGenRef(d);
					}
				}
			} else {
				mappedDsnList.add(errDSN);
			}
			// A true result is treated as a disposition problem. For NEW it is reported as an
			// already existing dataset; for OLD, MOD, SHR and pipes it is reported as HCI133E or
			// HCI135E. A standard-label card that gets true skips every check below, including the
			// lastErrorMessage update, so its earlier message stays.
			boolean dispositionRC = aDD.carryOutDisposition(true, false);
			if (aDD.isStandardLabelDDCard() && dispositionRC) {
				continue;
			}
			// Prefer the failure text or the resolved path in messages
			if(aDD.failures != null)
			{
				// When both are present, the absolute path wins, because it is assigned after the
				// failure text. getAbsolutePath must not return null here.
				errDSN = aDD.failures;
			}
			if(!aDD.getAbsolutePath().isEmpty())
			{
				errDSN = aDD.getAbsolutePath();
			}
			String errMsg = null;
			boolean alreadyCheckedForAlter = false;
			// A delete or uncatalog disposition, normal or abnormal, needs alter authority on the
			// DSN. A grant is remembered so that the NEW branch does not check alter a second
			// time.
			if (aDD.ddDispNormal == Disp.DELETE || aDD.ddDispAbnormal == Disp.DELETE || 
					aDD.ddDispNormal == Disp.UNCATLG || aDD.ddDispAbnormal == Disp.UNCATLG) {
				if (EBP.OurRAC != null
						&& !EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "alter")) {
					EBP.log(false, msgPrintStream, "HCI175E", userName, "alter", "DATASET", aDD.ddDSN);
					if (worstRC > -3) {
						worstRC = -2;
					}
				} else {
					alreadyCheckedForAlter = true;
				}
			}
			// Runs only while no earlier DD has failed. Once any DD fails, later DDs take no lock
			// and keep a null errMsg.
			if (worstRC == 0) {
				// Pipes are kept out of the NEW, OLD and MOD branches so that they always fall
				// through to the shared-lock branch below.
				if (aDD.ddDispStatus == Disp.NEW && aDD.ddDSNType != DSNType.PIPE) {
					if (dispositionRC) {
						// DSN already exists
						if ((aDD.ddDCB.isTapeDCB()) && (errDSN != null) && errDSN.isEmpty()) {
							errDSN = "Tape file creation was going to overwrite existing VOLSER file." +" "+ "Abending job";
						}
						EBP.log(false, msgPrintStream, "HCI129E", stepName, aDD.getDDName(), errDSN);
						errMsg = String.format(EBP.getMessage("HCI129E"), stepName, aDD.getDDName(), errDSN);
						if (worstRC > -3) {
							worstRC = -2;
						}
					} else {
						// DSN is available
						if (!alreadyCheckedForAlter && EBP.OurRAC != null
								&& !EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "alter")) {
							EBP.log(false, msgPrintStream, "HCI175E", userName, "alter", "DATASET", aDD.ddDSN);
							errMsg = String.format(EBP.getMessage("HCI175E"), userName, "alter", "DATASET", aDD.ddDSN);
							if (worstRC > -3) {
								worstRC = -2;
							}
						} else {
							// The code treats a true result from lock as failure to get the lock,
							// which raises worstRC to -1.
							if (aDD.lock(Resource.LockType.EXC)) {
								EBP.log(false, msgPrintStream, "HCI130E", stepName, aDD.getDDName(), errDSN);
								errMsg = String.format(EBP.getMessage("HCI130E"), stepName, aDD.getDDName(), errDSN);
								if (worstRC > -1) {
									worstRC = -1;
								}
							}
						}
					}
				} else if ((aDD.ddDispStatus == Disp.OLD || aDD.ddDispStatus == Disp.MOD) && aDD.ddDSNType != DSNType.PIPE) {
					if (dispositionRC) {
						if (aDD.dcbExists) {
							EBP.log(false, msgPrintStream, "HCI133E", stepName, aDD.getDDName(), errDSN);
							errMsg = String.format(EBP.getMessage("HCI133E"), stepName, aDD.getDDName(), errDSN);
						} else {
							EBP.log(false, msgPrintStream, "HCI135E", stepName, aDD.getDDName(), errDSN);
							errMsg = String.format(EBP.getMessage("HCI135E"), stepName, aDD.getDDName(), errDSN);
						}
						if (worstRC > -2) {
							worstRC = -2;
						}
					} else {
						if (EBP.OurRAC != null
								&& !EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "update")) {
							EBP.log(false, msgPrintStream, "HCI175E", userName, "update", "DATASET", aDD.ddDSN);
							errMsg = String.format(EBP.getMessage("HCI175E"), userName, "update", "DATASET", aDD.ddDSN);
							if (worstRC > -3) {
								worstRC = -2;
							}
						} else {
							if (aDD.lock(Resource.LockType.EXC)) {
								EBP.log(false, msgPrintStream, "HCI130E", stepName, aDD.getDDName(), errDSN);
								errMsg = String.format(EBP.getMessage("HCI130E"), stepName, aDD.getDDName(), errDSN);
								if (worstRC > -1) {
									worstRC = -1;
								}
							}
						}
					}
				} else if (aDD.ddDispStatus == Disp.SHR || aDD.ddDSNType == DSNType.PIPE) {
					if (dispositionRC) {
						if (aDD.dcbExists) {
							EBP.log(false, msgPrintStream, "HCI133E", stepName, aDD.getDDName(), errDSN);
							errMsg = String.format(EBP.getMessage("HCI133E"), stepName, aDD.getDDName(), errDSN);
						} else {
							EBP.log(false, msgPrintStream, "HCI135E", stepName, aDD.getDDName(), errDSN);
							errMsg = String.format(EBP.getMessage("HCI135E"), stepName, aDD.getDDName(), errDSN);
						}
						if (worstRC > -2) {
							worstRC = -2;
						}
					} else {
						if (EBP.OurRAC != null
								&& !EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "read")) {
							EBP.log(false, msgPrintStream, "HCI175E", userName, "read", "DATASET", aDD.ddDSN);
							errMsg = String.format(EBP.getMessage("HCI175E"), userName, "read", "DATASET", aDD.ddDSN);
							if (worstRC > -3) {
								worstRC = -2;
							}
						} else {
							if (aDD.lock(Resource.LockType.SHR)) {
								EBP.log(false, msgPrintStream, "HCI131E", stepName, aDD.getDDName(), errDSN);
								errMsg = String.format(EBP.getMessage("HCI131E"), stepName, aDD.getDDName(), errDSN);
								if (worstRC > -1) {
									worstRC = -1;
								}
							}
						}
					}
				}
			}
			// Set for every DD that reaches this point, including null on success, so a message
			// left from an earlier call is overwritten.
			aDD.lastErrorMessage = errMsg;
		}
		return worstRC;
	}

	/**
	 * Builds the "-D" argument list for the step's program from its DDs, in card order. dummy,
	 * inline, allocation and association calls report failure by returning true, and the method
	 * then returns the partly built list at once. Standard streams missing from the step are
	 * associated with a null device or a temporary directory. Some arguments are rewritten at the
	 * end: they may be moved into a file, or tape SORTIN paths may be joined.
	 */
	public LinkedList<String> connectDDs(JobCard jobCard, String stepname, NameValue localVars, LinkedList<DDCard> stepDDs, String stepPGM, JobInput jobInput, JobOutput jobOutput) {
		// The found flags record that the step defined the stream. The prior flags mark that the
		// last connected DD was that stream, so a following nameless concatenation card joins it.
		boolean foundSysin=false, foundSysout=false, foundSyserr=false;
		boolean priorSysin=false, priorSysout=false, priorSyserr=false;
		// Each subsystem reference overwrites these, so only the last such DD in the step is
		// copied at the end.
		String subSysReferenceDD = null, referenceDDName = null;
		LinkedList<String> ret = new LinkedList<String>();
		boolean isSortPGM = stepPGM.equalsIgnoreCase("SORT") || stepPGM.equalsIgnoreCase("SYNCSORT") || stepPGM.equalsIgnoreCase("HSORT");
		// Collects member names, as opposed to generation numbers, as "M1:M2:" with a trailing
		// colon. It is sent as -DCTLCARDS.
		String ctlcardslist = "";
		for (DDCard dd : stepDDs) {
			if(dd.getSubSYSDDReference() != null) {
				subSysReferenceDD = dd.getSubSYSDDReference();
				referenceDDName = dd.ddName;
				continue;
			}
			String sweep = null;
			// A leading '$' is dropped and the name is then mapped through DDNameMap. A card with
			// no name, which is a concatenation, takes the name of the card it follows.
			String ddName = (dd.ddName == null) ? null : ((dd.ddName.charAt(0) == '$') ? dd.ddName.substring(1) : dd.ddName);
			if(DDNameMap.containsKey(ddName)) {
				ddName = DDNameMap.get(ddName);
			}
			if(ddName == null && dd.concatenatedPrior != null) {
				ddName = dd.concatenatedPrior.ddName;
			}
			if(dd.ddGDGorPDS != null && !dd.ddGDGorPDS.isEmpty() && !DDCard.GDGGenerationNumber.matcher(dd.ddGDGorPDS).matches()) {
				ctlcardslist = ctlcardslist+dd.ddGDGorPDS + ":";
			}

			// Each new GDG generation adds its own "-D~GDG=<path>" argument.
			if(dd.ddDispStatus == Disp.NEW && dd.hasGDG()) {
				ret.add("-D~GDG=" + dd.ddDCB.getDatasetNamePath());	
			}

			// STEPLIB never becomes an argument. For sort programs, a DD whose name cannot be
			// resolved is skipped entirely.
			if (!"STEPLIB".equals(dd.ddName) && (!isSortPGM || ddName != null)) {
				// Special processing for SORT pgm DD for SORTIN and SORTOUT
				if(dd.ddDummy && dd.getDDName().equalsIgnoreCase("SORTIN") && dd.ddDCB != null && dd.ddDCB.getLrecl() != null){
					ret.add("-D" + dd.getDDName().toLowerCase() + ".lrecl=" + dd.ddDCB.getLrecl());
				}
				// Added once for each qualifying DD, so a sort step with several DDs carries
				// several identical currentjobid arguments.
				if(isSortPGM && jobCard.jobFlavor == JobCard.Flavor.JCL) {
					ret.add("-Dcurrentjobid=" + jobCard.getJobID());
					// Get the required attributes for output of SORT
					if((dd.getDDName().equalsIgnoreCase("SORTOUT") || dd.getDDName().toUpperCase().matches("SORTOF(\\w{1,2})")) && dd.ddDCB != null) {
						if(dd.ddDCB.getOrganization() != null) {
							ret.add("-D" + dd.getDDName().toLowerCase() + ".organization=" + dd.ddDCB.getOrganization().toString());
						}
						if(dd.ddDCB.getOrientation() != null) {
							ret.add("-D" + dd.getDDName().toLowerCase() + ".orientation=" + dd.ddDCB.getOrientation().toString());
						}
						if(dd.ddDCB.getRecordFormat() != null) {
							ret.add("-D" + dd.getDDName().toLowerCase() + ".recordFormat=" + dd.ddDCB.getRecordFormat().toString());
						}
						if(dd.ddDCB.getCharset() != null) {
							ret.add("-D" + dd.getDDName().toLowerCase() + ".charset=" + dd.ddDCB.getCharset());
						}
						if(dd.ddDCB.getLrecl() != null) {
							ret.add("-D" + dd.getDDName().toLowerCase() + ".lrecl=" + dd.ddDCB.getLrecl());
						}
						String ddDestination = dd.getDestination() != null ? dd.getDestination() : (jobCard.findSortoutOutputDest(dd) != null ? jobCard.findSortoutOutputDest(dd) : " ");
						ret.add("-D" + dd.getDDName().toLowerCase() + ".dest=" + ddDestination);
					}
				}
				// Each tape DD gets three properties. A nameless tape card that joins it later
				// removes the .tape entry, and fixTapeConcatenation may rewrite SORTIN tapes.
				if(dd.ddDCB != null && dd.ddDCB.isTapeDCB()) {
					ret.add("-D" + dd.getDDName().toLowerCase() + ".tape=" + "true");
					ret.add("-D" + dd.getDDName().toLowerCase() + ".tapedcbname=" + dd.ddDCB.getDatasetName());
					ret.add("-D" + dd.getDDName().toLowerCase() + ".tapevolser=" + dd.ddVolSer);
				}
				// For sort programs in JCS flavor, OLD is passed as mod. The JCS check below adds
				// the same mod argument again for OLD cards.
				if(isSortPGM && dd.ddDispStatus != null) {
					if(jobCard.jobFlavor == JobCard.Flavor.JCS && dd.ddDispStatus == Disp.OLD) {
						ret.add("-D" + ddName.toLowerCase() + ".disp=" + Disp.MOD.name().toLowerCase());
					} else {
						ret.add("-D" + ddName.toLowerCase() + ".disp=" + dd.ddDispStatus.name().toLowerCase());
					}
				}
				if(dd.ddDispStatus == Disp.NEW && stepPGM.equalsIgnoreCase("IDCAMS")) {
					ret.add("-D" + ddName.toLowerCase() + ".disp=" + dd.ddDispStatus.name().toLowerCase());
				}
				if (jobCard.jobFlavor == JobCard.Flavor.JCS && dd.ddDispStatus == Disp.OLD) {
					ret.add("-D" + ddName.toLowerCase() + ".disp=" + Disp.MOD.name().toLowerCase());
				}
				// Non-sort steps skip a DLBL card that has GDG CA-DYNAM, and in JCS flavor they
				// skip any card with GDG CA-DYNAM. A card that is not JCS flavor must also be
				// executable under localVars.
				if  ((jobCard.jobFlavor == JobCard.Flavor.JCS || dd.isExecutable(localVars)) && 
						(isSortPGM || !dd.getDDName().equalsIgnoreCase("DLBL") || !dd.isDDCardWithGDGCaDynam()) && 
						(jobCard.jobFlavor != JobCard.Flavor.JCS || isSortPGM || !dd.isDDCardWithGDGCaDynam())) {
					boolean sendDCB = true;
					// DCB attributes are withheld from a non-sort DD that has a destination and
					// either a sysout writer or the DFT sysout class.
					if (!isSortPGM && (dd.getDestination() != null || jobCard.findOutputDest(dd) != null) && (dd.ddSysoutWriter != null || dd.ddSysout.equalsIgnoreCase("DFT"))) {
						sendDCB = false;
					}
					if (dd.ddName != null && dd.ddDCB != null && sendDCB) {
						// Only these cases send recfm: FBA gives fba and VBA gives vba. V with
						// line-sequential orientation gives lseq, and so does V with PO
						// organization when the parent directory name contains a '.'. Other
						// formats send nothing.
						if (dd.ddDCB.getRecordFormat() == DCB.RecordFormat.FBA) {
							ret.add("-D" + ddName.toLowerCase() + ".recfm=fba");
						} else if (dd.ddDCB.getRecordFormat() == DCB.RecordFormat.VBA) {
							ret.add("-D" + ddName.toLowerCase() + ".recfm=vba");
						} else if (dd.ddDCB.getRecordFormat() == DCB.RecordFormat.V) {
							if (dd.ddDCB.getOrientation() == DCB.Orientation.LINESEQUENTIAL) {
								ret.add("-D" + ddName.toLowerCase() + ".recfm=lseq");
							} else if (dd.ddDCB.getOrganization() == DCB.Organization.PO) {
								File f = new File(dd.getAbsolutePath());
								if (f != null && f.getParent().contains(".")) {
									ret.add("-D" + ddName.toLowerCase() + ".recfm=lseq");
								}
							}
						}
						// A buffer size of zero or null sends nothing. Otherwise the argument has
						// the form -DIO-BUFFER-SIZE-<dd>=<size>.
						if (dd.ddDCB.getBufSize() != null && dd.ddDCB.getBufSize() != 0) {
							ret.add("-DIO-BUFFER-SIZE-" + ddName.toLowerCase() + "=" + dd.ddDCB.getBufSize());
						}
					}
					// A DD named vse_sysyin_param_prefix gets no dummy dataset, though sort
					// programs may still receive its initdcb flag.
					if (dd.ddDummy) {
						if (isSortPGM && dd.ddDCB != null && dd.ddDCB.isInitDCB()) {
							ret.add("-D" + ddName.toLowerCase() + ".initdcb=true");
						}
						if(!dd.getDDName().equals("vse_sysyin_param_prefix")) {
							if (dd.createDummyDataset()) {
								return ret;
							}
						}
					} else if (dd.ddImmediate) {
						// Instream data
						if (createImmediateDataset(dd, localVars, isSortPGM && ddName.equalsIgnoreCase("SYSIN"))) {
							return ret;
						}
						ret.add("-D" + dd.getDDName().toLowerCase() + ".recfm=lseq");
					} else if (!dd.hasPDS() && dd.ddDCB != null && dd.ddDCB.isOrganization(DCB.Organization.GDG) && !dd.hasGDG()) {
						String base = dd.getAbsolutePath();
						File g = new File(dd.getAbsolutePath());
						if (g.isFile() && !"JCS".equals(jobInput.getJobType())) {
							base = dd.getAbsolutePath().substring(0, dd.getAbsolutePath().lastIndexOf(File.separatorChar));
							g = new File(base);
						}
						if (g.isDirectory() && g.canRead()) {
							FilenameFilter gdgMemberFilter = new FilenameFilter() {
								@Override
								public boolean accept(File dir, String name) {
									if (name.matches("G([0-9]{4})V([0-9]{2})")) {
										return true;
									}
									return false;
								}
							};
							String[] files = g.list(gdgMemberFilter);
							if (files != null) {
								Arrays.sort(files);
								for (String aFile : files) {
									if (sweep == null) {
										sweep = "";
									} else {
										sweep += "+";
									}
									sweep += base + File.separator + aFile;
								}
							}
						}
					}
					// A sysout DD is allocated through jobOutput, using the route when one exists
					// and otherwise the sysout class. Its path is then replaced by jobOutput's
					// path. A SORTOUT with no lrecl passes its blksize as lrecl.
					if (dd.isSysout() && (!"JCS".equals(jobInput.getJobType()) || !dd.ddDummy)) {
						String printSpooler = jobInput.getRoute(true);
						if (jobOutput.allocateDataset(stepname, ddName, printSpooler == null ? dd.getSysout() : printSpooler, jobInput.wasSuspended(), dd.ddSysoutWriter, dd.ddSysoutForm)) {
							return ret;
						}
						dd.absolutePath = jobOutput.getDatasetPath(stepname, ddName);
						if (sendDCB) {
							if (dd.ddDCB.getOrganization() != null) {
								ret.add("-D" + dd.getDDName().toLowerCase() + ".organization=" + dd.ddDCB.getOrganization().toString());
							}
							if (dd.ddDCB.getBlksize() != null) {
								ret.add("-D" + dd.getDDName().toLowerCase() + ".blksize=" + dd.ddDCB.getBlksize().toString());
							}
							if (dd.ddDCB.getLrecl() != null) {
								ret.add("-D" + dd.getDDName().toLowerCase() + ".lrecl=" + dd.ddDCB.getLrecl());
							} else if (dd.ddName.equalsIgnoreCase("SORTOUT") && dd.ddDCB.getBlksize() != null) {
								ret.add("-D" + dd.getDDName().toLowerCase() + ".lrecl=" + dd.ddDCB.getBlksize().toString());
							}
						}
					} else if ("SYSIN".equalsIgnoreCase(ddName)) {
						// Force SYSIN file to be associated with EBP "terminal"
						if (dd.concatenatedPrior != null && !dd.ddImmediate) {
							jobOutput.associateDatasetConcatanete(stepname, ddName, dd.ddDSN, sweep == null ? dd.getAbsolutePath() : sweep);
						} else {
							if (jobOutput.associateDataset(stepname, ddName, dd.ddDSN, sweep == null ? dd.getAbsolutePath() : sweep, true, false)) {
								return ret;
							}
						}
					} else if ("SYSOUT".equalsIgnoreCase(dd.ddName)) {
						// Force SYSOUT file to be associated with EBP "terminal"
						if (jobOutput.associateDataset(stepname, dd.ddName, dd.ddDSN, dd.getAbsolutePath(), false, dd.ddDispStatus == Disp.MOD)) {
							return ret;
						}
					} else if ("SYSERR".equalsIgnoreCase(dd.ddName)) {
						// Force SYSERR file to be associated with EBP "terminal"
						if (jobOutput.associateDataset(stepname, dd.ddName, dd.ddDSN, dd.getAbsolutePath(), false, dd.ddDispStatus == Disp.MOD)) {
							return ret;
						}
					}

					// The three standard streams stop here, so they never get a "-D<name>=path"
					// argument.
					if ("SYSIN".equalsIgnoreCase(dd.ddName)) {
						foundSysin = true;
						priorSysin = true;
						continue;
					}
					if ("SYSOUT".equalsIgnoreCase(dd.ddName)) {
						foundSysout = true;
						priorSysout = true;
						continue;
					}
					if ("SYSERR".equalsIgnoreCase(dd.ddName)) {
						foundSyserr = true;
						priorSyserr = true;
						continue;
					}

					// An ordinary file-backed DD ends any SYSIN, SYSOUT or SYSERR run. It passes
					// its protocol and path, then its jobOutput allocation for this step is
					// released.
					if (dd.ddName != null && dd.getAbsolutePath().length() > 0) {
						priorSyserr = false;
						priorSysout = false;
						priorSysin = false;
						if (dd.ddDispStatus == Disp.MOD) {
							ret.add("-D" + ddName.toLowerCase() + ".disp=mod");
						}
						if (dd.ddDCB != null && dd.ddDCB.getBufno() != null) {
							ret.add("-D" + ddName.toLowerCase() + ".bufno=" + dd.ddDCB.getBufno());
						}
						if (dd.ddDCB != null) {
							ret.add("-D" + ddName.toLowerCase() + "=" + dd.ddDCB.getProtocol() + (sweep == null ? dd.getAbsolutePath() : sweep));
						} else {
							ret.add("-D" + ddName.toLowerCase() + "=" + (sweep == null ? dd.getAbsolutePath() : sweep));
						}
						jobOutput.deallocateDataset(stepname, dd.ddName);
					} else if (dd.ddName != null && dd.ddDCB != null && (dd.ddDCB.hasProtocol(DCB.Protocol.VSQL)
                            || dd.ddDCB.hasProtocol(DCB.Protocol.REMOTE) || dd.ddDCB.hasProtocol(DCB.Protocol.VDB))) {
						priorSyserr = false;
						priorSysout = false;
						priorSysin = false;
						if (dd.ddDispStatus == Disp.MOD) {
							ret.add("-D" + ddName.toLowerCase() + ".disp=mod");
						}
						if (dd.ddDCB != null && dd.ddDCB.getBufno() != null) {
							ret.add("-D" + ddName.toLowerCase() + ".bufno=" + dd.ddDCB.getBufno());
						}
						ret.add("-D" + ddName.toLowerCase() + "=" + dd.ddDCB.getProtocol() + dd.ddDSN);
					} else if (priorSysin && dd.getAbsolutePath().length() > 0) {
						if (dd.concatenatedPrior != null && !dd.ddImmediate && "SYSIN".equalsIgnoreCase(ddName)) {
							// already joined onto SYSIN by the association above
						} else if (sweep == null) {
							jobOutput.concatenateDataset(dd.ddDSN, dd.getAbsolutePath());
						} else {
							for (String aPath : sweep.split("\\+")) {
								jobOutput.concatenateDataset(dd.ddDSN, aPath);
							}
						}
					} else if (!priorSysout && !priorSyserr && dd.getAbsolutePath().length() > 0 && ret.size() > 0) {
							String actualDDName = ddName;
							if(actualDDName == null && dd.concatenatedPrior != null) {
								actualDDName = dd.getDDName();
							}
							if(actualDDName == null) {
								continue;
							}
							String ddPathParam = "-D" + actualDDName.toLowerCase() + "=";
							String pathToAppend = sweep == null ? dd.getAbsolutePath() : sweep;
							String tapeParam = "-D" + actualDDName.toLowerCase() + ".tape";
							//Remove the tape concatenation tape parameter
							ret.removeIf(el -> el.startsWith(tapeParam));
							for (int i = ret.size() - 1; i>=0; i--) {
								if(ret.get(i).startsWith(ddPathParam)) {
									ret.set(i, ret.get(i) +  "+" + pathToAppend);
									break;
								}
							}
					}
				}
			}
		}
		// This runs before the file substitution below. A subsystem reference copies every argument
		// of the referenced DD under the referencing DD's name, so the copies go into the file too.
		if(subSysReferenceDD != null && referenceDDName != null) {
			ret.addAll(handleSubSysReference(ret, subSysReferenceDD, referenceDDName));
		}

		// With more than 50 DDs, every "-D" argument built so far is written to one file and
		// replaced by a single argument naming it. If writing fails, the arguments stay inline.
		// Arguments added after this point always stay inline.
		if(stepDDs.size() > 50)
		{
			String systemEnvFilePath = createSystemEnviromentFile(ret);
			if(systemEnvFilePath != null) {
				ret.removeIf( d -> d.startsWith("-D"));
				ret.add(systemEnvFilePath);
			}
		}
		
		if(!ctlcardslist.isEmpty()) {
			ret.add("-DCTLCARDS="+ctlcardslist);
		}
		
		String dummyPath;
		// A backslash separator selects the Windows null device, and anything else selects
		// /dev/null.
		if (File.separator.charAt(0) == '\\') {
			dummyPath = "NUL";
		} else {
			dummyPath = "/dev/null";
		}
		if (!foundSysin) {
			jobOutput.associateDataset(stepname, "SYSIN", "DUMMY", dummyPath, true, false);
		}

		// A missing SYSOUT or SYSERR is pointed at a new temporary directory. If that cannot be
		// created, it falls back to the null device. sort.temppath gets whichever of the two ended
		// up in dummyPath.
		java.nio.file.Path tempPath = null;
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
		}
		catch (IOException e) {
			if (!foundSysout) {
				jobOutput.associateDataset(stepname, "SYSOUT", "DUMMY", dummyPath, false, false);
			}
			if (!foundSyserr) {
				jobOutput.associateDataset(stepname, "SYSERR", "DUMMY", dummyPath, false, false);
			}
		}

		if(isSortPGM) {
			ret.add("-Dsort.temppath=" + dummyPath);
		}

		if(foundSysin && stepPGM.equalsIgnoreCase("IDCAMS")) {
			ret.add("-Dsysinfound=yes");
		}
		// IKJEFT01 reads the step's SYSIN as the sysin property, to feed the programs it runs
		if (foundSysin && stepPGM.equalsIgnoreCase("IKJEFT01")) {
			for (JobOutput.StepAssign sa : jobOutput.getStepAssignsByStepName(stepname)) {
				if ("SYSIN".equalsIgnoreCase(sa.getStepAssignDDName())) {
					ret.add("-Dsysin=" + String.join("+", sa.getAbsolutePaths()));
				}
			}
		}

		// Runs last so that it sees every SORTIN argument added above.
		fixTapeConcatenation(ret, stepDDs, isSortPGM);

		return ret;
	}

	/*
	 * Tape concatenation will create three arguments per file to concatenate
	 * -Dsortin1=path
	 * -Dsortin1.tape=true
	 * -Dsortin2=path
	 * -Dsortin2.tape=true
	 * 
	 * Sort expectes a single -Dsortin parameter with concatenated paths separated by +
	 * -Dsortin=path1+path2
	 */
	private void fixTapeConcatenation(LinkedList<String> ret, LinkedList<DDCard> stepDDs, boolean isSortPGM) {
		// Step 1: make sure this JCL uses SORT program
		if(!isSortPGM) return;

		// Step 2: Make sure the SORTIN files are tapes
		List<String> tapePaths = new ArrayList<>();
		// Collects the paths of all SORTIN-prefixed tape DDs in card order. For example, SORTIN1
		// at /t/1 and SORTIN2 at /t/2 become "-Dsortin=/t/1+/t/2". The removal also drops every
		// other argument beginning with -Dsortin, such as sortin.lrecl.
		for(DDCard dd : stepDDs) {
			if(dd.ddName != null && dd.ddName.startsWith("SORTIN") && dd.ddDCB != null && dd.ddDCB.isTapeDCB()) {
				tapePaths.add(dd.getAbsolutePath());
			}
		}

		// Step 3: Remove all the concatenated entries, if any, and replace with an equivalent + separated path
		if (tapePaths.size() > 1) {
			ret.removeIf(param -> param.startsWith("-Dsortin"));
			ret.add("-Dsortin=" + String.join("+", tapePaths));
		}
	}
	
	
	/**
	 * The property name under which the path of the argument file is passed.
	 */
	public static String systemEnviromentFileArgs = "SYSTEMENVARGS";
	
	private String createSystemEnviromentFile( List<String> arguments) {
		try {
			List<String> systemArguments = arguments.stream().filter(d -> d.startsWith("-D")).collect(Collectors.toList());
			File systemEnvFile = File.createTempFile("EBP", "systenvargs"+UUID.randomUUID());
			Files.write(systemEnvFile.toPath(), systemArguments);
			return "-D"+systemEnviromentFileArgs+"="+systemEnvFile;
		}
		catch (Exception e) {
			return null;
		}

	}
	
	/**
	 * Copies each argument whose prefix is the referenced DD's lowercase name, renaming every
	 * occurrence of that prefix. With reference SORTIN and name MYDD, "-Dsortin=/x" becomes
	 * "-Dmydd=/x". The prefix test also matches longer names such as -Dsortin2.
	 */
	private LinkedList<String> handleSubSysReference(LinkedList<String> result, String reference, String ddName) {
		LinkedList<String> referencesArgs = new LinkedList<String>(); 
		for (String ddArg : result) {
			if(ddArg.startsWith("-D"+reference.toLowerCase())) {
				String refArg = ddArg.replace("-D"+reference.toLowerCase(), "-D"+ddName.toLowerCase());
				referencesArgs.add(refArg);
			}
		}
		return referencesArgs;
	}
	
	/**
	 * Replaces each "+"-joined path argument with one merged file under the step's directory,
	 * keeping the protocol prefix. IMS arguments, DD attribute arguments and arguments without '+'
	 * pass through unchanged. An IOException while merging is rethrown as DDException.
	 */
	public List<String> concatenateDSNs(List<String> ret, String workingDirectory, String stepName, String jobId, String currentStep) {
		List<String> result = new ArrayList<>(ret.size());
		// If we have more than one file then first concatenate them
		for (String dsnRecord : ret) {
			if(dsnRecord.contains("+")) {
				String[] split = dsnRecord.split("=");
				// Splitting on '=' and dropping the leading "-D" leaves the DD name, and the
				// second piece holds the joined paths.
				String ddName = split[0].substring(2);
                if ("ims".equalsIgnoreCase(ddName)) {
                	    result.add(dsnRecord); // Ignore IMS DD
                        continue;
                }
				if (ddName.contains(".") && (ddName.endsWith(".tape") || ddName.endsWith(".tapevolser") || ddName.endsWith(".tapedcbname") || ddName.endsWith(".disp")
						|| ddName.endsWith(".recfm") || ddName.endsWith(".organization") || ddName.endsWith(".orientation") || ddName.endsWith(".recordFormat") || ddName.endsWith(".charset")
						|| ddName.endsWith(".lrecl") || ddName.endsWith(".blksize") || ddName.endsWith(".bufno") || ddName.endsWith(".initdcb"))) {
					result.add(dsnRecord); // Keep DD attribute parameters as is
					continue;
				}
				String pathsStr = split[1];
				String[] paths = pathsStr.split("\\+");
				// Avoid dumping all concatenated files in workingDirectory directly without his own step directory
				String stepdirnm = stepName.indexOf('.') == -1 ? stepName : stepName.split("\\.")[1];
				File stepDir = new File(workingDirectory + File.separator + stepdirnm);
				if(!stepDir.exists()) {
					stepDir.mkdir();
				}
				File dest = null;
				// In DB DCB mode the merged file name also carries the job id and step, for
				// example "sortin.J1.3". Otherwise it is just the DD name.
				if (DCBFactory.isModeDcbDB()) {
					dest = new File(workingDirectory + File.separator + stepdirnm + File.separator + (ddName + "." + jobId + "." + currentStep));
				} else {
					dest = new File(workingDirectory + File.separator + stepdirnm + File.separator + ddName);
				}
				File[] sources = new File[paths.length ];
				// Only the listed prefixes are stripped. Something like a Windows drive "C:" stays
				// in the path. The last prefix stripped is put back on the merged file's argument.
				ArrayList<String> protValues = new ArrayList<String>(Arrays.asList("EC:", "MF:", "MF3:", "MF8:", "ENV:", "REMOTE:", "CISAM:", "DISAM:", "EISAM:", "AS400:", "ACU:", "IBM:", "IBMV:", "IBMVB:", "IBMVBD:", "SYNC:", "VSQL:", "VDB:"));
				String proto = "";
				for (int i = 0; i < paths.length; i++) {
					int idx = paths[i].indexOf(':');
					if(idx != -1) {
						String prot = paths[i].substring(0, idx + 1);
						if(protValues.contains(prot)) {
							paths[i] = paths[i].substring(idx+1);
							proto = prot;
						}
					}
					sources[i] = new File(paths[i]);
				}
				/*
				 * Support for concatenation of files
				 */
				List<DCB> inDCBList = new ArrayList<DCB>();
				// The first file whose record format and orientation are both non-null becomes the
				// reference. A later file that differs allows a record-aware merge only if its
				// protocol is blank or starts with IBM, or, when its protocol is null, if its
				// orientation is LINESEQUENTIAL or NONINDEXED. Any other difference ends the scan
				// and forces a plain byte merge.
				DCB.RecordFormat prevFormat = null;
				DCB.Orientation prevOrientation = null;
				boolean isCatFileType = false;
				for(File inFile : sources) {
					boolean isTape = false;	
					// A path is treated as tape when it lies under any configured tape library
					// directory.
					for(String tapePath : EBPConfig.getEBPTapeLibs()) {
						if(inFile.getAbsolutePath().startsWith(tapePath)) {
							isTape=true;
						}
					}
					DCB iDCB = DCBFactory.getInstance(inFile.getAbsolutePath().substring(inFile.getAbsolutePath().lastIndexOf(File.separator) + 1), inFile.getAbsolutePath(), false, isTape);
					if(prevFormat != null && prevOrientation != null) {
						if(!(prevFormat == iDCB.getRecordFormat() && prevOrientation == iDCB.getOrientation())) {
							String testOrientation  = Objects.toString(iDCB.getOrientation(),"");
							String testProtocol = iDCB.getProtocol();
							if(testProtocol != null) {
								testProtocol = testProtocol.trim();
								if("".equalsIgnoreCase(testProtocol) || testProtocol.startsWith("IBM")) {
									isCatFileType = true;
								} else {
									isCatFileType = false;
									break;
								}
							} else if("LINESEQUENTIAL".equalsIgnoreCase(testOrientation) || "NONINDEXED".equalsIgnoreCase(testOrientation)) {
								isCatFileType = true;
							} else {
								isCatFileType = false;
								break;
							}
						}
					} else {
						prevFormat = iDCB.getRecordFormat();
						prevOrientation = iDCB.getOrientation();
					}
					if(iDCB!= null) {
						inDCBList.add(iDCB);
					}
				}
				try {
					if(isCatFileType) {
						Utils.mergeDifferentFiles(dest, inDCBList, sources);
					} else {
						Utils.mergeFiles(dest, sources);
					}
					//Copy most of the necessary attributes from the first DS of concatenation
					boolean isTape = false;
					for(String tapePath : EBPConfig.getEBPTapeLibs()) {
						if(sources[0].getAbsolutePath().startsWith(tapePath)) {
							isTape=true;
						}
					}
					// After merging, the first source's attributes are merged into the new file's
					// DCB, which is then saved next to it.
					DCB inputDCB = DCBFactory.getInstance(sources[0].getAbsolutePath().substring(sources[0].getAbsolutePath().lastIndexOf(File.separator) + 1), sources[0].getAbsolutePath(), false, isTape);					
					DCB concatDCB = DCBFactory.getInstance(dest.getAbsolutePath().substring(dest.getAbsolutePath().lastIndexOf(File.separator) + 1), dest.getAbsolutePath(), false);
					concatDCB.mergeGDG(inputDCB);
					concatDCB.saveDCB();
				} catch (IOException e) {
					throw new DDException(e.getMessage(), e);
				}
				result.add(String.format("-D%s=%s%s", ddName, proto, dest.getAbsoluteFile()));
				continue;
			}
			result.add(dsnRecord);
		}
		return result;
	}
	/**
	 * Standard stream and utility DD names that are left out of charset detection and DCB saving.
	 */
	private static ArrayList<String> systemDDList = new ArrayList<>(Arrays.asList("SYSOUT","SYSUDUMP","SYSTSPRT","SYSPRINT","SYSERR","SYSIN","SYSUT1","SYSUT2","SYSABOUT","SYSDBOUT","SORTMSG","SYSABEND"));

	/**
	 * Takes the charset of the first non-system DD with MOD, OLD, NEW or SHR status that has one,
	 * with ISO-8859-1 as the default. That charset is stamped on every non-system NEW DD, along
	 * with any expiry. The DCB is saved only when its dataset path is non-empty, and such DDs must
	 * carry a DCB.
	 */
	public void saveDDCardDCB(LinkedList<DDCard> stepDDs) {
		String inCharset = "ISO-8859-1";

		// Checking if There is any OLD/NEW INPUT FILE to read character set from

		for (DDCard eachDD:stepDDs) {
			if (!systemDDList.contains(eachDD.ddName) && (eachDD.ddDispStatus == Disp.MOD || eachDD.ddDispStatus == Disp.OLD || eachDD.ddDispStatus == Disp.NEW || eachDD.ddDispStatus == Disp.SHR) && (eachDD.ddDCB.getCharset() != null)) {
				inCharset = eachDD.ddDCB.getCharset();
					break;
				}
		}

		for (DDCard eachDD:stepDDs) {
			if (!systemDDList.contains(eachDD.ddName) && (eachDD.ddDispStatus == Disp.NEW)) {
				// Make the DCB associated with DD card.
				eachDD.ddDCB.setCharset(inCharset);
				if (eachDD.ddRetpdExpdt != null)
					eachDD.ddDCB.setExpdt(JCLJobInterpreter.expiry(eachDD.ddRetpdExpdt));
				if(eachDD.ddDCB.getDatasetNamePath() != null && !eachDD.ddDCB.getDatasetNamePath().isEmpty()) {
					eachDD.ddDCB.saveDCB();
				}
			}
		}
	}

	/**
	 * Logs one line per DD with the path shown (the current GDG file when there is one), four
	 * permission flags such as "-rw-", the size and the modification time. java.io.File reports 0
	 * for both size and time when the file does not exist.
	 */
	public void  printDebugDDCardsInfo(LinkedList<DDCard> ddCards, PrintStream msgPrintStream) {
		for (DDCard aDD : ddCards) {
			String aMsg = "$HASP001D CONNECTED DD '" + aDD.getDDName()
					+ ((aDD.ddDSN == null) ? "" : ("' TO DSN '" + aDD.ddDSN))
					+ "' AS '" + Objects.toString(aDD.getCurrentGDGFileAbsolutePath(), aDD.getAbsolutePath())
					+ "' PERMISSIONS ";
			File testFile = new File(aDD.getAbsolutePath());
			if (testFile.isDirectory()) {
				aMsg += "d";
			} else {
				aMsg += "-";
			}
			if (testFile.canRead()) {
				aMsg += "r";
			} else {
				aMsg += "-";
			}
			if (testFile.canWrite()) {
				aMsg += "w";
			} else {
				aMsg += "-";
			}
			if (testFile.canExecute()) {
				aMsg += "x";
			} else {
				aMsg += "-";
			}
			aMsg += " SIZE " + testFile.length() + " MODIFIED " + new Date(testFile.lastModified()).toString() + " ";
			EBP.log(false, msgPrintStream, "HCI001D", aMsg);
		}
	}

	/**
	 * Each SYSIN1 DD is preceded by a copy renamed SYSIN, and the step's DD list is replaced with
	 * the new list.
	 */
	public void updateStepDDsWhenAssignToReader(StepCard sc) {
		// Add a SYSIN copy of each SYSIN1 DD when the reader is assigned to a SYSxxx unit
		if(sc.hasAssignReaderToSysXXX()) {
			LinkedList<DDCard> newStepDDs = new LinkedList<>();
			for(DDCard dd : sc.stepDDs) {
				if(dd.getDDName().equals("SYSIN1")) {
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
	 * The generation check runs on every call, so its label reset always happens. The false
	 * variant is used after a SORT or HSORT step with return code 0 on a SORTOUT DD, or when the
	 * generation's label marks it as modified.
	 */
	private void disconnectDDWithGDGCaDynam(StepCard step, DDCard dd) {
		boolean isPgmSort = Objects.toString(step.stepPgm, "").equalsIgnoreCase("HSORT")
				|| Objects.toString(step.stepPgm, "").equalsIgnoreCase("SORT");
		boolean isDDNameSortout = Objects.toString(dd.ddName, "").trim().toUpperCase().startsWith("SORTOUT");
		boolean isFileModifiedAfterCreation = isGenerationFileModifiedAfterCreation(
				dd.getNextGDGFileAbsolutePath());
		if ((isPgmSort && step.stepRC == 0 && isDDNameSortout) || isFileModifiedAfterCreation) {
			dd.disconnectDDCardWithGDGCaDynam(false);
		} else {
			dd.disconnectDDCardWithGDGCaDynam();
		}
	}

	/*
	 * Check if generation file is modified after creation by its DCB label flag
	 * Side effects, this will reset the label
	 */
	private boolean isGenerationFileModifiedAfterCreation(String nextGDGFileAbsolutePath) {
		File generation = new File(nextGDGFileAbsolutePath);
		DCB dcb = DCBFactory.getInstance(generation.getName(), generation.getAbsolutePath());
		// The DCB must be loaded from disk before its label can be read. A label of 1 is the only
		// value treated as modified.
		dcb.loadDCB();
		if(dcb.getLabel() != null && dcb.getLabel() == 1) {
			dcb.setLabel(null);
			dcb.saveDCB();
			return true;
		}
		return false;
	}

	/**
	 * Copies the DD's file into a class and destination folder beside it. For example,
	 * /w/S1/SYSPRINT with class A and dest LOCAL is copied to /w/S1/CLASSA/LOCAL/SYSPRINT. Any
	 * exception, including an existing target (Files.copy without REPLACE_EXISTING), is logged and
	 * returns 16. Success returns 0.
	 */
	public int copyDDCardOutput(DDCard ddCard, String outputClassName, String dest, PrintStream messageStream) {

		try {
			File ddCardFile = new File(ddCard.getAbsolutePath());

			Path path = Paths.get(ddCardFile.getParent() + File.separator + "CLASS" + outputClassName + File.separator + dest);
			Files.createDirectories(path);

			// File destination will be like STEPDIR/CLASS<class>/<dest>/<dd file name>
			File destination = new File(ddCardFile.getParent() + File.separator + "CLASS" + outputClassName + File.separator + dest + File.separator + ddCardFile.getName());
			Files.copy(ddCardFile.toPath(), destination.toPath());
		} catch (Exception e) {
			EBP.log(true, messageStream, "HCI001E", "Failed to copy the output to class destination folder. Exception " + e.getMessage());
			return 16;

		}

		return 0;

	}

	/**
	 * For each DD of the finished step, releases its jobOutput allocation. It deletes inline and
	 * CA-DYNAM delete files unless HC_KEEPTEMP is set, then finishes GDG CA-DYNAM handling and
	 * submits internal-reader data.
	 */
	public void disconnectDDs(StepCard step, JobInput jobInput, JobOutput jobOutput, PrintStream msgPrintStream) {
		String stepname = step.stepName;

		for (DDCard dd : step.stepDDs) {
			jobOutput.deallocateDataset(stepname, dd.ddName);
			if ((dd.ddImmediate || dd.isCA_DYNAM_DDeleteFile()) && !EBP.HC_KEEPTEMP) {
				File f = new File(dd.getAbsolutePath());
				if (f.exists()) {
					f.delete();
				}
			}
			if (dd.isDDCardWithGDGCaDynam()) {
				disconnectDDWithGDGCaDynam(step, dd);
			}
			if (dd.ddIntrdr) {
				// Submit the internal reader dataset as a new job
				File f = new File(dd.getAbsolutePath());
				FileInputStream fis = null;
				// An empty reader file is deleted without submitting anything. If the file cannot
				// be opened, it is left in place.
				if (f.length() > 0) {
					try {
						fis = new FileInputStream(f);
					} catch (FileNotFoundException ignored) {
					}
					if (fis != null) {
						// Exec symbols are passed as text: integers in decimal, booleans as TRUE
						// or FALSE. Symbols of other kinds are dropped.
						EBP.ParmsDict dict = new EBP.ParmsDict();
						dict.put("class", "");
						dict.put("hold", "no");
						List<String> groups = null;
						if (jobInput.getOwnerUser()!=null) {
							dict.put("SYSUID", jobInput.getOwnerUser());
							dict.put("SYSGID", EBP.USERROLE);
							groups = jobInput.getOwnerGroups();
						}
						NameValue execParms = dd.getInStep().stepExecSymbols;
						if (execParms != null) {
							for (NameValue aNV : execParms) {
								if (aNV.isInteger()) {
									dict.put(aNV.name, "" + aNV.intValue);
								} else if (aNV.isString()) {
									dict.put(aNV.name, aNV.stringValue);
								} else if (aNV.isBoolean()) {
									dict.put(aNV.name, (aNV.boolValue) ? "TRUE" : "FALSE");
								}
							}
						}
						// Each result code from 201 to 207 logs its own message built from the
						// fields in dict. Any other non-zero code logs nothing. Whatever the
						// result, the reader file is deleted unless HC_KEEPTEMP is set.
						switch (EBP.submitJob(fis, dict, groups)) {
						case 0:
							int jn;
							try {
								jn = Integer.parseInt(dict.get("job"));
							} catch (NumberFormatException e) {
								// When dict's job entry is not a number, 601 is logged as the job
								// number.
								jn = 601;
							}
							EBP.log(true, msgPrintStream, "HCI151I", new Object[]{jn, dict.get("jobname")});
							break;
						case 201:
							EBP.log(true, msgPrintStream, "HCI152E",
								EBP.log(dict, "HCI706E", new Object[]{dict.get("class")}).toUpperCase());
							break;
						case 202:
							EBP.log(true, msgPrintStream, "HCI152E",
								EBP.log(dict, "HCI722E", new Object[]{dict.get("jobtype"), dict.get("class")}).toUpperCase());
							break;
						case 203:
							EBP.log(true, msgPrintStream, "HCI152E",
								EBP.log(dict, "HCI705E",
									new Object[]{dict.get("class"), dict.get("jobtype"), dict.get("decktype")}).toUpperCase());
							break;
						case 204:
							EBP.log(true, msgPrintStream, "HCI152E",
								EBP.log(dict, "HCI707E", new Object[]{dict.get("jobtype")}).toUpperCase());
							break;
						case 205:
							EBP.log(true, msgPrintStream, "HCI152E",
								EBP.log(dict, "HCI708E", new Object[]{dict.get("message"), dict.get("class")}).toUpperCase());
							break;
						case 206:
							EBP.log(true, msgPrintStream, "HCI152E",
								EBP.log(dict, "HCI731E", new Object[0]));
							break;
						case 207:
							EBP.log(true, msgPrintStream, "HCI152E",
								EBP.log(dict, "HCI175E", new Object[]{dict.get("SYSUID"), "SUBMIT", "JOB CLASS", dict.get("class")}));
							break;
						}
						if (!EBP.HC_KEEPTEMP) {
							f.delete();
						}
					}
				} else {
					if (!EBP.HC_KEEPTEMP) {
						f.delete();
					}
				}
			}
		}
	}

	/**
	 * SymbolicPattern matches '&' and an uppercase letter followed by uppercase letters, digits or
	 * underscores, such as &HLQ. MULTIPLE_SYSIN_PATTERN matches SYSIN followed by one or two
	 * digits, such as SYSIN1 or SYSIN12.
	 */
	private static final Pattern SymbolicPattern = Pattern.compile("&[A-Z][A-Z0-9_]*");
	private static final Pattern MULTIPLE_SYSIN_PATTERN = Pattern.compile("SYSIN\\d\\d?");

	/**
	 * Returns false on success and true on any IOException. The file name is the working directory
	 * with "_<dd>_INLINE<uuid>" appended directly, so the file sits beside that directory rather
	 * than inside it. The card is rewritten as an OLD dataset deleted at both normal and abnormal
	 * end.
	 */
	public static boolean createImmediateDataset(DDCard card, NameValue symbolics, boolean isSortSysin) {
		// Immediate data files are created as simply another file in the working directory
		try {
			File f = new File(card.workingDirectory + "_" + card.ddName + "_INLINE" + UUID.randomUUID());
			f.createNewFile();
			card.ddDSN = "INLINE";
			card.absolutePath = f.getCanonicalPath();
			card.ddDispStatus = Disp.OLD;
			card.ddDispNormal = Disp.DELETE;
			card.ddDispAbnormal =  Disp.DELETE;
			PrintStream fos = new PrintStream(f);
			boolean immediatesymbolreplacement = "yes".equalsIgnoreCase(EBPConfig.getPropertyString("immediatesymbolreplacement"));
			for (int i = 0; i < card.ddImmediateData.size(); i++) {
				String line = card.ddImmediateData.get(i);
				if (immediatesymbolreplacement || card.ddImmedSymSub) {
					int lookForIdx = 0;
					if(!isSortSysin) {
						// Don't replace symbolics in a SORT with ampsand in key position
						Matcher m = SymbolicPattern.matcher(line);
						while(m.find(lookForIdx)) {
							String name = line.substring(m.start() + 1, m.end());
							NameValue found = symbolics.get(name);
							if (found != null) {
								String value = found.evaluate(symbolics);
								int trimTo = m.end();
								// A period right after the symbol is consumed unless it is the
								// line's last character. For example, "DSN=&HLQ..DATA" with HLQ
								// set to PROD gives "DSN=PROD.DATA", and the scan resumes at index
								// 8, past the inserted value. An unknown symbol is left as
								// written.
								if (line.length() > trimTo + 1 && line.charAt(trimTo) == '.') {
									trimTo++;
								}
								line = line.substring(0, m.start()) + value + line.substring(trimTo);
								lookForIdx = m.start() + value.length();
								m = SymbolicPattern.matcher(line);
							} else {
								lookForIdx = m.end();
							}
						}
					} 
				}
				// In JCS jobs a +INC line copies the named dataset into the inline data
				if (line.startsWith("+INC ") && card.inStep != null && card.inStep.inJob != null && card.inStep.inJob.jobFlavor == JobCard.Flavor.JCS) {
					// A dataset that cannot be found or read aborts the whole inline file through
					// the IOException path.
					if (includeImmediateDataset(card, line.substring(5), fos)) {
						throw new IOException(EBP.log(false, "HCI187E", new Object[]{line}));
					}
				} else if( card.inStep.inJob.jobFlavor == JobCard.Flavor.JCS && MULTIPLE_SYSIN_PATTERN.matcher(card.ddName).matches()){
					// special handling for multiple SYSIN
					line = rightPadding(line, 80);
					fos.print(line);
				} else {
					// Except for last line, ensure each line is relimited with a newline character
					if (i == card.ddImmediateData.size() - 1) {
						fos.print(line);
					} else {
						fos.println(line);
					}
				}
			}
			fos.flush();
			fos.close();
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Pads on the right to the given width without truncating. For example, ("AB", 5) gives "AB"
	 * followed by three spaces.
	 */
	private static String rightPadding(String str, int num) {
        return String.format("%1$-" + num + "s", str);
    }

	/**
	 * Returns true when nothing was copied. It tries each alternative name in each data library,
	 * with "." standing for the card's working directory. The first file that is both readable and
	 * writable ends the search, even if reading it then fails.
	 */
	private static boolean includeImmediateDataset(DDCard card, String includeDatasetName, PrintStream immediateFOS) {
		boolean found = false;
		// Stop at the first readable dataset found
		alternatives:
		for (String alts : EBP.alternativeDSNPaths(includeDatasetName, false)) {
			for (String oneDataLib : JCLJobInterpreter.DataLib) {
				if (oneDataLib.equals(".")) {
					oneDataLib = card.workingDirectory;
				}
				String path = oneDataLib + File.separator + alts;
				File f = new File(path);
				if (f.canRead() && f.canWrite()) {
					try (BufferedReader brf = new BufferedReader(new FileReader(f))) {
						String item;
						while ((item = brf.readLine()) != null) {
							immediateFOS.println(item);
						}
						found = true;
					} catch (IOException e) {
						found = false;
					}
					break alternatives;
				}
			}
		}
		return !found;
	}

}
