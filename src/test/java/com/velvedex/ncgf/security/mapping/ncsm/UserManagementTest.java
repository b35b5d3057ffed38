/*
 * Tests CustomNetcoolUserManagement through the UserManagement and CredentialsManagement services
 * that Portal starts. The tests cover a role filter that selects users, removing a user, and
 * changing a logged-in user's password. Results are checked by logging in to the Security Manager
 * directly through Portal.sm().
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import static org.junit.Assert.*;

import com.velvedex.common.security.SecurityModelException;

import java.util.*;

import org.apache.jetspeed.om.security.*;
import org.apache.jetspeed.services.JetspeedSecurity;
import org.apache.jetspeed.services.rundata.JetspeedRunData;
import org.apache.jetspeed.services.security.*;
import org.junit.*;

/** CustomNetcoolUserManagement as the UserManagement and CredentialsManagement services. */
public class UserManagementTest
{
    @ClassRule
    public static final Portal PORTAL = new Portal();

    private static UserManagement users()
    {
        return Portal.service("UserManagement");
    }

    @Test
    public void filterFindsHoldersOfARoleDirectlyOrThroughAGroup() throws Exception
    {
        Portal.group("Viewers", "ncw_admin");
        Portal.user("direct", "ncw_user");
        Portal.user("viewer", "Viewers");
        Portal.user("plain", "Desktop");
        Set<String> names = new TreeSet<>();
        // The filter matches direct roles and group roles alike. admin also matches, while plain,
        // with only Desktop, does not.
        for (Iterator i = users().getUsers("role='ncw_user' OR role='ncw_admin'"); i.hasNext();)
            names.add(((JetspeedUser) i.next()).getUserName());
        assertEquals(new TreeSet<>(Arrays.asList("admin", "direct", "viewer")), names);
    }

    @Test
    public void removeUserDeletesItFromTheSecurityManager() throws Exception
    {
        Portal.user("gone");
        users().removeUser(new UserNamePrincipal("gone"));
        // A later login reports the user as unknown, so the user was deleted from the Security
        // Manager.
        SecurityModelException e = assertThrows(SecurityModelException.class, () -> Portal.sm().login(1, "gone", Portal.PW));
        assertEquals("Unknown user gone", e.getMessage());
    }

    @Test
    public void changePasswordOfTheLoggedInUser() throws Exception
    {
        Portal.user("changer", "Desktop");
        JetspeedRunData data = Portal.newRequest();
        JetspeedSecurity.login("changer", Portal.PW);
        // The request is ended before the change; the user object taken from its run data is what
        // gets passed.
        Portal.endRequest();
        CredentialsManagement credentials = Portal.service("CredentialsManagement");
        // A wrong old password throws UserException, and the login after it shows the password did
        // not change.
        assertThrows(UserException.class, () -> credentials.changePassword(data.getUser(), "wrong", "newpw1"));
        Portal.sm().login(1, "changer", Portal.PW);
        credentials.changePassword(data.getUser(), Portal.PW, "newpw2");
        Portal.sm().login(1, "changer", "newpw2");
        // The old password no longer works after the change.
        assertThrows(SecurityModelException.class, () -> Portal.sm().login(1, "changer", Portal.PW));
    }
}
