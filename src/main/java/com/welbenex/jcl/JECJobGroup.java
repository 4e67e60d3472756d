/*
 * Holds one job group: its job-card settings, standalone jobs (GJob) that each carry BEFORE, AFTER
 * or CONCURRENT modifier cards, and job sets whose member jobs (SJob) share one modifier list. It
 * also answers dependency questions over them. Building goes through instance cursors: addGJob or
 * addJobSet makes a new entry current, that entry's addModifier stores a new Modifier in the
 * shared currentModifier field, and currentModifier() gives access to it for names, when, action
 * and otherwise. dependsUpon lists the jobs a given job waits for, and isSatisfied evaluates the
 * linking card's when expression against a recorded completion code to pick a ModType. repr writes
 * the group as a flat XML string, and the XMLDoc constructor rebuilds it, using element order to
 * attach sjob and modifier elements to the job set or gjob read just before them.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.XMLDoc;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Besides the card settings, it owns two ordered lists, jobGJobs and jobSets. allJobNames,
 * isContained, repr, dependsUpon and isSatisfied all walk them in that order.
 */
public class JECJobGroup extends Statement {

	/**
	 * The XMLDoc constructor parses these back by constant name; an unknown string there leaves
	 * jobType null rather than RUN.
	 */
	public enum Type {
		RUN, COPY, HOLD, JCLHOLD, SCAN, GENJCL, GENXML;
	};

	public enum OnError {
		SUSPEND, STOP, FLUSH;
	};

	public enum FlushType {
		ALLFLUSH, ANYFLUSH;
	}

	/**
	 * toString(CardType) turns these into the lower-case element tags that repr writes and the
	 * readers dispatch on.
	 */
	public enum CardType {
		BEFORE, AFTER, CONCURRENT;
	}

	/**
	 * Outcomes returned by isSatisfied. SATISFY is the default when a card sets no action or no
	 * card links the jobs; FAIL is the default when a when expression is false and no otherwise is
	 * set.
	 */
	public enum ModType {
		FLUSH, FAIL, SATISFY;
	}

	/**
	 * One BEFORE, AFTER or CONCURRENT card: its card type, the job names it lists, an optional
	 * when expression, and the outcomes for a true result (action) or a false one (otherwise).
	 */
	public class Modifier {

		private String modNames; // format is comma separated list
		private CardType modCard;
		private Expression modWhen;
		private ModType modOtherwise;
		private ModType modAction;

		public Modifier(com.welbenex.jcl.JECJobGroup.CardType cardType) {
			modCard = cardType;
			modNames = null;
			modWhen = null;
			modOtherwise = null;
			modAction = null;
		}

		public String[] Names() {
			return modNames.split(",");
		}

		/**
		 * Appends to the joined list. Name("A") then Name("B") leaves "A,B", which Names() splits
		 * back into {"A", "B"}.
		 */
		public void Name(String name) {
			if (modNames == null) {
				modNames = name;
			} else
				modNames = modNames + "," + name;
		}

		public CardType CardType() {
			return modCard;
		}

		public void When(Expression when) {
			modWhen = when;
		}

		public Expression When() {
			return modWhen;
		}

		public void Action(ModType action) {
			modAction = action;
		}

		public ModType Action() {
			return modAction;
		}

		public void Otherwise(ModType otherwise) {
			modOtherwise = otherwise;
		}

		public ModType Otherwise() {
			return modOtherwise;
		}

		/**
		 * Debug form of the card type and the raw joined names, e.g. "BEFORE A,B".
		 */
		public String toString() {
			return modCard + " " + modNames;
		}

		/**
		 * The element is named after the card type and every part appears, empty when unset. E.g.
		 * a BEFORE card on A,B with action FLUSH gives
		 * <before><when/><action>FLUSH</action><otherwise/><names><jobname>A</jobname><jobname>B</jobname></names></before>.
		 */
		public String repr() {

			StringBuilder output = new StringBuilder();

			output.append("<");
			output.append(JECJobGroup.toString(modCard));
			output.append(">");

			if (modWhen == null)
				output.append("<when/>");
			else {
				output.append("<when>");
				output.append(modWhen.repr());
				output.append("</when>");
			}

			if (modAction == null)
				output.append("<action/>");
			else {
				output.append("<action>");
				output.append(JECJobGroup.toString(modAction));
				output.append("</action>");
			}

			if (modOtherwise == null)
				output.append("<otherwise/>");
			else {
				output.append("<otherwise>");
				output.append(JECJobGroup.toString(modOtherwise));
				output.append("</otherwise>");
			}

			if (modNames == null)
				output.append("<names/>");
			else {
				output.append("<names>");
				for (String aName : modNames.split(",")) {
					output.append("<jobname>");
					output.append(aName);
					output.append("</jobname>");
				}
				output.append("</names>");
			}

			output.append("</");
			output.append(JECJobGroup.toString(modCard));
			output.append(">");

			return output.toString();
		}

		// Reads the <when>, <action>, <otherwise> and <names> elements written by repr().
		public Modifier(XMLDoc xmlDoc, com.welbenex.jcl.JECJobGroup.CardType ct) {

			// The card type comes from the enclosing element's tag, which the caller has already
			// consumed and matched, so it is passed in rather than read here.
			modCard = ct;

			if (xmlDoc == null)
				return;

			String nextTag;

			while (xmlDoc.hasNext()) {
				nextTag = xmlDoc.nextTag();
				if (nextTag == null)
					return;

				if (nextTag.equals("when"))
					modWhen = new Expression(xmlDoc.nextXMLDoc());

				else if (nextTag.equals("action"))
					modAction = modType(xmlDoc.nextString());

				else if (nextTag.equals("otherwise"))
					modOtherwise = modType(xmlDoc.nextString());

				else if (nextTag.equals("names")) {
					// Each jobname value is appended with a comma, rebuilding the same joined form
					// that Name() produces.
					XMLDoc innerXmlDoc = xmlDoc.nextXMLDoc();
					if (innerXmlDoc != null) {
						while (innerXmlDoc.hasNext()) {
							String innerTag = innerXmlDoc.nextTag();
							if ("jobname".equals(innerTag)) {
								if (modNames == null)
									modNames = innerXmlDoc.nextString();
								else modNames = modNames + "," + innerXmlDoc.nextString();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A standalone job with its own modifier list. Only the CONCURRENT cards on these are examined
	 * by concurrentWith.
	 */
	public class GJob {

		private String GjobName;
		private FlushType GjobFlushType;
		private LinkedList<Modifier> Gmodifiers;

		public GJob() {
			GjobName = null;
			GjobFlushType = null;
			Gmodifiers = new LinkedList<Modifier>();
		}

		public String Name() {
			return GjobName;
		}

		public void Name(String name) {
			GjobName = name;
		}

		public FlushType FlushType() {
			return GjobFlushType;
		}

		public void FlushType(FlushType type) {
			GjobFlushType = type;
		}

		public LinkedList<Modifier> Modifiers() {
			return Gmodifiers;
		}

		/**
		 * Besides adding the card, this stores it in the enclosing group's currentModifier, so
		 * currentModifier() reaches it for names and conditions. A later addModifier on any GJob
		 * or JobSet of the group replaces that pointer.
		 */
		public void addModifier(CardType cardType) {
			currentModifier = new Modifier(cardType);
			Gmodifiers.add(currentModifier);
		}

		public boolean cycle() {
			return false;
		}

		/**
		 * Space-separated debug form, e.g. "GJOB A ANYFLUSH BEFORE X ".
		 */
		public String toString() {
			String rc = "GJOB " + GjobName + " " + (GjobFlushType == null ? "" : GjobFlushType) + " ";
			for (Modifier mod : Gmodifiers) {
				rc += mod + " ";
			}
			return rc;
		}

		/**
		 * Modifiers are written after </gjob>, not inside it. GJob(XMLDoc) does not read them; the
		 * JECJobGroup(XMLDoc) reader attaches them to the gjob read just before.
		 */
		public String repr() {

			StringBuilder output = new StringBuilder();

			output.append("<gjob>");

			output.append("<name>");
			output.append(GjobName);
			output.append("</name>");

			if (GjobFlushType == null)
				output.append("<flushtype/>");
			else {
				output.append("<flushtype>");
				output.append(JECJobGroup.toString(GjobFlushType));
				output.append("</flushtype>");
			}

			output.append("</gjob>");

			if (Gmodifiers != null) {
				for (Modifier mod : Gmodifiers) {
					output.append(mod.repr());
				}
			}

			return output.toString();
		}

		// <gjob>
		// <name></name>
		// <flushtype></flushtype>
		// </gjob>
		public GJob(XMLDoc xmlDoc) {
			// The list is created before the null check, so a gjob read from an empty element
			// still has a list that the group reader can append modifiers to.
			Gmodifiers = new LinkedList<Modifier>();

			if (xmlDoc == null)
				return;

			String nextTag;

			while (xmlDoc.hasNext()) {
				nextTag = xmlDoc.nextTag();
				if (nextTag == null)
					return;

				if (nextTag.equals("name"))
					GjobName = xmlDoc.nextString();

				else if (nextTag.equals("flushtype"))
					GjobFlushType = flushType(xmlDoc.nextString());
			}
		}
	}

	/**
	 * Returns the live list, so entries added or removed through it change every later dependency
	 * lookup.
	 */
	public LinkedList<GJob> GJobs() {
		return jobGJobs;
	}

	/**
	 * A member of a job set. It has no modifiers of its own; its set's modifier list applies to
	 * it.
	 */
	public class SJob {
		private String SjobName;
		private FlushType SjobFlushType;

		public SJob() {
			SjobName = null;
			SjobFlushType = null;
		}

		public String Name() {
			return SjobName;
		}

		public void Name(String name) {
			SjobName = name;
		}

		public FlushType FlushType() {
			return SjobFlushType;
		}

		public void FlushType(FlushType type) {
			SjobFlushType = type;
		}

		public String toString() {
			return "GSJOB " + SjobName + " " + (SjobFlushType == null ? "" : SjobFlushType) + " ";
		}

		/**
		 * JobSet.repr writes this after </jobset>, and the group reader adds it to the most recent
		 * job set.
		 */
		public String repr() {

			StringBuilder output = new StringBuilder();

			output.append("<sjob>");

			output.append("<name>");
			output.append(SjobName);
			output.append("</name>");

			if (SjobFlushType == null)
				output.append("<flushtype/>");
			else {
				output.append("<flushtype>");
				output.append(JECJobGroup.toString(SjobFlushType));
				output.append("</flushtype>");
			}

			output.append("</sjob>");

			return output.toString();
		}

		// <sjob>
		// <name></name>
		// <flushtype></flushtype>
		// </sjob>
		public SJob(XMLDoc xmlDoc) {

			if (xmlDoc == null)
				return;

			String nextTag;

			while (xmlDoc.hasNext()) {
				nextTag = xmlDoc.nextTag();
				if (nextTag == null)
					return;

				if (nextTag.equals("name"))
					SjobName = xmlDoc.nextString();

				else if (nextTag.equals("flushtype"))
					SjobFlushType = flushType(xmlDoc.nextString());
			}
		}
	}

	/**
	 * A named set of member jobs sharing one modifier list. In dependsUpon, an AFTER card on the
	 * set applies to every member, and a BEFORE card makes each listed job wait for every member.
	 */
	public class JobSet {
		private String jobSetName;
		private FlushType jobSetFlushType;
		private LinkedList<SJob> jobSetSJobs;
		private LinkedList<Modifier> jobSetModifiers;

		public JobSet() {
			jobSetName = null;
			jobSetFlushType = null;
			jobSetSJobs = new LinkedList<SJob>();
			jobSetModifiers = new LinkedList<Modifier>();
		}

		public String Name() {
			return jobSetName;
		}

		public void Name(String type) {
			jobSetName = type;
		}

		public FlushType FlushType() {
			return jobSetFlushType;
		}

		public void FlushType(FlushType type) {
			jobSetFlushType = type;
		}

		public LinkedList<SJob> SJobs() {
			return jobSetSJobs;
		}

		public LinkedList<Modifier> Modifiers() {
			return jobSetModifiers;
		}

		/**
		 * Adds a member with a null flush type; names are not checked for duplicates.
		 */
		public void addSJob(String jobName) {
			SJob currentSJob = new SJob();
			currentSJob.Name(jobName);
			jobSetSJobs.add(currentSJob);
		}

		/**
		 * Like GJob.addModifier, this also replaces the group-wide currentModifier pointer.
		 */
		public void addModifier(CardType cardType) {
			currentModifier = new Modifier(cardType);
			jobSetModifiers.add(currentModifier);
		}

		public boolean cycle() {
			return false;
		}

		public String toString() {
			String rc = "JOBSET " + jobSetName + " " + (jobSetFlushType == null ? "" : jobSetFlushType) + " ";
			for (SJob sjob : jobSetSJobs) {
				rc += sjob + " ";
			}
			for (Modifier mod : jobSetModifiers) {
				rc += mod + " ";
			}
			return rc;
		}

		/**
		 * Modifiers go inside <jobset>, where JobSet(XMLDoc) reads them. The SJob elements written
		 * after </jobset> are added by the JECJobGroup(XMLDoc) reader to the job set before them.
		 */
		public String repr() {

			StringBuilder output = new StringBuilder();

			output.append("<jobset>");

			if (jobSetName == null)
				output.append("<name/>");
			else {
				output.append("<name>");
				output.append(jobSetName);
				output.append("</name>");
			}

			if (jobSetFlushType == null)
				output.append("<flushtype/>");
			else {
				output.append("<flushtype>");
				output.append(JECJobGroup.toString(jobSetFlushType));
				output.append("</flushtype>");
			}

			if (jobSetModifiers != null) {
				for (Modifier mod : jobSetModifiers) {
					output.append(mod.repr());
				}
			}

			output.append("</jobset>");

			if (jobSetSJobs != null) {
				for (SJob sjob : jobSetSJobs) {
					output.append(sjob.repr());
				}
			}

			return output.toString();
		}

		// <jobset>
		// <name></name>
		// <flushtype></flushtype>
		// </jobset>
		public JobSet(XMLDoc xmlDoc) {
			jobSetModifiers = new LinkedList<Modifier>(); // JECJobGroup clause processing can add Modifiers
			jobSetSJobs = new LinkedList<SJob>();

			if (xmlDoc == null)
				return;

			String nextTag;

			// Modifier elements inside <jobset> are read here, where repr puts them. Member sjob
			// elements are not read here, because repr places them after </jobset>.
			while (xmlDoc.hasNext()) {
				nextTag = xmlDoc.nextTag();
				if (nextTag == null)
					return;

				if (nextTag.equals("name"))
					jobSetName = xmlDoc.nextString();

				else if (nextTag.equals("flushtype"))
					jobSetFlushType = flushType(xmlDoc.nextString());

				else if (nextTag.equals("after"))
					jobSetModifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.AFTER));

				else if (nextTag.equals("before"))
					jobSetModifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.BEFORE));

				else if (nextTag.equals("concurrent"))
					jobSetModifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.CONCURRENT));
			}
		}
	}

	public LinkedList<JobSet> JobSets() {
		return jobSets;
	}

	/**
	 * Registers the group under its current Name(). A second group with the same name replaces the
	 * first in the map.
	 */
	public static void addJECJobGroup(JECJobGroup jobGroup) {
		jobGroups.put(jobGroup.Name(), jobGroup);
	}

	public String jobName;
	public String jobAcctinfo;
	public String jobProgrammer;
	public Type jobType;
	public int jobID;
	private String jobUser;
	private String jobPassword;
	public String jobGroup;
	public String jobSecLabel;
	public OnError jobOnError;
	public Expression jobError;
	public String jobSysAff;
	public String jobSystem;
	public String jobScheduleEnvironment;
	private LinkedList<GJob> jobGJobs;
	private LinkedList<JobSet> jobSets;

	/**
	 * Cursors that route following calls or elements to the right owner. addGJob and addJobSet set
	 * them, the XMLDoc reader also sets them, and endJobSet clears the job set cursor.
	 */
	private JobSet currentJobSet;
	private GJob currentGJob;
	private Modifier currentModifier;

	/**
	 * Static, so shared by all instances. The int constructor overwrites the current group each
	 * time and creates the map on first use.
	 */
	private static JECJobGroup currentJECJobGroup;
	private static HashMap<String, JECJobGroup> jobGroups;

	/**
	 * Gives the upper-case names that flushType(String) parses back. Null maps to "", and
	 * flushType maps any unrecognized string, including "", to null.
	 */
	public static String toString(FlushType ft) {
		if (ft != null) {
			switch (ft) {
				case ALLFLUSH:
					return "ALLFLUSH";
				case ANYFLUSH:
					return "ANYFLUSH";
			}
		}
		return "";
	}

	public static FlushType flushType(String fts) {
		if ("ALLFLUSH".equals(fts)) return FlushType.ALLFLUSH;
		if ("ANYFLUSH".equals(fts)) return FlushType.ANYFLUSH;
		return null;
	}

	/**
	 * cardType(String) below accepts only the upper-case forms. The XML readers map these
	 * lower-case tags to card types directly instead.
	 */
	public static String toString(CardType ct) {
		if (ct != null) {
			switch (ct) {
				case AFTER:
					return "after";
				case BEFORE:
					return "before";
				case CONCURRENT:
					return "concurrent";
			}
		}
		return "";
	}

	public static CardType cardType(String cts) {
		if ("AFTER".equals(cts)) return CardType.AFTER;
		if ("BEFORE".equals(cts)) return CardType.BEFORE;
		if ("CONCURRENT".equals(cts)) return CardType.CONCURRENT;
		return null;
	}

	public static String toString(ModType mt) {
		if (mt != null) {
			switch (mt) {
				case FLUSH:
					return "FLUSH";
				case FAIL:
					return "FAIL";
				case SATISFY:
					return "SATISFY";
			}
		}
		return "";
	}

	/**
	 * Inverse of toString(ModType). Any other string gives null, which isSatisfied then replaces
	 * with SATISFY for an action or FAIL for otherwise.
	 */
	public static ModType modType(String cts) {
		if ("FLUSH".equals(cts)) return ModType.FLUSH;
		if ("FAIL".equals(cts)) return ModType.FAIL;
		if ("SATISFY".equals(cts)) return ModType.SATISFY;
		return null;
	}

	/**
	 * Starts as a RUN group with empty name, accounting and programmer and empty job lists. It
	 * makes itself the static current group, so currentJECJobGroup() returns the group being
	 * built.
	 */
	public JECJobGroup(int jobid) {
		jobID = jobid;
		jobType = Type.RUN;
		jobName = "";
		jobAcctinfo = "";
		jobProgrammer = "";
		jobUser = null;
		jobGroup = null;
		jobError = null;
		jobOnError = null;
		jobSecLabel = null;
		jobSysAff = null;
		jobSystem = null;
		jobScheduleEnvironment = null;
		jobGJobs = new LinkedList<GJob>();
		jobSets = new LinkedList<JobSet>();

		currentJECJobGroup = this;
		if (jobGroups == null) jobGroups = new HashMap<String, JECJobGroup>();

	}

	public String toString() {
		return "JOBGROUP Card: NAME=" + jobName + " ID=" + jobID;
	}

	/**
	 * A null name is ignored and the previous value (initially "") is kept.
	 */
	public void Name(String item) {
		if (item == null) return;
		jobName = item;
	}

	public String Name() {
		return jobName;
	}

	public Integer Id() {
		return jobID;
	}

	/**
	 * Strips the outer pair when the value starts with '(' and is longer than 2 characters:
	 * "(A1,B2)" becomes "A1,B2", while "()" is kept as given. The last character is dropped
	 * whatever it is.
	 */
	public void Acctinfo(String item) {
		if (item == null) return;
		if (item.length() > 2 && item.charAt(0) == '(') {
			jobAcctinfo = item.substring(1, item.length() - 1);
		} else jobAcctinfo = item;
	}

	public String Acctinfo() {
		return jobAcctinfo;
	}

	/**
	 * Same rule for a leading quote: "'OPS TEAM'" becomes "OPS TEAM", and a 2-character value such
	 * as "''" is kept.
	 */
	public void Programmer(String item) {
		if (item == null) return;
		if (item.length() > 2 && item.charAt(0) == '\'') {
			jobProgrammer = item.substring(1, item.length() - 1);
		} else jobProgrammer = item;
	}

	public String Programmer() {
		return jobProgrammer;
	}

	public void Error(Expression item) {
		jobError = item;
	}

	public Expression Error() {
		return jobError;
	}

	public void Group(String item) {
		jobGroup = item;
	}

	public String Group() {
		return jobGroup;
	}

	public void User(String item) {
		jobUser = item;
	}

	public String User() {
		return jobUser;
	}

	public void Password(String item) {
		jobPassword = item;
	}

	public String Password() {
		return jobPassword;
	}

	public void Type(Type item) {
		jobType = item;
	}

	public Type Type() {
		return jobType;
	}

	public void OnError(OnError item) {
		jobOnError = item;
	}

	public OnError OnError() {
		return jobOnError;
	}

	public void SecLabel(String item) {
		jobSecLabel = item;
	}

	public String SecLabel() {
		return jobSecLabel;
	}

	public void SysAff(String item) {
		jobSysAff = item;
	}

	public String SysAff() {
		return jobSysAff;
	}

	public void System(String item) {
		jobSystem = item;
	}

	public String System() {
		return jobSystem;
	}

	public void ScheduleEnvironment(String item) {
		jobScheduleEnvironment = item;
	}

	public String ScheduleEnvironment() {
		return jobScheduleEnvironment;
	}

	/**
	 * Gives gjob names in add order, then each job set's members in order; duplicates are kept.
	 */
	public LinkedList<String> allJobNames() {
		LinkedList<String> tmp = new LinkedList<String>();
		for (GJob gJob : jobGJobs) {
			tmp.add(gJob.Name());
		}
		for (JobSet jSet : jobSets) {
			for (SJob sJob : jSet.SJobs()) {
				tmp.add(sJob.Name());
			}
		}
		return tmp;
	}

	/**
	 * The new gjob becomes current, so currentGJob() returns it for the modifier calls that
	 * follow.
	 */
	public void addGJob(String name) {
		currentGJob = new GJob();
		currentGJob.Name(name);
		jobGJobs.add(currentGJob);
	}

	/**
	 * The new set stays current until endJobSet or the next addJobSet.
	 */
	public void addJobSet(String name) {
		currentJobSet = new JobSet();
		currentJobSet.Name(name);
		jobSets.add(currentJobSet);
	}

	/**
	 * Uses an exact, case-sensitive match, first against gjob names and then against job set
	 * members.
	 */
	public boolean isContained(String theJobName) {
		for (GJob gJob : jobGJobs) {
			if (gJob.Name().equals(theJobName)) return true;
		}
		for (JobSet aJobSet : jobSets) {
			for (SJob sJob : aJobSet.SJobs()) {
				if (sJob.Name().equals(theJobName)) return true;
			}
		}
		return false;
	}

	/**
	 * Reads only CONCURRENT cards on gjobs and works in both directions. With G CONCURRENT B,C,
	 * concurrentWith("G") gives [B, C] and concurrentWith("B") gives [G].
	 */
	private ArrayList<String> concurrentWith(String checkJobName) {

		ArrayList<String> dependencies = new ArrayList<String>();

		for (GJob gJob : jobGJobs) {
			for (Modifier mod : gJob.Modifiers()) {
				if (mod.CardType() == CardType.CONCURRENT) {
					for (String aName : mod.Names()) {
						if (checkJobName.equals(gJob.Name())) dependencies.add(aName);
						else if (checkJobName.equals(aName)) dependencies.add(gJob.Name());
					}
				}
			}
		}

		return dependencies;
	}

	// Return list of JOBNAMEs on which the job depends.
	public ArrayList<String> dependsUpon(String checkJobName) {
		ArrayList<String> dependencies = new ArrayList<String>();

		for (GJob gJob : jobGJobs) {
			for (Modifier mod : gJob.Modifiers()) {
				for (String aName : mod.Names()) {
					switch (mod.CardType()) {
						// A BEFORE card on G that lists X makes X depend on G and on each job
						// concurrent with G. E.g. with G BEFORE X and G CONCURRENT H,
						// dependsUpon("X") gives [G, H].
						case BEFORE:
							if (aName.equals(checkJobName)) {
								dependencies.add(gJob.Name());
								dependencies.addAll(concurrentWith(gJob.Name()));
							}
							break;
						// An AFTER card on G that lists X makes G depend on X and on each job
						// concurrent with X.
						case AFTER:
							if (gJob.Name().equals(checkJobName)) {
								dependencies.add(aName);
								dependencies.addAll(concurrentWith(aName));
							}
							break;
						// CONCURRENT cards add no dependency here; they only widen BEFORE and
						// AFTER results through concurrentWith.
						default:
							break;
					}
				}
			}
		}

		// Job set cards are not widened with concurrent jobs. AFTER makes each member depend on
		// the listed names, and BEFORE makes a listed job depend on every member. Several cards
		// naming the same job produce duplicates.
		for (JobSet jSet : jobSets) {
			for (Modifier mod : jSet.Modifiers()) {
				for (String aName : mod.Names()) {
					for (SJob sJob : jSet.SJobs()) {
						if (sJob.Name().equals(checkJobName) && mod.CardType() == CardType.AFTER)
							dependencies.add(aName);
					}
					if (aName.equals(checkJobName) && mod.CardType() == CardType.BEFORE) {
						for (SJob sJob : jSet.SJobs()) {
							dependencies.add(sJob.Name());
						}
					}
				}
			}
		}

		return dependencies;
	}

	public ModType isSatisfied(String checkJobName, String dependentJobName, HashMap<String, JobInput> jobStates) {

		// The first card linking the two jobs decides the result. That is a BEFORE card on
		// dependentJobName's gjob that lists checkJobName, or an AFTER card on checkJobName's gjob
		// that lists dependentJobName. Later matching cards are never reached.
		for (GJob gJob : jobGJobs) {
			for (Modifier mod : gJob.Modifiers()) {
				for (String aName : mod.Names()) {
					if (mod.CardType() == CardType.BEFORE && gJob.Name().equals(dependentJobName)
							&& aName.equals(checkJobName)) {
						// With no when clause, the result is the card's action, or SATISFY if none
						// is set.
						if (mod.modWhen == null) {
							if (mod.modAction == null) return ModType.SATISFY;
							return mod.modAction;
						}
						// Set up names: RUN and the job's RC or ABENDCC.
						NameValue vars = null;
						// jobStates is read only when a linking card has a when clause.
						JobInput ji = jobStates.get(dependentJobName);

						// Variables come from dependentJobName's state. A recorded CC of 8 gives
						// RUN true and RC 8; a CC of -4 gives RUN true and ABENDCC -4; no entry or
						// a null CC gives only RUN false.
						if (ji != null && ji.getCC() != null) {
							if (ji != null && ji.getCC() < 0) {
								vars = new NameValue("RUN").set(true).add(new NameValue("ABENDCC").set(ji.getCC()));
							} else if (ji != null) {
								vars = new NameValue("RUN").set(true).add(new NameValue("RC").set(ji.getCC()));
							}
						} else {
							vars = new NameValue("RUN").set(false);
						}

						// A true result yields the action (default SATISFY), and a false one the
						// otherwise outcome (default FAIL).
						if (mod.modWhen.evaluate(vars)) {
							if (mod.modAction == null) return ModType.SATISFY;
							return mod.modAction;
						}
						if (mod.modOtherwise == null) return ModType.FAIL;
						return mod.modOtherwise;
					} else if (mod.CardType() == CardType.AFTER && gJob.Name().equals(checkJobName)
							&& aName.equals(dependentJobName)) {
						// Same evaluation with the roles reversed: here the card sits on
						// checkJobName and lists dependentJobName.
						if (mod.modWhen == null) {
							if (mod.modAction == null) return ModType.SATISFY;
							return mod.modAction;
						}
						// Set up names: RUN and the job's RC or ABENDCC.
						NameValue vars = null;
						JobInput ji = jobStates.get(dependentJobName);

						if (ji != null && ji.getCC() != null) {
							if (ji != null && ji.getCC() < 0) {
								vars = new NameValue("RUN").set(true).add(new NameValue("ABENDCC").set(ji.getCC()));
							} else if (ji != null) {
								vars = new NameValue("RUN").set(true).add(new NameValue("RC").set(ji.getCC()));
							}
						} else {
							vars = new NameValue("RUN").set(false);
						}

						if (mod.modWhen.evaluate(vars)) {
							if (mod.modAction == null) return ModType.SATISFY;
							return mod.modAction;
						}
						if (mod.modOtherwise == null) return ModType.FAIL;
						return mod.modOtherwise;
					}
				}
			}
		}

		// Job sets are checked only after all gjobs. A set card matches through any member: on
		// dependentJobName for BEFORE and on checkJobName for AFTER. It is evaluated the same way.
		for (JobSet jSet : jobSets) {
			for (Modifier mod : jSet.Modifiers()) {
				for (String aName : mod.Names()) {
					for (SJob sJob : jSet.SJobs()) {
						if (mod.CardType() == CardType.BEFORE && sJob.Name().equals(dependentJobName)
								&& aName.equals(checkJobName)) {
							if (mod.modWhen == null) {
								if (mod.modAction == null) return ModType.SATISFY;
								return mod.modAction;
							}
							// Set up names: RUN and the job's RC or ABENDCC.
							NameValue vars = null;
							JobInput ji = jobStates.get(dependentJobName);

							if (ji != null && ji.getCC() != null) {
								if (ji != null && ji.getCC() < 0) {
									vars = new NameValue("RUN").set(true).add(new NameValue("ABENDCC").set(ji.getCC()));
								} else if (ji != null) {
									vars = new NameValue("RUN").set(true).add(new NameValue("RC").set(ji.getCC()));
								}
							} else {
								vars = new NameValue("RUN").set(false);
							}

							if (mod.modWhen.evaluate(vars)) {
								if (mod.modAction == null) return ModType.SATISFY;
								return mod.modAction;
							}
							if (mod.modOtherwise == null) return ModType.FAIL;
							return mod.modOtherwise;
						} else if (mod.CardType() == CardType.AFTER && sJob.Name().equals(checkJobName)
								&& aName.equals(dependentJobName)) {
							if (mod.modWhen == null) {
								if (mod.modAction == null) return ModType.SATISFY;
								return mod.modAction;
							}
							// Set up names: RUN and the job's RC or ABENDCC.
							NameValue vars = null;
							JobInput ji = jobStates.get(dependentJobName);

							if (ji != null && ji.getCC() != null) {
								if (ji != null && ji.getCC() < 0) {
									vars = new NameValue("RUN").set(true).add(new NameValue("ABENDCC").set(ji.getCC()));
								} else if (ji != null) {
									vars = new NameValue("RUN").set(true).add(new NameValue("RC").set(ji.getCC()));
								}
							} else {
								vars = new NameValue("RUN").set(false);
							}

							if (mod.modWhen.evaluate(vars)) {
								if (mod.modAction == null) return ModType.SATISFY;
								return mod.modAction;
							}
							if (mod.modOtherwise == null) return ModType.FAIL;
							return mod.modOtherwise;
						}
					}
				}
			}
		}

		// No card links the two jobs, so nothing holds checkJobName back.
		return ModType.SATISFY;
	}

	public static JECJobGroup currentJECJobGroup() {
		return currentJECJobGroup;
	}

	public JobSet currentJobSet() {
		return currentJobSet;
	}

	/**
	 * Clears only the job set cursor; currentGJob and currentModifier keep their values.
	 */
	public void endJobSet() {
		currentJobSet = null;
	}

	public GJob currentGJob() {
		return currentGJob;
	}

	public Modifier currentModifier() {
		return currentModifier;
	}

	public void generate(PrintStream ps, boolean asJCL) {
		// generate extended JECL statement
		ps.println("//" + jobName + " JOBGROUP");
		ps.println("//* ... ");
		ps.println("//" + jobName + " ENDGROUP");
	}

	/**
	 * Builds a flat sequence. First come the <jobgroup> settings, with an empty element for each
	 * unset one; then every job set, with its modifiers inside and members after it; then every
	 * gjob followed by its modifiers. Empty lists give <jobsets/> or <gjobs/>, which the reader
	 * matches to no branch.
	 */
	public String repr() {

		StringBuilder output = new StringBuilder();

		output.append("<jobgroup>");

		output.append("<name>");
		output.append(jobName);
		output.append("</name>");

		if (jobType == null)
			output.append("<type/>");
		else {
			output.append("<type>");
			// Each constant is written under its own name, the spelling the XMLDoc constructor
			// matches when reading <type>.
			switch (jobType) {
				case RUN:
					output.append("RUN");
					break;
				case COPY:
					output.append("COPY");
					break;
				case HOLD:
					output.append("HOLD");
					break;
				case JCLHOLD:
					output.append("JCLHOLD");
					break;
				case SCAN:
					output.append("SCAN");
					break;
				case GENJCL:
					output.append("GENJCL");
					break;
				case GENXML:
					output.append("GENXML");
					break;
			}
			;
			output.append("</type>");
		}

		if (jobUser == null)
			output.append("<user/>");
		else {
			output.append("<user>");
			output.append(jobUser);
			output.append("</user>");
		}

		if (jobPassword == null)
			output.append("<password/>");
		else {
			output.append("<password>");
			output.append(jobPassword);
			output.append("</password>");
		}

		if (jobGroup == null)
			output.append("<group/>");
		else {
			output.append("<group>");
			output.append(jobGroup);
			output.append("</group>");
		}

		if (jobSecLabel == null)
			output.append("<seclabel/>");
		else {
			output.append("<seclabel>");
			output.append(jobSecLabel);
			output.append("</seclabel>");
		}

		if (jobOnError == null)
			output.append("<onerror/>");
		else {
			output.append("<onerror>");
			switch (jobOnError) {
				case SUSPEND:
					output.append("SUSPEND");
					break;
				case STOP:
					output.append("STOP");
					break;
				case FLUSH:
					output.append("FLUSH");
					break;
			}
			;
			output.append("</onerror>");
		}

		if (jobError == null)
			output.append("<error/>");
		else {
			output.append("<error>");
			output.append(jobError.repr());
			output.append("</error>");
		}

		if (jobSysAff == null)
			output.append("<sysaff/>");
		else {
			output.append("<sysaff>");
			output.append(jobSysAff);
			output.append("</sysaff>");
		}

		if (jobSystem == null)
			output.append("<system/>");
		else {
			output.append("<system>");
			output.append(jobSystem);
			output.append("</system>");
		}

		if (jobScheduleEnvironment == null)
			output.append("<schenv/>");
		else {
			output.append("<schenv>");
			output.append(jobScheduleEnvironment);
			output.append("</schenv>");
		}

		output.append("</jobgroup>");

		if (jobSets == null || jobSets.isEmpty())
			output.append("<jobsets/>");
		else {
			for (JobSet js : jobSets) {
				output.append(js.repr());
			}
		}

		if (jobGJobs == null || jobGJobs.isEmpty())
			output.append("<gjobs/>");
		else {
			for (GJob gjob : jobGJobs) {
				output.append(gjob.repr());
			}
		}

		return output.toString();
	}

	// Reads the output of repr(): a <jobgroup> element followed by <gjob> and <jobset>
	// elements, each optionally followed by <after>, <before> or <concurrent> modifiers.
	public JECJobGroup(XMLDoc xmlDoc) {

		// Unlike the int constructor, this one sets no defaults and does not become the static
		// current group. Settings missing from the XML stay null, and jobID stays 0.
		jobSets = new LinkedList<JobSet>();
		jobGJobs = new LinkedList<GJob>();

		if (xmlDoc == null)
			return;

		String nextTag;

		while (xmlDoc.hasNext()) {
			nextTag = xmlDoc.nextTag();
			if (nextTag == null)
				return;

			// Settings are read from a nested document, and unknown tags inside it are skipped. An
			// unrecognized type or onerror string leaves that field null.
			if (nextTag.equals("jobgroup")) {
				XMLDoc innerXmlDoc = xmlDoc.nextXMLDoc();
				if (innerXmlDoc != null) {
					while (innerXmlDoc.hasNext()) {
						String innerTag = innerXmlDoc.nextTag();
						if (innerTag == null)
							break;

						if (innerTag.equals("name"))
							jobName = innerXmlDoc.nextString();
						else if (innerTag.equals("type")) {
							String jts = innerXmlDoc.nextString();

							if ("RUN".equals(jts)) jobType = Type.RUN;
							else if ("COPY".equals(jts)) jobType = Type.COPY;
							else if ("HOLD".equals(jts)) jobType = Type.HOLD;
							else if ("JCLHOLD".equals(jts)) jobType = Type.JCLHOLD;
							else if ("SCAN".equals(jts)) jobType = Type.SCAN;
							else if ("GENJCL".equals(jts)) jobType = Type.GENJCL;
							else if ("GENXML".equals(jts)) jobType = Type.GENXML;
						} else if (innerTag.equals("user"))
							jobUser = innerXmlDoc.nextString();
						else if (innerTag.equals("password"))
							jobPassword = innerXmlDoc.nextString();
						else if (innerTag.equals("group"))
							jobGroup = innerXmlDoc.nextString();
						else if (innerTag.equals("seclabel"))
							jobSecLabel = innerXmlDoc.nextString();
						else if (innerTag.equals("onerror")) {
							String oe = innerXmlDoc.nextString();

							if ("FLUSH".equals(oe)) jobOnError = OnError.FLUSH;
							else if ("STOP".equals(oe)) jobOnError = OnError.STOP;
							else if ("SUSPEND".equals(oe)) jobOnError = OnError.SUSPEND;
						} else if (innerTag.equals("error"))
							jobError = new Expression(innerXmlDoc.nextXMLDoc());
						else if (innerTag.equals("system"))
							jobSystem = innerXmlDoc.nextString();
						else if (innerTag.equals("sysaff"))
							jobSysAff = innerXmlDoc.nextString();
						else if (innerTag.equals("schenv"))
							jobScheduleEnvironment = innerXmlDoc.nextString();
					}
				}
			} else if (nextTag.equals("gjob")) {
				// Making a gjob current clears the job set cursor, and the jobset branch does the
				// reverse. Each following modifier element therefore attaches to whichever of the
				// two was read last.
				jobGJobs.add(currentGJob = new GJob(xmlDoc.nextXMLDoc()));
				currentJobSet = null;
			} else if (nextTag.equals("jobset")) {
				jobSets.add(currentJobSet = new JobSet(xmlDoc.nextXMLDoc()));
				currentGJob = null;

			} else if (nextTag.equals("sjob")) {
				// An sjob is kept only when a job set was read before it; otherwise it is dropped.
				SJob sjob = new SJob(xmlDoc.nextXMLDoc());
				if (currentJobSet != null) currentJobSet.jobSetSJobs.add(sjob);
			} else if (nextTag.equals("after")) {
				// Modifiers after a jobset go to that set, and modifiers after a gjob go to that
				// gjob. Since the cursors clear each other, at most one owner is set.
				if (currentJobSet != null) currentJobSet.jobSetModifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.AFTER));
				else if (currentGJob != null) currentGJob.Gmodifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.AFTER));
			} else if (nextTag.equals("before")) {
				if (currentJobSet != null) currentJobSet.jobSetModifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.BEFORE));
				else if (currentGJob != null) currentGJob.Gmodifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.BEFORE));
			} else if (nextTag.equals("concurrent")) {
				if (currentJobSet != null) currentJobSet.jobSetModifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.CONCURRENT));
				else if (currentGJob != null) currentGJob.Gmodifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.CONCURRENT));
			}
		}
	}

}
