/*
 * User lookup, listing with optional filter, saving, adding and removal by principal.
 */
package org.apache.jetspeed.services.security;

import java.security.Principal;
import java.util.Iterator;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.turbine.services.Service;

/** Stand-in for the Jetspeed-1 portal's user management service interface. */
public interface UserManagement extends Service
{
    String SERVICE_NAME = "UserManagement";

    JetspeedUser getUser(Principal principal) throws JetspeedSecurityException;

    Iterator getUsers() throws JetspeedSecurityException;

    Iterator getUsers(String filter) throws JetspeedSecurityException;

    void saveUser(JetspeedUser user) throws JetspeedSecurityException;

    void addUser(JetspeedUser user) throws JetspeedSecurityException;

    void removeUser(Principal principal) throws JetspeedSecurityException;
}
