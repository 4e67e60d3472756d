package com.welbenex.ecc;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Public interface to the licensing system.
 *
 * Checks a product license against the license properties file and the
 * license web service, and exports or imports license files between systems.
 * It can also be run from the command line through {@link #main(String[])}.
 */
public class HCILicensing {


	/**
	 * Highest Java specification version supported by this release.
	 */
	public static final double LAST_SUPPORTED_JDK_VERSION = 21.0;


	/**
	 * Primary license check service.
	 */
	static String HC_LIC_CHECK_SERVICE1 = "https://licensing.vendor.example/rest/2018-11-01/licensecheck";

	/**
	 * Secondary license check service.
	 */
	static String HC_LIC_CHECK_SERVICE2 = "https://licensing.vendor.example/rest/2018-11-01/licensecheck";

	/**
	 * License file service.
	 */
	static String HC_LICFILE_SERVICE1 = "https://licensing.vendor.example/rest/2018-11-01/licensefile";

	static String HC_FORCE_MAC = "";

	static String HC_LIC_FILE_VERSION = "";

	static String HC_LIC_FILE_NEW_VERSION = "21";

	/**
	 * License properties file name; may be overridden on the command line.
	 */
	static String HC_LIC_PROPERTIES1 = "elasticcobol.properties";

	/**
	 * Alternate license properties file name.
	 */
	static String HC_LIC_PROPERTIES2 = "licensing.properties";

	/**
	 * Matches a GUID product key or one of the known product names.
	 */
	final static Pattern HC_VALID_PRODUCT = Pattern
			.compile(
					"(?:^[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}$"
							+ "|^hcecbleditor$"
							+ "|^hcecblrts$"
							+ "|^hcecbleditornc$"
							+ "|^hcecblrtsnc$"
							+ "|^hcecblrtsdep$"

							+ "|^hcelpaas$"
							+ "|^hcpaas$"
							+ "|^hcadaas$"
							+ "|^hcjes$"
							+ "|^hcjesnc$"
							+ "|^hcecbladaas$"
							+ "|^hceplicmp$"
							+ "|^hceplirts$"

							+ "|^hpaas-cbl-sdk$"
							+ "|hpaas-cbl-rts$"
							+ "|hpaas-pli-sdk$"
							+ "|hpaas-pli-rts$"
							+ "|hpaas-ebp-rts$"
							+ "|hpaas-dmt-sdk$"
							+ "|hpaas-srt-rts$"
							+ "|hpaas-prb-sdk$"
							+ ")"
	);

	/**
	 * License properties file path.
	 */
	static String HC_LIC_PATH = null;

	/**
	 * Saved license properties file path.
	 */
	static String HC_SAVED_LIC_PATH = null;

	/**
	 * Set when the license file requests that it never be written.
	 */
	static Boolean NEVER_SAVE = false;

	/**
	 * Set when the license file requests offline operation.
	 */
	private static Boolean OFFLINE_MODE = false;

	/**
	 * Set when the elasticcobol.technology property is commercial; license
	 * problems are then logged instead of returned.
	 */
	private static boolean COMMERCIAL_LICENSE = false;

	/**
	 * License domain.
	 */
	private static String DEFAULT_DOMAIN = null;

	/**
	 * Subscriber ID as defined on the licensing site.
	 */
	private static String DEFAULT_SUBSCRIBER = null;

	/**
	 * E-mail address associated with the subscription in the licensing
	 * system.
	 */
	private static String DEFAULT_EMAIL = null;

	/**
	 * Product key such as hpaas-cbl-sdk, or a GUID
	 */
	private static String DEFAULT_PRODUCT = "hpaas-cbl-sdk";

	/**
	 * The product key actually checked
	 */
	private static String CHECKED_PRODUCT = null;

	/**
	 * Web service to call
	 **/
	private static String DEFAULT_CHECK_SERVICE = null;

	/**
	 * Number of times the SDK has been invoked.
	 */
	private static Integer TOTAL_COUNT = null;

	/**
	 * Transaction count not yet uploaded to the license service.
	 */
	private static Integer QUEUED_COUNT = null;

	/**
	 * Next check date in UTC.
	 */
	private static String CHECK_AGAIN = null;

	/**
	 * Put the number of licensed cores here.
	 */
	private static String CORES = null;

	/**
	 * End of the grace period, if any.
	 */
	private static Calendar GRACE_PERIOD_DATE = null;

	/**
	 * Set when the license status is only reported.
	 */
	private static Boolean REPORT_ONLY = false;

	/**
	 * Default comment text
	 **/
	static String DEFAULT_COMMENTS = "Vendor - Licensing-as-a-Service - http://vendor.example/";

	private static Integer RC = 0;

	/**
	 * Product keys.
	 */
	public final static String hcecblrts = "";

	public final static String hcecblrtsdep = "";
	public final static String hcecbleditor = "hpaas-cbl-sdk";

	public final static String hcecbleditornc = "hcecbleditornc";

	public final static String hcecblrtsnc = "";

	public final static String hcebpnc = "";
	public final static String hcebp = "";
	public final static String hceplicmp = "hceplicmp";
	public final static String hceplirts = "hceplirts";
	public final static String hcedmtsdk = "hpaas-dmt-sdk";

	public final static String hcesrtrts = "";

	static boolean firstPropertiesLoop = true;

	/**
	 * Tracks if we've already done the Non Commercial dialog once only
	 */
	private static boolean doneNCDialog = false;

	/**
	 * Log level from the LOG system property. FALSE, blank, OFF or 0 make the
	 * output quiet; debug, all, fine or finer turn on debug output.
	 */
	final static String LOGLEVEL = (System.getProperty("LOG"));;

	final static boolean QUIET = (("FALSE").equalsIgnoreCase(LOGLEVEL)) || (("").equalsIgnoreCase(LOGLEVEL))
			|| (("OFF").equalsIgnoreCase(LOGLEVEL)) || ("0".equals(LOGLEVEL));
	final static boolean DEBUG = (("debug").equalsIgnoreCase(LOGLEVEL)) || (("all").equalsIgnoreCase(LOGLEVEL))
			|| (("fine").equalsIgnoreCase(LOGLEVEL)) || (("finer").equalsIgnoreCase(LOGLEVEL));

	private static int licenseState = 0;

	/**
	 * The most recent license message, for use with GUI tools.
	 */
	private static String LastLicenseMessage = "License could not be verified";

	/**
	 * The most recent license message title, for use with GUI tools.
	 */
	private static String LastLicenseMessageTitle = "";

	/**
	 * Licensed technology from the license file.
	 */
	private static String gTechnology = "";
	private static Boolean gGuiCaller = false;

	static String SSL_LEVEL = "";

	static String OurMAC = null;
	static String OurIP = null;
	static String OurSYSTEM = null;
	static String OurTS = null;

	/** Obfuscation table from HCILicensingCrypto. */
	public final static char[] Obfuscate = HCILicensingCrypto.Obfuscate;


	public static String[] searchPaths = null;

	public static String licenseFileFound = null;

	private static final Logger LOGGER = Logger.getLogger(HCILicensing.class.getName());

	private static Properties messages = null;


	native static void limitcores(int cpus);

	/**
	 * Find the name of the Java Main class from the JAVA_MAIN_CLASS environment variables.
	 *
	 * @return Name of the Java Main class being executed, or "unknown".
	 */
	public static String getMainClassName() {
		for (Map.Entry<String, String> e : System.getenv().entrySet()) {
			if (e.getKey().startsWith("JAVA_MAIN_CLASS")) {
				return e.getValue();
			}
		}

		return "unknown";
	}

	/**
	 * Obtains a license for the given license GUID and class path.
	 *
	 * @param licenseGuid Identifies the correct license to look for.
	 * @param clazzPath   Identifies the program being executed.
	 * @return license data
	 */
	public static String[] getLicense(String licenseGuid, String clazzPath) {

		return HCILicensingNetwork.getLicense(licenseGuid, clazzPath);
	}


	/*
	 * Check a 'transaction' license for the given subscription id and e-mail address.
	 *
	 * @return "yes" if the license is valid, else an error message or empty
	 */
	public static String checktransactionlicense(String id, String email) {

		return HCILicensingNetwork.checktransactionlicense(id, email);
	}

	/**
	 * Limits the number of usable cores through the native licensing support.
	 *
	 * @param int_cores Number of cores to expose.
	 * @param force_lib Path to the native library to use, if forced.
	 * @return result of the native call.
	 */
	private static int limitCores(String int_cores, String force_lib) {
		return HCILicensingNative.limitCores(int_cores, force_lib);
	}

	/*
	 * Gather the MAC and IP address data of the current machine
	 *
	 * @return MAC/IP address data
	 */
	static String getMacAndIP() {
		return HCILicensingNetwork.getMacAndIP();
	}

	/**
	 * This method is a helper method that returns the value of a XML node.
	 */
	public static String getCharacterDataFromElement(Element e) {

		return HCILicensingNetwork.getCharacterDataFromElement(e);
	}

	/**
	 * Contacts the license web service with the subscription details and the
	 * transaction count.
	 *
	 * @param product
	 * @param technology
	 * @param subscriber
	 * @param email
	 * @param domain
	 * @param checkService
	 * @param validity
	 * @param transactions
	 * @param proxy
	 * @param request_cores
	 * @param flexible_cores
	 * @param force_lib
	 * @return result of query and count update
	 */
	private static LicenseCheckResult checkAndCount(String product, String technology, String subscriber, String email, String domain, String checkService, String validity, Integer transactions,
			String proxy, String request_cores, String flexible_cores, String force_lib) {

		return HCILicensingNetwork.checkAndCount(product, technology, subscriber, email, domain, checkService, validity, transactions, proxy, request_cores, flexible_cores, force_lib);
	}

	/**
	 * Encrypts/decrypts our property elements based on subscriber id
	 *
	 * @param seed      is the previously encrypted text
	 * @param subscrId  is the subscriber id
	 * @param isDecrypt if true, causes the input parameter to be decrypted
	 * @return either the encrypted or plain text version of the seed parameter
	 */
	private static String simpleCrypt(String seed, String subscrId, Boolean isDecrypt) {

		return HCILicensingCrypto.simpleCrypt(HC_LIC_FILE_VERSION, seed, subscrId, isDecrypt);
	}

	/**
	 *
	 * @param searchFile
	 * @param lookHere
	 * @return
	 */
	public static String findDirectoryOf(String searchFile, String lookHere) {

		return HCILicensingFileIO.findDirectoryOf(searchFile, lookHere);
	}

	/**
	 * Replaces the contents of an old-version properties file.
	 *
	 * @param obsolete
	 * @return the properties to use from now on
	 */
	private static Properties deleteOldProperties(Properties obsolete) {

		return HCILicensingFileIO.deleteOldProperties(obsolete);
	}

	/**
	 * Loads the license properties file into p.
	 *
	 * @return true if the properties could not be opened
	 */
	private static boolean openProperties(Properties p) {

		return HCILicensingFileIO.openProperties(p);
	}


	private static boolean createProperties(String path) {
		return HCILicensingFileIO.createProperties(path);
	}
	


	private static boolean flushProperties(Properties p) {

		return HCILicensingFileIO.flushProperties(p);
	}


	private static boolean saveProperties(Properties p) {

		return HCILicensingFileIO.saveProperties(p);
	}


	private static boolean closeProperties() {

		return HCILicensingFileIO.closeProperties();
	}


	/**
	 * Creates a properties checksum in the license properties
	 *
	 * @param p The properties that are to have their checksum updated
	 */
	private static void computeCheckSum( Properties p ) {
		HCILicensingFileIO.computeCheckSum(p);
	}

	/**
	 * Verifies the properties file checksum.
	 *
	 * @param p is the properties file to validate
	 * @return true if the checksum does not match
	 */
	private static boolean validateCheckSum(Properties p){
		return HCILicensingFileIO.validateCheckSum(p);
	}

	/**
	 * Fixes up product id's
	 *
	 * @param product is the current product as passed to this SDK
	 * @return the product ID to use
	 */
	private static String fixUpProductIDs(String product) {
		return HCILicensingFileIO.fixUpProductIDs(product);
	}


	/**
	 * Check that we have this product properly configured
	 *
	 * @param product   Product Key; null takes it from the license file
	 * @param count     Number of transactions; negative forces a server check
	 * @param guiCaller true when called from a GUI
	 * @return Empty if the license is OK, else a message describing the problem
	 */
	@SuppressFBWarnings(
			value = "SECPR",
			justification = "Random used for load balancing between identical license servers, not for security"
	)
	public static synchronized String LicenseCheck(String product, Integer count, Boolean guiCaller) {
		String transactionLicense = System.getenv("heirloom_transactionlicense");

		int nextCheckImmediately = 0;
		String graceperiodtext = "";
		gGuiCaller = guiCaller;

		if (transactionLicense == null || "".equals(transactionLicense)) {
			transactionLicense = System.getProperty("heirloom.transactionlicense", null);
		}

		if (transactionLicense != null) {
			String clazzId = System.getenv("heirloom_subscription_id");
			if (clazzId == null || "".equals(clazzId)) {
				clazzId = System.getProperty("heirloom.subscription_id", "");
			}
			String clazzEmail = System.getenv("heirloom_email_address");
			if (clazzEmail == null || "".equals(clazzEmail)) {
				clazzEmail = System.getProperty("heirloom.email_address", "");
			}

			if (!clazzId.isEmpty() && !clazzEmail.isEmpty()) {
				String transactionCheck = checktransactionlicense(clazzId, clazzEmail);
				if ("yes".equals(transactionCheck)) {
					return "";
				}
				// Not yes: return the error to the caller, or a generic one if blank
				if ("".equals(transactionCheck)) {
					return Message(917);
				} else {
					return transactionCheck;
				}
			} else {
				return errorMessage(915);
			}
		}

		String clazzType = System.getenv("currentjobtype");
		if (clazzType == null || "".equals(clazzType)) {
			clazzType = System.getProperty("currentjobtype", null);
		}

		// Skip the license check for the matching job type
		if (clazzType != null && "".equals(clazzType)) {
			return "";
		}

		if (count == null) {
			count = 1;
		}

		if (count < 0) {
			count = -count;
			nextCheckImmediately = 1;
		}

		licenseState = 2;

		if (ThreadLocalRandom.current().nextFloat() > 0.5) {
			String tmp = HC_LIC_CHECK_SERVICE1;
			HC_LIC_CHECK_SERVICE1 = HC_LIC_CHECK_SERVICE2;
			HC_LIC_CHECK_SERVICE2 = tmp;
		}

		LicenseCheckResult rslt = null;
		boolean createdFlag = true;
		String subId, email;

		Properties p = new Properties();
		boolean objectProperties = openProperties(p);


		if (objectProperties && DEFAULT_SUBSCRIBER != null && DEFAULT_EMAIL != null) {
			String id = "";
			// No license file yet, but subscriber and e-mail were given: create a new one.
			if (product == null) {
				return errorMessage(101);
			}

			id = fixUpProductIDs(product);

			if (HC_LIC_PROPERTIES1.charAt(0) != '/' && HC_LIC_PROPERTIES1.charAt(1) == ':') {
				HC_LIC_PATH = System.getProperty("user.home") + File.separator + HC_LIC_PROPERTIES1;
			} else {
				HC_LIC_PATH = HC_LIC_PROPERTIES1;
			}

			// Writes this to properties file
			p.setProperty("subscription_id", DEFAULT_SUBSCRIBER);
			p.setProperty("email_address", DEFAULT_EMAIL);
			if (DEFAULT_DOMAIN != null) {
				p.setProperty("license_domain", DEFAULT_DOMAIN);
			}
			if (DEFAULT_CHECK_SERVICE != null) {
				p.setProperty("check_service", DEFAULT_CHECK_SERVICE);
			}
			p.setProperty("product_id", id);
			HC_LIC_FILE_VERSION = HC_LIC_FILE_NEW_VERSION;

			p.setProperty(id + ".count", simpleCrypt("0000", DEFAULT_SUBSCRIBER, false));
			p.setProperty("version", HC_LIC_FILE_NEW_VERSION);

			computeCheckSum(p);

			createdFlag = createProperties(null);
			if (createdFlag) {
				return errorMessage(102, HC_LIC_PATH);
			}

			// See if our writes ... are successful
			boolean bFlushErrorReported = flushProperties(p);
			if (bFlushErrorReported) {
				closeProperties();
				return errorMessage(102, HC_LIC_PATH);
			}
			return Message(516, HC_LIC_PATH);
		}

		if (objectProperties) {
			HC_LIC_PATH = System.getProperty("user.home") + File.separator + HC_LIC_PROPERTIES1;
			return errorMessage(103, HC_LIC_PATH);
		}

		// Attempt to set runtime properties based on elasticcobol.technology value in the properties file.
		gTechnology = p.getProperty("elasticcobol.technology", "");
		if ("commercial".equals(gTechnology)) {
			COMMERCIAL_LICENSE = true;
		}

		if (Integer.parseInt(HC_LIC_FILE_VERSION) < Integer.parseInt(HC_LIC_FILE_NEW_VERSION)) {
			p = deleteOldProperties(p);
		}

		if (!HC_LIC_FILE_VERSION.contentEquals(HC_LIC_FILE_NEW_VERSION) &&
				!HC_LIC_FILE_VERSION.contentEquals("99")) {
			// upgrade the file version
			p.setProperty("version", HC_LIC_FILE_NEW_VERSION);
			HC_LIC_FILE_VERSION = HC_LIC_FILE_NEW_VERSION;
		}

		if (product == null) { // Nothing passed to us, just get it from existing properties.
			product = p.getProperty("product_id");
			if (product == null) { // fall back to the default product
				product = DEFAULT_PRODUCT;
			}
		}

		String product_id = fixUpProductIDs(product);
		product = product_id;

		String offline_mode = "";
		String never_save = "";

		offline_mode = p.getProperty("offline_mode");
		never_save = p.getProperty("never_save");
		if (never_save != null && ("true".equals(never_save) || "yes".equals(never_save))) {
			closeProperties();
			NEVER_SAVE = true;
		}

		if (offline_mode != null && ("true".equals(offline_mode) || "yes".equals(offline_mode))) {
			OFFLINE_MODE = true;
		}

		// A failed checksum means the file was tampered with: drop the stored license state.
		if (validateCheckSum(p) == true) {
			if (("".equals(product) && NEVER_SAVE && OFFLINE_MODE && "99".equals(HC_LIC_FILE_VERSION))) {
				return commercialSafeReturn(Message(105));
			}

			if (!(p.getProperty("checksum") == null && p.getProperty(product + ".count") == null && p.getProperty(
					product + ".uploaded_count") == null)) {
				if (!QUIET) System.out.println(Message(105));
				p.remove(product + ".check_again");
				p.remove(product + ".count");
				p.remove(product + ".uploaded_count");
				p.remove(product + ".limit_cores");
				p.remove(product + ".validity");
			} else {
				p.remove(product + ".check_again");
			}
			if (REPORT_ONLY) {
				closeProperties();
				return errorMessage(515);
			}
			computeCheckSum(p);
			if (flushProperties(p)) {
				String filepath = HC_LIC_PATH;
				closeProperties(); // clean up on the output file at least
				return commercialSafeReturn(errorMessage(108, filepath));
			}
		}

		// Subscriber id and e-mail address come from the command line or the license file.
		if (DEFAULT_SUBSCRIBER != null) {
			subId = DEFAULT_SUBSCRIBER;
		} else {
			subId = (DEFAULT_SUBSCRIBER = p.getProperty("subscription_id"));
		}

		if (subId == null) {
			subId = (DEFAULT_SUBSCRIBER = p.getProperty("elasticcobol.subscription_id"));
			if (subId == null) {
				closeProperties(); // clean up on the output file at least
				return commercialSafeReturn(errorMessage(106));
			}
		}

		String domain = "";

		if (DEFAULT_EMAIL != null) {
			email = DEFAULT_EMAIL;
		} else {
			email = (DEFAULT_EMAIL = p.getProperty("email_address"));
		}

		if (email == null) {
			email = (DEFAULT_EMAIL = p.getProperty("elasticcobol.email_address"));
			if (email == null) {
				closeProperties(); // clean up on the output file at least
				return commercialSafeReturn(errorMessage(107));
			}
		}

		if (DEFAULT_DOMAIN != null) {
			domain = DEFAULT_DOMAIN;
		} else {
			domain = (DEFAULT_DOMAIN = p.getProperty("license_domain"));
		}

		String wsUrl = DEFAULT_CHECK_SERVICE;
		if (wsUrl == null) {
			wsUrl = p.getProperty("check_service");
		}
		if (wsUrl != null) {
			HC_LIC_CHECK_SERVICE1 = wsUrl;
		}

		CHECKED_PRODUCT = product;
		String last_check = p.getProperty(product + ".check_again");
		String corelimit = p.getProperty(product + ".limit_cores");
		String strproduction = p.getProperty("production");
		String storedCount = p.getProperty(product + ".count");
		String validity = p.getProperty(product + ".validity");
		String enddate = p.getProperty(product + ".enddate");
		String proxy = p.getProperty("proxy");
		String forcedcores = p.getProperty(product + ".request_cores");
		String flexible_cores = p.getProperty(product + ".flexible_cores");
		String grace_period = p.getProperty(product + ".grace_period");

		String forcedLib = p.getProperty("force_lib", null);
		Date nextCheckDate = null;
		int grace_period_sec = 0;
		int remaining_grace_period_sec = 0;
		Date now = new Date();

		if (("".equals(product) || "".equals(product) || "".equals(product)) && NEVER_SAVE && OFFLINE_MODE &&
				"99".equals(HC_LIC_FILE_VERSION)) {
			if (DEBUG) {
				String std = String.format("Simple License Check for %s", product);
				System.out.println(std);
			}

			return simpleLicenseCheck(subId, product, p);
		}

		if (flexible_cores == null) {
			flexible_cores = "";
		}

		TimeZone tz = TimeZone.getTimeZone("UTC");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(tz);

		// Decode the stored values.
		if (last_check != null) {
			last_check = simpleCrypt(last_check, subId, true);
		}
		if (grace_period != null) {
			grace_period = simpleCrypt(grace_period, subId, true);
		}

		if (corelimit != null) {
			corelimit = simpleCrypt(corelimit, subId, true);
			String[] tmp = corelimit.split(" ");
			corelimit = tmp[0];
			CORES = corelimit;
		}

		if (proxy != null) {
			proxy = simpleCrypt(proxy, subId, true).trim();

			String[] pres = proxy.split("&");
			for (String value : pres) {
				String[] tmpmac = value.split("=");
				if (tmpmac.length > 0 && "mac".equals(tmpmac[0])) {
					if (tmpmac.length == 2) {
						OurMAC = tmpmac[1];
					} else {
						OurMAC = "unknown";
					}
				}
			}
		}

		if (last_check != null) {
			try {
				String[] tmp = last_check.split(";");
				CHECK_AGAIN = tmp[0];
				nextCheckDate = df.parse(tmp[0]);

			} catch (Exception e1) {
				nextCheckDate = null;
			}
		}

		// The grace period (in seconds) only applies when a next check date is known.
		if (grace_period != null && nextCheckDate != null) {
			try {
				grace_period_sec = Integer.parseInt(grace_period.trim());
			} catch (Exception e) {
				grace_period_sec = 0;
			}
		}

		remaining_grace_period_sec = grace_period_sec;

		if (nextCheckDate == null) {
			nextCheckDate = now;
		}


		if (remaining_grace_period_sec != 0) {
			remaining_grace_period_sec = limitGracePeriodToEnddate(enddate, nextCheckDate, remaining_grace_period_sec);

			// Get a calendar to show grace period date
			GRACE_PERIOD_DATE = Calendar.getInstance();
			GRACE_PERIOD_DATE.setTime(nextCheckDate);
			GRACE_PERIOD_DATE.add(Calendar.SECOND, remaining_grace_period_sec);
		} else {
			GRACE_PERIOD_DATE = null;
		}

		// Transactions queued since the last upload.
		if (storedCount != null) {
			String cnt = simpleCrypt(storedCount, subId, true);
			try {
				QUEUED_COUNT = Integer.parseInt(cnt);
			} catch (java.lang.NumberFormatException nfe) {
				// keep the previous queued count
			}
		}

		if (REPORT_ONLY) {
			closeProperties();
			return Message(515);
		}

		if (nextCheckImmediately == 0) {
			getMacAndIP();

			boolean found_mac = false;

			if (validity != null && (!"".equals(validity))) {
				String[] strValid = validity.split(",");

				for (String value : strValid) {
					if ((value.substring(0, OurMAC.length()).equals(OurMAC))) {
						found_mac = true;
						break;
					} else if ("".equals(value.substring(0, "".length()))) {
						OurMAC = "";
						found_mac = true;
						break;
					}
				}
			} else {
				nextCheckImmediately = 1;
			}
			if (!found_mac && !"unknown".equals(OurMAC)) {
				nextCheckImmediately = 1;
			}
		}

		if (nextCheckDate != null && now.compareTo(nextCheckDate) <= 0 && nextCheckImmediately == 0) {
			//
			// The next check date has not passed: just queue the transaction count.
			//
			if (QUEUED_COUNT != null) {
				TOTAL_COUNT = QUEUED_COUNT + count;
			} else {
				TOTAL_COUNT = count;
			}

			QUEUED_COUNT = TOTAL_COUNT;

			// Default to one core.
			if (corelimit == null) {
				corelimit = "1";
			}

			rslt = new LicenseCheckResult();

			limitCores(corelimit, forcedLib);
			if (HCILicensingNative.limitcoresState == 4) {
				LOGGER.log(Level.FINE, "", Message(909));
			}
			rslt.return_code = 0;
			rslt.reason = "License OK";

			licenseState = 1;

		} else {

			if (QUEUED_COUNT != null) {
				TOTAL_COUNT = QUEUED_COUNT + count;
			} else {
				TOTAL_COUNT = count;
			}

			if (OFFLINE_MODE && nextCheckDate != null && nextCheckImmediately != 1) {
				RC = 9999;
				rslt = new LicenseCheckResult();
				rslt.return_code = 9999;
				rslt.reason = "Offline mode - server not contacted";
				if (remaining_grace_period_sec != 0) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(nextCheckDate);
					cal.add(Calendar.SECOND, remaining_grace_period_sec);

					// Then if NOW is later than the grace period date, then the license is invalid.
					if (now.compareTo(cal.getTime()) < 0) {
						graceperiodtext = formatGracePeriod(cal);
						if (corelimit == null) {
							corelimit = "1";
						}
						limitCores(corelimit, forcedLib);
						licenseState = 1;
						rslt.return_code = 0;
						rslt.reason = "License OK";
					}
				}

			} else {
				// Contact the license service, falling back to the second one on failure.
				rslt = checkAndCount(product, gTechnology, subId, email, domain, HC_LIC_CHECK_SERVICE1, validity,
						TOTAL_COUNT, proxy, forcedcores, flexible_cores, forcedLib);

				try {
					RC = rslt.return_code;
				} catch (NumberFormatException ex) {
					RC = 9999;
				}

				if (RC >= 999) {
					rslt = checkAndCount(product, gTechnology, subId, email, domain, HC_LIC_CHECK_SERVICE2, validity,
							TOTAL_COUNT, proxy, forcedcores, flexible_cores, forcedLib);

					try {
						RC = rslt.return_code;
					} catch (NumberFormatException ex) {
						RC = 9999;
					}
				}

				// If the server cannot be in any way contacted, then we are allowed to
				// continue up until our grace period expiration.
				if (RC > 1 && remaining_grace_period_sec != 0) {
					// Remaining grace period is always in seconds
					RC = 999;
					rslt.graceperiod = remaining_grace_period_sec;
				}

				if (!rslt.licensetype.isEmpty()) {
					p.setProperty("elasticcobol.technology", rslt.licensetype);
					gTechnology = rslt.licensetype;
				}

				if (RC <= 1 && !rslt.checkagain.isEmpty()) {
					// This value has changed on the server so we need to refresh it.
					enddate = rslt.enddate;
					if (!enddate.isEmpty()) {
						p.setProperty(product + ".enddate", enddate);
					}

					// Store our remaining grace period time as it is represented in seconds
					String cnt = simpleCrypt(Integer.toString(rslt.graceperiod), subId, false);
					p.setProperty(product + ".grace_period", cnt);

					// Schedule the next check; checkagain is in seconds.
					long nexttime = now.getTime();

					try {
						nexttime = nexttime + Long.parseLong(rslt.checkagain) * 1000;
					} catch (NumberFormatException nfe) {
						// default next check time is 5 minutes
						nexttime = nexttime + 300000;
					}

					Date nextcheck = new Date(nexttime);
					CHECK_AGAIN = df.format(nextcheck);
					setCheckAgain(p, product, subId, nextcheck);

					// Store the core limit granted by the server.
					String tmp = Integer.toString(rslt.corelimit) + " " + nextcheck.toString();
					cnt = simpleCrypt(tmp, subId, false);
					p.setProperty(product + ".limit_cores", cnt);

					// Reset the queued count and record what was uploaded.
					String estr;
					QUEUED_COUNT = 0;
					estr = "00000000";
					estr = simpleCrypt(estr, subId, false);
					p.setProperty(product + ".count", estr);

					estr = String.format("", TOTAL_COUNT);
					estr = simpleCrypt(estr, subId, false);
					p.setProperty(product + ".uploaded_count", estr);
					p.setProperty(product + ".validity", rslt.validity);
					if (domain != null)
						p.setProperty("license_domain", domain);

					if (strproduction != null && "yes".equals(strproduction))
						p.setProperty("production", strproduction);

					p.setProperty("product_id", product_id);

					computeCheckSum(p);
					if (saveProperties(p)) {
						String filepath = HC_LIC_PATH;
						closeProperties();
						return commercialSafeReturn(Message(108, filepath));
					}


					licenseState = 1;


				} else {
					if (rslt != null && !rslt.enddate.isEmpty()) {
						// This value has changed on the server so we need to refresh it.
						enddate = rslt.enddate;
					}


					// Without a server answer, run on within the grace period.
					if (RC >= 999 && nextCheckDate != null && remaining_grace_period_sec != 0) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(nextCheckDate);
						cal.add(Calendar.SECOND, remaining_grace_period_sec);

						// Then if NOW is later than the grace period date, then the license is invalid.
						if (now.compareTo(cal.getTime()) < 0) {
							graceperiodtext = formatGracePeriod(cal);
							if (corelimit == null) {
								corelimit = "1";
							}

							limitCores(corelimit, forcedLib);
							if (HCILicensingNative.limitcoresState == 4) {
								if (!QUIET) LOGGER.log(Level.WARNING, "", Message(909));
							}

							licenseState = 1;
							rslt.return_code = 0;
						} else {
							licenseState = 2;
						}
					} else {
						licenseState = 2;
					}
				}
			}
		}

		if (enddate != null && !enddate.isEmpty()) {
			p.setProperty(product + ".enddate", enddate);
		}

		if (!"".equals(gTechnology) && !"free".equals(gTechnology) && !"hcecbleditornc".equals(product) || doneNCDialog) {
			if ("".equals(product) || "".equals(product) || "".equals(gTechnology) || "free".equals(gTechnology)) {
				// Free or unknown technology
				String expirytext = calculateDaysLeftMessage(enddate, tz);
				String gracetext = formatGracePeriodMessage(graceperiodtext, OFFLINE_MODE);
				if (gracetext.isEmpty()) {
					LastLicenseMessage = Message(401) + expirytext;
					// Append the License Reason Only if not a generic License Reason
					if (rslt == null || "License OK".equals(rslt.reason)) {
						LastLicenseMessage += ".";
					} else {
						LastLicenseMessage += " " + Message(4041);
					}
				} else {
					LastLicenseMessage = Message(401) + expirytext + " " + gracetext;
				}
				// Append the License Reason Only if not a generic License Reason
				if (!(rslt == null || "License OK".equals(rslt.reason))) {
					LastLicenseMessage += Message(407) + rslt.reason;
				}
			} else {
				// Commercial technology
				if (!graceperiodtext.isEmpty()) {
					if (OFFLINE_MODE) {
						if (!QUIET) {
							LastLicenseMessage = Message(405, graceperiodtext);
							LastLicenseMessageTitle = ("License Warning");
						}
					} else {
						if (!QUIET) {
							String expirytext = calculateDaysLeftMessage(enddate, tz);
							String gracetext = formatGracePeriodMessage(graceperiodtext, OFFLINE_MODE);
							if (!gracetext.isEmpty()) {
								LastLicenseMessage = expirytext + " " + gracetext + Message(407) + rslt.reason;
							} else {
								LastLicenseMessage = expirytext + Message(407) + rslt.reason;
							}
							LastLicenseMessageTitle = ("License Warning");
						}
					}
				} else {
					if (!"License OK".equals(rslt.reason)) {
						String disp = calculateDaysLeftMessage(enddate, tz);
						// Append the License Reason Only if not a generic License Reason
						LastLicenseMessage = disp + " " + Message(4041) + Message(407) + rslt.reason;
					} else {
						LastLicenseMessage = rslt.reason;
					}
				}
			}
		} else {
			// Non commercial license message, shown once.
			doneNCDialog = true;
			String gracetext = "";
			String expirytext = "";

			if (rslt.return_code == 10) {
				LastLicenseMessage = Message(409, rslt.enddate);

			} else {
				String disp = calculateDaysLeftMessage(enddate, tz);
				String gracemessage = formatGracePeriodMessage(graceperiodtext, OFFLINE_MODE);
				if (gracemessage.isEmpty()) {
					LastLicenseMessage = Message(401) + disp;
					// Append the License Reason Only if not a generic License Reason
					if (rslt == null || "License OK".equals(rslt.reason)) {
						LastLicenseMessage += ".";
					} else {
						LastLicenseMessage += " " + Message(4041);
					}
				} else {
					LastLicenseMessage = Message(401) + disp + " " + gracemessage;
				}
				// Append the License Reason Only if not a generic License Reason
				if (!(rslt == null || "License OK".equals(rslt.reason))) {
					LastLicenseMessage += Message(407) + rslt.reason;
				}
			}
			LastLicenseMessageTitle = ("Elastic COBOL Non Commercial License");
		}

		closeProperties();

		// Store the License Message in the Log
		if (rslt != null && rslt.return_code == 0) {
			if (!"License OK".equals(LastLicenseMessage)) {
				LOGGER.log(Level.FINE, "", LastLicenseMessage);
			}
			return "";
		}

		return commercialSafeReturn(LastLicenseMessage);
	}


	private static String simpleLicenseCheck(String subId, String product, Properties p) {
		Date next_check_date = null;
		String graceperiodtext = "";
		int grace_period_sec = 0;
		int remaining_grace_period_sec = 0;
		Date now = new Date();
		TimeZone tz = TimeZone.getTimeZone("UTC");
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(tz);

		String last_check = p.getProperty(product + ".check_again");
		String corelimit = p.getProperty(product + ".limit_cores");
		String validity = p.getProperty(product + ".validity");
		String enddate = p.getProperty(product + ".enddate");
		String proxy = p.getProperty("proxy");
		String grace_period = p.getProperty(product + ".grace_period");

		// Decode the stored values.
		if (last_check != null) {
			last_check = simpleCrypt(last_check, subId, true);
		}
		if (grace_period != null) {
			grace_period = simpleCrypt(grace_period, subId, true);
		}

		if (corelimit != null) {
			corelimit = simpleCrypt(corelimit, subId, true);
			String[] values = corelimit.split(" ");
			CORES = values[0];
		}

		if (proxy != null) {
			proxy = simpleCrypt(proxy, subId, true).trim();

			String[] pres = proxy.split("&");
			for (String value : pres) {
				String[] tmpmac = value.split("=");
				if (tmpmac.length > 0 && "mac".equals(tmpmac[0])) {
					if (tmpmac.length == 2) {
						OurMAC = tmpmac[1];
					} else {
						OurMAC = "unknown";
					}
				}
			}
		}

		if (last_check != null) {
			try {
				String[] values = last_check.split(";");
				CHECK_AGAIN = values[0];
				next_check_date = df.parse(values[0]);

			} catch (Exception e1) {
				next_check_date = null;
			}
		}

		if (grace_period != null && next_check_date != null) {
			try {
				grace_period_sec = Integer.parseInt(grace_period.trim());
			} catch (Exception e) {
				grace_period_sec = 0;
			}
		}

		remaining_grace_period_sec = grace_period_sec;

		String error = "";
		if (next_check_date == null) {
			next_check_date = now;
		}

		// Without saving, the end date is the next check date
		if (NEVER_SAVE && OFFLINE_MODE && enddate != null) {
			try {
				next_check_date = df2.parse(enddate);
			} catch (ParseException e) {
				LOGGER.log(Level.FINE, "Failed to parse enddate: {0}", enddate);

			}
		}


		if (remaining_grace_period_sec != 0) {
			// Get a calendar to show grace period date
			GRACE_PERIOD_DATE = Calendar.getInstance();
			GRACE_PERIOD_DATE.setTime(next_check_date);
			GRACE_PERIOD_DATE.add(Calendar.SECOND, remaining_grace_period_sec);
		} else {
			GRACE_PERIOD_DATE = null;
		}

		if (REPORT_ONLY) {
			closeProperties();
			return Message(515);
		}


		getMacAndIP();

		boolean found_mac = false;

		if (validity != null && (!"".equals(validity))) {
			String[] strValid = validity.split(",");

			for (String value : strValid) {
				if ((value.substring(0, OurMAC.length()).equals(OurMAC))) {
					found_mac = true;
					break;
				} else if ("".equals(value.substring(0, "".length()))) {
					OurMAC = "";
					found_mac = true;
					break;
				}
			}
		}
		if (found_mac == false && !"unknown".equals(OurMAC)) {
			error = errorMessage(90201);
			LastLicenseMessage = "";
			return commercialSafeReturn(error);
		}

		LicenseCheckResult rslt = null;

		if ((now.compareTo(next_check_date) > 0)) {
			rslt = new LicenseCheckResult();
			String expirytext = calculateDaysLeftMessage(enddate, tz);
			if (GRACE_PERIOD_DATE != null && GRACE_PERIOD_DATE.getTime().compareTo(now) > 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(next_check_date);
				cal.add(Calendar.SECOND, remaining_grace_period_sec);

				// Now, if right now is before the grace period date, we're fine.
				if (now.compareTo(cal.getTime()) < 0) {
					graceperiodtext = formatGracePeriod(cal);
				}

				String gracemessage = formatGracePeriodMessage(graceperiodtext, OFFLINE_MODE);
				LastLicenseMessage = expirytext + " " + gracemessage + Message(407) + rslt.reason;
				rslt.return_code = 0;

			} else {
				rslt.return_code = 9999;
				rslt.reason = Message(90210, enddate);
				if (NEVER_SAVE || OFFLINE_MODE) {
					LastLicenseMessage = expirytext + " " + Message(4042) + Message(407) + rslt.reason;
				} else {
					LastLicenseMessage = expirytext + " " + Message(4041) + Message(407) + rslt.reason;
				}

				return commercialSafeReturn(LastLicenseMessage);
			}

		} else {
			rslt = new LicenseCheckResult();
			rslt.return_code = 0;
			rslt.reason = "License OK";
			licenseState = 1;

		}


		if (graceperiodtext.isEmpty()) {
			if (!"License OK".equals(rslt.reason)) {
				String disp = calculateDaysLeftMessage(enddate, tz);
				// Append the License Reason Only if not a generic License Reason
				LastLicenseMessage = disp + " " + Message(4041) + Message(407) + rslt.reason;
			} else {
				LastLicenseMessage = rslt.reason;
			}
		} else if (OFFLINE_MODE) {
			if (!QUIET) {
				LastLicenseMessage = Message(405, graceperiodtext);
				LastLicenseMessageTitle = ("License Warning");
			}
		}

		// Store the License Message in the Log
		if (rslt != null && rslt.return_code == 0) {
			if (!"License OK".equals(LastLicenseMessage)) {
				LOGGER.log(Level.FINE, "", LastLicenseMessage);
			}
			return "";
		}
		return commercialSafeReturn(LastLicenseMessage);
	}

	/**
	 * See if JDK Version is supported -- If not, don't call license check and instead report back why.
	 *
	 * @return true if current JDK is supported, else false.
	 */
	public static synchronized boolean isJDKSupported(double version) {

		return version <= LAST_SUPPORTED_JDK_VERSION;
	}

	/**
	 * See if JDK Version is supported -- If not, don't call license check and
	 * instead report back why.
	 *
	 * @return true if current JDK is supported, else false.
	 */
	public static synchronized boolean isJDKSupported() {


		double tempVersion = Double.parseDouble(System.getProperty("java.specification.version"));
		return isJDKSupported(tempVersion);
	}

	// commercial licenses will never stop
	private static String commercialSafeReturn(String str) {
		if (COMMERCIAL_LICENSE) {
			// Commercial: log the problem and continue.

			// Output path could have been set by a previous run.
			if (HC_LIC_PATH == null) {
				HC_LIC_PATH = HC_SAVED_LIC_PATH;
			}

			LOGGER.log(Level.FINE, "HCI900W License warning (commercial - continuing): {0}", str);

			licenseState = 1;
			LastLicenseMessage = str;
			return "";
		} else {
			// Not commercial: return the problem to the caller.
			return str;
		}
	}


	// The message returned starts with message 401 when the technology is
	// free or unknown, then message 408, the message for the given code and
	// message 801.
	//
	private static String errorMessage(int HCI90xW, Object... args) {

		String str;

		String firstpart = "";

		if ("".equals(gTechnology) || "free".equals(gTechnology)) {
			firstpart = Message(401);
		}

		str = firstpart + Message(408);

		str += Message(HCI90xW, args) + Message(801);

		return str;
	}

	/**
	 * Limits a grace period so that it does not extend past the end date
	 *
	 * @param enddate                String representing expiration date
	 * @param next_check_date        Date returned from server indicating next time server requires a check
	 * @param total_grace_period_sec Grace period we are allowed in seconds
	 * @return adjusted total_grace_period_sec
	 */
	private static int limitGracePeriodToEnddate(String enddate, Date next_check_date, int total_grace_period_sec) {

		if (enddate != null) {
			try {
				Date grace_period_end_date = null;
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				Date enddate_date = dateFormat.parse(enddate);

				Calendar cal = Calendar.getInstance();
				cal.setTime(next_check_date);
				cal.add(Calendar.SECOND, total_grace_period_sec);
				grace_period_end_date = cal.getTime();

				// Grace period would end after enddate_date
				if ((grace_period_end_date.getTime() > enddate_date.getTime())) {
					long currentTime = enddate_date.getTime() - next_check_date.getTime();
					total_grace_period_sec = (int) TimeUnit.SECONDS.convert(currentTime, TimeUnit.MILLISECONDS);
				}
			} catch (NumberFormatException | ParseException ex) {
			}
		}
		return total_grace_period_sec;
	}

	private static String formatGracePeriodMessage(String graceperiodtext, boolean offline) {
		String gracemessage = "";
		if (!graceperiodtext.isEmpty()) {
			if (offline) {
				gracemessage = Message(405, graceperiodtext) + "\n";
			} else {
				gracemessage = Message(404, graceperiodtext) + "\n";
			}
		}
		return gracemessage;
	}

	private static String calculateDaysLeftMessage(String enddate, TimeZone tz) {
		String disp = "";

		Date enddate_date = null; // enddate

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(tz);
		try {
			enddate_date = dateFormat.parse(enddate);
		} catch (Exception e) {
			enddate_date = new Date();
		}


		Date now = new Date();
		long enddateInMS = enddate_date.getTime() - now.getTime();
		long daysLeft = enddateInMS / (1000 * 60 * 60 * 24);
		long remainingHrs = TimeUnit.HOURS.convert(enddateInMS, TimeUnit.MILLISECONDS);

		if (daysLeft < 30 && remainingHrs > 48) {
			disp = Message(403, new Object[]{daysLeft});
		} else {
			if (remainingHrs <= 0) {
				disp = Message(4033);
			} else if (remainingHrs <= 1) {
				disp = Message(4032);
			} else if (remainingHrs <= 48) {
				disp = Message(4031, new Object[]{remainingHrs});
			} else {
				disp = Message(402);
			}
		}

		if (licenseState == 2) {
			disp = Message(4033);
		}

		return disp;
	}


	private static String formatGracePeriod(Calendar cal) {
		// Remaining time until cal, in the largest suitable unit.
		String extra = "";
		long totalLeftInMS = 0;
		String interval = "";
		Calendar current = Calendar.getInstance();
		totalLeftInMS = cal.getTime().getTime() - current.getTime().getTime();
		long totalLeftInDays = TimeUnit.DAYS.convert(totalLeftInMS, TimeUnit.MILLISECONDS);
		long totalLeftInHrs = TimeUnit.HOURS.convert(totalLeftInMS, TimeUnit.MILLISECONDS);
		long totalLeftInMins = TimeUnit.MINUTES.convert(totalLeftInMS, TimeUnit.MILLISECONDS);
		long totalLeftInSecs = 0;

		if (totalLeftInDays != 0 && totalLeftInHrs > 48) {
			totalLeftInSecs = totalLeftInDays;
			interval = "";
		} else if (totalLeftInHrs != 0) {
			totalLeftInSecs = totalLeftInHrs;
			interval = "";
		} else if (totalLeftInMins != 0) {
			totalLeftInSecs = totalLeftInMins;
			interval = "";
		} else {
			totalLeftInSecs = TimeUnit.SECONDS.convert(totalLeftInMS, TimeUnit.MILLISECONDS);
			interval = "";
		}
		// Plural
		if (totalLeftInSecs > 1) {
			interval += "";
		}

		return Long.toString(totalLeftInSecs) + interval + extra;

	}

	/**
	 * Stores the encrypted next check date (CHECK_AGAIN and the check time in
	 * seconds) for the product.
	 *
	 * @param p
	 * @param product
	 * @param subId
	 * @param check
	 */
	private static void setCheckAgain(Properties p, String product, String subId, Date check) {
		String tmp = CHECK_AGAIN + ";" + String.format("", check.getTime() / 1000);

		String cnt = simpleCrypt(tmp, subId, false);
		p.setProperty(product + ".check_again", cnt);
	}

	/**
	 * Export current License to specified file.
	 *
	 * @param path Full pathname for target export file
	 */
	@SuppressFBWarnings(
			value = "SECPTI",
			justification = "Export/import file paths provided by the operator via CLI arguments"
	)
	public static String LicenseExport(String path) {
		String str;

		// Prevent overwriting the license file itself.
		if (path.equalsIgnoreCase(HC_LIC_PROPERTIES1) || path.equalsIgnoreCase(HC_LIC_PATH)) {
			return Message(201);
		}

		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				str = Message(202, path);
				return str;
			}
		}
		Properties p = new Properties();
		boolean objectProperties = openProperties(p);

		if (objectProperties) {
			closeProperties();
			return Message(203, HC_LIC_PROPERTIES1);
		}

		boolean errPropertiesFlushedToDisk = validateCheckSum(p);
		if (errPropertiesFlushedToDisk) {
			closeProperties();
			return Message(204);
		}

		String subId = p.getProperty("subscription_id");
		if (subId == null) {
			subId = p.getProperty("elasticcobol.subscription_id");
		}
		if (subId == null) {
			closeProperties();
			return Message(206);
		}


		// Record this machine's MAC and IP address data in the exported file.
		p.setProperty("proxy", simpleCrypt(getMacAndIP(), subId, false));

		computeCheckSum(p);

		createProperties(path);

		boolean errPropertiesFlushedToPath = saveProperties(p);

		if (errPropertiesFlushedToPath) {
			closeProperties();
			return Message(207, path);
		}

		closeProperties();
		return "";

	}

	/**
	 * Import a new license file into this environment, carefully checking to
	 * ensure the existing and new licenses are in sync.
	 *
	 * @param path Full path of import description file
	 */
	@SuppressFBWarnings(
			value = "SECPTI",
			justification = "Export/import file paths provided by the operator via CLI arguments"
	)
	public static String LicenseImport(String product, String path) {
		String serr = "";

		if (path.equalsIgnoreCase(HC_LIC_PROPERTIES1) || path.equalsIgnoreCase(HC_LIC_PATH)) {
			return Message(301);
		}

		File toImport = new File(path);
		if (!toImport.exists()) {
			return Message(302, path);
		}

		Properties p = new Properties();

		boolean objectProperties = openProperties(p);

		// No local license file yet: create an empty one in the user's home.
		if (objectProperties) {
			HC_LIC_PATH = System.getProperty("user.home") + File.separator + HC_LIC_PROPERTIES1;
			File createPropertiesFile = new File(HC_LIC_PATH);
			try {
				createPropertiesFile.createNewFile();
			} catch (IOException e) {
				closeProperties();
				return Message(303, HC_LIC_PATH);
			}
		}

		// The local license file must not be tampered with
		boolean objectPropertiesFlushedToDisk = validateCheckSum(p);
		if (objectPropertiesFlushedToDisk) {
			closeProperties();
			return Message(105);
		}

		String localpath = HC_LIC_PATH;
		closeProperties();
		// Open the file to import
		System.setProperty("heirloom.licensefile", path);
		Properties q = new Properties();
		objectProperties = openProperties(q);
		if (objectProperties) {
			closeProperties();
			return Message(306, path);
		}
		System.clearProperty("heirloom.licensefile");
		boolean objectPropertiestoPath = validateCheckSum(q);
		if (objectPropertiestoPath) {
			if (q.getProperty("checksum") != null) {
				closeProperties();
				return Message(304);
			}
			if (q.keySet().size() > 4 && !QUIET) {
				System.out.println(Message(305));
			}
		}

		if (product == null) {
			product = q.getProperty("product_id");
		}
		if (product == null) {
			product = p.getProperty("product_id");
		}
		if (product == null) { // File was incorrectly formatted.
			closeProperties();
			return Message(307);
		}

		String subscriptionId = q.getProperty("subscription_id");
		if (subscriptionId == null) {
			subscriptionId = p.getProperty("subscription_id");
		}
		if (subscriptionId == null) {
			subscriptionId = q.getProperty("elasticcobol.subscription_id");
		}
		if (subscriptionId == null) {
			subscriptionId = p.getProperty("elasticcobol.subscription_id");
		}
		if (subscriptionId == null) {
			closeProperties();
			return Message(308);
		}

		// Merge the imported properties into the local ones.
		for (Enumeration<?> keys = q.propertyNames(); keys.hasMoreElements(); ) {

			String key = (String) keys.nextElement();
			String sensitivity[] = key.split("\\.");
			if ("count".equals(sensitivity[sensitivity.length - 1])) {
				// local count plus imported count minus what was already uploaded
				String tmp = p.getProperty(key);
				Integer cnummer = 0;
				if (tmp != null)
					try {
						cnummer = Integer.parseInt(simpleCrypt(tmp, subscriptionId, true));
					} catch (java.lang.NumberFormatException nfe) {
					}
				String lcnt = q.getProperty(key);
				Integer unsentCount = 0;
				if (lcnt != null)
					try {
						unsentCount = Integer.parseInt(simpleCrypt(lcnt, subscriptionId, true));
					} catch (java.lang.NumberFormatException nfe) {
					}

				lcnt = q.getProperty(sensitivity[0] + ".uploaded_count");
				Integer uploadedCount = 0;
				if (lcnt != null)
					try {
						uploadedCount = Integer.parseInt(simpleCrypt(lcnt, subscriptionId, true));
					} catch (java.lang.NumberFormatException nfe) {
					}

				tmp = String.format("", cnummer + unsentCount - uploadedCount);
				p.setProperty(key, simpleCrypt(tmp, subscriptionId, false));
			} else if ("uploaded_count".equals(sensitivity[sensitivity.length - 1])) {
				p.remove(key);
			} else if ("proxy".equals(sensitivity[sensitivity.length - 1])) {
				String tmp = q.getProperty(key);
				String[] tmppres = simpleCrypt(tmp, subscriptionId, true).split("&");
				String[] tmppres2 = getMacAndIP().split("&");
				// the imported file must have been exported from this machine
				for (int i = 0; i < tmppres2.length; ++i) {
					String[] tmpmac2 = tmppres2[i].split("=");
					String[] tmpmac = tmppres[i].split("=");
					if (tmpmac2.length == 2 && tmpmac.length == 2 && "mac".equals(tmpmac2[0]) && !tmpmac2[1].equals(
							tmpmac[1])) {
						closeProperties();
						return Message(309);
					}
				}
				p.remove(key);
			} else if ("checksum".equals(key)) {
				if (q.getProperty(key).equals(p.getProperty(key))) {
					closeProperties();
					return Message(310);
				}
				p.remove(key);
			} else {
				p.setProperty(key, q.getProperty(key));
			}
		}

		computeCheckSum(p);
		createProperties(localpath);
		if (saveProperties(p)) {
			serr = Message(311, HC_LIC_PATH);
			closeProperties();
			return serr;
		}

		closeProperties();
		return "";
	}

	public static int LastLicenseCheck() {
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

	public static String Message(Integer number, Object... args) {
		return Message(number, null, args);
	}

	/**
	 * Generate an internationalized message.
	 *
	 * @param number Message number to look up.
	 * @param sol    If not null, the sub-message number used to look up additional text.
	 * @param args   Message text substitution elements
	 * @return Resulting string candidate
	 */
	@SuppressFBWarnings(
			value = "LI_LAZY_INIT_UPDATE_STATIC",
			justification = "Message() only called from synchronized LicenseCheck or during single-threaded CLI startup"
	)
	public static String Message(Integer number, Integer sol, Object... args) {
		/*
		 * Messages are loaded from HCILicensing_<language>_<country>.properties,
		 * falling back to HCILicensing_en_US.properties.
		 */
		String str = null;
		String serr = null;

		InputStream instream = null;


		if (number == null) return "";

		if (messages == null) {

			Locale locale = Locale.getDefault();
			String language = locale.getLanguage();
			String country = locale.getCountry();
			String target = language + "_" + country;

			messages = new Properties();
			try {
				instream = HCILicensing.class.getResourceAsStream("HCILicensing" + "_" + target + ".properties");

				if (instream == null) {
					instream = HCILicensing.class.getResourceAsStream("HCILicensing" + "_" + "en_US" + ".properties");
				}
			} catch (Exception e1) {
				instream = null;
			}

			try {
				// If all else fails, we have one hard-coded list
				if (instream == null) {
					str = String.format("HCI901E License error HCI%03d", number);
					switch (number) {
						case 101:
							{
								str = str + " License Error -- Product code not specified";
							}
							break;
						case 102:
							{
								str = str + " License Error -- Unable to locate the licensing properties file containing your subscription information and cannot create a new one";
								break;
							 }
						case 103:
							{
								str = str + " License Error -- Unable to locate the licensing properties file containing your subscription information and cannot create a new one";
								break;
							 }
						case 105:
							{
								str = str + " License Error -- License properties file has been tampered";
								break;
						   	}
						case 106:
							{
								str = str + " License Error -- Customer subscription ID not specified";
								break;
							 }
						case 107:
							{
								str = str + " License Error -- E-mail address not specified";
								break;
							 }
						case 108:
							{
								str = str + " License Error -- Unable to write license properties file";
								break;
						   	}
						case 109:
							{
								str = str + " License Error -- Corrupted transaction count within license properties file";
								break;
						  	}
						default:
							break;
					}
					messages = null;
					LastLicenseMessage = str;
					return str;
				} else {
					messages.load(instream);
				}
			} catch (IOException e) {
				messages = null;
				LastLicenseMessage = str = String.format("HCI901E License error HCI%03d", number);
				return str;
			} finally {


				try {
					if (instream != null) {
						instream.close();
					}
				} catch (IOException e) {
					// do nothing

				}

			}
		}

		// Look up the message text
		serr = String.format("", number);
		str = null;

		if (gGuiCaller) {
			str = messages.getProperty(serr + "");
		}

		if (str == null) {
			str = messages.getProperty(serr);
		}

		if (str == null) {
			LastLicenseMessage = str = String.format("HCI901E License error HCI%03d", number);
			return str;
		}

		if (sol == null) {
			if (str.indexOf("") != -1) {
				serr = String.format(str, args);
			} else {
				LastLicenseMessage = serr = String.format(str, args);
			}
		} else {
			String formatted = String.format("", number, sol);
			String detail = null;

			if (gGuiCaller) {
				detail = messages.getProperty(formatted + "");
			}

			if (detail == null) {
				detail = messages.getProperty(formatted);
			}

			if (detail == null) {
				LastLicenseMessage = serr = String.format(str, sol,
						"Unable to load localized error message " + formatted + "\nParameters are:" + args);
				return LastLicenseMessage;
			}

			String details = String.format(detail, args);
			String footer;
			if (gGuiCaller) {
				footer = messages.getProperty("");
			} else {
				footer = messages.getProperty("");
			}
			footer = String.format(footer, sol);
			LastLicenseMessage = serr = String.format(str, sol, details) + "\n" + footer;
		}

		return serr;
	}


	static class LicenseCheckResult {
		public String reason = "";
		public int return_code;
		public String checkagain = "";
		public int corelimit;
		public String validity = "";
		public int graceperiod;
		public String enddate = "";
		public String licensetype = "";
	}

	/**
	 * Default main that reads commands from the command line
	 *
	 * @param args is the list of arguments
	 */
	public static void main(String[] args) {
		String error;
		boolean setPropsFile = false;
		boolean setForceMac = false;
		boolean setQty = false;
		boolean setCheckService = false;
		boolean setSubscriber = false;
		boolean setEmail = false;
		boolean setDomain = false;
		boolean setProduct = false;
		boolean setExport = false;
		boolean setImport = false;
		String importPath = null;
		String exportPath = null;
		boolean silentMode = QUIET;
		Boolean justQuery = false;
		Boolean doit_now = false;
		boolean skipCheck = false;
		Integer qty = 1;
		Boolean testAndSet = false;

		for (String a : args) {

			if ("".equals(a)) {
				setPropsFile = true;
			} else if (setPropsFile) {
				HC_LIC_PROPERTIES1 = a;
				setPropsFile = false;
			} else if ("".equals(a)) {
				setForceMac = true;
			} else if (setForceMac) {
				HC_FORCE_MAC = a;
				setForceMac = false;
			} else if ("".equals(a)) {
				setQty = true;
			} else if (setQty) {
				try {
					qty = Integer.parseInt(a);
					if (qty < 0) {
						qty = 1;
					}
				} catch (NumberFormatException nfe) {
					qty = 1;
				}
				setQty = false;
			} else if ("".equals(a)) {
				setCheckService = true;
			} else if (setCheckService) {
				DEFAULT_CHECK_SERVICE = a;
				HC_LIC_CHECK_SERVICE2 = a;
				HC_LIC_CHECK_SERVICE1 = a;
				setCheckService = false;
			} else if ("".equals(a)) {
				setSubscriber = true;
			} else if (setSubscriber) {
				DEFAULT_SUBSCRIBER = a;
				setSubscriber = false;
			} else if ("".equals(a)) {
				setEmail = true;
			} else if (setEmail) {
				DEFAULT_EMAIL = a;
				setEmail = false;
			} else if ("".equals(a)) {
				setDomain = true;
			} else if (setDomain) {
				DEFAULT_DOMAIN = a;
				setDomain = false;
			} else if ("".equals(a)) {
				setProduct = true;
			} else if (setProduct) {
				DEFAULT_PRODUCT = a;
				setProduct = false;
			} else if ("".equals(a)) {
				silentMode = true;
			} else if ("".equals(a)) {
				setExport = true;
			} else if (setExport) {
				exportPath = a;
				setExport = false;
			} else if ("".equals(a)) {
				setImport = true;
			} else if (setImport) {
				importPath = a;
				setImport = false;
			} else if ("".equals(a)) {
				doit_now = true;
			} else if ("-test".equals(a)) {
				doit_now = true;
				testAndSet =true;
			} else if ("".equals(a)) {
				justQuery = true;
				doit_now = true;
			} else {
				// Unknown argument: print the usage messages and exit.
				for (int i = 0; i < 32; ++i) {
					if (i == 11) {
						if (!QUIET) {
							System.out.println(Message(i, HC_LIC_PROPERTIES1));
						}
					} else if (i == 13) {
						if (!QUIET) {
							System.out.println(Message(i, HC_LIC_CHECK_SERVICE1));
						}
					} else {
						if (!QUIET) {
							System.out.println(Message(i));
						}
					}
				}

				if ("".equals(a)) {
					System.exit(0);
				} else {
					System.exit(999);
				}
			}
		}

		DEFAULT_COMMENTS = Message(701);

		if (justQuery) {
			if (qty == 0) {
				if (!QUIET) {
					System.out.println(Message(601));
				}
				skipCheck = true;
				justQuery = false;
				RC = 999;
			} else {
				qty = -qty;
			}
		}
		if (exportPath != null || importPath != null) {
			skipCheck = true;
			justQuery = false;
		}

		if (doit_now) {
			if (!QUIET) {
				System.out.println(Message(1));
			}
			if (!QUIET) {
				System.out.println(Message(2));
			}
			if (!QUIET) {
				System.out.println(Message(3));
			}

			if (justQuery || qty != 1 || testAndSet == true) {
			} else {
				REPORT_ONLY = true;
			}
		}


		if (!skipCheck || justQuery) {
			error = LicenseCheck(DEFAULT_PRODUCT, qty, false);

			if (error.isEmpty()) {
				if (!silentMode) {
					System.out.println(Message(501));
				}
				if (RC == 1 && !silentMode) {
					System.out.println(Message(517));
				}
			} else {
				if (!silentMode) {
					System.out.println(Message(502, error));
				}
			}

		}

		if (exportPath != null) {
			String TopLonely = LicenseExport(exportPath);
			if (TopLonely.isEmpty()) {
				if (!silentMode) {
					System.out.println(Message(503));
				}
				RC = 0;
			} else {
				if (!silentMode) {
					System.out.println(Message(504, TopLonely));
				}
				RC = 100;
			}
		}

		if (importPath != null) {
			String PROducts = LicenseImport(DEFAULT_PRODUCT, importPath);
			if (PROducts.isEmpty()) {
				if (!silentMode) {
					System.out.println(Message(505));
				}
				RC = 0;
			} else {
				if (!silentMode) {
					System.out.println(Message(506, PROducts));
				}
				RC = 100;
			}
		}

		// Report the license status
		if (doit_now) {
			if (HC_SAVED_LIC_PATH != null && !QUIET) {
				System.out.println(Message(507, HC_SAVED_LIC_PATH));
			}
			if (CHECKED_PRODUCT != null && !QUIET) {
				System.out.println(Message(508, CHECKED_PRODUCT));
			}
			if (CORES != null && !QUIET) {
				System.out.println(Message(5081, CORES));
			}
			if (CHECK_AGAIN != null) {
				// Report whether the next check date is still ahead or already passed.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date checkAgainDate = dateFormat.parse(CHECK_AGAIN);

					Date now = new Date();
					long calcDate = (checkAgainDate.getTime() - now.getTime()) / 1000;
					if (calcDate > 0) {
						if (!QUIET) {
							System.out.println(Message(509, CHECK_AGAIN.replace('T', ' ')));
						}
					} else {
						if (!QUIET) {
							System.out.println(Message(512, CHECK_AGAIN.replace('T', ' ')));
						}
					}
				} catch (java.text.ParseException pe) {
					// do nothing
				}
			}
			if (QUEUED_COUNT != null && !QUIET) {
				System.out.println(Message(511, QUEUED_COUNT));
			}

			if (GRACE_PERIOD_DATE != null) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date gracedate = new Date(GRACE_PERIOD_DATE.getTimeInMillis());
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				if (!QUIET) {
					System.out.println(Message(5101, dateFormat.format(gracedate.getTime())));
				}
			}

			if (OFFLINE_MODE && !QUIET) {
				System.out.println(Message(518));
			}

			if (NEVER_SAVE && !QUIET) {
				System.out.println(Message(519));
			}
		}

		System.exit(RC);
	}


}
