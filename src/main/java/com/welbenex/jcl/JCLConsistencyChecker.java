package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * This class is capable of checking a Job Card image
 *
 * Checks the consistency of the step names, COND references, return code
 * references and DD references (CNTL and OUTPUT labels) within a job.
 *
 */

public class JCLConsistencyChecker {
	
    private JobCard theJob;
    private int jclCardSize;
    private ArrayList<String> ignoreList;
	
    /**
     * Constructor requires a Job Card to be checked
     *
     * @param jobCard the job to check
     * @param jclCardSize value used as prefix of every error message
     * @param ignoreList step name prefixes exempt from the return code reference check
     */
    public JCLConsistencyChecker(JobCard jobCard, int jclCardSize, ArrayList<String> ignoreList) {
    	this.theJob=jobCard;
    	this.jclCardSize=jclCardSize;
    	this.ignoreList = ignoreList;		/* List of stepnames with embedded forward (back) reference */
    }

    /**
     * Invokes all the checks in the JobCard for complete inter checking the Step and Proc elements
     * @return list of error messages if any
     */
    public List<String> check() {
    	List<String> errorList = new ArrayList<String>();
    	List<String> dublicateStepNamesErrors = this.checkDuplicateStepNames();
    	List<String> backReferenceStepnamesWithinCONDErrors = this.checkBackReferenceStepnamesWithinCOND();
    	List<String> backReferenceCNTLAndOUTPUTLabelsWithinDDCardErrors = this.checkBackReferenceCNTLAndOUTPUTLabelsWithinDDCard();
    	// The return code check only fills the stepRCErrors field, while the other checks return
    	// their lists. When the check is disabled the field keeps whatever an earlier run left in
    	// it, and an empty list if no run has happened.
    	if (EBPConfig.isBackReferEnabledInJCLCheck()==true) this.checkBackReferenceStepRC(null);
    	
    	errorList.addAll(stepRCErrors);
    	errorList.addAll(dublicateStepNamesErrors);
    	errorList.addAll(backReferenceStepnamesWithinCONDErrors);
    	errorList.addAll(backReferenceCNTLAndOUTPUTLabelsWithinDDCardErrors);
    	return errorList;
    }

    /**
     * Checks for duplicate step names in the job and duplicate DD names within a step.
     * @return list of error messages
     */
    private List<String> checkDuplicateStepNames() {
        int order = 0;
    	List<String> errorList = new ArrayList<String>();
    	StepCard sa = null;
    	StepCard sb = null;
    	DDCard dda = null;
    	DDCard ddb = null;
    	for (ListIterator<StepCard> ita = theJob.jobSteps.listIterator();ita.hasNext();) {
    		sa = ita.next(); 
    		for (ListIterator<StepCard> itb = theJob.jobSteps.listIterator();itb.hasNext();) {
    			sb = itb.next();
    			// Compares each step only with the steps before it. Each duplicate pair is
    			// therefore reported once, at its later step, and breaking after the first match
    			// reports a step once however many earlier steps share its name.
    			if (sa==sb) break;
    			if (sa.stepName.equalsIgnoreCase(sb.stepName)) {
	    			/*Error 147
	                 * Duplicate stepnames found. StepName %1$ is duplicated within the same job.*/
	    			errorList.add(this.jclCardSize + ":" +  order + ":" + String.format(EBP.getMessage("HCI147E"), sa.stepName));
    				break;
    			}
    		}
    		// Now checking for duplicate DDs in a StepCard. A step has duplicate DD when all of the following four conditions met:
    		// 1. dd in question is named
    		// 2. has same dd names
    		// 3. either dd has no proc step or both have the same proc step
    		// 4. both are embedded inside the same stream (IfCardStream same)
    		for (ListIterator<DDCard> itc= sa.stepDDs.listIterator();itc.hasNext();) {
    			dda=itc.next();
    			for (ListIterator<DDCard> itd= sa.stepDDs.listIterator();itd.hasNext();) {
    				ddb = itd.next();
    				if (dda==ddb) break;
    				// Only the outer DD's name is tested for null. Step names are compared
    				// ignoring case, but DD names are compared case-sensitively.
    				if (dda.ddName!=null) {
    					if (dda.getDDName().equals(ddb.getDDName())) {
    						// A missing proc step on either DD counts as a match. An override DD
    						// for a proc step therefore collides with an unqualified DD of the
    						// same name.
    						if (
    								(dda.ddProcStep==null || ddb.ddProcStep==null) 
    								? true
    								: (dda.ddProcStep.equalsIgnoreCase(ddb.ddProcStep))) {
    							// Compared by identity. Two DDs only collide when they sit inside
    							// the same IF stream object, or when both are outside any stream.
    							if (dda.getEmbeddedIn()==ddb.getEmbeddedIn()) {
    								errorList.add(this.jclCardSize + ":" + order + ":" + String.format(EBP.getMessage("HCI148E"),dda.getDDName(),sa.stepName));
    								break;
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    	return errorList;
    }

    /**
     * Checks that every step name referenced in a COND parameter refers to a preceding step
     * or to a step of the expanded proc.
     * @return list of error messages
     */
    private List<String> checkBackReferenceStepnamesWithinCOND() {
    	int order = 0;
    	List<String> errorList = new ArrayList<String>();
    	StepCard stAll, revSt;
    	StepCard.StepCardCond sccAll;
    	boolean find;
    	// {Error 143} Checks for all cond stepname back reference of all (caller and proc)steps
    	for (ListIterator<StepCard> it = theJob.jobSteps.listIterator();it.hasNext();) {
    		stAll = it.next(); // Iterating all (caller or proc) steps outside of any proc one by one
    		for (sccAll=stAll.stepCond;sccAll!=null;sccAll=sccAll.next) {
    			// Effective only when stepnames are given in the COND "ONLY" format
    			// Not checking the case when both stepname and procstep names are given
    			if (sccAll.stepCardCondProcStepName==null && 
    					sccAll.stepCardCondStepName!=null) {
    				find=false;
					for (ListIterator<StepCard> itRev = theJob.jobSteps.listIterator();itRev.hasNext();) {
						// Search previous steps
						revSt = itRev.next();
						// The search stops at the current step itself, so a step whose COND names
						// itself or a later step is not found here.
						if (revSt==stAll) break; // preceeding step search ends
						if (revSt.stepName.equalsIgnoreCase(sccAll.stepCardCondStepName)) {
							find=true; // Found the COND reference in the preceding step
							break;
						}
					}
					if (find==false) {
						// Search embedded proc steps in the current step
						// if any
						if (stAll.expandedProc!=null) {
							// Falls back to the steps of the proc that the current step expands. A
							// COND in a proc-calling step can name any of its own proc steps,
							// regardless of their order.
							for (Iterator<StepCard> itRev2 = stAll.expandedProc.procSteps.iterator(); itRev2.hasNext();) {
								revSt = itRev2.next();
								if (revSt.stepName.equalsIgnoreCase(sccAll.stepCardCondStepName)) {
									find=true;
									break;
								}
							}
						}
					}
					if (find==false) {
						/*Error 143 {1} cannot have forward stepname reference for COND={2}
						 * stepname=R1 has a forward reference in a COND=(4,LE,PS01)
						 * For this error no forward refences are allowed*/
						errorList.add(this.jclCardSize + ":" + order + ":" + String.format(EBP.getMessage("HCI143E"),stAll.stepName, sccAll.stepCardCondStepName));
					}
    			}
    		}
    	}
    	return errorList;
    }
    ArrayList<String> jobStepnames = new ArrayList<String>(); // For keeping all stepname "x.y.z" type names in and forward reference checking
    String qualStepCardName = "";
    List<String> stepRCErrors = new ArrayList<String>();

    /**
     * Checks that step return code references (x.RC, x.STEPRC) in the IF expressions of embedded
     * steps refer to steps already seen, recursing into expanded procs.
     */
    private void checkBackReferenceStepRC(ProcCard expandedPC) {
    	try {
    		StepCard stAll;
    		LinkedList<StepCard> stepList=null;
    		if (expandedPC!=null) {
    			stepList = expandedPC.procSteps;
    		} else {
    			// Only the top-level call clears the accumulated errors. The recursive calls add
    			// to the same list and to jobStepnames, which are instance fields. jobStepnames is
    			// never cleared, so a second call to check() still finds the names from the first
    			// run.
    			stepRCErrors.clear();
    			stepList = theJob.jobSteps;
    		}
    		for (ListIterator<StepCard> it = stepList.listIterator();it.hasNext();) {
    			stAll = it.next(); // Iterating all (caller or proc) steps outside of any proc one by one
    			// Builds the qualified name innermost-first: the step name is put in front of the
    			// names of the enclosing steps, so a proc step PS1 inside caller step S1 becomes
    			// "PS1.S1". This is the same order in which steplookup is built from a "S1.PS1.RC"
    			// token.
    			qualStepCardName=stAll.stepName+((qualStepCardName.isEmpty())?"":"."+qualStepCardName);
    			if (stAll.expandedProc!=null) {
    				// If a PROC step then go into the PROC structure
    				// Expand All inner ProcSteps also
    				jobStepnames.add(qualStepCardName.toUpperCase());
    				// Recursion appends all inner proc steps to jobStepnames before the following
    				// caller steps. A reference counts as backward only if its name was added
    				// before the embedded step that uses it.
    				this.checkBackReferenceStepRC(stAll.expandedProc);
    				// taking out back the "X" from x.y.Z
    				if (qualStepCardName.indexOf('.')==-1) {
    					qualStepCardName="";
    				} else {
    					// Drops the leading component again after the recursion returns, so the
    					// next sibling step is qualified with the same enclosing names. For
    					// example, "PS1.S1" becomes "S1", and "S1" becomes "".
    					qualStepCardName=qualStepCardName.substring(qualStepCardName.indexOf('.')+1);
    				}
    			} else {
    				// If a pure caller step, then add it into the global job step list
    				jobStepnames.add(qualStepCardName.toUpperCase());
    				// taking out back the x from "x.Y.Z"
    				if (qualStepCardName.indexOf('.')==-1) {
    					qualStepCardName="";
    				} else {
    					qualStepCardName=qualStepCardName.substring(qualStepCardName.indexOf('.')+1);
    				}
    			}
    			// perform a check when a embedded step
    			if (stAll.isEmbedded()==true) {
    				if (stAll.getEmbeddedIn().expression!=null) {
    					String exprs=(stAll.getEmbeddedIn().expression.leftExpr!=null) ? stAll.getEmbeddedIn().expression.leftExpr.toString() : "";
        				exprs+=" "+((stAll.getEmbeddedIn().expression.rightExpr!=null) ? stAll.getEmbeddedIn().expression.rightExpr.toString() : "");
        				// Splits on whitespace and on parentheses, so tokens like "(S1.RC" reach
        				// the suffix test without the bracket. An empty expression side gives ""
        				// and is joined with a space, which yields blank tokens that are skipped.
        				String[] toks=exprs.toUpperCase().split("(\\s+|\\(|\\))");
        				for (String tok : toks) {
        					if (tok.isBlank()==true) {
        						continue;
        					}
        					if (tok.endsWith(".RC")|| tok.endsWith(".STEPRC")) {
        						String[] subtoks = tok.split("\\.");
        						String steplookup = "";
        						for (String subtok : subtoks) {
        							if (subtok.isBlank()==true ) continue;
        							if (subtok.equals("RC") || subtok.equals("STEPRC")) continue;
        							// Reverses the dotted components and skips RC and STEPRC. For
        							// example, "S1.PS1.RC" gives "PS1.S1", which matches the
        							// innermost-first form kept in jobStepnames.
        							steplookup=subtok+(steplookup.isEmpty()?"":".")+steplookup;
        						}
        						// Now search for steplookup name in the jobStepnames collection
        						// if not found stack an error for forward reference
        						boolean found=false;
        						String jobStep="";
        						for (ListIterator<String> st=jobStepnames.listIterator();st.hasNext() && found==false;) {
        							jobStep=st.next();
        							// Matches the whole name or a leading dotted component. Lookup
        							// "PS1" is therefore satisfied by "PS1" or "PS1.S2", but not
        							// by "PS10".
        							if (jobStep.equals(steplookup) || jobStep.startsWith(steplookup+".")) {
        								found=true;
        								break;
        							}

            						// This runs inside the search loop, after each stored name
            						// that did not match. The ignore prefixes are tested against
            						// steplookup on every such pass, and a match ends the search
            						// as found.
            						if (found==false) {
            							if (ignoreList != null) {
            								if (ignoreList.size()>0) {
        	        							Iterator<String> i = ignoreList.iterator();
        	        							while (i.hasNext()) {
        	        								String subJobStep = steplookup;
        	        								String ignore = i.next();
        	           							if (subJobStep.startsWith(ignore)) {
        	        									found=true;
        	        									break;
        	        								}
        	        							}
        	            						}
            							}
            						}
        						}
        						if (found==false) {
        							/*Error 118 on {1} cannot have forward stepname reference for {2}
        							 * On Job={1}, step={2}, a forward stepname referenced = {3}. 
        							 * Example: a step return code test referring to a step that follows it*/
        							
        							stepRCErrors.add(this.jclCardSize + ":" + 0 + ":" + String.format(EBP.getMessage("HCI118E"),theJob.getJobID(), stAll.getStepName(),tok));
        						}
        					}
        				}
    				}
    			}
    		}
    	} catch (Exception err) {
    		System.out.println("Exception trap for Reference Check:"+theJob.getJobID()+":"+theJob.getJobName());
    	}
    }


    /**
     * Resolves the CNTL label and OUTPUT references of every DD card in the job.
     * @return list of error messages
     */
    private List<String> checkBackReferenceCNTLAndOUTPUTLabelsWithinDDCard() {
    	List<String> errorList = new ArrayList<String>();
    	StepCard sa = null;
    	DDCard dda = null;
    	CNTLGroup controlst;
    	//  Checking for dd label resolution i,e., forward reference of dd control labels
    	for (ListIterator<StepCard> ita = theJob.jobSteps.listIterator();ita.hasNext();) {
     		sa = ita.next(); 
     		for (ListIterator<DDCard> itc= sa.stepDDs.listIterator();itc.hasNext();) {
     			dda=itc.next();
     			if (dda.ddCntlLabel!=null) {
     				if (dda.ddCntlStep==null) {
     					boolean found = false;
     					// For an unqualified label, the current step is searched first and then
     					// the job level. Finding either is enough, and the second lookup runs even
     					// when the first succeeds.
     					controlst = sa.findCntlGroup(dda.ddCntlLabel);
     					if (controlst!=null ) {
     						found=true;
     					}
     					controlst = theJob.findCntlGroup(dda.ddCntlLabel);
     					if (controlst!=null) {
     						found=true;
     					}
     					if (found==false) {
     						errorList.add(this.jclCardSize + ":" + 0 + ":" + String.format(EBP.getMessage("HCI145E"), dda.ddCntlLabel, dda.getDDName(), sa.stepName) );
     					}
     				} else {
     					// A label that is qualified with both a step and a proc is not resolved or
     					// reported here.
     					if (dda.ddCntlProc==null) {
     						// look up the control group in the referenced step
     						boolean found=false;
     						controlst=null;
     						StepCard st = theJob.findStep(dda.ddCntlStep);
     						if (st!=null) {
     							controlst = st.findCntlGroup(dda.ddCntlLabel);
     							if (controlst!=null) found=true;
     						}
     						if (found==false) {
     							errorList.add(this.jclCardSize + ":" + 0 + ":" + String.format(EBP.getMessage("HCI146E"), dda.ddCntlLabel, dda.ddCntlStep, dda.getDDName(), sa.stepName) );
     						}
     					}
     				}
    			}
     			if (dda.ddOutput!=null) {
     				// Refers *.Proc.Step for procstep or refers Step for a caller step.
     				for (String[] sl : dda.ddOutput) {
     					// First check only for the presence of the name
     					if (sl.length==1) {
     						// Find another OUTPUT label name outside of all proc in the current caller step, if not there
     						// then outside of all proc in the whole job.
     						boolean found=false;
     						OutputCard oc = sa.findOutput(sl[0]);
     						if (oc!=null) {
     							// Links the resolved OUTPUT card to the DD. The continue skips the
     							// later lookups, so a step-level card wins over a job-level card
     							// with the same name.
     							dda.add(oc);
     							found=true;
     							continue;
     						}
     						oc = theJob.findOutput(sl[0]);
     						if (oc!=null) {
     							dda.add(oc);
     							found=true;
     							continue;
     						} 
     						if (found==false) {
     							// With no job-level OUTPUT cards at all, the dangling reference is
     							// only warned about and the whole ddOutput list is dropped. If job
     							// OUTPUT cards exist, it is an error.
     							if (theJob.jobOutputs==null) {
     								// Take out the OUTPUT dd reference
     								errorList.add(this.jclCardSize + ":" + 0 + ":" + String.format(EBP.getMessage("HCI158W"), dda.getDDName(), sa.stepName) );
     								// The enhanced for loop is already iterating the original
     								// list, so the remaining entries are still visited after this.
     								dda.ddOutput=null;
     							} else {
     								errorList.add(this.jclCardSize + ":" + 0 + ":" + String.format(EBP.getMessage("HCI159E"), dda.getDDName(), sa.stepName,"*."+sl[0]) );
     							}
     						}
     						continue;
     					}
     					if (sl.length==2) {
     						// Find the OUTPUT card of the referred stepname
     						// sl[0]=stepname, sl[1]=OUTPUT label
 							// Now find the stepname
     						boolean found=false;
     						StepCard sc = theJob.findStep(sl[0]);
     						if (sc!=null) {
     							// The label is looked up in the named step's own OUTPUT cards.
     							OutputCard oc = sc.findOutput(sl[1]);
     							if (oc!=null) {
     								dda.add(oc);
     								found=true;
     							}
     						}
     						if (found==false) {	
     							// The warning and removal happen only when neither the job nor the
     							// existing referred step has OUTPUT cards. Otherwise HCI159E is
     							// reported.
     							if (theJob.jobOutputs==null && sc!=null) {
     								if (sc.stepOutputs==null) {
         								// Take out the OUTPUT dd reference
         								errorList.add(this.jclCardSize + ":" + 0 + ":" + String.format(EBP.getMessage("HCI158W"), dda.getDDName(), sa.stepName) );
         								dda.ddOutput=null;
         								continue;
     								}
     							}
     							errorList.add(this.jclCardSize + ":" + 0 + ":" + String.format(EBP.getMessage("HCI159E"), dda.getDDName(), sa.stepName,"*."+sl[0]+"."+sl[1]) );
     						}
     						continue;
     					}
 						// sl.length==3
     					// The ddOutput is in the proc step or inside the proc step
         				boolean found=false;
         				StepCard sc=null;
 						// Any length other than 1 or 2 is treated as proc.step.label. An array
 						// longer than three uses only its first three parts.
 						ProcCard pc = theJob.findProc(sl[0]);
 						if (pc!=null) {
 							sc = pc.findStep(sl[1]);
 						}
 						if (sc!=null) {
 							OutputCard oc = sc.findOutput(sl[2]);
 							if (oc!=null) {
 								dda.add(oc);
 								found=true;
 							}
 						}
 						if (found==false) {
 							errorList.add(this.jclCardSize + ":" + 0 + ":" + String.format(EBP.getMessage("HCI159E"), dda.getDDName(), sa.stepName,"*."+sl[0]+"."+sl[1]+"."+sl[2]) );
 						}
     				}
     			}
    		}
    	}
    	return errorList;
    }

}
