/*
 * Part of the stand-in for the remote Security Manager (a sign-in service, not rebuilt here); see
 * NetcoolUserSecurityMgr.
 */

package com.velvedex.common.security;

/** A domain with its users and groups. */
public interface AdminDomainIfc
{
    AdminUserIfc[] getAdministrableUsers() throws SecurityModelException;

    AdminGroupIfc[] getAdministrableGroups() throws SecurityModelException;

    AdminUserIfc createUser(String name, String password, String firstName, String lastName, boolean useExtAuthSource,
            boolean active) throws SecurityModelException;

    AdminGroupIfc createGroup(String name, String displayName, String extAuthGroupName, boolean active)
            throws SecurityModelException;
}
