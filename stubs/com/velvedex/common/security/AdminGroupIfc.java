/*
 * Part of the stand-in for the remote Security Manager (a sign-in service, not rebuilt here); see
 * NetcoolUserSecurityMgr.
 */

package com.velvedex.common.security;

/** A group as an administrator sees it. */
public interface AdminGroupIfc extends AdminBehaviorIfc
{
    int getId();

    String getName();

    /** Changes the fields given; a null argument leaves its field as it is. */
    void update(String displayName, String extAuthGroupName, Boolean active) throws SecurityModelException;

    void delete() throws SecurityModelException;
}
