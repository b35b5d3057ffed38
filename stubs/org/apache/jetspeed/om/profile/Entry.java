package org.apache.jetspeed.om.profile;

/**
 * Stand-in for the Jetspeed-1 portal's layout entry: only its id.
 */
public interface Entry
{
    String getId();
}
