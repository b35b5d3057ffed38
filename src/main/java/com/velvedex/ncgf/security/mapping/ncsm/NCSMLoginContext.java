/*
 * Runs a JAAS login for one fixed username and password. The object builds a LoginContext for the
 * "MachDesktopWeb" configuration with itself as the CallbackHandler, so login modules that ask for
 * name and password receive the values given to the constructor. Call login before logout; each
 * one delegates to that LoginContext.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

public class NCSMLoginContext implements CallbackHandler
{
    /**
     * The logger name includes the name of the thread that constructed this object, not the thread
     * that later calls login or logout.
     */
    private Logger log = Logger.getLogger( NCSMLoginContext.class.getName()+"["+Thread.currentThread().getName()+"]");

       /** The loginContext */
       private LoginContext loginContext = new LoginContext("MachDesktopWeb", this);

       /** The username */
       private String username;

       /** The password */
       private String password;

       /**
        * Constructor
        */
       public NCSMLoginContext(String username, String password) throws LoginException
       {
           // Initialize
           this.username = username;
           this.password = password;
       }

       /**
        * Login
        *
        * @return boolean the status of the login
        * @throws LoginException for any error
        */
       public boolean login() throws LoginException
       {
           log.debug("NCSMLoginContext login: thread <"+Thread.currentThread()+
                      "> username <"+this.username+">" );
           // Runs the configured login modules, which call back into handle; a failed
           // authentication surfaces as a LoginException, so this method never returns false.
           loginContext.login();
           return(true);
       }

       /**
        * Logout
        *
        * @throws LoginException for any error
        */
       public void logout() throws LoginException
       {
           log.debug("NCSMLoginContext logout: thread <"+Thread.currentThread()+
                      "> username <"+this.username+">" );
           if (this.loginContext != null)
               this.loginContext.logout();
           else
               log.error("Unable to logout for username: "+this.username);
       }

       /**
        * Handle a query for credentials
        *
        * @param callbacks the callbacks
        */
       public void handle(Callback[] callbacks) throws UnsupportedCallbackException
       {
           log.debug("NCSMLoginContext callback: thread <"+Thread.currentThread()+
                      "> username <"+this.username+">" );
           // A callback of any other type stops processing there with
           // UnsupportedCallbackException, even if the name and password callbacks were already
           // filled in.
           for (int i = 0; i < callbacks.length; i++)
           {
               if (callbacks[i] instanceof NameCallback)
               {
                   NameCallback nc = (NameCallback)callbacks[i];
                   nc.setName(this.username);
               }
               else
               if (callbacks[i] instanceof PasswordCallback)
               {
                   PasswordCallback pc = (PasswordCallback)callbacks[i];
                   // toCharArray yields a new array on each callback, so a module that clears the
                   // password it received leaves the stored string intact for a repeated login.
                   pc.setPassword(this.password.toCharArray());
               }
               else
                   throw new UnsupportedCallbackException
                       (callbacks[i], "Unrecognized Callback");
           }
       }
   }
