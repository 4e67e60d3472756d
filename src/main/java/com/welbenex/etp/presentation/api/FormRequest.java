package com.welbenex.etp.presentation.api;

import java.util.Iterator;
import java.util.Map;

/**
 * Read-only view of the values submitted with one incoming request.
 */
public interface FormRequest
{
    /**
     * Obtain an iterator to Parameter Name Strings.  A Parameter is a
     * request value that was submitted at the time of the request which
     * is to be used as an input for the request.  An example parameter
     * is the value of a field on the HTML form which was just submitted.
     */
    public abstract Iterator<Object> getParameterNames();
    public abstract Map<String, String[]> getParameterMap();
    public abstract String getParameterValue(String name);
    /**
     * The default is what the caller gets back when the parameter cannot supply an int.
     */
    public abstract int getIntParameterValue(String name, int defaultValue);
    public abstract boolean getBooleanParameterValue(String name, boolean defaultValue);
    public abstract String[] getParameterValues(String name);
}
