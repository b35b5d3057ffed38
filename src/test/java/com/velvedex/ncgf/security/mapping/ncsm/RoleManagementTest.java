/*
 * Tests NetcoolRoleManagement, looked up as the RoleManagement service. The users, groups and
 * roles are created through Portal's admin helpers on a Security Manager shared by the whole
 * class. The tests cover listing a user's roles as group|role pairs, granting and revoking with
 * and without a group, role checks through a group, and adding and removing a role. Every test
 * picks its own user and group names because the store persists across tests.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import static org.junit.Assert.*;

import com.velvedex.common.security.*;

import java.util.*;

import org.apache.jetspeed.services.security.RoleManagement;
import org.junit.*;

/** NetcoolRoleManagement as the RoleManagement service. */
public class RoleManagementTest
{
    @ClassRule
    public static final Portal PORTAL = new Portal();

    private static RoleManagement roles()
    {
        return Portal.service("RoleManagement");
    }

    @Test
    public void rolesOfAUserPairEachGroupWithTheDirectAndTheGroupRoles() throws Exception
    {
        Portal.group("Night", "ncw_user");
        Portal.user("paired", "Desktop", "Night", "ncw_admin");
        List<String> ids = new ArrayList<>();
        // The iterator is raw, so each element is cast to NetcoolGroupRole to read its id.
        for (Iterator i = roles().getRoles("paired"); i.hasNext();)
            ids.add(((NetcoolGroupRole) i.next()).getId());
        // Each of the user's groups is paired with the direct role ncw_admin and with that group's
        // own roles: Desktop adds user and Night adds ncw_user. That gives four ids, in this exact
        // order.
        assertEquals(Arrays.asList("Desktop|ncw_admin", "Desktop|user", "Night|ncw_admin", "Night|ncw_user"), ids);
    }

    /** The roles the user and the group hold directly. */
    private static String held(AdminUserIfc user, AdminGroupIfc group) throws Exception
    {
        // Gives text such as [ops] []: the user's role names, a space, then the group's role
        // names, each sorted.
        return Portal.names(user.getAllRoles()) + " " + Portal.names(group.getAllRoles());
    }

    @Test
    public void grantAndRevokeWithAndWithoutAGroup() throws Exception
    {
        Portal.role("ops");
        AdminGroupIfc group = Portal.group("Ops");
        AdminUserIfc user = Portal.user("granted");
        // Granting without a group gives the role to the user alone.
        roles().grantRole("granted", "ops");
        assertEquals("[ops] []", held(user, group));
        roles().revokeRole("granted", "ops");
        assertEquals("[] []", held(user, group));
        // Granting with a group name gives the role to both the user and the group, and revoking
        // with the group removes it from both.
        roles().grantRole("granted", "ops", "Ops");
        assertEquals("[ops] [ops]", held(user, group));
        roles().revokeRole("granted", "ops", "Ops");
        assertEquals("[] []", held(user, group));
    }

    @Test
    public void hasRoleThroughAGroupRoleOnly() throws Exception
    {
        Portal.group("Readers", "ncw_user");
        Portal.user("reader", "Readers");
        // reader holds no role directly; ncw_user comes only from Readers.
        assertTrue(roles().hasRole("reader", "ncw_user"));
        assertFalse(roles().hasRole("reader", "ncw_admin"));
    }

    @Test
    public void hasRoleAnswersForTheNamedUserOnly() throws Exception
    {
        Portal.user("member", "Desktop");
        Portal.newRequest();
        // member is logged in on the current request, yet hasRole must answer for ghost, the user
        // named, who does not exist.
        org.apache.jetspeed.services.JetspeedSecurity.login("member", Portal.PW);
        try
        {
            assertFalse(roles().hasRole("ghost", "user"));
        }
        finally
        {
            Portal.endRequest();
        }
    }

    @Test
    public void addAndRemoveRole() throws Exception
    {
        assertNull(roles().getRole("auditor")); // loads the role cache that addRole must refresh
        roles().addRole(new NetcoolRole("auditor", "auditor"));
        assertEquals("auditor", roles().getRole("auditor").getName());
        roles().removeRole("auditor");
        assertNull(roles().getRole("auditor"));
    }
}
