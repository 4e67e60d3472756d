/*
 * Presents forms and text by writing HTML into a servlet response, and sends trace output either
 * into that response as escaped HTML or to standard error. The response must be supplied through
 * updateServletResponseObject before any output method runs, and it may be replaced between
 * requests. Text injected for a partition is kept in a per-partition list, with null mapped to
 * "*BASE". That list is handed to the HTMLForm each time getFormByPartition fetches the
 * partition's form.
 */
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

public class HTMLFormPresenter extends BasicFormPresenter
{

	private HttpServletResponse servletResponse;

	private boolean traceToHTML;

	//Cached writer for trace output, created once by getDumpPrintWriter()
	private PrintWriter tracePrintWriter;

	private String clearPartition;

	/**
	 * Holds the injected strings for each partition name; inject fills it and getFormByPartition
	 * reads it.
	 */
	private HashMap<String, List<String>> previousInjectInfo;

	public HTMLFormPresenter(
		FormProducer formProducer,
		boolean traceToHTML)
	{
		this(formProducer, null, false, traceToHTML);
	}

	public HTMLFormPresenter(
		FormProducer formProducer,
		boolean dumpAsXML,
		boolean traceToHTML)
	{
		this(formProducer, null, dumpAsXML, traceToHTML);
	}

	public HTMLFormPresenter(
		FormProducer formProducer,
		PartitionSetProducer partitionSetProducer,
		boolean traceToHTML)
	{
		this(formProducer, partitionSetProducer, false, traceToHTML);
	}

	/**
	 * The other constructors delegate here, passing null for the partition set producer and false
	 * for dumpAsXML when they leave those out.
	 */
	public HTMLFormPresenter(
		FormProducer formProducer,
		PartitionSetProducer partitionSetProducer,
		boolean dumpAsXML,
		boolean traceToHTML)
	{
		super(formProducer, partitionSetProducer, dumpAsXML);
		this.traceToHTML = traceToHTML;
		previousInjectInfo = new HashMap<String, List<String>>();
	}

	public void updateServletResponseObject(HttpServletResponse servletResponse)
	{
		this.servletResponse = servletResponse;
	}

	private void writeHTML(HttpServletResponse servletResponse, String message)
		throws IOException
	{
		// The writer is fetched from the given response on each call, and the flush sends each
		// message out at once.
		PrintWriter writer = servletResponse.getWriter();
		writer.write(message);
		writer.flush();
	}

	/**
	 * Escapes HTML special characters, drops CR, and turns LF into a break tag. Two hyphens in a
	 * row become one hyphen followed by an em dash, so "--" gives "-&#8212;".
	 */
	private String convertToHTML(String input)
	{
		if (input == null)
			return null;

		int n = input.length();
		StringBuffer buf = new StringBuffer(n);

		char ch = 0;
		boolean lastWasMinus = false;
		// lastWasMinus is reset after every character except a first hyphen, which skips the reset
		// through continue; for example "---" becomes "-&#8212;-", because the third hyphen starts
		// a new pair.
		for (int i = 0; i < n; i++)
		{
			ch = input.charAt(i);
			switch (ch)
			{
				case '\r' :
					break;
				case '\n' :
					buf.append("<br>\n");
					break;
				case '<' :
					buf.append("&lt;");
					break;
				case '>' :
					buf.append("&gt;");
					break;
				case '"' :
					buf.append("&quot;");
					break;
				case '&' :
					buf.append("&amp;");
					break;

				case '-' :
					if (lastWasMinus)
						buf.append("&#8212;");
					else
					{
						buf.append("-");
						lastWasMinus = true;
						continue;
					}
					break;
				default :
					buf.append(ch);
					break;
			}
			lastWasMinus = false;
		}
		return buf.toString();
	}

	//=========================================================
	//=                 Presenter implementation              =
	//=========================================================
	public OutputStream getConsoleErrorStream() throws IOException
	{
		// This presenter has no console streams, so all three getters return null.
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
		// The first writer built is cached and returned from then on, so the state at the first
		// call fixes whether trace goes to HTML or to standard error.
		if (tracePrintWriter != null)
			return tracePrintWriter;

		if (servletResponse != null && traceToHTML)
		{
			try
			{
				// Each override reloads out from the current response, so trace output follows a
				// response swapped in later by updateServletResponseObject; if getWriter fails,
				// the previous target is kept.
				tracePrintWriter =
					new PrintWriter(servletResponse.getWriter())
					{
						public void print(String str)
						{
							try
							{
								out = servletResponse.getWriter();
							}
							catch (IOException ioe)
							{
							}
							super.print(convertToHTML(str));
						}

						public void println()
						{
							try
							{
								out = servletResponse.getWriter();
							}
							catch (IOException ioe)
							{
							}
							super.print("<br>\n");
						}

						public void println(String str)
						{
							try
							{
								out = servletResponse.getWriter();
							}
							catch (IOException ioe)
							{
							}
							print(str);
							println();
						}

					};
				return tracePrintWriter;
			}
			catch (IOException ioe)
			{
			}
		}
		// This is reached when HTML tracing is off, no response is set yet, or getWriter throws;
		// autoflush is on.
		tracePrintWriter = new PrintWriter(System.err, true);
		return tracePrintWriter;
	}

	public void dump(String content)
	{
		try
		{
			// Any exception while writing, including one from a missing response, falls through to
			// standard error, as does tracing being off.
			if (traceToHTML)
			{
				writeHTML(servletResponse, convertToHTML(content) + "<br>\n");
				return;
			}
		}
		catch (Exception e)
		{
		}
		System.err.println(content);
	}

	public void dump(Throwable t)
	{
		// The stack trace goes wherever getDumpPrintWriter points.
		t.printStackTrace(getDumpPrintWriter());
	}

	protected boolean outputPartitionSet(Object partitionSetDisplayObject)
		throws IOException
	{
		if (partitionSetDisplayObject == null)
		{
			return true;
		}
		else
			return true;
	}

	protected boolean outputFormToPartition(
		String partitionName,
		Object formDisplayObject)
		throws IOException
	{
		if (formDisplayObject == null)
		{
			return true;
		}
		else if (
			(clearPartition != null)
				&& clearPartition.equalsIgnoreCase(partitionName))
		{
			clearPartition = null;
		}
		// Form display objects must be Strings and are written unescaped, unlike text, which goes
		// through convertToHTML.
		String displayObject = (String) formDisplayObject;
		writeHTML(servletResponse, displayObject);
		return true;
	}

	protected boolean outputTextToPartition(
		String partitionName,
		String textDisplayObject)
		throws IOException
	{
		if (textDisplayObject == null)
		{
			return true;
		}
		if ((clearPartition != null) && clearPartition.equalsIgnoreCase(partitionName))
			clearPartition = null;
		writeHTML(servletResponse, convertToHTML(textDisplayObject));
		return true;
	}

	protected boolean clearPartition(String partitionName)
	{
		// Only one pending name is held, so a later call replaces an earlier one, and nothing is
		// written here.
		clearPartition = partitionName;
		return true;
	}

	protected FormRequest receiveRequestConversational()
	{
		return null;
	}

	/**
	 * Injects the provided text into the named partition before the next update
	 */
	public void inject(String injectTo, String injectThis)
	{
		if (injectTo == null)
			injectTo = "*BASE";
		List<String> injectInfo = getPreviousInjectInfo(injectTo);
		injectInfo.add(injectThis);
		// hasChanged comes from the superclass and stays true until clearPendingChanges resets it.
		hasChanged = true;
	}

	public void clearPendingChanges()
	{
		hasChanged = false;
	}

	protected List<String> getPreviousInjectInfo(String partitionName)
	{
		if (partitionName == null)
			partitionName = "*BASE";
		List<String> result = previousInjectInfo.get(partitionName);
		// A missing list is created and stored before it is returned, so inject can append to it
		// and the entry stays in the map.
		if (result == null)
		{
			result = new ArrayList<String>();
			setPreviousInjectInfo(partitionName, result);
		}
		return result;
	}

	protected void setPreviousInjectInfo(
		String partitionName,
		List<String> previousInjectInfo)
	{
		if (partitionName == null)
			partitionName = "*BASE";
		this.previousInjectInfo.put(partitionName, previousInjectInfo);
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

	@Override
	protected Form getFormByPartition(String currentPartitionName)
	{
		Form currentForm = super.getFormByPartition(currentPartitionName);
		// The form gets the same list object held in the map, so later injects for this partition
		// show through; the form must be an HTMLForm for the cast.
		List<String> injectItems = getPreviousInjectInfo(currentPartitionName);
		((HTMLForm) currentForm).setInjectItems(injectItems);
		return currentForm;
	}
}
