package com.welbenex.etp.presentation.controller.bms.file;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BMSMacro 
{
	//  Macros supported (DFHMDF is field; DFHMDI is map; DFHMSD is map set; DFHPDI is partition; DFHPSD is partition set)
	//  Values are the indexes into the supportedMacroIds list.
	private static final int DFHMDF = 0;
	private static final int DFHMDI = 1;
	private static final int DFHMSD = 2;
	private static final int DFHPDI = 3;
	private static final int DFHPSD = 4;
	private static final int TITLE  = 5;  //  Not a real macro; indicates screen title, so not a real field either, but treated like a field

	public final static int FIELD          = 0;
	public final static int MAP            = 1;
	public final static int MAP_SET        = 2;
	public final static int PARTITION      = 3;
	public final static int PARTITION_SET  = 4;
	public final static int SCREEN_TITLE   = 5;
	
	/**
	 * Order must match the ID constants above: createBMSMacro takes the list index as the ID and
	 * toString maps it back.
	 */
	private final static List<String> supportedMacroIds = Arrays.asList("DFHMDF", "DFHMDI", "DFHMSD", "DFHPDI", "DFHPSD", "TITLE");

	private String macroName;
	private int macroId; 
	private HashMap<String, String> macroKeywords;
	private boolean isFinal;
	
	private BMSMacro(String macroName, int macroId, HashMap<String, String> macroKeywords)
	{
		this.macroName = macroName;
		this.macroId = macroId;
		this.macroKeywords = macroKeywords;
	}
	
	//  Parses a line statement and creates a BMS macro object, unless the line does not contain a supported BMS macro.
	static BMSMacro createBMSMacro(String s)
	{
		if ( s == null )
			return null;
        String name = null; 
        // Only a line that does not start with a blank has a label, so an unlabeled macro must
        // begin with a blank or its ID is read as the name.
        int blank = s.indexOf(' ');
        if (blank > 0) {
            name = s.substring(0, blank).trim();
            s = s.substring(blank).trim();
        } else s = s.trim();

		int startPosition = 0;
		int currentPosition = startPosition;
		int lastPosition = s.length();
		
		String macroId = null;
		
		if ( lastPosition == 0 )
		{
			return null;
		}
		
		//  Get macro ID string
		int eotPos = s.indexOf(' ');
		// A macro ID with no blank after it, and so no operands, is rejected.
		if ( eotPos < 0 )
			return null;
		
		macroId = s.substring(currentPosition, eotPos);
		int macroIdType = supportedMacroIds.indexOf(macroId);
		if ( macroIdType < 0 )
			return null;
		
		currentPosition = eotPos;
		
		HashMap<String, String> macroKeywords = new HashMap<String, String>();
		String attributeName = null, attributeValue = null;
		
		do
		{
			// Steps past the separator: the blank after the ID, or the comma or line break after
			// the previous value.
			currentPosition++;
			eotPos = s.indexOf('=', currentPosition);

			if ( eotPos < 0 )  //  may be TITLE field, and this is end of string
			{
				if ( macroIdType == TITLE )
				{
					attributeName = "TITLE";
					attributeValue = s.substring(currentPosition).trim();
					//  If title is quoted, un quote it
					if ( attributeValue.substring(0,1).equals("'") )
						attributeValue = attributeValue.substring(1, attributeValue.length()-1).trim();
				} 
				else
				//  Treat this as Boolean value
				{
					// An operand without '=' is a flag, stored with a null value.
					eotPos = s.indexOf('\n', currentPosition);
					if ( eotPos >= 0 )
						attributeName = s.substring(currentPosition, eotPos-1).trim();
					else
						attributeName = s.substring(currentPosition).trim();
					int asl = attributeName.length();
					if ( asl > 0 && attributeName.charAt(asl-1) == ',' )
						attributeName = attributeName.substring(0, asl-1);
					attributeValue = null;
				}
				//  Continue after the line break, if any; otherwise stop
				currentPosition = eotPos;
			}
			else
			{  //  Find the attribute's value
				attributeName = s.substring(currentPosition, eotPos).trim();
				currentPosition = eotPos + 1;
				attributeValue = s.substring(currentPosition);
				//  Parse the value and make sure we account for multiple subvalues and for quoted subvalues
				attributeValue = attributeValue.trim();
				if ( attributeValue.length() == 0 )
				{
					// A value can be empty only at the very end of the string, so the loop stops
					// after this.
					attributeValue = " ";
				}
				else
				{
					if ( attributeValue.charAt(0) == '(' ) //  look for have to slurp out paren-delimited substring for ATTRB
					{
						int commaBeforeNext;
						int openParen = s.indexOf('(',  currentPosition);
						eotPos = s.indexOf(')', openParen+1);
						//  What about nested parens?
						int nestedParen = s.indexOf('(', openParen+1);
						while  ( nestedParen != -1 && nestedParen < eotPos )
						{
							eotPos = s.indexOf(')', eotPos+1);
							nestedParen = s.indexOf('(',  nestedParen+1);
						}
						
						attributeValue = s.substring(openParen, eotPos+1);
						currentPosition = s.indexOf(',', eotPos);
						if ( currentPosition >= 0 )
							commaBeforeNext = currentPosition;
						else
							commaBeforeNext = s.indexOf('\n', eotPos);
						currentPosition = commaBeforeNext;
					} 
					else
					{
						if ( attributeValue.charAt(0) == '\'' )  //  have to slurp out single-quote-delimited substring
						{
							int commaBeforeNext;
							int openQuote = s.indexOf('\'', currentPosition);
							eotPos = s.indexOf('\'', openQuote+1);
							//Single quotation marks within the text must be coded as two single quotation marks.
							while ( eotPos + 1 < s.length()  &&  s.charAt(eotPos+1) == '\'')
								eotPos =  s.indexOf('\'', eotPos+2);
							int closeQuote = eotPos;
							attributeValue = s.substring(openQuote+1, closeQuote);
							//  Collapse doubled single quotation marks into one
							int doubledQuote;
							while ( (doubledQuote = attributeValue.indexOf("''")) >= 0 )
								attributeValue = attributeValue.substring(0, doubledQuote) + attributeValue.substring(doubledQuote+1);
							//  At the end of a string may encounter empty string
							currentPosition = s.indexOf(',', closeQuote);
							if ( currentPosition >= 0 )
								commaBeforeNext = currentPosition;
							else
								commaBeforeNext = s.indexOf('\n', closeQuote);
							currentPosition = commaBeforeNext;
						} 
						else
						{
							// An unquoted value ends at the next comma, else the next line break,
							// else the end of the string.
							eotPos = s.indexOf(',', currentPosition);
							if ( eotPos < 0 )
								eotPos = s.indexOf('\n', currentPosition);

							if ( eotPos < 0 )
							{
								attributeValue = s.substring(currentPosition).trim();
							} 
							else
							{
								attributeValue = s.substring(currentPosition, eotPos).trim();
							}
							currentPosition = eotPos;
						}
					}
				}
			}

			// Keys are upper-cased and a repeated operand overwrites the earlier one; removing
			// line separators joins values continued across lines.
			macroKeywords.put(attributeName.toUpperCase(), attributeValue == null ? null : attributeValue.replaceAll(System.lineSeparator(), ""));
		}
		while (  currentPosition >= 0 && currentPosition < lastPosition-1 );
		
        boolean isFinal = false;
        // Unlabeled maps and map sets are dropped, except a TYPE=FINAL map set or partition set,
        // which is marked final.
        if (name == null) {
            //  Only field names can be null
            if ( macroIdType != DFHMDF && macroIdType != DFHPDI && macroIdType != TITLE ) {
                //  if this is map set with a TYPE=FINAL then set final and treat this as a field-like macro
                if ( (macroIdType == DFHMSD || macroIdType == DFHPSD) && "FINAL".equalsIgnoreCase((String) macroKeywords.get("TYPE")) ) {
                    isFinal = true;
                } else return null;
            }
        } else name = name.toUpperCase();
		
		BMSMacro newBMSMacro = new BMSMacro(name, macroIdType, macroKeywords);
        newBMSMacro.setFinal(isFinal);
		return newBMSMacro;
	}

    public boolean isFinal() { return isFinal; }

    public void setFinal(boolean isFinal) { this.isFinal = isFinal; }

	public int getMacroId()
	{
		return macroId;
	}
	
	public String getMacroName()
	{
		return macroName;
	}

	public boolean containsOperand(String operandName)
	{
		return macroKeywords.containsKey(operandName);
	}
	
	public String getOperandValue(String operandName)
	{
		return macroKeywords.get(operandName);
	}

	public Iterator<String> getOperands()
	{
		return macroKeywords.keySet().iterator();
	}
	
	@Override
	public String toString()
	{
		String lineSep = null;
		try
		{
			// Reading the property may throw if access is denied, so "\n" is used then.
			lineSep = System.getProperty("line.separator");
		} 
		catch (Exception e)
		{
			lineSep = "\n";
		}
		String outputString = "";
		outputString += "Macro name='" + this.getMacroName() + "', ";
		outputString += "id='" + supportedMacroIds.get(this.getMacroId()) + "'" + lineSep;
		outputString += "keywords=" + this.macroKeywords.toString() + lineSep;

		return outputString;
	}
}
