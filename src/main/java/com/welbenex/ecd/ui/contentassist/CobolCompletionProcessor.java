/*
 * Provides content assist for the COBOL editor by looking at the caret's partition, the word
 * before it and the text of the current line, then choosing what to offer. Fixed tables supply
 * $SET and $XFD directives and their values. Names read from a compiled program's smap info supply
 * paragraphs, files, records, called programs and variables, and copybook names come from
 * directory listings. Some cases open a popup or dialog that writes into the document itself. The
 * constructor finds the smap file for the edited source, or for the program that last compiled a
 * copy file, and starts loading its variable info. A completion listener links the calls of one
 * assist session through insertionOffset, lastProposal and proposalPrefix, so pressing space can
 * chain one choice into a follow-up list.
 */
package com.welbenex.ecd.ui.contentassist;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.CobolSmapProgInfo;
import com.welbenex.ecd.core.CobolVariableElement;
import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.text.CobolTextTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IFileEditorInput;

/**
 * Implements the platform content-assist processor for one CobolEditor. document, viewer and
 * offset are overwritten by every computeCompletionProposals call, and the private helpers read
 * them, so those helpers only make sense after that call has run.
 */
public class CobolCompletionProcessor implements IContentAssistProcessor {
	static String winTitle = "Content Assist Processor:";
	/**
	 * Set to false when the editor input is not a workspace file; computeCompletionProposals then
	 * returns null at once.
	 */
	boolean isWkspResource=true;
	/**
	 * True when the file's project-relative path lacks the configured COBOL source folder name, or
	 * when CobolCore does not treat it as a COBOL file. Its smap is then looked up through the
	 * program that last compiled it.
	 */
	boolean isCopyFile = false;
	CobolEditor cobolEditor;
	CobolContentAssistant assistant;
	/**
	 * Cached once a smap file is found. While it is null, getsmapSrcPath searches again on every
	 * call.
	 */
	File smapFile=null;
	/**
	 * Path prefix of the smap file without its suffix; "_Prc_.java.smap" is tried first, then
	 * ".java.smap".
	 */
	String smapBase;
	String fileName;
	CobolProjectInfo projectInfo;
	String smapFolder;
	IProject proj;
	/**
	 * Set by whichever list last filled proposals. While the popup stays open, it decides whether
	 * the typed word is trimmed and upper-cased before prefix matching.
	 */
	boolean caseIgnore=false;
	/**
	 * When true, matches found while the popup stays open are wrapped in double quotes. Only the
	 * CALL list sets it.
	 */
	boolean addQuotes=false;
	Thread loadvarInfo;
	boolean stopLoad=false;
	CobolVariableContentAssist cvca;
	CobolDirectivesContentAssist cdca;
	boolean varInfoAvail=false;
	boolean listDatanames=false;
	/**
	 * Holds -1 between sessions. The first compute call of a session stores its caret here, so
	 * chained proposals, popups and dialogs all insert where the session began.
	 */
	int insertionOffset;
	/**
	 * Plain names of the last list offered. They are filtered again by the typed word while the
	 * popup stays open.
	 */
	String[] proposals;
	char ch = (char) 26; //unreadable unicode representation of space in proposals
	/**
	 * Replaces selected spaces in the description texts; see the constructor's rewrite.
	 */
	String spaceInd = String.valueOf(ch);
	/**
	 * Words chosen so far in a chained session, joined by single spaces. For example, choosing
	 * DATATYPE and pressing space gives "DATATYPE", and getDataTypeProposals then offers "DATATYPE
	 * (ASCII)".
	 */
	String proposalPrefix="";
	/**
	 * The entry last highlighted in the popup, as reported by the listener. Pressing space reads
	 * it to pick the follow-up list.
	 */
	CobolCompletionProposal lastProposal=null;
	/**
	 * The two WHEN entries share the replacement "WHEN". These display strings are what
	 * computeCompletionProposals compares to choose operators or the variable popup.
	 */
	static String whenFormat1="$XFD WHEN <Operator> Operand1 [Operand2]";
	static String whenFormat2="$XFD WHEN <data-name><Operator> Operand1 [Operand2]";
	/**
	 * Begins with a newline so it sits below any "Proposal=>" text put in front of it.
	 */
	static String defStatus="\nPress [Enter] or Double Click to Insert proposal, [Space] to view next proposal if available.";
	/**
	 * Shown as the empty-list message, or returned as hover text, while smap info is still
	 * loading.
	 */
	static String loadStatus="IntelliSense is loading...  Try again in a few clicks";
	
	/**
	 * These names are the replacement and display text of the $SET rows. They are also the keys
	 * compared against lastProposal.getDisplayString().
	 */
	static String compilerDirective="DIRECTIVE";
	static String runtimeDirective="RUNTIME";
	static String seqDirective="SEQUENTIAL";
	static String constDirective="CONSTANT";
	static String formatDirective="SOURCEFORMAT";
	static String assignDirective="ASSIGN";
	static String optionalDirective="OPTIONAL-FILE";
	static String noOptionalDirective="NOOPTIONAL-FILE";
	static String stdErrDirective="STDERR";
	static String noStdErrDirective="NOSTDERR";
	static String keyCompressDirective="KEYCOMPRESS";
	static String noKeyCompressDirective="NOKEYCOMPRESS"; 
	static String dataCompressDirective="DATACOMPRESS";
	static String noDataCompressDirective="NODATACOMPRESS";
	static String idxFormatDirective="IDXFORMAT";
	static String defByteDirective="DEFAULTBYTE";
	static String stickyPerfDirective="STICKY-PERFORM";
	static String noStickyPerfDirective="NOSTICKY-PERFORM";
	static String alterDirective="ALTER";
	static String noAlterDirective="NOALTER";
	static String apostDirective="APOST";
	static String quoteDirective="QUOTE";
	static String traceDirective="TRACE";
	static String noTraceDirective="NOTRACE";
	static String abendDirective="ABEND";
	static String noabendDirective="NOABEND";
	static String datatypeDirective="DATATYPE";
	static String signDirective="SIGN";
	static String packageDirective="PACKAGE";
	static String odoslideDirective="ODOSLIDE";
	static String noodoslideDirective="NOODOSLIDE";
	static String jdbcDirective="JDBC";
	static String modeDirective="MODE";
	static String cicsDirective="CICSECM";
	/**
	 * Used only as a display label; its row's replacement is the empty string, so choosing it
	 * inserts nothing before the switches dialog opens.
	 */
	static String hpswitchDirective="HP Compilation Switches";
	
	/**
	 * Each row holds {replacement, display string, description}. The description uses light
	 * HTML-like markup and is rewritten in place by the constructor.
	 */
	static String[][] $SET_PROPOSALS={
		{compilerDirective,compilerDirective,"<b>$SET DIRECTIVE</b></p>Elastic COBOL Compiler Directives"},
		{runtimeDirective,runtimeDirective,"<b>$SET RUNTIME \"-Dname=value\"</b></p>Elastic COBOL Runtime Directives"},
		{seqDirective,seqDirective,"<b>$SET SEQUENTIAL LINE | RECORD</b></p>The SEQUENTIAL Compiler directive determines whether, by default, "+
				"files with an explicit or implicit ORGANIZATION IS SEQUENTIAL clause in the SELECT statement are record sequential or line sequential."},
		{constDirective,constDirective,"<b>$SET CONSTANT 123 | \"ABC\"</b>"},
		{formatDirective,formatDirective,"<b>$SET SOURCEFORMAT FREE | FIXED | VARIABLE | TANDEM</b></p>The SOURCE FORMAT directive indicates that the source "
				+ "text or library text following the directive and continuing through a subsequent SOURCE FORMAT directive shall be treated as fixed "
				+ "form if FIXED is specified, or as free form if FREE is specified, or variable form if VARIABLE is specified."},
		{assignDirective,assignDirective,"<b>$SET ASSIGN DYNAMIC | EXTERNAL</b></p>The ASSIGN Compiler directive specifies whether the default file assignment is "
				+ "dynamic or external.</p>If ASSIGN\"EXTERNAL\" is specified as a directive, and the SELECT statement is coded like this:</p>   select fd-name</p> "
				+ "       assign to var1</p>then COBOL treats the SELECT as if it were coded like this:</p>   select fd-name</p>        assign to external "
				+ "var1"},
		{optionalDirective,optionalDirective,"<b>$SET OPTIONAL-FILE</b></p>If OPTIONAL-FILE is specified, all file assignments from that point onwards are "
				+ "treated as if OPTIONAL were specified."},
		{noOptionalDirective,noOptionalDirective,"<b>$SET NOOPTIONAL-FILE</b></p>If NOOPTIONAL-FILE is specified, all file assignment from that point onwards "
				+ "is treated in standard fashion, using OPTIONAL only if specified."},
		{stdErrDirective,stdErrDirective,"<b>$SET STDERR</b></p>STDERR sets the compiler error output to be standard error."},
		{noStdErrDirective,noStdErrDirective,"<b>$SET NOSTDERR</b></p>STDERR sets the compiler error output to be standard output."},
		{keyCompressDirective,keyCompressDirective,"<b>$SET KEYCOMPRESS &lt;value&gt;</b></p>Set the keycompression value. This value is made available to the indexed file "
				+ "runtimes, but may only be used in certain file systems."},
		{noKeyCompressDirective,noKeyCompressDirective,"<b>$SET NOKEYCOMPRESS</b></p>Disable keycompression"},
		{dataCompressDirective,dataCompressDirective,"<b>$SET DATACOMPRESS &lt;value&gt;</b></p>Set the datacompression value. This value is made available "
				+ "to the indexed file runtimes, but may only be used in certain file systems."},
		{noDataCompressDirective,noDataCompressDirective,"<b>$SET NODATACOMPRESS</b></p>Disable datacompression"},
		{idxFormatDirective,idxFormatDirective,"<b>$SET IDXFORMAT &lt;value&gt;</b></p>Set the idxformat value. This value is made available to the indexed file "
				+ "runtimes, but may only be used in certain file systems."},
		{defByteDirective,defByteDirective,"<b>$SET DEFAULTBYTE \"integer-1\"</b></p>DEFAULTBYTE sets the default byte with which to fill memory. Integer-1 is the "
				+ "ASCII value (0-255) to use. The default is 0. The most common alternative is 32 (space). To ensure that this directive takes effect, use it "
				+ "before the identification division, or use the command line compiler option."},
		{stickyPerfDirective,stickyPerfDirective,"<b>$SET STICKY-PERFORM</b></p>STICKY-PERFORM is the ANSI described manner of PERFORM, but not the manner of "
				+ "PERFORM that most programmers expect; its use is discouraged. NOSTICKY-PERFORM allows more flexibility in the usage of PERFORM and is the "
				+ "form of PERFORM most programmers expect, allowing recursive PERFORM calls."},
		{noStickyPerfDirective,noStickyPerfDirective,"<b>$SET NOSTICKY-PERFORM</b></p>NOSTICKY-PERFORM allows more flexibility in the usage of PERFORM and is the"
				+ " form of PERFORM most programmers expect, allowing recursive PERFORM calls."},
		{alterDirective,alterDirective,"<b>$SET ALTER</b></p>Allows the ALTER verb in the COBOL program. Certain optimizations may be made if there is a "
				+ "guarantee that no ALTER will be done."},
		{noAlterDirective,noAlterDirective,"<b>$SET NOALTER</b></p>Does not allow the ALTER verb in the COBOL program. Certain optimizations may be made if "
				+ "there is a guarantee that no ALTER will be done."},
		{apostDirective,apostDirective,"<b>$SET APOST</b></p>APOST sets the QUOTES figurative constant to be the apostrophe (')."},
		{quoteDirective,quoteDirective,"<b>$SET QUOTE</b></p>QUOTE sets the QUOTES figurative constant to be the double quotation marks (\")."},
		{traceDirective, traceDirective,"<b>$SET TRACE</b></p>TRACE turns on tracing"},
		{noTraceDirective,noTraceDirective,"<b>$SET NOTRACE</b></p>NOTRACE turns off tracing"},
		{abendDirective, abendDirective, "<b>$SET ABEND</b></p>ABEND enables CICS transaction ABEND processing"},
		{noabendDirective, noabendDirective, "<b>$SET NOABEND</b></p>NOABEND disables CICS transaction ABEND processing"},
		{datatypeDirective, datatypeDirective, "<b>$SET DATATYPE(&lt;value&gt;)</b></p>value=ELASTICCOBOL|ASCII|NEWASCII|ACU|EBCDIC|NEWEBCDIC|HP|MF|RM|AIX</b>"},
		{signDirective, signDirective, "<b>$SET SIGN(&lt;value&gt;)</b></p>value=ELASTICCOBOL|ASCII|NEWASCII|ACU|EBCDIC|NEWEBCDIC|HP|MF|RM|AIX</b>"},
		{packageDirective,packageDirective, "<b>$SET PACKAGE&lt;value&gt;</b></p>Specify package name"},
		{odoslideDirective, odoslideDirective, "<b>$SET ODOSLIDE</b></p>Generate OCCURS arrays exactly the size specifies in the DEPENDING ON variable within enclosing groups"},
		{noodoslideDirective, noodoslideDirective, "<b>$SET NOODOSLIDE</b></p>Generate OCCURS arrays such that they allocate the maximum size within enclosing groups (default)"},
		{jdbcDirective, jdbcDirective, "<b>$SET JDBC 1|2|3|4</b></p>SQL JDBC level to parameter (1,2,3,4)"},
		{modeDirective, modeDirective, "<b>$SET MODE ANSI|ORACLE|DB2</b></p>SQL Process statements and return results in given parameter mode (ANSI, ORACLE, DB2). "
				+ "DB2 mode simulates DB2 for z/OS on other databases such that error DB2 SQLCODEs are translated from SQLSTATEs and SAVEPOINT-protected "
				+ "INSERT/UPDATE/DELETE statements do not abort transactions upon error"},
		{cicsDirective, cicsDirective, "<b>$SET CICSECM(option...)</b></p>CICS preprocessor directives</p>" +
                "<b>LINKAGE=YES|NO</b>  The CICS preprocessor LINKAGE option enables you to control whether or not " +
                "the preprocessor inserts the DFHEIBLK and COMMAREA into a program's Linkage Section and updates the " +
                "USING clause of the PROCEDURE DIVISION header."},
		{"",hpswitchDirective,"<b>$SET [Xn={ON|OFF } [, Xr={ON|OFF }]...]</b></p>where Xn and Xr are compilation switches. The ten software switches are " +
		"of the form, Xn, where n is an integer in the range 0 through 9."}
		};
	
	/**
	 * Each pair is an operator symbol and its meaning. getXFDConditionalOps inserts and shows the
	 * symbol and uses the meaning as its description.
	 */
	static String[][] xfdOperators={
		{"<=","IS LESS THAN OR EQUAL TO"},
		{"<","IS LESS THAN"},
		{"=","IS EQUAL TO"},
		{">=","IS GREATER THAN OR EQUAL TO"},
		{">","IS GREATER THAN"},
		{"><","IS BETWEEN"},
		{"!<=","NOT LESS OR EQUAL TO"},
		{"!<","NOT LESS THAN"},
		{"!=","NOT EQUAL TO"},
		{"!>=","NOT GREATER THAN OR EQUAL TO"},
		{"!>","NOT GREATER THAN"},
		{"!><","NOT BETWEEN"}
		};
	/**
	 * Appended to the first WHEN row's description so it also lists the operators.
	 */
	static String xfdWhenParams="<b>Operator</b>     <b>Desc</b></p>"
			+ "   &lt;=              IS LESS THAN OR EQUAL TO</p>"
			+ "   &lt;                 IS LESS THAN</p>"
			+ "   =                 IS EQUAL TO</p>"
			+ "   &gt;=              IS GREATER THAN OR EQUAL TO</p>"
			+ "   &gt;                 IS GREATER THAN</p>"
			+ "   &gt;&lt;              IS BETWEEN</p>"
			+ "   !&lt;=             NOT LESS OR EQUAL TO</p>"
			+ "   !&lt;                NOT LESS THAN</p>"
			+ "   !=                NOT EQUAL TO</p>"
			+ "   !&gt;=             NOT GREATER THAN OR EQUAL TO</p>"
			+ "   !&gt;                NOT GREATER THAN</p>"
			+ "   !&gt;&lt;             NOT BETWEEN</p></p>"
			+ "<b>Operand1</b> value to be used in condition.</p>"
			+ "<b>Operand2</b> value to be used in condition.";
	
	/**
	 * Same three columns as the $SET table. The two WHEN rows differ only in display string and
	 * description.
	 */
	static String[][] XFD_PROPOSALS={
		{"ALPHA","ALPHA","<b>$XFD ALPHA</b></p>The ALPHA directive treats a data item as alphanumeric, even when it is declared as numeric in the COBOL program."},
		{"BINARY","BINARY","<b>$XFD BINARY</b></p>The BINARY directive is used to specify that the data in the field could be alphanumeric data of any "
				+ "classification."},
		{"DATE=","DATE=<date-format>","<b>$XFD DATE=...</b></p>The DATE directive differentiates dates from other datatypes.</p>For e.g.</p>   $XFD DATE=YYMMDD</p>     "
				+ "   05 date-field pic 9(6)."},
		{"FILE=","FILE=\"<filename>\"","<b>$XFD FILE=\"&lt;filename&gt;\"</b></p>The FILE directive supplies a name from which the XFD file name is formed. This "
				+ "directive is required only when the default file name obtained from the 01 starting field in the COBOL code is non specific.For e.g.</p>   $XFD "
				+ "FILE=\"ACCOUNTS.xml\"</p>    01 ACC-01-CRD.</p>       05 PAY-CC PIC X(05)."},
		{"MULTI","MULTI","<b>$XFD MULTI FILE=\"myfile.xml\"</b></p>When specified in the FILE section of the COBOL program, the MULTI directive automatically includes "
				+ "all 01 record layouts for a specific file within a single XFD file</p>For e.g.</p></p> FILE SECTION.</p>$XFD MULTI FILE=\"file.xml\"</p> FD MYFILE.</p> "
				+ "01 FILE-REC1...</p> 01 FILE-REC2...</p> 01 FILE-REC3...</p></p>The resultant XFD file will contain all 3 layouts."},
		{"NAME=","NAME=<field-name>","<b>$XFD NAME=&lt;field-name&gt;</b></p>The NAME directive assigns a new field name to the data item. You can use the "
				+ "NAME directive to prevent duplicate field names.</p>For e.g.</p>   $XFD NAME=MISC-DATA</p>        05 FILLER pic X(30)."},
		{"USE GROUP","USE GROUP","<b>$XFD USE GROUP</b></p>The USE GROUP directive combines elements contained in a group data item into the XFD as a single field, "
				+ "instead of using the individual elements contained in the group."},
		{"USE OCCURS","USE OCCURS","<b>$XFD USE OCCURS</b></p>The USE OCCURS directive generates XFD information that gets used by the RecordEditor to represent "
				+ "each occurs value as a column, instead of representing the occurs field as a single column which is the default behavior.</p>"
				+ " Note: Occurs fields that have a dependency clause will always be flattened to the max possible value irrespective of any directives specified.</p>"
				+ "For e.g.</p> 01 A.</p>$XFD USE OCCURS</p>   03 B pic x occurs 2 times.</p>"
				+ "$XFD USE OCCURS</p>   03 C occurs 2 times.</p>         05 D pic x(2).</p></p>"
				+ "translates to the following columns and (lengths) in the table.</p>B_1(1), B_2(1), D_1(2), D_2(2)</p>"
				+ "The resultant occurs columns get created with the index as prefix values.ie fieldname_<idx>"},
		{"WHEN",whenFormat1,"<b>$XFD WHEN &lt;Operator&gt; Operand1 [Operand2]</b></p>Use this format of the WHEN directive in the FILE section with files that have "
				+ "multiple 01 record layouts.The directive generates into the XFD information that identifies the field and the condition to be satisfied in order "
				+ "to use the layout.It can be used on multiple fields so as to create a complex condition.</p>Do not use this format of the WHEN directive on fields "
				+ "that are part of a redefined/redefines structure.Also this directive can only be used on fields that will be represented as individual columns in "
				+ "the output xml.</p>For e.g.</p></p>   01  FILE1-REC1.</p>  $XFD WHEN = \"1\"</p>       05 F11-FIELD1 PIC X(1).</p>  $XFD WHEN != \"A\"</p>      "
				+ " 05 F11-FIELD2 PIC X(1).</p>       05 F11-FIELD3 PIC X(1).</p>       05 F11-FIELD4 PIC X(27).</p></p>   01  FILE1-REC2.</p>  $XFD WHEN = "
				+ "\"2\"</p>       05 F12-FIELD1 PIC X(1).</p>  $XFD WHEN != \"B\"</p>       05 F12-FIELD2 PIC X(1).</p>       05 F12-FIELD3 PIC X(1).</p>       05 "
				+ "F12-FIELD4 PIC X(27).</p></p>"+xfdWhenParams},
		{"WHEN",whenFormat2,"<b>$XFD WHEN &lt;data-name&gt; &lt;Operator&gt; Operand1 [Operand2]</b></p>Use this format of the WHEN directive to include redefined "
				+ "structures.Specify this directive before the redefines you wish to include in the xfd output. The conditional operation is enforced upon the "
				+ "<data-name> field.The <data-name> field should be a column output in the xfd and should not be part of a redefined/redefines structure."
				+ "</p>The xfd xml output represents the data-name field as attribute xfdvar.</p></p>For e.g.</p>"
				+ "$XFD </p> 01 GROUP3.</p>    05 SUB-GROUP30 PIC X.</p>    05 SUB-GROUP31.</p>       10 SUB-GROUP311 PIC X.</p>       "
				+ "10 SUB-GROUP312 PIC X.</p>$XFD  WHEN SUB-GROUP30 = \"A\"     </p>    05 SUB-GROUP32 REDEFINES SUB-GROUP31.</p> "
				+ "      10 SUB-GROUP321 PIC X.</p>       10 SUB-GROUP322 PIC X.</p>"},
		{"VAR-LENGTH","VAR-LENGTH","<b>$XFD VAR-LENGTH</b></p>The VAR-LENGTH directive when used in combination with either ALPHA or BINARY directives,"
				+ "requests that the data item that immediately follows the directive be assigned a type that implies variable length."},
		};

	/**
	 * Refreshed by each computeCompletionProposals call and read by the helpers and the dialog's
	 * OK handlers.
	 */
	IDocument document;
	ITextViewer viewer;
	int offset;
	/**
	 * Value lists for the follow-up methods. Each follow-up wraps every value into a replacement
	 * with proposalPrefix in front.
	 */
	String[] SOURCEFORMAT_PROPOSALS={
		"FREE",
		"FIXED",
		"VARIABLE",
		"TANDEM"
		};
	String[] SEQUENTIAL_PROPOSALS={
		"LINE",
		"RECORD"
		};
	String[] ASSIGN_PROPOSALS={
		"DYNAMIC",
		"EXTERNAL"
		};
	/**
	 * Shared by the DATATYPE and SIGN follow-ups; each value is inserted inside parentheses.
	 */
	String[] DATATYPE_PROPOSALS={
		"ELASTICCOBOL",
		"ASCII",
		"NEWASCII",
		"ACU",
		"EBCDIC",
		"NEWEBCDIC",
		"HP",
		"MF",
		"RM",
		"AIX"
		};
	String[] JDBC_PROPOSALS = { 
		"1",
		"2", 
		"3", 
		"4"
		};
	String[] MODE_PROPOSALS ={
		"ANSI",
		"ORACLE",
		"DB2"
		};
	/**
	 * Inserted inside parentheses directly after the CICSECM word.
	 */
	String[] CICS_PROPOSALS = {
		"LINKAGE=YES", 
		"LINKAGE=NO"
		};

	/**
	 * Lets the user pick which compiled program a copy file's smap comes from. If no program or
	 * only one is associated, it just shows a message and leaves the smap unchanged.
	 */
	public void setCobolCompletionProgram(){
		IFileEditorInput input = (IFileEditorInput) cobolEditor.getEditorInput();
		String[] progList=null;
		progList=projectInfo.getCopyfileSourcesAsStrings(input.getFile());
		if(progList==null||progList.length==0)
			JOptionPane.showMessageDialog(null,"This copyfile is currently not associated with a COBOL program that has been compiled");
		else if(progList.length==1)
			JOptionPane.showMessageDialog(null,"This copyFile can currently be only associated with the following COBOL program:\n"+progList[0]);
		else{
			// The dialog lists progList as choices; cancelling returns null, which ends the
			// method.
			String progName=(String)JOptionPane.showInputDialog(null,"The ContentAssist feature requires the copyfile to be associated with a program:\n"+
							"Select a program from the list below" ,"ContentAssist program selection",JOptionPane.PLAIN_MESSAGE, null, progList,null);
			if(progName==null||progName.isEmpty())
				return;
			else{
				// Keeps the file name without directory or extension and turns hyphens into
				// underscores. For example, ".../PAY-CALC.cbl" becomes base "PAY_CALC".
				progName=progName.substring(progName.lastIndexOf(File.separatorChar)+1);
				if(progName.lastIndexOf('.')!=-1)
					progName=progName.substring(0,progName.lastIndexOf('.'));
				smapBase=smapFolder+File.separator + progName.replace('-', '_');
			}
			// The "_Prc_" variant is preferred. When neither candidate is an existing
			// non-directory file, smapFile is cleared so getsmapSrcPath retries later.
			smapFile=new File(smapBase+"_Prc_.java.smap");
			smapFile=CobolCore.getExistingFile(smapFile);
			if(smapFile==null||smapFile.isDirectory()){
				smapFile=new File(smapBase+".java.smap");
				smapFile=CobolCore.getExistingFile(smapFile);
				if(smapFile==null||smapFile.isDirectory()){
					smapFile=null;
					return;
				}
			}
			// Starts building variable info for the chosen smap path.
			CobolCore.createSmapVarInfo(smapFile.getAbsolutePath());
		}
	}

	/**
	 * Rewrites the description tables, installs the session listener, then derives smapBase from
	 * the editor's file and starts loading smap info if a smap already exists.
	 */
	public CobolCompletionProcessor(CobolEditor cobolEditor, CobolContentAssistant assistant){
		String unicodeCode="";
		char cn = (char)7;
		unicodeCode=String.valueOf(cn);
		String label;
		// The marker cn stands in for spaces that directly follow a word character, which stay
		// plain spaces. Every other space becomes spaceInd. For example, "</p>   select" keeps
		// none of its three spaces plain, while "Set the" keeps its one.
		for(int i=0;i<XFD_PROPOSALS.length;i++){
			// The tables are static and changed in place, so each new processor runs this again. A
			// second pass changes nothing, because the plain spaces left all follow word
			// characters.
			label=XFD_PROPOSALS[i][2].replaceAll("\\b "," ".replace(" ", unicodeCode));
			label=label.replaceAll(" ", spaceInd);
			label=label.replaceAll(unicodeCode," ");
			XFD_PROPOSALS[i][2]=label;
		}
		for(int i=0;i<$SET_PROPOSALS.length;i++){
			label=$SET_PROPOSALS[i][2].replaceAll("\\b "," ".replace(" ", unicodeCode));
			label=label.replaceAll(" ", spaceInd);
			label=label.replaceAll(unicodeCode," ");
			$SET_PROPOSALS[i][2]=label;
		}
		this.assistant=assistant;
		// The listener ties calls of one session together. Start clears insertionOffset and resets
		// the messages, end drops the chain, and selection changes record the highlighted entry.
		this.assistant.addCompletionListener(new ICompletionListener(){

			@Override
			public void assistSessionStarted(ContentAssistEvent event) {
				// Makes the next compute call record its caret as this session's insertion point.
				insertionOffset=-1;
				assistant.setShowEmptyList(false);
				assistant.setEmptyMessage("");
				assistant.setStatusMessage(defStatus);
			}

			@Override
			public void assistSessionEnded(ContentAssistEvent event) {
				// Clearing here keeps a half-built chain from leaking into the next session.
				proposalPrefix="";
				lastProposal=null;
				assistant.setStatusMessage(defStatus);
			}

			@Override
			public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
				if(proposal instanceof CobolCompletionProposal)
					lastProposal=(CobolCompletionProposal)proposal;				
			}
			
		});
		assistant.setStatusLineVisible(true);
		assistant.setStatusMessage(defStatus);
		isWkspResource=true;
		isCopyFile=false;
		this.cobolEditor=cobolEditor;
		// Only file editor inputs can be mapped to a project and smap folder; any other input
		// disables assist.
		if (this.cobolEditor.getEditorInput() instanceof IFileEditorInput) {
			isWkspResource=true;
			IFileEditorInput input = (IFileEditorInput) this.cobolEditor.getEditorInput();
			proj = input.getFile().getProject();
			// A file counts as program source only if its path contains the configured COBOL
			// source folder name and CobolCore accepts it as a COBOL file.
			if(input.getFile().getProjectRelativePath().toOSString().contains(CobolCore.getCobolFolderName(proj, "cobol_srcfolder_name")) && 
				CobolCore.isCobolFile(input.getFile()))
				isCopyFile=false;
			else isCopyFile=true;
			// The smap files are looked up in the project's build intermediate folder, converted
			// to an OS path.
			smapFolder=URIUtil.toPath(CobolCore.getFolderResource(proj, CobolCore.getBuildIntermediateFolder(proj)).getLocationURI()).toOSString();
			projectInfo=CobolCore.getProjectInfo(proj);
			if(isCopyFile&&projectInfo!=null) {
				fileName=URIUtil.toPath(input.getFile().getLocationURI()).toOSString();
				// Strips directory and extension from the last compiling source. If the result is
				// empty, smapBase is left as it was.
				String lastProg=projectInfo.getCopyFileLastCompileSrc(fileName);
				if(!lastProg.isEmpty()){
					lastProg=lastProg.substring(lastProg.lastIndexOf(File.separatorChar)+1);
					if(lastProg.lastIndexOf('.')!=-1)
						lastProg=lastProg.substring(0,lastProg.lastIndexOf('.'));
					smapBase=smapFolder+File.separator + lastProg.replace('-', '_');
				}
			}
			else{
				// For program source, the smap base is the file's own name without extension, with
				// hyphens turned into underscores.
				String className = input.getFile().getName();
				if(className.lastIndexOf('.')!=-1)
					className=className.substring(0,className.lastIndexOf('.'));
				smapBase=smapFolder+File.separator + className.replace('-', '_');
			}
			// The same two-step lookup as setCobolCompletionProgram. When no smap exists yet, the
			// constructor returns early and loading is left to later calls.
			smapFile=new File(smapBase+"_Prc_.java.smap");
			smapFile=CobolCore.getExistingFile(smapFile);
			if(smapFile==null||smapFile.isDirectory()){
				smapFile=new File(smapBase+".java.smap");
				smapFile=CobolCore.getExistingFile(smapFile);
				if(smapFile==null||smapFile.isDirectory()){
					smapFile=null;
					return;
				}
			}
			CobolCore.createSmapVarInfo(smapFile.getAbsolutePath());
		}
		else isWkspResource=false;
	}

	/**
	 * Returns the cached smap path, or searches again using smapBase. This lets a smap created by
	 * a later compile be picked up without reopening the editor.
	 */
	private String getsmapSrcPath() {
		if(smapFile!=null)
			return smapFile.getAbsolutePath();
		smapFile=new File(smapBase+"_Prc_.java.smap");
		smapFile=CobolCore.getExistingFile(smapFile);
		if(smapFile==null||smapFile.isDirectory()){
			smapFile=new File(smapBase+".java.smap");
			smapFile=CobolCore.getExistingFile(smapFile);
			if(smapFile==null||smapFile.isDirectory()){
				smapFile=null;
				return null;
			}
		}
		return smapFile.getAbsolutePath(); 
	}

	// returns a list of completion proposals based on the specified location
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int documentOffset) {
		// Files outside the workspace get no proposals.
		if(!isWkspResource)
			return null;
		// Records the session start only once, since insertionOffset stays fixed until the
		// listener resets it.
		if(insertionOffset==-1)
			insertionOffset=documentOffset;
		this.viewer=viewer;
		offset=documentOffset;
		document=this.viewer.getDocument();
		// While the popup is open, this call either chains from the highlighted entry after a
		// space or filters the current list by the typed word.
		if(assistant.isProposalActive()){
			// getLastWord returns the run ending at offset-1 plus the one character after it. If
			// offset-1 holds a space, the result is only the character at offset.
			String lastWord=getLastWord(document,offset-1);
			// A space or line break here means the user pressed space to move on. The highlighted
			// entry's replacement is appended to proposalPrefix and its display string picks the
			// follow-up list or dialog.
			if(lastWord.equals(" ")||lastWord.equals("\r")||lastWord.equals("\n")){
				offset--;
				// Relies on lastProposal being set by the listener's selectionChanged.
				proposalPrefix=proposalPrefix+(proposalPrefix.isEmpty()?"":" ")+lastProposal.getReplacementString();
				assistant.setStatusMessage("Proposal=> "+proposalPrefix+defStatus);
				if(lastProposal.getDisplayString().equals(hpswitchDirective))
					return getHPSwitchProposals();
				if(lastProposal.getDisplayString().equals(cicsDirective))
					return getCICSProposals();
				if(lastProposal.getDisplayString().equals(modeDirective))
					return getmodeProposals();
				if(lastProposal.getDisplayString().equals(jdbcDirective))
					return getjdbcProposals();
				if(lastProposal.getDisplayString().equals(datatypeDirective) || lastProposal.getDisplayString().equals(signDirective))
					return getDataTypeProposals();
				if(lastProposal.getDisplayString().equals(assignDirective))
					return getAssignProposals();
				if(lastProposal.getDisplayString().equals(formatDirective))
					return getFormatProposals();
				if(lastProposal.getDisplayString().equals(constDirective))
					return getConstantProposals();
				if(lastProposal.getDisplayString().equals(seqDirective))
					return getSequentialProposals();
				if(lastProposal.getDisplayString().equals(runtimeDirective))
					return getRuntimeProposals();
				if(lastProposal.getDisplayString().equals(compilerDirective))
					return getDirectiveProposals();
				// Format 1 goes straight to operators. Format 2 opens the variable popup so the
				// data-name comes first.
				if(lastProposal.getDisplayString().equals(whenFormat1))
					return getXFDConditionalOps();
				if(lastProposal.getDisplayString().equals(whenFormat2))
					return getVariableProposals(null);
				// With no follow-up, the chain is complete. The accumulated prefix replaces the
				// text typed since the session start, from insertionOffset to the caret; with an
				// empty prefix, the highlighted proposal applies itself.
				if(!proposalPrefix.isEmpty()){
					try {
						document.replace(insertionOffset, documentOffset-insertionOffset, proposalPrefix);
					} catch (BadLocationException e) {
						ECErrorDialog.openError(winTitle,"Location Error", e);
					}
				}
				else lastProposal.apply(document);
				// Returning null lets the popup close after the text has been written.
				return null;
			}
			// Filters the stored names by prefix. For example, with proposals
			// {"MAIN-PARA","MAIN-EXIT","END-PARA"} and typed "MAIN", two proposals replace the
			// typed word.
			if(proposals==null||proposals.length<=0) return null;
			if(lastWord.trim().isEmpty()) return null;
			// Upper-cases for lists of upper-case keywords. Lists with caseIgnore false, such as
			// CALL and COPY, match on exact case.
			if(caseIgnore) lastWord=lastWord.trim().toUpperCase();
			ArrayList<CobolCompletionProposal> ret=new ArrayList<CobolCompletionProposal>();
			for(int i=0;i<proposals.length;i++)
				if(proposals[i].startsWith(lastWord))
					if(addQuotes){
						String tempStr="\""+proposals[i]+"\"";
						// The replacement starts where the typed word starts and replaces its
						// length; the cursor ends after the inserted text, including quotes when
						// added.
						ret.add(new CobolCompletionProposal(tempStr,offset-lastWord.length(),lastWord.length(),tempStr.length()));
					}
					else ret.add(new CobolCompletionProposal(proposals[i],offset-lastWord.length(),lastWord.length(),proposals[i].length()));
			return ret.toArray(new CobolCompletionProposal[ret.size()]);
		}
		// If the document has no partitioner yet, one is created from the plugin's text tools and
		// connected, so content types can be read.
		CobolTextTools cobolTextTools = CobolPlugin.getDefault().getCobolTextTools();
        IDocumentPartitioner partitioner = document.getDocumentPartitioner();
        if (partitioner == null) {
            partitioner = cobolTextTools.createDocumentPartitioner();
            partitioner.connect(document);
            document.setDocumentPartitioner(partitioner);
        }
        String contentType = partitioner.getContentType(offset);
		// No proposals are offered in ignored areas, comments or string literals.
		if(contentType.equals("__cobol_ignore_area"))
			return null;
		if(contentType.equals("__cobol_single_line_comment"))
			return null;
		if(contentType.equals("__cobol_multi_line_comment"))
			return null;
		if(contentType.equals("__cobol_string") || contentType.equals("__cobol_string"))
			return null;
		
		// Reading from offset-2 skips the space that triggered assist. The run before it plus that
		// space is returned, and trimming leaves the preceding word, for example "MOVE".
		String lastStr = getLastWord(document,offset-2).trim();
		if(lastStr.trim().isEmpty())
			return null;
		boolean leadingSpace=false;
		IRegion lineInfo;
		try {
			// leadingSpace is true when the character before the caret is not a space, meaning
			// assist was invoked directly after a word rather than after a typed space.
			if(document.getChar(offset-1)!=' ') leadingSpace=true;
			lineInfo=document.getLineInformationOfOffset(offset);
		} catch (BadLocationException e) {
			ECErrorDialog.openError(winTitle,"Location Error", e);
			return null;
		}
		// Defaults for the static lists below. getCallProgramProposals and getCopyBookProposals
		// switch them.
		caseIgnore=true;
		addQuotes=false;
		if(lastStr.equalsIgnoreCase("$SET")){
			return get$SetProposals();
		}
		try {
			// The line text from its start to the caret must end in "$set", one or more spaces,
			// the keyword and a trailing space, in any case. \Q..\E keeps '$' literal. For
			// example, "      $SET SOURCEFORMAT " offers FREE, FIXED and so on.
			if(document.get(lineInfo.getOffset(),offset-lineInfo.getOffset()).matches("(?i).*\\Q$set\\E +directive ")){
				return getDirectiveProposals();
			}
			if(document.get(lineInfo.getOffset(),offset-lineInfo.getOffset()).matches("(?i).*\\Q$set\\E +runtime ")){
				return getRuntimeProposals();
			}
			if(document.get(lineInfo.getOffset(),offset-lineInfo.getOffset()).matches("(?i).*\\Q$set\\E +sequential ")){
				return getSequentialProposals();
			}
			if(document.get(lineInfo.getOffset(),offset-lineInfo.getOffset()).matches("(?i).*\\Q$set\\E +constant ")){
				return getConstantProposals();
			}
			if(document.get(lineInfo.getOffset(),offset-lineInfo.getOffset()).matches("(?i).*\\Q$set\\E +sourceformat ")){
				return getFormatProposals();
			}
			if(document.get(lineInfo.getOffset(),offset-lineInfo.getOffset()).matches("(?i).*\\Q$set\\E +assign ")){
				return getAssignProposals();
			}
			if(document.get(lineInfo.getOffset(),offset-lineInfo.getOffset()).matches("(?i).*\\Q$set\\E +datatype ")){
				return getDataTypeProposals();
			}
			if(document.get(lineInfo.getOffset(),offset-lineInfo.getOffset()).matches("(?i).*\\Q$set\\E +jdbc ")){
				return getjdbcProposals();
			}
			if(document.get(lineInfo.getOffset(),offset-lineInfo.getOffset()).matches("(?i).*\\Q$set\\E +mode ")){
				return getmodeProposals();
			}
			if(document.get(lineInfo.getOffset(),offset-lineInfo.getOffset()).matches("(?i).*\\Q$set\\E +CICSECM ")){
                return getCICSProposals();
            }
		} catch (BadLocationException e) {
			ECErrorDialog.openError(winTitle,"Location Error", e);
			return null;
		}
		// Copybooks are offered only right after "COPY " has been typed, not when assist is
		// invoked against the word.
		if(lastStr.equalsIgnoreCase("COPY")&&!leadingSpace)
			return getCopyBookProposals();
		if(lastStr.equalsIgnoreCase("$XFD"))
			return getXFDProposals();
		try {
			// The second pattern also accepts one data-name between WHEN and the caret, so both
			// WHEN formats reach the operator list.
			if(document.get(lineInfo.getOffset(),offset-lineInfo.getOffset()).matches("(?i).*\\Q$xfd\\E +when ")||
					document.get(lineInfo.getOffset(),offset-lineInfo.getOffset()).matches("(?i).*\\Q$xfd\\E +when +\\S+ ")){
				return getXFDConditionalOps();
			}
		} catch (BadLocationException e) {
			ECErrorDialog.openError(winTitle,"Location Error", e);
			return null;
		}
		// Invoked directly after a word: the variable popup is filtered by that word and replaces
		// it from its start.
		if(leadingSpace) return getVariableProposals(lastStr);
		if(lastStr.equalsIgnoreCase("CALL")) return getCallProgramProposals();
		if(lastStr.equalsIgnoreCase("PERFORM")) return getParaSectionProposals();
		// File-oriented verbs offer file names from the smap.
		if(lastStr.equalsIgnoreCase("INPUT")||
			lastStr.equalsIgnoreCase("I-O")||
			lastStr.equalsIgnoreCase("EXTEND")||
			lastStr.equalsIgnoreCase("OUTPUT")||
			lastStr.equalsIgnoreCase("READ")||
			lastStr.equalsIgnoreCase("CLOSE")||
			lastStr.equalsIgnoreCase("DELETE")||
			lastStr.equalsIgnoreCase("START")) return getFileNameProposals();	
		// WRITE and REWRITE take a record name.
		if(lastStr.equalsIgnoreCase("WRITE")||lastStr.equalsIgnoreCase("REWRITE")) return getRecordProposals();
		// Verbs, prepositions and comparison operators that are followed by a data item open the
		// unfiltered variable popup at the session start.
		if(lastStr.equalsIgnoreCase("ACCEPT")||
			lastStr.equalsIgnoreCase("ADD")||
			lastStr.equalsIgnoreCase("BY")||
			lastStr.equalsIgnoreCase("AND")||
			lastStr.equalsIgnoreCase("COMPUTE")||
			lastStr.equalsIgnoreCase("CORR")||
			lastStr.equalsIgnoreCase("CORRESPONDING")||
			lastStr.equalsIgnoreCase("DISPLAY")||
			lastStr.equalsIgnoreCase("DIVIDE")||
			lastStr.equalsIgnoreCase("EQUAL")||
			lastStr.equalsIgnoreCase("FROM")||
			lastStr.equalsIgnoreCase("GIVING")||
			lastStr.equalsIgnoreCase("IF")||
			lastStr.equalsIgnoreCase("INSPECT")||
			lastStr.equalsIgnoreCase("INTO")||
			lastStr.equalsIgnoreCase("MOVE")||
			lastStr.equalsIgnoreCase("MULTIPLY")||
			lastStr.equalsIgnoreCase("OF")||
			lastStr.equalsIgnoreCase("OR")||
			lastStr.equalsIgnoreCase("REDEFINES")||
			lastStr.equalsIgnoreCase("REMAINDER")||
			lastStr.equalsIgnoreCase("RENAMES")||
			lastStr.equalsIgnoreCase("RETURNING")||
			lastStr.equalsIgnoreCase("SEARCH")||
			lastStr.equalsIgnoreCase("SET")||
			lastStr.equalsIgnoreCase("STRING")||
			lastStr.equalsIgnoreCase("SUBTRACT")||
			lastStr.equalsIgnoreCase("TALLYING")||
			lastStr.equalsIgnoreCase("THAN")||
			lastStr.equalsIgnoreCase("TO")||
			lastStr.equalsIgnoreCase("UNSTRING")||
			lastStr.equalsIgnoreCase("INITIALIZE")||
			lastStr.equalsIgnoreCase("=")||
			lastStr.equalsIgnoreCase(">")||
			lastStr.equalsIgnoreCase("<")||
			lastStr.equalsIgnoreCase(">=")||
			lastStr.equalsIgnoreCase("<=")) return getVariableProposals(null);		
		return null;
	}
	
	/**
	 * Builds one proposal per $SET row that inserts column 0 at the session start, shows column 1
	 * and carries column 2 as its description.
	 */
	private ICompletionProposal[] get$SetProposals() {
		CobolCompletionProposal[] ret= new CobolCompletionProposal[$SET_PROPOSALS.length];
		for(int i=0;i<$SET_PROPOSALS.length;i++)
			ret[i]=new CobolCompletionProposal($SET_PROPOSALS[i][0],insertionOffset,0,$SET_PROPOSALS[i][0].length(),
					null,$SET_PROPOSALS[i][1],null,$SET_PROPOSALS[i][2]);
		return ret;
	}

	/**
	 * Returns hover text for a COBOL name, optionally qualified by a group. While the smap's maps
	 * are not ready, it returns the loading message or null. With searchObjectType it only reports
	 * object-typed items, as "suffix.name".
	 */
	public String getVariableHoverInfo(String var,String group,boolean searchObjectType){
        if(getsmapSrcPath()==null)
            return null;
        CobolSmapProgInfo smapProgInfo=CobolCore.getSmapProgInfo(smapFile.getAbsolutePath());
        if(smapProgInfo==null) return null;
		TreeMap<String,CobolVariableElement> elementMap=smapProgInfo.getVariableMap();
		if(elementMap==null){
			if(smapProgInfo.isLoading())return loadStatus;
			else return null;
		}
		// In translate mode, the key is lower-cased and each " of " is folded to "_of_". Hyphens
		// are kept.
		if(smapProgInfo.isTranslateOn()){
		    if(var.indexOf("(")!=-1)	var=var.substring(0,var.indexOf("("));
		    String key=var.toLowerCase();
		    key=key.replaceAll("(\\s)+of(\\s)+", "_of_");
		    if(!group.isEmpty())
		        key=key+"_of_"+group.toLowerCase().replaceAll("(\\s)+of(\\s)+", "_of_");
		    // getCobol2JavaVar may give ready text, which is returned as the hover itself; any
		    // other non-null value is treated as a variable element.
		    Object val=smapProgInfo.getCobol2JavaVar(key);
		    // getCobol2JavaVar may return ready text, which is the hover itself; any other
		    // non-null value is treated as a variable element.
		    if(val==null) return null;
		    if(val instanceof String){
		    	return (String)val;
		    }
	    	return getVarNonDebugHoverInfo(var,group,(CobolVariableElement)val);
		}
		// Any subscript is cut off, so "TBL(3)" is looked up as "TBL".
		if(var.indexOf("(")!=-1)var=var.substring(0,var.indexOf("("));
		// For example, "CUST-NAME" in group "REC-1" becomes key "cust_name_OF_rec_1".
		String key=var.toLowerCase().replaceAll("-", "_");
		key=key.replaceAll("(\\s)+of(\\s)+", "_OF_");
		if(!group.isEmpty())
			key=key+"_OF_"+group.toLowerCase().replaceAll("-", "_");
		// tailMap starts at the first key not less than key in the TreeMap's order, and the loop
		// stops at the first entry that no longer begins with key. Only entries prefixed by key
		// are examined.
		Iterator<Map.Entry<String,CobolVariableElement>> iter = elementMap.tailMap(key).entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String,CobolVariableElement> e=iter.next();
			String varKey=e.getKey();
			if(!varKey.startsWith(key))
				return null;
			// An exact name is followed by '.'. Otherwise only a "_OF_" continuation counts, so
			// "cust_name_x" is skipped while "cust_name_OF_rec" is accepted.
			if(varKey.charAt(key.length())!='.'){
				if(!varKey.substring(key.length()).startsWith("_OF_"))
					continue;
				// a second qualified match makes the name ambiguous
				if(iter.hasNext() && iter.next().getKey().startsWith(key+"_OF_"))
					return CobolPlugin.getResourceString("CobolTextHover.ambigous_variable");
			}
			if(!searchObjectType) 
				return getVarNonDebugHoverInfo(var,group,e.getValue());
			// getPicString appears to be a char array, converted to text for the "{Object}" test.
			// A match swaps the parts around the last dot, so "a.b" is returned as "b.a".
			String pic=String.valueOf(e.getValue().getPicString());
			if(pic.contains("{Object}")) 
				return varKey.substring(varKey.lastIndexOf('.')+1)+"."+varKey.substring(0,varKey.lastIndexOf('.'));
		}
		return null;
	}
	
	/**
	 * Builds text of the form name[ OF group]=>section[, GROUP] followed by either the unused note
	 * or the picture and size. For example, a wrk item TOTAL in REC with picture 9(5) and size 5
	 * gives "TOTAL OF REC=>Working Storage Section, 9(5), Size= 5 Byte(s)".
	 */
	private String getVarNonDebugHoverInfo(String var,String group,CobolVariableElement val){
    	String ret="Unknown Section,";
    	String varName=String.valueOf(val.getjavaName());
    	// The section is chosen from the Java name's text before its first dot. Unmatched prefixes
    	// keep the "Unknown Section," default.
    	switch(varName.substring(0, varName.indexOf('.'))){
    	case "fil":ret="File Section";break;
    	case "wrk":ret="Working Storage Section";break;
    	case "lcl":ret="Local Storage Section";break;
    	case "shr":ret="Shared Storage Section";break;
    	case "rpt":ret="Report Section";break;
    	case "scr":ret="Screen Section";break;
    	case "cmn":ret="Communications Section";break;
    	case "lnk":ret="Linkage Section";break;
    	}
    	ret+=(val.hasChildren()?", GROUP":"");
    	if(val.isUnused()) ret+=", !!!unused variable!!!";
    	else ret+=(val.getPicString().length==0?"":", "+String.valueOf(val.picString))+", Size= "+val.getSize()+" Byte(s)";
    	return var+(group.isEmpty()?"":" OF "+group)+"=>"+ret;
	}
	
	/**
	 * Opens a variable popup over the smap's variable tree instead of returning proposals. A
	 * non-null lastStr filters by that word and replaces it; null inserts at the session start
	 * after proposalPrefix.
	 */
	private ICompletionProposal[] getVariableProposals(String lastStr) {
		if(getsmapSrcPath()==null)
		    return null;
		CobolSmapProgInfo smapProgInfo=CobolCore.getSmapProgInfo(smapFile.getAbsolutePath());
        if(smapProgInfo==null) return null;
		CobolVariableElement root = smapProgInfo.getVariableStack();
		// The tree is absent until loading finishes. During loading, an empty list shows
		// loadStatus so the user knows to retry.
		if(root==null){
			if(smapProgInfo.isLoading()){
				assistant.setShowEmptyList(true);
				assistant.setEmptyMessage(loadStatus);
			}
			return null;
		}
		// Converts the caret's widget-relative location to display coordinates for placing the
		// popup.
		Point pt = Display.getDefault().map(viewer.getTextWidget(), null, viewer.getTextWidget().getLocationAtOffset(offset));
		cvca=null;
		if(lastStr!=null)
			cvca=new CobolVariableContentAssist(viewer,pt,root,document,offset-lastStr.length(),lastStr,proposalPrefix);
		else
			cvca=new CobolVariableContentAssist(viewer,pt,root,document,insertionOffset,proposalPrefix);
		cvca.open();
		return null;
	}
	
	/**
	 * Offers paragraph and section names from the smap, inserted at the session start. The names
	 * are kept in proposals for filtering while the popup stays open.
	 */
	private ICompletionProposal[] getParaSectionProposals() {
        if(getsmapSrcPath()==null)
            return null;
        CobolSmapProgInfo smapProgInfo=CobolCore.getSmapProgInfo(smapFile.getAbsolutePath());
        if(smapProgInfo==null) return null;
		ArrayList<String> plist=smapProgInfo.getParaNames();
		if((plist==null||plist.size()==0)){
			if(smapProgInfo.isLoading()){
				assistant.setShowEmptyList(true);
				assistant.setEmptyMessage(loadStatus);
			}
			return null;
		}
		CobolCompletionProposal[] ret= new CobolCompletionProposal[plist.size()];
		proposals=new String[plist.size()];
		for(int i=0;i<plist.size();i++){
			ret[i]=new CobolCompletionProposal(plist.get(i),insertionOffset,0,plist.get(i).length());
			proposals[i]=plist.get(i);
		}
		return ret;
	}
	
	/**
	 * Same shape as getParaSectionProposals, using the smap's file names.
	 */
	private ICompletionProposal[] getFileNameProposals() {
        if(getsmapSrcPath()==null)
            return null;
        CobolSmapProgInfo smapProgInfo=CobolCore.getSmapProgInfo(smapFile.getAbsolutePath());
        if(smapProgInfo==null) return null;
		ArrayList<String> flist=smapProgInfo.getFileNames();
		if(flist==null||flist.size()==0){
			if(smapProgInfo.isLoading()){
				assistant.setShowEmptyList(true);
				assistant.setEmptyMessage(loadStatus);
			}
			return null;
		}
		CobolCompletionProposal[] ret= new CobolCompletionProposal[flist.size()];
		proposals=new String[flist.size()];
		for(int i=0;i<flist.size();i++){
			ret[i]=new CobolCompletionProposal(flist.get(i),insertionOffset,0,flist.get(i).length());
			proposals[i]=flist.get(i);
		}
		return ret;
	}
	
	/**
	 * Same shape as getParaSectionProposals, using the smap's record names.
	 */
	private ICompletionProposal[] getRecordProposals() {
        if(getsmapSrcPath()==null)
            return null;
        CobolSmapProgInfo smapProgInfo=CobolCore.getSmapProgInfo(smapFile.getAbsolutePath());
        if(smapProgInfo==null) return null;
		ArrayList<String> rlist=smapProgInfo.getRecordNames();
		if(rlist==null||rlist.size()==0){
			if(smapProgInfo.isLoading()){
				assistant.setShowEmptyList(true);
				assistant.setEmptyMessage(loadStatus);
			}
			return null;
		}
		CobolCompletionProposal[] ret= new CobolCompletionProposal[rlist.size()];
		proposals=new String[rlist.size()];
		for(int i=0;i<rlist.size();i++){
			ret[i]=new CobolCompletionProposal(rlist.get(i),insertionOffset,0,rlist.get(i).length());
			proposals[i]=rlist.get(i);
		}
		return ret;
	}
	
	/**
	 * Merges program names from the smap with the names of files in the project's COBOL source
	 * folder, without duplicates, sorts them and offers each in double quotes.
	 */
	private ICompletionProposal[] getCallProgramProposals() {
        if(getsmapSrcPath()==null)
            return null;
        CobolSmapProgInfo smapProgInfo=CobolCore.getSmapProgInfo(smapFile.getAbsolutePath());
        if(smapProgInfo==null) return null;
		ArrayList<String> plist=smapProgInfo.getPgmNames();
		if(plist==null||plist.size()==0){
			if(smapProgInfo.isLoading()){
				assistant.setShowEmptyList(true);
				assistant.setEmptyMessage(loadStatus);
			}
			return null;
		}
		// Program names are matched by exact case and quoted during later filtering, matching how
		// this list inserts them.
		caseIgnore=false;
		addQuotes=true;
		ArrayList<String> prgList = new ArrayList<String>();
		if(plist.size()>0) prgList.addAll(plist);
		IFolder folder = proj.getFolder(CobolCore.getCobolFolderName(proj, "cobol_srcfolder_name"));
		IResource[] members;
		try {
			members = folder.members(false);
			for(IResource member:members){
				if(member instanceof IFile){
					String progName=member.getName();
					// The name is cut at its first dot, so "PAYROLL.v2.cbl" is offered as
					// "PAYROLL".
					int ext = member.getName().indexOf('.');
			        if(ext!=-1)
			        	progName=member.getName().substring(0, ext);
			        if(!prgList.contains(progName))
			        	prgList.add(progName); 		
				}
			}
		} catch (CoreException e) {
			ECErrorDialog.openError(winTitle,"Error", e);
			return null;
		}
		if(prgList==null||prgList.isEmpty()) return null;
		Collections.sort(prgList);
		proposals=prgList.toArray(new String[prgList.size()]);
		CobolCompletionProposal[] ret= new CobolCompletionProposal[prgList.size()];
		for(int i=0;i<prgList.size();i++){
			// The cursor position of length+2 puts the caret after the closing quote.
			ret[i]=new CobolCompletionProposal(("\""+proposals[i]+"\""),insertionOffset,0,proposals[i].length()+2);
		}
		return ret;
	}
	
	/**
	 * Mirrors get$SetProposals for the XFD table.
	 */
	private ICompletionProposal[] getXFDProposals() {
		CobolCompletionProposal[] ret= new CobolCompletionProposal[XFD_PROPOSALS.length];
		for(int i=0;i<XFD_PROPOSALS.length;i++){
			ret[i]=new CobolCompletionProposal(XFD_PROPOSALS[i][0],insertionOffset,0,XFD_PROPOSALS[i][0].length(),
					null,XFD_PROPOSALS[i][1],null,XFD_PROPOSALS[i][2]);
		}
		return ret;
	}
	
	/**
	 * Offers each operator, with proposalPrefix in front when a chain is under way. For example,
	 * prefix "WHEN STATUS" gives "WHEN STATUS =". The prefix is cleared because it is now built
	 * into each replacement.
	 */
	private ICompletionProposal[] getXFDConditionalOps() {
		CobolCompletionProposal[] ret=new CobolCompletionProposal[xfdOperators.length];
		String tempStr;
		for(int i=0;i<xfdOperators.length;i++){
			tempStr=proposalPrefix.isEmpty()?xfdOperators[i][0]:proposalPrefix+" "+xfdOperators[i][0];
			ret[i]=new CobolCompletionProposal(tempStr,insertionOffset,0,tempStr.length(),
					null,xfdOperators[i][0],null,xfdOperators[i][1]);
		}
		proposalPrefix="";
		return ret;
	}
	
	/**
	 * Opens the modal switches dialog, which inserts text itself, and returns no proposals.
	 */
	private ICompletionProposal[] getHPSwitchProposals(){
		new ParamsDialog(Display.getCurrent().getActiveShell(), 0).open(proposalPrefix, "HPSWITCHES");
		return null;
	}
	
	/**
	 * Opens the modal runtime dialog, which writes "-Dname=value" after proposalPrefix.
	 */
	private ICompletionProposal[] getRuntimeProposals(){
		new ParamsDialog(Display.getCurrent().getActiveShell(), 0).open(proposalPrefix, "RUNTIME");
		return null;
	}
	
	/**
	 * With no prefix, the proposal is placed one character earlier, before the triggering space,
	 * so "(" follows the CICSECM word directly. For example, "$SET CICSECM (" is avoided and "$SET
	 * CICSECM(LINKAGE=YES) " results.
	 */
	private ICompletionProposal[] getCICSProposals(){
		CobolCompletionProposal[] ret= new CobolCompletionProposal[CICS_PROPOSALS.length];
		String tempStr;
		for(int i=0;i<CICS_PROPOSALS.length;i++){
			tempStr = proposalPrefix+"("+CICS_PROPOSALS[i]+")";
			ret[i]=new CobolCompletionProposal(tempStr, proposalPrefix.isEmpty()? insertionOffset-1 : insertionOffset, 0,tempStr.length(),null,CICS_PROPOSALS[i],null, null);
		}
		proposalPrefix="";
		return ret;
	}
	
	/**
	 * The SQL mode value follows the prefix after a space, for example "MODE ORACLE".
	 */
	private ICompletionProposal[] getmodeProposals(){
		CobolCompletionProposal[] ret= new CobolCompletionProposal[MODE_PROPOSALS.length];
		String tempStr;
		for(int i=0;i<MODE_PROPOSALS.length;i++){
			tempStr = proposalPrefix+(proposalPrefix.isEmpty()? "" :" ")+MODE_PROPOSALS[i];
			ret[i]=new CobolCompletionProposal(tempStr, insertionOffset,0,tempStr.length(),null,MODE_PROPOSALS[i],null, null);
		}
		proposalPrefix="";
		return ret;
	}

	/**
	 * Same pattern as getmodeProposals, for the JDBC level.
	 */
	private ICompletionProposal[] getjdbcProposals(){
		CobolCompletionProposal[] ret= new CobolCompletionProposal[JDBC_PROPOSALS.length];
		String tempStr;
		for(int i=0;i<JDBC_PROPOSALS.length;i++){
			tempStr = proposalPrefix+(proposalPrefix.isEmpty()? "" :" ")+JDBC_PROPOSALS[i];
			ret[i]=new CobolCompletionProposal(tempStr, insertionOffset,0,tempStr.length(),null,JDBC_PROPOSALS[i],null, null);
		}
		proposalPrefix="";
		return ret;
	}

	/**
	 * Used for both DATATYPE and SIGN. The value goes in parentheses after a space, for example
	 * "SIGN (EBCDIC)".
	 */
	private ICompletionProposal[] getDataTypeProposals() {
		CobolCompletionProposal[] ret= new CobolCompletionProposal[DATATYPE_PROPOSALS.length];
		String tempStr;
		for(int i=0;i<DATATYPE_PROPOSALS.length;i++){
			tempStr = proposalPrefix+(proposalPrefix.isEmpty()? "" :" ")+"("+DATATYPE_PROPOSALS[i]+")";
			ret[i]=new CobolCompletionProposal(tempStr, insertionOffset,0,tempStr.length(),null,DATATYPE_PROPOSALS[i],null, null);
		}
		proposalPrefix="";
		return ret;
	}

	/**
	 * Same pattern as getmodeProposals, for ASSIGN values.
	 */
	private ICompletionProposal[] getAssignProposals() {
		CobolCompletionProposal[] ret= new CobolCompletionProposal[ASSIGN_PROPOSALS.length];
		String tempStr;
		for(int i=0;i<ASSIGN_PROPOSALS.length;i++){
			tempStr = proposalPrefix+(proposalPrefix.isEmpty()? "" :" ")+ASSIGN_PROPOSALS[i];
			ret[i]=new CobolCompletionProposal(tempStr, insertionOffset,0,tempStr.length(),null,ASSIGN_PROPOSALS[i],null, null);
		}
		proposalPrefix="";
		return ret;
	}

	/**
	 * Same pattern as getmodeProposals, for SEQUENTIAL values.
	 */
	private ICompletionProposal[] getSequentialProposals() {
		CobolCompletionProposal[] ret= new CobolCompletionProposal[SEQUENTIAL_PROPOSALS.length];
		String tempStr;
		for(int i=0;i<SEQUENTIAL_PROPOSALS.length;i++){
			tempStr = proposalPrefix+(proposalPrefix.isEmpty()? "" :" ")+SEQUENTIAL_PROPOSALS[i];
			ret[i]=new CobolCompletionProposal(tempStr, insertionOffset,0,tempStr.length(),null,SEQUENTIAL_PROPOSALS[i],null, null);
		}
		proposalPrefix="";
		return ret;
	}

	/**
	 * Same pattern as getmodeProposals, for SOURCEFORMAT values.
	 */
	private ICompletionProposal[] getFormatProposals() {
		CobolCompletionProposal[] ret= new CobolCompletionProposal[SOURCEFORMAT_PROPOSALS.length];
		String tempStr;
		for(int i=0;i<SOURCEFORMAT_PROPOSALS.length;i++){
			tempStr = proposalPrefix+(proposalPrefix.isEmpty()? "" :" ")+SOURCEFORMAT_PROPOSALS[i];
			ret[i]=new CobolCompletionProposal(tempStr, insertionOffset,0,tempStr.length(),null,SOURCEFORMAT_PROPOSALS[i],null, null);
		}
		proposalPrefix="";
		return ret;
	}
	
	/**
	 * Opens the modal dialog that inserts "prefix name value".
	 */
	private ICompletionProposal[] getConstantProposals(){
		new ParamsDialog(Display.getCurrent().getActiveShell(), 0).open(proposalPrefix, "CONSTANT");
		return null;
	}

	/**
	 * Opens the compiler-directive popup at the caret when CobolCore has directives. A location
	 * error is reported and nothing is offered.
	 */
	private ICompletionProposal[] getDirectiveProposals(){
		try {
			IRegion line = document.getLineInformationOfOffset(offset);
			document.get(line.getOffset(),line.getLength()).toUpperCase();
			if(CobolCore.getCompilerDirectives()!=null){
				Point pt = Display.getDefault().map(viewer.getTextWidget(), null, viewer.getTextWidget().getLocationAtOffset(offset));
				cdca=null;
				cdca=new CobolDirectivesContentAssist(Display.getCurrent().getActiveShell(),pt,document,insertionOffset,proposalPrefix);
				cdca.open();
			}
			
		} catch (BadLocationException e) {
			ECErrorDialog.openError(winTitle,"Location Error", e);
		}
		return null;
	}

	/**
	 * Builds copybook names from the project's copy folder plus any folders given by the project
	 * compiler option -source:copypath, and offers them in sorted order.
	 */
	private ICompletionProposal[] getCopyBookProposals() {
		caseIgnore=false;
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(URIUtil.toPath(proj.getLocationURI()).append(CobolCore.getCobolFolderName(proj, "cobol_copyfolder_name")).toOSString());
		String opts = CompilerOptions.getDefault().getParameters(proj,proj);
		// The option value is the text after the first "-source:copypath". If quoted, it is the
		// text inside the first pair of quotes; otherwise it is the first space-delimited token.
		// For example, "-source:copypath \"c:\\a;c:\\b\" -x" yields "c:\\a;c:\\b".
		if(opts.contains("-source:copypath")){
			String copyOpts=opts.split("-source:copypath")[1].trim();
			String tempPaths="";
			try{
				if(copyOpts.startsWith("\"")) tempPaths = copyOpts.split("\"",3)[1];
				else if(copyOpts.startsWith("'")) tempPaths = copyOpts.split("'",3)[1];
				else tempPaths = copyOpts.split(" ",2)[0];
			}
			catch(ArrayIndexOutOfBoundsException e){
				// An extraction failure is logged and reported, and no copybooks are offered.
				CobolCore.log("ContentAssist:- -source:copypath could not be extracted from the Project compiler Options below\n"+opts);
				ECErrorDialog.openError(winTitle,"ContentAssist:- -source:copypath could not be extracted from the Project compiler Options below\n"+opts,e);
				return null;
			}
			// The paths are separated by semicolons; any path already listed is added once.
			String[] copyPaths=tempPaths.split(";");
			for(String copyPath:copyPaths)
				if(!paths.contains(copyPath))
					paths.add(copyPath);
		}
		ArrayList<String> copybookList = new ArrayList<String>();
		for(String path:paths){
			File directory = new File(path);
			// Missing or non-directory paths are skipped. Only regular files are offered, and a
			// name found in several folders appears once.
			if(directory.exists()&&directory.isDirectory()){
				File[] directoryList = directory.listFiles();
				if(directoryList!=null && directoryList.length>0){
					for (File copybook: directoryList){
						if(copybook.isFile() && !copybookList.contains(copybook.getName())) 
							copybookList.add(copybook.getName());
					}
				}
			}
		}
		if(!copybookList.isEmpty()){
			Collections.sort(copybookList);
			proposals=copybookList.toArray(new String[copybookList.size()]);
			CobolCompletionProposal[] ret= new CobolCompletionProposal[copybookList.size()];
			for(int i=0;i<copybookList.size();i++)
				ret[i]=new CobolCompletionProposal(proposals[i],insertionOffset,0,proposals[i].length());
			return ret;
		}
		return null;
	}
	
	public void outputModel(){
	}
	
	String indent;
	/**
	 * Prints the variable tree to standard output, indented four spaces per level.
	 */
	void printOutlineElement(CobolVariableElement e){
		if(e==null) return;
		System.out.print(indent);
		System.out.println(e.getName());
		if(e.hasChildren()){
			for(int i=0;i<e.children.size();i++){
				// The indent is grown before each child and trimmed after it, so siblings share
				// the same depth.
				indent=indent+"    ";
				printOutlineElement(e.children.get(i));	
				indent=indent.substring(4);
			}
		}
	}
	
	public void dispose() {
		stopLoad=true;
		
	}
	
	/**
	 * Scans backwards from offset over identifier characters and hyphens and returns the run plus
	 * the one character after offset. For example, in "MOVE AB X" with offset at 'B', it returns
	 * "AB ". Any location error gives "".
	 */
	private String getLastWord(IDocument doc, int offset) {
		String ret = "";
		int len = 0;
		try {
			int i = offset;
			for (; i >= 0; i--) {
				len++;
				char c = doc.getChar(i);
				if(!Character.isJavaIdentifierPart(c)&&(c!='-'))
					break;
			}
			ret = doc.get(i + 1, len);
		} catch (BadLocationException e) {
			return "";
		}
		return ret;
	}
	
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	/**
	 * Space triggers assist only while no popup is open. Once one is showing, a space is handled
	 * by the chaining branch of computeCompletionProposals.
	 */
	public char[] getCompletionProposalAutoActivationCharacters() {
		if(assistant.isProposalActive())
			return null;
		char[] ret={' '};
		return ret;
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public String getErrorMessage() {
		return "pop goes the weasel";
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}
	
	/**
	 * A small modal SWT dialog that writes its result straight into document at insertionOffset.
	 */
	class ParamsDialog extends Dialog{
		
		protected Object result;
	    protected Shell paramsShell;
	    private Text field1;
	    private Text field2;
	    String dialogTitle="Runtime Parameters:";
		
	    public ParamsDialog(Shell parent, int style) {
	        super(parent,16842800);
	    }
	    
	    /**
	     * Builds the HP switches layout or the two-field layout, then runs a nested event loop.
	     * The caller is blocked until OK or Cancel disposes the shell.
	     */
	    public Object open(String var, String dialog) {
	    	if(dialog.equals("HPSWITCHES")) createHpSwitchContents();
	    	else createContents(var,dialog);
	    	paramsShell.open();
	    	paramsShell.layout();
	    	Display display = getParent().getDisplay();
	    	while (!paramsShell.isDisposed()) {
	    		if (!display.readAndDispatch()){
	    			display.sleep();
	    		}
	    	}
	    	return result;
	    }
		
		/**
		 * Lays out ten rows for X0 to X9. Each row has a check box that selects the switch and a
		 * toggle whose text flips between ON and OFF and whose data is the switch name.
		 */
		private void createHpSwitchContents(){
	    	paramsShell = new Shell(getParent(), getStyle());
	    	paramsShell.setSize(132, 390);
	    	paramsShell.setText("HP Compiler Switches");
	    	paramsShell.setLayout(new GridLayout(2, false));
	    	// The toggle's label, not its selection state, carries the value read by OK.
	    	SelectionListener listener = new SelectionListener(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					if(((Button)e.widget).getText().equals("ON"))
						((Button)e.widget).setText("OFF");
					else ((Button)e.widget).setText("ON");
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
	    	};
	    	for(int i=0;i<10;i++){
	    		Button lbl=new Button(paramsShell,SWT.CHECK);
	    		lbl.setText("X"+i);
	    		Button btn=new Button(paramsShell,SWT.TOGGLE);
	    		btn.setText("OFF");
	    		btn.addSelectionListener(listener);
	    		btn.setData("X"+i);
	    	}
	    	Button btnOk=new Button(paramsShell, SWT.NONE);
			GridData gd_btnOk= new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1);
			btnOk.setLayoutData(gd_btnOk);
			btnOk.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent se){
					try {
						// Check boxes are recognised by text starting with "X", and toggles by
						// text starting with "O". For example, X1 checked with ON and X3 checked
						// with OFF insert "X1=ON, X3=OFF".
						ArrayList<String> setFlags = new ArrayList<String>();
						for(Control ctrl:paramsShell.getChildren())
							if(ctrl instanceof Button && ((Button)ctrl).getText().startsWith("X") && ((Button)ctrl).getSelection())
								setFlags.add(((Button)ctrl).getText());
						String params="";
						for(Control ctrl:paramsShell.getChildren()){
							if(ctrl instanceof Button && ((Button)ctrl).getText().startsWith("O") && setFlags.contains(((Button)ctrl).getData()))
								params=params+(params.isEmpty()?"":", ")+((Button)ctrl).getData()+"="+((Button)ctrl).getText();
						}
						// Nothing is inserted when no switch is checked.
						if(!params.isEmpty())
							document.replace(insertionOffset, 0, params);
					}
					catch (BadLocationException e) {
						ECErrorDialog.openError(winTitle,"Location Error", e);
						}
					paramsShell.dispose();
				}
			});
			btnOk.setText("OK");
			
			Button btnCancel=new Button(paramsShell, SWT.CENTER);
			GridData gd_btnCancel= new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1);
			btnCancel.setLayoutData(gd_btnCancel);
			btnCancel.setText("Cancel");
			btnCancel.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent se){
					paramsShell.dispose();
				}
			});
	    }
	    
	    /**
	     * Builds a name field and a value field. The labels and the inserted format depend on
	     * whether dialog is "RUNTIME" or otherwise a constant declaration.
	     */
	    private void createContents(String var, String dialog){
	    	paramsShell = new Shell(getParent(), getStyle());
	    	paramsShell.setSize(463, 133);
	    	paramsShell.setLayout(new GridLayout(2, false));
	    	if(dialog.equals("RUNTIME"))
	    		paramsShell.setText("Runtime Directives");
			else paramsShell.setText("Constant Declarations:");
			Label lblName=new Label(paramsShell,SWT.NONE);
			lblName.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
			if(dialog.equals("RUNTIME"))
				lblName.setText("COBOL Runtime Parameter:");
			else lblName.setText("Constant Name:");
			field1=new Text(paramsShell,SWT.BORDER);
			GridData gd1 = new GridData(SWT.FILL,SWT.CENTER,true,false,1,1);
			field1.setLayoutData(gd1);
			Label lblVal=new Label(paramsShell,SWT.NONE);
			if(dialog.equals("RUNTIME")) lblVal.setText("COBOL Runtime Value:");
			else lblVal.setText("Constant Value:");
			field2=new Text(paramsShell,SWT.BORDER);
			GridData gd2 = new GridData(SWT.FILL,SWT.CENTER,true,false,1,1);
			field2.setLayoutData(gd2);
			Label lblDummy=new Label(paramsShell,SWT.NONE);
			GridData gdDummy = new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1);
			gdDummy.heightHint=24;
			lblDummy.setLayoutData(gdDummy);
			Composite actionComp=new Composite(paramsShell,SWT.NONE);
			actionComp.setLayout(new GridLayout(3,false));
			actionComp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
			Label lblDummy2=new Label(actionComp,SWT.NONE);
			GridData gd_lblDummy2 = new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1);
			gd_lblDummy2.widthHint=190;
			lblDummy2.setLayoutData(gd_lblDummy2);
			lblDummy2.setText("                               ");
			Button btnOk=new Button(actionComp, SWT.NONE);
			GridData gd_btnOk= new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1);
			btnOk.setLayoutData(gd_btnOk);
			btnOk.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent se){
					// Both fields are required; an empty one keeps the dialog open with an error.
					if(field1.getText().isEmpty()||field2.getText().isEmpty()){
						MessageDialog.openError(Display.getCurrent().getActiveShell(), dialogTitle, "Empty values not allowed");
						return;
					}
					try {
						// For runtime, var "RUNTIME", name foo and value bar insert RUNTIME
						// "-Dfoo=bar". For a constant, "CONSTANT X 10" is inserted.
						if(dialog.equals("RUNTIME")) document.replace(insertionOffset, 0, var+" \"-D"+field1.getText()+"="+field2.getText()+"\"");
						else document.replace(insertionOffset, 0, var+" "+field1.getText()+" "+field2.getText());
						
					} catch (BadLocationException e) {
						ECErrorDialog.openError(winTitle,"Location Error", e);
					}
					paramsShell.dispose();
				}
			});
			btnOk.setText("OK");
			
			Button btnCancel=new Button(actionComp, SWT.CENTER);
			GridData gd_btnCancel= new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1);
			btnCancel.setLayoutData(gd_btnCancel);
			btnCancel.setText("Cancel");
			btnCancel.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent se){
					paramsShell.dispose();
				}
			});
	    }
	}
}
