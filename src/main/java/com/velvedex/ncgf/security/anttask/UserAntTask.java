/*
 * Ant task that manages one user account. determineOperation maps the action attribute to create,
 * delete or update, and generateBeanscript writes the matching script statement into a
 * StringBuffer. Delete first calls the user admin SOAP service through Axis. It appends a removal
 * statement only when that call succeeds and the account is changeable. isUserChangeable protects
 * the anon account and the account the task itself logs in as. setActive and setUseextauthsource
 * also raise flags that update writes beside the values, so omitted attributes can be told apart
 * from their defaults.
 */
package com.velvedex.ncgf.security.anttask;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.tools.ant.BuildException;

/** This is for creating, deleting, updating of user objects. */
public class UserAntTask extends GenericAntTask
{
    String firstname = null;
    String lastname = null;
    String accountusername = null;
    String accountpassword = null;
    boolean model = false;
    /**
     * Defaults to false, so a created user is not tied to an external auth source unless the
     * attribute asks for it.
     */
    boolean useextauthsource = false;
    boolean active = true;
    /**
     * Set only by setUseextauthsource; update writes it right after useextauthsource.
     */
    boolean modifyUseExtAuth = false;
    /**
     * Set only by setActive; update writes it right after active.
     */
    boolean modifyActive = false;

    public void setFirstname(String _firstname)
    {
        firstname = _firstname;
    }

    public void setLastname(String _lastname)
    {
        lastname = _lastname;
    }

    public void setModel(boolean _model)
    {
        model = _model;
    }

    public void setUseextauthsource(boolean _useextauthsource)
    {
        useextauthsource = _useextauthsource;
        modifyUseExtAuth = true;
    }

    public void setAccountusername(String accname)
    {
        accountusername = accname;
    }

    public String getAccountusername()
    {
        return accountusername;
    }

    public void setAccountpassword(String accpassword)
    {
        accountpassword = accpassword;
    }

    public void setActive(boolean _active)
    {
        active = _active;
        modifyActive = true;
    }

    public void determineOperation() throws BuildException
    {
        // Matching is exact and case-sensitive, so any other spelling reaches the error below.
        if (action.equals("create"))
            op = CREATE_USER;
        else if (action.equals("delete"))
            op = DELETE_USER;
        else if (action.equals("update"))
            op = MODIFY_USER;
        else
        {
            String msg = "Error! determineOperation(): no valid action was set";
            sysprint(msg);
            throw new BuildException(msg);
        }
    }

    /** Deletes the user account through the user admin web service. */
    private void doDelete() throws Exception
    {
        // The same check also refuses to delete the account this task logs in with. A refused user
        // only gets a message, and generateBeanscript appends no remove statement for it.
        if(isUserChangeable(accountusername) != true)
        {
            sysprint("UserAntTask.doDelete() User "+accountusername+" should not be deleted!");
            return;
        }

        Integer runResult = new Integer(0);
        try {

            String url = getFullyQualifiedUrl();

            sysprint("UserAntTask doDelete, url : " + url + " account " + getAccountusername());

            // A fresh Axis call is built for each delete. It sends one string parameter and
            // expects an xsd:int back.
            Call call =   (Call)new Service().createCall();

            call.setTargetEndpointAddress( new URL(url) );
            call.setOperationName(new QName("urn:machuseradmin", "doDelete"));
            call.addParameter("accountusername", XMLType.XSD_STRING, ParameterMode.IN);
            call.setReturnType(XMLType.XSD_INT);

            call.setUsername(getUsername());
            call.setPassword(getPassword());

            // The account name is the only parameter, and a reply that is not an Integer makes the
            // cast fail inside the try.
            runResult = (Integer) call.invoke( new Object[] { getAccountusername() } );

            // A negative result fails the delete like any other failure below.
            if (runResult.intValue() < 0)
            {
                throw new Exception("The web service answered " + runResult);
            }

        }
        catch (Exception ex)
        {
            // Every failure inside the try is printed and passed on, so the task fails.
            ex.printStackTrace();
            System.out.println("ERROR The web-service component of MachDesktop encountered a problem. Look in the server log file or console window for more information.");
            // The exception is rethrown unchanged, and generateBeanscript turns it into a
            // BuildException.
            throw ex;
        }
    }

    public StringBuffer generateBeanscript() throws BuildException
    {
        StringBuffer buf = new StringBuffer();

        switch (op)
        {
            case CREATE_USER:
            {
                if (null == accountusername)
                {
                    String msg = "Error! generateBeanscript():CREATE_USER- accountusername not set!";
                    sysprint(msg);
                    throw new BuildException(msg);
                }
                // Unset create fields become empty strings, which are written back into the
                // fields. Example: with only accountusername jdoe set, the result is createUser(
                // "jdoe", "", "", "", false, true, followed by the verbose value and );.
                if (null == accountpassword)
                    accountpassword = "";
                if (null == firstname)
                    firstname = "";
                if (null == lastname)
                    lastname = "";
                // The password goes into the script text inside plain quotes, exactly as the
                // attribute gave it.
                buf.append("createUser( ").append("\"").append(accountusername).append("\"").append(", ").append(
                        "\"").append(accountpassword).append("\"").append(", ").append("\"").append(
                        firstname).append("\"").append(", ").append("\"").append(lastname).append(
                        "\"").append(", ").append(useextauthsource).append(", ").append(active).append(
                        ", ").append(verbose).append(");" + "\n");
                break;
            }

            case DELETE_USER:
            {
                if (null == accountusername)
                {
                    String msg = "Error! generateBeanscript():DELETE_USER- accountusername not set!";
                    sysprint(msg);
                    throw new BuildException(msg);
                }

                try
                {
                    // The remote delete runs while the script is built; a failed one fails the
                    // build before the remove statement is appended.
                    doDelete();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // Only the message reaches the BuildException, and the stack trace is printed
                    // just before.
                    throw new BuildException(ex.getMessage());
                }

                // A refused account made doDelete return without error, so this check alone keeps
                // the buffer empty for that account.
                if (isUserChangeable(accountusername))
                buf.append("removeAdminUserIfc( ").append("\"").append(accountusername).append(
                        "\"").append(");" + "\n");
                break;
            }

            case MODIFY_USER:
            {
                if (null == accountusername)
                {
                    String msg = "Error! generateBeanscript():MODIFY_USER- accountusername not set!";
                    sysprint(msg);
                    throw new BuildException(msg);
                }
                // Example: accountusername jdoe, lastname Doe and setActive(false) give
                // modifyUser( "jdoe", null, null, "Doe", false,false,false,true, then the verbose
                // value and );. The last flag pair says that active was given and is false.
                buf.append("modifyUser( ").append("\"").append(accountusername).append("\"").append(
                        ", ");
                // unset values are passed as null
                if (accountpassword == null)
                    buf.append("null, ");
                else
                    buf.append("\"").append(accountpassword).append("\"").append(", ");

                if (firstname == null)
                    buf.append("null, ");
                else
                    buf.append("\"").append(firstname).append("\"").append(", ");

                if (lastname == null)
                    buf.append("null, ");
                else
                    buf.append("\"").append(lastname).append("\"").append(", ");

                // Each boolean is written with its modify flag after it, so the script gets both
                // the value and whether it was given.
                buf.append(useextauthsource).append(",").append(modifyUseExtAuth).append(",");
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

    /** determine if a user is deleteable, is changeable */
    public boolean isUserChangeable(String _username)
    {
        // anon
        if ("anon".equals(_username))
        {
            return false;
        }
        // cannot delete current logon user.
        if (username.equals(_username))
        {
            return false;
        }
        // Any other name, including null, is changeable, and both checks above are exact and
        // case-sensitive.
        return true;
    }
}
