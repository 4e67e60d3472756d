package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.VariableSubscript;
import com.welbenex.ecs.exec.parameterList;

//
// An implementation of the error reporting utility DSNTIAR
//
public class DSNTIAR implements ICallableProgramGiving
{
	public DSNTIAR()
	{
	}

	public Object callGiving()
	{
		return new Numeric(1);
	}

	public void call()
	{
	}

	public Object callGiving(parameterList param)
	{
		call(param);
		return new Numeric();
	}

	public void call(parameterList param)
	{
		// Fewer than three arguments leaves every output untouched.
		if (param == null || param.getLength() < 3) return;
		
		Variable sqlcaVar = param.getVariable(0);
		Variable errmsgVar = param.getVariable(1);
		Variable maxlenVar = param.getVariable(2);
		
		int lineLen = maxlenVar.toInt();
		
		String errmsg = null;
		// SQLERRMC wins and ends the search. Otherwise the last SQLCODE item seen sets the text.
		for(Variable e : sqlcaVar.getElementaryItems())
		{
			if (e.getName().toLowerCase().contains("sqlerrmc"))
			{
				errmsg = e.toDisplayString();
				break;
			}
			if (e.getName().toLowerCase().contains("sqlcode"))
				errmsg = "SQLCODE: " + e.toDisplayString();
		}

		// A two-child group is taken as a length field followed by the message text or table. Any
		// other shape gets "0072" plus the text moved in whole, with "null" when none was found.
		if (errmsgVar.getChildrenCount() == 2)
		{
			Variable lenVar = errmsgVar.getChild(1);
			Variable msgVar = errmsgVar.getChild(2);

			int totMaxLen = msgVar.toInt();
			if (totMaxLen > errmsgVar.getLength())
				totMaxLen = errmsgVar.getLength();
			
			if (msgVar.getMaxIndex() > 1)
			{
				Variable [] lines = null;
				Object[] objArray = msgVar.getElements();
				if (objArray instanceof Variable[])
					lines = (Variable []) objArray;
				else if (objArray instanceof VariableSubscript[])
				{
					lines = new Variable[objArray.length];
					for (int i=0; i<objArray.length; i++)
					{
						if (objArray[i] != null)
							lines[i] = ((VariableSubscript)objArray[i]).get(i);
					}
				}
				if (lines.length < 2)
				{
					lenVar.fromInt(0);
					return;
				}
				
				// The row width comes from the table itself, not from the caller's maximum length.
				if (lineLen != lines[1].getLength())
					lineLen = lines[1].getLength();
				
				if (errmsg == null)
				{
					String theMsg = "You do not have a properly structured SQLCA";
					lines[1].move(theMsg);
					lenVar.fromInt(theMsg.length());
					return;						
				}
				else
				{
					// the errmsg could be a long string, and so we have to divide into nice
					// lines, to properly pass back to the COBOL program to display
					// rules: we have one table, and each row can only display lineLen
					// characters. We need to find the words in errmsg, and add them to
					// each row until we either exahust words, or fill out the curret line
					// with no further room. If errmsg isn't exhausted we do the same thing on
					// the next line
					int lineno = 1;
					int actualLen = 0;
					String linebuf = "";
					// Rows are filled from index 1 with words joined by single spaces. Output
					// stops when the table runs out, and any remaining words are dropped.
					for(String word : errmsg.split(" "))
					{
						if (lineno >= lines.length)
							break; // stop processing words
						
						if (word.length() > lineLen)
						{
							// the word is alrady too long, just show it anyway
							int chop = lineLen - linebuf.length();
							linebuf = linebuf + word.substring(0, chop);
							lines[lineno++].move(linebuf);
							actualLen += lineLen;
							if (lineno >= lines.length)
								break; // stop processing words
							linebuf = word.substring(chop);
							while (linebuf.length() > lineLen && lineno < lines.length)
							{
								lines[lineno++].move(linebuf.substring(0, lineLen));
								actualLen += lineLen;
								linebuf = linebuf.substring(lineLen);
							}
							continue;
						}
						
						// The added 1 counts the joining space. For example, with width 10, "abcd"
						// plus "efghij" needs 11, so the current row is written first.
						if ((linebuf.length()+word.length()+1) > lineLen)
						{
							// need to enter a line
							lines[lineno++].move(linebuf);
							linebuf = word;
							actualLen += lineLen;
						}
						else if (linebuf.length() == 0)
							linebuf = linebuf + word;
						else
							linebuf = linebuf + " " + word;
					}

					if (lineno < lines.length && linebuf.length() > 0)
					{
						lines[lineno++].move(linebuf);
						linebuf = "";						
						actualLen += lineLen;
					}

					// Each written row counts as a full width, so the reported length is rows
					// times lineLen, not the exact text length.
					lenVar.fromInt(actualLen); // length actually manipulated
					return;

				}
			}
			else
			{
				if (errmsg == null)
				{
					String theMsg = "You do not have a properly structured SQLCA";
					msgVar.move(theMsg);
					lenVar.fromInt(theMsg.length());
					return;						
				}
				else
				{
					lenVar.fromInt(errmsg.length());
					msgVar.move(errmsg);
					return;
				}
			}
		}
		else	
			errmsgVar.move("0072" + errmsg);		
	}

	public void cancel()
	{
	}

	public String redirectCall()
	{
		return null;
	}
}
