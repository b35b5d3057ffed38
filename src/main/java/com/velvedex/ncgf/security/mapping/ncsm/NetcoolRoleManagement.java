/*
 * Connects the portal's role management service to a security model. Roles are created, listed,
 * deleted and checked through admin role, user and group objects. Each role handed back is wrapped
 * as a NetcoolRole or a NetcoolGroupRole whose id and name both equal the role name. Role lists
 * come from NetcoolJetspeedConfiguration, which is reloaded after a create or delete, while users
 * and groups are found by name in the shared NetcoolUserCache. Per-user queries try a user API
 * finder first and fall back to the cached admin data when that finder yields no user, and
 * failures inside the role operations are logged and rethrown as RoleException.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.security.AdminBehaviorIfc;
import com.velvedex.common.security.AdminGroupIfc;
import com.velvedex.common.security.AdminIfc;
import com.velvedex.common.security.AdminRoleIfc;
import com.velvedex.common.security.AdminUserIfc;
import com.velvedex.common.security.GroupIfc;
import com.velvedex.common.security.SecurityModelException;
import com.velvedex.common.security.UserIfc;

import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.configuration.Configuration;
import org.apache.jetspeed.om.security.Role;
import org.apache.jetspeed.services.PsmlManager;
import org.apache.jetspeed.services.security.JetspeedSecurityException;
import org.apache.jetspeed.services.security.RoleException;
import org.apache.jetspeed.services.security.RoleManagement;
import org.apache.log4j.Logger;
import org.apache.turbine.services.InitableBroker;
import org.apache.turbine.services.ServiceBroker;

public class NetcoolRoleManagement
  implements RoleManagement
{
  /**
   * Service name, returned by getName and replaced by setName; it starts empty rather than null.
   */
  String name = "";
  /**
   * Broker held from setServiceBroker.
   */
  ServiceBroker serviceBroker = null;

  private static Logger log = Logger.getLogger(NetcoolRoleManagement.class);

  /**
   * Creates the role in the security model from the role's id and name, then forces a reload of
   * the configuration's role list so later lookups see it. A null role reaches roleToAdd.getId()
   * inside the try and so surfaces as a RoleException.
   */
  public void addRole(Role roleToAdd)
    throws JetspeedSecurityException
  {
    if (log.isDebugEnabled()) {
      log.debug("Adding role[" + ((roleToAdd == null) ? "null" : roleToAdd.getName()) + "]");
    }
    try
    {
      AdminIfc smAdmin = getAdminIfc();
      smAdmin.createRole(roleToAdd.getId(), roleToAdd.getName());

      // Must follow the create; the read-side methods use the configuration's role list, which
      // would otherwise still lack the new role.
      refreshRoleCache();
    }
    catch (Exception re) {
      log.error(re.getMessage(), re);
      throw new RoleException(re.getMessage());
    }
  }

  /**
   * Saving is treated as creating: it goes through createRole again rather than updating an
   * existing role.
   */
  public void saveRole(Role roleToSave)
    throws JetspeedSecurityException
  {
    addRole(roleToSave);
  }

  /**
   * Deletes the first security-model role whose name equals the argument. If no name matches,
   * nothing happens and no error is raised.
   */
  public void removeRole(String roleName2Remove)
    throws JetspeedSecurityException
  {
    if (log.isDebugEnabled()) {
      log.debug("Removing role[" + roleName2Remove + "]");
    }
    try
    {
      AdminRoleIfc[] allSMRoles = getAdministrableRoles();
      for (int i = 0; i < allSMRoles.length; i++)
      {
        if (allSMRoles[i].getName().equals(roleName2Remove))
        {
          allSMRoles[i].delete();
          // The role cache is reloaded and the role's portal documents are removed only after the
          // delete succeeds. The break stops the scan because the cached array no longer reflects
          // the model.
          refreshRoleCache();
          PsmlManager.removeRoleDocuments(new NetcoolRole(roleName2Remove, roleName2Remove));
          break;
        }
      }

    }
    catch (Exception re)
    {
      log.error(re.getMessage(), re);
      throw new RoleException(re.getMessage());
    }
  }

  /**
   * Looks the name up in the configuration's role list by exact, case-sensitive match. It returns
   * a fresh NetcoolRole for the first hit and null when there is none.
   */
  public Role getRole(String roleName)
    throws JetspeedSecurityException
  {
    if (log.isDebugEnabled()) {
      log.debug("Retrieving role [" + roleName + "]");
    }
    try
    {
      AdminRoleIfc[] allSMRoles = getAdministrableRoles();
      for (int i = 0; i < allSMRoles.length; i++)
        if (allSMRoles[i].getName().equals(roleName)) {
          return new NetcoolRole(allSMRoles[i].getName(), allSMRoles[i].getName());
        }
    }
    catch (Exception re)
    {
      log.error(re.getMessage(), re);
      throw new RoleException(re.getMessage());
    }
    return null;
  }

  /**
   * Wraps every configured role as a NetcoolRole keyed by name, in the order the configuration
   * returns them. An empty role list yields an empty iterator.
   */
  public Iterator getRoles()
    throws JetspeedSecurityException
  {
    if (log.isDebugEnabled()) {
      log.debug("Retrieving all roles\n");
    }
    try
    {
      AdminRoleIfc[] roles = getAdministrableRoles();

      Vector roleList = new Vector();

      for (int i = 0; i < roles.length; i++) {
        roleList.addElement(new NetcoolRole(roles[i].getName(), roles[i].getName()));

        if (log.isDebugEnabled()) {
          log.debug("\t[" + ((roles[i] == null) ? "null" : roles[i].getName()) + "]");
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("Retrieved " + roleList.size() + " roles");
      }

      return roleList.iterator();
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new RoleException(e.getMessage());
    }
  }

  /**
   * Builds the user's roles as group/role pairs when the user API finder knows the user, and
   * otherwise defers to getRolesFromSM. Example: direct roles A and B, group G1 holding C, and
   * group G2 holding nothing give (G1,A), (G1,B), (G1,C), (G2,A), (G2,B), with totalGroupRoleCount
   * 1.
   */
  public Iterator getRoles(String userName)
    throws JetspeedSecurityException
  {
    UserIfc user;
    log.debug("getRoles for user " + userName);

    user = NetcoolUserIfcFinder.getInstance().getUser(userName);
    if (user != null)
    {
      try
      {
        // A TreeSet with no comparator, so NetcoolGroupRole must be comparable; pairs that compare
        // equal collapse into one entry.
        TreeSet hash = new TreeSet();

        // This admin-side user is used only for the debug listing below. The returned set is built
        // from the UserIfc.
        AdminUserIfc userIfc = NetcoolUserManagement.getUser(userName);

        if (userIfc != null)
        {
          AdminRoleIfc[] usrRoleIfcs = userIfc.getAllRoles();

          log.debug("There are " + usrRoleIfcs.length + " ADMIN roles attributed to the user");

          for (int i = 0; i < usrRoleIfcs.length; i++)
          {
            AdminRoleIfc ri = usrRoleIfcs[i];

            log.debug("--> <" + ri.getId() + "><" + ri.getName() + "><" + ri.getDisplayName() + ">");
          }

        }
        else
        {
          log.debug("Could not get AdminIfc for user <" + userName + ">");
        }

        // Direct roles are recorded once per group the user belongs to. A user in no groups
        // therefore contributes no pairs from this array.
        String[] userRoles = user.getRoles();

        log.debug("There are " + userRoles.length + " roles directly attributed to the user");

        GroupIfc[] groups = user.getGroups();

        log.debug("There are " + groups.length + " groups the user belongs to");

        int totalGroupRoleCount = 0;
        for (int i = 0; i < groups.length; i++)
        {
          GroupIfc group = groups[i];
          String groupName = group.getName();

          NetcoolGroup nscGroup = new NetcoolGroup(groupName, groupName);

          for (int j = 0; j < userRoles.length; j++)
          {
            Role role = new NetcoolRole(userRoles[j], userRoles[j]);

            hash.add(new NetcoolGroupRole(nscGroup, role));
          }

          // Group roles come from the admin group with the same name as the user API group.
          AdminGroupIfc adminGroup = NetcoolGroupManagement.getSMGroup(groupName);
          AdminRoleIfc[] groupRoles = adminGroup.getAllRoles();

          for (int j = 0; j < groupRoles.length; j++)
          {
            Role role = new NetcoolRole(groupRoles[j].getName(), groupRoles[j].getName());

            hash.add(new NetcoolGroupRole(nscGroup, role));
          }

          totalGroupRoleCount += groupRoles.length;
        }

        log.debug("There are " + totalGroupRoleCount + " roles inherited from these groups");

        if (log.isDebugEnabled()) {
          log.debug("Retrieved " + hash.size() + " unique GroupRoles");
          Iterator i = hash.iterator();
          while (i.hasNext())
          {
            NetcoolGroupRole nscGroupRole = (NetcoolGroupRole)i.next();

            log.debug("--><" + nscGroupRole.getId() + ">");
          }
        }
        return hash.iterator();
      }
      catch (Exception e)
      {
        log.error(e.getMessage(), e);
        throw new RoleException(e.getMessage()); }
    }
    log.debug("-----------------------");
    log.debug("Returning roles from SM");
    log.debug("-----------------------");
    return getRolesFromSM(userName);
  }

  /**
   * Fallback that reads users and groups from NetcoolUserCache. For the first cached user with a
   * matching name, it emits one pair for each role of each group the user is a member of, plus the
   * user's own roles. Example: the user holds A and is in G1 (holding C) and G2 (holding nothing),
   * which gives (G1,C), (G1,A), (G2,A).
   */
  private Iterator getRolesFromSM(String userName) throws JetspeedSecurityException {
    Vector availRoles = new Vector();

    log.debug("Getting roles for:" + userName + " from SM.");
    try
    {
      NetcoolUserCache cache = NetcoolUserCache.getInstance();

      AdminUserIfc[] users = cache.getAllUsersFromCache();
      AdminGroupIfc[] groupIfcs = cache.getAllGroupsFromCache();

      // If either cache array is null, or no user name matches, the result is an empty iterator.
      if ((users != null) && (groupIfcs != null)) {
        for (int i = 0; i < users.length; ++i)
        {
          AdminUserIfc user = users[i];
          if (user.getName().equals(userName))
          {
            int[] groupIds = user.getMembers();
            for (int j = 0; j < groupIds.length; ++j)
              for (int k = 0; k < groupIfcs.length; ++k)
              {
                // Member ids are matched against group ids by numeric equality. An id with no
                // cached group adds nothing.
                if (groupIds[j] == groupIfcs[k].getId())
                {
                  String nscGroupName = groupIfcs[k].getName();

                  AdminRoleIfc[] groupRoles = groupIfcs[k].getAllRoles();
                  AdminRoleIfc[] userRoles = users[i].getAllRoles();

                  // Group roles come first, followed by the user's own roles. Because a Vector is
                  // used, the user's roles repeat once for every matched group, and no duplicates
                  // are removed.
                  AdminRoleIfc[] roles = new AdminRoleIfc[groupRoles.length + userRoles.length];
                  System.arraycopy(groupRoles, 0, roles, 0, groupRoles.length);
                  System.arraycopy(userRoles, 0, roles, groupRoles.length, userRoles.length);
                  for (int l = 0; l < roles.length; ++l)
                  {
                    String roleName = roles[l].getName();
                    NetcoolGroup nscGroup = new NetcoolGroup(nscGroupName, nscGroupName);
                    Role primRole = new NetcoolRole(roleName, roleName);

                    availRoles.addElement(new NetcoolGroupRole(nscGroup, primRole));

                    if (log.isDebugEnabled()) {
                      log.debug("\tRole[" + roleName + "] in Group[" + nscGroupName + "]");
                    }
                  }
                }
              }
            if (log.isDebugEnabled()) {
              log.debug("Retrieved " + availRoles.size() + " Roles from AdminAPI");
            }
            return availRoles.iterator();
          }
        }
      }

    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
      throw new RoleException(e.getMessage());
    }if (log.isDebugEnabled()) {
      log.debug("Retrieved " + availRoles.size() + " Roles from AdminAPI");
    }

    return availRoles.iterator();
  }

  /**
   * Adds the named security-model role directly to the cached admin user. Both lookups are by
   * exact name.
   */
  public void grantRole(String userName, String roleName)
    throws JetspeedSecurityException
  {
    try
    {
      getUser(userName).addRole(getSMRole(roleName));
    }
    catch (Exception re) {
      log.error(re.getMessage(), re);
      throw new RoleException(re.getMessage());
    }
  }

  /**
   * The user grant runs before the group update. If the group step fails, the user keeps the role,
   * and the exception is still rethrown as RoleException.
   */
  public void grantRole(String userName, String roleName, String groupName)
    throws JetspeedSecurityException
  {
    try
    {
      grantRole(userName, roleName);
      ((AdminBehaviorIfc)getGroup(groupName)).addRole(getSMRole(roleName));
    }
    catch (Exception re) {
      log.error(re.getMessage(), re);
      throw new RoleException(re.getMessage());
    }
  }

  /**
   * Removes the named role from the cached admin user's own roles. Roles the user gets through
   * groups are not touched.
   */
  public void revokeRole(String userName, String roleName)
    throws JetspeedSecurityException
  {
    try
    {
      getUser(userName).deleteRole(getSMRole(roleName));
    }
    catch (Exception re) {
      log.error(re.getMessage(), re);
      throw new RoleException(re.getMessage());
    }
  }

  /**
   * The user revoke runs first and the group revoke second, mirroring the three-argument
   * grantRole.
   */
  public void revokeRole(String userName, String roleName, String groupName)
    throws JetspeedSecurityException
  {
    try
    {
      revokeRole(userName, roleName);
      ((AdminBehaviorIfc)getGroup(groupName)).deleteRole(getSMRole(roleName));
    }
    catch (Exception re) {
      log.error(re.getMessage(), re);
      throw new RoleException(re.getMessage());
    }
  }

  /**
   * Checks in this order: the user API privilege check when the finder knows the user; then the
   * admin user's own roles; then the roles of each cached group the user belongs to. It returns
   * true at the first hit.
   */
  public boolean hasRole(String userName, String roleName)
    throws JetspeedSecurityException
  {
    if (log.isDebugEnabled()) {
      log.debug("Checking if user[" + userName + "] has role [" + roleName + "]\n");
    }

    boolean checkIfPrivileged = false;
    try
    {
      UserIfc user = NetcoolUserIfcFinder.getInstance().getUser(userName);
      if (user != null) {
        checkIfPrivileged = user.isPrivileged(roleName);
        if (log.isDebugEnabled()) {
          log.debug("user[" + userName + "] " + (checkIfPrivileged ? "has" : "doesn't have") + " role [" + roleName + "] according to UserAPI");
        }

        // Once the user API knows the user, its answer is final and the admin data is not
        // consulted.
        return checkIfPrivileged;
      }
      AdminUserIfc userIfc = getUser(userName);
      AdminRoleIfc role = getSMRole(roleName);
      // an unknown user or role holds nothing
      if (userIfc == null || role == null)
        return false;

      checkIfPrivileged = isPrivileged(userIfc, role);

      if (checkIfPrivileged) {
        if (log.isDebugEnabled())
          log.debug("user[" + userName + "] " + (checkIfPrivileged ? "has" : "doesn't have") + " role [" + roleName + "] according to AdminAPI");
        return true;
      }
      // A user with no group memberships cannot inherit the role, so the check ends here with
      // false.
      int[] groupIds = userIfc.getMembers();
      if (groupIds.length == 0) {
        if (log.isDebugEnabled()) {
          log.debug("user[" + userName + "] " + (checkIfPrivileged ? "has" : "doesn't have") + " role [" + roleName + "] according to AdminAPI");
        }

        return false;
      }
      NetcoolUserCache cache = NetcoolUserCache.getInstance();

      AdminGroupIfc[] groups = cache.getAllGroupsFromCache();
      // When the group cache is null, no group is checked and the method falls through to false.
      if (groups != null) {
        for (int j = 0; j < groupIds.length; ++j)
        {
          for (int k = 0; k < groups.length; ++k)
          {
            if (groups[k].getId() != groupIds[j])
              continue;
            checkIfPrivileged = isPrivileged(groups[k], role);
            if (!checkIfPrivileged) continue;
            if (log.isDebugEnabled())
              log.debug("user[" + userName + "] " + (checkIfPrivileged ? "has" : "doesn't have") + " role [" + roleName + "] according to AdminAPI");
            return true;
          }
        }
      }
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new RoleException(e.getMessage());
    }if (log.isDebugEnabled()) {
      log.debug("user[" + userName + "] " + (checkIfPrivileged ? "has" : "doesn't have") + " role [" + roleName + "]");
    }

    return false;
  }

  /**
   * Returns true when the admin user holds the role directly or the named group holds it. Group
   * membership of the user is not checked, and the user API is not consulted.
   */
  public boolean hasRole(String userName, String roleName, String groupName)
    throws JetspeedSecurityException
  {
    boolean checkIfPrivileged = false;
    try
    {
      AdminUserIfc userIfc = getUser(userName);
      AdminRoleIfc role = getSMRole(roleName);
      AdminGroupIfc group = getGroup(groupName);

      checkIfPrivileged = (isPrivileged(userIfc, role)) || (isPrivileged(group, role));

      if (log.isDebugEnabled())
        log.debug("user[" + userName + "] " + (checkIfPrivileged ? "has" : "doesn't have") + " role [" + roleName + "] in group [" + groupName + "]");
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new RoleException(e.getMessage());
    }
    return checkIfPrivileged;
  }

  /**
   * Compares roles by numeric id rather than by name, stopping at the first match. Works for users
   * and groups alike through their shared AdminBehaviorIfc.
   */
  private boolean isPrivileged(AdminBehaviorIfc userOrGroupIfc, AdminRoleIfc roleIfc)
    throws SecurityModelException
  {
    boolean checkIfPrivileged = false;

    AdminRoleIfc[] roles = userOrGroupIfc.getAllRoles();

    for (int i = 0; i < roles.length; ++i)
    {
      if (roles[i].getId() != roleIfc.getId())
        continue;
      checkIfPrivileged = true;
      break;
    }

    return checkIfPrivileged;
  }

  /**
   * Unlike getAdministrableRoles, this asks the admin interface directly on every call, so it sees
   * roles that the configuration cache may not yet hold. Returns null when no name matches.
   */
  private AdminRoleIfc getSMRole(String roleName) throws SecurityModelException {
    try
    {
      AdminIfc adminIfc = getAdminIfc();
      AdminRoleIfc[] allSMRoles = adminIfc.getAdministrableRoles();
      for (int i = 0; i < allSMRoles.length; i++)
        if (allSMRoles[i].getName().equals(roleName)) {
          return allSMRoles[i];
        }
    }
    catch (SecurityModelException e) {
      log.error(e.getMessage(), e);
      throw e;
    }
    return null;
  }

  /**
   * Builds a new configuration on each call and takes the admin interface from its admin user.
   * Model errors are logged and then rethrown unchanged.
   */
  private AdminIfc getAdminIfc() throws SecurityModelException {
    AdminIfc adminIfc = null;
    NetcoolJetspeedConfiguration jetspeedConfig = new NetcoolJetspeedConfiguration();
    try
    {
      adminIfc = jetspeedConfig.getAdminUser().getAdminIfc();
    }
    catch (SecurityModelException e) {
      log.error(e.getMessage(), e);
      throw e;
    }
    return adminIfc;
  }

  /**
   * Passing true to getAllRoles is the reload request used after role changes. The returned array
   * is discarded.
   */
  private void refreshRoleCache()
    throws SecurityModelException
  {
    NetcoolJetspeedConfiguration configuration = new NetcoolJetspeedConfiguration();

    configuration.getAllRoles(true);
  }

  /**
   * Returns the configuration's role list without forcing a reload. addRole and removeRole call
   * refreshRoleCache to keep it current.
   */
  private AdminRoleIfc[] getAdministrableRoles()
    throws SecurityModelException
  {
    NetcoolJetspeedConfiguration configuration = new NetcoolJetspeedConfiguration();

    return configuration.getAllRoles();
  }

  /**
   * Linear scan of the cached users for an exact name match. Returns null when the cache returns
   * null or no name matches.
   */
  private AdminUserIfc getUser(String userName) throws SecurityModelException {
    NetcoolUserCache cache = NetcoolUserCache.getInstance();
    AdminUserIfc user = null;

    AdminUserIfc[] users = cache.getAllUsersFromCache();
    if (users != null) {
      for (int i = 0; i < users.length; ++i)
        if (users[i].getName().equals(userName)) {
          user = users[i];
          break;
        }
    }
    return user;
  }

  /**
   * Same name scan as getUser, but over the cached groups.
   */
  private AdminGroupIfc getGroup(String groupName)
    throws SecurityModelException
  {
    NetcoolUserCache cache = NetcoolUserCache.getInstance();
    AdminGroupIfc group = null;

    AdminGroupIfc[] groups = cache.getAllGroupsFromCache();
    if (groups != null) {
      for (int i = 0; i < groups.length; ++i)
        if (groups[i].getName().equals(groupName)) {
          group = groups[i];
          break;
        }
    }
    return group;
  }

  /**
   * No configuration object is provided.
   */
  public Configuration getConfiguration()
  {
    return null;
  }

  /**
   * A new, empty Properties object on each call.
   */
  public Properties getProperties()
  {
    return new Properties();
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The lifecycle hooks below do no work. The service needs no setup, because every operation
   * builds its own configuration or reads the shared cache.
   */
  public void init()
  {
  }

  public void init(Object config)
  {
  }

  public void setInitableBroker(InitableBroker broker)
  {
  }

  public void setServiceBroker(ServiceBroker serviceBroker) {
    this.serviceBroker = serviceBroker;
  }

  /**
   * Always reports itself as initialised, since init does nothing.
   */
  public boolean getInit() {
    return true;
  }

  public void shutdown()
  {
  }
}
