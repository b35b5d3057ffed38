package org.apache.jetspeed.om.security;

/**
 * Stand-in for the Jetspeed-1 portal's user type (Jetspeed-1 is served by no registry): only the
 * member the project and the portal stand-in call.
 */
public interface JetspeedUser
{
    String getUserName();
}
