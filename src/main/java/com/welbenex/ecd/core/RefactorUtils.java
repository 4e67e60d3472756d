/*
 * Rewrites a converted Java source file in place, line by line. A first pass collects the names
 * declared as static public final int constants, leaving out _defaultsection_0. A second pass
 * writes every line back after a series of regex rewrites. These upper-case the longest collected
 * name found on the line and shorten filler and numbered _N_ names. They also comment out debug
 * and exception-info code, turn _context into context, and change _word into Word. I/O errors are
 * printed, not thrown.
 */
package com.welbenex.ecd.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Refactors method names and filler items in a converted Java source file.
 */
public class RefactorUtils {
	/**
	 * The first argument is the path of the file to rewrite; further arguments are ignored.
	 */
	public static void main (final String[] args) {
		if (args.length < 1) {
			throw new IllegalArgumentException("Arguments required ==> Input:java_source_filename");
		}
		refactorSource(args[0]);
	}
	
	
	public static void refactorSource(String filename) {
		 try
		   {
		     // All lines are read and the reader closed before the FileWriter opens the same file,
		     // because opening it for writing truncates it.
		     BufferedReader reader = 
		       new BufferedReader(new FileReader(filename));
		     
		     // Read lines into memory so that we can write the new file
		   
		     List<String> lines = new ArrayList<String>();
		     String line = null;
		     
		     while ((line = reader.readLine()) != null)
		     {
		       lines.add(line);
		     }
		     reader.close();		     
		
		     List<String> methods = new ArrayList<String>();
		     Pattern pattern = null;
		     // Group 2 is everything between the declaration prefix and the last equals sign. For
		     // "  static public final int _calc__2 = 5;" the replacement keeps the leading spaces
		     // plus "_calc__2 ", which trims to "_calc__2".
		     pattern = Pattern.compile( "(static public final int )(.*)=.*");
		     
		     for (String l: lines) {		    	 
		    	 Matcher matcher = pattern.matcher( l );			     
		    	 StringBuffer newLine = new StringBuffer();
		    	 // The trailing .* consumes the rest of the line, so this loop runs at most once
		    	 // per line.
		    	 while ( matcher.find() )
				 {
		    		 matcher.appendReplacement( newLine, Matcher.quoteReplacement(matcher.group(2)) );
					String method = matcher.appendTail(newLine).toString().trim();
				    if (!method.equals("_defaultsection_0")) {
				    		methods.add(method);
				    }
		    	 }		    	 
		     }
		     BufferedWriter writer =
			       new BufferedWriter(new FileWriter(filename));
		     
		     
		     // The second pass writes every line, changed or not, so the output keeps the same
		     // line count as the input.
		     for (String l: lines) {	
		    String longest = null;
		    for (String b: methods) {
		    	// Only one constant name per line is rewritten. When several names are contained in
		    	// the line, the longest is used, so a shorter name inside a longer one is skipped.
		    	if (l.contains(b) && (longest == null || b.length() > longest.length())) {
		    	longest = b;
		    	}
		    }
		    if (longest != null) {
		    	// Applied only to the single longest collected name that occurs on this line.
		    	l = stripFiniteMethodNames(longest, l);
		    }
		     
		    // Need to rename a Cobol item called "filler" 
		    if (l.matches(".*filler_[0-9]+.*")) {
		    	// For example, "filler_12_x" becomes "filler12x". A filler line without the second
		    	// underscore passes through unchanged.
		    	l = l.replaceAll("(filler)(_)([0-9]+)(_)(.*)", "$1$3$5");
		    } else {	   		
		    	 // Cobol variables like _80_ 
		    	l = l.replaceAll("([^_])(_[0-9]+_)", "$1");
		    }
		    
	   		// we need to do this for debug calls
	   		l = l.replaceAll("(_debug_SQL_break().*)", "//$1");
	   		l = l.replaceAll("(_debug_loadWatchpoints.*)", "//$1");
	   		// Replaces every occurrence, including ones inside longer identifiers.
	   		l = l.replaceAll("_context", "context");
	   		// Runs after the earlier rewrites, so it sees names that have already been shortened.
	   		l = stripCamelCase(l);
	   		l = l.replaceAll("(\\$X\\$ExceptionInfo.*)", "//$1");
	   		   					writer.write(l);
			       writer.newLine();
		     }
		     writer.close();

		   }
		   catch (IOException e)
		   {
		     e.printStackTrace();
		   }
		
	}
	
	private static String stripFiniteMethodNames(String method, String line) { 

			// The greedy first group makes the last occurrence of the name on the line the one
			// rewritten; the match covers the whole line, so the loop runs once.
			Pattern p = Pattern.compile("(.*)(" + Pattern.quote(method) + ")(.*)");
			Matcher m = p.matcher(line);

			String bofLine = "";
			String camelMethod = "";
			String eifoLine = "";
			while(m.find()) {
				bofLine = m.group(1);
				camelMethod = m.group(2);
				eifoLine = m.group(3);
			}
			p = Pattern.compile("([A-Z])([a-z]+)(_*)");
			// Trace for "  case _calc__2:": "__2" is dropped, then the leading underscore, then
			// the name is upper-cased, giving "  case CALC:". Only the first __N is removed.
			camelMethod = camelMethod.replaceFirst("__[0-9]+", "");
			camelMethod = camelMethod.replaceFirst("^_", "");

			camelMethod = camelMethod.toUpperCase();
			Matcher m2 = p.matcher(camelMethod);
			return bofLine + camelMethod + eifoLine;
	}
	
	/**
	 * Each underscore followed by at least two lower-case letters becomes an upper-case letter:
	 * "ws_total" becomes "wsTotal", while "_a" is left unchanged.
	 */
	private static String stripCamelCase(String line) { 

		Pattern p = Pattern.compile("_([a-z])([a-z]+)");
		Matcher m = p.matcher(line);
		StringBuffer lineWithoutCamelCase = new StringBuffer();

		while (m.find()) {
			m.appendReplacement(lineWithoutCamelCase, m.group(1).toUpperCase()
					+ m.group(2));
		}
		m.appendTail(lineWithoutCamelCase).toString();
		return lineWithoutCamelCase.toString();
}

}
