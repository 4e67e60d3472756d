package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNode;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 This class is the implementation of
 {@link com.welbenex.etp.presentation.api.model.FormInfo FormInfo}.
 One of these objects is created every time someone calls
 {@link
 com.welbenex.etp.presentation.api.model.FormSetInfo#createFormInfo(String) FormSetInfo.createFormInfo()}.
 It is a wrapper around a Document object that
 contains all of the information for a single form.
 */
class BasicFormInfo extends BasicPropertyDocument implements FormInfo
{
    // The object used to associate controller-specific information with this form.
    private Object controllerSpecificObject;



    /**
     Creates a new object that represents a form and wraps it with an object of type
     {@link com.welbenex.etp.presentation.api.model.FormInfo FormInfo}.

     @param document the underlying DOM Document for this form.

     @param documentElement the PropertyElementNode for this document.

     @param name the logical name assigned to this form.
     Note that this must be unique among the forms for a given formset.

     @see com.welbenex.etp.presentation.api.model.FormSetInfo#createFormInfo(String)
     */
    BasicFormInfo(
        Document document, PropertyElementNode documentElement, String name
    )
    {
        // The name is written into the form element's name attribute, so the element passed in
        // must not be null.
        super(document, documentElement, name);
    }



    /**
     Returns the object being used by the controller to associate
     controller-specific information with this object.

     @return the controller-specific objec.
     */
    @Override
    public Object getControllerSpecificObject()
    {
        return controllerSpecificObject;
    }



    /**
     Sets the object to be used by the controller to associate
     controller-specific information with this object.

     @param value the object that the controller wants to use.
     */
    @Override
    public void setControllerSpecificObject(Object value)
    {
        this.controllerSpecificObject = value;
    } // setControllerSpecificObject(Object)



    /**
     Creates a copy of a node that is compatible with this
     PropertyDocument and its descendents.

     @param currentForm the <CODE>PropertyNode</CODE> object
     to be cloned.  The node is imported together with all
     of its descendants.

     @return a <EM>new</EM> <CODE>PropertyNode</CODE> that
     is an identical copy of <CODE>currentForm</CODE> but
     that has been imported to be compatible with the
     structure of <CODE>this</CODE>.
     */
    @Override
    public PropertyNode copyNode(PropertyNode currentForm)
    {
        // Deep import copies the node and all descendants into this document, so the copy can be
        // appended here; the source node is left in place.
        Node newNode =
            getDocument().importNode(currentForm.getNode(), true);

        // Always a plain node wrapper, even when the imported node is an element.
        return new BasicPropertyNode(newNode);
    } // copyNode(PropertyNode)
} // BasicFormInfo class
