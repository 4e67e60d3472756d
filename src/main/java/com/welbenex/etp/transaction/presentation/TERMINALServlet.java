/*
 * Serves a terminal screen page and three diagnostic listings from one entry point, picking the
 * branch from request parameters: a logout request gets a bare 401 before any session exists, and
 * every other request first gets a session and terminal id. The termids branch lists the terminal
 * sessions. The appQueues branch lists non-empty queues. The startedTrans branch renders a table
 * of started transactions with thread state and stack traces, and drops entries whose threads have
 * ended. Otherwise the terminal page is written, with an optional error panel and function keys.
 * getNamingContext lazily creates an InitialContext and caches it in an instance field that later
 * requests reuse.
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
 * The container normally holds one instance of this servlet for all requests, so the naming
 * context fields below are shared across requests rather than per user.
 */
public class TERMINALServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Used as both the servlet-context attribute name and the JNDI name when looking up the
	 * application queue table.
	 */
	private static final String APP_SCOPED_TRANS_QUEUES_JNDI = "appScopedTransQueues";
	/**
	 * Looked up only through the naming context, never through the servlet context.
	 */
	private static final String APP_SCOPED_STARTED_TRANSACTIONS = "appScopedStartedTransactions";

	/**
	 * Main servlet naming context.
	 */
	private Context namingContext;

	/**
	 * Whether the naming context came from outside this servlet.
	 */
	private boolean externalNamingContext;

	/**
	 * GET and POST get identical handling, which the logout script relies on because it sends a
	 * GET.
	 */
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}


	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// The disconnect and error parameters are read up front but only affect the terminal page
		// branch at the end.
		String disconnectTerminalRequested = request.getParameter("disconnect");
		String logoutTerminalRequested = request.getParameter("logout");
		String transactionError = request.getParameter("error");

		// Checked before getSession(true) so a logout probe never creates a session; the 401 is
		// the answer the disconnect script's failure handler waits for.
		if (logoutTerminalRequested != null && logoutTerminalRequested.equalsIgnoreCase("yes")) {
		    response.setStatus(401);
			return;
		}

		// Passing true creates a session when the request has none, so every later branch has a
		// session to read from.
		HttpSession session = request.getSession(true);
		String termId = (String)session.getAttribute("_existing_term_id");
		// The id stored from an earlier request is handed to HTMLServlet.generateTermId, and its
		// return value is the terminal id used by every branch below.
		termId = HTMLServlet.generateTermId(session, termId, null);

		PrintWriter writer = response.getWriter();

		String terminalIDList = request.getParameter("termids");
		// Matched case-sensitively, unlike logout and disconnect, so "YES" does not select this
		// listing.
		if (terminalIDList != null && terminalIDList.equals("yes")) {

			// list the active terminal sessions
			Map sessionsByTermid = HttpSessionCollector.getSessionsByTermid();

			// A sorted copy of the keys gives stable output; the sort is by string, so "T10" comes
			// before "T9".
			List<String> terminalIds = new ArrayList<String>(sessionsByTermid.keySet());
			Collections.sort(terminalIds);

			for (String key : terminalIds) {
				// Each session is fetched again by id inside the loop rather than taken from the
				// map already obtained.
				HttpSession terminalSession = HttpSessionCollector.getSessionByTerminalId(key);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The caller's own terminal gets a masked label plus its session id; other
				// terminals show only id and last access time.
				if (termId.equals(key)) {
					writer.println("********: " + key + " Session: " + terminalSession.getId() + " LastUsed: " + sdf.format(new Date(terminalSession.getLastAccessedTime())));
				} else {
					writer.println("Terminal: " + key + " LastUsed: " + sdf.format(new Date(terminalSession.getLastAccessedTime())));
				}
			}
			return;

		} else {


			String appQueuesIDList = request.getParameter("appQueues");
			// Also an exact "yes" match; any other value falls through to the next branch.
			if (appQueuesIDList != null && appQueuesIDList.equals("yes")) {

				Hashtable<String, TransactionQueue> queues = null;

				// list the active application queues
				ServletContext context = getServletContext();
				// The servlet context is tried first; the naming context is only consulted when
				// the attribute is absent.
				if (context != null) {
					queues = (Hashtable<String, TransactionQueue>)context.getAttribute(APP_SCOPED_TRANS_QUEUES_JNDI);
				}
				// if the servlet context could not provide the queue list, try using the Naming Context
				if (queues == null) {
					try {
						queues = (Hashtable<String, TransactionQueue>)getNamingContext(null).lookup(APP_SCOPED_TRANS_QUEUES_JNDI);
					} catch (NamingException e) {
						// A failed lookup leaves queues null, and the branch then returns an empty
						// response body.
						queues = null;
					}
				}
				if (queues != null) {
					List<String> queueNames = new ArrayList<String>(queues.keySet());
					// Sorting the keys lists queues alphabetically by their full key, prefix
					// included.
					Collections.sort(queueNames);
					for (String key : queueNames) {
						if (key.startsWith("AUTOGEN")) {	// only list AUTOGEN queues as those are the internal application queues
							// The prefix is stripped for display, e.g. "AUTOGEN_ORDERS" prints as
							// "ORDERS"; a key starting "AUTOGEN" without the underscore prints
							// unchanged.
							String queueName = key.replaceFirst("AUTOGEN_", "");
							TransactionQueue queue = queues.get(key);
							// A missing queue object counts as size zero, and the check below then
							// skips it just like an empty queue.
							int queueSize = (queue == null)?0:queue.size();
							if (queueSize > 0) {
								// Left-justified fixed widths keep the columns aligned, e.g. a
								// name of 6 characters is padded to 20 before "Size:".
								writer.println(String.format("Queue: %-20s " +
										"Size: %-10d", 
										queueName,
										queueSize));
							}
						}
					}
				}
				return;
			} else {

				String startedTransactionsIDList = request.getParameter("startedTrans");
				// Any value selects this branch, including an empty one, since only presence is
				// tested.
				if (startedTransactionsIDList != null) {

					// A standalone page that loads jQuery so the script at the end can expand and
					// collapse stack traces.
					writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
					writer.println("<html>");
					writer.println("   <head>");
					writer.println("      <title>Terminal: "+termId+"</title>");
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
							// The toggle checkboxes are hidden; clicking the label that points at
							// one still flips it and fires its change event.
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

					Context nameContext = getNamingContext(null);
					Hashtable<String, StartedTaskInfo> startedTransactions = null;
					try {
						// A failed lookup leaves the table null, so the page is sent with an empty
						// table body.
						startedTransactions = (Hashtable<String, StartedTaskInfo>)nameContext.lookup(APP_SCOPED_STARTED_TRANSACTIONS);
					} catch (NamingException e) {
						//fail quiet
					}

					Map<Long,Thread> threads = new HashMap<Long,Thread>();
					// get the current thread id list
					if (startedTransactions != null) {
						// Builds a map of all live threads by id, used to check whether a started
						// transaction's thread still runs.
						for (Thread thread : Thread.getAllStackTraces().keySet()) {
							threads.put(thread.getId(), thread);
						}

						// The loop walks a sorted copy of the keys, so entries can be removed from
						// the Hashtable inside it without disturbing the iteration.
						List<String> startedTransactionsList = new ArrayList<String>(startedTransactions.keySet());
						Collections.sort(startedTransactionsList);
						for (String startedTransId : startedTransactionsList) {
							if (startedTransId != null) {
								StartedTaskInfo startedTaskInfo = startedTransactions.get(startedTransId);
								// An entry whose thread id is not among the live threads goes to
								// the else branch and is removed.
								if (threads.containsKey(startedTaskInfo.getThreadId())) {

									if (startedTaskInfo != null) {
										Thread thread = threads.get(startedTaskInfo.getThreadId());
										// State and priority are read when the page is built, so
										// they reflect the thread at that moment only.
										Thread.State state = thread.getState();
										int priority = thread.getPriority();
										// Each transaction gets its own labelled tbody so that the
										// hidden stack trace tbody written next is its immediate
										// sibling.
										writer.println("<tbody class=\"labels\">");
										writer.println("<tr>");

										// The label's for attribute matches the checkbox id, which
										// ties clicks on the TranID cell to the toggle input.
										writer.println("<td> <label for=\"" + startedTransId + "\">" + startedTaskInfo.getTransId() + "</label>");
										writer.println(" <input type=\"checkbox\" name=\"" + startedTransId + "\" id=\"" + startedTransId + "\" data-toggle=\"toggle\">");
										writer.println("</td>");

										writer.println("<td>" + startedTransId + "</td>");
										writer.println("<td>" + state + "</td>");
										writer.println("<td>" + priority + "</td>");
										writer.println("<td>" + startedTaskInfo.getStartDateTime().toString() + "</td>");
										writer.println("</tr>");
										writer.println("</tbody>");

										// The trace is captured after the state above was read, so
										// the two can describe slightly different moments.
										StackTraceElement[] stackTrace = thread.getStackTrace();
										// Display the stack trace
										if (stackTrace.length > 0) {
											// Only a non-empty trace opens the hidden tbody and
											// its first row; each frame is written as one
											// full-width cell.
											writer.println("<tbody class=\"hide\">");
											writer.println("<tr>");
										}
										for (StackTraceElement stackTraceElement : stackTrace) {
											writer.println("<td colspan=\"5\">" + stackTraceElement.toString() + "</td>");
											writer.println("</tr>");
										}
										writer.println("</tbody>");
									}
								} else {
									// no longer existing thread so clean the entry up
									startedTransactions.remove(startedTransId);
								}
							}
						}
					}

					// Closes the outer tbody opened after the header row.
					writer.println("</tbody>");
					writer.println("</table>");

					writer.println("<script id=\"rendered-js\">");
							writer.println("      $(document).ready(function () {");
							// When a hidden checkbox changes, the handler climbs its ancestors and
							// toggles the next sibling with class hide, which shows or hides that
							// transaction's stack trace.
							writer.println("  $('[data-toggle=\"toggle\"]').change(function () {");
							writer.println("    $(this).parents().next('.hide').toggle();");
							writer.println("  });");
							writer.println("});");
					writer.println("</script>");

					writer.println("   </body>");
					writer.println("</html>");

					// Flushing before return pushes the whole page to the client in one go.
					writer.flush();
					return;
				} else {
					// The default branch writes the terminal screen page, reached when none of the
					// listing parameters select a branch.
					writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
					writer.println("<html>");
					writer.println("   <head>");
					writer.println("      <title>Terminal: "+termId+"</title>");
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
					writer.println("      <script type=\"text/javascript\" src=\"scripts/websocket.js\"></script>");
					writer.println("      <script type=\"text/javascript\">");
					// Puts the terminal id into a global script variable for the included scripts
					// to read.
					writer.println("            termId = \""+termId+"\";");
					// With disconnect=yes the page runs logout on load: it sends a synchronous GET
					// to the logout URL with deliberately wrong Basic credentials, the servlet
					// answers 401 at the start of doPost, and the fail handler closes the window.
					if (disconnectTerminalRequested != null && disconnectTerminalRequested.equalsIgnoreCase("yes")) {
						writer.println("            $(document).ready(function() {    logout();});");
						writer.println("function logout() {\n"
								+ "\t \n"
								+ "\t// To invalidate a basic auth login:\n"
								+ "\t// \n"
								+ "\t// \t1. Call this logout function.\n"
								+ "\t//\t2. It makes a GET request to an URL with false Basic Auth credentials\n"
								+ "\t//\t3. The URL returns a 401 Unauthorized\n"
								+ "\t// \t4. Forward to some \"you-are-logged-out\"-page\n"
								+ "\t// \t5. Done, the Basic Auth header is invalid now\n"
								+ " \n"
								+ "\tjQuery.ajax({\n"
								+ "            type: \"GET\",\n"
								+ "            url: \"/etpapp/terminal?logout=yes\",\n"
								+ "            async: false,\n"
								+ "            username: \"logmeout\",\n"
								+ "            password: \"123456\",\n"
								+ "            headers: { \"Authorization\": \"Basic xxx\" }\n"
								+ "\t})\n"
								+ "\t.done(function(){\n"
								+ "\t    // If we don't get an error, we actually got an error as we expect an 401!\n"
								+ "\t})\n"
								+ "\t.fail(function(){\n"
								+ "\t    // We expect to get an 401 Unauthorized error! In this case we are successfully\n"
								+ "             window.close();            // logged out and we redirect the user\n"
								+ "    });\n"
								+ " \n"
								+ "    return false;\n"
								+ "}");
					} else {
						// Otherwise a function named init, which this page does not define, runs
						// once the document is ready.
						writer.println("            $(document).ready(init);");
					}
					writer.println("      </script>");

					writer.println("      <link href='http://fonts.googleapis.com/css?family=PT+Mono' rel='stylesheet' type='text/css'>");
					writer.println("   </head>");
					writer.println("   <body>");
					// Every function key below is a submit button of this form, so the pressed
					// key's name is posted along with the screen fields.
					writer.println("      <form name=\"TerminalForm\" method=\"POST\" action=\"servlet\">");
					writer.println("         <div id=\"screen\">");
					writer.println("            <div id=\"floatfix\">");
					writer.println("            \t<div id=\"screenimage\">");
					// The terminal id is always shown on the first screen line, whether or not an
					// error panel follows.
					writer.println("            \t\t<pre class=\"line1 col2 defaultfg norm len4\">"+termId+"</pre>");
					// Only error=yes adds the error panel; all of its fields come from an
					// exception stored in the session.
					if (transactionError != null && transactionError.equalsIgnoreCase("yes")) { // this is an error screen from a CICS transaction
						String errmsg = null;
						String abendCode = null;
						String dateErr = null, timeErr = null, programErr = null;
						int responseCode = 0, responseCode2 = 0;
						String userid = null, tranidErr = null, applid = null, termid = null;
						String exceptionText = null;
						String statementErr = null, sqlCode = null, sqlState = null, sqlErr = null;

						// With no stored exception, every text field stays null and prints as the
						// text "null", while the two response codes print as 0.
						HandledTransactionException he = (HandledTransactionException)session.getAttribute("_handle_exception");
						if (he != null) {
							// remove the exception from the session
							session.removeAttribute("_handle_exception");
							// Removal above means the stored exception is shown once; a second
							// request with error=yes finds nothing.
							errmsg = he.getErrmsg();
							abendCode = he.getAbendCode();
							// The same timestamp is split into separate date and time strings,
							// e.g. "2021-03-04" and "13:05:09".
							dateErr = new SimpleDateFormat("yyyy-MM-dd").format(he.getDateTimeErr());
							timeErr = new SimpleDateFormat("HH:mm:ss").format(he.getDateTimeErr());
							programErr = he.getProgramErr();
							responseCode = he.getResponseCode();
							responseCode2 = he.getResponseCode2();
							userid = he.getUserid();
							applid = he.getApplid();
							termid = he.getTermid();
							tranidErr = he.getTranidErr();
							exceptionText = he.getExceptionText();
							// Check if the exception was a handled SQL exception
							if (he instanceof TransactionExceptionSQL) {
								// Only this subtype fills the statement and SQL fields; for other
								// exceptions they stay null.
								TransactionExceptionSQL sqle = (TransactionExceptionSQL)he;
								statementErr = sqle.getStatementErr();
								sqlCode = sqle.getSqlCode();
								sqlState = sqle.getSqlState();
								sqlErr = sqle.getSqlErr();
							}
						}

						// Values are written into the markup as they are, without escaping.
						writer.println("            \t\t<pre class=\"line3 col13 defaultfg brt len28\">"+errmsg+"</pre>");
						writer.println("            \t\t<pre class=\"line4 col13 defaultfg norm  len8\">Error : </pre>");
						writer.println("            \t\t<pre id=\"ABEND\"  class=\"line4 col22 defaultfg brt len8\">"+abendCode+"</pre>");
						writer.println("            \t\t<pre class=\"line5 col13 defaultfg norm  len8\">Userid: </pre>");
						writer.println("            \t\t<pre id=\"USERID\" class=\"line5 col22 defaultfg brt len8\">"+userid+"</pre>");
						writer.println("            \t\t<pre class=\"line6 col13 defaultfg norm  len8\">Applid: </pre>");
						writer.println("            \t\t<pre id=\"APPLID\" class=\"line6 col22 defaultfg brt len8\">"+applid+"</pre>");
						writer.println("            \t\t<pre class=\"line7 col13 defaultfg norm  len8\">Termid: </pre>");
						writer.println("            \t\t<pre id=\"TERMID\" class=\"line7 col22 defaultfg brt len4\">"+termid+"</pre>");
						writer.println("            \t\t<pre class=\"line8 col13 defaultfg norm  len8\">Tranid: </pre>");
						writer.println("            \t\t<pre id=\"TRANID\" class=\"line8 col22 defaultfg brt len4\">"+tranidErr+"</pre>");
						writer.println("            \t\t<pre class=\"line9 col13 defaultfg norm  len8\">Date  : </pre>");
						writer.println("            \t\t<pre id=\"DATER\" class=\"line9 col22 defaultfg brt len10\">"+dateErr+"</pre>");
						writer.println("            \t\t<pre class=\"line10 col13 defaultfg norm len8\">Time  : </pre>");
						writer.println("            \t\t<pre id=\"TIMER\" class=\"line10 col22 defaultfg brt len8\">"+timeErr+"</pre>");
						writer.println("            \t\t<pre class=\"line11 col13 defaultfg norm len8\">Prog  : </pre>");
						writer.println("            \t\t<pre id=\"PROGR\" class=\"line11 col22 defaultfg brt len8\">"+programErr+"</pre>");

						writer.println("            \t\t<pre class=\"line12 col13 defaultfg norm len8\">Stmt# : </pre>");
						writer.println("            \t\t<pre id=\"ERRC\" class=\"line12 col22 defaultfg brt len10\">"+statementErr+"</pre>");

						writer.println("            \t\t<pre class=\"line13 col13 defaultfg norm len8\">Resp  : </pre>");
						writer.println("            \t\t<pre id=\"RESP\" class=\"line13 col22 defaultfg brt len10\">"+responseCode+"</pre>");
						writer.println("            \t\t<pre class=\"line14 col13 defaultfg norm len8\">Resp2 : </pre>");
						writer.println("            \t\t<pre id=\"RESP2\" class=\"line14 col22 defaultfg brt len10\">"+responseCode2+"</pre>");

						// Each SQL row appears only when its value is set, so a non-SQL error
						// screen ends its detail rows at Resp2.
						if (sqlCode != null) {
							writer.println("            \t\t<pre class=\"line15 col13 defaultfg norm len8\">SQLCD : </pre>");
							writer.println("            \t\t<pre id=\"SQLCD\" class=\"line15 col22 defaultfg brt len10\">"+sqlCode+"</pre>");
						}
						if (sqlState != null) {
							writer.println("            \t\t<pre class=\"line16 col13 defaultfg norm len8\">SQLST : </pre>");
							writer.println("            \t\t<pre id=\"SQLST\" class=\"line16 col22 defaultfg brt len10\">"+sqlState+"</pre>");
						}
						if ( sqlErr != null) {
							writer.println("            \t\t<pre class=\"line17 col13 defaultfg norm len8\">SQLER : </pre>");
							writer.println("            \t\t<pre id=\"SQLER\" class=\"line17 col22 defaultfg brt len79\">"+sqlErr+"</pre>");
						}

						// The angle brackets are written as entities so the browser shows
						// "<ENTER>" as text.
						writer.println("            \t\t<pre class=\"line20 col6 redfg brt len61\">Press &lt;ENTER&gt; to continue.</pre>");
						writer.println("            \t\t<pre id=\"ERRMSG\" class=\"line24 col2 defaultfg norm len79\">"+exceptionText+"</pre>");
					}
					writer.println("            \t</div>");
					writer.println("            </div>");
					writer.println("            <div id=\"floatfix\">");
					writer.println("            \t<div id=\"buttonpanel\">");

					// Writes 24 program function keys named DFH_PF1 through DFH_PF24.
					for (int i=1; i<=24; i++) {
						writer.println("            \t\t<input class=\"pkey f"+i+"\" type=\"submit\" name=\"DFH_PF"+i+"\" value=\"PF"+i+"\">");
					}
					// Writes 3 program attention keys named DFH_PA1 through DFH_PA3.
					for (int i=1; i<=3; i++) {
						writer.println("            \t\t<input class=\"pkey a"+i+"\" type=\"submit\" name=\"DFH_PA"+i+"\" value=\"PA"+i+"\">");
					}

					// The clear key is labelled with the terminal id so the user can see which
					// terminal it applies to.
					writer.println("            \t\t<input class=\"clearkey\" type=\"submit\" name=\"DFH_CLEAR\" value=\"Clear "+termId+"\">");
					// A reset input restores the form fields in the browser and sends nothing to
					// the server.
					writer.println("            \t\t<input class=\"resetkey\" type=\"reset\" value=\"Reset\">");
					writer.println("            \t\t<input class=\"enterkey\" type=\"submit\" name=\"DFH_ENTER\" value=\"Enter\">");
					writer.println("            \t</div>");
					writer.println("            </div>");
					writer.println("         </div>");
					writer.println("      </form>");
					writer.println("   </body>");
					writer.println("</html>");

					writer.flush();
					return;
				}
			}
		}
	}

	/**
	 * Returns the cached context when one exists; otherwise builds an InitialContext from the
	 * given properties, or from the environment defaults when they are null or empty.
	 */
	public Context getNamingContext(Hashtable<?, ?> initialProperties) {

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("initialProperties="+initialProperties);
		}

		// Once a context is cached, the properties of later calls are ignored, including non-null
		// ones.
		if (namingContext != null) {
			return namingContext;
		}
		
		try {
			// The flag is set before the attempt and is never set true anywhere in this class.
			externalNamingContext = false;
			// An empty table is treated like null, e.g. passing new Hashtable() builds a default
			// InitialContext.
			if (initialProperties != null && !initialProperties.isEmpty()) {
				namingContext = new InitialContext(initialProperties);
			} else {
				namingContext = new InitialContext();
			}
		} catch (NamingException e) {
			// no naming context available
		}
		// If construction failed this returns null and nothing is cached, so the next call tries
		// again.
		return namingContext;
	}
}
