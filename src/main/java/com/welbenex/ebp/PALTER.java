/*
 * Handles a queue-alter request: it reads the target queue, the current disposition and optional
 * selection and new-value parameters, passes them to PALTERService and answers with a short XML
 * document. While doing so it assembles a text echo of the command, which genResponse places in
 * the result line together with the number of entries the service returned. The reader queue goes
 * through alterRDRQueue with an enum disposition. Any other queue goes through alterQueue with
 * string dispositions plus priority and destination fields.
 */
package com.welbenex.ebp;

import com.welbenex.jcl.PALTERService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PALTER extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final String BLANK_SPACE = " ";
    private static final String COMMA = ",";

    @Override
    public void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        // The queue parameter must match a constant name exactly, case included; a missing or
        // unknown value makes valueOf throw before any output is written.
        PALTERService.QueueType queue = PALTERService.QueueType.valueOf( request.getParameter("queue"));

        PALTERService palterService = new PALTERService();

        // Built as PALTER, a space, then comma-terminated items; for example cdisp=D, cname=JOB1
        // and queue=LST end up as "PALTER LST,CDISP=D,JOB1," with the trailing comma kept.
        StringBuffer commandString = new StringBuffer();
        commandString.append("PALTER");
        commandString.append(BLANK_SPACE);

        // cdisp is required in the same way as queue, and it is always the first item after the
        // command name.
        PALTERService.Disposition currentDisp = PALTERService.Disposition.valueOf( request.getParameter("cdisp"));

        commandString.append("CDISP="+currentDisp.toString()).append(COMMA);

        String cname = request.getParameter("cname");
        if (!isNullOrEmpty(cname)) {
            // The job name is appended bare, with no key prefix, unlike the other items.
            commandString.append(cname).append(COMMA);
        } else { // NO LOGGING FOR CASE OF PALTER
            // Blank input becomes null so the service receives no selection rather than
            // whitespace.
            cname = null;
        }

        String cclass = request.getParameter("cclass");
        if (!isNullOrEmpty(cclass)) {
            commandString.append("CCLASS="+cclass).append(COMMA);
        } else { // NO LOGGING FOR CASE OF PALTER
            cclass = null;
        }

        String new_class = request.getParameter("new_class");
        if (!isNullOrEmpty(new_class)) {
            commandString.append("CLASS="+new_class).append(COMMA);
        } else { // NO LOGGING FOR CASE OF PALTER
            new_class = null;
        }

        String new_dispString = request.getParameter("new_disp");

        PALTERService.Disposition newDisp = null;
        if (!isNullOrEmpty(new_dispString)) {
            // Only non-blank values are converted, so newDisp stays null when no new disposition
            // was asked for; a non-blank value that names no constant throws.
            newDisp = PALTERService.Disposition.valueOf(new_dispString);
            commandString.append("DISP="+new_dispString).append(COMMA);
        } // NO LOGGING FOR CASE OF PALTER

        if (queue == PALTERService.QueueType.RDR) {
            // The queue tag goes right after the first space, ahead of CDISP, even though it is
            // added last.
            commandString.insert(commandString.indexOf(BLANK_SPACE) + 1, "RDR,");// insert after the command name
            // The priority and destination parameters are not read on this path.
            List<JobInput> jobInputs = palterService.alterRDRQueue(currentDisp, cname, cclass,
                                                                new_class, newDisp
                                                                );
            genResponse(response, jobInputs.size(), commandString.toString());
        } else {
            if (queue == PALTERService.QueueType.LST) {
                commandString.insert(commandString.indexOf(BLANK_SPACE) + 1, "LST,");// insert after the command name
            } else if (queue == PALTERService.QueueType.PUN) {
                commandString.insert(commandString.indexOf(BLANK_SPACE) + 1, "PUN,");// insert after the command name
            }

            String cpri = request.getParameter("cpri");
            // tryParseToInt also returns null for a missing parameter, because Integer.parseInt
            // rejects null with NumberFormatException, so an absent or non-numeric cpri is left
            // out of the echo and passed as null.
            if (tryParseToInt(cpri) != null) {
                commandString.append("CPRI="+cpri).append(COMMA);
            }

            String new_pri = request.getParameter("new_pri");
            if (tryParseToInt(new_pri) != null) {
                commandString.append("PRI="+new_pri).append(COMMA);
            }

            String new_dest = request.getParameter("new_dest");
            if (!isNullOrEmpty(new_dest)) {
                commandString.append("DEST="+new_dest).append(COMMA);
            } else { // NO LOGGING FOR CASE OF PALTER
                new_dest = null;
            }

            // Dispositions go in as strings here: the current one through toString and the new one
            // as sent, possibly null.
            List<JobOutput.StepAssign> stepAssigns = palterService.alterQueue(queue, cname, cclass, currentDisp.toString(), tryParseToInt(cpri),
                    new_dispString, new_class, tryParseToInt(new_pri), new_dest);

            genResponse(response, stepAssigns.size(), commandString.toString());

        }
    }

    /**
     * Status 200 is set even when nothing was altered; that case shows only as the fixed NOTHING
     * TO ALTER text.
     */
    private static void genResponse(HttpServletResponse response, int size, String command) {
        String service = "PALTER";
        response.setContentType("text/xml");
        response.setStatus(HttpServletResponse.SC_OK);

        try {
            final PrintWriter out = response.getWriter();
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            out.println("<"+service+"response timestamp=\"" + EBP.getTimestamp(null) + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"ebp.xsd\">");
            if(size > 0) {
                out.println("<result>" + size + " ENTRIES PROCESSED BY " + escapeXml(command) + "</result>");
            } else {
                out.println("<result>1R88I NOTHING TO ALTER</result>");
            }
            out.println("</"+service+"response>");
        }
        catch (IOException e) {
            EBP.log(true, "HCI004S", new Object[] { "EBP Internal Error - error during generation of servlet response" });
        }
    }

    // The command echoes request parameters, so markup characters must not reach the XML as-is
    private static String escapeXml(String value) {
        // The ampersand is replaced first; replacing it later would turn the &lt; and &gt; just
        // produced into &amp;lt; and &amp;gt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private boolean isNullOrEmpty(String value) {
        // Whitespace-only values count as empty.
        if (value == null || value.trim().isEmpty()) {
            return true;
        }
        return false;
    }

    private Integer tryParseToInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }
}
