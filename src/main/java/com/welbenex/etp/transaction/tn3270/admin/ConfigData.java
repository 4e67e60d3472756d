/*
 * Holds the gateway's runtime settings and loads them from one of three sources: servlet context
 * attributes, a bundled deploy.properties resource, or a properties file reached through a
 * ConfigPersistenceProvider. The read methods fill overlapping sets of fields, so the order in
 * which they are called matters. In particular, once facilityType is non-empty, later reads skip
 * FacilityType and EtpEndpoint. activate compares this instance with a candidate, rewrites the
 * persisted file in place with the changed keys, and applies MaxMps immediately. Any other change
 * only flags that a restart is required. The getters and setters expose the loaded values to the
 * rest of the program.
 */
package com.welbenex.etp.transaction.tn3270.admin;

import com.welbenex.etp.transaction.tn3270.exception.InitializationException;
import com.welbenex.etp.transaction.tn3270.security.SecurityController.AuthMethod;

import javax.servlet.ServletContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class ConfigData implements Cloneable {
	/**
	 * Prefix for keys in deploy.properties; readFromClasspath joins it to a key name and
	 * lowercases the result, so TerminalPort is looked up as tn3270.terminalport.
	 */
	private final static String DEPLOY_PROP_PREFIX = "tn3270.";
	private final static String P_TM_SERVER_NAME = "TMServerName";
	private final static String P_TERMINAL_PORT = "TerminalPort";
	private final static String P_MFS_PATH = "MfsPath";
	private final static String P_COBOL_PATH = "CobolPath";
	private final static String P_ECOBOLLIB_PATH = "EcobolLibPath";
	private final static String P_IMS_CONNECT_PORT = "ImsConnectPort";
	private final static String P_AUTH_METHOD = "AuthMethod";
	private final static String P_FACILITY_TYPE = "FacilityType";
	private final static String P_ETP_ENDPOINT = "EtpEndpoint";
	private final static String P_MAKE_LUN_UNIQUE = "MakeLunUnique";
	private final static String P_MAX_LUN_SESSIONS = "MaxLunSessions";
	private final static String P_LDAP_SERVER = "LDAPServer";
	private final static String P_LDAP_PORT = "LDAPPort";
	private final static String P_LDAP_BASENAME = "LDAPBasename";
	private final static String P_LDAP_USER_ATTRIBUTE = "LDAPUserAttribute";
	private final static String P_LDAP_TECHNICAL_USER = "LDAPTechnicalUser";
	private final static String P_LDAP_TECHNICAL_PWD = "LDAPTechnicalPwd";
	private final static String P_LDAP_CHECK_USER_GROUPS_INTERVAL = "LDAPCheckUserGroupsInterval";
	private final static String P_LDAP_CHECK_TRX_GROUPS_INTERVAL = "LDAPCheckTrxGroupsInterval";
	private final static String P_LDAP_DN_GROUP = "LDAPDnGroup";
	private final static String P_LDAP_DN_TRX = "LDAPDnTrx";
	private final static String P_LDAP_DEFAULT_GROUP = "LDAPDefaultGroup";
	private final static String P_LDAP_POLICY = "LDAPPolicy";
	private final static String P_LDAP_DN_IMS = "LDAPDnIms";
	private final static String P_DATABASE_TYPE = "db-type";
	private final static String P_DATABASE_SERVER = "db-server";
	private final static String P_DATABASE_NAME = "db-name";
	private final static String P_DATABASE_PORT = "db-port";
	private final static String P_DATABASE_USER = "db-user";
	private final static String P_DATABASE_PWD = "db-pwd";
	private final static String P_DATABASE_SCHEMA = "db-schema";
	private final static String P_DATABASE_PACKAGE_SET = "db-package-set";
	private final static String P_DATABASE_LDAP1 = "db-ldap1";
	private final static String P_DATABASE_LDAPPORT1 = "db-ldapport1";
	private final static String P_DATABASE_LDAP2 = "db-ldap2";
	private final static String P_DATABASE_LDAPPORT2 = "db-ldapport2";
	private final static String P_DATABASE_LDAPCTX = "db-ldapctx"; 
	private final static String P_TRX_LOG_DIR = "TrxLogDir";
	private final static String P_IMS_LOG_ENABLED = "ImsLogEnabled";
	private final static String P_IMS_LOG_DIR = "ImsLogDir";
	private final static String P_IMS_LOG_DELIMITER = "ImsLogDelimiter";
	private final static String P_IMS_LOG_COUNT = "ImsLogCount";
	private final static String P_IMS_LOG_SIZE = "ImsLogSize";
	private final static String P_WEB_CONFIG_PORT = "WebConfigPort";
	private final static String P_SESSION_TIME_OUT = "SessionTimeout";
	private final static String P_START_TRANSACTION = "StartTransaction";
	private final static String P_FREE_IP_POSITION = "FreeIPPosition";
	private final static String P_MAX_MPS = "MaxMps";
	private final static String P_PROVIDE_DB_CONNECTION_TO_TRX = "ProvideDbConnectionToTrx"; 
	private final static String P_INIT_TRANSACTION = "InitTransaction";
	private final static String P_TERMINAL_CHARSET = "TerminalCharset";
	private final static String P_ENGINE_CHARSET = "EngineCharset";
	/**
	 * Keys that activate applies to this running instance through setNoRestartProperty; a change
	 * to any other key marks the configuration handler as needing a restart.
	 */
	private final static String[] NO_RESTART_PROPS = {P_MAX_MPS};
	
	/**
	 * Fields below mirror the P_ keys one to one; getProperties turns them back into strings so
	 * getDifference can compare two instances key by key.
	 */
	private String tmServerName;
	private int terminalPort;
	private String mfsPath;
	private String cobolPath;
	private String ecobolLibPath;
	private int imsConnectPort;
	private AuthMethod authMethod;
	private String facilityType;
	private String etpEndpoint;
	private boolean makeLunUnique;
	private int maxLunSessions;

	private String ldapServer;
	private int ldapPort;
	private String ldapBasename;
	private String ldapUserAttribute;
	private String ldapTechnicalUser;
	private String ldapTechnicalPwd;
	private int ldapCheckUserGroupsInterval;
	private int ldapCheckTrxGroupsInterval;
	private String ldapDnGroup;
	private String ldapDnTrx;
	private String ldapDefaultGroup;
	private String ldapDnIms;
	private String ldapPolicy;

	private DBType dbType;
	private String dbServer;
	private int dbport;
	private String dbName;
	private String dbuser;
	private String dbpwd;
	private String dbSchema;
	private String db2PackageSet;
	private String dbLdap1;
	private String dbLdapPort1;
	private String dbLdap2;
	private String dbLdapPort2;
	private String dbLdapCtx;

	private String trxLogDir;
	private boolean imsLogEnabled;
	private String imsLogDir;
	private String imsLogDelimiter;
	private int imsLogCount;
	private int imsLogSize;
	private int webConfigPort;
	private int sessionTimeout;
	private String startTrx;
	private String initTrx;
	private int freeIPPosition;
	private int maxMps;
	private boolean provideDbConnectionToTrx;
	private String terminalCharset;
	private String engineCharset;
	
	/**
	 * Supplies both the reader and the writer for the persisted properties file; readFromFile and
	 * activate both use it, and clone shares the same provider.
	 */
	private ConfigPersistenceProvider persistenceProvider;
	
	public ConfigData(ConfigPersistenceProvider persistenceProvider) {
		this.persistenceProvider = persistenceProvider;
	}
	
	/**
	 * Absent keys yield defaultValue, which may itself be null; present values are trimmed, so "
	 * SPGTM001 " becomes "SPGTM001".
	 */
	private static String getProperty(Properties props, String key, String defaultValue) {
		String strVal = props.getProperty(key);
		if (strVal == null) {
			return defaultValue;
		} else {
			return strVal.trim();
		}
	}

	/**
	 * Unlike getProperty, an absent key stops loading with InitializationException; a present but
	 * blank value is accepted and returned as the empty string.
	 */
	private static String getMandatoryProperty(Properties props, String key) throws InitializationException {
		String strVal = props.getProperty(key);
		if (strVal == null) {
			throw new InitializationException("missing property \"" + key + "\"");
		} else {
			return strVal.trim();
		}
	}

	/**
	 * The value is trimmed before parsing, so " 23 " gives 23. A missing key and a non-numeric
	 * value each raise InitializationException, with messages that distinguish the two.
	 */
	private static int getMandatoryInt(Properties props, String key) throws InitializationException {
		try {
			return Integer.parseInt(getMandatoryProperty(props, key));
		} catch (NumberFormatException e) {
			throw new InitializationException("property \"" + key + "\" must be numeric");
		}
	}

	/**
	 * An absent key returns defaultValue without parsing. A present value is trimmed and parsed,
	 * and one that is not numeric, for example "abc", raises InitializationException quoting the
	 * raw value.
	 */
	private static int getInt(Properties props, String key, int defaultValue) throws InitializationException {
		Integer retval = 0;

		String strval = props.getProperty(key);
		if (strval == null)
			return defaultValue;

		try {
			retval = Integer.parseInt(strval.trim());
		} catch (NumberFormatException e) {
			throw new InitializationException("property \"" + key + "\" must be numeric. Current value: '" + strval + "'");
		}
		return retval;
	}

	/**
	 * Absent keys give false, because Boolean.parseBoolean(null) is false; only "true" in any
	 * letter case gives true.
	 */
	private static boolean getBoolean(Properties props, String key) {
		return Boolean.parseBoolean(props.getProperty(key));
	}
	
	// CHECKSTYLE OFF: CyclomaticComplexity|NPathComplexity|MagicNumber
	public void readFromContext(ServletContext context) throws InitializationException, IOException {
		// The TerminalPort attribute must be a numeric string, since Integer.valueOf throws
		// NumberFormatException otherwise; when the attribute is absent the port defaults to 23.
		String termPort = (String)context.getAttribute(P_TERMINAL_PORT);
		if (termPort != null) {
			terminalPort = Integer.valueOf(termPort);
		} else {
			terminalPort = 23;
		}
		// Setting facilityType here makes any later readFromClasspath or readFromFile skip reading
		// FacilityType and EtpEndpoint, because both guard on an empty facilityType.
		this.facilityType = "bms";
		this.etpEndpoint = (String)context.getAttribute(P_ETP_ENDPOINT);
		if (etpEndpoint == null) {
			// Without an explicit endpoint, one is built from the scheme http, the local canonical
			// host name, the EtpPort attribute (8080 when absent) and the context path appended
			// directly after the port.
			String etpPort = (String)context.getAttribute("EtpPort");
			if (etpPort == null) {
				etpPort = "8080";
			}
			String ctx = context.getContextPath();
			String host = InetAddress.getLocalHost().getCanonicalHostName();
			etpEndpoint = String.format("http://%s:%s%s", new Object[] {host, etpPort, ctx});
		}
		// The AuthMethod attribute must be present and match an AuthMethod constant name exactly;
		// otherwise valueOf throws and the whole read fails.
		authMethod = AuthMethod.valueOf((String)context.getAttribute(P_AUTH_METHOD));
		String termCs = (String)context.getAttribute(P_TERMINAL_CHARSET);
		terminalCharset = termCs == null ? "Cp037" : termCs;
		String engCs = (String)context.getAttribute(P_ENGINE_CHARSET);
		engineCharset = engCs == null ? "ISO-8859-1" : engCs;
	}

	// CHECKSTYLE ON: CyclomaticComplexity|NPathComplexity|MagicNumber

	public void readFromClasspath() throws InitializationException, IOException {
		Properties props = new Properties();
		// deploy.properties must be on the class path; the stream is loaded in place and never
		// wrapped in try-with-resources here.
		props.load(ConfigData.class.getClassLoader().getResourceAsStream("deploy.properties"));

		tmServerName = getProperty(props, (DEPLOY_PROP_PREFIX + P_TM_SERVER_NAME).toLowerCase(), "SPGTM001");
		terminalPort = getInt(props, (DEPLOY_PROP_PREFIX + P_TERMINAL_PORT).toLowerCase(), 23);
		authMethod = AuthMethod.valueOf(getMandatoryProperty(props, (DEPLOY_PROP_PREFIX + P_AUTH_METHOD).toLowerCase()));
		// This branch runs only when no earlier read set facilityType. An endpoint is then
		// demanded only for the bms facility, compared without regard to case.
		if (facilityType == null || facilityType.isEmpty()) {
			facilityType = getMandatoryProperty(props, (DEPLOY_PROP_PREFIX + P_FACILITY_TYPE).toLowerCase());
			if ("bms".equalsIgnoreCase(facilityType)) {
				etpEndpoint = getMandatoryProperty(props, (DEPLOY_PROP_PREFIX + P_ETP_ENDPOINT).toLowerCase());
			}
		}
		sessionTimeout = getInt(props, (DEPLOY_PROP_PREFIX + P_SESSION_TIME_OUT).toLowerCase(), -1);
		startTrx = getProperty(props, (DEPLOY_PROP_PREFIX + P_START_TRANSACTION).toLowerCase(), null);
		initTrx = getProperty(props, (DEPLOY_PROP_PREFIX + P_INIT_TRANSACTION).toLowerCase(), null);
		
		terminalCharset = getProperty(props, (DEPLOY_PROP_PREFIX + P_TERMINAL_CHARSET).toLowerCase(), "Cp037");
		engineCharset = getProperty(props, (DEPLOY_PROP_PREFIX + P_ENGINE_CHARSET).toLowerCase(), "ISO-8859-1");
		
		// Min = 0, Max = 4
		freeIPPosition = getInt(props, (DEPLOY_PROP_PREFIX + P_FREE_IP_POSITION).toLowerCase(), 1);
		if (freeIPPosition < 0 || freeIPPosition > 4) {
			freeIPPosition = 1; // Default
		}
		makeLunUnique = getBoolean(props, (DEPLOY_PROP_PREFIX + P_MAKE_LUN_UNIQUE).toLowerCase());
		// makeLunUnique and maxLunSessions are filled only by this method; readFromFile never
		// touches them.
		maxLunSessions = getInt(props, (DEPLOY_PROP_PREFIX + P_MAX_LUN_SESSIONS).toLowerCase(), -1);
	}

	public void readFromFile() throws InitializationException, IOException {
		Properties props = new Properties();
		// The reader is closed before any value is parsed, so a parse failure below leaves no
		// stream open.
		try (Reader reader = persistenceProvider.getReader()) {
			props.load(reader);
		}
		
		tmServerName = getProperty(props, P_TM_SERVER_NAME, "SPGTM001");
		// TerminalPort and MaxMps are mandatory integers in the file, whereas readFromClasspath
		// treats TerminalPort as optional with 23 as the default.
		terminalPort = getMandatoryInt(props, P_TERMINAL_PORT);
		mfsPath = getMandatoryProperty(props, P_MFS_PATH);
		cobolPath = getMandatoryProperty(props, P_COBOL_PATH);
		ecobolLibPath = getMandatoryProperty(props, P_ECOBOLLIB_PATH);
		imsConnectPort = getInt(props, P_IMS_CONNECT_PORT, -1);
		authMethod = AuthMethod.valueOf(getMandatoryProperty(props, P_AUTH_METHOD));
		if (facilityType == null || facilityType.isEmpty()) {
			this.facilityType = getMandatoryProperty(props, P_FACILITY_TYPE);
			if ("bms".equalsIgnoreCase(facilityType)) {
				etpEndpoint = getMandatoryProperty(props, P_ETP_ENDPOINT);
			}
		}
		
		// LDAP keys are read only for LDAP authentication. For other methods the LDAP fields keep
		// whatever they held before, which is null or 0 on a fresh instance.
		if (authMethod == AuthMethod.LDAP) {
			ldapServer = getMandatoryProperty(props, P_LDAP_SERVER);
			ldapPort = getInt(props, P_LDAP_PORT, 389);
			ldapBasename = getMandatoryProperty(props, P_LDAP_BASENAME);
			ldapUserAttribute = getMandatoryProperty(props, P_LDAP_USER_ATTRIBUTE);
			ldapTechnicalUser = getMandatoryProperty(props, P_LDAP_TECHNICAL_USER);
			ldapTechnicalPwd = getMandatoryProperty(props, P_LDAP_TECHNICAL_PWD);
			ldapCheckUserGroupsInterval = getInt(props, P_LDAP_CHECK_USER_GROUPS_INTERVAL, -1);
			ldapCheckTrxGroupsInterval = getInt(props, P_LDAP_CHECK_TRX_GROUPS_INTERVAL, -1);
			ldapDnGroup = getMandatoryProperty(props, P_LDAP_DN_GROUP);
			ldapDnTrx = getMandatoryProperty(props, P_LDAP_DN_TRX);
			ldapDefaultGroup = getProperty(props, P_LDAP_DEFAULT_GROUP, null);
			ldapDnIms = getMandatoryProperty(props, P_LDAP_DN_IMS);
			ldapPolicy = getMandatoryProperty(props, P_LDAP_POLICY);
		}
		// Matching is exact and case-sensitive, so "oracle" or an absent db-type both end loading
		// with InitializationException.
		String propValue = getProperty(props, P_DATABASE_TYPE, null);
		if ("DB2".equals(propValue)) {
			dbType = DBType.DB2;
		} else if ("Oracle".equals(propValue)) {
			dbType = DBType.ORACLE;
		} else if ("PostgreSQL".equals(propValue)) {
			dbType = DBType.POSTGRESQL;
		} else {
			throw new InitializationException("Unexpected database specified.");
		}
		dbServer = getProperty(props, P_DATABASE_SERVER, null);
		dbName = getMandatoryProperty(props, P_DATABASE_NAME);
		dbport = getInt(props, P_DATABASE_PORT, 0);
		dbuser = getProperty(props, P_DATABASE_USER, null);
		dbpwd = getProperty(props, P_DATABASE_PWD, null);
		dbSchema = getProperty(props, P_DATABASE_SCHEMA, "SPEEDGTM");
		// The package set is mandatory for every database type, not only DB2.
		db2PackageSet = getMandatoryProperty(props, P_DATABASE_PACKAGE_SET);
		dbLdap1 = getProperty(props, P_DATABASE_LDAP1, "");
		dbLdapPort1 = getProperty(props, P_DATABASE_LDAPPORT1, "");
		dbLdap2 = getProperty(props, P_DATABASE_LDAP2, "");
		dbLdapPort2 = getProperty(props, P_DATABASE_LDAPPORT2, "");
		dbLdapCtx = getProperty(props, P_DATABASE_LDAPCTX, "");
		trxLogDir = getMandatoryProperty(props, P_TRX_LOG_DIR);

		imsLogDir = getMandatoryProperty(props, P_IMS_LOG_DIR);
		imsLogDelimiter = getProperty(props, P_IMS_LOG_DELIMITER, ";");
		imsLogCount = getInt(props, P_IMS_LOG_COUNT, 20);
		// The default size is 1024 * 5 = 5120 in whatever unit the IMS logger uses.
		imsLogSize = getInt(props, P_IMS_LOG_SIZE, 1024 * 5);
		imsLogEnabled = getBoolean(props, P_IMS_LOG_ENABLED);
		webConfigPort = getInt(props, P_WEB_CONFIG_PORT, -1);
		sessionTimeout = getInt(props, P_SESSION_TIME_OUT, -1);
		startTrx = getProperty(props, P_START_TRANSACTION, null);
		initTrx = getProperty(props, P_INIT_TRANSACTION, null);

		// Min = 0, Max = 4
		freeIPPosition = getInt(props, P_FREE_IP_POSITION, 1);
		if (freeIPPosition < 0 || freeIPPosition > 4) {
			freeIPPosition = 1; // Default
		}
		
		maxMps = getMandatoryInt(props, P_MAX_MPS);
		provideDbConnectionToTrx = getBoolean(props, P_PROVIDE_DB_CONNECTION_TO_TRX);
		terminalCharset = getProperty(props, P_TERMINAL_CHARSET, "Cp037");
		engineCharset = getProperty(props, P_ENGINE_CHARSET, "ISO-8859-1");
	}

	/**
	 * Builds a key-sorted snapshot of the current fields as strings; null string fields are kept
	 * as null values. authMethod and dbType must already be set, since toString is called on them.
	 */
	@SuppressWarnings("checkstyle:MagicNumber")
	private Map<String, String> getProperties() {
		Map<String, String> props = new TreeMap<String, String>();
		props.put(P_TM_SERVER_NAME, tmServerName);
		props.put(P_TERMINAL_PORT, Integer.toString(terminalPort));
		props.put(P_MFS_PATH, mfsPath);
		props.put(P_COBOL_PATH, cobolPath);
		props.put(P_ECOBOLLIB_PATH, ecobolLibPath);

		props.put(P_IMS_CONNECT_PORT, Integer.toString(imsConnectPort));
		props.put(P_AUTH_METHOD, authMethod.toString());
		props.put(P_LDAP_SERVER, ldapServer);
		props.put(P_LDAP_PORT, Integer.toString(ldapPort));
		props.put(P_LDAP_BASENAME, ldapBasename);
		props.put(P_LDAP_USER_ATTRIBUTE, ldapUserAttribute);
		props.put(P_LDAP_TECHNICAL_USER, ldapTechnicalUser);
		props.put(P_LDAP_TECHNICAL_PWD, ldapTechnicalPwd);

		props.put(P_LDAP_CHECK_USER_GROUPS_INTERVAL, Integer.toString(ldapCheckUserGroupsInterval));
		props.put(P_LDAP_CHECK_TRX_GROUPS_INTERVAL, Integer.toString(ldapCheckTrxGroupsInterval));

		props.put(P_LDAP_DN_GROUP, ldapDnGroup);
		props.put(P_LDAP_DN_TRX, ldapDnTrx);
		props.put(P_LDAP_DEFAULT_GROUP, ldapDefaultGroup);
		props.put(P_LDAP_DN_IMS, ldapDnIms);
		props.put(P_LDAP_POLICY, ldapPolicy);

		props.put(P_DATABASE_TYPE, dbType.toString());
		props.put(P_DATABASE_SERVER, dbServer);
		props.put(P_DATABASE_NAME, dbName);
		props.put(P_DATABASE_PORT, Integer.toString(dbport));
		props.put(P_DATABASE_USER, dbuser);
		props.put(P_DATABASE_PWD, dbpwd);
		props.put(P_DATABASE_SCHEMA, dbSchema);
		props.put(P_DATABASE_PACKAGE_SET, db2PackageSet);
		props.put(P_DATABASE_LDAP1, dbLdap1);
		props.put(P_DATABASE_LDAPPORT1, dbLdapPort1);
		props.put(P_DATABASE_LDAP2, dbLdap2);
		props.put(P_DATABASE_LDAPPORT2, dbLdapPort2);
		props.put(P_DATABASE_LDAPCTX, dbLdapCtx);

		props.put(P_TRX_LOG_DIR, trxLogDir);

		props.put(P_IMS_LOG_DIR, imsLogDir);
		props.put(P_IMS_LOG_DELIMITER, imsLogDelimiter);
		props.put(P_IMS_LOG_SIZE, Integer.toString(imsLogSize));
		props.put(P_IMS_LOG_COUNT, Integer.toString(imsLogCount));
		props.put(P_IMS_LOG_ENABLED, Boolean.toString(imsLogEnabled));
		props.put(P_WEB_CONFIG_PORT, Integer.toString(webConfigPort));
		props.put(P_SESSION_TIME_OUT, Integer.toString(sessionTimeout));
		props.put(P_START_TRANSACTION, startTrx);
		props.put(P_INIT_TRANSACTION, initTrx);

		props.put(P_FREE_IP_POSITION, Integer.toString(freeIPPosition));
		props.put(P_MAX_MPS, Integer.toString(maxMps));
		props.put(P_PROVIDE_DB_CONNECTION_TO_TRX, Boolean.toString(provideDbConnectionToTrx));
		props.put(P_TERMINAL_CHARSET, terminalCharset);
		props.put(P_ENGINE_CHARSET, engineCharset);
		return props;
	}

	/**
	 * Null-safe inequality: two nulls are equal, null versus "x" differs, and "x" versus "x" is
	 * equal by content.
	 */
	private static boolean notEquals(String a, String b) {
		if (a == null) return b != null;
		if (b == null) return true;
		return !a.equals(b);
	}

	/**
	 * Only keys present in others are checked, so a key this instance has but others lacks is
	 * never reported. For example, old MaxMps "10" and new "20" gives {MaxMps=20}.
	 */
	private Map<String, String> getDifference(Map<String, String> others) {
		Map<String, String> changes = new TreeMap<String, String>();
		Map<String, String> oldProps = getProperties();
		others.forEach((k, v) -> {
			String oldPropValue = oldProps.get(k);
			if (notEquals(v, oldPropValue)) {
				changes.put(k, v);
			}
		});
		return changes;
	}

	/**
	 * Chooses between applying a change live and only flagging a restart; it is called once for
	 * each key that activate writes.
	 */
	private void propertyChanged(String key, String value) {
		if (Arrays.asList(NO_RESTART_PROPS).contains(key)) {
			setNoRestartProperty(key, value);
		} else {
			ConfigurationHandler.getInstance().setRestartRequired(true);
		}
	}

	public void activate(ConfigData newProperties) throws InitializationException, IOException {
		// The candidate's values are compared against this instance. Only MaxMps is copied into
		// this object; every other changed value reaches the file alone.
		Map<String, String> changes = getDifference(newProperties.getProperties());
		if (changes.isEmpty()) return;

		/*
			Try to keep the format of the original properties file, ie keep the same order of
			properties
		*/

		List<String> lines = new ArrayList<String>(96);
		// All lines are read and the reader closed before the writer opens, because the writer may
		// replace the same storage the lines come from.
		try (BufferedReader reader = new BufferedReader(persistenceProvider.getReader())) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		}

		Pattern eqSplitter = Pattern.compile("\\s*=\\s*");
		try (BufferedWriter writer = new BufferedWriter(persistenceProvider.getWriter())) {
			for (String line : lines) {
				// Only lines that split into exactly two parts are treated as key=value. "Port =
				// 23" gives Port and 23, while "Key=" (trailing empty part dropped) or "a=b=c" are
				// copied unchanged.
				String[] kv = eqSplitter.split(line);
				if (kv.length == 2) {
					String key = kv[0];
					String value = changes.get(key);
					if (value == null) {
						writer.write(line);
					} else {
						// The rewritten line loses any spacing around '=' the original had, and
						// its key is removed from changes so it is not appended again below.
						writer.write(key);
						writer.write('=');
						writer.write(value);
						propertyChanged(key, value);

						changes.remove(key);
					}
				} else {
					writer.write(line);
				}
				writer.newLine();
			}

			// Keys not found as lines in the file are appended at the end in the TreeMap's
			// alphabetical order.
			for (Map.Entry<String, String> entry : changes.entrySet()) {
				writer.write(entry.getKey());
				writer.write('=');
				writer.write(entry.getValue());
				writer.newLine();
				propertyChanged(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Only MaxMps is handled; its value must parse as an int or NumberFormatException propagates
	 * out of activate after earlier lines were already written.
	 */
	private void setNoRestartProperty(String key, String value) {
		if (P_MAX_MPS.equals(key)) {
			int newMaxMps = Integer.parseInt(value);
			int diff = newMaxMps - getMaxMps();
			setMaxMps(newMaxMps);
		}
	}

	/**
	 * Object.clone makes a shallow copy, so the copy shares the persistence provider and the same
	 * field objects with this instance.
	 */
	@Override
	public ConfigData clone() {
		try {
			return (ConfigData)super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Builds the property set passed to the data source. dbType is stored as the enum value, not a
	 * string, and the server and the LDAP entries are left out when null or empty.
	 */
	public Properties getDatabaseProperties() {
		Properties dsProps = new Properties();

		dsProps.put(P_DATABASE_TYPE, dbType);
		if (!isNullOrEmpty(dbServer)) {
			dsProps.put(P_DATABASE_SERVER, dbServer);
		}
		dsProps.put(P_DATABASE_NAME, dbName);
		dsProps.put(P_DATABASE_PORT, Integer.toString(dbport));
		dsProps.put(P_DATABASE_USER, dbuser);
		dsProps.put(P_DATABASE_PWD, dbpwd);
		dsProps.put(P_DATABASE_SCHEMA, dbSchema);
		if (!isNullOrEmpty(dbLdap1)) {
			dsProps.put(P_DATABASE_LDAP1, dbLdap1);
		}
		if (!isNullOrEmpty(dbLdapPort1)) {
			dsProps.put(P_DATABASE_LDAPPORT1, dbLdapPort1);
		}
		if (!isNullOrEmpty(dbLdap2)) {
			dsProps.put(P_DATABASE_LDAP2, dbLdap2);
		}
		if (!isNullOrEmpty(dbLdapPort2)) {
			dsProps.put(P_DATABASE_LDAPPORT2, dbLdapPort2);
		}
		// LDAPCTX
		if (!isNullOrEmpty(dbLdapCtx)) {
			dsProps.put(P_DATABASE_LDAPCTX, dbLdapCtx);
		}
		return dsProps;
	}
	
	/**
	 * True only for null or the empty string; a blank string such as " " counts as a value.
	 */
	public boolean isNullOrEmpty(Object object) {
		return object == null || "".equals(object);
	}

	public String getTmServerName() {
		return tmServerName;
	}

	public void setTmServerName(String tmServerName) {
		this.tmServerName = tmServerName;
	}

	public int getTerminalPort() {
		return terminalPort;
	}

	public void setTerminalPort(int terminalPort) {
		this.terminalPort = terminalPort;
	}

	public String getMfsPath() {
		return mfsPath;
	}

	public void setMfsPath(String mfsPath) {
		this.mfsPath = mfsPath;
	}

	public String getCobolPath() {
		return cobolPath;
	}

	public void setCobolPath(String cobolPath) {
		this.cobolPath = cobolPath;
	}

	public String getEcobolLibPath() {
		return ecobolLibPath;
	}

	public void setEcobolLibPath(String ecobolLibPath) {
		this.ecobolLibPath = ecobolLibPath;
	}

	public AuthMethod getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(AuthMethod authMethod) {
		this.authMethod = authMethod;
	}

	public String getLdapServer() {
		return ldapServer;
	}

	public void setLdapServer(String ldapServer) {
		this.ldapServer = ldapServer;
	}

	public int getLdapPort() {
		return ldapPort;
	}

	public void setLdapPort(int ldapPort) {
		this.ldapPort = ldapPort;
	}

	public String getLdapBasename() {
		return ldapBasename;
	}

	public void setLdapBasename(String ldapBasename) {
		this.ldapBasename = ldapBasename;
	}

	public String getLdapUserAttribute() {
		return ldapUserAttribute;
	}

	public void setLdapUserAttribute(String ldapUserAttribute) {
		this.ldapUserAttribute = ldapUserAttribute;
	}

	public String getLdapTechnicalUser() {
		return ldapTechnicalUser;
	}

	public void setLdapTechnicalUser(String ldapTechnicalUser) {
		this.ldapTechnicalUser = ldapTechnicalUser;
	}

	public String getLdapTechnicalPwd() {
		return ldapTechnicalPwd;
	}

	public void setLdapTechnicalPwd(String ldapTechnicalPwd) {
		this.ldapTechnicalPwd = ldapTechnicalPwd;
	}

	public int getLdapCheckUserGroupsInterval() {
		return ldapCheckUserGroupsInterval;
	}

	public void setLdapCheckUserGroupsInterval(int ldapCheckUserGroupsInterval) {
		this.ldapCheckUserGroupsInterval = ldapCheckUserGroupsInterval;
	}

	public int getLdapCheckTrxGroupsInterval() {
		return ldapCheckTrxGroupsInterval;
	}

	public void setLdapCheckTrxGroupsInterval(int ldapCheckTrxGroupsInterval) {
		this.ldapCheckTrxGroupsInterval = ldapCheckTrxGroupsInterval;
	}

	public String getLdapDnGroup() {
		return ldapDnGroup;
	}

	public void setLdapDnGroup(String ldapDnGroup) {
		this.ldapDnGroup = ldapDnGroup;
	}

	public String getLdapDnTrx() {
		return ldapDnTrx;
	}

	public void setLdapDnTrx(String ldapDnTrx) {
		this.ldapDnTrx = ldapDnTrx;
	}

	public String getLdapDefaultGroup() {
		return ldapDefaultGroup;
	}

	public void setLdapDefaultGroup(String ldapDefaultGroup) {
		this.ldapDefaultGroup = ldapDefaultGroup;
	}

	public String getLdapDnIms() {
		return ldapDnIms;
	}

	public void setLdapDnIms(String ldapDnIms) {
		this.ldapDnIms = ldapDnIms;
	}

	public String getLdapPolicy() {
		return ldapPolicy;
	}

	public void setLdapPolicy(String ldapPolicy) {
		this.ldapPolicy = ldapPolicy;
	}

	public DBType getDbType() {
		return dbType;
	}

	public void setDbType(DBType dbType) {
		this.dbType = dbType;
	}

	public int getDbport() {
		return dbport;
	}

	public void setDbport(int dbport) {
		this.dbport = dbport;
	}

	public String getDbServer() {
		return dbServer;
	}

	public void setDbServer(String dbServer) {
		this.dbServer = dbServer;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbuser() {
		return dbuser;
	}

	public void setDbuser(String dbuser) {
		this.dbuser = dbuser;
	}

	public String getDbpwd() {
		return dbpwd;
	}

	public void setDbpwd(String dbpwd) {
		this.dbpwd = dbpwd;
	}

	public String getDbSchema() {
		return dbSchema;
	}

	public void setDbSchema(String dbSchema) {
		this.dbSchema = dbSchema;
	}

	public String getDb2PackageSet() {
		return db2PackageSet;
	}

	public void setDbDb2PackageSet(String db2PackageSet) {
		this.db2PackageSet = db2PackageSet;
	}

	public String getTrxLogDir() {
		return trxLogDir;
	}

	public void setTrxLogDir(String trxLogDir) {
		this.trxLogDir = trxLogDir;
	}

	public String getImsLogDir() {
		return imsLogDir;
	}

	public void setImsLogDir(String imsLogDir) {
		this.imsLogDir = imsLogDir;
	}

	public boolean isImsLogEnabled() {
		return imsLogEnabled;
	}

	public void setImsLogEnabled(boolean imsLogEnabled) {
		this.imsLogEnabled = imsLogEnabled;
	}

	public int getWebConfigPort() {
		return webConfigPort;
	}

	public void setWebConfigPort(int webConfigPort) {
		this.webConfigPort = webConfigPort;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public String getStartTrx() {
		return startTrx;
	}

	public void setStartTrx(String startTrx) {
		this.startTrx = startTrx;
	}

	public String getInitTrx() {
		return initTrx;
	}

	public void setInitTrx(String initTrx) {
		this.initTrx = initTrx;
	}

	public int getFreeIPPosition() {
		return freeIPPosition;
	}

	public void setFreeIPPosition(int freeIPPosition) {
		this.freeIPPosition = freeIPPosition;
	}

	public int getMaxMps() {
		return maxMps;
	}

	/**
	 * Besides ordinary callers, activate uses this setter to apply a new MaxMps without a restart.
	 */
	public void setMaxMps(int maxMps) {
		this.maxMps = maxMps;
	}

	public void setImsConnectPort(int imsConnectPort) {
		this.imsConnectPort = imsConnectPort;
	}

	public int getImsConnectPort() {
		return imsConnectPort;
	}

	/**
	 * The IMS log size, count and delimiter have getters only, so only readFromFile sets them.
	 */
	public int getImsLogSize() {
		return imsLogSize;
	}

	public String getImsLogDelimiter() {
		return imsLogDelimiter;
	}

	public int getImsLogCount() {
		return imsLogCount;
	}

	public String getDbldap1() {
		return dbLdap1;
	}

	public void setDbldap1(String dbldap1) {
		this.dbLdap1 = dbldap1;
	}

	public String getDbldapPort1() {
		return dbLdapPort1;
	}

	public void setDbldapPort1(String dbldapPort1) {
		this.dbLdapPort1 = dbldapPort1;
	}

	public String getDbLdap2() {
		return dbLdap2;
	}

	public void setDbLdap2(String dbLdap2) {
		this.dbLdap2 = dbLdap2;
	}

	public String getDbLdapPort2() {
		return dbLdapPort2;
	}

	public void setDbLdapPort2(String dbLdapPort2) {
		this.dbLdapPort2 = dbLdapPort2;
	}

	public String getDbldapCtx() {
		return dbLdapCtx;
	}

	public void setDbldapCtx(String dbldapCtx) {
		this.dbLdapCtx = dbldapCtx;
	}

	/**
	 * makeLunUnique has no setter; only readFromClasspath sets it, and absence of the key gives
	 * false.
	 */
	public boolean isMakeLunUnique() {
		return makeLunUnique;
	}

	public int getMaxLunSessions() {
		return maxLunSessions;
	}

	/**
	 * Set only by readFromFile, and false when the key is absent.
	 */
	public boolean isProvideDbConnectionToTrx() {
		return provideDbConnectionToTrx;
	}

	/**
	 * All three read methods set the charsets, each defaulting to Cp037 for the terminal and
	 * ISO-8859-1 for the engine.
	 */
	public String getTerminalCharset() {
		return terminalCharset;
	}

	public String getEngineCharset() {
		return engineCharset;
	}

	public String getFacilityType() {
		return facilityType;
	}

	/**
	 * A non-empty value set here before readFromFile or readFromClasspath makes those methods skip
	 * FacilityType and EtpEndpoint entirely.
	 */
	public void setFacilityType(String facilityType) {
		this.facilityType = facilityType;
	}

	public String getEtpEndpoint() {
		return etpEndpoint;
	}

	/**
	 * When readFromFile or readFromClasspath is called on an instance whose facilityType is still
	 * empty, a bms facility type overwrites this value from the properties.
	 */
	public void setEtpEndpoint(String etpEndpoint) {
		this.etpEndpoint = etpEndpoint;
	}
}
