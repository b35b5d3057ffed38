/*
 * Ant task that manages one group. determineOperation maps the action attribute to a create,
 * delete or update op, and generateBeanscript switches on that op to write one script statement
 * into a StringBuffer. Create and update only produce text. Delete first calls the group admin
 * SOAP service through Axis with the task's credentials, and appends a removal statement once that
 * call succeeds. Groups named Desktop or Sample Group are never removed remotely or scripted for
 * removal. The attribute setters fill the fields, and setActive also records that the active flag
 * was given, which update passes on.
 */
package com.velvedex.ncgf.security.anttask;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.tools.ant.BuildException;

/** This is for creating, deleting, updating of group objects.
 */
public class GroupAntTask extends GenericAntTask
{
    String groupname = null;
    String displayname = null;
    String extauthgroupname = null;
    /**
     * Defaults to true, so a created group is active unless the attribute says otherwise.
     */
    boolean active = true;
    /**
     * Becomes true only in setActive. Update writes it next to active, so an omitted attribute can
     * be told apart from the default true.
     */
    boolean modifyActive = false;

    public void setGroupname(String _groupname)
    {
        groupname = _groupname;
    }

    public String getGroupname()
    {
        return groupname;
    }

    public void setDisplayname(String _displayname)
    {
        displayname = _displayname;
    }

    public void setExtauthgroupname(String _extauthgroupname)
    {
        extauthgroupname = _extauthgroupname;
    }

    public void setActive(boolean _active)
    {
        active = _active;
        modifyActive = true;
    }

    public void determineOperation() throws BuildException
    {
        // Matching is exact and case-sensitive, so "Create" or "remove" falls through to the error
        // below.
        if (action.equals("create"))
            op = CREATE_GROUP;
        else if (action.equals("delete"))
            op = DELETE_GROUP;
        else if (action.equals("update"))
            op = MODIFY_GROUP;
        else
        {
            String msg = "Error! determineOperation(): no valid action was set";
            sysprint(msg);
            throw new BuildException(msg);
        }
    }

    /** Deletes the group through the group admin web service. */
    public void doDelete() throws Exception
    {
        // Protected groups are skipped with a message only, not an error, and generateBeanscript
        // appends no remove statement for them.
        if(isGroupDeletable(groupname) != true)
        {
            sysprint("GroupAntTask.DoDelete Group "+groupname+" should not be deleted!");
            return;
        }

        Integer runResult = new Integer(0);
        try {

            String url = getFullyQualifiedUrl();

            System.out.println("GroupAntTask doDelete, url : " + url + " group " + getGroupname());

            // A fresh Axis call is built for each delete. It sends one string parameter and
            // expects an xsd:int back.
            Call call =   (Call)new Service().createCall();

            call.setTargetEndpointAddress( new URL(url) );
            call.setOperationName(new QName("urn:machgroupadmin", "doDelete"));
            call.addParameter("groupname", XMLType.XSD_STRING, ParameterMode.IN);
            call.setReturnType(XMLType.XSD_INT);

            // The basic credentials come from the base task.
            call.setUsername(getUsername());
            call.setPassword(getPassword());

            // The reply is cast straight to Integer, and zero or positive values count as success.
            runResult = (Integer) call.invoke( new Object[] { getGroupname() } );

            // A negative result fails the delete like any other failure below.
            if (runResult.intValue() < 0)
            {
                throw new Exception("The web service answered " + runResult);
            }

        }
        catch (Exception ex)
        {
            // Any failure here, such as a malformed URL or a non-Integer reply, is printed and
            // passed on, so the task fails.
            ex.printStackTrace();
            System.out.println("ERROR The web-service component of MachDesktop encountered a problem. Look in the server log file or console window for more information.");
            // The exception is rethrown unchanged, and generateBeanscript wraps it in a
            // BuildException.
            throw ex;
        }
    }

    public StringBuffer generateBeanscript() throws BuildException
    {
        StringBuffer buf = new StringBuffer();

        switch (op)
        {
            case CREATE_GROUP:
            {
                if (null == groupname)
                {
                    String msg = "Error! generateBeanscript():CREATE_GROUP- groupname not set!";
                    sysprint(msg);
                    throw new BuildException(msg);
                }
                // The defaults are written back into the fields, so after this case displayname
                // and extauthgroupname hold the group name. Example: with only groupname Ops set,
                // the result is createGroup( "Ops", "Ops", "Ops", true, followed by the verbose
                // value and );.
                if (null == displayname)
                    displayname = groupname;
                if (null == extauthgroupname)
                    extauthgroupname = groupname;
                buf.append("createGroup( ").append("\"").append(groupname).append("\"").append(", ").append(
                        "\"").append(displayname).append("\"").append(", ").append(
                        "\"").append(extauthgroupname).append("\"").append(", ").append(
                        active).append(", ").append(verbose).append(");" + "\n");
                break;
            }

            case DELETE_GROUP:
            {
                if (null == groupname)
                {
                    String msg = "Error! generateBeanscript():DELETE_GROUP- groupname not set!";
                    sysprint(msg);
                    throw new BuildException(msg);
                }

                try
                {
                    // The remote delete runs here, while the script is being built, and the remove
                    // statement is appended only once it succeeded.
                    doDelete();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // Only the message survives in the BuildException, and the stack trace is
                    // printed just above.
                    throw new BuildException(ex.getMessage());
                }
                // For a protected group, doDelete returned quietly, so this check leaves the
                // buffer empty instead of failing the build.
                if (isGroupDeletable(groupname))
                buf.append("removeAdminGroupIfc( ").append("\"").append(groupname).append("\"").append(");" + "\n");
                break;
            }

            case MODIFY_GROUP:
            {
                if (null == groupname)
                {
                    String msg = "Error! generateBeanscript()UPDATE_GROUP- groupname not set!";
                    sysprint(msg);
                    throw new BuildException(msg);
                }
                // Unlike create, unset names are not defaulted here; they are written as the
                // literal null.
                buf.append("updateGroup( ").append("\"").append(groupname).append("\"").append(", ");

                // The separators differ: a set value is followed by a comma with no space, and
                // null by a comma and a space. Example: groupname Ops and displayname Operations,
                // with nothing else set, give updateGroup( "Ops", "Operations",null, true,false,
                // then the verbose value and );.
                if (null == displayname)
                    buf.append("null, ");
                else
                    buf.append("\"").append(displayname).append("\"").append(",");

                if (null == extauthgroupname)
                    buf.append("null, ");
                else
                    buf.append("\"").append(extauthgroupname).append("\"").append(",");

                // Active is always written, and modifyActive follows it to say whether setActive
                // was called.
                buf.append(active).append(",").append(modifyActive).append(",");
                buf.append(verbose).append(");" + "\n");
                break;
            }

            // Reached when op holds a value that none of these cases names, such as one not set by
            // determineOperation.
            default:
            {
                String msg = "Error! generateBeanscript(): no specific action was specified.";
                sysprint(msg);
                throw new BuildException(msg);
            }
        }

        return buf;
    }

    /** determine if a group is deleteable */
    public boolean isGroupDeletable(String _group)
    {
        //1. group Desktop cannot be deleted
        if ("Desktop".equals(_group))
            return false;
        //2. sample group cannot be deleted
        if ("Sample Group".equals(_group))
            return false;
        // Only the two exact, case-sensitive names above are protected; any other name, null
        // included, counts as deletable.
        return true;
    }

}
