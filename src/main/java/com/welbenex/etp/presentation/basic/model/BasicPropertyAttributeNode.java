package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.PropertyAttributeNode;

import org.w3c.dom.Attr;

/**
 This class is a basic implementation of the generic
 {@link
 com.welbenex.etp.presentation.api.model.PropertyAttributeNode PropertyAttributeNode}
 interface: it wraps a DOM attribute, which is null when the element has no such attribute
 (name and value are then null).
 */
class BasicPropertyAttributeNode
    extends
        BasicPropertyNode
    implements
        PropertyAttributeNode
{
    // The DOM attribute that this property node wraps.
    private Attr attribute;

    BasicPropertyAttributeNode(Attr attribute)
    {
        super(attribute);
        this.attribute = attribute;
    }

    @Override
    public String getName()
    {
        // Only the name and value accessors guard against a null attribute. The inherited node
        // accessors dereference it and throw NullPointerException.
        return attribute == null ? null : attribute.getName();
    }

    @Override
    public String getValue()
    {
        return attribute == null ? null : attribute.getValue();
    }
}
