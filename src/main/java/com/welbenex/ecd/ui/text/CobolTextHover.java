package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.CobolSmapProgInfo;
import com.welbenex.ecd.core.CobolVariableElement;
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
import com.welbenex.ecd.ui.handlers.CobolEditorContextBaseHandler;
import com.welbenex.ecd.ui.handlers.LocationTrackerHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.ui.IJavaDebugUIConstants;
import org.eclipse.jdt.internal.debug.core.model.JDIArrayValue;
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
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

public class CobolTextHover implements ITextHover, ICobolRuntime {

	// These strings store preference information for variable rendering
	public static final String PREF_SHOW_HEX_VALUES = IJavaDebugUIConstants.PLUGIN_ID + "javaDebug.showHexValues"; //$NON-NLS-1$
	public static final String PREF_SHOW_CHAR_VALUES = IJavaDebugUIConstants.PLUGIN_ID + "javaDebug.showCharValues"; //$NON-NLS-1$
	public static final String PREF_SHOW_UNSIGNED_VALUES = IJavaDebugUIConstants.PLUGIN_ID + "javaDebug.showUnsignedValues"; //$NON-NLS-1$

	/** key = source file, value = copy-replace tags */
	HashMap<String, String> copyReplaceMap = new HashMap<String, String>();

	private String hoverword;
	private String wordSelect;
	private String ancestor;
	private String index;
	private int subStart, subEnd;
	IDocumentPartitioner partitioner;
	static boolean is88 = false;
	/** declaration Source file in which word is searched */
	String declFile = "";
	/** declaration Line number in which word is searched */
	int declLine = 0;
	/** Line number positon of word selected */
	int hoverLine = -1;
	/** Source file positon of word selected */
	String hoverSrcFile = "";
	/** Tabspc number */
	int tabspc = 4;
	/** Copy-Replace words */
	String cpReplWord = null;
	/** Actual word */
	String actualWord = null;
	/** Line before search Line */
	String prevLine = "";
	/** Input is fixed format or variable format */
	boolean fixedFormat = true;
	boolean freeFormat = false;
	/** Word following PERFORM/THRU/THROUGH verb is a Cobol Paragraph */
	boolean isPara = false;
	boolean quotesCleared = false;
	Pattern pattern1;
	Matcher matcher1;
	Pattern pattern2;
	Matcher matcher2;
	Pattern pattern3;
	Matcher matcher3;
	Pattern pattern4 = Pattern.compile("(^|.*\\s+)\\d+[ ]*");
	Matcher matcher4 = pattern4.matcher("");
	Pattern pattern6;
	Matcher matcher6;
	Pattern pattern7;
	Matcher matcher7;
	Pattern pattern8;
	Matcher matcher8;
	Pattern pattern9 = Pattern.compile("[()|*:&#'\"]");
	Matcher matcher9 = pattern9.matcher("");
	Pattern pattern10 = Pattern.compile("(\"[^\"]*[$\"])|('[^']*')|(\"[^\"]*)|('[^']*)");
	Matcher matcher10 = pattern10.matcher("");
	/** COBOL Text Styles */
	StyleRange[] currStyles;
	StyleRange newStyle;
	/** User selected work set */
	String _workset;
	/** Cobol Text viewer */
	ITextViewer _textViewer;
	/** Temporary string array where each index points to String arrays containing ProjectName, ProgramName, Source file path absolute*/
	ArrayList<String[]> _srchProgs;
	CobolEditor editorCobol;
	boolean isReturnCode = false;

	ArrayList<String> fromTags = new ArrayList<String>();
	ArrayList<String> toTags = new ArrayList<String>();
	String copyReplaceTag;
	ICobolStackFrame theFrame = null;
	CDIStackFrame currentFrame = null;
	CDIDebugTarget currentDebug = null;
	boolean nonDebugMode = false;

	public void setEditor(IEditorPart editor) {
	}

	public String getHoverInfoEditorMode(ITextViewer textViewer, IRegion hoverRegion, boolean forceSearch) {
		CobolCompletionProcessor cobolCompletionProcessor = editorCobol.getCompletionProcessor();
		if (cobolCompletionProcessor == null)
			return null;

		return cobolCompletionProcessor.getVariableHoverInfo(hoverword, ancestor, forceSearch);
	}

	private IJavaValue getCobolHoverVariable(String msg, CDIStackFrame frame, IJavaObject object, IJavaValue[] args) {

		//check if smapfile of the current object couldnt be found.
		CobolSmapProgInfo sinfo = CobolCore.getSmapProgInfo(frame.getSMAPSourcePath());
		if (sinfo == null)
			return null;

		if (sinfo.getVariableStack() == null) {
			if (sinfo.isLoading()) {
				return currentDebug.newValue("loading intellisense.... Try again in a few clicks");
			}
			return currentDebug.newValue("Unable to load variable stack info");
		}

		//check if running under translate mode.
		if (sinfo.isTranslateOn()) {
			String qname = hoverword.toLowerCase().replaceAll("(\\s)+of(\\s)+", "_of_");
			if (!ancestor.isEmpty())
				qname += "_of_" + ancestor.toLowerCase().replaceAll("(\\s)+of(\\s)+", "_of_");

			Object ret = sinfo.getCobol2JavaVar(qname);
			if (ret instanceof String) {
				return currentDebug.newValue((String) ret);
			}
			String netVar = String.valueOf(((CobolVariableElement) ret).getjavaName());
			//use regular debug available in jdt
			IJavaValue hoverword = currentDebug.newValue(netVar.substring(netVar.indexOf('.') + 1));
			IJavaValue ancestor = currentDebug.newValue("");
			return currentDebug.sendMessageIDE(msg, frame, object, "_debug_getCobolHoverVariable", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", new IJavaValue[] { hoverword, ancestor });
		}

		return currentDebug.sendMessageIDE(msg, frame, object, "_debug_getCobolHoverVariable", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", args);

	}

	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		if (nonDebugMode) {
			// Editor mode.
			return getHoverInfoEditorMode(textViewer, hoverRegion, false);
		}

		if (theFrame != null && theFrame.isSuspended()) {

			IJavaThread thread = null;
			try {
				thread = theFrame.getCobolThread().getJavaThread();
				if (!thread.isSuspended())
					return null;

				if (!isReturnCode) {
					String varInfoStr = getHoverInfo2(textViewer, hoverRegion);
					if (varInfoStr == null || varInfoStr.isEmpty()) {
						return null;
					}
				}
				IJavaObject translateobj = (IJavaObject) ((CDIStackFrame) theFrame).getTopVariable().getValue();

				IJavaValue bo1 = currentDebug.newValue(true);
				IJavaValue msgIDEarg = currentDebug.newValue("[COBOL Text Hover]");
				currentDebug.sendMessageIDE("TextHover", currentFrame, translateobj, "returnCobolExcepToIDE", "(ZLjava/lang/String;)V", new IJavaValue[] { bo1, msgIDEarg });

				IJavaValue cw = currentDebug.newValue(hoverword);
				IJavaValue an = currentDebug.newValue(ancestor);
				IJavaValue obj = getCobolHoverVariable("TextHover", currentFrame, translateobj, new IJavaValue[] { cw, an });

				if (isReturnCode) {
					//RETURN-CODE
					IJavaObject retcode = (IJavaObject) currentDebug.sendMessageIDE("TextHover", currentFrame, (IJavaObject) obj, "getReturnCode", "()Lcom/welbenex/ecs/exec/Display;", null);
					//here we get strvalue
					IJavaValue retText = currentDebug.sendMessageIDE("TextHover", currentFrame, retcode, "toText", "()Ljava/lang/String;", null);
					return "RETURN-CODE=" + retText.getValueString();

				} else if (obj instanceof JDINullValue || obj == null) {
					if (is88) {
						//Cobol level 88 hover information
						return wordSelect + "=[Not Used]";
					}

					//Check if copy replace mode.
					String hoverNew = getHoverInfoEditorMode(textViewer, hoverRegion, true);
					if (hoverNew != null) {
						IJavaValue hwArg = currentDebug.newValue(hoverNew);
						IJavaValue hwArg2 = currentDebug.sendMessageIDE("TextHoverObject Reference", currentFrame, translateobj, "_debug_getCobolObjectReference", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] { hwArg, an });
						if (hwArg2 != null && !(hwArg2 instanceof JDINullValue))
							return wordSelect + "=" + hwArg2.getValueString();
						return "[!!!Unable to map object reference!!!]";
					}

					//Intellisense-LOCAL variables. This will show names of sub-paragraphs and sections. But information is not throughly verified.
					IResource res = CDIDebugModel.getSourceResource(theFrame);

					if (res == null)
						return "Source is External to WorkSpace. IntelliSense not available";
					if (!res.getProject().isOpen())
						return "Source is from a closed Project. IntelliSense not available";
					IType cobolprog = CobolCore.getMainTypeFromCobolFile(res);
					if (cobolprog == null)
						return "Source is from an unreferenced Project. IntelliSense not available";

					IMethod methods[] = cobolprog.getMethods();
					String methodName = hoverword + "_OF_";
					for (int i = 0; i < methods.length; i++) {
						if (methods[i].getElementName().equals(hoverword)) {
							return "SECTION :" + methods[i].getElementName();
						} else if (methods[i].getElementName().startsWith(methodName)) {
							return "PARAGRAPH :" + methods[i].getElementName();
						}
					}

					//Nothing found in method list.. Lets just display information in editor mode.
					return getHoverInfoEditorMode(textViewer, hoverRegion, false);
				}
				// If not null, intellisense variable can be returned as a simple string or an object depending on its context. Take care of both.
				String rfType = obj.getReferenceTypeName();
				if (rfType.equalsIgnoreCase("java.lang.String")) {
					return wordSelect + "=" + obj.getValueString();
				}
				IJavaObject objref = (IJavaObject) obj;

				//Perform any mode specific operations.
				if (rfType.equalsIgnoreCase("com.welbenex.ecs.exec.Index")) {
					IJavaValue val = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "toText", "()Ljava/lang/String;", null);
					return wordSelect + "=" + val.getValueString();
				} else if (rfType.lastIndexOf('.') != -1 && CobolCore.fileTypeExts.contains(rfType.substring(rfType.lastIndexOf('.')))) {
					//file  extracting text
					IJavaValue val = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "toString", "()Ljava/lang/String;", null);
					if (val instanceof JDINullValue || val == null)
						return "";
					return "<html>" + wordSelect + "<br>" + val.getValueString().replaceAll("\n", "<br>") + "</html>";
				}
				if (objref.getReferenceTypeName().equalsIgnoreCase("com.welbenex.ecs.exec.Level88")) {

					IJavaValue val = null;

					if (index != null && !index.isEmpty()) {
						//syntax check
						String[] strsub = index.substring(1, index.length() - 1).split(",");
						for (String t : strsub) {
							if (Integer.parseInt(t) <= 0) {
								return wordSelect + ":Index subscript has an invalid value." + index;
							}
						}
						IJavaValue cw1 = currentDebug.newValue(index);
						val = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "isTrue", "(Ljava/lang/String;)Z", new IJavaValue[] { cw1 });

						wordSelect = hoverword.toUpperCase() + index;
						return wordSelect + "=" + val.getValueString();
					} else {
						//if variable has more than one occurs, an index is required. Get variable over which level 88 condition is defined first.
						IJavaObject obj2 = (IJavaObject) currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "getCondVariable", "()Ljava/lang/Object;", null);
						val = currentDebug.sendMessageIDE("TextHover", currentFrame, obj2, "dimensions", "()I", null);
						String idxpart = "";
						int dimnum = Integer.parseInt(val.getValueString());
						if (dimnum > 0) {
							return "Select an index value";
						}

						val = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "isTrue", "()Z", null);
						return wordSelect + idxpart + "=" + val.getValueString();
					}
				} else {
					IJavaValue val = null;
					try {
						IJavaValue val3 = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "isUsagePointer", "()Z", null);
						if (Boolean.parseBoolean(val3.getValueString())) {
							//Pointer variable support. We dont allow extracting elements/subscripting pointer for hoverinfo
							StringBuilder sb = new StringBuilder("<html>[POINTER] " + wordSelect + "<br>Address =");
							IJavaValue ptrval = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "getPointerString", "()Ljava/lang/String;", null);
							sb.append(ptrval.getValueString());
							sb.append("<br>Data Length =");
							IJavaValue sival = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "getDataSize", "()I", null);
							sb.append(sival.getValueString());
							sb.append("<br>Data Value =");
							IJavaValue bval = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "getBytes", "()[B", null);
							if (!(bval instanceof JDINullValue)) {
								IJavaValue[] ivals = ((JDIArrayValue) bval).getValues();
								for (int i = 0; i < ivals.length; i++) {
									if (i == 100) {
										sb.append("...");
										break;
									}
									char cv = (char) Integer.parseInt(ivals[i].toString());
									sb.append(cv);
								}
							}
							return sb.toString();
						}

						val = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "getType", "()I", null);
					} catch (DebugException e) {
						ECErrorDialog.openError(
								"Editor Hover",
								"Pointer Data extraction",
								e);
					}

					int tp = 0;
					String valueStr = null;
					if (val != null) {
						tp = Integer.parseInt(val.getValueString());
						if ((tp & 0x70) == 64) {

							IJavaValue v2 = null;

							if (index != null && !index.isEmpty()) {
								//syntax check
								String[] strsub = index.substring(1, index.length() - 1).split(",");
								for (String t : strsub) {
									if (Integer.parseInt(t) <= 0) {
										return wordSelect + ":Index subscript has an invalid value." + index;
									}
								}
								IJavaValue cw2 = currentDebug.newValue(index.substring(1, index.length() - 1));
								v2 = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] { cw2 });

								if (v2 instanceof JDINullValue || v2 == null)
									return wordSelect + "=>EC-Error extracting indexed value:" + cw2.getValueString();
								wordSelect = hoverword.toUpperCase() + index;

							} else {
								v2 = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "toDisplayString", "()Ljava/lang/String;", null);
								//if variable has more than one occurs, an index is required.
								String idxpart = "";
								IJavaValue dims = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "dimensions", "()I", null);
								int dimnum = Integer.parseInt(dims.getValueString());
								if (dimnum > 0) {
									return "Select an index value";
								}
								wordSelect = wordSelect + idxpart;
							}
							if (subStart > 0) {
								if (subEnd > 0) {
									valueStr = v2.getValueString().substring(subStart - 1, subStart + subEnd - 1);
								} else {
									valueStr = v2.getValueString().substring(subStart - 1);
								}
								return wordSelect + "=" + valueStr;
							}
							IJavaValue ln = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "lengthMX", "()I", null);
							int len = Integer.parseInt(ln.getValueString());
							ln = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "getQualifiedName", "()Ljava/lang/String;", null);
							String qname = hoverword.toLowerCase().replaceAll("(\\s)+of(\\s)+", "_of_");
							if (!ancestor.isEmpty()) {
								qname += "_of_" + ancestor.toLowerCase().replaceAll("(\\s)+of(\\s)+", "_of_");
							}
							String pic = getPicString(qname);
							if (pic.isEmpty()) {
								return wordSelect + "=" + v2.getValueString() + ",[Size=" + len + "]";
							}
							return wordSelect + "=" + v2.getValueString() + ",[Size=" + len + "][" + "PIC/USAGE=" + pic + "]";
						}
					}

					return getObjectValue(tp, objref, thread, true);
				}

			} catch (Exception e) {
				ECErrorDialog.openError(
						"Editor Hover",
						"Exception while extracting object value of Cobol variable " + hoverword,
						e);
			}
			return null;
		}
		return null;

	}

	protected String getObjectValue(int tp, IJavaObject objref, IJavaThread thread, boolean useBKETS) {
		try {
			IJavaValue val = null;
			IJavaValue v2 = null;
			int ctype = tp & 0x10;
			String valueStr = null;

			//Get category of datatype for selected variable.
			boolean isNumeric = false;
			boolean isAlphaNum = false;

			switch (ctype) {
				case 0x00: //Numeric Category
					val = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "isTypeNumericEdited", "()Z", null);
					if (Boolean.parseBoolean(val.getValueString())) {
						//Numeric Edited Category. We need to use toString of CobolVariable for display.
						isNumeric = true;
					}
					break;
				case 0x10: //Alpha-Numeric Category
					isAlphaNum = true;
					break;
			}

			if (isNumeric) {
				v2 = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "toString", "()Ljava/lang/String;", null);
			} else {
				v2 = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "toValueString", "()Ljava/lang/String;", null);
			}

			if (v2 instanceof JDINullValue || v2 == null) {
				return wordSelect + "  <<<Error Extracting Info>>>";
			}
			valueStr = v2.getValueString();
			IJavaValue ln = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "lengthMX", "()I", null);
			int len = Integer.parseInt(ln.getValueString());
			if (valueStr.length() > 0) {
				if (subStart > 0) {
					if (subEnd > 0) {
						valueStr = valueStr.substring(subStart - 1, subStart + subEnd - 1);
					} else {
						valueStr = valueStr.substring(subStart - 1);
					}
				}

				if (valueStr.length() > 100) {
					valueStr = valueStr.substring(0, 100) + "...";
				}

				valueStr = valueStr.replace('\u0000', '\u2B1C');
				if (!isAlphaNum)
					valueStr = '"' + valueStr + '"';

				if (useBKETS) {
					ln = currentDebug.sendMessageIDE("TextHover", currentFrame, objref, "getQualifiedName", "()Ljava/lang/String;", null);
					String qname = hoverword.toLowerCase().replaceAll("(\\s)+of(\\s)+", "_of_");
					if (!ancestor.isEmpty()) {
						qname += "_of_" + ancestor.toLowerCase().replaceAll("(\\s)+of(\\s)+", "_of_");
					}
					String pic = getPicString(qname);
					if (pic.isEmpty()) {
						return wordSelect + "=" + valueStr + ",[Size=" + len + "]";
					}
					return wordSelect + "=" + valueStr + ",[Size=" + len + "][" + "PIC/USAGE=" + pic + "]";
				}
				return valueStr;
			}
			if (!useBKETS)
				return "\u2B1C";
			return wordSelect + "=\u2B1C";
		} catch (Exception e) {
			ECErrorDialog.openError(
					"Editor Hover",
					"Exception while obtaining object value:" + objref.toString(),
					e);
		}
		return null;

	}

	private String getPicString(String qname) {
		String picstring = "";
		String[] sts = qname.toLowerCase().split("_of_");
		CobolSmapProgInfo sinfo = CobolCore.getSmapProgInfo(theFrame.getSMAPSourcePath());
		if (sinfo == null)
			return picstring;
		CobolVariableElement csv = sinfo.getVariableStack();
		if (csv == null) {
			if (sinfo.isLoading()) {
				return "loading...";
			}
			return picstring;
		}
		if (sinfo.isTranslateOn()) {
			//just return pic value provided by Translated mode.
			Object ret = sinfo.getCobol2JavaVar(qname.toLowerCase());
			if (ret instanceof String) {
				return (String) ret;
			}
			return String.valueOf(((CobolVariableElement) ret).getPicString());
		}
		//search the variable stack groups
		CobolVariableElement varl[] = csv.getChildren();
		for (CobolVariableElement childvar : varl) {
			CobolVariableElement varc[] = childvar.getChildren();
			if (varc != null) {
				for (CobolVariableElement var2 : varc) {
					CobolVariableElement findvar = searchVarInGroup(var2, sts.length - 1, sts);
					if (findvar != null) {
						return String.valueOf(findvar.getPicString());
					}
				}
			}
		}

		return "Unavailable";
	}

	private CobolVariableElement searchVarInGroup(CobolVariableElement csv, int idx, String[] varnames) {
		CobolVariableElement[] children = csv.getChildren();
		if (children == null) {
			return null;
		}
		for (CobolVariableElement var : children) {

			if (!var.isFiller() && String.valueOf(var.getName()).split(" ")[0].equalsIgnoreCase(varnames[idx])) {
				if (idx == 0) {
					return var;
				}
				idx--;
				return searchVarInGroup(var, idx, varnames);
			}
			if (var.hasChildren()) {
				CobolVariableElement found = searchVarInGroup(var, idx, varnames);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected ICobolStackFrame getFrame() {
		IAdaptable adaptable = DebugUITools.getDebugContext();
		ICobolStackFrame objContext = null;
		if (adaptable != null) {
			objContext = adaptable.getAdapter(ICobolStackFrame.class);
		}
		return objContext;
	}

	public String getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
		try {
			// This section processes selection where + - / * are used.
			// ancestor could come from mouse selection of text.
			ancestor = ancestor.trim();

			if (ancestor.length() > 0 && ancestor.endsWith(".")) {
				int pos = ancestor.lastIndexOf(".");
				ancestor = ancestor.substring(0, pos);
			}

			hoverword = hoverword.trim();
			String[] hwText = hoverword.split(" ");
			ArrayList<String> varwordtokens = new ArrayList<String>();
			boolean inComment = false;
			for (String word : hwText) {
				//Search for commented region.
				if (inComment) {
					if (word.indexOf("\n") != -1) {
						inComment = false;
					}
					continue;
				}

				if (word.equals(".") || word.equals(" ") || word.equals("")) {
					continue;
				}

				if (word.startsWith("|")) {
					//start of  *> comment. skip full line.
					inComment = true;
					continue;
				}
				//Remove trailing . if the word has it.
				while (word.endsWith(".") || word.endsWith("\r") || word.endsWith("\n") || word.endsWith("\t")) {
					if (word.endsWith(".")) {
						word = word.substring(0, word.lastIndexOf('.'));
					}
					if (word.endsWith("\r")) {
						word = word.substring(0, word.lastIndexOf('\r'));
					}
					if (word.endsWith("\n")) {
						word = word.substring(0, word.lastIndexOf('\n'));
					}
					if (word.endsWith("\t")) {
						word = word.substring(0, word.lastIndexOf('\t'));
					}
				}

				if (word.equals(".") || word.equals(" ") || word.equals(""))
					continue;
				String upperWord = word.toUpperCase();
				if (upperWord.equalsIgnoreCase("OF") || upperWord.equalsIgnoreCase("IN") || !CobolPlugin.isReservedWord(upperWord)) {
					String cpReplaceStr;
					if ((cpReplaceStr = ((CDIStackFrame) theFrame).getCopyReplString()) != null) {
						varwordtokens.add(parseCopyReplace(word.toLowerCase(), cpReplaceStr));
					} else
						varwordtokens.add(word.toLowerCase());
				}
			}

			String varcharsnumeric = "abcdefghijklmnopqrstuvwxyz1234567890"; //does not contain word separators such as spaces etc
			ArrayList<String> varwords = new ArrayList<String>();
			String cvar = "";
			String varpart = "";

			for (int i = 0; i < varwordtokens.size(); i++) {
				String varword = varwordtokens.get(i);

				if (cvar.isEmpty()) {
					cvar = varword;
					continue;
				}
				char lastchar = cvar.charAt((cvar.length() - 1));
				char firstchar = varword.charAt(0);
				if (varword.equalsIgnoreCase("of") || varword.equalsIgnoreCase("in")) {
					cvar += "_OF_";
					continue;
				}
				if ((varcharsnumeric.indexOf(lastchar) != -1 && varcharsnumeric.indexOf(firstchar) != -1) || (lastchar == ')' && varcharsnumeric.indexOf(firstchar) != -1) || varword.startsWith("-")) {
					if (varword.startsWith("-")) {
						varpart += "+" + cvar;
					} else {
						varpart += "^" + cvar;
					}

					if (!varword.equals("-")) {
						if (varword.startsWith("-")) {
							cvar = varword.substring(1);
						} else {
							cvar = varword;
						}
					}
				} else {
					cvar += varword;
				}
			}

			String updatedWord = varpart + "^" + cvar;

			//This section parses selections not involving + - * / operations. Look for valid variable names one by one.
			String varchars = "\\+\\*/=<>()^";
			boolean inVar = false;
			int parencount = 0;
			boolean isopr = false, isvar = false;
			String curvar = "";

			//build var words
			for (int i = 0; i < updatedWord.length(); i++) {

				isopr = false;
				isvar = false;
				char ch = updatedWord.charAt(i);
				if (varchars.indexOf(ch) != -1) {
					isopr = true;
				}
				if (varcharsnumeric.indexOf(ch) != -1) {
					isvar = true;
				}

				if (isvar) {
					if (inVar) {
						curvar += ch;
					} else {
						if (!curvar.isEmpty()) {
							varwords.add(curvar);
							curvar = "";
						}
						inVar = true;
						curvar += ch;
					}
				} else if (isopr || ch == ',' && parencount == 0) {
					switch (ch) {
						case '(':
						case ')':
							if (inVar) {
								if (ch == '(') {
									if (CobolPlugin.isReservedWord(curvar.toUpperCase())) {
										//this is not a var with sub-scripts!
										inVar = false;
										curvar = "";
										break;
									} else
										parencount++;
								}

								if (ch == ')')
									parencount--;

								if (parencount < 0) {
									parencount = 0;
									break;
								}

								curvar += ch;
							}
							break;
						default: {
							if (inVar) {
								if (!curvar.isEmpty()) {
									varwords.add(curvar);
									curvar = "";
								}
								inVar = false;
							}
							break;
						}
					}

				} else {
					if (inVar) {
						curvar += ch;
					}
				}
			}

			//add the last word of the expression
			if (!curvar.isEmpty())
				varwords.add(curvar);

			varwordtokens.clear();
			for (int i = 0; i < varwords.size(); i++) {
				String token = varwords.get(i);

				try { //ignore any constants
					Double.parseDouble(token);
				} catch (NumberFormatException e) {
					if (!varwordtokens.contains(token)) { //ignore duplicates
						varwordtokens.add(token);
					}
				}
			}

			if (varwordtokens.size() > 0) {
				wordSelect = varwordtokens.get(0).toUpperCase();
				hoverword = varwordtokens.get(0);

				// Entries of the following blocks are for WordSelect,hoverword(subscriptvalues)(refmodvalues)
				int startpt = 0, brcount = 0;
				boolean inword = false, isnum = false;
				index = null;
				while (hoverword.indexOf('(') != -1) {

					if (!isVariable(hoverword.substring(0, hoverword.indexOf('(')))) {
						//did not match a variable. lets remove the outer brackets from the entry.
						hoverword = hoverword.substring(hoverword.indexOf('(') + 1, hoverword.lastIndexOf(')'));
						wordSelect = hoverword;
						continue;
					}

					startpt = 0;
					isnum = false;
					inword = false;
					brcount = 0;
					int endpt = 0;

					for (int i = 0; i < hoverword.length(); i++) {
						char ch = hoverword.charAt(i);
						isvar = false;
						if (ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || ch == '-' || ch == '_' || ch >= 'A' && ch <= 'Z') {
							isvar = true;
						}

						if (isvar) {
							if (inword) {
								if (ch < '0' || ch > '9') {
									//a non-digit inside the word, so this is not a number
									isnum = false;
								}
							} else {
								startpt = i;
								inword = true;
								if (ch >= '0' && ch <= '9') {
									isnum = true;
								} else {
									isnum = false;
								}
							}
						} else {

							//hit end of word: remember start of the last non-numeric word
							if (!isnum && inword) {
								endpt = startpt;
								inword = false;
								isnum = false;
								brcount = 0;
							} else {
								inword = false;
								isnum = false;
							}

							if (ch == '(') {
								brcount++;
							}

							//get index value from hoverword
							if (ch == ',' && brcount == 0) {
								String tempval = hoverword.substring(endpt, i);
								String beginstr = hoverword.substring(0, endpt);
								String endstr = hoverword.substring(i);
								if (getUnsignedValueOf(tempval) == -1) {
									hoverword = tempval; //return back same word
								} else
									hoverword = beginstr + getUnsignedValueOf(tempval) + endstr;
								inword = isnum = false;
								startpt = endpt = 0;
								brcount = 0;
								i = -1;
								continue;

							}
							if (ch == ':' && brcount == 0) {
								String tempval = hoverword.substring(endpt, i);
								String beginstr = hoverword.substring(0, endpt);
								String endstr = hoverword.substring(i);
								if (getUnsignedValueOf(tempval) == -1) {
									hoverword = tempval; //return back same word
								} else
									hoverword = beginstr + getUnsignedValueOf(tempval) + endstr;
								inword = isnum = false;
								startpt = endpt = 0;
								brcount = 0;
								i = -1;
								continue;
							}

							if (ch == ')') {
								brcount--;
								if (brcount <= 0) {

									//do we have another bracket for exiting this level.
									int closept;
									if (brcount < 0)
										closept = i;
									else if ((i + 1) < (hoverword.length())) {
										if (hoverword.charAt(i + 1) == '(') {
											continue;
										} else {
											closept = i + 1;
										}
									} else {
										closept = i;
									}

									if (endpt == 0) {
										String[] strs = hoverword.split("\\(");
										String[] idxvals = null;
										if (strs.length > 2) {
											idxvals = strs[2].substring(0, strs[2].length() - 1).split(":");
										}
										if (strs.length > 1) {
											if (strs[1].indexOf(':') != -1) {
												idxvals = strs[1].substring(0, strs[1].length() - 1).split(":");
											} else {
												index = "(" + strs[1];
											}

										}
										hoverword = strs[0];
										if (idxvals != null) {
											subEnd = subStart = 0;
											if (idxvals.length == 2)
												subEnd = Integer.parseInt(idxvals[1]);
											subStart = Integer.parseInt(idxvals[0]);
										}
										break;
									}
									String tempval = hoverword.substring(endpt, closept);
									String beginstr = hoverword.substring(0, endpt);
									String endstr = hoverword.substring(closept);

									if (getUnsignedValueOf(tempval) == -1) {
										hoverword = tempval;
									} else
										hoverword = beginstr + getUnsignedValueOf(tempval) + endstr;

									inword = isnum = false;
									startpt = endpt = 0;
									brcount = 0;
									i = -1;
									continue;
								}
							}
						}
					}
					break;
				}

				if (hoverword.contains("_OF_")) {
					String[] hwtoks = hoverword.split("_OF_", 2);
					hoverword = hwtoks[0];
					ancestor = hwtoks[1];
				}
				return hoverword;
			}
		} catch (Exception e) {
			ECErrorDialog.openError(
					"Editor Hover",
					"Exception while extracting Cobol variable of word: " + hoverword + (ancestor.isEmpty() ? "" : " with ancestor of " + ancestor),
					e);
		}
		return null;
	}

	String parseCopyReplace(String word, String cpReplaceStr) {
		try {
			if (cpReplaceStr != null) {
				String replace = cpReplaceStr.substring(cpReplaceStr.indexOf('|') + 1);
				boolean nonWord = false;
				boolean first = true;
				int sIdx, eIdx;
				//Reg-ex chars are different. Change it to a non-regex find and replace. Search which copy-replace entry this word is part of

				if (word.indexOf('(') != -1 || word.indexOf(')') != -1 || word.indexOf('|') != -1 || word.indexOf('*') != -1 || word.indexOf(':') != -1 || word.indexOf('&') != -1 || word.indexOf('#') != -1 || word.indexOf('\'') != -1 || word.indexOf('\"') != -1) {
					nonWord = true;
					first = false; //replace all
				}

				if (nonWord) {
					boolean pre1 = matcher9.reset(word.substring(0, 1)).matches();
					boolean post1 = matcher9.reset(word.substring(word.length() - 1)).matches();
					if (!pre1 && post1) {
						first = true;
					}
				}
				sIdx = eIdx = 0;
				String from, to;
				String copyReplStr = word;
				String cpStr;
				while (true) {
					cpStr = null;

					sIdx = replace.indexOf('~', eIdx);
					if (sIdx != -1) {
						eIdx = replace.indexOf('~', sIdx + 1);
						from = replace.substring(sIdx + 1, eIdx);
						sIdx = replace.indexOf('~', eIdx + 1);
						eIdx = replace.indexOf('~', sIdx + 1);
						to = replace.substring(sIdx + 1, eIdx);

						//correct endindex
						eIdx += 1;

						if (first) {
							if (word.indexOf(from) != -1) {
								cpStr = copyReplStr.replaceFirst(from, to);
								return cpStr;
							} else
								continue;
						} else {
							cpStr = copyReplStr.replace(from, to);
							copyReplStr = cpStr;
						}
					} else {
						return copyReplStr;
					}
				}
			}
			return word;
		} catch (Exception e) {
			ECErrorDialog.openError(
					"Editor Hover",
					"Exception while obtaining copy-replace value of " + word,
					e);
		}
		return word;
	}

	private boolean isVariable(String hoverword2) {
		try {
			hoverword2 = hoverword2.split("\\(")[0];
			IJavaObject translateobj = (IJavaObject) ((CDIStackFrame) theFrame).getTopVariable().getValue();

			IJavaValue varValue = null;
			IJavaValue cw = currentDebug.newValue(hoverword2);
			IJavaValue an = currentDebug.newValue("");
			varValue = getCobolHoverVariable("TextHover", currentFrame, translateobj, new IJavaValue[] { cw, an });
			//if null, most likely this is a constant or an expression formed by mouse-selection.

			if (varValue instanceof JDINullValue || varValue == null) {
				wordSelect = wordSelect.replaceAll(hoverword2, "1");
				return false;
			}

		} catch (Exception e) {
			ECErrorDialog.openError(
					"Editor Hover",
					"Exception while obtaining unsigned value of " + hoverword2,
					e);
			return false;
		}
		return true;

	}

	int getUnsignedValueOf(String hoverword2) {
		try {
			String varValue1 = null;
			String indexvar = "";
			String[] idxvals = null;
			String[] strs = hoverword2.split("\\(");
			if (strs.length > 2) {
				idxvals = strs[2].substring(0, strs[2].length() - 1).split(":");
			}
			if (strs.length > 1) {
				if (strs[1].indexOf(':') != -1) {
					idxvals = strs[1].substring(0, strs[1].length() - 1).split(":");
				} else {
					indexvar = "(" + strs[1];
				}

			}

			hoverword2 = strs[0];
			IJavaObject translateobj = (IJavaObject) ((CDIStackFrame) theFrame).getTopVariable().getValue();

			IJavaValue varValue = null;
			IJavaValue cw = currentDebug.newValue(hoverword2);
			IJavaValue an = currentDebug.newValue("");
			varValue = getCobolHoverVariable("TextHover", currentFrame, translateobj, new IJavaValue[] { cw, an });
			//if null, most likely this is a constant or an expression formed by mouse-selection.

			if (varValue instanceof JDINullValue || varValue == null) {
				wordSelect = wordSelect.replaceAll(hoverword2, "1");
				return 1;
			}

			if (varValue.getReferenceTypeName().equalsIgnoreCase("java.lang.String")) {
				varValue1 = varValue.getValueString();
			} else {
				IJavaObject obj = (IJavaObject) varValue;
				IJavaValue val = null;
				if (!indexvar.isEmpty()) {
					IJavaValue indexArg = currentDebug.newValue(indexvar.substring(1, indexvar.length() - 1));
					val = currentDebug.sendMessageIDE("TextHover", currentFrame, obj, "getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] { indexArg });
				} else if (varValue.getReferenceTypeName().equalsIgnoreCase("com.welbenex.ecs.exec.Index"))
					val = currentDebug.sendMessageIDE("TextHover", currentFrame, obj, "toText", "()Ljava/lang/String;", null);
				else
					val = currentDebug.sendMessageIDE("TextHover", currentFrame, obj, "toNumericString", "()Ljava/lang/String;", null);
				varValue1 = val.getValueString();
			}

			if (idxvals != null && idxvals.length > 0) {
				int start = 0, end = 0;

				start = Integer.parseInt(idxvals[0]);
				if (idxvals.length == 2) {
					end = Integer.parseInt(idxvals[1]);
					return Integer.parseInt(varValue1.substring(start - 1, start + (end - 1)));
				} else {
					return Integer.parseInt(varValue1.substring((start - 1)));
				}
			} else {
				return Integer.parseInt(varValue1);
			}

		} catch (NumberFormatException e) {
			return -1;
		} catch (Exception e) {
			ECErrorDialog.openError(
					"Editor Hover",
					"Exception while obtaining unsigned value of " + hoverword2,
					e);
		}
		return 1;
	}

	public boolean doSmartDetect(ITextViewer textViewer, int offset, boolean useSelection) {
		if (useSelection) {
			if (!CobolEditorContextBaseHandler.loadWordInfo(-1)) {
				return false;
			}
			ITextOperationTarget target= CobolEditorContextBaseHandler.getEditorPart().getAdapter(ITextOperationTarget.class);
			if (target instanceof  ITextViewer) {
				textViewer=(ITextViewer) target;
				_textViewer=textViewer;
			}
			offset = CobolEditorContextBaseHandler.getOffset();
		}
		else if (!CobolEditorContextBaseHandler.loadWordInfo(offset)) {
			return false;
		}

		if (CobolEditorContextBaseHandler.isReserved()) {
			return false; //not a word to go declaration
		}

		//Skip Numeric data selection.
		try {
			Double.parseDouble(CobolEditorContextBaseHandler.getCobolWord());
			return false;
		} catch (NumberFormatException e) {
			// not numeric
		}

		hoverword = CobolEditorContextBaseHandler.getCobolWord().toUpperCase();

		IDocument doc = CobolEditorContextBaseHandler.getIDocument();
		partitioner = CobolEditorContextBaseHandler.getIDocumentPartitioner();
		int copyProg = -1;
		IRegion reg = CobolEditorContextBaseHandler.getIRegion();
		try {
			hoverLine = CobolEditorContextBaseHandler.getLine();
			char ch;
			int j = reg.getOffset();
			String tempstr = null;
			while (j != 0) {
				ch = textViewer.getDocument().getChar(--j);

				if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '.') {

					String partition = partitioner.getContentType(j);
					if (partition.equals("__cobol_ignore_area") || partition.equals("__cobol_single_line_comment") || partition.equals("__cobol_multi_line_comment") ||  partition.equals("__cobol_string") ||  partition.equals("__cobol_string")) {
						continue;
					}

					IRegion reg1 = CobolWordFinder.findCobolWord(textViewer.getDocument(), j);

					if (reg1.getLength() == 0) {
						continue;
					}
					tempstr = doc.get(reg1.getOffset(), reg1.getLength());
					if (tempstr.equalsIgnoreCase("COPY")) {
						//Now work on copy file
						copyProg = 0;
					}
					break;
				}
			}
			isPara = false;
			if (j == 0 || tempstr.equalsIgnoreCase("PERFORM") || tempstr.equals("THRU") || tempstr.equals("THROUGH") || tempstr.equals("GOTO") || tempstr.endsWith(".") || tempstr.startsWith("END-")) {
				isPara = true;
			}

			_srchProgs = new ArrayList<String[]>();

			CobolEditor editorCobol = CobolEditorContextBaseHandler.getEditorPart();
			String copyPath = null;

			if (copyProg == 0) { //Copy file
				copyPath = editorCobol.checkCopyFile(hoverword);
				if (copyPath == null) {
					return false;
				}
			}
			IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			hoverSrcFile = CobolEditorContextBaseHandler.getSrcPath();
			if (copyProg != 0) {
				//Get all Cobol Projects which have this copy file.
				//In each project, get all Cobol sources which referenced that same copy source.
				boolean nocopy = true;
				ArrayList<String> srcCpyAvail = new ArrayList<String>();
				String pragmaCpyStr[] = null;
				for (int i = 0; i < projects.length; i++) {
					try {
						boolean isCobProj = false;
						if (projects[i].isOpen()) {
							if (projects[i].hasNature("com.welbenex.ecd.core.cobolnature")) {
								isCobProj = true;
							}

							if (isCobProj) {
								CobolProjectInfo cpinfo = CobolCore.getProjectInfo(projects[i]);
								if (cpinfo == null) {
									continue;
								}

								//check if current source file is in this project.
								if (nocopy && cpinfo.isSourceInProject(hoverSrcFile)) {
									String[] projInfo = new String[] { projects[i].getName(), hoverSrcFile.substring(hoverSrcFile.lastIndexOf(File.separatorChar) + 1), hoverSrcFile, };
									_srchProgs.add(projInfo);
									break;
								}

								pragmaCpyStr = cpinfo.getCopyfileSourcesAsStrings(hoverSrcFile);
								if (pragmaCpyStr == null) {
									continue;
								}

								nocopy = false;
								for (int jc = 0; jc < pragmaCpyStr.length; jc++) {
									if (srcCpyAvail.contains(pragmaCpyStr[jc])) {
										continue;
									}
									String[] projInfo = new String[] { projects[i].getName(), projects[i].getFile(pragmaCpyStr[jc]).getName(), pragmaCpyStr[jc], };
									_srchProgs.add(projInfo);
									srcCpyAvail.add(pragmaCpyStr[jc]);
								}
							}
						}

					} catch (CoreException e) {
						ECErrorDialog.openError(
								"Editor Context Menu",
								"doSmartDetect",
								e);
						return false;
					}
				}
				if (_srchProgs.isEmpty()) {
					return false;
				}
				copyProg = 1;
			}
			if (useSelection) {
				if (copyProg == 0) {
					return false;
				}
				return true;
			}
			
			if (!loadDeclarationMenu(textViewer, reg, copyProg)) {
				if (_workset.isEmpty()) {
					return true;
				}
			}

			if (copyProg == 0) {
				//Open copy file
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				Path filePath = new Path(copyPath);

				IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(filePath);
				try {
					if (file != null)
						IDE.openEditor(page, file, "com.welbenex.ecd.ui.coboleditor");
					else
						IDE.openEditor(page, EFS.getLocalFileSystem().getStore(filePath).toURI(), "com.welbenex.ecd.ui.coboleditor", true);

					LocationTrackerHandler.addLocationToStack(hoverSrcFile, hoverLine);
					return true;
				} catch (PartInitException e) {
					ECErrorDialog.openError(
							"Editor Context Menu",
							"doSmartDetect",
							e);
				}
				return true;
			}

			openDeclaration(textViewer, copyProg, _srchProgs);
			return true;
		} catch (BadLocationException e) {
			ECErrorDialog.openError(
					"Editor Context Menu",
					"doSmartDetect",
					e);
		}
		return false;
	}

	public void openDeclaration(String workset) {
		_workset = workset;
		openDeclaration(_textViewer, 1, _srchProgs);
	}

	void openDeclaration(ITextViewer textViewer, int copyProg, ArrayList<String[]> srchProgs) {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		if (copyProg == 1) {
			//User has requested declaration.

			String declPath = srchProgs.get(0)[2], declProg = srchProgs.get(0)[1], declProj = srchProgs.get(0)[0];

			if (!_workset.isEmpty()) {
				//This is call back with workset
				String[] worksetIndex = _workset.split(",");
				declPath = worksetIndex[2];
				declProg = worksetIndex[1];
				declProj = worksetIndex[0];
			} else if (srchProgs.size() != 1) {

				CobolSrcSelector selDialog = new CobolSrcSelector(srchProgs);
				declPath = selDialog.selSrc;
				declProg = selDialog.selPrg;
				declProj = selDialog.selPrj;
			}
			//Open Declaration.

			if (declPath.isEmpty()) {

				return;
			}

			tabspc = textViewer.getTextWidget().getTabs();
			Loop1: for (int i = 0; i < projects.length; i++) {
				if (projects[i].getName().equalsIgnoreCase(declProj)) {
					loadProgramCopyReplaceInfo(declProg, projects[i]);

					//Calculate copy-replace pseudo text.
					cpReplWord = null;
					if (hoverword != null && !hoverword.isEmpty() && hoverword.charAt((0)) == ':') {
						hoverword = hoverword.substring(1);
						if (hoverword.trim().isEmpty()) {
							return;
						}
					}
					actualWord = hoverword;
					if (!(isPara || !loadSourceCopyReplaceInfo(hoverSrcFile))) {
						for (String tag : fromTags) {
							if (actualWord.contains(tag)) {
								cpReplWord = actualWord;
								actualWord = parseCopyReplace(cpReplWord, copyReplaceTag);
								if (cpReplWord.equalsIgnoreCase(actualWord)) {
									cpReplWord = null;
								}
								break;
							}
						}
					}
					if (cpReplWord != null && !cpReplWord.isEmpty()) {
						pattern1 = Pattern.compile("(^|.*\\s+)" + cpReplWord + "($|[ .]+.*)");
						matcher1 = pattern1.matcher("");
						pattern2 = Pattern.compile("[ ]*\\d+\\s+" + cpReplWord + "($|[ .]+.*)");
						matcher2 = pattern2.matcher("");
						pattern3 = Pattern.compile("^\\s*" + cpReplWord + "($|[ .]+.*)");
						matcher3 = pattern3.matcher("");
					}

					pattern8 = Pattern.compile("(^|.*\\s+)" + actualWord + "($|[ .]+.*)");
					matcher8 = pattern8.matcher("");

					String[] copyfiles = CobolCore.getProjectInfo(projects[i]).getSourceCopyfiles(declPath);
					ArrayList<String> alCopyfiles = null;
					if (copyfiles != null && copyfiles.length > 0) {
						alCopyfiles = new ArrayList<String>(Arrays.asList(copyfiles));
					} else
						alCopyfiles = new ArrayList<String>();
					alCopyfiles.add(declPath);

					for (int k = 0; k < alCopyfiles.size(); k++) {
						try {
							if (!searchFile(alCopyfiles.get(k))) {
								continue;
							}
							IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
							Path filePath = new Path(declFile);
							IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(filePath);
							try {
								IEditorPart part;
								if (file != null)
									part = IDE.openEditor(page, file, "com.welbenex.ecd.ui.coboleditor");
								else
									part = IDE.openEditor(page, EFS.getLocalFileSystem().getStore(filePath).toURI(), "com.welbenex.ecd.ui.coboleditor", true);

								CobolEditor cEditor;
								if (part != null && part instanceof CobolEditor) {
									cEditor = (CobolEditor) part;

									try {
										IDocument doc = cEditor.getDocumentProvider().getDocument(cEditor.getEditorInput());
										IRegion line = doc.getLineInformation(declLine - 1);
										if (line != null) {
											cEditor.selectAndReveal(line.getOffset(), line.getLength());
											LocationTrackerHandler.addLocationToStack(hoverSrcFile, hoverLine);
											return;

										}
									} catch (BadLocationException ex) {
										ECErrorDialog.openError(
												"Editor Hover",
												"openDeclaration",
												ex);
									}

								} else {
									MessageDialog.openInformation(null, "Editor Hover", "COBOL Text Editor was not used to open the file:\n" + (file != null ? file.getFullPath().toPortableString() : declFile));
									break Loop1;
								}

							} catch (PartInitException e) {
								ECErrorDialog.openError(
										"Editor Hover",
										"openDeclaration",
										e);
							}

						} catch (Exception e) {
							ECErrorDialog.openError(
									"Editor Hover",
									"openDeclaration",
									e);
						}
					}
					//result not found
					break;
				}
			}
		}
	}

	public int getdeclareProgsSrch() {
		return _srchProgs.size();
	}

	boolean loadDeclarationMenu(ITextViewer textViewer, IRegion reg, int copyProg) {
		//Create an underline style here to be displayed in editor.

		currStyles = textViewer.getTextWidget().getStyleRanges(reg.getOffset(), reg.getLength());
		newStyle = null;
		if (currStyles.length != 0) {
			//clone everything.
			for (int i = 0; i < currStyles.length; i++) {

				newStyle = (StyleRange) currStyles[i].clone();

				newStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_CYAN);
				newStyle.underline = true;
				try {
					textViewer.getTextWidget().setStyleRange(newStyle);
				} catch (IllegalArgumentException e) {
					//might be disposed already.
				}
			}
		} else {
			newStyle = new StyleRange();
			newStyle.start = reg.getOffset();
			newStyle.length = reg.getLength();

			newStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_CYAN);
			newStyle.underline = true;
			try {
				textViewer.getTextWidget().setStyleRange(newStyle);
			} catch (IllegalArgumentException e) {
				//might be disposed already.
			}
		}

		Point locationAtOffset = textViewer.getTextWidget().getLocationAtOffset(reg.getOffset());
		Point locationAtOffset2 = textViewer.getTextWidget().getLocationAtOffset(reg.getOffset() + reg.getLength());

		int lineheight = textViewer.getTextWidget().getLineHeight(reg.getOffset());
		Rectangle fkt = new Rectangle(locationAtOffset.x, locationAtOffset.y, locationAtOffset2.x - locationAtOffset.x, lineheight + 5);
		locationAtOffset.y = locationAtOffset.y + lineheight + 5;

		Cursor cursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);
		textViewer.getTextWidget().setCursor(cursor);
		CobolCtrlMenu objShell = new CobolCtrlMenu(textViewer, hoverword, fkt, locationAtOffset, copyProg, _srchProgs.size());

		boolean workpank = objShell.getMenuSelection();
		_workset = objShell.getWorkSet();
		textViewer.getTextWidget().setCursor(null);

		if (currStyles.length != 0) {
			//clone everything.
			for (int i = 0; i < currStyles.length; i++) {

				newStyle = (StyleRange) currStyles[i].clone();

				newStyle.underline = false;
				try {
					textViewer.getTextWidget().setStyleRange(newStyle);
				} catch (IllegalArgumentException e) {
					//might be disposed already.
				}
			}
		} else {
			newStyle.foreground = null;
			newStyle.underline = false;
			try {
				textViewer.getTextWidget().setStyleRange(newStyle);
			} catch (IllegalArgumentException e) {
				//might be disposed already.
			}
		}
		return workpank;

	}

	void loadProgramCopyReplaceInfo(String declProg, IProject project) {
		IResource folderResource = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));
		File cpInfoFile = new File(URIUtil.toPath(folderResource.getLocationURI()).toOSString() + File.separatorChar + declProg.toLowerCase().substring(0, declProg.indexOf('.')) + ".java.smap");
		if (!cpInfoFile.exists())
			return;
		try {
			BufferedReader br = new BufferedReader(new FileReader(cpInfoFile));
			String tempStr = null;
			//Read Copy Replace Entries.
			while ((tempStr = br.readLine()) != null) {
				if (tempStr.startsWith("*R"))
					break;
			}
			while ((tempStr = br.readLine()) != null) {
				if (tempStr.startsWith("*F"))
					break;
				String key_value[] = tempStr.split("\\|");
				if (copyReplaceMap.containsKey(key_value[0])) {
					String replaceStr = key_value[1].concat(copyReplaceMap.get(key_value[0]));
				}
				copyReplaceMap.put(key_value[0], key_value[1].toUpperCase());
			}
			br.close();
		} catch (FileNotFoundException e) {
			ECErrorDialog.openError(
					"Editor Hover",
					"loadProgramCopyReplaceInfo",
					e);
		} catch (IOException e) {
			ECErrorDialog.openError(
					"Editor Hover",
					"loadProgramCopyReplaceInfo",
					e);
		} catch (NumberFormatException e) {
			ECErrorDialog.openError(
					"Editor Hover",
					"loadProgramCopyReplaceInfo",
					e);
		}
	}

	boolean loadSourceCopyReplaceInfo(String srcFile) {
		fromTags.clear();
		toTags.clear();
		copyReplaceTag = "";
		if (copyReplaceMap.containsKey(srcFile)) {
			copyReplaceTag = copyReplaceMap.get(srcFile);
			String[] tags = copyReplaceTag.split("~==~|~~|~");

			for (int i = 1; i < tags.length; i++) {
				fromTags.add(tags[i++]);
				if (i < tags.length) {
					toTags.add(tags[i]);
				} else
					toTags.add("");
			}
			return true;
		}
		return false;
	}

	void getFileFormat(String tempStr) {
		fixedFormat = true;
		freeFormat = false;
		int len = tempStr.length();
		for (int i = 0; i < len && i < 6; i++) {
			char ch = tempStr.charAt(i);
			if (ch == ' ') {
				// nothing
			} else if (ch < '0' || ch > '9') {
				//Neither digit, nor blank in the sequence area does not identify fixed format.
				fixedFormat = false;
				break;
			} else
				break;
		}
		//If $SET SOURCEFORMAT "FREE" or "VARIABLE" is found then the source is treated as free format
		if (fixedFormat && len > 6 && tempStr.charAt(6) == '$') {
			tempStr = tempStr.substring(6).toUpperCase();
			int signIdx = tempStr.indexOf("SET");
			if (signIdx >= 0) {
				signIdx = tempStr.indexOf("SOURCEFORMAT", signIdx);
				if (signIdx >= 0) {
					signIdx = tempStr.indexOf('"', signIdx);
					if (signIdx >= 0) {
						tempStr = tempStr.substring(signIdx + 1).trim();
						if (tempStr.startsWith("FREE") || tempStr.startsWith("VAR")) {
							freeFormat = true;
						}
					}
				}
			}
		}

	}

	public boolean searchFile(String srcFile) throws Exception {
		//To search the field in file 
		String pickstr = null;
		int countLines = 0;
		BufferedReader br = new BufferedReader(new FileReader(srcFile));
		String tempStr2 = null;
		quotesCleared = false;
		while ((tempStr2 = br.readLine()) != null) {
			countLines++;
			if (tempStr2.isEmpty())
				continue;
			getFileFormat(tempStr2);
			break;
		}
		int indIdx = 0, ind = 0;
		if (fixedFormat)
			ind = indIdx = 6;
		if (freeFormat)
			indIdx = ind = 0;
		countLines--;

		boolean findCpy = false;
		if (isPara || !loadSourceCopyReplaceInfo(srcFile)) {
		} else {
			for (int i = 0; i < toTags.size(); i++) {
				if (actualWord.contains(toTags.get(i))) {
					findCpy = true;
					pickstr = fromTags.get(i);
					break;
				}
			}
		}

		if (pickstr != null) {
			pattern6 = Pattern.compile("\\s*\\d+\\s+([^ ]*" + pickstr + "[^ .]*)[ |.]*.*");
			matcher6 = pattern6.matcher("");
			pattern7 = Pattern.compile("^\\s*([^ ]*" + pickstr + "[^ .]*)[ |.]*.*");
			matcher7 = pattern7.matcher("");
		}

		String emptYStr = "                                                  ";
		//Search loop
		if (tempStr2 != null)
			do {
				quotesCleared = false;
				countLines++;
				if (tempStr2.isEmpty() || tempStr2.trim().length() == 0 || (fixedFormat && tempStr2.length() <= 7)) {
					continue;
				}
				if (fixedFormat) {
					if (tempStr2.substring(0, 8).indexOf('\t') != -1) {
						tempStr2 = tempStr2.replaceAll("\t", emptYStr.substring(0, tabspc));
					}
				}
				//skip comment, debug, directive and page lines
				if (tempStr2.charAt(indIdx) == '*' || tempStr2.charAt(indIdx) == 'D' || tempStr2.charAt(indIdx) == 'd' || tempStr2.charAt(indIdx) == '$' || tempStr2.charAt(indIdx) == '/') {
					continue;
				}

				if (fixedFormat) {
					if (tempStr2.length() > 72)
						tempStr2 = tempStr2.substring(ind, 72).split("\\*>", 2)[0];
					else {
						tempStr2 = tempStr2.substring(ind).split("\\*>", 2)[0];
					}
				} else {

					tempStr2 = tempStr2.split("\\*>", 2)[0];
				}

				if (tempStr2.isEmpty() || tempStr2.trim().length() == 0)
					continue;

				tempStr2 = tempStr2.toUpperCase();

				if (findCpy) {
					if (cpReplWord != null && !cpReplWord.isEmpty() && matcher1.reset(tempStr2).matches()) {
						tempStr2 = clearCobolQuotes(tempStr2);
						if (matcher2.reset(tempStr2).matches() || matcher3.reset(tempStr2).matches() && matcher4.reset(prevLine).matches()) {
							declFile = srcFile;
							declLine = countLines;
							br.close();
							return true;
						}
					}
					if (pickstr != null) {
						String substr = null;
						matcher6.reset(tempStr2);
						if (matcher6.matches()) {
							substr = matcher6.group(1);
						}
						if (substr == null) {
							matcher7.reset(tempStr2);
							if (matcher7.matches() && matcher4.reset(prevLine).matches()) {
								substr = matcher7.group(1);
							}
						}
						if (substr != null) {
							//check if copy replace matches here
							String cpywd = parseCopyReplace(substr.replace(".", ""), copyReplaceTag);
							if (cpywd.equalsIgnoreCase(actualWord)) {
								declFile = srcFile;
								declLine = countLines;
								br.close();
								return true;
							}
						}
					}
				}

				if (searchLine(tempStr2) == true) {
					declFile = srcFile;
					declLine = countLines;
					br.close();
					return true;
				}
				prevLine = tempStr2;
			} while ((tempStr2 = br.readLine()) != null);
		br.close();
		return false;
	}

	public boolean searchLine(String tempStr) {
		String substr2 = "";
		if (matcher8.reset(tempStr).matches()) {
			tempStr = clearCobolQuotes(tempStr);
			int probe = -1;
			if ((probe = tempStr.indexOf(actualWord)) != -1) {

				String[] preBoundary = tempStr.substring(0, probe).split("\\s+");
				if (preBoundary.length == 0) {
					prevLine = clearCobolQuotes(prevLine);
					String[] preLineBoundary = prevLine.split("\\s+");
					if (preLineBoundary.length == 0)
						substr2 = "";
					else {
						substr2 = preLineBoundary[preLineBoundary.length - 1];
					}
				} else
					substr2 = preBoundary[preBoundary.length - 1];

				if (substr2.equalsIgnoreCase("")) {
					return true;
				} else if (isDigit(substr2.toCharArray())) {
					return true;
				} else if (substr2.equals("SELECT") || substr2.equals("FD") || substr2.equals("SD"))
					return true;
				else if (substr2.equals("PERFORM") || substr2.equals("THRU") || substr2.equals("THROUGH") || substr2.equals("GOTO") || substr2.equals("TO") || substr2.equals("OF"))
					return false;
				else if (substr2.endsWith(".") || substr2.startsWith("END-"))
					return true;
			}
		}
		return false;
	}

	String clearCobolQuotes(String tempStr) {
		if (quotesCleared)
			return tempStr;
		matcher10.reset(tempStr);
		quotesCleared = true;
		return matcher10.replaceAll("@");
	}

	public boolean isDigit(char[] arr) {

		for (int i = 0; i < arr.length; i++) {
			if (arr[i] < '0' || arr[i] > '9') {
				return false;
			}
		}
		return true;
	}

	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		//this is for return code specialization.
		isReturnCode = false;
		nonDebugMode = false;

		if(textViewer instanceof CobolSourceViewer) {
			if (((CobolSourceViewer) textViewer).isCtrlKeyDown()) {
				//handled smart detect.
				doSmartDetect(textViewer,offset,false);
				return null;
			}
		}
		subEnd = subStart = 0;
		try {
			//We want to switch between raw text mode and debug mode here.

			if (!PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId().equals("org.eclipse.debug.ui.DebugPerspective")) {
				nonDebugMode = true;
			}

			//Grab debug selection of container object .
			ancestor = "";

			theFrame = null;
			theFrame = getFrame();
			if (theFrame == null) {
				IAdaptable adaptable = DebugUITools.getDebugContext();
				if (adaptable != null) {
					CDIThread cdiThread = adaptable.getAdapter(CDIThread.class);
					if (cdiThread == null) {
						nonDebugMode = true;
					} else {

						//Although all the program is debugged, the project may not be debugged directly. So source needs to checked.
						CDIDebugTarget target = cdiThread.getDebugTarget();
						if (target.getLaunch().getLaunchConfiguration().getType().getName().equals("Remote COBOL Application")) {
							//shift to stack frame level
							theFrame = (CDIStackFrame) cdiThread.getTopStackFrame();
							if (theFrame == null || !theFrame.isSuspended()) {
								nonDebugMode = true;
							}
						} else {
							if (!target.isSuspended()) {
								nonDebugMode = true;
							} else {

								theFrame = cdiThread.getExceptionFrame();
								if (theFrame == null || !theFrame.isSuspended()) {
									nonDebugMode = true;
								}
							}
						}
					}

				} else {
					nonDebugMode = true;
				}
			}

			if (!nonDebugMode) {

				currentFrame = (CDIStackFrame) theFrame;
				currentDebug = currentFrame.getCDIDebugTarget();
				IEditorInput input = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorInput();

				IResource sourcepath = CDIDebugModel.getSourceResource(theFrame);
				if (sourcepath == null)
					return null;
				String sourcename = URIUtil.toPath(sourcepath.getLocationURI()).toOSString();

				CobolProjectInfo cinfo = CobolCore.getProjectInfo(sourcepath.getProject());
				if (cinfo == null)
					return null;

				if (input instanceof FileEditorInput) {
					if (!cinfo.isSourceofProg(URIUtil.toPath(((FileEditorInput) input).getURI()).toOSString(), sourcename)) {
						//hover on some non related file. 
						return null;
					}

				} else if (input instanceof FileStoreEditorInput) {

					if (!cinfo.isSourceofProg(URIUtil.toPath(((FileStoreEditorInput) input).getURI()).toOSString(), sourcename)) {
						//hover on some non related file. 
						return null;
					}
				}

			}
			IRegion reg = null;

			IDocument doc = textViewer.getDocument();

			CobolTextTools textTools = CobolPlugin.getDefault().getCobolTextTools();
			partitioner = doc.getDocumentPartitioner();
			if (partitioner == null) {
				partitioner = textTools.createDocumentPartitioner();
				partitioner.connect(doc);
				doc.setDocumentPartitioner(partitioner);
			}
			String partition = partitioner.getContentType(offset);
			if (partition.equals("__cobol_ignore_area") || partition.equals("__cobol_single_line_comment") || partition.equals("__cobol_multi_line_comment") ||  partition.equals("__cobol_string") ||  partition.equals("__cobol_string")) {
				return null;
			}

			try {
				Point offreg = textViewer.getSelectedRange();
				if (offreg.x <= offset && offset < offreg.x + offreg.y) {
					//use it and dont lookup expression
					reg = new Region(offreg.x, offreg.y);
				} else {

					IRegion ancRegion = new Region(offreg.x, offreg.y);
					ancestor = doc.get(ancRegion.getOffset(), ancRegion.getLength());
					ancestor = ancestor.trim();
					if (!ancestor.isEmpty() && ancestor.charAt((ancestor.length() - 1)) == '.') {
						ancestor = ancestor.substring(0, ancestor.length() - 1);
					}

					reg = CobolWordFinder.findWord(textViewer.getDocument(), offset, true);
				}
				hoverword = doc.get(reg.getOffset(), reg.getLength());
				if (hoverword != null && !hoverword.isEmpty() && hoverword.charAt((0)) == ':') {
					hoverword = hoverword.substring(1);
					if (hoverword.trim().isEmpty()) {
						return null;
					}
				}
				hoverLine = doc.getLineOfOffset(offset);
				IRegion lineReg = doc.getLineInformation(hoverLine);
				String tmpstr = doc.get(lineReg.getOffset(), lineReg.getLength());
				//Check for level 88
				if (tmpstr.contains(" 88 ")) {
					is88 = true;
				} else {
					is88 = false;
				}


			} catch (BadLocationException e) {
				ECErrorDialog.openError(
						"Editor Hover",
						"getHoverRegion",
						e);
				return null;
			}

			hoverword = hoverword.trim();
			if (!hoverword.isEmpty() && hoverword.charAt(hoverword.length() - 1) == '.') {
				hoverword = hoverword.substring(0, hoverword.length() - 1);
			}

			if (hoverword.trim().isEmpty()) {
				return null;
			}

			try {
				Double.parseDouble(hoverword);
				return null;
			} catch (NumberFormatException e) {
				// not numeric
			}

			if (CobolPlugin.isReservedWord(hoverword.toUpperCase())) {
				//If the debugger is in runtime mode, show hints for return-code
				if (!nonDebugMode && hoverword.equalsIgnoreCase("RETURN-CODE")) {
					isReturnCode = true;
					return reg;
				}
				return null;
			}
			if (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor() instanceof CobolEditor)
				editorCobol = (CobolEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			else
				return null;

			return reg;
		} catch (Exception e) {
			ECErrorDialog.openError(
					"Editor Hover",
					"Exception while obtaining hoverregion @ offset" + offset + " in document" +
							textViewer.getDocument().toString(),
					e);
		}
		return null;
	}
}
