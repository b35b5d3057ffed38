/*
 * Permission checks for a portlet, an entry or both, optionally naming an owner.
 */
package org.apache.jetspeed.services.security;

import org.apache.jetspeed.om.profile.Entry;
import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.portal.Portlet;
import org.apache.turbine.services.Service;

/** Stand-in for the Jetspeed-1 portal's access controller service interface. */
public interface PortalAccessController extends Service
{
    String SERVICE_NAME = "PortalAccessController";

    boolean checkPermission(JetspeedUser user, Portlet portlet, String action);

    boolean checkPermission(JetspeedUser user, Portlet portlet, String action, String owner);

    boolean checkPermission(JetspeedUser user, Entry entry, String action);

    boolean checkPermission(JetspeedUser user, Entry entry, String action, String owner);

    boolean checkPermission(JetspeedUser user, PortalResource resource, String action);
}
