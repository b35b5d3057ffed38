/*
 * Stand-in for the remote Security Manager, a sign-in service that is not rebuilt here. Every
 * endpoint URL reaches the one store of SecurityStore; signed-in sessions live in this JVM only.
 */

package com.velvedex.common.security;

import java.util.HashSet;
import java.util.Set;

/** The Security Manager's client entry point: signs users in and out of the store. */
public class NetcoolUserSecurityMgr implements SecurityIfc
{
    private static final Set<Long> sessions = new HashSet<Long>();
    private static long lastSession = 0;

    /** Any endpoint URL gives the same store. */
    public static SecurityIfc getInstance(String url)
    {
        return new NetcoolUserSecurityMgr();
    }

    public UserIfc login(int domainId, String username, String password) throws SecurityModelException
    {
        SecurityStore store = SecurityStore.current();
        if (!store.domains.containsKey(domainId))
            throw new SecurityModelException("Unknown domain " + domainId);
        SecurityStore.Entity user = store.find(store.users, username);
        if (user == null || user.domain != domainId)
            throw new SecurityModelException("Unknown user " + username);
        if (!user.password.equals(password))
            throw new SecurityModelException("Wrong password for user " + username);
        if (!user.active)
            throw new SecurityModelException("User " + username + " is not active");
        synchronized (sessions)
        {
            sessions.add(++lastSession);
            return new SecurityStore.User(user, lastSession);
        }
    }

    public void logout(UserIfc user) throws SecurityModelException
    {
        long session = user instanceof SecurityStore.User ? ((SecurityStore.User) user).session : 0;
        synchronized (sessions)
        {
            if (!sessions.remove(session))
                throw new SecurityModelException("User " + user.getName() + " is not logged in");
        }
    }
}
