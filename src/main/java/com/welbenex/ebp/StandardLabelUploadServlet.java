/*
 * Accepts an uploaded standard-label listing over HTTP and records the VSAM file IDs it names as
 * configuration properties. service validates the request and handles a reset on its own, then
 * reads the "encoding" part and uses it to decode the "stdlbl_file" part. parseAndAddToConfig
 * scans the decoded text with STDLBL_PATTERN, stores each qualifying match through EBPConfig under
 * the caller's user name, and clears the label paths cached in EBP; the stored entries form the
 * XML response.
 */
package com.welbenex.ebp;

import com.welbenex.api.utils.APIUtils;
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
public class StandardLabelUploadServlet	extends HttpServlet {
	private static final String EBP_STDLBL_VSAM_PREFIX = "stdlblvsam.";
	private static final String EBP_STDLBL_SEQ_PREFIX = "stdlblseq.";
	/**
	 * MULTILINE lets ^ and $ match at each line, and DOTALL lets the lazy groups cross lines. A
	 * line such as "1   PAY ... FILE IDENTIFIER PAY.MASTER FILE TYPE VSAM" yields file ID "PAY",
	 * identifier "PAY.MASTER" and type "VSAM".
	 */
	private static Pattern STDLBL_PATTERN = Pattern.compile("^[\\w-]\\s{3}(\\w+).*?FILE IDENTIFIER\\s+(.*?)\\s*?FILE TYPE\\s+(.*?)$", Pattern.MULTILINE+Pattern.DOTALL+Pattern.UNICODE_CASE);

	private static final String STANDARD_LABEL_RESET = "StandardLabelsReset";

	private static final String STANDARD_ENCODING = "encoding";
	private static final String STANDARD_LOAD= "stdlbl_load";
	private static final String STANDARD_LBL_FILE = "stdlbl_file";
	private static final String REQPARMS[] = {};
	private static final String DEFAULTS[] = {};
	private static final Pattern REQDATATYPES[] = {};
	private static final String OPTPARMS[] = {STANDARD_LABEL_RESET, STANDARD_ENCODING, STANDARD_LOAD };
	private static final Pattern OPTDATATYPES[] = {};

	@Override
	public void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		String userName = APIUtils.getAuthorizedUser(request);

		EBP.ParmsDict values = new EBP.ParmsDict();

		// checkAll returns true when the parameters fail validation, and then an error document is
		// sent instead.
		if (EBPJavax.checkAll(request, EBP.Services.STANDARDLABELS, REQPARMS, REQDATATYPES, OPTPARMS, OPTDATATYPES, DEFAULTS, values)) {

			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		// A reset request reads none of the uploaded parts.
		if (values.containsKey(STANDARD_LABEL_RESET)) {
			EBPConfig.resetStandardLabelProperties();

			EBPJavax.genXMLDocument("StandardLabelUpload", response, values, true);
			return;
		}

		List<String> textAslines;
		String encoding;
		try {
			Part encodingPart = request.getPart(STANDARD_ENCODING);
			// Only the first line of the encoding part is used, upper-cased; an empty part makes
			// get(0) throw, and the request ends with "Invalid encoding".
			encoding = parseInputStream(encodingPart, StandardCharsets.UTF_8).get(0).toUpperCase();

			Charset.isSupported(encoding);

			textAslines = null;
		} catch (Exception e) {
			EBP.log(values, "HCI001E", "Invalid encoding");
			EBPJavax.genXMLDocument("StandardLabelUpload", response, values, true);
			return;
		}

		try {

			Part inputPart = request.getPart(STANDARD_LBL_FILE);
			// An encoding name that Charset.forName cannot resolve throws here, so it is reported
			// as a file parsing error.
			textAslines = parseInputStream(inputPart, Charset.forName(encoding));

		} catch (Exception e) {

			EBP.log(values, "HCI001E", "Error when parsing the file");
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		EBPJavax.genXMLDocument("StandardLabelUpload", response, parseAndAddToConfig(textAslines, userName), true);
	}

	private EBP.ParmsDict parseAndAddToConfig(List<String> lines, String userName) {

		EBP.ParmsDict values = new EBP.ParmsDict();

		String joinedLines = String.join(System.lineSeparator(), lines);

		java.util.regex.Matcher match = STDLBL_PATTERN.matcher(joinedLines);
		while(match.find()){
			try {
				String fileID = match.group(1);
				// With DOTALL the identifier group can run past its own line, so only the text
				// before the first line separator is kept as the filename.
				int lineEnd = match.group(2).indexOf(System.lineSeparator());
				final String filename = (lineEnd < 0 ? match.group(2) : match.group(2).substring(0, lineEnd)).trim();
				String filetype = match.group(3).trim();
				// Matches whose file ID is NONE are skipped without storing anything.
				if ("NONE".equals(fileID))
					continue;

			// Only VSAM entries whose dataset exists (catalogued in a data library) are stored,
			// under the key "stdlblvsam." followed by the file ID.
			if (filetype.startsWith("VSAM") && (DCB.exists(filename, filename) || java.util.Arrays.stream(com.welbenex.pgm.Utils.DataLib(true)).anyMatch(lib -> DCB.exists(filename, lib)))) {
					EBPConfig.setPropertyString(EBP_STDLBL_VSAM_PREFIX + fileID, filename, userName);
					values.put(EBP_STDLBL_VSAM_PREFIX + fileID, filename);
				}
				// TODO: we haven't handled sequential yet. For now we'll skip them
		
			} catch(Exception e) {
				// A failing match is logged, and the scan goes on with the next one.
				EBP.log(true, "HCI001E", "Issue with uploading of standard labels "+ e.getMessage());
			}
		}

			// after insertion, delete all standard labels paths to force regeneration 
			// during standard labels servlet call
		EBP.standardLabelWithPaths = new ConcurrentHashMap<>();
		// The response holds only the stored labels plus this timestamp.
		values.put("generated", EBP.getDateTime());

		return values;
	}

    private List<String> parseInputStream(Part part, Charset charSet) throws IOException {
        List<String> lines = new ArrayList<String>();
		// Lines are trimmed as read, so an indented label line still starts with the word or
		// hyphen character that STDLBL_PATTERN expects at ^.
		try (InputStreamReader isr = new InputStreamReader(part.getInputStream(), charSet)) {
			if (isr != null)
				try (BufferedReader reader = new BufferedReader(isr)) {
					String line = reader.readLine();
					while (null != line) {
						lines.add(line.trim());
						line = reader.readLine();
					}
				}
		}
        return lines;
    }    
}
