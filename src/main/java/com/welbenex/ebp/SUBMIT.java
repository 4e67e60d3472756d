package com.welbenex.ebp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

/**
 * The SUBMIT EBP service submits the job deck contained in the request body.
 *
 * Note that the call is a PUT (or POST), has no required parameters and
 * includes a valid job deck in the body.
 */

public class SUBMIT extends HttpServlet {
	private static final long serialVersionUID = 1008L;
	// Required parameters
	private static final String[] REQPARMS = {};
	// Required data types
	private static final Pattern[] REQDATATYPES = {};
	// Optional parameters
	private static final String[] OPTPARMS = { "deck", "class", "hold", "scan", "copy", "generate", "type","^[a-zA-Z0-9_$]+$" };
	/**
	 * Patterns pair with OPTPARMS by index. Flag 2 is Pattern.CASE_INSENSITIVE, so "YES" matches
	 * (yes|no) and class accepts lower case.
	 */
	private static final Pattern[] OPTDATATYPES = { Pattern.compile(".*"), Pattern.compile("[A-Z0-9]+", 2),
			Pattern.compile("(yes|no)", 2), Pattern.compile("(yes|no)", 2), Pattern.compile("(yes|no)", 2),
	Pattern.compile("(jcl|xml|text)",2),Pattern.compile("(JCL|JCS|JEC|COBOL|JAVA|PYTHON|SCRIPT)", 2),Pattern.compile(".*")};
	private static final String AUTHENTICATION_SCHEME = "Basic"; // Only basic auth is supported

	// Optional default values (if the parameter is not specified)
	private static final String[] OPTDEFAULTS = { "", "", "no", "no", "no", "text" };

	/**
	 * This is the service routine which accepts the incoming HTTP request
	 *
	 * @param request  The HttpServletRequest pointing at the incoming
	 *                 request
	 * @param response The HttpServlet response which is returned.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		EBP.ParmsDict values = new EBP.ParmsDict();
		// The cached request serves both the parameter checks and the body read below.
		MultiReadHttpServletRequest requestCached = new MultiReadHttpServletRequest(request);
		String encoding = requestCached.getCharacterEncoding();
		// A missing or blank request encoding falls back to the default job charset. The same name
		// then decodes the body and submits each job.
		if(encoding == null || encoding.trim().isEmpty()) {
			encoding = EBPConfig.getDefaultJobCharset().name();
		}
		
		if(!Charset.isSupported(encoding)) {
			EBP.log(values, "HCI184E",encoding);
			EBPJavax.genError(response, requestCached.getRequestURI(), values);
			return;
		}
		// Authenticate the caller
		String basicAuth = request.getHeader("Authorization"); // The Authorization header includes base64 encoded
																// username:password
		if (!authenticate(basicAuth, values)) {
			EBP.log(values, "HCI001E", "Could not authenticate user " + values.get("authUser"));
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		// Check for the required fields. If there's an error return an error document.
		if (EBPJavax.checkAll(requestCached, EBP.Services.SUBMIT, REQPARMS, REQDATATYPES, OPTPARMS, OPTDATATYPES,
				OPTDEFAULTS, values)) {
			EBPJavax.genError(response, requestCached.getRequestURI(), values);
			return;
		}

		// If the method is not a PUT or POST then return an error.
		if (!requestCached.getMethod().equalsIgnoreCase("PUT") && !requestCached.getMethod().equalsIgnoreCase("POST")) {
			EBP.log(values, "HCI704E");
			EBPJavax.genError(response, requestCached.getRequestURI(), values);
			return;
		}

		// If a user id was passed in, record it as the submitting user
		if ((values.get("user")) != null)
			values.put("ETP_JOB_SUBMIT_USER", values.get("user"));

		// Make (or expand) the JCL in as a standalone
		List<SingleJCLJob> standaloneJobs = new ArrayList<>();
		List<String> jobLines = parseInputStreamIntoLines(requestCached.getInputStream(), encoding);
		try {
			 final  EBP.JobType jobType = findJobType(jobLines, values.get("type"));
			 if (jobType == EBP.JobType.JCS) {
				 JCSPreProcessor jobParser = new JCSPreProcessor();
				 standaloneJobs = jobParser.parse(jobLines, encoding, values);
				 
			 }else if(jobType == EBP.JobType.JCL) {
				 JCLPreProcessor jclPreProcessor = new JCLPreProcessor();
				 standaloneJobs = jclPreProcessor.parse(jobLines,encoding,values);
			 }else {
				 standaloneJobs.add(new SingleJCLJob(jobLines, values, encoding));
			 }
		} catch (Exception e) {
			values.put("message", e.getMessage());
			values.put("code", "HCI003S");
			EBPJavax.genError(response, requestCached.getRequestURI(), values);
			return;
		}

		// Attempt to submit the job
		for(SingleJCLJob job : standaloneJobs) {
			values = submitJob(requestCached, response, job, encoding);
			if (values == null)
				return;
		}
		// values now belongs to the last job, so the document and the log line below describe only
		// that job.
		EBPJavax.genXMLDocument("submit", response, values, true);
		
		
		EBP.log(true, "HCI001D", "Submit job '" + values.get("job") + "' name '" + values.get("jobname") + "' queued to class '" + values.get("class") + "'");
	}

	private EBP.ParmsDict submitJob(HttpServletRequest request, HttpServletResponse response, final SingleJCLJob job, String encoding)
			throws NumberFormatException, UnsupportedEncodingException {
			final EBP.ParmsDict values = job.values;
			int rc = EBP.submitJobWithCharset(job.getInputStream(encoding), values, Charset.forName(encoding));
			// Job will be executed on the ETP server in this call.
			switch (rc) {
			case 0:
				// A missing or non-numeric "job" value throws NumberFormatException out of
				// service.
				int jn = Integer.parseInt(values.get("job"));
				EBP.log(values, "HCI151I", jn, values.get("jobname"));
				break;
			case 201:
				EBP.log(values, "HCI706E", values.get("class"));
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 202:
				EBP.log(values, "HCI722E", values.get("jobtype"), values.get("class"));
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 203:
				EBP.log(values, "HCI705E", values.get("class"), values.get("jobtype"),
						values.get("decktype"));
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 204:
				EBP.log(values, "HCI707E", values.get("jobtype"));
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 205:
				EBP.log(values, "HCI708E", values.get("message"), values.get("class"));
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 206:
				EBP.log(values, "HCI731E");
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 207:
				EBP.log(values, "HCI175E", values.get("SYSUID"), "SUBMIT", "JOB CLASS", values.get("class"));
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			default:
				break;

			}
	
		return values;
	}

	private List<String> parseInputStreamIntoLines(InputStream inputStream, String encoding) throws IOException {
		List<String> lines = new ArrayList<>();
		
		String line;
		try (InputStreamReader inputreader = new InputStreamReader(inputStream, encoding);
				BufferedReader reader = new BufferedReader(inputreader);) {
			while ((line = reader.readLine()) != null) {
				// A bare "deck=" line of exactly 5 characters is kept as it is.
				if (line.length() > 5 && line.startsWith("deck="))
					line = line.substring(5); // Strip off the 'deck=' that may be included in the JCL
				// Lines are cut after decoding, so the limit is 80 characters. An 85-character
				// line keeps its first 80.
				if (line.length() > 80)
					line = line.substring(0, 80); // Limit the JCL lines to 80 bytes in length
				lines.add(line);
			}
		}
	
		// Returns a new list.
		return lines.stream().collect(Collectors.toList());
	}

	

	private boolean authenticate(String basicAuth, EBP.ParmsDict values) {
		try {
			// replaceFirst takes a regex. "Basic " has no special characters, so this strips the
			// first occurrence of that prefix.
			String encodedUserPassword = basicAuth.replaceFirst(AUTHENTICATION_SCHEME + " ", "");
			String usernameAndPassword = new String(Base64.getDecoder().decode(encodedUserPassword.getBytes()));
			int colon = usernameAndPassword.indexOf(':');
			String username = usernameAndPassword.substring(0, colon);
			String password = usernameAndPassword.substring(colon + 1);
			// With no RAC configured, every caller is accepted and a non-blank user name becomes
			// SYSUID.
			if (EBP.OurRAC != null && EBP.OurRAC.Authenticate(username, password) == null) {
				values.put("authUser", username);
				return false;
			} else if(username != null && ! username.trim().isEmpty()) {
				values.put("SYSUID", username);
			}
			return true;
		} catch (Exception e) {
			// A missing header, bad Base64 or a value without a colon all throw and land here, so
			// such callers pass only when OurRAC is null.
			return EBP.OurRAC == null; // Authentication is disabled only if no RAC is configured
		}
	}
    /** The kind of deck that its lines show, else the type the caller asked for (a JAVA job's jar). */
    private EBP.JobType findJobType(List<String> lines, String requested) {
    	EBP.JobType type = null;
    	for(String aLine : lines) {
    		// Order matters. "// " is tested before "//", so "// EXEC" means JCS and "//STEP"
    		// means JCL. The first line matching any rule decides the type.
    		if (aLine.startsWith("// ") || aLine.startsWith("*")) {
    			type = EBP.JobType.JCS;
    			break;
    		}else if(aLine.startsWith("//")) {
    		    type = EBP.JobType.JCL;
    		    break;
    		}else if(aLine.length() > 1 && aLine.charAt(0) == 0x5) {
    			type = EBP.JobType.COBOL;
    			break;
    		}else if(aLine.startsWith("#!/usr/bin/python")) {
    			type = EBP.JobType.PYTHON;
    			break;
    		}else if(aLine.startsWith("#!/bin/sh") || aLine.startsWith("#!/bin/bash") || aLine.startsWith("#!/bin/csh")) {
    			type = EBP.JobType.SCRIPT;
    			break;
    		}
    	}
    	if(type != null)
    		return type;
    	// valueOf throws IllegalArgumentException for a name that is not a JobType. service
    	// reports that, like the throw below, as HCI003S.
    	if(requested != null)
    		return EBP.JobType.valueOf(requested.toUpperCase());
    	throw new IllegalArgumentException("Could not find Job Type");
    }

}
