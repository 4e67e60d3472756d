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
 * Base for provider-specific JMS modules. It holds the shared configuration, charset/CCSID
 * mapping, hex helpers and logging, and the factory hInstantiate picks the concrete subclass.
 */
public abstract class AbstractJMSModule
{
    private static Properties configProperties = null;

    /**
     * Parallel to listOfCcids: the charset at index n pairs with the CCSID at index n, so both
     * lists must keep the same length and order. "Unicode" appears more than once, and the lookup
     * by charset returns the first match.
     */
    private static final List<String> listOfCharsets = Arrays.asList(
            "cp037",  "cp437",  "cp500",  "iso-8859-1",    "Unicode",     "UTF8", 
            "cp273",  "cp277",  "cp278",  "cp280",  "cp284",  "cp285",  "cp297",  "cp420",
            "cp424",  "cp737",  "cp775",  "iso-8859-7",    "cp838",  "cp850",  "cp852",  "cp855",
            "cp856",  "cp857",  "cp860",  "cp861",  "cp862",  "cp863",  "cp864",  "cp865",
            "cp866",  "cp868",  "cp869",  "cp870",  "cp871",  "cp874",  "cp875",  "iso-8859-2",
            "iso-8859-3",  "iso-8859-4",    "iso-8859-5",  "iso-8859-8",  "cp918",  "iso-8859-9",
            "cp921",  "cp922",  "cp930",  "ms932",  "cp933",  "cp935",  "cp937",  "cp939",
            "cp942",  "cp948",  "cp949",  "Big5",  "eucjis",  "cp964",  "cp970",  "cp1006",
            "cp1025",  "cp1026",  "iso-8859-6",    "cp1097",  "cp1098",  "cp1112",  "cp1122",
            "cp1123",  "cp1124",  "cp1140",  "cp1141",  "cp1142",  "cp1143",  "cp1144",  "cp1145",
            "cp1146",  "cp1147",  "cp1148",  "cp1149",  "cp1250",  "cp1251",  "cp1252",  "cp1253",
            "cp1254",  "cp1255",  "cp1256",  "cp1257",  "cp1258",  "cp1381",  "cp1383",  "JIS",
            "ksc-5601",  "Unicode",    "Unicode",  "cp33722" );

    /**
     * CCSIDs as decimal strings, index-aligned with listOfCharsets. For example, index 0 pairs
     * "37" with "cp037".
     */
    private static final List<String> listOfCcids = Arrays.asList(
            "37",  "437",  "500",  "819",  "1200",  "1208",  
            "273",  "277",  "278",  "280",  "284",  "285",  "297",  "420",
            "424",  "737",  "775",  "813",  "838",  "850",  "852",  "855",
            "856",  "857",  "860",  "861",  "862",  "863",  "864",  "865",
            "866",  "868",  "869",  "870",  "871",  "874",  "875",  "912",
            "913",  "914",  "915",  "916",  "918",  "920",  "921",  "922",
            "930",  "932",  "933",  "935",  "937",  "939",  "942",  "948",
            "949",  "950",  "954",  "964",  "970",  "1006",  "1025",  "1026",
            "1089",  "1097",  "1098",  "1112",  "1122",  "1123",  "1124",  "1140",
            "1141",  "1142",  "1143",  "1144",  "1145",  "1146",  "1147",  "1148",
            "1149",  "1250",  "1251",  "1252",  "1253",  "1254",  "1255",  "1256",
            "1257",  "1258",  "1381",  "1383",  "2022",  "5601",  "13488",  "17584",
            "33722" );

    // Simple class name of this module, computed on first use.
    private String cachedSimpleName = null;

    // Provides logging information if set true
    private boolean loggingEnabled = false;


    // Literal or Java selector
    private boolean literalSelector = false;


    //
    // This tries to find a file "mqi2jms.properties" in the class path which contains custom properties. The resulting properties are held in configProperties. 
    //
    private static boolean propFromResourceBundle()
    {

        // The map is created before the lookup, so configProperties is non-null afterwards even
        // when no bundle exists. A missing bundle leaves it empty, and getPropValue does not retry
        // the load.
        configProperties = new Properties();

        try
        {
            ResourceBundle bundle = ResourceBundle.getBundle("mqi2jms");
            if (bundle == null)
                return false;
            
            Enumeration<String> keyIter = bundle.getKeys();
            while (keyIter.hasMoreElements())
            {
                // Each bundle entry is copied into configProperties and overwrites any existing
                // key.
                String key = keyIter.nextElement().toString();
                String value = bundle.getString(key);
                configProperties.put(key, value);
            }

            return true;
        } 
        catch (MissingResourceException ex)
        {
            // no configuration file found.
            return false;
        }

    }


    
    
    // May be useful, should not really need to use this.
    
    protected static Properties getConfigProperties()
    {
        return configProperties;
    }


    
    
    //Obtain configuration property from the configuration properties (loaded from the resource bundle if not yet set).
    protected static String getPropValue(String key)
    {
        // Loads lazily on first use. A map set earlier through setConfigProperties is used as is
        // and is never merged with the bundle.
        if (configProperties == null)
            propFromResourceBundle();

        return (String)configProperties.get(key);
    }


    //Obtain configuration property as a boolean, using defvalue if it is missing or empty.
    protected static boolean getPropValueBoolean(String key, boolean defvalue)
    {

        String strval = getPropValue(key);

        if ((strval == null) || (strval.length() == 0))

            return defvalue;

        // parse value loosely
        
        strval = strval.trim();
        // Matching depends on the trimmed length. A one-character value is true for Y or T. Any
        // two-letter value other than "no", and any five-letter value other than "false", counts
        // as true. Three- and four-letter values are true only for "yes" and "true". Any other
        // length gives defvalue.
        int len = strval.length();
        switch (len)
        {
        case 1:
            char tchr = Character.toUpperCase(strval.charAt(0));
            return (tchr == 'Y') || (tchr == 'T');
        case 2:
            return !("no".equalsIgnoreCase(strval));
        case 3:
            return "yes".equalsIgnoreCase(strval);
        case 4:
            return "true".equalsIgnoreCase(strval);
        case 5:
            return !("false".equalsIgnoreCase(strval));
        default:
            return defvalue;
        }
    }


 

    /**
     * Converts a Hex String Message Id to a byte String
     * 
     * Takes the 48 byte Hex String correlation ID and converts it to a 24 byte string.
     */
    protected String converFromHexString(String hexMesgId)
    {
        // Only accepts exactly 48 hex characters, which become 24 chars, each holding a value from
        // 0 to 255. For example, "C1" becomes char 193. Any other length returns null.
        if ((hexMesgId == null) || (hexMesgId.length() != 48))

            return null;

        StringBuffer res = new StringBuffer();
        // Upper-casing lets lower-case hex digits match the digit table.
        hexMesgId = hexMesgId.toUpperCase();

        int j = 0;

        for (int i = 0; i < 24; i++)
        {
            int bval = ("0123456789ABCDEF".indexOf(hexMesgId.charAt(j++)) << 4)
                    | "0123456789ABCDEF".indexOf(hexMesgId.charAt(j++));
            char ch1 = (char) bval;
            res.append(ch1);
        }
        return res.toString();
    }

    /**
    * converToHexString
     *
     * To be used mainly for dumping mesgid and correlid for debugging purposes
     **/
    public String converToHexString(String bytesStr)
    {
        // Only accepts exactly 24 chars and returns 48 upper-case hex digits. Any other length
        // returns null.
        if ((bytesStr == null) || (bytesStr.length() != 24)) return null;
        StringBuffer retStr = new StringBuffer();

        for (int i = 0; i < 24; i++)
        {
            int lNib = (int)bytesStr.charAt(i);
            // Only the low 8 bits of each char are kept. For example, char 0x141 is written as
            // "41", so the conversion round-trips only for chars 0 to 255.
            lNib = lNib & 255;
            char msd = "0123456789ABCDEF".charAt(lNib >> 4);
            char lsd = "0123456789ABCDEF".charAt(lNib & 0xF);
            retStr.append(msd);
            retStr.append(lsd);
        }
        return retStr.toString();
    }

    
    /**
     * Re-decodes the string's default-charset bytes as UTF8.
     * 
     * Returns the input unchanged if UTF8 is not supported.
     */
    protected String toUtf8(String in)
    {
        try
        {
            // getBytes uses the platform default charset, so the result depends on the JVM's
            // default encoding.
            return new String(in.getBytes(), "UTF8");
        } 
        catch (UnsupportedEncodingException ex)
        {
            return in;
        }

    }
    
    
    public String getSimpleModuleName()
    {
    	if (cachedSimpleName != null)
    		return cachedSimpleName;
    	
    	// Computed once per instance. For example,
    	// "com.welbenex.ecs.mqi.jms.module.StandardJMSModule" gives "StandardJMSModule".
    	cachedSimpleName = this.getClass().getName();
    	if (cachedSimpleName.endsWith(".class"))
    	    cachedSimpleName = cachedSimpleName.substring(0, cachedSimpleName.length() - 6);
    	cachedSimpleName = cachedSimpleName.substring(cachedSimpleName.lastIndexOf('.') + 1);
    	
    	return cachedSimpleName;
    }

    public String getCharsetForCcsid(int ccid)
    {

        // Matches on the decimal string. For example, 37 gives "cp037". An unknown CCSID returns
        // null.
        int itm = listOfCcids.indexOf("" + ccid);

        if (itm >= 0)
            return listOfCharsets.get(itm);

        return null;

    }

    public int getCcsidForCharset(String csid)
    {

        if (csid == null)
            return 0;

        // Underscores become hyphens before the lookup, which stays case-sensitive. For example,
        // "iso_8859_1" becomes "iso-8859-1" and maps to 819. null or an unknown name returns 0.
        csid = csid.replace('_', '-').trim();

        int itm = listOfCharsets.indexOf(csid);

        if (itm >= 0)
        {
            String ccsid = listOfCcids.get(itm);
            return Integer.parseInt(ccsid);
        }
        else
            return 0;
    }


    
    /**
     * Returns true, if tracing is enabled
     */
    public boolean isLoggingEnabled()
    {
        return loggingEnabled;
    }
    
    /**
     * Set the loggingEnabled flag for this module.
     */
    protected void setLoggingEnabled( boolean flg )
    {
    	loggingEnabled = flg;
    }


    /**
     * Returns true, if literal selector is used
     */
    public boolean isLiteralSelector()
    {
        return literalSelector;
    }
    
    /**
     * Set the literalSelector flag for this module.
     */
    public void setLiteralSelector( boolean flg )
    {
    	literalSelector = flg;
    }
    
    
	public void log(String msg)
	{
        System.out.println(getSimpleModuleName() + ": " + msg);
	}
	
	public void logException( Throwable t )
	{
        // For a JMSException, the error code and any linked exception are printed too.
        if (t instanceof JMSException)
        {
       	    JMSException je = (JMSException)t;
            System.err.println( getSimpleModuleName() + ": " + "(Error code=" + je.getErrorCode() +")" );
            je.printStackTrace(System.err);
        
            Exception linkedException = je.getLinkedException();
            if (linkedException != null)
            {
        	    log ("Linked Exception =");
        	    linkedException.printStackTrace(System.err);
            }
        }
        else
        {
            System.err.println( getSimpleModuleName() + ": "  );
        	t.printStackTrace(System.err);
        }
		
	}
	
	//
	// This method enables to specify an external configuration properties.
	//
	// If this method is used it must be issued immediately after the Jar is loaded.
	//
	public static void setConfigProperties( Properties configProp )
	{
		// Replaces the whole configuration. A later getPropValue reads this map instead of the
		// bundle. Passing null makes the next lookup load the bundle again.
		configProperties = configProp;
		
	}

    
	//
	// Instantiates and returns an instance of the default module.
	//
	public static AbstractJMSModule getDefaultInstance()
	{
		return hInstantiate( null );
	}

	
	/**
	 * Resolves the implementation class in this order: the property suffixed with providerId, then
	 * the plain JMSModule property, then StandardJMSModule. A null providerId skips the first
	 * step.
	 */
	public static AbstractJMSModule hInstantiate( String providerId )
	{
    	String implClassName = null;
    	boolean loggingEnabled = false;
    	
    	if (providerId != null)
    	{
    		//
    		// Try com.welbenex.ecs.mqi.jms.JMSModule.<providerId>
    		//
    		implClassName = getPropValue( "com.welbenex.ecs.mqi.jms.JMSModule." + providerId );
    		if (implClassName != null)
    		{
    			loggingEnabled = getPropValueBoolean("com.welbenex.ecs.mqi.jms.JMSModule.trace." + providerId, false);
    		}
    	}
    		
    	if (implClassName == null)
    	{
    		//
    		// Try com.welbenex.ecs.mqi.jms.JMSModule
    		//
    		implClassName = getPropValue("com.welbenex.ecs.mqi.jms.JMSModule");
    		if (implClassName != null)
    		{
    			loggingEnabled = getPropValueBoolean("com.welbenex.ecs.mqi.jms.JMSModule.trace", false);
    		}
    		
    	}
    	
    	
    	if (implClassName == null)
    	{
            //
            // Use the default StandardJMSModule
            //
    		implClassName = "com.welbenex.ecs.mqi.jms.module.StandardJMSModule";
    	}
        
        // At this time, loggingEnabled must be initialized to get log messages.
        loggingEnabled = getPropValueBoolean("com.welbenex.ecs.mqi.jms.JMSModule.trace", false);

        // The literal selector flag is read from a single global key, regardless of providerId.
        boolean literalSelector = getPropValueBoolean("com.welbenex.ecs.mqi.jms.JMSModule.literal.selector", false);
        
        AbstractJMSModule jms = null;
        
        try
        {
        	// The class needs an accessible no-argument constructor and must extend
        	// AbstractJMSModule. Any failure, including the cast, falls through to the catch
        	// block.
        	Class<?> implClass = Class.forName( implClassName );
        	if (implClass == null)
        		return null;
        	
        	jms = (AbstractJMSModule)implClass.getDeclaredConstructor().newInstance();
        	
        	// The flags are applied after construction, so a subclass constructor sees both flags
        	// as false.
        	jms.setLoggingEnabled(loggingEnabled);
        	jms.setLiteralSelector(literalSelector);
        	
        	if (jms.isLoggingEnabled())
        	{
        		jms.log("Registering JMS Implementation: " + implClassName);
        		jms.log("Configuration properties:");
        		jms.log("" + getConfigProperties());
        	}

            return jms;
        	
        }
        catch( Exception ex)
        {
        	// Some kind of exception basically means use the default
        	StandardJMSModule smod = new StandardJMSModule();
        	smod.setLoggingEnabled(loggingEnabled);
        	if (smod.isLoggingEnabled())
        	{
        		smod.log("An exception occurred attempting to instantiate class '" + implClassName + "':");
        		smod.log("" + ex);
        		smod.log("");
        		smod.log("Registering default JMS Implementation: com.welbenex.ecs.mqi.jms.module.StandardJMSModule");
        		smod.log("Configuration properties:");
        		smod.log("" + getConfigProperties());
        	}
        	return smod;
        	
        }
	}
	
    /**
     * Subclasses map an MQI connect request onto a JMS Connection.
     */
    abstract public Connection obtainConnection(String connectString, MQIConnectOptions options) throws NamingException, JMSException;

    /**
     * Subclasses resolve the MQI object descriptor to a JMS Destination within the given session.
     */
    abstract public Destination obtainDestination(Session session, MQIObjectDescriptor objectDesc) throws NamingException, JMSException;

    abstract public void specifyMqgetCharset(Destination dest, MQIMessageDescriptor md, MQIGetMessageOptions gmo) throws JMSException;

    abstract public void specifyMqputCharset(Destination dest, MQIMessageDescriptor md, MQIPutMessageOptions pmo) throws JMSException;

    /**
     * populateMessageDescriptor
     * 
     * Populate the message descriptor for the get.
     */
    abstract public void populateMessageDescriptor(MQIGetMessageOptions gmo, Message incomingMessage,
            MQIMessageDescriptor md) throws JMSException;

    /**
     * populateMessageOptionsBeforePut
     * 
     * Populate the message options prior to message put.
     */
    abstract public void populateMessageOptionsBeforePut(Session session, MQIPutMessageOptions pmo,
            MQIMessageDescriptor md, Message outgoingMessage) throws JMSException;

    /**
     * populateMessageOptionsAfterPut
     * 
     * Populate the message options after a message put.
     * 
     */
    abstract public void populateMessageOptionsAfterPut(MQIPutMessageOptions pmo, Message outgoingMessage,
            MQIMessageDescriptor md) throws JMSException;

    
    /**
     * Convert NamingException To Response codes expected by mqi primitives.
     * 
     */
    abstract public void convertNamingExceptionToResponseCodes(MQIResponse rsp, NamingException ne);

    /**
     * Convert a JMS Exception to Response codes expected by mqi primitives.
     * 
     */
    abstract public void convertJMSExceptionToResponseCodes(MQIResponse rsp, JMSException jmsException);


    
    /**
     * Subclasses release any naming context opened while obtaining connections or destinations.
     */
    abstract public void closeNamingContext();

}
