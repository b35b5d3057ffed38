package com.velvedex.ncgf.security.anttask;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.tools.ant.BuildException;

/** This is for creating and deleting of role objects.  */
public class RoleAntTask extends GenericAntTask
{
  /**
   * rolename is required for both actions. On create, displayname defaults to rolename.
   */
  String rolename = null;
  String displayname = null;

  // Ant sets the task attributes through these setXxxx methods.

  public void setRolename(String _rolename)
  {
    rolename = _rolename;
  }

  public void setDisplayname(String _displayname)
  {
    displayname = _displayname;
  }

  /**
   * Only create and delete are accepted, matched exactly; action must be non-null. The message
   * echoes the rejected value.
   */
  public void determineOperation() throws BuildException
  {
    if (action.equals("create"))
      op = CREATE_ROLE;
    else if (action.equals("delete"))
      op = DELETE_ROLE;
    else
    {
      String msg = "Error! determineOperation(): no valid action was set. action is set " + action;

      sysprint(msg);

      throw new BuildException(msg);
    }
  }

  /** Deletes the role through the role admin web service. */
  private void doDelete() throws Exception
  {
    // Protected roles are skipped with a message only, and generateBeanscript appends no
    // removeAdminRoleIfc for them.
    if(isRoleDeletable(rolename) != true)
    {
        sysprint( "Exception:deleteRole() role " + rolename + " should not be deleted!");
        return;
    }

    Integer runResult = new Integer(0);
    try {

        String url = getFullyQualifiedUrl();

        sysprint("RoleAntTask doDelete role "+rolename+"url : "+url);

        Call call =   (Call)new Service().createCall();

        call.setTargetEndpointAddress( new URL(url) );
        // Calls doDelete in namespace urn:machroleadmin with one string argument, rolename, and an
        // int result.
        call.setOperationName(new QName("urn:machroleadmin", "doDelete"));
        call.addParameter("rolename", XMLType.XSD_STRING, ParameterMode.IN);
        call.setReturnType(XMLType.XSD_INT);

        call.setUsername(getUsername());
        call.setPassword(getPassword());

        runResult = (Integer) call.invoke( new Object[] { rolename } );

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
        throw ex;
    }
  }

  public StringBuffer generateBeanscript() throws BuildException
  {
    StringBuffer buf = new StringBuffer();

    switch (op)
    {
      case CREATE_ROLE:
      {
        if (null == rolename)
        {
          String msg = "Error! generateBeanscript():CREATE_ROLE- rolename not set!";
          sysprint(msg);
          throw new BuildException(msg);
        }
        if (null == displayname)
          displayname = rolename;

        // Example: rolename "ops" with verbose true gives createRole( "ops", "ops", true);
        buf.append("createRole( ").append("\"").append(rolename).append("\"").append(", ").append(
            "\"").append(displayname).append("\"").append(", ").append(verbose).append(");" +
            "\n");

        break;
      }
      case DELETE_ROLE:
      {
        if (null == rolename)
        {
          String msg = "Error! generateBeanscript():DELETE_ROLE- rolename not set!";
          sysprint(msg);
          throw new BuildException(msg);
        }

        try
        {
          doDelete();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          // A failed delete fails the build before the removal is appended.
          throw new BuildException(ex.getMessage());
        }

        if (isRoleDeletable(rolename))
        buf.append("removeAdminRoleIfc( ").append("\"").append(rolename).append("\"").append(
            ");" + "\n");
        break;
      }
      default:
      {
        String msg = "Error! generateBeanscript(): no specific action was specified!";
        sysprint(msg);
        throw new BuildException(msg);
      }
    }

    return buf;
  }

  /** determine if a role is deletable */
  public boolean isRoleDeletable(String _role)
  {
      //1. admin
      if ("ADMIN".equals(_role) || "admin".equals(_role))
          return false;
      //2. user
      if ("user".equals(_role))
          return false;

      if ("webdav_admin".equals(_role))
          return false;
      if ("webdav_user".equals(_role))
          return false;
      if ("webdav_guest".equals(_role))
          return false;

      // Names are compared exactly: "ADMIN" and "admin" are protected, but "Admin" is deletable,
      // and so is null.
      return true;
  }
}
