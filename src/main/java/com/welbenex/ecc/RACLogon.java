/*
 * Plugs RAC into the JAAS login-module contract. initialize() keeps the subject and callback
 * handler. login() asks the handler for a name and password and checks them through the IRAC
 * object. commit() turns the user and the returned groups into principals on the subject, and
 * logout() removes them again. The LoginContext calls these methods in that order, and commit()
 * relies on the login and userGroups fields that a successful login() sets.
 */
package com.welbenex.ecc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Authenticate users to a security server.
 * <p>
 * The RACLogon login module authenticates users through RAC and adds the user and
 * its roles as principals to the subject.
 * </p>
 */
public class RACLogon implements javax.security.auth.spi.LoginModule {
    /**
     * Set by every constructor call, so it holds the instance created last; it stays null until
     * one is built.
     */
    private static RACLogon globalRACLogon = null;
    private CallbackHandler handler; // initial CallbackHandler
    private javax.security.auth.Subject subject;
    private RACUser userLogon; // authenticated if login succeeded
    private List<RACRole> rolesLogon;
    private String login;
    /**
     * Groups returned by Authenticate in login(); when the list is empty, commit() adds only the
     * user principal.
     */
    private List<String> userGroups;
    private IRAC ourRAC;

    public RACLogon() {
        globalRACLogon = this;
        ourRAC = RACFactory.getRAC(null, null);
    }

    public static RACLogon getGlobalRACLogon() {
        return globalRACLogon;
    }

    public void initialize(javax.security.auth.Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.handler = callbackHandler;
        this.subject = subject;
        // Starts the role list empty; commit() fills it and logout() walks it to know which
        // principals to remove.
        rolesLogon = new ArrayList<RACRole>();
    }

    public boolean login() throws LoginException {
        if (!ourRAC.IsRACon()) {
            // Reset so that a later attempt sets RAC up again
            ourRAC.TearDown();
            throw new LoginException("Authentication failed - security server not available");
        }
        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("login");
        callbacks[1] = new PasswordCallback("password", true);
        try {
            // The handler fills in both callbacks; an IOException or an unsupported callback is
            // rethrown as a LoginException carrying the same message.
            handler.handle(callbacks);
            String name = ((NameCallback) callbacks[0]).getName();
            String password = String.valueOf(((PasswordCallback) callbacks[1]).getPassword());
            userGroups = ourRAC.Authenticate(name, password);
        	// Authenticate gives null only for a failed check; an empty list, as returned for a
        	// null name, still counts as success here.
        	if ( userGroups == null){
        		throw new LoginException("Authentication failed - user/password does not match");
        	}
            login = name;
            return true;
        } catch (IOException e) {
            throw new LoginException(e.getMessage());
        } catch (UnsupportedCallbackException e) {
            throw new LoginException(e.getMessage());
        }
    }

    public boolean commit() throws LoginException {
        userLogon = new RACUser(login);
        subject.getPrincipals().add(userLogon);
        if (userGroups != null) {
            if (userGroups.size()>0) {
                for (String groupName : userGroups) {
                    RACRole roleLogon = new RACRole(groupName);
                    rolesLogon.add(roleLogon); 
                    subject.getPrincipals().add(roleLogon);
                }
            	// Adds a group principal named "Roles" whose members are the role principals added
            	// above, and logout() removes it by that name. For example, groups [admin, ops]
            	// give the principals admin, ops and Roles{admin, ops}.
            	RACRole roles = new RACRole("Roles");
            	for (RACRole roleLogon : rolesLogon) {
            		roles.addMember(roleLogon);
            	}
                subject.getPrincipals().add(roles);
            }
        }
       
        return true;
    }

    public boolean abort() throws LoginException {
        return false;
    }

    public boolean logout() throws LoginException {
        subject.getPrincipals().remove(userLogon);
        for (RACRole roleLogon : rolesLogon) {
            subject.getPrincipals().remove(roleLogon);
        }
        // Remove the "Roles" group principal added by commit()
        subject.getPrincipals().removeIf(p -> p instanceof RACRole && "Roles".equals(p.getName()));
        userLogon = null;
        rolesLogon.clear();
        return true;
    }

    /**
     * ToString method.
     *
     * @return String representation of this class ("RACLogon(user,{roles})")
     */
    @Override
public String toString() {
        // Builds the text from each principal's own toString(). For example, with roles R1 and R2
        // the result is RACLogon(U, {R1,R2}), where U, R1 and R2 are those strings; before
        // commit() it begins with RACLogon(<unknown user>.
        String ret = "RACLogon(";
        if (userLogon != null) {
            ret += userLogon.toString();
        } else {
            ret += "<unknown user>";
        }
        if (rolesLogon != null) {
            ret += ", {";
            Iterator<RACRole> iter = rolesLogon.iterator();
            while (iter.hasNext()) {
                RACRole roleLogon = iter.next();
                if (roleLogon != null) {
                    ret += roleLogon.toString();
                }
                if (iter.hasNext()) {
                    ret += ",";
                }
            }
            ret += "}";
        } else {
            ret += "<unknown roles>";
        }
        ret += ")";
        return ret;
    }
}
