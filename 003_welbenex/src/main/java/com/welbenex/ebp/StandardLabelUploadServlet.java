/*
 * Accepts a multipart upload of a standard label listing and records VSAM file identifiers in the
 * configuration. service validates the optional parameters, then either resets the stored label
 * properties or reads the encoding part as UTF-8 and the label file part in that encoding. The
 * file lines go to parseAndAddToConfig, which writes each accepted entry to EBPConfig and to the
 * returned dictionary, then replaces EBP.standardLabelWithPaths with an empty map. Every outcome
 * is answered with an XML document or an error response.
 */
package com.welbenex.ebp;

import com.welbenex.jcl.DCB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

@MultipartConfig
public class StandardLabelUploadServlet extends HttpServlet {

	private final static String EBP_STDLBL_VSAM_PREFIX = "stdlblvsam.";
	private final static String EBP_STDLBL_SEQ_PREFIX = "stdlblseq.";
	/**
	 * MULTILINE makes ^ and $ line anchors and DOTALL lets the lazy spans cross lines. Group 1 is
	 * the word after one word or hyphen character and three whitespace characters, group 2 runs
	 * from "FILE IDENTIFIER" up to "FILE TYPE", and group 3 is the rest of that line.
	 */
	private static Pattern STDLBL_PATTERN = Pattern.compile("^[\\w-]\\s{3}(\\w+).*?FILE IDENTIFIER\\s+(.*?)\\s*?FILE TYPE\\s+(.*?)$", Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
	private final static String STANDARD_LABEL_RESET = "StandardLabelsReset";
	private final static String STANDARD_ENCODING = "encoding";
	private final static String STANDARD_LOAD = "stdlbl_load";
	private final static String STANDARD_LBL_FILE = "stdlbl_file";

	private static final String[] REQPARMS = new String[] { };
	private static final String[] DEFAULTS = new String[] { };
	private static final Pattern[] REQDATATYPES = new Pattern[] { };
	private static final String[] OPTPARMS = new String[] { STANDARD_LABEL_RESET, STANDARD_ENCODING, STANDARD_LOAD };
	private static final Pattern[] OPTDATATYPES = new Pattern[] { };

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		List<String> userLines;

		EBP.ParmsDict values = new EBP.ParmsDict();

		// A true result means validation failed; the error document is sent and nothing else runs.
		if (EBPJavax.checkAll(request,
				EBP.Services.STANDARDLABELS,
				REQPARMS, REQDATATYPES,
				OPTPARMS, OPTDATATYPES,
				DEFAULTS, values)) {
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		// A reset request takes precedence; no parts are read.
		if (values.containsKey(STANDARD_LABEL_RESET)) {
			EBPConfig.resetStandardLabelProperties();
			EBPJavax.genXMLDocument("StandardLabelUpload", response, values, true);
			return;
		}

		String encoding;
		try {
			// Only the first line of the encoding part is used, uppercased; an empty part makes
			// get(0) throw, which is reported as an invalid encoding.
			encoding = parseInputStream(request.getPart(STANDARD_ENCODING), StandardCharsets.UTF_8).get(0).toUpperCase();
			// throws for an illegal charset name
			Charset.isSupported(encoding);
			userLines = null;
		} catch (Exception e) {
			EBP.log(values, "HCI001E", "Invalid encoding");
			EBPJavax.genXMLDocument("StandardLabelUpload", response, values, true);
			return;
		}

		try {
			userLines = parseInputStream(request.getPart(STANDARD_LBL_FILE), Charset.forName(encoding));
		} catch (Exception e) {
			EBP.log(values, "HCI001E", "Error when parsing the file");
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		//parse the file
		EBPJavax.genXMLDocument("StandardLabelUpload", response, parseAndAddToConfig(userLines), true);
	}

	private EBP.ParmsDict parseAndAddToConfig(List<String> lines) {
		EBP.ParmsDict values = new EBP.ParmsDict();
		String joinedLines = String.join(System.lineSeparator(), lines);
		Matcher match = STDLBL_PATTERN.matcher(joinedLines);

		while (match.find()) {
			try {
				String fileID = match.group(1);
				String filename = match.group(2);
				// Group 2 can span several lines, so the name is cut at the first separator; if
				// the name and "FILE TYPE" share a line, indexOf returns -1, substring throws, and
				// the catch below logs and skips that entry.
				filename = filename.substring(0, filename.indexOf(System.lineSeparator())).trim();
				String filetype = match.group(3).trim();

				// Entries whose identifier is NONE are ignored.
				if (!"NONE".equals(fileID)) {
					if (filetype.startsWith("VSAM") && DCB.exists(filename, filename)) { //only existing VSAM files are registered
						EBPConfig.setPropertyString(EBP_STDLBL_VSAM_PREFIX + fileID, filename);
						values.put(EBP_STDLBL_VSAM_PREFIX + fileID, filename);
					}
				} 
			} catch (Exception e) { //adding a generic catch so we don't blow up the main block
				EBP.log(true, "HCI001E", "Issue with uploading of standard labels " + e.getMessage());
			}
		}

		EBP.standardLabelWithPaths = new ConcurrentHashMap<>();
		// The response carries a timestamp in addition to the registered entries.
		values.put("generated", EBP.getDateTime());

		return values;
	}

	private List<String> parseInputStream(Part part, Charset charset) throws IOException {
		List<String> lines = new ArrayList<String>();
		try (
				InputStreamReader isr = new InputStreamReader(part.getInputStream(), charset);
				) {
			if (isr != null) {
				try (BufferedReader reader = new BufferedReader(isr)) {
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						// Trimming strips leading blanks, so a listing line must begin with the
						// label character itself for the ^ anchor in STDLBL_PATTERN to match.
						lines.add(line.trim());
					}
				}
			}
		}
		return lines;
	}

}
