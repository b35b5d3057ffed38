/*
 * Ant task that writes user-role and user-group statements for one account. Nested role and group
 * elements go into one list in the order they are added. generateBeanscript walks that list and
 * emits addUserRole, deleteUserRole, addUserGroup or deleteUserGroup for each element. Each
 * element needs a name and an add or delete action, and the account name must be set. The first
 * problem throws a BuildException and drops the partly built buffer. determineOperation fixes op
 * to USERGROUPROLE, the only case generateBeanscript accepts.
 */
package com.velvedex.ncgf.security.anttask;

import java.util.ArrayList;

import org.apache.tools.ant.BuildException;

/** This is for adding a users with a list of roles and/or groups
 */
public class UserGroupRoleAntTask extends GenericAntTask
{
    String accountusername = null;
    /**
     * Holds NestedRole and NestedGroup objects mixed together, so the statements come out in the
     * same order as the nested elements.
     */
    ArrayList rolegroups = new ArrayList();

    public void setAccountusername(String _accountusername)
    {
        accountusername = _accountusername;
    }

    public void addConfiguredGroup(NestedGroup _group)
    {
        rolegroups.add(_group);
    }

    public void addConfiguredRole(NestedRole _role)
    {
        rolegroups.add(_role);
    }


    public void determineOperation() throws BuildException
    {
        // The op is fixed, so generateBeanscript takes its default branch only if op is changed
        // elsewhere.
        op = USERGROUPROLE;
    }

    public StringBuffer generateBeanscript() throws BuildException
    {
        StringBuffer buf = new StringBuffer();

        switch (op)
        {
            case USERGROUPROLE:
            {
                Object[] array = rolegroups.toArray();
                NestedGroup tmpGroup = null;
                NestedRole tmpRole = null;

                // Each element is told apart with instanceof, and anything that is neither a role
                // nor a group is skipped.
                for (int i = 0; i < array.length; i++)
                {
                    if (array[i] instanceof NestedRole)
                    {
                        tmpRole = (NestedRole) array[i];
                        if (null == tmpRole.role)
                        {
                            String msg = "Error! generateBeanscript():USERGROUPROLE- role task name not set!";
                            sysprint(msg);
                            throw new BuildException(msg);
                        }
                        else if (null == tmpRole.action)
                        {
                            String msg = "Error! generateBeanscript():USERGROUPROLE- role task action not set!";
                            sysprint(msg);
                            throw new BuildException(msg);
                        }
                        else if (null == accountusername)
                        {
                            String msg = "Error! generateBeanscript():USERGROUPROLE- accountusername not set!";
                            sysprint(msg);
                            throw new BuildException(msg);
                        }

                        // Actions match exactly and case-sensitively, and unlike in
                        // GroupRoleAntTask, any other value fails the build.
                        if (tmpRole.action.equals("add"))
                        {
                            // Example: account jdoe with role admin to add, then group Ops to
                            // delete, gives addUserRole( "jdoe", "admin", then the verbose value
                            // and );, followed on the next line by deleteUserGroup( "jdoe", "Ops",
                            // the verbose value and );.
                            buf.append("addUserRole( ").append("\"").append(accountusername).append(
                                    "\"").append(", ").append("\"").append(tmpRole.role).append(
                                    "\"").append(", ").append(verbose).append(");" + "\n");
                        }
                        else if (tmpRole.action.equals("delete"))
                        {
                            buf.append("deleteUserRole( ").append("\"").append(accountusername).append(
                                    "\"").append(", ").append("\"").append(tmpRole.role).append(
                                    "\"").append(", ").append(verbose).append(");" + "\n");
                        }
                        else
                        {
                            String msg = "Error! generateBeanscript():USERGROUPROLE- role task action not valid! Must be either add or delete.";
                            sysprint(msg);
                            throw new BuildException(msg);
                        }

                    }
                    else if (array[i] instanceof NestedGroup)
                    {
                        tmpGroup = (NestedGroup) array[i];
                        // Group elements get the same checks in the same order: name, then action,
                        // then account name.
                        if (null == tmpGroup.group)
                        {
                            String msg = "Error! generateBeanscript():USERGROUPROLE- group task name not set!";
                            sysprint(msg);
                            throw new BuildException(msg);
                        }
                        else if (null == tmpGroup.action)
                        {
                            String msg = "Error! generateBeanscript():USERGROUPROLE- group task action not set!";
                            sysprint(msg);
                            throw new BuildException(msg);
                        }
                        else if (null == accountusername)
                        {
                            String msg = "Error! generateBeanscript():USERGROUPROLE- accountusername not set!";
                            sysprint(msg);
                            throw new BuildException(msg);
                        }

                        if (tmpGroup.action.equals("add"))
                        {
                            buf.append("addUserGroup( ").append("\"").append(accountusername).append(
                                    "\"").append(", ").append("\"").append(tmpGroup.group).append(
                                    "\"").append(", ").append(verbose).append(");" + "\n");
                        }
                        else if (tmpGroup.action.equals("delete"))
                        {
                            buf.append("deleteUserGroup( ").append("\"").append(accountusername).append(
                                    "\"").append(", ").append("\"").append(tmpGroup.group).append(
                                    "\"").append(", ").append(verbose).append(");" + "\n");
                        }
                        else
                        {
                            String msg = "Error! generateBeanscript():USERGROUPROLE- group task action not valid! Must be either add or delete.";
                            sysprint(msg);
                            throw new BuildException(msg);
                        }
                    }
                }

                break;
            }
            // Reached only when op is not USERGROUPROLE.
            default:
            {
                String msg = "Error! generateBeanscript(): no specific action was specified.";
                sysprint(msg);
                throw new BuildException(msg);
            }
        }

        // The lines follow the list order, and an empty list returns an empty buffer.
        return buf;
    }
}
