/*
 * Supplies hover text and Ctrl-click declaration navigation for COBOL source in the editor.
 * getHoverRegion must run first: it picks the word under the mouse and chooses between editor mode
 * and debug mode, storing hoverword, ancestor, is88 and the current frame in fields. getHoverInfo
 * reads those fields. In editor mode it asks the completion processor. In debug mode getHoverInfo2
 * reduces the text to one variable with its subscript or reference modification, and a chain of
 * sendMessageIDE calls then evaluates it inside the suspended program. On the Ctrl path,
 * doSmartDetect classifies the word, collects candidate programs and shows a popup menu. It then
 * either opens a COPY member, or openDeclaration scans copybooks and program text line by line
 * with regexes, taking COPY REPLACING tags from .java.smap files into account.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.ui.contentassist.CobolCompletionProcessor;
import com.welbenex.ecd.ui.contentassist.CobolSmapProgInfo;
import com.welbenex.ecd.ui.contentassist.CobolVariableElement;
import com.welbenex.ecd.ui.handlers.CobolEditorContextBaseHandler;
import com.welbenex.ecd.ui.handlers.LocationTrackerHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.ui.IJavaDebugUIConstants;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Provides tooltip descriptions for COBOL elements.
 */
public class CobolTextHover implements ITextHover, ICobolRuntime {
	/**
	 * The key is the Java debug UI plugin id with the suffix appended directly, with no separator
	 * between them.
	 */
	public static final String PREF_SHOW_HEX_VALUES= IJavaDebugUIConstants.PLUGIN_ID + "javaDebug.showHexValues";

	public static final String PREF_SHOW_CHAR_VALUES= IJavaDebugUIConstants.PLUGIN_ID + "javaDebug.showCharValues";

	public static final String PREF_SHOW_UNSIGNED_VALUES= IJavaDebugUIConstants.PLUGIN_ID + "javaDebug.showUnsignedValues";

	
	/**
	 * Keyed by the first field of each SMAP copy-replace line; the value is the upper-cased tag
	 * text. loadProgramCopyReplaceInfo fills it, a later line with the same key overwrites the
	 * value, and the map is never cleared.
	 */
	HashMap<String, String> copyReplaceMap = new HashMap<String, String>();

	/**
	 * Starts as the raw text under the mouse; getHoverInfo2 rewrites it to the bare variable name,
	 * e.g. "a(i)" becomes "a".
	 */
	private String hoverword;
	/**
	 * Upper-cased first operand, used as the "NAME=" prefix of hover results; the table paths may
	 * append "(1,...)" to it.
	 */
	private String wordSelect;
	/**
	 * Qualifier of hoverword, taken from the selected text or from the part after the first
	 * "_OF_"; an empty string means unqualified.
	 */
	private String ancestor;
	/**
	 * Subscript text with its parentheses kept, e.g. "(3)"; null when the hovered word has no
	 * plain subscript.
	 */
	private String index;
	/**
	 * 1-based reference modification start and length; 0 means none, and getHoverRegion resets
	 * both on every hover.
	 */
	private int subStart;
	private int subEnd;
	
	IDocumentPartitioner partitioner;
	
	/**
	 * Static, so one value is shared by all instances; getHoverRegion sets it when the hovered
	 * line contains " 88 ".
	 */
	static boolean is88 = false;
	
	/**
	 * Set by searchFile when a declaration matches; declLine is 1-based, which is why
	 * openDeclaration calls getLineInformation(declLine - 1).
	 */
	String declFile = "";
	int declLine = 0;
	/**
	 * Line of the hover or click, pushed with hoverSrcFile onto the location stack before jumping
	 * to a declaration.
	 */
	int hoverLine = -1;
	
	String hoverSrcFile = "";
	
	/**
	 * Tab width taken from the viewer in openDeclaration and used to expand tabs in fixed-format
	 * lines.
	 */
	int tabspc = 4;
	/**
	 * cpReplWord is the word as written in the hovered source and actualWord is the word after
	 * COPY REPLACING; when no replacing applies, cpReplWord is null and actualWord equals
	 * hoverword.
	 */
	String cpReplWord = null;
	String actualWord = null;
	/**
	 * Last scanned code line that did not match; the level-number checks look at it when a name
	 * starts a line.
	 */
	String prevLine = "";
	
	/**
	 * Only getFileFormat changes these: it can clear fixedFormat and set freeFormat, so a changed
	 * value carries over to later files searched by the same instance.
	 */
	boolean fixedFormat = true;
	boolean freeFormat = false;
	boolean isPara = false;
	/**
	 * Ensures that clearCobolQuotes masks quotes only once per scanned line; searchFile clears it
	 * before each line.
	 */
	boolean quotesCleared = false;
	/**
	 * pattern1-3 are built from cpReplWord, pattern6/7 from a from-tag and pattern8 from
	 * actualWord, each time a search starts; pattern4, 9 and 10 are fixed in the initializer
	 * below.
	 */
	Pattern pattern1,pattern2,pattern3,pattern4,pattern6,pattern7,pattern8,pattern9,pattern10;
	Matcher matcher1,matcher2,matcher3,matcher4,matcher6,matcher7,matcher8,matcher9,matcher10;

	/**
	 * The viewer's original style ranges and the temporary highlight, used by loadDeclarationMenu
	 * to underline the word and then restore it.
	 */
	StyleRange[] currStyles;
	StyleRange newStyle;

	/**
	 * Menu choice as "project,program,path"; openDeclaration splits it on commas and, when it is
	 * not empty, prefers it over the first candidate.
	 */
	String _workset;
	ITextViewer _textViewer;
	/**
	 * Candidate programs from doSmartDetect, each {project name, file name, full path}.
	 */
	ArrayList<String[]> _srchProgs;
	CobolEditor editorCobol;
	
	/**
	 * Parallel lists filled by loadSourceCopyReplaceInfo: fromTags.get(i) is replaced by
	 * toTags.get(i); copyReplaceTag keeps the raw tag text for parseCopyReplace.
	 */
	ArrayList<String> fromTags = new ArrayList<String>();
	ArrayList<String> toTags = new ArrayList<String>();
	String copyReplaceTag;
	
	{
		// Matches a line that ends in a number followed only by spaces, e.g. "       05"; it tests
		// whether the previous line ended in a level number when a name starts the current line.
		pattern4 = Pattern.compile("(^|.*\\s+)\\d+[ ]*");
		matcher4 = pattern4.matcher("");
		
		// Character class of the special characters that parseCopyReplace also checks; it is
		// applied to single characters only.
		pattern9 = Pattern.compile("[()|*:&#'\"]");
		matcher9 = pattern9.matcher("");
		
		// Matches double- or single-quoted literals, including ones left open to the end of the
		// line, so clearCobolQuotes can turn MOVE "A B" TO X into MOVE @ TO X.
		pattern10 = Pattern.compile("(\"[^\"]*[$\"])|('[^']*')|(\"[^\"]*)|('[^']*)");
		matcher10 = pattern10.matcher("");
	}
	
	public CobolTextHover(){		
	}

	/**
	 * theFrame comes from the debug context; currentFrame and currentDebug are its CDI views,
	 * which every sendMessageIDE call uses. getHoverRegion leaves them unchanged in editor mode.
	 */
	ICobolStackFrame theFrame = null;
	CDIStackFrame currentFrame = null;
	CDIDebugTarget currentDebug = null;
	boolean nonDebugMode = false;
		
	/**
	 * Not used by this hover.
	 *
	 * @param part the editor part
	 */
	public void setEditor(IEditorPart part) {
		//this not required as of yet
	}

	/**
	 * Returns hover info from the editor's completion processor, used when
	 * no suspended debug session is available.
	 *
	 * @param viewer the viewer to show the hover info on
	 * @param hoverRegion the region to base the hover info on
	 * @param nameOnly passed on to the completion processor
	 * @return the hover info
	 */
	public String getHoverInfoEditorMode(ITextViewer viewer, IRegion hoverRegion, boolean nameOnly) {
		// Uses the hoverword and ancestor fields, not the viewer or region, and relies on
		// editorCobol having been set by getHoverRegion.
		CobolCompletionProcessor cobolCompletionProcessor = editorCobol.getCompletionProcessor();
		if(cobolCompletionProcessor == null)
			return null;
		return cobolCompletionProcessor.getVariableHoverInfo(hoverword, ancestor, nameOnly);
	}

	/**
	 * Returns the Hover info.
	 *
	 * @param viewer the viewer to show the hover info on
	 * @param hoverRegion the region to base the hover info on
	 * @return the hover info
	 */
	public String getHoverInfo(ITextViewer viewer, IRegion hoverRegion) {
		// getHoverRegion sets this when the Debug perspective is not active or no suspended COBOL
		// frame was found.
		if(nonDebugMode)
			return getHoverInfoEditorMode(viewer, hoverRegion, false);
			
		if(theFrame == null || !theFrame.isSuspended())
			return null;
			
		try {
			// Both the COBOL frame and its Java thread must be suspended, because the following
			// steps invoke methods inside the debugged program.
			IJavaThread javaThread = theFrame.getCobolThread().getJavaThread();
				
			if(!javaThread.isSuspended())
				return null;
			
			// Besides returning the variable name, getHoverInfo2 updates hoverword, ancestor,
			// index, subStart, subEnd and wordSelect, which everything below reads.
			String ret = getHoverInfo2(viewer, hoverRegion);
			if(ret != null && !ret.isEmpty()) {
				CDIStackFrame frame = (CDIStackFrame) theFrame;
				// The value of the frame's top variable is the program object that receives the
				// helper calls below.
				CDIVariable var = (CDIVariable) frame.getTopVariable();
				
				IJavaObject jo = (IJavaObject) var.getValue();

				//
				// Close any leftover exceptions in the backend
				//
				IJavaValue param1 = currentDebug.newValue(true);
				// The descriptor (ZLjava/lang/String;)V takes a boolean and a label string and
				// returns nothing; this call clears pending runtime exceptions before the lookup.
				IJavaValue param2 = currentDebug.newValue("[COBOL Text Hover]");
				IJavaValue[] args = new IJavaValue[] {param1, param2};
				currentDebug.sendMessageIDE("TextHover", currentFrame, jo, "returnCobolExcepToIDE", "(ZLjava/lang/String;)V", args);
				
				IJavaValue param = currentDebug.newValue(hoverword);
				IJavaValue ancestorParam = currentDebug.newValue(ancestor);
				IJavaValue[] args2 = new IJavaValue[] {param,ancestorParam};
				// Looks the variable up by name and qualifier; the result is a String for plain
				// values or an object of one of the runtime types dispatched on below.
				IJavaValue jv2 = currentDebug.sendMessageIDE("TextHover", currentFrame, jo, "_debug_getCobolHoverVariable", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", args2);
				// If the variable is not found, fallbacks are tried in turn: "[Not Used]" for a
				// line with a level 88, then an object reference by a name from the completion
				// processor, then a section or paragraph among the main type's methods, and
				// finally editor mode.
				if(jv2 instanceof JDINullValue || jv2 == null){
					
					if(is88){
						return wordSelect + "=[Not Used]";
					}
					
					// nameOnly is true here, so a non-null answer is a name the program can
					// resolve as an object reference.
					String word = getHoverInfoEditorMode(viewer, hoverRegion, true);
					if(word != null){
						IJavaValue param4 = currentDebug.newValue(word);
						IJavaValue[] args4 = new IJavaValue[] {param4, ancestorParam};
						IJavaValue jv4 = currentDebug.sendMessageIDE("TextHoverObject Reference", currentFrame, jo, "_debug_getCobolObjectReference", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", args4);
						if(jv4 != null && !(jv4 instanceof JDINullValue)) {
							System.out.println(jv4.getValueString());
							return wordSelect + "=" + jv4.getValueString();
						}
						else
							return "[!!!Unable to map object reference!!!]";
					}
					
					//
					// is this a section or paragraph ?
					//
		    		IResource resource = CDIDebugModel.getSourceResource(theFrame);
		    		if(resource == null)
		    			return "Source is External to WorkSpace. IntelliSense not available";
		    		
		    		if(!resource.getProject().isOpen())
		    			return "Source is from a closed Project. IntelliSense not available";
		    		
		            IType type = CobolCore.getMainTypeFromCobolFile(resource);
		            if(type == null)
		    			return "Source is from an unreferenced Project. IntelliSense not available";
		            
		            // Sections and paragraphs appear as methods. A method named exactly hoverword
		            // is reported as a section, and one starting with hoverword + "_OF_" as a
		            // paragraph. For example, "init" matches "init", while "init_OF_main" gives
		            // "PARAGRAPH :init_OF_main". Both comparisons are case-sensitive.
		            IMethod[] allmethods = type.getMethods();
		            String testStr = hoverword + "_OF_";
		            for (int nmindx = 0; nmindx < allmethods.length; nmindx++) {
		            	if(allmethods[nmindx].getElementName().equals(hoverword))
		            		return "SECTION :" + allmethods[nmindx].getElementName();
		            	if(allmethods[nmindx].getElementName().startsWith(testStr))
		            		return "PARAGRAPH :" + allmethods[nmindx].getElementName();
		    		}
		            
		    		//still unable to detect ... try offline solution
		    		return getHoverInfoEditorMode(viewer, hoverRegion, false);
				}
				
				String typ = jv2.getReferenceTypeName();
				
				// A String result already holds the display text.
				if(typ.equalsIgnoreCase("java.lang.String")){
					return wordSelect + "=" + jv2.getValueString();
				}
				
				IJavaObject jii = (IJavaObject) jv2;
					
				// Index objects render their value through toText.
				if(typ.equalsIgnoreCase("com.welbenex.ecs.exec.Index")) {
					jv2 = currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "toText", "()Ljava/lang/String;", null);
					return wordSelect + "=" + jv2.getValueString();
				}
				else if(CobolCore.fileTypeExts.contains(typ.substring(typ.lastIndexOf('.')))) {
					jv2 = currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "toString", "()Ljava/lang/String;", null);
					
					if(jv2 instanceof JDINullValue || jv2 == null)
						return "";
					// The file description can span lines, so it is wrapped in HTML with each
					// newline turned into <br>.
					return "<html>" + wordSelect + "<br>" + jv2.getValueString().replaceAll("\n", "<br>") + "</html>";
				}
				else if(jii.getReferenceTypeName().equalsIgnoreCase("com.welbenex.ecs.exec.Level88")){
					
					// With a subscript, the whole index text, parentheses included, is passed to
					// isTrue(String).
					if(index != null && !index.isEmpty()) {
						IJavaValue param5 = currentDebug.newValue(index);
						IJavaValue jv5 = currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "isTrue", "(Ljava/lang/String;)Z", new IJavaValue[] {param5});
						return wordSelect + "=" + jv5.getValueString();
					}
					else {
						// Without a subscript, the condition's variable reports its dimension
						// count and each dimension is shown as 1. For example, dims 2 gives
						// "(1,1)" while isTrue() is called with no arguments.
						IJavaObject cjv = (IJavaObject) currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "getCondVariable", "()Ljava/lang/Object;", null);
						//
						// Get dimensions ... if it exists
						//
						int dims = (int) Integer.parseInt(currentDebug.sendMessageIDE("TextHover", currentFrame, cjv, "dimensions", "()I", null).getValueString());
						String indexes = "";
						if(dims > 0) {
							indexes = "(";
							for(int i = 0; i < dims; i++) {
								if(indexes == "(") 
									indexes += "1";
								else indexes += ",1";
							}
							indexes += ")";
						}

						jv2 = currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "isTrue", "()Z", null);
						return wordSelect + indexes + "=" + jv2.getValueString();
					}
				}
				else {
					IJavaValue jv1 = null;
					//
					//Is this a pointer
					try {
						// Pointers are checked first. Their value text loses its first and last
						// characters before display.
						IJavaValue jvp = currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "isUsagePointer", "()Z", null);
						boolean isP = false;
						isP = Boolean.parseBoolean(jvp.getValueString());
						if(isP) {
							jvp = currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "getPointerString", "()Ljava/lang/String;", null);
							String pvalue = jvp.toString();
							pvalue = pvalue.substring(1,pvalue.length()-1);
							return "[POINTER] " + wordSelect + "=" + pvalue;
						}
						
						//
						// Now, get the type ....
						//
						jv1 = currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "getType", "()I", null);
					}
					catch(DebugException dbe) {
						ECErrorDialog.openError("Editor Hover", "Pointer Data extraction", dbe);
					}
					
					int typI = 0;
					if(jv1 != null) {
						String typIs = jv1.getValueString();
						typI = Integer.parseInt(typIs);
						// Types whose bits 0x70 equal 64 take this path; for example, 0x41 masks
						// to 64 and enters it, while 0x50 masks to 80 and does not.
						if((typI & 0x70) == 64) {
							if(index != null && !index.isEmpty()) {
								int t = index.length();
								// substring(1, t-1) drops the parentheses, so "(3)" is sent as
								// "3".
								IJavaValue param5 = currentDebug.newValue(index.substring(1, t-1));
								jv1 = currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {param5});
								if(jv1 instanceof JDINullValue || jv1 == null) {
									return wordSelect + "=>EC-Error extracting indexed value:" + param5.getValueString();
								}
							}
							else {
								// Without a subscript, the whole display string is shown and
								// wordSelect gets one "1" per dimension; a dims of 0 still appends
								// "()".
								jv1 = currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "toDisplayString", "()Ljava/lang/String;", null);
								
								int dims = (int) Integer.parseInt(currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "dimensions", "()I", null).getValueString());
								String indexes = "(";
								for(int i = 0; i < dims; i++) {
									if(indexes == "(") 
										indexes += "1";
									else indexes += ",1";
								}
								indexes += ")";
								wordSelect += indexes;
							}
							// Reference modification is 1-based: subStart 2 and subEnd 3 on
							// "ABCDEF" take substring(1, 4), which is "BCD"; subEnd 0 takes the
							// rest of the string.
							if(subStart > 0) {
								String avar="";
								if(subEnd > 0)
									avar = jv1.getValueString().substring(subStart-1, subStart + subEnd-1);
								else avar = jv1.getValueString().substring(subStart-1);
								
								return wordSelect + "=" + avar;									
							}
							
							int size = Integer.parseInt(currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "lengthMX", "()I", null).getValueString());
							
							// The PIC lookup uses the runtime's qualified name, which getPicString
							// splits on "_of_".
							String varPic = getPicString(currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "getQualifiedName", "()Ljava/lang/String;", null).getValueString());
							if(varPic.isEmpty())
								return wordSelect + "=" + jv1.getValueString() + ",[Size="+size+"]";
							else
								return wordSelect + "=" + jv1.getValueString() + ",[Size="+size+"][PIC/USAGE="+varPic+"]";
						}
					}
					
					// Every remaining type is formatted by getObjectValue, with name, size and PIC
					// included.
					return getObjectValue(typI, jii, javaThread, true);

				}
				
			} else {
				return null;
			}
			
		} catch (Exception e) {
			ECErrorDialog.openError("Editor Hover", "Exception while extracting object value of Cobol variable " + hoverword, e);
			return null;
		}
	}
	
	/**
	 * When bit 0x10 of typI is set the value is treated as numeric and shown unquoted; otherwise
	 * it is wrapped in double quotes. With docInfo false, only the value text is returned.
	 */
	protected String getObjectValue(int typI, IJavaObject jv2, IJavaThread javaThread, boolean docInfo) {
		try {
			boolean numeric = ((typI & 0x10) == 0x10);
			
			IJavaValue jv3 = currentDebug.sendMessageIDE("TextHover", currentFrame, jv2, "toValueString", "()Ljava/lang/String;", null);
			if(jv3 instanceof JDINullValue || jv3 == null)
				return wordSelect + "  <<<Error Extracting Info>>>";
							
			String var = jv3.getValueString();
			// The size is fetched before the empty-value check, so that check does not depend on
			// it.
			int size = Integer.parseInt(currentDebug.sendMessageIDE("TextHover", currentFrame, jv2, "lengthMX", "()I", null).getValueString());
			if(var.length() > 0){
				// The same 1-based reference modification as in getHoverInfo is applied to the
				// value text.
				if(subStart > 0) {
					if(subEnd > 0)
						var = var.substring(subStart-1, subStart + subEnd-1);
					else
						var = var.substring(subStart-1);
				}
			
				// Long values are cut to 100 characters followed by "...".
				if(var.length() > 100)
					var = var.substring(0, 100) + "...";
				
				// NUL characters would be invisible in a tooltip, so each one is replaced by
				// U+2B1C.
				var = var.replace((char) 0, '\u2b1c');
				if(!numeric)
					var = "\"" + var + "\"";
				
				if(docInfo) {
					String varPic = getPicString(currentDebug.sendMessageIDE("TextHover", currentFrame, jv2, "getQualifiedName", "()Ljava/lang/String;", null).getValueString());
					if(varPic.isEmpty())
						return wordSelect + "=" + var + ",[Size="+size+"]";				
					else
						return wordSelect + "=" + var + ",[Size="+size+"][PIC/USAGE="+varPic+"]";							
				}
				else
					return var;
				
			}else{
				
				// An empty value is shown as a single U+2B1C.
				if(!docInfo)
					return "\u2b1c";
				
				return wordSelect + "=" + "\u2b1c";
			}
		}
		catch(Exception e) {
			// Any failure is reported in a dialog and the method returns null.
			ECErrorDialog.openError("Editor Hover", "Exception while obtaining object value:" + jv2.toString(), e);
		}
		
		return null;		
	}
	
	/**
	 * The qualified name is lowercased and split on "_of_", so "b_OF_a" gives ["b", "a"], and the
	 * search starts from the last, outermost part. The tree comes from the SMAP path of the
	 * current frame. Matching begins at the third level under its root, because both loops here
	 * and searchVarInGroup each step one level down. The method returns "loading..." while the
	 * tree loads, "" when there is no tree and "Unavailable" when no match is found.
	 */
	private String getPicString(String var) {

		String vars2[] = var.toLowerCase().split("_of_");
		
		CobolSmapProgInfo cobolTree = CobolEditor.getSmapProgInfo(theFrame.getSMAPSourcePath());
		if(cobolTree == null)
			return "";
		
		CobolVariableElement vStack = cobolTree.getVariableStack();
		
		if(vStack == null) {
			if(cobolTree.isLoading())
				return "loading...";
			return "";
		}
		
		CobolVariableElement[] groupVars = vStack.getChildren();
		
		for(CobolVariableElement group : groupVars) {
			CobolVariableElement[] vars = group.getChildren();
			if(vars != null) {
				
				for(CobolVariableElement amyval:vars) {
					String value = searchVarInGroup(amyval, vars2.length-1, vars2);
					if(value != null)
						return value;
				}
			}
		}
		
		return "Unavailable";
	}

	/**
	 * Compares each non-filler child's name, up to its first space and ignoring case, with
	 * vars[level]. The first match moves down one level, until level 0 returns that item's PIC
	 * string. If the matched child's subtree fails, the result is null and later siblings are not
	 * tried.
	 */
	private String searchVarInGroup(CobolVariableElement vlistEntry, int level, String[] vars) {
				
		CobolVariableElement[] vlist = vlistEntry.getChildren();

		for(CobolVariableElement amyval1:vlist){
			if(amyval1.isFiller())
				continue;
			
			String tmvar = String.valueOf(amyval1.getName());
			tmvar = tmvar.split(" ")[0];
			
			if(tmvar.equalsIgnoreCase(vars[level])) {
				if(level > 0)
					return searchVarInGroup(amyval1, --level, vars);
				
				return String.valueOf(amyval1.getPicString());
			}
		}
		
		return null;		
	}	
	
	/**
	 * The stack frame comes from the current debug context; without a context the result is null.
	 */
	protected ICobolStackFrame getFrame() {
		IAdaptable context = DebugUITools.getDebugContext();
		if (context != null) {
			//we have context 
			return (ICobolStackFrame) context.getAdapter(ICobolStackFrame.class);
		}
		return null;
	}
			
	/**
	 * Normalises the hovered text in several stages. Tokens are cleaned and reserved words
	 * dropped. The tokens are joined into operands and the first non-numeric operand is kept. Its
	 * subscripts are resolved against the running program, and any reference modification is split
	 * off.
	 */
	public String getHoverInfo2(ITextViewer viewer, IRegion hoverRegion) {
		try {
			//Parse expressions with substring notation between ( and )
			//the ':' notation expressions over index get resolved here...
			ancestor = ancestor.trim();
			// A trailing period on the qualifier is dropped, so "rec." becomes "rec".
			if(ancestor.length() > 0) {
				if(ancestor.endsWith(".")) {
					int t = ancestor.lastIndexOf(".");
					ancestor = ancestor.substring(0, t);
				}
			}
			hoverword = hoverword.trim();
			String vlist[] = hoverword.split(" ");
			ArrayList<String> realvlist = new ArrayList<String>();
			boolean inComment = false;
			// A token starting with "|" starts a skipped region, which ends at the next token that
			// contains a newline.
			for(String word:vlist) {
				if(inComment) {
					if(word.indexOf("\n") != -1)
						inComment = false;
					continue;
				}
				else if(word.equals(".") || word.equals(" ") || word.equals("")) {
					continue;
				}
				else if(word.startsWith("|")) {
					inComment = true;
					continue;
				}
				// Repeats until no trailing period, CR, LF or tab remains, so "X.\r\n" becomes
				// "X".
				while(word.endsWith(".") ||
					  word.endsWith("\r") ||
					  word.endsWith("\n") ||
					  word.endsWith("\t")) {
					if(word.endsWith("."))
						word = word.substring(0, word.lastIndexOf('.'));
					if(word.endsWith("\r"))
						word = word.substring(0, word.lastIndexOf('\r'));						
					if(word.endsWith("\n"))
						word = word.substring(0, word.lastIndexOf('\n'));
					if(word.endsWith("\t"))
						word = word.substring(0, word.lastIndexOf('\t'));
				}
				
				if(word.equals(".") || word.equals(" ") || word.equals("")) {
					continue;
				}
				String ucase = word.toUpperCase();
				// OF and IN are kept even if reserved, because they mark qualification; any other
				// reserved word is dropped.
				if(!ucase.equalsIgnoreCase("OF") && !ucase.equalsIgnoreCase("IN")) {
					if(CobolPlugin.isReservedWord(ucase)) continue;
				}
				
				String copstr = null;
				// When the frame has a copy-replace string, each token is mapped through it, so
				// the name matches the expanded program.
				if((copstr = ((CDIStackFrame) theFrame).getCopyReplString()) != null) {
					realvlist.add(parseCopyReplace(word.toLowerCase(),copstr));
				}
				else {					
					realvlist.add(word.toLowerCase());
				}
			}		
		
			// Lowercase only, because every token was lowercased above.
			String alphanums = "abcdefghijklmnopqrstuvwxyz1234567890";
			
			String operators = "\\+\\*/=<>()^";
			String pre = "";
			String selWord = "";
			// Joins tokens into operands in pre, each one preceded by "^", or by "+" when the next
			// token starts with "-". OF and IN append "_OF_". Two adjacent alphanumeric tokens, or
			// ")" followed by one, start a new operand. For example, ["a","of","b"] becomes
			// "^a_OF_b", while ["x","y"] becomes "^x^y".
			for(int i = 0; i < realvlist.size(); i++) {
				String selword = realvlist.get(i);
				if(selWord.isEmpty())
					selWord = selword;
				else {
					char last = selWord.charAt(selWord.length()-1);
					char first = selword.charAt(0);
					if(selword.equalsIgnoreCase("of") || selword.equalsIgnoreCase("in"))
						selWord = selWord + "_OF_";
					else if((alphanums.indexOf(last) != -1 && alphanums.indexOf(first) != -1) ||
						    (last == ')' && alphanums.indexOf(first) != -1)                   ||
						    selword.startsWith("-")) {
							
							if(selword.startsWith("-"))
								pre += "+" + selWord;
							else
								pre += "^" + selWord;
							if(!selword.equals("-"))
								if(selword.startsWith("-")) {
									selWord = selword.substring(1);
								}
								else
									selWord = selword;
					}
					else
					 	selWord = selWord + selword;
				}
			}
			pre += "^" + selWord;
			
			// Scans pre character by character. An operand starts at an alphanumeric character,
			// and '-', '_' and uppercase letters extend it. Parentheses stay in the operand, with
			// depth counted in pointin. A '(' right after a reserved word drops that word. Other
			// operators, and commas at depth 0, end the operand. For example, "^a(i)+b" gives
			// ["a(i)", "b"].
			ArrayList<String> realvlist2 = new ArrayList<String>();
			String selWord2 = "";
			boolean inFunction = false;
			int pointin = 0;
			for(int i=0;i<pre.length();i++) {
				char u = pre.charAt(i);
				boolean contains = (operators.indexOf(u) != -1);
				boolean contains2 = (alphanums.indexOf(u) != -1);
				if(contains2) {
					if(inFunction) {
						selWord2 += u;
					}
					else {
						if(!selWord2.isEmpty()) {
							realvlist2.add(selWord2);
							selWord2 = "";
						}						
						inFunction = true;
						selWord2 += u;
					}					
				}			
				else if(contains || (u == ',' && pointin == 0)) {
					switch(u) {
					case '(':
					case ')':
						if(inFunction) {
							if(u == '(') {
								String selWord2Cap = selWord2.toUpperCase();
								// A reserved word in front of '(' is taken as a function name and
								// discarded, so for example the argument of LENGTH(x) becomes the
								// operand.
								if(CobolPlugin.isReservedWord(selWord2Cap)){
									inFunction = false;
									selWord2 = "";
									break;
								}
								pointin++;
							}
							if(u == ')') {
								pointin--;
							}
							if(pointin < 0) {
								pointin = 0;
							}
							else selWord2 += u;
						}
						break;
					default:
						if(inFunction) {
							if(!selWord2.isEmpty()) {
								realvlist2.add(selWord2);
								selWord2 = "";
							}
							inFunction = false;
						}
						break;
					}
				}
				else {
					if(inFunction)
						selWord2 += u;
				}
			}
			
			if(!selWord2.isEmpty())
				realvlist2.add(selWord2);
				
			realvlist.clear();
			String selIndex = "";
			// Numeric literals are dropped and duplicates removed, keeping order; the first
			// survivor is the hover target.
			for(int i =0 ; i < realvlist2.size(); i++) {
				String selword = realvlist2.get(i);
				
				try {
					Double.parseDouble(selword);
				}
				catch(NumberFormatException nfe) {
					if(!realvlist.contains(selword))
						realvlist.add(selword);				
				}
			}
			
			if(realvlist.size() > 0)
				wordSelect = realvlist.get(0).toUpperCase();
			else return null;
			
			hoverword = realvlist.get(0);
			index = null;
			// Resolves subscripts. A run of name characters is a word, and hasDigit stays true
			// only while the run is all digits. A non-numeric word followed by a separator records
			// its start in `in`. At ',' or ':' at depth 0, or at ')' closing to depth 0 or below,
			// the text from `in` is evaluated by getUnsignedValueOf and replaced by its number.
			// Scanning then restarts with i = -1.
			if(hoverword.indexOf('(') != -1) {
				boolean hasQuots = false;
				boolean hasDigit= false;
				int subscrip = 0;
				int theStart = 0;
				int inStart = 0;
				int in = 0;
				for(int i = 0; i < hoverword.length(); i++) {
					char tt = hoverword.charAt(i);
					if((tt >= 'a' && tt <= 'z') ||
					   (tt >= '0' && tt <= '9') ||
					   (tt =='-') || (tt == '_') || (tt >='A' && tt <= 'Z')) {
						if(hasQuots) {
							if(!(tt >= '0' && tt <= '9')) {
								hasDigit = false;
							}
						}
						else {
							inStart = i;
							hasQuots = true;
							if((tt >= '0' && tt <= '9'))
								hasDigit = true;
							else
								hasDigit = false;
						}
					}
					else {
						if(!hasDigit && hasQuots) {
							in = inStart;
							hasQuots = false;
							hasDigit = false;
							subscrip = 0;
						}
						else {
							hasQuots = false;
							hasDigit = false;
						}
							
						if(tt == '(')
							subscrip++;
						if(tt == ',' && subscrip == 0) {
							String theWord = hoverword.substring(in, i);
							String pfix = hoverword.substring(0, in);
							String trfix = hoverword.substring(i);							
							// A result of -1 means the inner word gave no integer, and the hover
							// then switches to that inner word itself; each resolution calls
							// getUnsignedValueOf twice, so the program is queried twice.
							if(getUnsignedValueOf(theWord) == -1)
								hoverword = theWord;
							else
								hoverword = pfix + getUnsignedValueOf(theWord) + trfix;
							hasQuots = false;
							hasDigit = false;
							theStart = 0;
							inStart = 0;
							in = 0;
							subscrip = 0;
							i = -1;
						}
						if(tt == ':' && subscrip == 0) {
							String theWord = hoverword.substring(in, i);
							String pfix = hoverword.substring(0, in);
							String trfix = hoverword.substring(i);
							
							if(getUnsignedValueOf(theWord) == -1)
								hoverword = theWord;
							else
								hoverword = pfix + getUnsignedValueOf(theWord) + trfix;
							hasQuots = false;
							hasDigit = false;
							theStart = 0;
							inStart = 0;
							in = 0;
							subscrip = 0;
							i = -1;
						}
						// Trace for "a(i)" with i equal to 3: at ')' depth drops to -1 and in is
						// 2, so "i" becomes 3 and the text "a(3)". On the rescan the closing ')'
						// reaches depth 0 with in 0, so index becomes "(3)" and hoverword "a".
						if(tt == ')' && --subscrip <= 0) {
							int end = i;
							if(subscrip < 0)
								end = i;
							else if(i+1 < hoverword.length()) {
								// Another parenthesised group follows, such as a reference
								// modification after a subscript, so the scan goes on before
								// closing.
								if(hoverword.charAt(i+1) == '(') {
									continue;
								}
								end = i+1;
							}
							//done
							if(in == 0) {
								// Splitting on "(" separates name, subscript and reference
								// modification: "a(2:3)" gives subStart 2 and subEnd 3, while in
								// "a(1)(2:3)" the third part provides the pair.
								String[] theW = hoverword.split("\\(");
								String[] theVals = null;
								if(theW.length > 2) // There is a function call after index ..
									theVals = theW[2].substring(0, theW[2].length()-1).split(":");
								if(theW.length > 1) {
									String hwC1 = theW[1];
									if(hwC1.indexOf(':') != -1) {
										theVals = theW[1].substring(0, theW[1].length()-1).split(":");
									}
									else
										index = "(" + theW[1];
								}
								hoverword = theW[0];
								if(theVals != null) {
									subStart = subEnd = 0;
									if(theVals.length == 2)
										subEnd = Integer.parseInt(theVals[1]);
									subStart = Integer.parseInt(theVals[0]);
								}
								
								break;
							}
							String theWord = hoverword.substring(in, end);
							String pfix = hoverword.substring(0, in);
							String trfix = hoverword.substring(end);
							
							if(getUnsignedValueOf(theWord) == -1)
								hoverword = theWord;
							else
								hoverword = pfix + getUnsignedValueOf(theWord) + trfix;
							hasQuots = false;
							hasDigit = false;
							theStart = 0;
							inStart = 0;
							in = 0;
							subscrip = 0;
							i = -1;
						}
					}
				}
			}
			
			// The first "_OF_" splits name from qualifier, so "b_OF_a_OF_c" gives hoverword "b"
			// and ancestor "a_OF_c".
			if(hoverword.contains("_OF_")) {
				String vtem[] = hoverword.split("_OF_", 2);
				hoverword = vtem[0];
				ancestor = vtem[1];
			}
			
			return hoverword;
		}
		catch(Exception texc) {
			ECErrorDialog.openError("Editor Hover", "Exception while extracting Cobol variable of word: " + hoverword + (ancestor.isEmpty()?"":" with ancestor of " + ancestor), texc);
			return null;
		}
	}

	/**
	 * The text after the first '|' in copyreplace holds pairs in the form ~from~...~to~, and each
	 * pair takes four tildes. For example, "~AA~==~BB~" replaces AA with BB. Without '|', indexOf
	 * gives -1, so the whole string is used. A plain name gets only the first tag it contains,
	 * through replaceFirst, which treats the tag as a regular expression. A name with special
	 * characters gets every tag, through literal replace.
	 */
	String parseCopyReplace(String variable, String copyreplace) {
		try {
			if(copyreplace != null) {
				String testvar = variable;
				String cpReplaceWord = copyreplace.substring(copyreplace.indexOf('|') + 1);
				
				// without special characters only the first matching tag is applied
				boolean isFirst = true;
				boolean hasSpec = false;
				int pt=0;
				int ti = 0;
				int ptstart = 0;
				
				if(variable.indexOf('(') != -1 ||
				   variable.indexOf(')') != -1 ||
				   variable.indexOf('|') != -1 ||
				   variable.indexOf('*') != -1 ||
				   variable.indexOf(':') != -1 ||
				   variable.indexOf('&') != -1 ||
				   variable.indexOf('#') != -1 ||
				   variable.indexOf('\'') != -1||
				   variable.indexOf('"') != -1) {
					hasSpec = true;
					isFirst = false;
				}
				
				// Even with special characters, a name whose first character is not special but
				// whose last one is goes back to first-tag-only mode; for example "aa-x)" does.
				if(hasSpec) {
					boolean bfirst = matcher9.reset(variable.substring(0,1)).matches();
					boolean blast = matcher9.reset(variable.substring(variable.length()-1)).matches();
					if(!bfirst && blast)
						isFirst = true;
				}
				
				// tags come as ~from~...~to~
				while((pt = cpReplaceWord.indexOf('~',ptstart)) != -1) {
					ti = cpReplaceWord.indexOf('~',pt + 1);									
					String theWord = cpReplaceWord.substring(pt+1, ti);
					
					// The text between the second and third tilde is skipped, so the "=="
					// separator never becomes part of a tag.
					pt = cpReplaceWord.indexOf('~',ti + 1);
					ti = cpReplaceWord.indexOf('~',pt + 1);
					
					String theRep = cpReplaceWord.substring(pt+1, ti);
					
					ptstart = ti + 1;
					if(isFirst) {
						if(variable.indexOf(theWord) != -1)
							return testvar.replaceFirst(theWord, theRep);											
					}
					else
						testvar = testvar.replace(theWord, theRep);
				}
				return testvar;
			}		
		}
		catch(Exception ionb) {
			// A malformed tag string, for example one with a missing tilde, is reported here, and
			// the variable is returned unchanged.
			ECErrorDialog.openError("Editor Hover", "Exception while obtaining copy-replace value of " + variable, ionb);
		}		
		return variable;	
	}
	
	/**
	 * Evaluates a subscript word in the running program and returns its integer value, using the
	 * same index and reference-modification splitting as getHoverInfo2. It returns -1 when the
	 * value text is not an integer. A name the program cannot find is treated as 1, and wordSelect
	 * is updated to match. Any other error gives a dialog and 1.
	 */
	int getUnsignedValueOf(String variable) {
		try {
			String index = "";
			String theVals[] = null;
			
			String[] theW = variable.split("\\(");
			if(theW.length > 2) // There is a function call after index ..
				theVals = theW[2].substring(0, theW[2].length()-1).split(":");
			if(theW.length > 1) {
				String hwC1 = theW[1];
				if(hwC1.indexOf(':') != -1) {
					theVals = theW[1].substring(0, theW[1].length()-1).split(":");
				}
				else
					index = "(" + theW[1];
			}
			variable = theW[0];
			String testStr = null;
			
			IJavaObject jo = (IJavaObject) ((CDIVariable) ((CDIStackFrame) theFrame).getTopVariable()).getValue();
			IJavaValue param = currentDebug.newValue(variable);
			IJavaValue ancestorParam = currentDebug.newValue("");
			IJavaValue[] args2 = new IJavaValue[] {param,ancestorParam};
			IJavaValue jv2 = currentDebug.sendMessageIDE("TextHover", currentFrame, jo, "_debug_getCobolHoverVariable", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", args2);
			if(jv2 instanceof JDINullValue || jv2 == null){
				wordSelect = wordSelect.replaceAll(variable, "1");
				return 1;
			}
			
			if(jv2.getReferenceTypeName().equalsIgnoreCase("java.lang.String"))
				testStr = jv2.getValueString();
			else {
				IJavaObject jii = (IJavaObject) jv2;
				IJavaValue jv3 = null;
				// A subscripted subscript such as "k(2)" is read through getIndexedValue("2");
				// otherwise toNumericString supplies the digits.
				if(!index.isEmpty()) {
					int t = index.length();
					IJavaValue param5 = currentDebug.newValue(index.substring(1, t-1));
					jv3 = currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {param5});
				}
				else jv3 = currentDebug.sendMessageIDE("TextHover", currentFrame, jii, "toNumericString", "()Ljava/lang/String;", null);
				testStr = jv3.getValueString();
			}
			if(theVals != null && theVals.length > 0) {
				int start = 0;
				int end = 0;
				start = Integer.parseInt(theVals[0]);
				if(theVals.length == 2) {
					end = Integer.parseInt(theVals[1]);
					// A reference modification is applied before parsing: "12345" with start 2 and
					// length 2 yields substring(1, 3), which is "23", so the result is 23.
					return Integer.parseInt(testStr.substring(start-1, start + end-1));
				}
				else
					return Integer.parseInt(testStr.substring(start-1));
			}
			else
				return Integer.parseInt(testStr);
			
			
		}
		catch(NumberFormatException nbe) {
			return -1;
		}
		catch(Exception ionb) {
			ECErrorDialog.openError("Editor Hover", "Exception while obtaining unsigned value of " + variable, ionb);
		}
		return 1;
	}
	
	/**
	 * Handles Ctrl-click and the context-menu command. With appMenu it takes the viewer and offset
	 * from the handler's editor, and it only reports whether a declaration lookup applies.
	 * Reserved and numeric words are rejected first. The previous code word decides between a COPY
	 * member and a paragraph. The collected candidates then feed the popup menu and the jump.
	 */
	public boolean doSmartDetect(ITextViewer textViewer, int offset, boolean appMenu) {
		if(appMenu) {
			if(!CobolEditorContextBaseHandler.loadWordInfo(-1))
				return false;
			
			IEditorPart currentEditor = CobolEditorContextBaseHandler.getEditorPart();
			Object a = currentEditor.getAdapter(ITextOperationTarget.class);
			
			if (a instanceof ITextViewer) {
				textViewer = (ITextViewer)a;
				_textViewer = textViewer;
			}
			
			offset = CobolEditorContextBaseHandler.getOffset();
		}
		else {
			if(!CobolEditorContextBaseHandler.loadWordInfo(offset))
				return false;
		}
		
        if (CobolEditorContextBaseHandler.isReserved())
		    return false;
        
        try {
        	Double.parseDouble(CobolEditorContextBaseHandler.getCobolWord());
        	return false;
        }
        catch(NumberFormatException nbe){
        	
        }
        
        hoverword = CobolEditorContextBaseHandler.getCobolWord().toUpperCase();
        IDocument document = CobolEditorContextBaseHandler.getIDocument();
        partitioner = CobolEditorContextBaseHandler.getIDocumentPartitioner();
    	int copymemfound = -1;
        IRegion region = CobolEditorContextBaseHandler.getIRegion();
        
        try {
        	hoverLine = CobolEditorContextBaseHandler.getLine();
			int off = region.getOffset();
			String word = null;
			
			// Moves backwards one character at a time from the start of the word, skipping
			// non-word characters and those in comment, string or ignore partitions. The first
			// word found ends the scan.
			while (off != 0) {
				--off;
				char chat = textViewer.getDocument().getChar(off);				
				if (Character.isLetterOrDigit(chat) || chat == '_' || chat == '.') {
					String contentType;				
	            	contentType = partitioner.getContentType(off);
	            	if (contentType.equals("__cobol_ignore_area") ||
	            		contentType.equals("__cobol_single_line_comment") ||
	            		contentType.equals("__cobol_multi_line_comment")  ||
	            		contentType.equals("__cobol_string") ||
	            		contentType.equals("__cobol_string"))
	            	{
	            		continue;
	            	}
	            	
	        		IRegion r = CobolWordFinder.findCobolWord(textViewer.getDocument(), off);
					
					if (r.getLength() == 0) {
						continue;
					}
		            word = document.get(r.getOffset(), r.getLength());
		            
		            if (word.equalsIgnoreCase("COPY")){
		            	copymemfound = 0;
		            	break;
		            }
		            else
		            	break;
				}
				else {
					continue;
				}
			}

			isPara = false;
			
			// off == 0 is tested first because word stays null when nothing was found. PERFORM is
			// compared ignoring case; THRU, THROUGH and GOTO are compared exactly.
			if(off == 0 || word.equalsIgnoreCase("PERFORM") || word.equals("THRU")||word.equals("THROUGH") ||
					       word.equals("GOTO") || word.endsWith(".") || word.startsWith("END-"))
				isPara = true;
	        
	        IProject[] prjs = null;
	        _srchProgs = new ArrayList<String[]>();
	        CobolEditor cobolEditor = CobolEditorContextBaseHandler.getEditorPart();
	        String srcfile = null;
	        //
	        // The word follows COPY: look up the copy file first
	        //
	        if(copymemfound == 0) {
	        	// For a COPY member, the editor resolves the member to a file path, and an
	        	// unresolved member ends the lookup.
	        	srcfile = cobolEditor.checkCopyFile(hoverword);
	        	if(srcfile == null)
	        		return false;
	        }

	        prjs = ResourcesPlugin.getWorkspace().getRoot().getProjects();

	        hoverSrcFile = CobolEditorContextBaseHandler.getSrcPath();
	        
	       	//
	       	// Can we get the variable definition elsewhere than in the program itself ?
	       	//
	        if(copymemfound != 0) {
	        	boolean flagt = true;
				ArrayList<String> tt = new ArrayList<String>();
				 for (int i = 0; i < prjs.length; i++) {
					try {
						 boolean cobolPrjExists = false;
						 if(prjs[i].isOpen()) {
							 if (prjs[i].hasNature("com.welbenex.ecd.core.cobolnature")) {
								 cobolPrjExists = true;
							 }
						 
							 if(cobolPrjExists){
								 CobolProjectInfo cobolPrjInfo = CobolCore.getProjectInfo(prjs[i]);
								 if(cobolPrjInfo == null)
									 continue;
								 
								 if(flagt && cobolPrjInfo.isSourceInProject(hoverSrcFile)) {
									 	_srchProgs.add(new String[]{prjs[i].getName() , hoverSrcFile.substring(hoverSrcFile.lastIndexOf(File.separatorChar) + 1), hoverSrcFile});
									break;
								 }
								 
								 String[] test = cobolPrjInfo.getCopyfileSourcesAsStrings(hoverSrcFile);
								 if(test == null)
									 continue;
								 
								 flagt = false;
								 for (int j = 0; j < test.length; j++) {
									 if(!tt.contains(test[j])) {
										 _srchProgs.add(new String[] {prjs[i].getName(), prjs[i].getFile(test[j]).getName(), test[j]});
										 tt.add(test[j]);
									 }
								 }
							 }	
						 }
						} catch (CoreException e) {
						   ECErrorDialog.openError("Editor Context Menu", "doSmartDetect", e);
						   return false;
				        }
	    		}
	        	
		        if(_srchProgs.isEmpty())
		        	return false;
	
		        // Value 1 marks the declaration path; 0 marks a COPY member.
		        copymemfound = 1;
	        }

	        // In menu mode nothing is opened; the caller only learns whether a declaration lookup
	        // applies.
	        if(appMenu) {
	        	if(copymemfound == 0)
	        		return false;
	        	return true;
	        }
	        
	        // Shows the popup; if it returns false and no program was chosen, nothing is opened
	        // but true is still returned.
	        if(!loadDeclarationMenu(textViewer, region, copymemfound) && _workset.isEmpty())
	        	return true;	        
			
	        // A COPY member is opened in the COBOL editor, as a workspace file when the path lies
	        // under the workspace, otherwise through the local file store; the click position is
	        // then pushed for navigating back.
	        if(copymemfound == 0) {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				IPath ipath = new Path(srcfile);
				IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(ipath);
				try {
					if(ifile != null){
						IDE.openEditor(page, ifile, "com.welbenex.ecd.ui.coboleditor");
					}
			    	else{
			    		IFileStore fileStore = EFS.getLocalFileSystem().getStore(ipath);
			    		IDE.openEditor(page, fileStore.toURI(), "com.welbenex.ecd.ui.coboleditor", true);
			    	}
					LocationTrackerHandler.addLocationToStack(hoverSrcFile, hoverLine);

				} catch (PartInitException e) {
					ECErrorDialog.openError("Editor Context Menu", "doSmartDetect", e);
				}
				return true;
	        }

	        openDeclaration(textViewer, copymemfound, _srchProgs);
	        
		} catch (BadLocationException e) {
			 ECErrorDialog.openError("Editor Context Menu", "doSmartDetect", e);
			return false;
		}		

		return true;
	}
	
	/**
	 * Used after a menu choice; it relies on _srchProgs and _textViewer from an earlier
	 * doSmartDetect, and _textViewer is assigned only on its appMenu path.
	 */
	public void openDeclaration(String workset) {
		_workset = workset;
		openDeclaration(_textViewer, 1, _srchProgs);
	}
	
	/**
	 * Chooses the program: the workset choice first, then a selection dialog when there are
	 * several candidates, otherwise the first candidate. For the matching project it loads
	 * copy-replace tags and works out whether the hovered word came from COPY REPLACING. It then
	 * searches the program's copybooks and finally the program itself, opening the first file
	 * where searchFile finds a match.
	 */
	void openDeclaration(ITextViewer textViewer, int copymemfound, ArrayList<String[]> progs) {
		
        IProject[] prjs = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        String srcfile = "", prgm = "", prjName = "";
        
        if(copymemfound == 1) {
	        srcfile = progs.get(0)[2];
	        prgm = progs.get(0)[1];
        	prjName = progs.get(0)[0];

        	if(!_workset.isEmpty()){
        		String[] sets = _workset.split(",");
        		srcfile = sets[2];
    	        prgm = sets[1];
            	prjName = sets[0];
        	}
        	else if(progs.size() != 1){
	        	CobolSrcSelector d = new CobolSrcSelector(progs);
	        	srcfile = d.selSrc;
	        	prgm = d.selPrg;
	        	prjName = d.selPrj;
	        }
	    }

        // Only copymemfound 1 fills srcfile, so any other value returns here.
        if(srcfile.isEmpty())
        	return;
        
        tabspc = textViewer.getTextWidget().getTabs();

        for (int i = 0; i < prjs.length; i++) {
           if(!prjs[i].getName().equalsIgnoreCase(prjName))
        	   continue;
           
           loadProgramCopyReplaceInfo(prgm, prjs[i]);
           
           cpReplWord = null;
           actualWord = hoverword;
           
           CobolProjectInfo cobolPrjInfo = CobolCore.getProjectInfo(prjs[i]);
           // Paragraph names skip the copy-replace mapping; otherwise the first from-tag contained
           // in the word decides, and a mapping that leaves the word unchanged clears cpReplWord.
           if(!isPara && loadSourceCopyReplaceInfo(hoverSrcFile)) {				
				for(String s : fromTags) {
					if(actualWord.contains(s) == true) {
							cpReplWord = actualWord;
						
							actualWord = parseCopyReplace(cpReplWord, copyReplaceTag);
							if(cpReplWord.equalsIgnoreCase(actualWord))
								cpReplWord = null;
							break;
					}
				}
           }
           
           if(cpReplWord != null && !cpReplWord.isEmpty()) {
	           // The word must stand as a whole token: at line start or after whitespace, and
	           // followed by the end, spaces or periods. pattern2 needs a level number before it,
	           // as in "05 X.", and pattern3 needs it at line start, with pattern4 then checking
	           // the previous line.
	           pattern1 = Pattern.compile("(^|.*\\s+)" + cpReplWord + "($|[ .]+.*)");
	           matcher1 = pattern1.matcher("");
	           
	           pattern2 = Pattern.compile("[ ]*\\d+\\s+" + cpReplWord + "($|[ .]+.*)");
	           matcher2 = pattern2.matcher("");
	           
	           pattern3 = Pattern.compile("^\\s*" + cpReplWord + "($|[ .]+.*)");
	           matcher3 = pattern3.matcher("");
           }
           
           // For example, "CUST-ID" matches "05 CUST-ID PIC X." but not "05 CUST-IDX.".
           pattern8 = Pattern.compile("(^|.*\\s+)" + actualWord + "($|[ .]+.*)");
           matcher8 = pattern8.matcher("");
           
	       String[] sources = cobolPrjInfo.getSourceCopyfiles(srcfile);
	       ArrayList<String> copyFiles = null;
	       if(sources == null || sources.length <= 0) {
	    	   copyFiles = new ArrayList<String>();
	       }
	       else {
	    	   copyFiles = new ArrayList<String>(Arrays.asList(sources));
	       }
	       
	       // The program source is added last, so its copybooks are searched before it.
	       copyFiles.add(srcfile);
	       
	       for (int j = 0; j < copyFiles.size(); j++) {
	    	    try {
					if(searchFile(copyFiles.get(j))) {
						IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						IPath ipath = new Path(declFile);
						IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(ipath);
						IEditorPart ipart = null;
						try {
							if(ifile != null){
						    	ipart = IDE.openEditor(page, ifile, "com.welbenex.ecd.ui.coboleditor");
							}
					    	else{
					    		IFileStore fileStore = EFS.getLocalFileSystem().getStore(ipath);
					    		
					    		ipart = IDE.openEditor(page, fileStore.toURI(), "com.welbenex.ecd.ui.coboleditor", true);
					    	}
							if(ipart != null && ipart instanceof CobolEditor) {
								CobolEditor ceditor = (CobolEditor) ipart; 
								IRegion ir = null;					
								try {
									IDocument doc = ceditor.getDocumentProvider().getDocument(ceditor.getEditorInput());
									
									// declLine is 1-based, hence the minus one; after the jump the
									// click position is pushed so navigation can return.
									ir = doc.getLineInformation(declLine - 1);
									if(ir != null) {
										ceditor.selectAndReveal(ir.getOffset(), ir.getLength());
										LocationTrackerHandler.addLocationToStack(hoverSrcFile, hoverLine);
										return;
									}
									continue;
								} catch (BadLocationException e) {
								        ECErrorDialog.openError("Editor Hover", "openDeclaration", e);
								        continue;
								}									
							}
							//
							// The file was not opened in the COBOL editor
							//
							MessageDialog.openInformation(null, "Editor Hover", "COBOL Text Editor was not used to open the file:\n" + (ifile != null?ifile.getFullPath().toPortableString():declFile));
							return;
						} catch (PartInitException e) {
							ECErrorDialog.openError("Editor Hover", "openDeclaration", e);
						}									

					}
				} catch (Exception e) {
					ECErrorDialog.openError("Editor Hover", "openDeclaration", e);
				}
	        }
	        // Only the first project whose name matches is used, whether or not a declaration was
	        // found.
	        break;
		}

	}	

	/**
	 * Number of candidates collected by the last doSmartDetect.
	 */
	public int getdeclareProgsSrch() {
		return _srchProgs.size();
	}
	
	/**
	 * Temporarily underlines the word in dark cyan and sets a hand cursor, then shows
	 * CobolCtrlMenu just below the word. It records the menu's result and workset and restores the
	 * cursor and styles. Existing style ranges are restored by clearing only their underline. A
	 * word without styles gets its foreground cleared instead. IllegalArgumentException from
	 * setStyleRange is ignored in every case.
	 */
	boolean loadDeclarationMenu(ITextViewer viewer, IRegion region, int memBaseType) {
		currStyles = viewer.getTextWidget().getStyleRanges(region.getOffset(), region.getLength());

		newStyle = null;
		if(currStyles.length != 0) {
			for(int i=0;i < currStyles.length;i++) {
				newStyle = (StyleRange) currStyles[i].clone();
				newStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_CYAN);
				newStyle.underline = true;
				try {
					viewer.getTextWidget().setStyleRange(newStyle);
				} catch (IllegalArgumentException e) {
				}
			}
		}
		else {
			newStyle = new StyleRange();
			newStyle.start = region.getOffset();
			newStyle.length = region.getLength();
			newStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_CYAN);
			newStyle.underline = true;
			
			try {
				viewer.getTextWidget().setStyleRange(newStyle);
			} catch (IllegalArgumentException e) {
			}
		}

		Point location1 = viewer.getTextWidget().getLocationAtOffset(region.getOffset());
		Point location2 = viewer.getTextWidget().getLocationAtOffset(region.getOffset() + region.getLength());
		int lineHeight = viewer.getTextWidget().getLineHeight(region.getOffset());
		// The rectangle spans the word horizontally and one line plus 5 pixels vertically;
		// location1 is moved to its bottom edge for the popup.
		Rectangle textBounds = new Rectangle(location1.x, location1.y, location2.x - location1.x, lineHeight+5);
		location1.y += (lineHeight+5);
		Cursor handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);			
		viewer.getTextWidget().setCursor(handCursor);

		CobolCtrlMenu mPopup = new CobolCtrlMenu(viewer, hoverword, textBounds, location1, memBaseType, _srchProgs.size());
		
		boolean rval = mPopup.getMenuSelection();
		
		_workset = mPopup.getWorkSet();
		mPopup = null;
		viewer.getTextWidget().setCursor(null);

		if(currStyles.length != 0) {
			for(int i=0;i < currStyles.length;i++) {
				newStyle = (StyleRange) currStyles[i].clone();
				newStyle.underline = false;
				try {
					viewer.getTextWidget().setStyleRange(newStyle);
				} catch (IllegalArgumentException e) {
				}
			}
		}
		else {
			newStyle.foreground = null;
			newStyle.underline = false;
			try {
				viewer.getTextWidget().setStyleRange(newStyle);
			} catch (IllegalArgumentException e) {
			}
		}
		
		return rval;
	}

	/**
	 * The SMAP file name is the program name, lowercased, up to its first dot, plus ".java.smap"
	 * in the project's build intermediate folder; for example, "PROG1.cbl" becomes
	 * "prog1.java.smap". Lines after the one starting with "*R" and up to the one starting with
	 * "*F" are read as "source|tags". A missing file loads nothing.
	 */
	void loadProgramCopyReplaceInfo(String declProgram, IProject prj) {	
		URI path = CobolCore.getFolderResource(prj, CobolCore.getBuildIntermediateFolder(prj)).getLocationURI();
		
		String pt1 = URIUtil.toPath(path).toOSString();		

		File amy = new File(pt1 + File.separatorChar + declProgram.toLowerCase().substring(0, declProgram.indexOf('.')) + ".java.smap");
		if(amy.exists()) {
			BufferedReader amyIn;
			try {
				amyIn = new BufferedReader(new FileReader(amy));
				String aline = null;
				String smapline[] = null;
				while((aline = amyIn.readLine()) != null) {
					if(aline.startsWith("*R")) {
						break;
					}
				}
				String cpline = null;
				while((cpline = amyIn.readLine()) != null) {
					if(cpline.startsWith("*F")) {
						break;
					}
					else {
						smapline = cpline.split("\\|");
						
						if(copyReplaceMap.containsKey(smapline[0])) {
							smapline[1].concat(copyReplaceMap.get(smapline[0]));						
						}
						
						copyReplaceMap.put(smapline[0], smapline[1].toUpperCase());
					}
				}
				amyIn.close();
			} catch (FileNotFoundException e) {
				ECErrorDialog.openError("Editor Hover", "loadProgramCopyReplaceInfo", e);
			} catch (IOException e) {
				ECErrorDialog.openError("Editor Hover", "loadProgramCopyReplaceInfo", e);
			} catch (NumberFormatException e) {
				ECErrorDialog.openError("Editor Hover", "loadProgramCopyReplaceInfo", e);
			}
		}		
	}
	
	/**
	 * Splits the tag text on "~==~", "~~" or "~". Element 0, the empty text before the first
	 * tilde, is skipped, and the rest alternate from and to. For example, "~AA~==~BB~~CC~==~DD~"
	 * gives from AA, CC and to BB, DD. An odd count pairs the last from with "". The result tells
	 * whether the source had tags.
	 */
	boolean loadSourceCopyReplaceInfo(String source) {
		fromTags.clear();
		toTags.clear();
		String[] srcv;
		
		copyReplaceTag = "";
		if(copyReplaceMap.containsKey(source)) {
			copyReplaceTag = (String)((String)copyReplaceMap.get(source)).toString();
			srcv = ((String)copyReplaceMap.get(source)).split("~==~|~~|~");
			for(int i = 1; i < srcv.length; i++) {
				fromTags.add(srcv[i]);
				if(++i < srcv.length)
					toTags.add(srcv[i]);
				else
					toTags.add("");
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only the first non-space character within columns 1-6 is checked, and a non-digit there
	 * clears fixedFormat. A '$' in column 7 is then searched for SET ... SOURCEFORMAT ... ". For
	 * example, a line of six spaces followed by $SET SOURCEFORMAT"FREE" sets freeFormat, and VAR
	 * does the same.
	 */
	void getFileFormat(String word) {
		int len = word.length();
		int curr = 0;

		for (int i = 0; i < len && i < 6; i++) {
			char c = word.charAt(i);
			if (c != ' ') {
				if (c < '0' || c > '9') {
					fixedFormat = false;
				}
				break;
			}
		}		
    	if(fixedFormat && len > 6) {
        	if(word.charAt(6) == '$') {
    			String parmline, parmword;
                int index;
                
                parmline = word.substring(6).toUpperCase();
                index = 0;
                for (;;) {
                    // find SET
                    curr = parmline.indexOf("SET", index);
                    if (curr < 0) {
                        break;
                    }
                    
                    // find SOURCEFORMAT after it
                    curr = parmline.indexOf("SOURCEFORMAT", curr);
                    if (curr < 0) {
                        break;
                    }
                    
                    // find the opening quote of the value
                    curr = parmline.indexOf('"', curr);
                    if (curr < 0) {
                        break;
                    }
                    
                    index = curr+1;
                    parmword = parmline.substring(curr+1).trim();
                    if(parmword.startsWith("FREE") || parmword.startsWith("VAR")) {
                    	freeFormat = true;
                    }
                    break; // finished
                }
        	}
    	}
	}
		
	/**
	 * Finds the declaration of actualWord in one file. It sets declFile and declLine and returns
	 * true on the first matching line, or returns false at the end of the file. The first
	 * non-empty line decides the format and is then scanned as an ordinary line.
	 */
	public boolean searchFile(String srfile) throws Exception {	
		// get records
		int line = 0;
		BufferedReader in = new BufferedReader(new FileReader(srfile));
		String word = null;
		quotesCleared = false;
				
		while((word = in.readLine()) != null) {
			line++;
			if (!word.isEmpty()){				
				getFileFormat(word);
				break;
			}		
		}
	
		int stpos  = 0;
		int stpos2 = 0;
		// Fixed format starts code at index 6, the indicator column; free format wins when both
		// flags are set and starts at 0.
		if(fixedFormat) {
			stpos  = 6;
			stpos2 = 6;
		}
		if(freeFormat) {
			stpos  = 0;
			stpos2 = 0;
		}
		
		line--;
		
		boolean isCopyRepl = false;
		String from = null;
		// The search uses the from-tag whose to-tag appears in actualWord, so a name written with
		// the from-tag in this file can still be matched after replacement.
		if(!isPara && loadSourceCopyReplaceInfo(srfile)){
			for(int i = 0; i < toTags.size(); i++) {
				if(actualWord.contains(toTags.get(i)) == true) {
					isCopyRepl = true;
					from = fromTags.get(i);
					break;
				}
			}
		}
				
		if(from != null) {
		    // pattern6 captures the token containing the from-tag after a level number; pattern7
		    // captures it at line start, with a level number required on the previous line.
		    pattern6 = Pattern.compile("\\s*\\d+\\s+([^ ]*" + from + "[^ .]*)[ |.]*.*");					    
		    matcher6 = pattern6.matcher("");
		    pattern7 = Pattern.compile("^\\s*([^ ]*" + from + "[^ .]*)[ |.]*.*");
		    matcher7 = pattern7.matcher("");
		}
		String owrd;
		String ssrs = "                                                  ";

		while (word != null) {
			quotesCleared = false;
			line++;
			if(word.isEmpty() || word.trim().length() == 0) {	//truly blank record is ignored
				word = in.readLine();	
				continue;
			}		
						
			// Lines of 7 or fewer characters hold nothing past the indicator, and the check also
			// guarantees that substring(0, 8) below has 8 characters.
			if(fixedFormat && word.length() <= 7) {	//too short record is ignored
				word = in.readLine();			
				continue;
			}
			
			// Tabs are expanded to tabspc spaces only when one appears in the first 8 columns, so
			// the column positions hold.
			if(fixedFormat)
				if(word.substring(0,8).indexOf('\t') != -1)
					word = word.replaceAll("\t", ssrs.substring(0, tabspc));
								
			// Lines whose indicator or first character is '*', 'D', 'd', '$' or '/' are skipped
			// without updating prevLine.
			if(word.charAt(stpos) == '*' || word.charAt(stpos) == 'D' || word.charAt(stpos) == 'd' || word.charAt(stpos) == '$' || word.charAt(stpos) == '/') {	//comment record is ignored
				word = in.readLine();			
				continue;
  		    }
						
			String[] st;
			if(fixedFormat) {						
				// Fixed format ignores everything after column 72, and every format drops the text
				// after an inline "*>" comment.
				if(word.length() > 72)
					st = word.substring(stpos2,72).split("\\*>", 2);//disregard columns after 72
				else
					st = word.substring(stpos2).split("\\*>", 2);
			}
			else
				st = word.split("\\*>", 2);			
			
			if(st[0].isEmpty() || st[0].trim().length() == 0) {	//truly blank record is ignored
				word = in.readLine();	
				continue;
			}		
			
			st[0] = st[0].toUpperCase();
	
			// Two extra tries for COPY REPLACING: the word as written in the hovered source, and
			// any token containing the from-tag that maps back to actualWord once periods are
			// removed.
			if(isCopyRepl == true) {
				if(cpReplWord != null && !cpReplWord.isEmpty()) {
					if(matcher1.reset(st[0]).matches()) {
						st[0] = clearCobolQuotes(st[0]);
						
						if(matcher2.reset(st[0]).matches() ||
						  (matcher3.reset(st[0]).matches() && matcher4.reset(prevLine).matches())) {
							declFile = srfile;
							declLine = line;
							break;
					   }
					}
				}
				if(from != null) {
					owrd = null;
					matcher6.reset(st[0]);
					if(matcher6.matches()) {
						owrd = matcher6.group(1);
					}
					if(owrd == null) {
						matcher7.reset(st[0]);
						if(matcher7.matches() && matcher4.reset(prevLine).matches()) {
							owrd = matcher7.group(1);	
				    	}
					}
					if(owrd != null && parseCopyReplace(owrd.replace(".",""), copyReplaceTag).equalsIgnoreCase(actualWord)) {
						declFile = srfile;
						declLine = line;
						break;
					}
				}
			}
			
			// prevLine is updated only from code lines that did not match, so a name starting a
			// line can see the level number that ended the previous line.
			if(searchLine(st[0])) {
				declFile = srfile;
				declLine = line;
				break;
			}
			else
				prevLine = st[0];
			
			word = in.readLine();							
		}
			
		in.close();
		// A null word means the loop reached the end of the file without a match.
		if(word == null){
			return false;
		}

		return true;
	}

	/**
	 * Decides whether a line declares actualWord by looking at the token just before it. No token,
	 * all digits (a level number), SELECT, FD, SD, a token ending in a period, or one starting
	 * with END- count as a declaration. PERFORM, THRU, THROUGH, GOTO, TO and OF count as a use,
	 * and anything else does not match either.
	 */
	public boolean searchLine(String word) {
		String mtch1;
		mtch1 = "";
        matcher8.reset(word);
        if(matcher8.matches()) {
			word = clearCobolQuotes(word);
			
			int indx = word.indexOf(actualWord);
			if(indx != -1) {
				// An all-whitespace prefix splits to length 0, and then the previous line's last
				// token is used instead; for example, "       05" before "   X" yields "05". An
				// empty prefix splits to [""], which gives "".
				String[] pre = word.substring(0, indx).split("\\s+");
				if(pre.length == 0) {
					prevLine = clearCobolQuotes(prevLine);
					String[] PreviousIsBlank = prevLine.split("\\s+");
					if(PreviousIsBlank.length == 0)
						mtch1 = "";
					else
						mtch1 = PreviousIsBlank[PreviousIsBlank.length - 1];						
				}
				else
					mtch1 = pre[pre.length-1];
				if(mtch1.equalsIgnoreCase(""))
					return true;
				if(isDigit(mtch1.toCharArray()))
					return true;
				if(mtch1.equals("SELECT") || mtch1.equals("FD") || mtch1.equals("SD"))
					return true;
				if(mtch1.equals("PERFORM") || mtch1.equals("THRU")||mtch1.equals("THROUGH") || mtch1.equals("GOTO") || mtch1.equals("TO") || mtch1.equals("OF"))
					return false;					
				if(mtch1.endsWith(".") || mtch1.startsWith("END-"))
					return true;					
			}					
		}
        return false;
	}
	
	/**
	 * Replaces each quoted literal with "@" so names inside literals cannot match. Once the flag
	 * is set, every later call during the same line returns its argument untouched, whichever
	 * string it is.
	 */
	String clearCobolQuotes(String word) {
		
		if(quotesCleared)
			return word;
		
		matcher10.reset(word);
		quotesCleared = true;
		
		return matcher10.replaceAll("@");
	}
	
	/**
	 * Returns true for an empty array.
	 */
	public boolean isDigit(char[] word){
		for(int i=0; i<word.length;i++) {
			if(word[i] < '0' || word[i] > '9')
				return false;
		}
		
		return true;
	}
	
	/**
	 * When Ctrl is held, it runs doSmartDetect and returns no region. Otherwise it decides between
	 * editor and debug mode and finds the frame. In debug mode the active editor's file must be a
	 * source of the frame's program. No region is returned inside comments, strings or the ignore
	 * area. Only a non-numeric, non-reserved word yields a region, and the hover state fields are
	 * set along the way.
	 */
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		
		nonDebugMode = false;
		
		if(textViewer instanceof CobolSourceViewer) {
			if(((CobolSourceViewer)textViewer).isCtrlKeyDown()) {
				doSmartDetect(textViewer, offset, false);
				return null;
			}
		}
		
		subEnd = subStart = 0;
		
		try {
			
			IPerspectiveDescriptor pd = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective();

			if(!pd.getId().equals("org.eclipse.debug.ui.DebugPerspective")) {
				nonDebugMode= true;
			}
			ancestor = "";
			theFrame = null;
			theFrame = getFrame();
			
			// Without a frame from the context, one is taken from the thread's debug target. A
			// remote launch uses the top frame and a local one uses the exception frame. Any
			// missing or running frame falls back to editor mode.
			if(theFrame == null) {
	       		IAdaptable context = DebugUITools.getDebugContext();				        
	    		if (context != null) {
	    			//we have context 
	    			CDIThread aThread = (CDIThread) context.getAdapter(CDIThread.class);
	    			if(aThread == null) {
	    				nonDebugMode = true;
	    			}
	    			else {
	    				CDIDebugTarget adt = (CDIDebugTarget) aThread.getDebugTarget();
	    				
	    				String launchconftp = adt.getLaunch().getLaunchConfiguration().getType().getName();
	    				
	    				if(launchconftp.equals("Remote COBOL Application")) {
							// Remote app
		    				theFrame = (CDIStackFrame) aThread.getTopStackFrame();
    						if(theFrame == null || !theFrame.isSuspended()) {
    	    					nonDebugMode = true;
    						}
	    				}
	    				else {
	    					//local application
	    	    			if(!adt.isSuspended())
	    	    				nonDebugMode = true;
	    	    			else{
	    	    		   		theFrame = adt.getExceptionFrame();
	    						if(theFrame == null || !theFrame.isSuspended())
	    							nonDebugMode = true;
	    					}	    					
	    				}
	    	    	}
	    		}
	    		else {
	    			nonDebugMode = true;
	    		}
			}
	       	if(!nonDebugMode) {
				currentFrame = (CDIStackFrame) theFrame;
				currentDebug = currentFrame.getCDIDebugTarget();
				
				IEditorInput editorInput = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorInput();
				
				IResource resource = CDIDebugModel.getSourceResource(theFrame);
				if (resource == null)
					return null;
				
				URI apath = resource.getLocationURI();		  			
		  		String apt1 = URIUtil.toPath(apath).toOSString();			
		
		        CobolProjectInfo cprojInfo = CobolCore.getProjectInfo(resource.getProject());
		        if(cprojInfo == null)
		        	return null;
			
				if(editorInput instanceof FileEditorInput) {		
					FileEditorInput fie = (FileEditorInput) editorInput;
				    IPath path = URIUtil.toPath(fie.getURI());
		            // The frame's source path is compared with the file shown in the editor, so
		            // values are not shown for an unrelated file.
		            if(!cprojInfo.isSourceofProg(path.toOSString(), apt1))
		            	return null;
				}
				else if(editorInput instanceof FileStoreEditorInput) {
					FileStoreEditorInput fie = (FileStoreEditorInput) editorInput;
				    IPath v = URIUtil.toPath(fie.getURI());		
		            if(!cprojInfo.isSourceofProg(v.toOSString(), apt1))
		            	return null;
				}
			}        

			IDocument document= textViewer.getDocument();				
			CobolTextTools textTools = CobolPlugin.getDefault().getCobolTextTools();
			partitioner = document.getDocumentPartitioner();
			// A partitioner is created and attached on demand, because the content-type check
			// below needs one.
			if(partitioner == null){
				partitioner = textTools.createDocumentPartitioner();
				partitioner.connect(document);
				document.setDocumentPartitioner(partitioner);
			}
			
			String contentType = partitioner.getContentType(offset);
			if (contentType.equals("__cobol_ignore_area") ||
					contentType.equals("__cobol_single_line_comment") ||
					contentType.equals("__cobol_multi_line_comment")  ||
					contentType.equals("__cobol_string") ||
					contentType.equals("__cobol_string"))
			{
				return null;
			}

			IRegion region;
			try {
				Point p = textViewer.getSelectedRange();
				// p.x is the selection offset and p.y its length. An empty selection never
				// contains the offset, so the ancestor then comes from an empty region.
				if(p.x <= offset && offset < ( p.x + p.y)) {
					region = new Region(p.x, p.y);
				}
				else {
					// the current selection is taken as the ancestor
					region = new Region(p.x, p.y);
					ancestor = document.get(region.getOffset(), region.getLength());
					ancestor = ancestor.trim();
					if(!ancestor.isEmpty()) {
						if(ancestor.charAt(ancestor.length()-1) == '.')
							ancestor = ancestor.substring(0, ancestor.length()-1);
					}
					
					// The selected text became the qualifier above, and the word itself is taken
					// at the mouse offset.
					region = CobolWordFinder.findWord(textViewer.getDocument(), offset, true);
				}

	            hoverword = document.get(region.getOffset(), region.getLength());
	            hoverLine = document.getLineOfOffset(offset);
	            
	            IRegion linr = document.getLineInformation(hoverLine);
	            String spejk = document.get(linr.getOffset(), linr.getLength());
	            // The leading and trailing spaces make " 88 " match only as a separate token on
	            // the hovered line.
	            if(spejk.contains(" 88 ")) {
	            	is88 = true;
	            }
	            else
	            	is88 = false;

			} catch (BadLocationException e) {
				ECErrorDialog.openError("Editor Hover", "getHoverRegion", e);
				return null;
			}
						
            hoverword = hoverword.trim();
            if(!hoverword.isEmpty()) {
            	if(hoverword.charAt(hoverword.length()-1) == '.') {
            		hoverword = hoverword.substring(0, hoverword.length()-1);
            	}
            }
	        if(hoverword.trim().isEmpty()) {
	            return null;
	        }
	        try {
				Double.parseDouble(hoverword);
	        }
	        catch(NumberFormatException nbe) {
	        	if(!CobolPlugin.isReservedWord(hoverword.toUpperCase())) {
					// The active editor is kept for getHoverInfoEditorMode, which reads its
					// completion processor.
					editorCobol = (CobolEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
					
			        return region;
	        	}
	        }
			
		} catch (Exception e) {
			ECErrorDialog.openError("Editor Hover", "Exception while obtaining hoverregion @ offset" + offset + " in document" + textViewer.getDocument().toString(), e);
		}
        
        return null;

	}
}
