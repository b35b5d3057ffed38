package com.velvedex.ncgf.security.anttask;

import bsh.EvalError;
import bsh.Interpreter;

import com.velvedex.common.config.GenericConfigRepository;
import com.velvedex.common.security.AdminDomainIfc;
import com.velvedex.common.security.AdminGroupIfc;
import com.velvedex.common.security.AdminIfc;
import com.velvedex.common.security.AdminRoleIfc;
import com.velvedex.common.security.AdminUserIfc;
import com.velvedex.common.security.NetcoolUserSecurityMgr;
import com.velvedex.common.security.UserIfc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.HashMap;

import org.apache.jetspeed.services.JetspeedSecurity;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Invokes a beanscript from the mach AntTask class
 * which provides contextutal info about the beanscript to be invoked.
 * This method will reduce the amount of custom code in the mach AntTask class.
 *
 * In addition to all the features of the superclass (Task), this GenericAntTask
 * has some special methods to help the process of building beanscripts.
 *
 * This class contains some generic methods to load the admin ifc objects
 * from the sm server and configure the java environment prior to executing
 * that dynamically created beanscript code.
 *
 */
public abstract class GenericAntTask extends Task {
	public static final int CREATE_USER = 101;
	public static final int DELETE_USER = 102;
	public static final int MODIFY_USER = 103;
	public static final int CREATE_GROUP = 204;
	public static final int DELETE_GROUP= 205;
	public static final int MODIFY_GROUP = 206;
	public static final int CREATE_ROLE = 306;
	public static final int DELETE_ROLE = 307;
	public static final int USERGROUPROLE= 408;
	public static final int GROUPROLE = 509;

	int op = 0; // the operation to perform
	String action = null;
	boolean verbose = true;
	// set by the first init, like the login below, so every later task has them too
	static String username = null;
	static String password = null;
	static String server = null; 	// ex: http://localhost
	String webserviceLocation = "/webservice";
	String sm_host = null; 	// ex: localhost
	int sm_port = 0;				// ex: 8080
	int refreshTimeInSec = 30; // time in seconds for the cache of roles
	String sm_proto = null;		// ex: http
	static String script = null;
	static Interpreter bsh = null;
	static String propsdir = null;

	// We want to load these ONCE, as expensive
  private static UserIfc adminuser = null;
  private static AdminIfc adminIfc = null;
  private static AdminDomainIfc[] domains = null;
  private static AdminDomainIfc domain = null;
  private static HashMap userMap = null;
  private static HashMap roleMap = null;
  private static HashMap groupMap = null;
	/**
	 * These statics are shared by every task in the JVM. The first init's login, interpreter and
	 * maps are reused by all later tasks, whatever credentials those tasks set.
	 */
	private static boolean init = false;
	private static boolean isSameJVMasNGF = false; //Check if running in the same JVM

	public String getFullyQualifiedUrl() {
		if (!(getServer().startsWith("http://") || getServer().startsWith("https://"))) {
			return "http://" + getServer() + getWebserviceLocation() + "/AxisServlet";
		} else {
			return getServer() + getWebserviceLocation() + "/AxisServlet";
		}
	}
	public String getServer() {return server;}
	public String getWebserviceLocation() {return webserviceLocation;}

	/**
	 * loads the security manager info, the admin objects and the bean shell once
	 */
	public void init() {
		if (!init) {
			sysprint("GenericAntTask: initializing...");
			getSecurityServerInfo();
			initUserAdminIfc();
			initBeanShell();
			init = true;
		}
	}
	public void setWebserviceLocation(String webserviceLocation)
	{
		this.webserviceLocation = webserviceLocation;
	}

	public void setAction(String action) {
		this.action = action;
	}
	public void setVerbose(boolean b) {
		verbose = b;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUsername() {
		return username;
	}
	public void setPassword(String password){
		this.password = password;
	}
	public String getPassword(){
		return password;
	}
	public void setServer(String server) {
		this.server = server;
	}

	public abstract void determineOperation() throws BuildException;
	public abstract StringBuffer generateBeanscript() throws BuildException;

	public void execute() throws BuildException {
		determineOperation();
		executeMain();
	}

	private void executeMain() throws BuildException {
		if (this.verbose) sysprint("AntTask Starting...");
		executeScript();
		if (this.verbose) sysprint("AntTask Completed.");
	}

	private void getSecurityServerInfo() throws BuildException {
		// Any value given to setServer is overwritten here. Without the system property "ngfhost",
		// init fails with a BuildException.
		server = System.getProperty("ngfhost");
		if (null == server) {
			String s =  "Error! ngfhost property was never specified for this project.\nUnable to determine location of security manager.";
			sysprint(s);
			throw new BuildException(s);
		}

		// If server.props lacks these keys, the defaults are localhost, 8080, http and 30 seconds.
		sm_host = GenericConfigRepository.getProperty("server.props", "security.host", "localhost");
		sm_port = GenericConfigRepository.getIntegerProperty("server.props", "security.port", 8080);
		sm_proto = GenericConfigRepository.getProperty("server.props", "security.protocol", "http");
		refreshTimeInSec = GenericConfigRepository.getIntegerProperty("server.props", "security.rolecache.refreshTimeInSec", 30);

		sysprint("sm_host set to " + sm_host);
		sysprint("sm_port set to " + sm_port);
		sysprint("sm_proto set to " + sm_proto);

	}

	private void initUserAdminIfc() throws BuildException {
		if (null == sm_host || sm_port < 1) {
			String s =  "Error! Location information for security manager is incomplete.\nPlease update your $NCHOME/etc/sm/server.props.";
			sysprint(s);
			throw new BuildException(s);
		}

		String URL = sm_proto + "://"  + sm_host + ":" + sm_port + "/netcoolsecurity/NetcoolUserSecurityMgrSoapRqstIfc";
		// The project properties "username" and "password" replace any credentials set through the
		// setters.
		username = getProject().getProperty("username");
		password = getProject().getProperty("password");
		try {
  	    	// obtain object reference
			adminuser = NetcoolUserSecurityMgr.getInstance(URL).login(1, username, password);
	    	adminIfc = adminuser.getAdminIfc();

	    	// probably a good idea to at least list available domains
	    	domains = adminIfc.getAdministrableDomains();
	    	// Only the first administrable domain is used. Groups and users come from it, and
	    	// roles come from adminIfc. An empty array throws here and is reported as a login
	    	// failure.
	    	domain = domains[0];
	    	AdminRoleIfc[] roles = adminIfc.getAdministrableRoles();
	    	roleMap = new HashMap();
	    	for (int i = 0; i < roles.length; i++) {
	    		// Maps are keyed by name, so a duplicate name keeps the last object.
	    		roleMap.put(roles[i].getName(), roles[i]);
	    		//use name for key
	    	}

	    	AdminGroupIfc[] groups = domain.getAdministrableGroups();
	    	groupMap = new HashMap();
 	    	for (int i = 0; i < groups.length; i++) {
	    		groupMap.put(groups[i].getName(),  groups[i]);
	    		//use name for key
	    	}

	    	AdminUserIfc[] users = domain.getAdministrableUsers();
	    	userMap = new HashMap();
 	    	for (int i = 0; i < users.length; i++) {
	    		userMap.put(users[i].getName(), users[i]);
	    		//use name for key
	    	}

   		} catch (Exception e) {
			String s =  "Received exception while getting reference to user interface.\nCould not log into Security Manager - fix host/port in $NCHOME/etc/sm/server.props or\nusername/password in your ant .xml file:" + e.getMessage();
			sysprint(s);
            e.printStackTrace();
			throw new BuildException(s);
    	}

		// This is a probe. If getRoles succeeds, the task is running in the server's JVM; any
		// exception only means a separate JVM and is not fatal.
		try {
    		//Check if we are running in the same JVM as NGF server
			JetspeedSecurity.getRoles();	
			isSameJVMasNGF = true;
			sysprint("GenericAntTask: mach ant running same JVM as NGF server");
		} catch (Exception ex) {
			sysprint("INFO: mach ant is running in a separate JVM from NGF server. The changes done by mach ant may" +
				" not be available in NGF GUI automatically. You can either click Resynch ALL button in the GUI or run " +
				"mach ant as same JVM as NGF server: put the scripts under $NCHOME/etc/guifoundation/antonce and " +
				"restart NGF server");
		}

	}

	/**
	 * start up the bean shell
	 */
	private void initBeanShell() {
		sysprint("GenericAntTask:initBeanShell..");
		StringReader reader = new StringReader(getSupportScript());
		PrintStream out = new PrintStream(System.out);
		// Interpreter error output goes to stderr, and lines containing "// Error:" are also
		// copied to stdout.
		GreppingPrintStream err = new GreppingPrintStream(System.err,
        		System.out, "// Error:");
		bsh = new Interpreter(reader, out, err, false);
		try {
			if (null != adminuser) {
			    bsh.set("adminuser", adminuser);
			}

      		if(adminIfc == null) {
      			throw new BuildException("Exception: cannot get Admin User -- please verify if the correct user/pass for admin is configured correctly!");
      		} else {
      		   bsh.set("adminIfc", adminIfc);
      		}
			bsh.set("domain", domain);
			bsh.set("userMap", userMap);
			bsh.set("roleMap", roleMap);
			bsh.set("groupMap", groupMap);
			bsh.set("isSameJVMasNGF", isSameJVMasNGF);
			bsh.set("refreshTimeInSec", refreshTimeInSec);
		    bsh.set("getBshPrompt()", "secmgr> ");

		} catch (EvalError e) {
			String s = "Error! EvalError while setting beanshell environs.";
			sysprint(s);
			throw new BuildException(s);
		}
		// The support script runs once here, after the variables are bound, so it and every later
		// generated call can use them.
		bsh.run();
	}

	/**
	 * Each execute evaluates the subclass's generated text in the one shared interpreter. An
	 * EvalError becomes a BuildException that carries the script text.
	 */
	private void executeScript() {
		StringBuffer sb = generateBeanscript();
		String toExec = sb + "";
		try {
			bsh.eval(toExec);
		} catch (EvalError ee) {
			String s2 = "Error! EvalError eval command " + toExec;
			sysprint(s2);
			throw new BuildException(s2);
		}
	}

	/**
	 * helper subroutine
	 */
	private String getSupportScript() throws BuildException {
		// The script is held in a static field, so the file is read once per JVM and later edits
		// to it are not picked up.
		if (this.script != null) return this.script;
		StringBuffer scriptBuffer = new StringBuffer();


		String ngfhome = System.getProperty("ngfhome");
		String ssp = ngfhome + File.separator + "conf" + File.separator + "smprovision.bsh";
		sysprint("loading supportScript from " + ssp);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(ssp));
			while (br.ready()) {
				scriptBuffer.append(br.readLine()).append("\n");
			}
			br.close();
		} catch (FileNotFoundException fnfe) {
			String s = "Error! smprovision.bsh is missing from $MACH_HOME/conf!";
			sysprint(s);
			throw new BuildException(s);
		} catch(IOException ioe) {
			String s = "Error! I/O error while reading in smprovision.bsh from $MACH_HOME/conf";
			sysprint(s);
			throw new BuildException(s);
		}
		this.script = scriptBuffer.toString();
		return this.script;
	}

	/**
	 * helper subroutine
	 */
	public void sysprint (String s) {
		// All messages, including those printed before a BuildException, appear only when verbose
		// is true.
		if (verbose) System.out.println(s);
	}

	/**
	 * produce a new user hash with all users refreshed into objects
	 */
	public void refreshUserIfcObjs() {
		if (!init) {
			init();
		}

		try {
			AdminUserIfc[] users = domain.getAdministrableUsers();
			userMap = new HashMap();
		 	for (int i = 0; i < users.length; i++) {
		    	userMap.put(users[i].getName(), users[i]);
		    	//use name for key
	     	}
	  		bsh.set("userMap", userMap);
        } catch (Exception e) {
    		sysprint("GenericAntTask.Failed to refreshUserIfcObjs " + e);
            e.printStackTrace();
        }
	}

	/**
	 * produce a new role hash with all roles refreshed into objects
	 */
	public void refreshRoleIfcObjs() {
		if (!init) {
			init();
		}

		try {
	    	AdminRoleIfc[] roles = adminIfc.getAdministrableRoles();
	    	roleMap = new HashMap();
		 	for (int i = 0; i < roles.length; i++) {
		    	roleMap.put(roles[i].getName(), roles[i]);
		    	//use name for key
	     	}
	  		bsh.set("roleMap", roleMap);
        } catch (Exception e) {
    		sysprint("GenericAntTask: Failed to refreshRoleIfcObjs " + e);
            e.printStackTrace();
        }
	}

	/**
	 * produce a new group hash with all groups refreshed into objects
	 */
	public void refreshGroupIfcObjs() {
		if (!init) {
			init();
		}

		try {
			AdminGroupIfc[] groups = domain.getAdministrableGroups();
	    	groupMap = new HashMap();
		 	for (int i = 0; i < groups.length; i++) {
		    	groupMap.put(groups[i].getName(), groups[i]);
		    	//use name for key
	     	}
	  		bsh.set("groupMap", groupMap);
        } catch (Exception e) {
    		sysprint("GenericAntTask: Failed to refreshGoupsIfcObjs " + e);
            e.printStackTrace();
        }
	}

	/**
	 * A PrintStream that writes everything to its own stream and copies printed lines containing
	 * the pattern to a second stream. Only the two println overloads are checked.
	 */
	static class GreppingPrintStream extends PrintStream {

			String patternToGrepFor;
			PrintStream greppedOutputPrintStream;

			GreppingPrintStream (OutputStream output, OutputStream greppedOutputStream, String patternToGrepFor) {
					super(output);
					this.patternToGrepFor = patternToGrepFor;
					greppedOutputPrintStream = new PrintStream(greppedOutputStream);
			}

			public void println(String str) {
					super.println(str);
					if (str.indexOf(patternToGrepFor) != -1) {
							greppedOutputPrintStream.println(str);
					}
			}

			public void println(Object x) {
					super.println(x);
					// Concatenating with "" turns a null argument into "null" instead of throwing.
					if ((x+"").indexOf(patternToGrepFor) != -1) {
							greppedOutputPrintStream.println(x);
					}
			}
	}
}
