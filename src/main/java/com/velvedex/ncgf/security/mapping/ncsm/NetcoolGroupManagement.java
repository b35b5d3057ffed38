package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.security.AdminGroupIfc;
import com.velvedex.common.security.SecurityModelException;

/**
 * Looks up Security Manager groups in the user cache.
 */
public class NetcoolGroupManagement
{
    /** The first cached group with exactly this name, or null. */
    public static AdminGroupIfc getSMGroup(String name) throws SecurityModelException
    {
        AdminGroupIfc[] groups = NetcoolUserCache.getInstance().getAllGroupsFromCache();
        if (groups != null)
        {
            for (int i = 0; i < groups.length; i++)
                if (groups[i].getName().equals(name))
                    return groups[i];
        }
        return null;
    }
}
