/*
 * Presents forms and plain text by writing them to the current HTTP servlet response, escaping
 * text with HTML entities. Trace and exception output goes either into that response or to
 * System.err. updateServletResponseObject must be called before any form or text is written,
 * because every write looks up the writer of the stored response. Text injected for a partition is
 * kept in a map keyed by partition name, with null mapped to "*BASE", and is handed to each form
 * as it is fetched through getFormByPartition. A cleared partition is only remembered until output
 * next goes to it.
 */
package com.welbenex.etp.presentation.json;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.api.FormProducer;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.api.PartitionSetProducer;
import com.welbenex.etp.presentation.basic.BasicFormPresenter;
import com.welbenex.etp.presentation.controller.bms.json.JSONForm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Implements a FormPresenter for JSON (JavaScript Object Notation)
 * output
 *
 */
public class JSONFormPresenter extends BasicFormPresenter
{
    /**
     * Replaced on each updateServletResponseObject call; writes and the trace writer use whichever
     * response is stored at the time.
     */
    private HttpServletResponse servletResponse;

    /**
     * When true, dump output and the trace writer go into the response as HTML instead of
     * System.err.
     */
    private boolean traceToHTML;

    /**
     * Built on the first getDumpPrintWriter call and reused after that.
     */
    private PrintWriter tracePrintWriter;

    /**
     * Name of the partition with a pending clear, or null; it is matched case-insensitively.
     */
    private String clearPartition;

    /**
     * One list of injected text per partition name; getPreviousInjectInfo hands these lists out
     * directly, so additions to them land in this map.
     */
    private HashMap<String, List<String>> previousInjectInfo;

    public JSONFormPresenter(FormProducer formProducer, boolean traceToHTML)
    {
        this(formProducer, null, false, traceToHTML);
    }

    public JSONFormPresenter(FormProducer formProducer, boolean socketOutput,
            boolean traceToHTML)
    {
        this(formProducer, null, socketOutput, traceToHTML);
    }

    public JSONFormPresenter(FormProducer formProducer,
            PartitionSetProducer partitionSetProducer, boolean traceToHTML)
    {
        this(formProducer, null, false, traceToHTML);
    }

    public JSONFormPresenter(FormProducer formProducer,
            PartitionSetProducer partitionSetProducer, boolean socketOutput,
            boolean traceToHTML)
    {
        super(formProducer, partitionSetProducer, socketOutput);
        this.traceToHTML = traceToHTML;
        this.previousInjectInfo = new HashMap<String, List<String>>();
    }

    public void updateServletResponseObject(HttpServletResponse servletResponse)
    {
        this.servletResponse = servletResponse;
    }

    private void writeHTML(HttpServletResponse servletResponse, String capture)
            throws IOException
    {
        PrintWriter writer = servletResponse.getWriter();
        writer.write(capture);
        // Flushed after each write so the text reaches the response before the next call.
        writer.flush();
    }

    private String convertToHTML(String input)
    {
        if (input == null)
            return null;
        boolean wasDash = false;
        int length = input.length();
        StringBuffer buffer = new StringBuffer(length);
        for (int j = 0; j < length; j++)
        {
            char c = input.charAt(j);
            switch (c)
            {
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '&':
                    buffer.append("&amp;");
                    break;
                case '"':
                    buffer.append("&quot;");
                    break;
                case '\n':
                    buffer.append("<br>\n");
                    break;
                case '\r':
                    break;
                // A dash after a plain dash becomes an em-dash entity and then resets wasDash
                // through the break, so "--" gives "-&#8212;" and "---" gives "-&#8212;-". The
                // continue after a plain dash skips that reset.
                case '-':
                    if (wasDash)
                    {
                        buffer.append("&#8212;");
                        break;
                    }
                    buffer.append("-");
                    wasDash = true;
                    continue;
                default:
                    buffer.append(c);
                    break;
            }
            wasDash = false;
        }

        return buffer.toString();
    }

    public OutputStream getConsoleErrorStream() throws IOException
    {
        return null;
    }

    public OutputStream getConsoleOutputStream() throws IOException
    {
        return null;
    }

    public InputStream getConsoleInputStream() throws IOException
    {
        return null;
    }

    public PrintWriter getDumpPrintWriter()
    {
        // The first call fixes the target: if no response is stored yet or traceToHTML is false,
        // the System.err writer is cached and returned from then on, even after a response is
        // stored.
        if (tracePrintWriter != null)
            return tracePrintWriter;

        if (servletResponse != null && traceToHTML)
            try
            {
                tracePrintWriter = new PrintWriter(servletResponse.getWriter())
                {
                    public void print(String s)
                    {
                        try
                        {
                            // Re-fetching the writer on each call points output at the response
                            // stored now, not the one present when this writer was built; if the
                            // fetch fails, the previous writer is kept.
                            this.out = servletResponse.getWriter();
                        }
                        catch (IOException e)
                        {
                        }
                        String capture = convertToHTML(s);
                        super.print(capture);
                    }

                    public void println()
                    {
                        try
                        {
                            this.out = servletResponse.getWriter();
                        }
                        catch (IOException e)
                        {
                        }
                        super.print("<br>\n");
                    }

                    public void println(String x)
                    {
                        try
                        {
                            this.out = servletResponse.getWriter();
                        }
                        catch (IOException e)
                        {
                        }
                        // The line ends with "<br>\n" rather than a line separator, so traced
                        // lines show as separate lines on the page.
                        print(x);
                        println();
                    }
                };
                return tracePrintWriter;
            }
            catch (IOException e)
            {
            }
        // Auto-flush is on, so each println reaches System.err at once.
        tracePrintWriter = new PrintWriter(System.err, true);
        return tracePrintWriter;
    }

    public void dump(String string)
    {
        try
        {
            // If no response has been stored, writeHTML throws, and the catch sends the plain
            // string to System.err instead.
            if (traceToHTML)
            {
                String captureHTML = convertToHTML(string);
                writeHTML(servletResponse, captureHTML + "<br>\n");
                return;
            }
        }
        catch (Exception ep)
        {
        }
        System.err.println(string);
    }

    public void dump(Throwable throwable)
    {
        throwable.printStackTrace(getDumpPrintWriter());
    }

    protected boolean outputPartitionSet(Object capturePartitionSet)
            throws IOException
    {
        if (capturePartitionSet == null)
            return true;
        return true;
    }

    protected boolean outputFormToPartition(String partition,
            Object captureForm) throws IOException
    {
        if (captureForm == null)
            return true;
        // Any output to the partition with a pending clear drops that pending clear; for example,
        // output to "MAIN" drops a pending clear of "main".
        if (clearPartition != null && clearPartition.equalsIgnoreCase(partition))
            clearPartition = null;
        // The form object must be a String here; otherwise the cast throws ClassCastException out
        // of this method.
        writeHTML(servletResponse, (String) captureForm);
        return true;
    }

    protected boolean outputTextToPartition(String partition, String output)
            throws IOException
    {
        if (output == null)
            return true;
        if (clearPartition != null && clearPartition.equalsIgnoreCase(partition))
            clearPartition = null;
        // Unlike forms, text is escaped first, so "<b>" appears on the page as literal characters.
        output = convertToHTML(output);
        writeHTML(servletResponse, output);
        return true;
    }

    protected boolean clearPartition(String partition)
    {
        // Only records the name; nothing is written to the response.
        clearPartition = partition;
        return true;
    }

    protected FormRequest receiveRequestConversational()
    {
        // Always returns null, since no request is read here.
        return null;
    }

    public void inject(String partitionName, String string)
    {
        if (partitionName == null)
            partitionName = "*BASE";
        List<String> list = getPreviousInjectInfo(partitionName);
        // Texts build up in call order, duplicates included, until the partition's list is cleared
        // or replaced.
        list.add(string);
        // Sets the base class's change flag, which clearPendingChanges resets.
        super.hasChanged = true;
    }

    public void clearPendingChanges()
    {
        super.hasChanged = false;
    }

    protected List<String> getPreviousInjectInfo(String partitionName)
    {
        if (partitionName == null)
            partitionName = "*BASE";
        List<String> list = previousInjectInfo.get(partitionName);
        // Creates and stores an empty list on the first lookup, so the caller always gets a
        // non-null list that stays in the map.
        if (list == null)
        {
            list = new ArrayList<String>();
            setPreviousInjectInfo(partitionName, list);
        }
        return list;
    }

    protected void setPreviousInjectInfo(String partitionName,
            List<String> inject)
    {
        if (partitionName == null)
            partitionName = "*BASE";
        previousInjectInfo.put(partitionName, inject);
    }

    protected void clearPreviousInjectInfo()
    {
        if (previousInjectInfo.size() > 0)
            previousInjectInfo.clear();
    }

    protected void clearPreviousInjectInfo(String partitionName)
    {
        if (partitionName == null)
            partitionName = "*BASE";
        previousInjectInfo.remove(partitionName);
    }

    protected Form getFormByPartition(String partitionName)
    {
        Form form = super.getFormByPartition(partitionName);
        // The stored list for this partition, created empty if needed and looked up under "*BASE"
        // when the name is null, is passed to the form. The form must be a JSONForm, or the cast
        // throws ClassCastException.
        List inject = getPreviousInjectInfo(partitionName);
        ((JSONForm) form).setInjectItems(inject);
        return form;
    }
}
