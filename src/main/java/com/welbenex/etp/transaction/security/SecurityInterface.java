package com.welbenex.etp.transaction.security;

public interface SecurityInterface {

    //values to preserve security classes and identify query operation
    public static final int REQUEST_READ = -255;
    /**
     * These are negative masks used by querySecurity with four int arguments; a negative third
     * argument selects the rights query, and each right is checked with a bitwise AND of this mask
     * against that argument.
     */
    public static final int REQUEST_UPDATE = -254;
    public static final int REQUEST_CONTROL = -252;
    public static final int REQUEST_ALTER = -248;

    //these methods are to be called after DCE/RAC/VSE/TSS is setup and configured and we have an authenticated user.
    //they should throw IllegalArgumentException if called before an authenticated user connects.
    //throw SecurityException if not actually authenticated
    public boolean authenticate(String user, char[] password) throws IllegalArgumentException, java.lang.SecurityException;
    
    //if user is supplied, start by authenticating this user, else assume the current user is already established.
    public boolean canAlter(String user, String securityclass, String resourcename) throws IllegalArgumentException, java.lang.SecurityException;

    public boolean canControl(String user,String securityclass, String resourcename) throws IllegalArgumentException, java.lang.SecurityException;
    
    public boolean canRead(String user, String securityclass, String resourcename) throws IllegalArgumentException, java.lang.SecurityException;

    public boolean canUpdate(String user, String securityclass, String resourcename)throws IllegalArgumentException, java.lang.SecurityException;

    //if group = null or zero size, implicitly check for authenticated group.
    //Group membership check MUST only be called for authenticated users.
    public boolean isMemberOfGroup(String user, String group) throws IllegalArgumentException;

    //start of EXEC CICS equivalents
    
    public SecurityCommandResponse changePassword(String uid, char[] oldpassword, char[]  newpasssword);

    public SecurityCommandResponse verifyPassword(String uid, char[] password);

    /**
     * The logmessage argument is passed in but not used by the implementation shown here.
     */
    public SecurityCommandResponse querySecurity(String resid, String resclass, int logmessage);

    /**
     * residlengthorrights is a resource-id length when non-negative, or a combination of the
     * REQUEST_ masks when negative.
     */
    public SecurityCommandResponse querySecurity(String resid, String resclass, int residlengthorrights, int logmessage);

    public SecurityCommandResponse performSecurityRebuild();

    public byte[] getACEE();

    //methods for accessing attributes via attribute names
    public String queryAttribute(String attributename);

    public String queryAttribute(String attributename, String user);

}
