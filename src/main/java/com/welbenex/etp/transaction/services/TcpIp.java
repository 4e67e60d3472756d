/*
 * Fills tag-selected transaction parameters with facts about the HTTP request behind the
 * transaction: client and server names and addresses, connection security, protocol, port, and
 * fields of the client certificate. The servlet request is fetched from the transaction
 * environment under "http.servlet.request" on first use and kept in a field until end or abend
 * clears it. extractTcpIp writes the connection details. The public extractCertificate finds an
 * X.509 certificate among the request attributes and hands it to the protected overload, which
 * splits the issuer or subject name into its parts. Each output is written only when its tag is
 * present, and a missing request raises INVREQ.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

public class TcpIp extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TcpIp {

	/**
	 * Request cached for the current transaction; null until the first successful lookup and reset
	 * to null by terminate.
	 */
	private HttpServletRequest httpServletRequest;

	public TcpIp() {
	}

	/**
	 * Only looks the request up while the cache is empty, so later calls reuse the first request
	 * found. A null lookup is not cached and is retried on the next call.
	 */
	private HttpServletRequest getHttpServletRequest(TransactionEnvironment transactionEnvironment) {
		if (this.httpServletRequest==null) {
			this.httpServletRequest = (HttpServletRequest)transactionEnvironment.getObject("http.servlet.request");
		}
		return this.httpServletRequest;
	}

	protected byte[] addressNumber(String address) {
		int value = 0;
		byte[] result = new byte[4];
		int counter = 0;
		if (address!=null) {
			int addressLength = address.length();
			for(int i=0;i<addressLength;i++) {
				char ch = address.charAt(i);
				switch(ch) {
				default:
					break;
				case '0': case '1': case '2': case '3': case '4':
				case '5': case '6': case '7': case '8': case '9':
					value*= 10;
					value+= (ch-'0');
					break;
				case '.':
					result[counter] = (byte)value;
					counter++;
					value = 0;
					break;
				}
			}
		// The last group has no dot after it, so it is stored here.
		result[counter] = (byte)value;
		counter++;
		value = 0;
		}
		return result;
	}
	
	/**
	 * The request values are read up front. Each setString call passes one value tag together with
	 * its length tag.
	 */
	@Override
	public void extractTcpIp(TransactionEnvironment transactionEnvironment,TransactionTags transactionTags, Object[] transactionParameters) {
		HttpServletRequest httpServletRequest = this.getHttpServletRequest(transactionEnvironment);
		if (httpServletRequest==null) {
			throw new TransactionException(TransactionException.INVREQ);
		}
		String remoteAddr = httpServletRequest.getRemoteAddr();
		String remoteHost = httpServletRequest.getRemoteHost();
		String serverName = httpServletRequest.getServerName();
		int index = 0;
		boolean isSecure = httpServletRequest.isSecure();
		ParameterParser.setString(transactionTags,transactionParameters,"CLIENTNAME","CNAMELENGTH",remoteHost);
		ParameterParser.setString(transactionTags,transactionParameters,"SERVERNAME","SNAMELENGTH",serverName);
		ParameterParser.setString(transactionTags,transactionParameters,"CLIENTADDR","CADDRLENGTH",remoteAddr);
		// CLIENTADDRNU receives the four-byte form of the same client address string.
		index = transactionTags.indexOf("CLIENTADDRNU");
		if (index>=0) {
			byte[] addressNumber = this.addressNumber(remoteAddr);
			((IDatatype)transactionParameters[index]).fromByteArray(addressNumber);
		}
		// The server address comes from a local host lookup, not from the request. Any failure in
		// this block, including one raised while writing the parameters, is rethrown as
		// UNSUPPORTED_OPTION.
		if (transactionTags.contains("SERVERADDR")) {
			try {
				String serverAddress = InetAddress.getLocalHost().getHostAddress();
				ParameterParser.setString(transactionTags,transactionParameters,"SERVERADDR","SADDRLENGTH",serverAddress);
				index = transactionTags.indexOf("SERVERADDRNU");
				if (index>=0) {
					byte[] addressNumber = this.addressNumber(serverAddress);
					((IDatatype)transactionParameters[index]).fromByteArray(addressNumber);
				}
			} catch (Throwable t) {
				throw new TransactionException(t,"SERVERADDR not supported by this environment.", TransactionException.UNSUPPORTED_OPTION);
			}
		}
		index = transactionTags.indexOf("SSLTYPE");
		if (index>=0) {
			// 1030 (SSL) is the value for a secure connection, 1031 (NOSSL) for a plain one, and 1032 for a
			// secure one that carries a client certificate.
			int secureInteger = (isSecure?1030:1031);
			// A secure connection is raised to 1032 only when getCertificate returns a
			// certificate. Its INVREQ errors are caught and ignored, so SSLTYPE stays 1030 when no
			// certificate is found.
			if (isSecure) {
				try {
					X509Certificate certificate = this.getCertificate(httpServletRequest);
					if (certificate!=null) {
						secureInteger = 1032;
					}
				} catch (TransactionException te) {
				}
			}
			((IDatatype)transactionParameters[index]).fromInt(secureInteger);
		}
		index = transactionTags.indexOf("TCPIPSERVICE");
		if (index>=0) {
			((IDatatype)transactionParameters[index]).fromText(httpServletRequest.getProtocol());
		}
		// The same port is written as text under PORTNUMBER and as an integer under PORTNUMNU.
		int port = httpServletRequest.getServerPort();
		index = transactionTags.indexOf("PORTNUMBER");
		if (index>=0) {
			((IDatatype)transactionParameters[index]).fromText(String.valueOf(port));
		}
		index = transactionTags.indexOf("PORTNUMNU");
		if (index>=0) {
			((IDatatype)transactionParameters[index]).fromInt(port);
		}
	}
	
	/**
	 * Writes certificate fields to the tagged parameters and returns at once on null. CERTIFICATE
	 * has its array slot replaced by the signature bytes, and LENGTH receives their count.
	 * SERIALNUM receives the serial number's two's-complement bytes, with their count under
	 * SERIALNUMLEN. The ISSUER tag makes the name fields come from the issuer name rather than the
	 * subject name.
	 */
	protected void extractCertificate(X509Certificate certificate,TransactionTags transactionTags, Object[] transactionParameters) {
		if (certificate==null) {
			return;
		}
		int index = 0;
		boolean issuer = transactionTags.contains("ISSUER");
		index = transactionTags.indexOf("CERTIFICATE");
		if (index>=0) {
			byte[] certificatetBytes = certificate.getSignature();
			if (certificatetBytes==null) {
				certificatetBytes = new byte[0];
			}
			transactionParameters[index] = certificatetBytes;
			index = transactionTags.indexOf("LENGTH");
			if (index>=0) {
				((IDatatype)transactionParameters[index]).fromInt(certificatetBytes.length);
			}
		}
		index = transactionTags.indexOf("SERIALNUM");
		if (index>=0) {
			BigInteger serialNumber = certificate.getSerialNumber();
			if (serialNumber!=null) {
				byte[] serial = serialNumber.toByteArray();
				transactionParameters[index] = serial;
				index = transactionTags.indexOf("SERIALNUMLEN");
				if (index>=0) {
					((IDatatype)transactionParameters[index]).fromInt(serial.length);
				}
			}
		}
		// Each attribute is taken from the first place its key appears as "KEY=" or "KEY =". The
		// text after the key is trimmed and then cut at the first comma, or at the first slash
		// when there is no comma. For example, "CN=Alice, O=Org, C=US" gives cn "Alice", o "Org"
		// and c "US".
		String dn = null;
		if (issuer) {
			dn = certificate.getIssuerDN().getName();
		} else {
			dn = certificate.getSubjectDN().getName();
		}
		if (dn!=null) {
			int cnIndex = dn.indexOf("CN=");
			if (cnIndex<0) {
				cnIndex = dn.indexOf("CN =");
			}
			int cIndex = dn.indexOf("C=");
			if (cIndex<0) {
				cIndex = dn.indexOf("C =");
			}
			int stIndex = dn.indexOf("ST=");
			if (stIndex<0) {
				stIndex = dn.indexOf("ST =");
			}
			int lIndex = dn.indexOf("L=");
			if (lIndex<0) {
				lIndex = dn.indexOf("L =");
			}
			int oIndex = dn.indexOf("O=");
			if (oIndex<0) {
				oIndex = dn.indexOf("O =");
			}
			int ouIndex = dn.indexOf("OU=");
			if (ouIndex<0) {
				ouIndex = dn.indexOf("OU =");
			}
			// The offset skips the key and its equals sign: 3 characters for CN, ST and OU, and 2
			// for C, L and O.
			String cn = (cnIndex>=0?dn.substring(cnIndex+3).trim():null);
			String c = (cIndex>=0?dn.substring(cIndex+2).trim():null);
			String st = (stIndex>=0?dn.substring(stIndex+3).trim():null);
			String l = (lIndex>=0?dn.substring(lIndex+2).trim():null);
			String o = (oIndex>=0?dn.substring(oIndex+2).trim():null);
			String ou = (ouIndex>=0?dn.substring(ouIndex+3).trim():null);
			if (cn!=null) {
				cnIndex = cn.indexOf(',');
				if (cnIndex<0) {
					cnIndex = cn.indexOf('/');
				}
				if (cnIndex>=0) {
					cn = cn.substring(0,cnIndex);
				}
			}
			if (c!=null) {
				cIndex = c.indexOf(',');
				if (cIndex<0) {
					cIndex = c.indexOf('/');
				}
				if (cIndex>=0) {
					c = c.substring(0,cIndex);
				}
			}
			if (st!=null) {
				stIndex = st.indexOf(',');
				if (stIndex<0) {
					stIndex = st.indexOf('/');
				}
				if (stIndex>=0) {
					st = st.substring(0,stIndex);
				}
			}
			if (l!=null) {
				lIndex = l.indexOf(',');
				if (lIndex<0) {
					lIndex = l.indexOf('/');
				}
				if (lIndex>=0) {
					l = l.substring(0,lIndex);
				}
			}
			if (o!=null) {
				oIndex = o.indexOf(',');
				if (oIndex<0) {
					oIndex = o.indexOf('/');
				}
				if (oIndex>=0) {
					o = o.substring(0,oIndex);
				}
			}
			if (ou!=null) {
				ouIndex = ou.indexOf(',');
				if (ouIndex<0) {
					ouIndex = ou.indexOf('/');
				}
				if (ouIndex>=0) {
					ou = ou.substring(0,ouIndex);
				}
			}
			// Only attributes that were found are written, each as bytes in the platform default
			// charset together with its length tag.
			if (cn!=null) {
				ParameterParser.setBytesWithoutRead(transactionTags, transactionParameters, "COMMONNAME", "COMMONNAMLEN", cn.getBytes());
			}
			if (c!=null) {
				ParameterParser.setBytesWithoutRead(transactionTags, transactionParameters, "COUNTRY", "COUNTRYLEN", c.getBytes());
			}
			if (st!=null) {
				ParameterParser.setBytesWithoutRead(transactionTags, transactionParameters, "STATE", "STATELEN", st.getBytes());
			}
			if (l!=null) {
				ParameterParser.setBytesWithoutRead(transactionTags, transactionParameters, "LOCALITY", "LOCALITYLEN", l.getBytes());
			}
			if (o!=null) {
				ParameterParser.setBytesWithoutRead(transactionTags, transactionParameters, "ORGANIZATION", "ORGANIZATIONLEN", o.getBytes());
			}
			if (ou!=null) {
				ParameterParser.setBytesWithoutRead(transactionTags, transactionParameters, "ORGUNIT", "ORGUNITLEN", ou.getBytes());
			}
		}
	}
	
	/**
	 * Only secure requests are accepted. The attribute is looked up under both the upper-case and
	 * the lower-case "X509Certificate" spellings. From an array the first X509Certificate element
	 * is taken, and a single certificate is used directly. Every other outcome throws INVREQ.
	 */
	private X509Certificate getCertificate(HttpServletRequest httpServletRequest) throws TransactionException {
		if (httpServletRequest.isSecure()) {
			X509Certificate certificate = null;
			Object possible = httpServletRequest.getAttribute("javax.servlet.request.X509Certificate");
			if (possible==null) {
				possible = httpServletRequest.getAttribute("javax.servlet.request.x509Certificate");
			}
			if (possible==null) {
				throw new TransactionException("Session is secure web session, but no certificate is available for extraction.", TransactionException.INVREQ);
			} else if (possible instanceof Object[]) {
				Object[] array = (Object[])possible;
				for(int i=0;i<array.length;i++) {
					if (array[i] instanceof X509Certificate) {
						certificate = (X509Certificate)array[i];
						break;
					}
				}
			} else if (possible instanceof X509Certificate) {
				certificate = (X509Certificate)possible;
			}
			if (certificate==null) {
				throw new TransactionException("Session is secure web session, but no recognized certificate is available for extraction.", TransactionException.INVREQ);
			}
			return certificate;
		} else {
			throw new TransactionException("Session is insecure web session.", TransactionException.INVREQ);
		}
	}
	
	/**
	 * Requires a web request. Unlike in extractTcpIp, errors from getCertificate propagate to the
	 * caller.
	 */
	@Override
	public void extractCertificate(TransactionEnvironment transactionEnvironment,TransactionTags transactionTags, Object[] transactionParameters) {
		HttpServletRequest httpServletRequest = this.getHttpServletRequest(transactionEnvironment);
		if (httpServletRequest==null) {
			throw new TransactionException("Session is not a web session.", TransactionException.INVREQ);
		}
		X509Certificate certificate = this.getCertificate(httpServletRequest);
		this.extractCertificate(certificate, transactionTags, transactionParameters);
	}

	/**
	 * Clearing the cache makes the next transaction look up its own request.
	 */
	private void terminate() {
		this.httpServletRequest = null;
	}
	/**
	 * abend rolls back and end commits, and then each clears the cached request.
	 */
	public void abend() {
		this.rollback();
		this.terminate();
	}
	public void end() {
		this.commit();
		this.terminate();
	}
	/**
	 * Appends the cached request's string form after the parent's dump; this reads "null" when no
	 * request has been fetched yet.
	 */
	public void dump(TransactionEnvironment transactionEnvironment,TransactionTags transactionTags, Object[] transactionParameters) {
		super.dump(transactionEnvironment,transactionTags,transactionParameters);
		String module = this.getClass().getName();
		transactionEnvironment.dump(module,"HTTP-SERVLET-REQUEST: "+httpServletRequest);
	}

}
