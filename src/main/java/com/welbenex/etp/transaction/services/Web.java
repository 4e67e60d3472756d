package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Web extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Web {
	public static final boolean PEDANTIC_SCHEME_VERIFICATION = false;
	protected String							docToken;
	
	private HttpServletRequest					httpServletRequest;
	private HttpServletResponse					httpServletResponse;
	private Enumeration<String>					headerNames;
	private Enumeration<String>					parameterNames;
	private TransactionReader					reader;
	private TransactionInputStream				inputStream;
	private TransactionWriter					writer;
	private TransactionOutputStream				outputStream;
	private Cookie[]							cookies;
	private int									cookieCounter		= -1;
	
	private Document							documentService;
	private boolean								schemeHttp;
	private boolean								noTruncateReceive;

	
	private char toCookieChar(int index) {
		// Standard base64 alphabet
		if (index >= 0 && index <= 25) {
			return (char) ('A' + index);
		}
		if (index >= 26 && index <= 51) {
			return (char) ('a' + (index - 26));
		}
		if (index >= 52 && index <= 61) {
			return (char) ('0' + (index - 52));
		}
		if (index == 62) {
			return '+';
		}
		if (index == 63) {
			return '/';
		}
		return '=';
	}
	
	private int fromCookieChar(char ch) {
		// Standard base64 alphabet
		if (ch >= 'A' && ch <= 'Z') {
			return ch - 'A';
		}
		if (ch >= 'a' && ch <= 'z') {
			return ch - 'a' + 26;
		}
		if (ch >= '0' && ch <= '9') {
			return ch - '0' + 52;
		}
		if (ch == '+') {
			return 62;
		}
		if (ch == '/') {
			return 63;
		}
		return 0;
	}
	
	
	private String toCookieValue(String value) {
		return value;
	}
	
	private String fromCookieValue(String value) {
		return value;
	}
	
	
	private HttpServletRequest getHttpServletRequest(TransactionEnvironment env) {
		if (httpServletRequest == null) {
			httpServletRequest = (HttpServletRequest) env.getObject("http.servlet.request");
		}
		return httpServletRequest;
	}

	private HttpServletResponse getHttpServletResponse(TransactionEnvironment env) {
		String scheme;
		if (httpServletResponse == null) {
			httpServletResponse = (HttpServletResponse) env.getObject("http.servlet.response");
			if (httpServletRequest != null) {
				scheme = httpServletRequest.getScheme();
				if (scheme != null) {
					scheme = scheme.toLowerCase();
				} else {
					scheme = "unknown";
				}
				schemeHttp = scheme.startsWith("http");
			}
		}
		return httpServletResponse;
	}

	private HttpServletRequest verifyServletRequest(TransactionEnvironment env) {
		HttpServletRequest	httpServletRequest = getHttpServletRequest(env);
		if (httpServletRequest == null) {
			throw new TransactionException(TransactionException.INVREQ, 1);
		}
		return httpServletRequest;
	}
	
	
	@Override
	public void startBrowseHeader(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		HttpServletRequest	httpServletRequest = verifyServletRequest(env);
		headerNames = httpServletRequest.getHeaderNames();
	}
	
	
	@Override
	public void readHeader(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		String					httpHeader;
		boolean					lengerr;
		HttpServletRequest		httpServletRequest;
		Enumeration<String>		e;
		boolean					found;
		Object					check;
		String					value;
		int						index;
		int						httpHeaderTag;
		int						nameLengthTag;
		int						nameLength;
		int						valueTag;
		int						valueLengthTag;
		int						valueLength;
		int						indexTag;
		
		httpServletRequest = verifyServletRequest(env);
		
		httpHeader = null;
		index = -1;
		httpHeaderTag = tags.indexOf("HTTPHEADER");
		nameLengthTag = tags.indexOf("NAMELENGTH");
		if (httpHeaderTag >= 0) {
			httpHeader = ParameterParser.toString(params[httpHeaderTag]);
			if (httpHeader != null) {
				if (nameLengthTag >= 0) {
					nameLength = ParameterParser.toInt(params[nameLengthTag]);
					if (nameLength >= 0) {
						if ((nameLength != httpHeader.length()) && (nameLength < httpHeader.length())) {
							httpHeader = httpHeader.substring(0, nameLength);
						}
					}
				}
			}
		}
		if (httpHeader == null) {
			httpHeader = "";
		}
		lengerr = false;
		valueTag = tags.indexOf("VALUE");
		valueLengthTag = tags.indexOf("VALUELENGTH");
		valueLength = -1;
		if (valueLengthTag >= 0) {
			valueLength = ParameterParser.toInt(params[valueLengthTag]);
			if (valueLength <= 0) {
				throw new TransactionException(TransactionException.LENGERR, 1);
			}
		}
		indexTag = tags.indexOf("INDEX");
		if (indexTag >= 0) {
			index = ParameterParser.toInt(params[indexTag]);
		} else {
			index = -1;
		}
		
		value = null;
		if (index >= 0) {
			int originalIndex = index;
			e = httpServletRequest.getHeaders(httpHeader);
			found = false;
			while ((found = e.hasMoreElements()) && (index > 0)) {
				e.nextElement();
				index--;
			}
			if (!found) {
				throw new TransactionException(TransactionException.NOTFND, 100 + originalIndex);
			}
			check = e.nextElement();
			if (check != null) {
				value = check.toString();
			} else {
				throw new TransactionException(TransactionException.NOTFND, 100 + originalIndex);
			}
		} else {
			value = httpServletRequest.getHeader(httpHeader);
			if (value == null) {
				throw new TransactionException(httpHeader, TransactionException.NOTFND, 1);
			}
		}
		if (value == null) {
			value = "";
		}
		if (valueLength >= 0) {
			((IDatatype) params[valueLengthTag]).fromInt(value.length());
			if (value.length() > valueLength) {
				lengerr = true;
				value = value.substring(0, valueLength);
			}
		}
		((IDatatype) params[valueTag]).fromText(value);
		if (lengerr) {
			throw new TransactionException(TransactionException.LENGERR, 2);
		}
	}
	
	
	@Override
	public void readNextHeader(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		String					httpHeader;
		Object					httpHeaderObject;
		int						lengerr;
		HttpServletRequest		httpServletRequest;
		String					value;
		int						httpHeaderTag;
		int						nameLengthTag;
		int						nameLength;
		int						valueTag;
		int						valueLengthTag;
		int						valueLength;
		
		httpServletRequest = verifyServletRequest(env);
		if (headerNames == null) {
			throw new TransactionException(TransactionException.INVREQ, 4);
		}
		if (!headerNames.hasMoreElements()) {
			throw new TransactionException(TransactionException.ENDFILE);
		}
		
		httpHeaderObject = headerNames.nextElement();
		if (httpHeaderObject == null) {
			throw new TransactionException(TransactionException.ENDFILE);
		}
		lengerr = 0;
		httpHeader = httpHeaderObject.toString();
		
		httpHeaderTag = tags.indexOf("HTTPHEADER");
		nameLengthTag = tags.indexOf("NAMELENGTH");
		nameLength = -1;
		if (nameLengthTag >= 0) {
			nameLength = ParameterParser.toInt(params[nameLengthTag]);
			if (nameLength < 0) {
				lengerr = 1;
				nameLength = 0;
			}
			((IDatatype) params[nameLengthTag]).fromInt(httpHeader.length());
			if (httpHeader.length() > nameLength) {
				if (lengerr == 0) {
					lengerr = 4;
				}
				httpHeader = httpHeader.substring(0, nameLength);
			}
		}
		if (httpHeaderTag >= 0) {
			((IDatatype) params[httpHeaderTag]).fromText(httpHeader);
		}
		
		valueTag = tags.indexOf("VALUE");
		valueLengthTag = tags.indexOf("VALUELENGTH");
		valueLength = -1;
		if (valueLengthTag >= 0) {
			valueLength = ParameterParser.toInt(params[valueLengthTag]);
			if (valueLength <= 0) {
				throw new TransactionException(TransactionException.LENGERR, 1);
			}
		}
		value = httpServletRequest.getHeader(httpHeader);
		if (value == null) {
			throw new TransactionException(TransactionException.NOTFND, 1);
		}
		if (valueLength >= 0) {
			((IDatatype) params[valueLengthTag]).fromInt(value.length());
			if (value.length() > valueLength) {
				if (lengerr == 0) {
					lengerr = 5;
				}
				value = value.substring(0, valueLength);
			}
		}
		((IDatatype) params[valueTag]).fromText(value);
		if (lengerr != 0) {
			throw new TransactionException(TransactionException.LENGERR, lengerr);
		}
	}
	
	
	@Override
	public void endBrowseHeader(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		if (headerNames == null) {
			verifyServletRequest(env);
			throw new TransactionException(TransactionException.INVREQ, 4);
		}
		headerNames = null;
	}


	@Override
	public void startBrowseField(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		HttpServletRequest	httpServletRequest = verifyServletRequest(env);
		parameterNames = httpServletRequest.getParameterNames();
	}


	@Override
	public void readField(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		HttpServletRequest	httpServletRequest = verifyServletRequest(env);
		String				field;
		String				value;
		
		field = ParameterParser.getString(tags, params, "FORMFIELD", "NAMELENGTH");
		if (field != null) {
			value = httpServletRequest.getParameter(field);
			if (value == null) {
				value = httpServletRequest.getParameter(field.trim());
			}
			if (value != null) {
				ParameterParser.setString(tags, params, "VALUE", "VALUELENGTH", value);
			} else {
				throw new TransactionException(TransactionException.NOTFND, 1);
			}
		}
	}


	@Override
	public void readNextField(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		HttpServletRequest	httpServletRequest = verifyServletRequest(env);
		Object				fieldObject;
		String				field;
		String				value;
		
		if (parameterNames == null) {
			throw new TransactionException(TransactionException.INVREQ, 4);
		}
		if (!parameterNames.hasMoreElements()) {
			throw new TransactionException(TransactionException.ENDFILE);
		}
		fieldObject = parameterNames.nextElement();
		if (fieldObject == null) {
			throw new TransactionException(TransactionException.ENDFILE);
		}
		
		field = fieldObject.toString();
		ParameterParser.setString(tags, params, "FORMFIELD", "NAMELENGTH", field);
		
		value = httpServletRequest.getParameter(field);
		if (value != null) {
			ParameterParser.setString(tags, params, "VALUE", "VALUELENGTH", value);
		} else {
			throw new TransactionException(TransactionException.NOTFND, 1);
		}
	}


	@Override
	public void endBrowseField(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		if (parameterNames == null) {
			verifyServletRequest(env);
			throw new TransactionException(TransactionException.INVREQ, 4);
		}
		parameterNames = null;
	}


	@Override
	public void startBrowseCookie(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		HttpServletRequest	httpServletRequest = verifyServletRequest(env);
		cookies = httpServletRequest.getCookies();
		if (cookies == null) {
			cookies = new Cookie[0];
		}
		cookieCounter = 0;
	}


	@Override
	public void readCookie(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		HttpServletRequest	httpServletRequest = verifyServletRequest(env);
		String				field;
		Cookie				cookie;
		String				name;
		
		if (cookies == null) {
			cookies = httpServletRequest.getCookies();
		}
		field = ParameterParser.getString(tags, params, "COOKIE", "NAMELENGTH");
		if (field != null) {
			cookie = null;
			if (cookies != null) {
				name = null;
				for (int i = 0; i < cookies.length; i++) {
					if (cookies[i] != null) {
						name = cookies[i].getName();
						if (name.equals(field)) {
							cookie = cookies[i];
							break;
						}
					}
				}
			}
			if (cookie != null) {
				getCookie(cookie, env, tags, params);
			} else {
				throw new TransactionException(field, TransactionException.NOTFND, 1);
			}
		}
	}
	
	
	private void getCookie(
			Cookie	cookie,
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		int version;
		String value;
		int index;
		
		value = null;
		index = 0;
		
		value = cookie.getComment();
		if (value == null) {
			value = "";
		}
		ParameterParser.setString(tags, params, "COMMENT", "COMMENTLENGTH", value);
		
		value = cookie.getDomain();
		if (value == null) {
			value = "";
		}
		ParameterParser.setString(tags, params, "DOMAIN", "DOMAINLENGTH", value);
		
		index = tags.indexOf("MAXAGE");
		if (index >= 0) {
			((IDatatype) params[index]).fromInt(cookie.getMaxAge());
		}
		value = cookie.getPath();
		if (value == null) {
			value = "";
		}
		ParameterParser.setString(tags, params, "PATH", "PATHLENGTH", value);
		
		index = tags.indexOf("SECURE");
		if (index >= 0) {
			((IDatatype) params[index]).fromInt(cookie.getSecure() ? 194 : 196);
		}
		
		version = cookie.getVersion();
		value = cookie.getValue();
		if (value == null) {
			value = "";
		}
		if (version < 1) {
			value = fromCookieValue(value);
		}
		ParameterParser.setString(tags, params, "VALUE", "VALUELENGTH", value);
		
		index = tags.indexOf("VERSION");
		if (index >= 0) {
			((IDatatype) params[index]).fromInt(cookie.getVersion());
		}
	}
	
	
	@Override
	public void readNextCookie(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
	) {
		HttpServletRequest	httpServletRequest = verifyServletRequest(env);
		String				name;
		Cookie				cookie;
		
		if (cookies == null) {
			cookies = httpServletRequest.getCookies();
		}
		cookie = null;
		if (cookies != null) {
			if (cookieCounter < cookies.length) {
				if (cookieCounter < 0) {
					throw new TransactionException("WEB READNEXT COOKIE had no WEB STARTBROWSE COOKIE", TransactionException.INVREQ, 4);
				}
				cookie = cookies[cookieCounter];
				cookieCounter++;
				if (cookie != null) {
					getCookie(cookie, env, tags, params);
					name = cookie.getName();
					ParameterParser.setString(tags, params, "COOKIE", "NAMELENGTH", name);
				} else {
					throw new TransactionException("No more cookies", TransactionException.ENDFILE);
				}
			} else {
				throw new TransactionException("No more cookies", TransactionException.ENDFILE);
			}
		} else {
			throw new TransactionException("WEB READNEXT COOKIE had no WEB STARTBROWSE COOKIE", TransactionException.INVREQ, 4);
		}
	}


	@Override
	public void endBrowseCookie(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		if (cookieCounter < 0) {
			verifyServletRequest(env);
			throw new TransactionException("WEB ENDBROWSE COOKIE had no WEB STARTBROWSE COOKIE", TransactionException.INVREQ, 4);
		}
		cookies = null;
		cookieCounter = -1;
	}


	@Override
	public void extract(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
	) {
		HttpServletRequest	httpServletRequest;
		String				value;
		Object				check;
		StringBuffer		valueBuffer;
		int					lengthTag;
		int					maxLength;
		int					valueTag;
		int					intValue;
		boolean				isSecure;

		int requestTypeTag = tags.indexOf("REQUESTTYPE");
		if (requestTypeTag >= 0 ) {
			httpServletRequest = getHttpServletRequest(env);
			if (httpServletRequest != null) {
				((IDatatype) params[requestTypeTag]).fromInt(2000);
			} else {
				((IDatatype) params[requestTypeTag]).fromInt(2001);
			}
		}
		
		lengthTag = -1;
		maxLength = 0;
		value = null;
		valueTag = 0;
		
		valueTag = tags.indexOf("HTTPMETHOD");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("METHODLENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("METHODLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getMethod();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("METHODLENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}
		
		valueTag = tags.indexOf("HTTPVERSION");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("VERSIONLEN");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("VERSIONLEN less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getProtocol();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("VERSIONLEN insufficient buffer size", TransactionException.LENGERR);
			}
		}
		
		valueTag = tags.indexOf("PATH");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("PATHLENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("PATHLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getPathInfo();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("PATHLENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}
		
		valueTag = tags.indexOf("AUTHTYPE");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("AUTHLENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("AUTHLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getAuthType();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("AUTHLENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("CONTEXTPATH");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("CONTEXTPATHLENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("CONTEXTPATHLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getContextPath();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("CONTEXTPATHLENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("PATHTRANSLATED");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("PATHTRANSLATEDLENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("PATHTRANSLATEDLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getPathTranslated();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("PATHTRANSLATEDLENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("QUERYSTRING");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("QUERYSTRLENGTH");
			if (lengthTag < 0) {
				lengthTag = tags.indexOf("QUERYSTRINGLENGTH");
			}
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("QUERYSTRINGLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getQueryString();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				String message = "QUERYSTRINGLENGTH insufficient buffer size, "
						+ "value.length=" + value.length()
						+ ", maxLength=" + maxLength
						+ ", value='" + value + "'";
				throw new TransactionException(message, TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("REMOTEUSER");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("REMOTEUSERLENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("REMOTEUSERLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getRemoteUser();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("REMOTEUSERLENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("REQUESTEDSESSIONID");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("REQUESTEDSESSIONIDLENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("REQUESTEDSESSIONIDLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getRequestedSessionId();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("REQUESTEDSESSIONIDLENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("REQUESTURI");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("REQUESTURILENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("REQUESTURILENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getRequestURI();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("REQUESTURILENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("REQUESTURL");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("REQUESTURLLENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("REQUESTURLLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			valueBuffer = httpServletRequest.getRequestURL();
			if (valueBuffer == null) {
				value = "";
			} else {
				value = valueBuffer.toString();
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("REQUESTURLLENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("SERVLETPATH");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("SERVLETPATHLENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("SERVLETPATHLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getServletPath();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("SERVLETPATHLENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("CHARACTERENCODING");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("CHARACTERENCODINGLENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("CHARACTERENCODINGLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getCharacterEncoding();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("CHARACTERENCODINGLENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("CONTENTLENGTH");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			intValue = httpServletRequest.getContentLength();
			((IDatatype) params[valueTag]).fromInt(intValue);
		}

		valueTag = tags.indexOf("CONTENTTYPE");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("CONTENTTYPELENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("CONTENTTYPELENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getContentType();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("CONTENTTYPELENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("LOCALE");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("LOCALELENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("LOCALELENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			check = httpServletRequest.getLocale();
			if (check == null) {
				value = null;
			} else {
				value = String.valueOf(check);
			}
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("LOCALELENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("PROTOCOL");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("PROTOCOLLENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("PROTOCOLLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getProtocol();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("PROTOCOLLENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("REMOTEADDR");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("REMOTEADDRLENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("REMOTEADDRLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getRemoteAddr();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("REMOTEADDRLENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("REMOTEHOST");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("REMOTEHOSTLENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("REMOTEHOSTLENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getRemoteHost();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("REMOTEHOSTLENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("SCHEME");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("SCHEMELENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("SCHEMELENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getScheme();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("SCHEMELENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("SERVERNAME");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			lengthTag = tags.indexOf("SERVERNAMELENGTH");
			if (lengthTag >= 0) {
				maxLength = ParameterParser.toInt(params[lengthTag]);
				if (maxLength < 0) {
					throw new TransactionException("SERVERNAMELENGTH less than 0", TransactionException.LENGERR, 1);
				}
			} else {
				maxLength = Integer.MAX_VALUE;
			}
			value = httpServletRequest.getServerName();
			if (value == null) {
				value = "";
			}
			((IDatatype) params[valueTag]).fromText(value);
			if (lengthTag >= 0) {
				((IDatatype) params[lengthTag]).fromInt(value.length());
			}
			if (value.length() > maxLength) {
				throw new TransactionException("SERVERNAMELENGTH insufficient buffer size", TransactionException.LENGERR);
			}
		}

		valueTag = tags.indexOf("SERVERPORT");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			intValue = httpServletRequest.getServerPort();
			((IDatatype) params[valueTag]).fromInt(intValue);
		}

		valueTag = tags.indexOf("SECURE");
		if (valueTag >= 0) {
			httpServletRequest = verifyServletRequest(env);
			isSecure = httpServletRequest.isSecure();
			((IDatatype) params[valueTag]).fromInt(isSecure ? 1030 : 1031);
		}
	}
	
	
	@Override
	public void receive(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		int						clientCodePageTag;
		boolean					text;
		int						total;
		boolean					binary;
		int						hostCodePageTag;
		int						lengthTag;
		boolean					lengerr;
		int						maxLengthTag;
		int						maxLength;
		
		HttpServletRequest	httpServletRequest = verifyServletRequest(env);
		
		lengthTag = tags.indexOf("LENGTH");
		maxLengthTag = tags.indexOf("MAXLENGTH");
		maxLength = -1;
		if (maxLengthTag >= 0) {
			maxLength = ParameterParser.toInt(params[maxLengthTag]);
		}
		
		int typeTag = tags.indexOf("TYPE");
		
		clientCodePageTag = tags.indexOf("CLNTCODEPAGE");
		if (clientCodePageTag < 0) {
			clientCodePageTag = tags.indexOf("CLIENTCODEPAGE");
		}
		hostCodePageTag = tags.indexOf("HOSTCODEPAGE");
		text = (clientCodePageTag >= 0) || (hostCodePageTag >= 0);
		text |= tags.contains("TEXT");
		if (!text) {
			binary = tags.contains("BINARY");
			if (binary) {
				text = false;
			}
		}
		
		// Obtain reader or input stream
		if ((reader == null) && (inputStream == null)) {
			if (text) {
				try {
					reader = new TransactionReader(httpServletRequest.getReader());
				} catch (IOException e) {}
				if (reader == null) {
					throw new TransactionException(TransactionException.INVREQ, 1);
				}
			} else {
				try {
					inputStream = new TransactionInputStream(httpServletRequest.getInputStream());
				} catch (IOException e) {}
				if (inputStream == null) {
					throw new TransactionException(TransactionException.INVREQ, 1);
				}
			}
		} else if (!noTruncateReceive) {
			if (inputStream != null) {
				inputStream.rollback();
			} else if (reader != null) {
				reader.rollback();
			}
		}
		
		noTruncateReceive = tags.contains("NOTRUNCATE");
		
		// Read the data requested
		
		int setTag = tags.indexOf("SET");
		int intoTag = tags.indexOf("INTO");
		int intoLength = -1;
		if (intoTag >= 0) {
			intoLength = ((IDatatype) params[intoTag]).getLength();
			if (maxLength < 0) {
				maxLength = intoLength;
			} else if (maxLength > intoLength) {
				maxLength = intoLength;
			}
		}
		
		lengerr = false;
		total = 0;
		if (inputStream != null) {
			byte memory[] = null;
			total = 0;
			try {
				memory = inputStream.readBytes(maxLength);
				if (memory != null) {
					total = memory.length;
				}
			} catch (IOException e) {
				throw new TransactionException(e);
			}
			if (intoTag >= 0) {
				((IDatatype) params[intoTag]).fromByteArray(memory);
			} else if (setTag >= 0) {
				params[setTag] = memory;
			}
		} else if (reader != null) {
			char memory[] = null;
			total = 0;
			try {
				memory = reader.getChars(maxLength);
				if (memory != null) {
					total = memory.length;
				}
			} catch (IOException e) {
				throw new TransactionException(e);
			}
			if (intoTag >= 0) {
				((IDatatype) params[intoTag]).fromText(new String(memory));
			} else if (setTag >= 0) {
				params[setTag] = (new String(memory)).getBytes();
			}
		}
		
		// Report the results
		
		if (lengthTag >= 0) {
			((IDatatype) params[lengthTag]).fromInt(total);
		}
		if (typeTag >= 0) {
			((IDatatype) params[typeTag]).fromInt(2000);
		}

		if (lengerr) {
			throw new TransactionException(TransactionException.LENGERR);
		}
	}


	@Override
	public void retrieve(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		HttpServletRequest	httpServletRequest = getHttpServletRequest(env);
		if (httpServletRequest == null) {
			throw new TransactionException(TransactionException.INVREQ, 1);
		}

		if (docToken == null) {
			throw new TransactionException("WEB RETRIEVE had no prior WEB SEND", TransactionException.INVREQ, 2);
		}

		int index = tags.indexOf("DOCTOKEN");
		if (index >= 0) {
			((IDatatype) params[index]).fromText(docToken);
		}
	}
	
	
	@Override
	public void send(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		int				index;
		String			contentType;
		String			textString;
		HttpServletResponse	httpServletResponse = getHttpServletResponse(env);
		int textIndex, htmlIndex;
		
		if (httpServletResponse == null) {
			throw new TransactionException(TransactionException.INVREQ, 1);
		}
		
		contentType = ParameterParser.getString(tags, params, "CONTENTTYPE", "CONTENTTYPELENGTH");
		if (contentType != null) {
			httpServletResponse.setContentType(contentType);
		}
		
		boolean line = false;
		textIndex = tags.indexOf("TEXT");
		if (textIndex < 0) {
			textIndex = tags.indexOf("TEXTLINE");
			if (textIndex >= 0) {
				line = true;
			}
		}
		
		htmlIndex = tags.indexOf("HTML");
		if (htmlIndex < 0) {
			htmlIndex = tags.indexOf("HTMLLINE");
			if (htmlIndex >= 0) {
				line = true;
			}
		}

		docToken = null;
		index = tags.indexOf("DOCTOKEN");
		if (index >= 0) {
			docToken = ParameterParser.toString(params[index]);
		} else if (textIndex >= 0) {
			textString = ParameterParser.toString(params[textIndex]);
			index = tags.indexOf("TEXTLENGTH");
			if (index >= 0) {
				int length = ParameterParser.toInt(params[index]);
				if ((length >= 0) && (length < textString.length())) {
					textString = textString.substring(0, length);
				}
			}

			textString = escape(textString);
		
			if (textString != null) {
				try {
					if ((writer == null) && (outputStream == null)) {
						writer = new TransactionWriter(httpServletResponse.getWriter());
					}
					if (writer != null) {
						if (line) {
							writer.write(textString+"<br/>");
						} else {
							writer.write(textString);
						}
					} else if (outputStream != null) {
						outputStream.write(textString);
					}
				} catch (Throwable t) {
					throw new TransactionException(t, TransactionException.INVREQ, 3);
				}
			}
		} else if (htmlIndex >= 0) {
			textString = ParameterParser.toString(params[htmlIndex]);
			index = tags.indexOf("HTMLLENGTH");
			if (index >= 0) {
            	int length = ParameterParser.toInt(params[index]);
            	if ((length >= 0) && (length < textString.length())) {
            		textString = textString.substring(0, length);
            	}
			}
			
			if (textString != null) {
				try {
					if ((writer == null) && (outputStream == null)) {
						writer = new TransactionWriter(httpServletResponse.getWriter());
					}
					if (writer != null) {
						if (line) {
							writer.write(textString+"<br/>");
						} else {
							writer.write(textString);
						}
					} else if (outputStream != null) {
						outputStream.write(textString);
					}
				} catch (Throwable t) {
					throw new TransactionException(t, TransactionException.INVREQ, 3);
				}
			}
		}
		
		String statusText = ParameterParser.getString(tags, params, "STATUSTEXT", "LENGTH");
		int statusCode = -1;
		index = tags.indexOf("STATUSCODE");
		if (index >= 0) {
			statusCode = ParameterParser.toInt(params[index]);
		}
		
		if (statusText != null) {
			try {
				httpServletResponse.sendError(statusCode, statusText);
			} catch (IOException e) {
				throw new TransactionException(e, TransactionException.INVREQ, 2);
			}
		} else if (statusCode >= 0) {
			httpServletResponse.setStatus(statusCode);
		} else if (docToken != null) {
			UserDocument document = getUserDocument(env, docToken);
			
			if (document == null) {
				throw new TransactionException("Could not obtain document (" + docToken + ")", TransactionException.NOTFND, 1);
			}
			
			try {
				if (writer == null) {
					writer = new TransactionWriter(httpServletResponse.getWriter());
				}
				document.retrieve(true, null, writer);
			} catch (Throwable e) {
				throw new TransactionException(e, "Error in document send", TransactionException.INVREQ, 2);
			}
		}
	}
	
	
	protected UserDocument getUserDocument(
			TransactionEnvironment env,
			String docToken
		) {
		if (documentService == null) {
			documentService = (Document) env.obtainServiceDocument(null);
		}
		return (documentService.getUserDocument(docToken));
	}
	
	
	@Override
	public void write(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
		) {
		Cookie			cookie;
		String			header;
		String			value;
		String			cookieName;
		int				index;
		int				version;
		int				secure;
		boolean			accumulate;
		
		httpServletResponse = getHttpServletResponse(env);
		if (httpServletResponse == null) {
			throw new TransactionException(TransactionException.INVREQ);
		}
		
		header = null;
		value = null;
		cookieName = null;
		
		index = tags.indexOf("HTTPHEADER");
		if (index >= 0) {
			header = ParameterParser.toString(params[index]);
			int nameLengthTag = tags.indexOf("NAMELENGTH");
			if (nameLengthTag >= 0) {
				int nameLength = ParameterParser.toInt(params[nameLengthTag]);
				if ((nameLength >= 0) && (nameLength < header.length())) {
					header = header.substring(0,nameLength);
				}
			}
		}
		if (index < 0) {
			index = tags.indexOf("COOKIE");
			if (index >= 0) {
				cookieName = ParameterParser.toString(params[index]);
            	int nameLengthTag = tags.indexOf("NAMELENGTH");
            	if (nameLengthTag >= 0) {
            		int nameLength = ParameterParser.toInt(params[nameLengthTag]);
            		if ((nameLength >= 0) && (nameLength < cookieName.length())) {
            			cookieName = cookieName.substring(0,nameLength);
            		}
            	}
			}
		}
		
		index = tags.indexOf("VALUE");
		if (index >= 0) {
			value = ParameterParser.toString(params[index]);
			int valueLengthTag = tags.indexOf("VALUELENGTH");
			if (valueLengthTag >= 0) {
				int valueLength = ParameterParser.toInt(params[valueLengthTag]);
				if ((valueLength >= 0) && (valueLength < value.length())) {
					value = value.substring(0,valueLength);
				}
			}
		}
		
		accumulate = tags.contains("ACCUMULATE");
		if (header != null) {
			if (accumulate) {
				httpServletResponse.addHeader(header, value);
			} else {
				httpServletResponse.setHeader(header, value);
			}
		} else if (cookieName != null) {
			
			// Create the desired cookie
			
			index = 0;
			version = -1;
			
			index = tags.indexOf("VERSION");
			if (index >= 0) {
				version = ParameterParser.toInt(params[index]);
			}
			
			if (version < 1) {
				value = toCookieValue(value);
			}
			cookie = new Cookie(cookieName, value);
			value = ParameterParser.getString(tags, params, "COMMENT", "COMMENTLENGTH");
			if (value != null) {
				cookie.setComment(value);
			}
			value = ParameterParser.getString(tags, params, "DOMAIN", "DOMAINLENGTH");
			if (value != null) {
				cookie.setDomain(value);
			}
			value = ParameterParser.getString(tags, params, "PATH", "PATHLENGTH");
			if (value != null) {
				cookie.setPath(value);
			}
			index = tags.indexOf("MAXAGE");
			if (index >= 0) {
				cookie.setMaxAge(ParameterParser.toInt(params[index]));
			}
			if (version >= 0) {
				cookie.setVersion(version);
			}
			index = tags.indexOf("SECURE");
			if (index >= 0) {
				secure = 194;
				if (params[index] != null) {
					secure = ParameterParser.toInt(params[index]);
				}
				cookie.setSecure(secure == 194);
			} else {
				index = tags.indexOf("NOSECURE");
				if (index >= 0) {
					cookie.setSecure(false);
				}
			}
			httpServletResponse.addCookie(cookie);
		}
	}
	
	
	@Override
	public void service(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
	) {
	}
	
	
	@Override
	public void prepare() throws TransactionException {
	}
	
	
	@Override
	public void abort() throws TransactionException {
	}


	@Override
	public void commit() throws TransactionException {
		try {
			if (inputStream != null) {
				inputStream.commit();
			}
			if (reader != null) {
				reader.commit();
			}
			if (writer != null) {
				writer.commit();
			}
			if (outputStream != null) {
				outputStream.commit();
			}
		} catch (IOException ioe) {
			throw new TransactionException(ioe);
		}
	}


	@Override
	public void rollback() throws TransactionException {
		if (inputStream != null) {
			inputStream.rollback();
		}
		if (reader != null) {
			reader.rollback();
		}
		if (writer != null) {
			writer.rollback();
		}
		if (outputStream != null) {
			outputStream.rollback();
		}
	}
	
	
	private void terminate() {
		httpServletRequest = null;
		httpServletResponse = null;
		reader = null;
		inputStream = null;
		writer = null;
		outputStream = null;
		cookies = null;
		cookieCounter = -1;
	}


	@Override
	public void end() {
		commit();
		terminate();
	}


	@Override
	public void abend() {
		rollback();
		terminate();
	}
	
	
	@Override
	public void dump(
			TransactionEnvironment env,
			TransactionTags tags,
			Object[] params
	) {
		super.dump(env, tags, params);
		
		String module = this.getClass().getName();
		
    	env.dump(module, "HTTP VERIFIED: " + schemeHttp);

    	env.dump(module, "DOCTOKEN: " + docToken);
    	env.dump(module, "HTTP-SERVLET-REQUEST: " + httpServletRequest);
    	env.dump(module, "HTTP-SERVLET-RESPONSE: " + httpServletResponse);
	}

	
    /**
     * Escape the text in the argument so as to make it appearable in a web page. The <code>escape</code>
     * method escapes the less-than, greater-than, ampersand and double-quote characters.
     * 
     * @param text          The text to be escaped
     * @return              The escaped text, or <code>null</code> if the text was <code>null</code>
     */

    private String escape(String text) {
    	int length;
    	
    	if (text == null) {
    		return null;
    	}
    	
    	StringBuffer result = new StringBuffer(text.length());
    	char ch = '\u0000';
    	
    	length = text.length();
    	for (int i=0; i < length; i++) {
    		ch = text.charAt(i);
    		switch (ch) {
    		case '&':
    			result.append("&amp;");
    			break;
    		case '<':
    			result.append("&lt;");
    			break;
    		case '>':
    			result.append("&gt;");
    			break;
    		case '\"':
    			result.append("&quot;");
    			break;
    		default:
    			result.append(ch);
    		}
    	}
    	
    	return result.toString();
    }


}
