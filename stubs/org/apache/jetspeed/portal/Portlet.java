package org.apache.jetspeed.portal;

/**
 * Stand-in for the Jetspeed-1 portal's portlet: only its id.
 */
public interface Portlet
{
    String getID();
}
