package com.welbenex.pgm;

import java.util.LinkedList;

public class UtilsPreProcessor {

	public LinkedList<String> parse( LinkedList<String> jobLines ) {

		jobLines = removeSpaces( jobLines );
		
		return jobLines;
	}


	/**
	 * Every occurrence in a line is joined into one token, so LAST CC becomes LASTCC. A new list
	 * is returned, with lines in their original order.
	 */
	private LinkedList<String> removeSpaces( LinkedList<String> content) {
		
		LinkedList<String> lines = new LinkedList<String>();

		for (String tmpLine : content) {
			
			if ( tmpLine.contains("LAST CC") ) {
				try {
					tmpLine = tmpLine.replace("LAST CC", "LASTCC");
				} 
				catch( Exception e ) {
					// Nothing to do; keep the line as it is
				}
			}
			
			if ( tmpLine.contains("MAX CC") ) {
				try {
					tmpLine = tmpLine.replace("MAX CC", "MAXCC");
				} 
				catch( Exception e ) {
					// Nothing to do; keep the line as it is
				}
			}
			
			lines.add( tmpLine );
		}
		
		return lines;
	}
	
	
}
