/*
 * Relays terminal form data to an HTTP servlet and turns the HTML reply into a flat list of
 * strings. messageFromTerminal sends a GET carrying transid and commarea, or a POST whose body
 * ofForm builds, with the JSESSIONID cookie kept by the client's CookieManager. A 200 reply is
 * parsed with regular expressions into status, terminal lines, columns, map set name, cursor
 * field, terminal id and then one entry per trimmed screen-image line; a COBOL runtime error reply
 * yields "500", the body and the extracted RESP/ABCODE text instead. Encoding and decoding both
 * use the charset from get3270CharsetEnvVariable, and a CLEARTRM screen after a CESF or CSSF
 * transaction records the terminal id for getDisconnectTermId.
 */
package com.welbenex.etp.transaction.tn3270.server.terminal;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpHandler
{
  private static final Pattern FORM_NAME_PATTERN = Pattern.compile("<form .*name=\"([A-Za-z0-9]+)\".*>");
  private static final Pattern DFH_CURSOR_PATTERN = Pattern.compile("<input type=\"hidden\" name=\"DFH_CURSOR\" value=\"([A-Za-z0-9]+)\">");
  /**
   * Non-greedy and DOTALL, so it captures the first screenimage div even when it spans many lines.
   */
  private static final Pattern SCREEN_IMAGE_PATTERN = Pattern.compile( "<div id=\"screenimage\">(.*?)</div>", Pattern.DOTALL );
  /**
   * Non-greedy and DOTALL, so each match is a single input tag even if its attributes wrap across
   * lines.
   */
  private static final Pattern INPUT_FIELD_PATTERN = Pattern.compile("(<input .*?>)", Pattern.DOTALL );
  private static final Pattern TERM_LINES_PATTERN = Pattern.compile("var termLines=([A-Za-z0-9]+).*?;");
  private static final Pattern TERM_COLUMNS_PATTERN = Pattern.compile("var termColumns=([A-Za-z0-9]+).*?;");
  private static final Pattern MAPSET_NAME_PATTERN = Pattern.compile("var mapSetName=([A-Za-z0-9]+).*?;");
  private static final Pattern TERMINAL_ID_PATTERN = Pattern.compile("termId += +\"([A-Za-z0-9]+)\".*?;");
  private static final Logger LOG = Logger.getLogger(HttpHandler.class.getName());

  private ExecutorService executor = null;
  private HttpClient client = null;
  /**
   * Set only by messageFromTerminal; stays null until a CLEARTRM response follows a CESF or CSSF
   * transaction.
   */
  private String disconnectTermId = null;

  /**
   * Instantiates a new http handler. 
   */
  public HttpHandler()
  {
    executor = Executors.newSingleThreadExecutor();
    // The CookieManager keeps the servlet's session cookie between calls, which the POST branch
    // reads back, and every request on this client runs on its single-thread executor.
    client = HttpClient.newBuilder()
        .cookieHandler(new CookieManager())
        .version(HttpClient.Version.HTTP_2)
        .executor(executor)
        .build();
  }
  
  /**
   * Test.
   *
   * @param args the arguments
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws InterruptedException the interrupted exception
   */
  public static void main(String[] args) throws IOException, InterruptedException
  {
    Map<Object, Object> formData = new HashMap<Object, Object>();
    formData.put("transid", "INIT");
    
    
    HttpHandler httpHandler = new HttpHandler();
    // Exercises a start GET, then a POST with sample field values on the same instance so the
    // session cookie carries over, and prints the returned lines.
    httpHandler.messageFromTerminal(formData, "http://localhost:8080/olnk/servlet", "GET");
    
    formData.clear();
    formData.put("btsg", "1");
    formData.put("DFH_CURSOR", "P0101Z1");
    formData.put("P2112Z1", "XX");
    formData.put("DFH_ENTER", "Enter");
    formData.put("P0101Z1", "");
    formData.put("P0106Z1", "");
    formData.put("P0108Z1", "");
    List<String> data = httpHandler.messageFromTerminal(formData,  "http://localhost:8080/olnk/servlet", "POST");
    for (String zeile : data) {
      System.out.println(zeile);
    }
      
  }
  
  /**
   * Handle message from terminal.
   *
   * @param data the data
   * @return the list
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws InterruptedException the interrupted exception
   */
  public List<String> messageFromTerminal(Map<Object, Object> data, String url, String dataProcessMethod) throws IOException, InterruptedException
  {
    HttpResponse<String> response;
    List<String> resultList = new ArrayList<String>(200);
    HttpRequest request =  null;

    if ("GET".equalsIgnoreCase(dataProcessMethod)) {
      String transidObj = (String)data.get("transid");
      String commareaObj = (String)data.get("commarea");
      // With no transid the request starts "init"; the values are appended URL encoded.
      String paramString = "?btsg=1&transid=" + encode((transidObj != null) ? transidObj : "init");
      if (commareaObj != null) {
        paramString += "&commarea=" + encode(commareaObj);
      }
      request = HttpRequest.newBuilder()
      .header("Content-Type", "application/x-www-form-urlencoded;")
      .uri(URI.create(url+paramString))
      .GET()
      .build();
      
    } else {
      String cookieHeader = "";
      String jSessionId = "";
      // The Optional is present because the constructor installs a CookieManager.
      CookieManager cm = (CookieManager) client.cookieHandler().get();
      List<HttpCookie> cookies = cm.getCookieStore().getCookies();
       
      for (HttpCookie cookieElem: cookies) {
         if ("jsessionid".equalsIgnoreCase(cookieElem.getName())) {
           jSessionId = cookieElem.getValue();
         }
       }
       
       // Without a stored jsessionid cookie the header is sent as "JSESSIONID=" with an empty
       // value.
       cookieHeader = "JSESSIONID=" + jSessionId;
       request = HttpRequest.newBuilder()
        .header("cookie", cookieHeader)
        .header("Content-Type", "application/x-www-form-urlencoded;")
        .uri(URI.create(url+"?btsg=1"))
        .POST(ofForm(data))
        .build();
    }
    if (LOG.isLoggable(Level.FINE)) {
      LOG.log(Level.FINE, "***** start dumping parameters ******");
      // Each parameter is logged as key and value, except that the value of a "passwd" key is left
      // out.
      data.forEach((key, value)->LOG.log(Level.FINE, key + (" " + ( "passwd".equalsIgnoreCase((String) key) ? "" : value))));
      LOG.log(Level.FINE, "***** end dumping parameters ******");
    }

    // The body is decoded with the same 3270 charset that encodes the request.
    response = client.send(request, HttpResponse.BodyHandlers.ofString(get3270CharsetEnvVariable()));
    // Index 0 always holds the HTTP status; for a status other than 200 this is the only element
    // returned.
    resultList.add(String.valueOf(response.statusCode()));
    if (response.statusCode() == 200) {
      String bodyStr = response.body();
      if (bodyStr.contains("COBOL runtime error exception")) {
        Pattern pattern = null;
        String m1Str = null;
        // Extract ABCODE and add Message for reporting to BMS console
        resultList.remove(0);
        resultList.add("500"); // force http status code 500
        resultList.add(bodyStr);

        pattern = Pattern.compile("RESP\\(.+ +ABCODE\\(.*\\) +\\(.*\\)");

        Matcher m2 = pattern.matcher(bodyStr);
        if (m2.find()) {
          m1Str = m2.group();
          if (m1Str != null) {
            resultList.add(m1Str);
          }
        }
        return resultList;
      }
      // Values not found in the page stay empty strings, so the fixed slots 1 to 5 are always
      // filled.
      String termLinesStr = "";
      Matcher m1 = TERM_LINES_PATTERN.matcher(bodyStr);
      if (m1.find()) {
        termLinesStr = m1.group(1);
      }
      String termColumnsStr = "";
      m1 = TERM_COLUMNS_PATTERN.matcher(bodyStr);
      if (m1.find()) {
        termColumnsStr = m1.group(1);
      }
      String mapsetNameStr = "";
      m1 = MAPSET_NAME_PATTERN.matcher(bodyStr);
      if (m1.find()) {
        mapsetNameStr = m1.group(1);
      }      
      String termIdStr = "";
      m1 = TERMINAL_ID_PATTERN.matcher(bodyStr);
      if (m1.find()) {
        termIdStr = m1.group(1);
      }
      
      
      String formNameStr = "";
      String dfhCursorStr = "";
      String screenImageStr = "";
      m1 = FORM_NAME_PATTERN.matcher(bodyStr);
      if (m1.find()) {
        formNameStr = m1.group(1);
      }
      m1 = DFH_CURSOR_PATTERN.matcher(bodyStr);
      if (m1.find()) {
        dfhCursorStr = m1.group(1);
      }
      m1 = SCREEN_IMAGE_PATTERN.matcher(bodyStr);
      if (m1.find()) {
        screenImageStr = m1.group(1).trim();
      }
      
      List<String> list1 = new ArrayList<String>();
      if (screenImageStr.length() > 0) {

        String s2 = null;

        StringBuilder sb = new StringBuilder();
        m1 = INPUT_FIELD_PATTERN.matcher(screenImageStr);

        // join input tags spanning several lines into a single line
        while (m1.find()) {
          String m1Str = m1.group(1).replaceAll("\\r?\\n", " ");
          if (m1Str != null) {
            // quoteReplacement keeps any $ or backslash in the tag text from being read as a group
            // reference.
            m1.appendReplacement(sb, Matcher.quoteReplacement(m1Str));
          }

        }
        m1.appendTail(sb);
        s2 = sb.toString();
        // After joining wrapped tags, each remaining line break starts a new screen line, and
        // every line is trimmed.
        list1 = Arrays.asList(s2.split("\\r?\\n"));
        list1.replaceAll(String::trim);

      }      
      
      // Fixed layout: 1 lines, 2 columns, 3 map set name, 4 cursor field, 5 terminal id, then
      // screen lines from index 6.
      resultList.add(termLinesStr);
      resultList.add(termColumnsStr);
      if (mapsetNameStr != null) {
        resultList.add(mapsetNameStr);
      } else {
        resultList.add(formNameStr);        
      }
      resultList.add(dfhCursorStr);      
      if (termIdStr != null) {
        resultList.add(termIdStr);
      } else {
        resultList.add("Axxxx");
      }
      for (String s : list1) {
        resultList.add(s);
      }
      // Index 3 is the map set name; when it is CLEARTRM and the request's THETRN is CESF or CSSF,
      // the terminal id at index 5 is remembered.
      if ("CLEARTRM".equalsIgnoreCase(resultList.get(3))) {
        String theTrn = (String) data.get("THETRN");
        if (theTrn != null && 
            ("cesf".equalsIgnoreCase(theTrn.trim()) ||
             "cssf".equalsIgnoreCase(theTrn.trim()))
           ) {
          setDisconnectTermId(resultList.get(5));
        }
      }
    }
    return resultList;
  }
  
  /**
   * Returns a request body publisher with the given form data encoded as
   * "application/x-www-form-urlencoded", using the 3270 charset.
   * Fields whose "_ATTR" entry is "2" are sent without a value.
   *
   * @param data the {@code Map} of form data
   * @return the request body publisher
   */
  public static HttpRequest.BodyPublisher ofForm(Map<Object, Object> data) {
   StringBuilder body = new StringBuilder();
   
   Object dataField;
   Object attributeField;
   
   // Pairs follow the map's key iteration order and are joined with "&".
   for (Object element : data.keySet()) {
     if (body.length() > 0) {
       body.append("&");
     }
     body.append(encode(element)).append("=");
     dataField = data.get(element);
     attributeField = data.get(element + "_ATTR");
     // if 3270 field is protected we do not need the data
     if (attributeField != null && attributeField.toString().equals("2")) {
       continue;
     }
     
     // An attribute entry with value "2" is sent as 1; for example P0101Z1=AB with P0101Z1_ATTR=2
     // becomes "P0101Z1=&P0101Z1_ATTR=1".
     if (element.toString().contains("_ATTR")) {
       if (dataField != null && dataField.toString().equals("2")) {
         dataField = 1;
       }
     }
     
     
     body.append(encode(dataField));
   }
   
   return HttpRequest.BodyPublishers.ofString(body.toString(), get3270CharsetEnvVariable());
  }  
  
  private static String encode(Object obj) {
    // The charset is looked up again on each call, so keys and values follow the current
    // 3270Charset setting.
    return URLEncoder.encode(obj.toString(), get3270CharsetEnvVariable());
  }
  
  /**
   * Gets the client.
   *
   * @return Returns the client
   */
  public HttpClient getClient()
  {
    return client;
  }

  /**
   * Gets the executor.
   *
   * @return Returns the executor
   */
  public ExecutorService getExecutor()
  {
    return executor;
  }

  public String getDisconnectTermId() {
    return disconnectTermId;
  }

  private void setDisconnectTermId(String disconnectTermId) {
    this.disconnectTermId = disconnectTermId;
  }
    
  /**
   * Gets the 3270 charset environment variable.
   * 
   *
   * @return the 3270 charset environment variable
   */
  public static Charset get3270CharsetEnvVariable() {
    Object rtEnv = null;
    Class<?> clazz = null;
    Method method = null;
    String charsetName = null;
    Charset charset = null;

    try {
      // Reflection lets this class load when RuntimeEnvironment is absent from the classpath; in
      // that case ISO-8859-1 is used.
      clazz = Class.forName("com.welbenex.ecs.exec.RuntimeEnvironment");
    } catch (ClassNotFoundException e1) {
      return StandardCharsets.ISO_8859_1;
    }

    try {
      method = clazz.getMethod("getGlobalParameter", String.class);
      // getGlobalParameter is invoked as a static method, hence the null receiver; lookup or
      // invocation failures also fall back to ISO-8859-1.
      charsetName = (String) method.invoke(rtEnv, "3270Charset");
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
      return StandardCharsets.ISO_8859_1;
    }
    if (charsetName != null) {
      try {
        // An unset parameter or a charset name the JVM does not know also yields ISO-8859-1.
        charset = Charset.forName(charsetName);
      } catch (Exception e) {
        return StandardCharsets.ISO_8859_1;
      }
    } else {
      return StandardCharsets.ISO_8859_1;
    }
    return charset;

  }  

  
}
