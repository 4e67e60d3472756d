/*
 * Runs terminal-style transactions over HTTP and keeps each user's terminal state in the
 * HttpSession. A request either reuses the facility, presenter, environment and program manager
 * stored in the session or builds new ones. It then runs transactions in a loop until none is
 * pending or the next one is not marked immediate. doGet moves the terminal id and retrieve data
 * of an old session into request attributes, drops that session and hands over to doPost, which
 * registers the execution around doPost2. A SESSION_IN_USE marker turns a second concurrent
 * request on the same session into HTTP 409. Requests with exci=yes get a binary reply made of a
 * 20-byte header plus commarea bytes.
 */
package com.welbenex.etp.transaction.presentation;

import com.welbenex.ecs.exec.LogSetup;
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

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.GregorianCalendar;

import javax.naming.Context;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Only servlet config and the JNDI context are instance fields. Everything tied to one user lives
 * in the session, so one servlet instance serves every session.
 */
public class HTMLServlet extends HttpServlet implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Session attribute keys for the objects a continuing conversation needs. FACILITY_OBJECT is
	 * public so other classes can read the stored facility.
	 */
	public static final transient String FACILITY_OBJECT = "_facility_object";
	private static final transient String HTML_PRESENTER = "_html_presenter";
	private static final transient String SERVLET_ENV = "_servlet_env";
	private static final transient String PROGRAM_MGR = "_program_mgr";
	private static final transient String SESSION_IN_USE = "_session_in_use";
    /**
     * Used as a prefix: the session key is EXISTING_TERMID + btsg, so each btsg value keeps its
     * own terminal id within one session. The bare name is also used as a request attribute that
     * passes the id from doGet to doPost2.
     */
    public static final transient String EXISTING_TERMID = "_existing_term_id";
	/**
	 * Stored under SESSION_IN_USE. Only its presence is tested, so one shared instance serves
	 * every session.
	 */
	private static final transient Object sessionLockObject = new Object();
    /**
     * Any object left in the session under this key makes checkHandleException redirect the
     * client. In exci mode a Throwable stored here is encoded into the binary reply.
     */
    public static final String HANDLE_EXCEPTION = "_handle_exception";
	/**
	 * Request attribute (not a session key) that carries retrieve data from doGet to doPost2
	 * across the session invalidation.
	 */
	private static final transient String RETRIEVE_DATA = "_retrieve_data";

	private static final transient String PGM = "HTMLServlet";

    /**
     * Saved in init and handed to each new HTMLServletEnvironment.
     */
    private ServletConfig servletConfig;
	/**
	 * Created in init and stays null if the InitialContext constructor throws a NamingException.
	 * Closed and cleared in destroy.
	 */
	private Context initialContext;

	private String printStackTrace(Throwable errorObj) {
	    String errMsg = "Error in Presentation Manager.";
		try {
	      	   PrintWriter pw = null;
	      	   StringWriter sw = new StringWriter();
	      	   pw = new PrintWriter(sw);
	      	   errorObj.printStackTrace(pw);
	      	   errMsg = sw.toString();
	           if (errMsg != null) {
	           	   errMsg = errMsg.trim();
	               sw.close();
	           	   int firstBlank = -1;
                   // The platform separator is replaced first, and CRLF before the lone LF and CR.
                   // That way a CRLF pair yields one <br/> instead of two.
                   errMsg = replace(errMsg, System.getProperty("line.separator"), "<br/>");
                   errMsg = replace(errMsg, "\r\n", "<br/>");
                   errMsg = replace(errMsg, "\n", "<br/>");
                   errMsg = replace(errMsg, "\r", "<br/>");
	           	   firstBlank = errMsg.indexOf(' ');
	           	   int firstBR = errMsg.indexOf("<br/>");
	           	   // If a line break comes before the first blank, the italic head stops at the
	           	   // end of the first line. When the text has no blank at all, firstBlank stays -1
	           	   // and nothing is wrapped.
	           	   if (firstBR >= 0 && firstBR < firstBlank) {
	           		   firstBlank = firstBR;
	           	   }
	           	   // A first blank at position 0 or not found (-1) leaves the text without the <i>
	           	   // wrapper.
	           	   if (firstBlank > 0) {
	           		   String detail = "";
	           		   String head = "";
	           		   try {
	           			   head = errMsg.substring(0, firstBlank);
	           		   } catch (Exception e1) {}
	           		   try {
	           			   detail = errMsg.substring(firstBlank);
	           		   } catch (Exception e2) {}
	           		   errMsg = "<i>" + head + "</i>" + detail;
	           	   }
	           }
	       } catch (IOException ioe) {}
	   return errMsg;
	}

	/**
	 * Replace all occurrences of the search string with the replace string
	 * @param originalText - the original string
	 * @param search - the string to search for
	 * @param replace - the string to use as a replacement
	 * @return - the string with any occurrences of the search string replaced
	 *      with the replace string
	 */
	private String replace(String originalText, String search, String replace) {
	    // Starting at -1 makes the first indexOf search from position 0.
	    int index = -1;
	    int searchLen = search.length();
	    String head;
	    String tail;

	    // Each match rebuilds the whole string and resumes the search just past the inserted text.
	    // Replacement text that contains the search string is therefore not scanned again.
	    while ((index = originalText.indexOf(search, index + 1)) >= 0) {
	        head = "";
	        tail = "";
	        try {
	            if (index > 0) {
	                head = originalText.substring(0, index);
	            }
	        } catch (Exception e1) {}
	        try {
	            tail = originalText.substring(index + searchLen);
	        } catch (Exception e2) {}
	        originalText = head + replace + tail;
	        // The index is moved to the last character of the replacement, and the next indexOf
	        // starts one past it. Example: "a\nb" with "\n" to "<br/>" finds index 1 and builds
	        // "a<br/>b". The index becomes 1+5-1=5, so the next search starts at 6.
	        index = index + replace.length() - 1;
	    }

	   return originalText;
	}

	/**
	 * Writes the HTML-formatted trace to the log at SEVERE, and only when LogSetup.IS_LOGGING is
	 * set. Nothing is written to the response here.
	 */
	private void dumpException(Throwable t, PrintWriter pw) {
	    String errMsg = printStackTrace(t);
	    if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe(errMsg);
	}

	/**
	 * Prefers the authenticated principal's name, then the remote user. The result can be null,
	 * and doPost2 then falls back to environment settings.
	 */
	private String getUserId(HttpServletRequest hsReq) {
		String userId = null;
		java.security.Principal prin = hsReq.getUserPrincipal();
		if (prin != null) userId = prin.getName();
		if (userId == null) {
			userId = hsReq.getRemoteUser();
		}
		return userId;
	}
	
	/**
	 * Returns 0 for "unknown": no request locale, or a NationalLanguage suffix that is null or not
	 * exactly one character. doPost2 treats 0 as a signal to use the "natlang" setting or 'E'.
	 */
	private char getNatLang(HttpServletRequest hsReq) {
        java.util.Locale locale = hsReq.getLocale();
        char natlang = 0;
        if (locale == null) return natlang;
        String suffix =
            NationalLanguage.suffix(locale.toString());
        if (suffix != null && suffix.length() == 1) natlang = suffix.charAt(0);
        return natlang;
    }
    
    /**
     * Maps the request locale to a language value through NationalLanguage. Returns null when
     * there is no locale, which makes doPost2 use the "language" setting or "ENU".
     */
    private String getLanguage(HttpServletRequest hsReq) {
        java.util.Locale locale = hsReq.getLocale();
        if (locale == null) return null;
        return NationalLanguage.transaction(locale.toString());
    }
    
    /**
     * Lets HttpSessionCollector produce the id, passing any existing id, and stores the result
     * under EXISTING_TERMID + btsg. A later doGet can then carry the same id into a fresh session.
     * A null btsg is treated as "".
     */
    public static String generateTermId(HttpSession session, String 
            existingId, String btsg) {
        String termid = com.welbenex.etp.transaction
                .websocket.HttpSessionCollector.generateTermId(session, 
                existingId, btsg);
        String id = EXISTING_TERMID;
        if (btsg == null) btsg = "";
        id += btsg;
        session.setAttribute(id, termid);
        return termid;
    }
    

    /**
     * Builds a new two-byte array on each call. It is passed to each new facility as the terminal
     * code.
     */
    private byte[] getTermCode() {
        byte[] b = new byte[2];
        b[0] = (byte) 0xFF;
        b[1] = (byte) 0x00;
        return b;
    }
    

    /**
     * Handle a GET request.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(
                "HTMLServlet doGet called, new session will be created. ");
        // getSession(false) never creates a session. The carry-over below only happens when the
        // client already had one.
        HttpSession session = req.getSession(false);
        if (session != null) {
            String btsg = req.getParameter("btsg");
            if (btsg == null) btsg = "";
            String id = EXISTING_TERMID;
            id += btsg;
            // The id and retrieve data are copied into request attributes before invalidation,
            // because doPost2 reads them from the request after this session is gone.
            String existingTermId = (String) session.getAttribute(id);
            req.setAttribute(EXISTING_TERMID, existingTermId);
            req.setAttribute(RETRIEVE_DATA, com.welbenex.etp.transaction.
                    websocket.RetrieveDataHolder.retrieveData(existingTermId));
            // With the old session gone, doPost2 creates a new session with no facility. Every GET
            // therefore builds a fresh terminal, reusing the carried terminal id when there was
            // one.
            session.invalidate();
            session = null;
        }
        doPost(req, resp);
    }

    /**
     * Handle a POST request.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
    	// The execution record is registered with the transid and exci parameters and the current
    	// thread. The finally block unregisters it on every exit path.
    	com.welbenex.etp.transaction.utils.MBeanUtils.TransactionExecution execution = null;
        try {
            execution = com.welbenex.etp.transaction.utils.MBeanUtils.registerMBean(req.getParameter("transid"), req.getParameter("exci"), Thread.currentThread());
            doPost2(req, resp, execution);
        } catch (java.lang.Throwable t) {
        	if (t instanceof javax.servlet.ServletException) {
        		System.err.println("HTMLServlet.doPost(): catch (ServletException se). ");
        		t.printStackTrace();
        		throw new ServletException(t) ;
        	} else if (t instanceof java.io.IOException) {
        		System.err.println("HTMLServlet.doPost(): catch (IOException ioe). ");
        		t.printStackTrace();
        		throw new java.io.IOException();
        	} else {
        		System.err.println("HTMLServlet.doPost(): catch (Throwable t). ");
        		t.printStackTrace();
        	}
        	return;
        } finally {
        	com.welbenex.etp.transaction.utils.MBeanUtils.unregisterMBean(execution);	
        }

    }


    protected void doPost2(HttpServletRequest req, HttpServletResponse resp,
    				com.welbenex.etp.transaction.utils.MBeanUtils.TransactionExecution execution)
                    throws ServletException, IOException {
        HttpSession session = null;
        BasicFormPresenter formPres = null;
        HTMLServletEnvironment env = null;
        CommArea ca = null;
        ProgramManager pm = null;

        DefaultTerminalBridgeFacility facility = null;
        
        // Both attributes are set only by doGet. On a direct POST they are null and the terminal
        // id comes from the session instead.
        TaskRetrieveData[] retData = (TaskRetrieveData[]) req.getAttribute(RETRIEVE_DATA);
        String eTermid = (String) req.getAttribute(EXISTING_TERMID);

        // The first request that finds logging enabled but not yet set up initializes LogSetup.
        // Later requests skip this.
        if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && 
                !LogSetup.isLogSetup()) {
            System.out.println("HTMLServlet.doPost2(): Start log.");
            LogSetup.setup("logdir", "finer");
            LogSetup.LOGGER.finer("Start log.");
        }
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer(
            "ContextPath=" + req.getContextPath());
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.logp
                (java.util.logging.Level.FINER, "My " + PGM, "doPost()", 
                "my msg");

        // The no-cache headers and an Expires date of 0 (the epoch) keep browsers from showing a
        // cached screen.
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "no-cache");
        resp.setHeader("Pragma", "no-cache");
        resp.setDateHeader("Expires", 0);

        // logvdbon and logvdboff set the static LOGVDB field of VDB through reflection, using a
        // null receiver. The change therefore applies to the whole JVM, not one session. If the
        // class or field is absent, the error is only printed and the request continues.
        if (req.getParameter("logvdbon") != null) {
		    try {
		        Class VDBClass = Class.forName("com.welbenex.ecs.isamsql.VDB");
		        java.lang.reflect.Field f = VDBClass.getDeclaredField("LOGVDB");
		        f.setBoolean(null, true);
			} catch (ClassNotFoundException  | NoSuchFieldException | SecurityException | IllegalAccessException | IllegalArgumentException e) {
			  System.err.println("com.welbenex.ecs.isamsql.VDB loading class" + e);
			  e.printStackTrace(System.err);
		    }
		}
		else if (req.getParameter("logvdboff") != null) {
		    try {
			 Class VDBClass = Class.forName("com.welbenex.ecs.isamsql.VDB");
		         java.lang.reflect.Field f = VDBClass.getDeclaredField("LOGVDB");
		         f.setBoolean(null, false);
			} catch (ClassNotFoundException  | NoSuchFieldException | SecurityException | IllegalAccessException | IllegalArgumentException e) {
			  System.err.println("com.welbenex.ecs.isamsql.VDB loading class" + e);
			  e.printStackTrace(System.err);
		    }
		}	
        // A session is created here if none exists. On a GET this is always a new session because
        // doGet has just invalidated the old one.
        session = req.getSession(true);
        String btsg = req.getParameter("btsg");
        if (btsg == null) btsg = "";
        // For a POST the terminal id is taken from the session key for this btsg value.
        if (eTermid == null) {
            String id = EXISTING_TERMID;
            id += btsg;
            eTermid = (String) session.getAttribute(id);
        }

        // The test and the set happen under one monitor on the session object. Two concurrent
        // requests therefore cannot both mark the session. The loser gets 409 and does no further
        // work.
        synchronized(session) {
        	if (session.getAttribute(SESSION_IN_USE) != null) {
        		resp.sendError(409, "Session already in use");
        		return;
        	}
        	session.setAttribute(SESSION_IN_USE, sessionLockObject);
        }

        // A stored facility means this session already holds a conversation.
        facility = (DefaultTerminalBridgeFacility) session.
                getAttribute(HTMLServlet.FACILITY_OBJECT);
        if (facility != null) {
            // A facility with no pending transaction means the last conversation has ended. The
            // session is dropped, and a new one is created and marked in use. The facility is set
            // to null so the setup block below builds new objects.
            if (facility.getNextTransactionId() == null) {
                facility = null;
                synchronized (session) {
                    session.removeAttribute(SESSION_IN_USE);
                    session.invalidate();
                }
                session = req.getSession(true);
                synchronized (session) {
                	if (session.getAttribute(SESSION_IN_USE) == null) {
                		session.setAttribute(SESSION_IN_USE, sessionLockObject);
                	} else {
                		resp.sendError(409, "Session already in use");
                		return;
                	}
                }
            } else {
                // The stored presenter is rebound to this response. The post action URL is
                // recomputed through encodeURL so forms post back to the current, session-encoded
                // URL.
                formPres = (BasicFormPresenter) session.
                        getAttribute(HTMLServlet.HTML_PRESENTER);
                formPres.updateServletResponseObject(resp);
                
                formPres.getFormProducer().updatePostAction
                        (resp.encodeURL(req.getRequestURL().toString()));

            	String accept = req.getHeader("Accept");
            	// The Accept header must equal "application/json" exactly. A list such as
            	// "application/json, text/plain" keeps the text/html type.
            	if (accept != null && accept.equals("application/json")) {
                    resp.setContentType("application/json;charset=UTF-8");
                }
                env = (HTMLServletEnvironment)
                        session.getAttribute(HTMLServlet.SERVLET_ENV);
                // The stored environment is pointed at this request and response before any
                // transaction reads it.
                env.update(req, resp);

                String scode = req.getParameter("scode");
                String transidp = req.getParameter("transid");
                boolean doGET = req.getMethod().equalsIgnoreCase("GET");
                String transid = facility.getNextTransactionId();
                // A GET naming a different transid with no scode replaces the pending one. For
                // example, with "MENU" pending, transid=ordr becomes ORDR when uctran is yes/true,
                // and ordr otherwise.
                if (doGET && (transidp != null) &&
                        (transid != null) && (scode == null) &&
                        !transidp.equalsIgnoreCase(transid)) {
                	
                	/**
                	 * A GET whose parameters name a transid other than
                	 * the pending next transid replaces the next
                	 * transaction id.
                	 */
                	//Translate to transid to upper case.
                	String v = (String)env.get("uctran");
                    	
                    if (!("yes".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v))) {
                         // n op
                    } else {
                        transidp = transidp.toUpperCase();
                    }
                    facility.setNextTransactionId(transidp, false);
                }
                pm = (ProgramManager)
                        session.getAttribute(HTMLServlet.PROGRAM_MGR);
            }
        }

        // This scode is separate from the one read in the continuing branch above. It is only
        // filled when a new facility is built.
        String scode = null;
        ca = null;
        
        String exci = req.getParameter("exci");

        // Setup path: runs for a new session, or after an ended conversation was discarded above.
        if (facility == null) {

            try {

                boolean isEnabled = true;
                BasicFormSetBundleInfoProducer bundleInfoProducer = 
	                        new BasicFormSetBundleInfoProducer();

            	// The presenter type is fixed for the life of the session: JSON when Accept equals
            	// "application/json", HTML otherwise.
            	String accept = req.getHeader("Accept");
            	if (accept != null && accept.equals("application/json")) {
                    JSONFormProducer formProducer = 
                            new JSONFormProducer(bundleInfoProducer, 
                            resp.encodeURL(req.getRequestURL().toString()));
                    formPres = new JSONFormPresenter(formProducer, isEnabled);
                    ((JSONFormPresenter)formPres).updateServletResponseObject(resp);
                    resp.setContentType("application/json;charset=UTF-8");
                } else {                
                    HTMLFormProducer formProducer = 
                            new HTMLFormProducer(bundleInfoProducer, 
                            resp.encodeURL(req.getRequestURL().toString()));
                    formPres = new HTMLFormPresenter(formProducer, isEnabled);
                    ((HTMLFormPresenter)formPres).updateServletResponseObject(resp);
                }
                
                // The environment supplies the settings read below: uctran, applid, sysid,
                // dfltuser, natlang and language.
                env = new HTMLServletEnvironment(servletConfig, req, resp);
                String v = null;
                v = (String)env.get("uctran");
                boolean defaultUC = ("yes".equalsIgnoreCase(v) || 
                        "true".equalsIgnoreCase(v));

            	// The BMS upper-case default is always false here. Only defaultUC comes from the
            	// uctran setting.
            	boolean bmsDefaultUC = false;
                BMSController controller =
                    new BMSController
                    (formPres,defaultUC,bmsDefaultUC);
                String applId =
                        (String)env.get("applid");
                String sysId =
                        (String)env.get("sysid");
                // User id precedence: principal name, then remote user, then the "dfltuser"
                // setting, then a fixed literal.
                String userId = getUserId(req);
                if (userId == null) {
                    userId = (String)env.get("dfltuser");
                    if (userId == null) userId = "CICSUSER";
                }
                // "init" is used whenever no usable transid arrives.
                String transid = "init";
                String commArea = null;
                String transidp = null;
                
                transidp = req.getParameter("transid");
                // In exci mode the transid is fixed to "exci", and the commarea parameter becomes
                // the commarea using the platform default charset.
                if ("yes".equalsIgnoreCase(exci)) {
                	transid = "exci";
                	commArea = req.getParameter("commarea");
                    if (commArea != null && commArea.length() > 0) {
                        ca = new CommArea(commArea.getBytes());
                    }
                } else {
                	// The path info (/servlet/<transid>) starts with '/'.
                	if(transidp == null && req.getPathInfo() != null) transidp = req.getPathInfo().substring(1);
                    if (transidp != null) {
                        // Only four-character ids are accepted, and their case follows defaultUC.
                        // "/ordr" with uctran=yes becomes ORDR. "/orders" is ignored, leaving
                        // "init", and the commarea parameter is then ignored too.
                        if(transidp.length() == 4) {
                        	if( defaultUC)
                               transid = transidp.toUpperCase();
                        	else 
                        	   transid = transidp.toLowerCase();
                        	
                            commArea = req.getParameter("commarea");
                            if (commArea != null && commArea.length() > 0) {
                                ca = new CommArea(commArea.getBytes());
                            }
                        }
                    }
                }
               
                
                // A channel is built only when channelname is non-empty. It gets at most one
                // container, and only when both the container name and its data are non-empty.
                CommChannel channel = null;
                String ccName = req.getParameter("channelname");
                if (ccName != null && ccName.length() > 0) {
                    channel = new CommChannel(ccName);
                    String ctName = req.getParameter("containername");
                    if (ctName != null && ctName.length() > 0) {
                        String ctData =
                                req.getParameter("containerdata");
                        if (ctData != null && ctData.length() > 0) {
                            CommContainer container =
                                    new CommContainer(ctName);
                            container.setContents(ctData.getBytes());
                            channel.put(container);
                        }
                    }
                }
                
                // National language precedence: a single-character locale suffix, then a
                // single-character "natlang" setting, then 'E'.
                char natLang = getNatLang(req);
                if (natLang == (0)) {
                    v = (String)env.get("natlang");
                    if (v == null || v.length() != 1) natLang = 'E';
                    else  natLang = v.charAt(0);
                }
                // Language precedence: the locale mapping, then the "language" setting, then
                // "ENU".
                String language = getLanguage(req);
                if (language == null) {
                    language = (String)env.get("language");
                    if (language == null) language = "ENU";
                }

                // This also stores the id in the session under EXISTING_TERMID + btsg for later
                // GETs.
                String termId = generateTermId(session, 
                		eTermid, btsg);
               
                String uid = null;
                scode = req.getParameter("scode");
                // For the Basic scheme, "Basic " is stripped and the rest is trimmed. A header
                // with any other scheme is kept whole and passed unchanged to setBasicAuth below.
                String authMsg = req.getHeader("Authorization");
                if (authMsg != null && authMsg.startsWith("Basic ")) {
                	if (authMsg.length() > 6) {
                		authMsg = authMsg.substring(6);
                		authMsg = authMsg.trim();
                	}
                }
                // The facility is built with "TD" when the request has no scode.
                if (scode == null) scode = "TD";
                int channelState = 1;
                byte[] tCode = getTermCode();
                
                facility = new DefaultTerminalBridgeFacility
                            (applId, sysId, termId, userId, transid,
                            uid, retData, scode,
                            channelState, tCode, controller);
                ((DefaultTerminalInfo)facility.getTerminalInformation()).
                        setLanguageInUse(language);
                ((DefaultTerminalInfo)facility.getTerminalInformation()).
                        setNationalLanguageInUse(natLang);
                // The first transaction, commarea and channel are seeded as the "next" values. The
                // loop below consumes them.
                facility.setNextTransactionId(transid, false);
                facility.setNextCommArea(ca);
                if (authMsg != null && !authMsg.trim().isEmpty()) {
                	facility.setBasicAuth(authMsg);
                }
                facility.setNextCommChannel(channel);

                pm = new ProgramManager();

                // All four objects are stored so the next request on this session takes the
                // continuing branch.
                session.setAttribute
                        (HTMLServlet.HTML_PRESENTER, formPres);
                session.setAttribute
                        (HTMLServlet.FACILITY_OBJECT, facility);
                session.setAttribute
                        (HTMLServlet.SERVLET_ENV, env);
                session.setAttribute
                        (HTMLServlet.PROGRAM_MGR, pm);

            } catch (Throwable t) {
            	// Setup failures are logged only, then the session is invalidated, which also
            	// drops its SESSION_IN_USE marker.
            	dumpException(t, resp.getWriter());
                if (session != null) {
                	session.invalidate();
                	session = null;
                }
                return;
            }
        }

        try {

            // The request is wrapped once, and the same wrapper serves every transaction of the
            // loop.
            HTMLFormRequest r = new HTMLFormRequest(req);
            formPres.updateFormRequest(r);
            // Runs at least once. It repeats while a transaction leaves a next transid marked
            // immediate, so chained transactions run within one HTTP request.
            do {
                String transid = facility.getNextTransactionId();

                if (transid != null) {
                    // Per-transaction override key: for transid ORDR it reads
                    // "transaction.ordr.uctran". When the key is absent, the controller keeps
                    // whatever setting it already had, possibly one from an earlier loop pass.
                    String v = (String)env.get
                                ("transaction." + transid.toLowerCase() +
                                ".uctran");
                    if (v != null) {
                    	boolean txtDefaultUC = ("yes".equalsIgnoreCase(v) || 
                    			"true".equalsIgnoreCase(v));
                        facility.getController().setUpperCaseTranslationOnTransaction(txtDefaultUC);
                    }
                }
                
                // The pending values are read and then cleared before the program runs. A program
                // must set new ones to request a successor. If none is set, the loop stops, and
                // the session ends below unless scode is SD.
                ca = facility.getNextCommArea();
                CommChannel channel = facility.getNextCommChannel();
                boolean syncOnReturn = false;
                facility.setNextTransactionId(null, false);
                facility.setNextCommArea(null);
                facility.setNextCommChannel(null);

                // Looks up a UserTransaction for each pass. A NamingException leaves it null, and
                // the program manager then receives null.
                javax.transaction.UserTransaction userTran = null;
				try {
				     userTran = 
				     	(javax.transaction.UserTransaction) initialContext.lookup("java:comp/UserTransaction");
				} catch (javax.naming.NamingException e) {
					userTran = null;
				}

    			Program transactionController = null;	
    			
                // exci mode picks the program by the progId parameter. Other requests pick the
                // transaction by transid.
                if ("yes".equalsIgnoreCase(exci)) {
					String progId = req.getParameter("progId");
					transactionController = pm.getProgram("exci", progId, env, facility, initialContext, userTran);
                } else {
					transactionController = pm.getTransaction
                         (transid, env, facility, initialContext, userTran);	
                }

                // The execution record can be null, and then there is nothing to update.
                if (execution != null) {
                    execution.setNextTransaction(transactionController);
                }
                
                ((DefaultTaskInfo)facility.getCurrentTaskInformation())
                        .initializeTaskNumberUsingJNDI(initialContext, "etp_TaskCounter");
                ((DefaultTaskInfo)facility.getCurrentTaskInformation())
                        .setTaskStartTime(new GregorianCalendar());

                facility.updateValuesBeforeTransaction(r);

                // The program environment gets the session and servlet context. This works because
                // init called super.init.
                transactionController.getTransactionEnvironment().setHttpSession(session);
                transactionController.getTransactionEnvironment().setSessionContext(super.getServletContext());

    			// Boolean.parseBoolean gives true only for "true" in any case. An absent or empty
    			// value links with syncOnReturn false.
    			String syncOnRetVal = req.getParameter("syncOnReturn");
                
				if(syncOnRetVal != null && !syncOnRetVal.equals("") ) {
				  syncOnReturn =  Boolean.parseBoolean(syncOnRetVal);
				  transactionController.link(ca, channel, syncOnReturn);
				} else {
                  transactionController.link(ca, channel, false);
				}
                
                // exci reply: a Throwable under HANDLE_EXCEPTION produces an error reply. A
                // non-Throwable object there writes nothing in this block. Otherwise the reply is
                // a header plus the commarea.
                if ("yes".equalsIgnoreCase(exci)) {
                	resp.setContentType("application/octet-stream");
                	Object obj = session.getAttribute((HANDLE_EXCEPTION));
                	if (obj != null) {
                		if (obj instanceof Throwable) {
                			handleExciResponse((Throwable)obj, ca, resp);
                		}
                	} else {
                    	// The 20-byte header is all zeros on success and uses the same layout that
                    	// handleExciResponse fills on error.
                    	byte[] dfhcalarea = new byte[20];
	                    byte[] ca_data = null;
	                    
	                    // Without a commarea the body is the header alone. A commarea variable,
	                    // when present, takes precedence over the raw commarea bytes.
	                    if (ca == null) {
	                    	ca_data = new byte[0];
	                    } else if (ca.getCommAreaVariable() != null) {
		                    com.welbenex.ecs.exec.Variable var = ca.getCommAreaVariable();
		                    if (var != null) ca_data = var.getBytes();
	                    } else {
		                    ca_data = ca.toByteArray();
	                    }
	                    
		                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(dfhcalarea.length + ca_data.length);
                        bos.write(dfhcalarea);
		                bos.write(ca_data);
                        // The buffer is copied to the servlet stream in 2048-byte chunks.
                        // try-with-resources closes the response output stream afterwards.
                        try (java.io.OutputStream os = resp.getOutputStream();
                                java.io.InputStream is2  = new java.io.ByteArrayInputStream( bos.toByteArray() )) { 
                            final byte buf[] = new byte[2048];
                            int cnt;
           
                            while ((cnt = is2.read(buf)) != -1) os.write(buf, 0, cnt);
                        }
        
                        bos.close();
                	}
                }
                // After a redirect the marker is removed and the method returns. This skips the
                // presenter flush and the end-of-conversation check, so the session stays alive.
                if (checkHandleException(session, resp)) {
                	session.removeAttribute(SESSION_IN_USE);
                	return;
                }
                // Each transaction's screen output is flushed before the loop decides whether to
                // run the next one.
                formPres.flush();
            } while (facility.getNextTransactionId() != null && facility.isNextTransactionImmediate());

        } catch (Throwable t) {
            // Failures during the loop get a binary error reply in exci mode and only a log entry
            // otherwise. Either way, the session is invalidated.
            if ("yes".equalsIgnoreCase(exci)) {
            	handleExciResponse(t, ca, resp);
            } else {
	        	dumpException(t, resp.getWriter());
            }
            if (session != null) {
            	session.invalidate();
            	session = null;
            }
            return;
        }

        // Normal end: the busy marker is cleared. With no next transid the session ends, unless
        // the request's own scode parameter is "SD". The "TD" default is not consulted here.
        if (session != null) {
            synchronized (session) {
            	session.removeAttribute(SESSION_IN_USE);
            }
        	if (facility.getNextTransactionId() == null) {
        		if (!"SD".equals(req.getParameter("scode"))) {
        			session.invalidate();
            		session = null;
        		}
        	}
        }

    }
    
    /**
     * Binary error reply. Bytes 0-3 hold the response code, big-endian. Bytes 4-7 hold response
     * code 2, written only when the response code is non-zero. Bytes 8-11 take the first four
     * bytes of the abend code. Bytes 12-15 hold the trimmed exception-text length. Bytes 16-19
     * stay zero. The trimmed text follows, then the commarea bytes, or a single zero byte when
     * there is no commarea. A throwable that is not a TransactionException gives an all-zero
     * header and no text.
     */
    private void handleExciResponse(Throwable t, CommArea ca, HttpServletResponse resp) throws IOException {
    	int dfhcalarea_ResponseCode = 0;
		int dfhcalarea_Response2Code = 0;
		int dfhcalarea_ExceptionDataLength = 0;
		String dfhcalarea_AbendCode = null;
		String dfhcalarea_ExceptionText = null;
		
    	if (t != null && t instanceof TransactionException) {
    		TransactionException e = (TransactionException) t;
    		
    		dfhcalarea_ResponseCode = e.getResponseCode();
    		dfhcalarea_Response2Code = e.getResponseCode2();
    		dfhcalarea_AbendCode = e.getAbendCode();
    		dfhcalarea_ExceptionText = e.getExceptionText();
    		dfhcalarea_ExceptionDataLength = dfhcalarea_ExceptionText.trim().length();
    	}
    	
	    byte[] dfhcalarea = new byte[20];
    	
    	if (dfhcalarea_ResponseCode != 0) {
	        // Masking and shifting writes the int high byte first. A response code of 16 gives 00
	        // 00 00 10 in bytes 0-3.
	        dfhcalarea[0] = (byte) ((0xff000000 & dfhcalarea_ResponseCode) >> 24);
	        dfhcalarea[1] = (byte) ((0x00ff0000 & dfhcalarea_ResponseCode) >> 16);
	        dfhcalarea[2] = (byte) ((0x0000ff00 & dfhcalarea_ResponseCode) >> 8);
	        dfhcalarea[3] = (byte) (0x000000ff & dfhcalarea_ResponseCode);
	        
	        if (dfhcalarea_Response2Code != 0) {
		        dfhcalarea[4] = (byte) ((0xff000000 & dfhcalarea_Response2Code) >> 24);
		        dfhcalarea[5] = (byte) ((0x00ff0000 & dfhcalarea_Response2Code) >> 16);
		        dfhcalarea[6] = (byte) ((0x0000ff00 & dfhcalarea_Response2Code) >> 8);
		        dfhcalarea[7] = (byte) (0x000000ff & dfhcalarea_Response2Code);
	    	}
    	}
    	
    	if (dfhcalarea_AbendCode != null) {
    		byte[] abendBytes = dfhcalarea_AbendCode.getBytes();
	        dfhcalarea[8] = abendBytes[0];
	        dfhcalarea[9] = abendBytes[1];
	        dfhcalarea[10] = abendBytes[2];
	        dfhcalarea[11] = abendBytes[3];
    	}
    	
    	if (dfhcalarea_ExceptionDataLength != 0) {
	        dfhcalarea[12] = (byte) ((0xff000000 & dfhcalarea_ExceptionDataLength) >> 24);
	        dfhcalarea[13] = (byte) ((0x00ff0000 & dfhcalarea_ExceptionDataLength) >> 16);
	        dfhcalarea[14] = (byte) ((0x0000ff00 & dfhcalarea_ExceptionDataLength) >> 8);
	        dfhcalarea[15] = (byte) (0x000000ff & dfhcalarea_ExceptionDataLength);
    	}
    	
	    byte[] ca_data = null;
	    
	    // The commarea variable's bytes take precedence, then the raw commarea. A null commarea
	    // adds one zero byte after the header.
	    if (ca != null) {
		    if (ca.getCommAreaVariable() != null) {
			    com.welbenex.ecs.exec.Variable var = ca.getCommAreaVariable();
			    if (var != null) ca_data = var.getBytes();
			    else ca_data = new byte[1]; 
		    } else {
			    ca_data = ca.toByteArray();
		    }
	   } else {
		   ca_data = new byte[1];
	   }
	    
		// The capacity is only a size hint. The stream grows if the encoded text is longer than
		// the counted length.
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(dfhcalarea.length + dfhcalarea_ExceptionDataLength + ca_data.length);
        bos.write(dfhcalarea);
        if (dfhcalarea_ExceptionText != null) {
            bos.write(dfhcalarea_ExceptionText.trim().getBytes());
        }
		bos.write(ca_data);
        try (java.io.OutputStream os = resp.getOutputStream();
                java.io.InputStream is2  = new java.io.ByteArrayInputStream( bos.toByteArray() )) { 
            final byte buf[] = new byte[2048];
            int cnt;

            while ((cnt = is2.read(buf)) != -1) os.write(buf, 0, cnt);
        }
        bos.close();
    }
    
    /**
     * Any non-null HANDLE_EXCEPTION value triggers a redirect to the relative URL
     * "terminal?error=yes" and a true result. The attribute is left in the session. A failing
     * redirect surfaces as a ServletException.
     */
    private boolean checkHandleException(HttpSession session, HttpServletResponse resp) throws ServletException {
    	Object obj = null;
    	boolean b = false;
    	
		obj = session.getAttribute((HANDLE_EXCEPTION));
    	if (obj != null) {
    		try {
    			StringBuilder sb = new StringBuilder();
    			sb.append("terminal?");
    			sb.append("error");
    			sb.append("=");
    			sb.append("yes");
    			resp.sendRedirect(sb.toString());
    			b = true;
    		} catch (java.io.IOException ioe) {
    			throw new ServletException(ioe);
    		}
    	}
    	return b;
    }

    public void init(ServletConfig config) throws ServletException {
        // super.init must run first so getServletContext, used when linking programs, has its
        // context.
        super.init(config);
        this.servletConfig = config;
        try {
            initialContext = new javax.naming.InitialContext();
        } catch (javax.naming.NamingException ne) {}

    }

    /**
     * Closes the JNDI context if one was created. NamingException on close is ignored and the
     * field is cleared either way.
     */
    public void destroy() {
        if (initialContext != null) {
            try {
                initialContext.close();
            } catch (javax.naming.NamingException ne) {}
            initialContext = null;
        }

    }


}
