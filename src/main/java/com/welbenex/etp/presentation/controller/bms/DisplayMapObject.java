/*
 * Builds the in-memory form of one map from a FormInfo. createDisplayMapObject reads the map's
 * attributes from the FormInfo's document element and creates one DisplayFieldObject for each
 * child of its fields element, each pointing back to this map. Getters answer map-level properties
 * and defer to the owning DisplayMapSetObject for any inheritable attribute the element left
 * unset. Fields in turn defer to these getters, which gives a field, map, map set chain. After the
 * document element changes, reinitialize rebuilds the field list, which can be read in element
 * order or sorted by screen position.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *  Class that describes a BMS(TM) MAP element.<p>
 *  @see com.welbenex.etp.presentation.controller.bms.DisplayFieldObject
 *       DisplayFieldObject
 */
public class DisplayMapObject
        extends DisplayObject {

    private String name;
    private boolean colorSet;
    private int color;
    /**
     * initialize overwrites both from the column and line attributes, and their getters never fall
     * back to the map set.
     */
    private int column = -1;
    private int ctrl;
    private boolean curslocSet;
    private boolean cursloc;
    private boolean dataSet;
    private int data;
    private int dsatts;
    private boolean extattSet;
    private int extatt;
    private boolean fields = true;
    private String fldsep;
    private boolean header;
    private boolean hilightSet;
    private int hilight;
    private int justify;
    private int line = -1;
    private int mapatts;
    /**
     * A second value derived from the same mapatts attribute as mapatts, returned by getMapattsCnt
     * with no map-set fallback.
     */
    private int mapattsCnt;
    private boolean obfmtSet;
    private boolean obfmt;
    private int outline;
    private String partn;
    /**
     * Only consulted while partn is non-null; when partn is null, both partition getters defer to
     * the map set together.
     */
    private boolean partnActivate;
    private boolean psSet;
    private int ps;
    /**
     * Stay -1 unless getSIZE returns an array for the size attribute; its first element is stored
     * as the line count and its second as the column count.
     */
    private int sizeX = -1;
    private int sizeY = -1;
    private boolean sosiSet;
    private boolean sosi;
    private boolean termSet;
    private int term;
    private boolean tioapfxSet;
    private boolean tioapfx;
    private boolean trailer;
    private boolean transpSet;
    private boolean transp = true;
    private int validn;

    /**
     * Kept in element order. getFields copies it, getFieldsSorted sorts a copy, and reinitialize
     * clears and refills it.
     */
    private List<DisplayFieldObject> displayFieldObjects = new ArrayList<DisplayFieldObject>();

    private DisplayMapSetObject displayMapSetObject;
    /**
     * Shared with the caller; initialize stores it and registers this map on it as the
     * controller-specific object.
     */
    private FormInfo formInfo;

    private DisplayMapObject(DisplayMapSetObject displayMapSetObject) {
        this.displayMapSetObject = displayMapSetObject;
    }

    /**
     * Reads each attribute once. Inheritable attributes record their presence in a Set flag, or
     * use 0 or null as unset, and the getters test that marker later.
     */
    private boolean initialize(FormInfo formInfo) {
        this.formInfo = formInfo;
        // Registration happens before any attribute is read, so the FormInfo already points to
        // this object while its fields are still being built.
        formInfo.setControllerSpecificObject(this);
        PropertyElementNode propertyElementNode = formInfo.getDocumentElement();
        name = propertyElementNode.getAttribute("name");
        if (name != null && name.trim().length() == 0)
            name = null;
        String colorValue = propertyElementNode.getAttribute("color");
        if (colorValue !=null) {
            colorSet = true;
            color = getCOLOR(colorValue);
        }
        column = getCOLUMN(propertyElementNode.getAttribute("column"));
        ctrl = getCTRL(propertyElementNode.getAttribute("ctrl"));
        String curslocValue = propertyElementNode.getAttribute("cursloc");
        if (curslocValue != null) {
            curslocSet = true;
            cursloc = getBoolean(curslocValue, false);
        }
        String dataValue = propertyElementNode.getAttribute("data");
        if (dataValue != null) {
            dataSet = true;
            data = getDATA(dataValue);
        }
        dsatts = getATTS(propertyElementNode.getAttribute("dsatts"));
        String extattValue = propertyElementNode.getAttribute("extatt");
        if (extattValue !=null) {
            extattSet = true;
            extatt = getEXTATT(extattValue);
        }
        // fields, header and trailer have no Set flags: they are stored straight from getBoolean
        // with the default shown and never consult the map set.
        fields = getBoolean(propertyElementNode.getAttribute("fields"), true);
        fldsep = propertyElementNode.getAttribute("fldsep");
        header = getBoolean(propertyElementNode.getAttribute("header"), false);
        String hilightValue = propertyElementNode.getAttribute("hilight");
        if (hilightValue !=null) {
            hilightSet = true;
            hilight = getHILIGHT(hilightValue);
        }
        // justify has no Set flag, and its getter returns the stored value as is; a field without
        // its own justify reads this value.
        justify = getJUSTIFY(propertyElementNode.getAttribute("justify"));
        line = getLINE(propertyElementNode.getAttribute("line"));
        mapatts = getATTS(propertyElementNode.getAttribute("mapatts"));
        mapattsCnt = getAttsCnt(propertyElementNode.getAttribute("mapatts"));
        String obfmtValue = propertyElementNode.getAttribute("obfmt");
        if (obfmtValue !=null) {
            obfmtSet = true;
            obfmt = getBoolean(obfmtValue, false);
        }
        outline = getOUTLINE(propertyElementNode.getAttribute("outline"));
        String partnValue = propertyElementNode.getAttribute("partn");
        if (partnValue !=null) {
            partn = getPARTN(partnValue);
            // The activate flag is a plain substring test on the raw attribute text, separate from
            // whatever getPARTN extracts.
            partnActivate = partnValue.indexOf("ACTIVATE") >= 0;
        }
        String psValue = propertyElementNode.getAttribute("ps");
        if (psValue !=null) {
            psSet = true;
            ps = getPS(psValue);
        }
        int[] sizeArray = getSIZE(propertyElementNode.getAttribute("size"));
        if (sizeArray !=null) {
            sizeY = sizeArray[0];
            sizeX = sizeArray[1];
        }
        String sosiValue = propertyElementNode.getAttribute("sosi");
        if (sosiValue !=null) {
            sosiSet = true;
            sosi = getBoolean(sosiValue, false);
        }
        String termValue = propertyElementNode.getAttribute("term");
        if (termValue !=null) {
            termSet = true;
            term = getTERM(termValue);
        }
        String tioapfxValue = propertyElementNode.getAttribute("tioapfx");
        if (tioapfxValue !=null) {
            tioapfxSet = true;
            tioapfx = getBoolean(tioapfxValue, false);
        }
        trailer = getBoolean(propertyElementNode.getAttribute("trailer"), false);
        String transpValue = propertyElementNode.getAttribute("transp");
        if (transpValue !=null) {
            transpSet = true;
            transp = getBoolean(transpValue, true);
        }
        validn = getVALIDN(propertyElementNode.getAttribute("validn"));

        // get field children
        PropertyElementNode fieldsElement = propertyElementNode.getElementByTagName("fields");
        // Only the element returned by the single-argument getElementByTagName is used here,
        // whereas reinitialize walks every fields element by index.
        PropertyNodeList fieldsList = fieldsElement.getChildNodes();
        int numFields = fieldsList.getLength();
        // add field children to field vector
        for (int i = 0; i < numFields; ++i) {
            PropertyElementNode fieldElement = (PropertyElementNode)fieldsList.item(i);
            // Each child is cast to PropertyElementNode and given this map as its parent, so the
            // field's inherited getters resolve through this object even before initialize
            // returns.
            DisplayFieldObject displayFieldObject =
                    DisplayFieldObject.createDisplayFieldObject(displayMapSetObject,
                    this, fieldElement);
            addField(displayFieldObject);
        }
        return true;
    }

    private void addField(DisplayFieldObject displayFieldObject) {
        displayFieldObjects.add(displayFieldObject);
    }

    /**
     *  @return The <i>form information</i> for this display map.
     *  @see DisplayMapObject#createDisplayMapObject
     */
    public FormInfo getFormInfo() {
        return formInfo;
    }

    /**
     *  @return The <i>name</i> of this display map.
     *  @see DisplayMapObject#createDisplayMapObject
     */
    public String getName() {
        return name;
    }

    public int getColor() {
        if (!colorSet)
            return displayMapSetObject.getColor();
        return color;
    }

    public int getColumn() {
        return column;
    }

    public int getControl() {
        // A zero ctrl, like a zero dsatts, mapatts, outline or validn, means unset and defers to
        // the map set.
        if (ctrl == 0)
            return displayMapSetObject.getControl();
        return ctrl;
    }

    public boolean isCursorLocation() {
        if (!curslocSet) {
            return displayMapSetObject.isCursorLocation();
        }
        return cursloc;
    }

    public int getDataFormat() {
        if (!dataSet) {
            return displayMapSetObject.getDataFormat();
        }
        return data;
    }

    public int getDataStructureAttributes() {
        if (dsatts == 0)
            return displayMapSetObject.getDataStructureAttributes();
        return dsatts;
    }

    public int getExtendedAttributes() {
        if (!extattSet)
            return displayMapSetObject.getExtendedAttributes();
        return extatt;
    }

    public boolean isFields() {
        return fields;
    }

    public String getFieldSeparator() {
        // A null fldsep defers to the map set; any non-null value overrides it, whatever its
        // content.
        if (fldsep == null)
            return displayMapSetObject.getFieldSeparator();
        return fldsep;
    }

    public boolean isHeader() {
        return header;
    }

    public int getHighlight() {
        if (!hilightSet)
            return displayMapSetObject.getHighlight();
        return hilight;
    }

    public int getJustify() {
        return justify;
    }

    public int getLine() {
        return line;
    }

    public int getMapAttributes() {
        if (mapatts == 0)
            return displayMapSetObject.getMapAttributes();
        return mapatts;
    }

    public boolean isOutboardFormatting() {
        if (!obfmtSet)
            return displayMapSetObject.isOutboardFormatting();
        return obfmt;
    }

    public int getOutline() {
        if (outline == 0)
            return displayMapSetObject.getOutline();
        return outline;
    }

    public String getPartitionName() {
        if (partn == null)
            return displayMapSetObject.getPartitionName();
        return partn;
    }

    public boolean isPartitionActivate() {
        if (partn == null)
            return displayMapSetObject.isPartitionActivate();
        return partnActivate;
    }

    public int getProgrammedSymbolSet() {
        if (!psSet)
            return displayMapSetObject.getProgrammedSymbolSet();
        return ps;
    }

    public int getMapColumns() {
        return sizeX;
    }

    public int getMapLines() {
        return sizeY;
    }

    public boolean isSOSI() {
        if (!sosiSet) {
            return displayMapSetObject.isSOSI();
        }
        return sosi;
    }

    public int getTerm() {
        if (!termSet)
            return displayMapSetObject.getTerm();
        return term;
    }

    public boolean isTIOAPrefix() {
        if (!tioapfxSet)
            return displayMapSetObject.isTIOAPrefix();
        return tioapfx;
    }

    /**
     *  @return <code>true</code> if the map's <i>trailer</i> attribute is set,
     *  <code>false</code> if not.
     */
    public boolean isTrailer() {
        return trailer;
    }

    public boolean isTransparent() {
        if (!transpSet)
            return displayMapSetObject.isTransparent();
        return transp;
    }

    public int getValidation() {
        if (validn == 0)
            return displayMapSetObject.getValidation();
        return validn;
    }

    /**
     *  @return The array containing <code>DisplayFieldObjects</code> that are
     *  associated with this map.
     */
    public DisplayFieldObject[] getFields() {
        // Returns a fresh array on each call. Replacing its slots does not change the map's list,
        // though the field objects themselves are shared.
        DisplayFieldObject[] result = new DisplayFieldObject[displayFieldObjects.size()];
        displayFieldObjects.toArray(result);
        return result;
    }

    /**
     * Returns an array of <tt>DisplayFieldObject</tt>s sorted by line, then column.
     */
    public DisplayFieldObject[] getFieldsSorted() {
        // Sorting a copy leaves displayFieldObjects, and so getFields, in element order.
        List<DisplayFieldObject> originalList =
                new ArrayList<DisplayFieldObject>(displayFieldObjects);
        Collections.sort(originalList,
                new Comparator<DisplayFieldObject>() {
            @Override
            public int compare(DisplayFieldObject o1,
                    DisplayFieldObject o2) {
                // Fields without a line,column position have line and column -1, so they sort
                // before every field placed by line and column.
                int lineNum1 = o1.getLine();
                int columnNum1 = o1.getColumn();
                int lineNum2 = o2.getLine();
                int columnNum2 = o2.getColumn();

                // return more positive number if "greater" (based on line number)
                if (lineNum2 < lineNum1) {
                    return +1;
                } else if (lineNum2 == lineNum1) {
                    // sort by column number if line numbers are equal
                    if (columnNum2 < columnNum1)
                        return  +1;
                }
                return -1; // all other cases (less than & equal)
            }
        });
        // toArray with a presized array returns that array filled in sorted order.
        return originalList.toArray(new DisplayFieldObject[originalList.size()]);
    }

    /**
     *  Create a <code>DisplayMapObject</code> instance from the given
     *  <code>FormInfo</code>.
     *  @param  formInfo the <code>FormInfo</code> to initialize the DisplayMapObject
     *  attributes
     *  @return The created <code>DisplayMapObject</code> instance, or <code>null</code>
     *  if initialization fails.
     */
    public static final DisplayMapObject createDisplayMapObject(DisplayMapSetObject displayMapSetObject,
            FormInfo formInfo) {
        // The constructor is private, so every instance comes from here and is initialized before
        // it is returned.
        DisplayMapObject displayMapObject = new DisplayMapObject(displayMapSetObject);
        if (!displayMapObject.initialize(formInfo))
            return null;
        return displayMapObject;
    }

    /**
     *  Reinitialize the field children of this <code>DisplayMapObject</code> instance,
     *  after <i>dynamically changing</i> its underlying <code>DocumentElement</code>
     *  (with its XML subtree property values)!
     *  @return <code>true</code> if the DisplayMapObject was successfully reinitialized,
     *  or <code>false</code> otherwise.
     */
    public boolean reinitialize() {
        // The element is set to null and then read back from the FormInfo before the rebuild. Only
        // the field list is redone; the map-level attributes read by initialize keep their old
        // values.
        formInfo.setDocumentElement(null);
        PropertyElementNode propertyElementNode = formInfo.getDocumentElement();

        // remove any previous field children
        displayFieldObjects.clear();
        // get any field children (assuming more than one -- this may not be true)
        PropertyElementNode fieldsElement;
        // idx starts at 0 and is post-incremented in the loop condition, so indexes 0, 1, 2 and on
        // are tried until getElementByTagName returns null. Fields from all matching elements end
        // up in one list, in that order.
        int idx = 0;
        while ((fieldsElement =
                propertyElementNode.getElementByTagName("fields", idx++)) != null) {
            PropertyNodeList fieldsList = fieldsElement.getChildNodes();
            int numFields = fieldsList.getLength();
            // add field children to field vector
            for (int i = 0; i < numFields; ++i) {
                PropertyElementNode fieldElement = (PropertyElementNode)fieldsList.item(i);

                DisplayFieldObject displayFieldObject =
                        DisplayFieldObject.createDisplayFieldObject(displayMapSetObject,
                        this, fieldElement);
                addField(displayFieldObject);
            }
        }
        return true;
    }
    
    /**
     *  @return The count derived from the <i>mapatts</i> attribute.
     */
    public int getMapattsCnt() {
        // Derived once in initialize from mapatts and not refreshed by reinitialize.
        return mapattsCnt;
    }
}
