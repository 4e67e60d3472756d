/*
 * Serves a browser terminal page and several diagnostic views, all from one request handler that
 * GET also uses. doPost picks a single mode from the request parameters, in a fixed order. logout
 * answers 401. termids and appQueues print plain lines about sessions and application queues.
 * startedTrans renders an HTML table of started tasks with their thread state and stack traces.
 * Any other request gets the terminal screen, with function keys and any error details stored in
 * the session. The application tables come from the servlet context or from JNDI through
 * getNamingContext, which builds one InitialContext and caches it in this instance.
 */
package com.welbenex.etp.transaction.presentation;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.exception.HandledTransactionException;
import com.welbenex.etp.transaction.exception.TransactionExceptionSQL;
import com.welbenex.etp.transaction.queue.TransactionQueue;
import com.welbenex.etp.transaction.services.StartedTaskInfo;
import com.welbenex.etp.transaction.websocket.HttpSessionCollector;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class TERMINALServlet
 */
public class TERMINALServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Name of the map from queue name to TransactionQueue. The appQueues view reads it first as a
	 * servlet context attribute, then under the same name from JNDI.
	 */
	private static final String APP_SCOPED_TRANS_QUEUES_JNDI = "appScopedTransQueues";
	/**
	 * JNDI name of the map from task name to StartedTaskInfo. The startedTrans view also removes
	 * entries from this map when a task's thread is no longer alive.
	 */
	private static final String APP_SCOPED_STARTED_TRANSACTIONS = "appScopedStartedTransactions";
	/**
	 * Null until getNamingContext first succeeds. After that, every later request this servlet
	 * instance handles reuses it.
	 */
	private Context namingContext;
	/**
	 * Set to false each time getNamingContext builds a new context.
	 */
	private boolean externalNamingContext;

	/**
     * Default constructor. 
     */
    public TERMINALServlet() {
        super();
    }

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	    // GET and POST share one handler, so each query parameter below behaves the same with
	    // either method.
	    doPost(req, res);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // disconnect only changes the script in the default page, and error only adds the error
        // block to it. Neither has any effect in the diagnostic modes.
        String disconnect = req.getParameter("disconnect");
        String logout = req.getParameter("logout");
        String error = req.getParameter("error");
        // Checked before a session is created, so this answers with no session and an empty body.
        // The logout() script emitted in disconnect mode sends logout=yes and treats the failed
        // request as a successful logout.
        if (logout != null && logout.equalsIgnoreCase("yes")) {
            res.setStatus(401);
            return;
        }

        // Creates a session if none exists, because every mode below needs the terminal id derived
        // from it.
        HttpSession session = req.getSession(true);
        // The id comes from HTMLServlet.generateTermId, given the session and its
        // "_existing_term_id" attribute. It marks the caller's row in the termids list and appears
        // in page titles and on the screen.
        String termid = HTMLServlet.generateTermId(session, (String)session.getAttribute("_existing_term_id"), null);

        PrintWriter pw = res.getWriter();
        
        // Just tell what terminal ids are in use currently
        String termids = req.getParameter("termids");
        // Unlike logout, this match is case-sensitive: only the exact value "yes" selects this
        // mode.
        if (termids != null && termids.equals("yes")) {
            Map<String, String> sessions = HttpSessionCollector.getSessionsByTermid();
            // Keys are copied and sorted, so terminals print in alphabetical order whatever the
            // map's order is.
            List<String> listTermids = new ArrayList<>(sessions.keySet());
            Collections.sort(listTermids);
            for (String terminal : listTermids) {
                // The session is looked up again by terminal id to read its id and last access
                // time.
                HttpSession sess = HttpSessionCollector.getSessionByTerminalId(terminal);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Only the caller's own terminal line starts with asterisks and shows a session
                // id. Other terminals show only their id and last-used time.
                if (termid.equals(terminal)) {
                    pw.println("********: " + terminal + " Session: " + sess.getId() + " LastUsed: " + sdf.format(new Date(sess.getLastAccessedTime())));
                }
                else {
                    pw.println("Terminal: " + terminal + " LastUsed: " + sdf.format(new Date(sess.getLastAccessedTime())));
                }
            }
            // Ends the plain-text listing; nothing else is written.
            return;
        }

        // Show what transactions are waiting on application scoped transaction queues
        String appQueues = req.getParameter("appQueues");
        // Exact, case-sensitive "yes" only, as with termids.
        if (appQueues != null && appQueues.equals("yes")) {
            Hashtable<String, TransactionQueue> appTransactionQueues = null;
            ServletContext servletContext = getServletContext();
            // The servlet context attribute takes priority. JNDI is consulted only when the
            // context is missing or holds no such attribute.
            if(servletContext != null) {
                appTransactionQueues = (Hashtable<String, TransactionQueue>)servletContext.getAttribute(APP_SCOPED_TRANS_QUEUES_JNDI);
            }
            else {
                appTransactionQueues = null;
            }
            if (appTransactionQueues == null) {
                try {
                    Context context = getNamingContext(null);
                    appTransactionQueues = (Hashtable<String, TransactionQueue>)context.lookup(APP_SCOPED_TRANS_QUEUES_JNDI);
                }
                catch (NamingException e) {
                    appTransactionQueues = null;
                }
            }
            if (appTransactionQueues != null) {
                List<String> listQueues = new ArrayList<>(appTransactionQueues.keySet());
                Collections.sort(listQueues);
                for (String queue : listQueues) {
                    // Only AUTOGEN-prefixed queues are listed. For example, "AUTOGEN_PAY01" prints
                    // as "PAY01", while a key starting "AUTOGEN" without the underscore prints
                    // unchanged.
                    if (queue.startsWith("AUTOGEN")) {
                        String printQueue = queue.replaceFirst("AUTOGEN_", "");
                        TransactionQueue tq = appTransactionQueues.get(queue);
                        // A null queue counts as size 0, and queues of size 0 are skipped, so only
                        // queues with waiting items appear.
                        int queueSize = (tq == null) ? 0 : tq.size();
                        if (queueSize > 0) {
                            // Left-justifies the name in 20 columns and the size in 10, e.g.
                            // "Queue: PAY01" padded out, followed by "Size: 3" padded out.
                            pw.println(String.format("Queue: %-20s Size: %-10d", printQueue, queueSize));
                        }
                    }
                }
            }
            return;
        }

        String startedTrans = req.getParameter("startedTrans");
        // Any value, even an empty one, selects this view, unlike the other modes, which need
        // "yes".
        if (startedTrans != null) {
            pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
            pw.println("<html>");
            pw.println("   <head>");
            pw.println("      <title>Terminal: " + termid + "</title>");
            pw.println("      <meta http-equiv=\"Content-Type\"");
            pw.println("         content=\"text/html; charset=utf-8\">");
            pw.println("      <meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\">");
            pw.println("      <meta name=\"generator\" content=\"Terminal Page\">");
            pw.println("      <link href='http://fonts.googleapis.com/css?family=PT+Mono' rel='stylesheet' type='text/css'>");
            // jQuery is loaded here because the toggle script at the end of the page depends on
            // it.
            pw.println("      <script type=\"text/javascript\" src=\"scripts/jquery-2.1.3.min.js\"></script>");

        	// Table Composition and Toggle - Slider

            pw.println("   </head>");
            // The .hide rule keeps stack-trace sections collapsed. The data-toggle rule hides the
            // checkboxes themselves, so clicking the label tied to each one by for/id is what
            // toggles it.
            pw.println("<style>");
            pw.println("  table {");
            pw.println("\twidth: 750px;");
            pw.println("\tborder-collapse: collapse;");
            pw.println("\tmargin:50px auto;");
            pw.println("\t}");
            pw.println("");
            pw.println("th { ");
            pw.println("\tbackground: #3498db;");
            pw.println("\tcolor: white; ");
            pw.println("\tfont-weight: bold;");
            pw.println("\t}");
            pw.println("");
            pw.println("td, th { ");
            pw.println("\tpadding: 10px;");
            pw.println("\tborder: 1px solid #ccc;");
            pw.println("\ttext-align: left; ");
            pw.println("\tfont-size: 18px;");
            pw.println("\t}");
            pw.println("");
            pw.println(".labels tr td {");
            pw.println("\tbackground-color: #2cc16a;");
            pw.println("\tfont-weight: bold;");
            pw.println("\tcolor: #fff;");
            pw.println("}");
            pw.println("");
            pw.println(".label tr td label {");
            pw.println("\tdisplay: block;");
            pw.println("}");
            pw.println("");
            pw.println(".hide{");
            pw.println("\tdisplay: none;");
            pw.println("}");
            pw.println("");
            pw.println("[data-toggle=\"toggle\"] {");
            pw.println("\tdisplay: none;");
            pw.println("}");
            pw.println("</style>");
             // End Table
            pw.println("   <body>");
            

            /* 
            	Table Checkbox and data pulled from the started transactions table
				TranID, Task, StartDateTime, State and Priority
            */
            
            pw.println("<table>");
            
            // TABLE HEADER
            pw.println("<thead>");
            
            // ROW 1
            pw.println("<tr>");
            // Column order here must match the order of the td cells written for each task below.
            pw.println("<th>TranID</th>");
            pw.println("<th>Task</th>");
            pw.println("<th>State</th>");
            pw.println("<th>Priority</th>");
            pw.println("<th>StartDateTime</th>");
            pw.println("</tr>");
            
            pw.println("</thead>");
            
            // TABLE BODY

            pw.println("<tbody>");
            
            
            
            // This view looks the table up only through JNDI, with no servlet context check first.
            Context context = getNamingContext(null);
            Hashtable<String, StartedTaskInfo> startedTransTable = null;
            try {
                startedTransTable = (Hashtable<String, StartedTaskInfo>)context.lookup(APP_SCOPED_STARTED_TRANSACTIONS);
            }
            catch (NamingException e) {
                startedTransTable = null;
            }
            // One snapshot of live threads keyed by id, taken once per request. Each task's
            // recorded thread id is matched against it.
            Map<Long, Thread> activeThreadMap = new HashMap<>();
            if (startedTransTable != null) {
                Set<Thread> threads = Thread.getAllStackTraces().keySet();
                for (Thread t : threads) {
                	activeThreadMap.put(t.getId(), t);
                }
                // Iterating over a sorted copy of the keys lets entries be removed from the
                // Hashtable inside the loop without breaking the iteration. It also lists tasks
                // alphabetically.
                List<String> listTasks = new ArrayList<>(startedTransTable.keySet());
                Collections.sort(listTasks);
                for (String task : listTasks) {
                	if (task != null) {
                    	StartedTaskInfo sti = startedTransTable.get(task);
                    	// A task whose thread id is not among the live threads is deleted from the
                    	// shared table, so viewing this page also prunes finished tasks.
                    	if (activeThreadMap.containsKey(sti.getThreadId())) {
                        	if (sti != null) {
                            	Thread t = activeThreadMap.get(sti.getThreadId());
                            	// State and priority are read at this moment, so they can differ
                            	// from the stack trace captured a few lines later.
                            	Thread.State state = t.getState();
                            	int priority = t.getPriority();
                            	
                            	// checkbox start:
                            	pw.println("<tbody class=\"labels\">");   
                        		
                    			pw.println("<tr>");
                    			
                    			// The label shows the transaction id, while the checkbox name and
                    			// id use the task name. The label's for attribute links the two.
                    			pw.println("<td> <label for=\"" + task + "\">" + sti.getTransId() + "</label>");
                    			pw.println(" <input type=\"checkbox\" name=\"" + task + "\" id=\"" + task + "\" data-toggle=\"toggle\">");
                    			pw.println("</td>");
                    			pw.println("<td>" + task + "</td>");
                    			pw.println("<td>" + state + "</td>");
                    			pw.println("<td>" + priority + "</td>");
                    			pw.println("<td>" + sti.getStartDateTime().toString() + "</td>");
                    			
                    			pw.println("</tr>");
                    			
                    			pw.println("</tbody>");
                    			
                    			// Hidden rows with the thread's stack trace, toggled by the checkbox
                            	StackTraceElement[] elements = t.getStackTrace();
                            	// The hidden section and its first row are opened only when the
                            	// thread reports at least one frame.
                            	if(elements.length > 0){
                            		
                            		pw.println("<tbody class=\"hide\">");  
                            		
                            		pw.println("<tr>");

                            	}
                            		
                            		for (StackTraceElement e : elements) {   
                                		// Each frame spans all five columns, so the expanded stack
                                		// lines up under the task's row.
                                		pw.println("<td colspan=\"5\">" + e.toString() + "</td>");
                    
                                		pw.println("</tr>");
                                	}
                            		pw.println("</tbody>");
                                	
                                	// slider end:
                        	}
                    	}
                    	else {
                        	// The task's thread is no longer alive
                        	startedTransTable.remove(task);
                    	}
                	}
                }
            }
            // Closes the outer table body opened after the header.
            pw.println("</tbody>");
            // Table End
            pw.println("</table>");
            
            // When a task's checkbox changes, the script toggles the next .hide sibling among the
            // checkbox's ancestors. This shows or hides the stack section that follows that task's
            // row.
            pw.println("<script id=\"rendered-js\">");
            pw.println("      $(document).ready(function () {");
            pw.println("  $('[data-toggle=\"toggle\"]').change(function () {");
            pw.println("    $(this).parents().next('.hide').toggle();");
            pw.println("  });");
            pw.println("});");
            pw.println("</script>");
            
            pw.println("   </body>");
            pw.println("</html>");
            // The writer is flushed before returning, as in the default page below.
            pw.flush();
            return;
        }

        // Default mode: the terminal screen page.
        pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
        pw.println("<html>");
        pw.println("   <head>");
        pw.println("      <title>Terminal: " + termid + "</title>");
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
        pw.println("      <script type=\"text/javascript\" src=\"scripts/utils.js\"></script>");
        pw.println("      <script type=\"text/javascript\" src=\"scripts/websocket.js\"></script>");
        pw.println("      <script type=\"text/javascript\">");
        // Exposes the terminal id as the script global termId before either init or logout runs on
        // document ready.
        pw.println("            termId = \"" + termid + "\";");
        // With disconnect=yes, the page runs logout() on load instead of init. The script makes a
        // synchronous GET with logout=yes and closes the window when that request fails, which the
        // 401 branch above ensures.
        if (disconnect != null && disconnect.equalsIgnoreCase("yes")) {
            pw.println("            $(document).ready(function() {    logout();});");
            pw.println("function logout() {\n\t \n\t// To invalidate a basic auth login:\n\t// \n\t// \t1. Call this logout function.\n\t//\t2. It makes a GET request to an URL with false Basic Auth credentials\n\t//\t3. The URL returns a 401 Unauthorized\n\t// \t4. Forward to some \"you-are-logged-out\"-page\n\t// \t5. Done, the Basic Auth header is invalid now\n \n\tjQuery.ajax({\n            type: \"GET\",\n            url: \"/oclc/terminal?logout=yes\",\n            async: false,\n            username: \"logmeout\",\n            password: \"123456\",\n            headers: { \"Authorization\": \"Basic xxx\" }\n\t})\n\t.done(function(){\n\t    // If we don't get an error, we actually got an error as we expect an 401!\n\t})\n\t.fail(function(){\n\t    // We expect to get an 401 Unauthorized error! In this case we are successfully\n             window.close();            // logged out and we redirect the user\n    });\n \n    return false;\n}");
        }
        else {
            // Otherwise, init runs on document ready.
            pw.println("            $(document).ready(init);");
        }
        pw.println("      </script>");
        pw.println("      <link href='http://fonts.googleapis.com/css?family=PT+Mono' rel='stylesheet' type='text/css'>");
        pw.println("   </head>");
        pw.println("   <body>");
        // The form posts to the relative URL "servlet".
        pw.println("      <form name=\"TerminalForm\" method=\"POST\" action=\"servlet\">");
        pw.println("         <div id=\"screen\">");
        pw.println("            <div id=\"floatfix\">");
        pw.println("            \t<div id=\"screenimage\">");
        // The caller's terminal id is the first element placed on the screen.
        pw.println("            \t\t<pre class=\"line1 col2 defaultfg norm len4\">"+termid+"</pre>");
        // The error details are shown only when error is "yes", compared without regard to case.
        if (error != null && error.equalsIgnoreCase("yes")) {
            String errmsg = null;
            String abendCode = null;
            String dateErr = null;
            String timeErr = null;
            String programErr = null;
            // resp and resp2 default to 0 and the text fields to null. With no stored exception,
            // string concatenation prints those fields below as the word "null".
            int resp = 0;
            int resp2 = 0;
            String userid = null;
            String applid = null;
            String termidErr = null;
            String tranidErr = null;
            String exceptionText = null;
            String statementErr = null;
            String sqlCode = null;
            String sqlState = null;
            String sqlErr = null;
            // The stored exception is removed as soon as it is read, so a reload of the error page
            // shows the default values.
            Object na = session.getAttribute("_handle_exception");
            HandledTransactionException te = (HandledTransactionException)na;
            if (te != null) {
                session.removeAttribute("_handle_exception");
                errmsg = te.getErrmsg();
                abendCode = te.getAbendCode();
                // One timestamp is split into a date part and a time part, each with its own
                // formatter.
                dateErr = (new SimpleDateFormat("yyyy-MM-dd")).format(te.getDateTimeErr());
                timeErr = (new SimpleDateFormat("HH:mm:ss")).format(te.getDateTimeErr());
                programErr = te.getProgramErr();
                resp = te.getResponseCode();
                resp2 = te.getResponseCode2();
                userid = te.getUserid();
                applid = te.getApplid();
                termidErr = te.getTermid();
                tranidErr = te.getTranidErr();
                exceptionText = te.getExceptionText();
                // Only TransactionExceptionSQL carries the statement and SQL fields. For other
                // exceptions they stay null, and the SQL rows below are left out.
                if (te instanceof TransactionExceptionSQL) {
                    TransactionExceptionSQL tesql = (TransactionExceptionSQL)te;
                    statementErr = tesql.getStatementErr();
                    sqlCode = tesql.getSqlCode();
                    sqlState = tesql.getSqlState();
                    sqlErr = tesql.getSqlErr();
                }
            }
            pw.println("            \t\t<pre class=\"line3 col13 defaultfg brt len28\">" + errmsg + "</pre>");
            pw.println("            \t\t<pre class=\"line4 col13 defaultfg norm  len8\">Error : </pre>");
            pw.println("            \t\t<pre id=\"ABEND\"  class=\"line4 col22 defaultfg brt len8\">" + abendCode + "</pre>");
            pw.println("            \t\t<pre class=\"line5 col13 defaultfg norm  len8\">Userid: </pre>");
            pw.println("            \t\t<pre id=\"USERID\" class=\"line5 col22 defaultfg brt len8\">" + userid + "</pre>");
            pw.println("            \t\t<pre class=\"line6 col13 defaultfg norm  len8\">Applid: </pre>");
            pw.println("            \t\t<pre id=\"APPLID\" class=\"line6 col22 defaultfg brt len8\">" + applid + "</pre>");
            pw.println("            \t\t<pre class=\"line7 col13 defaultfg norm  len8\">Termid: </pre>");
            pw.println("            \t\t<pre id=\"TERMID\" class=\"line7 col22 defaultfg brt len4\">" + termidErr + "</pre>");
            pw.println("            \t\t<pre class=\"line8 col13 defaultfg norm  len8\">Tranid: </pre>");
            pw.println("            \t\t<pre id=\"TRANID\" class=\"line8 col22 defaultfg brt len4\">" + tranidErr + "</pre>");
            pw.println("            \t\t<pre class=\"line9 col13 defaultfg norm  len8\">Date  : </pre>");
            pw.println("            \t\t<pre id=\"DATER\" class=\"line9 col22 defaultfg brt len10\">" + dateErr + "</pre>");
            pw.println("            \t\t<pre class=\"line10 col13 defaultfg norm len8\">Time  : </pre>");
            pw.println("            \t\t<pre id=\"TIMER\" class=\"line10 col22 defaultfg brt len8\">" + timeErr + "</pre>");
            pw.println("            \t\t<pre class=\"line11 col13 defaultfg norm len8\">Prog  : </pre>");
            pw.println("            \t\t<pre id=\"PROGR\" class=\"line11 col22 defaultfg brt len8\">" + programErr + "</pre>");
            pw.println("            \t\t<pre class=\"line12 col13 defaultfg norm len8\">Stmt# : </pre>");
            pw.println("            \t\t<pre id=\"ERRC\" class=\"line12 col22 defaultfg brt len10\">" + statementErr + "</pre>");
            pw.println("            \t\t<pre class=\"line13 col13 defaultfg norm len8\">Resp  : </pre>");
            pw.println("            \t\t<pre id=\"RESP\" class=\"line13 col22 defaultfg brt len10\">" + resp + "</pre>");
            pw.println("            \t\t<pre class=\"line14 col13 defaultfg norm len8\">Resp2 : </pre>");
            pw.println("            \t\t<pre id=\"RESP2\" class=\"line14 col22 defaultfg brt len10\">" + resp2 + "</pre>");
            // Each SQL row is written only when its own value is non-null, so any subset of the
            // three can appear.
            if (sqlCode != null) {
                pw.println("            \t\t<pre class=\"line15 col13 defaultfg norm len8\">SQLCD : </pre>");
                pw.println("            \t\t<pre id=\"SQLCD\" class=\"line15 col22 defaultfg brt len10\">" + sqlCode + "</pre>");
            }
            if (sqlState != null) {
                pw.println("            \t\t<pre class=\"line16 col13 defaultfg norm len8\">SQLST : </pre>");
                pw.println("            \t\t<pre id=\"SQLST\" class=\"line16 col22 defaultfg brt len10\">" + sqlState + "</pre>");
            }
            if (sqlErr != null) {
                pw.println("            \t\t<pre class=\"line17 col13 defaultfg norm len8\">SQLER : </pre>");
                pw.println("            \t\t<pre id=\"SQLER\" class=\"line17 col22 defaultfg brt len79\">" + sqlErr + "</pre>");
            }
            // The angle brackets are escaped so that "<ENTER>" shows as text instead of being read
            // as a tag.
            pw.println("            \t\t<pre class=\"line20 col6 redfg brt len61\">Press &lt;ENTER&gt; to continue.</pre>");
            pw.println("            \t\t<pre id=\"ERRMSG\" class=\"line24 col2 defaultfg norm len79\">" + exceptionText + "</pre>");
        }
        pw.println("            \t</div>");
        pw.println("            </div>");
        pw.println("            <div id=\"floatfix\">");
        pw.println("            \t<div id=\"buttonpanel\">");
        // Writes 24 PF and 3 PA submit buttons named DFH_PF1 to DFH_PF24 and DFH_PA1 to DFH_PA3.
        // Only the clicked submit button's name is sent with the form, which tells the receiver
        // which key was pressed.
        for (int i=1; i<=24; i++) {
            pw.println("            \t\t<input class=\"pkey f"+i+"\" type=\"submit\" name=\"DFH_PF"+i+"\" value=\"PF"+i+"\">");
        }
        for (int i=1; i<=3; i++) {
            pw.println("            \t\t<input class=\"pkey a"+i+"\" type=\"submit\" name=\"DFH_PA"+i+"\" value=\"PA"+i+"\">");
        }
        // The Clear button's visible label includes the terminal id.
        pw.println("            \t\t<input class=\"clearkey\" type=\"submit\" name=\"DFH_CLEAR\" value=\"Clear "+termid+"\">");
        // Reset only restores the form fields in the browser and sends no request.
        pw.println("            \t\t<input class=\"resetkey\" type=\"reset\" value=\"Reset\">");
        pw.println("            \t\t<input class=\"enterkey\" type=\"submit\" name=\"DFH_ENTER\" value=\"Enter\">");
        pw.println("            \t</div>");
        pw.println("            </div>");
        pw.println("         </div>");
        pw.println("      </form>");
        pw.println("   </body>");
        pw.println("</html>");
        pw.flush();
	}

	/**
	 * Gets the JNDI InitialContext.  A single initial context is created on first use and
	 * saved; <code>initialProperties</code> are only used when that context is created.
	 */
	public Context getNamingContext(Hashtable<?, ?> initialProperties) {
		// Logs the properties at FINER only when logging is enabled.
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("initialProperties=" + initialProperties);
		}
		// Once a context exists it is returned as is, and initialProperties are ignored on every
		// later call.
		if(namingContext !=  null) {
			return namingContext;
		}
		try {
			externalNamingContext = false;
			// Null or empty properties build the context from the default JNDI environment.
			// Otherwise the given table is passed to the constructor.
			if(initialProperties == null  ||  initialProperties.isEmpty()) {
				namingContext = new InitialContext();
			}
			else {
				namingContext = new InitialContext(initialProperties);
			}

		} catch(NamingException e) {
			// Do nothing
		}
		// Returns null if creating the context failed. Because the field stays null, the next call
		// tries again.
		return namingContext;
	}

}
