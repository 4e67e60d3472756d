package com.welbenex.etp.presentation.api;

import java.util.Map;

/**
 * The Form interface must be implemented by developers who implement their
 * own form presentation controller.  This makes no assumptions about the
 * underlying platform: it implies nothing about a browser or HTTP, or
 * anything about a graphical interface or a text based interface.
 * One would implement this interface if you wanted to interact with a
 * form management system via some different mechanism, or to be able
 * to use the default services of a FormService but with a different
 * form interface.
 */
public interface Form
{
    /**
     * Set the values of the Symbols or Variables
     * used on this form during this request.
     * 
     * @param symbols Map of key/value pairs as Strings
     */
    public void setSymbolValues(Map<String,String> symbols);

    /**
     * Ask the form to create the uncooked display object which is to
     * be handed to FormService to be cooked into the final output object.
     * The returned object can be virtually anything suitable for the
     * underlying interface.
     * If resolveFields=true then any post assembly steps on fields
     * can also be executed.
     * For example, this will be a DOM Element on the web and will
     * be a JPanel in SWING/AWT.
     * 
     * @param resolveFields If true, perform a final resolution step on fields.
     * 
     * @return Object Raw un-cooked display object
     */
    public Object getDisplayObject(boolean resolveFields);
}
