package com.welbenex.ebp;

import ch.qos.logback.core.PropertyDefinerBase;

import java.io.File;

public class LoggingPropertiesDefiner extends PropertyDefinerBase {

	private String propertyLookupKey;
	
	private final static String LOGBACK_LOCATION_PROP = "loglocation";
	private final static String LOGBACK_LOCATION_PATTERN_PROP = "loglocationpattern";
	private final static String LOGBACK_SIZE_PROP = "logsize";
	
	private final static String LOGBACK_LOGFILE_NAME = "ebp.output.log";
	private final static String LOGBACK_LOGFILEPATTERN_NAME = "app.%d{yyyy-MM-dd}.%i.log.gz";
	private final static String LOGBACK_LOGSIZE_NAME = "20MB";
    
	
    public void setPropertyLookupKey(String propertyLookupKey) {
        this.propertyLookupKey = propertyLookupKey;
    }
 
    public String getPropertyValue() {
    	
        // A missing key and a blank value are both treated as unset.
        String property = EBPConfig.getPropertyAsString(propertyLookupKey).orElse(null);
        
        // Assume a blank string as null
        if(property!=null && property.trim().isEmpty()) {
        	property = null;
        }

		// Location keys default to a file under the EBP home; any other unset key returns null.
		if(property==null && propertyLookupKey.equals(LOGBACK_LOCATION_PROP)) {
			return getDefaultProperty(LOGBACK_LOGFILE_NAME);
		}
		
		if(property==null && propertyLookupKey.equals(LOGBACK_LOCATION_PATTERN_PROP)) {
			return getDefaultProperty(LOGBACK_LOGFILEPATTERN_NAME);
		}
		
		if(property==null && propertyLookupKey.equals(LOGBACK_SIZE_PROP)) {
			// The size is not a path, so it is not prefixed with the home location
			return LOGBACK_LOGSIZE_NAME;
		}
        
        return property;
    }
    
    private String getDefaultProperty(String defaultProperty) {
		String homeLoc = EBP.getHome();
		// Avoids a doubled or missing separator, e.g. home "/opt/ebp" gives
		// "/opt/ebp/ebp.output.log".
		if (!homeLoc.endsWith(File.separator)) homeLoc = homeLoc + File.separator; // Ensure the home is separator suffixed...
		
		/// ... and use it to build log location property
		return homeLoc + defaultProperty;
    }

}
