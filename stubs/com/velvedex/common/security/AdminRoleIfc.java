/*
 * Part of the stand-in for the remote Security Manager (a sign-in service, not rebuilt here); see
 * NetcoolUserSecurityMgr.
 */

package com.velvedex.common.security;

/** A role as an administrator sees it. */
public interface AdminRoleIfc
{
    int getId();

    String getName();

    String getDisplayName();

    void delete() throws SecurityModelException;
}
