package com.welbenex.ebp;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import com.welbenex.api.utils.APIUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The request checking and XML response helpers of the EBP servlets (javax.servlet).
 */
public class EBPJavax {

	/**
	 * Identifies the caller and checks the request parameters.
	 * <p>
	 * The caller: the user the container logged in (SYSUID) with the EBP roles it has and, with a
	 * security system, its groups (SYSGID, comma separated); else, with a security system, the
	 * user of a Basic Authorization header, who must authenticate.
	 * <p>
	 * Each parameter must be one of reqParms/optParms (a name, or a ^regular expression$ that the
	 * name matches); a non-empty value must match its type. Empty values are left out. Missing
	 * required parameters are errors; missing optional ones get their non-empty default.
	 * @return true on an error, whose code and message are in values
	 */
	public static boolean checkAll(HttpServletRequest request, EBP.Services svc, String[] reqParms, Pattern[] reqTypes,
			String[] optParms, Pattern[] optTypes, String[] defaults, EBP.ParmsDict values) {
		// Identification runs first, so a failed authentication ends the check before any
		// parameter is looked at.
		if (identify(request, values))
			return true;
		// Guards against a container that returns no enumeration.
		List<String> given = request.getParameterNames() == null ? new ArrayList<>()
				: Collections.list(request.getParameterNames());
		for (String name : given) {
			String value = request.getParameter(name);
			Pattern type;
			// Required names are tried before optional ones. A "^..." entry must match the whole
			// name, because String.matches is used.
			int i = find(name, reqParms);
			if (i >= 0) {
				// A types array shorter than its names array leaves the later names without a type
				// check.
				type = i < reqTypes.length ? reqTypes[i] : null;
			} else {
				i = find(name, optParms);
				if (i < 0) {
					// Any parameter not listed makes the whole request an error.
					EBP.log(values, "HCI701E", name, svc);
					return true;
				}
				type = i < optTypes.length ? optTypes[i] : null;
			}
			// Empty values are skipped before the type check and never stored. A required
			// parameter given empty is therefore reported as missing.
			if (value == null || value.isEmpty())
				continue;
			if (type != null && !type.matcher(value).matches()) {
				EBP.log(values, "HCI702E", value, name);
				return true;
			}
			values.put(name, value);
		}
		// A literal name is found by its key. A "^..." requirement is met by any given name that
		// matches it and was stored.
		for (String required : reqParms) {
			boolean found = values.containsKey(required);
			for (String name : given)
				found |= required.startsWith("^") && values.containsKey(name) && name.matches(required);
			if (!found) {
				EBP.log(values, "HCI703E", required);
				return true;
			}
		}
		if (defaults != null) {
			// Defaults line up with optParms by index. An empty or null default leaves the key
			// out.
			for (int i = 0; i < defaults.length && i < optParms.length; i++) {
				if (!values.containsKey(optParms[i]) && defaults[i] != null && !defaults[i].isEmpty())
					values.put(optParms[i], defaults[i]);
			}
		}
		return false;
	}

	private static int find(String name, String[] parms) {
		if (parms == null)
			return -1;
		for (int i = 0; i < parms.length; i++) {
			String p = parms[i];
			if (p.equals(name) || (p.startsWith("^") && name.matches(p)))
				return i;
		}
		return -1;
	}

	/** Puts SYSUID and SYSGID of the caller; true (with the error in values) if a given user does not authenticate. */
	private static boolean identify(HttpServletRequest request, EBP.ParmsDict values) {
		String user = request.getRemoteUser();
		List<String> groups = new ArrayList<>();
		if (user != null) {
			if (request.isUserInRole(EBP.ADMINROLE))
				groups.add(EBP.ADMINROLE);
			if (request.isUserInRole(EBP.USERROLE))
				groups.add(EBP.USERROLE);
			if (EBP.OurRAC != null) {
				// Groups are looked up under the upper-cased user name.
				List<String> racGroups = EBP.OurRAC.GetGroupsForUser(user.toUpperCase());
				if (racGroups != null)
					groups.addAll(racGroups);
			}
		} else if (EBP.OurRAC != null) {
			String auth = request.getHeader("Authorization");
			if (auth == null || !auth.startsWith("Basic "))
				return false;
			String[] credentials = APIUtils.getBasicCredentials(auth);
			// Credentials that cannot be decoded are sent to Authenticate as an empty user and
			// password.
			user = credentials == null ? "" : credentials[0];
			List<String> racGroups = EBP.OurRAC.Authenticate(user, credentials == null ? "" : credentials[1]);
			if (racGroups == null) {
				EBP.log(values, "HCI001E", "Could not authenticate user " + user);
				// genError() sends this status instead of 400.
				values.put("status", "401");
				return true;
			}
			groups.addAll(racGroups);
		} else {
			// Without a container login and without a security system, the caller stays anonymous.
			return false;
		}
		values.put("SYSUID", user);
		values.put("SYSGID", String.join(",", groups));
		return false;
	}

	/** An error document (HTTP 400, or the status in values) with the code and message of values. */
	public static void genError(HttpServletResponse response, String uri, EBP.ParmsDict values) {
		int status = HttpServletResponse.SC_BAD_REQUEST;
		String s = values.get("status");
		// Order of choice: a three-digit status in values, then 403 for HCI175E, else 400.
		if (s != null && s.matches("[0-9]{3}"))
			status = Integer.parseInt(s);
		else if ("HCI175E".equals(values.get("code")))
			status = HttpServletResponse.SC_FORBIDDEN;
		try {
			response.setStatus(status);
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			out.println("<error timestamp=\"" + EBP.getTimestamp(null) + "\">");
			out.println("<uri>" + EBP.escape(uri) + "</uri>");
			out.println("<code>" + EBP.escape(values.get("code")) + "</code>");
			out.println("<message>" + EBP.escape(values.get("message")) + "</message>");
			out.println("</error>");
			out.flush();
		} catch (IOException e) {
			EBP.log(true, "HCI004S", "EBP internal error - the error response could not be written: " + e.getMessage());
		}
	}

	/** @param xml true: an XML document; false: "key=value" lines */
	public static void genXMLDocument(String root, HttpServletResponse response, EBP.ParmsDict values, boolean xml) {
		genDocument(root, response, values, xml ? "text/xml" : "text/plain");
	}

	/**
	 * The response document &lt;rootresponse timestamp=".."&gt;&lt;key&gt;value&lt;/key&gt;...,
	 * or for another content type than text/xml the lines key=value. Keys that are no XML names
	 * become &lt;value name="key"&gt;.
	 */
	static void genDocument(String root, HttpServletResponse response, EBP.ParmsDict values, String saveAs) {
		// A null type, or any type ending in "xml" (for example "application/xml"), is sent as
		// text/xml.
		boolean xml = saveAs == null || saveAs.endsWith("xml");
		try {
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType(xml ? "text/xml" : saveAs);
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			if (xml) {
				out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
				out.println("<" + root + "response timestamp=\"" + EBP.getTimestamp(null) + "\">");
			}
			for (String key : values.allKeys()) {
				String value = values.get(key);
				if (!xml)
					out.println(key + "=" + (value == null ? "" : value));
				else if (key.matches("[A-Za-z_][A-Za-z0-9_.-]*"))
					out.println("<" + key + ">" + EBP.escape(value) + "</" + key + ">");
				else
					out.println("<value name=\"" + EBP.escape(key) + "\">" + EBP.escape(value) + "</value>");
			}
			if (xml)
				out.println("</" + root + "response>");
			out.flush();
		} catch (IOException e) {
			EBP.log(true, "HCI004S", "EBP internal error - the response could not be written: " + e.getMessage());
		}
	}

	/**
	 * Reads an XML body whose root holds &lt;key&gt;value&lt;/key&gt; elements into values (only
	 * allowed keys). An empty body is no error.
	 * @return true if the body is no well-formed XML
	 */
	static boolean parseXmlStream(InputStream in, String[] allowed, EBP.ParmsDict values) {
		try {
			byte[] body = in.readAllBytes();
			// A blank body sets nothing and counts as success.
			if (new String(body, StandardCharsets.UTF_8).trim().isEmpty())
				return false;
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// A body with a DOCTYPE fails to parse, so this method returns true.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			Document doc = b.parse(new java.io.ByteArrayInputStream(body));
			// Only direct children of the root are read. Deeper elements contribute only through
			// getTextContent(), which joins all nested text.
			NodeList children = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				String key = ((Element) n).getTagName();
				if (key.equals("value") && ((Element) n).hasAttribute("name"))
					key = ((Element) n).getAttribute("name");
				// Keys that are not allowed are dropped without an error. With allowed null,
				// nothing is stored.
				if (find(key, allowed) >= 0)
					values.put(key, n.getTextContent().trim());
			}
			return false;
		} catch (Exception e) {
			// Read errors land here as well and are reported as invalid XML.
			EBP.log(true, "HCI001E", "Request body is not valid XML: " + e.getMessage());
			return true;
		}
	}
}
