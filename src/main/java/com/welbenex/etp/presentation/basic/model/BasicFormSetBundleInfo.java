package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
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
 {@link com.welbenex.etp.presentation.api.model.FormSetBundleInfo FormSetBundleInfo}.
 One of these objects is created every time someone calls
 {@link
 com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer#createFormSetBundleInfo(String) FormSetBundleInfoProducer.createFormSetBundleInfo()}.
 It is a wrapper around a Document object that
 contains all of the information for a single bundle.
 */
class BasicFormSetBundleInfo
    extends
        BasicPropertyDocument
    implements
        FormSetBundleInfo
{
    /**
     * Tag and attribute names are lowercase because element and attribute lookups lowercase their
     * keys before matching.
     */
    private static final String ELEMENT_FORMSETS = "formsets";
    private static final String ELEMENT_FORMSET = "formset";
    private static final String ELEMENT_FORMS = "forms";

    private static final String ATTR_NAME = "name";
    private static final String ATTR_ID = "id";

    // A mapping of logical names to PropertyNode objects.
    // This is used for random access to the formset nodes.
    private Map<String, PropertyNode> formSetInfoMap =
        new HashMap<String, PropertyNode>();

    /**
     * Next id for a created formset; raised on load past the ids read from an existing file.
     */
    private int maxId = 1;

    // The object used to associate controller-specific information with this form set bundle.
    private Object controllerSpecificObject;



    /**
     Creates a new object that represents a formset bundle and wraps it
     with an object of type
     {@link com.welbenex.etp.presentation.api.model.FormSetBundleInfo FormSetBundleInfo}.

     @param document the underlying DOM Document for this formset bundle.

     @param bundleName the name assigned to this formset bundle.

     @see
     com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer#createFormSetBundleInfo(String)
     */
    BasicFormSetBundleInfo(Document document, String bundleName)
    {
        // A null element makes the base class fall back to the document's root element, which then
        // receives the bundle name.
        super(document, null, bundleName);

        // NOTE:  The root PropertyElementNode is null, because
        // this class wraps the XML documant rather than the
        // document element.  Because of that, the document
        // element must be computed.

        PropertyElementNode formsetBundle =
            getDocumentElement().getElementByTagName(ELEMENT_FORMSETS);

        // Preorder search over all descendants, so nested formset elements are collected too.
        PropertyNodeList formsets =
            formsetBundle.getElementsByTagName(ELEMENT_FORMSET);
        if (formsets != null)
        {
            int len = formsets.getLength();
            for (int i = 0; i < len; i++)
            {
                PropertyElementNode formset =
                    (PropertyElementNode)formsets.item(i);

                maxId = Math.max(maxId, formset.getIntAttribute(ATTR_ID, 0) + 1);

                // A later formset with the same name replaces the earlier one in the map; a
                // formset without a name is stored under the null key.
                formSetInfoMap.put(formset.getAttribute(ATTR_NAME),
                    new BasicFormSetInfo(getDocument(), formset, formset.getAttribute(ATTR_NAME)));
            } // for ()
        } // if (formsets != null)
    } // BasicFormSetBundleInfo(Document, String)



    /**
     Adds a formset to this bundle.

     @param formSetName the logical name to be given to the newly created formset.
     Note that this must be unique within the set of objects returned by the
     {@link #getFormSetInfoObjects() getFormSetInfoObjects} method.

     @return the newly added formset's {@link FormSetInfo} object.

     @see #getFormSetInfoObjects()
     @see #getFormSetInfo(String)
     */
    @Override
    public FormSetInfo createFormSetInfo(String formSetName)
    {
        // A null name would become the map's null key, so it is rejected here.
        if (formSetName == null)
            return null;

        PropertyElementNode formsetBundle =
            getDocumentElement().getElementByTagName(ELEMENT_FORMSETS);

        if (formsetBundle != null)
        {
            PropertyElementNode formset =
                createElement(ELEMENT_FORMSET);

            // Post-increment: the first formset gets id "1", the next "2".
            formset.setAttribute(ATTR_ID, "" + (maxId++));

            // The wrapper writes the name onto the element before it is attached to the tree.
            BasicFormSetInfo info =
                new BasicFormSetInfo(getDocument(), formset, formSetName);

            formsetBundle.appendChild(formset);

            // Map entries are wrappers, both for created formsets and for those loaded by the
            // constructor.
            formSetInfoMap.put(formSetName, info);

            // Each new formset gets an empty forms container, which form creation needs before it
            // can add anything.
            formset.appendChild(info.createElement(ELEMENT_FORMS));

            return info;
        } // if (formsetBundle != null)
        else
            return null;
    } // createFormSetInfo(String)



    /**
     Returns the object that represents the formset with a given logical name.

     @param formSetName the logical name assigned to the formset.

     @return the object representing the formset, null if the name is unknown.

     @see #getFormSetInfo(int)
     @see #createFormSetInfo(String)
     */
    @Override
    public FormSetInfo getFormSetInfo(String formSetName)
    {
        // Every entry is a formset wrapper, including those read from a file.
        return (FormSetInfo)formSetInfoMap.get(formSetName);
    } // getFormSetInfo(String)



    /**
     Returns the object that represents the formset with a given ID.

     @param id the ID assigned to the formset.

     @return the object representing the formset, null if the name is unknown.

     @see #getFormSetInfo(String)
     @see #createFormSetInfo(String)
     */
    @Override
    public FormSetInfo getFormSetInfo(int id)
    {
        Iterator<?> iterator = formSetInfoMap.values().iterator();
        if (iterator == null)
            return null;

        while (iterator.hasNext())
        {
            Object value = iterator.next();
            // Every entry is a formset wrapper, whether loaded or created in this session.
            if (!(value instanceof BasicFormSetInfo))
                continue;

            BasicFormSetInfo info = (BasicFormSetInfo)value;
            // A missing or non-numeric id reads as -1 and so matches only a request for -1.
            if (info.getDocumentElement().getIntAttribute(ATTR_ID, -1) == id)
                return info;
        } // while (iterator.hasNext())

        return null;
    } // getFormSetInfo(int)



    /**
     Returns an array of all of the formset objects that comprise this bundle.

     @return the array of all formset objects.

     @see #getFormSetInfo(String)
     @see #getFormSetInfo(int)
     @see #createFormSetInfo(String)
     */
    @Override
    public FormSetInfo[] getFormSetInfoObjects()
    {
        // Every entry, loaded or created, is a formset wrapper that fits this typed array.
        return formSetInfoMap.values().toArray(new BasicFormSetInfo[0]);
    } // getFormSetInfoObjects()



    /**
     Returns the object being used by the controller to associate
     controller-specific information with this object.

     @return the controller-specific object.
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
} // BasicFormSetBundleInfo class
