/*
 * Part of the stand-in for the remote Security Manager (a sign-in service, not rebuilt here); see
 * NetcoolUserSecurityMgr.
 */

package com.velvedex.common.security;

/** Signs users in and out. */
public interface SecurityIfc
{
    UserIfc login(int domainId, String username, String password) throws SecurityModelException;

    void logout(UserIfc user) throws SecurityModelException;
}
