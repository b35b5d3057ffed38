/*
 * Part of the stand-in for the remote Security Manager (a sign-in service, not rebuilt here); see
 * NetcoolUserSecurityMgr.
 */

package com.velvedex.common.security;

/** A user or group that roles are granted to. */
public interface AdminBehaviorIfc
{
    /** The roles granted directly. */
    AdminRoleIfc[] getAllRoles() throws SecurityModelException;

    void addRole(AdminRoleIfc role) throws SecurityModelException;

    void deleteRole(AdminRoleIfc role) throws SecurityModelException;
}
