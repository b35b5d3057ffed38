package org.apache.jetspeed.services.security.turbine;

import org.apache.jetspeed.services.rundata.JetspeedRunData;
import org.apache.jetspeed.services.rundata.JetspeedRunDataService;
import org.apache.jetspeed.services.security.LoginException;
import org.apache.turbine.services.TurbineBaseService;
import org.apache.turbine.services.TurbineServices;

/**
 * Stand-in for the Jetspeed-1 portal's Turbine authentication service: only the logout that the
 * project's service calls, which takes the user out of the current request's run data.
 */
public class TurbineAuthentication extends TurbineBaseService
{
    public void logout() throws LoginException
    {
        JetspeedRunData data = ((JetspeedRunDataService) TurbineServices.getInstance()
                .getService(JetspeedRunDataService.SERVICE_NAME)).getCurrentRunData();
        if (data != null)
        {
            data.setUser(null);
            data.save();
        }
    }
}
