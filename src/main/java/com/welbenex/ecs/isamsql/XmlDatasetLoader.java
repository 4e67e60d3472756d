package com.welbenex.ecs.isamsql;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the record layouts of an XFD (the XML description of a data set that the compiler
 * writes): {@code <dataset>} holds the layouts, each a top-level {@code <group>} or
 * {@code <column>}; a group holds groups and columns; a column's attributes (name, offset,
 * length, usage, piclen, sqltype, place, scale, picstring) make its {@link SqlColumn}.
 * <p>
 * A redefining item has {@code redefines="NAME"}; a WHEN condition (which record a redefinition
 * or layout describes) has {@code when} (EQ, LT, LTEQ, GT, GTEQ, BET, or one of them after "!"),
 * {@code value}, for BET {@code value2}, and for a redefinition {@code whenvar}, the field it
 * tests.
 */
public class XmlDatasetLoader {
    private static final String REDEFINES = " redefines ";
    private static final char SEPARATOR = '\u001d';

    private XmlDatasetLoader() {
    }

    /**
     * The layouts by name, each a map from item key to its SqlColumn (a field) or to the map of
     * its own items (a group), in the order of the file. An item's key is its name, then
     * " redefines " and the redefined name, then the WHEN condition after the character 0x1D as
     * operator, value, value2 and whenvar, each after 0x1D.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, Object>> XmlToFileTableExt(String filename) throws Exception {
        LinkedHashMap<String, LinkedHashMap<String, Object>> layouts = new LinkedHashMap<>();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Keep the parser from reading external entities or an external DTD; setFeature throws if
        // the parser does not recognise a feature, so loading stops instead of going on without
        // it.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser parser = factory.newSAXParser();
        parser.parse(new File(filename), new DefaultHandler() {
            private final Deque<LinkedHashMap<String, Object>> groups = new ArrayDeque<>();
            private int depth;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // Without namespace awareness, the factory's default, localName is empty and the
                // qualified name is used.
                String element = localName == null || localName.isEmpty() ? qName : localName;
                boolean column = element.equalsIgnoreCase("column");
                if (!column && !element.equalsIgnoreCase("group")) {
                    // Depth counts open elements inside a layout whose end tags must not pop a
                    // group; outside any layout nothing is counted, and endElement pops nothing
                    // while the stack is empty.
                    depth += groups.isEmpty() ? 0 : 1;
                    return;
                }
                String key = key(attributes);
                if (groups.isEmpty()) {
                    LinkedHashMap<String, Object> layout = new LinkedHashMap<>();
                    // The layout is keyed by the bare name, not the composite key; a repeated name
                    // replaces the earlier layout but keeps its place in the order.
                    layouts.put(attributes.getValue("name"), layout);
                    if (column)
                        layout.put(key, new SqlColumn(attributes));
                    groups.push(layout);
                } else if (column) {
                    groups.peek().put(key, new SqlColumn(attributes));
                    // A column holds no items, so its end tag only lowers depth and the enclosing
                    // group stays on top.
                    depth++;
                } else {
                    LinkedHashMap<String, Object> group = new LinkedHashMap<>();
                    groups.peek().put(key, group);
                    groups.push(group);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                if (depth > 0)
                    depth--;
                else if (!groups.isEmpty())
                    groups.pop();
            }
        });
        return layouts;
    }

    private static String key(Attributes attributes) {
        // Every group and column needs a name attribute, since new StringBuilder(null) throws
        // NullPointerException. Example: name "REC-A", redefines "REC-B", when "EQ", value "1" and
        // whenvar "TYPE" give "REC-A redefines REC-B", then 0x1D EQ, 0x1D 1, 0x1D with an empty
        // value2, and 0x1D TYPE.
        StringBuilder key = new StringBuilder(attributes.getValue("name"));
        String redefines = attributes.getValue("redefines");
        if (redefines != null)
            key.append(REDEFINES).append(redefines);
        String when = attributes.getValue("when");
        if (when != null) {
            // Condition parts are added only when "when" is present; a missing part becomes empty
            // so each keeps its position.
            for (String part : new String[] { when, attributes.getValue("value"), attributes.getValue("value2"),
                    attributes.getValue("whenvar") })
                key.append(SEPARATOR).append(part == null ? "" : part);
        }
        return key.toString();
    }
}
