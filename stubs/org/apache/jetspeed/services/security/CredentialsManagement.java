/*
 * Password service contract, looked up through Turbine by SERVICE_NAME.
 */
package org.apache.jetspeed.services.security;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.turbine.services.Service;

/** Stand-in for the Jetspeed-1 portal's credentials service interface. */
public interface CredentialsManagement extends Service
{
    String SERVICE_NAME = "CredentialsManagement";

    void changePassword(JetspeedUser user, String oldPassword, String newPassword) throws JetspeedSecurityException;

    void forcePassword(JetspeedUser user, String password) throws JetspeedSecurityException;

    String encryptPassword(String password) throws JetspeedSecurityException;
}
