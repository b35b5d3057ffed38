package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.config.GenericConfigRepository;
import com.velvedex.common.security.GroupIfc;
import com.velvedex.common.security.NetcoolUserSecurityMgr;
import com.velvedex.common.security.SecurityIfc;
import com.velvedex.common.security.SecurityModelException;
import com.velvedex.common.security.UserIfc;
import com.velvedex.common.security.jaas.ncsmloginmodule.NetcoolSecurityManagerRolePrincipal;
import com.velvedex.common.security.jaas.ncsmloginmodule.NetcoolSecurityManagerUserPrincipal;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.jetspeed.om.security.RoleNamePrincipal;
import org.apache.jetspeed.om.security.UserNamePrincipal;
import org.apache.jetspeed.services.rundata.JetspeedRunData;
import org.apache.jetspeed.services.rundata.JetspeedRunDataService;
import org.apache.log4j.Logger;
import org.apache.turbine.services.TurbineServices;

/**
 * JAAS login module that checks credentials against the Netcool Security Manager web service.
 * webMap and consoleMap are static, so all instances and threads share them. They are keyed by
 * user name and record web logins (run data present) and console logins (no run data).
 */
public class NCSMLoginModule implements LoginModule {

	/** The <code>Subject</code> */
	private Subject subject;

	/** The <code>CallbackHandler</code> for the <code>LoginModule</code> */
	private CallbackHandler callbackHandler;

	/** The <code>shared LoginModule</code> state */
	private Map sharedState;

	/** The <code>LoginModule</code> options */
	private Map options;

	/** Indicate whether authentication succeeded. */
	private boolean succeeded = false;

	/** Indicate if the commit was successful */
	private boolean commitSucceeded = false;

	/** The authenticated username */
	private String username;

	/** The authenticated password */
	private String password;

	/** The <code>UserPrincipal</code> for our authenticated user */
	private NetcoolSecurityManagerUserPrincipal userPrincipal;

	/** The UserIfc object */
	private UserIfc user;
    private String wsEndPoint;
    private SecurityIfc securityMgr;

	private int domain;

  /**
   * The session id of the last successful login, shared by every instance. It is used as the
   * fallback when the current request has no session.
   */
  protected static volatile String session_id=null;

	/**
	 * Declare our logger
	 */
	private Logger log = null;
    private JetspeedRunDataService runDataService = null;
    private static Map webMap =  Collections.synchronizedMap(new HashMap());
    private static Map consoleMap =	Collections.synchronizedMap(new HashMap());

	/**
	 * Read once per instance in the constructor; default false.
	 */
	private boolean isPasswordExpiryEnabled;

	//administrator account, exempt from the password expiry check
	private static final String PROTECTED_ADMIN_USER = GenericConfigRepository.getProperty("server.props", "security.admin.userid", "admin");

       /**
        * Default Constructor
        */
       public NCSMLoginModule()
       {
           this.log = Logger.getLogger( NCSMLoginModule.class.getName()+"["+Thread.currentThread().getName()+"]");
           runDataService = (JetspeedRunDataService)TurbineServices.getInstance().getService( "RunDataService" );

	   isPasswordExpiryEnabled= GenericConfigRepository.getBooleanProperty("server.props","domain.passwordexpiry",false);
       }

	/**
	 * Initialize
	 *
	 * @param subject the <code>Subject</code> to be authenticated.
	 * @param callbackHandler the <code>CallbackHandler</code> for this <code>LoginModule</code>.
	 * @param sharedState <code>sharedState</code> Map
	 * @param options  <code>options</code> Map
	 */
      public void initialize(Subject subject, CallbackHandler callbackHandler, Map
                             sharedState, Map
                             options)
	{
		log.debug("init()");

		// Initialize
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;

		log.debug("Initialize()");
		log.debug("Subject: "+subject);
		log.debug("CallbackHandler: "+callbackHandler);
		log.debug("SharedState: "+sharedState);
		log.debug("Options: "+options);
	}

       /**
        * Login
        *
        * @return boolean indicating success or failure
        * @throws LoginException for any error
        */
       public boolean login() throws LoginException
       {
           this.log.debug("login()");

           // Without a handler there is no way to obtain credentials, so the login fails at once.
           if (this.callbackHandler == null)
           {
               throw (new LoginException("Error: no CallbackHandler available "+
                   "to garner authentication information from the user"));
           }

           // The prompts
           Callback[] callbacks = new Callback[2];
           callbacks[0] = new NameCallback("Username: ");
           callbacks[1] = new PasswordCallback("Password: ", false);

           // Ask the user for their username and password
           try
           {
               this.callbackHandler.handle(callbacks);

               // Grab the responses
               this.username = ((NameCallback)callbacks[0]).getName();
               char[] password = ((PasswordCallback)callbacks[1]).getPassword();
               // A null password becomes an empty string; the Security Manager then decides
               // whether to accept it.
               if (password == null)
               {
                   password = new char[0];
               }
               this.password = new String(password);
               ((PasswordCallback)callbacks[1]).clearPassword();
           }
           catch (IOException e)
           {
               throw (new LoginException(e.toString()));
           }
           catch (UnsupportedCallbackException e)
           {
               throw (new LoginException("Error: "
                   +e.getCallback().toString()+" not available to garner "+
                    "authentication information from the user"));
           }
           String sessionId = getSessionId();
           if( sessionId==null )
           {
		     // Console logins carry no run data and therefore no session. They take the id of the
		     // last successful login, so they can enter the reuse branch below.
		     sessionId = session_id;
	      }

           //check the password with the Netcool Security Manager
           try
           {
            // Reuse branch: the session matches the last login and the name is already in webMap.
            // The supplied credentials are still verified first, so a wrong password fails even
            // for a cached user.
            if( session_id!=null && session_id.equals(sessionId)
            && ( webMap.get(this.username)!=null ))
            {
                   //the supplied credentials are checked before the cached user is reused
                   verifyCredentials(this.username, this.password);
                   //check if the user is authenticated from the console or webinterface. If the rundata is not null it means that it is
                   //from web interface else from console
                   if( consoleMap.get(this.username)!=null || getRunData()!=null )
                   {
                       log.debug( "else part is executing and the usr name is "+this.username+" and the webMap.get(this.username)=="+webMap.get(this.username));
                       if( webMap.get(this.username)!=null )
                            this.user = ( (UserIfc)webMap.get(this.username) );
                       else
                           this.user = NetcoolUserIfcFinder.getInstance().getUser(this.username);
                       log.debug( "else part is executing and the usr is--- "  +this.user );
                   }
                   else
                   {
                       log.debug( "the rundata is null and it will check for the webMap" );
                       //authenticate for the console when the user is already with the web, but not logged into the console
                       if( webMap.get(this.username)==null )
                       {
                          log.debug( "About to authenticate: "+this.username );
                           this.user = getUserFromSecurityMgr(this.username, this.password);
                           log.info("isPasswordExpiryEnabled: "+isPasswordExpiryEnabled);
                           log.info("isPasswordActive: "+this.user.isPasswordActive());

						   // The expiry check is skipped when domain.passwordexpiry is false and
						   // for the configured admin id (default "admin").
						   // CredentialExpiredException is not a SecurityModelException, so it
						   // bypasses the catch below and reaches the caller with its own type.
						   if(isPasswordExpiryEnabled && !PROTECTED_ADMIN_USER.equals(this.username) && (!this.user.isPasswordActive())) {
 							  log.info("Password expired for user " + this.username);
							  getSecurityManager().logout(this.user);
							  throw new CredentialExpiredException( "Password expired for user " + this.username);
						   }

                            //Add the UserIfc object to the cache
                            log.debug( "Adding UserIfc to cache for user["+this.username+"]" );
                            NetcoolUserIfcFinder.getInstance().addUser( this.username, this.user );
                            consoleMap.put(this.user.getName(),this.user);
                       }
                       else
                       {
                         log.debug( "taking the user from webMap" );
                         this.user =  (UserIfc)webMap.get(this.username);
                         consoleMap.put(this.user.getName(),this.user);
                       }
                   }
          }
          else
          {
                log.debug( "About to authenticate: "+this.username );
                // Fresh authentication, used whenever the reuse condition above does not hold.
                this.user = getUserFromSecurityMgr(this.username, this.password);
				log.info("isPasswordExpiryEnabled: " + isPasswordExpiryEnabled);
				log.info("isPasswordActive: " + this.user.isPasswordActive());

				if (isPasswordExpiryEnabled && !PROTECTED_ADMIN_USER.equals(this.username) && (!this.user.isPasswordActive())) {
					log.info("Password expired for user " + this.username);
				getSecurityManager().logout(this.user);
					throw new CredentialExpiredException( "Password expired for user " + this.username);
				}
		   		// Absence of run data marks a console login. On this path the user is recorded in
		   		// exactly one of the two maps.
		   		if( getRunData()==null )
    			{
                    //consoleMap is used check if the user is logged via console interface.
                    consoleMap.put(this.user.getName(),this.user);
                    log.debug( "the rundata is null and the user is logged via console --"+this.user.getName() );
    			}
    			else
    			{
                    //the user is logged via web
                    webMap.put(this.user.getName(),this.user);
                    log.debug( "the user is logged via web interface-" + this.user.getName() );
    			}
                // Add the UserIfc object to the cache
                log.debug("Adding UserIfc to cache for user[" + this.username + "]" );
                NetcoolUserIfcFinder.getInstance().addUser( this.username, this.user );
	       		log.debug( "Authenticated: "+this.user );

          }//else ends here
          log.debug( "the console map is "+consoleMap );
          log.debug( "the user map is=="+webMap );
          // Updated only after the whole block succeeds. A failed attempt leaves the previous id
          // in place.
          session_id =sessionId;
          }
           catch (SecurityModelException sme)
           {
               // Security Manager failures become plain LoginExceptions that carry the user name
               // and message, not the original type.
               this.log.error(sme.getMessage(),sme);
               throw (new LoginException("Could not authenticate "+
                      this.username+": "+sme.getMessage()));
           }

           // Set our state to true
           this.succeeded = true;
           return(true);
       }
       /**
        * Returns null when there is no run-data service or no current request. Null is treated
        * throughout as a console login.
        */
       protected JetspeedRunData getRunData()
	 {
		JetspeedRunData rundata = null;
		if( runDataService!=null ){
			rundata = runDataService.getCurrentRunData();
		}
		return rundata;
	}

	private String getSessionId(){
           String sessionId=null;
      	  if( getRunData()!=null ){
    		sessionId = getRunData().getSession().getId();
    	   }
    	   return sessionId;
      }

      /**
       * Gets the authenticated <code>UserIfc</code> bean.
       *
       * @param username the username
       * @param password the password
       * @return UserIfc the authenticated user
       * @throws SecurityModelException for a security error
       */
       private UserIfc getUserFromSecurityMgr(String username,
                                                String password)
               throws SecurityModelException
       {
           // Read from configuration on every login (default 1). It is kept in a field so that
           // commit() can pass it to the user principal.
           domain=GenericConfigRepository.getIntegerProperty("server.props","security.domainid",1);
           return( getSecurityManager().login(domain, username, password) );
       }

      /**
       * Checks the username and password with the Security Manager and
       * ends the session opened for the check.
       *
       * @param username the username
       * @param password the password
       * @throws SecurityModelException if the credentials are not accepted
       */
       private void verifyCredentials(String username, String password)
               throws SecurityModelException
       {
           // Throws if the credentials are rejected. Failing to end the verification session is
           // only logged, so it never fails the login.
           UserIfc verified = getUserFromSecurityMgr(username, password);
           try {
               getSecurityManager().logout(verified);
           }
           catch (Exception e) {
               this.log.debug("Could not end verification session for user: "+username, e);
           }
       }
   
       private SecurityIfc getSecurityManager() throws SecurityModelException 
    	 {
    		String host = GenericConfigRepository.getProperty("server.props","security.host",null);
    		String port = GenericConfigRepository.getProperty("server.props","security.port",null);
    		String protocol = GenericConfigRepository.getProperty("server.props","security.protocol","http");
    		if(host == null || port == null)
    		  throw new SecurityModelException("Security Manager endpoint host/port not set in server.props file.  "+
    					"host: "+ host + "  port: " + port);
    		wsEndPoint = protocol+"://"+host+":"+port+ "/netcoolsecurity/NetcoolUserSecurityMgrSoapRqstIfc";
    		log.debug("Using endpoint: " + wsEndPoint);
    		// Try and get an instance of the Security Manager
    		log.debug("Attemping to obtain secManager Instance....");
    		securityMgr = NetcoolUserSecurityMgr.getInstance(wsEndPoint);
    		if(securityMgr != null) log.debug("secManager Instance obtained....");
    		return securityMgr;
    	}

       /**
        * Commit
        *
        * @return boolean indicating success or not
        * @throws LoginException upon any exception
        */
       public boolean commit() throws LoginException
       {
           try
           {
               this.log.debug("commit()");
               this.log.debug("succeeded: "+this.succeeded);

               // Returning false tells JAAS to ignore this module for the commit phase.
               if (!this.succeeded)
               {
                   return false;
               }

               // Now check to see if the appropriate roles/groups are applied to the user
               if ( this.user.isPrivileged("user") ) {
                   GroupIfc[] groups = this.user.getGroups();
                   int desktopFound = 0;
                   for (int g=0; g < groups.length; g++) {
                       if ( groups[g].getName().equals("Desktop") ) {
                           desktopFound = 1;
                           break;
                       }
                   }
                   if ( desktopFound == 0 ) {
                       throw new LoginException("User should be a member of the group Desktop.");
                   }
               } else {
                   throw new LoginException("user role should be granted to the user.");
               }

               // Step 1. Add a Jetspeed (username) principal with our username
               // principal if it is not yet stored in our Subject
               UserNamePrincipal user = new UserNamePrincipal(this.username);
               // Roles are added only together with the first UserNamePrincipal. A Subject that
               // already holds the name gets no role principals from this call.
               if (!this.subject.getPrincipals().contains(user))
               {
                   this.log.debug("Adding UserNamePrincipal for: "+this.username);
                   this.subject.getPrincipals().add(new UserNamePrincipal(this.username));
                   String [] roles = this.user.getRoles();
                   for (int r=0; r<roles.length; r++) {
                       String role = roles[r];
                       this.log.debug("User "+username+" is associated with role "+role);
                       //special case for webdav_admin/user/guest. In this case we want to leave the role unmodified
                       if ("webdav_admin".equalsIgnoreCase(role) || "webdav_user".equalsIgnoreCase(role) || "webdav_guest".equalsIgnoreCase(role)) {
                         this.log.debug("Adding role in its unmodified state.");
                         this.subject.getPrincipals().add(new RoleNamePrincipal(role));
                       }
                       else {
                         //adding role for anything other than webdav

                                //Role names for WebDAV are prefixed with "webdav_" so we will strip off that tag only if it exists
                                if (role.startsWith("webdav_") ) {
                                    this.log.debug("Stripping off webdav_ prefix to yield WebDAV custom role '"+role.substring(7)+"'");
                                    this.subject.getPrincipals().add(new RoleNamePrincipal(role.substring(7)));
                                }
                                else {
                                    this.log.debug("Adding role in its unmodified state.");
                                    this.subject.getPrincipals().add(new RoleNamePrincipal(role));
                                }
                          }
                   }
               }
               
               // Step 2. Create a NetcoolSecurityManagerUserPrincipal with
               // our authenticated user and add it to our Subject
               userPrincipal = new NetcoolSecurityManagerUserPrincipal(this.user, wsEndPoint, securityMgr, domain );
               // Added only if an equal principal is not already in the Subject.
               if (!this.subject.getPrincipals().contains(userPrincipal))
               {
                   this.subject.getPrincipals().add(this.userPrincipal);
               }

               // Step 3.
               // Now that the user is authenticated, we can add the IsUser role
               this.subject.getPrincipals().add(new NetcoolSecurityManagerRolePrincipal("isUser"));

               // Reset the state of the NCSM LoginModule Object
               this.username = null;
               this.password = null;
               this.commitSucceeded = true;

               this.log.debug("commit() returning true");
               return(true);
           }
           catch (Exception e)
           {
               this.log.error(e.getMessage(),e);
               throw (new LoginException(e.getMessage()));
           }
       }


       /**
        * Returns false if login never succeeded. Otherwise logout() removes the principals and
        * ends the Security Manager session before the state is reset.
        */
       public boolean abort() throws LoginException
       {
           this.log.debug("abort()");

           // if not login, then nothing to do
           if (!this.succeeded)
           {
               return (false);
           }
           else
           {
               // login attempted but failed....thus remove anything we did
               if (this.succeeded == true && this.commitSucceeded == false)
               {
                   logout();

                   // Reset our state
                   this.succeeded = false;
                   this.username = null;
                   this.password = null;
                   this.userPrincipal = null;
                   this.user=null;
                   this.securityMgr=null;
                   this.wsEndPoint=null;

               }
               else
               {
                   // overall commit() failed, so reset us to get a clean slate
                   logout();
               }
               return (true);
           }
           
       }

    public boolean logout() throws LoginException {
        this.log.debug("logout()");
        // Remove and destroy all our principals
        this.subject.getPrincipals().clear();
        if (this.subject.getPrincipals().contains(this.userPrincipal)) {
            this.log.debug("We still have a userPrincipal.");
            this.subject.getPrincipals().remove(this.userPrincipal);
        }

        // Complete
        this.succeeded = false;
        log.debug("getRundata()----"+getRunData());
        // Logout from the Netcool Security Manager
        if ( (this.user!=null) && (getRunData() == null) && (!webMap.containsKey(this.user.getName())) ) //for console
        {
            log.debug( "inside logout if" );
            try {
                this.getSecurityManager().logout(this.user);
                consoleMap.remove(this.user.getName());
                log.debug( "the webMap now becomes"+webMap );
            }
            catch (Exception e) {
                this.log.error(e.getMessage(),e);
                throw (new LoginException("Could not successfully logout user: "+this.username+": "+e.getMessage()));
            }
        } else if ( (this.user!=null) && (getRunData() != null) )//for web
        {
            try {
                this.getSecurityManager().logout(this.user);
                webMap.remove(this.user.getName());
                log.debug( "the webMap now becomes"+webMap );
            }
            catch (Exception e) {
                this.log.error(e.getMessage(),e);
                throw (new LoginException("Could not successfully logout user: "+this.username+": "+e.getMessage()));
            }
        }
        // Completely reset our state
        this.user = null;
        this.username = null;
        this.password = null;
        this.userPrincipal = null;
        this.securityMgr=null;
        this.wsEndPoint=null;        
        return(true);
    }

}
