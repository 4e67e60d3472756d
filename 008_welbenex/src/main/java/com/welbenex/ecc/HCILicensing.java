/*
 * Checks and records a product license for the running program. The license state lives in a
 * properties file, or in a database table, and a license server is contacted over HTTPS once the
 * stored check time has passed. LicenseCheck is the central path: OpenProperties opens and locks
 * the properties, the checksum is validated, simpleCrypt decrypts the stored fields, and the
 * stored result is either accepted or replaced by a server reply from checkAndCount, which also
 * applies a core limit through limitCores and a native helper library. Results are written back
 * through ComputeCheckSum and SaveProperties, and CloseProperties must follow every successful
 * open to release the file. Shared state (file handles, lock, cached MAC and IP, defaults,
 * counters, last message) sits in static fields, and main parses options into them before running
 * a check, export or import.
 */
package com.welbenex.ecc;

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
 * <p>
 * Tool for managing Elastic COBOL license keys
 * </p>
 * <p>
 * Usage: java com.welbenex.ecc.HCILicensing [commands] [filename]
 * </p>
 */
public class HCILicensing
{

	/**
	 * Upper bound that isJDKSupported compares with java.specification.version parsed as a double;
	 * for example 17 passes and 21 fails. It is public and not final, so callers can change the
	 * bound at run time.
	 */
	public static double LAST_SUPPORTED_JDK_VERSION = 17.0;

	// License server endpoints
	private static String HC_LIC_CHECK_SERVICE1 = "https://licensing.vendor.example/rest/2018-11-01/licensecheck";
	/**
	 * Secondary check endpoint. LicenseCheck swaps it with the first at random on each call and
	 * uses it only when the first returns a code of 999 or more. The licenseurl override in
	 * OpenProperties and the service option in main set both endpoints to the same value.
	 */
	private static String HC_LIC_CHECK_SERVICE2 = "https://licensing.vendor.example/rest/2018-11-01/licensecheck";
	/**
	 * Endpoint from which getLicense downloads a whole license file; a licenseurl override
	 * replaces it, with its licensecheck path segment turned into licensefile.
	 */
	private static String HC_LICFILE_SERVICE1 = "https://licensing.vendor.example/rest/2018-11-01/licensefile";
	/**
	 * Filled from main's argument parsing; when it holds a value, getMacAndIP reports that value
	 * as the MAC instead of the detected hardware address.
	 */
	private static String HC_FORCE_MAC = "";

	private static Boolean WITHIN_GRACE_PERIOD = false;

	// Properties file version, encryption IV and file names
	private static String HC_LIC_FILE_VERSION = "17";
	/**
	 * Version written into new or refreshed files. When a loaded file's version parses lower,
	 * LicenseCheck purges the per-product encrypted fields through deleteOldProperties, so a
	 * version 17 file loses its .validity, .count and similar entries.
	 */
	private static String HC_LIC_FILE_NEW_VERSION = "19";
	/**
	 * Initial vector for AES/CFB in simpleCrypt. It is 16 bytes, the AES block size, and
	 * encryption and decryption must use the same bytes or stored values can no longer be read
	 * back.
	 */
	private static byte[] HC_HELPTEXT = "VendorInitVector".getBytes();
	/**
	 * Primary license file name. OpenProperties tries it relative to the working directory and
	 * then under the home, user.dir, code-location and temp directories; the license-file override
	 * property and main's file option replace it.
	 */
	private static String HC_LIC_PROPERTIES1 = "elasticcobol.properties";
	private static String HC_LIC_PROPERTIES2 = "licensing.properties";
	private static final String HC_ECCCLASS_PATH = "com/welbenex/ecc/HCILicensing.class";

	private static final Pattern HC_VALID_PRODUCT =
		// match a valid GUID
		//   or for backw comp: known project keys:
		Pattern.compile("(?:^[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}$|^hcecbleditor$|^hcecblrts$|^hcecbleditornc$|^hcecblrtsnc$|^hcecblrtsdep$|^hcelpaas$|^hcpaas$|^hcadaas$|^hcjes$|^hcjesnc$|^hcecbladaas$|^hceplicmp$|^hceplirts$|^hpaas-cbl-sdk$|hpaas-cbl-rts$|hpaas-pli-sdk$|hpaas-pli-rts$|hpaas-ebp-rts$|hpaas-dmt-sdk$|hpaas-srt-rts$|hpaas-prb-sdk$)");

	// License file state
	private static String HC_LIC_DOMAIN = null;
	/**
	 * Path of the file currently open, or null when nothing is open. CloseProperties resets it,
	 * and error messages such as 102 and 108 report it.
	 */
	private static String HC_LIC_PATH = null;
	/**
	 * Set when a file is opened and never cleared by CloseProperties, so main can still report
	 * which file was used after the check has closed it.
	 */
	private static String HC_SAVED_LIC_PATH = null;
	/**
	 * Set when the file's never_save entry is true or yes, or when the lock cannot be taken.
	 * SaveProperties and FlushProperties then write nothing, and CloseProperties only closes the
	 * database connection.
	 */
	private static Boolean NEVER_SAVE = false;
	/**
	 * Set from the offline_mode entry. With a stored check time and no forced check, LicenseCheck
	 * sets RC 9999 instead of calling the server once the check time has passed.
	 */
	private static Boolean OFFLINE_MODE = false;

	// Derived variables
	private static RandomAccessFile HC_LIC_RANDOMFILE = null;
	/**
	 * Both streams wrap the same FileChannel as HC_LIC_RANDOMFILE, so reading, truncating and
	 * writing share one file position. SaveProperties truncates to 0 before storing, and
	 * FlushProperties moves back to 0 before reloading.
	 */
	private static InputStream HC_LIC_INPUTSTREAM = null;
	private static OutputStream HC_LIC_OUTPUTSTREAM = null;
	/**
	 * Lock held from OpenProperties or CreateProperties until CloseProperties releases it; null
	 * means no lock is held, which OpenProperties turns into read-only mode.
	 */
	private static FileLock HC_LIC_LOCK = null;

	// Calculated variables
	// subscriberId, email, and domain are used only to override defaults
	private static String DEFAULT_DOMAIN = null;
	/**
	 * Set by main's option or cached from the file on the first LicenseCheck. Once set, later
	 * checks use it instead of re-reading subscription_id, and it becomes the key for every
	 * encrypted field handled by LicenseCheck.
	 */
	private static String DEFAULT_SUBSCRIBER = null;
	private static String DEFAULT_EMAIL = null;
	private static String DEFAULT_PRODUCT = "hpaas-cbl-sdk";
	/**
	 * Product id after fixUpProductIDs, kept only so main can list it.
	 */
	private static String CHECKED_PRODUCT = null;
	/**
	 * Service given on the command line. It takes precedence over a check_service entry in the
	 * file and is written into files created by LicenseCheck.
	 */
	private static String DEFAULT_CHECK_SERVICE = null;
	/**
	 * Queued count plus the count of the current call; for example 5 queued and a call with count
	 * 3 give 8, which is either stored locally or sent to the server.
	 */
	private static Integer TOTAL_COUNT = null;
	private static Integer QUEUED_COUNT = null; // number of transactions queued up waiting for verifcation
	/**
	 * UTC time text of the next required server check. It comes from the decrypted .check_again
	 * value before its semicolon, or is formatted after a successful server check, and main
	 * compares it with the current time.
	 */
	private static String CHECK_AGAIN = null;
	/**
	 * Decrypted core limit text before the first space, used only for main's listing.
	 */
	private static String CORES = null;
	/**
	 * Check-again time plus the stored grace period in seconds; null when no grace period is
	 * stored.
	 */
	private static Calendar GRACE_PERIOD_DATE = null;

	private static Boolean HC_LIC_API = true;
	/**
	 * Set by main for a plain listing. LicenseCheck and simpleLicenseCheck then stop after
	 * decrypting the stored values and return message 515 without calling the server or saving
	 * counts.
	 */
	private static Boolean REPORT_ONLY = false;

	private static String DEFAULT_COMMENTS = "Vendor - Licensing-as-a-Service - http://www.vendor.example/";

	/**
	 * Exit code used by main: the server return code after checkAndCount, 9999 in offline mode,
	 * 999 when a grace period covers a failure, and 0 or 100 after an export or import.
	 */
	private static Integer RC = 0;

	// Fixed product IDs used to govern licensing
	public static final String hcecblrts = "";
	public static final String hcecblrtsdep = "";
	public static final String hcecbleditor = "hpaas-cbl-sdk";
	
	public static final String hcecbleditornc = "hcecbleditornc";
	public static final String hcecblrtsnc = "";
	
	public static final String hcebpnc = "";
	public static final String hcebp = "";
	public static final String hceplicmp = "hceplicmp";
	public static final String hceplirts = "hceplirts";
	public static final String hcedmtsdk = "hpaas-dmt-sdk";         // hpaas dmt sdk product id
	public static final String hcesrtrts = "";

	/**
	 * Lets OpenProperties search again once after getLicense downloads a file. Nothing sets it
	 * back to true, so a second download in the same process does not trigger another search.
	 */
	public static Boolean firstPropertiesLoop = true;
	/**
	 * Set once the non-commercial message path has run. The message condition in LicenseCheck ORs
	 * it in, so later calls take the standard message path.
	 */
	public static Boolean doneNCDialog = false;


	private static final String LOGLEVEL = System.getProperty("LOG");
	/**
	 * True when the LOG system property is FALSE, OFF or 0 (case ignored for the words); an absent
	 * property leaves it false.
	 */
	private static final boolean QUIET = "FALSE".equalsIgnoreCase(LOGLEVEL) || "".equalsIgnoreCase(LOGLEVEL) || "OFF".equalsIgnoreCase(LOGLEVEL) || "0".equals(LOGLEVEL);
	/**
	 * True for LOG values debug, all, fine or finer in any case; it enables the trace output
	 * written to stderr and stdout.
	 */
	private static final boolean DEBUG = "debug".equalsIgnoreCase(LOGLEVEL) || "all".equalsIgnoreCase(LOGLEVEL) || "fine".equalsIgnoreCase(LOGLEVEL) || "finer".equalsIgnoreCase(LOGLEVEL);
	/**
	 * Prefix for debug lines: local time followed by the class name.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("MMM d, yyyy hh:mm aaa 'com.welbenex.ecc.HCILicensing '");
	
	/**
	 * Provided by the helper library loaded in tryToLoad. Calling it before a successful
	 * System.load throws UnsatisfiedLinkError, which limitCores catches and records as state 4.
	 */
	private static native void limitcores(int value);

	/**
	 * Get the name of the running class from the env var set in the control card
	 */
	public static String getMainClassName() {
		// Returns the value of the first environment variable whose name starts with
		// JAVA_MAIN_CLASS, in the map's iteration order, so with several such variables the choice
		// is not fixed. The result is sent to the server as the program parameter.
		for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
			if ( entry.getKey().startsWith("JAVA_MAIN_CLASS") ) {
				return entry.getValue();
			}
		}
		return "unknown";
	}


	/**
	 * Moves from 0 to 1 when a library file is ready, to 2 after System.load and to 3 after the
	 * native call; 4 marks failure. Only state 0 starts the platform search, so after a failure
	 * later calls do not try loading again in this process.
	 */
	private static int limitcoresState = 0; // 0-Initial, 1-located, 2-loaded, 3-called, 4-failure


	/**
	 * Returned by LastLicenseCheck: 1 when the stored or freshly checked license is accepted, 2
	 * while a check is running or after it failed. calculateDaysLeftMessage shows message 4033
	 * whenever it is 2.
	 */
	private static int licenseState = 0;       // 0-Initial, 1-quiet, 2-loud

	/**
	 * Overwritten as a side effect by most Message calls and by LicenseCheck, so
	 * LastLicenseMessage() returns whichever of those ran last.
	 */
	private static String LastLicenseMessage = "License could not be verified";
	private static String LastLicenseMessageTitle = "";

	private static Frame parentFrame = null;

	/**
	 * License type from the technology entry in the file or from the server's type element. It is
	 * sent to the server as the type parameter, and ErrorMessage prefixes message 401 when it is
	 * unset or free.
	 */
	private static String gTechnology = "";
	/**
	 * Makes Message try an alternate key for each message first and fall back to the plain key.
	 */
	private static Boolean gGuiCaller = false;
	
	private static String SSL_LEVEL = "";

	// keeping the license in a database is enabled by the dblicense setting or the db command line options
	private static Boolean saveToDB = false;
	/**
	 * saveToDB and readFromDB are set together by the dblicense environment variable or property,
	 * or separately by main's options. readFromDB makes OpenProperties load rows instead of files;
	 * saveToDB makes SaveProperties write rows and turns FlushProperties into a no-op.
	 */
	private static Boolean readFromDB = false;

	/**
	 * Resolved lazily by the database helpers from the sql.default.* properties, falling back to
	 * sql.file.*. The first connection made is kept in licenseDBconn and reused, and
	 * CloseProperties closes it in database or never-save mode.
	 */
	private static String DBURL = null;
	private static String DBUSER = "";
	private static String DBPASS = "";
	private static Connection licenseDBconn = null;

	/**
	 * Result of one server round trip from checkAndCount, or built directly by LicenseCheck and
	 * simpleLicenseCheck. A return_code of 0 or 1 is a pass; 999 is a server error element, 9999
	 * an unusable reply and 99999 a transport failure or token mismatch. checkagain holds seconds
	 * until the next check, and validity is the comma-separated MAC~token list to store.
	 */
	static class LicenseCheckResult {
		public String reason;
		public int return_code;
		public int reason_code;
		public String checkagain;
		public int corelimit;
		public String validity;
		public int graceperiod;
		public String enddate;
		public String licensetype;
	}

	/**
	 * If the db does not exist, create it.
	 */
	public static void CreateDB()
	{
		// Probes the table with a SELECT. Any exception, a failed connection included, leads to
		// the CREATE TABLE attempt, whose own failure is only printed.
		try {
			// setup db information
			if ( DBURL==null) {
				// The sql.default.* properties are read first, and the sql.file.* properties only
				// when no default URL was found.
				DBURL = System.getProperty("sql.default.url", "");
				DBUSER = System.getProperty("sql.default.user", "");
				DBPASS = System.getProperty("sql.default.password", "");
			}
			
			if ( DBURL=="") {
				DBURL = System.getProperty("sql.file.url", "");
				DBUSER = System.getProperty("sql.file.user", "");
				DBPASS = System.getProperty("sql.file.password", "");
				
				if ( DBURL=="") {
					System.err.println("No License DB URL Specified (sql.default/file.url)");
					return;
				}
			}

			// connect to the license db
			if ( licenseDBconn==null ) {
				licenseDBconn = DriverManager.getConnection(DBURL,DBUSER,DBPASS);
			}

			Statement stmt = licenseDBconn.createStatement();
			stmt.executeQuery("SELECT * from \"HCILicensing\";");
			stmt.close();
		}
		catch(Exception e) {
			// the table doesn't exist - create it
			try {
				Statement stmt = licenseDBconn.createStatement();
				// Two varchar(255) columns, one row per license property, read back by position as
				// name then value in readPropertiesFromDB.
				stmt.executeQuery("CREATE TABLE \"HCILicensing\" (propname varchar(255),propvalue varchar(255));");
				stmt.close();
			} catch(Exception e2) {
				System.err.println("Failed to create license db:");
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Reads the license properties from the database.
	 */
	public static Boolean readPropertiesFromDB(Properties props)
	{
		try {
			// setup db information
			if ( DBURL==null) {
				DBURL = System.getProperty("sql.default.url", "");
				DBUSER = System.getProperty("sql.default.user", "");
				DBPASS = System.getProperty("sql.default.password", "");
			}
			
			if ( DBURL=="") {
				DBURL = System.getProperty("sql.file.url", "");
				DBUSER = System.getProperty("sql.file.user", "");
				DBPASS = System.getProperty("sql.file.password", "");
				
				if ( DBURL=="") {
					System.err.println("No License DB URL Specified (sql.default/file.url)");
					return false;
				}
			}

			// connect to the license db
			if ( licenseDBconn==null ) {
				licenseDBconn = DriverManager.getConnection(DBURL,DBUSER,DBPASS);
			}

			Statement stmt = licenseDBconn.createStatement();
			// Rows are copied in result order, column 1 as key and column 2 as value, so a
			// repeated name keeps the last row's value. A null value makes Properties.put throw,
			// and the catch turns that into a false return.
			ResultSet rs = stmt.executeQuery("SELECT * from \"HCILicensing\";");

			int rowCount = 0;
			while (rs.next()) {
				String name = rs.getString(1);
				String value = rs.getString(2);
				props.put(name,value);
				rowCount++;
			}

			stmt.close();
		}
		catch(Exception e) {
			System.err.println("Got an exception reading properties from database ");
			System.err.println(e.getMessage());
			return false;
		}
		// true means the rows were read; OpenProperties inverts it into its not-found flag.
		return true;
	}

	/**
	 * Writes the license properties to the database, updating existing rows.
	 */
	public static Boolean writePropertiesToDB(Properties props)
	{
		try {
			// setup db information
			if ( DBURL==null) {
				DBURL = System.getProperty("sql.default.url", "");
				DBUSER = System.getProperty("sql.default.user", "");
				DBPASS = System.getProperty("sql.default.password", "");
			}
			
			if ( DBURL=="") {
				DBURL = System.getProperty("sql.file.url", "");
				DBUSER = System.getProperty("sql.file.user", "");
				DBPASS = System.getProperty("sql.file.password", "");
				
				if ( DBURL=="") {
					System.err.println("No License DB URL Specified (sql.default/file.url)");
					return false;
				}
			}

			// connect to the license db
			if ( licenseDBconn==null ) {
				licenseDBconn = DriverManager.getConnection(DBURL,DBUSER,DBPASS);
			}

			Statement stmt = licenseDBconn.createStatement();
			// Stored names are collected first, so each property becomes an UPDATE when its name
			// already exists and an INSERT otherwise. Rows whose names are no longer in props stay
			// in the table.
			ResultSet rs = stmt.executeQuery("SELECT * from \"HCILicensing\";");

			List<String> foundCols = new ArrayList<String>();

			int rowCount = 0;
			while (rs.next()) {
				String name = rs.getString(1);
				foundCols.add(name);
				rowCount++;
			}

			stmt.close();
			PreparedStatement update = licenseDBconn.prepareStatement("UPDATE \"HCILicensing\" SET propvalue = ? WHERE propname = ?;");
			PreparedStatement insert = licenseDBconn.prepareStatement("INSERT INTO \"HCILicensing\" VALUES (?,?);");
			for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements() ; ) {

				String key = (String) e.nextElement();
				String value = props.getProperty(key);

				if ( foundCols.contains(key) ) {
					update.setString(1, value);
					update.setString(2, key);
					update.executeUpdate();

				} else {
					insert.setString(1, key);
					insert.setString(2, value);
					insert.executeUpdate();
				}
			}

			update.close();
			insert.close();
		}
		catch(Exception e) {
			System.err.println("Got an exception writing properties to database ");
			System.err.println(e.getMessage());
			return false;
		}
		return true;
	}	


	/**
	 * Downloads a license file with HTTP basic authentication and writes it to the license-file
	 * override path, or to the primary file name in the user's home. Returns two elements: element
	 * 0 is the text true or false, element 1 the file contents on success or a message.
	 * OpenProperties calls it when no license file exists and then searches again.
	 */
	public static String[] getLicense(String user, String password) {

		String [] return_string = null;
		return_string = new String[2];		
		return_string[0] = "false";

		//if licenseurl is set then override LICFILE_SERVICE with it but replace licensecheck with licensefile
		String override_licenseurl = System.getProperty("heirloom.licenseurl");
		if ( override_licenseurl != null){
			// For example an override ending in /licensecheck becomes the same URL ending in
			// /licensefile; the static field keeps the rewritten value for later calls.
			HC_LICFILE_SERVICE1 = override_licenseurl.replace("licensecheck", "licensefile");
		}

		// getTimestamp already starts with an ampersand, so the query reads ?&timestamp= followed
		// by the UTC time.
		String urlString = HC_LICFILE_SERVICE1 + "?" + getTimestamp();	

		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance(SSL_LEVEL);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

		// Use the default trust managers so the server certificate is verified
		try {
			// Null key and trust managers select the JDK defaults. The factory is installed as the
			// process-wide default, so it applies to every later HttpsURLConnection, not only this
			// one.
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

		//Encode Username/Password
		String userpass = user + ":" + password;
		String basicAuth;
		try {
			// Credentials are joined as user:password and Base64-encoded from UTF-8 bytes for the
			// Authorization header.
			basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes());
		}

		// Create connection
		HttpURLConnection httpscon = null;
		try {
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

		// A connection object that is not an HttpsURLConnection prints message 908 and sets the
		// UseSunHttpHandler property; the request still goes out on the connection already opened.
		if ( ! (httpscon instanceof HttpsURLConnection)) {

			if ( ! QUIET)
				System.out.println(Message(908));

			System.setProperty("UseSunHttpHandler", "true");
		}

		// Disable the SNI extension for the SSL handshake
		System.setProperty("jsse.enableSNIExtension", "false");

		String finalstring;
		// getInputStream throws on an HTTP error status. The catch maps 401 to message 912, other
		// statuses to 910 with the code, and a missing status to 911.
		try {
			in = new BufferedReader(
					new InputStreamReader(httpscon.getInputStream()));
			finalstring = "";

		} catch (IOException ex) {		
			try {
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
			while ((str = in.readLine()) != null) {
				// Lines are joined without separators, so the XML reply arrives as one string.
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

		dom = parseXmlString(is);

		NodeList file = null;
		String filecontents = "";

		if (dom != null) {
			docEle = dom.getDocumentElement();
			// Only the first file element is used, and getCharacterDataFromElement returns its
			// first child's text or nothing.
			file = docEle.getElementsByTagName("file");

			if (file != null && file.getLength() > 0) {
				filecontents = getCharacterDataFromElement((Element) file
						.item(0));
				//push each new line
				filecontents = filecontents.replaceAll("", "\n");
				return_string[0] = "true";
				return_string[1] = filecontents;

				//write file to the user's home directory or the overriding license file
				String home = "";
				String filename = "";

				// When the override property is set it names the file written; otherwise the file
				// goes under the primary name in the home directory, one of the paths
				// OpenProperties searches.
				String override_licensefile = System.getProperty("heirloom.licensefile");
				if ( override_licensefile == null){
					home = System.getProperty("user.home")+File.separator;
					filename = home + HC_LIC_PROPERTIES1;
				}
				else 
					filename = override_licensefile;	

				// A write failure turns the result back to false with message 914, even though the
				// contents were received.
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

		// Reached when the reply does not parse or has no file element.
		return_string[1] = Message(913);
		return return_string;
	}

	/**
	 * Posts the subscription id and email as a JSON body to the licenseurl override, read from the
	 * environment first and then from the system property. The extracted answer is returned;
	 * LicenseCheck treats the text yes as a pass and passes any other text back as its message.
	 */
	public static String checktransactionlicense(String subid, String email) {

		String return_string = "";
		String urlString = "";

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
		// Content-length comes from query.length(), a char count. It matches the bytes sent
		// because DataOutputStream.writeBytes writes one low byte per char.
		httpscon.setRequestProperty("Content-Type", "application/json");
		httpscon.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0;Windows98;DigExt)");
		httpscon.setDoOutput(true);
		httpscon.setDoInput(true);

		// issue request
		DataOutputStream output;
		try {
			output = new DataOutputStream(httpscon.getOutputStream());
			output.writeBytes(query);
			output.close();
		} catch (IOException e1) {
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
				// A status other than 401 is returned as its bare number text, for example 500,
				// which LicenseCheck then returns as its message.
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

		if ( result.compareTo("")==0 )
			return (Message(916));       // No match
		return result;
	}


	/**
	 * Extract: 
	 *     takes a library in with a file name of whichInLib and copies it to the temp dir and then loads that library into the running OS process
	 */
	private static void extractAndOrLoadLib(String whichInLib, String whichOutLib, String tmpDir) {
		File file=null;
		String tmpLibPath = tmpDir+File.separator+whichInLib;
		file = new File(tmpLibPath);

		// Size of a copy already in the temp directory, or -1 when none is readable. A copy whose
		// size equals the jar entry's size is reused without rewriting.
		long diskLibrarySize = -1;
		if ( file!=null && file.canRead() )
			diskLibrarySize = file.length();

		// Code-source location as a path, URL-decoded so escapes such as %20 become spaces before
		// File checks whether it exists.
		String work = HCILicensing.class.getProtectionDomain().getCodeSource().getLocation().getPath().replaceFirst("/HCILicensing.class","/");
		try {
			work = URLDecoder.decode(work, "UTF-8");
		} 
		catch(UnsupportedEncodingException excp) {
			//shouldnt happen
		}

		// When the decoded location does not exist, the class's FilePermission entries are scanned
		// for one naming a temp path, and the last such entry is rewritten into a fixed jar path
		// under that directory.
		if ( !(new File(work)).exists() ) {

			// Derive the jar location from a temp directory file permission
			Iterator<Permission> it = HCILicensing.class.getProtectionDomain().getPermissions().elements().asIterator();
			while ( it.hasNext() ) {
				Permission p = it.next();
				if ( p.getClass().getName().equals("java.io.FilePermission") && p.getName().contains(""+File.separator+"temp") ) {
					work =p.getName().replace(File.separator+"-",File.separator+""+File.separator+"lib"+File.separator+"ecobol.jar");
				}
			}
		}

		InputStream inn = null;

		try {

			if ( work.toLowerCase().endsWith(".jar") ) {
				JarFile jarfile = new JarFile(work);
				long jarLibrarySize = -2;
				Enumeration<JarEntry> em1 = jarfile.entries();
				while(em1.hasMoreElements()) {
					JarEntry el = em1.nextElement();
					String elName = el.getName();
					// The first entry whose name contains the wanted name is taken, so entries in
					// subdirectories of the jar also match.
					if ( elName.contains(whichInLib) ) {
						jarLibrarySize=el.getSize();
						inn = jarfile.getInputStream(el);
						break;
					}
				}

				if ( inn==null ) {
					limitcoresState = 4;
					if ( DEBUG) System.err.println(SDF.format(new Date())+"Did not find license helper library'"+whichInLib+"' within '"+work+"'");
				} else if ( jarLibrarySize==diskLibrarySize) {
					/* license library already extracted to disk */
					inn.close();
					limitcoresState = 1;
					if ( DEBUG) System.err.println(SDF.format(new Date())+"Using existing license helper library '"+tmpLibPath+"'");
				} else {
					/* extract binary into temporary directory and overwrite anything old */
					FileOutputStream outt = new FileOutputStream(tmpLibPath) ;
					// Bytes are copied one at a time; sz counts them for the debug message.
					int sz = 0;
					int ch;
					while ((ch = inn.read()) >= 0) {
						sz++;
						outt.write(ch);
					}
					inn.close();
					outt.flush();
					outt.close();
					limitcoresState = 1;
					if ( DEBUG) {
						if ( diskLibrarySize>0 )  //  license library was already extracted to disk
							System.err.println(SDF.format(new Date())+"Replaced license helper library '"+whichInLib+"' into '"+tmpLibPath+"' ("+sz+" bytes)");
						else
							System.err.println(SDF.format(new Date())+"Extracted license helper library '"+whichInLib+"' into '"+tmpLibPath+"' ("+sz+" bytes)");
					}
				}
				jarfile.close();
			} else {
				// not a jar file
				tmpLibPath = (work + ""+File.separator + "welbenex" +File.separator+""+ File.separator + whichInLib).replace("%23", "#");
				long classLibrarySize = -1;
				classLibrarySize = (new File(tmpLibPath)).length();

				// File.length returns 0 for a missing file, so no library beside the classes plus
				// an existing temp copy selects the temp copy under the output name. The last
				// branch loads straight from the class directory path.
				if ( classLibrarySize<=0 && diskLibrarySize>0 ) {
					// use existing library
					tmpLibPath = tmpDir + File.separator + whichOutLib;
					limitcoresState = 1;
				} else if ( classLibrarySize<0 && diskLibrarySize<0 ) {
					// Failed to find a CLIB!
					if ( DEBUG) System.err.println(SDF.format(new Date())+"Could not find license helper library '"+tmpLibPath+"'");
					limitcoresState = 4;
				} else if ( classLibrarySize==diskLibrarySize ) {
					tmpLibPath = tmpDir + File.separator + whichOutLib;
					limitcoresState = 1;
				} else {
					//IDE or new version - just load it in
					limitcoresState = 1;
				}
			}

		} catch (IOException e) {
			limitcoresState = 4;
			if ( DEBUG) System.err.println(SDF.format(new Date())+"Could not extract license helper library '"+whichInLib+"' into '"+tmpLibPath+"'");
		}
		// tryToLoad acts only when the steps above left the state at 1.
		tryToLoad(tmpLibPath); 
	}



	/**
	 * Loads the file with System.load when the state is 1 and returns the resulting state. An
	 * UnsatisfiedLinkError whose text mentions already loaded keeps state 1; any other deletes the
	 * file, so a later run extracts it again, and sets state 4.
	 */
	private static int tryToLoad(String tmpLibPath) {
		if ( limitcoresState==1) { /* library has been located and readied */
			try {
				System.load(tmpLibPath);
				limitcoresState = 2;
				if ( DEBUG) System.err.println(SDF.format(new Date())+"Loaded license helper library'"+tmpLibPath+"'");
			} catch (UnsatisfiedLinkError e) {
				if ( !(e.toString().contains("already loaded")) ) {
					limitcoresState = 4;
					try {new File(tmpLibPath).delete();} catch(Exception e1) { /*nothing*/ }
					if ( DEBUG) System.err.println(SDF.format(new Date())+"Could not load license helper library'"+tmpLibPath+"' because of exception: "+e.toString());
				} else {
					/* library already loaded but it doesn't matter */
					if ( DEBUG) System.err.println(SDF.format(new Date())+"License helper library'"+tmpLibPath+"' already loaded");
				}
			}
		}
		return limitcoresState;
	}

	/**
	 * Locates and loads the native helper library for this OS and calls it to limit the cores used.
	 *
	 * @return 0 on success, -1 if the core limit could not be applied
	 */
	private static int limitCores(String coreLimit, String forceCLIB) {

		try {
			// A limit that is not an integer, such as a missing corelimit, throws
			// NumberFormatException here; the outer catch then sets state 4 and returns -1 before
			// any library is touched.
			int corelimit = Integer.parseInt(coreLimit);

			// The platform search runs once per process, only while the state is still 0.
			if ( limitcoresState == 0 ) {

				String osName;
				String osArch;
				String tmpDir;
				String whichOutLib;
				ArrayList<String> whichInLib = new ArrayList<String>();

				osName = System.getProperty("os.name");
				osArch = System.getProperty("os.arch");
				tmpDir = System.getProperty("java.io.tmpdir");

				if (osName.contentEquals("Linux")) { 
					if (!osArch.contentEquals("") && !osArch.contentEquals("")) {
						if (osArch.contentEquals("")) {
							whichOutLib = ""; 
							whichInLib.add(""); 
							whichInLib.add(""); 
						} else {
							whichOutLib = ""; 
							whichInLib.add(""); 
							whichInLib.add("");
							// because we don't know which one might be here based on name, add all to the list
							whichInLib.add(""); 
							whichInLib.add("");
						}
					} else {
						whichOutLib = ""; 
						whichInLib.add(""); 
						whichInLib.add(""); 
						whichInLib.add(""); 
						whichInLib.add(""); 
					}
				} else if ( osName.length()>=7 && osName.substring(0, 7).contentEquals("Windows") ) { 
					if (!osArch.contentEquals("") && !osArch.contentEquals("")) {
						whichOutLib = "hciecbl.dll"; 
						whichInLib.add("hciecbl64.dll"); 
						whichInLib.add("hciecblV64.dll"); 
					} else { /* default to the least powerful architecture */ 
						whichOutLib = "hciecbl.dll"; 
						whichInLib.add("hciecbl32.dll");
						whichInLib.add("hciecblV32.dll");
					} 
				} else if (osName.equals("")) {
					if (osArch.equals("")) { 
						whichOutLib = ""; 
						whichInLib.add(""); 
						whichInLib.add("");
					} else {
						whichOutLib = "";
						whichInLib.add(""); 
						whichInLib.add("");
					}
				}
				else if(osName.startsWith("")) {
					if (osArch.endsWith("64")) {
						whichOutLib = "";
						whichInLib.add("");
						whichInLib.add("");
					} else {
						whichOutLib = null;
					}
				} else {
					whichOutLib = null;
				}

				// A force_lib entry skips the search and loads that path directly, printing the
				// resulting state.
				if ( forceCLIB!=null ) {

					/* load forced library */
					if ( DEBUG) System.out.println("Forcing lib to "+forceCLIB+" to set core limit "+String.valueOf(corelimit));
					limitcoresState = 1;
					limitcoresState = tryToLoad(forceCLIB);
					System.out.println( ""+String.valueOf(limitcoresState));  // print this for testing

				} else if ( whichOutLib!=null ) {

					/* search for good library and use the first one */
					int i=0; 
					// Starting from 4, candidates are tried in list order until one leaves a state
					// other than 4. For example, if the first fails to load and the second loads,
					// the loop stops after two tries with state 2.
					limitcoresState = 4;
					while (limitcoresState == 4 && i < whichInLib.size()) {
						extractAndOrLoadLib(whichInLib.get(i++), whichOutLib, tmpDir);
					}
				}
			}

			/* call limitcores if the library is loaded */
			if ( limitcoresState==2 ) {
				try {
					limitcores(corelimit);
					limitcoresState = 3;
				} catch(UnsatisfiedLinkError ex) {
					limitcoresState = 4;
					if ( DEBUG) System.err.println(SDF.format(new Date())+"Could not execute license helper library  because of exception A: "+ex.toString());
				}
			} else if ( limitcoresState==3 ) {
				try {
					limitcores(corelimit);
					limitcoresState = 3;
				} catch(UnsatisfiedLinkError ex) {
					limitcoresState = 4;
					if ( DEBUG) System.err.println(SDF.format(new Date())+"Could not execute license helper library  because of exception B: "+ex.toString());
				}
			}
		} catch(Exception ex) {
			limitcoresState = 4; // fail because it blew up
			if ( DEBUG) System.err.println(SDF.format(new Date())+"Could not execute license helper library  because of exception C: "+ex.toString());
			return -1;
		}

		// Also reached when no library was found, so a 0 return does not mean the limit was
		// applied; callers read that from limitcoresState.
		LastLicenseMessage =  "License OK";
		return 0;
	}



	/**
	 * Cached after the first getMacAndIP call. LicenseCheck and simpleLicenseCheck may overwrite
	 * OurMAC from decrypted proxy info, and later getMacAndIP calls then return that cached value.
	 */
	static String OurMAC = null;
	static String OurIP = null;
	static String OurSYSTEM = null;  // OS-architecture


	/**
	 * Builds OurIP, then &mac= with OurMAC and &system= with OurSYSTEM, computing the values on
	 * the first call and returning the cached text afterwards.
	 */
	private static String getMacAndIP() {

		if ( OurMAC != null) {
			return OurIP + "&mac="+OurMAC+"&system="+OurSYSTEM;
		}


		OurMAC = "unknown";
		OurIP = "unknown";
		OurSYSTEM = "unknown";
		try {
			Enumeration<NetworkInterface> localNetworkInterfaces;
			localNetworkInterfaces = NetworkInterface.getNetworkInterfaces();

			while (localNetworkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = localNetworkInterfaces.nextElement();

				// Loopback and down interfaces are skipped. Among addresses that pass the filter,
				// interfaces with the two preferred name prefixes replace any earlier choice,
				// while other interfaces are used only while the IP is still unknown.
				if ( networkInterface.isLoopback() || !networkInterface.isUp() )
					continue;

				Enumeration<InetAddress> allIpAddresses = networkInterface.getInetAddresses();
				while (allIpAddresses.hasMoreElements()) {
					InetAddress inetAddress = allIpAddresses.nextElement();
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()
							&& (inetAddress.getHostAddress().matches("")))
					{
						String mac = "";
						byte[] macs = networkInterface.getHardwareAddress();
						if ( macs != null) {
							for (int i = 0; i < macs.length; i++) {
								mac += String.format("", macs[i], (i < macs.length - 1) ? "-" : ""); // dash between bytes
							}
						}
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

		// Lower-cased os.name and os.arch with spaces turned into dashes, joined by a dash; for
		// example Windows 10 and amd64 give windows-10-amd64.
		OurSYSTEM = name+"-"+arch;

		if (HC_FORCE_MAC.compareTo("")!=0) {
			OurMAC = HC_FORCE_MAC;
		}

		// An interface without a hardware address leaves the MAC empty, which is reported as
		// unknown; LicenseCheck accepts any stored validity for an unknown MAC.
		if (OurMAC.contentEquals("")) {
			OurMAC = "unknown";
		} 

		return OurIP + "&mac=" + OurMAC + "&system=" + OurSYSTEM;
	}

	static String OurTS = null;

	/**
	 * Formats the current time in UTC as yyyy-MM-dd'T'HH:mm:ss, stores it in OurTS and returns it
	 * as a &timestamp= parameter. checkAndCount encrypts OurTS to verify the server's validity
	 * reply, so the reply is checked against the timestamp of the same request.
	 */
	private static String getTimestamp() {

		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		TimeZone tz = TimeZone.getTimeZone("UTC");
		df.setTimeZone(tz);
		OurTS = df.format(now);
		return "&timestamp=" + OurTS;
	}
	
	
	/**
	 * Parses with the JDK's internal DocumentBuilderFactory loaded by class name. Any
	 * configuration, parse or I/O error is printed and yields null, which callers treat as an
	 * unusable reply.
	 */
	private static Document parseXmlString( InputSource is) {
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
		return null;
	}

	/**
	 * Returns only the first child's text. An element whose first child is a comment or a nested
	 * element yields an empty string, and text split across several nodes is cut to the first
	 * node.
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
	 * Performs one server check. It builds a GET URL with product, timestamp, MAC and IP, count,
	 * core and program parameters, sends subscription id, email and domain as HC- headers, and
	 * parses the licensecheckresponse XML into a LicenseCheckResult. On a pass it verifies the
	 * returned validity token, appends the new MAC~token pair, limits checkagain to the end date
	 * and applies the core limit. Failures do not throw; they become codes 999, 9999 or 99999.
	 */
	private static LicenseCheckResult checkAndCount(String product, String technology,
			String subid, String email, String domain, String check_service, String validity,
			Integer count, String macIpOverride, String cores_requested, String flexible_cores, String forceCLIB) {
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
			
			// getMacAndIP is skipped when proxy info from an exported file supplies the MAC and IP
			// instead.
			String tsMacIP = getTimestamp();
			if (macIpOverride == null)
				tsMacIP += getMacAndIP();
			else 
				tsMacIP += macIpOverride;

			String urlString = check_service +
					"?product="+product+
					tsMacIP;

			// A count of 1 adds no parameter; for example 8 queued transactions add &count=8.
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

			// When an HTTPS proxy host is configured and both proxy user and password are set, a
			// process-wide default Authenticator is installed to answer proxy challenges.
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
			// HTTPS and plain HTTP send the same headers; only the HTTPS branch prints message 908
			// for a non-HTTPS connection object and sets the SNI property.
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

			// Only a root named licensecheckresponse is read. passed takes priority over failed
			// and failed over error; anything else yields 9999 with message 903.
			if (docEle != null && docEle.getNodeName().equals("licensecheckresponse")) {

				passed = docEle.getElementsByTagName("passed");
				failed = docEle.getElementsByTagName("failed");
				errors = docEle.getElementsByTagName("error");

			}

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

				String obfuTS = obfuscate(simpleCrypt(OurTS, "", false));
				NodeList validityNodeList = pass.getElementsByTagName("validity");
				String returnedValidity = getCharacterDataFromElement((Element) validityNodeList.item(0));
				if ( returnedValidity == null || checkagain == null ||
						!returnedValidity.equals(obfuTS)) {
					code = "99999";
					lr.reason = Message(905);
				}

				// The new entry is appended after a comma. With proxy info, the entry uses that
				// text's mac value, or ERROR when it has none; for example kept AA~t1 and OurMAC
				// BB give AA~t1,BB followed by ~ and the token.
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

				// Runs for every pass, including one downgraded to 99999 above; a state 4 result
				// is reported on stderr.
				limitCores(corelimit, forceCLIB);
				if (limitcoresState == 4) {
					System.err.println("909-1\n");
					if ( ! QUIET)
						System.err.println(Message(909));
				}



			} else if (failed != null && failed.getLength() > 0) {
				// Code 10 reports the end date, codes 20 to 22 report the core limit, and any
				// other failed code reports OurMAC, each through message 902 with the code as its
				// variant.
				Element fail = (Element) failed.item(0);
				code = fail.getAttribute("code");
				reasonNodeList = fail.getElementsByTagName("reason");
				if (reasonNodeList != null && reasonNodeList.getLength() > 0) {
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
					lr.reason = "Failed checking Elastic COBOL subscription. .";
				}
			} else if (errors != null && errors.getLength() > 0) {
				// A server error element always maps to code 999, with variant 11 carrying the
				// error text.
				Element error = (Element) errors.item(0);
				code = "999";
				lr.reason = Message(902, 11, error.getTextContent());
			} else {
				code = "9999";
				lr.reason = Message(903);
			}

		} catch (MalformedURLException e) {
			// URL, transport and TLS setup failures all become 99999, which LicenseCheck treats as
			// a reason to try the second service.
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

		// A missing corelimit or grace_period becomes 0; checkagain stays text and the caller
		// parses it.
		lr.return_code = Integer.parseInt(code);  
		lr.checkagain = checkagain;
		lr.corelimit = corelimit.isEmpty() ? 0 : Integer.parseInt(corelimit);
		lr.validity = validity;
		lr.graceperiod = graceperiod.isEmpty() ? 0 : Integer.parseInt(graceperiod);
		lr.enddate = enddate;

		return lr;
	}

	public static final char[] Obfuscate = {}; 

	private static String obfuscate(String str) {

		String ret = "";
		for (int i = 0; i < str.length(); i++) {
			ret += Obfuscate[(str.charAt(i) & 0xf0) >> 4];
			ret += Obfuscate[str.charAt(i) & 0x0f];
		}
		return ret;
	}

	/**
	 * Encrypts or decrypts stored license values, keyed by the subscription id. For file versions
	 * other than 17 it uses AES/CFB without padding, the key's first 16 chars as the AES key and
	 * HC_HELPTEXT as IV, producing upper-case hex; version 17 files use a repeating XOR of chars
	 * with the key. AES failures return the text ENCFAIL instead of throwing.
	 */
	private static String simpleCrypt(String str, String key, Boolean reading) {
		if ( DEBUG )
			System.out.println("License file version:"+HC_LIC_FILE_VERSION);
		if (key.length() == 0)
			key = "";

		if (!HC_LIC_FILE_VERSION.contentEquals("17") &&
				!key.contentEquals("17")) {
			// AES key is the first 16 characters of the key
			String shortkey = key.substring(0,16);
			if ( DEBUG ) System.out.println("Crypting under version "+HC_LIC_FILE_VERSION);

			if ( reading ) {
				if ( DEBUG ) System.out.println("Decrypting: "+str);
				// The hex text is decoded and decrypted. The result still carries the zero bytes
				// added when encrypting, which is why callers trim some decrypted values.
				AlgorithmParameterSpec ivSpec = new IvParameterSpec(HC_HELPTEXT);

				// Build the symmetric key from the short key
				SecretKeySpec newKey = new SecretKeySpec(shortkey.getBytes(), "AES");

				try {
					Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
					cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
					byte [] todec = DatatypeConverter.parseHexBinary(str);
					String toret = new String(cipher.doFinal(todec));
					if ( DEBUG ) System.out.println("Returning:"+toret);
					return toret;

				} catch (NoSuchAlgorithmException | NoSuchPaddingException
						| InvalidKeyException | InvalidAlgorithmParameterException
						| IllegalBlockSizeException | BadPaddingException e) {
					e.printStackTrace();
					return "ENCFAIL";
				}

			} else {
				// Encrypting
				try {
					if ( DEBUG ) System.out.println("Encrypting: "+str);
					// First convert the thing to a byte array
					byte[] plainbytes = str.getBytes();

					// This just pads the plain text to a multiple of 16
					if (!(plainbytes.length % 16 == 0)) {
						plainbytes = Arrays.copyOf(plainbytes,
								(plainbytes.length / 16 + 1) * 16);
					}

					// Now we begin building our stream cipher using AES and
					// 16 byte blocks
					Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
					// build a SecretKeySpec
					SecretKeySpec secretKey = new SecretKeySpec(shortkey.getBytes(),
							"AES");
					// init cipher with the secret key (and initial vector)
					cipher.init(Cipher.ENCRYPT_MODE, secretKey,
							new IvParameterSpec(HC_HELPTEXT));

					// Now we actually crypt
					byte[] encryptedString = cipher.doFinal(plainbytes);

					// Now we convert to hex string so text file can be saved in readable form
					String toret = DatatypeConverter.printHexBinary(encryptedString);
					if ( DEBUG ) System.out.println("Returning:"+toret);
					return toret;
				} catch (Exception e) {
					e.printStackTrace();
					return "ENCFAIL";
				}

			}

		} else {
			// Legacy crypt
			if ( DEBUG ) System.out.println("Crypting under version 17");
			if (key.contentEquals("17"))
				key = "";

			// Each char is XORed with the key char at the same position modulo the key length, so
			// the same call both encodes and decodes and the reading flag plays no part. With a
			// 3-char key, the fourth char uses the first key char again.
			StringBuffer sb = new StringBuffer(str);
			int lenStr = str.length();
			int lenKey = key.length();

			for (int i = 0, j = 0; i < lenStr; i++, j++) {
				if (j >= lenKey)
					j = 0;
				sb.setCharAt(i, (char) (str.charAt(i) ^ key.charAt(j)));
			}

			return (sb.toString());
		}
	}


	// **************************************************************
	// return the path to the given filename.
	// **************************************************************
	public static String findDirectoryOf(String name, String dir) {
	  // Depth-first search under dir for an entry named name, returning the canonical path of the
	  // directory that contains it, or null. Entries are checked in listFiles order and each
	  // directory is searched as soon as it is met, so the first hit in that order wins.
	  String directory;
	  try {
	    directory = new File(dir).getCanonicalPath();
	  }
	  catch (IOException e) {
	    return null;
	  }

	  for (File aFileOrDir : new File(directory).listFiles()) {
	    if (aFileOrDir.getName().equals(name))
	      return directory;
	    if (aFileOrDir.isDirectory()) {
	      String found;
		  try     { found = findDirectoryOf(name, aFileOrDir.getCanonicalPath()); }
	      catch (IOException e)  { found = null; }
	      catch (java.lang.NullPointerException npe)  { found = null; }
	      
	      if (found != null)
	        return found;
	    }
	  }
	  return null;
	}




	/**
	 * Removes the seven per-product fields for each listed product prefix, so LicenseCheck
	 * rebuilds them under the new version instead of decrypting old values with the new cipher.
	 */
	static Properties deleteOldProperties(Properties properties) {
		// Appended per product name
		for (String s : new String[] {"", "", "", "", "", "" }) {

			// Remove the grace period info
			properties.remove(s + ".grace_period");

			// Remove the valid mac info
			properties.remove(s + ".validity");

			// Remove the uploaded count info
			properties.remove(s + ".uploaded_count");

			// Remove the validcores info
			properties.remove(s + ".limit_cores");

			// Remove the count info
			properties.remove(s + ".count");

			// Remove the enddate info
			properties.remove(s + ".enddate");

			// Remove the check_again info
			properties.remove(s + ".check_again");
		}

		return ( properties );
	}

	/**
	 * Holds the last list of candidate paths built by OpenProperties; licenseFileFound holds the
	 * path that was opened.
	 */
	static public String[] searchPaths = null;
	static public String licenseFileFound = null;

	// Locates, opens and loads the license properties; returns true if none could be found
	private static boolean OpenProperties(Properties properties) {

		// In database mode rows replace all file handling, and a version row updates
		// HC_LIC_FILE_VERSION so simpleCrypt picks the matching cipher.
		if ( readFromDB) {
			CreateDB();
			Boolean worked = readPropertiesFromDB(properties);
			String ver = properties.getProperty("version", "");
			if (!ver.contentEquals(""))
				HC_LIC_FILE_VERSION = ver;
			return !worked;
		}

		String home = System.getProperty("user.home") + File.separator;
		String dir = System.getProperty("user.dir") + File.separator;
		String work = ""; 
		{
			// work becomes the code-source path. A web-application library jar ending is cut back
			// to the application root; for example /app/WEB-INF/lib/ecobol.jar becomes /app/, so
			// license files in that root are found.
			Class<?> c = HCILicensing.class;
			if (c != null) {
				ProtectionDomain pd = c.getProtectionDomain();
				if (pd != null) {
					CodeSource cs = pd.getCodeSource();
					if (cs != null) {
						URL l = cs.getLocation();
						if (l != null) {
							work = l.getPath();
							if ( DEBUG ) System.err.printf("path  : %s\n", work);
							work = work.replaceFirst("/WEB-INF/lib/ecobol.jar","/");
						}
					}
				}
			}
		}
		
		// A blank code location falls back to the directory holding a job_input_queue entry, found
		// by searching from the current directory.
		if (work.isEmpty()) {
			work = findDirectoryOf("job_input_queue", "");
			if ( work == null)
				work = "";  // shouldnt happen
			else
				work += "/";
		}

		try {
			work = URLDecoder.decode(work, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			// keep the path as is
		}

		// Temp directory with a trailing separator; when java.io.tmpdir is unset a fixed default
		// is chosen from the separator character.
		String tmp = System.getProperty("java.io.tmpdir");
		if ( tmp==null )
			if (File.separatorChar=='/')
				tmp = "/tmp/";                                   
			else
				tmp = "C:\\temp\\"; // shouldnt ever happen
		else
			tmp = tmp + File.separator;

		String override_licensefile = System.getProperty("heirloom.licensefile");
		String override_licenseurl = System.getProperty("heirloom.licenseurl");

		// A licenseurl override replaces both check services for the rest of the process.
		if (override_licenseurl != null) {
			HC_LIC_CHECK_SERVICE2 = override_licenseurl;
			HC_LIC_CHECK_SERVICE1 = override_licenseurl;
		}

		// With a license-file override only that path is searched. Otherwise the bare names come
		// first, relative to the working directory, then the home, user.dir, code-location and
		// temp directories, each with both file names.
		if (override_licensefile != null){
			HC_LIC_PROPERTIES2 = override_licensefile;
			HC_LIC_PROPERTIES1 = override_licensefile;
			searchPaths = new String[] {
					override_licensefile,
					override_licensefile,
			};
		} 
		else {
			// Prefer to be explicit first
			searchPaths = new String[] {
					HC_LIC_PROPERTIES1, HC_LIC_PROPERTIES2,
					home + HC_LIC_PROPERTIES1, home + HC_LIC_PROPERTIES2,
					dir + HC_LIC_PROPERTIES1, dir + HC_LIC_PROPERTIES2,
					work + HC_LIC_PROPERTIES1, work + HC_LIC_PROPERTIES2,
					tmp + HC_LIC_PROPERTIES1, tmp + HC_LIC_PROPERTIES2,
			};				 
		}

		// When running from a jar, copy a license file bundled in the jar out to disk
		boolean licInJar = (!work.contains("HCILicensing.jar") && (work.endsWith(".jar") || work.endsWith("") || work.endsWith("")));
		// When the code location names an archive and neither of the first two paths is a usable
		// file, a license file bundled in the archive is copied to the second or else the first
		// path, and searchPaths is replaced by a one-entry list.
		if ( licInJar ) {
			File g = new File(searchPaths[0]);
			File h = new File(searchPaths[1]);
			if ( !(( g.exists() && g.isFile() && g.canRead() && g.canWrite() ) || ( h.exists() && h.isFile() && h.canRead() && h.canWrite() )) ) {
				InputStream is;

				try {
					JarFile jf = new JarFile(work);
					ZipEntry ze = jf.getEntry(HC_LIC_PROPERTIES1);
					if ( ze==null )
						ze = jf.getEntry(HC_LIC_PROPERTIES2);
					if ( ze!=null) {
						is = jf.getInputStream(ze);
						FileOutputStream fos = null;
						if ( h.createNewFile() ) {
							fos = new FileOutputStream(h);
							searchPaths = new String[] {home + File.separator + HC_LIC_PROPERTIES1};
						} else if ( g.createNewFile() ) {
							fos = new FileOutputStream(g);
							searchPaths = new String[] {HC_LIC_PROPERTIES1};
						} else {
							licInJar = false;
						}

						if (fos != null) {
							int b;
							while ((b = is.read()) > 0)
								fos.write(b);

							fos.close();
						}

						jf.close();
						is.close();
					}

				} catch (IOException e1) {
					// There was no properties file inside the jar
					licInJar = false;

				}
				catch (SecurityException e2) {
					licInJar = false;
				}
			}
		}

		HC_LIC_PATH = null;
		String paths = "";
		// The first existing regular file is loaded once to read never_save. When that entry is
		// true or yes, the handles are closed, NEVER_SAVE is set and the loaded values are used
		// without locking.
		for (String one : searchPaths) {
			if ( one==null )
				continue;

			if ( DEBUG ) System.err.printf("trying: %s\n", one);

			try {
				paths += " "+one+"\n";
				File f = new File(one);
				if ( f.exists() && f.isFile() ) {
					if ( DEBUG ) System.err.printf("found : %s\n", one);
					try (InputStream inster = new FileInputStream(one)) {
						// load internal licensing properties file
						properties.load(inster);
						String ver = properties.getProperty("version", "");
						if (!ver.contentEquals(""))
							HC_LIC_FILE_VERSION = ver;
						// Check to see if never save option is set
						String never_save = properties.getProperty("never_save", "");	
						if ( never_save!=null && (never_save.compareTo("true")==0 || never_save.compareTo("yes")==0 ) ) {
							CloseProperties();
							NEVER_SAVE = true;
							return false;
						}
					} catch (IOException ex) {
						// It could open an input stream, but got a read error
						System.out.println(ex);
					}

					// Now set perms on actual properties file we'll use
					f.setReadable(true,false);
					f.setWritable(true,false);

					// A file that stays unreadable or unwritable is skipped and the search moves
					// to the next path.
					if ( f.canRead() && f.canWrite() ) {
						HC_SAVED_LIC_PATH = one;
						HC_LIC_PATH = one;
						licenseFileFound = one;
						HC_LIC_RANDOMFILE = new RandomAccessFile(f,"");
						FileChannel fc = HC_LIC_RANDOMFILE.getChannel();

						// If you can't lock it, then switch to read-only mode
						HC_LIC_LOCK = null;
						int nCount = 0;
						while (HC_LIC_LOCK==null) {
							nCount++;
							try {
								// The lock covers one byte near Long.MAX_VALUE rather than the
								// data range. The loop stops after its first attempt, so a lock
								// held elsewhere leaves HC_LIC_LOCK null and switches this run to
								// read-only NEVER_SAVE mode.
								HC_LIC_LOCK = fc.tryLock(Long.MAX_VALUE-1, 1, false);
								if (HC_LIC_LOCK == null)
									try { Thread.sleep(500); } catch(InterruptedException b){}
							}
							catch (OverlappingFileLockException olfle) {
								if (DEBUG)
									System.err.println("Competing license file lock");
								try {
									Thread.sleep(500);
								} catch (InterruptedException b) {
								}
							}
							if (nCount==1) {
								break;
							}
						}

						if (HC_LIC_LOCK==null)	
							NEVER_SAVE = true;

						// The properties are loaded again through the channel, replacing the first
						// read with the same keys; SaveProperties later truncates and rewrites
						// this same channel.
						HC_LIC_INPUTSTREAM = Channels.newInputStream(fc);    
						HC_LIC_OUTPUTSTREAM = Channels.newOutputStream(fc);  

						// load internal licensing properties file
						properties.load(HC_LIC_INPUTSTREAM);
						String ver = properties.getProperty("version", "");
						if (!ver.contentEquals(""))
							HC_LIC_FILE_VERSION = ver;
						// Check to see if never save option is set
						String never_save = properties.getProperty("never_save", "");	
						if ( never_save!=null && (never_save.compareTo("true")==0 || never_save.compareTo("yes")==0 ) ) {
							CloseProperties();
							NEVER_SAVE = true;
							return false;
						}
						if (NEVER_SAVE){
							System.err.println(String.format("Failed to lock license file %s - in read-only mode",licenseFileFound));
						}
						// false means a file is open; HC_LIC_PATH, the lock and the streams stay
						// open until the caller runs CloseProperties.
						return false;
					}
				}
			} catch(IOException e1) {
				// An I/O or permission failure on one path clears the handles, and the loop moves
				// on to the next path.
				HC_LIC_PATH = null;
				HC_LIC_RANDOMFILE = null;
				HC_LIC_LOCK = null;
				HC_LIC_PATH = null;
			}
			catch (SecurityException e2) {
				HC_LIC_PATH = null;
				HC_LIC_RANDOMFILE = null;
				HC_LIC_LOCK = null;
				HC_LIC_PATH = null;
			}
		}

		// With no usable file on disk, a license resource on the class path is loaded and copied
		// into a new file in the home directory, or in the temp directory when home is not
		// writable, and that file is opened and locked.
		InputStream is = HCILicensing.class.getClassLoader().getResourceAsStream(HC_LIC_PROPERTIES1);
		if ( is == null ) {
			is = HCILicensing.class.getResourceAsStream(HC_LIC_PROPERTIES1);
		}

		if ( is == null ) {
			is = HCILicensing.class.getClassLoader().getResourceAsStream(HC_LIC_PROPERTIES2);
		}

		if ( is == null ) {
			is = HCILicensing.class.getResourceAsStream(HC_LIC_PROPERTIES2);
		}

		if ( is!=null ) {
			if (DEBUG) System.err.println("licenseResourceFound");
			try {
				// load a properties file from class path, inside static method
				properties.load(is);
				is.close();

				File newFile = new File(home+HC_LIC_PROPERTIES1);
				File dirFile = newFile.getParentFile();

				if (dirFile.exists() && dirFile.isDirectory() && dirFile.canRead() && dirFile.canWrite()) {
					if (DEBUG) System.err.println("creatingInHome");
					newFile.createNewFile();
				} else {
					newFile = new File(tmp+HC_LIC_PROPERTIES1);
					dirFile = newFile.getParentFile();
					if (dirFile.exists() && dirFile.isDirectory() && dirFile.canRead() && dirFile.canWrite()) {
						if (DEBUG) System.err.println("creatingInTmp");
						newFile.createNewFile();
					}
				}

				if ( newFile.exists() && newFile.isFile() && newFile.canRead() && newFile.canWrite() ) {

					HC_LIC_PATH = home+HC_LIC_PROPERTIES1;
					HC_LIC_RANDOMFILE = new RandomAccessFile(newFile,"");
					FileChannel fc = HC_LIC_RANDOMFILE.getChannel();
					// This path takes the blocking lock over the whole file range, unlike the
					// single-byte tryLock used for an existing file.
					HC_LIC_LOCK = fc.lock(0, Long.MAX_VALUE, false);
					HC_LIC_INPUTSTREAM = Channels.newInputStream(fc);
					HC_LIC_OUTPUTSTREAM = Channels.newOutputStream(fc);

					// Storing right away writes the class-path values into the new file.
					properties.store(HC_LIC_OUTPUTSTREAM,DEFAULT_COMMENTS);
					if (DEBUG) System.err.println("copySuccessful");
					String ver = properties.getProperty("version", "");
					if (!ver.contentEquals(""))
						HC_LIC_FILE_VERSION = ver;
					return false;
				} else {
					if (DEBUG) System.err.println("copyFailed");
					HC_LIC_INPUTSTREAM = null;
					HC_LIC_OUTPUTSTREAM = null;
					HC_LIC_PATH = null;
					HC_LIC_RANDOMFILE = null;
					HC_LIC_LOCK = null;
					HC_LIC_PATH = null;
				}
			} catch(IOException e1) {
				// Shouldnt ever happen
			}
			catch (SecurityException e2) {
				// Shouldnt ever happen
			}
		}

		// No license file found: try to download one with the configured license user and password
		String licenseuser = System.getProperty("heirloom.licenseuser","");
		String licensepass = System.getProperty("heirloom.licensepassword","");
		if ( !licenseuser.contentEquals("") && !licensepass.contentEquals("")) {
			String[] res = getLicense(licenseuser, licensepass);
			if ( res[0] == "true" && firstPropertiesLoop) {  //only re-tries open properties once
				firstPropertiesLoop = false;
				return OpenProperties(properties);
			}
		}
		// Message 514 is formatted with the list of paths tried; true tells the caller nothing was
		// found.
		Message(514,paths);
		return true;
	}


	// Creates (if needed) and opens the given license file; returns true on failure
	private static boolean CreateProperties(String path) {

		// If path is null, use the default file in the user's home directory
		if (path == null) {
			String home = System.getProperty("user.home");
			path = home + File.separator + HC_LIC_PROPERTIES1;
		}

		// Make sure we can access the file for updating
		File f = new File(path);
		// Creates the file if absent, opens it and takes a blocking lock over the whole range.
		// Nothing is read, so callers store properties afterwards through FlushProperties or
		// SaveProperties. true signals failure and leaves fields already set, such as HC_LIC_PATH,
		// in place.
		try {
			f.createNewFile();
			HC_LIC_PATH = path;
			HC_LIC_RANDOMFILE = new RandomAccessFile(f,"");
			FileChannel fc = HC_LIC_RANDOMFILE.getChannel();
			HC_LIC_LOCK = fc.lock(0, Long.MAX_VALUE, false);
			HC_LIC_INPUTSTREAM = Channels.newInputStream(fc);    
			HC_LIC_OUTPUTSTREAM = Channels.newOutputStream(fc);
		} catch (IOException e) {
			return true;
		}
		catch (SecurityException s) {
			// Shouldnt ever happen
			return true;
		}

		return false;
	}    

	/**
	 * Writes properties over the file, syncs it to disk, then rewinds and reloads them so the
	 * in-memory set matches exactly what was stored. Returns true on failure, and false when the
	 * database or never-save mode disables writing.
	 */
	private static boolean FlushProperties(Properties properties) {

		// Nothing to flush when using the database or when saving is disabled
		if ( saveToDB || NEVER_SAVE)
			return false;

		// Write the file back out and rewind
		try {
			// Truncating to zero also moves the channel position back to 0, so store writes from
			// the start and shorter text leaves no old tail behind.
			HC_LIC_RANDOMFILE.getChannel().truncate(0);
			properties.store(HC_LIC_OUTPUTSTREAM,DEFAULT_COMMENTS);
			HC_LIC_OUTPUTSTREAM.flush();    
			HC_LIC_RANDOMFILE.getFD().sync();
			properties.clear();
			// The write left the position at the end, so it is reset to 0 before reading.
			HC_LIC_RANDOMFILE.getChannel().position(0);
			properties.load(HC_LIC_INPUTSTREAM);
		} catch (FileNotFoundException e) {
			return true;
		} catch (IOException e) {
			return true;
		}
		catch (SecurityException e) {
			// Shouldnt ever happen
			return true;
		}

		return false;
	}

	/**
	 * Same write as FlushProperties without the reload; in database mode it upserts rows instead.
	 * Returns true on failure, false on success or when NEVER_SAVE blocks writing.
	 */
	private static boolean SaveProperties(Properties properties) {

		// We aren't allowed to save to the properties file
		if ( NEVER_SAVE )
			return false;

		if ( saveToDB ) {
			CreateDB();
			Boolean worked = writePropertiesToDB(properties);
			return !worked;
		}

		// Write the file back out
		try {
			HC_LIC_RANDOMFILE.getChannel().truncate(0);
			properties.store(HC_LIC_OUTPUTSTREAM,DEFAULT_COMMENTS);
			HC_LIC_OUTPUTSTREAM.flush();    
			HC_LIC_RANDOMFILE.getFD().sync();
		} catch (FileNotFoundException e) {
			return true;
		} catch (IOException e) {
			return true;
		}
		catch (SecurityException e) {
			// Shouldnt ever happen
			return true;
		}

		return false;
	}

	/**
	 * Releases the lock, closes the file and both streams, and always clears the handles and
	 * HC_LIC_PATH. In database or never-save mode it closes only the connection.
	 */
	private static boolean CloseProperties() {

		if ( NEVER_SAVE || saveToDB ) {
			if ( licenseDBconn != null ) {
				try {
					licenseDBconn.close();
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}

			return false;
		}

		boolean rc;
		try {
			// The lock must go first: releasing it after its channel is closed throws
			// ClosedChannelException.
			if (HC_LIC_LOCK!=null)
				HC_LIC_LOCK.release();
			if (HC_LIC_RANDOMFILE!=null )
				HC_LIC_RANDOMFILE.close();
			if (HC_LIC_OUTPUTSTREAM!=null)
				HC_LIC_OUTPUTSTREAM.close();
			if (HC_LIC_INPUTSTREAM!=null)
				HC_LIC_INPUTSTREAM.close();
			rc = false;
		} catch (IOException e) {
			rc = true;
		}
		catch (SecurityException e) {
			// Shouldnt ever happen
			rc = true;
		}
		finally {
			// Always reset the defaults
			HC_LIC_PATH = null;
			HC_LIC_RANDOMFILE = null;
			HC_LIC_OUTPUTSTREAM = null;
			HC_LIC_INPUTSTREAM = null;
			HC_LIC_LOCK = null;
			HC_LIC_PATH = null;
		}

		return rc;
	}

	private static void ComputeCheckSum(Properties properties) {
		long checkSum = 0;
		String key;
		String value;

		Enumeration<?> e = properties.propertyNames();
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			if ( key.equals("version") || key.equals("checksum") ||
					key.equals("never_save") || key.equals("offline_mode") || 
					key.contains("request_cores") || key.contains("flexible_cores") ||
					key.equals("force_lib") )
				continue;
			value = properties.getProperty(key);
			if (value!=null) {
				for (int i=0;i<value.length();i++) {
					byte b = (byte) value.charAt(i);
					checkSum += b;
				}
			}
		}
		properties.setProperty("checksum", obfuscate(String.format("",checkSum)));
	}

	/**
	 * Recomputes the sum, skipping the stored checksum and the same kinds of excluded keys, and
	 * returns true when it differs from the stored value. A missing checksum also returns true, so
	 * true means tampered or missing.
	 */
	private static boolean ValidateCheckSum(Properties properties) {
		long checkSum = 0;
		String key;
		String value;
		String currentCheckSum = null;

		Enumeration<?> e = properties.propertyNames();
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			if (key.equals("checksum")) {
				currentCheckSum = properties.getProperty(key);
				continue;
			}
			if ( key.equals("version") || key.equals("never_save") ||
					key.equals("offline_mode") || key.contains("request_cores") ||
					key.contains("flexible_cores") || key.contains("force_lib"))
				continue;
			value = properties.getProperty(key);
			if (value != null) {
				for (int i = 0; i < value.length(); i++) {
					byte b = (byte) value.charAt(i);
					checkSum += b;
				}
			}
		}
		
		String newCheckSum = obfuscate(String.format("",checkSum));

		return !newCheckSum.equals(currentCheckSum);
	}

	/**
	 * Strips a two-character suffix and blanks out product ids that are not valid.
	 */
	private static String fixUpProductIDs(String product_id) {

		if ( product_id!=null ) {
			if ( product_id.endsWith("") )
				product_id = product_id.substring(0,product_id.length()-2);
		    }

		// A null or unmatched id becomes an empty string; for example a GUID with upper-case hex
		// fails because the pattern allows only lower-case.
		if (product_id == null || !HC_VALID_PRODUCT.matcher(product_id).matches())
			product_id = "";

		return product_id;
	}



	// Synchronized entry point so that we always do locking


	public static synchronized String LicenseCheck(String product_id, Integer count, Boolean guicaller) {

		// count is the number of transactions to record; a negative count forces a server check
		// for its absolute value, and null counts as 1. The return is an empty string when
		// processing may continue, otherwise a message.
		Boolean require = false;
		LicenseCheckResult lr = null;

		gGuiCaller = guicaller;

		//check whether the license is kept in a database

		String dbl = System.getenv("heirloom_dblicense"); 
		// Database mode is switched on when the dblicense environment variable or property is set,
		// and stays on for later calls in the process.
		if (dbl == null || dbl.equals("")) {
			dbl = System.getProperty("heirloom.dblicense", null);
		}
		if (dbl != null && !dbl.contentEquals("")) {
			saveToDB = true;
			readFromDB = true;
		} 


		//check for transaction license ; this takes presidence over other license checks

		String tl = System.getenv("heirloom_transactionlicense"); 
		// A set transaction-license variable replaces the whole file-based check. It needs both a
		// subscription id and an email, and passes only when the server answers yes.
		if (tl == null || tl.equals("")) {
			tl = System.getProperty("heirloom.transactionlicense", null);
		}
		if (tl != null) {

			String subid = System.getenv("heirloom_subscription_id"); 
			if (subid == null || subid.equals("")) {
				subid = System.getProperty("heirloom.subscription_id","");
			}
			String email = System.getenv("heirloom_email_address");
			if (email == null || email.equals("")) {
				email = System.getProperty("heirloom.email_address","");
			}

			if (subid=="" || email=="")
				return (ErrorMessage(915));

			String ret = checktransactionlicense(subid, email);
			if ( ret.compareTo("yes") != 0){
				if ( ret.compareTo("")==0 )
					return (Message(917));                          // No match
				return ret;
			}
			return "";
		}

		//check the current job type; this takes presidence over any check
		String vse = System.getenv("currentjobtype");
		if (vse == null || vse.equals("")) {
			vse = System.getProperty("currentjobtype", null);   // Default to property
		}

		if (vse != null && vse.compareTo("")==0)
			return "";


		//for grace period
		String sGracePeriod = "";

		if (count == null)
			count = 1;

		// Example: count -3 becomes 3 with require set, so the stored check time is ignored and
		// the server is called.
		if (count < 0) {
			count = -count;
			require = true;
		}

		// Set before any work, so every early return leaves LastLicenseCheck reporting not
		// accepted.
		licenseState = 2;

		// randomly swap the two license servers
		if ( new Random().nextFloat() > 0.5 ) {
			String tmp = HC_LIC_CHECK_SERVICE1;
			HC_LIC_CHECK_SERVICE1 = HC_LIC_CHECK_SERVICE2;
			HC_LIC_CHECK_SERVICE2 = tmp;
		}

		Properties properties = null;

		// Read file each time
		properties = new Properties();
		// Properties are read again from disk or database on every call; the file stays open and
		// locked until CloseProperties near the end.
		boolean notfound = OpenProperties(properties);

		// Check to see whether the file doesnt exist, but we can create one
		if ( notfound && DEFAULT_SUBSCRIBER != null && DEFAULT_EMAIL != null ) {

			if ( product_id==null )
				return ErrorMessage(101);
			product_id = fixUpProductIDs(product_id);

			if ( HC_LIC_PROPERTIES1.charAt(0)!='/' && HC_LIC_PROPERTIES1.charAt(1)==':' )
				HC_LIC_PATH = System.getProperty("user.home") + File.separator + HC_LIC_PROPERTIES1;
			else
				HC_LIC_PATH = HC_LIC_PROPERTIES1;

			// Store to create the file and lock it
			properties.setProperty("subscription_id", DEFAULT_SUBSCRIBER);
			properties.setProperty("email_address", DEFAULT_EMAIL);
			if ( DEFAULT_DOMAIN != null)
				properties.setProperty("license_domain", DEFAULT_DOMAIN);

			if ( DEFAULT_CHECK_SERVICE != null )  
				properties.setProperty("check_service", DEFAULT_CHECK_SERVICE);

			properties.setProperty("product_id", product_id);

			// New files always use the new version, so simpleCrypt encrypts them with AES from the
			// start.
			HC_LIC_FILE_VERSION = HC_LIC_FILE_NEW_VERSION;

			String countof = simpleCrypt("", DEFAULT_SUBSCRIBER, false);
			properties.setProperty(product_id+".count", countof);

			properties.setProperty("version", HC_LIC_FILE_NEW_VERSION);

			ComputeCheckSum(properties);

			if ( CreateProperties(null) ) {
				return ErrorMessage(102, HC_LIC_PATH);
			}
			else {
				if ( FlushProperties(properties) ) {
					CloseProperties();
					return ErrorMessage(102, HC_LIC_PATH);
				}
				// All ok
				return Message(516, HC_LIC_PATH);
			}

		} else if ( notfound ) {
			HC_LIC_PATH = System.getProperty("user.home") + File.separator + HC_LIC_PROPERTIES1;
			return ErrorMessage(103, HC_LIC_PATH);
		}

		gTechnology = properties.getProperty("elasticcobol.technology","");



		// To ensure proper encryption, purge data written by older file versions
		if (Integer.parseInt(HC_LIC_FILE_VERSION) < Integer.parseInt(HC_LIC_FILE_NEW_VERSION)) {
			properties = deleteOldProperties(properties);
		}

		// No passed in product, then look in properties file.
		//    If still none, then take default one
		if ( product_id==null ) {
			product_id = properties.getProperty("product_id");
			if ( product_id==null )
				product_id = DEFAULT_PRODUCT;
		}
		product_id = fixUpProductIDs(product_id);
		String product=product_id;


		if ( product.length() != 36 ) {
		}


		// Refresh the properties file version that we'll write out
		if ( !HC_LIC_FILE_VERSION.contentEquals("17") &&
				!HC_LIC_FILE_VERSION.contentEquals("99") )
			properties.setProperty("version", HC_LIC_FILE_NEW_VERSION);

		String offline = properties.getProperty("offline_mode");
		String never_save = properties.getProperty("never_save");


		// never_save closes the file handles at once; the loaded values are still used, but
		// nothing is saved.
		if ( never_save!=null && (never_save.compareTo("true")==0 || never_save.compareTo("yes")==0 ) ) {
			CloseProperties();
			NEVER_SAVE = true;
		}

		if ( offline!=null && (offline.compareTo("true")==0 || offline.compareTo("yes")==0 ) ) {
			OFFLINE_MODE = true;
		}


		// On a checksum mismatch, counts, check time, core limit and validity are discarded with
		// message 105 and a fresh checksum is written, which forces a server check. When checksum,
		// count and uploaded count are all absent, as in a hand-written file, only the check time
		// is dropped and no warning is printed.
		if ( ValidateCheckSum(properties) ) {

			if( product.compareTo("")==0 && NEVER_SAVE && OFFLINE_MODE && HC_LIC_FILE_VERSION.compareTo("99")==0 ) {
				return(Message(105));
			}

			// If checksum, count and uploaded_count are all missing, only reset the check time
			if ( properties.getProperty("checksum")==null && properties.getProperty(product+".count")==null && properties.getProperty(product+".uploaded_count")==null ) {
				properties.remove(product+".check_again");
			} else {
				if ( ! QUIET)
					System.out.println(Message(105));

				properties.remove(product+".check_again");
				properties.remove(product+".count");
				properties.remove(product+".uploaded_count");
				properties.remove(product+".limit_cores");
				properties.remove(product+".validity");
			}

			if ( REPORT_ONLY ) {
				CloseProperties();
				return(ErrorMessage(515));
			} 

			// Overwrite bad checksum
			ComputeCheckSum(properties);
			if ( FlushProperties(properties) ) {
				CloseProperties();
				return ErrorMessage(108, HC_LIC_PATH);
			}

		}

		String subid;

		// Check if this is the first time through and the defaults were set
		if (DEFAULT_SUBSCRIBER != null)
			subid = DEFAULT_SUBSCRIBER;
		else {
			subid = properties.getProperty("subscription_id");
			DEFAULT_SUBSCRIBER = subid;
		}

		if (subid == null) {
			subid = properties.getProperty("elasticcobol.subscription_id");
			DEFAULT_SUBSCRIBER = subid;
			if (subid == null) {
				CloseProperties();
				return ErrorMessage(106);
			}
		}

		String email;

		if (DEFAULT_EMAIL != null)
			email = DEFAULT_EMAIL;
		else {
			email = properties.getProperty("email_address");
			DEFAULT_EMAIL = email;
		}

		if (email == null) {
			email = properties
					.getProperty("elasticcobol.email_address");
			DEFAULT_EMAIL = email;
			if (email == null) {
				CloseProperties();
				return ErrorMessage(107);
			}
		}

		String domain;

		if (DEFAULT_DOMAIN != null)
			domain = DEFAULT_DOMAIN;
		else {
			domain = properties.getProperty("license_domain");
			DEFAULT_DOMAIN = domain;
		}

		// Always prefer the overidden version
		String checkService = DEFAULT_CHECK_SERVICE;
		if ( checkService == null ) 
			checkService = properties.getProperty("check_service");

		// A check_service entry replaces only the first service; the second keeps its default or
		// swapped value.
		if ( checkService!=null ) {
			HC_LIC_CHECK_SERVICE1 = checkService;
		}


		// Save this product
		CHECKED_PRODUCT = product; 


		// Per-product fields use the product id as key prefix; for example product p reads
		// p.check_again and p.count.
		String checkagainat = properties.getProperty(product + ".check_again");
		String validcores = properties.getProperty(product + ".limit_cores");		
		String production = properties.getProperty("production");
		String localcount = properties.getProperty(product + ".count");		
		String validity = properties.getProperty(product + ".validity");
		String enddate = properties.getProperty(product + ".enddate");
		String proxyinfo = properties.getProperty("proxy");
		String cores_requested = properties.getProperty(product + ".request_cores");
		String flexible_cores = properties.getProperty(product + ".flexible_cores");
		String grace_period = properties.getProperty(product + ".grace_period");
		String forceCLIB = properties.getProperty("force_lib",null);

		if( product.compareTo("")==0 && NEVER_SAVE && OFFLINE_MODE && HC_LIC_FILE_VERSION.compareTo("99")==0 ) {
			return(simpleLicenseCheck(subid,email,product,properties));
		}


		if ( flexible_cores==null )
			flexible_cores = "";

		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
		TimeZone tz = TimeZone.getTimeZone("UTC");
		df.setTimeZone(tz);

		// Extract check_again and number of uploaded transmissions, format to number and parse date time
		if (checkagainat != null)
			checkagainat = simpleCrypt(checkagainat, subid, true);

		if (grace_period != null)
			grace_period = simpleCrypt(grace_period, subid, true);

		if (validcores != null) {
			validcores = simpleCrypt(validcores, subid, true).split(" ")[0];
			CORES = validcores;

		}

		// Decrypted proxy info from an imported file overrides OurMAC, so the MAC recorded at
		// export is used in place of this machine's; a mac entry without a value sets unknown.
		if (proxyinfo != null) {
			proxyinfo = simpleCrypt(proxyinfo, subid, true).trim();
			// parse for the mac  
			// if no mac exists or no match to the iser's mac exists set to unknown mac
			String[] proxyMacInfo = proxyinfo.split("&");
			for(int i = 0; i < proxyMacInfo.length; i++) {
				String[] nameValue = proxyMacInfo[i].split("=");
				if ( nameValue.length > 0 && nameValue[0].equals("mac")) {

					if ( nameValue.length==2)
						OurMAC = nameValue[1];
					else 
						OurMAC = "unknown";
				}
			}
		}

		Date checkagainatdate = null;

		// Only the part before the first semicolon is the UTC time; setCheckAgain stores epoch
		// seconds after it.
		if (checkagainat != null) {
			try {
				String[] checkagainatarray = null;
				checkagainatarray = checkagainat.split(";");
				CHECK_AGAIN = checkagainatarray[0];
				checkagainatdate = df.parse(checkagainatarray[0]);
			} catch (Exception e1) {
				// Set to null, but it shouldnt happen
				checkagainatdate = null;
			}
		}

		int nGracePeriod = 0;
		// The grace period, in seconds, counts only when a check time was parsed.
		if (grace_period != null && checkagainatdate!=null) {
			try {
				nGracePeriod = Integer.parseInt(grace_period.trim());
			} catch (Exception e1) {
				// Set to 0, but it shouldnt happen
				nGracePeriod = 0;
			}
		}

		// A missing or unreadable check time counts as now, so the expiry test below passes only
		// for that same instant.
		if (checkagainatdate == null)
			checkagainatdate = now;

		// Example: a 7-day grace period (604800 s) with an end date 2 days after the check time is
		// cut to 172800 s by limitGracePeriodToEnddate.
		if ( nGracePeriod!=0 ) {
			//First limit the grace peiriod to the License's End Date so we don't go beyond it
			nGracePeriod = limitGracePeriodToEnddate(enddate,checkagainatdate,nGracePeriod);

			//Now calculate the actual date the grace s up
			GRACE_PERIOD_DATE = Calendar.getInstance();
			GRACE_PERIOD_DATE.setTime(checkagainatdate);
			GRACE_PERIOD_DATE.add(Calendar.SECOND, nGracePeriod);
		}
		else {
			GRACE_PERIOD_DATE = null;
		}

		// Save our transaction count just in case we don't get our license check successful
		if (localcount != null) {
			localcount = simpleCrypt(localcount, subid, true);
			try {
				QUEUED_COUNT = Integer.parseInt(localcount);
			} catch (NumberFormatException e) {
				// leave the queued count unchanged
			}
		}

		if ( REPORT_ONLY ) {
			CloseProperties();
			return(Message(515));	
		} 

		// Unless already forced, a server check is required when no validity is stored, or when no
		// stored entry starts with this machine's MAC and the MAC is known. An unknown MAC accepts
		// any stored validity.
		if (!require) {
			getMacAndIP();  // Makes OurMAC unknown if it can't be found
			boolean ourMACfound = false;
			if (validity != null && !validity.equals("")) {
				for(String aValidity : validity.split(",") ) {
					if (aValidity.substring(0,OurMAC.length()).equals(OurMAC)) {
						ourMACfound = true;
						break;
					} else
						if ( aValidity.substring(0,"".length()).equals("")) {
							OurMAC = "";
							ourMACfound = true;
							break;
						}
				}
			} else
				require = true;   // Nothing in properties file so go ahead and ask web service for MAC

			if ( !ourMACfound  && OurMAC.compareTo("unknown")!=0 ) {
				require = true;
			}
		}

		// Use the stored license until the check-again time, otherwise access the server

		if (checkagainatdate != null	&& now.compareTo(checkagainatdate) <= 0 && !require) {

			if (QUEUED_COUNT != null) 
				TOTAL_COUNT = QUEUED_COUNT + count;
			else  
				TOTAL_COUNT = count;

			localcount = simpleCrypt(String.format("",TOTAL_COUNT), subid,false);
			properties.setProperty(product + ".count", localcount);
			QUEUED_COUNT = TOTAL_COUNT;  // Just store it locally

			ComputeCheckSum(properties);

			if ( SaveProperties(properties) ) {
				CloseProperties();
				return Message(108, HC_LIC_PATH);
			}

			if ( validcores==null)
				validcores = "";

			limitCores(validcores, forceCLIB);



			if (limitcoresState == 4) {
				System.err.println("909-3\n");
				if ( ! QUIET)
					System.err.println(Message(909));
			}

			lr = new LicenseCheckResult();
			lr.return_code = 0;
			lr.reason = "License OK";
			licenseState = 1;

		} else {

			if (QUEUED_COUNT != null) 
				TOTAL_COUNT = QUEUED_COUNT + count;
			else
				TOTAL_COUNT = count;

			// In offline mode with a stored check time, an expired check is not sent; RC is set to
			// 9999 and no server call is made.
			if ( OFFLINE_MODE && checkagainatdate!=null && !require ) {
				RC = 9999;	
			} else {
				lr = checkAndCount(product, gTechnology, subid, email, domain, HC_LIC_CHECK_SERVICE1, validity, TOTAL_COUNT, proxyinfo, cores_requested, flexible_cores, forceCLIB);
				try {
					RC = lr.return_code;
				} catch (NumberFormatException e) {
					RC = 9999;
				}
				// Codes of 999 or more (server error, unusable reply, transport failure) trigger
				// one retry against the second service.
				if ( RC >= 999 ) {
					lr = checkAndCount(product, gTechnology, subid, email, domain, HC_LIC_CHECK_SERVICE2, validity, TOTAL_COUNT, proxyinfo, cores_requested, flexible_cores, forceCLIB);
					try {
						RC = lr.return_code;
					} catch (NumberFormatException e) {
						RC = 9999;
					}
				}
				// With a stored grace period, any code above 1 is rewritten to 999 so the grace
				// handling below can apply.
				if ( RC > 1 && nGracePeriod!=0 ) { 
					RC = 999;
					lr.graceperiod = nGracePeriod;
				}

				if (lr.licensetype != "") {
					properties.setProperty("elasticcobol.technology",lr.licensetype);
					gTechnology = lr.licensetype;
				}

				// A pass with a checkagain value stores the next check time, grace period, core
				// limit, reset count, uploaded count and validity; all but validity and end date
				// are encrypted. Example: checkagain 3600 sets the next check one hour from now,
				// and a non-numeric value falls back to five minutes.
				if ( RC <= 1 && lr.checkagain.compareTo("")!=0 ) {
					// Could be a valid validity even if an error code was set

					enddate =  lr.enddate;
					if ( enddate != "" )
						properties.setProperty(product + ".enddate", enddate);

					String graceperiod = simpleCrypt(Integer.toString(lr.graceperiod), subid,false);
					properties.setProperty(product+".grace_period",graceperiod);
					long t =now.getTime();
					try {
						t+= Long.parseLong(lr.checkagain)*1000;
					} catch (NumberFormatException e) {
						// default to 5 minutes
						t+=5*60*1000;
					}
					Date future = new Date(t);
					CHECK_AGAIN = df.format(future);
					setCheckAgain(properties,product,subid,future);

					validcores = simpleCrypt(Integer.toString(lr.corelimit)+""+future.toString(),
							subid,false);
					properties.setProperty(product + ".limit_cores", validcores);

					// Reset the transaction count
					QUEUED_COUNT = 0;
					// The queued count resets because the server has just received TOTAL_COUNT,
					// which is kept as the uploaded count that LicenseImport subtracts when
					// merging.
					properties.setProperty(product + ".count",simpleCrypt("", subid,false));
					// Increment the uploaded count - calling license server
					localcount = String.format("",TOTAL_COUNT);
					properties.setProperty(product + ".uploaded_count",simpleCrypt(localcount, subid,false));

					// try to save validity
					properties.setProperty(product + ".validity", lr.validity);

					// Update the domain if provided to us
					if ( domain != null )
						properties.setProperty("license_domain", domain);

					// Say this is production
					if (production != null && production.contentEquals("yes")) {
						properties.setProperty("production", production);
					}

					properties.setProperty("product_id", product_id);

					ComputeCheckSum(properties);

					if ( SaveProperties(properties) ) {
						CloseProperties();
						return Message(108, HC_LIC_PATH);
					}

					licenseState = 1;

				}
				else {
					// Be sure to grab the endate no matter what

					if ( lr!=null && lr.enddate != "" ) 
						enddate =  lr.enddate;

					// After a failure the license still works until the check time plus the grace
					// period. For example, a check time 1 hour ago with a 24-hour grace leaves
					// about 23 hours, shown through formatGracePeriod.
					if ( RC >= 999 && checkagainatdate != null && nGracePeriod!=0 ) {

						Calendar licenseCheckTime = Calendar.getInstance();
						licenseCheckTime.setTime(checkagainatdate);
						licenseCheckTime.add(Calendar.SECOND, nGracePeriod);
						// If grace period isn't up yet, we can use the license
						if (now.compareTo(licenseCheckTime.getTime()) < 0) {

							sGracePeriod = formatGracePeriod(licenseCheckTime);
							if ( validcores==null)
								validcores = "";

							limitCores(validcores, forceCLIB);

							if (limitcoresState == 4) {
								System.err.println("909-2\n");
								if ( ! QUIET)
									System.err.println(Message(909));
							}

							licenseState = 1;
							lr.return_code = 0;

						} else
							licenseState = 2;
					} else
						licenseState = 2;
				}
			}
		}

		if ( enddate !="" && enddate != null )
			properties.setProperty(product + ".enddate",enddate);

		// The first branch covers a set technology other than free for a product other than
		// hcecbleditornc, or any call after the non-commercial path has run. The else branch is
		// that first non-commercial path and sets its own title.
		if (!gTechnology.contentEquals("") && (!gTechnology.contentEquals("free") && !product.contentEquals("hcecbleditornc")) || doneNCDialog  ) {
			if (!product.contentEquals("") && !product.contentEquals("") &&
					!gTechnology.contentEquals("") && !gTechnology.contentEquals("free")) {  
				// A running grace period produces a warning that combines days left, grace time
				// and the server reason.
				if ( sGracePeriod != "") {

					if (OFFLINE_MODE) {	

						if ( ! QUIET) {
							LastLicenseMessage = Message(405,sGracePeriod);
							LastLicenseMessageTitle = "License Warning";
						}

					}

					else {

						if ( ! QUIET) {
							String bottomtxt = calculateDaysLeftMessage(enddate,tz);

							String grace = formatGracePeriodMessage(sGracePeriod, OFFLINE_MODE);

							if ( grace != "" ) 
								LastLicenseMessage = bottomtxt + " " + grace + Message(407) + lr.reason;
							else
								LastLicenseMessage = bottomtxt + Message(407) + lr.reason;

							LastLicenseMessageTitle = "License Warning";
						}
					}
				}

				else if ( lr.reason.compareTo("License OK")!=0) {

					String bottomtxt = calculateDaysLeftMessage(enddate,tz);
					LastLicenseMessage =  bottomtxt + " " +  Message(4041)+ Message(407) + lr.reason;
				}

				else 					

					LastLicenseMessage = lr.reason;

			} else {

				String bottomtxt = calculateDaysLeftMessage(enddate,tz);
				String grace = formatGracePeriodMessage(sGracePeriod, OFFLINE_MODE);

				if ( grace == "" ) {

					LastLicenseMessage = Message(401) + bottomtxt;

					if ( lr != null && lr.reason != "License OK" ) 
						LastLicenseMessage = LastLicenseMessage + " " + Message(4041);
					else 
						LastLicenseMessage = LastLicenseMessage + ".";

				}
				else 
					LastLicenseMessage = Message(401) + bottomtxt + " " + grace;

				if ( lr != null && lr.reason !="License OK") 
					LastLicenseMessage = LastLicenseMessage + Message(407) + lr.reason;

			}
		} else {

			// Code 10 shows the end date through message 409; other outcomes show days left and
			// any grace period.
			doneNCDialog = true;

			String bottomtxt = "";
			String grace = "";

			if ( lr.return_code == 10 ) {

				LastLicenseMessage = Message(409,lr.enddate);	

			} else { 

				bottomtxt = calculateDaysLeftMessage(enddate,tz);
				grace = formatGracePeriodMessage(sGracePeriod, OFFLINE_MODE);

				if ( grace == "" ) {

					LastLicenseMessage = Message(401) + bottomtxt;

					if ( lr != null && lr.reason != "License OK" ) 
						LastLicenseMessage = LastLicenseMessage + " " + Message(4041);
					else 
						LastLicenseMessage = LastLicenseMessage + ".";

				}
				else 
					LastLicenseMessage = Message(401) + bottomtxt + " " + grace;

				if ( lr != null && lr.reason != "License OK") 
					LastLicenseMessage = LastLicenseMessage + Message(407) + lr.reason;

			}			

			LastLicenseMessageTitle = "Elastic COBOL Non Commercial License";                  
		}

		// The checksum is recomputed after the last property change, so the next ValidateCheckSum
		// passes.
		ComputeCheckSum(properties);

		if ( SaveProperties(properties) ) {
			CloseProperties();						
			return Message(108, HC_LIC_PATH);		
		}


		// Close properties properly
		CloseProperties();

		// Success returns an empty string after printing any non-OK message as a warning; failure
		// returns the message.
		if (lr != null && lr.return_code == 0) {

			// Tell the user that process can continue
			if (LastLicenseMessage.compareTo("License OK") != 0) {

				// Print any warning message
				System.err.println(LastLicenseMessage);
			}

			return "";

		}

		return LastLicenseMessage;
	}

	/**
	 * License check that works only from the stored license file, without contacting the server
	 */
	public static String simpleLicenseCheck(String subid, String email,String product, Properties properties)
	{
		// LicenseCheck calls this for never-save, offline, version-99 files. It decrypts the
		// stored fields the same way but never calls the server. The license holds while now is at
		// or before the check time, which in this mode is the end date, and afterwards for the
		// grace period; this machine's MAC must match a stored validity entry unless it is
		// unknown.
		LicenseCheckResult lr = null;

		//for grace period
		String sGracePeriod = "";

		String checkagainat = properties.getProperty(product + ".check_again");
		String validcores = properties.getProperty(product + ".limit_cores");
		properties.getProperty("production");
		properties.getProperty(product + ".count");
		String validity = properties.getProperty(product + ".validity");
		String enddate = properties.getProperty(product + ".enddate");
		String proxyinfo = properties.getProperty("proxy");
		properties.getProperty(product + ".request_cores");
		properties.getProperty(product + ".flexible_cores");
		String grace_period = properties.getProperty(product + ".grace_period");

		properties.getProperty("offline_mode");
		properties.getProperty("never_save");

		properties.getProperty("force_lib",null);

		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
		TimeZone tz = TimeZone.getTimeZone("UTC");
		df.setTimeZone(tz);

		// Extract check_again and number of uploaded transmissions, format to number and parse date time
		if (checkagainat != null)
			checkagainat = simpleCrypt(checkagainat, subid, true);

		if (grace_period != null)
			grace_period = simpleCrypt(grace_period, subid, true);

		if (validcores != null) {
			validcores = simpleCrypt(validcores, subid, true).split(" ")[0];
			CORES = validcores;

		}

		if (proxyinfo != null) {
			proxyinfo = simpleCrypt(proxyinfo, subid, true).trim();
			// parse for the mac  
			// if no mac exists or no match to the iser's mac exists set to unknown mac
			String[] proxyMacInfo = proxyinfo.split("&");
			for(int i = 0; i < proxyMacInfo.length; i++) {
				String[] nameValue = proxyMacInfo[i].split("=");
				if ( nameValue.length > 0 && nameValue[0].equals("mac")) {

					if ( nameValue.length==2)
						OurMAC = nameValue[1];
					else 
						OurMAC = "unknown";
				}
			}
		}

		Date checkagainatdate = null;

		if (checkagainat != null) {
			try {
				String[] checkagainatarray = null;
				checkagainatarray = checkagainat.split(";");
				CHECK_AGAIN = checkagainatarray[0];
				checkagainatdate = df.parse(checkagainatarray[0]);
			} catch (Exception e1) {
				// Set to null, but it shouldnt happen
				checkagainatdate = null;
			}
		}

		int nGracePeriod = 0;
		if (grace_period != null && checkagainatdate!=null) {
			try {
				nGracePeriod = Integer.parseInt(grace_period.trim());
			} catch (Exception e1) {
				// Set to 0, but it shouldnt happen
				nGracePeriod = 0;
			}
		}

		if (checkagainatdate == null)
			checkagainatdate = now;

		// In offline never-save mode the end date takes the place of the check-again date
		if ( NEVER_SAVE && OFFLINE_MODE ) {
			SimpleDateFormat edformat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				checkagainatdate = edformat.parse(enddate);
			} 
			catch (java.text.ParseException e1) {
				System.out.println("Failed to parse enddate");
			}
		} 

		if ( nGracePeriod!=0 ) {

			//Now calculate the actual date the grace s up
			GRACE_PERIOD_DATE = Calendar.getInstance();
			GRACE_PERIOD_DATE.setTime(checkagainatdate);
			GRACE_PERIOD_DATE.add(Calendar.SECOND, nGracePeriod);
		}
		else {
			GRACE_PERIOD_DATE = null;
		}

		if ( REPORT_ONLY ) {
			CloseProperties();
			return(Message(515));	
		} 

		getMacAndIP();  // Makes OurMAC unknown if it can't be found
		boolean ourMACfound = false;
		if (validity != null && !validity.equals("")) {
			for(String aValidity : validity.split(",") ) {
				if (aValidity.substring(0,OurMAC.length()).equals(OurMAC)) {
					ourMACfound = true;
					break;
				} else
					if ( aValidity.substring(0,"".length()).equals("")) {
						OurMAC = "";
						ourMACfound = true;
						break;
					}
			}
		}

		// A MAC mismatch returns error 90201 and blanks LastLicenseMessage.
		if ( !ourMACfound  && OurMAC.compareTo("unknown")!=0 ) {
			String msg = ErrorMessage(90201);
			LastLicenseMessage = "";
			return msg;
		}

		// Past the check time with no grace left, the result is 9999 with message 90210 and the
		// end date; within the grace period the call succeeds with a warning.
		if	(now.compareTo(checkagainatdate) > 0) {

			lr = new LicenseCheckResult();

			String bottomtxt = calculateDaysLeftMessage(enddate,tz);
			if (GRACE_PERIOD_DATE == null || GRACE_PERIOD_DATE.getTime().compareTo(now) <= 0) {

				lr.return_code = 9999;
				lr.reason = Message(90210,enddate);

				if (!NEVER_SAVE && !OFFLINE_MODE)
					LastLicenseMessage = bottomtxt + " " +  Message(4041)+ Message(407) + lr.reason;
				else 
					LastLicenseMessage = bottomtxt + " " +  Message(4042)+ Message(407) + lr.reason;

				return LastLicenseMessage;
			}

			Calendar licenseCheckTime = Calendar.getInstance();
			licenseCheckTime.setTime(checkagainatdate);
			licenseCheckTime.add(Calendar.SECOND, nGracePeriod);

			// If grace period isn't up yet, we can use the license
			if (now.compareTo(licenseCheckTime.getTime()) < 0) {

				sGracePeriod = formatGracePeriod(licenseCheckTime);

			}

			String grace = formatGracePeriodMessage(sGracePeriod, OFFLINE_MODE);

			LastLicenseMessage = bottomtxt + " " + grace + Message(407) + lr.reason;
			lr.return_code = 0;	

		} else {

			lr = new LicenseCheckResult();

			lr.return_code = 0;
			lr.reason = "License OK";
			licenseState = 1;
		}


		if ( sGracePeriod != ""){

			if (OFFLINE_MODE) {

				if ( ! QUIET) {
					LastLicenseMessage = Message(405,sGracePeriod);
					LastLicenseMessageTitle = "License Warning";
				}
			}
		} 

		else if ( lr.reason.compareTo("License OK")!=0) {

			String bottomtxt = calculateDaysLeftMessage(enddate,tz);
			LastLicenseMessage =  bottomtxt + " " +  Message(4041)+ Message(407) + lr.reason;

		}

		else

			LastLicenseMessage = lr.reason;

		if (lr != null && lr.return_code == 0) {

			// Tell the user that process can continue
			if (LastLicenseMessage.compareTo("License OK") != 0) {

				// Print any warning message
				System.err.println(LastLicenseMessage);
			}

			return "";

		}

		return LastLicenseMessage;
	}


	/**
	 * Checks whether the running Java specification version is supported
	 * @return True if the version is at most LAST_SUPPORTED_JDK_VERSION, false otherwise
	 */
 	public static synchronized boolean isJDKSupported() {
		// java.specification.version is 1.8 on older JDKs and a whole number such as 11 or 17 on
		// later ones; all parse as doubles, so 1.8 passes and 21 fails.
		double version = Double.parseDouble(System.getProperty("java.specification.version"));
		if ( version>LAST_SUPPORTED_JDK_VERSION )
			return false;
		return true;
	}


	/**
	 * Joins message 401 (only for an unset or free technology), message 408, the numbered message
	 * and message 801; each Message call may also overwrite LastLicenseMessage.
	 */
	private static String ErrorMessage(int error, Object ... msgparm) {

		String msg = "";

		if (gTechnology.equals("") || gTechnology.equals("free")) {
			msg = Message(401);
		}

		msg += Message(408);

		return ( msg + Message(error, msgparm) + Message(801) );

	}

	/**
	 * Returns the grace seconds, cut so that check time plus grace does not pass the end date; for
	 * example a check time 1 day before the end with a 3-day grace gives 86400. An unparsable or
	 * null end date leaves the grace unchanged.
	 */
	private static int limitGracePeriodToEnddate(String enddate, Date checkagainatdate, int nGracePeriod) {
		if (enddate != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd hh:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date enddt = sdf.parse(enddate);


				Calendar testcheck = Calendar.getInstance();
				testcheck.setTime(checkagainatdate);
				testcheck.add(Calendar.SECOND, nGracePeriod);

				// Does the grace period run past the end date?
				if (testcheck.getTime().getTime() > enddt.getTime()) {
					long diff = enddt.getTime() - checkagainatdate.getTime();

					long secs = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);
					nGracePeriod = (int) secs;
				}
			} catch(NumberFormatException | ParseException num) {			
			}
		}

		return nGracePeriod;
	}

	/**
	 * Uses message 405 in offline mode and 404 otherwise, followed by a newline; without grace
	 * text the result stays empty.
	 */
	private static String formatGracePeriodMessage(String sGracePeriod, boolean OFFLINE_MODE) {
		String grace = "";
		if (sGracePeriod != "")
			if (OFFLINE_MODE)
				grace = Message(405, sGracePeriod) + "\n";
			else
				grace = Message(404,sGracePeriod) + "\n";
		return grace;
	}

	/**
	 * Chooses the days-left text: under 30 days with more than 48 hours left gives 403 with the
	 * day count, 0 hours or fewer gives 4033, up to 48 hours gives 4031 with the hours, otherwise
	 * 402. An unparsable end date counts as now and gives 4033, and licenseState 2 always forces
	 * 4033. Example: 10 days left gives 403 with 10.
	 */
	private static String calculateDaysLeftMessage(String enddate,
			TimeZone tz) {
		Date end = null;

		SimpleDateFormat dfenddate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dfenddate.setTimeZone(tz);

		try {
			end = dfenddate.parse(enddate);
		} catch (Exception e1) {
			end = new Date();
		}

		Date ncnow = new Date();

		long diffTime = end.getTime() - ncnow.getTime();
		long diffDays = diffTime / (1000 * 60 * 60 * 24);

		long hours = TimeUnit.HOURS.convert(diffTime, TimeUnit.MILLISECONDS);

		String bottomtxt;

		if ( (diffDays < 30) & (hours > 48))
			bottomtxt = Message(403,diffDays);
		else if (hours <= 0)
			bottomtxt = Message(4033);
		else if (hours <= 48)
			bottomtxt = Message(4031,hours);
		else if (hours <= 1)
			bottomtxt = Message(4032);
		else if (hours <= 48)
			bottomtxt = Message(4031,hours);
		else
			bottomtxt = Message(402); 

		if ( licenseState == 2 )
			bottomtxt = Message(4033);

		return bottomtxt;
	}

	/**
	 * Shows the time left until the grace period ends in one unit: days when more than 48 hours
	 * remain, else hours, minutes or seconds. Example: 50 hours gives 2 with the day unit, 30
	 * hours gives 30 with the hour unit.
	 */
	private static String formatGracePeriod(Calendar licenseCheckTime) {
		// Calculate the GRACE_PERIOD
		Calendar nowCal = Calendar.getInstance();
		long diff = licenseCheckTime.getTime().getTime() - nowCal.getTime().getTime();

		long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
		long hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
		long mins = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
		long timeLeft = 0;

		String sTimeLeft = "";
		if ( (days != 0) & (hours > 48)) {
			timeLeft = days;
			sTimeLeft = " day";
		} else if (hours != 0) {
			timeLeft = hours;
			sTimeLeft = " hour";
		} else if (mins != 0) {
			timeLeft = mins;
			sTimeLeft = " minute";
		} else {
			timeLeft = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);
			sTimeLeft = " second";
		}

		if (timeLeft > 1)
			sTimeLeft = sTimeLeft + "";

		String sGracePeriod = Long.toString(timeLeft) + sTimeLeft;
		return sGracePeriod;
	}

	/**
	 * Stores CHECK_AGAIN, a semicolon and the future time in epoch seconds, encrypted under the
	 * subscription id; LicenseCheck reads back only the part before the semicolon.
	 */
	private static void setCheckAgain(Properties properties, String product, String subid, Date future) {
		String checkagainat = CHECK_AGAIN + ";" + String.format("",future.getTime() / 1000);
		checkagainat = simpleCrypt(checkagainat, subid, false);
		properties.setProperty(product + ".check_again", checkagainat);
	}

	/**
	 * Writes a copy of the current license file to exportFile with an encrypted proxy entry
	 * holding this machine's IP, MAC and system, plus a new checksum. It refuses the live file's
	 * own name, a tampered file and a file without a subscription id.
	 */
	public static String LicenseExport(String exportFile) {

		if ( exportFile.equalsIgnoreCase(HC_LIC_PROPERTIES1) || 
				exportFile.equalsIgnoreCase(HC_LIC_PATH) ) {
			return Message(201);
		}

		File f = new File(exportFile);
		if ( ! f.exists() ) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				return Message(202, exportFile);
			}
		}

		Properties properties = new Properties();
		if ( OpenProperties(properties) ) {
			CloseProperties();
			return Message(203, HC_LIC_PROPERTIES1);
		}

		if ( ValidateCheckSum(properties) ) {
			CloseProperties();
			return Message(204);
		}

		String subid = properties.getProperty("subscription_id");
		if ( subid == null)
			subid = properties.getProperty("elasticcobol.subscription_id");
		if ( subid == null) {
			CloseProperties();
			return Message(206);
		}

		// The proxy entry lets LicenseImport compare the MAC, and makes a LicenseCheck that uses
		// this file report the exporting machine's MAC.
		properties.setProperty("proxy",simpleCrypt(getMacAndIP(), subid, false));
		ComputeCheckSum(properties);

		CreateProperties(exportFile);
		if ( SaveProperties(properties ) ) {
			CloseProperties();
			return Message(207, exportFile);
		}

		CloseProperties();
		return "";
	}


	/**
	 * Merges an imported license file into the local one: counts are summed and reduced by the
	 * imported uploaded count, uploaded counts and proxy entries are dropped, and other keys
	 * overwrite local values. An identical checksum is refused as a repeat import, and a proxy MAC
	 * different from this machine's is refused with 309.
	 */
	public static String LicenseImport(String product, String importFile) {

		if ( importFile.equalsIgnoreCase(HC_LIC_PROPERTIES1) || 
				importFile.equalsIgnoreCase(HC_LIC_PATH) ) {
			return Message(301);
		}

		File f = new File(importFile);
		if ( ! f.exists() )
			return Message(302, importFile);

		Properties mergedProperties = new Properties();
		if ( OpenProperties(mergedProperties) ) {
			HC_LIC_PATH = System.getProperty("user.home") + File.separator + HC_LIC_PROPERTIES1;
			File lf = new File(HC_LIC_PATH);
			try {
				lf.createNewFile();
			} catch (IOException e1) {
				CloseProperties();
				return Message(303, HC_LIC_PATH);
			}
		}

		if ( ValidateCheckSum(mergedProperties) ) {
			CloseProperties();
			return Message(105);
		}

		String savePath = HC_LIC_PATH;
		CloseProperties();

		// The override property points OpenProperties at the import file and is cleared after
		// loading. OpenProperties also copies the override into HC_LIC_PROPERTIES1 and 2, which
		// then keep the import name for later calls in the process.
		System.setProperty("heirloom.licensefile", importFile);   // Alter system property for OpenProperties
		Properties importedProperties = new Properties();
		if ( OpenProperties(importedProperties) ) {
			CloseProperties();
			return Message(306, importFile);
		}
		System.clearProperty("heirloom.licensefile");

		if ( ValidateCheckSum(importedProperties) ) {
			if ( importedProperties.getProperty("checksum")!=null ) {
				CloseProperties();
				return Message(304);
			}
			// An import without a checksum only warns, and only when it has more than four keys.
			if ( importedProperties.keySet().size()>4 && ! QUIET)
				System.out.println(Message(305));
		}

		if ( product==null)
			product = importedProperties.getProperty("product_id");
		if ( product==null )
			product = mergedProperties.getProperty("product_id");
		if ( product==null ) {
			CloseProperties();
			return Message(307);
		}

		String subid = importedProperties.getProperty("subscription_id");
		if ( subid == null)
			subid = mergedProperties.getProperty("subscription_id");
		if ( subid == null)
			subid = importedProperties.getProperty("elasticcobol.subscription_id");
		if ( subid == null)
			subid = mergedProperties.getProperty("elasticcobol.subscription_id");
		if ( subid == null) {
			CloseProperties();
			return Message(308);
		}

		for(Enumeration<?> e=importedProperties.propertyNames(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			String[] arr = key.split("\\.");
			// Example: local count 5, imported count 7 and imported uploaded count 4 merge to 8;
			// an unreadable value counts as 0. The uploaded key uses the part before the first
			// dot, so p.count pairs with p.uploaded_count.
			if ( arr[arr.length-1].equals("count")) {

				String cnt1S = mergedProperties.getProperty(key);
				Integer cnt1I = 0;
				if (cnt1S!=null)
					try {
						cnt1S = simpleCrypt(cnt1S, subid, true);
						cnt1I = Integer.parseInt(cnt1S);
					} catch(NumberFormatException e1) { 
						//leave
					}

				String cnt2S = importedProperties.getProperty(key);
				Integer cnt2I = 0;
				if (cnt2S!=null)
					try {
						cnt2S = simpleCrypt(cnt2S, subid, true);
						cnt2I = Integer.parseInt(cnt2S);
					} catch(NumberFormatException e1) { 
						//leave
					}

				String adjS = importedProperties.getProperty(arr[0]+".uploaded_count");

				Integer adjI = 0;
				if (adjS!=null)
					try {
						adjS = simpleCrypt(adjS, subid, true);
						adjI = Integer.parseInt(adjS);
					} catch(NumberFormatException e1) {
						// leave
					}

				// The product count is the sum of both counts minus the uploaded count
				String total = String.format("",cnt1I+cnt2I-adjI);
				total = simpleCrypt(total, subid, false);
				mergedProperties.setProperty(key, total);
			} else if ( arr[arr.length-1].equals("uploaded_count")) {
				mergedProperties.remove(key);   // delete this uploaded_count since it was merged into plain count
			} else if ( arr[arr.length-1].equals("proxy") ) {
				String proxyinfo = simpleCrypt(importedProperties.getProperty(key), subid, true);

				// Import and local proxy texts are compared position by position; only a mac field
				// with differing values refuses the import.
				String[] importMacInfo = proxyinfo.split("&");
				String[] thisMacInfo = getMacAndIP().split("&");
				for(int i = 0; i < thisMacInfo.length; i++) {
					String[] THInameValue = thisMacInfo[i].split("=");
					String[] IMInameValue = importMacInfo[i].split("=");
					if ( THInameValue.length==2 && IMInameValue.length==2 && 
							THInameValue[0].equals("mac") && !THInameValue[1].equals(IMInameValue[1]) ) {
						CloseProperties();
						return Message(309);
					} 
				}
				// Now delete the proxy information
				mergedProperties.remove(key);

			} else if ( key.equals("checksum")) {
				// Equal checksums are taken as the same contents already merged, so the import is
				// refused with 310.
				String cs1 = importedProperties.getProperty(key);
				String cs2 = mergedProperties.getProperty(key);
				if ( cs1.equals(cs2)) {
					CloseProperties();
					return Message(310);
				} else {
					// The checksum is recomputed below
					mergedProperties.remove(key);
				}
			} else {
				// Neither count nor checksum, so overwrite
				mergedProperties.setProperty(key, importedProperties.getProperty(key));
			}
		}

		// The merged set is written to the local path saved before the import file was opened.
		ComputeCheckSum(mergedProperties);
		CreateProperties(savePath);
		if ( SaveProperties(mergedProperties) ) {
			String msg = Message(311,HC_LIC_PATH);
			CloseProperties();
			return msg;
		}

		CloseProperties();
		return "";
	} 

	public static int LastLicenseCheck() {
		// 1 means the last check accepted the license, 2 that it did not or is still running.
		return licenseState;
	}

	public static String LastLicenseMessage() {
		return LastLicenseMessage;
	}

	public static String LastLicenseMessageTitle() {
		return LastLicenseMessageTitle;
	}

	public static String GetSubId() {
		return DEFAULT_SUBSCRIBER;
	}

	public static String GetEMail() {
		return DEFAULT_EMAIL;
	}

	public static String GetDomain() {
		return DEFAULT_DOMAIN;
	}

	public static String GetProduct() {
		return DEFAULT_PRODUCT;
	}

	/**
	 * Message texts loaded once from a locale-specific resource, falling back to en_US. Null until
	 * the first Message call, and set back to null when loading fails, so the next call tries
	 * again.
	 */
	public static Properties Messages = null;

	public static String Message(Integer ID, Object ... msgparm)
	{
		// Shortcut for a message without a variant code.
		return Message(ID, null, msgparm);
	}
	/**
	 * Looks up the format for ID, preferring an alternate key for GUI callers, and formats it with
	 * msgparm, normally storing the result in LastLicenseMessage too. With mcode set, a variant
	 * keyed by ID and mcode is formatted first, then inserted into the main message with mcode and
	 * followed by a footer. Any missing key gives HCI901E with the ID padded to three digits.
	 */
	public static String Message(Integer ID, Integer mcode, Object ... msgparm)
	{
		InputStream fis = null;
		if (ID == null) {
			return "";
		}
		if (Messages == null) {
			Locale locale;
			//obtain current language
			locale = Locale.getDefault();
			String lang_COUNTRY = locale.getLanguage() + "_" + locale.getCountry();
			Messages = new Properties();
			try {
				fis = HCILicensing.class.getResourceAsStream("HCILicensing_" + lang_COUNTRY
						+ ".properties");
				if (fis == null) {
					fis = HCILicensing.class.getResourceAsStream("HCILicensing_en_US.properties");
				}
			} catch (IndexOutOfBoundsException f) {
				fis = null;
			} catch (Exception e) {
				fis = null;
			}
			// Without a resource file, a fixed set of IDs get English fallback texts for this call
			// only. Messages is reset so later calls try loading again; for example ID 5 gives
			// HCI005 and ID 4041 gives HCI4041.
			if (fis == null) {
				String msg = String.format("HCI901E "+"License error HCI%03d", ID);
				switch (ID) {
					case 101:
						msg += " License Error -- Product code not specified";
						break;
					case 102:
					case 103:
						msg += " License Error -- Unable to locate the licensing properties file containing your subscription information" + " and cannot create a new one";
						break;
					case 105:
						msg += " License Error -- License properties file has been tampered";
						break;
					case 106:
						msg += " License Error -- Customer subscription ID not specified";
						break;
					case 107:
						msg += " License Error -- E-mail address not specified";
						break;
					case 108:
						msg += " License Error -- Unable to write license properties file";
						break;
					case 109:
						msg += " License Error -- Corrupted transaction count within license properties file";
						break;
				}
				Messages = null;
				LastLicenseMessage = msg;
				return msg;
			}
			try {
				Messages.load(fis);
				fis.close();
			} catch (IOException e) {
				Messages = null;
				return LastLicenseMessage = String.format("HCI901E "+"License error HCI%03d", ID);
			}

		}

		String code = String.format("", ID);
		String message = null;

		if ( gGuiCaller )
			message = Messages.getProperty(code+"");

		if ( message == null)
			message = Messages.getProperty(code);

		if (message == null)
			return LastLicenseMessage = String.format("HCI901E "+"License error HCI%03d", ID);
		if (mcode == null) {
			if (message.indexOf("")!=-1) {
				// Return without setting LastLicenseMessage
				return String.format(message,msgparm);
			}
			return LastLicenseMessage = String.format(message, msgparm);
		}

		// Now we have an extra code specified as the second arg and so we must retrieve
		//   augmented messages
		String msgcode = String.format("", ID, mcode);
		String retmessage = null;

		if ( gGuiCaller )
			retmessage = Messages.getProperty(msgcode+"");
		if ( retmessage == null)
			retmessage = Messages.getProperty(msgcode);

		if (retmessage == null)
			return LastLicenseMessage = String.format(message, mcode, "Unable to load localized error message "+
					msgcode + "\nParameters are:"+msgparm);

		// First replace with variable args
		String finalstring = String.format(retmessage, msgparm);
		// After doing that, retrieve any trailers
		String footmessage = "";

		if ( gGuiCaller )
			footmessage = Messages.getProperty("");
		else
			footmessage = Messages.getProperty("");

		String footer = String.format(footmessage, mcode);
		// Now bring it all together and return the string
		return LastLicenseMessage = String.format(message, mcode, finalstring) + "\n" + footer;

	}

	/**
	 * Command-line tool for managing licenses.
	 * 
	 * @param args
	 *            Command line arguments
	 */
	public static void main(String[] args) {

		// Allow command processing to be enabled or not
		Boolean lookForF = false;
		Boolean lookForU = false;
		Boolean lookForS = false;
		Boolean lookForE = false;
		Boolean lookForP = false;
		Boolean lookForC = false;
		Boolean lookForD = false;
		Boolean lookForX = false;
		Boolean lookForI = false;
		Boolean lookForM = false;

		String importFile = null;
		String exportFile = null;

		String reason = null;

		boolean quiet = QUIET;
		boolean require = false;
		boolean list = false;
		boolean skip = false;
		Integer count = 1;
		boolean test = false;


		/* handle an command line arguments */
		for (String str : args) {
			if (str.equals("")) {
				lookForF = true;
			} else if (lookForF) {
				lookForF = false;
				HC_LIC_PROPERTIES1 = str;
			} else if (str.equals("")) {
				lookForM = true;
			} else if (lookForM) {
				lookForM = false;
				HC_FORCE_MAC = str;
			} else if (str.equals("")) {
				lookForC = true;
			} else if (lookForC) {
				lookForC = false;
				try {
					// A negative or non-numeric count becomes 1.
					count = Integer.parseInt(str);
					if (count < 0)
						count = 1;
				} catch (NumberFormatException e) {
					count = 1;
				}
			} else if (str.equals("")) {
				lookForU = true;
			} else if (lookForU) {
				lookForU = false;
				// The service option sets both check services and the default, so the random swap
				// in LicenseCheck makes no difference.
				DEFAULT_CHECK_SERVICE = str;
				HC_LIC_CHECK_SERVICE2 = str;
				HC_LIC_CHECK_SERVICE1 = str;
			} else if (str.equals("")) {
				lookForS = true;
			} else if (lookForS) {
				lookForS = false;
				DEFAULT_SUBSCRIBER = str;
			} else if (str.equals("")) {
				lookForE = true;
			}  else if (lookForE) {
				lookForE = false;
				DEFAULT_EMAIL = str;
			} else if (str.equals("")) {
				lookForD = true;
			} else if (lookForD) {
				lookForD = false;
				DEFAULT_DOMAIN = str;
			} else if (str.equals("")) {
				lookForP = true;
			} else if (lookForP) {
				lookForP = false;
				DEFAULT_PRODUCT = str;
			} else if (str.equals("")) {
				quiet = true;
			} else if (str.equals("")) {
				lookForX = true;
			} else if (lookForX) {
				lookForX = false;
				exportFile = str;
			} else if (str.equals("")) {
				lookForI = true;
			} else if (lookForI) {
				lookForI = false;
				importFile = str;
			} else if (str.equals("")) {
				list = true;
			} else if (str.equals("-todb")) {
				// -todb saves to the database while still reading files, so a file-based license
				// can be written into the table.
				saveToDB = true;
			} else if (str.equals("")) {
				saveToDB   = true;
				readFromDB = true;
			} else if (str.equals("-test")) {
				list = true;
				test = true;
			} else if (str.equals("")) {
				require = true;
				list = true;
			} else {
				for (int i = 0; i < 32; i++) {

					switch(i) {
					case 11:
						if ( ! QUIET)
							System.out.println(Message(i, HC_LIC_PROPERTIES1));
						break;
					case 13:
						if ( ! QUIET)
							System.out.println(Message(i, HC_LIC_CHECK_SERVICE1));
						break;
					default:
						if ( ! QUIET)
							System.out.println(Message(i));
						break;
					}
				}

				if (str.equals(""))
					System.exit(0);
				else
					System.exit(999);
			}
		}

		// Do this later in case version is passed in
		DEFAULT_COMMENTS = Message(701);

		// Ensure the count is negative
		if (require) { 
			// A forced check with count 0 skips the check and leaves RC at 999. Any other count is
			// negated, which LicenseCheck reads as a forced server check.
			if (count == 0) {

				if ( ! QUIET)
					System.out.println(Message(601));
				skip = true;
				require = false;
				RC = 999;   //not null 0 will test as passed later

			} else {
				count = -count; // a negative count forces a server check
			}
		}

		// If an import or export file is specified, then skip regular LicenseCheck
		if ( exportFile != null || importFile != null) {
			skip = true;
			require = false;
		}

		if (list) {
			// List all the current licensing information
			if ( ! QUIET)
				System.out.println(Message(1));
			if ( ! QUIET)
				System.out.println(Message(2));
			if ( ! QUIET)
				System.out.println(Message(3));

			// A plain listing without forced check, count or test sets REPORT_ONLY, so the check
			// only reads values for display and saves nothing.
			if (!require && count == 1 && !test ) {
				REPORT_ONLY = true;
			}
		}

		// Skip the license check if import or export was requested
		//    or if a zero count was required
		if (!skip || require)
		{

			// require is cleared wherever skip is set, so this check runs exactly when skip is
			// false.
			reason = LicenseCheck(DEFAULT_PRODUCT, count, false);

			if ( readFromDB) {
				System.out.println("DB Mode: "+DBURL);
			}

			if (reason.isEmpty()) {
				if ( ! quiet)
					System.out.println(Message(501));

				// RC 1 is a pass with a notice, shown through message 517.
				if (RC ==1 && !quiet)
					System.out.println(Message(517));

			} else if ( ! quiet)
				System.out.println(Message(502, reason));
		}

		if ( exportFile!=null ) {
			reason = LicenseExport(exportFile);
			if (reason.isEmpty()) {
				if ( ! quiet)
					System.out.println(Message(503));
				RC = 0;
			} else {
				if ( ! quiet)
					System.out.println(Message(504, reason));
				RC = 100;
			}
		}

		if ( importFile!=null ) {
			reason = LicenseImport(DEFAULT_PRODUCT, importFile);
			if (reason.isEmpty()) {
				if ( ! quiet)
					System.out.println(Message(505));
				RC = 0;
			} else {
				if ( ! quiet)
					System.out.println(Message(506, reason));
				RC = 100;
			}
		}

		if (list) {
			if (HC_SAVED_LIC_PATH != null && ! QUIET)
				System.out.println(Message(507, HC_SAVED_LIC_PATH));
			if (CHECKED_PRODUCT != null && ! QUIET)
				System.out.println(Message(508, CHECKED_PRODUCT));
			if (CORES != null && ! QUIET)					
				System.out.println(Message(5081,CORES));

			// CHECK_AGAIN is shown as the next check time while in the future (509), or as overdue
			// (512).
			if (CHECK_AGAIN != null) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    

				try {
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date checkagainatdate = df.parse(CHECK_AGAIN);
					Date now = new Date();

					long difference = (checkagainatdate.getTime() - now.getTime())/1000;
					if (difference > 0) {
						if ( ! QUIET)
							System.out.println(Message(509, CHECK_AGAIN.replace('T',' ')));
					} else {											
						difference = -difference;

						// Otherwise, if now time greater than check again
						if ( ! QUIET)
							System.out.println(Message(512, CHECK_AGAIN.replace('T',' ')));
					}
				} catch (ParseException e) {
				}
			}

			// Display queued count if registered				
			if (QUEUED_COUNT != null)
				if ( ! QUIET)
					System.out.println(Message(511,QUEUED_COUNT));

			// Display grace period date if registered				
			if (GRACE_PERIOD_DATE != null) {

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
				Date date = new Date(GRACE_PERIOD_DATE.getTimeInMillis());     
				TimeZone tz = TimeZone.getTimeZone("UTC");
				df.setTimeZone(tz);

				if ( ! QUIET)
					System.out.println(Message(5101,df.format(date.getTime())));    
			}

			if (OFFLINE_MODE & ! QUIET) {

				System.out.println(Message(518));

			}
			if (NEVER_SAVE & ! QUIET) {

				System.out.println(Message(519));

			}
		}

		// Exits with RC: the last server code, 999 or 9999 in special cases, or 0 or 100 after an
		// export or import.
		System.exit(RC);
	}
}
