/*
 * Command-line tool that reads the administrator's current password from standard input, checks it
 * by logging in to the security manager web service, and writes an encrypted password into the
 * server.props configuration. In resync mode it keeps the checked current password, so the stored
 * copy is brought back in step; otherwise it asks for a new password, changes it in the security
 * manager first and then stores it. If reading input, logging in or changing the password fails,
 * the error is logged and the method returns before anything is written.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.config.GenericConfigRepository;
import com.velvedex.common.security.NetcoolUserSecurityMgr;
import com.velvedex.common.security.SecurityIfc;
import com.velvedex.common.security.SecurityModelException;
import com.velvedex.common.security.UserIfc;
import com.velvedex.common.util.Encrypt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class ResyncAdminUser {
    private boolean resync=false;
    private static Logger log = Logger.getLogger(ResyncAdminUser.class);
    
    public ResyncAdminUser(boolean resync) {
        this.resync=resync;
        
    }
    
    private String getWebServiceEndPoint() {
        String host = GenericConfigRepository.getProperty( "server.props", "security.host", "localhost" );
        String port = GenericConfigRepository.getProperty( "server.props", "security.port", "8077" );
        String proto = GenericConfigRepository.getProperty( "server.props", "security.protocol", "http" );
        return proto + "://" + host+":"+port+"/netcoolsecurity/NetcoolUserSecurityMgrSoapRqstIfc";
        
    }
    
    public void doit() {
        String         adminuser = GenericConfigRepository.getProperty( "server.props", "security.admin.userid", "admin" );
        System.out.println("Enter the current password of the user "+adminuser+" in Netcool/SecurityManager:");
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String currentPassword=null;
        try {
             currentPassword = br.readLine();
        }
        catch (IOException e) {
            log.error("Received an IOException while reading the user input: "+e.getMessage(), e);
            return;
        }
        
        
        String NCSM_WEB_ENDPOINT = getWebServiceEndPoint();
        System.out.println("Verifying the credentials of the user against Netcool/SecurityManager..");
        SecurityIfc nusm=null;
        UserIfc user=null;
        try {
            nusm = NetcoolUserSecurityMgr.getInstance(NCSM_WEB_ENDPOINT);
            // A successful login proves the entered password is current, and the returned UserIfc
            // is kept for updatePassword and logout later.
            user = nusm.login(1, adminuser, currentPassword);
        }
        catch (SecurityModelException e) {
            log.error("Failed to verify the credentials of the administrator user "+adminuser+": "+e.getMessage(), e);
            return;
        }
        System.out.println("Verification of user credentials done.");
        
        // Starting from the current password means resync mode stores the password just checked,
        // with no second prompt.
        String newpassword=currentPassword;
        if (resync==false) {
            System.out.println("Enter the new password of the user "+adminuser+":");
            try {
                newpassword = br.readLine();
            }
            catch (IOException e) {
                log.error("Received an IOException while reading the user input."+e.getMessage(),e);
                return;
            }
            
            try {
                // The security manager is changed before server.props, so a failed change leaves
                // the stored password as it was.
                user.updatePassword(newpassword);
            }
            catch (SecurityModelException e) {
                log.error("Failed to update the password of the user "+adminuser+" in Netcool/SecurityManager: "+e.getMessage(), e);
                return;
            }
            System.out.println("Successfully updated the password of the user "+adminuser+" in Netcool/SecurityManager.");
        }
        
        // The value is encrypted before it is stored, and this step is reached only after a
        // successful login and any requested change.
        GenericConfigRepository.setProperty( "server.props", "security.admin.password", new Encrypt().encrypt(newpassword));
        System.out.println("Successfully updated NGF server.props file.");
        try {
            // Failures here are only logged, because server.props has already been written by this
            // point.
            nusm.logout(user);
            br.close();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        
        


    }
    
    public static void main(String args[]) {
        ResyncAdminUser ui=null;
        // Resync mode needs exactly one argument equal to "resync", ignoring case; any other
        // arguments lead to the new-password prompt.
        if (args.length==1 && args[0].equalsIgnoreCase("resync"))
            ui=new ResyncAdminUser(true);
        else
            ui=new ResyncAdminUser(false);
        ui.doit();
    }
    
}
