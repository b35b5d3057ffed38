/*
 * Ant task that writes group-role statements for one group. Each nested role element added through
 * addConfiguredRole is kept in order, and generateBeanscript emits one addGroupRole or
 * deleteGroupRole line per element, all naming the same group.
 */
package com.velvedex.ncgf.security.anttask;

import java.util.ArrayList;

import org.apache.tools.ant.BuildException;

/** This is for adding a list of roles to a group.
 */
public class GroupRoleAntTask extends GenericAntTask
{
    String groupname = null;
    ArrayList roles = new ArrayList();


    public void setGroupname(String _groupname) {
      groupname = _groupname;
    }

    public void addConfiguredRole(NestedRole _role) {
      roles.add(_role);
    }

    public void determineOperation() throws BuildException
    {
        // The op is fixed, and generateBeanscript here does not read it.
        op = GROUPROLE;
    }

    public StringBuffer generateBeanscript() throws BuildException
    {
        // Checked once before the loop, so a missing group name fails the build even when there
        // are no roles.
        if (null == groupname)
        {
            String msg = "Error! generateBeanscript():ADD_GROUPROLE- group name does not set!";
            sysprint(msg);
            throw new BuildException(msg);
        }
        StringBuffer buf = new StringBuffer();

        Object[] array = roles.toArray();
        NestedRole tmpRole = null;

        for (int i = 0; i < array.length; i++)
        {
            if (array[i] instanceof NestedRole)
            {
                tmpRole = (NestedRole) array[i];

                if (null == tmpRole.role)
                {
                    String msg = "Error! generateBeanscript():DELETE_GROUPROLE- role name not set!";
                    sysprint(msg);
                    throw new BuildException(msg);
                }
                // A role whose action is neither add nor delete is skipped with no output and no
                // error, and the match is case-sensitive.
                if (null == tmpRole.action)
                {
                    String msg = "Error! generateBeanscript():USERGROUPROLE- role task action not set!";
                    sysprint(msg);
                    throw new BuildException(msg);
                }
                else if (tmpRole.action.equals("add"))
                {
                    // Example: group Ops with role admin and action add gives addGroupRole( "Ops",
                    // "admin", followed by the verbose value and );.
                    buf.append("addGroupRole( ").append("\"").append(groupname).append("\"").append(", ").append(
                            "\"").append(tmpRole.role).append("\"").append(", ").append(
                            verbose).append(");" + "\n");
                }
                else if (tmpRole.action.equals("delete"))
                {
                    buf.append("deleteGroupRole( ").append("\"").append(groupname).append("\"").append(", ").append(
                            "\"").append(tmpRole.role).append("\"").append(", ").append(
                            verbose).append(");" + "\n");
                }
            }
        }

      return buf;
    }

}
