/*
 * Stands in for a servlet context when no container is running. Attributes live in a concurrent
 * map, resources come from this class's own class loader, and log calls go to java.util.logging.
 * Lookups of servlets, filters, dispatchers, paths and settings answer null, zero or empty
 * collections, and setInitParameter only returns false. The calls that would add, create or
 * configure something throw the exception built by noContainer().
 */
package com.welbenex.etp.transaction.tn3270;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * The servlet context of a TN3270 server started in a process of its own by a web application
 * (TMServer external_tn3270): no container stands behind it. It holds attributes, finds resources
 * on the class path and logs; there are no servlets, filters, listeners, sessions or init
 * parameters, and adding one is refused.
 */
public class TN3270DummyServletContext implements ServletContext {

	/**
	 * Logger named after this class; the log methods send plain messages at INFO and messages with
	 * an exception at WARNING.
	 */
	private static final Logger LOG = Logger.getLogger(TN3270DummyServletContext.class.getName());

	/**
	 * ConcurrentHashMap refuses null keys and values, so setAttribute turns a null value into a
	 * removal, and a null name throws NullPointerException.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	/**
	 * Returns rather than throws, so each refusing method reads as throw noContainer() and the
	 * compiler sees no missing return value.
	 */
	private static UnsupportedOperationException noContainer() {
		return new UnsupportedOperationException("the TN3270 server runs outside a servlet container");
	}

	/**
	 * The empty string marks the root context.
	 */
	@Override public String getContextPath() { return ""; }
	@Override public ServletContext getContext(String uripath) { return null; }
	/**
	 * Together with the minor version this reports the Servlet 4.0 API, for both the supported and
	 * the effective version.
	 */
	@Override public int getMajorVersion() { return 4; }
	@Override public int getMinorVersion() { return 0; }
	@Override public int getEffectiveMajorVersion() { return 4; }
	@Override public int getEffectiveMinorVersion() { return 0; }
	@Override public String getMimeType(String file) { return null; }
	@Override public Set<String> getResourcePaths(String path) { return null; }
	/**
	 * ClassLoader resource names carry no leading slash, so one is stripped: "/templates/a.txt" is
	 * looked up as "templates/a.txt". An unknown name gives null, and a null path throws
	 * NullPointerException.
	 */
	@Override public URL getResource(String path) { return getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path); }
	/**
	 * Same path handling as getResource, returning an open stream the caller must close, or null.
	 */
	@Override public InputStream getResourceAsStream(String path) { return getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path); }
	@Override public RequestDispatcher getRequestDispatcher(String path) { return null; }
	@Override public RequestDispatcher getNamedDispatcher(String name) { return null; }
	@Override @Deprecated public Servlet getServlet(String name) { return null; }
	/**
	 * Empty enumerations rather than null, so callers can iterate without a null check.
	 */
	@Override @Deprecated public Enumeration<Servlet> getServlets() { return Collections.emptyEnumeration(); }
	@Override @Deprecated public Enumeration<String> getServletNames() { return Collections.emptyEnumeration(); }
	@Override public void log(String msg) { LOG.info(msg); }
	/**
	 * Deprecated variant with the arguments swapped, logged at WARNING like the method below.
	 */
	@Override @Deprecated public void log(Exception exception, String msg) { LOG.log(Level.WARNING, msg, exception); }
	@Override public void log(String message, Throwable throwable) { LOG.log(Level.WARNING, message, throwable); }
	@Override public String getRealPath(String path) { return null; }
	@Override public String getServerInfo() { return "ETP-TN3270-Server"; }
	/**
	 * There are no init parameters, and setInitParameter below reports false instead of storing
	 * one.
	 */
	@Override public String getInitParameter(String name) { return null; }
	@Override public Enumeration<String> getInitParameterNames() { return Collections.emptyEnumeration(); }
	@Override public boolean setInitParameter(String name, String value) { return false; }
	@Override public Object getAttribute(String name) { return attributes.get(name); }
	/**
	 * Enumerates the live key set, whose iterator is weakly consistent, so attributes changed
	 * meanwhile never cause a ConcurrentModificationException.
	 */
	@Override public Enumeration<String> getAttributeNames() { return Collections.enumeration(attributes.keySet()); }
	/**
	 * A null value means removal, as the servlet contract asks and as the map requires.
	 */
	@Override public void setAttribute(String name, Object object) { if (object == null) attributes.remove(name); else attributes.put(name, object); }
	@Override public void removeAttribute(String name) { attributes.remove(name); }
	@Override public String getServletContextName() { return "ETP-TN3270-Server"; }
	/**
	 * From here on, each method that would add or create a servlet, filter or listener throws.
	 */
	@Override public ServletRegistration.Dynamic addServlet(String servletName, String className) { throw noContainer(); }
	@Override public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) { throw noContainer(); }
	@Override public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) { throw noContainer(); }
	@Override public ServletRegistration.Dynamic addJspFile(String servletName, String jspFile) { throw noContainer(); }
	@Override public <T extends Servlet> T createServlet(Class<T> clazz) { throw noContainer(); }
	/**
	 * Registrations are never stored, so lookups give null and the maps are empty.
	 */
	@Override public ServletRegistration getServletRegistration(String servletName) { return null; }
	@Override public Map<String, ? extends ServletRegistration> getServletRegistrations() { return Collections.emptyMap(); }
	@Override public FilterRegistration.Dynamic addFilter(String filterName, String className) { throw noContainer(); }
	@Override public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) { throw noContainer(); }
	@Override public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) { throw noContainer(); }
	@Override public <T extends Filter> T createFilter(Class<T> clazz) { throw noContainer(); }
	@Override public FilterRegistration getFilterRegistration(String filterName) { return null; }
	@Override public Map<String, ? extends FilterRegistration> getFilterRegistrations() { return Collections.emptyMap(); }
	/**
	 * No session support: a null cookie config, empty tracking modes and, further down, a session
	 * timeout of zero.
	 */
	@Override public SessionCookieConfig getSessionCookieConfig() { return null; }
	@Override public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) { throw noContainer(); }
	@Override public Set<SessionTrackingMode> getDefaultSessionTrackingModes() { return Collections.emptySet(); }
	@Override public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() { return Collections.emptySet(); }
	@Override public void addListener(String className) { throw noContainer(); }
	@Override public <T extends EventListener> void addListener(T t) { throw noContainer(); }
	@Override public void addListener(Class<? extends EventListener> listenerClass) { throw noContainer(); }
	@Override public <T extends EventListener> T createListener(Class<T> clazz) { throw noContainer(); }
	@Override public JspConfigDescriptor getJspConfigDescriptor() { return null; }
	/**
	 * The loader of this class, not the thread's context loader, serves both resource methods
	 * above.
	 */
	@Override public ClassLoader getClassLoader() { return TN3270DummyServletContext.class.getClassLoader(); }
	@Override public void declareRoles(String... roleNames) { throw noContainer(); }
	@Override public String getVirtualServerName() { return null; }
	@Override public int getSessionTimeout() { return 0; }
	/**
	 * The setters for session and encoding settings throw, so those settings keep the values their
	 * getters return.
	 */
	@Override public void setSessionTimeout(int sessionTimeout) { throw noContainer(); }
	@Override public String getRequestCharacterEncoding() { return null; }
	@Override public void setRequestCharacterEncoding(String encoding) { throw noContainer(); }
	@Override public String getResponseCharacterEncoding() { return null; }
	@Override public void setResponseCharacterEncoding(String encoding) { throw noContainer(); }
}
