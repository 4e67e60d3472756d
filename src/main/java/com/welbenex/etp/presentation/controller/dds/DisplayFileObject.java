/*
 * Holds the file-level keywords of a display file, read once from the keyword elements of a form
 * set document and then exposed through package-private getters. createDisplayFileObject builds an
 * instance and runs initialize over every keyword element, returning null if any keyword has a
 * parameter count or value it cannot accept. For each keyword, the parameters are collected into a
 * list by their one-based id. Keywords shared by all display objects go to the base class, and the
 * rest set the fields below, where -1, null or false means the keyword was absent. The methods
 * returning ConditionedProperty arrays read none of these fields; they pass a keyword name to the
 * inherited getConditionedProperties with the caller's indicators and display mode.
 */
package com.welbenex.etp.presentation.controller.dds;

import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.controller.dds.file.DDSStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * File level keywords of a display file.
 */
class DisplayFileObject extends DisplayObject
{
    // ALTHELP - toggle help/return
    private int altHelpKey = -1;
    
    // ALTPAGEDWN - roll down
    private int altPageDownKey = -1;

    // ALTPAGEUP - roll up
    private int altPageUpKey = -1;

    // DSPRL - display file to be right-to-left
    private boolean displayRightToLeft = false;

    // DSPSIZ - display sizes for dual sized panels
    private DisplaySize displaySize = null;
    
    // ERRSFL - target for message info from IBM i
    private boolean useSystemSuppliedErrorSubfile = false;
    
    // FULLHPNL - allow help to be in multiple rows for each subfile line
    private boolean useFullScreenHelpPanelGroupText = false;
    
    // HLPSCHIDX - name of help search index
    private String helpSearchIndexObject = null;
    
    // info seeker function bookshelf
    private String infoSeekerFunctionBookshelf = null;
    
    // IND - indicator to display message line
    private boolean useSeparateIndicatorArea = false;

    // MSGLOC - message line location
    private int messageLineLocation = -1;

    // PRTKEEP - do not close spool file
    private boolean keepPrinterFileOpen = false;

    // RTNRCDFMT - passed record format name
    private String passedRecordFormatName = null;
    
    // USRRSTDSP - users display management
    private boolean userDisplayManagement = false;
    
    // HLPTITLE - help title
    private String helpTitle = null;
    
    // response indicator and display text for valid commands
    private int notifyOnValidCommandKey = -1;
    /**
     * Text shown with the valid command key indicator; it stays null when VLDCMDKEY carries only
     * the indicator parameter.
     */
    private String notifyOnValidCommandKeyText = null;
    
    // CHGINPDFT - change input field defaults
    private String[] changeInputDefaults = null;
    
    // text for indicators: 0 through 99
    private String[] descriptiveText = new String[100];
    
    /**
     * Set only by VALNUM without parameters.
     */
    private boolean validateNumeric = false;
    /**
     * Set only by WRDWRAP without parameters.
     */
    private boolean wordWrap = false;
    
    /**
     * Private so that instances come only from createDisplayFileObject, which always pairs
     * construction with initialize.
     */
    private DisplayFileObject()
    {
        super();
    }
    
    /**
     * 
     * @param htmlGenNode
     * @return false if a keyword has invalid parameters
     */
    private boolean initialize(PropertyElementNode htmlGenNode)
    {
        // read each keyword with its conditions and parameters
        PropertyNodeList keywordNodes = htmlGenNode.getElementsByTagName("keyword");
        
        // A document without keyword elements keeps every default and still counts as a successful
        // parse.
        if (keywordNodes != null)
        {
            for (int i = 0; i < keywordNodes.getLength(); i++)
            {
                // get conditioning name and string ...
                PropertyElementNode node = (PropertyElementNode)keywordNodes.item(i);
                String keywordString = node.getAttribute("name");
                // The conditions string is turned into integer tokens below and used only by the
                // base class.
                String conditions = node.getAttribute("conditions");

                PropertyNodeList paramNodes = node.getElementsByTagName("param");
                // numParams counts every param element, including any whose id is missing or 0 and
                // is skipped below, so the count checks in the switch can disagree with the size
                // of params.
                int numParams = paramNodes.getLength();
                
						List<String> params = new ArrayList<String>();
                
						for (int x = 0; x < numParams; x++)
                {
                    PropertyElementNode nodeParam = (PropertyElementNode)paramNodes.item(x);
                    
                    int index = nodeParam.getIntAttribute("id", 0); // '1, '2, etc. vs 0, 1, 2
                    // An id of 0, which is also the default when the attribute is missing, is
                    // skipped.
                    if (index > 0)
                    {
                        String param = nodeParam.getAttribute("value");
                        // add inserts at position id - 1, so each id may be at most one more than
                        // the number already added; ids 1, 2, 3 in order land at 0, 1, 2, while an
                        // id too far ahead throws IndexOutOfBoundsException, which nothing here
                        // catches.
                        params.add(index - 1, param);
                    }
                }
                
                // now access keyword constants...
                int keywordIndex = DDSStatement.getKeywordIndex(keywordString);
                // The condition tokens reach only the base class; none of the file-level fields
                // set in the switch depend on them.
                int[] condition = DDSStatement.getConditioningAsIntTokens(conditions);
                
                // keywords common to all display objects are handled by the base class
                if (super.initialize(keywordIndex, condition, numParams, params))
                {
                    // done...
                }
                else
                {
                    // Case labels are the keyword index constants of DDSStatement.
                    switch (keywordIndex)
                    {
                    // With no parameter the default key is used. With one, the value minus its
                    // first two characters must parse as an integer, so a value such as CF12 gives
                    // 12. A shorter or non-numeric value makes the whole parse return false.
                    case DDSStatement.ALTHELP: // "ALTHELP"
                        if (numParams == 0)
                        {
                            altHelpKey = 0x01;// default key
                        }
                        else if (numParams == 1)
                        {
                            try
                            {
                                // get(0) also throws, and so fails the parse, when the single
                                // param element had id 0 and nothing was added to params.
                                String temp = params.get(0);
        
                                // now skip first two characters
                                temp = temp.substring(2);

                                int key = Integer.parseInt(temp);
                                
                                altHelpKey = key;
                            }
                            catch (Exception exc)
                            {
                                return false;
                            }
                        }
                        else
                        {
                            return false;
                        }
                        break;

                    // Same rules as ALTHELP, with a default of 0x08.
                    case DDSStatement.ALTPAGEDWN: // "ALTPAGEDWN"
                        if (numParams == 0)
                        {
                            altPageDownKey = 0x08;// default key
                        }
                        else if (numParams == 1)
                        {
                            try
                            {
                                String temp = params.get(0);
        
                                // now skip first two characters
                                temp = temp.substring(2);

                                int key = Integer.parseInt(temp);
                                
                                altPageDownKey = key;
                            }
                            catch (Exception exc)
                            {
                                return false;
                            }
                        }
                        else
                        {
                            return false;
                        }
                        break;
                        
                    // Same rules as ALTHELP, with a default of 0x07.
                    case DDSStatement.ALTPAGEUP: // "ALTPAGEUP" 
                        if (numParams == 0)
                        {
                            altPageUpKey = 0x07;// default key
                        }
                        else if (numParams == 1)
                        {
                            try
                            {
                                String temp = params.get(0);
        
                                // now skip first two characters
                                temp = temp.substring(2);

                                int key = Integer.parseInt(temp);
                                
                                altPageUpKey = key;
                            }
                            catch (Exception exc)
                            {
                                return false;
                            }
                        }
                        else
                        {
                            return false;
                        }
                        break;

                    // Flag keywords like this one accept no parameters; a parameter fails the
                    // whole parse instead of being ignored.
                    case DDSStatement.DSPRL: // "DSPRL"
                        if (numParams == 0)
                        {
                            displayRightToLeft = true;
                        }
                        else
                        {
                            return false;
                        }
                        break;
                        
                    // DSPSIZ needs at least one entry; how the entries are read depends only on
                    // their count, as the DisplaySize constructor shows.
                    case DDSStatement.DSPSIZ: // "DSPSIZ"
                        if (numParams > 0)
                        {
                            // The array is sized by numParams, so when params is shorter because
                            // an id was skipped, toArray leaves the trailing slots null.
                            String[] attribs = new String[numParams];
                            params.toArray(attribs);
                            
                            displaySize = new DisplaySize(attribs);
                        }
                        else
                        {
                            return false;
                        }
                        break;
                        
                    case DDSStatement.ERRSFL: // "ERRSFL"
                        if (numParams == 0)
                        {
                            useSystemSuppliedErrorSubfile = true;
                        }
                        else
                        {
                            return false;
                        }
                        break;
                        
                    case DDSStatement.HLPFULL: // "FULLHPNL"
                        if (numParams == 0)
                        {
                            useFullScreenHelpPanelGroupText = true;
                        }
                        else
                        {
                            return false;
                        }
                        break;
                        
                    // A single string parameter is stored unchanged; any other count fails the
                    // parse.
                    case DDSStatement.HLPSCHIDX: // "HLPSCHIDX"
                        if (numParams == 1)
                        {
                            helpSearchIndexObject = params.get(0);
                        }
                        else
                        {
                            return false;
                        }
                        break;
                        
                    case DDSStatement.HLPSHELF: // info seeker function bookshelf
                        if (numParams == 1)
                        {
                            infoSeekerFunctionBookshelf = params.get(0);
                        }
                        else
                        {
                            return false;
                        }
                        break;
                        
                    case DDSStatement.INDARA: // "IND"
                        if (numParams == 0)
                        {
                            useSeparateIndicatorArea = true;
                        }
                        else
                        {
                            return false;
                        }
                        break;

                    // Unlike VLDCMDKEY, a non-numeric value here fails the parse rather than
                    // leaving -1.
                    case DDSStatement.MSGLOC: // "MSGLOC"
                    	// row position for the message line
                    	if (numParams == 1)
                    	{
                    		try
                    		{
                    			int loc = Integer.parseInt(params.get(0));
                    			
                    			messageLineLocation = loc;
                    		}
                    		catch (Exception exc)
                    		{
                    			return false;
                    		}
                    	}
                    	else
                    	{
                    		return false;
                    	}
                    	break;
                    
                    case DDSStatement.OPENPRT: //"PRTKEEP"
                        if (numParams == 0)
                        {
                            keepPrinterFileOpen = true;
                        }
                        else
                        {
                            return false;
                        }
                        break;
                        
                    case DDSStatement.PASSRCD: // "RTNRCDFMT"
                        if (numParams == 1)
                        {
                            passedRecordFormatName = params.get(0);
                        }
                        else
                        {
                            return false;
                        }
                        break;
                        
                    case DDSStatement.USRDSPMGT: // "USRRSTDSP"
                        if (numParams == 0)
                        {
                            userDisplayManagement = true;
                        }
                        else
                        {
                            return false;
                        }
                        break;
    
                    case DDSStatement.HLPTITLE: // "HLPTITLE"
                        if (numParams == 1)
                        {
                            helpTitle = params.get(0);
                        }
                        else
                        {
                            return false;
                        }
                        break;
                        
                    // An unparsable indicator is not an error: the field gets -1, the same value
                    // it has when VLDCMDKEY is absent.
                    case DDSStatement.VLDCMDKEY: // valid command key response indicator
                        if (numParams == 1)
                        {
                            int respIndic = -1;
                            
                            try
                            {
                                respIndic = Integer.parseInt(params.get(0));
                            }
                            catch (Exception exc)
                            {
                                // keep -1 for an unreadable indicator
                            }
                            
                            // no message text then
                            notifyOnValidCommandKey = respIndic;
                            // Reset so that text from an earlier two-parameter VLDCMDKEY does not
                            // survive a later one-parameter one.
                            notifyOnValidCommandKeyText = null;
                        }
                        else if (numParams == 2)
                        {
                            int respIndic = -1;
                            
                            try
                            {
                                respIndic = Integer.parseInt(params.get(0));
                            }
                            catch (Exception exc)
                            {
                                // keep -1 for an unreadable indicator
                            }
                            
                            notifyOnValidCommandKey = respIndic;
                            // The second parameter is the text shown with the indicator.
                            notifyOnValidCommandKeyText = params.get(1);
                        }
                        else
                        {
                            return false;
                        }
                        break;
                        
                    // Any parameter count is accepted. Zero parameters give an empty array, which
                    // callers can tell apart from the null left when CHGINPDFT is absent.
                    case DDSStatement.CHGINPDFT: // "CHGINPDFT"
                    	{
		                    String[] paramAry = null;
		                    
		                    if (numParams >= 0)
		                    {
		                    	paramAry = new String[numParams];
		                    	
		                    	if (numParams > 0)
		                    	{
			                    	params.toArray(paramAry);
		                    	}
		                    }
		                    
		                    changeInputDefaults = paramAry;
                    	}
                        break;
                    	
                    case DDSStatement.INDTXT: // "DESCRIPTION"
                        if (numParams == 2)
                        {
                            int respIndic = -1;
                            
                            try
                            {
                                respIndic = Integer.parseInt(params.get(0));
                                // A non-numeric indicator, or one outside 0 to 99, throws inside
                                // the try and is dropped while the parse still succeeds; a later
                                // INDTXT for the same indicator replaces the earlier text.
                                descriptiveText[respIndic] = params.get(1);
                            }
                            catch (Exception exc)
                            {
                                // ignore an unreadable or out of range indicator
                            }
                        }
                        else
                        {
                            return false;
                        }
                        break;
                    
                    case DDSStatement.VALNUM: // validate numeric input
                        if (numParams == 0)
                        {
                            validateNumeric = true;
                        }
                        else
                        {
                            return false;
                        }
                    	break;
                    	
                    case DDSStatement.WRDWRAP: // "WRDWRAP"
                    	if (numParams == 0)
                    	{
                    		wordWrap = true;
                    	}
                    	else
                    	{
                    		return false;
                    	}
                        break;
                    // A keyword recognised neither by the base class nor here is skipped without
                    // failing the parse.
                    default:
                        // unknown keyword
                        break;
                    } // end switch
                } // end if... else
            }            
        } // end if...
            
        // Reached only when no keyword failed. Fields set before a failing keyword stay set, but
        // createDisplayFileObject then discards the object.
        return true;
    }

    /**
     * -1 when ALTHELP is absent, 1 when it has no parameter, otherwise the parsed key number.
     */
    int getAltHelp()
    {
        return altHelpKey;
    }
    
    /**
     * -1 when absent, 8 by default, otherwise the parsed key number.
     */
    int getAltPageDown()
    {
        return altPageDownKey;
    }

    /**
     * -1 when absent, 7 by default, otherwise the parsed key number.
     */
    int getAltPageUp()
    {
        return altPageUpKey;
    }

    boolean getDisplayRightToLeft()
    {
        return displayRightToLeft;
    }

    /**
     * null when DSPSIZ is absent.
     */
    DisplaySize getDisplaySizeAttributes()
    {
        return displaySize;
    }
    
    boolean getUseSystemSuppliedErrorSubfile()
    {
        return useSystemSuppliedErrorSubfile;
    }

    boolean getUseFullScreenHelpPanelGroupText()
    {
        return useFullScreenHelpPanelGroupText;
    }

    String getHelpSearchIndexObject()
    {
        return helpSearchIndexObject;
    }
    
    String getInfoSeekerFunctionBookshelf()
    {
        return infoSeekerFunctionBookshelf;
    }

    boolean getUseSeparateIndicatorArea()
    {
        return useSeparateIndicatorArea;
    }
    
    /**
     * -1 when MSGLOC is absent.
     */
    int getMessageLineLocation()
    {
    	return messageLineLocation;
    }
    
    boolean getKeepPrinterFileOpen()
    {
        return keepPrinterFileOpen;
    }

    String getPassedRecordFormat()
    {
        return passedRecordFormatName;
    }

    boolean getUserDisplayManagement()
    {
        return userDisplayManagement;
    }

    // these methods return the conditioned properties
    
    ConditionedProperty[] getHelpDocument(boolean[] indicators, String displayMode)
    {
        // Each of these methods passes a fixed keyword name, this object and two nulls to the
        // inherited getConditionedProperties, so the result is worked out on every call from the
        // indicators and display mode the caller supplies, not cached here.
        return getConditionedProperties("HLPDOC", indicators, displayMode, this, null, null);
    }

    ConditionedProperty[] getHelpRecord(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("HLPRCD", indicators, displayMode, this, null, null);
    }
    
    ConditionedProperty[] getNotifyOnCommandAttentionKey(boolean[] indicators, int commandKey, String displayMode)
    {
        // The name is built without padding, so commandKey 5 gives CA5, not CA05, and 12 gives
        // CA12.
        return getConditionedProperties("CA" + commandKey, indicators, displayMode, this, null, null);
    }

    ConditionedProperty[] getNotifyOnCommandFunctionKey(boolean[] indicators, int commandKey, String displayMode)
    {
        // Same as above with the CF prefix; commandKey 3 gives CF3.
        return getConditionedProperties("CF" + commandKey, indicators, displayMode, this, null, null);
    }
    
    ConditionedProperty[] getNotifyOnClearKey(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("CLEAR", indicators, displayMode, this, null, null);
    }

    ConditionedProperty[] getCursorMovementToInputFieldsOnly(boolean[] indicators, String displayMode)
    {
    	String prop = "CSRINPONLY";
        return getConditionedProperties(prop, indicators, displayMode, this, null, null);
    }
    
    ConditionedProperty[] getNotifyOnHelpKey(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("HELP", indicators, displayMode, this, null, null);
    }
    
    ConditionedProperty[] getHelpReturn(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("HLPRTN", indicators, displayMode, this, null, null);
    }
    
    String getHelpTitle()
    {
    	return helpTitle;
    }
    
    ConditionedProperty[] getNotifyOnHomeKey(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("HOME", indicators, displayMode, this, null, null);
    }

    ConditionedProperty[] getInvite(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("INVITE", indicators, displayMode, this, null, null);
    }

    ConditionedProperty[] getSwitchToMenuBarKey(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("MNUBARSW", indicators, displayMode, this, null, null);
    }

    ConditionedProperty[] getMenuCancelKey(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("MNUCNL", indicators, displayMode, this, null, null);
    }
    
    ConditionedProperty[] getEnableMessageAlarm(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("MSGALARM", indicators, displayMode, this, null, null);
    }
    
    ConditionedProperty[] getNotifyOnPageDownKey(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("PAGEDOWN", indicators, displayMode, this, null, null);
    }
    
    ConditionedProperty[] getNotifyOnPageUpKey(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("PAGEUP", indicators, displayMode, this, null, null);
    }
    
    ConditionedProperty[] getNotifyOnPrintKey(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("PRINT", indicators, displayMode, this, null, null);
    }

    /**
     * -1 when VLDCMDKEY is absent or its indicator did not parse.
     */
    int getNotifyOnValidCommandKey()
    {
        return notifyOnValidCommandKey;
    }

    String getNotifyOnValidCommandKeyText()
    {
        return notifyOnValidCommandKeyText;
    }
    
    ConditionedProperty[] getWindowBorderAttributes(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("WDWBORDER", indicators, displayMode, this, null, null);
    }
    
    ConditionedProperty[] getCheckValidation(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("CHECK", indicators, displayMode, this, null, null);
    }
    
    /**
     * Returns the array itself, not a copy, so callers share it with this object.
     */
    String[] getChangeInputDefaults()
    {
    	return changeInputDefaults;
    }
    
    ConditionedProperty[] getEntryFieldAttributes(boolean[] indicators, String displayMode)
    {
        return getConditionedProperties("ENTFLDATR", indicators, displayMode, this, null, null);
    }
    
    /**
     * 
     * @param respIndicator
     * @return the text, or null for an indicator without text or out of range
     */
    String getDescriptiveTextForIndicator(int respIndicator)
    {
        String value = null;
        try
        {
            // An indicator below 0 or above 99 throws ArrayIndexOutOfBoundsException, which is
            // caught below, so the result is null just as for an indicator without INDTXT text.
            value = descriptiveText[respIndicator];
        }
        catch (Exception exc)
        {
            // out of range: no text
        }
        return value;
    }
    
    boolean getValidateNumeric()
    {
    	return validateNumeric;
    }
    
    boolean getWordWrap()
    {
    	return wordWrap;
    }        
    
    /**
     * 
     * @param formSetInfo
     * @return DisplayFileObject, or null if a keyword is invalid
     */
    final static DisplayFileObject createDisplayFileObject(FormSetInfo formSetInfo)
    {
        DisplayFileObject dfo = new DisplayFileObject();
        // The root element of the form set document is where initialize looks for keyword
        // elements.
        if (dfo.initialize(formSetInfo.getDocumentElement()) == false)
        {
            // A failed parse yields null rather than a partly filled object, so callers must check
            // the result.
            dfo = null;
        }
        return dfo;
    }
}
