/*
 * Loads translated text from properties-style files found through a class loader and answers
 * lookups by key. The maps and the language and region are static, so all callers in the JVM share
 * them. initialize resets them, and the static block runs it once when the class loads. load tries
 * six file names for a bundle, from most specific to least, and hands each stream to
 * parseResources, which never replaces a key that is already stored. So the most specific file to
 * define a key wins, and get returns the key itself when no file defines it.
 */
package com.welbenex.ecs.exec;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * This class is used to do language translation for Strings.
 */
public class ResourceManager
{
  /**
   * Maps each keyword to its text; the first value stored for a keyword is kept.
   */
  private static Hashtable<String,String> resources = new Hashtable<String,String>();
  /**
   * Names of bundles already passed to load, stored as both key and value, so a repeated load
   * returns at once.
   */
  private static Hashtable<String,String> bundles = new Hashtable<String,String>();

  private static String userLanguage = "en";
  private static String userRegion = "US";

  /**
   * Runs initialize when the class loads, so lookups work without an explicit setup call.
   */
  static
  {
    initialize();
  }

  /**
   * Clears every stored translation and the record of loaded bundles, so bundles can be loaded
   * again under the current language and region.
   */
  public static void initialize()
  {
    resources = new Hashtable<String,String>();
    bundles = new Hashtable<String,String>();

    try
    {
      // If reading the property throws, the catch keeps the language that was set before.
      userLanguage = System.getProperty("user.language");
      if (userLanguage == null) userLanguage = "en";
      userLanguage = userLanguage.toLowerCase();
    }
    catch (Exception exception)
    {
    }

    try
    {
      userRegion = System.getProperty("user.region");
      if (userRegion == null) userRegion = "US";
      userRegion = userRegion.toUpperCase();
    }
    catch (Exception exception)
    {
    }
  }

  private static InputStream getInputStream(ClassLoader classLoader, String filename)
  {
    return Utilities.getInputStream(classLoader, filename);
  }

  public static void load(ClassLoader classLoader, String resourceBundle)
  {
    // Example: bundle "msgs" with language "fr" and region "CA" tries msgs_fr_CA.properties,
    // msgs_fr_CA, msgs_fr.properties, msgs_fr, msgs.properties and msgs, in that order.
    if (resourceBundle == null) return;

    Object oldBundle = bundles.get(resourceBundle);
    if (oldBundle != null) return;
    // The bundle is recorded before any file is read, so it counts as loaded even if none of its
    // files exist.
    bundles.put(resourceBundle, resourceBundle);

    String withLang = resourceBundle+'_'+userLanguage;
    String withRegion = withLang+'_'+userRegion;

    InputStream inputStream = getInputStream(classLoader, withRegion+".properties");
    if (inputStream != null) parseResources(inputStream);

    inputStream = getInputStream(classLoader, withRegion);
    if (inputStream != null) parseResources(inputStream);

    inputStream = getInputStream(classLoader, withLang+".properties");
    if (inputStream != null) parseResources(inputStream);

    inputStream = getInputStream(classLoader, withLang);
    if (inputStream != null) parseResources(inputStream);

    inputStream = getInputStream(classLoader, resourceBundle+".properties");
    if (inputStream != null) parseResources(inputStream);

    inputStream = getInputStream(classLoader, resourceBundle);
    if (inputStream != null) parseResources(inputStream);
  }

  /**
   * Reads key/value lines. It skips lines that begin with # or [, and it ignores leading
   * separators. The key ends at the first space, tab, colon or equals sign. Example: "title =
   * Hello\tWorld" gives key "title"; the value "= Hello\tWorld" loses its "=" because the
   * separator was a space, and becomes "Hello World". A line with no separator stores nothing.
   */
  private static void parseResources(InputStream inputStream) 
  {
    if (inputStream == null) return;

    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

      String line = null;
      String keyword = null;
      String value = null;
      int length = 0;
      char ch = '\0';
      boolean stripping = false;
      int stripped = 0;

      try
      {
        do 
        {
          line = reader.readLine();
          if (line != null) line = line.trim();

          // In a do-while, continue jumps to the condition, so a null line ends the loop and other
          // skipped lines go on to the next read.
          if (line == null || line.startsWith("#") || line.startsWith("["))
          {
            continue;
          }

          // Errors are caught line by line, so one bad line does not stop the rest of the file.
          try
          {
            length = line.length();
            stripping = true;
            stripped = 0;

            for (int i=0; i<length; i++) 
            {
              ch = line.charAt(i);

              if (ch == ' ' || ch == '\t' || ch == ':' || ch == '=' )
              {
                if (stripping == false)
                {
                  keyword = line.substring(stripped, i);
                  value = line.substring(i+1).trim();
                  if ((ch == ' ' || ch == '\t') && (value.startsWith("=") || value.startsWith(":"))) value = value.substring(1).trim();
                  value = value.replace('\t', ' ');

                  if (resources.get(keyword) == null) resources.put(keyword, value);
                  break;
                }
                else
                {
                  stripped = i+1;
                }
              }
              else
              {
                stripping = false;
              }
            }
          }
          catch (Exception exception)
          {
          }
        } 
        while (line != null);
      }
      catch (Exception exception)
      {
      }

      // Closes the reader and the stream after reading; errors while closing are ignored.
      try
      {
        reader.close();
        inputStream.close();
      }
      catch (Exception exception)
      {
      }
    }
    catch (Exception exception)
    {
    }
  }

  /**
   * Trims the key before the lookup and returns the key unchanged when it has no translation, so
   * callers always get something to show.
   */
  public static String get(String name)
  {
    if (name == null) return null;
    Object value = resources.get(name.trim());
    if (value != null) return String.valueOf(value);
    return name;
  }

  /**
   * With no translation, defaultValue is preferred; the key comes back only when defaultValue is
   * null.
   */
  public static String get(String name, String defaultValue)
  {
    if (name == null) return defaultValue;
    Object value = resources.get(name.trim());
    if (value != null) return String.valueOf(value);
    if (defaultValue != null) return defaultValue;
    return name;
  }

  static void setConfigurationText(int resource, String value)
  {
  }
}
