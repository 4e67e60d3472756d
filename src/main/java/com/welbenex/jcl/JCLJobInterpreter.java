/*
 * Turns a JCL job dataset into a JobCard and runs its steps. scan works once: read splits the
 * lines into Stmt records, build turns those into cards and expands each PROC call into copies of
 * the PROC's steps, and the consistency check runs before runSteps is flattened. execute walks
 * runSteps in order and asks bypass whether each step runs. It then resolves refer-backs, takes
 * dataset locks and starts the program as a child JVM. Each return code goes into stepResults,
 * where later COND and IF tests read it. The first JCL error, kept in jclError, stops both phases.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.ebp.Resource;
import com.welbenex.pgm.DTRSETP;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Runs a JCL job: reads the JOB, EXEC, DD, PROC/PEND, SET, INCLUDE, JCLLIB, IF/THEN/ELSE/ENDIF,
 * OUTPUT and CNTL statements of the job dataset (expanding the PROCs with their symbolic
 * parameters), checks them with JCLConsistencyChecker, and runs each step that its COND= and IF
 * let run as a java child process: the DDs become -D properties (DDCardHandler), the command is
 * built by ProcessArgumentHandler, SYSIN/SYSOUT/SYSERR go through the job's output, and the exit
 * code of the child is the step's return code. Datasets are allocated and disposed of by their
 * DISP; temporary datasets live in the job's directory under TempSpoolDir.
 *
 * A JCL error (an unknown statement, a bad parameter, a dataset a step needs that is missing)
 * ends the job before the step: its message is the job's last message and its return code the
 * job's (JCL_ERROR for statements, which scan() reports, the code of DDCardHandler.acquireLocks
 * for datasets).
 */
public class JCLJobInterpreter extends JobInterpreter {

	/** Return code of a job whose statements are in error (no step ran), as the initiator gives it. */
	public static final int JCL_ERROR = 16;
	/** Step return codes that are no exit code: not run, abended. */
	public static final int NOT_RUN = -1, ABENDED = -2;

	/**
	 * Replaced by reloadConfig. A relative path is resolved against the EBP home in workDir.
	 */
	public static String TempSpoolDir = "tempspool";
	/**
	 * Searched by member after the job's own JCLLIB order.
	 */
	public static String[] JCLLib = new String[0];
	public static String[] ClassLib = new String[0];
	public static String[] DataLib = new String[0];
	/** Steps whose SORTIN concatenation was renamed SORTIN01, SORTIN02 ... */
	public static List<String> sortinConcatDDList = new ArrayList<>();

	static {
		// Loads the configuration once, when the class is first used.
		reloadConfig();
	}

	/** Reads tempspool, jcllib.N, classlib.N and datalib.N again. */
	public static synchronized void reloadConfig() {
		String t = EBPConfig.getPropertyString("tempspool");
		TempSpoolDir = (t == null || t.isBlank()) ? "tempspool" : t.trim();
		List<String> libs = new ArrayList<>();
		// jcllib.0 may be missing and the search still goes on to jcllib.1. The first missing key
		// after that ends the search, and at most 100 keys are read. For example, with no
		// jcllib.0, jcllib.1=/a and no jcllib.2, the list is [/a]. Blank values are skipped but do
		// not end the search.
		for (int i = 0; i < 100; i++) {
			String v = EBPConfig.getPropertyString("jcllib." + i);
			if (v == null && i > 0)
				break;
			if (v != null && !v.isBlank())
				libs.add(v.trim());
		}
		JCLLib = libs.toArray(new String[0]);
		ClassLib = Utils.ClassLib(null);
		DataLib = Utils.DataLib(false);
	}

	public static List<String> getJCLLib() {
		return Arrays.asList(JCLLib);
	}

	public static boolean canThisRun(JobInput candidateJob) {
		String type = String.valueOf(candidateJob.getJobType());
		// String.valueOf turns a missing type into "null", so a job with no type runs here, as do
		// JCL and JCS in any case.
		return "null".equals(type) || "JCL".equalsIgnoreCase(type) || "JCS".equalsIgnoreCase(type);
	}

	/** One statement of the job: //name operation operands, with its in-stream data. */
	private static class Stmt {
		String name;
		String op;
		String operands;
		int line;
		/**
		 * Set only for DD * and DD DATA, for CNTL, and for the SYSIN that wraps data with no DD
		 * before it.
		 */
		LinkedList<String> data;
	}

	private JobCard theJob;
	/**
	 * Makes scan run once. scan renames PROC steps in place, so running it twice would prefix
	 * their names again.
	 */
	private boolean scanned = false;
	/**
	 * Holds only the first error; error ignores any later one.
	 */
	private String jclError = null;
	private int jclErrorRC = 0;
	private PrintStream msg;
	private String jobDir;
	/**
	 * Keyed by the upper-case run name (caller.procstep for PROC steps) in the order the steps
	 * finished. A value is an exit code, NOT_RUN or ABENDED.
	 */
	private final Map<String, Integer> stepResults = new LinkedHashMap<>();
	/**
	 * Abend codes such as S806 or a code read from the abend file, keyed like stepResults.
	 */
	private final Map<String, String> abendCodes = new HashMap<>();
	/**
	 * Catalogued PROCs already read, by upper-case name, so a second EXEC of the same PROC does
	 * not read its member again.
	 */
	private final Map<String, ProcCard> procCache = new HashMap<>();
	/**
	 * Filled by read as each JCLLIB is met, so INCLUDEs and PROCs read later search these
	 * libraries first.
	 */
	private final List<String> jcllibOrder = new ArrayList<>();
	/** The steps as they run: the PGM steps, and for an EXEC of a PROC its steps named caller.procstep. */
	private final List<StepCard> runSteps = new ArrayList<>();
	/**
	 * Set once any step abends; abended steps do not count toward maxRC.
	 */
	private boolean abended = false;
	private int maxRC = 0;
	/**
	 * Volatile, so a stop set from another thread is seen by the step loop and by the lock wait.
	 */
	private volatile boolean stopRequested = false;

	public JCLJobInterpreter(String workingdirectory, JobInput jobinput, JobOutput joboutput) {
		super(workingdirectory, jobinput, joboutput);
	}

	public JobCard getJobCard() {
		return theJob;
	}

	public String getJCLError() {
		return jclError;
	}

	private int jobId() {
		Object id = jobInput.getJobId();
		// An id whose text is not a decimal int throws NumberFormatException.
		return id == null ? 0 : Integer.parseInt(id.toString());
	}

	private PrintStream messages() {
		// The JOB MSG stream is opened once and kept. System.out is used when jobOutput gives no
		// stream.
		if (msg == null) {
			if (!jobOutput.allocateDataset("JOB", "MSG", jobInput.getJobMsgClass(), true))
				msg = jobOutput.getPrintStream("JOB", "MSG");
			if (msg == null)
				msg = System.out;
		}
		return msg;
	}

	private boolean error(int line, String text) {
		// Only the first error is logged, printed and stored. The return value is always false, so
		// boolean methods can end with return error(...).
		if (jclError == null) {
			jclError = EBP.log(false, "HCI001E", new Object[] { "JCL ERROR" + (line > 0 ? " LINE " + line : "") + ": " + text });
			jclErrorRC = JCL_ERROR;
			messages().println(jclError);
			jobOutput.setLastMessage(jclError);
		}
		return false;
	}

	// ================================================================ reading the job

	/** Reads and checks the job. Returns true when it holds a JCL error. */
	@Override
	public boolean scan() {
		if (scanned)
			return jclError != null;
		scanned = true;
		// Opens the message stream before anything can fail, so that the first error can be
		// printed.
		messages();
		jobDir = new File(workingDirectory != null ? workingDirectory : workDir()).getAbsolutePath();
		new File(jobDir).mkdirs();
		List<String> lines;
		try {
			Charset cs = EBPConfig.getDefaultJobCharset();
			lines = new ArrayList<>(Files.readAllLines(new File(jobInput.getJobDatasetPath()).toPath(), cs));
		} catch (IOException e) {
			error(0, "cannot read the job " + jobInput.getJobDatasetPath() + ": " + e.getMessage());
			return true;
		}
		try {
			// Called before any card of this job is built.
			Statement.resetCardOrder();
			List<Stmt> stmts = new ArrayList<>();
			if (read(lines, stmts))
				build(stmts);
		} catch (RuntimeException e) {
			error(0, e.getMessage() == null ? e.toString() : e.getMessage());
		}
		if (jclError == null && theJob != null) {
			List<String> problems = new JCLConsistencyChecker(theJob, 0, null).check();
			String warning = EBP.getMessage("HCI158W");
			// The message template is matched literally inside \Q...\E, and each %s or %n$s
			// placeholder becomes .* between literal parts. A problem built from that template is
			// therefore recognised whatever was filled in.
			String warningPattern = warning == null ? null
					: ("\\Q" + warning + "\\E").replaceAll("%([0-9]+\\$)?s", "\\\\E.*\\\\Q");
			for (String p : problems) {
				// "size:order:message"; a dangling OUTPUT reference (HCI158W) is only a warning
				String text = p.substring(p.indexOf(':', p.indexOf(':') + 1) + 1);
				messages().println(text);
				if (warningPattern == null || !text.matches(warningPattern))
					error(0, text);
			}
			// runSteps is built only when the job holds no error. A PROC call is replaced by its
			// expanded steps renamed caller.procstep, so STEP1 calling a PROC with step PS1 runs
			// PS1 as STEP1.PS1.
			for (StepCard step : theJob.jobSteps) {
				if (step.expandedProc == null) {
					runSteps.add(step);
					continue;
				}
				for (StepCard ps : step.expandedProc.procSteps) {
					ps.stepName = step.stepName + "." + ps.stepName;
					runSteps.add(ps);
				}
			}
		}
		return jclError != null;
	}

	/** The job's directory for temporary and in-stream datasets: TempSpoolDir/JOBnn. */
	private String workDir() {
		String base = TempSpoolDir;
		// A path that starts with / or has a drive letter such as C: is used as given. Otherwise
		// it is placed under the EBP home, so tempspool for job 42 becomes <home>/tempspool/JOB42.
		if (!(base.charAt(0) == '/' || (base.length() > 1 && base.charAt(1) == ':')))
			base = EBP.getHome() + File.separator + base;
		return base + File.separator + "JOB" + jobId();
	}

	private static String cut72(String line) {
		// Columns 73 onward hold sequence numbers, so they are dropped before parsing.
		return line.length() > 72 ? line.substring(0, 72) : line;
	}

	/**
	 * Splits the lines into statements (joining continuations, gathering in-stream data and
	 * expanding INCLUDE members). Returns false on a JCL error.
	 */
	private boolean read(List<String> lines, List<Stmt> out) {
		// i is the next line to read. INCLUDE inserts its member at i, so the member's lines are
		// read next, in place of the INCLUDE.
		int i = 0;
		while (i < lines.size()) {
			String raw = lines.get(i);
			int lineNo = i + 1;
			i++;
			if (raw.startsWith("//*"))
				continue;
			if (raw.startsWith("/*")) {
				String text = cut72(raw).substring(2).trim();
				if (!text.isEmpty()) {
					Stmt s = new Stmt();
					s.op = "/*";
					int sp = text.indexOf(' ');
					s.name = sp < 0 ? text : text.substring(0, sp);
					s.operands = sp < 0 ? "" : text.substring(sp + 1).trim();
					s.line = lineNo;
					out.add(s);
				}
				continue;
			}
			if (raw.startsWith("* $$ LST") || raw.startsWith("* $$ PUN")) {
				// a POWER queue card: where the list or punch output of the next step goes
				Stmt s = new Stmt();
				s.op = "$$";
				// Characters 6 to 8 of the card give LST or PUN.
				s.name = raw.substring(5, 8);
				s.operands = cut72(raw).substring(8).trim();
				s.line = lineNo;
				out.add(s);
				continue;
			}
			if (!raw.startsWith("//")) {
				if (raw.isBlank())
					continue;
				// data with no DD * before it: JES gives it a SYSIN DD *
				Stmt s = new Stmt();
				s.name = "SYSIN";
				s.op = "DD";
				s.operands = "*";
				s.line = lineNo;
				s.data = new LinkedList<>();
				i--;
				while (i < lines.size() && !lines.get(i).startsWith("//") && !lines.get(i).startsWith("/*"))
					s.data.add(lines.get(i++));
				out.add(s);
				continue;
			}
			String text = cut72(raw);
			if (text.substring(2).isBlank())
				break; // null statement: end of job
			Stmt s = new Stmt();
			s.line = lineNo;
			int sp = text.indexOf(' ', 2);
			// The name runs from column 3 to the first blank, so //STEP1 EXEC PGM=X gives name
			// STEP1, op EXEC and operands PGM=X. // EXEC gives an empty name.
			s.name = text.substring(2, sp < 0 ? text.length() : sp).trim();
			String rest = sp < 0 ? "" : text.substring(sp).trim();
			int sp2 = rest.indexOf(' ');
			s.op = (sp2 < 0 ? rest : rest.substring(0, sp2)).toUpperCase();
			String operands = sp2 < 0 ? "" : rest.substring(sp2).trim();
			if (s.op.equals("IF")) {
				// the condition runs to THEN, over as many lines as it needs
				StringBuilder cond = new StringBuilder(operands);
				// The condition takes continuation lines starting with "// " until THEN appears as
				// a word at the end or before a blank. The last THEN found ends it, so //C1 IF (RC
				// > 4) THEN gives (RC > 4).
				while (!cond.toString().toUpperCase().matches(".*(^|[\\s)])THEN(\\s.*)?$") && i < lines.size()
						&& lines.get(i).startsWith("// "))
					cond.append(' ').append(cut72(lines.get(i++)).substring(2).trim());
				String c = cond.toString();
				int then = c.toUpperCase().lastIndexOf("THEN");
				if (then < 0)
					return error(lineNo, "IF without THEN");
				s.operands = c.substring(0, then).trim();
				out.add(s);
				continue;
			}
			// Keeps only the operand field; comments after the first blank outside quotes are
			// dropped.
			operands = fieldOf(operands);
			while (continues(operands) && i < lines.size() && lines.get(i).startsWith("//")
					&& !lines.get(i).startsWith("//*")) {
				String next = cut72(lines.get(i++)).substring(2);
				if (openQuote(operands))
					operands += next.length() > 13 ? next.substring(13) : next.trim();
				else
					operands += fieldOf(next.trim());
			}
			s.operands = operands;
			out.add(s);
			if (s.op.equals("DD")) {
				List<String> pos = positional(operands);
				boolean star = !pos.isEmpty() && pos.get(0).equals("*");
				boolean data = !pos.isEmpty() && pos.get(0).equalsIgnoreCase("DATA");
				if (star || data) {
					String dlm = keyword(operands, "DLM");
					if (dlm != null)
						dlm = unquote(dlm);
					s.data = new LinkedList<>();
					while (i < lines.size()) {
						String d = lines.get(i);
						if (dlm != null ? d.startsWith(dlm) : (d.startsWith("/*") || (star && d.startsWith("//"))))
							break;
						s.data.add(d);
						i++;
					}
					// The delimiter line is used up, but a // line that ended DD * is not, so it
					// is read as the next statement.
					if (i < lines.size() && (dlm != null ? lines.get(i).startsWith(dlm) : lines.get(i).startsWith("/*")))
						i++;
				}
			} else if (s.op.equals("JCLLIB")) {
				// the libraries count for the INCLUDEs and PROCs that follow
				String order = keyword(operands, "ORDER");
				if (order == null)
					return error(lineNo, "JCLLIB without ORDER");
				for (String lib : split(unparen(order)))
					jcllibOrder.add(libraryPath(unquote(lib.trim())));
			} else if (s.op.equals("INCLUDE")) {
				// The INCLUDE itself is not kept as a statement; a missing member is a JCL error.
				out.remove(out.size() - 1);
				String member = keyword(operands, "MEMBER");
				List<String> inc = member == null ? null : member(member);
				if (inc == null)
					return error(lineNo, "INCLUDE member " + member + " not found");
				lines.addAll(i, inc);
			} else if (s.op.equals("CNTL")) {
				s.data = new LinkedList<>();
				// Gathers lines up to the ENDCNTL statement and then skips that statement.
				while (i < lines.size() && !cut72(lines.get(i)).matches("//\\S*\\s+ENDCNTL.*"))
					s.data.add(lines.get(i++));
				i++;
			}
		}
		return jclError == null;
	}

	/** The operand field: up to the first blank outside quotes. */
	private static String fieldOf(String text) {
		// A doubled quote toggles q twice, so it stays inside the string. For A='X Y' NOTE the
		// result is A='X Y'.
		boolean q = false;
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			if (c == '\'')
				q = !q;
			else if (c == ' ' && !q)
				return text.substring(0, k);
		}
		return text;
	}

	private static boolean openQuote(String text) {
		return text.chars().filter(c -> c == '\'').count() % 2 == 1;
	}

	private static boolean continues(String operands) {
		return operands.endsWith(",") || openQuote(operands);
	}

	/** Splits at the commas outside parentheses and quotes. */
	static List<String> split(String text) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		boolean q = false;
		int from = 0;
		// Commas inside parentheses or quotes do not split. DSN=A,DISP=(NEW,CATLG),VOL=SER='A,B'
		// gives three parts.
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			if (c == '\'')
				q = !q;
			else if (!q && c == '(')
				depth++;
			else if (!q && c == ')')
				depth--;
			else if (!q && depth == 0 && c == ',') {
				parts.add(text.substring(from, k));
				from = k + 1;
			}
		}
		parts.add(text.substring(from));
		return parts;
	}

	private static int eqAt(String part) {
		for (int k = 0; k < part.length(); k++) {
			char c = part.charAt(k);
			// An = counts only if it comes before any ( or quote. DISP=(..) gives 4, while (A=B)
			// and 'X=Y' give -1 and are positional.
			if (c == '(' || c == '\'')
				return -1;
			if (c == '=')
				return k;
		}
		return -1;
	}

	private static List<String> positional(String operands) {
		List<String> pos = new ArrayList<>();
		for (String p : split(operands))
			if (eqAt(p) < 0 && !p.isEmpty())
				pos.add(p);
		return pos;
	}

	/** The keyword parameters in their order (names upper case). */
	private static LinkedHashMap<String, String> keywords(String operands) {
		LinkedHashMap<String, String> kw = new LinkedHashMap<>();
		for (String p : split(operands)) {
			int eq = eqAt(p);
			// eq > 0 skips a part that begins with =. If a keyword is repeated, the later value
			// wins.
			if (eq > 0)
				kw.put(p.substring(0, eq).trim().toUpperCase(), p.substring(eq + 1).trim());
		}
		return kw;
	}

	private static String keyword(String operands, String name) {
		return keywords(operands).get(name);
	}

	private static String unquote(String v) {
		if (v != null && v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
			return v.substring(1, v.length() - 1).replace("''", "'");
		return v;
	}

	private static String unparen(String v) {
		if (v != null && v.startsWith("(") && v.endsWith(")"))
			return v.substring(1, v.length() - 1);
		return v;
	}

	/** A member of the JCLLIB order or of the JCL libraries (name, name.jcl, name.proc ...). */
	private List<String> member(String name) {
		// The JCLLIB order comes before the configured libraries. Within a directory, the first
		// matching file that listFiles returns is read. An unreadable file ends the search with
		// null, the same result as not found.
		List<String> dirs = new ArrayList<>(jcllibOrder);
		dirs.addAll(Arrays.asList(JCLLib));
		for (String d : dirs) {
			File[] found = new File(d).listFiles((dir, n) -> n.equalsIgnoreCase(name) || n.equalsIgnoreCase(name + ".jcl")
					|| n.equalsIgnoreCase(name + ".proc") || n.equalsIgnoreCase(name + ".prc") || n.equalsIgnoreCase(name + ".inc"));
			if (found != null && found.length > 0) {
				try {
					return new ArrayList<>(Files.readAllLines(found[0].toPath(), EBPConfig.getDefaultJobCharset()));
				} catch (IOException e) {
					return null;
				}
			}
		}
		return null;
	}

	// ================================================================ building the job

	private Deque<IfThenElseCard> ifStack;
	/**
	 * The step that new DDs, OUTPUTs and CNTLs attach to; inside a PROC definition it is a step of
	 * that PROC.
	 */
	private StepCard current;
	/**
	 * The EXEC whose PROC was expanded last. DDs that follow it are overrides of, or additions to,
	 * that PROC's steps.
	 */
	private StepCard procCaller;

	private IfThenElseCard in() {
		// The innermost open IF or ELSE, whose card becomes the enclosing card of new cards; null
		// at the top level.
		return ifStack.isEmpty() ? null : ifStack.peek();
	}

	private void build(List<Stmt> stmts) {
		ifStack = new ArrayDeque<>();
		// Control statements and queue cards are held until the next EXEC and then attached to its
		// step.
		List<JES2Command> pendingJes2 = new ArrayList<>();
		List<QueueCard> pendingQueueCards = new ArrayList<>();
		// The loop stops at the first JCL error.
		for (int k = 0; k < stmts.size() && jclError == null; k++) {
			Stmt s = stmts.get(k);
			// Queue cards are taken before the JOB check, so they may come before the JOB
			// statement.
			if ("$$".equals(s.op)) {
				pendingQueueCards.add(queueCard(s));
				continue;
			}
			if (theJob == null) {
				if (!"JOB".equals(s.op)) {
					error(s.line, "the job begins with " + s.op + ", not with a JOB statement");
					return;
				}
				job(s);
				continue;
			}
			String ops = "PROC".equals(s.op) || "/*".equals(s.op) ? s.operands : theJob.jobJCLSymbols.replace(s.operands);
			switch (s.op) {
				case "EXEC":
					exec(s, ops);
					for (JES2Command c : pendingJes2)
						current.add(c);
					pendingJes2.clear();
					if (current != null)
						current.addQueueCards(pendingQueueCards);
					pendingQueueCards.clear();
					break;
				case "DD":
					dd(s, ops);
					break;
				case "SET":
					for (Map.Entry<String, String> e : keywords(ops).entrySet())
						theJob.jobJCLSymbols = new NameValue(e.getKey()).set(unquote(e.getValue())).add(theJob.jobJCLSymbols);
					break;
				case "JCLLIB":
					// read has finished before build starts, so jcllibOrder already holds the
					// libraries of every JCLLIB in the job.
					theJob.jobJCLLib.clear();
					theJob.jobJCLLib.addAll(jcllibOrder);
					break;
				case "PROC": {
					int end = k + 1;
					// The body runs to the first PEND. k jumps to that PEND, so the body is not
					// built again as job statements.
					while (end < stmts.size() && !"PEND".equals(stmts.get(end).op))
						end++;
					if (end >= stmts.size()) {
						error(s.line, "PROC " + s.name + " without PEND");
						return;
					}
					ProcCard pc = proc(s, stmts.subList(k + 1, end));
					if (pc != null)
						theJob.add(pc);
					k = end;
					break;
				}
				case "IF": {
					Expression e;
					try {
						e = new Expression(ops);
					} catch (IllegalArgumentException ex) {
						error(s.line, ex.getMessage());
						return;
					}
					// An IF without a label gets a null name; the card nests in the current IF or
					// ELSE.
					IfThenElseCard card = new IfThenElseCard(in(), s.name.isEmpty() ? null : s.name, e);
					theJob.add(card);
					ifStack.push(card);
					break;
				}
				case "ELSE": {
					IfThenElseCard top = ifStack.isEmpty() ? null : ifStack.pop();
					// The ELSE replaces its IF on the stack and nests where that IF did. A second
					// ELSE finds an ELSE on top and is rejected.
					if (top == null || !top.isIfThen()) {
						error(s.line, "ELSE without IF");
						return;
					}
					IfThenElseCard card = new IfThenElseCard(top, s.name.isEmpty() ? null : s.name);
					card.setEmbeddedIn(top.getEmbeddedIn());
					theJob.add(card);
					ifStack.push(card);
					break;
				}
				case "ENDIF":
					if (ifStack.isEmpty()) {
						error(s.line, "ENDIF without IF");
						return;
					}
					// Closes whichever IF or ELSE is on top of the stack.
					ifStack.pop();
					break;
				case "OUTPUT": {
					OutputCard oc = new OutputCard(in(), s.name);
					for (Map.Entry<String, String> e : keywords(ops).entrySet())
						oc.outputParameters.put(e.getKey(), unquote(e.getValue()));
					// An OUTPUT before the first EXEC belongs to the job; later ones belong to the
					// current step.
					if (current == null)
						theJob.add(oc);
					else
						current.add(oc);
					break;
				}
				case "CNTL": {
					CNTLGroup cg = new CNTLGroup(in());
					cg.setCNTLLabel(s.name);
					for (String d : s.data)
						cg.setCNTLData(d);
					if (current == null)
						theJob.add(cg);
					else
						current.add(cg);
					break;
				}
				case "/*":
					pendingJes2.add(new JES2Command(in(), s.name, s.operands));
					break;
				case "PEND":
					error(s.line, "PEND without PROC");
					return;
				case "JOB":
					error(s.line, "a second JOB statement (" + s.name + ") in the job");
					return;
				default:
					error(s.line, "unknown statement " + s.op + (s.name.isEmpty() ? "" : " (" + s.name + ")"));
					return;
			}
		}
		if (theJob == null && jclError == null)
			error(0, "no JOB statement");
		else if (jclError == null && !ifStack.isEmpty())
			error(0, "IF without ENDIF");
	}

	/** A * $$ LST or * $$ PUN card: CLASS, DISP, DEST=(node,user), JNM, FNO, LST and PRI. */
	private QueueCard queueCard(Stmt s) {
		QueueCard qc = new QueueCard(QueueCard.QueueType.fromString(s.name));
		for (Map.Entry<String, String> e : keywords(s.operands).entrySet()) {
			String v = unquote(e.getValue());
			switch (e.getKey()) {
				case "CLASS": qc.setMsgClass(v); break;
				case "DISP": qc.setDisposition(v); break;
				// DEST=(node,user) keeps its last element, so (N1,U1) gives U1 and N1 alone gives
				// N1.
				case "DEST": { List<String> d = split(unparen(v)); qc.setDestination(d.get(d.size() - 1).trim()); break; }
				case "JNM": qc.setJnm(v); break;
				case "FNO": qc.setFno(v); break;
				case "LST": qc.setLst(v); break;
				// A PRI that is not all digits is ignored.
				case "PRI": if (v.matches("[0-9]+")) qc.setPriority(v); break;
				default: break;
			}
		}
		return qc;
	}

	/** A library named by a path, or a catalogued dataset of the data libraries. */
	private String libraryPath(String lib) {
		// A directory path is used as given; otherwise the name is looked up in each data library,
		// and if nothing is found it is returned unchanged.
		if (new File(lib).isDirectory())
			return lib;
		for (String d : DataLib) {
			File f = new File(d, lib);
			if (f.isDirectory())
				return f.getAbsolutePath();
		}
		return lib;
	}

	private void job(Stmt s) {
		// A JOB statement without a name takes the name of the job input.
		theJob = new JobCard(jobId(), s.name.isEmpty() ? String.valueOf(jobInput.getJobName()) : s.name);
		LinkedHashMap<String, String> kw = keywords(s.operands);
		theJob.jobClass = kw.get("CLASS");
		theJob.jobMsgClass = kw.get("MSGCLASS");
		theJob.jobUser = kw.get("USER");
		theJob.jobPassword = kw.get("PASSWORD");
		theJob.jobUPSI = unquote(kw.get("UPSI"));
		// MEMLIMIT wins over REGION. Digits followed by K, M or G with no leading zero become a
		// heap limit, so REGION=512M gives -Xmx512m. Other forms are ignored.
		String mem = kw.get("MEMLIMIT") != null ? kw.get("MEMLIMIT") : kw.get("REGION");
		if (mem != null && mem.matches("[0-9]+[KMG]") && !mem.startsWith("0"))
			theJob.jobMemory = "-Xmx" + mem.substring(0, mem.length() - 1) + (mem.endsWith("K") ? "k" : mem.substring(mem.length() - 1).toLowerCase());
		String cond = kw.get("COND");
		if (cond != null) {
			theJob.jobCond = new StepCard((IfThenElseCard) null, theJob.jobID);
			cond(theJob.jobCond, cond, s.line);
		}
	}

	/** COND=(code,op[,step[.procstep]]) | ((..),(..)) | EVEN | ONLY, and their mixtures. */
	private void cond(StepCard step, String value, int line) {
		String inner = unparen(value.trim());
		List<String> parts = split(inner);
		// If the first part is a number, the whole value is one test. COND=(4,LT) gives parts 4
		// and LT, which are rebuilt as one part (4,LT). COND=((4,LT),(8,GT,STEP1)) gives two
		// tests.
		if (!parts.isEmpty() && parts.get(0).trim().matches("[0-9]+")) {
			parts = List.of("(" + inner + ")");
		}
		for (String p : parts) {
			p = p.trim();
			if (p.equalsIgnoreCase("EVEN")) {
				step.setStepCond(StepCard.StepCardCondOperator.EVEN);
				continue;
			}
			if (p.equalsIgnoreCase("ONLY")) {
				step.setStepCond(StepCard.StepCardCondOperator.ONLY);
				continue;
			}
			List<String> t = split(unparen(p));
			Expression.RelationalOperator op = null;
			try {
				// The operator must be an enum name, EQ to LE; the code must have one to four
				// digits.
				op = t.size() >= 2 ? Expression.RelationalOperator.valueOf(t.get(1).trim().toUpperCase()) : null;
			} catch (IllegalArgumentException e) {
				op = null;
			}
			if (op == null || !t.get(0).trim().matches("[0-9]{1,4}")) {
				error(line, "invalid COND " + value);
				return;
			}
			String stepName = null, procStep = null;
			if (t.size() > 2) {
				String ref = t.get(2).trim();
				int dot = ref.indexOf('.');
				// STEP1.PS1 is stored with procStep STEP1 and stepName PS1. resultOf joins them
				// again as STEP1.PS1, the key of that step in stepResults.
				if (dot > 0) {
					procStep = ref.substring(0, dot);
					stepName = ref.substring(dot + 1);
				} else
					stepName = ref;
			}
			step.setStepCond(op, t.get(0).trim(), stepName, procStep);
		}
	}

	private void exec(Stmt s, String ops) {
		List<String> pos = positional(ops);
		LinkedHashMap<String, String> kw = keywords(ops);
		StepCard step = new StepCard(in(), theJob.jobID);
		step.inJob = theJob;
		step.setStepName(s.name);
		String pgm = kw.remove("PGM");
		String proc = kw.remove("PROC");
		// EXEC MYPROC, with no PGM= or PROC=, calls the PROC MYPROC.
		if (proc == null && pgm == null && !pos.isEmpty())
			proc = pos.get(0);
		if (pgm == null && proc == null) {
			error(s.line, "EXEC without PGM or PROC");
			return;
		}
		step.setStepPgm(pgm);
		step.setStepProc(proc);
		String parm = kw.remove("PARM");
		if (parm != null)
			step.setStepParm(unquote(unparen(parm)));
		String cond = kw.remove("COND");
		if (cond != null)
			cond(step, cond, s.line);
		String upsi = kw.remove("UPSI");
		if (upsi != null)
			step.setUPSI(unquote(upsi));
		String region = kw.remove("REGION");
		if (region != null && region.matches("[1-9][0-9]*[KM]"))
			step.setStepMemory(null, region);
		// TIME is accepted and ignored.
		kw.remove("TIME");
		Map<String, String> perProcStep = new LinkedHashMap<>();
		// Dotted keywords such as PARM.PS1 or COND.PS1 are kept for expand. Other keywords become
		// symbol values only for PROC calls and are dropped for PGM steps.
		for (Map.Entry<String, String> e : kw.entrySet()) {
			if (e.getKey().contains("."))
				perProcStep.put(e.getKey(), e.getValue());
			else if (proc != null)
				step.add(new NameValue(e.getKey()).set(unquote(e.getValue())));
		}
		// Inside a PROC definition the step joins the ProcCard as written, and any PROC it calls
		// is not expanded here.
		if (inProc != null) {
			inProc.add(step);
			current = step;
			return;
		}
		if (proc == null) {
			theJob.add(step);
			current = step;
			procCaller = null;
			return;
		}
		ProcCard pc = findProc(proc, s.line);
		// A PROC that cannot be found leaves current unchanged; the error already ends the build.
		if (pc == null)
			return;
		expand(step, pc, perProcStep);
		procCaller = step;
		current = step;
	}

	private ProcCard inProc;

	/** Reads a procedure's statements into a ProcCard whose steps keep their symbols. */
	private ProcCard proc(Stmt procStmt, List<Stmt> body) {
		ProcCard pc = new ProcCard(null, procStmt.name);
		NameValue defaults = null;
		// The PROC statement's keywords become the default symbol values.
		for (Map.Entry<String, String> e : keywords(procStmt.operands).entrySet())
			defaults = new NameValue(e.getKey()).set(unquote(e.getValue())).add(defaults);
		pc.procSymbols = defaults;
		// The outer PROC and current step are restored in finally, so reading a catalogued PROC
		// during a job EXEC does not change the job's current step.
		ProcCard outer = inProc;
		StepCard outerCurrent = current;
		inProc = pc;
		current = null;
		try {
			for (Stmt s : body) {
				if (jclError != null)
					break;
				if ("EXEC".equals(s.op))
					exec(s, s.operands);
				else if ("DD".equals(s.op))
					dd(s, s.operands);
				else if ("SET".equals(s.op)) {
					for (Map.Entry<String, String> e : keywords(s.operands).entrySet())
						pc.procSymbols = new NameValue(e.getKey()).set(unquote(e.getValue())).add(pc.procSymbols);
				} else if (!"/*".equals(s.op))
					error(s.line, "statement " + s.op + " not allowed in PROC " + procStmt.name);
			}
		} finally {
			inProc = outer;
			current = outerCurrent;
		}
		return jclError == null ? pc : null;
	}

	/** An in-stream PROC of the job, else a catalogued one from the libraries. */
	private ProcCard findProc(String name, int line) {
		// An in-stream PROC wins over a cached one, and a cached one wins over reading the
		// libraries.
		ProcCard pc = theJob.findProc(name);
		if (pc == null)
			pc = procCache.get(name.toUpperCase());
		if (pc != null)
			return pc;
		List<String> lines = member(name);
		if (lines == null) {
			error(line, "PROC " + name + " not found");
			return null;
		}
		List<Stmt> stmts = new ArrayList<>();
		// The member is read with read, so INCLUDE and JCLLIB inside it work as they do in the
		// job.
		if (!read(lines, stmts))
			return null;
		Stmt head;
		// The leading PROC statement is optional and only gives defaults; the name always comes
		// from the EXEC. A trailing PEND is dropped.
		if (!stmts.isEmpty() && "PROC".equals(stmts.get(0).op)) {
			head = stmts.remove(0);
		} else {
			head = new Stmt();
			head.operands = "";
		}
		head.name = name;
		if (!stmts.isEmpty() && "PEND".equals(stmts.get(stmts.size() - 1).op))
			stmts.remove(stmts.size() - 1);
		pc = proc(head, stmts);
		if (pc != null)
			procCache.put(name.toUpperCase(), pc);
		return pc;
	}

	/**
	 * The steps of a PROC, with the symbolic parameters of the EXEC (then the PROC's defaults,
	 * then the job's SET symbols) substituted; PARM.procstep= and COND= of the EXEC apply to them.
	 */
	private void expand(StepCard caller, ProcCard pc, Map<String, String> perProcStep) {
		// A fresh ProcCard is made for each call, so two EXECs of the same cached PROC get
		// separate step copies.
		ProcCard invocation = new ProcCard(null, pc.procLabel);
		invocation.procSymbols = pc.procSymbols;
		caller.expandedProc = invocation;
		theJob.add(caller);
		// Copies of the step's and the PROC's symbol chains are appended, not the originals.
		NameValue replacement = caller.stepSymbols == null ? null : caller.stepSymbols.duplicate();
		if (pc.procSymbols != null)
			replacement = replacement == null ? pc.procSymbols.duplicate() : replacement.append(pc.procSymbols.duplicate());
		replacement = replacement == null ? theJob.jobJCLSymbols : replacement.append(theJob.jobJCLSymbols);
		for (StepCard ps : pc.procSteps) {
			ps.inJob = theJob;
			StepCard sc = new StepCard(ps, replacement);
			sc.inJob = theJob;
			if (ps.getEmbeddedIn() == null)
				sc.setEmbeddedIn(caller.getEmbeddedIn());
			String parm = perProcStep.get("PARM." + ps.stepName.toUpperCase());
			if (parm != null) {
				// stepParm is cleared before the PARM.procstep value is set.
				sc.stepParm = null;
				sc.setStepParm(unquote(unparen(parm)));
			}
			// The caller's COND applies to every step of the PROC unless COND.procstep gives that
			// step its own.
			if (caller.stepCond != null)
				sc.stepCond = caller.stepCond;
			String cond = perProcStep.get("COND." + ps.stepName.toUpperCase());
			if (cond != null) {
				sc.stepCond = null;
				cond(sc, cond, 0);
			}
			for (DDCard dd : sc.stepDDs)
				if (dd.ddDSN != null && dd.ddDSN.endsWith(")") && dd.ddDSN.indexOf('(') > 0) {
					dd.ddGDGorPDS = dd.ddDSN.substring(dd.ddDSN.indexOf('(') + 1, dd.ddDSN.length() - 1);
					dd.ddDSN = dd.ddDSN.substring(0, dd.ddDSN.indexOf('('));
				}
			invocation.procSteps.add(sc);
		}
	}

	private void dd(Stmt s, String ops) {
		String name = s.name;
		StepCard target = current;
		// This applies only to DDs right after a PROC call, outside any PROC definition. PS1.SYSIN
		// goes to step PS1 as SYSIN, and a name without a dot goes to the PROC's first step.
		if (inProc == null && procCaller != null && current == procCaller) {
			// an override or addition for a step of the expanded PROC: procstep.ddname
			String procStep;
			int dot = name.indexOf('.');
			if (dot > 0) {
				procStep = name.substring(0, dot);
				name = name.substring(dot + 1);
			} else
				procStep = procCaller.expandedProc.procSteps.isEmpty() ? null
						: procCaller.expandedProc.procSteps.getFirst().stepName;
			target = procStep == null ? null : procCaller.expandedProc.findStep(procStep);
			// A named DD for an unknown procstep is an error, while an unnamed concatenation DD
			// goes to the PROC's last step.
			if (target == null && !name.isEmpty()) {
				error(s.line, "no step " + procStep + " in PROC " + procCaller.stepProc);
				return;
			}
			if (target == null)
				target = procCaller.expandedProc.procSteps.getLast();
		}
		// The DD nests in the open IF, or in the target step's IF when no IF is open.
		DDCard card = new DDCard(target == null ? in() : (in() != null ? in() : target.getEmbeddedIn()), theJob.jobID);
		card.ddName = name.isEmpty() ? null : name;
		if (!parseDD(card, s, ops))
			return;
		if (target == null) {
			// Before any step, only JOBLIB and the unnamed DDs that concatenate to it are allowed.
			if ("JOBLIB".equals(name)) {
				theJob.jobLib = card;
				return;
			}
			if (name.isEmpty() && theJob.jobLib != null) {
				DDCard last = theJob.jobLib;
				while (last.concatenatedNext != null)
					last = last.concatenatedNext;
				last.concatenatedNext = card;
				card.concatenatedPrior = last;
				return;
			}
			error(s.line, "DD " + name + " outside a step");
			return;
		}
		card.inStep = target;
		// A DD that names an existing DD of a PROC step overrides it. One that matches nothing is
		// added to the step, and DDs of a PGM step are always added.
		if (card.ddName != null && target != current) {
			for (int k = 0; k < target.stepDDs.size(); k++)
				if (card.ddName.equals(target.stepDDs.get(k).ddName)) {
					DDCard old = target.stepDDs.get(k);
					overrideDD(old, card);
					return;
				}
		}
		target.add(card);
	}

	/** Puts the parameters an override DD gives over the DD of the PROC step. */
	private static void overrideDD(DDCard old, DDCard ov) {
		// The dataset, DISP, DUMMY, SYSOUT and in-stream fields are replaced together, and only
		// when the override gives one of them; otherwise only its DCB is merged.
		if (ov.ddDSN != null || ov.ddDummy || ov.isSysout() || ov.ddImmediate) {
			old.ddDSN = ov.ddDSN;
			old.ddGDGorPDS = ov.ddGDGorPDS;
			old.ddTemp = ov.ddTemp;
			old.ddDummy = ov.ddDummy;
			old.ddSysout = ov.ddSysout;
			old.ddImmediate = ov.ddImmediate;
			old.ddImmediateData = ov.ddImmediateData;
			old.ddDispStatus = ov.ddDispStatus;
			old.ddDispNormal = ov.ddDispNormal;
			old.ddDispAbnormal = ov.ddDispAbnormal;
		}
		if (ov.ddDCB.isInitDCB())
			old.ddDCB.mergeGDG(ov.ddDCB);
	}

	private boolean parseDD(DDCard card, Stmt s, String ops) {
		List<String> pos = positional(ops);
		LinkedHashMap<String, String> kw = keywords(ops);
		if (!pos.isEmpty()) {
			String p = pos.get(0).toUpperCase();
			if (p.equals("*") || p.equals("DATA")) {
				card.ddImmediate = true;
				card.ddImmediateData = s.data == null ? new LinkedList<>() : s.data;
				card.ddImmedSymSub = "JCLONLY".equalsIgnoreCase(kw.get("SYMBOLS")) || "EXECSYS".equalsIgnoreCase(kw.get("SYMBOLS"));
				String dlm = kw.get("DLM");
				if (dlm != null)
					card.ddImmedDelim = unquote(dlm);
			} else if (p.equals("DUMMY")) {
				card.ddDummy = true;
			} else if (!p.startsWith("&")) {
				return error(s.line, "invalid DD parameter " + pos.get(0));
			} else
				card.ddDummyVar = p.substring(1);
		}
		String dsn = kw.containsKey("DSN") ? kw.get("DSN") : kw.get("DSNAME");
		if (dsn != null) {
			dsn = unquote(dsn);
			// DSN=NULLFILE makes the DD a dummy, like DUMMY.
			if (dsn.equalsIgnoreCase("NULLFILE"))
				card.ddDummy = true;
			else {
				if (dsn.endsWith(")") && dsn.indexOf('(') > 0) {
					card.ddGDGorPDS = dsn.substring(dsn.indexOf('(') + 1, dsn.length() - 1);
					dsn = dsn.substring(0, dsn.indexOf('('));
				}
				card.ddDSN = dsn;
				// A refer-back DSN such as *.STEP1.DD1 is resolved only when the step runs, by
				// referBack.
				card.ddReferBack = dsn.startsWith("*.");
				if (dsn.startsWith("&&")) {
					// A && name is a temporary dataset whose default DISP is NEW, PASS, DELETE; a
					// DISP= on the same DD replaces it.
					card.ddTemp = true;
					card.ddDispStatus = Disp.NEW;
					card.ddDispNormal = Disp.PASS;
					card.ddDispAbnormal = Disp.DELETE;
				}
				card.ddDCB.setDatasetName(dsn);
			}
		}
		String disp = kw.get("DISP");
		if (disp != null) {
			List<String> d = split(unparen(disp));
			try {
				card.ddDispStatus = Disp.fromStringForStatus(d.get(0).trim().toUpperCase());
				if (!card.ddDispStatus.isAllocationDisposition())
					return error(s.line, "invalid DISP " + disp);
				String normal = d.size() > 1 ? d.get(1).trim().toUpperCase() : null;
				if (normal == null || normal.isEmpty())
					card.ddDispNormal = card.ddDispStatus == Disp.NEW ? (card.ddTemp ? Disp.PASS : Disp.DELETE) : Disp.KEEP;
				else
					card.ddDispNormal = Disp.fromStringForNormal(normal);
				String abnormal = d.size() > 2 ? d.get(2).trim().toUpperCase() : null;
				card.ddDispAbnormal = abnormal == null || abnormal.isEmpty()
						? (card.ddDispNormal == Disp.PASS ? (card.ddDispStatus == Disp.NEW ? Disp.DELETE : Disp.KEEP) : card.ddDispNormal)
						: Disp.fromStringForNormal(abnormal);
			} catch (DCB.InvalidDCBException e) {
				return error(s.line, "invalid DISP " + disp);
			}
		}
		String sysout = kw.get("SYSOUT");
		if (sysout != null) {
			List<String> so = split(unparen(sysout));
			String cls = so.get(0).trim();
			if (cls.startsWith("&"))
				card.ddSysoutVariable = cls;
			// SYSOUT=(class,writer,form). An empty class becomes *, and a class written as &name
			// is also kept as a variable.
			card.ddSysout = cls.isEmpty() ? "*" : cls;
			if (so.size() > 1 && !so.get(1).isBlank()) {
				card.ddSysoutWriter = so.get(1).trim();
				card.ddIntrdr = "INTRDR".equalsIgnoreCase(card.ddSysoutWriter);
			}
			if (so.size() > 2 && !so.get(2).isBlank())
				card.ddSysoutForm = so.get(2).trim();
			// SYSOUT=(A,INTRDR) is a new temporary dataset named INTRDR, with a blank class.
			if (card.ddIntrdr) {
				card.ddSysout = " ";
				card.ddDispStatus = Disp.NEW;
				card.ddDSN = "INTRDR";
				card.ddTemp = true;
			}
		}
		// Each DCB keyword is checked as it is applied, and the first failure ends the DD. DCB=&X
		// is kept as a model DCB instead.
		for (String k : new String[] { "DCB", "LRECL", "RECFM", "BLKSIZE", "DSORG", "BUFNO" }) {
			String v = kw.get(k);
			if (v == null)
				continue;
			if (k.equals("DCB")) {
				String inner = unparen(v);
				if (inner.startsWith("&"))
					card.ddModelDCB = new String[] { inner };
				else
					card.handleDCBSymbolicsReplacement(inner);
			} else
				card.handleDCBSymbolicsReplacement(k + "=" + v);
			if (card.failures != null)
				return error(s.line, "invalid " + card.failures);
		}
		card.setDDUnit(kw.get("UNIT"));
		String vol = kw.get("VOL") != null ? kw.get("VOL") : kw.get("VOLUME");
		// VOL=SER=(V1) gives the keyword value SER=(V1), and the text after SER= without its
		// parentheses is V1.
		if (vol != null && vol.toUpperCase().contains("SER="))
			card.ddVolSer = unparen(vol.substring(vol.toUpperCase().indexOf("SER=") + 4));
		card.ddLabel = kw.get("LABEL");
		card.ddSpace = kw.get("SPACE");
		card.ddRetpdExpdt = kw.containsKey("RETPD") ? kw.get("RETPD") : kw.get("EXPDT");
		card.dddName = kw.get("DDNAME");
		card.ddDSNType = DSNType.fromString(kw.get("DSNTYPE"));
		String path = kw.get("PATH");
		if (path != null)
			card.absolutePath = unquote(path);
		String dest = kw.get("DEST");
		if (dest != null)
			card.destination = dest;
		String output = kw.get("OUTPUT");
		if (output != null) {
			card.ddOutput = new LinkedList<>();
			for (String ref : split(unparen(output))) {
				ref = ref.trim();
				if (ref.startsWith("*."))
					ref = ref.substring(2);
				// OUTPUT=(*.OUT1,*.STEP1.OUT2) gives the references [OUT1] and [STEP1, OUT2].
				card.ddOutput.add(ref.split("\\."));
			}
		}
		String cntl = kw.get("CNTL");
		if (cntl != null) {
			// CNTL=*.STEP1.LBL gives label LBL in step STEP1; with three parts the first is the
			// PROC.
			String[] c = (cntl.startsWith("*.") ? cntl.substring(2) : cntl).split("\\.");
			card.ddCntlLabel = c[c.length - 1];
			if (c.length > 1)
				card.ddCntlStep = c[c.length - 2];
			if (c.length > 2)
				card.ddCntlProc = c[0];
		}
		return true;
	}

	// ================================================================ running the job

	@Override
	public int execute() {
		if (!scanned)
			scan();
		if (jclError != null)
			return endJob(jclErrorRC);
		jobOutput.setStatus("READY");
		messages().println("JOB " + theJob.jobName + " (" + theJob.jobID + ") STARTED");
		// a checkpointed job starts again at the step it was in
		String restartAt = jobInput.wasSuspended() ? jobInput.getCurrentJobStep() : null;
		if (restartAt != null && runStep(restartAt) == null)
			restartAt = null;
		for (StepCard step : runSteps) {
			if (stopRequested)
				break;
			String key = step.stepName.toUpperCase();
			// Steps before the restart step are marked NOT_RUN but are not recorded in
			// stepResults. Their RUN and RC variables are therefore missing, and IF tests on them
			// are false.
			if (restartAt != null && !restartAt.equalsIgnoreCase(step.stepName)) {
				step.stepRC = NOT_RUN;
				messages().println("STEP " + step.stepName + " NOT RUN: ENDED BEFORE THE CHECKPOINT");
				continue;
			}
			restartAt = null;
			jobInput.setCurrentJobStep(step.stepName);
			NameValue vars = variables(step);
			String why = bypass(step, vars);
			if (why != null) {
				step.stepRC = NOT_RUN;
				stepResults.put(key, NOT_RUN);
				messages().println("STEP " + step.stepName + " NOT RUN: " + why);
				continue;
			}
			int rc = runStep(step, vars);
			// A failed refer-back or dataset allocation inside runStep ends the job with the code
			// it stored.
			if (jclError != null)
				return endJob(jclErrorRC);
			step.stepRC = rc;
			for (JobOutput.StepAssign sa : jobOutput.getStepAssignsByStepName(step.stepName)) {
				sa.setStepRC(rc);
				if (step.stepCond != null || step.isEmbedded())
					sa.setStepConditionCheck(JobOutput.StepConditionCheck.EXECUTED);
			}
			stepResults.put(key, rc);
			// An abend sets abended and is left out of maxRC; the job ends ABENDED if any step
			// abended.
			if (rc == ABENDED)
				abended = true;
			else if (rc > maxRC)
				maxRC = rc;
			// Return codes print with four digits, so 8 prints as RC=0008.
			messages().println("STEP " + step.stepName + " PGM=" + step.stepPgm + " RC=" + (rc == ABENDED ? "ABEND " + abendCodes.getOrDefault(key, "") : String.format("%04d", rc)));
			jobOutput.completedStep(theJob.jobName + "." + step.stepName);
			// Each DONTCARE test of the job's COND is checked against the return code of the step
			// that just ended. The first test that holds ends the job; NOT_RUN and ABENDED are
			// never tested.
			if (theJob.jobCond != null && rc >= 0) {
				for (StepCard.StepCardCond c = theJob.jobCond.stepCond; c != null; c = c.next)
					if (c.stepCardCondOperator1 == StepCard.StepCardCondOperator.DONTCARE && c.ifBypass(rc)) {
						messages().println("JOB ENDED BY COND AFTER STEP " + step.stepName);
						return endJob(abended ? ABENDED : maxRC);
					}
			}
		}
		return endJob(abended ? ABENDED : maxRC);
	}

	private int endJob(int rc) {
		// exitValue is what getReturnCode gives after the job.
		exitValue = rc;
		if (jclError != null) {
			jobOutput.setLastMessage(jclError);
			jobOutput.setStatus("PROBLEMS");
		}
		jobOutput.setReturnCode(rc);
		messages().println("JOB " + (theJob == null ? "" : theJob.jobName) + " ENDED RC=" + rc);
		return rc;
	}

	/** RC, ABEND, RUN, and step.RC, step.RUN, step.ABEND, step.ABENDCC of the steps so far, then the symbols. */
	private NameValue variables(StepCard step) {
		// Built fresh for each step. RC is the highest return code so far and ABEND whether any
		// step abended.
		NameValue vars = new NameValue("RC").set(maxRC).add(new NameValue("ABEND").set(abended));
		for (Map.Entry<String, Integer> e : stepResults.entrySet()) {
			int rc = e.getValue();
			String n = e.getKey();
			vars.add(new NameValue(n + ".RUN").set(rc != NOT_RUN));
			vars.add(new NameValue(n + ".ABEND").set(rc == ABENDED));
			// step.RC exists only for a step that ran and did not abend, so a test on it for a
			// skipped or abended step is false.
			if (rc >= 0)
				vars.add(new NameValue(n + ".RC").set(rc));
			if (abendCodes.containsKey(n))
				vars.add(new NameValue(n + ".ABENDCC").set(abendCodes.get(n)));
			// a step of the same PROC may be named without its caller
			int dot = n.indexOf('.');
			// During STEP1.PS2 the result of STEP1.PS1 is also given as PS1.RC.
			if (dot > 0 && step.stepName.toUpperCase().startsWith(n.substring(0, dot + 1)) && rc >= 0)
				vars.add(new NameValue(n.substring(dot + 1) + ".RC").set(rc));
		}
		// The step's and the job's symbols are added so that a condition can compare against them.
		if (step.stepSymbols != null)
			vars.add(step.stepSymbols.duplicate());
		vars.add(theJob.jobJCLSymbols.duplicate());
		return vars;
	}

	private Integer resultOf(StepCard step, StepCard.StepCardCond c) {
		String ref = (c.stepCardCondProcStepName == null ? "" : c.stepCardCondProcStepName + ".") + c.stepCardCondStepName;
		Integer rc = stepResults.get(ref.toUpperCase());
		int dot = step.stepName.indexOf('.');
		// Inside a PROC step, a name without its caller is looked up again with the caller
		// prefixed. For COND=(4,LT,PS1) in STEP1.PS2, PS1 is missing, so STEP1.PS1 is tried.
		if (rc == null && dot > 0)
			rc = stepResults.get((step.stepName.substring(0, dot + 1) + ref).toUpperCase());
		return rc;
	}

	/** Why the step does not run (COND=, IF, an earlier abend), or null when it runs. */
	private String bypass(StepCard step, NameValue vars) {
		boolean even = false, only = false;
		for (StepCard.StepCardCond c = step.stepCond; c != null; c = c.next) {
			if (c.stepCardCondOperator1 == StepCard.StepCardCondOperator.EVEN)
				even = true;
			if (c.stepCardCondOperator1 == StepCard.StepCardCondOperator.ONLY)
				only = true;
		}
		// COND=ONLY runs the step only after an abend; COND=EVEN lets it run after one too.
		if (only && !abended)
			return "COND=ONLY and no step abended";
		boolean inAbendIf = false;
		// A step inside an IF that tests ABEND, directly or as the ELSE of such an IF, may still
		// run after an abend.
		for (IfThenElseCard e = step.getEmbeddedIn(); e != null; e = e.getEmbeddedIn())
			if (e.checkAbendExpression() || (e.getDependingOn() != null && e.getDependingOn().checkAbendExpression()))
				inAbendIf = true;
		if (abended && !even && !only && !inAbendIf)
			return "an earlier step abended";
		for (StepCard.StepCardCond c = step.stepCond; c != null; c = c.next) {
			if (c.stepCardCondOperator1 != StepCard.StepCardCondOperator.DONTCARE)
				continue;
			if (c.stepCardCondStepName == null) {
				// A COND test with no step name is checked against every recorded return code of
				// at least 0, and the first test that holds bypasses the step.
				for (int rc : stepResults.values())
					if (rc >= 0 && c.ifBypass(rc))
						return "COND=" + c;
			} else {
				Integer rc = resultOf(step, c);
				if (rc != null && rc >= 0 && c.ifBypass(rc))
					return "COND=" + c;
			}
		}
		// The IF condition is checked last, after the COND tests.
		if (!step.isExecutable(vars))
			return "IF condition is false";
		return null;
	}

	private StepCard runStep(String name) {
		for (StepCard sc : runSteps)
			if (sc.stepName.equalsIgnoreCase(name))
				return sc;
		return null;
	}

	/** DSN=*.step.dd (or *.dd, *.step.procstep.dd): the dataset of an earlier DD. */
	private boolean referBack(StepCard step, DDCard dd) {
		String[] ref = dd.ddDSN.substring(2).split("\\.");
		// *.DD1 refers to the same step, *.STEP1.DD1 to STEP1, and *.STEP1.PS1.DD1 to STEP1.PS1.
		// Inside a PROC step, a reference that is not found is tried again with the caller
		// prefixed.
		StepCard from = ref.length == 1 ? step : runStep(String.join(".", Arrays.copyOf(ref, ref.length - 1)));
		if (from == null && ref.length > 1 && step.stepName.indexOf('.') > 0)
			from = runStep(step.stepName.substring(0, step.stepName.indexOf('.') + 1)
					+ String.join(".", Arrays.copyOf(ref, ref.length - 1)));
		if (from != null)
			for (DDCard d : from.stepDDs)
				if (ref[ref.length - 1].equals(d.ddName) && d.ddDSN != null && !d.ddDSN.startsWith("*.")) {
					dd.ddDSN = d.ddDSN;
					dd.ddDCB.setDatasetName(d.ddDSN);
					dd.ddTemp = d.ddTemp;
					// The referring DD keeps its own member, and keeps its own DCB when its LRECL
					// is already set.
					if (dd.ddGDGorPDS == null)
						dd.ddGDGorPDS = d.ddGDGorPDS;
					if (dd.ddDCB.getLrecl() == null)
						dd.ddDCB.mergeGDG(d.ddDCB);
					return true;
				}
		return false;
	}

	private int runStep(StepCard step, NameValue vars) {
		String stepName = step.stepName;
		for (DDCard dd : step.stepDDs) {
			dd.workingDirectory = jobDir;
			if (dd.ddDSN != null && dd.ddDSN.startsWith("*.") && !referBack(step, dd)) {
				error(0, "STEP " + stepName + " DD " + dd.getDDName() + ": no earlier DD " + dd.ddDSN);
				// A failed refer-back ends the job ABENDED before any lock is taken.
				jclErrorRC = ABENDED;
				return ABENDED;
			}
		}
		DDCardHandler handler = new DDCardHandler();
		String owner = jobInput.getOwnerUser() == null ? null : jobInput.getOwnerUser().toString();
		int lock = handler.acquireLocks(stepName, step.stepDDs, owner, jobInput.getOwnerGroups(),
				String.valueOf(jobInput.getJobMsgClass()), messages());
		// -1: a dataset is held by another job; the step waits for it
		while (lock == -1 && !stopRequested) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				break;
			}
			lock = handler.acquireLocks(stepName, step.stepDDs, owner, jobInput.getOwnerGroups(),
					String.valueOf(jobInput.getJobMsgClass()), messages());
		}
		if (lock < 0) {
			String text = null;
			for (DDCard dd : step.stepDDs)
				if (text == null && dd.lastErrorMessage != null)
					text = dd.lastErrorMessage;
			// The job takes the first DD's error message and the negative lock code as its error
			// and return code.
			jclError = text != null ? text : "STEP " + stepName + " DATASET ALLOCATION FAILED";
			jclErrorRC = lock;
			step.stepRC = NOT_RUN;
			return lock;
		}
		String pgm = step.stepPgm;
		// The DDs become property arguments, and concatenated datasets are merged into the list
		// passed to the child.
		LinkedList<String> props = handler.connectDDs(theJob, stepName, vars, step.stepDDs, pgm, jobInput, jobOutput);
		List<String> dprops = handler.concatenateDSNs(props, jobDir, stepName, String.valueOf(theJob.jobID), stepName);
		handler.saveDDCardDCB(step.stepDDs);
		for (JobOutput.StepAssign sa : jobOutput.getStepAssignsByStepName(stepName))
			if (sa.isSpoolOutput())
				sa.addQueueCards(step.getQueueCards());

		int rc;
		String mainClass = findProgram(step);
		// DTRSETP runs in this process only when no class of that name is found.
		if (mainClass == null && pgm.equalsIgnoreCase("DTRSETP")) {
			rc = syncParameters(step);
		} else if (mainClass == null) {
			// A program with no class is an S806 abend.
			EBP.log(false, messages(), "HCI267E", pgm);
			abendCodes.put(stepName.toUpperCase(), "S806");
			rc = ABENDED;
		} else {
			rc = runProgram(step, mainClass, dprops);
		}
		// Dispositions run after the DDs are disconnected, with the abnormal DISP when the step
		// abended. A true return from carryOutDisposition is logged as a failure.
		handler.disconnectDDs(step, jobInput, jobOutput, messages());
		for (DDCard dd : step.stepDDs)
			if (dd.carryOutDisposition(false, rc == ABENDED))
				EBP.log(false, messages(), "HCI001E", "STEP " + stepName + " DD " + dd.getDDName() + ": DISP of " + dd.ddDSN + " failed");
		jobOutput.deallocateDatasets(stepName);
		return rc;
	}

	/**
	 * The expiry date (yyyy-MM-dd) of RETPD=days (up to four digits) or EXPDT=yyddd (19yy) or
	 * yyyy/ddd; null for the dates that never expire (1999/365, 1999/366) and for other values.
	 */
	static String expiry(String retpdExpdt) {
		String v = unquote(retpdExpdt.trim());
		try {
			// RETPD of up to four digits counts days from today. A five-digit EXPDT adds its
			// two-digit year to 1900.
			if (v.matches("[0-9]{1,4}"))
				return LocalDate.now().plusDays(Integer.parseInt(v)).toString();
			if (!v.matches("[0-9]{5}|[0-9]{4}/[0-9]{3}"))
				return null;
			int year = v.length() == 5 ? 1900 + Integer.parseInt(v.substring(0, 2)) : Integer.parseInt(v.substring(0, 4));
			int day = Integer.parseInt(v.substring(v.length() - 3));
			return year == 1999 && day >= 365 ? null : LocalDate.ofYearDay(year, day).toString();
		} catch (DateTimeException e) {
			return null;
		}
	}

	/**
	 * The class of EXEC PGM=name: an alias.name setting, else the first of
	 * com.welbenex.pgm.NAME, name, NAME, CamelCase, camelBack and NAME without "_" (and HSORT for
	 * SORT) that has a main, looked up in STEPLIB, JOBLIB and the class libraries, then on the
	 * class path.
	 */
	private String findProgram(StepCard step) {
		String pgm = step.stepPgm;
		String alias = EBPConfig.getPropertyString("alias." + pgm.toUpperCase());
		List<String> libs = new ArrayList<>();
		// STEPLIB paths come before JOBLIB paths; a DD without a path gives its DSN text.
		for (DDCard d = step.stepLib; d != null; d = d.concatenatedNext)
			libs.add(d.getAbsolutePath().isEmpty() ? String.valueOf(d.ddDSN) : d.getAbsolutePath());
		for (DDCard d = theJob.jobLib; d != null; d = d.concatenatedNext)
			libs.add(d.getAbsolutePath().isEmpty() ? String.valueOf(d.ddDSN) : d.getAbsolutePath());
		ClassLoader loader = Utils.MakeClassLoader(libs.isEmpty() ? null : String.join(File.pathSeparator, libs));
		// the sort a step names as SORT (DFSORT, ICEMAN) is HSORT unless an alias says otherwise
		String sort = pgm.toUpperCase().matches("SORT|DFSORT|ICEMAN") ? "com.welbenex.pgm.HSORT" : pgm;
		// An alias is the only candidate. Otherwise each spelling of the name is tried in turn,
		// and SORT, DFSORT and ICEMAN end with HSORT.
		String[] alts = alias != null ? new String[] { alias.trim() } : new String[] { "com.welbenex.pgm." + pgm,
				pgm.toLowerCase(), pgm, Utils.CamelCase(pgm), Utils.CamelBack(pgm), pgm.replace("_", ""), sort };
		for (String name : alts) {
			// Each name is tried first in the library loader and then in this class's loader,
			// without initialising the class. Only a static main counts.
			for (ClassLoader cl : new ClassLoader[] { loader, JCLJobInterpreter.class.getClassLoader() }) {
				try {
					Method main = Class.forName(name, false, cl).getMethod("main", String[].class);
					if (Modifier.isStatic(main.getModifiers()))
						return name;
				} catch (ClassNotFoundException | NoSuchMethodException | NoClassDefFoundError e) {
					// next candidate
				}
			}
		}
		return null;
	}

	/**
	 * DTRSETP runs here, where the values that its SET and WAIT statements share between the jobs
	 * live (EBP's global sync parameters): its names are qualified by the step's PARM, else by the
	 * job's name.
	 */
	private int syncParameters(StepCard step) {
		String prefix = step.stepParm == null || step.stepParm.isEmpty() ? theJob.jobName : step.stepParm;
		InputStream sysin = jobOutput.getInputStream(step.stepName, "SYSIN");
		try {
			// A step with no SYSIN reads an empty stream; an I/O failure is an S0C1 abend.
			return new DTRSETP().getReturnCode(sysin == null ? InputStream.nullInputStream() : sysin, prefix);
		} catch (IOException e) {
			EBP.log(false, messages(), "HCI001E", "STEP " + step.stepName + ": " + e.getMessage());
			abendCodes.put(step.stepName.toUpperCase(), "S0C1");
			return ABENDED;
		}
	}

	/** The libraries of the class loader that resolved the program (a web application's classes and jars). */
	private static String loaderClassPath() {
		StringBuilder sb = new StringBuilder();
		// Each file URL is added with a separator in front, so the result is either empty or ready
		// to append to java.class.path.
		if (JCLJobInterpreter.class.getClassLoader() instanceof java.net.URLClassLoader)
			for (java.net.URL u : ((java.net.URLClassLoader) JCLJobInterpreter.class.getClassLoader()).getURLs())
				if ("file".equals(u.getProtocol()))
					sb.append(File.pathSeparator).append(new File(u.getPath()).getPath());
		return sb.toString();
	}

	private int runProgram(StepCard step, String mainClass, List<String> dprops) {
		String stepName = step.stepName;
		ProcessArgumentHandler pah = new ProcessArgumentHandler();
		LinkedList<String> args = new LinkedList<>();
		// The child runs on the same Java installation as this process.
		args.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		args.add("-cp");
		args.add(System.getProperty("java.class.path") + loaderClassPath());
		pah.addClassPath(theJob.jobLib, step.stepLib, args);
		// A file at this path after the child ends marks an abend; its text is the abend code.
		String abendFile = pah.addJavaArguments(theJob, theJob.jobName, step, args);
		for (String p : new String[] { "ebp.home", "ebp.properties" })
			if (System.getProperty(p) != null)
				args.add("-D" + p + "=" + System.getProperty(p));
		args.addAll(dprops);
		args.add(mainClass);
		if (step.stepParm != null && !step.stepParm.isEmpty()) {
			String pc = EBPConfig.getPropertyString("parmcount");
			// parmcount must be all digits, and is 0 when it is not set.
			pah.addStepParmArguments(args, jobDir, step.stepParm, pc == null || !pc.matches("[0-9]+") ? 0 : Integer.parseInt(pc));
		}
		theProcessBuilder = new ProcessBuilder(args);
		theProcessBuilder.directory(new File(jobDir));
		theProcessBuilder.environment().put("HCI", "EBP");
		try {
			theProcess = theProcessBuilder.start();
			InputStream sysin = jobOutput.getInputStream(stepName, "SYSIN");
			Thread t1 = Utils.pipe(sysin, theProcess.getOutputStream());
			// With no SYSIN to pipe, the child's input is closed at once so that a read sees end
			// of input.
			if (t1 == null)
				theProcess.getOutputStream().close();
			PrintStream sysout = jobOutput.getPrintStream(stepName, "SYSOUT");
			PrintStream syserr = jobOutput.getPrintStream(stepName, "SYSERR");
			// Output goes nowhere when no SYSOUT is given, and errors go to the job messages when
			// no SYSERR is given.
			Thread t2 = Utils.pipe(theProcess.getInputStream(), sysout != null ? sysout : OutputStream.nullOutputStream());
			Thread t3 = Utils.pipe(theProcess.getErrorStream(), syserr != null ? syserr : messages());
			int rc = theProcess.waitFor();
			// Both output pipes are joined so that all output is written before the return code is
			// used; the input pipe gets at most one second.
			for (Thread t : new Thread[] { t2, t3 })
				if (t != null)
					t.join();
			if (t1 != null)
				t1.join(1000);
			File abend = new File(abendFile);
			if (abend.exists()) {
				String code = new String(Files.readAllBytes(abend.toPath())).trim();
				// An empty abend file gives a U code from the exit code, so exit 12 gives U0012.
				abendCodes.put(stepName.toUpperCase(), code.isEmpty() ? "U" + String.format("%04d", rc) : code);
				abend.delete();
				return ABENDED;
			}
			return rc;
		} catch (IOException | InterruptedException e) {
			EBP.log(false, messages(), "HCI001E", "STEP " + stepName + ": " + e.getMessage());
			abendCodes.put(stepName.toUpperCase(), "S0C1");
			return ABENDED;
		}
	}

	@Override
	public Integer getReturnCode() {
		return exitValue;
	}

	@Override
	public void pleaseStop() {
		// The flag stops the step loop and the lock wait; the running program is destroyed and
		// waited for.
		stopRequested = true;
		if (theProcess != null) {
			theProcess.destroy();
			try {
				theProcess.waitFor();
			} catch (InterruptedException e) {
			}
		}
	}

	/** Ends the running program; the job is suspended, and restarted at this step. */
	@Override
	public void pleaseCheckpoint() {
		pleaseStop();
	}

	/** Releases the job's dataset locks and removes its temporary datasets. */
	@Override
	public void finish() {
		Resource.releaseAllResources(jobId());
		// The job directory, with every temporary and in-stream dataset in it, is deleted unless
		// temporary files are kept.
		if (jobDir != null && !EBP.HC_KEEPTEMP)
			delete(new File(jobDir));
		if (DCBFactory.isModeDcbDB())
			DCBDB.removeDcbEntry(jobId());
		if (msg != null && msg != System.out)
			msg.flush();
	}

	private static void delete(File f) {
		// Children are deleted first, because File.delete does not remove a directory that is not
		// empty.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	@Override
	public Map<String, Map<String, String>> outputDirectives() {
		if (theJob == null || theJob.jobOutputs == null)
			return null;
		Map<String, Map<String, String>> out = new LinkedHashMap<>();
		// Only job-level OUTPUT statements are returned, as copies keyed by name; null when the
		// job has none.
		for (OutputCard oc : theJob.jobOutputs)
			out.put(oc.outputName, new LinkedHashMap<>(oc.outputParameters));
		return out;
	}
}
