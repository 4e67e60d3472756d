package com.welbenex.etp.transaction.presentation;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.presentation.api.FormRequest;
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
 * Servlet transaction manager for terminal sessions in the browser.<br/>
 * GET requests clear the stored state of the browser tab and are then
 * handled by POST.<br/>
 * POST keeps, per browser tab, an HTMLServletEnvironment, a
 * DefaultTerminalBridgeFacility, the form presenter and a ProgramManager in
 * the HTTP session, so that they are available for subsequent invocations.
 * It then runs the next transaction(s) of the facility and renders the
 * result as HTML or JSON; EXCI requests get a binary commarea response.
 */
public class HTMLServletMT extends HttpServlet implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final transient String PGM = "HTMLServletMT";

    /** The session key prefix under which the DefaultTerminalBridgeFacility Object
     * is saved within the HTTP session.
     */
	public static final transient String FACILITY_OBJECT = "_facility_object" ;
	private static final transient String HTML_PRESENTER = "_html_presenter" ;
    private static final transient String SERVLET_ENV = "_servlet_env" ;
	private static final transient String PROGRAM_MGR = "_program_mgr";	
	private static final transient String SESSION_IN_USE = "_session_in_use";
	/** The session key prefix under which the terminal ID of a browser tab
	 * is saved.
	 */
	public static final transient String EXISTING_TERMID = "_existing_term_id";
	/**
	 * The value only serves as a non-null marker under SESSION_IN_USE; every request stores the
	 * same shared object.
	 */
	private static final transient Object sessionLockObject = new Object();

	/** The name of the session attribute to be used to signal
	 * exception handling.
	 */
	public static final String HANDLE_EXCEPTION = "_handle_exception";

	private ServletConfig servletConfig;
	private Context initialContext;
	
	
	/*
	 * Return the stack trace of the throwable formatted for a web browser
	 * and a log: line end sequences are replaced with <br/> and the
	 * leading part of the first line is put in italics.
	 */
	private String printStackTrace(Throwable throwable) {
		String result = "Error in Presentation Manager.";
		try {
			StringWriter stringWriter = new StringWriter();
			throwable.printStackTrace(new PrintWriter(stringWriter));
			result = stringWriter.toString();
			if (result == null) {
				return null;
			}
			result = result.trim();
			stringWriter.close();

			// Replace line end sequences with <br/>
			int messageStartsAt = -1;
			final String BREAK = "<br/>";
			// The platform separator is replaced first, and CRLF before LF and CR, so a CRLF pair
			// becomes one break instead of two.
			String lineSep = System.getProperty("line.separator");
			result = replace(result, lineSep, BREAK);
			result = replace(result, "\r\n", BREAK);
			result = replace(result, "\n", BREAK);
			result = replace(result, "\r", BREAK);

			/*
			 *  The leading part ends at the first space or line break,
			 *  whichever comes first.
			 */
			messageStartsAt = result.indexOf(' ');
			int separatorStartsAt = result.indexOf(BREAK);
			if ((separatorStartsAt >= 0) && (separatorStartsAt < messageStartsAt)) {
				messageStartsAt = separatorStartsAt;
			}

			// Zero is excluded so that an empty leading part is not wrapped in italics.
			if (messageStartsAt > 0) {
				String part1 = "";
				String part2 = "";
				try {
					part1 = result.substring(0, messageStartsAt);
				} catch (Exception s) { }
				try {
					part2 = result.substring(messageStartsAt);
				} catch (Exception s) { }
				result = "<i>"
						+ part1
						+ "</i>"
						+ part2;
			}
		} catch (IOException x) {
		}
		return result;
	}

	private String replace(String input, String pattern, String replacement) {
		String result = input;
		int index = -1;
		for (;;) {
			// The search resumes past the inserted replacement, so a replacement that contains the
			// pattern is not matched again.
			index = result.indexOf(pattern, index + 1);
			if (index < 0) {
				break;
			}
			String part1 = "";
			String part2 = "";
			try {
				if (index > 0) {
					part1 = result.substring(0, index);
				}
			} catch (Exception s) { }
			try {
				part2 = result.substring(index + pattern.length());
			} catch (Exception s) { }
			result = part1 + replacement + part2;
			index += replacement.length();
		}
		return result;
	}

	/**
	 * Log the formatted stack trace when logging is enabled.
	 */
	private void dumpException(Throwable t, PrintWriter writer) {
		String stackTrace = "";
		stackTrace = printStackTrace(t);
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.severe(stackTrace);
		}
	}

	/* Retrieve the identity of the user from the user principal, falling
	 * back to the remote user. */
	private String getUserId(HttpServletRequest request) {
		String userId = null;
		// The principal name wins; the remote user is used only when there is no principal or its
		// name is null.
		Principal p = request.getUserPrincipal();
		if (p != null) {
			userId = p.getName();
		}
		if (userId == null) {
			userId = request.getRemoteUser();
		}
		return userId;
	}

	/* Retrieve the one-byte national language code from the locale and return it. */
	private char getNatLang(HttpServletRequest request) {
		Locale locale = request.getLocale(); 
		// The character 0 means "no code" and makes the caller fall back to the configured value.
		if (locale == null) {
			return (char)0;
		}
		String suffix = NationalLanguage.suffix(locale.toString());
		if (suffix == null || suffix.length() != 1) {
			return (char)0;
		}
    	return suffix.charAt(0);
	}

	/* Retrieve the three-byte language code from the locale and return it. */
	private String getLanguage(HttpServletRequest request) {
		Locale locale = request.getLocale();
		if (locale == null) {
			return null;
		}
		return NationalLanguage.transaction(locale.toString());
	}

	/**
	 * Generate a terminal ID through the HttpSessionCollector and remember it
	 * in the session for the given browser tab.
	 * @param session
	 * @param existingTermIdIfExists
	 * @param WebTerminalId
	 * @return the terminal ID
	 */
	public static String generateTermId(HttpSession session, String existingTermIdIfExists, String WebTerminalId){
		String termId = existingTermIdIfExists;
		termId = HttpSessionCollector.generateTermId(session, existingTermIdIfExists, WebTerminalId);
		
		// A null tab ID is stored under the bare key.
		if(WebTerminalId==null)
			WebTerminalId = "";
		session.setAttribute(EXISTING_TERMID + WebTerminalId, termId);

		return termId;

	}
	
	private byte[] getTermCode() {
		byte[] termCode = new byte[2];
		// Default terminal
		termCode[0] = -1;
		// Default model
		termCode[1] = 0x00;
		return termCode;
	}
	
	/**
	 * Clear the stored state of the browser tab and let doPost handle the request.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse response)
		throws ServletException, IOException {
		// This never creates a session. With a btsg parameter it drops the tab's presenter,
		// facility, environment and program manager, so the following POST starts a new
		// conversation. The tab's stored terminal ID is kept, so the same terminal ID can be
		// reused.
		HttpSession session = req.getSession(false);
		if (session != null) {
			String uniqueGUID = req.getParameter("btsg");
			if(uniqueGUID != null) {
				session.removeAttribute(HTML_PRESENTER + uniqueGUID);
				session.removeAttribute(FACILITY_OBJECT + uniqueGUID);
				session.removeAttribute(SERVLET_ENV + uniqueGUID);
				session.removeAttribute(PROGRAM_MGR + uniqueGUID);
			}
		}
		doPost(req, response);
	}

	/* Register the transaction id and exci flag of the current request
	 * as an MBean for the duration of the request to allow monitoring.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException
    {
		final String  func = "HTMLServletMT.doPost(): ";
		MBeanUtils.TransactionRequest tr = null;
		try {
			tr = MBeanUtils.registerMBean(
					request.getParameter("transid"), // may be null
					request.getParameter("exci"),
					Thread.currentThread());
			doPost2(request, response);
		} catch (ServletException e) {
			System.err.println(func + "catch (ServletException se). ");
			e.printStackTrace();
			throw new ServletException(e);
		} catch (IOException e) {
			System.err.println(func + "catch (IOException ioe). ");
			e.printStackTrace();
			throw new IOException();
		} catch (Throwable t) {
			System.err.println(func + "catch (Throwable t). ");
			t.printStackTrace();
		} finally {
			// This runs even when registration threw, in which case tr is still null.
			MBeanUtils.unregisterMBean(tr);
		}
	}
	
	protected void doPost2(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		
		final String  func = "HTMLServletMT.doPost2(): ";
		String exci = null;
		
		// Logging is set up once, on the first request that finds it not yet set up.
		if((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && !LogSetup.isLogSetup()) {
			System.out.println("HTMLServletMT.doPost2(): Start log.");
			LogSetup.setup("logdir", "finer");
			LogSetup.LOGGER.finer("Start log.");
		}

		if(LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("ContextPath="+request.getContextPath());
				
		if(LogSetup.IS_LOGGING)
			LogSetup.LOGGER.logp(Level.FINER,"My HTMLServletMT","doPost()", "my msg");
		
		response.setContentType("text/html");
		// These headers keep browsers and proxies from caching terminal screens.
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		
		// Without a btsg tab ID only the static terminal page is written, and no session is
		// created.
		String browserId = request.getParameter("btsg");
		if(browserId == null) {
			generateGuid(response);
			return;
		}
		
		// Generate or retrieve the terminal ID
		HttpSession session = request.getSession(true);
		
		String existingTermIdLocal = (String) session
				.getAttribute(EXISTING_TERMID + browserId);
		
		// On the first visit of a tab no terminal ID is stored yet, so the lookup is made with
		// null.
		TaskRetrieveData[] retrieveDataLocal = RetrieveDataHolder.retrieveData(existingTermIdLocal);

		// Refuse the request if the session is already marked as in use.
		synchronized(session) {
			Object ssi = session.getAttribute(SESSION_IN_USE);
			if(ssi != null) {
				response.sendError(HttpServletResponse.SC_CONFLICT
						, "Session already in use");
				return;
			}
			session.setAttribute(SESSION_IN_USE, sessionLockObject);
		}

		BasicFormPresenter presenter = null;
		HTMLServletEnvironment servletEnvironment = null;
		ProgramManager programManager = null;

		// Retrieve and if they exist retrieve the following values:
		// Of type DefaultTerminalBridgeFacility,
		//       HTMLServletEnvironment,
		//       BasicFormPresenter,
		//       ProgramManager
		// If these values exist, we assume this is a continuation of a 
		// conversation.
		DefaultTerminalBridgeFacility facility = (DefaultTerminalBridgeFacility)
		  session.getAttribute(FACILITY_OBJECT + browserId);

		if(facility != null) {
			
			// A stored facility with no next transaction means the conversation has ended. The
			// whole session is dropped, which also discards the state of other tabs in it, and a
			// fresh session is flagged as in use.
			if( facility.getNextTransactionId() == null ) {
				// No next transaction: the conversation is over, so start
				// again with a new session.
				facility = null;
				
				synchronized(session) {
					// Setting the attribute to null removes the flag before invalidation.
					session.setAttribute(SESSION_IN_USE, null);
					session.invalidate();
				}
				
				session = request.getSession(true);
				synchronized(session) {
					Object ssi = session.getAttribute(SESSION_IN_USE);
					if(ssi == null) {
						session.setAttribute(SESSION_IN_USE, sessionLockObject);
					} else {
						response.sendError(HttpServletResponse.SC_CONFLICT
								, "Session already in use");
						return;
					}
				}
				
			} else {
				
				// The presenter, servlet environment and program manager are stored together with
				// the facility below, so they are expected to be present whenever the facility is.
				presenter       = (BasicFormPresenter)
				  session.getAttribute(HTML_PRESENTER + browserId);
				
				presenter.updateServletResponseObject(response);
				presenter.getFormProducer().updatePostAction(response.encodeURL(request.getRequestURL().toString()));
				String outputtype = request.getHeader("Accept");
				if (outputtype != null && outputtype.equals("application/json")) {
					response.setContentType("application/json;charset=UTF-8");
				}
				// Refresh the stored servlet environment with the
				// current request and response
				
				servletEnvironment = (HTMLServletEnvironment)
				session.getAttribute(SERVLET_ENV + browserId);
				servletEnvironment.update(request, response);
				
				String startCD = request.getParameter("scode");
				String transidParam = request.getParameter("transid");
				// The pending transaction is replaced only on a GET that carries a different
				// transid and no scode. The new ID is uppercased when uctran is enabled.
				boolean isGetRequest = request.getMethod().equalsIgnoreCase("GET");
				String nextTranId = facility.getNextTransactionId();
					
				if (isGetRequest && transidParam != null 
						&& nextTranId != null && startCD == null 
						&& !transidParam.equalsIgnoreCase(nextTranId)) {
				    String uctran = (String)servletEnvironment.get("uctran");
				    boolean isUpperCaseTranslation = "yes".equalsIgnoreCase(uctran) || "true".equalsIgnoreCase(uctran);
				    // If isUpperCaseTranslation is yes then starting to uppercase the transaction id
				    if (isUpperCaseTranslation) {
				    	transidParam = transidParam.toUpperCase();
				    }
					facility.setNextTransactionId(transidParam, false);
				}
					
				programManager = (ProgramManager)
				session.getAttribute(PROGRAM_MGR + browserId);
			}
		}
		
		CommArea commArea = null;

		exci = request.getParameter("exci");

		if(facility == null) {
			
			// New conversation: create presenter, servlet environment,
			// facility and program manager.
			try {
				
				boolean isTrace = false;
				boolean traceToHTML = true;
				
				// JSON output when the client accepts application/json,
				// HTML otherwise.
				BasicFormSetBundleInfoProducer bundleProducer = new BasicFormSetBundleInfoProducer();
				String outputtype = request.getHeader("Accept");
				if (outputtype != null && outputtype.equals("application/json")) {
					JSONFormProducer formProducer = new JSONFormProducer(bundleProducer, response.encodeURL(request.getRequestURL().toString()));
					presenter = new JSONFormPresenter(formProducer, traceToHTML);
					((JSONFormPresenter)presenter).updateServletResponseObject(response);
					response.setContentType("application/json;charset=UTF-8");
				} else {
					HTMLFormProducer formProducer = new HTMLFormProducer(bundleProducer, response.encodeURL(request.getRequestURL().toString()));
					presenter = new HTMLFormPresenter(formProducer, traceToHTML);
					((HTMLFormPresenter)presenter).updateServletResponseObject(response);
				}

				servletEnvironment = new HTMLServletEnvironment(servletConfig
						 , request, response);
				
				String uctran = (String) servletEnvironment.get("uctran");
				boolean isUpperCaseTranslation = "yes".equalsIgnoreCase(uctran) || "true".equalsIgnoreCase(uctran);
				
				BMSController controller = new BMSController(presenter
						, isUpperCaseTranslation
						, isTrace);
				
				String applId    = (String)servletEnvironment.get("applid");
				String sysId     = (String)servletEnvironment.get("sysid");
				String userId = getUserId(request);
				if (userId == null) {
					userId = (String)servletEnvironment.get("dfltuser");
					if(userId == null)
				     userId = "CICSUSER";
				}

				// Without a valid override the conversation starts with "init".
				String transId = "init";
				String transIdOverride = request.getParameter("transid");
				
				if (exci!=null && "yes".equalsIgnoreCase(exci)){
					transId = "exci";
					String commAreaString = request.getParameter("commarea");
					if(commAreaString != null && commAreaString.length() > 0){
						commArea = new CommArea(commAreaString.getBytes());
					}
				}
				else
				{
					if(transIdOverride == null) {
						transIdOverride = request.getPathInfo();
						if(transIdOverride != null && transIdOverride.startsWith("/"))
							transIdOverride = transIdOverride.substring(1);
					}

					// A transaction override is used only when it is exactly four characters. Its
					// case follows uctran; for example, path "/abcd" becomes "ABCD" when uctran is
					// "yes". A commarea parameter is honoured only together with such an override.
					if(transIdOverride != null && transIdOverride.length() == 4)
					{
						if(isUpperCaseTranslation)
							transId = transIdOverride.toUpperCase();
						else
							transId = transIdOverride.toLowerCase();

						String commAreaString = request.getParameter("commarea");
						if(commAreaString != null && commAreaString.length() > 0){
							commArea = new CommArea(commAreaString.getBytes());
						}
					}
				}
				
				//
				// Now, find out what is defined in terms of channel instruction
				//
				CommChannel commChannel = null;
				String channelName = request.getParameter("channelname");
				if (channelName != null && channelName.length() > 0) {
					commChannel = new CommChannel(channelName);
					// If there is a container name and data,
					// create a container as a member of the channel
					String containerName = request.getParameter("containername");
					if (containerName != null && containerName.length() > 0) {
						String containerData = request.getParameter("containerdata");
						if (containerData != null && containerData.length() > 0) {
							CommContainer commContainer = new CommContainer(containerName);
							commContainer.setContents(containerData.getBytes());
							commChannel.put(commContainer);
						}
					}
				}
				
				// Look up CICS language and national language
				// setting from request
				char natlang = getNatLang(request);
				// The national language is taken first from the locale suffix, then from the
				// one-character "natlang" setting, and finally defaults to 'E'.
				if (natlang == 0) {
					String natlangText = (String)servletEnvironment.get("natlang");
					if (natlangText != null && natlangText.length() == 1) {
						natlang = natlangText.charAt(0);
					} else {
						natlang = 'E';
					}
				}

				// The language is taken first from the locale mapping, then from the "language"
				// setting, and finally defaults to "ENU".
				String language = getLanguage(request);
				if (language == null) {
					language = (String)servletEnvironment.get("language");
					if (language == null) {
						language = "ENU";
					}
				}

				String termId = generateTermId(session, existingTermIdLocal, browserId);

				// Any value of this setting, even "false", turns the injection off. Only its
				// absence keeps the injection on.
				String disablePopups = (String) servletEnvironment.get("disable.html.popups");
				if (disablePopups == null) {
					// Expose termId to the page's JavaScript and run init()
					// when the document is ready.
					if(presenter instanceof HTMLFormPresenter) {
						((HTMLFormPresenter) presenter).inject(null, "termId = \"" + termId + "\";\n");
						((HTMLFormPresenter) presenter).inject(null, "$(document).ready(init);");
					} else if(presenter instanceof JSONFormPresenter) {
						((JSONFormPresenter) presenter).inject(null, "termId = \"" + termId + "\";\n");
						((JSONFormPresenter) presenter).inject(null, "$(document).ready(init);");
					}
				}

				String qName = null;
				String scode = request.getParameter("scode");

				// Basic authentication credentials, without the "Basic " prefix
				String basicAuth = request.getHeader("Authorization");
				// The "Basic " prefix is stripped when present. A header without it is passed on
				// whole, and a blank header is not passed on.
				if(basicAuth != null && basicAuth.startsWith("Basic "))
					if(basicAuth.length() > 6) {
						basicAuth = basicAuth.substring(6).trim();
					}
				if(scode == null)
				scode = "TD";
				int FCI = 1;
				byte[] termCode = getTermCode();

				facility = new DefaultTerminalBridgeFacility (applId
						, sysId
						, termId
						, userId        // CICS Userid
						, transId
						, qName
						, retrieveDataLocal
						, scode
						, FCI
						, termCode
						, controller
						);
				
				((DefaultTerminalInfo)facility.getTerminalInformation()).setLanguageInUse(language);
				((DefaultTerminalInfo)facility.getTerminalInformation()).setNationalLanguageInUse(natlang);
				
				// Set the first transaction to run
				facility.setNextTransactionId(transId, false);
				
				// Pass the initial comm area to the first transaction
				facility.setNextCommArea(commArea);
				
				if(basicAuth != null && !basicAuth.trim().isEmpty())
					facility.setBasicAuth(basicAuth);
				
				// Specific for channels/containers
				facility.setNextCommChannel(commChannel);
				
				// If we are calling into ProgramManager instantiate it
				programManager = new ProgramManager();
				
				// Keep the conversation state in the session
				session.setAttribute(HTML_PRESENTER + browserId, presenter);
				session.setAttribute(FACILITY_OBJECT + browserId, facility);
				session.setAttribute(SERVLET_ENV + browserId, servletEnvironment);
				session.setAttribute(PROGRAM_MGR + browserId, programManager);
				
			} catch (Throwable t) {
				dumpException(t, response.getWriter());
				if (session != null) {
					session.invalidate();
					session = null;
				}
				return;
			}
		}

		try {
			FormRequest formRequest = new HTMLFormRequest(request);
			presenter.updateFormRequest(formRequest);
			// A single visit of this loop is a single Program.link() call for a transaction.
			// The next transaction is set by the application during the transaction
			// into the facility object. Then this loop terminates when there is no
			// next transaction or it is not to be run immediately.
			for(;;) {
				// Here the server will attempt to start the transaction 
				String nextTransactionId = facility.getNextTransactionId();
				
				// Retrieve this from servletEnvironment based on the nextTransactionId
				if(nextTransactionId != null){
				    // look up if the transaction specific overrides are specified.
					String uctran = (String)servletEnvironment.get("transaction."+nextTransactionId.toLowerCase()+".uctran");
					if(uctran != null) {
						boolean ucTranOnTran = "yes".equalsIgnoreCase(uctran) || "true".equalsIgnoreCase(uctran);
						facility.getController().setUpperCaseTranslationOnTransaction(ucTranOnTran);
					}
				}
				
				// Pull them out here because reset to null later
				commArea = facility.getNextCommArea();
				CommChannel commChannel = facility.getNextCommChannel();
				
				facility.setNextTransactionId(null, false);
				facility.setNextCommArea(null);
				facility.setNextCommChannel(null);
				
				UserTransaction userTransaction = null;
				try {
					// When the lookup fails, the program runs with a null UserTransaction.
					userTransaction = (UserTransaction)initialContext.lookup("java:comp/UserTransaction");
	
				} catch(NamingException x) {
					// No UserTransaction available.
				}
				
				Program nextTransaction = null;
				// In EXCI mode the progId parameter selects the program, and the pending
				// transaction ID is not used.
				if (exci!=null && "yes".equalsIgnoreCase(exci)) {
					String programName = request.getParameter("progId");
					nextTransaction = programManager.getProgram("exci", programName, servletEnvironment, facility, initialContext, userTransaction);
				} else {
					nextTransaction = programManager.getTransaction(nextTransactionId, servletEnvironment, facility, initialContext, userTransaction);
				}

				((DefaultTaskInfo)facility.getCurrentTaskInformation()).initializeTaskNumberUsingJNDI( 
				        initialContext
						, "etp_TaskCounter"
						);
				((DefaultTaskInfo)facility.getCurrentTaskInformation()).setTaskStartTime( new GregorianCalendar() );
				
				// update the values in facility object before sending over to program
				facility.updateValuesBeforeTransaction(formRequest);
				
				nextTransaction.getTransactionEnvironment().setHttpSession(session);
				nextTransaction.getTransactionEnvironment().setSessionContext(getServletContext());
				
				// Call the program; the syncOnReturn parameter is passed on
				// to the link when given.
				String syncOnReturn = request.getParameter("syncOnReturn");
				// Boolean.parseBoolean yields true only for "true" in any case; any other
				// non-empty value links with false.
				if((syncOnReturn != null) && !syncOnReturn.equals("")) {
					nextTransaction.link(commArea, commChannel, Boolean.parseBoolean(syncOnReturn));
					
				} else {
					nextTransaction.link(commArea, commChannel, false);
				}

				// Implementation of exci comm area handling
				if (exci!=null && "yes".equalsIgnoreCase(exci)){
					response.setContentType("application/octet-stream");
					
					Object te = session.getAttribute(HANDLE_EXCEPTION);
					// If the flag is set but is not a Throwable, no body is written.
					if(te != null){
						if(te instanceof Throwable)
							handleExciResponse( (Throwable) te, commArea, response);
					} else {
						// 20-byte return code header (all zero) followed by the commarea
						byte [] retCodeBytes = new byte[20];
						byte[] commBytes = commArea == null ? new byte[0] : commArea.getCommAreaVariable()!= null ? commArea.getCommAreaVariable().getBytes() : commArea.toByteArray();
						ByteArrayOutputStream baos = new ByteArrayOutputStream(retCodeBytes.length + commBytes.length);
						baos.write(retCodeBytes);
						baos.write(commBytes);
						try (ServletOutputStream output = response.getOutputStream();
								InputStream input = new ByteArrayInputStream(baos.toByteArray())) {
						    byte[] buffer = new byte[2048];
						    for (int length = 0; (length = input.read(buffer)) != -1; ) {
						        output.write(buffer, 0, length);
						    }
						}
						baos.close();
					}
				}
				
				// When an exception has been flagged, the browser is redirected, the presenter is
				// not flushed, and the in-use flag is removed outside the session lock.
				if (checkHandleException(session, response)) {
					session.removeAttribute(SESSION_IN_USE);
					return;
				}

				presenter.flush();
				
				// The loop runs the next transaction in the same request only when the program set
				// one and marked it immediate; otherwise the screen goes back to the browser.
				if((facility.getNextTransactionId() == null) || 
						(!facility.isNextTransactionImmediate())) {
					break;
				}
				
			} 
		} catch (Throwable t) {
            if (exci!=null && "yes".equalsIgnoreCase(exci))
				handleExciResponse(t, commArea, response);
			else
				dumpException(t, response.getWriter());
			
			if (session != null) {
				session.invalidate();
				session = null;
			}
			return;
		}
		
		// cleanup code
		if(session != null) {
			
			synchronized(session) {
				session.removeAttribute(SESSION_IN_USE);
			}
			
			// With no next transaction the conversation is over, unless the
			// start code is "SD".
			if(facility.getNextTransactionId() == null) {
				if(!"SD".equals(request.getParameter("scode"))) { 
					session.invalidate();
					session = null;
				}
			}
		}
	}

	private void generateGuid(HttpServletResponse response)
		throws IOException{
		
		PrintWriter pw = response.getWriter();
		
		pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
		pw.println("<html>");
		pw.println("   <head>");
		pw.println("      <title>Terminal: A001 </title>");
		pw.println("      <meta http-equiv=\"Content-Type\"");
		pw.println("         content=\"text/html; charset=utf-8\">");
		pw.println("      <meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\">");	
		pw.println("      <meta name=\"generator\" content=\"Terminal Page\">");
		pw.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/etpbms_stylesheet.css\">");
		pw.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/bootstrap.css\">");
		pw.println("      <script type=\"text/javascript\" src=\"scripts/etpbms_keymap.js\"></script>");
		pw.println("      <script type=\"text/javascript\" src=\"scripts/etpbms_interaction.js\"></script>");
		pw.println("      <script type=\"text/javascript\" src=\"scripts/jquery-2.1.3.min.js\"></script>");
		pw.println("      <script type=\"text/javascript\" src=\"scripts/bootstrap.min.js\"></script>");
		pw.println("      <script type=\"text/javascript\" src=\"scripts/maskedinput.js\"></script>");
		pw.println("      <script type=\"text/javascript\" src=\"scripts/autonumeric.js\"></script>");
		pw.println("      <script type=\"text/javascript\" src=\"scripts/tabid.js\"></script>");
		pw.println("      <script type=\"text/javascript\" src=\"scripts/utils.js\"></script>");
		pw.println("      <script type=\"text/javascript\" src=\"scripts/websocket.js\"></script>");
		pw.println("      <script type=\"text/javascript\">");
		// Execute JavaScript init() method after page inits ready to go
		pw.println("            $(document).ready(init);");
		pw.println("      </script>");
		pw.println("      <link href='http://fonts.googleapis.com/css?family=PT+Mono' rel='stylesheet' type='text/css'>");       
		pw.println("   </head>");
		pw.println("   <body>");
		pw.println("      <form name=\"TerminalForm\" method=\"POST\" action=\"servlet\">");
		pw.println("         <div id=\"screen\">");		
		pw.println("            <div id=\"floatfix\">");		
		pw.println("            	<div id=\"screenimage\">");		
		pw.println("            	</div>");
		pw.println("            </div>");
		pw.println("            <div id=\"floatfix\">");		
		pw.println("            	<div id=\"buttonpanel\">");		

		// Twenty-four PF keys named DFH_PF1 to DFH_PF24 and three PA keys named DFH_PA1 to DFH_PA3
		// are written.
		for(int i = 1; i <= 24; i++)
			pw.println("            		<input class=\"pkey f" + i + "\" type=\"submit\" name=\"DFH_PF" + i + "\" value=\"PF" + i + "\">");

		for(int i = 1; i <= 3; i++)
			pw.println("            		<input class=\"pkey a" + i + "\" type=\"submit\" name=\"DFH_PA" + i + "\" value=\"PA" + i + "\">");


		pw.println("            		<input class=\"clearkey\" type=\"submit\" name=\"DFH_CLEAR\" value=\"Clear\">");
		pw.println("            		<input class=\"resetkey\" type=\"reset\" value=\"Reset\">");		
		pw.println("            		<input class=\"enterkey\" type=\"submit\" name=\"DFH_ENTER\" value=\"Enter\">");		
		pw.println("            	</div>");
		pw.println("            </div>");
		pw.println("         </div>");
		pw.println("      </form>");
		pw.println("   </body>");
		pw.println("</html>");

		pw.flush();		
	}

	/* Write the EXCI response: a 20-byte header with response codes, abend code
	 * and message length, followed by the exception message and the commarea. */
	private void handleExciResponse(Throwable te, CommArea commArea, HttpServletResponse response) throws IOException{
		int resp = 0, resp2 = 0, msglen = 0;
		String abcode = null, msg = null;
		// Only a TransactionException fills the header. Any other throwable gives an all-zero
		// header with no message.
		if ((te != null) && (te instanceof TransactionException)) {
			TransactionException transactionException = (TransactionException) te;
			resp = transactionException.getResponseCode();
			resp2 = transactionException.getResponseCode2();
			abcode = transactionException.getAbendCode();
			msg = transactionException.getExceptionText();
			// The message must be non-null here. The length counts the trimmed text, the same text
			// that is written below.
			msglen = msg.trim().length();
		}
		// Header layout, big-endian: bytes 0-3 hold resp, 4-7 hold resp2, 8-11 hold the first four
		// bytes of the abend code, 12-15 hold the message length, and 16-19 stay zero. For
		// example, resp 16 gives 00 00 00 10. resp2 is written only when resp is non-zero.
		byte [] retCodeBytes = new byte[20];
		if (resp != 0) {
			retCodeBytes[0] = (byte)((resp & 0xFF000000) >> 24);
			retCodeBytes[1] = (byte)((resp & 0x00FF0000) >> 16);
			retCodeBytes[2] = (byte)((resp & 0x0000FF00) >> 8);
			retCodeBytes[3] = (byte)(resp & 0x000000FF);
			if (resp2 != 0) {
				retCodeBytes[4] = (byte)((resp2 & 0xFF000000) >> 24);
				retCodeBytes[5] = (byte)((resp2 & 0x00FF0000) >> 16);
				retCodeBytes[6] = (byte)((resp2 & 0x0000FF00) >> 8);
				retCodeBytes[7] = (byte)(resp2 & 0x000000FF);
			}
		}
		// The abend code must encode to at least four bytes.
		if (abcode != null) {
			byte[] abcodeBytes = abcode.getBytes();
			retCodeBytes[8] = abcodeBytes[0];
			retCodeBytes[9] = abcodeBytes[1];
			retCodeBytes[10] = abcodeBytes[2];
			retCodeBytes[11] = abcodeBytes[3];
		}
		if (msglen != 0) {
			retCodeBytes[12] = (byte)((msglen & 0xFF000000) >> 24);
			retCodeBytes[13] = (byte)((msglen & 0x00FF0000) >> 16);
			retCodeBytes[14] = (byte)((msglen & 0x0000FF00) >> 8);
			retCodeBytes[15] = (byte)(msglen & 0x000000FF);
		}
		// A commarea variable string is preferred over the raw commarea bytes; a missing commarea
		// contributes no bytes.
		byte[] commBytes = commArea == null ? new byte[0] : commArea.getCommAreaVariable()!= null ? commArea.getCommAreaVariable().getBytes() : commArea.toByteArray();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(retCodeBytes.length + msglen + commBytes.length);
		baos.write(retCodeBytes);
		if (msg != null) {
			baos.write(msg.trim().getBytes());
		}
		baos.write(commBytes);
		try (ServletOutputStream output = response.getOutputStream();
				InputStream input = new ByteArrayInputStream(baos.toByteArray())) {
		    byte[] buffer = new byte[2048];
		    for (int length = 0; (length = input.read(buffer)) != -1; ) {
		        output.write(buffer, 0, length);
		    }
		}
		baos.close();
	}
	
	/**
	 * Redirect to the error page if an exception was flagged in the session.
	 */
	private boolean checkHandleException(HttpSession session, HttpServletResponse response)
		throws ServletException {
		boolean handleIt = false;
		Object handleException = session.getAttribute(HANDLE_EXCEPTION);
		if (handleException != null) {
			try {
				StringBuilder sb = new StringBuilder();
				// The relative URL is resolved against the current request path.
				sb.append("terminal?error=yes");
				response.sendRedirect(sb.toString());
				handleIt = true;
			} catch (IOException e) {
				throw new ServletException(e);
			}
		}
		return handleIt;
	}
		
	@Override
	public void init(ServletConfig servletConfig)
		throws ServletException {
		super.init(servletConfig);
		this.servletConfig = servletConfig;
		try {
			// If no naming context can be created, initialContext stays null.
			this.initialContext = new InitialContext();
		} catch (NamingException x) {
		}
	}
	
	public void destroy() {
		if (initialContext != null) {
			try {
				this.initialContext.close();
			} catch (NamingException x) {
			}
			this.initialContext = null;
		}
	}
}
