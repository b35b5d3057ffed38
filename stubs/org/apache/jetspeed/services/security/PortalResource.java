package org.apache.jetspeed.services.security;

import org.apache.jetspeed.om.profile.Entry;
import org.apache.jetspeed.portal.Portlet;

/**
 * Stand-in for the Jetspeed-1 portal's resource: an entry and a portlet, either may be null.
 */
public class PortalResource
{
    private final Entry entry;
    private final Portlet portlet;

    public PortalResource(Entry entry, Portlet portlet)
    {
        this.entry = entry;
        this.portlet = portlet;
    }

    public Entry getEntry()
    {
        return entry;
    }

    public Portlet getPortlet()
    {
        return portlet;
    }
}
