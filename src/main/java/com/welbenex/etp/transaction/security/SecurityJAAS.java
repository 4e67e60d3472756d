package com.welbenex.etp.transaction.security;

import com.welbenex.ecc.IRAC;
import com.welbenex.ecc.RACFactory;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.Environment;

import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Security backed by an IRAC obtained from RACFactory; only the EXEC CICS equivalents do real
 * work, and all boolean checks return false.
 */
public class SecurityJAAS implements SecurityInterface{

    /**
     * The RAC that the servlet context listeners set up at the start, for the program and
     * transaction checks; each instance builds its own RAC (rac) on its first isRACon() call.
     */
    public static IRAC OurRAC = null;
    private IRAC rac = null;
    private int RACState = 0;                    // 0 = NOT SETUP, 1 = IS SETUP, 2 = NOT RAC
    private TransactionEnvironment env = null;
    private String authenticatedUser = null;
    private List<String> groupMembership = null;
    private Properties props = null;

    public SecurityJAAS(TransactionEnvironment env){
        this.env = env;
    }

    //not supported here; always false
    @Override
    public boolean authenticate(String uid, char[] password) throws IllegalArgumentException, java.lang.SecurityException{
        return false;
    }

    //not supported here; always false
    @Override
    public boolean canAlter(String uid, String securityclass, String resourcename) throws IllegalArgumentException, java.lang.SecurityException{
        return false;
    }

    //not supported here; always false
    @Override
    public boolean canControl(String uid, String securityclass, String resourcename) throws IllegalArgumentException, java.lang.SecurityException{
        return false;
    }

    //not supported here; always false
    @Override
    public boolean canRead(String uid, String securityclass, String resourcename) throws IllegalArgumentException, java.lang.SecurityException{
        return false;
    }
    
    //not supported here; always false
    @Override
        public boolean canUpdate(String uid, String securityclass, String resourcename) throws IllegalArgumentException, java.lang.SecurityException{
        return false;
    }

    //not supported here; always false
    @Override
    public boolean isMemberOfGroup(String uid, String group) throws IllegalArgumentException{
        return false;
    }

    //start of EXEC CICS equivalents

    //an "always good" response object.
    private SecurityCommandResponse good(){
        // Builds a success response with the time of the call as change time and last-use time,
        // and expiry one year later; e.g. now = 1000000000 s gives expiry about 1031536000 s.
        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone("UTC"));
        long nowsecs = (now.getTimeInMillis() / 1000);
        now.add(Calendar.YEAR, 1);
        long yearfromnowsecs = (now.getTimeInMillis() / 1000);
        return new SecurityCommandResponse(nowsecs, 365, yearfromnowsecs, 0, nowsecs, SecurityCommandResponse.RESP_OK, 0);
    }

    //return access rights response normally
    private SecurityCommandResponse queryResponse(boolean read, boolean update, boolean control, boolean alter){
        return new SecurityCommandResponse(read, update, control, alter, SecurityCommandResponse.RESP_OK, 0);
    }


    //determine whether RAC is configured and active; set up once from the environment
    private boolean isRACon(){
        // Configuration runs once per instance; after that RACState is 1 or 2 and the environment
        // is not read again.
        if(RACState == 0){
            //if we have an environment construct RAC from env properties
            props = new Properties();
            Environment sysenv = env.getEnvironment();
            //handle 'default' values
            String tmp = null;
            if(sysenv != null)tmp = sysenv.getAllEnvironmentKeyValuePairs();
            if(tmp != null){
                // Entries are expected to be separated by ", "; only keys starting with "rac." are
                // kept.
                String[] entries = tmp.split(", ");
                for(String one:entries){
                    if(one.startsWith("rac.")){
                        String[] pair = one.split("=",2);
                        if(pair.length == 2){
                            // A value of "default" (any case) is stored as an empty string so the
                            // RAC applies its own default.
                            if("default".equalsIgnoreCase(pair[1]))props.put(pair[0],"");
                            else props.put(pair[0],pair[1].trim());
                        }else{
                            // An entry with no '=' is stored with the key also used as its value.
                            props.put(pair[0].trim(),pair[0].trim());
                        }
                    }
                }
            }
            //enforce the need to set up RAC config
            if(props.isEmpty())throw new TransactionException("You must configure RAC settings before using EXEC CICS SIGNON", TransactionException.INVREQ, 18);
            rac = RACFactory.getRAC(props.getProperty("rac.class"),props.getProperty("rac.classpath"));
            if(rac != null && rac.Setup(props)){
                if(rac.IsRACon())RACState = 1;
                else RACState = 2;
            }else{//no RAC available (could be JAAS disabled, username/password not supplied, or wrong username/password)
                RACState = 2;
            }
        }
        return (RACState == 1);
    }

    
    /**
     * Unknown resource types give -1 and are still passed to Authorize; TRANSACTION and
     * TRANSATTACH share type 3.
     */
    private int resType2RACResourceType(String resType){
        if(resType.equalsIgnoreCase("FILE"))return 0;
        if(resType.equalsIgnoreCase("TRANSACTION"))return 3;
        if(resType.equalsIgnoreCase("TRANSATTACH"))return 3;
        if(resType.equalsIgnoreCase("JOBCLASS"))return 1;
        if(resType.equalsIgnoreCase("SYSOUTCLASS"))return 2;
        else return -1;
    }

    /**
     * TRANSATTACH takes the same access right as TRANSACTION.
     */
    private String resType2RACAccessRight(String resType){
        if(resType.equalsIgnoreCase("FILE"))return "all";
        if(resType.equalsIgnoreCase("TRANSACTION"))return "execute";
        if(resType.equalsIgnoreCase("TRANSATTACH"))return "execute";
        if(resType.equalsIgnoreCase("JOBCLASS"))return "submit";
        if(resType.equalsIgnoreCase("SYSOUTCLASS"))return "view";
        else return null;
    }

    //change password is not supported by the RAC interface.
    @Override
    public SecurityCommandResponse changePassword(String uid, char[] oldpassword, char[]  newpasssword){
        throw new TransactionException("Cannot change LDAP passwords through ETP - See your security administrator", TransactionException.INVREQ, 2);
    }

    @Override
    public SecurityCommandResponse verifyPassword(String uid, char[] password){
        // If RAC is unavailable or authentication returns null, control falls through to the throw
        // below; a failed attempt keeps the previous user's groupMembership.
        if(isRACon()){
            //attempt to authenticate.. and nominally set the authenticated user.
            List<String> groups = rac.Authenticate(uid, new String(password).trim());
            if(groups != null){
                groupMembership = groups;
                authenticatedUser = uid;
                return good();
            }
        }
        throw new TransactionException("The supplied password or password phrase is wrong", TransactionException.NOTAUTH, 2);
    }

    //guarded by authenticated user
    @Override
    public SecurityCommandResponse querySecurity(String resid, String resclass, int logmessage){
        // On success this returns a response granting read; on failure it
        // returns a response with all rights denied, still with RESP_OK.
        if(isRACon() && authenticatedUser != null){
            if(rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resclass), resid, resType2RACAccessRight(resclass)))return queryResponse(true, false, false, false);
        }
        return queryResponse(false, false, false, false);
    }

    //guarded by authenticated user; a negative third argument requests access rights
    @Override
    public SecurityCommandResponse querySecurity(String resid, String resclass, int residlengthorrights, int logmessage){
        if(isRACon() && authenticatedUser != null){
            // Each check below runs only if its mask shares a bit with the argument; with these
            // negative masks almost any negative value will trigger all four checks.
            if(residlengthorrights < 0){
                boolean getread = false;
                boolean getupdate = false;
                boolean getcontrol = false;
                boolean getalter = false;
                if((residlengthorrights & REQUEST_READ) != 0 )getread = rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resclass), resid, "read");
                if((residlengthorrights & REQUEST_UPDATE) != 0 )getupdate = rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resclass), resid, "update");
                if((residlengthorrights & REQUEST_CONTROL) != 0 )getcontrol = rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resclass), resid, "control");
                if((residlengthorrights & REQUEST_ALTER) != 0 )getalter = rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resclass), resid, "alter");
                //RAC DOES NOT DEAL WITH READ WELL - BETTER TO MAP EXEC TO READ INSTEAD OF ALL ON INQUIRE SECURITY THAN TO HAVE A DON'T CARE
                if(!getread)getread = rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resclass), resid, "execute");
                return queryResponse(getread, getupdate, getcontrol, getalter);
            }else{//grant read if the resource type's default access right is authorized
                // A non-negative argument only tests the type's default access right and reports
                // it as read.
                if(rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resclass), resid, resType2RACAccessRight(resclass)))return queryResponse(true, false, false, false);
            }
        }
        return queryResponse(false, false, false, false);
    }

    @Override
    public SecurityCommandResponse performSecurityRebuild(){
        return good();
    }

    @Override
    public byte[] getACEE(){
        return env.getACEE();
    }

    //guarded by authenticated user and RAC config.
    @Override
    public String queryAttribute(String attname){
        // A null attribute name, an inactive RAC, or no authenticated user all give null.
        if(isRACon() && attname != null){
            if(authenticatedUser != null)return rac.Attribute(attname, authenticatedUser);
        }
        return null;
    }

    //guarded by passed user and RAC config.
    @Override
    public String queryAttribute(String attname, String user){
        // Unlike the one-argument form, this does not require an authenticated user.
        if(isRACon() && attname != null && user != null){
            return rac.Attribute(attname, user);
        }
        return null;
    }

}
