/*
 * Turns password and session settings given as Ant attributes into one beanscript call,
 * authentication(...), for the bean shell that GenericAntTask sets up. GenericAntTask.execute
 * calls determineOperation, then evaluates the buffer returned by generateBeanscript. The call's
 * arguments keep a fixed order that matches the fields.
 */
package com.velvedex.ncgf.security.anttask;

import org.apache.tools.ant.BuildException;

/**
 * Invokes a beanscript from the mach AntTask class
 * which modifies our password configuration
 */
public class AuthenticationAntTask extends GenericAntTask {
	/**
	 * These defaults are used for any attribute the Ant build leaves unset.
	 */
	int sessionExpirationPeriod = 30;
	boolean active = true;
	int passwordExpirationPeriod = 30;
	int minPasswordLength = 4;
	int maxPasswordLength = 8;
	String passwordForbiddenChar = "";
	boolean password1stCharNumeric = false;
	boolean password1stCharAlpha = false;

	public void setSessionExpirationPeriod(int sessionExpirationPeriod) {
		this.sessionExpirationPeriod = sessionExpirationPeriod;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setPasswordExpirationPeriod(int passwordExpirationPeriod) {
		this.passwordExpirationPeriod = passwordExpirationPeriod;
	}

	public void setMinPasswordLength(int minPasswordLength) {
		this.minPasswordLength = minPasswordLength;
	}

	public void setMaxPasswordLength(int maxPasswordLength) {
		this.maxPasswordLength = maxPasswordLength;
	}

	public void setPasswordForbiddenchar(String passwordForbiddenChar) {
		this.passwordForbiddenChar = passwordForbiddenChar;
	}

	public void setPassword1stCharNumeric(boolean password1stCharNumeric) {
		this.password1stCharNumeric = password1stCharNumeric;
	}

	public void setPassword1stCharAlpha(boolean password1stCharAlpha) {
		this.password1stCharAlpha = password1stCharAlpha;
	}

	/**
	 * There is only one operation here, so nothing is chosen before execute evaluates the script.
	 */
	public void determineOperation() throws BuildException {
		// no-op
	}

	/**
	 * builds the authentication(...) beanscript call from the configured values
	 */
	public StringBuffer generateBeanscript() throws BuildException {
		// With every default unchanged, the result is
		// authentication(30,true,30,4,8,"",false,false); followed by a newline.
		StringBuffer sb = new StringBuffer();
		sb.append("authentication(");
		sb.append(sessionExpirationPeriod);
		sb.append(",");
		sb.append(active);
		sb.append(",");
		sb.append(passwordExpirationPeriod);
		sb.append(",");
		sb.append(minPasswordLength);
		sb.append(",");
		sb.append(maxPasswordLength);
		sb.append(",");
		// The forbidden characters are the only string argument, so only they are quoted.
		sb.append("\"");
		// escaped for the script's string literal, so a quote or backslash is forbidden as given
		sb.append(passwordForbiddenChar.replace("\\", "\\\\").replace("\"", "\\\""));
		sb.append("\",");
		sb.append(password1stCharNumeric);
		sb.append(",");
		sb.append(password1stCharAlpha);
		sb.append(");\n");
		return sb;
	}
}
