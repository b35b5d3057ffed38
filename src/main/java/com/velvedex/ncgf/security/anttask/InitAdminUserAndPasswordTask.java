package com.velvedex.ncgf.security.anttask;

import com.velvedex.common.util.Encrypt;
import com.velvedex.common.util.NetcoolError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * initialized admin user and password. Property name="username" and property name="password".
 */
public class InitAdminUserAndPasswordTask extends Task
{
    /**
     * Defaults to true. Ant calls init before it applies attributes, so setVerbose cannot silence
     * the messages printed during init.
     */
    private boolean verbose = true;

    public InitAdminUserAndPasswordTask()
    {
    }

    /** Let ant to initialize this task */
    public void init()
    {
        initUserAdminAndPassword();
    }

    public void sysprint(String msg)
    {
        if (verbose)
            System.out.println(msg);
    }

    public void setVerbose(boolean b)
    {
        verbose = b;
    }

    /** initialize admin username and password
     */
    private void initUserAdminAndPassword()
    {
        // server.props is read once for each property. If the file is missing, both values come
        // back as empty strings.
        String accusername = getPropertiesFromServerPropsFile().getProperty("sm.security.admin.userid", "");


        if (accusername.equalsIgnoreCase(""))
        {
            sysprint("username could not be retrieved");
        }
        else
        {
            sysprint("admin tasks username: <"+accusername+">");
        }
        Project prj = getProject();
        // Project.setProperty replaces an earlier value of the same name unless that value is a
        // user property, and it is called here even when the name is empty.
        prj.setProperty("username", accusername);

        String epass = getPropertiesFromServerPropsFile().getProperty("sm.security.admin.password", "");
        if (epass.equalsIgnoreCase(""))
        {
          sysprint("encrypted password could not be retrieved");
        }
        // decrypt runs even when no encrypted value was found.
        Encrypt eObj = new Encrypt();
        String password = eObj.decrypt(epass);

        prj.setProperty("password", password);
        
        // Only whether the password is empty is printed, never its text.
        sysprint ("username: <"+accusername+"> password: " + (password.equalsIgnoreCase("") ? "empty" : "decrypted"));
    }

    
    /**
     * returns a populated Properties object from the server.props
     * file
     * @return the populated Properties object
     * @exception NetcoolError
     */
    
    public  Properties getPropertiesFromServerPropsFile() throws NetcoolError
    {
        // Propery object to be populated
        Properties prop = new Properties();
 
        try {
	
            // Build the file path
            String nchome = System.getProperty("nchome",".");
            // The path is <nchome>/etc/sm/server.props, where nchome is the system property or "."
            // when it is absent.
            StringBuffer buff = new StringBuffer(nchome);
            buff.append(File.separator);
            buff.append("etc");
            buff.append(File.separator);
            buff.append("sm");
            buff.append(File.separator);
            buff.append("server.props");

            sysprint("Now looking for "+buff.toString());

            // Read the contents of the file and load them in the 
            // Properties object.
            FileInputStream in = new FileInputStream(buff.toString());
            prop.load(in);
            in.close();
        } 
        catch (FileNotFoundException fnf) 
        {
                // A missing or unreadable file is only printed to stdout. The caller gets an empty
                // or partly loaded Properties object, and nothing is thrown.
                fnf.printStackTrace(System.out);
        }
        catch (IOException ioe)
        {
                ioe.printStackTrace(System.out);
        }

        // Return the properties object

        return prop;
    }

}
