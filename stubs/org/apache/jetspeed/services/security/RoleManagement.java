/*
 * Role listing, creation, removal and user grants, optionally within a group, looked up through
 * Turbine by SERVICE_NAME.
 */
package org.apache.jetspeed.services.security;

import java.util.Iterator;

import org.apache.jetspeed.om.security.Role;
import org.apache.turbine.services.Service;

/** Stand-in for the Jetspeed-1 portal's role management service interface. */
public interface RoleManagement extends Service
{
    String SERVICE_NAME = "RoleManagement";

    Iterator getRoles(String username) throws JetspeedSecurityException;

    Iterator getRoles() throws JetspeedSecurityException;

    void addRole(Role role) throws JetspeedSecurityException;

    void saveRole(Role role) throws JetspeedSecurityException;

    void removeRole(String rolename) throws JetspeedSecurityException;

    void grantRole(String username, String rolename) throws JetspeedSecurityException;

    void grantRole(String username, String rolename, String groupname) throws JetspeedSecurityException;

    void revokeRole(String username, String rolename) throws JetspeedSecurityException;

    void revokeRole(String username, String rolename, String groupname) throws JetspeedSecurityException;

    boolean hasRole(String username, String rolename) throws JetspeedSecurityException;

    boolean hasRole(String username, String rolename, String groupname) throws JetspeedSecurityException;

    Role getRole(String rolename) throws JetspeedSecurityException;
}
