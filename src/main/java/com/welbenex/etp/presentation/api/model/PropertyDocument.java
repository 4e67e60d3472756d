package com.welbenex.etp.presentation.api.model;

/**
 * This level is simply to identify the base type of the property
 * documents in the form presentation objects tree.
 */
public interface PropertyDocument extends PropertyNode 
{
    /**
     * Root of a model tree; getDocumentElement gives its top element.
     */
    public abstract String getName();

    public abstract PropertyElementNode getDocumentElement();
    public abstract void setDocumentElement(PropertyElementNode documentElement);

    /**
     * Makes an element with the given tag name owned by this document.
     */
    public abstract PropertyElementNode createElement(String name);
}
