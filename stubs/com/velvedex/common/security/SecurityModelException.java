/*
 * Part of the stand-in for the remote Security Manager (a sign-in service, not rebuilt here); see
 * NetcoolUserSecurityMgr.
 */

package com.velvedex.common.security;

/** A refusal or failure of the Security Manager. */
public class SecurityModelException extends Exception
{
    public SecurityModelException(String msg)
    {
        super(msg);
    }
}
