/*
 * Holds the name and action attributes of one nested role element, which the role-list tasks read
 * through the public fields; execute does nothing.
 */
package com.velvedex.ncgf.security.anttask;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class NestedRole extends Task
{
  public String role;
  public String action;

  // Ant maps the "name" attribute to this setter.
  public void setName(String _role) {
    role = _role;
  }

  public void setAction(String _action) {
    action = _action;
  }

  public void execute() throws BuildException
  {
  }
}
