package com.welbenex.ecs.mqi.jms.module;

import com.welbenex.ecs.mqi.api.MQIConnectOptions;
import com.welbenex.ecs.mqi.api.MQIGetMessageOptions;
import com.welbenex.ecs.mqi.api.MQIMessageDescriptor;
import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;
import com.welbenex.ecs.mqi.api.MQIPutMessageOptions;
import com.welbenex.ecs.mqi.api.MQIResponse;

import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.NamingException;

/**
 * Base class for modules that map MQI operations onto a JMS implementation.
 */
public abstract class AbstractJMSModule
{
    private static Properties configProperties = null;
    /**
     * Parallel to listOfCcids: the charset at index i belongs to the CCSID at the same index, so
     * entries must be added, removed or reordered in both lists together. "Unicode" appears three
     * times, so a reverse lookup of "Unicode" in getCcsid always yields the first match, 1200.
     */
    private static final List<String> listOfCharsets = Arrays.asList
    (
        "cp037", "cp437",   "cp500",  "iso-8859-1", "Unicode", "UTF8",    "cp273",  "cp277",  "cp278",  "cp280",
        "cp284", "cp285",   "cp297",  "cp420",      "cp424",   "cp737",   "cp775",  "iso-8859-7",    "cp838",  "cp850",
        "cp852", "cp855",   "cp856",  "cp857",      "cp860",   "cp861",   "cp862",  "cp863",  "cp864",  "cp865",
        "cp866", "cp868",   "cp869",  "cp870",      "cp871",   "cp874",   "cp875",  "iso-8859-2",    "iso-8859-3",  "iso-8859-4",
        "iso-8859-5", "iso-8859-8", "cp918",  "iso-8859-9",    "cp921",   "cp922",  "cp930",  "ms932",  "cp933",  "cp935",
        "cp937", "cp939",   "cp942",  "cp948",      "cp949",   "Big5",    "eucjis", "cp964",  "cp970",  "cp1006",
        "cp1025", "cp1026",  "iso-8859-6",  "cp1097",     "cp1098",  "cp1112",  "cp1122", "cp1123", "cp1124", "cp1140",
        "cp1141", "cp1142",  "cp1143", "cp1144",     "cp1145",  "cp1146",  "cp1147", "cp1148", "cp1149", "cp1250",
        "cp1251", "cp1252",  "cp1253", "cp1254",     "cp1255",  "cp1256",  "cp1257", "cp1258", "cp1381", "cp1383",
        "JIS",    "ksc-5601",   "Unicode",      "Unicode",     "cp33722"
    );
    /**
     * CCSIDs are kept as decimal strings because getCharsetName searches with "" + ccsid; the list
     * must keep exactly the same length and order as listOfCharsets.
     */
    private static final List<String> listOfCcids = Arrays.asList
    (
        "37", "437",   "500",  "819", "1200", "1208", "273",  "277",  "278",  "280",
        "284", "285",   "297",  "420",      "424",   "737",   "775",  "813",    "838",  "850",
        "852", "855",   "856",  "857",      "860",   "861",   "862",  "863",  "864",  "865",
        "866", "868",   "869",  "870",      "871",   "874",   "875",  "912",    "913",  "914",
        "915", "916", "918",  "920",      "921",   "922",  "930",  "932",  "933",  "935",
        "937", "939",   "942",  "948",      "949",   "950", "954", "964",  "970",  "1006",
        "1025", "1026",  "1089",  "1097",     "1098",  "1112",  "1122", "1123", "1124", "1140",
        "1141", "1142",  "1143", "1144",     "1145",  "1146",  "1147", "1148", "1149", "1250",
        "1251", "1252",  "1253", "1254",     "1255",  "1256",  "1257", "1258", "1381", "1383",
        "2022", "5601",   "13488",      "17584",     "33722"
    );
    private String cachedName = null;
    private boolean loggingEnabled = false;

    /**
     * Loads the properties from the mqi2jms.properties resource file.
     *
     * @return {@code true} if the properties were loaded.
     */
    private static boolean loadConfigProperties ()
    {
        // The field is assigned before the bundle is read, so a missing bundle still leaves an
        // empty, non-null Properties object and getPropValue never loads twice or hits a null.
        configProperties = new Properties();
        try {
            ResourceBundle rb = ResourceBundle.getBundle("mqi2jms");
            if (rb == null)
            {
                return false;
            }
            for (Enumeration<String> en = rb.getKeys(); en.hasMoreElements();)
            {
                // ResourceBundle.getKeys includes keys from parent bundles, so inherited values
                // are copied as well.
                String key = (en.nextElement()).toString();
                String val = rb.getString(key);
                configProperties.put(key, val);
            }
        }
        catch (MissingResourceException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Answers a {@link Properties} object containing the contents of the mqi2jms.properties resource file.
     *
     * @return Returns the content of the mqi2jms.properties file
     *
     * @see #loadConfigProperties()
     */
    protected static Properties getConfigProperties()
    {
        return configProperties;
    }

    /**
     * This method returns the value of the specified property.
     *
     * @param what Name of the configuration property whose value we wish to return.
     * @return The value for the queried property, or {@code null} if the property name can't be found.
     *
     * @see #loadConfigProperties()
     */
    protected static String getPropValue (String what)
    {
        // Lazy load on first use; setConfigProperties assigns the field directly, and after that
        // call the file is never read unless the field is set back to null.
        if (configProperties == null)
        {
            loadConfigProperties();
        }

        // Passing null to setConfigProperties causes a reload here, while an empty Properties
        // object simply yields null for every key.
        String value = (String) configProperties.get(what);
        return (value);
    }

    /**
     * This method returns a boolean value of the specified property.  The value is compared case-insensitively:
     * <ul>
     *  <li>"Y", "T", "YES" or "TRUE" give {@code true}.
     *  <li>"NO" and "FALSE" give {@code false}; any other two- or five-character value gives {@code true}.
     *  <li>All other values, and a missing property, give {@code false}.
     * </ul>
     *
     * @param what Configuration property name.
     * @return {@code true} or {@code false} boolean value.
     *
     * @see #getPropValue(String)
     */
    protected static boolean getPropValueBoolean (String what)
    {
        String opt1 = getPropValue(what);

        // The emptiness check runs before trim, so a value made only of spaces trims to length 0
        // and falls into case 0 of the switch, which is the default and gives false.
        if (opt1 == null || opt1.length() == 0)
        {
            return false;
        }

        //  Remove leading and trailing spaces:
        opt1 = opt1.trim();
        char c1;
        int len = opt1.length();
        switch (len)
        {
            case 1:     //  "T" or "Y"; anything else is FALSE
                c1 = Character.toUpperCase(opt1.charAt(0));
                return (c1 == 'Y' || c1 == 'T');

            // Any two-character value other than "no" counts as true, so for example "ON", "OK"
            // and even "XX" all give true.
            case 2:     //  "NO", or anything else
                return (!"no".equalsIgnoreCase(opt1));

            case 3:     //  "YES" or anything else
                return ("yes".equalsIgnoreCase(opt1));

            case 4:     //  "TRUE" or anything else
                return ("true".equalsIgnoreCase(opt1));

            // Any five-character value other than "false" counts as true, so "maybe" gives true,
            // whereas any three- or four-character value other than "yes" or "true" gives false.
            case 5:     //  "FALSE" or anything else
                return (!"false".equalsIgnoreCase(opt1));

            default:    //  All other values are interpreted as FALSE
                return (false);
        }
    }

    /**
     * Converts a 48-character hexadecimal-converted-to-a-string back to a normal string.
     *
     * @param hexString A 48-byte hexadecimal-converted-to-a-string to be returned to a normal string.
     * @return A normal string, or {@code null} if the string could not be converted.
     */
    protected String decodeHexString (String hexString)
    {
        final String hex = "0123456789ABCDEF";
        final int SysString_ByteSize = 24;

        // The input must be exactly 48 characters, meaning two hex digits for each of the 24
        // bytes. Any other length, or null, returns null rather than partial output.
        if (hexString != null && hexString.length() == 2 * SysString_ByteSize)
        {
            byte ascii [] = new byte [SysString_ByteSize];
            hexString = hexString.toUpperCase();
            int k = 0;
            int c = 0;
            while (c < SysString_ByteSize)
            {
                // indexOf returns -1 for a character that is not a hex digit, and no check
                // follows, so the -1 flows into the shift and mask below.
                int h = hex.indexOf(hexString.charAt(k++));
                int l = hex.indexOf(hexString.charAt(k++));
                // Example: "4" and "1" give h=4 and l=1, so (4<<4)|1 = 0x41. The & 0xFF keeps the
                // result within one byte before the narrowing cast.
                byte ch = (byte) ( ((h << 4) | l) & 0xFF );
                ascii[c++] = ch;
            }
            // Bytes are decoded with the platform default charset, then each character outside the
            // printable class is replaced by a space. The result can therefore differ from the
            // bytes originally encoded.
            return( new String(ascii).replaceAll("\\P{Print}", " ") );
        }
        return null;
    }

    /**
     * Converts a normal string to a 48-character hexadecimal-converted-to-a-string
     *
     * @param sysString A string to be converted.
     * @return A 48-byte hexadecimal-converted-to-a-string, or {@code null} if the string could not be converted.
     */
    protected String encodeHexString (String sysString)
    {
        final String hex = "0123456789ABCDEF";
        final int SysString_ByteSize = 24;
        // Only strings of exactly 24 characters are encoded; shorter or longer input returns null
        // instead of being padded or truncated.
        if (sysString != null && sysString.length() == SysString_ByteSize)
        {
            StringBuffer sb = new StringBuffer();
            int c = 0;
            while (c < SysString_ByteSize)
            {
                // Only the low 8 bits of each char are kept, so characters above 0xFF lose their
                // high bits. For example, 'A' (0x41) gives h=4 and l=1, which appends "41".
                int b = (int) sysString.charAt( c++ ) & 0xFF;
                int h = b >> 4;
                int l = b & 0x0F;
                sb.append( hex.charAt(h) ).append( hex.charAt(l) );
            }
            return( sb.toString() );
        }
        return null;
    }

    /**
     * Answers a UTF8 version of the original string.
     *
     * @param str The string to be converted.
     * @return The UTF8 string, or {@code str} if conversion failed.
     */
    protected String toUtf8 (String str)
    {
        try {
            // getBytes uses the platform default charset and the bytes are then read back as UTF8.
            // The result equals str only when the default charset is UTF-8, and a null str throws
            // NullPointerException.
            return( new String( str.getBytes(), "UTF8" ) );
        }
        catch (UnsupportedEncodingException e) {
            return( str );
        }
    }

    /**
     * Answers a name for this module based on the class name
     *
     * @return Name of this module.
     */
    public String getModuleName ()
    {
        // The name is cached per instance and computed once; the cache is not synchronized, but
        // every thread derives the same value.
        if (cachedName != null)
        {
            return (cachedName);
        }

        cachedName = this.getClass().getName();
        if (cachedName.endsWith(".class"))
        {
            cachedName = cachedName.substring(0, cachedName.length() - 6);
        }
        // Keeps only the simple name after the last '.', e.g. "com.x.y.StandardJMSModule" gives
        // "StandardJMSModule". For a name with no dot, lastIndexOf returns -1, so the whole name
        // is kept.
        cachedName = cachedName.substring(cachedName.lastIndexOf('.') + 1);
        return (cachedName);
    }

    /**
     * Answers the charset name that corresponds to the given CCSID value.
     *
     * @param ccsid CCSID to be translated.
     * @return The corresponding charset name, or {@code null} if the CCSID cannot be translated.
     */
    public String getCharsetName (int ccsid)
    {
        // The CCSID is matched as a decimal string, so the lookup is exact and any negative or
        // unlisted value returns null.
        int i = listOfCcids.indexOf("" + ccsid);
        if (i >= 0)
        {
            return (listOfCharsets.get(i));
        }
        return (null);
    }

    /**
     * Answers the CCSID value that corresponds to the given charset name.
     *
     * @param charset Charset name to be translated.
     * @return The corresponding CCSID, or {@code 0} if the charset cannot be translated.
     */
    public int getCcsid (String charset)
    {
        if (charset == null)
        {
            return (0);
        }

        //  Underscores in the name are converted to dashes before the lookup:
        charset = charset.replace('_', '-').trim();

        int i = listOfCharsets.indexOf(charset);
        if (i >= 0)
        {
            // parseInt cannot fail here because every entry in listOfCcids is a decimal literal.
            return (Integer.parseInt (listOfCcids.get(i)));
        }
        return (0);
    }

    /**
     * Returns whether or not tracing in this module has been enabled.
     *
     * @return {@code true} if trace statements are currently enabled.
     */
    public boolean isLoggingEnabled()
    {
        return loggingEnabled;
    }

    /**
     * Turns on or off logging of this module.  Once turned off, no further logging will be provided unless
     * it is explicitly turned back on.
     *
     * @param logOn Specify {@code true} to turn tracing on or {@code false} to turn it off.
     */
    protected void setLoggingEnabled (boolean logOn)
    {
        loggingEnabled = logOn;
    }

    /**
     * Writes the given log message to System.out
     *
     * @param text Text to be logged.
     */
    public void log (String text)
    {
        System.out.println (getModuleName() + ": " + text);
    }

    /**
     * Writes the current throwable to System.err, along with a header describing the error.
     *
     * @param t Throwable to be logged.
     */
    public void logException (Throwable t)
    {
        if (t instanceof JMSException)
        {
            JMSException je = (JMSException) t;
            System.err.println (getModuleName() + ": (Error code=" + je.getErrorCode() + ")" );
            je.printStackTrace (System.err);
            Exception e = je.getLinkedException();
            if (e != null)
            {
                log ("Linked Exception =");
                e.printStackTrace (System.err);
            }
        }
        else
        {
            System.err.println (getModuleName() + ": " );
            t.printStackTrace (System.err);
        }
    }

    /**
     * Replaces the current collection of properties with the one provided.
     *
     * @param newProperties The set of properties to replace the current collection.
     */
    public static void setConfigProperties (Properties newProperties)
    {
        // Passing null makes the next getPropValue reload the bundle file.
        configProperties = newProperties;
    }

    /**
     * Answers a new instance of the module that is currently defined in mqi2jms.properties.  If there is no
     * definition in the mqi2jms.properties file, the built-in default implementation of this class will be returned
     * instead.
     *
     * @return A new instance of the default implementation {@code AbstractJMSModule}.
     *
     * @see #hInstantiate(String)
     * @see #getPropValue(String)
     */
    public static AbstractJMSModule createDefault ()
    {
        return hInstantiate (null);
    }

    /**
     * Answers a new instance of the module class defined in the configuration properties file.  If not defined,
     * a default class for this purpose is used instead.
     *
     * @param key Optional qualifier used to look up a module class name and trace setting specific to this key.
     *            Can be {@code null}
     * @return A new instance of the module that was successfully instantiated, or {@code null} if no module could be
     * identified.
     *
     * @see #getPropValue(String)
     */
    public static AbstractJMSModule hInstantiate (String key)
    {
        String className = null;
        boolean logOn = false;

        //  Details might be specified for the specific key:
        if (key != null)
        {
            // A key-specific class name takes priority. Its trace flag is read only when that
            // class name exists, and the trace setting is never mixed with the generic class's
            // flag.
            className = getPropValue("com.welbenex.ecs.mqi.jms.JMSModule." + key);
            if (className != null)
            {
                logOn = getPropValueBoolean("com.welbenex.ecs.mqi.jms.JMSModule.trace." + key);
            }
        }

        //  If no key-specific class was found, fall back to the default:
        if (className == null)
        {
            className = getPropValue("com.welbenex.ecs.mqi.jms.JMSModule");
            if (className != null)
            {
                logOn = getPropValueBoolean("com.welbenex.ecs.mqi.jms.JMSModule.trace");
            }
        }

        //  As a final default, use the standard built-in implementation of this class:
        if (className == null)
        {
            className = "com.welbenex.ecs.mqi.jms.module.StandardJMSModule";
            // With no configured class, the generic trace property still controls logging for the
            // built-in default.
            logOn = getPropValueBoolean("com.welbenex.ecs.mqi.jms.JMSModule.trace");
        }

        try {
            //  Try to instantiate an object of this class:
            Class<?> c = Class.forName(className);
            // Class.forName either returns a class or throws, so this null branch is never taken
            // in practice and failures go to the catch block.
            if (c == null)
            {
                return (null);      //  Can't use the specified class
            }
            else
            {
                // Any failure here, including a class that is not an AbstractJMSModule, lacks a
                // public no-arg constructor or cannot be loaded, falls to the catch and yields a
                // StandardJMSModule. As a result, this method does not actually return null for a
                // bad class name.
                AbstractJMSModule module = (AbstractJMSModule) c.newInstance();
                // Logging must be enabled before the checks below, because the registration
                // messages depend on the configured trace flag.
                module.setLoggingEnabled(logOn);
                if (module.isLoggingEnabled())
                {
                    module.log ("Registering JMS Implementation: " + className);
                    module.log ("Configuration properties:");
                    module.log ("" + getConfigProperties());
                }
                return (module);
            }
        }
        catch (Exception ex)
        {
            // The fallback keeps the trace setting chosen for the failed class, so a failed
            // key-specific class still logs according to its own key's flag.
            AbstractJMSModule module = new StandardJMSModule();
            module.setLoggingEnabled(logOn);
            if (module.isLoggingEnabled())
            {
                module.log ("An exception occurred attempting to instantiate class '" + className + "':");
                module.log ("" + ex);
                module.log ("");
                module.log ("Registering default JMS Implementation: com.welbenex.ecs.mqi.jms.module.StandardJMSModule");
                module.log ("Configuration properties:");
                module.log ("" + getConfigProperties());
            }
            return (module);        //  Return the default version
        }
    }

    /**
     * Obtains a new JMS connection object for the given data store and connect options.
     *
     * @param dataStoreName Name of the data store to connect to.
     * @param parameters MQI connect options.
     * @return New connection object with the JMS provider, or {@code null} if one could not be established.
     *
     * @throws JMSException JMS exception occurred.
     * @throws NamingException  A reference could not be established.
     *
     * @see #closeNamingContext
     * @see #getPropValue(String)
     */
    public abstract Connection obtainConnection(String dataStoreName, MQIConnectOptions parameters) throws NamingException, JMSException;

    /**
     * Obtains a JMS {@code Destination} object that identifies the queue or topic described by the object
     * descriptor.
     *
     * @param session Active session object.
     * @param od JMS object description to be fetched.
     *
     * @return New {@code Destination} object that identifies a local representation of the JMS queue or topic.
     *
     * @throws JMSException JMS exception occurred.
     * @throws NamingException  A reference could not be established.
     *
     * @see #closeNamingContext
     */
    public abstract Destination obtainDestination(Session session, MQIObjectDescriptor od) throws NamingException, JMSException;

    /**
     * Determines which character set is to be used for MQGET processing.
     *
     * @param dest JMS destination from which the message is being read.
     * @param md Current message descriptor.
     * @param gmo Current "get message options" structure.
     *
     * @throws JMSException JMS exception occurred.
     */
    public abstract void specifyMqgetCharset (Destination dest, MQIMessageDescriptor md, MQIGetMessageOptions gmo) throws JMSException;

    /**
     * Determines which character set is to be used for MQPUT processing.
     *
     * @param dest JMS destination on which the message is being written.
     * @param md Current message descriptor.
     * @param pmo Current "put message options" structure.
     *
     * @throws JMSException JMS exception occurred.
     */
    public abstract void specifyMqputCharset (Destination dest, MQIMessageDescriptor md, MQIPutMessageOptions pmo) throws JMSException;

    /**
     * Populates the application message descriptor based on the content of the raw JMS message.
     *
     * @param gmo "MQGET" options structure that controls processing with this message.
     * @param msg Raw JMS message
     * @param md Message descriptor for use by the application.
     *
     * @throws JMSException JMS exception occurred.
     */
    public abstract void populateMessageDescriptor (MQIGetMessageOptions gmo, Message msg, MQIMessageDescriptor md) throws JMSException;

    /**
     * Fills in the property fields of a JMS {@code Message} object that is about to be written, based on what the
     * application put in the message descriptor.
     *
     * @param session Active JMS session object.
     * @param pmo "MQPUT" options structure that controls processing with this message.
     * @param msgDescriptor Application message descriptor to be converted to the JMS equivalent.
     * @param message The JMS message that is about to be written.
     *
     * @throws JMSException JMS exception occurred.
     */
    public abstract void populateMessageOptionsBeforePut (Session session, MQIPutMessageOptions pmo, MQIMessageDescriptor msgDescriptor, Message message) throws JMSException;

    /**
     * Fills in the property fields of the message descriptor after the message has been successfully written into
     * the queue.
     *
     * @param pmo "MQPUT" options structure that controls processing with this message.
     * @param message The JMS message that was written.
     * @param msgDescriptor Application message descriptor to be updated.
     *
     * @throws JMSException JMS exception occurred.
     */
    public abstract void populateMessageOptionsAfterPut (MQIPutMessageOptions pmo, Message message, MQIMessageDescriptor msgDescriptor) throws JMSException;

    /**
     * Converts a naming exception into an MQI response error code.
     *
     * @param response MQI response object being updated based on the status of this naming exception.
     * @param namingException JNDI exception.
     */
    public abstract void convertNamingExceptionToResponseCodes (MQIResponse response, NamingException namingException);

    /**
     * Converts a JMS exception into an MQI response error code.
     *
     * @param response MQI response object being updated based on the status of this JMS exception.
     * @param jmsException JMS exception.
     */
    public abstract void convertJMSExceptionToResponseCodes (MQIResponse response, JMSException jmsException);

    /**
     * This method closes the current JNDI naming context.
     *
     * @see #obtainConnection
     * @see #obtainDestination
     */
    public abstract void closeNamingContext ();
}
