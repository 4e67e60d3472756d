package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;

/**
 This class is the implementation of
 {@link com.welbenex.etp.presentation.api.model.FormSetInfo FormSetInfo}.
 One of these objects is created every time someone calls
 {@link
 com.welbenex.etp.presentation.api.model.FormSetBundleInfo#createFormSetInfo(String) FormSetBundleInfo.createFormSetInfo()}.
 It is a wrapper around a DOM Document object that
 contains all of the information for a single formset.
 */
class BasicFormSetInfo
    extends
        BasicPropertyDocument
    implements
        FormSetInfo
{
    /**
     * Lowercase names keep this class in step with the lowercasing lookups of the element wrapper.
     */
    private static final String ELEMENT_FORMS = "forms";

    private static final String ELEMENT_FORM = "form";

    private static final String ATTR_NAME = "name";
    private static final String ATTR_ID = "id";

    // A mapping of logical names to PropertyNode objects.
    // This is used for random access to the form nodes.
    private Map<String, PropertyNode> formInfoMap =
        new HashMap<String, PropertyNode>();

    /**
     * Next id for a created form; raised on load past the ids already in the document.
     */
    private int maxId = 1;

    // The object used to associate controller-specific information with this formset.
    private Object controllerSpecificObject;



    /**
     Creates a new object that represents a formset and wraps it with an
     object of type
     {@link com.welbenex.etp.presentation.api.model.FormSetInfo FormSetInfo}.

     @param document the underlying DOM Document for this formset.

     @param documentElement the PropertyElementNode for this document.

     @param name the logical name assigned to this formset.
     Note that this must be unique within the formset bundle containing
     this formset.

     @see
     com.welbenex.etp.presentation.api.model.FormSetBundleInfo#createFormSetInfo(String)
     */
    BasicFormSetInfo(
        Document document, PropertyElementNode documentElement, String name
    )
    {
        // The formset name is written onto the given element, so it must be non-null.
        super(document, documentElement, name);

        // Preorder search, so the first forms element anywhere below this formset is used.
        PropertyElementNode formset =
            documentElement.getElementByTagName(ELEMENT_FORMS);
        if (formset != null)
        {
            PropertyNodeList forms =
                formset.getElementsByTagName(ELEMENT_FORM);

            if (forms != null)
            {
                int len = forms.getLength();
                for (int i = 0; i < len; i++)
                {
                    PropertyElementNode form =
                        (PropertyElementNode)forms.item(i);

                    maxId = Math.max(maxId, form.getIntAttribute(ATTR_ID, 0) + 1);

                    // Duplicate names keep the last form; an unnamed form goes under the null key.
                    String formName = form.getAttribute(ATTR_NAME);
                    formInfoMap.put(
                        formName, new BasicFormInfo(document, form, formName));
                } // for ()
            } // if (forms != null)
        } // if (formset != null)
    } // BasicFormSetInfo(Document, PropertyElementNode, String)



    /**
     Adds a form to this formset.

     @param formName the logical name to be given to the
     newly created form.  Note that this must be unique
     within the set of objects returned by the
     {@link #getFormInfoObjects() getFormInfoObjects}
     method.

     @return the newly added form's {@link FormInfo} object.

     @see #getFormInfoObjects()
     @see #getFormInfo(String)
     */
    @Override
    public FormInfo createFormInfo(String formName)
    {
        // Rejected so the map never gains a null key from creation.
        if (formName == null)
            return null;

        PropertyElementNode formset =
            getDocumentElement().getElementByTagName(ELEMENT_FORMS);

        if (formset != null)
        {
            PropertyElementNode form =
                createElement(ELEMENT_FORM);

            // Post-increment: first form gets id "1".
            form.setAttribute(ATTR_ID, "" + (maxId++));

            BasicFormInfo info =
                new BasicFormInfo(getDocument(), form, formName);

            formset.appendChild(form);

            // Created forms are stored as wrappers, like loaded ones.
            formInfoMap.put(formName, info);

            return info;
        } // if (formset != null)
        else
            return null;
    } // createFormInfo(String)



    /**
     Returns the object that represents the form with a given logical name.

     @param formName the logical name assigned to the form.

     @return the object representing the form, null if the name is unknown.

     @see #getFormInfo(int)
     @see #createFormInfo(String)
     */
    @Override
    public FormInfo getFormInfo(String formName)
    {
        // Every entry in the map is a form wrapper.
        return (FormInfo)formInfoMap.get(formName);
    } // getFormInfo(String)



    /**
     Returns the object that represents the form with a given ID.

     @param id the ID assigned to the form.

     @return the object representing the form, null if the name is unknown.

     @see #getFormInfo(String)
     @see #createFormInfo(String)
     */
    @Override
    public FormInfo getFormInfo(int id)
    {
        Iterator<?> iterator = formInfoMap.values().iterator();
        if (iterator == null)
            return null;

        while (iterator.hasNext())
        {
            Object value = iterator.next();
            // Entries that are not form wrappers are skipped.
            if (!(value instanceof BasicFormInfo))
                continue;

            BasicFormInfo info = (BasicFormInfo)value;
            // Missing or non-numeric id reads as -1.
            if (info.getDocumentElement().getIntAttribute(ATTR_ID, -1) == id)
                return info;
        } // while (iterator.hasNext())

        return null;
    } // getFormInfo(int)



    /**
     Returns an array of all of the form objects that comprise this formset.

     @return the array of all form objects.

     @see #getFormInfo(String)
     @see #getFormInfo(int)
     @see #createFormInfo(String)
     */
    @Override
    public FormInfo[] getFormInfoObjects()
    {
        // Every entry in the map is a form wrapper, loaded or created.
        return formInfoMap.values().toArray(new BasicFormInfo[0]);
    } // getFormInfoObjects()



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
} // BasicFormSetInfo class
