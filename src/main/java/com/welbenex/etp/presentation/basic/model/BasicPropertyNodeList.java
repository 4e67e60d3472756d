package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.PropertyNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 This class is a basic implementation of the generic
 {@link
 com.welbenex.etp.presentation.api.model.PropertyNodeList PropertyNodeList}
 interface.
 */
class BasicPropertyNodeList implements PropertyNodeList
{
    // The DOM object that this presentation object is wrapping.
    private NodeList nodeList;



    /**
     Creates a new PropertyNodeList class that wraps a DOM
     NodeList class.

     @param nodeList the NodeList object to use as the internal interface.
     */
    BasicPropertyNodeList(NodeList nodeList)
    {
        this.nodeList = nodeList;
    } // BasicPropertyNodeList(NodeList)



    /**
     Returns the number of nodes in the list.

     @return the number of nodes.
     */
    @Override
    public int getLength()
    {
        return nodeList.getLength();
    } // getLength()



    /**
     Returns the indexth item in the list, or null if the index is out of ranges.

     @param index the position to return in the <CODE>PropertyNodeList</CODE>

     @return the indexth item in the list, as a <CODE>PropertyElementNode</CODE>
     for elements and a plain <CODE>PropertyNode</CODE> otherwise, or
     <CODE>null</CODE> if there is no such item.
     */
    @Override
    public PropertyNode item(int index)
    {
        // DOM returns null for an index out of range, passed on here as null.
        Node item = nodeList.item(index);
        if (item == null)
            return null;

        // Elements get the element wrapper so callers can cast results to PropertyElementNode.
        if (item instanceof Element)
        {
            return new BasicPropertyElementNode((Element)item);
        } // if (item instanceof Element)
        else
        {
            return new BasicPropertyNode(item);
        } // else
    } // item(int)
} // BasicPropertyNodeList class
