package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.NamedPropertyNodeMap;
import com.welbenex.etp.presentation.api.model.PropertyNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 This class is a basic implementation of the generic
 {@link
 com.welbenex.etp.presentation.api.model.PropertyNode PropertyNode}
 interface.
 */
class BasicPropertyNode
    implements
        PropertyNode
{
    // The transformer object that this class uses to print itself out.
    private Transformer transformer;

   // The DOM object that this property node wraps
    private Node node;



    /**
     Creates a PropertyNode class that wraps a DOM
     class that can be used as a property.

     @param node the DOM Node class.
     */
    BasicPropertyNode(Node node)
    {
        this.node = node;
    } // BasicPropertyNode(Node)



    /**
     Returns the underlying XML node.

     @return the underlying XML node.
     */
    @Override
    public Node getNode()
    {
        return node;
    } // getNode()



    /**
     Prints the portion of this class that represents a document.

     @param writer the location to which the data should be printed.
     This must have been previously opened by the caller.
     */
    public void printNode(Writer writer)
        throws
            TransformerException
    {
        // The transformer is created once per node wrapper and then reused.
        if (transformer == null)
        {
            TransformerFactory transformerFactory =
                TransformerFactory.newInstance();

            transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            // Output is declared as ISO-8859-1; the writer receives characters, and the encoding
            // appears in the XML declaration.
            transformer.setOutputProperty(OutputKeys.ENCODING, "iso-8859-1");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        }

        transformer.transform(
            new DOMSource(node), new StreamResult(writer)
        );
    } // printNode(Writer)



    /**
     Gets the XML text representation of this node for debugging purposes.

     @return the node's XML data in text format; possibly incomplete
     or empty if the node can't be printed.
     */
    @Override
    public String toString()
    {
        // A wrapper around null prints the default object string rather than failing.
        if (node == null)
        {
            return super.toString();
        } // if

        StringWriter writer = new StringWriter();

        try
        {
            printNode(writer);
        } // try
        catch (TransformerException e)
        {
        } // catch

        // On a transform error, whatever was written before the failure is returned, possibly
        // empty.
        return writer.toString();
    } // toString()



    /**
     Returns the name of this node, depending on its type.

     @return the <CODE>PropertyNode</CODE>'s <CODE>name</CODE> attributed
     if it is an attribute.  If it is a text node, its nodeName is "#text".  "#cdata-section" if it is a <CDATA></CDATA> section .
     */
    @Override
    public String getNodeName()
    {
        return node.getNodeName();
    } // getNodeName()



    /**
     Returns the value of this node, depending on its type.
     Note that the "value" of a node type  {@link PropertyNodeType#ELEMENT_NODE}
     is always <CODE>null</CODE>.

     @return <CODE>for PropertyNode</CODE> of type <CODE>TEXT_NODE</CODE>, the text of the node is returned.<br> for type <CODE>ATTRIBUTE_NODE</CODE>, its attribute value is returned .<br> for <CODE>CDATA_SECTION_NODE</CODE>, the text contained is returned.<br> for all other types, null is returned
     */
    @Override
    public String getNodeValue()
    {
        return node.getNodeValue();
    } // getNodeValue()



    /**
     Returns whether this node has any attributes.

     @return <CODE>true</CODE> if this node has any attributes,
     <CODE>false</CODE> otherwise.
     */
    @Override
    public boolean hasAttributes()
    {
        return node.hasAttributes();
    } // hasAttributes()



    /**
     Retrieves a named property node map.

     @return a <CODE>NamedPropertyNodeMap</CODE> wrapping the
     attributes of this node.
     */
    @Override
    public NamedPropertyNodeMap getAttributes()
    {
        return
            new BasicNamedPropertyNodeMap(
                node.getAttributes()
            );
    } // getAttributes()



    /**
     Gets the node immediately following this node.

     @return a <CODE>PropertyNode</CODE> wrapping the node immediately
        following this one.
     */
    @Override
    public PropertyNode getNextSibling()
    {
        // At the last sibling this returns null.
        Node next = node.getNextSibling();
        if (next == null)
            return null;

        return
            new BasicPropertyNode(
                next
            );
    } // getNextSibling()



    /**
     Checks if this node has any child nodes.
     
     @return <CODE>true</CODE> if this node has any child nodes, <CODE>false</CODE> otherwise.
     */
    @Override
    public boolean hasChildNodes()
    {
        return node.hasChildNodes();
    } // hasChildNodes()



    /**
     Retrieves a node's children.

     @return a <CODE>PropertyNodeList</CODE> that contains all children of this
     node. If there are no children, this is a <CODE>NodeList</CODE>
     with length 0.
     */
    @Override
    public PropertyNodeList getChildNodes()
    {
        return
            new BasicPropertyNodeList(
                node.getChildNodes()
            );
    } // getChildNodes()



    /**
     Gets the value of this node as an integer.

     @param defaultValue the value to return if the node value
     does not represent an integer value.

     @return

     <UL COMPACT>
     <LI>If the node type is {@link PropertyNodeType#ATTRIBUTE_NODE},
     return its value converted to an integer.
     <LI>If the node type is {@link PropertyNodeType#TEXT_NODE}
     or {@link PropertyNodeType#TEXT_NODE}, return the text contained
     by this node, converted to an integer.
     </UL>
     
     if the value cannot be converted into an integer, <CODE>defaultValue</CODE> will be returned.
     */
    @Override
    public int getIntNodeValue(int defaultValue)
    {
        String value = getNodeValue();
        try
        {
            // Element nodes have null values, which end up as the default.
            return Integer.parseInt(value);
        } // try
        catch (NumberFormatException e)
        {
        } // catch

        return defaultValue;
    } // getIntNodeValue(int)



    /**
     Gets the value of this node as a character.

     @param defaultValue the value to return if the node value
     does not represent a character value.

     @return

     <UL COMPACT>
     <LI>If the node type is {@link PropertyNodeType#ATTRIBUTE_NODE},
     return its value converted to a character.
     <LI>If the node type is {@link PropertyNodeType#TEXT_NODE}
     or {@link PropertyNodeType#TEXT_NODE}, return the text contained
     by this node, converted to an character.
     </UL>
     
     if the value cannot be converted into an character, <CODE>defaultValue</CODE> will be returned.
     */
    @Override
    public char getCharNodeValue(char defaultValue)
    {
        String value = getNodeValue();
        if ((value != null) && (value.length() == 1))
            return value.charAt(0);

        return defaultValue;
    } // getCharNodeValue(char)



    /**
     Gets the value of this node as a boolean.

     @param defaultValue the value to return if the node value
     does not represent a boolean value.

     @return

     <UL COMPACT>
     <LI>If the node type is {@link PropertyNodeType#ATTRIBUTE_NODE},
     return its value converted to a boolean.
     <LI>If the node type is {@link PropertyNodeType#TEXT_NODE}
     or {@link PropertyNodeType#TEXT_NODE}, return the text contained
     by this node, converted to an boolean.
     </UL>
     
     if the value cannot be converted into an boolean, <CODE>defaultValue</CODE> will be returned.
     */
    @Override
    public boolean getBooleanNodeValue(boolean defaultValue)
    {
        String value = getNodeValue();
        if (value == null)
            return defaultValue;

        // Trimmed so surrounding whitespace does not defeat the one-character check.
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

            return defaultValue;
        } // if (len == 1)

        // The value isn't a single character, so try to
        // interpret it as a full boolean value.

        try
        {
            // Longer text that is not a recognised boolean word gives the default.
            if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on"))
                return true;
            if (value.equalsIgnoreCase("no") || value.equalsIgnoreCase("off"))
                return false;
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
                return defaultValue;
            return
                Boolean.valueOf(value).booleanValue();
        } // try
        catch (Exception e)
        {
            return defaultValue;
        } // catch
    } // getBooleanNodeValue(boolean)



    /**
     Adds the node <CODE>newChild</CODE> to the end of the list of children of this node.  If the <CODE>newChild</CODE> is already in the tree, it is first removed.

     @param newChild the <CODE>PropertyNode</CODE> to insert.
     */
    @Override
    public void appendChild(PropertyNode newChild)
    {
        // Both nodes must be from this package and belong to the same document; use copyNode for
        // nodes from another document.
        this.node.appendChild(((BasicPropertyNode)newChild).node);
    } // appendChild(PropertyNode)



    /**
     Adds the array of new child nodes to the end of the list of children of this node.  If any of the
     children are already part of tree, they are first removed from that part of the tree.
     This is a convenience method that is functionally
     equivalent to appending each node in <CODE>newChildren</CODE>
     to the end of the list of children of this node.

     @param newChildren the array of <CODE>PropertyNode</CODE>
     objects to insert.
     */
    @Override
    public void appendChildren(PropertyNode[] newChildren)
    {
        if (newChildren == null)
            return;

        int size = newChildren.length;

        for (int i = 0; i < size; i++)
        {
            // A null entry in the array throws NullPointerException on the unwrap.
            this.node.appendChild(
                ((BasicPropertyNode)newChildren[i]).node
            );
        } // for
    } // appendChildren(PropertyNode[])



    /**
     Removes the child node indicated by <CODE>oldChild</CODE> from the list of children.

     @param oldChild the <CODE>PropertyNode</CODE> being removed.
     */
    @Override
    public void removeChild(PropertyNode oldChild)
    {
        this.node.removeChild(((BasicPropertyNode)oldChild).node);
    } // removeChild(PropertyNode)
} // BasicPropertyNode class
