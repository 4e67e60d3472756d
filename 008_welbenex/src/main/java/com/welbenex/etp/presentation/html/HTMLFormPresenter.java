package com.welbenex.etp.presentation.html;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.api.FormProducer;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.api.PartitionSetProducer;
import com.welbenex.etp.presentation.basic.BasicFormPresenter;
import com.welbenex.etp.presentation.controller.bms.html.HTMLForm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Handles output from the server for HTML pages.
 */
public class HTMLFormPresenter extends BasicFormPresenter
{
    /**
     * Set through updateServletResponseObject; until then it is null, and every write through
     * writeHTML would throw a NullPointerException.
     */
    private HttpServletResponse servletResponse;

    private boolean traceToHTML;

    private PrintWriter tracePrintWriter;

    private String clearPartition;

    private HashMap<String, List<String>> previousInjectInfo;

    /**
     * Creates an instance of the 
     * {@link com.welbenex.etp.presentation.html.HTMLFormPresenter}
     * with {@code socketOutput} set to false and {@code traceToHTML} set to the 
     * passed value.
     * 
     * @param formProducer the form producer to use
     * @param traceToHTML turn on and off writing trace messages to the HTML
     * page
     */
    public HTMLFormPresenter(FormProducer formProducer, 
            boolean traceToHTML)
    {
        this(formProducer, null, false, traceToHTML);
    }

    /**
     * Creates a new instance of {@code HTMLFormPresenter}.
     * 
     * @param formProducer the form producer to use
     * @param socketOutput turn on and off socket output
     * @param traceToHTML turn on and off writing trace messages to the HTML
     * page
     */
    public HTMLFormPresenter(FormProducer formProducer, 
            boolean socketOutput, boolean traceToHTML)
    {
        this(formProducer, null, socketOutput, traceToHTML);
    }

    /**
     * Creates an instance of the 
     * {@link com.welbenex.etp.presentation.html.HTMLFormPresenter}
     * with {@code socketOutput} set to false.
     * 
     * @param formProducer the form producer to use
     * @param partitionSetProducer this parameter is unused
     * @param traceToHTML turn on and off writing trace messages to the HTML
     * page
     */
    public HTMLFormPresenter(FormProducer formProducer, 
            PartitionSetProducer partitionSetProducer, 
            boolean traceToHTML)
    {
        this(formProducer, null, false, traceToHTML);
    }

    /**
     * Creates an instance of the {@code HTMLFormPresenter}.
     * 
     * @param formProducer the form producer to use
     * @param partitionSetProducer the partition set producer to use
     * @param socketOutput turn on and off socket output
     * @param traceToHTML turn on and off writing trace messages to the HTML
     * page
     */
    public HTMLFormPresenter(FormProducer formProducer, 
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
        writer.flush();
    }

    /**
     * Escapes text for an HTML page: <, >, & and " become entities, a newline becomes "<br>" plus
     * a newline, carriage returns are dropped, and a run of dashes keeps its first dash. Each
     * later dash in the run becomes an em-dash entity. For example "a--b" gives "a-&#8212;b" and
     * "x\r\ny" gives "x<br>\ny". Null in gives null out.
     */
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
                // The first dash of a run is written as is and wasDash is set. The continue skips
                // the reset at the end of the loop, so the next dash sees wasDash true.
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
            // Any character other than the first dash of a run ends the run, so a single dash is
            // never replaced.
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

    /**
     * Built once and cached, so the first call decides the target. If the response is not set or
     * tracing is off at that moment, the writer stays on System.err for the life of this
     * presenter.
     */
    public PrintWriter getDumpPrintWriter()
    {
        if (tracePrintWriter != null)
            return tracePrintWriter;

        if (this.servletResponse != null && traceToHTML)
        {
            try
            {
                tracePrintWriter = new PrintWriter(servletResponse.getWriter())
                {
                    @Override
                    public void print(String s)
                    {
                        try
                        {
                            // The servlet writer is fetched again on each call so output goes to
                            // the current response, not the one seen when the writer was built. If
                            // the fetch fails, the previous writer is kept.
                            this.out = servletResponse.getWriter();
                        }
                        catch (IOException e)
                        {
                            // Dang ignored
                        }
                        String capture = convertToHTML(s);
                        super.print(capture);
                    }

                    @Override
                    public void println()
                    {
                        try
                        {
                            this.out = servletResponse.getWriter();
                        }
                        catch (IOException e)
                        {
                            // Dang ignored
                        }
                        // Ends the line with an HTML break so the trace shows as separate lines on
                        // the page.
                        super.print("<br>\n");
                    }

                    @Override
                    public void println(String x)
                    {
                        try
                        {
                            this.out = servletResponse.getWriter();
                        }
                        catch (IOException e)
                        {
                            // Dang ignored
                        }
                        // The override of print escapes x before it is written.
                        print(x);
                        println();
                    }
                };

                return tracePrintWriter;
            }
            catch (IOException e)
            {
                // We failed so fall back to System.err.
            }
        }

        // Reached when tracing is off, no response is set, or the response writer could not be
        // obtained.
        tracePrintWriter = new PrintWriter(System.err);
        return tracePrintWriter;
    }

    /**
     * Tries to write the string to the HTTP response.  If it is not possbile to
     * write the string to the HTTP response, then the string is sent to
     * {@link System#err}.
     * 
     * @param string the string to write
     */
    public void dump(String string)
    {
        // Any exception, including one from a null response, sends the text to System.err instead.
        try
        {
            // We try to send it out the servlet
            if (traceToHTML)
            {
                String captureHTML = convertToHTML(string);
                writeHTML(servletResponse, captureHTML + "<br>\n");
                return;
            }
        }
        catch (Exception t)
        {
            // We failed so fall back to System.err.
        }

        System.err.println(string);
    }

    public void dump(Throwable throwable)
    {
        // Goes through the cached dump writer, so the stack trace is escaped and sent to the page
        // only when that writer was built for HTML.
        throwable.printStackTrace(getDumpPrintWriter());
    }

    protected boolean outputPartitionSet(Object capturePartitionSet)
            throws IOException
    {
        if (capturePartitionSet == null)
            return true;

        return true;
    }

    protected boolean outputFormToPartition(String partition, Object captureForm)
            throws IOException
    {
        if (captureForm == null)
            return true;

        // A pending clear of this partition is dropped once output reaches it. The match ignores
        // case.
        if (clearPartition != null
                && clearPartition.equalsIgnoreCase(partition))
            clearPartition = null;

        // The form is written as given, with no escaping. captureForm must be a String, or a
        // ClassCastException is thrown.
        writeHTML(servletResponse, (String)captureForm);
        return true;
    }

    protected boolean outputTextToPartition(String partition, String output)
            throws IOException
    {
        if (output == null)
            return true;

        if (clearPartition != null
                && clearPartition.equalsIgnoreCase(partition))
            clearPartition = null;
        
        // Plain text is escaped, unlike form output.
        output = convertToHTML(output);
        writeHTML(servletResponse, output);
        return true;
    }

    protected boolean clearPartition(String partition)
    {
        // The clear is deferred; the pending clear is reset on the next
        // output to this partition.
        clearPartition = partition;
        return true;
    }

    protected FormRequest receiveRequestConversational()
    {
        // Do nothing, we are not conversational in this case
        return null;
    }

    /**
     * Queues the passed string for injection into the form of the named
     * partition.
     * 
     * @param partitionName name of the partition to inject the value, if
     * {@code null} then we use the base partition.
     * @param string text to inject
     */
    public void inject(String partitionName, String string)
    {
        // A null name is stored under "*BASE", the same key the other inject-info methods use.
        if (partitionName == null)
            partitionName = "*BASE";
        List<String> list = getPreviousInjectInfo(partitionName);
        list.add(string);
        // Marks the presenter as having changes until clearPendingChanges resets the flag.
        hasChanged = true;
    }

    /**
     * Marks all data in the partitions as clean.
     */
    public void clearPendingChanges()
    {
        hasChanged = false;
    }

    /**
     * Return the injected information for the named partition.
     * 
     * @param partitionName the name of the partition, if {@code null} then the
     * base partition is used.
     * @return injected information
     */
    protected List<String> getPreviousInjectInfo(String partitionName)
    {
        if (partitionName == null)
            partitionName = "*BASE";

        // Keys are matched exactly, including case, unlike the partition matching used for clears.
        List<String> list = this.previousInjectInfo.get(partitionName);

        if (list == null)
        {
            list = new ArrayList<String>();
            // The new list is stored before it is returned, so callers that add to it change the
            // stored state.
            setPreviousInjectInfo(partitionName, list);
        }

        return list;
    }

    /**
     * Sets the injected information for the named partition.
     * 
     * @param partitionName the name of the partition, if {@code null} then the
     * base partition is used.
     * @param inject injected information
     */
    protected void setPreviousInjectInfo(String partitionName, 
            List<String> inject)
    {
        if (partitionName == null)
            partitionName = "*BASE";

        this.previousInjectInfo.put(partitionName, inject);
    }

    /**
     * Clear all the previous injected information.
     */
    protected void clearPreviousInjectInfo()
    {
        if (this.previousInjectInfo.size() > 0)
            this.previousInjectInfo.clear();
    }

    /**
     * Clear the previous injected information for the partition.
     * 
     * @param partitionName the partition name
     */
    protected void clearPreviousInjectInfo(String partitionName)
    {
        if (partitionName == null)
            partitionName = "*BASE";

        this.previousInjectInfo.remove(partitionName);
    }

    /**
     * Gets the form for a partition.
     * 
     * @param partitionName the name of the partition, if {@code null} then we
     * use the base partition
     * @return the form
     */
    protected Form getFormByPartition(String partitionName)
    {
        // Every form returned here must be an HTMLForm, or the cast below throws a
        // ClassCastException. The live inject list is handed to the form, not a copy.
        Form form = super.getFormByPartition(partitionName);
        List<String> inject = getPreviousInjectInfo(partitionName);
        ((HTMLForm)form).setInjectItems(inject);
        return form;
    }
}
