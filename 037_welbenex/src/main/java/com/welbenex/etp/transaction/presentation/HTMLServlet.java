/*
 * Runs terminal-style transactions over HTTP and keeps each client's conversation in its
 * HttpSession: the first request builds a bridge facility, a presenter, an environment and a
 * program manager and stores them in the session, and later requests reuse them. doGet throws away
 * any existing session but passes its terminal id and retrieve data on as request attributes, then
 * calls doPost. doPost registers an MBean around doPost2, which marks the session in use so that a
 * concurrent request gets 409. doPost2 then runs transactions in a loop while the facility names
 * an immediate next one, rendering through the presenter or, in exci mode, writing a binary reply
 * made of a 20-byte header followed by comm area bytes. The session is invalidated on failure, or
 * when no next transaction is queued and scode is not SD.
 */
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
 * Instance fields hold only per-servlet state; per-client state lives in HttpSession attributes
 * under the key constants below, so one servlet instance serves every client.
 */
public class HTMLServlet extends HttpServlet implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final transient String PGM = "HTMLServlet";

    /**
     * Session key for the DefaultTerminalBridgeFacility; its presence tells doPost2 that an
     * earlier request on this session already started a conversation.
     */
    public static final transient String FACILITY_OBJECT = "_facility_object";

    /**
     * Session key for the presenter; together with the environment and program manager keys below,
     * all four objects are written at the same time when a facility is created.
     */
    private static final transient String HTML_PRESENTER = "_html_presenter";

    private static final transient String SERVLET_ENV = "_servlet_env";

    private static final transient String PROGRAM_MGR = "_program_mgr";

    /**
     * Marker attribute present while a request is running on the session; a second request that
     * finds it gets 409 Conflict.
     */
    private static final transient String SESSION_IN_USE = "_session_in_use";

    /**
     * Used both as a request attribute key from doGet and as a session attribute prefix joined
     * with the btsg browser id, so each browser id on one session keeps its own terminal id.
     */
    public static final transient String EXISTING_TERMID = "_existing_term_id";

    /**
     * The value stored as the in-use marker; the checks only test it for null.
     */
    private static final transient Object sessionLockObject = new Object();

    /**
     * Session key read after each transaction: any non-null value causes a redirect in
     * checkHandleException, and in exci mode a Throwable value is encoded into the binary reply.
     */
    public static final String HANDLE_EXCEPTION = "_handle_exception";

    /**
     * Request attribute key that carries retrieve data from doGet into doPost2, where it is handed
     * to a new facility.
     */
    private static final transient String RETRIEVE_DATA = "_retrieve_data";

    /**
     * Saved in init and passed to every new HTMLServletEnvironment.
     */
    private ServletConfig servletConfig;
    // Used to look up the UserTransaction and the task counter
    private Context initialContext;
    private String existingTermId;
    private TaskRetrieveData[] retrieveData;

    /**
     * Print stack trace into String with line breaks.
     * 
     * @param t
     * @return
     */
    private String printStackTrace(Throwable t) {

        // Default text, replaced once the stack trace has been captured into the StringWriter.
        String result = "Error in Presentation Manager.";

        try {
            StringWriter stringWriter = new StringWriter();
            t.printStackTrace(new PrintWriter(stringWriter));
            result = stringWriter.toString();
            if (result == null)
                return null;
            result = result.trim();

            stringWriter.close();

            int index = -1;
            final String BREAK = "<br/>";
            final String lineSep = System.getProperty("line.separator");

            // The platform separator is replaced first, then CRLF before lone LF and lone CR, so a
            // CRLF pair becomes one break instead of two.
            result = replace(result, lineSep, BREAK);
            result = replace(result, "\r\n", BREAK);
            result = replace(result, "\n", BREAK);
            result = replace(result, "\r", BREAK);

            // index ends as the end of the first token: the first space, or the first break if
            // that comes earlier. Example: for "java.io.IOException: boom<br/>..." the space is at
            // 20 and the break is later, so the text "java.io.IOException:" is wrapped in italics.
            index = result.indexOf(' ');
            int index2 = result.indexOf(BREAK);

            // With no space at all, index stays -1 and a break cannot replace it, since index2 <
            // -1 never holds, so the italics step below is skipped.
            if (index2 >= 0 && index2 < index) {
                index = index2;
            }

            // if there is at least one space on the line, we format it with <i> </i> for the first token
            // (the first token is the java class and function name for the stack trace
            if (index > 0) {
                String left = "";
                String right = "";
                try {
                    left = result.substring(0, index);
                } catch (Exception e) {
                }
                try {
                    right = result.substring(index);
                } catch (Exception e) {
                }
                result = "<i>" + left + "</i>" + right;
            }
        } catch (IOException unlikely) {
            // ignore
        }

        return result;
    }

    /**
     * internal function for printStackTrace
     * 
     * @param result
     * @param from
     * @param to
     * @return
     */
    private String replace(String result, String from, String to) {

        // Each match is replaced by rebuilding the string from the text before it, the new text
        // and the text after it; index then moves past the inserted text, and the next indexOf
        // starts one position further on. Example: replace("a\rb", "\r", "<br/>") finds index 1,
        // builds "a<br/>b", moves index to 6, and the search from 7 returns -1.
        int index = -1;

        for (;;) {
            index = result.indexOf(from, index + 1);
            if (index < 0)
                return result;

            // found, need to replace. Check for boundary conditions.
            String left = "";
            String right = "";

            try {
                // The index > 0 test keeps left empty when the match is at the start of the
                // string.
                if (index > 0)
                    left = result.substring(0, index);
            } catch (Exception e) {
            }
            try {
                // For a match at the very end this yields an empty string.
                right = result.substring(index + from.length());
            } catch (Exception e) {
            }

            result = left + to + right;
            index += to.length();
        }
    }

    /**
     * The trace gets HTML breaks and italics from printStackTrace, and is logged at SEVERE only
     * when LogSetup.IS_LOGGING is set.
     */
    private void dumpException(Throwable t, PrintWriter writer) {
        String stackTrace = printStackTrace(t);
        if (LogSetup.IS_LOGGING)
            LogSetup.LOGGER.severe(stackTrace);
    }

    /**
     * get user id from request principal or remote user. null by default.
     * 
     * @param request
     * @return
     */
    private String getUserId(HttpServletRequest request) {

        // The principal's name is preferred; the remote user is used only when there is no
        // principal or its name is null, and the result can still be null, in which case doPost2
        // falls back to the environment.
        String userId = null;
        Principal p = request.getUserPrincipal();
        if (p != null) {
            userId = p.getName();
        }
        if (userId == null) {
            userId = request.getRemoteUser();
        }

        return userId;
    }

    /**
     * get national language from the request locale. '\0' by default.
     * 
     * @param request
     * @return
     */
    private char getNatLang(HttpServletRequest request) {

        // The Locale.toString form, such as en_US, is mapped by NationalLanguage.suffix; only a
        // one-character suffix is accepted, and anything else returns '\0', which doPost2 treats
        // as not found.
        Locale locale = request.getLocale();
        if (locale == null)
            return '\0';

        String suffix = NationalLanguage.suffix(locale.toString());

        if (suffix != null && suffix.length() == 1) {
            return suffix.charAt(0);
        }

        return '\0';
    }

    /**
     * get language from the request locale. null by default.
     * 
     * @param request
     * @return
     */
    private String getLanguage(HttpServletRequest request) {

        // A null result means not found; doPost2 then tries the environment's language value and
        // finally ENU.
        Locale locale = request.getLocale();
        if (locale == null)
            return null;

        return NationalLanguage.transaction(locale.toString());
    }

    /**
     * generate terminal id from session and store it in the session.
     * 
     * @param session
     * @return
     */
    public static String generateTermId(HttpSession session, String termIdIfExists, String browserId) {

        // The value passed in is overwritten right away; HttpSessionCollector produces the id,
        // given the existing id and browser id.
        String termId = termIdIfExists;

        termId = HttpSessionCollector.generateTermId(session, termIdIfExists, browserId);
        if (browserId == null) {
            browserId = "";
        }
        // Stored under the prefix plus the browser id, with null mapped to empty, which is the
        // same key doGet and doPost2 read back, so a later request from this browser id on this
        // session can reuse the id.
        session.setAttribute(EXISTING_TERMID + browserId, termId);
        return termId;
    }

    /**
     * Builds a new two-byte terminal code with fixed default values for each new facility.
     */
    private byte[] getTermCode() {
        byte[] result = new byte[2];
        final byte DEFAULT_TERMINAL = (byte) 0xFF;
        final byte DEFAULT_MODEL = (byte) 0x00;
        result[0] = DEFAULT_TERMINAL;
        result[1] = DEFAULT_MODEL;

        return result;
    }

    /**
     * Client GET request. If there is an existing session, its terminal id and retrieve data are kept, the session is
     * invalidated, and the request is then handled by doPost with a new session.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if (LogSetup.IS_LOGGING)
            LogSetup.LOGGER.finer("HTMLServlet doGet called, new session will be created. ");

        // getSession(false) so that no session is created here when none exists.
        HttpSession session = request.getSession(false);
        String existingTermId = null;
        TaskRetrieveData[] retrieveData = null;

        if (session != null) {
            // A missing btsg parameter maps to the empty string, matching the key generateTermId
            // writes.
            String browserId = request.getParameter("btsg");
            if (browserId == null) {
                browserId = "";
            }
            existingTermId = (String) session.getAttribute(EXISTING_TERMID + browserId);
            // Retrieve data is looked up by the old terminal id, which is null if none was stored
            // for this browser id.
            retrieveData = RetrieveDataHolder.retrieveData(existingTermId);
            // Request attributes outlive the invalidation below and pass the old id and data on to
            // doPost2, which creates a new session.
            request.setAttribute(EXISTING_TERMID, existingTermId);
            request.setAttribute(RETRIEVE_DATA, retrieveData);
            // With the old session gone, doPost2 finds no facility and takes the first-request
            // path.
            session.invalidate();
            session = null;
        }

        doPost(request, response);
    }

    /**
     * The MBean is registered with this request's transid and exci parameters, and the finally
     * block unregisters whatever was returned, even when doPost2 fails.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {

        final String func = "HTMLServlet.doPost(): ";

        MBeanUtils.TransactionRequest registerMBean = null;
        try {
            registerMBean = MBeanUtils.registerMBean(request.getParameter("transid"), request.getParameter("exci"),
                    Thread.currentThread());
            doPost2(request, response);
        }

        // these are rethrown to website
        catch (ServletException se) {
            System.err.println(func + "catch (ServletException se). ");
            se.printStackTrace();
            throw new ServletException(se);
        }
        catch (IOException ioe) {
            System.err.println(func + "catch (IOException ioe). ");
            ioe.printStackTrace();
            throw new IOException();
        }

        // any other throwable is only printed to stderr
        catch (Throwable t) {
            System.err.println(func + "catch (Throwable t). ");
            t.printStackTrace();
        }

        finally {
            MBeanUtils.unregisterMBean(registerMBean);
        }

    }

    /**
     * Service client POST requests.
     */
    protected void doPost2(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {

        final String func = "HTMLServlet.doPost2(): ";

        String exci = null;

        // Set only when the call came through doGet with an earlier session; null for a plain
        // POST.
        String existingTermIdLocal = (String) request.getAttribute(EXISTING_TERMID);
        TaskRetrieveData[] retrieveDataLocal = (TaskRetrieveData[]) request.getAttribute(RETRIEVE_DATA);

        // One-time logger init
        if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && !LogSetup.isLogSetup()) {
            System.out.println("HTMLServlet.doPost2(): Start log.");
            String logDirectory = "logdir";
            String level = "finer";

            LogSetup.setup(logDirectory, level);

            LogSetup.LOGGER.finer("Start log.");
        }

        if (LogSetup.IS_LOGGING)
            LogSetup.LOGGER.finer("ContextPath=" + request.getContextPath());

        if (LogSetup.IS_LOGGING)
            LogSetup.LOGGER.logp(Level.FINER, "My HTMLServlet", "doPost()", "my msg");

        // The no-cache headers cover HTTP/1.1, HTTP/1.0 and expiry, so each screen is fetched
        // anew; the content type may later switch to JSON or octet-stream.
        response.setContentType("text/html");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);

        // After doGet this creates a new session, because the old one was invalidated.
        HttpSession session = request.getSession(true);

        String browserId = request.getParameter("btsg");
        if (browserId == null) {
            browserId = "";
        }

        // If the request is GET, new session was created, but we may have an existing term id passed in.
        if (existingTermIdLocal == null) {
            existingTermIdLocal = (String) session.getAttribute(EXISTING_TERMID + browserId);
        }

        // If requests are from same client, there might be a race condition
        // to retrieve/set values for them.
        // Synchronize on the session and see if it is "session in use"
        // to prevent the values from being used until the first call finishes.
        synchronized (session) {
            Object check = session.getAttribute(SESSION_IN_USE);
            if (check != null) {
                // There is already a call in process on this session.
                response.sendError(HttpServletResponse.SC_CONFLICT, "Session already in use");
                return;
            } else {
                // Once set, the marker is cleared on both normal exits (a stored exception and the
                // normal end), while the failure paths invalidate the whole session instead.
                session.setAttribute(SESSION_IN_USE, sessionLockObject);
            }
        } // endsynchronized

        BasicFormPresenter presenter = null;
        DefaultTerminalBridgeFacility facility = null;
        HTMLServletEnvironment servletEnvironment = null;
        ProgramManager programManager = null;

        // see if we have had this session before
        facility = (DefaultTerminalBridgeFacility) session.getAttribute(FACILITY_OBJECT);

        if (facility != null) {

            // A null next transaction id means the previous conversation ended; the old session is
            // dropped and replaced, and the code below starts over as a first request.
            String nextTran = facility.getNextTransactionId();
            if (nextTran == null) {
                // remove the facility from the session.
                facility = null;
                // and invalidate the session. We are done with it.
                synchronized (session) {
                    session.removeAttribute(SESSION_IN_USE);
                    session.invalidate();
                }

                // create a new session
                session = request.getSession(true);
                synchronized (session) {
                    Object check = session.getAttribute(SESSION_IN_USE);
                    if (check == null) {
                        session.setAttribute(SESSION_IN_USE, sessionLockObject);
                    } else {
                        // There is already a call in process on this session.
                        response.sendError(HttpServletResponse.SC_CONFLICT, "Session already in use");
                        return;
                    }
                }
            }

            else {
                // Continuing conversation: presenter, environment and program manager are all
                // reused from the session, where they were stored together with the facility.
                presenter = (BasicFormPresenter) session.getAttribute(HTML_PRESENTER);

                // The presenter and form producer need the current response object
                // and post action URL.
                presenter.updateServletResponseObject(response);
                presenter.getFormProducer().updatePostAction(response.encodeURL(request.getRequestURL().toString()));

                // Check whether outputtype is JSON. If requested, set content type in response.
                String outputtype = request.getHeader("Accept");
                // JSON is chosen only when the Accept header is exactly application/json; a header
                // listing several types or parameters keeps text/html.
                if (outputtype != null && outputtype.equals("application/json")) {
                    response.setContentType("application/json;charset=UTF-8");
                }

                // only refresh the servlet environment map, which is where http parameters
                // and initial parameters are stored for the transactions to read from.
                servletEnvironment = (HTMLServletEnvironment) session.getAttribute(SERVLET_ENV);
                servletEnvironment.update(request, response);

                // Any scode parameter prevents the switch of transaction below.
                String startCD = request.getParameter("scode");

                // a GET request with a different transid switches the next transaction
                String transidParam = request.getParameter("transid");
                boolean isGetRequest = request.getMethod().equalsIgnoreCase("GET");
                String nextTranId = facility.getNextTransactionId();
                // The queued transaction id is replaced only on a GET whose transid differs,
                // ignoring case, from the queued one and that has no scode; the new id is
                // upper-cased when uctran is yes or true, and a POST never switches.
                if (isGetRequest && transidParam != null && nextTranId != null && startCD == null
                        && !transidParam.equalsIgnoreCase(nextTranId)) {
                    String uctran = (String) servletEnvironment.get("uctran");
                    boolean isUpperCaseTranslation = "yes".equalsIgnoreCase(uctran) || "true".equalsIgnoreCase(uctran);
                    if (isUpperCaseTranslation) {
                        transidParam = transidParam.toUpperCase();
                    }
                    facility.setNextTransactionId(transidParam, false);
                }

                programManager = (ProgramManager) session.getAttribute(PROGRAM_MGR);
            }

        }

        CommArea commArea = null;

        exci = request.getParameter("exci");

        // this is initial load, or the previous session was finished.
        if (facility == null) {

            try {
                // -------------------------------------------------------------
                boolean isTrace = false;
                boolean traceToHTML = true;

                BasicFormSetBundleInfoProducer bundleProducer = new BasicFormSetBundleInfoProducer();

                String outputtype = request.getHeader("Accept");

                // The Accept header picks the JSON or HTML presenter with the same exact-match
                // rule as a continuing session; the post action is the encoded request URL, so URL
                // rewriting for the session is kept.
                if (outputtype != null && outputtype.equals("application/json")) {

                    JSONFormProducer formProducer = new JSONFormProducer(bundleProducer, response.encodeURL(request
                            .getRequestURL().toString()));
                    presenter = new JSONFormPresenter(formProducer, traceToHTML);

                    ((JSONFormPresenter) presenter).updateServletResponseObject(response);
                    response.setContentType("application/json;charset=UTF-8");
                }
                else {
                    HTMLFormProducer formProducer = new HTMLFormProducer(bundleProducer, response.encodeURL(request
                            .getRequestURL().toString()));
                    presenter = new HTMLFormPresenter(formProducer, traceToHTML);

                    ((HTMLFormPresenter) presenter).updateServletResponseObject(response);
                }
                // -------------------------------------------------------------

                servletEnvironment = new HTMLServletEnvironment(servletConfig, request, response);

                String uctran = (String) servletEnvironment.get("uctran");
                // uctran of yes or true, in any case, turns on upper-case translation for the
                // controller; any other value or none leaves it off.
                boolean isUpperCaseTranslation = "yes".equalsIgnoreCase(uctran) || "true".equalsIgnoreCase(uctran);
                BMSController controller = new BMSController(presenter, isUpperCaseTranslation, isTrace);

                String applId = (String) servletEnvironment.get("applid");
                String sysId = (String) servletEnvironment.get("sysid");
                // User id order: principal, remote user, the environment's dfltuser, then a fixed
                // default literal.
                String userId = getUserId(request);
                if (userId == null) {
                    userId = (String) servletEnvironment.get("dfltuser");
                    if (userId == null) {
                        userId = "CICSUSER";
                    }
                }
                // The transaction id defaults to init; exci=yes forces exci; otherwise a transid
                // parameter, or the path info when transid is absent, overrides it only when it is
                // exactly four characters long, and for other lengths the commarea parameter is
                // not read either.
                String transId = "init";

                String transIdOverride = request.getParameter("transid");

                if ("yes".equalsIgnoreCase(exci)) {
                    transId = "exci";

                    String commAreaString = request.getParameter("commarea");
                    if (commAreaString != null && commAreaString.length() > 0) {
                        // Comm area bytes come from String.getBytes with the platform default
                        // charset.
                        commArea = new CommArea(commAreaString.getBytes());
                    }
                }
                else {
                    if (transIdOverride == null) {
                        transIdOverride = request.getPathInfo();
                    }
                    if (transIdOverride != null && transIdOverride.length() == 4) {
                        if (isUpperCaseTranslation) {
                            transId = transIdOverride.toUpperCase();
                        }
                        else {
                            transId = transIdOverride.toLowerCase();
                        }

                        String commAreaString = request.getParameter("commarea");
                        if (commAreaString != null && commAreaString.length() > 0) {
                            commArea = new CommArea(commAreaString.getBytes());
                        }
                    }
                }

                // A channel is created only for a non-empty channelname, and gets one container
                // only when both containername and containerdata are non-empty, so a container
                // name without data leaves the channel empty.
                CommChannel commChannel = null;
                String channelName = request.getParameter("channelname");
                if (channelName != null && channelName.length() > 0) {

                    commChannel = new CommChannel(channelName);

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

                // National language order: request locale, then the environment's natlang when it
                // is exactly one character, else E.
                char natlang = getNatLang(request);
                if (natlang == '\0') {
                    String natlangText = (String) servletEnvironment.get("natlang");
                    if (natlangText != null && natlangText.length() == 1) {
                        natlang = natlangText.charAt(0);
                    }
                    else {
                        natlang = 'E';
                    }
                }

                // Language order: request locale, then the environment's language, then ENU.
                String language = getLanguage(request);
                if (language == null) {
                    language = (String) servletEnvironment.get("language");
                    if (language == null) {
                        language = "ENU";
                    }
                }

                // Reuses the terminal id carried over from doGet, or the one stored on this
                // session for this browser id, and stores the result back in the session.
                String termId = generateTermId(session, existingTermIdLocal, browserId);
                String qName = null;

                String startCode = request.getParameter("scode");

                // For the Basic scheme only the credential after "Basic " is kept, trimmed; other
                // schemes pass through whole. Example: "Basic  abc" becomes " abc" and then "abc".
                String basicAuth = request.getHeader("Authorization");

                if (basicAuth != null && basicAuth.startsWith("Basic ") && basicAuth.length() > 6) {
                    basicAuth = basicAuth.substring(6).trim();
                }

                // A missing scode defaults the start code to TD.
                if (startCode == null) {
                    startCode = "TD";
                }

                final int FCI = 1;

                byte[] termCode = getTermCode();

                // retrieveDataLocal is what doGet carried over, and null for a plain POST.
                facility = new DefaultTerminalBridgeFacility(applId, sysId, termId, userId, transId, qName,
                        retrieveDataLocal, startCode, FCI, termCode, controller);
                ((DefaultTerminalInfo) facility.getTerminalInformation()).setLanguageInUse(language);
                ((DefaultTerminalInfo) facility.getTerminalInformation()).setNationalLanguageInUse(natlang);
                // The first transaction id, comm area and channel are queued on the facility; the
                // loop below reads them and clears them.
                facility.setNextTransactionId(transId, false);
                facility.setNextCommArea(commArea);
                if (basicAuth != null && !basicAuth.trim().isEmpty()) {
                    facility.setBasicAuth(basicAuth);
                }
                facility.setNextCommChannel(commChannel);

                programManager = new ProgramManager();

                // store initial stuff in the session.
                session.setAttribute(HTML_PRESENTER, presenter);
                session.setAttribute(FACILITY_OBJECT, facility);
                session.setAttribute(SERVLET_ENV, servletEnvironment);
                session.setAttribute(PROGRAM_MGR, programManager);

            }

            catch (Throwable t) {
                // Failure while setting up: the trace is logged and the session, with its in-use
                // marker, is discarded.
                dumpException(t, response.getWriter());
                if (session != null) {
                    session.invalidate();
                    session = null;
                }
                return;
            }
        } // end branch for "this is the very first transaction"

        // Ok we have a facility
        // Here we feed formRequest into the "presenter" by updating the
        // request in the "presenter".

        try {
            // One form request wraps this HTTP request and is shared by every transaction the loop
            // runs.
            FormRequest formRequest = new HTMLFormRequest(request);
            presenter.updateFormRequest(formRequest);

            // Runs transactions one after another within one HTTP request while the facility names
            // a next transaction and marks it immediate; otherwise the queued id waits in the
            // session for the next request.
            do {
                // ------------------------
                // the "uctran" environment value determines upper case translation;
                // a per-transaction "transaction.<id>.uctran" value overrides it.
                String nextTransactionId = facility.getNextTransactionId();
                if (nextTransactionId != null) {
                    // Example: a next id of ABC1 reads transaction.abc1.uctran; yes or true turns
                    // translation on, any other non-null value turns it off, and null keeps the
                    // controller's current setting.
                    String uctran = (String) servletEnvironment.get("transaction." + nextTransactionId.toLowerCase()
                            + ".uctran");
                    if (uctran != null) {
                        boolean ucTranOnTran = "yes".equalsIgnoreCase(uctran) || "true".equalsIgnoreCase(uctran);
                        facility.getController().setUpperCaseTranslationOnTransaction(ucTranOnTran);
                    }
                } // ------------------------

                // transfer and clear status
                commArea = facility.getNextCommArea();
                CommChannel commChannel = facility.getNextCommChannel();
                facility.setNextTransactionId(null, false);
                facility.setNextCommArea(null);
                facility.setNextCommChannel(null);

                // Look up the UserTransaction here and hand it to the program manager.
                UserTransaction userTransaction = null;
                // A failed JNDI lookup leaves userTransaction null, and null is what the program
                // manager receives.
                try {
                    userTransaction = (UserTransaction) initialContext.lookup("java:comp/UserTransaction");
                }
                catch (NamingException e) {
                    // userTransaction stays null
                }

                Program nextTransaction = null;

                // exci mode runs the program named by the progId parameter instead of the queued
                // transaction id.
                if ("yes".equalsIgnoreCase(exci)) {

                    String programName = request.getParameter("progId");

                    nextTransaction = programManager.getProgram("exci", programName, servletEnvironment, facility,
                            initialContext, userTransaction);
                }
                else {

                    nextTransaction = programManager.getTransaction(nextTransactionId, servletEnvironment, facility,
                            initialContext, userTransaction);
                }

                ((DefaultTaskInfo) facility.getCurrentTaskInformation()).initializeTaskNumberUsingJNDI(initialContext,
                        "etp_TaskCounter");

                // Initial task start time
                ((DefaultTaskInfo) facility.getCurrentTaskInformation()).setTaskStartTime(new GregorianCalendar());

                // allows facility to tell presenter.
                facility.updateValuesBeforeTransaction(formRequest);

                // The program is given the live session, which may be the replacement created
                // above, and the servlet context.
                nextTransaction.getTransactionEnvironment().setHttpSession(session);

                nextTransaction.getTransactionEnvironment().setSessionContext(getServletContext());

                // Parsed with Boolean.parseBoolean, so only "true" in any case gives true; an
                // absent or empty parameter gives false.
                String syncOnReturn = request.getParameter("syncOnReturn");
                if (syncOnReturn != null && !syncOnReturn.equals("")) {
                    nextTransaction.link(commArea, commChannel, Boolean.parseBoolean(syncOnReturn));
                }
                else {
                    nextTransaction.link(commArea, commChannel, false);
                }

                // exci replies are binary: a stored Throwable is encoded by handleExciResponse,
                // and otherwise 20 zero header bytes come before the comm area bytes.
                if ("yes".equalsIgnoreCase(exci)) {

                    response.setContentType("application/octet-stream");

                    // If exception condition was stored away, handle it here
                    Object te = session.getAttribute(HANDLE_EXCEPTION);

                    if (te != null) {

                        if (te instanceof Throwable) {

                            // Fill in the bits with response codes and alternate exception text info
                            handleExciResponse((Throwable) te, commArea, response);
                        }
                    }
                    else {
                        byte[] retCodeBytes = new byte[20];
                        // The comm area variable's string bytes are used in place of the raw byte
                        // array when present; with no comm area only the header is sent.
                        byte[] commBytes = (commArea == null) ? new byte[0]
                                : (commArea.getCommAreaVariable() != null) ? commArea.getCommAreaVariable().getBytes()
                                        : commArea.toByteArray();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(retCodeBytes.length + commBytes.length);

                        baos.write(retCodeBytes);
                        baos.write(commBytes);

                        // Both streams are closed by try-with-resources, and the whole array is
                        // copied through a 2048-byte buffer in chunks.
                        try (ServletOutputStream output = response.getOutputStream()) {
                            try (InputStream input = new ByteArrayInputStream(baos.toByteArray())) {
                                byte[] buffer = new byte[2048];

                                int bytesRead; // How many bytes in buffer

                                // Read a chunk of bytes into the buffer, then write them out, looping until we reach
                                // the end of the data (when read() returns -1).
                                while ((bytesRead = input.read(buffer)) != -1) {
                                    output.write(buffer, 0, bytesRead);
                                }
                            }
                        }
                        baos.close();
                    }
                }

                // Any value under HANDLE_EXCEPTION causes a redirect and ends the request, in exci
                // mode as well; the in-use marker is cleared but the session stays valid.
                if (checkHandleException(session, response)) {
                    session.removeAttribute(SESSION_IN_USE);
                    return;
                }

                // The presenter is flushed after each transaction in the loop, not only after the
                // last one.
                presenter.flush();
            } while ((facility.getNextTransactionId() != null) && facility.isNextTransactionImmediate());
        }
        catch (Throwable t) {
            // When a transaction fails, exci callers get the binary error reply and other callers
            // have the trace logged; either way the session, facility included, is discarded.
            if ("yes".equalsIgnoreCase(exci)) {
                // send exception info back in the exci response
                handleExciResponse(t, commArea, response);
            }
            else {
                dumpException(t, response.getWriter());
            }
            if (session != null) {
                session.invalidate();
                session = null;
            }
            return;
        }

        // Normal end: the marker is cleared under the session lock, and the session is kept only
        // if another transaction is queued or scode is SD; otherwise the conversation is over.
        if (session != null) {
            synchronized (session) {
                session.removeAttribute(SESSION_IN_USE);
            }
            String nextTranSession = facility.getNextTransactionId();
            if (nextTranSession == null && !"SD".equals(request.getParameter("scode"))) {
                session.invalidate();
                session = null;
            }
        }
    }

    /**
     * This is for the exci handling.
     * 
     */
    private void handleExciResponse(Throwable te, CommArea commArea, HttpServletResponse response) throws IOException {
        // Reply layout: bytes 0-3 hold resp and 4-7 hold resp2, both big-endian, 8-11 the abend
        // code, 12-15 the message length and 16-19 stay zero; the trimmed message and then the
        // comm area bytes follow. Example: resp 16 gives bytes 00 00 00 10.
        int resp = 0;
        int resp2 = 0;
        int msglen = 0;

        String abcode = null;
        String msg = null;

        if (te != null) {

            // Only a TransactionException supplies codes and text; any other throwable leaves the
            // header all zeros, followed by the comm area.
            if (te instanceof TransactionException) {

                TransactionException transactionException = (TransactionException) te;

                resp = transactionException.getResponseCode();
                resp2 = transactionException.getResponseCode2();
                abcode = transactionException.getAbendCode();
                msg = transactionException.getExceptionText();
                // msglen is the length of the trimmed text, and the same trimmed text is written
                // after the header.
                msglen = msg.trim().length();
            }
        }

        byte[] retCodeBytes = new byte[20];

        if (resp != 0) {

            // response code as 4 big-endian bytes
            retCodeBytes[0] = (byte) ((resp & 0xff000000) >> 24);
            retCodeBytes[1] = (byte) ((resp & 0x00ff0000) >> 16);
            retCodeBytes[2] = (byte) ((resp & 0x0000ff00) >> 8);
            retCodeBytes[3] = (byte) ((resp & 0x000000ff));

            // The same mechanism works for the second response code.

            if (resp2 != 0) {
                retCodeBytes[4] = (byte) ((resp2 & 0xff000000) >> 24);
                retCodeBytes[5] = (byte) ((resp2 & 0x00ff0000) >> 16);
                retCodeBytes[6] = (byte) ((resp2 & 0x0000ff00) >> 8);
                retCodeBytes[7] = (byte) ((resp2 & 0x000000ff));
            }
        }

        // ABCODE is 4 bytes long

        if (abcode != null) {
            // The abend code must encode, with the default charset, to at least four bytes; only
            // the first four are used.
            byte[] abcodeBytes = abcode.getBytes();
            retCodeBytes[8] = abcodeBytes[0];
            retCodeBytes[9] = abcodeBytes[1];
            retCodeBytes[10] = abcodeBytes[2];
            retCodeBytes[11] = abcodeBytes[3];
        }

        // Message length as 4 big-endian bytes, if there is a message at all

        if (msglen != 0) {
            retCodeBytes[12] = (byte) ((msglen & 0xff000000) >> 24);
            retCodeBytes[13] = (byte) ((msglen & 0x00ff0000) >> 16);
            retCodeBytes[14] = (byte) ((msglen & 0x0000ff00) >> 8);
            retCodeBytes[15] = (byte) ((msglen & 0x000000ff));
        }

        byte[] commBytes = (commArea == null) ? new byte[0]
                : (commArea.getCommAreaVariable() != null) ? commArea.getCommAreaVariable().getBytes() : commArea
                        .toByteArray();
        // The size is only the stream's starting capacity; the stream grows if the encoded message
        // is longer than msglen.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(retCodeBytes.length + msglen + commBytes.length);

        baos.write(retCodeBytes);
        if (msg != null) {
            baos.write(msg.trim().getBytes());
        }
        baos.write(commBytes);

        try (ServletOutputStream output = response.getOutputStream()) {
            try (InputStream input = new ByteArrayInputStream(baos.toByteArray())) {
                byte[] buffer = new byte[2048];

                int bytesRead; // How many bytes in buffer

                // Read a chunk of bytes into the buffer, then write them out,
                // looping until we reach the end of the data (when read() returns
                // -1).
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            }
        }
        baos.close();

        return;

    }

    /**
     * If an exception was stored in the session, redirect to the terminal servlet with an error flag and skip further
     * processing.
     * 
     * @param session
     * @param response
     * @throws ServletException
     */
    private boolean checkHandleException(HttpSession session, HttpServletResponse response) throws ServletException {
        boolean handleIt = false;

        // Any non-null value counts, whether or not it is a Throwable; the attribute is only read
        // here, not removed.
        Object na = session.getAttribute(HANDLE_EXCEPTION);
        if (na != null) {
            try {
                String servletPath = "terminal";
                StringBuilder sb = new StringBuilder(servletPath);
                sb.append("?error=yes");

                // The relative location is resolved against the current request URL, so the
                // redirect goes to terminal next to this servlet's path.
                response.sendRedirect(sb.toString());

                handleIt = true;
            }
            catch (IOException e) {
                // A redirect failure is rethrown as ServletException, which doPost2 catches, and
                // the session is invalidated.
                throw new ServletException(e);
            }
        }
        return handleIt;
    }

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {

        // super.init stores the config, which getServletContext in doPost2 depends on.
        super.init(servletConfig);
        this.servletConfig = servletConfig;

        try {
            // One InitialContext per servlet, shared by all requests for the UserTransaction and
            // task counter lookups.
            initialContext = new InitialContext();
        }
        catch (NamingException e) {
            // initialContext will remain null. This is not an error.
        }
    }

    @Override
    public void destroy() {
        // Closes the shared context once and clears the field so that a repeated destroy does
        // nothing.
        if (initialContext != null) {
            try {
                initialContext.close();
            }
            catch (NamingException e) {
                // Http server is shutting down. No action necessary.
            }
            initialContext = null;
        }
    }
}
