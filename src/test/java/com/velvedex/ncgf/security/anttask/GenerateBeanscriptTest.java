/*
 * Checks the script text each Ant task builds, calling determineOperation and generateBeanscript
 * directly so no Security Manager is reached. Unknown actions and missing names must throw
 * BuildException, unset update values must appear as null, and deleting a protected user, group or
 * role name must give an empty script.
 */
package com.velvedex.ncgf.security.anttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.tools.ant.BuildException;
import org.junit.Before;
import org.junit.Test;

/** The call each task builds for the support script, without a Security Manager. */
public class GenerateBeanscriptTest
{
    @Before
    public void loggedInAsAdmin()
    {
        new UserAntTask().setUsername("admin"); // the static login name, set by the first init
    }

    private static String script(GenericAntTask t)
    {
        // The operation is chosen before the script is generated, in the order every test here
        // relies on.
        t.determineOperation();
        return t.generateBeanscript().toString();
    }

    private static void assertFails(GenericAntTask t)
    {
        try
        {
            script(t);
            fail("expected a BuildException from " + t.getClass().getSimpleName());
        }
        catch (BuildException expected)
        {
        }
    }

    @Test
    public void unknownActionFails()
    {
        // Every task type must refuse the same unknown action.
        for (GenericAntTask t : new GenericAntTask[] { new UserAntTask(), new GroupAntTask(), new RoleAntTask() })
        {
            t.setAction("rename");
            assertFails(t);
        }
        RoleAntTask role = new RoleAntTask();
        role.setAction("update"); // roles have no update
        role.setRolename("operator");
        assertFails(role);
    }

    @Test
    public void missingNameFails()
    {
        UserAntTask user = new UserAntTask();
        user.setAction("create");
        assertFails(user);
        GroupAntTask group = new GroupAntTask();
        group.setAction("update");
        assertFails(group);
        RoleAntTask role = new RoleAntTask();
        role.setAction("delete");
        assertFails(role);
        // The group-role task fails on its missing group name even when it has no nested roles to
        // act on.
        assertFails(new GroupRoleAntTask()); // even with no roles
        UserGroupRoleAntTask userGroupRole = new UserGroupRoleAntTask();
        NestedRole nested = new NestedRole();
        nested.setName("user");
        nested.setAction("add");
        userGroupRole.addConfiguredRole(nested);
        // A nested role is given, so the failure comes from the missing user name alone.
        assertFails(userGroupRole);
    }

    @Test
    public void updatePassesUnsetValuesAsNull()
    {
        UserAntTask user = new UserAntTask();
        user.setAction("update");
        user.setAccountusername("jo");
        user.setActive(false);
        // The whole text is compared, so any change of spacing, quoting or flag order in the
        // generated call breaks this test. Only the account name and active were set; the rest
        // come out as null or fixed flags.
        assertEquals("modifyUser( \"jo\", null, null, null, false,false,false,true,true);\n", script(user));

        GroupAntTask group = new GroupAntTask();
        group.setAction("update");
        group.setGroupname("Operators");
        assertEquals("updateGroup( \"Operators\", null, null, true,false,true);\n", script(group));
    }

    @Test
    public void protectedNamesAreNotDeleted()
    {
        for (String name : new String[] { "anon", "admin" })
        {
            UserAntTask user = new UserAntTask();
            user.setAction("delete");
            user.setAccountusername(name);
            // An empty script means no call is made, so the accounts anon and admin survive a
            // delete.
            assertEquals("", script(user));
        }
        GroupAntTask group = new GroupAntTask();
        group.setAction("delete");
        group.setGroupname("Desktop");
        assertEquals("", script(group));
        RoleAntTask role = new RoleAntTask();
        role.setAction("delete");
        role.setRolename("admin");
        assertEquals("", script(role));
    }
}
