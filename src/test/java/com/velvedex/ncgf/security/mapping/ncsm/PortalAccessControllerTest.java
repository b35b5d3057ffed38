/*
 * Checks NetcoolPortalAccessController, looked up in the Turbine service registry. Users are
 * logged in through JetspeedSecurity, then checkPermission is asked about portlet p1, entry e1,
 * and a resource pairing them. A permission is granted by holding a Security Manager role whose
 * name joins a class tag, the object's id and the action with colons. Each login runs inside a
 * fresh request that is ended at once, and the user is read back from that request's run data.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import static org.junit.Assert.*;

import org.apache.jetspeed.om.profile.Entry;
import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.portal.Portlet;
import org.apache.jetspeed.services.JetspeedSecurity;
import org.apache.jetspeed.services.rundata.JetspeedRunData;
import org.apache.jetspeed.services.security.*;
import org.junit.*;

/** NetcoolPortalAccessController: permissions are roles named class:name:action. */
public class PortalAccessControllerTest
{
    @ClassRule
    public static final Portal PORTAL = new Portal();

    /**
     * Portlet and Entry take lambdas here, so each lambda supplies only the id that goes into the
     * role name.
     */
    private static final Portlet P1 = () -> "p1";
    private static final Entry E1 = () -> "e1";

    private static PortalAccessController access()
    {
        return Portal.service("PortalAccessController");
    }

    private static JetspeedUser login(String user, String password) throws Exception
    {
        JetspeedRunData data = Portal.newRequest();
        JetspeedSecurity.login(user, password);
        // The run data keeps the logged-in user after the request is cleared from the thread.
        Portal.endRequest();
        return data.getUser();
    }

    /** Each of the five forms (portlet p1, with a document, entry e1, with a document, resource e1|p1) answers granted. */
    private static void assertAllForms(boolean granted, JetspeedUser user, String action)
    {
        PortalAccessController access = access();
        String document = "doc";
        // Indexes in the failure message are: 0 portlet, 1 portlet with document, 2 entry, 3 entry
        // with document, 4 resource. The document argument must not change the answer.
        boolean[] answers = { access.checkPermission(user, P1, action), access.checkPermission(user, P1, action, document),
                access.checkPermission(user, E1, action), access.checkPermission(user, E1, action, document),
                access.checkPermission(user, new PortalResource(E1, P1), action) };
        for (int i = 0; i < answers.length; i++)
            assertEquals("form " + i, granted, answers[i]);
    }

    @Test
    public void eachFormIsGrantedByTheRoleOfItsClassNameAndAction() throws Exception
    {
        // Desktop is the group, and the three roles grant view on each class; for example
        // NCPORTAL_RESOURCE:e1|p1:view names the resource of entry e1 and portlet p1.
        Portal.user("viewer", "Desktop", "NCPORTAL_PORTLET:p1:view", "NCPORTAL_ENTRY:e1:view", "NCPORTAL_RESOURCE:e1|p1:view");
        JetspeedUser viewer = login("viewer", Portal.PW);
        assertAllForms(true, viewer, "view");
        assertAllForms(false, viewer, "edit");
        // the class is part of the name: the entry role does not grant a portlet of that id
        assertFalse(access().checkPermission(viewer, (Portlet) () -> "e1", "view"));
    }

    @Test
    public void adminHoldsEveryPermission() throws Exception
    {
        // No permission role is created for admin here, yet every form answers true, even for
        // edit.
        assertAllForms(true, login("admin", "netcool"), "edit");
    }

    @Test
    public void aMissingEntryOrPortletIsNullInTheResourceName() throws Exception
    {
        // A null side is written as null in the role name. So e1|null and null|p1 grant only those
        // half-resources, and the full pair e1|p1 is still refused.
        Portal.user("partial", "Desktop", "NCPORTAL_RESOURCE:e1|null:view", "NCPORTAL_RESOURCE:null|p1:view");
        JetspeedUser partial = login("partial", Portal.PW);
        assertTrue(access().checkPermission(partial, new PortalResource(E1, null), "view"));
        assertTrue(access().checkPermission(partial, new PortalResource(null, P1), "view"));
        assertFalse(access().checkPermission(partial, new PortalResource(E1, P1), "view"));
    }
}
