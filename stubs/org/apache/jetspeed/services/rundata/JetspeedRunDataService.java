package org.apache.jetspeed.services.rundata;

import org.apache.turbine.services.TurbineBaseService;

/**
 * Stand-in for the Jetspeed-1 portal's run data service, registered with Turbine as
 * "RunDataService": the run data of the request the current thread serves, null outside one.
 */
public class JetspeedRunDataService extends TurbineBaseService
{
    public static final String SERVICE_NAME = "RunDataService";

    private static final ThreadLocal current = new ThreadLocal();

    public JetspeedRunData getCurrentRunData()
    {
        return (JetspeedRunData) current.get();
    }

    /** The portal stand-in sets the run data when a request starts and clears it (null) after. */
    public void setCurrentRunData(JetspeedRunData data)
    {
        current.set(data);
    }
}
