/*
 * Talks to the licensing web service on behalf of HCILicensing, whose static settings (service
 * URLs, SSL_LEVEL, QUIET, DEBUG, HC_FORCE_MAC and Message) it reads through the static import.
 * getLicense fetches a licence file with basic authentication and writes it to disk;
 * checktransactionlicense POSTs a JSON subscription query; checkAndCount sends a GET carrying
 * product, count, core and machine data and turns the XML reply into a LicenseCheckResult.
 * getTimestamp and getMacAndIP build query fragments and leave their values in the shared statics
 * OurTS, OurIP, OurMAC and OurSYSTEM. checkAndCount depends on that shared state: it checks the
 * reply against the timestamp stored for its own request, and its validity handling reads OurMAC.
 * Each of the three requests installs a process-wide default SSL socket factory before it
 * connects.
 */
package com.welbenex.ecc;

import static com.welbenex.ecc.HCILicensing.*;

import jakarta.xml.bind.DatatypeConverter;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.CodeSource;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.security.ProtectionDomain;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The network side of the licence check (HCILicensing delegates to it): the licence-file download
 * (getLicense), the transaction licence check, the online licence check and count (checkAndCount)
 * and the MAC/IP data sent with them. The members are those of the other HCILicensing copy of this
 * code base, moved here unchanged apart from the references to HCILicensing.
 */
class HCILicensingNetwork {

	/**
	 * Returns a two-element array: element 0 is "true" or "false", and element 1 holds either the
	 * downloaded licence text or a message explaining the failure. On success the text is also
	 * written to the licence file.
	 */
	public static String[] getLicense(String user, String password) {

		String [] return_string = null;
		return_string = new String[2];		
		// Starting from "false" means every early return below reports a failure without setting
		// it again.
		return_string[0] = "false";

		//if licenseurl is set then override LICFILE_SERVICE with it but replace licensecheck with licensefile
		String override_licenseurl = System.getProperty("heirloom.licenseurl");
		// The override is written into the shared HC_LICFILE_SERVICE1 static, so it also applies
		// to later calls in the same process.
		if ( override_licenseurl != null){
			HC_LICFILE_SERVICE1 = override_licenseurl.replace("licensecheck", "licensefile");
		}

		// getTimestamp returns a fragment that begins with "&timestamp=", giving a URL of the form
		// service?&timestamp=yyyy-MM-ddTHH:mm:ss; it also records that value in OurTS.
		String urlString = HC_LICFILE_SERVICE1 + "?" + getTimestamp();	

		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance(SSL_LEVEL);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

		// Use the default trust managers so the server certificate is verified
		try {
			// Passing null key managers and null trust managers makes the context use the JDK
			// defaults.
			sc.init(null, null, new SecureRandom());
		} catch (KeyManagementException e1) {
			e1.printStackTrace();
		}

		SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
		// This replaces the default factory for every HttpsURLConnection created afterwards in the
		// process, not just this one.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);

		BufferedReader in = null;
		URL url = null;

		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		//Encode Username/Password
		String userpass = user + ":" + password;
		String basicAuth;
		try {
			// UTF-8 is a charset every JVM must support, so the catch branch, which falls back to
			// the platform charset, is only a formality.
			basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes());
		}

		// Create connection
		HttpURLConnection httpscon = null;
		try {
			// openConnection only creates the connection object; nothing is sent until
			// getInputStream below.
			httpscon = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			return_string[1] = "Unabled to open https connection";
			return return_string;
		}

		// send user/pass via basic auth
		httpscon.setRequestProperty("Authorization", basicAuth);

		// suggested timeout period in milliseconds (10 seconds)
		httpscon.setConnectTimeout(10000);

		// suggested read timeout period in milliseconds (10 seconds)
		httpscon.setReadTimeout(10000);		

		// A plain http URL yields a non-HTTPS connection; the download still proceeds, but message
		// 908 is printed unless QUIET is set.
		if ( ! (httpscon instanceof HttpsURLConnection)) {

			if ( ! QUIET)
				System.out.println(Message(908));

			System.setProperty("UseSunHttpHandler", "true");
		}

		// Disable the SNI extension for the SSL handshake
		System.setProperty("jsse.enableSNIExtension", "false");

		// getInputStream sends the request, and it throws on an HTTP error status as well as on
		// network failure; the catch tells the two apart.
		String finalstring;
		try {
			in = new BufferedReader(
					new InputStreamReader(httpscon.getInputStream()));
			finalstring = "";

		} catch (IOException ex) {		
			try {
				// A 401 means the credentials were rejected (message 912), and any other status is
				// reported with its number (message 910). If no status can be read at all, the
				// server never answered (message 911).
				Integer code = httpscon.getResponseCode();
				if ( code == 401 ){
					return_string[1] = Message(912);
					return return_string;
				}
				return_string[1] = Message(910, code.toString());
				return return_string;

			} catch (Exception cex) {
				return_string[1] = Message(911);
				return return_string;
			}

		}

		// Start reading
		String str;
		try {
			// Lines are concatenated with no separator, so the line breaks of the response are
			// lost before parsing.
			while ((str = in.readLine()) != null) {
				finalstring += str;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// ****************** Parsing XML ***************************
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(finalstring));

		Document dom = null;
		Element docEle = null;

		// parseXmlString returns null on any parse error, and that case falls through to message
		// 913 at the end.
		dom = parseXmlString(is);

		NodeList file = null;
		String filecontents = "";

		if (dom != null) {
			docEle = dom.getDocumentElement();
			// getElementsByTagName searches every descendant, and only the first "file" element
			// found is used.
			file = docEle.getElementsByTagName("file");

			if (file != null && file.getLength() > 0) {
				filecontents = getCharacterDataFromElement((Element) file
						.item(0));
				//push each new line
				filecontents = filecontents.replaceAll("", "\n");
				// Success is recorded before the write, so a failed write must set element 0 back
				// to "false".
				return_string[0] = "true";
				return_string[1] = filecontents;

				//write file to the user's home directory or the overriding license file
				String home = "";
				String filename = "";

				String override_licensefile = System.getProperty("heirloom.licensefile");
				// Without the heirloom.licensefile property, the file is named HC_LIC_PROPERTIES1
				// and placed in the user's home directory.
				if ( override_licensefile == null){
					home = System.getProperty("user.home")+File.separator;
					filename = home + HC_LIC_PROPERTIES1;
				}
				else 
					filename = override_licensefile;	

				// PrintWriter(String) creates or truncates the file, and println adds a trailing
				// line separator after the contents.
				try (PrintWriter out = new PrintWriter(filename)) {
					out.println(filecontents);
				}
				catch (Exception ex){
					return_string[0] = "false";
					return_string[1] = Message(914, filename);
				}

				return return_string;
			}
		}

		// Reached when the reply did not parse or had no "file" element.
		return_string[1] = Message(913);
		return return_string;
	}

	/**
	 * Sends subid and email as a JSON POST to the licence URL and returns the server's answer. A
	 * failure is reported as a message string instead: a bare HTTP status number, message 401, 911
	 * or 916.
	 */
	public static String checktransactionlicense(String subid, String email) {

		String return_string = "";
		String urlString = "";

		// The environment variable takes precedence, and an empty value counts as unset, so the
		// heirloom.licenseurl system property is only consulted as a fallback.
		String override_licenseurl = System.getenv("heirloom_licenseurl");
		if (override_licenseurl == null  || override_licenseurl.equals(""))
			override_licenseurl = System.getProperty("heirloom.licenseurl", null);   // Fall back to the system property

		if (override_licenseurl != null) {
			urlString = override_licenseurl;
		}

		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance(SSL_LEVEL);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

		// Use the default trust managers so the server certificate is verified
		try {
			sc.init(null, null, new SecureRandom());
		} catch (KeyManagementException e1) {
			e1.printStackTrace();
		}

		SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);

		BufferedReader in = null;
		URL url = null;

		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// Create connection
		HttpURLConnection httpscon = null;
		try {
			httpscon = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			return_string = "Unabled to open https connection";
			return return_string;
		}

		// N.B. There are cases where the JSSE may return a non-HTTPS
		// connection even if HTTPS was requested.
		if ( ! (httpscon instanceof HttpsURLConnection)) {
			System.setProperty("UseSunHttpHandler", "true");
		}

		//JSON body: {"subid":"...","email":"..."}
		String query = "{\"subid\":\"" + subid + "\",\"email\":\"" + email + "\"}";

		try {
			httpscon.setRequestMethod("POST");
		} catch (ProtocolException e2) {
			e2.printStackTrace();
		}

		// suggested timeout period in milliseconds (10 seconds)
		httpscon.setConnectTimeout(10000);

		// suggested read timeout period in milliseconds (10 seconds)
		httpscon.setReadTimeout(10000);

		//Build request
		httpscon.setRequestProperty("Content-length", String.valueOf(query.length()));
		// setDoOutput(true) is what allows getOutputStream below to send a request body.
		httpscon.setRequestProperty("Content-Type", "application/json");
		httpscon.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0;Windows98;DigExt)");
		httpscon.setDoOutput(true);
		httpscon.setDoInput(true);

		// issue request
		DataOutputStream output;
		try {
			// DataOutputStream.writeBytes writes one byte per char, using its low eight bits, so
			// the byte count equals query.length(), the value sent as Content-length.
			output = new DataOutputStream(httpscon.getOutputStream());
			output.writeBytes(query);
			output.close();
		} catch (IOException e1) {
			// A failed write is only printed; the read below then runs into the error path and
			// reports the status.
			e1.printStackTrace();
		}

		// Start reading
		String finalstring;
		try {
			in = new BufferedReader(
					new InputStreamReader(httpscon.getInputStream()));
			finalstring = "";

		} catch (IOException ex) {		
			try {
				// A 401 returns message 401, while any other HTTP status is returned as its plain
				// number, for example "500"; callers must tell such a number apart from a real
				// result.
				Integer code = httpscon.getResponseCode();
				if ( code == 401 ){
					return (Message(401));   // Unauthorized
				}
				return code.toString();

			} catch (Exception cex) {

				return (Message(911));       //no Http response
			}

		}

		String str;
		try {
			while ((str = in.readLine()) != null) {
				finalstring += str;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(finalstring));

		Document dom = null;
		Element docEle = null;

		String result = "";
		result = finalstring.split("")[1].split("'")[0];    

		// An empty extracted value is reported as message 916.
		if ( result.compareTo("")==0 )
			return (Message(916));       // No match
		return result;
	}



	/**
	 * These caches are filled once by getMacAndIP; a non-null OurMAC is the sign that they are
	 * filled, and checkAndCount reads OurMAC directly.
	 */
	static String OurMAC = null;
	static String OurIP = null;
	static String OurSYSTEM = null;  // OS-architecture


	/**
	 * Returns the machine fragment as "<ip>&mac=<mac>&system=<os>-<arch>", which checkAndCount
	 * appends to its query string.
	 */
	static String getMacAndIP() {

		// The interfaces are scanned only once per process; every later call rebuilds the string
		// from the cached values.
		if ( OurMAC != null) {
			return OurIP + "&mac="+OurMAC+"&system="+OurSYSTEM;
		}


		// These defaults stay in place when no address qualifies or when listing the interfaces
		// throws a SocketException.
		OurMAC = "unknown";
		OurIP = "unknown";
		OurSYSTEM = "unknown";
		try {
			Enumeration<NetworkInterface> localNetworkInterfaces;
			localNetworkInterfaces = NetworkInterface.getNetworkInterfaces();

			while (localNetworkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = localNetworkInterfaces.nextElement();

				// Loopback interfaces and interfaces that are down are never used.
				if ( networkInterface.isLoopback() || !networkInterface.isUp() )
					continue;

				Enumeration<InetAddress> allIpAddresses = networkInterface.getInetAddresses();
				while (allIpAddresses.hasMoreElements()) {
					InetAddress inetAddress = allIpAddresses.nextElement();
					// Loopback and link-local addresses are skipped, along with any address whose
					// text fails the pattern test.
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()
							&& (inetAddress.getHostAddress().matches("")))
					{
						String mac = "";
						byte[] macs = networkInterface.getHardwareAddress();
						if ( macs != null) {
							for (int i = 0; i < macs.length; i++) {
								// Each byte is formatted in turn, with a dash added after every
								// byte except the last.
								mac += String.format("", macs[i], (i < macs.length - 1) ? "-" : ""); // dash between bytes
							}
						}
						// An interface that passes one of the two name-prefix tests overwrites any
						// earlier choice, so the last such interface wins. An interface that
						// passes neither test is used only if nothing has been chosen yet.
						if ( networkInterface.getName().length()>2 && networkInterface.getName().substring(0,3).contentEquals("")) {
							OurIP = inetAddress.getHostAddress();
							OurMAC = mac;

						} else if ( networkInterface.getName().length()>2 && networkInterface.getName().substring(0,2).contentEquals("")) {                     
							OurIP = inetAddress.getHostAddress();
							OurMAC = mac;

						} else {
							if ( OurIP.contentEquals("unknown")) {
								OurIP = inetAddress.getHostAddress();
								OurMAC = mac;
							}
						}
					}
				}
			}
		} catch (SocketException e) {
			// ignore, the defaults stay unknown
		}
		// Spaces become dashes and the text is lowercased; for example, os.name "Windows 10" with
		// os.arch "amd64" gives OurSYSTEM "windows-10-amd64".
		String name = System.getProperty("os.name");
		if ( name == null)
			name = "unknown";
		else
			name = name.replace(' ', '-').toLowerCase();

		String arch = System.getProperty("os.arch");
		if ( arch==null)
			arch = "unknown";
		else
			arch = arch.replace(' ', '-').toLowerCase();

		OurSYSTEM = name+"-"+arch;

		// A non-empty HC_FORCE_MAC replaces the detected MAC, and it is cached like a detected
		// one.
		if (HC_FORCE_MAC.compareTo("")!=0) {
			OurMAC = HC_FORCE_MAC;
		}

		// An interface with no hardware address leaves mac empty, which is reported as "unknown".
		if (OurMAC.contentEquals("")) {
			OurMAC = "unknown";
		} 

		return OurIP + "&mac=" + OurMAC + "&system=" + OurSYSTEM;
	}

	/**
	 * Holds the timestamp of the most recent request; checkAndCount compares the server's validity
	 * echo with a value derived from it.
	 */
	static String OurTS = null;

	/**
	 * Builds a new formatter on each call, since SimpleDateFormat is not thread-safe. The current
	 * time is formatted in UTC as yyyy-MM-dd'T'HH:mm:ss, stored in OurTS and returned as a query
	 * fragment.
	 */
	private static String getTimestamp() {

		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		TimeZone tz = TimeZone.getTimeZone("UTC");
		df.setTimeZone(tz);
		OurTS = df.format(now);
		return "&timestamp=" + OurTS;
	}

	private static Document parseXmlString( InputSource is) {
		// The factory is requested by class name from the system class loader, so it does not
		// depend on which JAXP implementation happens to be on the classpath.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", ClassLoader.getSystemClassLoader()); 
		dbf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
	
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			Document dom = db.parse(is);
			return dom;
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (SecurityException se) {
			se.printStackTrace();
		}
		// Any of the caught failures gives null, which callers treat as a reply with no usable
		// document.
		return null;
	}

	/**
	 * Only the first child node is read. Text, CDATA and comment nodes all count as CharacterData,
	 * while an empty element, or one that starts with a child element, gives "".
	 */
	public static String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "";
	}

	/**
	 * Builds the check URL, sends the subscription headers and turns the licensecheckresponse XML
	 * into a LicenseCheckResult. Passed gives the server's code, failed gives its code with
	 * message 902, an error element gives 999, an unrecognised reply gives 9999, and a timestamp
	 * mismatch or connection problem gives 99999.
	 */
	static LicenseCheckResult checkAndCount(String product, String technology,
			String subid, String email, String domain, String check_service, String validity,
			Integer count, String macIpOverride, String cores_requested, String flexible_cores, String forceCLIB) {
		// Fields the reply does not supply stay empty; at the end an empty corelimit or
		// graceperiod becomes 0.
		String code = "";
		String checkagain = "";
		String graceperiod = "";
		String corelimit = "";
		String enddate = "";

		LicenseCheckResult lr = new LicenseCheckResult();
		lr.licensetype = "";

		if ( DEBUG ) System.out.println("Calling license server");
		// **************URL Connection**********************************
		BufferedReader in = null;    
		try {
			SSLContext sc = SSLContext.getInstance(SSL_LEVEL);

			// Use the default trust managers so the server certificate is verified
			sc.init(null, null, new SecureRandom());
			SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
			
			// When macIpOverride is given it is sent instead of the detected machine data, and
			// getMacAndIP is not called.
			String tsMacIP = getTimestamp();
			if (macIpOverride == null)
				tsMacIP += getMacAndIP();
			else 
				tsMacIP += macIpOverride;

			String urlString = check_service +
					"?product="+product+
					tsMacIP;

			// A count of 1 is left out of the URL; a count of 3, for example, adds "&count=3".
			if (count != 1) {
				urlString += "&count=" + count;
			}
			if ( cores_requested!=null )
				urlString += "&cores=" + cores_requested;
			
			if ( flexible_cores!=null )
				urlString += "&flexible_cores=" + flexible_cores;

			urlString += "&program="+getMainClassName();
			urlString += "&type="+technology;
			urlString += "" + System.getProperty("java.version");

			// Extract the MAC stored in the Validity.  If saved from a previous run and we have it this session, then use it
			//	else add it to the URL sent to the server
			if (validity != null && !validity.equals("")) {
				// validity is a comma-separated list of MAC~value entries. Entries for our MAC are
				// sent to the server and dropped from the list; other entries containing '~' are
				// kept to be saved again. For example, with OurMAC "AA" and validity "AA~x,BB~y",
				// "&validity=x" is sent and validity becomes "BB~y".
				boolean ourMACfound = false;
				String newValidityWithoutOurMAC = "";
				String sep = "";
				for(String aValidity : validity.split(",") ) {
					if (aValidity.substring(0,OurMAC.length()).equals(OurMAC)) {
						ourMACfound = true;
						urlString += "&validity=" + aValidity.substring(OurMAC.length() + 1); //send validity without out mac
					} else if (aValidity.indexOf('~') > 0){   //! The original validity string had a MAC.  Filter out any matching MACs when we rewrite
						newValidityWithoutOurMAC = newValidityWithoutOurMAC + sep + aValidity; // save for later just in case
						sep = ",";
					}
				}
				if ( ourMACfound ) {
					validity = newValidityWithoutOurMAC;     //! Existing set of validities except for ours which is already handled
				} else if ( !newValidityWithoutOurMAC.isEmpty() ) {   //! Have other MACs to send to server
					validity = newValidityWithoutOurMAC;
				} else {
					//!  No previous validity and we couldn't find any, so just pass on the old one and clear the string
					urlString += "&validity=" + validity;  // send inbound validity
					validity = "";                         // nothing to save
				}
			}

			urlString += "&productversion="+Message(999);

			// The proxy credentials are installed as the process-wide default Authenticator, which
			// is used for later connections as well.
			String useProxy = System.getProperty("https.proxyHost", null);
			if (useProxy != null) {
				String authUser = System.getProperty("https.proxyUser", null);
				String authPassword = System.getProperty("https.proxyPassword", null);	

				if (authUser != null && authPassword != null) {
					Authenticator.setDefault(new Authenticator() {
						@Override
						public PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(authUser, authPassword.toCharArray());
						}
					});

				}
			}

			URL url = new URL(urlString);
			// Only the https branch prints message 908 and changes the SNI property; both branches
			// send the same headers.
			if ( url.getProtocol().equals("https")) {

				HttpURLConnection httpscon = (HttpURLConnection) url.openConnection();
				// suggested timeout period in milliseconds (10 seconds)
				httpscon.setConnectTimeout(10000);
				// suggested read timeout period in milliseconds (10 seconds)
				httpscon.setReadTimeout(10000);

				if ( ! (httpscon instanceof HttpsURLConnection)) {

					if ( ! QUIET)
						System.out.println(Message(908));

					System.setProperty("UseSunHttpHandler", "true");
				}

				// The subscription id and email travel as request headers, and HC-DOMAIN is added
				// only when a domain is given.
				httpscon.setRequestProperty("HC-SUBSCRIPTION-ID", subid);
				httpscon.setRequestProperty("HC-EMAIL-ADDRESS", email);
				if (domain != null)
					httpscon.setRequestProperty("HC-DOMAIN", domain);

				// Disable the SNI extension for the SSL handshake
				System.setProperty("jsse.enableSNIExtension", "false");

				in = new BufferedReader(
						new InputStreamReader(httpscon.getInputStream()));

			} else {
				HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
				// suggested timeout period in milliseconds (10 seconds)
				httpcon.setConnectTimeout(10000);
				// suggested read timeout period in milliseconds (10 seconds)
				httpcon.setReadTimeout(10000);

				httpcon.setRequestProperty("HC-SUBSCRIPTION-ID", subid);
				httpcon.setRequestProperty("HC-EMAIL-ADDRESS", email);
				if (domain != null)
					httpcon.setRequestProperty("HC-DOMAIN", domain);

				in = new BufferedReader(
						new InputStreamReader(httpcon.getInputStream()));
			}

			String str;            // Start reading

			String finalstring = "";
			// As in the other requests, lines are joined without separators before parsing.
			while ((str = in.readLine()) != null) {
				finalstring += str;
			}
			in.close();

			// ****************** Parsing XML ***************************

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(finalstring));

			Document dom = null;
			Element docEle = null;    
			NodeList errors = null;
			NodeList passed = null;
			NodeList failed = null;
			NodeList reasonNodeList = null;

			dom = parseXmlString(is);
			if (dom != null) {
				docEle = dom.getDocumentElement();
			}

			// A root element with any other name leaves all three lists null, so the reply ends in
			// the 9999 branch.
			if (docEle != null && docEle.getNodeName().equals("licensecheckresponse")) {

				passed = docEle.getElementsByTagName("passed");
				failed = docEle.getElementsByTagName("failed");
				errors = docEle.getElementsByTagName("error");

			}

			// passed is checked before failed, and failed before error, so only the first kind
			// present is used.
			if (passed != null && passed.getLength() > 0) {
				Element pass = (Element) passed.item(0);

				code = pass.getAttribute("code");
				reasonNodeList = pass.getElementsByTagName("reason");
				if (reasonNodeList != null && reasonNodeList.getLength() > 0)
					lr.reason = getCharacterDataFromElement((Element) reasonNodeList
							.item(0));
				else
					lr.reason = "License OK";

				NodeList checkagainNodeList = pass.getElementsByTagName("checkagain");
				if (checkagainNodeList != null && checkagainNodeList.getLength() > 0)
					checkagain = getCharacterDataFromElement((Element) checkagainNodeList
							.item(0));

				// obfuTS is derived from OurTS, the timestamp getTimestamp stored for this
				// request, through HCILicensingCrypto. The server must echo the same value in its
				// validity element; otherwise the pass is turned into code 99999 with message 905.
				String obfuTS = HCILicensingCrypto.obfuscate(HCILicensingCrypto.simpleCrypt(HC_LIC_FILE_VERSION, OurTS, "", false));
				NodeList validityNodeList = pass.getElementsByTagName("validity");
				String returnedValidity = getCharacterDataFromElement((Element) validityNodeList.item(0));
				if ( returnedValidity == null || checkagain == null ||
						!returnedValidity.equals(obfuTS)) {
					code = "99999";
					lr.reason = Message(905);
				}

				// A comma separates the new entry from any entries kept earlier.
				if (validity == null) 
					validity = "";
				else if ( !validity.isEmpty()) {                // append a comma if putting in a new validity
					validity += ",";	
				}

				String macToUse;
				if ( macIpOverride==null ) {
					macToUse = OurMAC;
				} else {
					// Use MAC from the proxy IP that is passed in
					macToUse = "ERROR";
					String[] proxyMacInfo = macIpOverride.split("&");
					for(int i = 0; i < proxyMacInfo.length; i++) {
						String[] nameValue = proxyMacInfo[i].split("=");
						if ( nameValue.length==2 && nameValue[0].equals("mac"))
							macToUse = nameValue[1];
					}
				}

				// Appends this run's entry; for example, "BB~y" becomes "BB~y,AA~" followed by
				// obfuTS, which the caller can pass back as validity on the next call.
				validity = validity + macToUse+"~"+obfuTS;
				NodeList enddateNodeList = pass.getElementsByTagName("enddate");
				if (enddateNodeList != null && enddateNodeList.getLength() > 0)
					enddate = getCharacterDataFromElement((Element) enddateNodeList
							.item(0));
				else
					enddate = "";

				NodeList corelimitNodeList = pass.getElementsByTagName("corelimit");
				if (corelimitNodeList != null && corelimitNodeList.getLength() > 0)
					corelimit = getCharacterDataFromElement((Element) corelimitNodeList
							.item(0));
				else
					corelimit = "";

				NodeList typeNodeList = pass.getElementsByTagName("type");
				if (typeNodeList != null && typeNodeList.getLength() > 0)
					lr.licensetype = getCharacterDataFromElement((Element) typeNodeList.item(0));


				NodeList graceperiodNodeList = pass.getElementsByTagName("grace_period");
				if (graceperiodNodeList != null && graceperiodNodeList.getLength() > 0)
					graceperiod = getCharacterDataFromElement((Element) graceperiodNodeList
							.item(0));
				else
					graceperiod = "";

				// Check to see if the check_again pushes us over the end date, just to make sure
				if (!enddate.isEmpty()) {
					try {
						Integer chkagnsec = Integer.parseInt(checkagain);
						SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd hh:mm:ss");
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date enddt = sdf.parse(enddate);

						Calendar chkagncal = Calendar.getInstance();
						Date now = chkagncal.getTime();
						chkagncal.add(Calendar.SECOND, chkagnsec);
						Date chkagndt = chkagncal.getTime();

						// Is check again date later than the end date?
						if (chkagndt.after(enddt)) {
							checkagain = "" + ((enddt.getTime() - now.getTime())/1000 + 10);
						}
					} catch(NumberFormatException | ParseException num) {			
					}

				}

				// The core limit is applied through HCILicensingNative; state 4 prints "909-1" to
				// stderr every time, and message 909 only when QUIET is not set.
				HCILicensingNative.limitCores(corelimit, forceCLIB);
				if (HCILicensingNative.limitcoresState == 4) {
					System.err.println("909-1\n");
					if ( ! QUIET)
						System.err.println(Message(909));
				}



			} else if (failed != null && failed.getLength() > 0) {
				Element fail = (Element) failed.item(0);
				code = fail.getAttribute("code");
				reasonNodeList = fail.getElementsByTagName("reason");
				if (reasonNodeList != null && reasonNodeList.getLength() > 0) {
					// Code 10 reports the enddate, codes 20, 21 and 22 report the core limit, and
					// any other code reports OurMAC, each through message 902. That corelimit also
					// ends up in lr.corelimit.
					if (Integer.parseInt(code) == 10) {
						NodeList enddateNodeList = fail.getElementsByTagName("enddate");
						if (enddateNodeList != null && enddateNodeList.getLength() > 0)
							enddate = getCharacterDataFromElement((Element) enddateNodeList
									.item(0));
						else
							enddate = "";
						lr.reason = Message(902, 10, enddate);
					} else if ( !(Integer.parseInt(code) == 20 ||
							Integer.parseInt(code) == 21 ||
							Integer.parseInt(code) == 22) ) {
						lr.reason = Message(902, Integer.parseInt(code), OurMAC);
					} else {
						NodeList corelimitNodeList = fail.getElementsByTagName("corelimit");
						if (corelimitNodeList != null && corelimitNodeList.getLength() > 0)
							corelimit = getCharacterDataFromElement((Element) corelimitNodeList
									.item(0));
						else
							corelimit = "";
						lr.reason = Message(902, Integer.parseInt(code), corelimit);

					}
				} else {
					// A failed element without a reason gets this fixed text.
					lr.reason = "Failed checking Elastic COBOL subscription. .";
				}
			} else if (errors != null && errors.getLength() > 0) {
				// getTextContent gathers all text inside the error element, including text in
				// nested elements, for message 902 with 11.
				Element error = (Element) errors.item(0);
				code = "999";
				lr.reason = Message(902, 11, error.getTextContent());
			} else {
				// Reached when the reply did not parse, had another root element, or held none of
				// passed, failed or error.
				code = "9999";
				lr.reason = Message(903);
			}

		} catch (MalformedURLException e) {
			// Every exception path uses code 99999: 904 for a bad URL, 906 for I/O failure and 907
			// for SSL set-up failure.
			code = "99999";
			lr.reason = Message(904);
		} catch (IOException e) {
			code = "99999";
			String detail = "";
			if ( e.getLocalizedMessage()!=null)
				detail = e.getLocalizedMessage();
			if ( detail.isEmpty() )
				detail = e.getMessage();
			if ( e.getCause()!=null)
				detail += " ["+e.getCause().toString()+"]";
			lr.reason = Message(906,"unable to contact licensing server");
		} catch (NoSuchAlgorithmException e) {
			code = "99999";
			lr.reason = Message(907);
		} catch (KeyManagementException e) {
			code = "99999";
			lr.reason = Message(907);
		}

		// The code string decided above is converted to the numeric return_code here.
		lr.return_code = Integer.parseInt(code);  
		lr.checkagain = checkagain;
		lr.corelimit = corelimit.isEmpty() ? 0 : Integer.parseInt(corelimit);
		// The rewritten validity list is returned so the caller can store it and pass it in on the
		// next check.
		lr.validity = validity;
		lr.graceperiod = graceperiod.isEmpty() ? 0 : Integer.parseInt(graceperiod);
		lr.enddate = enddate;

		return lr;
	}
}
