/*
 * Implements a COBOL line breakpoint that keeps its state in a workspace marker and hands the
 * actual stopping to an underlying Java line breakpoint. When a Java breakpoint is attached, its
 * Java line is reverse-mapped to a COBOL line. That line, the type name, the hit count and the
 * Java line number are then written to the marker, and later lookups rebuild the link from the
 * type name and the stored Java line. Condition and condition enablement update both the marker
 * and the delegate, while hit count and suspend policy go to the superclass and are then copied
 * into the marker. COBOL conditions are rewritten into Java expressions: the condition is
 * tokenized, each COBOL data name is mapped to its Java field through the program's SMAP variable
 * map, and relational operators become compare calls.
 */
package com.welbenex.ecd.internal.debug.core.breakpoints;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolSmapProgInfo;
import com.welbenex.ecd.core.CobolVariableElement;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Line breakpoint implementation for COBOL source.
 */
@SuppressWarnings("restriction")
public class CobolLineBreakpoint extends CobolBreakpoint implements ICobolLineBreakpoint {

    /**
     * Constant identifying the name of an attribute that specifies the
     * corresponding Java line number.
     */
    protected static final String JAVA_LINE_NUMBER = "com.welbenex.ecd.debug.core.javaLineNumber";
    /**
     * Constant identifying the name of breakpoint attribute that specifies the
     * line breakpoint condition.
     */
    public static final String CONDITION = "com.welbenex.ecd.debug.core.condition";
    /**
     * Constant identifying the name of breakpoint attribute that specifies the
     * hit count.
     */
    public static final String HITCOUNT = "com.welbenex.ecd.debug.core.hitcount";
    /**
     * Constant identifying the name of breakpoint attribute that specifies the
     * line breakpoint condition enablement.
     */
    protected static final String CONDITION_ENABLED = "com.welbenex.ecd.debug.core.conditionEnabled"; //$NON-NLS-1$
    /**
     * Constant identifying the name of an attribute that specifies the source
     * file name the breakpoint was installed into.
     */
    protected static final String SOURCE_NAME = "com.welbenex.ecd.debug.core.sourceName";

    /** marker ID for COBOL line breakpoints */
    private static final String COBOL_LINE_BREAKPOINT = "com.welbenex.ecd.debug.cobolLineBreakpointMarker";

    @Override
    public int getHitCount() throws CoreException {
        // Reads the marker copy, not the Java breakpoint. It returns -1 when the attribute was
        // never written, which also happens when the attached Java breakpoint had a hit count of
        // zero or less, since only positive counts are copied in at attach time.
        return Integer.valueOf(ensureMarker().getAttribute(HITCOUNT, -1));
    }

    @Override
    public void setHitCount(int hitCount) throws CoreException {
        // Superclass first, then the marker copy that getHitCount reads; here any value, zero
        // included, is stored.
        super.setHitCount(hitCount);
        setAttribute(HITCOUNT, hitCount);
    }

    @Override
    public void setSuspendPolicy(int policy) throws CoreException {
        // Same pattern as setHitCount: getSuspendPolicy reads back only this marker attribute.
        super.setSuspendPolicy(policy);
        setAttribute("com.welbenex.ecd.debug.core.suspendPolicy", policy);
    }
    @Override
    public int getSuspendPolicy() throws CoreException {
        // Returns 2 when the attribute was never set.
        return Integer.valueOf(ensureMarker().getAttribute("com.welbenex.ecd.debug.core.suspendPolicy", 2));
    }

    /**
     * Creates and empty line breakpoint.
     * <p/>
     * The object must be initialized before it can be used.
     */
    public CobolLineBreakpoint() {
    }

    /**
     * Creates a COBOL line breakpoint backed by the given Java line breakpoint.
     * 
     * @param resource file on which to set the breakpoint
     * @param breakpoint the underlying Java line breakpoint
     * @exception DebugException if unable to create the breakpoint
     */
    public CobolLineBreakpoint(IResource resource, IJavaLineBreakpoint breakpoint)
    throws DebugException {
        // Uses the plain COBOL line breakpoint marker type, the same string getMarkerType returns.
        this(resource, breakpoint, COBOL_LINE_BREAKPOINT);
    }

    /**
     * Creates a COBOL line breakpoint with the given marker type.
     * @param cobolFile the resource the marker is associated with
     * @param breakpoint the breakpoint object of Java line breakpoint
     * @param markerType marker type
     * @exception DebugException if unable to create/manage the underlying marker
     */
    protected CobolLineBreakpoint(final IResource cobolFile, final IJavaLineBreakpoint breakpoint,
        final String markerType) throws DebugException {
        run(new IWorkspaceRunnable() {

            @Override
            public void run(IProgressMonitor monitor) throws CoreException {
                IMarker marker = cobolFile.createMarker(markerType);
                // setMarker clears the Java delegate, so the delegate has to be attached after
                // this call, not before.
                setMarker(marker);
                setJavaLineBreakpoint(breakpoint);

                // Registration follows the registered state of the Java breakpoint being wrapped.
                register(breakpoint.isRegistered());
            }
        });

    }

    /**
     * Looks up the existing Java line breakpoint for this breakpoint's type
     * and Java line number.
     * @param resource the resource the marker is associated with
     * @exception CoreException if unable to access the underlying marker
     */
    @Override
    protected void initJavaBreakpoint(IResource resource) throws CoreException {
        // Without a resource the delegate is left unset.
        if (resource == null) {
            return;
        } else {
            final int lineNum = getLineNumber();
            final int javaLine = getJavaLineNumber();
            // Both values are -1 when the marker lacks them, which skips the lookup.
            // lineBreakpointExists returns the existing Java line breakpoint for that type and
            // line, or null.
            if (lineNum >= 0 && javaLine >= 0) {
                setJavaBreakpoint(JDIDebugModel.lineBreakpointExists(getTypeName(), javaLine));
            }
        }
    }

    /**
     * @return the Java line breakpoint
     */
    @Override
    public IJavaLineBreakpoint getJavaLineBreakpoint() throws CoreException {
        IJavaBreakpoint breakpoint = super.getJavaBreakpoint();
        // Any other kind of delegate, or none, yields null; setCondition and setConditionEnabled
        // expect a line breakpoint to be attached.
        if (breakpoint instanceof IJavaLineBreakpoint) {
            return (IJavaLineBreakpoint) breakpoint;
        }
        return null;
    }

    @Override
    public void setJavaLineBreakpoint(IJavaLineBreakpoint jlBreakpoint) throws CoreException {
        setJavaBreakpoint(jlBreakpoint);

        Map<String, Object> attributes = new HashMap<String, Object>();
        int javaLineNumber = jlBreakpoint.getLineNumber();

        final IMarker m = jlBreakpoint.getMarker();
        final IResource resource = m.getResource();
        int[] cobolLines = CDIDebugModel.getReverseMappedLine(resource, javaLineNumber);
        int cobolLineNumber = -1;
        if (cobolLines != null) {
            cobolLineNumber = cobolLines[1];
        }
        // Marked enabled, with -1 for both character bounds, so the marker carries no character
        // range.
        addLineBreakpointAttributes(attributes, getModelIdentifier(), true, cobolLineNumber, -1, -1);
        addTypeNameAndHitCount(attributes, jlBreakpoint.getTypeName(), jlBreakpoint.getHitCount());
        addJavaLineNumber(attributes, javaLineNumber);
        // All attributes reach the marker in one call, then the message attribute is set to empty.
        ensureMarker().setAttributes(attributes);
        setAttribute(IMarker.MESSAGE, "");
    }

    @Override
    public void setMarker(IMarker marker) throws CoreException {
        super.setMarker(marker);
        // Replacing the marker drops the Java breakpoint tied to the old one;
        // setJavaLineBreakpoint or initJavaBreakpoint must attach it again.
        setJavaBreakpoint(null);
    }

    public int getLineNumber() throws CoreException {
        // -1 when absent; setJavaLineBreakpoint writes -1 here when no COBOL line maps.
        return ensureMarker().getAttribute(IMarker.LINE_NUMBER, -1);
    }

    public int getCharStart() throws CoreException {
        // -1 when absent; setJavaLineBreakpoint always stores -1 for both bounds.
        return ensureMarker().getAttribute(IMarker.CHAR_START, -1);
    }

    public int getCharEnd() throws CoreException {
        return ensureMarker().getAttribute(IMarker.CHAR_END, -1);
    }

    /**
     * Returns the source line number on which this breakpoint is installed by
     * the Java debugger (or -1 if unknown).
     * 
     * @return the source line number on which this breakpoint is installed by
     * the Java debugger (or -1 if unknown)
     * @exception CoreException if unable to access the property associated with
     * this breakpoint's marker
     */
    @Override
    public int getJavaLineNumber() throws CoreException {
        // Written by addJavaLineNumber at attach time; initJavaBreakpoint pairs it with the type
        // name to find the delegate again.
        return ensureMarker().getAttribute(JAVA_LINE_NUMBER, -1);
    }

    @Override
    public boolean supportsCondition() {
        return true;
    }

    @Override
    public String getCondition() throws CoreException {
        // Null when no condition has been set.
        return ensureMarker().getAttribute(CONDITION, null);
    }

    /*
     * Stores the COBOL condition and, when it converts to Java, sets it on the
     * underlying Java line breakpoint.
     */
    @Override
    public void setCondition(String condition) throws CoreException {
        // The raw COBOL text is stored first, so it is kept even when the conversion below fails.
        setAttribute(CONDITION, condition);
        if (condition == null || condition.trim().isEmpty()) {
            // No COBOL condition, so the Java condition is cleared as well.
            getJavaLineBreakpoint().setCondition(null);
            return;
        }
        String javaCondition = convertCOBOL2JavaConditional(condition);
        // An empty result means conversion failed and a dialog was shown; the Java condition is
        // then left as it was.
        if (!javaCondition.isEmpty()) {
            getJavaLineBreakpoint().setCondition(javaCondition);
        }
    }

    /**
     * Rewrites a COBOL condition into a Java expression in stages, and every failure shows an
     * error dialog and returns an empty string. Example: WS-AMT OF WS-REC > 100 AND WS-CODE = "Y"
     * becomes A.compare(new Numeric("100").toInt() )>0 && B.compare("Y")==0, where A and B are the
     * Java names found for ws_amt_OF_ws_rec and ws_code.
     */
    private String convertCOBOL2JavaConditional(String condition) {

        try {
        	/* first lets handle strings */
            SortedMap<String, String> map = new TreeMap<String, String>(Collections.reverseOrder());
            // Each quoted literal, quotes included, is swapped for a placeholder @n@, so the
            // lowercasing, whitespace removal and operator rewrites below leave it alone; "Y"
            // becomes @0@.
            Matcher matcher = Pattern.compile("\"([^\"]*)\"").matcher(condition);
            int strCount = 0;
            while (matcher.find()) {
                map.put("@" + strCount + "@", matcher.group());
                strCount++;
            }
            for (Map.Entry<String, String> stringEntry : map.entrySet()) {
                condition = condition.replaceFirst(Pattern.quote(stringEntry.getValue()), stringEntry.getKey());
            }

            String cobolConditional = condition;
            cobolConditional = cobolConditional.toLowerCase();
            cobolConditional = cobolConditional.replaceAll("\\s+", " ");
            // Java operators are refused outright. Literals are already hidden, so these symbols
            // inside quotes do not trigger this check.
            if ((cobolConditional.matches(".*\\s*==\\s*.*"))
                || (cobolConditional.matches(".*\\s*&&\\s*.*"))
                || (cobolConditional.matches(".*\\s*\\|\\|\\s*.*"))
                || (cobolConditional.matches(".*\\s*!=\\s*.*"))
                || (cobolConditional.matches(".*\\s*\\[\\s*.*"))
                || (cobolConditional.matches(".*\\s*\\]\\s*.*"))) {
            MessageDialog.openError(
                null,
                "Line Breakpoint Conditionals",
                "Invalid Operators for COBOL conditional: ||, &&, ==, !=, [, ] ");
                return "";

            }

            /* first handle the qualified var names */
            String tempCob = cobolConditional.replaceAll("\\s+of\\s+", "_OF_");
            
            /* now handle reference modifiers (start:length) */
            
            int currLoc = 0;
            int index = tempCob.indexOf(':', currLoc);
            while ((currLoc < tempCob.length()) && (index != -1)) {
            	
            	// Walks left from the colon past balanced paren pairs to the unmatched opening
            	// paren and inserts .ref before it, so name(1:3) becomes name.ref(1:3). The walk
            	// stops before index 0.
            	int parenLevel = 0;
            	for (int i = index; i > 0; i--) {
            		char c = tempCob.charAt(i);
            		if (c ==  '(') {
            			if (parenLevel == 0) {
            				String begin = tempCob.substring(0, i);
            				String end  = tempCob.substring(i);
            				tempCob = begin.trim() + ".ref" + end;
                			break;
            			} else {
            				parenLevel --;
            			}
            		} else if (c == ')') {
            			parenLevel ++;
            		}
            	}
                /* step past the inserted .ref and the colon */
                currLoc = index + ".ref".length() + 1;
                index = tempCob.indexOf(':', currLoc);
            }

            String c2jConditional = tempCob;
            // A single = becomes == unless it follows > or <, so >= and <= survive; all spaces are
            // then dropped, and a = 1 and b <> 2 becomes a==1&&b!=2.
            c2jConditional = c2jConditional.replaceAll(" and ", " && ");
            c2jConditional = c2jConditional.replaceAll(" or ", " || ");
            c2jConditional = c2jConditional.replaceAll("([^><])=", "$1==");
            c2jConditional = c2jConditional.replaceAll("<>", "!=");
            c2jConditional = c2jConditional.replaceAll(" ", "");
            
        	// tokens holds the split regexes and tokenReconst the literal operator at the same
        	// index. Two-character operators come before > and <, so >= is never split into > and
        	// =.
        	String [] tokens = {"&&", "\\|\\|", "\\=\\=", "\\!\\=", "\\>\\=", "\\<\\=", "\\>", "\\<","\\(", "\\)", ",", ":", "\\.ref"};
        	ArrayList<String> tokenReconst = new ArrayList<String>(Arrays.asList("&&", "||", "==", "!=", ">=", "<=", ">", "<", "(", ")", ",", ":", ".ref"));
        	ArrayList<String> nToken = new ArrayList<String>();
        	
        	nToken.add(c2jConditional);
        	
        	// Each pass splits every non-operator piece on one operator and puts the operator back
        	// between the pieces; empty pieces, from leading or repeated delimiters, become the
        	// operator itself.
        	for (int i = 0; i < tokens.length; i ++) {
        		String token = tokens[i];
        		ArrayList<String> tmpToken = new ArrayList<String>();
            	for (int j = 0; j < nToken.size(); j ++) {
            		if (tokenReconst.contains(nToken.get(j))) {
            			tmpToken.add(nToken.get(j));
            		} else {
            			String [] stok = nToken.get(j).split(token);
            			for (int m = 0; m < stok.length; m ++) {
            				if (stok[m] != null && !stok[m].isEmpty()) {
            					tmpToken.add(stok[m]);
            					if (m != (stok.length - 1)) {
            						tmpToken.add(tokenReconst.get(i));
            					}
            				} else {
            					tmpToken.add(tokenReconst.get(i));
            				}
            			}
            			String l = nToken.get(j);
            			int s = l.length();
            			// String.split drops trailing empty pieces, so this loop re-adds one
            			// operator per trailing occurrence; "a))" yields a, ), ).
            			while (l.substring(0, s).endsWith(tokenReconst.get(i))){
            				tmpToken.add(tokenReconst.get(i));
            				s = l.substring(0, s).lastIndexOf(tokenReconst.get(i));
            			}
            		}
            	}
            	nToken = tmpToken;
            }
        	// Maps names and numbers and turns subscripts into array indexing. arrayLevels holds
        	// the paren depths where a subscript opened, idxs the token position of the
        	// subscripted name, and idxos its dimension count.
        	int arrayNest = 0;
        	int parenDepth = 0;
        	ArrayList<Integer> arrayLevels = new ArrayList<Integer>();
            ArrayList<Integer> idxs = new ArrayList<Integer>();
            ArrayList<Integer> idxos = new ArrayList<Integer>();
            for (int i = 0; i < nToken.size(); i ++) {

            	String s = nToken.get(i);
            	if (tokenReconst.contains(s)) {
            		if (s.equals(",")) {
            			// A comma separates subscripts: it becomes ][ and raises the dimension
            			// count of the innermost open subscript.
            			nToken.set(i, "][");
            			int ai = idxos.get(idxos.size() - 1);
            			idxos.set(idxos.size() - 1, ai + 1);
            		}
            		if (arrayNest != 0) {
            			if (s.equals("(")) {
            				parenDepth ++;
            			} else if (s.equals(")")) {
            				parenDepth --;
            				if (arrayLevels.contains(parenDepth)) {
            					nToken.set(i, "]");
            					arrayLevels.remove(Integer.valueOf(parenDepth));
            					int ai = idxs.get(idxs.size() - 1);
            					String l = nToken.get(ai);
            					nToken.set(ai, l + "__" + idxos.get(idxos.size() - 1));
            					idxs.remove(idxs.size() - 1);
            					idxos.remove(idxos.size() - 1);
            				}
            				if (parenDepth == 0) {
            					arrayNest = 0;
            				}
            			}
            		}
            	} else {
            		try {
            			// Tokens that parse as an int are wrapped as Numeric values; numerals
            			// outside int range fall through to identifier lookup.
            			Integer.parseInt(s);
            			nToken.set(i, "new Numeric("+'"'+s+'"'+").toInt()");
            		} catch (NumberFormatException ecx) {
            			// Placeholders and .ref pass through unchanged. Anything else is looked up
            			// as a COBOL data name, and one failed lookup fails the whole conversion.
            			if (! (s.matches("@\\d+@") || s.equals(".ref"))) {
            				String l = process_identifier(s);
            				if (l.isEmpty()) {
            					return "";
            				}
            				// A name directly followed by ( opens a subscript; that ( is consumed
            				// here, hence the extra increment of i.
            				if ((i + 1) < nToken.size() && (nToken.get(i+1).equals("("))) {
            					arrayNest = 1;
            					idxs.add(i);
            					idxos.add(1);
            					nToken.set(i + 1, "[");
            					arrayLevels.add(parenDepth);
            					parenDepth ++;
            					nToken.set(i, l);
            					i ++;
            				} else {
            					nToken.set(i, l);
            				}
            			}
            		}
            	}
            	
            }
                	
        	ArrayList<String> comparators = new ArrayList<String>(Arrays.asList("==", "!=", ">=", "<=", ">", "<"));
        	ArrayList<String> booleanOps = new ArrayList<String>(Arrays.asList("&&", "||"));
        	
            // Wraps each comparison as left.compare(right) op 0. The comparator becomes .compare(,
            // and the call is closed at the next && or ||, at a ) closing an enclosing group, or
            // at the end. nestLevel skips parens opened inside the right operand, such as a
            // reference modifier.
            boolean cmpInProg = false;
            int nestLevel = 0;
            String currCmpOp = "";
            for (int i = 0; i < nToken.size(); i ++) {
            	String op = nToken.get(i);
            	if (comparators.contains(op)) {
            		cmpInProg = true;
            		currCmpOp = op;
            		nToken.set(i, ".compare(");
            	} else if (cmpInProg) {
            		if (booleanOps.contains(op)) {
            			nToken.set(i, ")" + currCmpOp + "0 " + op);
            			cmpInProg = false;
            		} else if (op.equals("(")) {
            			nestLevel ++;
            		} else if (op.equals(")")) {
            			
            			if (nestLevel != 0) {
            				nestLevel --;
            			} else {
            				// This ) closes an enclosing group, so it closes both the compare call
            				// and the group; (a > 1) gives (A.compare(N)>0).
            				nToken.set(i, ")" + currCmpOp + "0)");
            				cmpInProg = false;
            			}
            		}
            	}
            }
            if (cmpInProg == true) {
            	nToken.add(")" + currCmpOp + "0");
            }
        	
            StringBuilder sb = new StringBuilder(30);
            for (int i = 0; i < nToken.size(); i ++) {
            	if (comparators.contains(nToken.get(i)) || booleanOps.contains(nToken.get(i)) ||
            		nToken.get(i).endsWith("&&") || nToken.get(i).endsWith("||")) {
            		// Operators, and tokens ending in && or ||, are padded with spaces; every
            		// other token is joined directly.
            		sb.append(" ");
            		sb.append(nToken.get(i));
            		sb.append(" ");
            	} else {
            		sb.append(nToken.get(i));
            	}
            }
            
            /* now restore the quoted strings */
            String aStr = sb.toString();
            for (Map.Entry<String, String> stringEntry: map.entrySet()) {
            	// Placeholders are swapped back; quoteReplacement stops $ and \ inside literals
            	// from being read as group references.
            	aStr = aStr.replaceFirst(stringEntry.getKey(), Matcher.quoteReplacement(stringEntry.getValue()));
            }
            return aStr;

        } catch (Exception ex) {
            // Any exception raised by the passes above is reported by its message and treated as a
            // failed conversion.
            MessageDialog.openError(
                null,
                "Line Breakpoint Conditionals",
                ex.getMessage());            
            return "";
        }
    }

    /**
     * Resolves one COBOL data name through the SMAP of the resource holding the Java breakpoint's
     * marker. It returns empty, after a dialog, when the SMAP path, its program info or the name
     * cannot be found.
     */
    private String process_identifier(String token) throws CoreException {
        IJavaLineBreakpoint jlb = getJavaLineBreakpoint();
        IMarker marker = jlb.getMarker();
        IResource resource = marker.getResource();

        String smapFile = CDIDebugModel.getSMAPSourcePath(resource);
        if (smapFile == null) {
        	MessageDialog.openError(null, "Line Breakpoint Conditionals",
        	"Unable to locate .smap for source. Make sure program has been compiled for debugging");
        	return "";
        }
        // A single digit after _Prc_ is removed, so X_Prc_3.java.smap and X_Prc_.java.smap load
        // the same program info.
        CobolSmapProgInfo p = CobolCore.getSmapProgInfo(smapFile.replaceAll("_Prc_\\d\\.java\\.smap$", "_Prc_.java.smap"));
        if (p == null) {
        	MessageDialog.openError(null, "Line Breakpoint Conditionals",
        	"smap prog info not avaiable");
        	return "";
        }
        String jvar = getCobol2JavaVarName(token, p);
        if (jvar.isEmpty()) {
        	MessageDialog.openError(null, "Line Breakpoint Conditionals",
        	"Unable to map COBOL variable to java. " +
        			"Make sure you have entered fully qualified cobol names");
        	return "";
        }
        
        return jvar;
    }
    
    public String getCobol2JavaVarName(String name, CobolSmapProgInfo p) {
    	// The map is read before waiting and fetched again below only if it was null.
    	TreeMap<String, CobolVariableElement> cvm = p.getVariableMap();
    	
    	// Blocks the calling thread, polling every three seconds until loading ends. An interrupt
    	// stops the wait, and if loading is still running the lookup fails.
    	while (p.isLoading()) {
    		try {
    			Thread.sleep(3000);
    		} catch (InterruptedException e) {
    			break;
    		}
    	}
    	
    	if (p.isLoading()) {
        	MessageDialog.openError(null, "Line Breakpoint Conditionals",
            "COBOL smap prog info load not completed");
    				        	return "";
        }
    	
    	if (cvm == null) {
    		cvm = p.getVariableMap();
    	}
    	
    	// Hyphens become underscores, so ws-code is looked up as ws_code.
    	String cobolName = name.replaceAll("-", "_");
    	
		// tailMap starts at the first key not below the name, so the sorted run of keys beginning
		// with it is scanned first.
		SortedMap<String, CobolVariableElement> tail = cvm.tailMap(cobolName);
		
		Iterator<Map.Entry<String, CobolVariableElement>> qnamesSetIterator = null;
		qnamesSetIterator = tail.entrySet().iterator();

		while (qnamesSetIterator.hasNext()) {
			Map.Entry<String, CobolVariableElement> mapEntry = qnamesSetIterator.next();
			String string = mapEntry.getKey();
			if (!string.startsWith(cobolName)) {
				break;
			}
			// A key continuing with '.' right after the name is accepted at once, and one
			// continuing with _OF_ is a qualified match; any other continuation, such as ws_code2
			// for ws_code, is skipped.
			if (string.charAt(cobolName.length()) != '.') {
				if (!string.substring(cobolName.length()).startsWith("_OF_")) {
					continue;
				}
				/* a second qualified entry for the same name makes it ambiguous */
				if (qnamesSetIterator.hasNext()
						&& qnamesSetIterator.next().getKey().startsWith(cobolName + "_OF_")) {
					MessageDialog.openError(null, "Line Breakpoint Conditionals",
					"Ambigous COBOL variable used in expression:"+name);
					return "";
				}
			}
			// Returns the Java name of the first accepted key.
			return String.valueOf(mapEntry.getValue().getjavaName());
		}
		// Reached when no key begins with the name, or none of those continues with . or _OF_.
		MessageDialog.openError(null, "Line Breakpoint Conditionals",
			"Unable to map COBOL variable to java. " +
			"Make sure you have entered fully qualified cobol names");
		return "";
	}

	@Override
    public boolean isConditionEnabled() throws CoreException {
        // False when never set.
        return ensureMarker().getAttribute(CONDITION_ENABLED, false);
    }

    @Override
    public void setConditionEnabled(boolean enabled) throws CoreException {
        // Marker first, then the delegate, which must be a Java line breakpoint.
        setAttributes(new String[] {
            CONDITION_ENABLED
        }, new Object[] {
            new Boolean(enabled)
        });
        getJavaLineBreakpoint().setConditionEnabled(enabled);
    }

    public static String getMarkerType() {
        // Same value as the private COBOL_LINE_BREAKPOINT constant.
        return "com.welbenex.ecd.debug.cobolLineBreakpointMarker";
    }

    // helper functions

    public void addLineBreakpointAttributes(Map<String, Object> attributes, String modelIdentifier,
        boolean enabled, int lineNumber, int charStart, int charEnd) {
        // Only fills the map; the caller writes it to the marker.
        attributes.put(IBreakpoint.ID, modelIdentifier);
        attributes.put(IBreakpoint.ENABLED, new Boolean(enabled));
        attributes.put(IMarker.LINE_NUMBER, new Integer(lineNumber));
        attributes.put(IMarker.CHAR_START, new Integer(charStart));
        attributes.put(IMarker.CHAR_END, new Integer(charEnd));
    }

    public void addTypeNameAndHitCount(Map<String, Object> attributes, String typeName,
        int hitCount) {
        attributes.put(TYPE_NAME, typeName);
        // The hit count is stored only when positive, under the key getHitCount reads.
        if (hitCount > 0) {
            attributes.put(HITCOUNT, new Integer(hitCount));
        }
    }

    public void addJavaLineNumber(Map<String, Object> attributes, int javaLineNumber) {
        // The key that getJavaLineNumber reads back.
        attributes.put(JAVA_LINE_NUMBER, new Integer(javaLineNumber));
    }

}
