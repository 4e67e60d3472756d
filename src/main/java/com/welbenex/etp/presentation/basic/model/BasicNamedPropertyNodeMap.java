package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.NamedPropertyNodeMap;
import com.welbenex.etp.presentation.api.model.PropertyNode;

import org.w3c.dom.NamedNodeMap;

/**
 This class is a basic implementation of the generic
 {@link
 com.welbenex.etp.presentation.api.model.NamedPropertyNodeMap NamedPropertyNodeMap}
 interface.
 */
class BasicNamedPropertyNodeMap implements NamedPropertyNodeMap
{
    // The DOM object that this presentation object is wrapping.
    private NamedNodeMap nodeMap;



    /**
     Creates a new BasicNamedPropertyNodeMap class that wraps a DOM
     NamedNodeMap class.

     @param nodeMap the NamedNodeMap object to use as the internal interface.
     */
    BasicNamedPropertyNodeMap(NamedNodeMap nodeMap)
    {
        this.nodeMap = nodeMap;
    } // BasicNamedPropertyNodeMap(NamedNodeMap)



    /**
     Returns the number of nodes in the set.

     @return the number of nodes.
     */
    @Override
    public int getLength()
    {
        return nodeMap.getLength();
    } // getLength()



    /**
     Returns the indexth item in the list, wrapped in a PropertyNode.

     @param index the position of the item.
     @return the indexth item in the list.
     */
    @Override
    public PropertyNode item(int index)
    {
        // Always wraps, so an out-of-range index gives a wrapper around null rather than null.
        return new BasicPropertyNode(nodeMap.item(index));
    } // item(int)



    /**
     Returns an attribute with a specified name.
     The name is converted to lowercase internally prior to looking up the node.

     @param name the name of the attribute to be retrieved.
     @return the requested attribute, wrapped in a PropertyNode.
     */
    @Override
    public PropertyNode getNamedItem(String name)
    {
        // Lowercasing matches the lowercase names used when attributes are written through the
        // element wrapper.
        if (name != null)
            name = name.toLowerCase();

        // A missing attribute yields a wrapper around null, not null.
        return new BasicPropertyNode(nodeMap.getNamedItem(name));
    } // getNamedItem(String)
} // BasicNamedPropertyNodeMap class
