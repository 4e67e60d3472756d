package com.welbenex.ebp;

import com.welbenex.jcl.JCLJobInterpreter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CONFIG extends HttpServlet {

//
//  Class CONFIG is the servlet used to query/set the configuration parameters of EBP.  Here we list the
//  required, optional, and read-only configuration parameters and a regular expression to validate their value.
//

@SuppressWarnings("unused")
private static final long serialVersionUID = 1003L;

/**
 * Entries starting with '^' are regular expressions for keyed families, such as datalib.1.
 * OPTPARMS pairs with OPTDATATYPES by position: these 47 entries plus 11 read-only ones give 58
 * validators. A key added here needs its validator at the same index.
 */
private static final String[] InterestingConfigs = { "messages","errorlevel","jobspool","outputspool","tempspool",
    "pythoncommand","javacommand","javajarcommand","shellcommand","cmdcommand","rexxcommand","javadebugport","javadebugsuspend",
    "scheduler","application","taskscope","hciservice","maxjobage","parmcount","parmempty","newdsndirectory","newdsnlowercase",
    "jobstepdelay","jobdelay","initiatordelay",
    "^systemlib\\.[1-9]+$","^classlib\\.[1-9]+$","^datalib\\.[1-9]+$","^jcllib\\.[1-9]+$",
    "^parmlib\\.[A-Z0-9]+$","^alias\\.[A-Z0-9]+$","^output\\.([A-Z0-9]|DEFAULT|CONSOLE)$","^rac\\.[a-z0-9]+$","saveas",
    "immediatesymbolreplacement","javadebugjobstep","ebpstartcommand", "ebpplexnode","ebpplexpeer","ebpplexauth",
    "^checkpointcommand\\.[A-Z0-9]$","^restartcommand\\.[A-Z0-9]$","language","country","timezone","userrole","adminrole" };
/**
 * These keys are only reported: the loop below never writes them.
 */
private static final String[] ReadOnlyConfigs = { "quiesced","scheduling","parmlib","alias","output","rac", "ebpplexstatus",
    "checkpointcommand", "restartcommand", "buildversion", "builddate" };
private static final String[] SubKeyConfigs = { "parmlib","alias","output","rac","checkpointcommand","restartcommand" };
private static final List<String> SubKeyConfigList = Arrays.asList(SubKeyConfigs);
private static final String[] REQPARMS = { };
private static final Pattern[] REQDATATYPES = { };
/**
 * This concatenation fixes the order that OPTDATATYPES must follow.
 */
private static final String[] OPTPARMS = combine(InterestingConfigs, ReadOnlyConfigs);
private static final Pattern DataTypeYESNO = Pattern.compile("(?:yes|no)");
private static final Pattern DataTypeYESNOINT = Pattern.compile("(?:yes|no|on|off|[0-9]+)");
private static final Pattern DataTypeYESNOQUERY = Pattern.compile("(?:yes|no|query)");
private static final Pattern DataTypeQUERY = Pattern.compile("query");
private static final Pattern DataTypeERRLVL = Pattern.compile("(?:D|I|W|E|S)");
private static final Pattern DataTypePATH = Pattern.compile( ".*" );
private static final Pattern DataTypeURL = Pattern.compile( "https*://[a-z0-9-_./:]+" );
private static final Pattern DataTypeSCOPE = Pattern.compile("(?:user|group)");
private static final Pattern DataTypeANY = Pattern.compile(".*");
private static final Pattern DataTypeINT = Pattern.compile("[0-9]+");
private static final Pattern DataTypeUSRPW = Pattern.compile("[^:]+:.*");
private static final Pattern DataTypeINTOFF = Pattern.compile("(?:[0-9]+|off)");
private static final Pattern[] OPTDATATYPES = { DataTypeYESNO,DataTypeERRLVL,DataTypePATH,DataTypePATH,DataTypePATH,
    DataTypeANY,DataTypeANY,DataTypeANY,DataTypeANY,DataTypeANY,DataTypeANY,DataTypeINTOFF,DataTypeYESNO,
    DataTypeYESNOINT,DataTypeANY,DataTypeSCOPE,DataTypeURL,DataTypeINT,DataTypeINT,DataTypeYESNO,
    DataTypePATH,DataTypeYESNO,DataTypeINT,DataTypeINT,DataTypeINT,
    DataTypePATH,DataTypePATH,DataTypePATH,DataTypePATH,
    DataTypeANY,DataTypeANY,DataTypeANY,DataTypeANY,DataTypeANY,DataTypeYESNO,DataTypeANY,
    DataTypeANY,DataTypeURL,DataTypeURL,DataTypeUSRPW, DataTypeANY,DataTypeANY,DataTypeANY,DataTypeANY,DataTypeANY,DataTypeANY,
    DataTypeANY,DataTypeYESNOQUERY,DataTypeYESNOQUERY,DataTypeQUERY,DataTypeQUERY,DataTypeQUERY,DataTypeQUERY,DataTypeQUERY,DataTypeQUERY,
    DataTypeQUERY,DataTypeQUERY,DataTypeQUERY };
private static final String[] OPTDEFAULTS = { };

/**
 * Exact, case-sensitive match.
 */
private boolean isIn(String subject, String[] object) {
    for (String element : object)
	if (element.equals(subject))
	    return true;
    return false;
}

private static String[] combine(String[] first, String[] second) {
    String[] ret = new String[first.length + second.length];
    for (int i = 0; i < first.length; ++i)
        ret[i] = first[i];
    for (int i = 0; i < second.length; ++i)
        ret[first.length + i] = second[i];
    return ret;
}

@Override
public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    boolean somethingChanged = false;
    EBP.ParmsDict values = new EBP.ParmsDict();

//
//  Get the value of each valid configuration key.  Unlike app etc, all config parms are optional, and
//  if given a specific one you're not supposed to give a value unless you actually want to change it.
//
    if (EBP.checkAll(request, EBP.Services.CONFIG, REQPARMS, REQDATATYPES, OPTPARMS, OPTDATATYPES, OPTDEFAULTS, values)) {
	EBP.genError(response, request.getRequestURI(), values);
	return;
    }

    // Without a SYSUID the request may change settings. Once a user is named, only a SYSGID
    // containing ADMINROLE may. Both keys are then removed, so the loop below does not take them
    // for settings.
    boolean readWriteable = true;
    String sysuid = values.get("SYSUID");
    String sysgid = values.get("SYSGID");
    if (sysuid != null) {
      readWriteable = (sysgid != null && sysgid.contains( EBP.ADMINROLE ));
      values.remove("SYSUID");
      values.remove("SYSGID");
    }

//
//  Various management programs may want the configuration in various other formats, change the value
//  of the 'saveas' parameter and go to that format all the way down.
//
    String saveAs = values.get("saveas");
    // saveas picks the reply format, not a setting, so it is taken out of values. Without it the
    // reply is XML.
    if (saveAs != null && !saveAs.isEmpty())
	values.remove("saveas");
    else saveAs = "text/xml";

    // Keys from a PUT or POST body are added to those of the query. A body that is not well-formed
    // XML ends the request with an IOException.
    if ((request.getMethod().equalsIgnoreCase("PUT") || request.getMethod().equalsIgnoreCase("POST")) &&
        EBP.parseXmlStream(request.getInputStream(), OPTPARMS, values))
         throw new IOException("HTTP connection");

    // allKeys() is a copy, so the help texts and sub keys put below are not walked by this loop.
    for (String configName : values.allKeys()) {
	String configValue = values.get(configName);
	// An empty value asks for the current value.
	if (configValue.length() == 0) {

boolean changeable = true;
// Help text is kept under "<name>.help".
String configHelp = configName + ".help";
String configHelpValue = EBP.getPropertyString(configHelp);
if (configHelpValue != null) {
    values.put(configHelp, configHelpValue);
}
for (int i=0; i<ReadOnlyConfigs.length; i++) {
    if (configName.equals(ReadOnlyConfigs[i])) {
	if (configName.equals("ebpplexstatus")) {
	    // The plex status is computed, not read from the settings.
	    configValue = EBPPlex.Status();
	} else {
	    configValue = EBP.getPropertyString(configName);
	}
changeable=false;
break;
    }
}
if (changeable) {
    configValue = EBP.getPropertyString(configName);
}
values.put(configName, configValue);

	    if (readWriteable && changeable && configValue != null && !configValue.equals(EBP.getPropertyString(configName))) {
		EBP.setPropertyString(configName, configValue);
		somethingChanged = true;
	    }
	} else if (isIn(configName, SubKeyConfigs)) {
//
//  got one of the subkey configuration parms, return all EBP parms which begin with
//  the same name (the substring(4) eliminates 'ebp.').
//
Set<String> allProps = EBP.getPropertyNames();
for (String key : allProps) {
    // The length check skips "ebp.<name>" itself. For example, for parmlib (7 characters) a key
    // needs more than 11, so "ebp.parmlib.A" is taken and "ebp.parmlib" is not.
    if (key.length() > (configName.length()+4)) {
	if (key.startsWith("ebp." + configName)) {
	    // substring(4) drops "ebp.".
	    String subConfigName = key.substring(4);
	    String subConfigValue = EBP.getPropertyString(subConfigName);
	    values.put(subConfigName, subConfigValue);
	}
    }
}
// A parmlib reply also carries the caller's user and group.
if (configName.equals("parmlib")) {
    if (sysuid != null)
        values.put("parmlib.SYSUID", sysuid);
    if (sysgid != null)
        values.put("parmlib.SYSGID", sysgid);
}
    }

//
//  Any other key with a value: report it (read-only keys report their current value) along
//  with its help text, and store the new value if it changed and the caller may write.
//
	else {
    boolean changeable = true;
    String configHelp;
    // A keyed name takes its family's help text: "alias.X" uses "alias.help".
    int subKeyIndex = configName.indexOf('.');
    if (subKeyIndex > 0) {
	configHelp = configName.substring(0, subKeyIndex);
    } else {
	configHelp = configName;
    }
    configHelp += ".help";
    String configHelpValue = EBP.getPropertyString(configHelp);
		for (int i=0; i<ReadOnlyConfigs.length; i++) {
		    if (configName.equals(ReadOnlyConfigs[i])) {
			if (configName.equals("ebpplexstatus")) {
			    configValue = EBPPlex.Status();
			} else {
			    configValue = EBP.getPropertyString(configName);
			}
			changeable=false;
			break;
		    }
		}
		// Removing before putting moves the key to the end of the reply order.
		values.remove(configName);
		values.put(configName, configValue);
		if (configHelpValue != null && configHelpValue.length() > 0) {
		    values.put(configHelp, configHelpValue);
		}

		// The stored value is trimmed, while the reply keeps the value as given.
		configValue = configValue.trim();
		// A value is written only when it differs from the stored one, so resending the same value
		// does not trigger the reload below.
		if (readWriteable && changeable && !configValue.equals(EBP.getPropertyString(configName))) {
		    EBP.setPropertyString(configName, configValue);
		    somethingChanged = true;
		}
	    }
	}

//
//  if you didn't ask for a specific parameter, you want all of them; loop
//  through them all.  However, for XML output don't show any sub-configuration keys.
//
	if (values.size() == 0) {
	    // Nothing asked for means list everything. Non-XML formats get every ebp.* setting, sub
	    // keys included.
	    if (!saveAs.equals("text/xml")) {
Set<String> allProps = EBP.getPropertyNames();
for (String key : allProps) {
if (key.startsWith("ebp.")) {
    key = key.substring(4);
	values.put(key, EBP.getPropertyString(key));
}
}
} else {
Set<String> allProps = EBP.getPropertyNames();
for (String key : allProps) {
    if (key.startsWith("ebp.")) {
	key = key.substring(4);
//
//  loop through CONFIG's global variable OPTPARMS list and issue it only if
//  it begins with or matches the same pattern as in OPTPARMS.
//
	for (String pattern : OPTPARMS) {
	    // startsWith serves the plain names, and matches() serves the '^' patterns.
	    if (key.startsWith(pattern) || key.matches(pattern)) {
		int idx = key.indexOf('.');
		String sub;
		if (idx < 0) {
		    sub = key;
		} else {
		    sub = key.substring(0, idx);
		}
		// Families of SubKeyConfigs are left out of XML. For example, "alias.X" is skipped, while
		// "datalib.1" is shown because datalib is not in the list.
		if (!SubKeyConfigList.contains(sub)) {
		    values.put(key, EBP.getPropertyString(key));
		    somethingChanged = true;
		}
		break;
	    }
	}
    }
}
	    }
	}

//
//  if we changed anything, let other components know
//
	if (somethingChanged) {
	    // EBP reloads first, because the scheduler and the interpreter read their values from it.
	    EBP.ReloadConfig();
	    Scheduler.reloadConfig();
	    Scheduler.checkScheduling();
	    JCLJobInterpreter.reloadConfig();
	}

//
//  Return the values, stamped with the time they were generated.
//
	values.put("generated", EBP.getDateTime());
	EBP.genXMLDocument("config",  response, values, saveAs);

}		// CONFIG#service()

}	// CONFIG class
