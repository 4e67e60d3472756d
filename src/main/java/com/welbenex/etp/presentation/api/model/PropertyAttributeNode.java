package com.welbenex.etp.presentation.api.model;

/**
 * This is an interface into what the objects need to be
 * in the form presentation objects tree.  This requires borrowing
 * the basic structure of XML DOM, while allowing for there to be
 * no such thing as XML needed.
 * <P>This corresponds to the JAXP method:
 * <UL>
 * <LI>org.w3c.dom.Attr
 * </UL>
 * @see org.w3c.dom.Attr
 */
public interface PropertyAttributeNode extends PropertyNode 
{
    /**
     * Name and value of one attribute, as in a DOM attribute.
     */
    public abstract String getName();
    public abstract String getValue();
}
