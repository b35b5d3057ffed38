/*
 * Authenticates portal users through the JAAS configuration "MachDesktopWeb", with this class
 * acting as its own CallbackHandler that supplies the username and password stored by login. Login
 * contexts are kept per HTTP session id in a static map, and a SessionObject bound into the
 * session logs that context out when the attribute is unbound. After a successful JAAS login, the
 * first NetcoolSecurityManagerUserPrincipal becomes a NetcoolJetspeedUser, which is cached by
 * username and placed in the current run data. Logout ends the session's JAAS context, runs the
 * Turbine logout and installs an anonymous user if the run data is left without one.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.security.SecurityIfc;
import com.velvedex.common.security.UserIfc;
import com.velvedex.common.security.jaas.ncsmloginmodule.NetcoolSecurityManagerUserPrincipal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.services.JetspeedSecurity;
import org.apache.jetspeed.services.rundata.JetspeedRunData;
import org.apache.jetspeed.services.rundata.JetspeedRunDataService;
import org.apache.jetspeed.services.security.LoginException;
import org.apache.jetspeed.services.security.PortalAuthentication;
import org.apache.jetspeed.services.security.turbine.TurbineAuthentication;
import org.apache.log4j.Logger;
import org.apache.turbine.services.TurbineServices;

public class NetcoolPortalAuthentication extends TurbineAuthentication
        implements PortalAuthentication, CallbackHandler
{

    /**
     * Credentials are held here between login() and the JAAS callback; handle() reads them while
     * lc.login() runs.
     */
    private String _username = "";
    private String _password = "";
    private Logger log = null;

    /**
     * Shared by all instances, so JAAS logins and the Turbine logout calls of different instances
     * run one at a time.
     */
    private static Object lock = new Object();

    /**
     * Maps session id to its LoginContext across all instances; the check-then-put in login runs
     * under lock.
     */
    private static Map loginContext = Collections.synchronizedMap(
            new HashMap());

    private JetspeedRunDataService runDataService = null;

    public NetcoolPortalAuthentication()
    {
        super();
        // The logger name includes the name of the thread that built this instance.
        log = Logger.getLogger(NetcoolPortalAuthentication.class.getName() + "[" + Thread.currentThread().getName() + "]");
        runDataService = (JetspeedRunDataService) TurbineServices.getInstance().getService("RunDataService");
    }

    /**
     * Checks to see if a user can login at all
     **/
    public synchronized JetspeedUser login(String username, String password)
            throws LoginException
    {
        log.debug("NetcoolPortalAuthentication login: thread <" + Thread.currentThread() + "> username <" + _username + ">");
        log.debug("login()");
        SecurityIfc sif = null;
        UserIfc uif = null;
        NetcoolJetspeedUser user = null;

        log.debug("Attempting to login to the MachDesktop...");
        // Both fields must be set before lc.login(), because the login modules get them back
        // through handle().
        _username = username;
        _password = password;
        try
        {
            synchronized (lock)
            {
                // Passing this as the handler ties the callbacks to the credentials just stored; a
                // configuration name with no entry makes the constructor throw a JAAS
                // LoginException, handled below.
                LoginContext lc = new LoginContext("MachDesktopWeb", this);
                log.debug("lc has been initialized()");
                // With no run data there is no session to track, so the else branch logs in
                // without storing the context.
                JetspeedRunData data = getRunData();
                if (data != null)
                {
                    HttpSession session = data.getSession();
                    String sessId = session.getId();
                    // A session that is logged in already is logged out first, so every login binds
                    // the listener, runs lc.login() and stores the context once it succeeded, and a
                    // failed login leaves the session free to try again.
                    if (loginContext.containsKey(sessId))
                        logout(sessId);
                    if (!loginContext.containsKey(sessId))
                    {
                        // Replacing an earlier "loginContext" attribute fires valueUnbound on the
                        // old SessionObject, which runs logout for this session id again; with the
                        // map entry already removed, only the Turbine logout and anonymous-user
                        // steps repeat.
                        session.setAttribute("loginContext", new SessionObject(this, sessId));
                        // A failed login throws here, so the context is never put into the map.
                        lc.login();
                        loginContext.put(sessId, lc);
                        log.debug("Session login");
                    }
                }
                else
                {
                    lc.login();
                    log.debug("Simple login");
                }

                Set userSet = lc.getSubject().getPrincipals(NetcoolSecurityManagerUserPrincipal.class);
                log.debug((userSet == null ? "userSet NULL" : ""));
                log.debug("User set contains a total of " + userSet.size() + " NetcoolSecurityManagerUserPrincipal entries.");
                // Only the first principal the set's iterator yields is used when there are
                // several.
                if (userSet.size() > 0)
                {
                    NetcoolSecurityManagerUserPrincipal nsmup = (NetcoolSecurityManagerUserPrincipal) userSet.iterator().next();
                    uif = nsmup.getUserIfc();
                    log.debug("Adding UserIfc to cache for user[" + username + "]");
                    // The cache is keyed by the username argument, not by a name taken from the
                    // principal.
                    NetcoolUserIfcFinder.getInstance().addUser(username, uif);
                    sif = nsmup.getSecurityMgr();

                    user = new NetcoolJetspeedUser(uif, nsmup.getWSEndPoint(), sif, nsmup.getDomainID());
                    try
                    {
                        /**
                         * Set the user we have in the run data
                         **/
                        putUserIntoContext(user);
                    }
                    catch (Exception e)
                    {
                        // The anonymous user replaces the half-set user before the login is
                        // reported as failed.
                        putUserIntoContext(JetspeedSecurity.getAnonymousUser());
                        log.error("Unable to put user into the context!");
                        throw new LoginException("Unable to put user into the context: " + e.getMessage());
                    }
                }
                else
                {
                    log.error("The principals didn't include any NetcoolSecurityManagerUserPrincipal instances!!");
                    throw new LoginException("Unable to retrieve NetcoolSecurityManagerUserPrincipal instance from the subject.");
                }
            }
        }
        catch (java.lang.SecurityException se)
        {
            log.error("Encountered an unexpected security exception!", se);
            throw new LoginException("Unable to authenticate due to security exception: " + se.getMessage());
        }
        catch (javax.security.auth.login.CredentialExpiredException cee)
        {
            log.error("Encountered an unexpected credential expired exception. " + cee.getMessage());
            throw new LoginException("Password expired for " + username + ": " + cee.getMessage());
        }
        catch (javax.security.auth.login.LoginException le)
        {
            log.error("Encountered an unexpected login exception. " + le.getMessage());
            throw new LoginException("Unable to authenticate the user " + username + ": " + le.getMessage());
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            throw new LoginException(e.getMessage(), e);
        }
        log.debug("returning NetcoolJetspeedUser for: " + username);
        // Every path that reaches here went through the branch that sets user, so a normal return
        // never gives null.
        return user;
    }

    /**
     * @returns rundata
     **/
    protected JetspeedRunData putUserIntoContext(JetspeedUser user)
    {
        // Without run data the user is not stored anywhere, and null is returned.
        JetspeedRunData runData = getRunData();
        if (runData != null)
        {
            log.debug("Adding jetspeeduser [" + user + "] to rundata context");
            runData.setUser(user);
            runData.save();
        }
        return runData;
    }

    protected JetspeedRunData getRunData()
    {
        JetspeedRunData runData = null;
        if (runDataService != null)
            runData = runDataService.getCurrentRunData();
        return runData;
    }

    public JetspeedUser getAnonymousUser()
            throws LoginException
    {
        NetcoolJetspeedConfiguration configuration = new NetcoolJetspeedConfiguration();
        UserIfc anonUser;
        NetcoolJetspeedUser returnUser;
        try
        {

            // A new configuration object is built on each call to read the anonymous user.
            anonUser = configuration.getAnonymousUser();
            returnUser = new NetcoolJetspeedUser(anonUser);
            returnUser.setHasLoggedIn(false);
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
            // Appending "" turns a null message into the text "null" instead of passing null.
            throw new LoginException(e.getMessage() + "");
        };
        log.debug("Returning an anonymous user");
        return returnUser;
    }

    /**
     * Logs out the user of the current session.  If there is no run data,
     * nothing happens.
     **/
    public void logout()
            throws LoginException
    {
        JetspeedRunData runData = getRunData();
        if (runData != null)
        {
            logout(runData.getSession().getId());
        }
    }

    /**
     * Logs out the JAAS context stored for sessId, if any, then runs the Turbine logout for the
     * current request.
     */
    private void logout(String sessId)
            throws LoginException
    {
        log.debug("logout()");
        try
        {
            LoginContext lc = null;
            // A session with no stored context skips straight to the Turbine logout.
            if (loginContext.containsKey(sessId))
            {
                lc = (LoginContext) loginContext.get(sessId);
                try
                {
                    if (lc != null)
                    {
                        Subject sub = lc.getSubject();
                        if (sub != null)
                        {
                            Set set = sub.getPrincipals();
                            if (set != null)
                            {
                                // The subject's principals are cleared before lc.logout().
                                set.clear();
                                log.debug("Principles cleared..");
                            }
                            lc.logout();
                            log.debug("loginContext.logout()");
                        }
                    }
                    // Reached only if the steps above did not throw; otherwise the catch below
                    // logs the error and the entry stays in the map.
                    loginContext.remove(sessId);
                }
                catch (Exception exx)
                {
                    log.error("Strange....received an exception while logging out!" + exx.getMessage(), exx);
                }
            }
            log.debug("super.logout()");
            synchronized (lock)
            {
                super.logout();
            }
            log.debug("super.logout()");
            synchronized (lock)
            {
                super.logout();
            }
            log.debug("checking if anonymous user is null");
            JetspeedRunData runData = getRunData();
            // An anonymous user is added only when the Turbine logout left no user in the run
            // data.
            if (runData != null && runData.getUser() == null)
            {
                log.debug("There is no User.");
                log.debug("Adding a Anonymous User...");
                putUserIntoContext(getAnonymousUser());
                log.debug("Checking if that UserPrincipal is still around!");
                // This block only logs whether the servlet request still carries a principal.
                if (runData.getRequest() != null &&
                        runData.getRequest().getUserPrincipal() != null)
                {
                    log.debug("UserPrincipal not null: " + runData.getRequest().getUserPrincipal().getName() +
                            "[" + runData.getRequest().getUserPrincipal().getClass().getName() + "]");
                }
            }
            else if (runData == null)
            {
                log.warn("runData is NULL");
            }
            else
            {
                log.debug("Some sort of User detected: " + runData.getUser());

            }
        }
        catch (Exception exx)
        {
            log.error(exx.getMessage(), exx);
            // Any failure here, including one from getAnonymousUser, is rethrown as a Jetspeed
            // LoginException with only the message.
            throw new LoginException(exx.getMessage());
        }
        log.debug("logout successfull.");
    }

    /**
     * Called by the login modules during lc.login(), on the same thread that holds this object's
     * monitor in login.
     */
    public synchronized void handle(Callback[] callbacks) throws UnsupportedCallbackException
    {
        log.debug("NetcoolPortalAuthentication callback: thread <" + Thread.currentThread() + "> username <" + _username + ">");

        for (int i = 0; i < callbacks.length; i++)
        {
            if (callbacks[i] instanceof NameCallback)
            {
                NameCallback ncb = (NameCallback) callbacks[i];
                ncb.setName(_username);
            }
            else if (callbacks[i] instanceof PasswordCallback)
            {
                PasswordCallback pcb = (PasswordCallback) callbacks[i];
                pcb.setPassword(_password.toCharArray());
            }
            else
            {
                // Any callback other than name or password aborts the handling with this
                // exception.
                throw new UnsupportedCallbackException(
                        callbacks[i], "Unrecognized Callback");
            }
        }
    }

    /**
     * Bound into the session as "loginContext" so that ending or replacing the attribute logs out
     * the JAAS context of that session.
     */
    private class SessionObject implements HttpSessionBindingListener
    {

        /**
         * The instance that performed the login, whose private logout(String) is called on
         * unbinding.
         */
        private NetcoolPortalAuthentication npAuth;
        private String sessId;

        SessionObject(NetcoolPortalAuthentication npAuth, String sessId)
        {
            this.npAuth = npAuth;
            this.sessId = sessId;
        }
        public void valueBound(HttpSessionBindingEvent evt)
        {
        }

        /**
         * Runs when the attribute is removed or replaced, or the session is invalidated; errors
         * are logged and not rethrown.
         */
        public void valueUnbound(HttpSessionBindingEvent evt)
        {
            try
            {
                this.npAuth.logout(this.sessId);
            }
            catch (Exception exx)
            {
                log.error(exx.getMessage(), exx);
            }
        }
    }
}
