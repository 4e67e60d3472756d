package com.welbenex.etp.transaction.presentation;

import com.welbenex.ecs.exec.PropertiesUtil;
import com.welbenex.etp.transaction.link.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wrapper around the ServletRequest (HttpServletRequest) and ServletResponse(HttpServletResponse) objects.
 * Values are looked up in the <code>deploy.properties</code>, then in the servlet init parameters,
 * then in the local properties (which hold the HTTP request and response).
 */
public class HTMLServletEnvironment implements Environment 
{
    private final Properties properties = new Properties();
    /**
     * Static and loaded at most once per class loader, then shared by all instances. It stays
     * null, and the next construction retries, when no stream could be opened.
     */
    private static volatile Properties deployProperties = null;
    private ServletConfig servletConfig; 

    HTMLServletEnvironment(ServletConfig servletConfig, HttpServletRequest httpReq, HttpServletResponse httpRsp)
    {
        // servletConfig must be non-null here, because its context is read before delegating.
        this(servletConfig, servletConfig.getServletContext(), httpReq, httpRsp);
    }
    
    public HTMLServletEnvironment(ServletConfig servletConfig, ServletContext servletCtx, HttpServletRequest httpReq, HttpServletResponse httpRsp)
    {
        if(deployProperties == null)
        {
            synchronized (this)
            {
                if(deployProperties == null)
                {
                    // The context parameter "deploy_prop_location" is a URL. When it is set,
                    // deploy.properties on the classpath is never read, even if the URL fails to
                    // open.
                    String deployPropLocation = servletCtx == null ? null : servletCtx.getInitParameter("deploy_prop_location");
                    InputStream is = null;
                    if(deployPropLocation != null)
                    {
                        try
                        {
                            URLConnection httpc = new URL(deployPropLocation).openConnection();
                            is = httpc.getInputStream(); 
                        } 
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                        is = getClass().getClassLoader().getResourceAsStream("deploy.properties");
                    if(is != null)
                        init(is);
                }
            }
        }
        this.servletConfig = servletConfig;
        if(httpReq != null && httpRsp != null)
            update(httpReq, httpRsp);
    }
    
    /**
     * Loads {@link #deployProperties} for the web application: from the URL in the context
     * parameter "deploy_prop_location" when it is set, else from deploy.properties on the class
     * path, as the constructor does.
     * @param servletCtx the servlet context
     */
    public static synchronized void init(ServletContext servletCtx)
    {
        String deployPropLocation = servletCtx == null ? null : servletCtx.getInitParameter("deploy_prop_location");
        InputStream is = null;
        if(deployPropLocation != null)
        {
            try
            {
                is = new URL(deployPropLocation).openConnection().getInputStream();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
            is = HTMLServletEnvironment.class.getClassLoader().getResourceAsStream("deploy.properties");
        if(is != null)
        {
            try
            {
                init(is);
            }
            finally
            {
                try { is.close(); } catch (IOException ignore) { }
            }
        }
    }

    /**
     * Sets the {@link #deployProperties} to the contents of the passed-in {@link InputStream}
     * after passing them through {@link PropertiesUtil#swapProperties}. This is an "absolute" load:
     * any previously-existing version of the environment variables will be lost.
     * @param is          input stream
     */
    public static synchronized void init(InputStream is)
    {
        Properties props = new Properties();
        try
        {
            // The table is loaded before the field is replaced. An IOException is swallowed, leaving whatever
            // was read up to the failure.
            props.load(is);
            // After the swap, keys containing '-' past the first character are copied into the
            // System properties. A key starting with '-' is not copied.
            deployProperties = PropertiesUtil.swapProperties(props);

            // make sure to add any "-" keys to the System properties
                for(String key : deployProperties.stringPropertyNames())
                    if(key.indexOf('-') > 0)
                        System.setProperty(key, deployProperties.getProperty(key));
        }
        catch(IOException ex)
        {
            deployProperties = props;
        }
    }

    /**
     * Sets http request and response objects for the subordinated transactions that this HTMLServletEnvironment
     * is associated with.
     * @param req the HTTPServletRequest object associated with the HTTP request
     * @param resp the HTTPServletResponse object to be used for the HTML sent back to the browser
     */
    public void update(HttpServletRequest req, HttpServletResponse resp) {
        put("http.servlet.request", req);
        put("http.servlet.response", resp);
    }

    @Override
    public Object get(Object key) 
    {
        // Precedence runs from deploy properties, to servlet init parameters, to the local
        // properties holding the request and response.
        Object value = null;
        
        // if we have a defined value, it takes precedence
        if(deployProperties != null && deployProperties.containsKey(key))
            return deployProperties.get(key);
        
        // if there was something defined inside a servlet, then we always use that...
        if (servletConfig!=null) {
            // Init parameter names are strings, so the key is converted. A null key is looked up
            // as "null".
            String paramName = String.valueOf(key);
            value = servletConfig.getInitParameter(paramName);

            if (value != null) {
                return value;
            } // else fall through to return the properties value
        }
        
        return properties.get(key);
    }

    @Override
    public Object put(Object key, Object value) {

        // Only the local properties change. A key also defined in the deploy properties or init
        // parameters keeps returning that value from get.
        return properties.put(key, value);

    }

    @Override
    public Object remove(Object key) {

        return properties.remove(key);

    }

    /**
     * Returns the list of environment key/value pairs: the deploy properties if loaded,
     * otherwise the servlet init parameters, otherwise the local properties. <p>
     * NOTE: this is used ONLY for debugging purposes
     */
    @Override
    public String getAllEnvironmentKeyValuePairs()
    {
        StringBuilder result = new StringBuilder();
        Enumeration<?> keys;
        
        // Only the first available source is listed, even though get may resolve values from it.
        if(deployProperties != null)
            keys = deployProperties.keys();
        else if(servletConfig != null)
            keys = servletConfig.getInitParameterNames(); 
        else 
            keys = properties.keys();

        while(keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            String value = get(key).toString();
            result.append(key).append("=").append(value).append(", ");
        }
        // This trims the trailing ", ", so "a=1, b=2, " becomes "a=1, b=2". The length is above 1
        // only when at least one pair was added.
        if(result.length() > 1) 
        {
            int n = result.length();
            result.delete(n - 2, n); // delete last comma/space
        }
        return result.toString();
    }
    
    /**
     * Returns the property (from {@link #deployProperties}) given its name. This name is case-sensitive.
     * @param name                  name of the given property
     * @return Object               the property, or null if it does not exist
     */
    public static Object getDeployProperty(String name)
    {
        return deployProperties == null ? null : deployProperties.get(name);
    }    
    
}
