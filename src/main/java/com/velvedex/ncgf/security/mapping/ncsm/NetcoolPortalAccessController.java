/*
 * Answers Jetspeed permission checks by handing each one to the UserIfc carried by a
 * NetcoolJetspeedUser. Each checkPermission overload picks one of the three resource-class
 * constants and builds a resource name from the entry or portlet. isPrivileged then asks the
 * user's UserIfc and turns any exception from that check into a denial. The service-lifecycle
 * methods only keep a name and a broker: the init and shutdown methods do nothing, and getInit
 * always reports true.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.security.UserIfc;

import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.jetspeed.om.profile.Entry;
import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.portal.Portlet;
import org.apache.jetspeed.services.security.PortalAccessController;
import org.apache.jetspeed.services.security.PortalResource;
import org.apache.log4j.Logger;
import org.apache.turbine.services.InitableBroker;
import org.apache.turbine.services.ServiceBroker;

/**
 * NetcoolPortalAccessController provides methods for checking the users access
 * to resources.
 *
 */
public class NetcoolPortalAccessController implements PortalAccessController
{

    /**
     * Resource-class strings passed to UserIfc.isPrivileged, so the same id can be judged
     * differently as an entry, as an entry/portlet pair or as a portlet.
     */
    public static final String ENTRY_TYPE = "NCPORTAL_ENTRY";
    public static final String RESOURCE_TYPE = "NCPORTAL_RESOURCE";
    public static final String PORTLET_TYPE = "NCPORTAL_PORTLET";

    private static Logger log = Logger.getLogger(NetcoolPortalAccessController.class);

    String name = "";

    ServiceBroker serviceBroker = null;

    //-----------------------------------------------------------------------------

    public NetcoolPortalAccessController()
    {
    }

    public boolean checkPermission(JetspeedUser user, Entry entry, String action)
    {
        // The entry must be non-null, since its id is read before any check.
        return isPrivileged(user, ENTRY_TYPE, entry.getId(), action);
    }

    public boolean checkPermission(JetspeedUser user, Entry entry, String action, String document)
    {
        // The document argument is ignored, so this gives the same answer as the three-argument
        // entry overload.
        return isPrivileged(user, ENTRY_TYPE, entry.getId(), action);
    }

    public boolean checkPermission(JetspeedUser user, PortalResource resource, String action)
    {
        Entry entry = resource.getEntry();
        // A missing entry or portlet becomes the text "null" in the name, e.g. entry "e1" with no
        // portlet gives "e1|null".
        String entryId = (entry == null ? null : entry.getId());
        Portlet portlet = resource.getPortlet();
        String portletId = (portlet == null ? null : portlet.getID());
        return isPrivileged(user, RESOURCE_TYPE, (entryId + "|" + portletId), action);
    }

    public boolean checkPermission(JetspeedUser user, Portlet portlet, String action)
    {
        return isPrivileged(user, PORTLET_TYPE, portlet.getID(), action);
    }

    public boolean checkPermission(JetspeedUser user, Portlet portlet, String action, String document)
    {
        return isPrivileged(user, PORTLET_TYPE, portlet.getID(), action);
    }

    private boolean isPrivileged(JetspeedUser user, String resourceClass, String resourceName, String action)
    {
        // get the UserIfc from the NetcoolJetspeedUser
        UserIfc userIfc = ((NetcoolJetspeedUser) user).getUserIfc();
        boolean retCode = false;
        try
        {
            retCode = userIfc.isPrivileged(resourceClass, resourceName, action);
        }
        catch (Exception e)
        {
            // A failing check is logged and retCode stays false, so errors deny access.
            log.error(e.getMessage(), e);
        }
        return retCode;
    }

    public Configuration getConfiguration()
    {
        return null;
    }

    public Properties getProperties()
    {
        // A new empty Properties object is returned on each call.
        return new Properties();
    }

    public String getName()
    {
        return name;
    }

		public void setName(String name) {
			this.name = name;
		}

    public void setServiceBroker(ServiceBroker serviceBroker)
    {
        this.serviceBroker = serviceBroker;
    }

    public boolean getInit()
    {
        return true;
    }

    public void setInitableBroker(InitableBroker initableBroker)
    {
    }

    public void init()
    {
    }

    public void init(Object conf)
    {
    }

    public void shutdown()
    {
    }
}
