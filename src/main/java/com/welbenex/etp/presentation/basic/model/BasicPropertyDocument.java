package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.PropertyDocument;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 This class is abasic implementation of the generic
 {@link
 com.welbenex.etp.presentation.api.model.PropertyDocument PropertyDocument}
 interface.
 */
public class BasicPropertyDocument
    extends
        BasicPropertyNode
    implements
        PropertyDocument
{
    // Logical name of the document to be stored as an attribute to the document element.
    private static final String ATTR_NAME = "name";



    // The DOM object to which this class is "attached".
    private Document document;

    // The document's element.
    private PropertyElementNode documentElement;



    /**
     Creates a PropertyDocument for a specific DOM document.

     @param document the DOM object to wrap with this class.
     Note that the implementation makes no attempt to detect
     or verify that the document is parsed in a manner that is
     compatible with this class.  No detection is necessary, as
     this class is not responsible for parsing the XML.

     @param documentElement the document element for this document.
     If null, the DOM document's own document element is used.

     @param name the name that will be associated with this document
     for identification purposes.
     */
    BasicPropertyDocument(
        Document document, PropertyElementNode documentElement, String name
    )
    {
        // The document itself is this node; the root element is kept separately.
        super(document);

        this.document = document;

        this.documentElement = documentElement;

        // Runs during construction, so a null element argument triggers the lazy lookup of the
        // document's root element.
        PropertyElementNode element = getDocumentElement();
        if (element != null)
            element.setAttribute(ATTR_NAME, name);
    } // BasicPropertyDocument(Document, PropertyElementNode, String)



    /**
     Returns the logical name attached to this document.

     @return the logical name, that should be unique among
     all forms in a formset for a FormInfo object or formset
     for a FormSetInfo object or formset bundle for a
     FormSetBundleInfo object.  The return value is null if
     no name has been explicitly assigned to this
     PropertyDocument object.
     */
    @Override
    public String getName()
    {
        // Null when the name attribute is absent.
        return getDocumentElement().getAttribute(ATTR_NAME);
    } // getName()



    /**
     Gets the internal DOM document object associated with this <CODE>PropertyDocument</CODE>.

     @return the Document object associated with this <CODE>PropertyDocument</CODE>.
     */
    Document getDocument()
    {
        return this.document;
    } // getDocument()



    /**
     Returns the document element that encompasses the entire document.
     The default implementation of this method will query the underlying
     XML document and cache the document element for future use.

     @return the document element encompassing the document.
     */
    @Override
    public PropertyElementNode getDocumentElement()
    {
        // Computed once and cached; later changes to the DOM root are not seen unless set
        // explicitly.
        if (documentElement == null)
        {
            Element element = document.getDocumentElement();
            // A document with no root element gives null, and construction then skips writing
            // the name.
            if (element == null)
                return null;

            documentElement = new BasicPropertyElementNode(element);
        } // if (documentElement == null)

        return documentElement;
    } // getDocumentElement()



    /**
     Sets the document element for this document.

     @param node the new root element for this document.
     */
    @Override
    public void setDocumentElement(PropertyElementNode node)
    {
        documentElement = node;
    } // setDocumentElement(PropertyElementNode)



    /**
     Creates a new element node of a given type.

     @param name the name of the type of element to be created.
     This value should not contain any namespace prefix.

     @return an instance of the <CODE>PropertyElementNode</CODE> encapsulating
        the created node.
     */
    @Override
    public PropertyElementNode createElement(String name)
    {
        // Lowercased so names created here match the lowercasing lookups.
        if (name != null)
            name = name.toLowerCase();

        return
            new BasicPropertyElementNode(
                document.createElement(name)
            );
    } // createElement(String)
} // BasicPropertyDocument class
