package com.welbenex.etp.presentation.api.model;

/**
 * This is an interface into what the objects need to be
 * in the form presentation objects tree.  This requires borrowing
 * the basic structure of XML DOM, while allowing for there to be
 * no such thing as XML needed.
 * <P>This corresponds to the JAXP method:
 * <UL>
 * <LI>org.w3c.dom.Element
 * </UL>
 * @see org.w3c.dom.Element
 */
public interface PropertyElementNode extends PropertyNode 
{
    public abstract String getTagName();
    public abstract boolean hasAttribute(String name);
    public abstract String getAttribute(String name);
    public abstract PropertyAttributeNode getAttributeNode(String name);
    /**
     * The plural form returns every matching descendant; the singular forms return one match,
     * optionally by position.
     */
    public abstract PropertyNodeList getElementsByTagName(String name);
    public abstract PropertyElementNode getElementByTagName(String name);
    public abstract PropertyElementNode getElementByTagName(String name, int index);
    /**
     * Typed attribute getters return the given default when the attribute cannot supply that type.
     */
    public abstract int getIntAttribute(String name, int defaultValue);
    public abstract char getCharAttribute(String name, char defaultValue);
    public abstract boolean getBooleanAttribute(String name, boolean defaultValue);
    public abstract void setAttribute(String name, String value);
    /**
     * The names and values arrays are paired by position.
     */
    public abstract boolean setAttributes(String[] names, String[] values);
    public abstract void removeAttribute(String name);
}
