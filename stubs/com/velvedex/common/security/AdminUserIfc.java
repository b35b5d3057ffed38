/*
 * Part of the stand-in for the remote Security Manager (a sign-in service, not rebuilt here); see
 * NetcoolUserSecurityMgr.
 */

package com.velvedex.common.security;

/** A user as an administrator sees it. */
public interface AdminUserIfc extends UserIfc, AdminBehaviorIfc
{
    /** The ids of the user's groups. */
    int[] getMembers() throws SecurityModelException;

    void delete() throws SecurityModelException;

    /** Changes the fields given; a null argument leaves its field as it is. */
    void update(String password, String firstName, String lastName, Boolean useExtAuthSource, Boolean active)
            throws SecurityModelException;

    void addGroup(AdminGroupIfc group) throws SecurityModelException;

    void deleteGroup(AdminGroupIfc group) throws SecurityModelException;
}
