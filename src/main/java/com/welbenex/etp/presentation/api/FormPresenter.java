package com.welbenex.etp.presentation.api;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Output side of the presentation layer; BasicFormPresenter keeps per-partition form and text
 * state that flush() renders.
 */
public interface FormPresenter
{
    public abstract boolean isTrace();
    public abstract void setTrace(boolean value);

    /**
     * Obtain an iterator to Symbol Name Strings.  A Symbol is a persistent
     * property name that can be used in a FormTemplate as a substitutable
     * parameter.  The Strings returned from this iterator are the names
     * of the symbols.
     */
    public abstract Iterator<String> getSymbolNames();
    /**
     * BasicFormPresenter returns a shallow copy, so changes to the returned map do not alter the
     * presenter's symbols.
     */
    public abstract Map<String, String> getSymbolMap();
    public abstract String getSymbolValue(String name);
    public abstract void setSymbolValue(String name, String value);
    public abstract void removeSymbol(String name);
    public abstract void clearSymbols();
    /**
     * In BasicFormPresenter this also clears all symbols; a null name drops stored output for
     * every partition.
     */
    public abstract void clear(String partitionName);
    public abstract void sendPartitionSet(PartitionSetInfo partitionSetInfo);
    /**
     * A null partition name is stored under the default partition; accumulate merges with what was
     * last sent there.
     */
    public abstract void sendForm(String partitionName, FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, FormInfo formInfo, boolean accumulate);
    public abstract void sendText(String partitionName, String text, boolean accumulate);

    /**
     * Flush the content.
     */
    public abstract void flush() throws IOException;

    /**
     * BasicFormPresenter hands back a stored request once if nothing was sent since, else prompts
     * the platform.
     */
    public abstract FormRequest receiveRequest();
    public abstract FormProducer getFormProducer();
    public abstract PartitionSetProducer getPartitionSetProducer();

    public abstract void dump(String text);
    public abstract void dump(Throwable throwable);
    public abstract PrintWriter getDumpPrintWriter();
    public abstract OutputStream getConsoleErrorStream() throws IOException;
    public abstract OutputStream getConsoleOutputStream() throws IOException;
    public abstract InputStream  getConsoleInputStream() throws IOException;

    /**
     * This method tunes this FormPresenter to the fact that the
     * underlying ServletResponse has changed.  When a FormPresenter
     * outlives the underlying response object, the response object
     * must be changed when the servlet request changes.
     * 
     * @param servletResponse The HttpServletResponse which this FormPresenter
     *                        should use to output data to the client.
     */
    public abstract void updateServletResponseObject(HttpServletResponse servletResponse);
}
