/*
 * Part of the stand-in for the remote Security Manager (a sign-in service, not rebuilt here); see
 * NetcoolUserSecurityMgr.
 */

package com.velvedex.common.security;

/** A signed-in user. */
public interface UserIfc
{
    String getName();

    int getId();

    /** Refused unless the user holds role admin. */
    AdminIfc getAdminIfc() throws SecurityModelException;

    /** False once the password is older than the active password policy's expiration period. */
    boolean isPasswordActive() throws SecurityModelException;

    /** Whether the user holds the role, directly or through a group. */
    boolean isPrivileged(String role) throws SecurityModelException;

    /** Whether the user holds admin or the role named resourceClass:resourceName:action. */
    boolean isPrivileged(String resourceClass, String resourceName, String action) throws SecurityModelException;

    GroupIfc[] getGroups() throws SecurityModelException;

    /** The names of the roles granted to the user directly. */
    String[] getRoles() throws SecurityModelException;

    void updatePassword(String password) throws SecurityModelException;
}
