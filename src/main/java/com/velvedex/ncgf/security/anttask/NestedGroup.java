/*
 * Holds the name and action attributes of one nested group element, which UserGroupRoleAntTask
 * reads through the public fields; execute does nothing.
 */
package com.velvedex.ncgf.security.anttask;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class NestedGroup extends Task
{
  public String group;
  public String action;

  // Ant maps the "name" attribute to this setter.
  public void setName(String _group) {
    group = _group;
  }

  public void setAction(String _action) {
    action = _action;
  }

  public void execute() throws BuildException
  {
  }
}
