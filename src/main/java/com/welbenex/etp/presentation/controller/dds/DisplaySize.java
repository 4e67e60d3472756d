/*
 * Turns the entries of a DSPSIZ keyword into a primary condition name, an optional secondary
 * condition name and a flag for whether the primary size is 24 by 80. The constructor branches
 * only on the number of entries, from 1 to 6, and reads each entry by position. Any other count,
 * or a null array, keeps the defaults of *DS3, 24 by 80 and no secondary size. Sizes are
 * recognised only by their line count of 24 or 27, and widths are never parsed. A numeric
 * secondary size is flagged when it has 27 lines and the primary is treated as 24 by 80, or 24
 * lines and the primary has 27.
 */
package com.welbenex.etp.presentation.controller.dds;

/**
 * Primary and secondary display sizes of a DSPSIZ keyword.
 */
class DisplaySize
{
    private boolean hasSecondaryDisplaySize = false;
    /**
     * Default primary name, kept unless the entries name or imply another.
     */
    private String primaryConditionName = "*DS3";
    /**
     * Stays null without a secondary size, except in the 5- and 6-entry forms, which copy the last
     * entry even when no secondary size is flagged.
     */
    private String secondaryConditionName = null;
    
    /**
     * Cleared only when the primary is given as *DS4 or its line count is 27.
     */
    private boolean primaryIs24x80 = true;
    
    DisplaySize(String[] attribs)
    {
        if (attribs != null)
        {
            int len = attribs.length;
            
            // Any single entry other than *DS4, compared ignoring case, keeps the *DS3 defaults.
            if (len == 1) // *DS3 || *DS4
            {
                String attrib = attribs[0];
                if ("*DS3".equalsIgnoreCase(attrib))
                {
                    // already got it...
                }
                else if ("*DS4".equalsIgnoreCase(attrib))
                {
                    primaryConditionName = "*DS4";
                    primaryIs24x80 = false;
                }
            }
            else if (len == 2)// 27 132 || *DS3 *DS4
            {                
                // Two entries are either two condition names or one size as lines and width. A
                // *DS3 or *DS4 first entry followed by anything but the other name sets no
                // secondary size.
                String attrib = attribs[0];
                if ("*DS3".equalsIgnoreCase(attrib))
                {
                    attrib = attribs[1];
                    if ("*DS4".equalsIgnoreCase(attrib))
                    {
                    	hasSecondaryDisplaySize = true;
                        secondaryConditionName = "*DS4";
                    }
                }
                else if ("*DS4".equalsIgnoreCase(attrib))
                {
                    primaryConditionName = "*DS4";
                    primaryIs24x80 = false;
                    
                    attrib = attribs[1];
                    if ("*DS3".equalsIgnoreCase(attrib))
                    {
                    	hasSecondaryDisplaySize = true;
                        secondaryConditionName = "*DS3";
                    }
                }
                else
                {
                    // Only the line count decides: 27 132 makes *DS4 the primary, while 24 80 or
                    // an unparsable count keeps *DS3.
                    int lines = -1;
                    try
                    {
                        lines  = Integer.parseInt(attribs[0]);// 24
                    }
                    catch (Exception exc)
                    {
                        // not a number: keep -1
                    }
                    
                    // skipping width value

                    if (lines == 24)
                    {
                        // already got it...
                    }
                    else if (lines == 27)
                    {
                        primaryConditionName = "*DS4";
                        primaryIs24x80 = false;
                    }
                }
            }
            else if (len == 3)// 24 80 *DS3
            {                
                // Lines, width and a condition name. The name at index 2 is taken as given, even
                // against the line count, so 27 132 *DS3 leaves the name *DS3 with primaryIs24x80
                // false.
                int lines = -1;
                try
                {
                    lines = Integer.parseInt(attribs[0]);
                }
                catch (Exception exc)
                {
                    // not a number: keep -1
                }
                
                if (lines == 24)
                {
                    // already got it...
                }
                else if (lines == 27)
                {
                    primaryIs24x80 = false;
                }
                
                primaryConditionName = attribs[2];
            }
            else if (len == 4)// 24 80 27 132
            {
                // Two sizes as lines and width pairs: 24 80 27 132 keeps *DS3 and adds secondary
                // *DS4, 27 132 24 80 gives primary *DS4 with secondary *DS3, and 24 80 24 80 sets
                // no secondary size.
                int lines = -1;
                try
                {
                    lines = Integer.parseInt(attribs[0]);
                }
                catch (Exception exc)
                {
                    // not a number: keep -1
                }
                
                if (lines == 24)
                {
                    // already got it...
                }
                else if (lines == 27)
                {
                    primaryConditionName = "*DS4";
                    primaryIs24x80 = false;
                }

                try
                {
                    lines  = Integer.parseInt(attribs[2]);// 27
                }
                catch (Exception exc)
                {
                    // Resetting to -1 keeps the primary line count from being reused as the
                    // secondary one when index 2 does not parse.
                    lines = -1;
                }
                
                if (lines == 24)
                {
                    if (primaryIs24x80 == false)
                    {
                        hasSecondaryDisplaySize = true;
                        secondaryConditionName = "*DS3";
                    }
                }
                else if (lines == 27)
                {
                    if (primaryIs24x80)
                    {
                        hasSecondaryDisplaySize = true;
                        secondaryConditionName = "*DS4";
                    }
                }
            }
            else if (len == 5)
            {
                int lines = -1;
                try
                {
                    lines = Integer.parseInt(attribs[0]);
                }
                catch (Exception exc)
                {
                    // not a number: keep -1
                }
                
                if (lines == 24)
                {
                    // already got it...
                }
                else if (lines == 27)
                {
                    primaryConditionName = "*DS4";
                    primaryIs24x80 = false;
                }

                String attrib2 = attribs[2];
                
                // Index of the secondary line count: 2 for lines, width, lines, width, name, and 3
                // for lines, width, name, lines, width.
                int nextLines = 2;
                
                // a condition name after the primary size shifts the secondary size by one
                if (attrib2 != null && attrib2.length() > 0 && attrib2.charAt(0) == '*')
                {
                    // For 24 80 *DS3 27 132 this sets primary *DS3, then reads 27 at index 3 and
                    // adds secondary *DS4.
                    primaryConditionName = attrib2;
                    
                    nextLines = 3;
                }
                
                try
                {
                    lines  = Integer.parseInt(attribs[nextLines]);// 27
                }
                catch (Exception exc)
                {
                    lines = -1;
                }
                
                if (lines == 24)
                {
                    if (primaryIs24x80 == false)
                    {
                        hasSecondaryDisplaySize = true;
                        secondaryConditionName = "*DS3";
                    }
                }
                else if (lines == 27)
                {
                    if (primaryIs24x80)
                    {
                        hasSecondaryDisplaySize = true;
                        secondaryConditionName = "*DS4";
                    }
                }
                
                if (nextLines == 2)// no primary condition name
                {
                    // the last entry names the secondary condition
                    secondaryConditionName = attribs[4];
                }
            }
            else if (len == 6)
            {
                // Lines, width and name for each size. Unlike the 4- and 5-entry forms, the
                // primary name is not switched to *DS4 here; both names come straight from indexes
                // 2 and 5.
                int lines = -1;
                try
                {
                    lines = Integer.parseInt(attribs[0]);
                }
                catch (Exception exc)
                {
                    // not a number: keep -1
                }
                
                if (lines == 24)
                {
                    // already got it...
                }
                else if (lines == 27)
                {
                    primaryIs24x80 = false;
                }
             
                primaryConditionName = attribs[2];
                
                try
                {
                    lines  = Integer.parseInt(attribs[3]);// 27
                }
                catch (Exception exc)
                {
                    lines = -1;
                }
                
                if (lines == 24)
                {
                    if (primaryIs24x80 == false)
                    {
                        hasSecondaryDisplaySize = true;
                    }
                }
                else if (lines == 27)
                {
                    if (primaryIs24x80)
                    {
                        hasSecondaryDisplaySize = true;
                    }
                }
                
                // Assigned even when no secondary size was flagged, so a non-null name alone does
                // not mean a secondary size exists.
                secondaryConditionName = attribs[5];
            }
        }
    }

    boolean hasSecondaryDisplaySize()
    {
        return hasSecondaryDisplaySize;
    }
    
    String getPrimaryConditionName()
    {
        return primaryConditionName;
    }
    
    String getSecondaryConditionName()
    {
        return secondaryConditionName;
    }
    
    boolean isPrimaryDisplaySize24x80()
    {
        return primaryIs24x80;
    }
}
