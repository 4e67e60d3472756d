/*
 * Adapts an HttpServletRequest to FormRequest, passing parameter lookups straight through and
 * adding typed reads that fall back to a default value.
 */
package com.welbenex.etp.presentation.html;

import com.welbenex.etp.presentation.api.FormRequest;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HTMLFormRequest implements FormRequest {

    private HttpServletRequest servletRequest;

    public HTMLFormRequest(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

    public Iterator<Object> getParameterNames() {
        // Wraps the request's name enumeration; remove does nothing, since an Enumeration cannot
        // remove items.
        return new Iterator<Object>() {
            Enumeration<String> enumer = servletRequest.getParameterNames();

            public boolean hasNext() {
                return enumer.hasMoreElements();
            }

            public Object next() {
                return enumer.nextElement();
            }

            public void remove() {
                // do nothing
            }
        };
    }

    public Map<String,String[]> getParameterMap() {
        return servletRequest.getParameterMap();
    }

    public String getParameterValue(String parmName) {
        return servletRequest.getParameter(parmName);
    }

    public int getIntParameterValue(String parmName, int defaultValue) {
        String valueString = getParameterValue(parmName);
        try {
            // A missing parameter makes parseInt(null) throw NumberFormatException, so it also
            // yields defaultValue, as do values with surrounding spaces or non-digits: "42" gives
            // 42, while " 42" gives the default.
            return Integer.parseInt(valueString);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public boolean getBooleanParameterValue(String parmName, boolean defaultValue) {
        String valueString = getParameterValue(parmName);
        if (valueString == null) {
            return defaultValue;
        }

        valueString = valueString.trim();
        int n = valueString.length();
        // A one-character value is read as a flag, and any other single character yields
        // defaultValue.
        if (n==1) {
            char ch = valueString.charAt(0);
            switch (ch) {
                case '1':
                case 'y':
                case 'Y':
                case 't':
                case 'T':
                    return true;
                case '0':
                case 'n':
                case 'N':
                case 'f':
                case 'F':
                    return false;
                default:
                    return defaultValue;
            }
        }
        try {
            // Longer or empty values give true only for "true" in any case; "yes" or "" gives
            // false, not the default.
            return Boolean.valueOf(valueString);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public String[] getParameterValues(String parmName) {
        return servletRequest.getParameterValues(parmName);
    }


}
