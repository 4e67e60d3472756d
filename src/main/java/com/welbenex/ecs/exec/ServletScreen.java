package com.welbenex.ecs.exec;

import com.welbenex.term.ScreenHandler;
import com.welbenex.term.ServletHandler;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Screen I/O for servlets: output goes through a ServletHandler and
 * external forms are filled in from the HTTP request parameters.
 */
public class ServletScreen extends XOpenScreen
{
  public final static boolean debugMode = false;

  public ServletScreen()
  {
    super();
  }

  public ServletScreen(boolean servletLogging)
  {
    super();
    this.servletLogging = servletLogging;
  }

  /**
   * There is one handler per screen, created on first use whatever hasGUI says.
   */
  private ServletHandler currentServletHandler = null;
  private boolean servletLogging = false;

  protected ScreenHandler initializeTerm(boolean hasGUI)
  {
    if (currentServletHandler == null)
    {
      return currentServletHandler = new ServletHandler();
    }
    return currentServletHandler;
  }

  public void setObject(Object o)
  {
    initializeTerm(false);
    currentServletHandler.setObject(o);
  }

  private Object httpServletRequest = null;

  public void setObject(Object o, Object request)
  {
    setObject(o);
    // Kept for filling in external forms. The writer goes to the handler.
    httpServletRequest = request;
  }

  public Object getObject()
  {
    return currentServletHandler.getObject();
  }

  /**
   * The new screen has no handler, no request and no logging.
   */
  public IO newInstance(String title)
  {
    return new ServletScreen();
  }

  /**
   * Fill in the identified variables from the request parameters.
   * This method can be reimplemented in subclasses.
   */
  protected void fillInIdentifiers(Variable v, Object httpServletRequestObject)
  {
    HttpServletRequest httpServletRequest = (HttpServletRequest) httpServletRequestObject;
    Variable child = null;

    // Siblings are walked in a loop and children recursively. A missing parameter or a failed move
    // leaves the field as spaces.
    while (v != null) {
      if (v.isIdentified()) {
        try {
          String result = httpServletRequest.getParameter(v.getIdentifier());
          if (result == null) {
            v.moveSpaces();
          } else {
            v.move(result);
          }
        } catch (Exception parameterException) {
          v.moveSpaces();
        }
      }

      child = v.getChild();
      if (child != null) {
        fillInIdentifiers(child, httpServletRequest);
      }

      v = v.getSibling();
    }
  }

  /**
   * If this is an external form, fill in the
   * identified variables.
   * This method can be reimplemented in subclasses.
   */
  protected boolean acceptExternalForm(Variable v, float line, float column)
  {
    try {
      // Failures are ignored. Always returns true, so external forms never reach the base accept.
      fillInIdentifiers(v, httpServletRequest);
    } catch (Exception exception) {
    }
    return true;
  }

  public synchronized boolean accept(Variable v, float line, float column)
  {
    if (v != null) {
      if (v.isExternalForm()) {
        return acceptExternalForm(v, line, column);
      }
    }
    return super.accept(v, line, column);
  }

  public synchronized boolean display(String text)
  {
    if (this.servletLogging) 
    {
      // Logs the full page text to standard output.
      System.out.println("ServletLog: display to HTML page: '" + text + "'");
    }
    return super.display(text);
  }
}
