package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.security.AdminIfc;
import com.velvedex.common.security.AdminUserIfc;
import com.velvedex.common.security.SecurityIfc;
import com.velvedex.common.security.SecurityModelException;
import com.velvedex.common.security.UserIfc;

import java.security.Principal;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletConfig;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.services.PsmlManager;
import org.apache.jetspeed.services.rundata.JetspeedRunData;
import org.apache.jetspeed.services.rundata.JetspeedRunDataService;
import org.apache.jetspeed.services.security.CredentialsManagement;
import org.apache.jetspeed.services.security.JetspeedSecurityException;
import org.apache.jetspeed.services.security.UserException;
import org.apache.jetspeed.services.security.UserManagement;
import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;
import org.apache.turbine.services.InitializationException;
import org.apache.turbine.services.TurbineBaseService;
import org.apache.turbine.services.TurbineServices;

/**
 * NetcoolUserManagement provides the ability to manage the Netcool JetspeedUsers.
 *
 * @see org.apache.jetspeed.services.security.UserManagement
 * @see org.apache.jetspeed.services.security.CredentialsManagement
 */
public class NetcoolUserManagement extends TurbineBaseService implements UserManagement, CredentialsManagement {
    private static final String CONFIG_SECURE_PASSWORDS_KEY = "secure.passwords" ;
    private static final String CONFIG_SECURE_PASSWORDS_ALGORITHM = "secure.passwords.algorithm";
    private static final String CONFIG_SECURE_PASSWORDS_SUFFIX = "secure.passwords.suffix";
    private static final String CONFIG_NEWUSER_ROLES = "newuser.roles";
    private static final String[] DEFAULT_CONFIG_NEWUSER_ROLES = {"user"};

    protected static boolean securePasswords = false;
    /** the default algorithm is Crypt. */
    protected static String passwordsAlgorithm = "crypt";
    /** the default suffix is {crypt}. */
    protected static String passwordsSuffix = "{crypt}";

    /** JetspeedRunDataService */
    protected JetspeedRunDataService runDataService = null;

    protected String[] roles = null;

    private static Logger log = Logger.getLogger(NetcoolUserManagement.class);

	public void addUser(JetspeedUser u) throws JetspeedSecurityException {
		// no-op
		log.debug("addUser()");
	}
	
    /**
     * Remove the User from the data security model 
     *
     * @param p Principal containing user name
     */
    public void removeUser(Principal p) throws JetspeedSecurityException {
        log.debug("removeUser()");
        try {
            String username = p.getName();
            AdminUserIfc uifc = getUser(username);
			if (uifc!=null) {
				// remove any layouts the user may have
				PsmlManager.removeUserDocuments(new NetcoolJetspeedUser(uifc));
                uifc.delete();
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new UserException(ex.getMessage());
        }
    }

    /**
     * Update the User from the data security model 
     *
     * @param u A previous reference to a user to be updated
     */
    public void saveUser(JetspeedUser u) throws JetspeedSecurityException {
        log.debug("saveUser()");
    }

    /**
     *
     * @param p Principal containing user name
     * @return a JetspeedUser with their data, or null if user could not be loaded
     * @throws org.apache.jetspeed.services.security.JetspeedSecurityException in the event of an error
     */
    public JetspeedUser getUser(Principal p) throws JetspeedSecurityException {
        String n = p.getName();

        try {
            AdminUserIfc uifc = getUser(n);

			if ( uifc == null ) {
				return null;
			}
            return new NetcoolJetspeedUser(uifc);
            
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new UserException(ex.getMessage());
        }
    }

    /**
     *
     * @return a Iterator of a Users
     * @throws org.apache.jetspeed.services.security.JetspeedSecurityException in the event of an error
     */
    public Iterator getUsers() throws JetspeedSecurityException {
		Vector<NetcoolJetspeedUser> users = new Vector<NetcoolJetspeedUser>();
        log.debug("getUsers()");

        try {
            NetcoolUserCache uc;
            AdminUserIfc allUsers[] = null;

            if (getAdminIfc() == null) {
                throw new UserException("Unable to get a valid NCSM Admin object.");
            }
			
			uc=NetcoolUserCache.getInstance();
			allUsers=uc.getAllUsersFromCache();

            if (null != allUsers) {
                for (int i=0; i<allUsers.length; i++) {
					NetcoolJetspeedUser nju = new NetcoolJetspeedUser(allUsers[i]);
					log.debug("<"+nju.getUserName()+">");
                    users.addElement(nju);
                } //for
            } //if
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new UserException(ex.getMessage());
        } //catch

		return users.iterator();
                        
     } //getUsers

    /**
     *
     * @param u the user name
     * @return an Iterator of the matching User
     * @throws org.apache.jetspeed.services.security.JetspeedSecurityException in the event of an error
     */
    public Iterator getUsers(String u) throws JetspeedSecurityException {
        log.debug("getUsers("+u+")");
		Vector<NetcoolJetspeedUser>users = new Vector<NetcoolJetspeedUser>();

        try {
            AdminUserIfc uifc = getUser(u);
            if (uifc!=null) {
				NetcoolJetspeedUser nju = new NetcoolJetspeedUser(uifc);
				users.addElement(nju);

			}

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new UserException(ex.getMessage());
        }

		return users.iterator();
    }

    /**
     * Change a User password.
     *     
     * @param u The JetspeedUser
     * @param oldpw The old password
     * @param newpw The new password
     * @throws UserException
     */
    public void changePassword(JetspeedUser u, String oldpw, String newpw) throws JetspeedSecurityException {
		log.debug("changePassword()");
        if (u!=null && u instanceof NetcoolJetspeedUser) {
			NetcoolJetspeedUser nju = (NetcoolJetspeedUser)u;
			UserIfc userifc = nju.getUserIfc();
			
            try {
				// the old password must sign the user in to the Security Manager it signed in to
				SecurityIfc sif = nju.getSecurityMgr();
				if (sif == null)
					throw new SecurityModelException("User " + nju.getUserName() + " is not signed in");
				sif.logout(sif.login(nju.getDomainID(), nju.getUserName(), oldpw));
				userifc.updatePassword(newpw);
            } catch (SecurityModelException ex) {
                log.error(ex.getMessage(), ex);
                throw new UserException(ex.getMessage());
            }
        }
    }

    /**
     * Force a User password.
     *     
     * @param u The JetspeedUser
     * @param newpw The new password
     * @throws UserException
     */
    public void forcePassword(JetspeedUser u, String newpw) throws JetspeedSecurityException {
        log.debug("forcePassword()");
        try {
            if (u instanceof NetcoolJetspeedUser)
                ((NetcoolJetspeedUser)u).getUserIfc().updatePassword(newpw);
        } catch (SecurityModelException ex) {
            log.error(ex.getMessage(), ex);
            throw new UserException(ex.getMessage());
        }
    }
    
    /**
     * Encrypt the password.Not used in this Provider
     * @throws UserException
     */
    public String encryptPassword(String password) throws JetspeedSecurityException {
        log.debug("encryptPassword()");
        return password;
    }
    
    /**
     * Convinience method to get the AdminIfc
     */
    private static AdminIfc getAdminIfc() throws SecurityModelException {
		AdminIfc adminifc=null;
        NetcoolJetspeedConfiguration configuration = new NetcoolJetspeedConfiguration();
        try {
           UserIfc userifc = configuration.getAdminUser();
            if (userifc!=null)
                adminifc = userifc.getAdminIfc();
            return adminifc;
        }
        catch (SecurityModelException e) {
            log.error(e.getMessage(), e);
            throw e;
        }
        
    }
    
    /** Convinience method to get an AdminUserIfc object
     *  first checks the cache
     */
    public static AdminUserIfc getUser(String name) throws SecurityModelException {
		return NetcoolUserCache.getInstance().getUser(name);
    }
    
    /* Turbine Base Service */
    /**
     * Creates and Initializes the UserManagement Service.
     * @param config ServletConfig instance
     * @exception InitializationException something goes wrong in the Service Initializatipn
     */
    public synchronized void init(ServletConfig config) throws InitializationException {
        log.debug("init()");
        if (getInit()) {
            return;
        }
        super.init(config);

        /* read the password settings */
        Configuration resources = TurbineServices.getInstance().getConfiguration("JetspeedSecurity");
        securePasswords = resources.getBoolean(CONFIG_SECURE_PASSWORDS_KEY,securePasswords);
        passwordsAlgorithm = resources.getString(CONFIG_SECURE_PASSWORDS_ALGORITHM,passwordsAlgorithm);
        passwordsSuffix = resources.getString(CONFIG_SECURE_PASSWORDS_SUFFIX,passwordsSuffix);

        try {
            this.roles = resources.getStringArray(CONFIG_NEWUSER_ROLES);
        }
        catch (Exception e) {
            /* fall back to the default roles below */
        }

        if (null == this.roles || this.roles.length == 0) {
            this.roles = DEFAULT_CONFIG_NEWUSER_ROLES;
        }

        runDataService = (JetspeedRunDataService) TurbineServices.getInstance().getService("RunDataService");

        setInit(true);
    }

    /**
     * Gets the RunData object for this Request
     *
     * @return a JetspeedRunData object
     */
    protected JetspeedRunData getRunData() {
        log.debug("getRunData()");
        JetspeedRunData rundata = null;

        if (runDataService != null) {
            rundata = runDataService.getCurrentRunData();
        }
        return rundata;
    }
    
  } //NetcoolUserManagement
