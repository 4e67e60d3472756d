package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 This class is a basic implementation of the generic
 {@link
 com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer FormSetBundleInfoProducer}
 interface.
 */
public class BasicFormSetBundleInfoProducer
    implements
        FormSetBundleInfoProducer
{
    /**
     * The bundle document has the shape formsetbundle > formsets > formset > forms > form.
     */
    private static final String ELEMENT_FORMSET_BUNDLE = "formsetbundle";
    private static final String ELEMENT_FORMSETS = "formsets";

    // XML interface objects.
    private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    private DocumentBuilder builder;
    private Transformer transformer;



    /**
     Creates a BasicFormSetBundleInfoProducer object.

     @throws ParserConfigurationException if the underlying XML parser cannot be initialized.
     @throws TransformerConfigurationException if the underlying XML parser cannot be initialized.
     */
    public
    BasicFormSetBundleInfoProducer()
        throws
            ParserConfigurationException,
            TransformerConfigurationException
    {
        // Null selects a default identity transformer built in the other constructor.
        this(null);
    } // BasicFormSetBundleInfoProducer()



    /**
     Creates a BasicFormSetBundleInfoProducer object using a specific
     DOM Transformer.

     @param transformer the DOM transformer to use when serializing data
     to a stream or writer.

     @throws ParserConfigurationException if the underlying XML parser cannot be initialized.
     @throws TransformerConfigurationException if the underlying XML parser cannot be initialized.
     */
    public
    BasicFormSetBundleInfoProducer(Transformer transformer)
        throws
            ParserConfigurationException,
            TransformerConfigurationException
    {
        // Each parser feature is set in its own try because parsers may reject names they do not
        // know; a rejection only skips that setting.
        factory.setValidating(false);

        // The feature flags are not always supported, so exceptions are
        // expected to be thrown.

        try
        {
            factory.setAttribute(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                new Boolean(false)
            );
        }
        catch (Exception e)
        {
        } // catch

        try
        {
            factory.setAttribute(
                "http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
                new Boolean(false)
            );
        }
        catch (Exception e)
        {
        } // catch

        // Do not resolve external entities.
        try
        {
            // Both entity flags share one try, so if the first is rejected the second is not
            // attempted.
            factory.setFeature(
                "http://xml.org/sax/features/external-general-entities",
                false
            );
            factory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities",
                false
            );
        }
        catch (Exception e)
        {
        } // catch

        // Settings on the factory must be made before this call to affect the builder.
        builder = factory.newDocumentBuilder();

        if (transformer == null)
        {
            TransformerFactory transformerFactory =
                TransformerFactory.newInstance();

            this.transformer = transformerFactory.newTransformer();
        }
        else
        {
            this.transformer = transformer;
        } // else
    } // BasicFormSetBundleInfoProducer(Transformer)



    /**
     Sets the value of specified output property in the XML
     Transformer used by this object.  This is used by the
     <CODE>writeFormSetBundleInfo</CODE> methods to serialize the
     underlying XML Document.

     @param name the name of the property to set.  This must
     be specified exactly as it is defined by <CODE>Transformer</CODE>.

     @param value the value assigned to the property.

     @see javax.xml.transform.OutputKeys
     */
    public void setTransformerOutputProperty(String name, String value)
    {
        transformer.setOutputProperty(name, value);
    }



    /**
     Creates a FormSetBundleInfo object.

     @param bundleName the name of the formset.

     @return the newly created formset bundle.
     */
    @Override
    public FormSetBundleInfo createFormSetBundleInfo(String bundleName)
    {
        if (builder == null)
            return null;

        // The empty bundle gets the formsets element up front because the bundle constructor and
        // formset creation both look it up.
        Document document = builder.newDocument();
        Element child = document.createElement(ELEMENT_FORMSET_BUNDLE);
        document.appendChild(child);
        child.appendChild(document.createElement(ELEMENT_FORMSETS));

        return new BasicFormSetBundleInfo(document, bundleName);
    }



    /**
     Reads a FormSetBundleInfo object from a stream.

     @param bundleName the name of the resource that contains
     the formset.  Note that the implementation might choose to
     convert this to lowercase before creating the resource name.
     Callers should assume that the name is case-insensitive.

     @return the formset bundle's object.

     @exception IOException if the formset could not be read.
     */
    @Override
    public FormSetBundleInfo readFormSetBundleInfo(String bundleName)
        throws
            IOException
    {
        if ((builder == null) || (bundleName == null))
            return null;

        // The resource is tried lowercase first, then uppercase; mixed-case names other than these
        // two forms are never found.
        String filename = bundleName.toLowerCase();

        InputStream inputStream = null;

        try
        {
        	// Attempt to load the names as specified, but convert them to
        	// lowercase in order to maximize the odds of finding the file.
            inputStream =
            	getClass().getClassLoader().getResourceAsStream(
                    filename
                );

            // Note that this can throw an exception if building the
        	// formset bundle fails.
            return
            	new BasicFormSetBundleInfo(
            	    builder.parse(inputStream),
            	    bundleName
            	);
        } // try
        catch (Exception e)
        {
            // Any failure of the first attempt, including a missing resource or a parse error,
            // leads to this retry.
            try
            {
            	// Attempt to load the file using the uppercase name.
                inputStream =
                	getClass().getClassLoader().getResourceAsStream(
                        filename.toUpperCase()
                    );

                return
                	new BasicFormSetBundleInfo(
                	    builder.parse(inputStream),
                	    bundleName
                	);
            } // try
            catch (Exception e2)
            {
                // Only the second failure is reported; the cause of the first is dropped.
                throw new IOException(e2.toString());
            } // catch
        } // catch
        finally
        {
            // Only the stream from the last attempt is closed here; the first attempt's stream, if
            // opened, is overwritten before this runs.
            if (inputStream != null)
                inputStream.close();
        } // finally
    } // readFormSetBundleInfo(String)



    /**
     Writes a formset to a stream.

     @param outputStream the destination for the formset's XML.
     The caller is responsible for providing a reasonable text encoding
     of the data (most likely UTF-8).

     @param formSetBundleInfo the formset object to write.

     @exception IOException if the formset could not be written.
     */
    @Override
    public void writeFormSetBundleInfo(
        OutputStream outputStream, FormSetBundleInfo formSetBundleInfo
    )
        throws
            IOException
    {
        // Only bundles made by this package can be written; any other implementation throws
        // ClassCastException.
        DOMSource source =
            new DOMSource(
                ((BasicFormSetBundleInfo)formSetBundleInfo).getDocument()
            );

        StreamResult result = new StreamResult(outputStream);

        try
        {
            transformer.transform(source, result);
        } // try
        catch (Exception e)
        {
            throw new IOException(e.toString());
        } // catch
    } // writeFormSetBundleInfo(OutputStream, FormSetBundleInfo)



    /**
     Writes a formset to a writer.

     @param writer the destination for the formset's XML.
     The caller is responsible for providing a reasonable text encoding
     of the data (most likely UTF-8).

     @param formSetBundleInfo the formset object to write.

     @exception IOException if the formset could not be written.
     */
    @Override
    public void writeFormSetBundleInfo(
        Writer writer, FormSetBundleInfo formSetBundleInfo
    )
        throws
            IOException
    {
        DOMSource source =
            new DOMSource(
                ((BasicFormSetBundleInfo)formSetBundleInfo).getDocument()
            );

        StreamResult result = new StreamResult(writer);

        try
        {
            transformer.transform(source, result);
        } // try
        catch (Exception e)
        {
            throw new IOException(e.toString());
        } // catch
    } // writeFormSetBundleInfo(Writer, FormSetBundleInfo)
} // BasicFormSetBundleInfoProducer class
