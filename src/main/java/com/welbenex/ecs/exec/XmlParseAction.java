package com.welbenex.ecs.exec;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One XML PARSE: the document is read with SAX and, for every event, XML-EVENT and XML-TEXT of
 * the program's Context are set and the PROCESSING PROCEDURE is performed. Parsing stops when the
 * procedure sets XML-CODE to a value other than 0; a malformed document gives an EXCEPTION event
 * with XML-CODE set to the error's line.
 */
public class XmlParseAction implements XmlParseConstants {
    private final InputSource source;
    private final ProcedurePointer procedure;
    private final String options;
    private final String xmlText;

    /** Stops the parse when the program asks for it. */
    private static final class Stop extends SAXException {
        private static final long serialVersionUID = 1L;
    }

    public XmlParseAction(Reader reader, ProcedurePointer procedure, String options, String xmlText) {
        this.source = new InputSource(reader);
        this.procedure = procedure;
        this.options = options;
        this.xmlText = xmlText;
    }

    public XmlParseAction(InputStream in, ProcedurePointer procedure, String options, String xmlText) {
        this.source = new InputSource(in);
        this.procedure = procedure;
        this.options = options;
        this.xmlText = xmlText;
    }

    private Context context() {
        Context c = procedure.getContext();
        // The procedure's own Context is used first. The null checks below still cover a null
        // initialContext.
        return c != null ? c : Context.initialContext;
    }

    /** Sets the registers and performs the procedure; SAX stops when XML-CODE is not 0. */
    private void event(String event, String text) throws SAXException {
        Context c = context();
        if (c != null) {
            c.setXmlEvent(event);
            c.setXmlText(text);
        }
        procedure.perform();
        // The check comes after perform so that an XML-CODE set by the procedure for this very
        // event is seen.
        if (c != null && !c.shouldContinueXmlProcessing())
            throw new Stop();
    }

    public void parse() {
        Context c = context();
        // The registers are reset before the first event, so values left by an earlier parse do
        // not carry over.
        if (c != null)
            c.resetXmlSpecialRegisters();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With this feature set, a document that has a DOCTYPE ends in a SAXParseException and
            // is reported as an EXCEPTION event. A parser that does not know the feature fails
            // here and is rethrown below as a RuntimeException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            SAXParser parser = factory.newSAXParser();
            // START_OF_DOCUMENT goes out before any input is read, so if the procedure sets
            // XML-CODE at this point, Stop ends the parse with the document unread.
            event(START_OF_DOCUMENT, xmlText);
            parser.parse(source, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts)
                        throws SAXException {
                    event(START_OF_ELEMENT, qName);
                    for (int i = 0; i < atts.getLength(); i++) {
                        event(ATTRIBUTE_NAME, atts.getQName(i));
                        event(ATTRIBUTE_CHARACTERS, atts.getValue(i));
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    String text = new String(ch, start, length);
                    // Runs of only whitespace give no event. SAX may split one text run over
                    // several calls, so one content can arrive as several CONTENT_CHARACTERS
                    // events.
                    if (!text.trim().isEmpty())
                        event(CONTENT_CHARACTERS, text);
                }

                @Override
                public void processingInstruction(String target, String data) throws SAXException {
                    event(PROCESSING_INSTRUCTION_TARGET, target);
                    event(PROCESSING_INSTRUCTION_DATA, data);
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    event(END_OF_ELEMENT, qName);
                }
            });
            // This is reached only when the whole document was read without a Stop or an error.
            event(END_OF_DOCUMENT, "");
        } catch (Stop stop) {
            // the program ended the parse
        } catch (SAXParseException e) {
            if (c != null)
                c.getXmlCode().move(Math.max(e.getLineNumber(), 1));
            try {
                if (c != null)
                    c.setXmlEvent(EXCEPTION);
                if (c != null)
                    c.setXmlText(e.getMessage());
                // The procedure runs once more for EXCEPTION, and a RuntimeException from it is
                // dropped. event() is not used here, so this run cannot throw Stop.
                procedure.perform();
            } catch (RuntimeException ignored) {
                // the exception event is the last one
            }
        } catch (Exception e) {
            // Any other failure, such as parser setup or reading, is rethrown unchecked with its
            // cause.
            throw new RuntimeException("XML PARSE failed: " + e.getMessage(), e);
        }
    }
}
