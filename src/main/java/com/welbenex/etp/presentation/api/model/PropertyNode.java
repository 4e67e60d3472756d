package com.welbenex.etp.presentation.api.model;

import org.w3c.dom.Node;

/**
 * This is an interface into what the objects need to be
 * in the form presentation objects tree.  This requires borrowing
 * the basic structure of XML DOM, while allowing for there to be
 * no such thing as XML needed.
 * <P>This corresponds to the JAXP method:
 * <UL>
 * <LI>org.w3c.dom.Node
 * </UL>
 * @see org.w3c.dom.Node
 */
public interface PropertyNode 
{
    public abstract String getNodeName();
    public abstract String getNodeValue();
    /**
     * Gives access to the underlying DOM node the property node is built on.
     */
    public abstract Node getNode();
    public abstract boolean hasAttributes();
    public abstract NamedPropertyNodeMap getAttributes();
    public abstract PropertyNode getNextSibling();
    public abstract boolean hasChildNodes();
    public abstract PropertyNodeList getChildNodes();
    /**
     * Typed value getters return the given default when the node value cannot supply that type.
     */
    public abstract int getIntNodeValue(int defaultValue);
    public abstract char getCharNodeValue(char defaultValue);
    public abstract boolean getBooleanNodeValue(boolean defaultValue);
    public abstract void appendChild(PropertyNode child);
    public abstract void appendChildren(PropertyNode[] children);
    public abstract void removeChild(PropertyNode child);
}
