/*
 * Serves one terminal page plus several diagnostic views, with GET and POST handled the same way.
 * doPost checks request parameters in a fixed order, and the first match wins: endsession, logout,
 * termids, appQueues, startedTrans, and finally the terminal page. Every branch after logout first
 * creates or reattaches the HTTP session and resolves the terminal id through
 * HTMLServletMT.generateTermId. The queue fallback and the started-transactions view both share
 * one naming context, which getNamingContext creates lazily and caches in a field. The error
 * screen reads an exception that was stored in the session earlier and removes it as it reads it.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
 * Servlet rendering the terminal page and a few diagnostic views
 * (terminal ids, application queues, started transactions).
 */
public class TERMINALServletMT extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Used both as the servlet-context attribute key and as the JNDI name for the map of
	 * transaction queues keyed by queue id.
	 */
	private static final String APP_SCOPED_TRANS_QUEUES_JNDI = "appScopedTransQueues";
	/**
	 * JNDI name of the map from task key to StartedTaskInfo. Unlike the queues, this map is looked
	 * up only in the naming context, never in the servlet context.
	 */
	private static final String APP_SCOPED_STARTED_TRANSACTIONS = "appScopedStartedTransactions";
	
	/**
	 * Cached by getNamingContext after the first successful creation. It stays null while creation
	 * fails, so later calls try again.
	 */
	private Context namingContext;
	/**
	 * Reset to false each time getNamingContext builds a new context.
	 */
	private boolean externalNamingContext;	
	
	public TERMINALServletMT() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET is routed to doPost, so every parameter below can equally be passed as a query
		// string.
		doPost(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		
		String termId;
		// Checked before any session is created. getSession(false) avoids making a session just to
		// invalidate it, and the reply is an empty 200.
		if ("yes".equalsIgnoreCase(request.getParameter("endsession"))) {
			HttpSession session = request.getSession(false);
			if (session != null) {
				session.invalidate();
			}
			response.setStatus(HttpServletResponse.SC_OK);
			return;
		}
		// Read up front because the terminal page at the end still needs them after the diagnostic
		// branches return.
		String disconnect = request.getParameter("disconnect");
		String logout = request.getParameter("logout");
		String error = request.getParameter("error");
		
		// Answers 401 with no body. The logout script written into the page requests this URL and
		// treats the failed request as a completed logout.
		if (logout != null && logout.equalsIgnoreCase("yes")) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}		

		// Create or reattach to session
		HttpSession session = request.getSession(true);
		
		// See if we need to generate a terminal id
		String existingTid = (String) session.getAttribute("_existing_term_id");
		
		// Resolves this session's terminal id, passing any id kept under _existing_term_id. The
		// result appears in the page title, on the screen and on the Clear button, and it marks
		// the caller's own row in the terminal list.
		termId = HTMLServletMT.generateTermId(session, existingTid,null);
		
		// Every branch below writes through this writer. The termids and appQueues views print
		// plain text lines without setting a content type.
		PrintWriter writer = response.getWriter();
		String termids = request.getParameter("termids");
		// Lists each terminal with its session id and last access time, sorted by terminal id. The
		// caller's own terminal is labelled with asterisks instead of Terminal.
		if (termids != null && termids.equals("yes")) {
			Map<String, String> sessionsByTerminals = HttpSessionCollector.getSessionsByTermid();

			List<String> terminals = new ArrayList<String>(sessionsByTerminals.keySet());
			Collections.sort(terminals);
			// Displaying sorted key-value (terminalId-session) pairs 
			
			for (String terminal : terminals) {
				// The session is fetched by terminal id because the collector's map holds strings
				// as values, not sessions.
				HttpSession sessionval = HttpSessionCollector.getSessionByTerminalId(terminal);
				// A new formatter is made per row because SimpleDateFormat instances are not
				// thread-safe and must not be shared between requests.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				if (termId.equals(terminal)) {
					writer.println("********: " +terminal +" Session: " + sessionval.getId() + " LastUsed: " +  sdf.format(new Date(sessionval.getLastAccessedTime())));
				}else {
					writer.println("Terminal: " +terminal + " Session: " + sessionval.getId() + " LastUsed: " +  sdf.format(new Date(sessionval.getLastAccessedTime())));
				}
			}
			return;
		}
		
		String appTransqueues = request.getParameter("appQueues");
		if (appTransqueues != null && appTransqueues.equals("yes")) {
			Hashtable<String, TransactionQueue> queueMap = null;

			ServletContext servletContext = getServletContext();
			if (servletContext != null) {
				// Unchecked cast: the attribute is assumed to be a Hashtable of queues keyed by
				// queue id.
				queueMap = (Hashtable<String, TransactionQueue>)servletContext.getAttribute(APP_SCOPED_TRANS_QUEUES_JNDI);  
			}
			// JNDI is consulted only when the servlet context has no such attribute. If that
			// lookup also fails, the map stays null and this view prints nothing.
			if (queueMap == null) {
				// fall back to the transaction queues bound in the naming context
				try {
					queueMap = (Hashtable<String, TransactionQueue>)getNamingContext(null).lookup(APP_SCOPED_TRANS_QUEUES_JNDI);
				} catch (NamingException e) {
					queueMap = null;
				} 
			}
			if (queueMap != null) {
				List<String> qids = new ArrayList<String>(queueMap.keySet());
				Collections.sort(qids);
				for (String qid : qids) { 
					// Only keys starting with AUTOGEN are listed. replaceFirst strips the first
					// AUTOGEN_, so AUTOGEN_ORDERS is shown as ORDERS.
					if (qid.startsWith("AUTOGEN") ) {
						String qname = qid.replaceFirst("AUTOGEN_", "");
						TransactionQueue transQueue = queueMap.get(qid);
						// A null queue counts as size zero, and queues of size zero are not
						// printed.
						int qsize = (transQueue == null) ? 0 : transQueue.size();
						if (qsize > 0) {
							writer.println(String.format("Queue: %-20s Size: %-10d", qname,qsize));
						}
					}
				}
			}
			return;
		}

		String showTranId = request.getParameter("startedTrans");
		// Any value of startedTrans, even an empty one, selects this page; unlike the other flags
		// it is not compared with yes.
		if (showTranId != null) {
			writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
			writer.println("<html>");
			writer.println("   <head>");
			writer.println("      <title>Terminal: " + termId + "</title>");
			writer.println("      <meta http-equiv=\"Content-Type\"");
			writer.println("         content=\"text/html; charset=utf-8\">");
			writer.println("      <meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\">");
			writer.println("      <meta name=\"generator\" content=\"Terminal Page\">");
			writer.println("      <link href='http://fonts.googleapis.com/css?family=PT+Mono' rel='stylesheet' type='text/css'>");
			writer.println("      <script type=\"text/javascript\" src=\"scripts/jquery-2.1.3.min.js\"></script>");
			writer.println("   </head>");
			writer.println("<style>");
			writer.println("  table {");
			writer.println("\twidth: 750px;");
			writer.println("\tborder-collapse: collapse;");
			writer.println("\tmargin:50px auto;");
			writer.println("\t}");
			writer.println();
			writer.println("th { ");
			writer.println("\tbackground: #3498db;");
			writer.println("\tcolor: white; ");
			writer.println("\tfont-weight: bold;");
			writer.println("\t}");
			writer.println();
			writer.println("td, th { ");
			writer.println("\tpadding: 10px;");
			writer.println("\tborder: 1px solid #ccc;");
			writer.println("\ttext-align: left; ");
			writer.println("\tfont-size: 18px;");
			writer.println("\t}");
			writer.println();
			writer.println(".labels tr td {");
			writer.println("\tbackground-color: #2cc16a;");
			writer.println("\tfont-weight: bold;");
			writer.println("\tcolor: #fff;");
			writer.println("}");
			writer.println();
			writer.println(".label tr td label {");
			writer.println("\tdisplay: block;");
			
			writer.println("}");
			writer.println();
			writer.println(".hide{");
			writer.println("\tdisplay: none;");
			writer.println("}");
			writer.println();
			writer.println("[data-toggle=\"toggle\"] {");
			writer.println("\tdisplay: none;");
			writer.println("}");
			writer.println("</style>");
			writer.println("   <body>");
			writer.println("<table>");
			writer.println("<thead>");
			writer.println("<tr>");
			writer.println("<th>TranID</th>");
			writer.println("<th>Task</th>");
			writer.println("<th>State</th>");
			writer.println("<th>Priority</th>");
			writer.println("<th>StartDateTime</th>");
			writer.println("</tr>");
			writer.println("</thead>");
			writer.println("<tbody>");

			// Get Context 
			Context context = getNamingContext(null);
					
			// Return a list of started transactions 
			Hashtable<String, StartedTaskInfo>
			 startedTransactions = null;
			try {
				// A failed lookup leaves the map null, so the table is written with its header row
				// only.
				startedTransactions = (Hashtable<String,StartedTaskInfo>) context.lookup(APP_SCOPED_STARTED_TRANSACTIONS);
			} catch (NamingException e) {
				startedTransactions = null;
			} 
			// Maps each thread id to its live thread so that every started task can be matched to
			// the thread it runs on.
			Map<Long, Thread> Threads = new HashMap<>();
			if (startedTransactions != null) {
				
				//Get a list of all currently running threads
				for(Thread t : Thread.getAllStackTraces().keySet())
				    Threads.put(new Long(t.getId()),t);		
				
				//Now sort the list of started transactions
				List<String> transactionids = new ArrayList<String>(startedTransactions.keySet());
				// Rows come out in ascending order of the task key, not of the TranID column.
				Collections.sort(transactionids);
				String transactionid;
				for (Iterator<String> tranid = transactionids.iterator(); tranid.hasNext();) {
					transactionid = tranid.next();
					if (transactionid == null) continue;
					StartedTaskInfo sti = startedTransactions.get(transactionid);
					// A task whose recorded thread is still alive gets a row. Otherwise its entry
					// is removed from the shared map, so viewing this page also prunes finished
					// tasks.
					if (Threads.containsKey(sti.getThreadId())) {
						if (sti != null) {
							Thread th = Threads.get(sti .getThreadId());
							Thread.State state = th.getState();
							int priority = th.getPriority();
							// Each task gets a visible labels body holding its summary and a
							// hidden checkbox, followed by a hidden body with one cell per stack
							// frame.
							writer.println("<tbody class=\"labels\">");
							writer.println("<tr>");
							writer.println("<td> <label for=\""+ transactionid +"\">" + sti.getTransId() + "</label>");
							writer.println(" <input type=\"checkbox\" name=\""+ transactionid +"\" id=\""+transactionid+"\" data-toggle=\"toggle\">");
							writer.println("</td>");
							writer.println("<td>" + transactionid + "</td>");
							writer.println("<td>" + state + "</td>");
							writer.println("<td>" + priority + "</td>");
							writer.println("<td>" + sti.getStartDateTime().toString() + "</td>");
							writer.println("</tr>");
							writer.println("</tbody>");
							// The trace is taken after state and priority were read, so it may
							// reflect a slightly later point in the thread's work.
							StackTraceElement[] st = th.getStackTrace();
							// The hidden body and its first row are opened only when the thread
							// has at least one frame.
							if (st.length>0) {
								writer.println("<tbody class=\"hide\">");
								writer.println("<tr>");
							}
							for (StackTraceElement ste : st) {
							writer.println("<td colspan=\"5\">" + ste.toString() + "</td>");
							writer.println("</tr>");
							}
							writer.println("</tbody>");
						}
					} else {
						//remove entry whose thread is no longer running
						startedTransactions.remove(transactionid);
					}
				}
			}
			writer.println("</tbody>");
			writer.println("</table>");
			// When a checkbox changes, the script toggles the next .hide body after its parents,
			// which expands or collapses that task's stack trace.
			writer.println("<script id=\"rendered-js\">");
			writer.println("      $(document).ready(function () {");
			writer.println("  $('[data-toggle=\"toggle\"]').change(function () {");
			writer.println("    $(this).parents().next('.hide').toggle();");
			writer.println("  });");
			writer.println("});");
			writer.println("</script>");
			writer.println("   </body>");
			writer.println("</html>");
			writer.flush();
			return;
		}

		// Default case: the terminal page, whose form posts the pressed key to the servlet action.
		writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
		writer.println("<html>");
		writer.println("   <head>");
		writer.println("      <title>Terminal: " + termId + "</title>");
		writer.println("      <meta http-equiv=\"Content-Type\"");
		writer.println("         content=\"text/html; charset=utf-8\">");
		writer.println("      <meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\">");
		writer.println("      <meta name=\"generator\" content=\"Terminal Page\">");
		writer.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/etpbms_stylesheet.css\">");
		writer.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/bootstrap.css\">");
		writer.println("      <script type=\"text/javascript\" src=\"scripts/etpbms_keymap.js\"></script>");
		writer.println("      <script type=\"text/javascript\" src=\"scripts/etpbms_interaction.js\"></script>");
		writer.println("      <script type=\"text/javascript\" src=\"scripts/jquery-2.1.3.min.js\"></script>");
		writer.println("      <script type=\"text/javascript\" src=\"scripts/bootstrap.min.js\"></script>");
		writer.println("      <script type=\"text/javascript\" src=\"scripts/maskedinput.js\"></script>");
		writer.println("      <script type=\"text/javascript\" src=\"scripts/autonumeric.js\"></script>");
		writer.println("      <script type=\"text/javascript\" src=\"scripts/utils.js\"></script>");
		writer.println("      <script type=\"text/javascript\" src=\"scripts/tabid.js\"></script>");
		writer.println("      <script type=\"text/javascript\" src=\"scripts/websocket.js\"></script>");
		writer.println("      <script type=\"text/javascript\">");
		// Exposes the terminal id to the page scripts as a global termId.
		writer.println("            termId = \"" + termId + "\";");
		// disconnect=yes makes the page run logout on document ready; any other value, or no
		// value, runs init instead.
		if (disconnect != null) {

			if (disconnect.equalsIgnoreCase("yes")) {
				writer.println("            $(document).ready(function() {    logout();});");
				// The inline script requests logout=yes with false Basic credentials. This servlet
				// answers 401, and the script's fail handler closes the window.
				writer.println("function logout() {\n" + "\t \n"
						+ "\t// To invalidate a basic auth login:\n" + "\t// \n"
						+ "\t// \t1. Call this logout function.\n"
						+ "\t//\t2. It makes a GET request to an URL with false Basic Auth credentials\n"
						+ "\t//\t3. The URL returns a 401 Unauthorized\n"
						+ "\t// \t4. Forward to some \"you-are-logged-out\"-page\n"
						+ "\t// \t5. Done, the Basic Auth header is invalid now\n" + " \n"
						+ "\tjQuery.ajax({\n" + "            type: \"GET\",\n"
						+ "            url: \"/sampleapp/terminal?logout=yes\",\n" + "            async: false,\n"
						+ "            username: \"logmeout\",\n" + "            password: \"123456\",\n"
						+ "            headers: { \"Authorization\": \"Basic xxx\" }\n" + "\t})\n" + "\t.done(function(){\n"
						+ "\t    // If we don't get an error, we actually got an error as we expect an 401!\n"
						+ "\t})\n" + "\t.fail(function(){\n"
						+ "\t    // We expect to get an 401 Unauthorized error! In this case we are successfully\n"
						+ "             window.close();            // logged out and we redirect the user\n" + "    });\n"
						+ " \n" + "    return false;\n" + "}");

			} else {
				writer.println("            $(document).ready(init);");
			}
		} else {
			writer.println("            $(document).ready(init);");			
		}
		writer.println("      </script>");
		writer.println("      <link href='http://fonts.googleapis.com/css?family=PT+Mono' rel='stylesheet' type='text/css'>");
		writer.println("   </head>");
		writer.println("   <body>");
		writer.println("      <form name=\"TerminalForm\" method=\"POST\" action=\"servlet\">");
		writer.println("         <div id=\"screen\">");
		writer.println("            <div id=\"floatfix\">");
		writer.println("            \t<div id=\"screenimage\">");
		writer.println("            \t\t<pre class=\"line1 col2 defaultfg norm len4\">" + termId + "</pre>");
		// Only error=yes renders the error fields, taken from the exception stored in the session
		// under _handle_exception.
		if (error != null && error.equalsIgnoreCase("yes")) {
			// Defaults used when no exception is stored: the strings print as "null" and the two
			// response codes as 0.
			String errmsg = null;
			String abend = null;
			String date = null;
			String time = null;
			String prog = null;
			int resp = 0;
			int resp2 = 0;
			String userid = null;
			String applid = null;
			String termid = null;
			String tranid = null;
			String errtxt = null;
			// SQL specific values
			String sqlErrc = null;
			String sqlCode = null;
			String sqlState = null;
			String sqlError = null;
			
			// The attribute is removed as it is read, so the details appear once; reloading with
			// error=yes shows the defaults.
			HandledTransactionException hte = (HandledTransactionException) session.getAttribute("_handle_exception");
			if (hte != null) {
				session.removeAttribute("_handle_exception");
				errmsg = hte.getErrmsg();
				abend = hte.getAbendCode();
				// Date and time come from the same value, formatted separately as yyyy-MM-dd and
				// HH:mm:ss for their own fields.
				date = new SimpleDateFormat("yyyy-MM-dd").format(hte.getDateTimeErr());
				time = new SimpleDateFormat("HH:mm:ss").format(hte.getDateTimeErr());
				prog = hte.getProgramErr();
				resp = hte.getResponseCode();
				resp2 = hte.getResponseCode2();
				userid = hte.getUserid();
				applid = hte.getApplid();
				termid = hte.getTermid();
				tranid = hte.getTranidErr();
				errtxt = hte.getExceptionText();
				// SQL exceptions also supply the statement, code, state and message. For other
				// errors these stay null, and the Stmt# field prints "null".
				if (hte instanceof TransactionExceptionSQL) {
					TransactionExceptionSQL sqlException = (TransactionExceptionSQL) hte;
					sqlErrc = sqlException.getStatementErr();
					sqlCode = sqlException.getSqlCode();
					sqlState = sqlException.getSqlState();
					sqlError = sqlException.getSqlErr();
				}
			}
			writer.println("            \t\t<pre class=\"line3 col13 defaultfg brt len28\">" + errmsg + "</pre>");
			writer.println("            \t\t<pre class=\"line4 col13 defaultfg norm  len8\">Error : </pre>");
			writer.println("            \t\t<pre id=\"ABEND\"  class=\"line4 col22 defaultfg brt len8\">" + abend + "</pre>");
			writer.println("            \t\t<pre class=\"line5 col13 defaultfg norm  len8\">Userid: </pre>");
			writer.println("            \t\t<pre id=\"USERID\" class=\"line5 col22 defaultfg brt len8\">" + userid + "</pre>");
			writer.println("            \t\t<pre class=\"line6 col13 defaultfg norm  len8\">Applid: </pre>");
			writer.println("            \t\t<pre id=\"APPLID\" class=\"line6 col22 defaultfg brt len8\">" + applid + "</pre>");
			writer.println("            \t\t<pre class=\"line7 col13 defaultfg norm  len8\">Termid: </pre>");
			writer.println("            \t\t<pre id=\"TERMID\" class=\"line7 col22 defaultfg brt len4\">" + termid + "</pre>");
			writer.println("            \t\t<pre class=\"line8 col13 defaultfg norm  len8\">Tranid: </pre>");
			writer.println("            \t\t<pre id=\"TRANID\" class=\"line8 col22 defaultfg brt len4\">" + tranid + "</pre>");
			writer.println("            \t\t<pre class=\"line9 col13 defaultfg norm  len8\">Date  : </pre>");
			writer.println("            \t\t<pre id=\"DATER\" class=\"line9 col22 defaultfg brt len10\">" + date + "</pre>");
			writer.println("            \t\t<pre class=\"line10 col13 defaultfg norm len8\">Time  : </pre>");
			writer.println("            \t\t<pre id=\"TIMER\" class=\"line10 col22 defaultfg brt len8\">" + time + "</pre>");
			writer.println("            \t\t<pre class=\"line11 col13 defaultfg norm len8\">Prog  : </pre>");
			writer.println("            \t\t<pre id=\"PROGR\" class=\"line11 col22 defaultfg brt len8\">" + prog + "</pre>");
			writer.println("            \t\t<pre class=\"line12 col13 defaultfg norm len8\">Stmt# : </pre>");
			writer.println("            \t\t<pre id=\"ERRC\" class=\"line12 col22 defaultfg brt len10\">" + sqlErrc + "</pre>");
			writer.println("            \t\t<pre class=\"line13 col13 defaultfg norm len8\">Resp  : </pre>");
			writer.println("            \t\t<pre id=\"RESP\" class=\"line13 col22 defaultfg brt len10\">" + resp + "</pre>");
			writer.println("            \t\t<pre class=\"line14 col13 defaultfg norm len8\">Resp2 : </pre>");
			writer.println("            \t\t<pre id=\"RESP2\" class=\"line14 col22 defaultfg brt len10\">" + resp2 + "</pre>");
			
			// Add extra fields for SQL errors 
			if (sqlCode != null) { 
				writer.println("            \t\t<pre class=\"line15 col13 defaultfg norm len8\">SQLCD : </pre>");
				writer.println("            \t\t<pre id=\"SQLCD\" class=\"line15 col22 defaultfg brt len10\">" + sqlCode + "</pre>");
			}
			// Each SQL line is written only when its value is set, so a non-SQL error screen ends
			// at Resp2 before the prompt.
			if (sqlState != null) { 
				writer.println("            \t\t<pre class=\"line16 col13 defaultfg norm len8\">SQLST : </pre>");
				writer.println("            \t\t<pre id=\"SQLST\" class=\"line16 col22 defaultfg brt len10\">" + sqlState + "</pre>");
			}
			if (sqlError != null) { 
				writer.println("            \t\t<pre class=\"line17 col13 defaultfg norm len8\">SQLER : </pre>");
				writer.println("            \t\t<pre id=\"SQLER\" class=\"line17 col22 defaultfg brt len79\">" + sqlError + "</pre>");
			}
			
			writer.println("            \t\t<pre class=\"line20 col6 redfg brt len61\">Press &lt;ENTER&gt; to continue.</pre>");
			writer.println("            \t\t<pre id=\"ERRMSG\" class=\"line24 col2 defaultfg norm len79\">" + errtxt + "</pre>");
		}
		writer.println("            \t</div>");
		writer.println("            </div>");
		writer.println("            <div id=\"floatfix\">");
		writer.println("            \t<div id=\"buttonpanel\">");
		// Writes PF1 to PF24 as submit buttons named DFH_PF1 to DFH_PF24. The bound is exclusive,
		// so x never reaches 25.
		for (int x = 1; x < 25; x++) {
			writer.println("            \t\t<input class=\"pkey f" + x + "\" type=\"submit\" name=\"DFH_PF" + x + "\" value=\"PF" + x +
			"\">");
			}
		// Likewise writes PA1 to PA3, named DFH_PA1 to DFH_PA3.
		for (int x = 1; x < 4; x++) {
			writer.println("            \t\t<input class=\"pkey a" + x + "\" type=\"submit\" name=\"DFH_PA" + x + "\" value=\"PA" + x +
			"\">");
		}
		// The Clear button's label carries the terminal id, e.g. "Clear T001" for terminal T001.
		writer.println(
			"            \t\t<input class=\"clearkey\" type=\"submit\" name=\"DFH_CLEAR\" value=\"Clear " + termId
			+ "\">");
		// A reset input restores the form fields without submitting anything.
		writer.println("            \t\t<input class=\"resetkey\" type=\"reset\" value=\"Reset\">");
		writer.println("            \t\t<input class=\"enterkey\" type=\"submit\" name=\"DFH_ENTER\" value=\"Enter\">");
		writer.println("            \t</div>");
		writer.println("            </div>");
		writer.println("         </div>");

		writer.println("      </form>");
		writer.println("   </body>");
		writer.println("</html>");
		writer.flush();
	}
	/**
	 * Returns the cached context whenever one exists, and in that case ignores initialProperties.
	 * Otherwise it builds an InitialContext, using the properties only when they are non-null and
	 * non-empty, and caches it. On NamingException it returns null and leaves the cache empty, so
	 * the next call tries again.
	 */
	public Context getNamingContext(Hashtable<?,?> initialProperties) {
		// The incoming properties are logged at finer level only when logging is enabled.
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("initialProperties=" + initialProperties);
		if (namingContext != null) {
			return namingContext;
		}
		try {
			externalNamingContext = false;
			if (initialProperties == null || initialProperties.isEmpty() ) {
				namingContext = new InitialContext();
			} else {	
				namingContext = new InitialContext(initialProperties);
			}
		} catch (NamingException e) {
			namingContext = null;
		}
		return namingContext;
	}
}
