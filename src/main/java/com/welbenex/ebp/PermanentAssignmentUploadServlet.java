/*
 * Accepts a multipart upload holding a "file" part of assignment lines and a "class" part naming a
 * job class, and stores each accepted line as a permanent assignment property for that class. The
 * service method checks, in order, that a class was given, that the file has lines, that the class
 * is configured and that its job type is JCS; the first failing check sends an error response and
 * returns with nothing stored. AssignStatementParser then splits the lines into accepted cards and
 * unparsable lines. Accepted cards go to EBPConfig under the uploading user's name, and
 * genResponse reports both lists as XML.
 */
package com.welbenex.ebp;

import com.welbenex.api.utils.APIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

@MultipartConfig
public class PermanentAssignmentUploadServlet extends HttpServlet {
	    
	public static final String EBP_PERMANENT_ASSIGN_PREFIX = "permanentAssgn.";
	
	public void service(HttpServletRequest request, HttpServletResponse response)
	  throws IOException, ServletException 
	{
		final String userName = APIUtils.getAuthorizedUser(request);
		String className = null;
		List<String> parseFileLines = new ArrayList<>();
		// Parts are taken in request order, so if more than one part is named "file", only the
		// last one's lines are kept.
		for (Part part : request.getParts()) {
	        final String name = part.getName();
	        if (name.equals("file")) { 
	        	parseFileLines = parseInputStream (part);
	        } else if(name.equals("class")) {
	        	try {
	        		className = parseInputStream (part).get(0).toUpperCase();
	        	} catch (Exception e) {
	        		className = null;
	        	}
	        }
	    }

		// Check for jobclass
		EBP.ParmsDict values = new EBP.ParmsDict(); 
		if(className==null) {
			EBP.log(values, "HCI703E",new Object[]{"class"});
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		if(parseFileLines.isEmpty()) {
			EBP.log(values,"HCI001E",new Object[] {"No file found or is empty"});
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}
		
		// Ensure "className" is already in our EBP configuration
		final JobClass jobClassInSystem = EBP.getJobClass(className);
		if(jobClassInSystem==null) {
			EBP.log(values, "HCI706E",new Object[]{className});
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}
		
		// Only JCS Job Types are supported here
		if(!jobClassInSystem.getJobType().equals("JCS")) {
			EBP.log(values,"HCI722E",new Object[] {"JCS",className});
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		final AssignStatementParser parser = new AssignStatementParser (parseFileLines);
		parser.parse();
		
		// Only accepted cards are stored; unparsable lines are just echoed back in the response.
		addToConfig (className,parser.acceptedAssignCards,userName);
		
		genResponse (response, parser.unparsableLines, parser.acceptedAssignCards);
		
	}
	
	private void addToConfig (String className, List<AssignStatementParser.AssignCard> successfulyParsedAssignCards, String userName) {
		
		for(AssignStatementParser.AssignCard assgnCard : successfulyParsedAssignCards) {
			// For class "ABC" and a card with logical unit "SYSOUT", the key is
			// "permanentAssgn.ABC.SYSOUT".
			final String propertyKey = EBP_PERMANENT_ASSIGN_PREFIX+className+"."+assgnCard.logicalUnitName;
			EBPConfig.setPropertyString(propertyKey,assgnCard.assignStatement,userName);
		}
		
	}
	
	private static void genResponse(HttpServletResponse response, List<String> unparsableLines, List<AssignStatementParser.AssignCard> successfullLines) {

		final String service = "PermanentAssignmentUploadServlet";
		
		response.setContentType("text/xml");	
		// Status is 200 whenever the checks in service pass, even if every line was unparsable;
		// the counts in the result element tell the caller how many lines failed.
		response.setStatus(HttpServletResponse.SC_OK);
		
		try {
			final PrintWriter out;

			out = response.getWriter();
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			out.println("<"+service+"response timestamp=\"" + EBP.getTimestamp(null) + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"ebp.xsd\">");

			out.println("<result>Result of the parsing was: "+successfullLines.size()+" were successfully applied and "+unparsableLines.size()+" unsuccessfuly parsed</result>");

			if(!successfullLines.isEmpty()) {
				out.println("<succesfullyParsed>");
				for(AssignStatementParser.AssignCard assgnCard : successfullLines) {
					out.println("<succesfullyParsedLine>"+escapeXml(assgnCard.assignStatement)+"</succesfullyParsedLine>");
				}
				out.println("</succesfullyParsed>");
			}
			
			if(!unparsableLines.isEmpty()) {
				out.println("<unsupported>");
				for(String line : unparsableLines) {
					out.println("<errorLine>"+escapeXml(line)+"</errorLine>");
				}
				out.println("</unsupported>");
			}
			
			out.println("</"+service+"response>");
		} catch (IOException e) {
			EBP.log(true,"HCI004S",new Object[]{"EBP Internal Error - error during generation of servlet response"});
		}

	}
	
	// Escapes uploaded text so it cannot alter the XML response structure
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first; done later, it would turn the entities made by the
		// other replacements into "&amp;lt;" and the like.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	private List<String> parseInputStream (Part p) throws IOException  {
		final List<String> lines = new ArrayList<>();
		// No charset is passed, so bytes are decoded with the platform default; each line is
		// trimmed before it is returned.
		try ( InputStreamReader isr = new InputStreamReader (p.getInputStream()) ) {
			if(isr!=null)
				try ( BufferedReader br = new BufferedReader(isr) ) {
					for(String line = br.readLine(); line != null; line = br.readLine()) {
						lines.add(line.trim());
	    			}
				}
		}
		return lines;
	}

}
