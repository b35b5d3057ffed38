/*
 * Part of the stand-in for the remote Security Manager (a sign-in service, not rebuilt here): its
 * one store of domains, users, groups, roles and password policy, kept in the file named by system
 * property ncsm.store (in memory only when it is unset) and read again when that file changed, so
 * that separate JVMs share it. Objects handed out hold ids and find their entity in the current
 * store on every call.
 */

package com.velvedex.common.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

class SecurityStore implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The seeded admin's password; server.props holds it encrypted. */
    static final String SEED_ADMIN_PASSWORD = "netcool";

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** A domain, user, group or role; each kind uses the fields that concern it. */
    static class Entity implements Serializable
    {
        private static final long serialVersionUID = 1L;
        int id;
        int domain = 1;
        String name, displayName, extAuthName, password = "", firstName = "", lastName = "";
        boolean useExtAuth, active = true;
        long passwordSet = System.currentTimeMillis();
        Set<Integer> roles = new TreeSet<Integer>();
        Set<Integer> groups = new TreeSet<Integer>();
    }

    Map<Integer, Entity> domains = new TreeMap<Integer, Entity>();
    Map<Integer, Entity> users = new TreeMap<Integer, Entity>();
    Map<Integer, Entity> groups = new TreeMap<Integer, Entity>();
    Map<Integer, Entity> roles = new TreeMap<Integer, Entity>();
    int lastId = 0;

    boolean policyActive = false;
    int sessionExpiration, passwordExpiration, minLength, maxLength;
    String forbiddenChars = "";
    boolean firstNumeric, firstAlpha;

    private static SecurityStore loaded;
    private static String loadedPath;
    private static long loadedStamp;

    /** The store as it is now: the file's contents when ncsm.store is set (seeded if missing). */
    static synchronized SecurityStore current() throws SecurityModelException
    {
        String path = System.getProperty("ncsm.store");
        if (path == null)
        {
            if (loaded == null || loadedPath != null)
                loaded = seed();
            loadedPath = null;
            return loaded;
        }
        File file = new File(path);
        if (!path.equals(loadedPath) || stamp(file) != loadedStamp)
        {
            if (file.exists())
                loaded = (SecurityStore) copy(null, file);
            else
                write(seed(), file);
            loadedPath = path;
            loadedStamp = stamp(file);
        }
        return loaded;
    }

    interface Change
    {
        Entity apply(SecurityStore store) throws SecurityModelException;
    }

    /** Applies a change to a copy of the store and keeps it (and writes the file) only if it succeeds. */
    static synchronized Entity change(Change change) throws SecurityModelException
    {
        SecurityStore store = (SecurityStore) copy(current(), null);
        Entity touched = change.apply(store);
        String path = System.getProperty("ncsm.store");
        if (path == null)
            loaded = store;
        else
            write(store, new File(path));
        return touched;
    }

    private static void write(SecurityStore store, File file) throws SecurityModelException
    {
        try
        {
            File tmp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp))
            {
                new ObjectOutputStream(out).writeObject(store);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException e)
        {
            throw new SecurityModelException("Cannot write the store " + file + ": " + e);
        }
        loaded = store;
        loadedPath = file.getPath();
        loadedStamp = stamp(file);
    }

    /** Reads the file, or (file null) deep-copies the store. */
    private static Object copy(SecurityStore store, File file) throws SecurityModelException
    {
        try
        {
            InputStream in;
            if (file == null)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new ObjectOutputStream(bytes).writeObject(store);
                in = new ByteArrayInputStream(bytes.toByteArray());
            }
            else
                in = new FileInputStream(file);
            try (ObjectInputStream objects = new ObjectInputStream(in))
            {
                return objects.readObject();
            }
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new SecurityModelException("Cannot read the store " + file + ": " + e);
        }
    }

    private static long stamp(File file)
    {
        return file.lastModified() * 31 + file.length();
    }

    private static SecurityStore seed()
    {
        SecurityStore s = new SecurityStore();
        s.add(s.domains, "Default");
        Entity admin = s.add(s.roles, "admin");
        Entity user = s.add(s.roles, "user");
        s.add(s.roles, "ncw_user");
        Entity ncwAdmin = s.add(s.roles, "ncw_admin");
        Entity desktop = s.add(s.groups, "Desktop");
        desktop.roles.add(user.id);
        Entity adminUser = s.add(s.users, "admin");
        adminUser.password = SEED_ADMIN_PASSWORD;
        adminUser.roles.add(admin.id);
        adminUser.roles.add(ncwAdmin.id);
        adminUser.groups.add(desktop.id);
        s.add(s.users, "anon");
        return s;
    }

    Entity add(Map<Integer, Entity> kind, String name)
    {
        Entity e = new Entity();
        e.id = ++lastId;
        e.name = name;
        e.displayName = name;
        e.extAuthName = name;
        kind.put(e.id, e);
        return e;
    }

    Entity find(Map<Integer, Entity> kind, String name)
    {
        for (Entity e : kind.values())
            if (e.name.equals(name))
                return e;
        return null;
    }

    static Entity get(Map<Integer, Entity> kind, int id, String what) throws SecurityModelException
    {
        Entity e = kind.get(id);
        if (e == null)
            throw new SecurityModelException("The " + what + " with id " + id + " does not exist");
        return e;
    }

    /** The names of the roles the user holds directly and through its groups. */
    Set<String> heldRoles(Entity user)
    {
        Set<Integer> ids = new TreeSet<Integer>(user.roles);
        for (int group : user.groups)
            ids.addAll(groups.get(group).roles);
        Set<String> names = new TreeSet<String>();
        for (int id : ids)
            names.add(roles.get(id).name);
        return names;
    }

    void checkPassword(String password) throws SecurityModelException
    {
        if (!policyActive)
            return;
        if (password.length() < minLength || password.length() > maxLength)
            throw new SecurityModelException("The password must have " + minLength + " to " + maxLength + " characters");
        for (char c : forbiddenChars.toCharArray())
            if (password.indexOf(c) >= 0)
                throw new SecurityModelException("The password must not hold the character " + c);
        char first = password.isEmpty() ? ' ' : password.charAt(0);
        if (firstNumeric && !Character.isDigit(first))
            throw new SecurityModelException("The password must start with a digit");
        if (firstAlpha && !Character.isLetter(first))
            throw new SecurityModelException("The password must start with a letter");
    }

    static int roleId(AdminRoleIfc role) throws SecurityModelException
    {
        if (role == null)
            throw new SecurityModelException("No such role");
        return role.getId();
    }

    /** A user or group that roles are granted to. */
    abstract static class Holder implements AdminBehaviorIfc
    {
        final int id;
        final String name;

        Holder(Entity e)
        {
            this.id = e.id;
            this.name = e.name;
        }

        abstract Entity entity(SecurityStore store) throws SecurityModelException;

        public int getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public AdminRoleIfc[] getAllRoles() throws SecurityModelException
        {
            SecurityStore store = current();
            List<AdminRoleIfc> list = new ArrayList<AdminRoleIfc>();
            for (int role : entity(store).roles)
                list.add(new Role(store.roles.get(role)));
            return list.toArray(new AdminRoleIfc[0]);
        }

        public void addRole(final AdminRoleIfc role) throws SecurityModelException
        {
            change(s -> {
                entity(s).roles.add(get(s.roles, roleId(role), "role").id);
                return null;
            });
        }

        public void deleteRole(final AdminRoleIfc role) throws SecurityModelException
        {
            change(s -> {
                entity(s).roles.remove(roleId(role));
                return null;
            });
        }
    }

    static class User extends Holder implements AdminUserIfc
    {
        final long session;

        User(Entity e, long session)
        {
            super(e);
            this.session = session;
        }

        Entity entity(SecurityStore store) throws SecurityModelException
        {
            return get(store.users, id, "user");
        }

        public AdminIfc getAdminIfc() throws SecurityModelException
        {
            if (!isPrivileged("admin"))
                throw new SecurityModelException("User " + name + " is not an administrator");
            return new Admin();
        }

        public boolean isPasswordActive() throws SecurityModelException
        {
            SecurityStore s = current();
            return !s.policyActive || s.passwordExpiration == 0
                    || System.currentTimeMillis() - entity(s).passwordSet < s.passwordExpiration * DAY;
        }

        public boolean isPrivileged(String role) throws SecurityModelException
        {
            SecurityStore s = current();
            return s.heldRoles(entity(s)).contains(role);
        }

        public boolean isPrivileged(String resourceClass, String resourceName, String action) throws SecurityModelException
        {
            SecurityStore s = current();
            Set<String> held = s.heldRoles(entity(s));
            return held.contains("admin") || held.contains(resourceClass + ":" + resourceName + ":" + action);
        }

        public GroupIfc[] getGroups() throws SecurityModelException
        {
            SecurityStore s = current();
            List<GroupIfc> list = new ArrayList<GroupIfc>();
            for (int group : entity(s).groups)
                list.add(new Group(s.groups.get(group)));
            return list.toArray(new GroupIfc[0]);
        }

        public String[] getRoles() throws SecurityModelException
        {
            AdminRoleIfc[] direct = getAllRoles();
            String[] names = new String[direct.length];
            for (int i = 0; i < direct.length; i++)
                names[i] = direct[i].getName();
            return names;
        }

        public void updatePassword(String password) throws SecurityModelException
        {
            update(password, null, null, null, null);
        }

        public int[] getMembers() throws SecurityModelException
        {
            return entity(current()).groups.stream().mapToInt(Integer::intValue).toArray();
        }

        public void delete() throws SecurityModelException
        {
            change(s -> s.users.remove(entity(s).id));
        }

        public void update(final String password, final String firstName, final String lastName, final Boolean useExtAuthSource,
                final Boolean active) throws SecurityModelException
        {
            change(s -> {
                Entity e = entity(s);
                if (password != null)
                {
                    s.checkPassword(password);
                    e.password = password;
                    e.passwordSet = System.currentTimeMillis();
                }
                e.firstName = firstName == null ? e.firstName : firstName;
                e.lastName = lastName == null ? e.lastName : lastName;
                e.useExtAuth = useExtAuthSource == null ? e.useExtAuth : useExtAuthSource;
                e.active = active == null ? e.active : active;
                return e;
            });
        }

        public void addGroup(final AdminGroupIfc group) throws SecurityModelException
        {
            change(s -> {
                entity(s).groups.add(get(s.groups, group.getId(), "group").id);
                return null;
            });
        }

        public void deleteGroup(final AdminGroupIfc group) throws SecurityModelException
        {
            change(s -> {
                entity(s).groups.remove(group.getId());
                return null;
            });
        }
    }

    static class Group extends Holder implements AdminGroupIfc, GroupIfc
    {
        Group(Entity e)
        {
            super(e);
        }

        Entity entity(SecurityStore store) throws SecurityModelException
        {
            return get(store.groups, id, "group");
        }

        public void update(final String displayName, final String extAuthGroupName, final Boolean active)
                throws SecurityModelException
        {
            change(s -> {
                Entity e = entity(s);
                e.displayName = displayName == null ? e.displayName : displayName;
                e.extAuthName = extAuthGroupName == null ? e.extAuthName : extAuthGroupName;
                e.active = active == null ? e.active : active;
                return e;
            });
        }

        public void delete() throws SecurityModelException
        {
            change(s -> {
                for (Entity user : s.users.values())
                    user.groups.remove(id);
                return s.groups.remove(entity(s).id);
            });
        }
    }

    static class Role implements AdminRoleIfc
    {
        private final Entity role;

        Role(Entity role)
        {
            this.role = role;
        }

        public int getId()
        {
            return role.id;
        }

        public String getName()
        {
            return role.name;
        }

        public String getDisplayName()
        {
            return role.displayName;
        }

        public void delete() throws SecurityModelException
        {
            change(s -> {
                for (Entity holder : s.users.values())
                    holder.roles.remove(role.id);
                for (Entity holder : s.groups.values())
                    holder.roles.remove(role.id);
                return s.roles.remove(get(s.roles, role.id, "role").id);
            });
        }
    }

    static class Domain implements AdminDomainIfc
    {
        private final int id;

        Domain(Entity domain)
        {
            this.id = domain.id;
        }

        public AdminUserIfc[] getAdministrableUsers() throws SecurityModelException
        {
            List<AdminUserIfc> list = new ArrayList<AdminUserIfc>();
            for (Entity e : current().users.values())
                if (e.domain == id)
                    list.add(new User(e, 0));
            return list.toArray(new AdminUserIfc[0]);
        }

        public AdminGroupIfc[] getAdministrableGroups() throws SecurityModelException
        {
            List<AdminGroupIfc> list = new ArrayList<AdminGroupIfc>();
            for (Entity e : current().groups.values())
                if (e.domain == id)
                    list.add(new Group(e));
            return list.toArray(new AdminGroupIfc[0]);
        }

        public AdminUserIfc createUser(final String name, final String password, final String firstName, final String lastName,
                final boolean useExtAuthSource, final boolean active) throws SecurityModelException
        {
            return new User(change(s -> {
                if (s.find(s.users, name) != null)
                    throw new SecurityModelException("User " + name + " already exists");
                s.checkPassword(password);
                Entity e = s.add(s.users, name);
                e.domain = id;
                e.password = password;
                e.firstName = firstName;
                e.lastName = lastName;
                e.useExtAuth = useExtAuthSource;
                e.active = active;
                return e;
            }), 0);
        }

        public AdminGroupIfc createGroup(final String name, final String displayName, final String extAuthGroupName,
                final boolean active) throws SecurityModelException
        {
            return new Group(change(s -> {
                if (s.find(s.groups, name) != null)
                    throw new SecurityModelException("Group " + name + " already exists");
                Entity e = s.add(s.groups, name);
                e.domain = id;
                e.displayName = displayName;
                e.extAuthName = extAuthGroupName;
                e.active = active;
                return e;
            }));
        }
    }

    static class Admin implements AdminIfc
    {
        public AdminDomainIfc[] getAdministrableDomains() throws SecurityModelException
        {
            List<AdminDomainIfc> list = new ArrayList<AdminDomainIfc>();
            for (Entity e : current().domains.values())
                list.add(new Domain(e));
            return list.toArray(new AdminDomainIfc[0]);
        }

        public AdminRoleIfc[] getAdministrableRoles() throws SecurityModelException
        {
            List<AdminRoleIfc> list = new ArrayList<AdminRoleIfc>();
            for (Entity e : current().roles.values())
                list.add(new Role(e));
            return list.toArray(new AdminRoleIfc[0]);
        }

        public AdminRoleIfc createRole(final String name, final String displayName) throws SecurityModelException
        {
            return new Role(change(s -> {
                if (s.find(s.roles, name) != null)
                    throw new SecurityModelException("Role " + name + " already exists");
                Entity e = s.add(s.roles, name);
                e.displayName = displayName;
                return e;
            }));
        }

        public void setPasswordPolicy(final int sessionExpirationPeriod, final boolean active, final int passwordExpirationPeriod,
                final int minPasswordLength, final int maxPasswordLength, final String passwordForbiddenChar,
                final boolean password1stCharNumeric, final boolean password1stCharAlpha) throws SecurityModelException
        {
            change(s -> {
                s.sessionExpiration = sessionExpirationPeriod;
                s.policyActive = active;
                s.passwordExpiration = passwordExpirationPeriod;
                s.minLength = minPasswordLength;
                s.maxLength = maxPasswordLength;
                s.forbiddenChars = passwordForbiddenChar;
                s.firstNumeric = password1stCharNumeric;
                s.firstAlpha = password1stCharAlpha;
                return null;
            });
        }
    }
}
