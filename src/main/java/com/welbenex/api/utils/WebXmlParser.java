package com.welbenex.api.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the security constraints of the web application's WEB-INF/web.xml: which URL patterns
 * the users of which roles may call.
 */
public final class WebXmlParser {

    private static final String WEB_XML = "/WEB-INF/web.xml";

    /**
     * volatile, so a context set on the filter's thread is seen by the request threads.
     */
    private static volatile ServletContext servletContext;

    private WebXmlParser() {
    }

    /**
     * The web application whose web.xml is read (set by the REST API's AuthenticationFilter).
     */
    public static void setServletContext(ServletContext context) {
        servletContext = context;
    }

    /**
     * @param roles the user's roles (RAC groups), compared ignoring case
     * @return the URL patterns of every security constraint that names one of the roles (or the
     *         role "*"), in the order of web.xml, each once; empty when web.xml cannot be read
     */
    public static List<String> getUrlPatternsForRoles(List<String> roles) {
        // Insertion order keeps the web.xml order, and the set drops a pattern named by two
        // constraints.
        Set<String> urlPatterns = new LinkedHashSet<>();
        Set<String> wanted = new LinkedHashSet<>();
        if (roles != null) {
            for (String role : roles) {
                if (role != null) {
                    // Roles are upper-cased once with Locale.ROOT, so the comparison below ignores
                    // case the same way in every default locale.
                    wanted.add(role.trim().toUpperCase(Locale.ROOT));
                }
            }
        }
        // Read once into a local, so the null check and the use see the same context.
        ServletContext context = servletContext;
        if (context == null) {
            return new ArrayList<>(urlPatterns);
        }
        try (InputStream in = context.getResourceAsStream(WEB_XML)) {
            if (in == null) {
                return new ArrayList<>(urlPatterns);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // a DOCTYPE's DTD is not fetched
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = factory.newDocumentBuilder().parse(in);
            // The "*" namespace finds the elements whether web.xml declares a namespace or none.
            NodeList constraints = doc.getElementsByTagNameNS("*", "security-constraint");
            for (int i = 0; i < constraints.getLength(); i++) {
                Element constraint = (Element) constraints.item(i);
                boolean allowed = false;
                for (String roleName : texts(constraint, "role-name")) {
                    // A role-name of "*" grants the constraint's patterns to every caller, even
                    // one with no roles.
                    if ("*".equals(roleName) || wanted.contains(roleName.toUpperCase(Locale.ROOT))) {
                        allowed = true;
                    }
                }
                if (allowed) {
                    urlPatterns.addAll(texts(constraint, "url-pattern"));
                }
            }
        } catch (Exception e) {
            // an unreadable web.xml grants no URL pattern
        }
        return new ArrayList<>(urlPatterns);
    }

    private static List<String> texts(Element parent, String tag) {
        List<String> values = new ArrayList<>();
        // This searches all descendants, so the url-patterns of every web-resource-collection of
        // the constraint are collected.
        NodeList nodes = parent.getElementsByTagNameNS("*", tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Values are trimmed, so whitespace around a role name or pattern in web.xml does not
            // matter.
            values.add(node.getTextContent().trim());
        }
        return values;
    }
}
