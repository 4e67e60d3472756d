/*
 * Contract for a security service that is set up from Properties, authenticates a user and
 * password into a list of strings, and authorizes a user and their groups against a resource type,
 * resource name and permission. Resource types are int codes and permissions are lower-case
 * strings, both defined here as constants.
 */
package com.welbenex.ecc;

import java.util.List;
import java.util.Properties;

public interface IRAC {

	/**
	 * Codes for the ResourceType argument of Authorize.
	 */
	static public final int RESOURCETYPE_DATASET = 0;
	static public final int RESOURCETYPE_JOBCLASS = 1;
	static public final int RESOURCETYPE_SYSOUTCLASS = 2;
	static public final int RESOURCETYPE_TRANSACTION = 3;
	static public final int RESOURCETYPE_PROGRAM = 4;
	
	/**
	 * Values for the Permission argument of Authorize.
	 */
	static public final String RESOURCERIGHT_READ = "read";
	static public final String RESOURCERIGHT_UPDATE = "update";
	static public final String RESOURCERIGHT_CONTROL = "control";
	static public final String RESOURCERIGHT_ALTER = "alter";
	static public final String RESOURCERIGHT_SUBMIT = "submit";
	static public final String RESOURCERIGHT_CANCEL = "cancel";
	static public final String RESOURCERIGHT_RESTART = "restart";
	static public final String RESOURCERIGHT_CHECKPOINT = "checkpoint";
	static public final String RESOURCERIGHT_VIEW = "view";
	static public final String RESOURCERIGHT_PURGE = "purge";
	static public final String RESOURCERIGHT_EXECUTE = "execute";
	static public final String RESOURCERIGHT_ALL = "all";
	static public final String RESOURCERIGHT_RELEASE = "release";
	
    /**
     * Takes its settings from ctx; the boolean reports whether setup succeeded.
     */
    boolean Setup(Properties ctx);
    void TearDown();
    boolean IsRACon();

    List<String> GetGroupsForUser(String UserName);
    List<String> Authenticate(String user, String password);
    /**
     * Combines a user name, that user's groups, a RESOURCETYPE code, a resource name and a
     * RESOURCERIGHT string.
     */
    boolean Authorize(String user, List<String> groups, int ResourceType, String ResourceName, String Permission);
    String Attribute(String user, String Attribute);

    List<String> AuthorizeOverideUser(String UserName);
}
