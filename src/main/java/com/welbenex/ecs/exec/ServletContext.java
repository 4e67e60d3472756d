/*
 * Binds the program's execution context to one HTTP request. It holds the servlet, request and
 * response, and a ServletScreen that writes page output to the response writer, gzip-compressed
 * when asked for and accepted. Names starting with SERVLET- or HTTP- (case-insensitive, underscore
 * same as dash) are mapped to request, session and config reads in getServletParameter and to
 * response and session changes in setParameter. Other names fall back to global parameters, then
 * servlet init parameters, then request parameters. Child contexts share the same servlet objects
 * through setupServlet, and the servlet, session and default IO channels all route to that one
 * screen.
 */
package com.welbenex.ecs.exec;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.PrintWriter;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/**
 * This class provides interfaces to an external HTTPServlet.
 */

public class ServletContext extends Context
{
  private HttpServlet servlet;
  private HttpServletRequest request;
  private HttpServletResponse response;
  /**
   * Screen that receives page output for this request; child contexts share this same instance.
   */
  private ServletScreen SERVLET = null;
  /**
   * When set, logServlet writes to System.out, and the screen made by the servlet constructor logs
   * each displayed text.
   */
  private boolean servletLogging = false;

  /**
   * Get a reference to the HttpServlet.
   * Usage: (HttpServlet) SERVLET.getHttpServlet().
   */
  public HttpServlet getHttpServlet() { return servlet; }

  /**
   * Get a reference to the ServletConfig.
   * Usage: (ServletConfig) SERVLET.getServletConfig().
   */
  public ServletConfig getServletConfig() { return servlet.getServletConfig(); }

  /**
   * Get a reference to the HttpServletRequest.
   * Usage: (HttpServletRequest) SERVLET.getHttpServletRequest().
   */
  public HttpServletRequest getHttpServletRequest() { return request; }

  /**
   * Get a reference to the HttpServletResponse.
   * Usage: (HttpServletResponse) SERVLET.getHttpServletResponse().
   */
  public HttpServletResponse getHttpServletResponse() { return response; }

  /**
   * Get a reference to the HttpSession.
   * Usage: (HttpSession) SERVLET.getHttpSession().
   */
  public HttpSession getHttpSession()
  {
    // Falls back to getSession(true), so reading any session value creates a session if none
    // exists.
    HttpSession result = request.getSession(false);
    if (result == null) result = request.getSession(true);
    return result;
  }

  private void logServlet(String s) 
  {
    if (!servletLogging) 
    {
      return;
    }
    System.out.println("ServletLog: " + s);
  }

  private void logServlet(Throwable t) 
  {
    if (!servletLogging) 
    {
      return;
    }
    t.printStackTrace(System.out);
  }

  /**
   * Get a reference to an object by name.
   * This method is typically reimplemented in subclasses.
   */
  public Object getObject(String name)
  {
    if (name != null)
    {
      // Matched case-insensitively, so "session" returns the HttpSession too; other names and null
      // go to Context.
      name = name.toUpperCase();
      if (name.equals("SERVLET"))
      {
        return servlet;
      }
      else if (name.equals("REQUEST"))
      {
        return request;
      }
      else if (name.equals("RESPONSE"))
      {
        return response;
      }
      else if (name.equals("CONFIG"))
      {
        return getServletConfig();
      }
      else if (name.equals("SESSION"))
      {
        return getHttpSession();
      }
    }
    return super.getObject(name);
  }

  public ServletContext(HttpServlet httpServlet, HttpServletRequest req,
    HttpServletResponse res, boolean gzip)
  {
    this(httpServlet, req, res, gzip, false);
  }

  public ServletContext(HttpServlet httpServlet, HttpServletRequest req,
    HttpServletResponse res, boolean gzip, boolean servletLogging)
  {
    // Chains to the no-argument constructor, which builds the Context with no base and program
    // name "default" before the servlet fields are set.
    this();

    this.servletLogging = servletLogging;

    try
    {
      servlet = httpServlet;
      request = req;
      response = res;
      SERVLET = new ServletScreen(servletLogging);

      PrintWriter writer = null;

      // Defaults the page to HTML; a later CONTENT-TYPE parameter can replace it.
      response.setContentType("text/html");

      if (res != null)
      {
        if (gzip)
        {
          // Substring test, so a header such as "gzip, deflate" enables compression.
          String encodings = request.getHeader("Accept-Encoding");
          if (encodings != null && encodings.indexOf("gzip") >= 0)
          {
            response.setHeader("Content-Encoding", "gzip");
            // Output is compressed only through this writer; autoflush is off.
            writer = new PrintWriter(new GZIPOutputStream(res.getOutputStream()), false);
          }
        }
        if (writer == null) writer = res.getWriter();
      }
      // The request is kept by the screen so external forms can be filled from request parameters.
      SERVLET.setObject(writer, req);
    }
    catch (Exception exception)
    {
    }
  }

  public ServletContext()
  {
    this(null, "default", null, false);
  }

  public ServletContext(String programName)
  {
    this(null, programName, null, false);
  }

  /**
   * Takes the base's program name and program.
   */
  public ServletContext(Context baseContext)
  {
    this(baseContext, baseContext.programName, baseContext.program, false);
  }

  public ServletContext(Context baseContext, String programName)
  {
    this(baseContext, programName, baseContext.program, false);
  }

  public ServletContext(Context baseContext, String programName, Object program)
  {
    this(baseContext, programName, program, false);
  }

  public ServletContext(Context baseContext, String programName, Object program, boolean servletLogging)
  {
    super(baseContext, programName, program);

    this.servletLogging = servletLogging;

    // Servlet objects are shared only when the base is a ServletContext; otherwise they stay null.
    if (baseContext instanceof ServletContext)
    {
      setupServlet((ServletContext) baseContext);
    }
  }

  public void setupContext(Context baseContext, String programName, Object program)
  {
    super.setupContext(baseContext, programName, program);
    // Casts without checking, so a base that is not a ServletContext throws here, after the
    // Context part is already set up.
    setupServlet((ServletContext) baseContext);
  }

  public void setupServlet(ServletContext context)
  {
    // Shares references rather than copying them.
    servlet = context.servlet;
    request = context.request;
    response = context.response;
    SERVLET = context.SERVLET;
  }

  /**
   * Same as the ServletContext overload, but a base of another type is ignored instead of
   * throwing.
   */
  public void setupServlet(Context context)
  {
    try
    {
      setupServlet((ServletContext) context);
    }
    catch (Exception ignore)
    {
    }
  }

  /**
   * Through the Context constructor, the new context shares this one's request, response and
   * screen.
   */
  public Context create(Context context)
  {
    return new ServletContext(context);
  }

  public Context create()
  {
    return new ServletContext();
  }

  public void setIdentifiedBy(Variable v, String name)
  {
    if (name != null && name.length() != 0) return;
  }

  public void setIdentifiedBy(Variable v, String name, String defaultValue)
  {
    if (name != null && name.length() != 0) return;
  }

  /**
   * Null becomes "", so a known name with no value gives "" while an unknown name gives null.
   */
  private String safeString(Object o)
  {
    if (o == null) return "";
    return String.valueOf(o);
  }

  /**
   * The name arrives without its SERVLET- or HTTP- prefix. check only picks the case; the
   * substrings come from the original name, so header and parameter names keep their case.
   * Example: "header_User-Agent" matches HEADER- and asks for the header "User-Agent".
   */
  private String getServletParameter(String name)
  {
    String check = name.toUpperCase().replace('_', '-');

    if (check.equals("COOKIES")) return String.valueOf(request.getCookies() == null ? 0 : request.getCookies().length);
    // The text after COOKIE- is an index into the cookie array; a bad index or number throws, and
    // getParameter catches it.
    if (check.startsWith("COOKIE-")) return safeString(request.getCookies()[Integer.parseInt(name.substring(7).trim())]);
    if (check.equals("METHOD")) return safeString(request.getMethod());
    if (check.equals("REQUEST-URI")) return safeString(request.getRequestURI());
    if (check.equals("PATH")) return safeString(request.getServletPath());
    if (check.equals("PATH-INFO")) return safeString(request.getPathInfo());
    if (check.equals("PATH-TRANSLATED")) return safeString(request.getPathTranslated());
    if (check.equals("QUERY-STRING")) return safeString(request.getQueryString());
    if (check.equals("REMOTE-USER")) return safeString(request.getRemoteUser());
    if (check.equals("AUTH-TYPE")) return safeString(request.getAuthType());
    if (check.startsWith("HEADER-")) return safeString(request.getHeader(name.substring(7)));

    if (check.equals("REQUESTED-SESSION-ID")) return safeString(request.getRequestedSessionId());
    // Boolean answers are given as "1" or "0".
    if (check.equals("REQUESTED-SESSION-ID-VALID")) return request.isRequestedSessionIdValid()?"1":"0";
    if (check.equals("REQUESTED-SESSION-ID-FROM-COOKIE")) return request.isRequestedSessionIdFromCookie()?"1":"0";
    if (check.equals("REQUESTED-SESSION-ID-FROM-URL")) return request.isRequestedSessionIdFromURL()?"1":"0";

    if (check.equals("CONTENT-LENGTH")) return String.valueOf(request.getContentLength());
    if (check.equals("CONTENT-TYPE")) return safeString(request.getContentType());
    if (check.equals("PROTOCOL")) return safeString(request.getProtocol());
    if (check.equals("SCHEME")) return safeString(request.getScheme());
    if (check.equals("SERVER-NAME")) return safeString(request.getServerName());
    if (check.equals("SERVER-PORT")) return String.valueOf(request.getServerPort());
    if (check.equals("REMOTE-ADDR")) return safeString(request.getRemoteAddr());
    if (check.equals("REMOTE-HOST")) return safeString(request.getRemoteHost());

    if (check.startsWith("PARAMETER-")) return safeString(request.getParameter(name.substring(10)));
    // "PARAMETER#-" does not start with "PARAMETER-" because of the '#', so both forms can be told
    // apart. Example: "parameter#-color-2" finds the dash at 16, giving name "color" and index 2,
    // the third value; with no dash after the name, the single value is returned.
    if (check.startsWith("PARAMETER#-"))
    {
      int index = name.indexOf('-', 11);
      if (index >= 0)
      {
        return safeString(request.getParameterValues(name.substring(11,index))[Integer.parseInt(name.substring(index+1).trim())]);
      }
      return safeString(request.getParameter(name.substring(11)));
    }

    if (check.equals("CHARACTER-ENCODING")) return safeString(request.getCharacterEncoding());
    if (check.equals("SESSION-CREATION-TIME")) return safeString(new Date(getHttpSession().getCreationTime()));
    if (check.equals("SESSION-ID")) return safeString(getHttpSession().getId());
    if (check.equals("SESSION-LAST-ACCESSED-TIME")) return safeString(new Date(getHttpSession().getLastAccessedTime()));
    if (check.equals("SESSION-NEW")) return getHttpSession().isNew()?"1":"0";
    if (check.startsWith("SESSION-PARAMETER-"))
    {
      try
      {
        return safeString(getHttpSession().getAttribute(name.substring(18)));
      }
      catch (Exception exception)
      {
      }
      return safeString(getHttpSession().getAttribute(name.substring(18)));
    }
    if (check.equals("SESSION-MAX-INACTIVE-INTERVAL")) return String.valueOf(getHttpSession().getMaxInactiveInterval());
    // Reads the same session attribute as SESSION-PARAMETER-; both prefixes are 18 characters
    // long.
    if (check.startsWith("SESSION-ATTRIBUTE-")) return safeString(getHttpSession().getAttribute(name.substring(18)));

    // Asks the response, not the request, whether a header has been set.
    if (check.startsWith("CONTAINS-HEADER-")) return response.containsHeader(name.substring(16))?"1":"0";

    if (check.startsWith("ATTRIBUTE-")) return safeString(request.getAttribute(name.substring(10)));

    if (check.startsWith("INIT-PARAMETER-")) return safeString(getServletConfig().getInitParameter(name.substring(15)));

    // Prefix match, so any name beginning with NAME returns the servlet name.
    if (check.startsWith("NAME")) return safeString(getServletConfig().getServletName());

    if (check.equals("USER-AGENT")) return safeString(request.getHeader("User-Agent"));

    // null tells getParameter this is not a servlet name, so the other sources are tried.
    return null;
  }

  /**
   * Example: "HTTP_METHOD" becomes "HTTP-METHOD" and then getServletParameter("METHOD"), which
   * returns the request method. Any exception here, such as a bad cookie index, moves on to the
   * next source.
   */
  public String getParameter(String name)
  {
    String value = null;

    try
    {
      String check = name.toUpperCase().replace('_', '-');

      if (check.startsWith("SERVLET-"))
      {
        value = getServletParameter(name.substring(8));
        if (value != null) return value;
      }
      else if (check.startsWith("HTTP-"))
      {
        value = getServletParameter(name.substring(5));
        if (value != null) return value;
      }
    }
    catch (Exception ignore)
    {
    }

    // Global parameters take precedence over the servlet init and request parameters.
    try
    {
      value = RuntimeEnvironment.getGlobalParameter(name);
      if (value != null) return value;
    }
    catch (Exception ignore)
    {
    }

    try
    {
      // Init parameters are checked before request parameters, so a client cannot override a
      // configured value.
      value = getServletConfig().getInitParameter(name);
      if (value != null) return value;

      value = request.getParameter(name);
      if (value == null) return null;

      return value;
    }
    catch (Exception exception)
    {
      return null;
    }
  }

  /**
   * Values are trimmed, and names with a SERVLET- or HTTP- prefix are sent to setParameter so they
   * can act on the response or session.
   */
  public void setEnvironment(String name, String value)
  {
    if (name != null) name = name.trim();
    if (value != null) value = value.trim();
    String check = name.toUpperCase().replace('_', '-');

    if (check.startsWith("SERVLET-"))
    {
      setParameter(name, value);
    }
    else if (check.startsWith("HTTP-"))
    {
      setParameter(name, value);
    }
    else
    {
      super.setEnvironment(name, value);
    }
  }

  /**
   * After a prefix, the name is stripped of it. Names that match an action return early. Unmatched
   * names, and any action that throws (a bad number, a null value), are stored as global
   * parameters under the stripped name.
   */
  public void setParameter(String name, String value)
  {
    try
    {
      String check = name.toUpperCase().replace('_', '-');
      boolean found = false;

      if (check.startsWith("SERVLET-"))
      {
        check = check.substring(8);
        name = name.substring(8);
        found = true;
      }
      else if (check.startsWith("HTTP-"))
      {
        check = check.substring(5);
        name = name.substring(5);
        found = true;
      }

      if (found)
      {
        if (check.equals("REDIRECT"))
        {
          // encodeURL can add the session ID to the redirect target.
          response.sendRedirect(response.encodeURL(value.trim()));
          return;
        }

        if (check.startsWith("HEADER-"))
        {
          response.setHeader(name.substring(7), value.trim());
          return;
        }

        if (check.startsWith("STATUS-"))
        {
          // The status code comes from the name, not the value: "HTTP_STATUS-404" sets 404.
          response.setStatus(Integer.parseInt(name.substring(7)));
          return;
        }

        if (check.equals("CONTENT-LENGTH"))
        {
          response.setContentLength(Integer.parseInt(value.trim()));
          return;
        }

        if (check.equals("CONTENT-TYPE"))
        {
          response.setContentType(value.trim());
          return;
        }

        if (check.startsWith("SESSION-PARAMETER-"))
        {
          try
          {
            getHttpSession().setAttribute(name.substring(18), value.trim());
          }
          catch (Exception exception)
          {
            getHttpSession().setAttribute(name.substring(18), value.trim());
          }
          return;
        }

        if (check.equals("SESSION-MAX-INACTIVE-INTERVAL"))
        {
          getHttpSession().setMaxInactiveInterval(Integer.parseInt(value.trim()));
          return;
        }

        if (check.startsWith("SESSION-ATTRIBUTE-"))
        {
          // An empty or blank value removes the attribute instead of storing "".
          if (value.trim().length() == 0)
          {
            getHttpSession().removeAttribute(name.substring(18));
          }
          else
          {
            getHttpSession().setAttribute(name.substring(18), value.trim());
          }
          return;
        }

        if (check.equals("SESSION-INVALIDATE"))
        {
          // The session is invalidated only when RuntimeEnvironment.isParameterValue accepts the
          // value.
          if (RuntimeEnvironment.isParameterValue(value))
          {
            getHttpSession().invalidate();
          }
          return;
        }
      }
    }
    catch (Exception ignore)
    {
    }

    // Also reached after any exception above.
    RuntimeEnvironment.setGlobalParameter(name, value);
  }

  /**
   * Console, system and current output go to the process console, not to the HTTP response.
   */
  public IO console()
  {
    return IO.system();
  }

  public IO system()
  {
    return IO.system();
  }

  public IO syserr()
  {
    return IO.syserr();
  }

  public IO printer()
  {
    return IO.printer();
  }

  public IO current()
  {
    return IO.system();
  }

  /**
   * Servlet, session and default IO all return the shared screen, so output reaches the response
   * writer.
   */
  public IO servlet()
  {
    return SERVLET;
  }
  
  public IO session()
  {
    return SERVLET;
  }

  public IO defaultio()
  {
    return SERVLET;
  }
}
