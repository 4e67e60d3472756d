/*
 * Holds the TN3270 server's configuration as a process-wide singleton: a ConfigData loaded through
 * a persistence provider, plus a FormatStore of screen formats. One of the getInitInstance
 * overloads must succeed before getInstance is used. The provider-based path reads a file, sets up
 * CharConverter with the configured charsets, and loads MFS descriptions from MfsPath. The servlet
 * path reads from the classpath and builds a store holding only the two built-in formats. Most
 * getters pass straight through to ConfigData. The LDAP DN getters append the base name, and the
 * date and time getters lock their shared formatters.
 */
package com.welbenex.etp.transaction.tn3270.admin;

import com.welbenex.etp.transaction.tn3270.exception.InitializationException;
import com.welbenex.etp.transaction.tn3270.ims.CharConverter;
import com.welbenex.etp.transaction.tn3270.mfs.Format;
import com.welbenex.etp.transaction.tn3270.mfs.FormatStore;
import com.welbenex.etp.transaction.tn3270.mfs.LoginFormat;
import com.welbenex.etp.transaction.tn3270.mfs.MFSUtil;
import com.welbenex.etp.transaction.tn3270.mfs.StartEtpFormat;
import com.welbenex.etp.transaction.tn3270.mfs.StartFormat;
import com.welbenex.etp.transaction.tn3270.security.SecurityController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class ConfigurationHandler {

        public final static String FILE_SEPARATOR = System.getProperty("file.separator");

	/**
	 * Assigned only after init or initServlet returns without throwing, so a failed initialisation
	 * leaves it null and a later getInitInstance call tries again.
	 */
	private static ConfigurationHandler instance = null;
    
	/**
	 * SimpleDateFormat keeps mutable state, so getDateString and getTimeString synchronize on
	 * these instances.
	 */
	private final DateFormat dfdate = new SimpleDateFormat("yyyy-MM-dd");
	private final DateFormat dftime = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Always set by initBMS, but initMFS sets it only when at least one description was read;
	 * otherwise it stays null on first initialisation.
	 */
	private FormatStore formatStore;
        /**
         * Filled lazily by the first getHostname call and reused after that.
         */
        private String hostname = null;

	private Connection con;
	
	
	private ConfigData configData;

	/**
	 * Reset to false by both init paths; only setRestartRequired can change it here.
	 */
	private boolean restartRequired=false;
	
	private ConfigurationHandler(ConfigPersistenceProvider provider) throws InitializationException{
		configData = new ConfigData(provider);
	}

	private ConfigurationHandler(ConfigData configData){
		this.configData = configData;
	}

	/**
	 * Throws a RuntimeException until some getInitInstance overload has completed successfully.
	 */
	public static ConfigurationHandler getInstance(){
	    if (instance == null){
	        throw new RuntimeException("kein Aufruf von getInitInstance"); 
	    }
		return instance;	
	}
	
	/**
	 * The first successful call fixes the instance, and later calls return it and ignore the
	 * provider they pass.
	 */
	public static ConfigurationHandler getInitInstance(ConfigPersistenceProvider provider) throws InitializationException{
		if (instance == null){
			ConfigurationHandler handler = new ConfigurationHandler(provider);
			handler.init();
			instance = handler;
		}
		return instance;
	}

	public static ConfigurationHandler getInitInstance() throws InitializationException{
		if (instance == null){
			// The delegated call stores the instance itself, so its return value is not needed
			// here.
			getInitInstance(new DefaultPersistenceProvider());
		}
		return instance;	
	}
	
	
	public static ConfigurationHandler getInitInstance(ServletContext sct) throws InitializationException{
		if (instance == null){
			ConfigurationHandler handler = new ConfigurationHandler(new ServletPersistenceProvider());
			handler.initServlet(sct);
			instance = handler;
		}
		return instance;	
	}
	
	private void init() throws InitializationException{
		restartRequired=false;
		try {
			// The configuration must be read first, because CharConverter takes its charsets from
			// it.
			configData.readFromFile();
		} catch (IOException e) {
			throw new InitializationException("can't read configuration", e);
		}
		CharConverter.initialize(configData.getTerminalCharset(), configData.getEngineCharset());

		initMFS();
	}

	private void initServlet(ServletContext sct) throws InitializationException{
		restartRequired=false;
		try {
			configData.readFromClasspath();
		} catch (IOException e) {
			throw new InitializationException("can't read configuration", e);
		}
		CharConverter.initialize(configData.getTerminalCharset(), configData.getEngineCharset());

		initBMS();
	}
	
	private void initBMS() throws InitializationException{
		// With an empty template path list, the store holds only the SPGTMOUT and STMLINOUT
		// entries added below.
		List<String> mfsTemplateStorePaths = new ArrayList<String>();
		Map<String,Format[]> mfdFormats = new HashMap<String,Format[]>();

		// Unlike initMFS, this path always uses StartEtpFormat, whatever the facility type.
		mfdFormats.put("SPGTMOUT", new Format[]{new StartEtpFormat()});
		mfdFormats.put("STMLINOUT", new Format[]{new LoginFormat()});

		formatStore = new FormatStore(mfsTemplateStorePaths, mfdFormats);
	}
	
	private void initMFS() throws InitializationException{
		String mfsPath = configData.getMfsPath();
		// Fails initialisation early, because the template search paths come from this value.
		if(mfsPath==null) throw new InitializationException("missing property: MfsPath");
		// The delimiter depends on the path style. For example, "/opt/a:/opt/b" splits on ':' into
		// two paths, and "C:\mfs;D:\mfs" splits only on ';' so that drive colons survive. A value
		// with neither kind of slash splits on either character.
		StringTokenizer st;
		
		// Pick the path separator from the path style
		if (mfsPath.contains("/"))
			st = new StringTokenizer(mfsPath.trim(), ":");
		else if(mfsPath.contains("\\"))
			st = new StringTokenizer(mfsPath.trim(), ";");
		else
			st = new StringTokenizer(mfsPath.trim(), ";:");
		
		List<String> mfsTemplateStorePaths = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			mfsTemplateStorePaths.add(st.nextToken());
		}
		
		String facilityType=configData.getFacilityType();
		
		Map<String,Format[]> mfdFormats = MFSUtil.readMFSDescriptions(mfsTemplateStorePaths);
		// When no descriptions are found, formatStore is left unchanged instead of getting a store
		// with only built-ins.
		if (!mfdFormats.isEmpty()) {
			// "bms" in any case selects StartEtpFormat. Any other value, including null, selects
			// StartFormat, because equalsIgnoreCase(null) is false.
			if("bms".equalsIgnoreCase(facilityType))
				mfdFormats.put("SPGTMOUT", new Format[]{new StartEtpFormat()});
			else
				mfdFormats.put("SPGTMOUT", new Format[]{new StartFormat()});
			
			// put replaces any description read from disk under the same name, so the built-in
			// login format always wins.
			mfdFormats.put("STMLINOUT", new Format[]{new LoginFormat()});
			formatStore = new FormatStore(mfsTemplateStorePaths, mfdFormats);
		}
	}

	public ConfigData getConfigData() {
		return configData;
	}

	public int getTerminalPort() {
		return configData.getTerminalPort();
	}

	public String getLdapServer() {
		return configData.getLdapServer();
	}
	
	public int getLdapPort() {
		return configData.getLdapPort();
	}
	
	public String getLdapBaseName() {
		return configData.getLdapBasename();
	}
	
	public String getLdapUserDN() {
		// Joins the attribute and the base with a comma. For example, "cn=x" and "o=org" give
		// "cn=x,o=org". The other DN getters below build their values the same way.
		return configData.getLdapUserAttribute()+","+configData.getLdapBasename();
	}
	
	public String getLdapTechnicalUserDN() {
		return configData.getLdapTechnicalUser()+","+configData.getLdapBasename();
	}
	
	public String getLdapTechnicalPwd() {
		return configData.getLdapTechnicalPwd();
	}
	
	public int getLdapCheckUserGroupsInterval() {
		return configData.getLdapCheckUserGroupsInterval();
	}
	
	public int getLdapCheckTrxGroupsInterval() {
		return configData.getLdapCheckTrxGroupsInterval();
	}
	
	public String getLdapGroupDN() {
		return configData.getLdapDnGroup()+","+configData.getLdapBasename();
	}
	
	public String getLdapTrxDN() {
		return configData.getLdapDnTrx()+","+configData.getLdapBasename();
	}
	
	public String getLdapImsDN() {
		return configData.getLdapDnIms()+","+configData.getLdapBasename();
	}
	
	public String getLdapDefaultGroup() {
		return configData.getLdapDefaultGroup();
	}
	
	public String getLdapPolicy() {
		return configData.getLdapPolicy();
	}
	
	public String getMfsPath() {
		return configData.getMfsPath();
	}

	public String getCobolPath() {
	    return configData.getCobolPath();
	}

	public String getEcobolLibPath() {
	    return configData.getEcobolLibPath();
	}
        
	public FormatStore getFormatStore() {
		return formatStore;
	}

	public SecurityController.AuthMethod getAuthMethod() {
		return configData.getAuthMethod();
	}

	public String getTmServerName() {
		return configData.getTmServerName();
	}

	public String getTrxLogDir() {
		return configData.getTrxLogDir();
	}

	

	public int getWebconfigport() {
		return configData.getWebConfigPort();
	}

	public int getSessionTimeout() {
		return configData.getSessionTimeout();
	}


	public String getDateString() {
		// Locking the formatter keeps concurrent callers from corrupting its internal calendar.
		synchronized (dfdate) {
			return dfdate.format(new Date());
		}
	}

	public String getTimeString() {
		synchronized (dftime) {
			return dftime.format(new Date());
		}
	}

	
	public String getStartTrx() {
		return configData.getStartTrx();
	}

	public String getInitTrx() {
		return configData.getInitTrx();
	}

	

	public DBType getDbtype() {
		return configData.getDbType();
	}

	public String getDbserver() {
		return configData.getDbServer();
	}

	public int getDbport() {
		return configData.getDbport();
	}

	public String getDbname() {
		return configData.getDbName();
	}

    public String getDbschema() {
        return configData.getDbSchema();
    }
    
    public String getDb2PackageSet() {
        return configData.getDb2PackageSet();
    }
		
	public String getDbuser() {
		return configData.getDbuser();
	}

	public String getDbpwd() {
		return configData.getDbpwd();
	}	

	public String getHostname() {
        // A failed lookup caches "(unknown)", so the lookup is not retried on later calls.
        if( hostname == null ) {
            try
            {
                hostname = InetAddress.getLocalHost().getHostName();
            }
            catch( UnknownHostException ex )
            {
                hostname = "(unknown)";
                Logger.getLogger( ConfigurationHandler.class.getPackage().getName() ).log( Level.WARNING, "cant get hostname", ex );
            }
        }
		return hostname;
	}

	public int getFreeIPPosition() {
		return configData.getFreeIPPosition();
	}

	public int getMaxMps() {
		return configData.getMaxMps();
	}

	public boolean isMakeLunUnique() {
		return configData.isMakeLunUnique();
	}

	public int getMaxLunSessions() {
		return configData.getMaxLunSessions();
	}

	public Connection getConnection() {
		return con;
	}

	public boolean isRestartRequired() {
		return restartRequired;
	}

	public void setRestartRequired(boolean restartRequired) {
		this.restartRequired = restartRequired;
	}



	public int getImsConnectPort() {
		return configData.getImsConnectPort();
	}

	public String getImsLogDir() {
		return configData.getImsLogDir();
	}

	public int getImsLogSize() {
		return configData.getImsLogSize();
	}

	public String getImsLogDelimiter() {
		return configData.getImsLogDelimiter();
	}

	public int getImsLogCount() {
		return configData.getImsLogCount();
	}

	public boolean isImsLogEnabled() {
		return configData.isImsLogEnabled();
	}

	public boolean isProvideDbConnectionToTrx() {
		return configData.isProvideDbConnectionToTrx();
	}

	public String getTerminalCharset() {
		return configData.getTerminalCharset();
	}
	
	public String getEngineCharset() {
		return configData.getEngineCharset();
	}

	public String getFacilityType(){
		return configData.getFacilityType();
	}

	public void setFacilityType(String facilityType){
		configData.setFacilityType(facilityType);
	}

	public String getEtpEndpoint(){
		return configData.getEtpEndpoint();
	}

	public void setEtpEndpoint(String etpEndpoint){
		configData.setEtpEndpoint(etpEndpoint);
	}

	public boolean isByteOrderSwitchNeeded(){
		// True only for CP1141, CP273, CP1140 and CP037, all EBCDIC code pages. Names are compared
		// ignoring case, so "cp037" also matches.
		return (getEngineCharset().equalsIgnoreCase("CP1141")||getEngineCharset().equalsIgnoreCase("CP273")||
				getEngineCharset().equalsIgnoreCase("CP1140")||getEngineCharset().equalsIgnoreCase("CP037"));
	}

}
