package com.welbenex.etp.presentation.api.model;

/**
 * This is an interface into what the objects need to be
 * in the form presentation objects tree.  This requires borrowing
 * the basic structure of XML DOM, while allowing for there to be
 * no such thing as XML needed.
 * <P>This corresponds to the JAXP method:
 * <UL>
 * <LI>org.w3c.dom.NamedNodeMap
 * </UL>
 * @see org.w3c.dom.NamedNodeMap
 */
public interface NamedPropertyNodeMap 
{
    /**
     * Attributes are reachable by position from 0 to getLength() minus 1 or by name.
     */
    public abstract int getLength();
    public abstract PropertyNode item(int i);
    public abstract PropertyNode getNamedItem(String key);
}
