package org.apache.jetspeed.om.security;

/**
 * Stand-in for the Jetspeed-1 portal's role type: only the members the project calls.
 */
public interface Role
{
    String getId();

    String getName();
}
