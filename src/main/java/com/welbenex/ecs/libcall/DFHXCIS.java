/*
 * Emulates the DFHXCIS EXCI link call by sending a program name and communication area to an HTTP
 * endpoint and copying the reply back into the caller's variables. call turns its arguments into a
 * keyed map, looks up the endpoint URL and optional basic-auth string for the APPLID, posts the
 * request, then splits the reply bytes into the return-code block, an optional message and the new
 * commarea. The instance fields carry state between these steps within one call. setCommArea must
 * run before the reply is unpacked, because it decides whether the commarea goes back into a
 * Variable or a String. I/O failures surface as a RuntimeException rather than as a return code.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

//
// An implementation of the IBM DFHXCIS exci support program
//
public class DFHXCIS implements ICallTarget2
{
	public static final String ENDPOINT_URL_PARAM = "_URL";
	public static final String BASICAUTHSTRING_PARAM = "_BASICAUTHSTRING";
	/**
	 * Endpoint and auth string resolved for the current APPLID; invokeEndpoint reads
	 * applidEndpoint when it opens the connection.
	 */
	private String applidEndpoint;
	private String applidBasicAuth;
	/**
	 * commArea holds the request text and, when the caller passed a String, the reply text;
	 * commAreaVar is the caller's variable that receives the reply, or null.
	 */
	private String commArea;
	private Variable commAreaVar;
	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params)
	{
		int rc = 0;
		try
		{
			HashMap<String, Object> parms = storeParamsAsHashmap(params);
			applidEndpoint = getApplIDEndPoint(parms);
			applidBasicAuth = getApplIDBasicAuthorization(parms);
			
			String progId = getProgId(parms);
			// Request and reply both use the runtime's byte encoding, falling back to ISO-8859-1
			// when none is set.
			String encoding = Variable.getByteEncoding() != null ? Variable.getByteEncoding() : "ISO-8859-1";
			commArea = setCommArea(parms, encoding);
			
			byte[] responseBytes = invokeEndpoint(parms, progId, encoding, commArea);

			setCOBOLProgramReturnCodeMemoryStructures(parms, encoding, responseBytes);
		}
		catch( MalformedURLException ex )
		{
			ex.printStackTrace();
			// Both exception types are rethrown unchecked with only the message, so the caller
			// sees a failure instead of a return code.
			throw new RuntimeException(ex.getMessage());
		}
        catch( IOException ex )
        {
        	ex.printStackTrace();
        	throw new RuntimeException(ex.getMessage());
        }
		
	     
	    // rc is handed to a Context environment as well as returned to the caller.
	    if (programenvironment instanceof Context)
	    	((Context)programenvironment).setReturnCode(rc);
		return rc;
	}
	private void setCOBOLProgramReturnCodeMemoryStructures(HashMap<String, Object> parms,
			String encoding, byte[] responseBytes) throws UnsupportedEncodingException 
	{
		//
		// Now pass the data back to the COBOL Program
		//
		Memory wrkMemory = new UnbufferedMemory(20, "dfhxcis.Wrk");
		Binary wscc_resp_OF_wscc_retcode=new Binary();
		Binary wscc_resp2_OF_wscc_retcode=new Binary();
		Variable wscc_abcode_OF_wscc_retcode=new Variable();
		Binary  wscc_msglen_OF_wscc_retcode=new Binary();
		DataPointer wscc_msgptr_OF_wscc_retcode=new DataPointer();

		Variable wscc_retcode=new Variable();
		// Each field covers a 4-byte slice of the same 20-byte work memory at offsets 0, 4, 8, 12
		// and 16, so filling the 20-byte WSCC-RETCODE group also fills all five fields.
		wscc_resp_OF_wscc_retcode.declare(wrkMemory, 0, 4, "WSCC-RESP", 8, null, wscc_retcode, null, wscc_resp2_OF_wscc_retcode, 67108864);
		wscc_resp2_OF_wscc_retcode.declare(wrkMemory, 4, 4, "WSCC-RESP2", 8, null, wscc_retcode, null, wscc_abcode_OF_wscc_retcode, 67108864);
		wscc_abcode_OF_wscc_retcode.declare(wrkMemory, 8, 4, "WSCC-ABCODE", null, null, wscc_retcode, null, wscc_msglen_OF_wscc_retcode, 0);
		wscc_msglen_OF_wscc_retcode.declare(wrkMemory, 12, 4, "WSCC-MSGLEN", 8, null, wscc_retcode, null, wscc_msgptr_OF_wscc_retcode, 67108864);
		wscc_msgptr_OF_wscc_retcode.declare(wrkMemory, 16, 4, "WSCC-MSGPTR", null, null, wscc_retcode, null, null, 0);
		wscc_retcode.declare(wrkMemory, 0, 20, "WSCC-RETCODE", null, null, null, wscc_resp_OF_wscc_retcode, null, 0);

		Memory msgmemory= new UnbufferedMemory(200, "dfhxcis.errmsg");
		Variable wscc_msg_area= new Variable();
		wscc_msg_area.declare(msgmemory, 0, 200, "WSCC-MSG-AREA", null, null, null, null, null, 0);

		// from marks where the commarea starts in the reply: 20 when no message came back,
		// otherwise 20 plus the message length.
		int from=20;
		byte[] msgBytes=null;
		Object parmValue = parms.get("RETCODE");
		Variable retCodeVar=null;
		if( parmValue instanceof String)
		{
	        String retCode = (String)parmValue;
	        retCode = new String(Arrays.copyOfRange(responseBytes, 0, 20), encoding);
		}
		else
		{
			retCodeVar = (Variable )parmValue;
			// Arrays.copyOfRange pads with zero bytes if the reply is shorter than 20 bytes.
			wscc_retcode.fromByteArray(Arrays.copyOfRange(responseBytes, 0, 20));
			// RETCODE is copied back on every reply, whether or not a message came with it.
			if(wscc_msglen_OF_wscc_retcode.compare(0)>0) //Text message was returned
			{
				// Example: a WSCC-MSGLEN of 30 takes reply bytes 20 to 49 as the message, and the
				// commarea then starts at byte 50.
				msgBytes= Arrays.copyOfRange(responseBytes, 20, 20+wscc_msglen_OF_wscc_retcode.toInt());
				wscc_msg_area.fromByteArray(msgBytes);
				// The pointer field is aimed at the separate 200-byte message area, so the caller
				// reaches the text through WSCC-MSGPTR.
				wscc_msgptr_OF_wscc_retcode.setPointerToAddress(wscc_msg_area);
				from=20+wscc_msglen_OF_wscc_retcode.toInt();
			}
			retCodeVar.move(wscc_retcode);
		}

		// When the commarea came in as a String, the reply goes only to the commArea field,
		// because there is no caller variable to update.
		if(commAreaVar != null)
		{
			commAreaVar.fromByteArray(Arrays.copyOfRange(responseBytes, from, responseBytes.length));
		}
		else
			commArea = new String(Arrays.copyOfRange(responseBytes, from, responseBytes.length), encoding);
	}
	private String setCommArea(HashMap<String, Object> parms,
			String encoding) throws UnsupportedEncodingException 
	{
		Object parmValue = parms.get("COMMAREA");
		String commArea;
		// Reset on every call so that a Variable from an earlier call is never written to when
		// this call passed a String.
		commAreaVar = null;
		if (parmValue instanceof String)
			commArea = (String) parmValue;
		else
		{
			commAreaVar = (Variable) parmValue;
			commArea = new String(commAreaVar.getBytes(), encoding);
		}
		return commArea;
	}
	private String getProgId(HashMap<String, Object> parms)
	{
		Object parmValue = parms.get("PROGRAM");
		String progId;
		if (parmValue instanceof String)
			progId = (String) parmValue;
		else
		{
			Variable v = (Variable) parmValue;
			progId = v.toText();
		}
		return progId;
	}
	private byte[] invokeEndpoint(HashMap<String, Object> parms, String progId,
			String encoding, String commArea) throws IOException,
			MalformedURLException {
		
		URL url = new URL(applidEndpoint);
		String baseAuthString = getApplIDBasicAuthorization(parms);
		 HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		 // The Authorization header is added only when a non-empty auth string was configured for
		 // the APPLID.
		 if (baseAuthString != null && !baseAuthString.isEmpty()) {
		 conn.setRequestProperty("Authorization", "Basic " + baseAuthString);
		 }
		conn.setDoOutput(true);

		conn.setRequestProperty("Accept", "application/json");

		// The body is form-encoded: progId, exci=yes, an optional syncOnReturn=yes, then commarea,
		// with each value percent-encoded through the chosen charset; a program name PROG A
		// becomes progId=PROG+A.
		StringBuilder sb = new StringBuilder();
		sb.append("progId=");
		sb.append(URLEncoder.encode(progId, encoding));

		// Set the EXCI parameter so that APP supports it if necessary
		sb.append("&exci=yes");
		
		// Set syncOnReturn here if needed.
		if (parms.containsKey("SYNCONRETURN")) sb.append("&syncOnReturn=yes");

		sb.append("&commarea=");

		sb.append(URLEncoder.encode(commArea, encoding));
		sb.append(System.lineSeparator());
		// Every value is URL-encoded, so the body is plain ASCII and the writer's default charset
		// does not change its bytes.
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
				conn.getOutputStream()));
		out.write(sb.toString());
		out.flush();
		out.close();

		// HttpURLConnection throws IOException here for an error status, and call turns that into
		// a RuntimeException.
		BufferedInputStream in = new BufferedInputStream(
				conn.getInputStream());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n = -1;
		// The whole reply is read in 1024-byte chunks until end of stream, so the body's length
		// decides where the commarea ends.
		while((n = in.read(buf)) != -1) {
			baos.write(buf, 0, n);
		}
		byte[] responseBytes = baos.toByteArray();
		baos.close();
		in.close();
		return responseBytes;
	}
	
	private HashMap<String, Object> storeParamsAsHashmap(Object[] params)
	{
		HashMap<String, Object> parms;
		// Two call forms are accepted: a single map already keyed by parameter name, or at least
		// nine positional arguments in the fixed order below. Anything else throws.
		if (params == null || params.length < 1)
			throw new RuntimeException("Invalid number of parameters");
		if (params[0] instanceof HashMap<?, ?>)
		{
			@SuppressWarnings("unchecked")
			HashMap<String, Object> parms1 = (HashMap<String, Object>) params[0];
			parms = parms1;
		}
		else
		{
			if (params.length < 9)
				throw new RuntimeException("Invalid number of parameters");
			parms = new HashMap<String, Object>();
			parms.put("APPLID", params[0]);
			parms.put("COMMAREA", params[1]);
			parms.put("DATALENGTH", params[2]);
			parms.put("LENGTH", params[3]);
			parms.put("LINK", params[4]);
			parms.put("PROGRAM", params[5]);
			parms.put("RETCODE", params[6]);
			parms.put("SYNCONRETURN", params[7]);
			parms.put("TRANSID", params[8]);
		}
		return parms;
	}
	private String getApplIDEndPoint(HashMap<String, Object> parms)
	{
		Object parmValue = parms.get("APPLID");
		String applidEndpoint;
		if (parmValue instanceof String)
		{
			String s = (String) parmValue;
			// Property keys are the upper-cased APPLID plus a suffix, so an APPLID of cics1 looks
			// up CICS1_URL.
			applidEndpoint = findProperty(s.toUpperCase() + ENDPOINT_URL_PARAM);
		}
		else
		{
			Variable v = (Variable) parmValue;
			applidEndpoint = findProperty(v.toText().toUpperCase() + ENDPOINT_URL_PARAM);
		}
		return applidEndpoint;
	}
	private String getApplIDBasicAuthorization(HashMap<String, Object> parms)
	{
		Object parmValue = parms.get("APPLID");
		String applidBasicAuth;
		if (parmValue instanceof String)
		{
			String s = (String) parmValue;
			// Same lookup with the _BASICAUTHSTRING suffix; a null result means no Authorization
			// header is sent.
			applidBasicAuth = findProperty(s.toUpperCase() + BASICAUTHSTRING_PARAM);
		}
		else
		{
			Variable v = (Variable) parmValue;
			applidBasicAuth = findProperty(v.toText().toUpperCase() + BASICAUTHSTRING_PARAM);
		}
		return applidBasicAuth;
	}
	private static String findProperty(String propKey) 
	{
		// The system property is checked first under the key passed in. The global parameter and
		// deploy.properties are consulted in that order.
		String propValue = System.getProperty(propKey);
		// Returns null when no source has the key.
		if (propValue == null)
		{
			propValue = RuntimeEnvironment.getGlobalParameter(propKey);
			if (propValue == null)
			{
				// deploy.properties is reloaded from the classpath on each lookup that gets this
				// far. A missing file or a read error is reported and leaves the result null.
				try (InputStream input = DFHXCIS.class.getClassLoader().getResourceAsStream("deploy.properties")) 
				{
					Properties prop = new Properties();
					if (input==null)
						System.err.println("Unable to find deploy.properties on classpath");
					else
					{
					    //load a properties file
					    prop.load(input);
					    propValue = prop.getProperty(propKey);
					}
				}
				catch( IOException ex )
				{
					ex.printStackTrace();
				}
			}
		}
		return propValue;
	}
}
