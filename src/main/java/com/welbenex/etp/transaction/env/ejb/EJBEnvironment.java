package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.etp.transaction.link.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.naming.Context;
import javax.naming.NamingException;

public class EJBEnvironment
	implements Environment
{
  public static final String COMP_ENV = "java:comp/env";
  public static final String APP_ENV = "java:app/env/";

  private Context context;

  private HashMap<Object, Object> properties = new HashMap<Object, Object>();
  private Environment parent;
  private Properties deployProperties = null;

  // Returned for the "ejb.session.context" key.
  private EJBContext sessionContext;

  EJBEnvironment(EJBContext sessionContext, Context context) {
      this.context = context;
      this.sessionContext = sessionContext;
      
      // When a deploy.properties file is deployed, its values take precedence
      // over everything else.
      String propsfile = "deploy.properties";
      // The file is looked up on the class path of this class's loader, so only a deployed
      // resource named exactly deploy.properties is read; without it deployProperties stays null.
      InputStream deployis = getClass().getClassLoader().getResourceAsStream(propsfile);
      if (deployis != null) {
         try {
          deployProperties = new Properties();
          deployProperties.load(deployis);
          
          // Copy keys containing a dash (not at the start) to the system properties.
          for (String key : deployProperties.stringPropertyNames()) {
              // Only keys with a dash after the first character are exported, so "a-b" is copied
              // but "-ab" and "ab" stay local to this environment.
              int keysep = key.indexOf('-');
              // System properties are process-wide, so every environment built later in the JVM
              // sees these values too.
              if (keysep > 0) System.setProperty(key, deployProperties.getProperty(key));
          }
        } catch (IOException e) { 
            // IGNORE
        }
      }
  }

  /**
   * Child environments never read deploy.properties themselves; puts and removes go to the parent.
   */
  EJBEnvironment(Environment parent, EJBContext sessionContext, Context context) {
      this.parent = parent;
      this.context = context;
      this.sessionContext = sessionContext;
  }
 
      // Lookup the name in deploy.properties, the parent environment, the local
      // properties and finally the initial context.
      public Object get(Object key) {

          // Override everything else with properties set in deploy.properties.
          if (deployProperties != null && deployProperties.containsKey(key)) {
              // This check comes before the null test because Properties rejects a null key only
              // on lookup by the map, and a key present here hides the reserved names below as
              // well.
              return deployProperties.get(key);
          }

          if (key == null) return null;
          if (key.equals("ejb.session.context")) return sessionContext;
          if (key.equals("initial.context")) return context;
	
          // No match? Attempt to lookup the environment values.
          Object value = null;
	
          // If an parent environment has been set, always use that first before
          // checking for any local or EJB initial context property changes.
          if (parent != null) {
              value = parent.get(key);
              // A null from the parent means not found there, so a stored null can never shadow
              // the later sources.
              if (value != null) return value;
          }
 
          // See if someone has changed the property programatically.
          value = properties.get(key);
          if (value != null) return value;
  
          try {
              // String.valueOf means a non-String key is looked up by its toString form.
              value = context.lookup(COMP_ENV + "/" + String.valueOf(key));
          } catch (NamingException e) {
              value = null;
          }

          if (value == null) {
              // Not found, try looking in the application space
              try {
                  // APP_ENV already ends in a slash, unlike COMP_ENV, so no separator is added
                  // here.
                  value = context.lookup(APP_ENV + String.valueOf(key));
              } catch (NamingException e) {}
          }

          return value;
      }

        /**
         * Stores the value in the parent environment if there is one, otherwise locally.
         */
        public Object put(Object key, Object value) {
        // With a parent the local map is never written, so this environment's own properties stay
        // empty.
        if (parent != null) parent.put(key, value);
        else properties.put(key, value);
        return value;
	}


        /**
         * Removes the value from the parent environment if there is one, otherwise locally.
         */
        public Object remove(Object key) {
        if (parent != null) return parent.remove(key);
        return properties.remove(key);
	}

        public String getAllEnvironmentKeyValuePairs() {
        StringBuilder envVarValues = new StringBuilder();
        if (deployProperties != null) {
            for (Enumeration e = deployProperties.keys(); e.hasMoreElements();) {
                String var = (String) e.nextElement();
                // Values are read back through get, so a key listed here always reports its
                // deploy.properties value.
                String value = get(var).toString();
                envVarValues.append(var).append("=").append(value).append(", ");
            }
            // Drops the trailing ", " left after the last pair; with no pairs the builder is empty
            // and nothing is removed.
            if (envVarValues.length() > 1) envVarValues.delete(envVarValues.length() - 2, envVarValues.length());
        } else if (parent != null) {
                envVarValues.append(parent.getAllEnvironmentKeyValuePairs());
        } else { envVarValues.append(properties.toString()); }
        return envVarValues.toString();
	}

    }
