package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.PropertyAttributeNode;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;

import org.w3c.dom.Element;

/**
 This class is a basic implementation of the generic
 {@link
 com.welbenex.etp.presentation.api.model.PropertyElementNode PropertyElementNode}
 interface.
 */
class BasicPropertyElementNode
    extends
        BasicPropertyNode
    implements
        PropertyElementNode
{
    // The DOM object that this property node wraps.
    private Element element;



    /**
     Creates a PropertyElementNode class that wraps a DOM Element
     class that is used as a property.

     @param element the DOM Element class.
     */
    BasicPropertyElementNode(Element element)
    {
        // Both the base node and this field refer to the same element.
        super(element);
        this.element = element;
    } // BasicPropertyElementNode(Element)



    /**
     Returns the name of the element.
     For elements that are part of a namespace,
     this is the qualified name, prefix:localname.

     @return the element name
     */
    @Override
    public String getTagName()
    {
        return element.getTagName();
    } // getTagName()



    /**
     This checks to see whether a attribute exists whose
     name is identical to <CODE>name</CODE>.
     The name is converted to lowercase
     internally prior to looking up the node.

     @param name the name of the attribute to look for.

     @return <CODE>true</CODE> if the attribute exists;
     <CODE>false</CODE> otherwise.
     */
    @Override
    public boolean hasAttribute(String name)
    {
        if (name != null)
            name = name.toLowerCase();

        return element.hasAttribute(name);
    } // hasAttribute(String)



    /**
     Returns the value of the named attribute.
     The name is converted to lowercase
     internally prior to looking up the value.

     @param name the name of the attribute whose value is
     to be returned.

     @return the <CODE>String</CODE> containing the attribute's
     value, or <CODE>null</CODE> if the attribute doesn't exist.
     */
    @Override
    public String getAttribute(String name)
    {
        if (name != null)
            name = name.toLowerCase();

        // DOM returns an empty string for a missing attribute; this check makes a missing one
        // return null instead.
        if (!element.hasAttribute(name))
            return null;
        else
            return element.getAttribute(name);
    } // getAttribute(String)



    /**
     Retrieves an attribute PropertyNode by name.
     The name is converted to lowercase
     internally prior to looking up the attribute.

     @param name the name of the attribute to retrieve.
     @return the <CODE>PropertyAttributeNode</CODE> encapsulating the attribute node.
     */
    @Override
    public PropertyAttributeNode getAttributeNode(String name)
    {
        if (name != null)
            name = name.toLowerCase();

        // Always wraps, even when no such attribute exists.
        return
            new BasicPropertyAttributeNode(
                element.getAttributeNode(name)
            );
    } // getAttributeNode(String)



    /**
     Returns a PropertyNodeList of all descendant elements with a given
     tag name, in the order in which they are encountered in a preorder
     traversal of this Element tree.
     The name is converted to lowercase
     internally prior to looking up the nodes.

     @param name the name of the tag to match on. The special value "*"
     matches all tags.
     @return a <CODE>PropertyNodeList</CODE> containing descendants
     of type <CODE>PropertyNodeType.ELEMENT_NODE</CODE> that
     match <CODE>name</CODE> in the order in which they are
     encountered in a preorder traversal of this
     <CODE>PropertyElementNode</CODE> tree.
     It is the responsiblity of the calling program to determine
     if a returned property node can be safely cast to a
     <CODE>PropertyElementNode</CODE>.
     */
    @Override
    public PropertyNodeList getElementsByTagName(String name)
    {
        if (name != null)
            name = name.toLowerCase();

        // The DOM list is live, so later tree changes show through it.
        return
            new BasicPropertyNodeList(
                element.getElementsByTagName(name)
            );
    } // getElementsByTagName(String)



    /**
     Returns a child element with a given
     tag name.
     The name is converted to lowercase
     internally prior to looking up the nodes.  If the indicated
     element has multiple children with the same name, only
     the first node will be returned.

     @param name the name of the tag to match on. The special value "*"
     matches all tags.
     @return a <CODE>PropertyElementNode</CODE> containing the element whose name matches the key, <CODE>null</CODE> is returned if no element can be found.
     */
    @Override
    public PropertyElementNode getElementByTagName(String name)
    {
        PropertyNodeList list = getElementsByTagName(name);
        // Never true here since a list is always returned; an empty list gives null from item(0).
        if (list == null)
            return null;

        // With "*" or a non-element match the cast relies on item returning an element wrapper for
        // elements.
        return (PropertyElementNode)list.item(0);
    } // getElementByTagName(String)



    /**
     Returns an indexed child element with a given
     tag name.
     The name is converted to lowercase
     internally prior to looking up the nodes.

     @param name the name of the tag to match on. The special value "*"
     matches all tags.
     @param idx a zero-based index into the element sequence.
     @return a <CODE>PropertyElementNode</CODE> containing the element whose name matches the key, <CODE>null</CODE> is returned if no element can be found at the specific index.
     */
    @Override
    public PropertyElementNode getElementByTagName(String name, int idx)
    {
        PropertyNodeList list = getElementsByTagName(name);
        if (list == null)
            return null;
        else if (idx < 0 || idx >= list.getLength())
            return null;

        return (PropertyElementNode)list.item(idx);
    } // getElementByTagName(String, int)



    /**
     Returns an attribute value in the form of an
     integer.
     The name is converted to lowercase
     internally prior to looking up the value.

     @param name the name of the attribute to retrieve the
     value for.

     @param defaultValue the value to return if the attribute doesn't exist
     or if it doesn't represent an integer.

     @return the attribute value as an integer, or
     <CODE>defaultValue</CODE> if the attribute doesn't exist
     or can't be converted.
     */
    @Override
    public int getIntAttribute(String name, int defaultValue)
    {
        String value = getAttribute(name);
        try
        {
            // A null value also throws NumberFormatException, which gives the default.
            return Integer.parseInt(value);
        } // try
        catch (NumberFormatException e)
        {
        } // catch

        return defaultValue;
    } // getIntAttribute(String, int)



    /**
     Returns an attribute value in the form of a
     character
     The name is converted to lowercase
     internally prior to looking up the owning node.

     @param name the name of the attribute to retrieve the
     value for.

     @param defaultValue the value to return if the attribute doesn't exist
     or if it doesn't represent a character.

     @return the attribute value as a character, or
     <CODE>defaultValue</CODE> if the attribute doesn't exist
     or can't be converted.
     */
    @Override
    public char getCharAttribute(String name, char defaultValue)
    {
        String value = getAttribute(name);
        // Only exactly one character counts; "ab" or "" gives the default.
        if ((value != null) && (value.length() == 1))
            return value.charAt(0);

        return defaultValue;
    } // getCharAttribute(String, char)



    /**
     Returns an attribute value in the form of a
     boolean.
     The name is converted to lowercase
     internally prior to looking up the value.

     @param name the name of the attribute to retrieve the
     value for.

     @param defaultValue the value to return if the attribute doesn't exist
     or if it doesn't represent a boolean.

     @return the attribute value as a boolean, or
     <CODE>defaultValue</CODE> if the attribute doesn't exist
     or can't be converted.
     */
    @Override
    public boolean getBooleanAttribute(String name, boolean defaultValue)
    {
        String value = getAttribute(name);
        if (value == null)
            return defaultValue;

        // Trimmed so " y " is read as 'y'.
        value = value.trim();

        // First, try to interpret is as a single character.

        int len = value.length();
        if (len == 1)
        {
            switch (value.charAt(0))
            {
                case 'y':
                case 'Y':
                case 't':
                case 'T':
                case '1':
                {
                    return true;
                }

                case 'n':
                case 'N':
                case 'f':
                case 'F':
                case '0':
                {
                    return false;
                }
            } // switch

            // Any other single character, such as 'x', gives the default.
            return defaultValue;
        } // if (len == 1)

        // The value isn't a single character, so try to
        // interpret it as a full boolean value.

        try
        {
            // For longer text only "true" or "false" in any case is read; anything else, such as
            // "yes", gives the default.
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
                return defaultValue;
            return
                Boolean.valueOf(value).booleanValue();
        } // try
        catch (Exception e)
        {
            return defaultValue;
        } // catch
    } // getBooleanAttribute(String, boolean)



    /**
     Adds a new attribute.  If an attribute with that
     name is already present in the element, its value
     is changed to be that of the value parameter.
     The name is converted to lowercase
     internally prior to looking up the attribute.

     @param name the name of the new attribute or of the
     existing attribute to be modified.

     @param value the value to set for the attribute.
     If this value is <CODE>null</CODE>, then any existing
     attribute will be removed.  If the attribute doesn't exist,
     then this method does nothing.
     */
    @Override
    public void setAttribute(String name, String value)
    {
        if (name != null)
            name = name.toLowerCase();

        // A null value removes the attribute, so setAttribute cannot store null.
        if (value == null)
            removeAttribute(name);
        else
            element.setAttribute(name, value);
    } // setAttribute(String, String)



    /**
     Convenience method that sets a list of attributes at the
     same time.  This is functionally equivalent to calling
     {@link #setAttribute(String, String) setAttribute(String, String)}
     for each attribute in the list.

     @param names an array of attribute names names to be set.
     The array may be null or the same size as <CODE>values</CODE>.
     @param values the values for the attributes to be set.
     The array may be null or the same size as <CODE>names</CODE>.
     @return <CODE>true</CODE> if of attribute values were
     set; <CODE>false</CODE> if nothing was set (probably due
     to null argument values or non-matching array sizes).
     */
    @Override
    public boolean setAttributes(String[] names, String[] values)
    {
        // Mismatched or null arrays set nothing at all.
        if ((names == null) || (values == null) ||
            (names.length != values.length))
        {
            return false;
        } // if

        int len = names.length;
        for (int i = 0; i < len; i++)
        {
            setAttribute(names[i], values[i]);
        } // for (int i = 0; i < len; i++)

        return true;
    } // setAttributes(String[], String[])



    /**
     Removes an attribute by name.  It is the responsibilty of
     the caller to ensure that removing the attribute does not
     violate constraints imposed by the underlying schema.
     The name is converted to lowercase
     internally prior to looking up the attribute.

     @param name the name of the attribute to remove.
     */
    @Override
    public void removeAttribute(String name)
    {
        if (name != null)
            name = name.toLowerCase();

        element.removeAttribute(name);
    } // removeAttribute(String)
} // BasicPropertyElementNode class
