/*
 * Wraps an HttpServletRequest so that its parameters can be read through the FormRequest
 * interface. Most lookups go straight to the servlet request. The typed readers turn missing or
 * unparseable values into a default that the caller supplies.
 */
package com.welbenex.etp.presentation.html;

import com.welbenex.etp.presentation.api.FormRequest;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides the data received from an HTTP request so it can be handled by
 * the application.
 */
public class HTMLFormRequest implements FormRequest
{
    private HttpServletRequest servletRequest;

    public HTMLFormRequest(HttpServletRequest servletRequest)
    {
        this.servletRequest = servletRequest;
    }

    public Iterator<Object> getParameterNames()
    {
        return new Iterator<Object>()
        {
            // The enumeration is fetched once, when the iterator is created, so each call to
            // getParameterNames gives a fresh pass over the names.
            Enumeration<String> enumer = servletRequest
                .getParameterNames();

            public boolean hasNext()
            {
                return enumer.hasMoreElements();
            }

            public Object next()
            {
                return enumer.nextElement();
            }

            public void remove()
            {
                // Removal is not supported; does nothing.
            }
        };
    }

    public Map<String, String[]> getParameterMap()
    {
        return this.servletRequest.getParameterMap();
    }

    public String getParameterValue(String name)
    {
        return this.servletRequest.getParameter(name);
    }

    public int getIntParameterValue(String name, int defaultValue)
    {
        String value = getParameterValue(name);
        // A missing parameter also lands in the catch, because Integer.parseInt throws
        // NumberFormatException for null. So "12" gives 12, while "" or "x" gives the default.
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public boolean getBooleanParameterValue(String name, boolean defaultValue)
    {
        String value = getParameterValue(name);
        if (value == null)
            return defaultValue;

        value = value.trim();
        // Single characters are matched first: T, Y or 1 (letters in either case) mean true, and
        // F, N or 0 mean false. Any other single character gives the default.
        if (value.length() == 1)
        {
            char c = value.charAt(0);
            switch (c)
            {
                case 'T':
                case 't':
                case 'Y':
                case 'y':
                case '1':
                    return true;
                case 'f':
                case 'F':
                case 'n':
                case 'N':
                case '0':
                    return false;
                default:
                    return defaultValue;
            }
        }

        // Longer values go to Boolean.valueOf, which is true only for "true" in any case, so "
        // TRUE " gives true and "yes" gives false.
        try
        {
            return Boolean.valueOf(value);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public String[] getParameterValues(String name)
    {
        return this.servletRequest.getParameterValues(name);
    }
}
