/*
 * Part of the stand-in for the remote Security Manager (a sign-in service, not rebuilt here); see
 * NetcoolUserSecurityMgr.
 */

package com.velvedex.common.security;

/** What an administrator may manage. */
public interface AdminIfc
{
    AdminDomainIfc[] getAdministrableDomains() throws SecurityModelException;

    AdminRoleIfc[] getAdministrableRoles() throws SecurityModelException;

    /** Creates a role named name (refused when that name exists) shown as displayName. */
    AdminRoleIfc createRole(String name, String displayName) throws SecurityModelException;

    /** Sets the password policy: lengths, forbidden characters, first-character rule, expiry in days (0: never). */
    void setPasswordPolicy(int sessionExpirationPeriod, boolean active, int passwordExpirationPeriod, int minPasswordLength,
            int maxPasswordLength, String passwordForbiddenChar, boolean password1stCharNumeric, boolean password1stCharAlpha)
            throws SecurityModelException;
}
