/*
 * Authenticates a container-supplied name and password against Jetspeed security as a JAAS login
 * module, then fills the Subject with Netcool principals. login() runs the callback handler, keeps
 * the resulting JetspeedUser and sets succeeded. commit() requires that user to be a
 * NetcoolJetspeedUser and builds a user principal from its user interface, endpoint, security
 * manager and domain id, then adds an owner principal and role principals. abort() and logout()
 * undo this and log the user out of the security manager. The JAAS order of initialize, login,
 * then commit or abort, and later logout, matters because each step reads fields the previous one
 * set.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.security.SecurityIfc;
import com.velvedex.common.security.UserIfc;
import com.velvedex.common.security.jaas.ncsmloginmodule.NetcoolSecurityManagerRolePrincipal;
import com.velvedex.common.security.jaas.ncsmloginmodule.NetcoolSecurityManagerUserPrincipal;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.om.security.OwnerPrincipal;
import org.apache.jetspeed.services.JetspeedSecurity;
import org.apache.log4j.Logger;

public class NetcoolServletContainerLoginModule implements LoginModule
{	
	private Subject subject;
	private CallbackHandler callbackHandler;
	private Map sharedState;
	private Map options;

	/**
	 * login() sets succeeded and commit() sets commitSucceeded; abort() uses the pair to tell
	 * whether only this module's login passed or the whole commit phase did.
	 */
	private boolean succeeded = false;
	private boolean commitSucceeded = false;

	/**
	 * Kept only for log lines and the logout error message, and cleared once commit() finishes.
	 */
	private String username;
	private JetspeedUser jetspeedUser;
	private UserIfc userIfc;
	private NetcoolSecurityManagerUserPrincipal userPrincipal;

	private static Logger log = Logger.getLogger(NetcoolServletContainerLoginModule.class);
	
	public NetcoolServletContainerLoginModule()
	{
	}
	
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map sharedState, Map options)
	{
		log.debug("init()");
		
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;
	}
	/*
	 * @see javax.security.auth.spi.LoginModule#login()
	 */
	public boolean login() throws LoginException
	{
		log.debug("login()");
		
		// With no handler there is no way to obtain credentials, so the module fails before
		// building callbacks.
		if (callbackHandler == null)
		{
			throw new LoginException("NetcoolServletContainerLoginModule Error: no CallbackHandler available to obtain authentication information from the container");
		}

		//now ask the servlet container for help
		Callback[] callbacks = new Callback[2];
		callbacks[0] = new NameCallback("Pssst.  Gimme ya name!");
		callbacks[1] = new PasswordCallback("What's the password buddy?", false);
		try
		{
			callbackHandler.handle(callbacks);
			this.username = ((NameCallback)callbacks[0]).getName();
			
			// The password is copied into a String before clearPassword() wipes the array held by
			// the callback.
			String password = new String(((PasswordCallback)callbacks[1]).getPassword());
			((PasswordCallback)callbacks[1]).clearPassword();
	
			log.debug("Attempting to authenticate against the Jetspeed security services");
			// JetspeedSecurity.login signals a bad login by throwing its own LoginException, so
			// succeeded becomes true only when no exception was thrown.
			jetspeedUser = JetspeedSecurity.login(this.username, password);
			succeeded = true;
			log.debug("User " + this.username + " has been authenticated.");
			return true;
		}
		catch (IOException ioe)
		{
			throw new LoginException(ioe.toString());
		}
		catch (UnsupportedCallbackException uce)
		{
			throw new LoginException("Error: " +
				uce.getCallback().toString() +
				" not available to garner authentication information from the user");
		}
		catch (org.apache.jetspeed.services.security.LoginException le)
		{
			// The Jetspeed exception is rethrown as a JAAS LoginException with the same message,
			// and succeeded stays false.
			log.warn("Failed login attempt against user name" + this.username);
			throw new LoginException(le.getMessage());
		}
	}
	/*
	 * @see javax.security.auth.spi.LoginModule#commit()
	 */
	public boolean commit() throws LoginException
	{
		log.debug("commit()");
		
		// Returning false tells JAAS to ignore this module, and the Subject is left untouched.
		if( ! succeeded )
		{
			log.debug("Login failed; exiting the commit operation");
			return false; //OK let's not even bother as the login() routine has already failed
		}
		else
		{
			// assume the user we authenticated is the Subject
			if (jetspeedUser instanceof NetcoolJetspeedUser) 
			{
				userIfc = ((NetcoolJetspeedUser)jetspeedUser).getUserIfc();
				String wsEndPoint = ((NetcoolJetspeedUser)jetspeedUser).getWSEndPoint();
				SecurityIfc securityMgr = ((NetcoolJetspeedUser)jetspeedUser).getSecurityMgr();
				int domainId = ((NetcoolJetspeedUser)jetspeedUser).getDomainID();
				
				userPrincipal = new NetcoolSecurityManagerUserPrincipal(userIfc,wsEndPoint,securityMgr,domainId);
				log.debug("Created a new NetcoolSecurityManagerUserPrincipal object");
				// Add that new userPrincipal as a good citizen to the Subject object
				if ( ! subject.getPrincipals().contains(userPrincipal)) 
				{
					// Principals are added only when the Subject does not already hold an equal
					// user principal; otherwise commit still succeeds but adds no owner or role
					// principals.
					log.debug("Adding principal to subject");
					subject.getPrincipals().add(userPrincipal);

					// need owner principal
					subject.getPrincipals().add(new OwnerPrincipal("owner"));

					try
					{
						String[] roles = userIfc.getRoles();
						//iterate over the role Strings pulled back from Netcool and turn them into new
						//roles and drop them into the current Jetspeed User's Subject
						for( int i=0; i<roles.length; i++ )
						{
							String role = roles[i];

							log.debug("User " + this.username + " is associated with role " + role );

							// Example mappings: "webdav_admin" and "reports" are added unchanged,
							// while "webdav_editors" becomes "editors" because substring(7) drops
							// the seven-character "webdav_" prefix. The startsWith test is
							// case-sensitive, so "WEBDAV_editors" is kept unchanged.
							if ("webdav_admin".equalsIgnoreCase(role) || "webdav_user".equalsIgnoreCase(role) || "webdav_guest".equalsIgnoreCase(role) || (! role.startsWith("webdav_"))) 
							{
								log.debug("Adding role in its unmodified state.");
								subject.getPrincipals().add(new NetcoolSecurityManagerRolePrincipal(role));
							}
							else 
							{
								log.debug("Stripping off webdav_ prefix to yield WebDAV custom role '" + role.substring(7) + "'");
								subject.getPrincipals().add(new NetcoolSecurityManagerRolePrincipal(role.substring(7)));
							}
						}
					}
					catch(Exception e)
					{
						// Any failure while reading roles fails the commit, but the user and owner
						// principals already added remain in the Subject.
						log.error(e.getMessage(),e);
						throw new LoginException(e.getMessage());
					}
				}
	
				// commitSucceeded is set only here, so abort() can treat a failure after this
				// point as another module's commit failing.
				username = null;
				commitSucceeded = true;
				return true;
			}
			else
			{
				// Authentication passed, but a user of any other type cannot supply the data the
				// principals need.
				throw new LoginException("Logged in user not an instance of NetcoolJetspeedUser!");
			}
		}
	}
	/*
	 * @see javax.security.auth.spi.LoginModule#abort()
	 */
	public boolean abort() throws LoginException
	{
		log.debug("abort()");
		
		if( ! succeeded )
		{
			// A module whose login never succeeded has nothing to undo, and false tells JAAS it is
			// ignored.
			return false;
		}
		else if( succeeded == true && commitSucceeded == false )
		{
			// login succeeded but overall authentication failed
			logout();
			succeeded = false;
			username = null;
			userIfc = null;
			jetspeedUser = null;
			userPrincipal = null;
		}
		else
		{
			// overall authentication succeeded and commit succeeded,
			// but someone else's commit failed
			logout();
		}
		return true;
	}

	/*
	 * @see javax.security.auth.spi.LoginModule#logout()
	 */
	public boolean logout() throws LoginException
	{
		log.debug("logout()");
		
		// This clears every principal in the Subject, including any added by other modules.
		subject.getPrincipals().clear();

		succeeded = false;
		commitSucceeded = false;
		
		if ( jetspeedUser != null )
		{
			try
			{
				// The cast expects a NetcoolJetspeedUser; any other type throws a
				// ClassCastException, which is caught below and reported as a LoginException.
				SecurityIfc securityMgr = ((NetcoolJetspeedUser)jetspeedUser).getSecurityMgr();
				if( securityMgr != null && userIfc != null )
				{   
					securityMgr.logout(userIfc);
				}
			}
			catch(Exception e)
			{
				log.error(e.getMessage(),e);
				
				throw new LoginException("Could not successfully logout user:" + username + ": " + e.getMessage());
			}
		}
		// Resetting these fields means a later login() starts with no leftover user state.
		username = null;
		userIfc = null;
		jetspeedUser = null;
		userPrincipal = null;

		return true;
	}
}
