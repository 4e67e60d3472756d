/*
 * Turns one field element of a map definition into an object whose getters answer field
 * properties, falling back to the owning DisplayMapObject when the element did not set a property.
 * Instances are built only through createDisplayFieldObject, which creates the object and runs
 * initialize to read every attribute from the PropertyElementNode once; nothing is read again
 * later. For inheritable properties, either a Set flag or a zero value records whether the field
 * overrides the map. The map may in turn defer to its map set.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.PropertyElementNode;

/**
 *  Class that describes a BMS FIELD element.<p>
 *  While the attribute list of the FIELD element is implemented here, most properties
 *  are "field-specific overrides" that will revert to the current containing object's 
 *  property if "no override" has been specified (e.g. no attribute specified). This
 *  hierarchy goes as far up as the DisplayMapSetObject.<p>
 */
public class DisplayFieldObject
        extends DisplayObject {

    private String name;
    /**
     * initialize overwrites this unconditionally, so this starting value is never seen through
     * getAttributes after creation.
     */
    private int attrb = 48;
    private boolean mixedCase;
    private boolean colorSet;
    private int color;

    private String fmask;
    private String nmask;

    private String event;
    private String htmlInput;
    private String ginit;
    private String grpname;
    private boolean hilightSet;
    private int hilight;
    private String initial;
    private boolean justifySet;
    private int justify;
    private int length;

    private int occurs;
    private int outline;
    private String picin;
    private String picout;

    /**
     * -1 means not given. An element sets either pos alone or posY and posX, never both, so the
     * unused position stays -1.
     */
    private int pos =-1;
    private int posX =-1;
    private int posY =-1;

    private boolean psSet;
    private int ps;
    private boolean sosiSet;
    private boolean sosi;
    private boolean transpSet;
    private boolean transp = true;
    private int validn;
    private String xinit;

    /**
     * Parent map that every inherited getter defers to; assigned once by the constructor.
     */
    private DisplayMapObject displayMapObject;

    private DisplayFieldObject(DisplayMapSetObject displayMapSetObject,
            DisplayMapObject displayMapObject) {
        this.displayMapObject = displayMapObject;
    }

    private boolean initialize(PropertyElementNode propertyElementNode) {
        name = propertyElementNode.getAttribute("name");
        // A blank or whitespace-only name becomes null, so getName returns either a non-blank name
        // or null.
        if (name != null && name.trim().length() == 0)
            name = null;
        attrb = getATTRB(propertyElementNode.getAttribute("attrb"));
        mixedCase = "MIXED".equalsIgnoreCase(propertyElementNode.getAttribute("case"));
        String colorValue = propertyElementNode.getAttribute("color");
        // colorSet records that the attribute is present, not what it holds, so an explicit color
        // that converts to 0 still overrides the map's color.
        if (colorValue !=null) {
            colorSet = true;
            color = getCOLOR(colorValue);
        }
        String fmaskValue = propertyElementNode.getAttribute("fmask");
        if (fmaskValue != null) {
            fmask = getFmask(fmaskValue);
        }
        String nmaskValue = propertyElementNode.getAttribute("nmask");
        if (nmaskValue != null) {
            nmask = getNmask(nmaskValue);
        }
        String eventValue = propertyElementNode.getAttribute("event");
        if (eventValue !=null) {
            event = getEvent(eventValue);
        }
        String htmlInputValue = propertyElementNode.getAttribute("htmlinput");
        if (htmlInputValue != null) {
            htmlInput = getHtmlInput(htmlInputValue);
        }
        ginit = propertyElementNode.getAttribute("ginit");
        grpname = propertyElementNode.getAttribute("grpname");
        String hilightValue = propertyElementNode.getAttribute("hilight");
        if (hilightValue !=null) {
            hilightSet = true;
            hilight = getHILIGHT(hilightValue);
        }
        initial = propertyElementNode.getAttribute("initial");
        String justifyValue = propertyElementNode.getAttribute("justify");
        if (justifyValue !=null) {
            justifySet = true;
            justify = getJUSTIFY(justifyValue);
        }
        length = getInteger(propertyElementNode.getAttribute("length"), 0);
        occurs = getInteger(propertyElementNode.getAttribute("occurs"), 0);
        // Unlike color, outline and validn keep no Set flag: their getters read a stored 0 as not
        // given and defer to the map.
        outline = getOUTLINE(propertyElementNode.getAttribute("outline"));
        picin =  propertyElementNode.getAttribute("picin");
        picout =  propertyElementNode.getAttribute("picout");
        String posValue = propertyElementNode.getAttribute("pos");
        if (posValue != null) {
            // either an absolute position or a "line,column" pair
            if (posValue.indexOf(',') < 0) {
                pos = getInteger(posValue, 0);
            } else {
                // If getPOS returns an array, its first element becomes the line and its second
                // the column. For example, 5 and 10 give getLine 5 and getColumn 10, while
                // getPosition stays -1. A null array leaves all three at -1.
                int[] posArray = getPOS(posValue);
                if (posArray !=null) {
                    posY = posArray[0];
                    posX = posArray[1];
                }
            }
        }
        String psValue = propertyElementNode.getAttribute("ps");
        if (psValue !=null) {
            psSet = true;
            ps = getPS(psValue);
        }
        String sosiValue = propertyElementNode.getAttribute("sosi");
        if (sosiValue !=null) {
            sosiSet = true;
            sosi = getBoolean(sosiValue, false);
        }
        String transpValue = propertyElementNode.getAttribute("transp");
        if (transpValue !=null) {
            transpSet = true;
            transp = getBoolean(transpValue, true);
        }
        validn = getVALIDN(propertyElementNode.getAttribute("validn"));
        xinit =  propertyElementNode.getAttribute("xinit");
        return true;
    }

    /**
     *  @return The <i>name</i> of this display field.
     *  @see DisplayFieldObject#createDisplayFieldObject
     */
    public String getName() {
        return name;
    }

    public int getAttributes() {
        return attrb;
    }

    public boolean isMixedCase() {
        return mixedCase;
    }

    public int getColor() {
        // Example: a field without a color attribute returns the map's color, and if the map has
        // none either, the map set's color.
        if (!colorSet)
            return displayMapObject.getColor();
        return color;
    }

    public String getEvent() {
        return event;
    }

    public String getGINIT() {
        return ginit;
    }

    public String getGroupName() {
        return grpname;
    }

    public int getHighlight() {
        if (!hilightSet)
            return displayMapObject.getHighlight();
        return hilight;
    }

    public String getHtmlInput() {
        return htmlInput;
    }

    public String getInitial() {
        return initial;
    }

    public int getJustify() {
        if (!justifySet)
            return displayMapObject.getJustify();
        return justify;
    }

    public int getLength() {
        return length;
    }

    public String getFmask() {
        return fmask;
    }

    public String getNmask() {
        return nmask;
    }

    public int getOccurs() {
        return occurs;
    }

    public int getOutline() {
        // A field cannot force outline 0 over a nonzero map outline, because 0 here always means
        // inherit.
        if (outline == 0)
            return displayMapObject.getOutline();
        return outline;
    }

    public String getPICIN() {
        return picin;
    }

    public String getPICOUT() {
        return picout;
    }

    /**
     * Absolute position from a pos attribute without a comma; -1 when pos was absent or given as a
     * line,column pair.
     */
    public int getPosition() {
        return pos;
    }

    public int getLine() {
        return posY;
    }

    public int getColumn() {
        return posX;
    }

    public int getProgrammedSymbolSet() {
        if (!psSet)
            return displayMapObject.getProgrammedSymbolSet();
        return ps;
    }

    public boolean isSOSI() {
        if (!sosiSet)
            return displayMapObject.isSOSI();
        return sosi;
    }

    public boolean isTransparent() {
        if (!transpSet)
            return displayMapObject.isTransparent();
        return transp;
    }

    public int getValidation() {
        if (validn == 0)
            return displayMapObject.getValidation();
        return validn;
    }

    public String getHexInitial() {
        return xinit;
    }

    /**
     * The constructor is private, so each instance is initialized from its element before any
     * caller sees it.
     */
    static final DisplayFieldObject createDisplayFieldObject(DisplayMapSetObject displayMapSetObject,
            DisplayMapObject displayMapObject,
            PropertyElementNode fieldPropertyElementNode) {
        DisplayFieldObject displayFieldObject =
                new DisplayFieldObject(displayMapSetObject, displayMapObject);
        if (!displayFieldObject.initialize(fieldPropertyElementNode))
            return null;
        return displayFieldObject;
    }
}
