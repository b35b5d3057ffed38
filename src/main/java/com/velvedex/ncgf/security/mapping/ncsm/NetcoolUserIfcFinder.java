package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.security.AdminUserIfc;
import com.velvedex.common.security.SecurityModelException;
import com.velvedex.common.security.UserIfc;
import com.velvedex.ncgf.security.UserIfcCache;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.services.rundata.JetspeedRunData;
import org.apache.jetspeed.services.rundata.JetspeedRunDataService;
import org.apache.log4j.Logger;
import org.apache.turbine.services.ServiceBroker;
import org.apache.turbine.services.TurbineServices;

/**
 * Determines the right UserIfc. 
 * The right UserIfc is retrieved in three stages:
 * <OL>
 * <LI>(default) First try to get the User via a call to the admin interface.
 * <LI>Fallback : Check for the UserIfc of the JetspeedUser in the current RunData.
 * <LI>Fallback : Check for existance of UserIfc in cache. The cache is populated with UserIfc
 *    by calls to find the user as well as to addUser(id, userIfc).
 * </OL>
 */
public class NetcoolUserIfcFinder {
    private static Logger log = Logger.getLogger(NetcoolRoleManagement.class);
    private UserIfcCache userCache = null;

	private static NetcoolUserIfcFinder instance = null;

	//just to avoid construction
	private NetcoolUserIfcFinder() {
	}
	
	/**
	 * Return the instance for this NetcoolUserLoader
	 */
	public static synchronized NetcoolUserIfcFinder getInstance() {
		if (instance == null) {
			instance = new NetcoolUserIfcFinder();
            // the userCache holds the UserIfc found via the admin interface or RunData
            instance.userCache = UserIfcCache.getInstance(UserIfcCache.DEFAULT_CACHE_CULL_IN_MS, UserIfcCache.DEFAULT_DATA_TIME_TO_LIVE_IN_MINUTES);

		}
		return instance;
	}
	


	/**
	 * Tries to get the UserIfc by making a call to the 
	 * admin interface.
	 */
	public UserIfc getUserIfcFromAdmin(String userId) {
		try {
			AdminUserIfc uifc = NetcoolUserManagement.getUser(userId);
			if (uifc!=null) {
				NetcoolJetspeedUser jetspeedUser = new NetcoolJetspeedUser(uifc);
				if (jetspeedUser!=null) {
					return jetspeedUser.getUserIfc();
				} else
					log.warn("NetcoolJetspeedUser could not be created from AdminUserIfc for <"+userId+">");
			} else
				log.warn("AdminUserIfc could not be found for <"+userId+">");

		} catch (SecurityModelException e) {
			log.warn("Could not get user via admin interface", e);
		}
		
		return null;
	}


	// reads the UserIfc of the JetspeedUser in the current RunData
    public UserIfc getUserIfcFromRunData() {
        UserIfc user=null;
        ServiceBroker sb = TurbineServices.getInstance();
        if (sb!=null) {
            JetspeedRunDataService  runDataService =
                (JetspeedRunDataService)sb.getService("RunDataService");
            if (runDataService!=null) {
                JetspeedRunData rundata = runDataService.getCurrentRunData();
                if (rundata!=null) {
                    JetspeedUser jsUser = rundata.getJetspeedUser();
                    if (jsUser!=null && jsUser instanceof NetcoolJetspeedUser) {
                        user=((NetcoolJetspeedUser)jsUser).getUserIfc();
                        log.debug("got user from jsUser: <"+user+">");
                        // to get the user in cache when they will need it
                        if (user!=null) {
                            if (user.getName()!=null) {
                                userCache.put(user.getName(),user);
                            } else
                                log.warn("Found UserIfc with id <"+user.getId()+"> has null name - cannot cache");
                        } else if (user==null)
                            log.warn("Unable to find user though jUser");
                    } else if (jsUser==null)
                        log.debug("jsUser is NULL");
                    else if (!(jsUser instanceof NetcoolJetspeedUser))
                        log.debug("jsUser is no an instance of "+NetcoolJetspeedUser.class.getName());
                }
                else
                    log.debug("RunData is NULL");
            }
            else
                log.debug("runDataService is NULL");
        }
        else
            log.debug("serviceBroker is NULL");
        return user;
    }
    
    
    private UserIfc getUserIfcFromCache(String userId) {
        UserIfc user = userCache.get(userId);
        if (user!=null) {
            if (user.getName().equals(userId)) {
                return user;
            }
        }
        return null;
    } 
    
    
	/**
	 * Used to retrieve the UserIfc.
	 * 
	 */
	public UserIfc getUser(String userId) {
		UserIfc user=null;

        // try admin
        user = getUserIfcFromAdmin(userId);
        if (user!=null) {
			log.debug("Found user via admin interface");
            userCache.put(userId,user);
            return user;
		}
		
        // try rundata: only the requested user
        user = getUserIfcFromRunData();
        if (user!=null && userId.equals(user.getName())) {
			log.debug("Found user via RunData");
            userCache.put(userId,user);
            return user;
		}
        // try cache
        user = getUserIfcFromCache(userId);
        if (user!=null) {
			log.debug("Found user via cache");
            userCache.put(userId,user);
            return user;
		}
		
		log.warn("Could not find user via admin interface, rundata or cache");
		return null;
	}

    
    public void addUser(String id, UserIfc user) {
        userCache.put(id, user);
    }


}
