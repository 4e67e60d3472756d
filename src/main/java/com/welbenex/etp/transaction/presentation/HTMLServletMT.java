/*
 * Serves terminal-style transactions over HTTP, keeping separate state for each browser tab
 * through the request parameter "btsg". That token is appended to several session attribute names,
 * so one session can hold a presenter, a terminal bridge facility, a servlet environment and a
 * program manager for each tab. doGet drops those objects so the request rebuilds them, then both
 * methods go through doPost, which registers an MBean around doPost2. doPost2 returns a start page
 * when no token is sent. Otherwise it marks the token as busy, builds or reloads the per-token
 * objects and runs transactions in a loop while the facility reports an immediate next one. EXCI
 * requests ("exci=yes") get a binary reply instead of a rendered screen, and the session is
 * invalidated on failure or when no next transaction remains.
 */
package com.welbenex.etp.transaction.presentation;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.presentation.basic.BasicFormPresenter;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.BMSController;
import com.welbenex.etp.presentation.controller.bms.html.HTMLFormProducer;
import com.welbenex.etp.presentation.controller.bms.json.JSONFormProducer;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;
import com.welbenex.etp.presentation.html.HTMLFormRequest;
import com.welbenex.etp.presentation.json.JSONFormPresenter;
import com.welbenex.etp.transaction.bridge.DefaultTaskInfo;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTerminalInfo;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.CommContainer;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.services.NationalLanguage;
import com.welbenex.etp.transaction.utils.MBeanUtils;
import com.welbenex.etp.transaction.websocket.HttpSessionCollector;
import com.welbenex.etp.transaction.websocket.RetrieveDataHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.security.Principal;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.UserTransaction;

/**
 * Every attribute-name prefix below except HANDLE_EXCEPTION is concatenated with the btsg token
 * before it is used as a session key, which keeps parallel tabs in one session apart.
 */
public class HTMLServletMT extends HttpServlet implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Used as the source class name in the FINER log record written at the start of doPost2.
	 */
	private final static transient String PGM = "HTMLServletMT";
	/**
	 * Session key prefix for the DefaultTerminalBridgeFacility; its presence for a token means a
	 * conversation for that tab continues.
	 */
	public final static transient String FACILITY_OBJECT = "_facility_object";
	private final static transient String HTML_PRESENTER = "_html_presenter";
	private final static transient String SERVLET_ENV    = "_servlet_env";
	private final static transient String PROGRAM_MGR    = "_program_mgr";
	/**
	 * Session key prefix of the busy marker; while it is present, a second request with the same
	 * token is answered with 409 Conflict.
	 */
	private final static transient String SESSION_IN_USE = "_session_in_use";
	/**
	 * Key prefix under which generateTermId stores the terminal id, so doPost2 can read it back
	 * before taking the busy marker and reuse it.
	 */
	public final static transient String EXISTING_TERMID = "_existing_term_id";
	/**
	 * Only stored as the value of the busy marker; locking itself is done by synchronizing on the
	 * session object.
	 */
	private transient static final Object sessionLockObject = new Object();
	/**
	 * Not token-suffixed: when this session attribute holds a value, the EXCI reply encodes it and
	 * the normal path redirects to the error page.
	 */
	public  final static String HANDLE_EXCEPTION = "_handle_exception";
	 
    /**
     * Set in init and passed to every new HTMLServletEnvironment.
     */
    private ServletConfig servletConfig;
    /**
     * Stays null if init could not create an InitialContext; it is used for the UserTransaction
     * lookup and task numbering on each loop pass.
     */
    private Context initialContext;
    
	/**
	 * Turns a stack trace into HTML: line breaks become <br/> and the leading token is put in
	 * italics, e.g. "java.lang.IllegalStateException: bad\n\tat X" becomes
	 * "<i>java.lang.IllegalStateException:</i> bad<br/>\tat X".
	 */
	private String printStackTrace(Throwable t) {
		String trace = "Error in Presentation Manager.";
        try {
            StringWriter sw = new StringWriter();
            PrintWriter  pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            trace =  sw.toString();
            if ( trace == null ) {
            	return null;
            }
            trace = trace.trim();
            sw.close();
            int i = -1;
            // The platform separator is replaced first, then CRLF before lone LF and CR, so that a
            // CR and LF already adjacent in the text become a single break.
            trace = replace(trace, System.getProperty("line.separator"), "<br/>");
            trace = replace(trace, "\r\n", "<br/>");
            trace = replace(trace, "\n", "<br/>");
            trace = replace(trace, "\r", "<br/>");
            // The leading token ends at the first space or the first break, whichever comes first.
            int ind = trace.indexOf(' ');
            int ind2 = trace.indexOf("<br/>");
            if ( ind2 >= 0 && ind2 < ind ) {
            	ind = ind2;
            }
            // With no space at all, ind is -1 and the trace is returned without italics, even if
            // it contains breaks.
            if ( ind > 0 ) {
            	String s1 = "";
            	String s2 = "";
            	try {
            		s1 = trace.substring(0, ind);
            	}
            	catch(Exception e) {
            	}
            	try {
            		s2 = trace.substring(ind);
            	}
            	catch(Exception e) {
            	}
            	trace = "<i>" + s1 + "</i>" + s2;
            }
        } catch (IOException ioex) {
                     // this will never happen.
        }
        return trace;
	}
	
	/**
	 * Literal, left-to-right replacement of every occurrence; e.g. replace("a\nb", "\n", "<br/>")
	 * finds i=1, builds "a"+"<br/>"+"b" and moves i to 5, so the next search starts at 6 and finds
	 * nothing.
	 */
	private String replace(String inString, String find, String replace) {
    	int i = -1;
    	while ( ( i = inString.indexOf(find, i+1) ) >= 0 ) {
        	String s1 = "";
        	String s2 = "";
        	try {
        		// A match at position 0 leaves the prefix empty.
        		if ( i > 0 ) {
        			s1 = inString.substring(0, i);
        		}
        	}
        	catch(Exception e) {
        	}
        	try {
        		s2 = inString.substring(i + find.length());
        	}
        	catch(Exception e) {
        	}
        	inString = s1 + replace + s2;
        	// Continue the search right after the inserted text.
        	i = i + replace.length() - 1;
    	}
    	return inString;
	}

	
	/**
	 * Sends the formatted trace only to the severe log, and only when logging is enabled; the
	 * response body is not written here.
	 */
	private void dumpException(Throwable t, PrintWriter out) {
        String trace = printStackTrace(t);      	
        if ( LogSetup.IS_LOGGING ) {
        	LogSetup.LOGGER.severe(trace);
        }
	}
	
	/**
	 * Prefers the authenticated principal's name, then the container's remote user; returns null
	 * when neither exists, and doPost2 then falls back to the "dfltuser" setting and finally to a
	 * fixed default.
	 */
	private String getUserId(HttpServletRequest request) {
		String userid = null;
        Principal principal = request.getUserPrincipal();
        if ( principal != null ) {
            userid = principal.getName();
        }
        if ( userid == null ) {
        	userid = request.getRemoteUser();
        }
        return userid;
	}
	
	/**
	 * Maps the request locale string (such as "en_US") through NationalLanguage.suffix and accepts
	 * only a one-character result; 0 means no match and makes doPost2 use the "natlang" setting or
	 * 'E'.
	 */
	private char getNatLang(HttpServletRequest request) {
        Locale locale = request.getLocale();
        String language = null;
        if ( locale == null ) {
        	return (char)0;
        }
        language = locale.toString();
        language = NationalLanguage.suffix(language);
        if ( language == null || language.length() != 1 ) {
        	return (char)0;
        }
        return language.charAt(0);
	}
	
	/**
	 * Maps the locale string through NationalLanguage.transaction; a null result makes doPost2 use
	 * the "language" setting or "ENU".
	 */
	private String getLanguage(HttpServletRequest request) {
        Locale locale = request.getLocale();
        String language = null;
        if ( locale == null ) {
        	return null;
        }
        language = locale.toString();
        language = NationalLanguage.transaction(language);
        return language;
	}

	/**
	 * Delegates creation to HttpSessionCollector and records the result under EXISTING_TERMID plus
	 * the token; a null token is stored under the bare prefix.
	 */
	public static String generateTermId(HttpSession session, String termId, String synToken) {
		String TermIdArg = termId;
	  	termId = HttpSessionCollector.generateTermId(session,  termId,  synToken);
		if ( synToken == null ) {
			synToken = "";
		}
		session.setAttribute(EXISTING_TERMID+synToken, termId );
		return termId;
	}

	/**
	 * Returns a new two-byte array on each call, so the facility built with it never shares the
	 * array with other requests.
	 */
	private byte[] getTermCode() {
		byte[] termCode = new byte[2];
		termCode[0] = (byte) 0xFF;
		termCode[1] = 0x00;
		return termCode;
	}
	
	/**
     *  Handles doGet requests to the servlet
     * @param request the request
     * @param response the response
     * @exception IOException if problems, for example, with OutputStream
     * @exception ServletException if problems are encountered 
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // getSession(false) avoids creating a session just to clear it.
        HttpSession session = request.getSession(false);
        if ( session != null ) {
            String synToken = request.getParameter("btsg");
            // Removing the four per-token objects sends doPost2 down the build path, so a GET with
            // a token restarts that tab; the busy marker and stored terminal id are left in place,
            // so the terminal id is reused.
            if ( synToken != null  ) {
                session.removeAttribute(HTML_PRESENTER+synToken);
                session.removeAttribute(FACILITY_OBJECT+synToken);
                session.removeAttribute(SERVLET_ENV+synToken);
                session.removeAttribute(PROGRAM_MGR+synToken);
            }
        }
        this.doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    	
    	// The MBean is registered with the transid and exci parameters and the current thread, and
    	// is unregistered in finally even when doPost2 fails.
    	MBeanUtils.TransactionExecution te = null;
    	try {
    		te = MBeanUtils.registerMBean(request.getParameter("transid"), request.getParameter("exci"), Thread.currentThread()) ; 
    		doPost2(request, response, te);
    	} catch (ServletException se) {  // TODO: When is this called?
    		System.err.println("HTMLServletMT.doPost(): catch (ServletException se). ");
    		se.printStackTrace();
    		throw new ServletException(se); // TODO: Shouldn't this be <return to avoid writing duplicate screen ??
    	} catch (IOException ioe) { // TODO: When is this called?
    		System.err.println("HTMLServletMT.doPost(): catch (IOException ioe). ");
    		ioe.printStackTrace();
    		throw new IOException();
    	} catch (Throwable t) {
    		System.err.println("HTMLServletMT.doPost(): catch (Throwable t). ");
    		t.printStackTrace();
    		return;  // TODO: Do something here.
    	} finally {
    		MBeanUtils.unregisterMBean(te);
    	}
    }
    
    /**
     * te receives each program run in the loop via setNextTransaction, so the MBean shows what the
     * thread is executing.
     */
    protected void doPost2(HttpServletRequest request, HttpServletResponse response, 
    							MBeanUtils.TransactionExecution te)
        throws ServletException, IOException {
    
    	byte[] dummy = null;

    	// The first request with logging switched on sets up LogSetup with a fixed directory and
    	// level; later requests skip this once isLogSetup reports true.
    	if (( LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO ) && 
    		(!LogSetup.isLogSetup()) ) { // TODO: Change to proper log directory.
			System.out.println("HTMLServletMT.doPost2(): Start log.");
			LogSetup.setup("logdir", "finer");
			LogSetup.LOGGER.finer("Start log.");
		} // TODO: Consider what logging should be performed here
		
		if ( LogSetup.IS_LOGGING ) { 
			LogSetup.LOGGER.finer("ContextPath="+request.getContextPath());
		}
		if ( LogSetup.IS_LOGGING ) { 
			LogSetup.LOGGER.logp(Level.FINER, "My " + PGM, "doPost()", "my msg");
		}
		
        // Disables caching so every terminal screen is fetched fresh; an Expires date of 0 is
        // already in the past.
        response.setContentType("text/html");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader ("Expires", 0); 
        
        // Toggles the static boolean LOGVDB by reflection, so this class needs no compile-time
        // reference to that class; if both parameters are sent, "logvdbon" wins, and failures are
        // only printed.
        if (request.getParameter("logvdbon") != null) {
        	try {
                Class c = Class.forName("com.welbenex.ecs.isamsql.VDB");
                java.lang.reflect.Field f = c.getDeclaredField("LOGVDB");
                f.setBoolean(null, true);
        	} catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalAccessException | IllegalArgumentException e) {
        	    System.err.println("com.welbenex.ecs.isamsql.VDB loading class" + e);
        	    e.printStackTrace(System.err);
        	}
        } else if (request.getParameter("logvdboff") != null) {
        	try {
                Class c = Class.forName("com.welbenex.ecs.isamsql.VDB");
                java.lang.reflect.Field f = c.getDeclaredField("LOGVDB");
                f.setBoolean(null, false);
        	} catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalAccessException | IllegalArgumentException e) {
        	    System.err.println("com.welbenex.ecs.isamsql.VDB loading class" + e);
        	    e.printStackTrace(System.err);
        	}        	
        }
               
        // Without a token the request only receives the start page; no session is created and
        // nothing else runs.
        String synToken = request.getParameter("btsg");
        if ( synToken == null ) {
        	generateGuid(response);
	        return;
        }
        HttpSession session = request.getSession(true);
       
        
        // Read before taking the busy marker; null on the first request for a token, and passed
        // both to RetrieveDataHolder and later to generateTermId.
        String existingTermId = (String) session.getAttribute(EXISTING_TERMID+synToken);
		TaskRetrieveData[] retrieveData = RetrieveDataHolder.retrieveData(existingTermId);
        // Set the synchronization flag to ensure no one else is using this session.
		synchronized(session) {
			if ( session.getAttribute(SESSION_IN_USE+synToken) != null ) {
				response.sendError(HttpServletResponse.SC_CONFLICT, "Session already in use");
				return;
			}
			session.setAttribute(SESSION_IN_USE+synToken, sessionLockObject);
		}
		BasicFormPresenter presenter = null;
		HTMLServletEnvironment htmlServletEnvironment = null;
		ProgramManager pgmMgr = null;
		
        DefaultTerminalBridgeFacility tbf = (DefaultTerminalBridgeFacility) session.getAttribute(FACILITY_OBJECT+synToken);
        if (tbf != null ) {
        	// A stored facility with no pending transaction means the previous conversation ended,
        	// so the whole session is discarded and a new one is started.
        	String tranId = tbf.getNextTransactionId();
        	if ( tranId == null ) {
        		tbf = null;
        		// Set the synchronization flag to ensure no one else is using this session.
        		synchronized(session) {
        			// The marker is removed before invalidating, and the new session then has to
        			// take its own marker with the same check.
        			session.removeAttribute(SESSION_IN_USE+synToken);
        			session.invalidate(); // No program started, so don't save anything.
        		}
        		session = request.getSession(true);
        		synchronized(session) {
        			if ( session.getAttribute(SESSION_IN_USE+synToken) != null ) {
        				response.sendError(HttpServletResponse.SC_CONFLICT, "Session already in use");
        				return;
        			}
        			session.setAttribute(SESSION_IN_USE+synToken, sessionLockObject);
        		}

        	} else {
	        	// The stored presenter was bound to an earlier response, so it is pointed at the
	        	// current one before anything is written.
	        	presenter = (BasicFormPresenter) session.getAttribute(HTML_PRESENTER+synToken);
	    		presenter.updateServletResponseObject(response);
		        // Ensure page transitions are encoded properly.
		        presenter.getFormProducer().updatePostAction(response.encodeURL(request.getRequestURL().toString())); 
		        String accept = request.getHeader("Accept");
		        if (accept != null) {
		            // Only an exact "application/json" Accept header switches the content type; a
		            // header listing several types keeps text/html.
		            if (accept.equals("application/json")) {
		            	response.setContentType("application/json;charset=UTF-8");
		            } 
		        }
	        
		        htmlServletEnvironment = (HTMLServletEnvironment) session.getAttribute(SERVLET_ENV+synToken);
	    		// The stored environment is refreshed with the current request and response before
	    		// its settings are read.
	    		htmlServletEnvironment.update(request, response);

	    		/**
	    		 *  Allow someone to bookmark a particular transaction using the URL.
	    		 */ 
	    		String scode = request.getParameter("scode");
	    		String transid = request.getParameter("transid");
	    		boolean isgetmethod = request.getMethod().equalsIgnoreCase("GET"); 
	    		String trid = tbf.getNextTransactionId();
	    		// A GET can override the pending transaction only when it carries a transid, no
	    		// scode, and the id differs case-insensitively; e.g. pending "MENU" with
	    		// ?transid=inq1 and uctran=yes becomes "INQ1".
	    		if ( isgetmethod && (transid != null && trid != null) && (scode == null) && (!transid.equalsIgnoreCase(trid)) ) {
	                String upperCase = (String) htmlServletEnvironment.get("uctran");
	                boolean isUpper = (upperCase != null) && 
	                                  ( "yes".equalsIgnoreCase(upperCase) || "true".equalsIgnoreCase(upperCase));
	                if ( isUpper  ) {
	                	transid = transid.toUpperCase();
	                }
	                tbf.setNextTransactionId(transid, false);
	    		}
	            pgmMgr = (ProgramManager) session.getAttribute(PROGRAM_MGR+synToken);
        	}
        } 
        // Declared outside the try blocks so the catch at the end of the loop can still send the
        // last comm area in an EXCI error reply.
        CommArea commArea = null; 
        String exci = request.getParameter("exci");
        
        // Build path, taken on the first request for a token, after doGet cleared it, or after an
        // ended conversation discarded the session.
        if ( tbf == null ) {
	        try {
		        boolean fillDefaults = true; // TODO:  set in init parms.
				BasicFormSetBundleInfoProducer infoFactory = new BasicFormSetBundleInfoProducer();
				// The same exact Accept match picks a JSON presenter; any other or missing header
				// gets an HTML presenter, each posting back to the encoded request URL.
				String accept = request.getHeader("Accept");
			    if (accept != null) {
			        if (accept.equals("application/json")) {
			        	JSONFormProducer formProd = new JSONFormProducer(infoFactory, response.encodeURL(request.getRequestURL().toString()));
						presenter = new JSONFormPresenter(formProd, fillDefaults);
			    		((JSONFormPresenter)presenter).updateServletResponseObject(response);
						response.setContentType("application/json;charset=UTF-8");
			        } else {
			    		HTMLFormProducer formProd = new HTMLFormProducer(infoFactory, response.encodeURL(request.getRequestURL().toString()));
						presenter = new HTMLFormPresenter(formProd, fillDefaults);
			    		((HTMLFormPresenter)presenter).updateServletResponseObject(response);
			        }
			    } else {
		    		HTMLFormProducer formProd = new HTMLFormProducer(infoFactory, response.encodeURL(request.getRequestURL().toString()));
					presenter = new HTMLFormPresenter(formProd, fillDefaults);
		    		((HTMLFormPresenter)presenter).updateServletResponseObject(response);
			    }
	        	// The environment supplies settings read by key throughout this method, such as
	        	// "uctran", "applid", "sysid", "dfltuser", "natlang", "language" and
	        	// "disable.html.popups".
	        	htmlServletEnvironment = new HTMLServletEnvironment(servletConfig, request, response);
	            String upperCase = (String) htmlServletEnvironment.get("uctran");
	            // "yes" or "true" in any case enables upper-case translation of transaction ids;
	            // any other value or no setting disables it.
	            boolean isUpper = (upperCase != null) && 
	                              ( "yes".equalsIgnoreCase(upperCase) || "true".equalsIgnoreCase(upperCase));
	            boolean changeUpper = false;
				BMSController controller = new BMSController(presenter, isUpper, changeUpper);
	        	String applId = (String)htmlServletEnvironment.get("applid");
	        	String sysId  = (String)htmlServletEnvironment.get("sysid");

	        	// Fallback chain: principal, remote user, "dfltuser" setting, then the fixed
	        	// default.
	        	String userId = getUserId(request);
	        	if ( userId == null ) {
	        		userId = (String)htmlServletEnvironment.get("dfltuser");
	        		if ( userId == null ) {
	        			userId = "CICSUSER";
	        		}
	        	}
	        	// "init" stays the first transaction when no usable transaction id arrives.
	        	String tran = "init";
	        	char natLang = 0;
	    		String transId = request.getParameter("transid");
	
				// For EXCI the transaction is always "exci"; a non-empty "commarea" parameter
				// becomes the comm area, encoded with the platform default charset.
				if ( "yes".equalsIgnoreCase(exci) ) {
					tran = "exci";
	        		commArea = null;
	           		String commArea2 = request.getParameter("commarea");
	           		if ( commArea2 != null && commArea2.length() > 0 ) {
	           			commArea = new CommArea(commArea2.getBytes());
	           		}
				}
				else {
		        	// The path info (/servlet/<transid>) starts with '/'.
		        	if ( transId == null && request.getPathInfo() != null ) {
		        		// Path info such as "/INQ1" yields "INQ1" after dropping the leading
		        		// slash.
		        		transId = request.getPathInfo().substring(1);
		        	}
		        	// Only ids of exactly four characters are used, e.g. "/inq1" with uctran=yes
		        	// gives "INQ1", while "/inquiry" keeps "init" and no comm area.
		        	if ( transId != null && transId.length() == 4 ) {
		                if ( isUpper ) {
		                	tran = transId.toUpperCase();
		                }
		                else {
		                	tran = transId.toLowerCase();
		                }
		        	
		        		commArea = null;
		           		String commArea2 = request.getParameter("commarea");
		           		if ( commArea2 != null && commArea2.length() > 0 ) {
		           			commArea = new CommArea(commArea2.getBytes());
		           		}
		        	}
				}
				CommChannel channel2 = null;
				String channelName = request.getParameter("channelname");
				// A channel is created only for a non-empty "channelname", and a container is
				// added only when both its name and its data are non-empty.
				if ( channelName != null && channelName.length() > 0 ) {
					channel2 = new CommChannel(channelName);
					String containerName = request.getParameter("containername");
					if ( containerName != null && containerName.length() > 0 ) {
						String containerData = request.getParameter("containerdata");
						if ( containerData != null && containerData.length() > 0 ) {
			           		CommContainer container = new CommContainer(containerName);
			           		container.setContents(containerData.getBytes());
			           		channel2.put(container);
						}
					}
				}
				
				// TermId.
				/* Move generate term ID until presenter initialization
				   as the name of the session Id may be used to build the termid.
				   
				*/
				
				// Setup national language.
	            natLang = getNatLang(request); 
	            // A zero from the locale lookup falls back to a one-character "natlang" setting,
	            // otherwise to 'E'.
	            if ( natLang == 0 ) {
	            	String natlang = (String) htmlServletEnvironment.get("natlang");
	            	if ( natlang != null && natlang.length() == 1 ) {
	            		natLang = natlang.charAt(0);
	            	}
	            	else {
	            		natLang = 'E';
	            	}
	            }
	            // Setup language.
	            String language = getLanguage(request);
	            // Same fallback pattern for the language: locale mapping, then the "language"
	            // setting, then "ENU".
	            if ( language == null ) {
	            	language = (String) htmlServletEnvironment.get("language");
	            	if ( language == null ) {
	            		language = "ENU";
	            	}
	            } 

	            // Generate a term id.
	            String termid = generateTermId(session, existingTermId, synToken);
	    	
	            // Disable html popups.
	            String disablePopups = (String)htmlServletEnvironment.get("disable.html.popups");
	            // Any value for "disable.html.popups", even "false", skips the injection;
	            // otherwise the presenter gets script lines that set termId and register init on
	            // document ready.
	            if ( disablePopups == null ) {
	            	if (presenter instanceof HTMLFormPresenter ) { 
	            		((HTMLFormPresenter)presenter).inject(null, "termId = \""+termid+"\";\n");
	            		((HTMLFormPresenter)presenter).inject(null, "$(document).ready(init);");
	            	}
	            	else if (presenter instanceof JSONFormPresenter) {
	            		((JSONFormPresenter)presenter).inject(null, "termId = \""+termid+"\";\n");
	            		((JSONFormPresenter)presenter).inject(null, "$(document).ready(init);");
	            	}
	            }
	     
	            // Send secondary user I/D
	            String suid = null; 
	            
	            // Send basic authentication string
	            String basicAuth = request.getParameter("scode");
                // A Basic header is reduced to its encoded credentials; any other non-blank
                // Authorization value is passed to the facility unchanged.
                String autHdr = request.getHeader("Authorization");
	            if ( autHdr != null && autHdr.startsWith("Basic ") && autHdr.length() > "Basic ".length() ) {
                    autHdr = autHdr.substring("Basic ".length()).trim();
                }
	            // The "scode" parameter is passed through as-is, with "TD" when absent.
	            if ( basicAuth == null ) {
	            	// TODO: Set to SL only if forwarding to another region.
	            	basicAuth = "TD"; 
	            }
	    	            
	            // Generate a terminal facility.
	        	int unitID = 1;
	         	byte[] buff = getTermCode();

	    		// The facility ties together terminal identity, user, first transaction, retrieve
	    		// data and the controller that renders screens through the presenter.
	    		tbf = new DefaultTerminalBridgeFacility(applId,  sysId, termid,  userId,  tran, suid, retrieveData, basicAuth, unitID, buff, controller);
		       	((DefaultTerminalInfo)tbf.getTerminalInformation()).setLanguageInUse(language);
		    	((DefaultTerminalInfo)tbf.getTerminalInformation()).setNationalLanguageInUse(natLang);
	    	
	    		// Seeds the pending transaction, comm area and channel that the first loop pass
	    		// consumes.
	    		tbf.setNextTransactionId(tran, false);
	        	tbf.setNextCommArea(commArea);
	        	if ( autHdr != null && !autHdr.trim().isEmpty() ) {
	        		tbf.setBasicAuth(autHdr);
	        	}
	        	tbf.setNextCommChannel(channel2);

	        	// TODO: Program details.
	        	pgmMgr = new ProgramManager();
	        	
	            // Stored under the same token-suffixed keys that the continue path reads and doGet
	            // removes.
	            session.setAttribute(HTML_PRESENTER+synToken, presenter);
	            session.setAttribute(FACILITY_OBJECT+synToken, tbf);
	            session.setAttribute(SERVLET_ENV+synToken, htmlServletEnvironment);
	            session.setAttribute(PROGRAM_MGR+synToken, pgmMgr);	            
	        } catch (Throwable t) {
	            // Any failure while building is logged and the whole session, including other
	            // tabs' state and the busy marker, is discarded.
	            dumpException(t, response.getWriter());
	            if (session != null) {
	                session.invalidate(); // No program started, so don't save anything.
	            	session = null;
				}
	            return;
	        } // __try
        }
        try {
        	// One form request wraps this HTTP request and serves every pass of the loop below.
        	HTMLFormRequest htmlFormRequest = new HTMLFormRequest(request);
        	presenter.updateFormRequest(htmlFormRequest);
            // Runs the pending transaction, then repeats while the program left a next transaction
            // flagged as immediate; otherwise the reply ends and the next request continues the
            // conversation.
            do {
	     		String transactionId = tbf.getNextTransactionId();
	    		if ( transactionId != null ) {
		    		HTMLServletEnvironment currentHTMLServletEnvinronment = htmlServletEnvironment;
		    		// Per-transaction override, e.g. "transaction.inq1.uctran=no" turns
		    		// translation off for INQ1; a missing key leaves the controller's current
		    		// setting.
		    		String key = "transaction." + transactionId.toLowerCase() + ".uctran";
	    	 		String upperCase = (String) currentHTMLServletEnvinronment.get(key);
	    	        if ( upperCase != null ) {
		    	        boolean isUpper = (upperCase != null) && 
		                                  ( "yes".equalsIgnoreCase(upperCase) || "true".equalsIgnoreCase(upperCase));
		    	        tbf.getController().setUpperCaseTranslationOnTransaction(isUpper);
	    	        }
	    		}
	    		// The pending values are taken and then cleared, so anything set during link
	    		// becomes the next pending transaction and the loop condition sees only that.
	    		commArea = tbf.getNextCommArea();
	    		CommChannel commChannel = tbf.getNextCommChannel();
	    		tbf.setNextTransactionId(null, false);
	    		tbf.setNextCommArea(null);
	    		tbf.setNextCommChannel(null);

	    		// TODO: Get user transaction.
	    		UserTransaction userTransaction = null;
		    	try {
				    // Looked up on each pass; a NamingException results in null being handed to
				    // the program manager.
				    userTransaction = (UserTransaction) initialContext.lookup("java:comp/UserTransaction");
			    } catch (NamingException e){ // TODO: Verify exception handling.
				    userTransaction = null; // TODO: Set some flag not to use programs involving DB
			    }

	    		Program program = null;
	    		// EXCI runs the program named by "progId" instead of resolving a transaction id.
	    		if ( "yes".equalsIgnoreCase(exci) ) {
	    			program = pgmMgr.getProgram("exci", request.getParameter("progId"), htmlServletEnvironment, tbf, initialContext, userTransaction);
	    		} else {
	    			program = pgmMgr.getTransaction(transactionId, htmlServletEnvironment, tbf, initialContext, userTransaction);
	    		}
	    		te.setNextTransaction(program);
	    		((DefaultTaskInfo) tbf.getCurrentTaskInformation()).initializeTaskNumberUsingJNDI(initialContext, "etp_TaskCounter");
	    		((DefaultTaskInfo) tbf.getCurrentTaskInformation()).setTaskStartTime(new GregorianCalendar());
	    		// Copies values from the submitted form into the facility before the program runs.
	    		tbf.updateValuesBeforeTransaction(htmlFormRequest); // TODO: Fix problems with abend screen display.

	            // Added to allow store/get of application context parameters 
	            // (servlet context configured): 
	    		program.getTransactionEnvironment().setHttpSession(session);
	    		// Gives the program access to the HTTP session and the servlet context for storing
	    		// and reading application values.
	    		program.getTransactionEnvironment().setSessionContext(getServletContext());
	            String syncOnReturnValueString = request.getParameter("syncOnReturn");

	            // Boolean.parseBoolean gives true only for "true" in any case; an absent or empty
	            // parameter also means false.
	            if ((syncOnReturnValueString != null) && !syncOnReturnValueString.equals("")) {
		    		program.link(commArea, commChannel, Boolean.parseBoolean(syncOnReturnValueString));
	            } else
		            program.link(commArea, commChannel, false);
	            // EXCI replies are binary; a Throwable stored under HANDLE_EXCEPTION is encoded as
	            // an error reply, and a non-Throwable value leads to nothing being written here.
	            if ( "yes".equalsIgnoreCase(exci) ) { 
	            	// TODO: If no exception, should we return userid in some special CommArea?
	            	response.setContentType("application/octet-stream");
	        		Object obj = session.getAttribute(HANDLE_EXCEPTION);
	        		if ( obj != null ) {
	        			if ( obj instanceof Throwable ) {
	        				handleExciResponse((Throwable) obj, commArea, response);
	        			}
	        		}
	        		else {
	        			// TODO: use buffer object instead of byte array.
	        			byte[] buff = new byte[20];
	        			byte[] commAreaBuff = null;
	        			// No comm area yields an empty body after the header; a comm-area
	        			// variable's bytes take priority over toByteArray.
	        			if ( commArea == null ) {
	        				commAreaBuff = new byte[0];
	        			}
	        			else if ( commArea.getCommAreaVariable() != null ) {
	        				commAreaBuff = commArea.getCommAreaVariable().getBytes();
	        			}
	        			else {
	        				commAreaBuff = commArea.toByteArray();
	        			}
	        			// The body is 20 zero header bytes followed by the comm area, e.g. 120
	        			// bytes for a 100-byte comm area.
	        			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(buff.length + commAreaBuff.length);
	        			byteStream.write(buff);
	        			byteStream.write(commAreaBuff);
	        			// Copies in 2 KB chunks; closing the output stream in try-with-resources
	        			// ends the response body.
	        			try (ServletOutputStream sos = response.getOutputStream();
	        			     InputStream is = new ByteArrayInputStream(byteStream.toByteArray())) {
	        				byte[] chunk = new byte[2*1024];
	        				int i = 0;
	        				while ( (i = is.read(chunk)) != -1 ) {
	        					sos.write(chunk, 0, i);
	        				}
	        			}
	        			byteStream.close();
	        		}
	            }
	            // When an exception was flagged, the client is redirected to the error page and
	            // the busy marker is cleared, but the session and its state are kept.
	            if (checkHandleException(session, response)) {
	        		session.removeAttribute(SESSION_IN_USE+synToken);
	        		return;
	        	}
	        
	            // Writes the screen that the transaction produced through the presenter.
	            presenter.flush();
            } while ( tbf.getNextTransactionId() != null && tbf.isNextTransactionImmediate() );
		} catch (Throwable t3) {
		    // Any failure in the loop sends an encoded EXCI error reply carrying the last comm
		    // area, or logs the trace, then discards the session, which also drops the busy
		    // marker.
		    if ( "yes".equalsIgnoreCase(exci) ) {
		    	handleExciResponse(t3, commArea, response);
		    }
		    else {
		        dumpException(t3, response.getWriter());
		    }
            if (session != null) {
                session.invalidate(); // assume termination on exception
            	session = null;
            }
			return;
		}
		

    	
    	// Normal end: the busy marker is cleared under the same lock used to set it.
    	if ( session != null ) {
    		// Set the synchronization flag to ensure no one else is using this session.
    		synchronized(session) {
    			session.removeAttribute(SESSION_IN_USE+synToken);
    		}
    		
    		/**
    		 *  Clean up or save session variables.
    		 */ 
    		if ( tbf.getNextTransactionId() == null && !"SD".equals(request.getParameter("scode")) ) {
    	    	session.invalidate(); // No next transaction, so don't save anything.
    	    	session = null;
    		}
    	}
    }
    
	/**
	 * Writes the fixed start page sent when no btsg token is present; its form posts to "servlet"
	 * and its scripts are loaded relative to the page.
	 */
	private void generateGuid(HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter(); 		
        out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
        out.println("<html>");
        out.println("   <head>");
        out.println("      <title>Terminal: A001 </title>");
        out.println("      <meta http-equiv=\"Content-Type\"");
        out.println("         content=\"text/html; charset=utf-8\">");
        out.println("      <meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\">");
        out.println("      <meta name=\"generator\" content=\"Terminal Page\">");
        out.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/etpbms_stylesheet.css\">");
        out.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/bootstrap.css\">");
        out.println("      <script type=\"text/javascript\" src=\"scripts/etpbms_keymap.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/etpbms_interaction.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/jquery-2.1.3.min.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/bootstrap.min.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/maskedinput.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/autonumeric.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/tabid.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/utils.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/websocket.js\"></script>");
        out.println("      <script type=\"text/javascript\">");
        out.println("            $(document).ready(init);");
        out.println("      </script>");
        out.println("      <link href='http://fonts.googleapis.com/css?family=PT+Mono' rel='stylesheet' type='text/css'>");
        out.println("   </head>");
        out.println("   <body>");
        out.println("      <form name=\"TerminalForm\" method=\"POST\" action=\"servlet\">");
        out.println("         <div id=\"screen\">");
        out.println("            <div id=\"floatfix\">");
        out.println("            \t<div id=\"screenimage\">");
        out.println("            \t</div>");
        out.println("            </div>");
        out.println("            <div id=\"floatfix\">");
        out.println("            \t<div id=\"buttonpanel\">");
        // Emits buttons DFH_PF1 through DFH_PF24 with classes "pkey f1" to "pkey f24", so the
        // submitted button name tells the server which key was pressed.
        for ( int i = 1; i <= 24; i++ ) {
        	out.println("            \t\t<input class=\"pkey f"+i+"\" type=\"submit\" name=\"DFH_PF"+i+"\" value=\"PF"+i+"\">");
        }
        // Three PA keys named DFH_PA1 to DFH_PA3, followed by Clear, Reset and Enter.
        for ( int i = 1; i <= 3; i++ ) {
        	out.println("            \t\t<input class=\"pkey a"+i+"\" type=\"submit\" name=\"DFH_PA"+i+"\" value=\"PA"+i+"\">");
        }
        out.println("            \t\t<input class=\"clearkey\" type=\"submit\" name=\"DFH_CLEAR\" value=\"Clear\">");
        out.println("            \t\t<input class=\"resetkey\" type=\"reset\" value=\"Reset\">");
        out.println("            \t\t<input class=\"enterkey\" type=\"submit\" name=\"DFH_ENTER\" value=\"Enter\">");
        out.println("            \t</div>");
        out.println("            </div>");
        out.println("         </div>");
        out.println("      </form>");
        out.println("   </body>");
        out.println("</html>");
        out.flush();
	}
    
	/**
	 * Builds a 20-byte big-endian header, then the trimmed exception text, then the comm area
	 * bytes; a Throwable that is not a TransactionException leaves the header all zero.
	 */
	private void handleExciResponse(Throwable t, CommArea commArea, HttpServletResponse response) throws IOException {
		int respCode = 0;
		int respCode2 = 0;
		int exceptionLength = 0;
		String abendCode = null;
		String exceptionText = null;

		if (t != null && t instanceof TransactionException ) {
			TransactionException transactionException = (TransactionException) t;
			respCode = transactionException.getResponseCode();
			respCode2 = transactionException.getResponseCode2();
			abendCode = transactionException.getAbendCode();
			exceptionText = transactionException.getExceptionText();
			// The stored length counts the characters of the trimmed text.
			exceptionLength = exceptionText.trim().length();
		}
		byte[] buff = new byte[20];
		// Bytes 0-3 hold respCode, e.g. 12 becomes 00 00 00 0C; bytes 4-7 hold respCode2 but are
		// written only when respCode is non-zero.
		if ( respCode != 0 ) {
			buff[0] = (byte)((respCode & 0xFF000000 ) >> 24); 
			buff[1] = (byte)((respCode & 0xFF0000 ) >> 16);
			buff[2] = (byte)((respCode & 0xFF00 ) >> 8);
			buff[3] = (byte)(respCode & 0xFF);
			if ( respCode2 != 0 ) {
				buff[4] = (byte)((respCode2 & 0xFF000000 ) >> 24); 
				buff[5] = (byte)((respCode2 & 0xFF0000 ) >> 16);
				buff[6] = (byte)((respCode2 & 0xFF00 ) >> 8);
				buff[7] = (byte)(respCode2 & 0xFF);
			}
		} 
		// Bytes 8-11 take the first four bytes of the abend code.
		if ( abendCode != null ) {
			byte[] abendBytes = abendCode.getBytes();
			buff[8] = abendBytes[0];
			buff[9] = abendBytes[1];
			buff[10] = abendBytes[2];
			buff[11] = abendBytes[3];
		}
		// Bytes 12-15 hold the text length; bytes 16-19 stay zero.
		if ( exceptionLength != 0 ) {
			buff[12] = (byte)((exceptionLength & 0xFF000000 ) >> 24); 
			buff[13] = (byte)((exceptionLength & 0xFF0000 ) >> 16);
			buff[14] = (byte)((exceptionLength & 0xFF00 ) >> 8);
			buff[15] = (byte)(exceptionLength & 0xFF);			
		}
		byte[] commAreaBuff = null;
		// Comm-area variable bytes take priority over toByteArray; with no comm area a single zero
		// byte is sent.
		if ( commArea != null ) {
			if ( commArea.getCommAreaVariable() != null ) {
				Variable varB = commArea.getCommAreaVariable();
				if ( varB != null ) {
					commAreaBuff = varB.getBytes();
				}
				else {
					commAreaBuff = new byte[1];  // TODO: Is this the correct behavior?
				}
			}
			else {
				commAreaBuff = commArea.toByteArray();
			}
		}
		else {
			commAreaBuff = new byte[1];  // TODO: Is this the correct behavior?
		}
			// TODO: use buffer object instead of byte array.
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(buff.length+exceptionLength+commAreaBuff.length);
			byteStream.write(buff);
			if ( exceptionText != null ) {
				byteStream.write(exceptionText.trim().getBytes());
			}
			byteStream.write(commAreaBuff); // TODO: Verify correct buffer size for no, null, commarea, etc.
			// TODO: Is read only needed or can one share the byteStream across threads or network socket output.
			try (ServletOutputStream sos = response.getOutputStream();
			     InputStream is = new ByteArrayInputStream(byteStream.toByteArray())) {
				byte[] chunk = new byte[2*1024];
				int i = 0;
				while ( (i = is.read(chunk)) != -1 ) {
					sos.write(chunk, 0, i);
				}
			}
			byteStream.close();
	}
	    
	/**
	 * Returns true after redirecting to "terminal?error=yes" when the session holds
	 * HANDLE_EXCEPTION; the attribute is left in place, and an IOException from the redirect is
	 * wrapped in a ServletException.
	 */
	private boolean checkHandleException(HttpSession session, HttpServletResponse response) throws ServletException {
        if ( session.getAttribute(HANDLE_EXCEPTION) != null ) {
    		try {
        		StringBuilder url = new StringBuilder();
        		url.append("terminal?error=yes");
        		response.sendRedirect(url.toString());
    		} catch (IOException ioe) {
    			throw new ServletException(ioe);
    		}
    		return true;
    	}
    	return false;
	}
    
	public void init(ServletConfig config) throws ServletException { 
		// super.init must run first so getServletContext, used when the program's environment is
		// prepared, can reach the stored config.
		super.init(config);
		this.servletConfig = config;
    	try {
    	    // A NamingException leaves initialContext null instead of failing servlet start-up.
    	    initialContext = new InitialContext();
    	} catch(NamingException e2){
    	    initialContext = null; // Ignore for now.  Assume clean app server.
    	}
	}
    
    /**
     * Closes the naming context once and clears the field; a close failure is ignored so shutdown
     * continues.
     */
    public void destroy() {
    	if ( initialContext != null ) {
    		try {
				initialContext.close();
			} catch (NamingException e) {
			}
    		initialContext = null;
    	}
    }
}
