package com.velvedex.common.config;

import com.velvedex.common.util.Debug;
import com.velvedex.common.util.NetcoolError;
import com.velvedex.common.util.NetcoolException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Reads and writes product properties files kept in the props directory.
 */

public class GenericConfigRepository {

    protected static Properties systemProps;

    protected static Hashtable propertiesCache = new Hashtable();

    // the time the cache was last reloaded
    protected static long lastReloadTime = 0;

    // the time period in mS after which the cache is considered dirty
    // i.e. 30 seconds.
    protected final static int reloadPeriod = 30000;

    /**
     * Retrieve a integer value of a named property for a particular product
     * from the config repository.
     * 
     * @param product The name of the product this property is defined for.
     * @param key The name of the property. The key should be entered without
     *        any spaces.
     * @return The int of value for this property. The 'product' parameter will
     *         be prefixed to the key.
     */
    private static int getIntegerPropertyByProduct(String product, String filename, String key, int defaultInt) {
        String result = getPropertyByProduct(product, filename, key, "" + defaultInt);

        try {
            return (Integer.valueOf(result).intValue());
        } catch (NumberFormatException nfe) // This is just precautionary.
        {
            return defaultInt;
        }
    }

    /**
     * Retrieve a string value of a named property for a particular product from
     * the config repository.
     * 
     * @param product The name of the product this property is defined for.
     * @param key The name of the property. The key should be entered without
     *        any spaces.
     * @return A string value for this property. The 'product' parameter will be
     *         prefixed to the key.
     */
    private static String getPropertyByProduct(String product, String filename, String key, String defaultValue) {
        String property = null;
        // the cached properties are used until the reload period has passed
        Properties properties = null;
        // invalidatePropertiesCache returns true while the cache is still fresh, so the cached
        // entry is used only then; otherwise the file is read again. Entries are keyed by the
        // resolved file, so an sm.name-prefixed file and the real one are cached apart.
        String pathName = getAbsolutePropertyFileName(filename);
        if (GenericConfigRepository.invalidatePropertiesCache()) {
            properties = (Properties) GenericConfigRepository.propertiesCache.get(pathName);
        }
        if (properties == null) {
            properties = GenericConfigRepository.getPropertiesFromFile(filename);
            // A missing file is cached as empty properties, so lookups return the default.
            GenericConfigRepository.propertiesCache.put(pathName, properties);
        }

        if (product == null) {
            // A null product reads the key unprefixed.
            property = properties.getProperty(key, defaultValue);
        } else {
            property = properties.getProperty(product + "." + key, defaultValue);
        }
        return (property);
    }

    /**
     * Retrieve a string value of a named server property from the config repository.
     * 
     * @param filename The name of the file that holds the property
     * @param key The name of the property. The key should be entered without
     *        any spaces.
     * @return A string value for this property. The "sm" prefix is added to
     *         the key.
     */
    public static String getProperty(String filename, String key, String defaultValue) throws NetcoolError {
        // The "sm" prefix means key "port" is looked up as "sm.port".
        String property = GenericConfigRepository.getPropertyByProduct("sm", filename, key, defaultValue);

        return property;
    }

    /*
     * check if it is time to reload the properties cache. */

    public static boolean invalidatePropertiesCache() {

        boolean result = true;
        long currentTime = System.currentTimeMillis();
        // Zero means never loaded: the first call reports stale and starts the clock.
        if (lastReloadTime == 0) {
            result = false;
            lastReloadTime = currentTime;

        } else {
            // One clock serves every file. If the last reload was at t, the cache counts as fresh
            // through t+30000 ms and is stale at t+30001, which restarts the clock and drops every
            // cached file, so each one is read again at its next lookup.
            if ((currentTime - lastReloadTime) > reloadPeriod) {
                result = false;
                lastReloadTime = currentTime;
                propertiesCache.clear();
            } else {
                result = true;
            }
        }
        return result;

    }

    /**
     * Retrieve a integer value of a named property from the config repository.
     * 
     * @param key The name of the property. The key should be entered without
     *        any spaces.
     * @return The int of value for this property.
     */
    public static int getIntegerProperty(String filename, String key, int defaultInt) {
        String result = GenericConfigRepository.getProperty(filename, key, defaultInt + "");

        try {
            // Non-numeric text such as "10s" falls back to defaultInt.
            return (Integer.valueOf(result).intValue());
        } catch (NumberFormatException nfe) // This is just precautionary.
        {
            return defaultInt;
        }
    }

    /**
     * Retrieve a boolean value of a named property from the config repository.
     * 
     * @param key The name of the property. The key should be entered without
     *        any spaces.
     * @return The value for this property. Default is specified in the parameter.
     */
    public static boolean getBooleanProperty(String filename, String key, boolean defaultBoolean) {
        String result = GenericConfigRepository.getProperty(filename, key, defaultBoolean + "");

        // Boolean.valueOf gives true only for "true" in any case; any other stored text yields
        // false, not the default.
        return (Boolean.valueOf(result).booleanValue());

    }

    /**
     * Set a string value for a particular named property.
     * 
     * @param key The name of the property. The key should be entered without
     *        any spaces.
     * @param value The value for this property, held as a string.
     */
    public static void setProperty(String filename, String key, String value) throws NetcoolError {
        GenericConfigRepository.modifyProperty(false, filename, key, value);

    }

    /**
     * Set an integer value for a particular named property.
     * 
     * @param key The name of the property. The key should be entered without
     *        any spaces.
     * @param value The value for this property, held as an int.
     */
    public static void setIntegerProperty(String filename, String key, int value) {
        GenericConfigRepository.setProperty(filename, key, "" + value);
    }

    /**
     * Set a boolean value for a particular named property.
     * 
     * @param key The name of the property. The key should be entered without
     *        any spaces.
     * @param value The value for this property, held as a boolean.
     */
    public static void setBooleanProperty(String filename, String key, boolean value) {
        GenericConfigRepository.setProperty(filename, key, "" + value);
    }

    /**
     * Delete a particular named property.
     * 
     * @param key The name of the property. The key should be entered without
     *        any spaces.
     */
    public static void removeProperty(String filename, String key) throws NetcoolError {
        GenericConfigRepository.modifyProperty(true, filename, key, null);
    }

    /**
     * NOT A PUBLIC METHOD. Used to either set or delete a property. If deleting
     * a property, value is null.
     * 
     * @param key The name of the property. The key should be entered without
     *        any spaces.
     */
    protected static void modifyProperty(boolean deleteProperty, String filename, String key, String value) throws NetcoolError {

        if (filename == null)
            return;

        if (key == null)
            return;
        // A null value is accepted only when deleting; otherwise the call does nothing.
        if (value == null && !deleteProperty)
            return;

        String propKey = key;

        // Always "sm", so keys are stored as "sm.<key>", matching what getProperty reads.
        String product = "sm";
        if (product != null) {
            propKey = product + "." + key;
        }

        // This code initializes the properties. After this the properties
        // attribute should never be null.
        Properties props = new Properties();

        String pathName = getAbsolutePropertyFileName(filename);

        try (FileInputStream in = new FileInputStream(pathName)) {
            props.load(in);
        } catch (FileNotFoundException fnf) {

            // A missing file is created empty; a NetcoolError from that step propagates.
            generatePropertyFile(pathName);
        }

        catch (IOException ioe) {
            // An unreadable file is left as it is rather than rewritten with the one key.
            Debug.printStackTrace(ioe);
            throw new NetcoolError("Could not read properties from file: " + filename);
        }

        // Save the old properties in a back-up file so that the old values are
        // not lost
        // that easily
        File srcFile = new File(pathName + ".bak");
        File dstFile = new File(pathName);

        // The old file becomes .bak before writing, so a failed write leaves the previous contents
        // there for the recovery step in the error message.
        if (dstFile.exists())
            dstFile.renameTo(srcFile);

        // modify the property on this object
        if (value == null)
            props.remove(propKey);
        else
            props.put(propKey, value);

        try (FileOutputStream out = new FileOutputStream(pathName)) {
            props.store(out, "This file was written by server.");
        }

        catch (IOException ioe) {
            Debug.printStackTrace(ioe);
            throw new NetcoolError("Could not save properties to file: " + filename + ". Check " + pathName + ".bak and rename it to " + pathName);
        }

        // Replaces the cached entry so readers see the change at once; this entry lacks the system
        // property overlay until the next reload.
        propertiesCache.put(pathName, props);
        // The backup is deleted only after the write has succeeded.
        srcFile.delete();

    }

    /** Generate a property file on disk, if one does not exist already */
    protected static void generatePropertyFile(String pathName) throws NetcoolError {

        try {
            // Opening the stream creates an empty file.
            FileOutputStream out = new FileOutputStream(pathName);
            out.close();
        } catch (IOException ioe) {
            String msg = ("Could not create config file " + pathName);
            Debug.println(msg);
            Debug.printStackTrace(ioe);
            throw new NetcoolError(new NetcoolException(msg + ": " + ioe));
        }

    }

    public static Properties getPropertiesFromFile(String filename) throws NetcoolError {

        Properties props = new Properties();
        try {
            if (systemProps == null) {
                systemProps = System.getProperties();
            }

            try (FileInputStream in = new FileInputStream(getAbsolutePropertyFileName(filename))) {
                props.load(in);
            }
            // now add the system props on top
            Enumeration propNames = systemProps.keys();
            while (propNames.hasMoreElements()) {
                String name = (String) propNames.nextElement();
                props.put(name, systemProps.getProperty(name));
            }

        } // a missing or unreadable file yields empty properties
        catch (FileNotFoundException fnf) {
        }
        catch (IOException ioe) {

        }

        return (props);
    }

    /**
     * Merge these properties with our static system properties. This is made
     * necessary b/c of the way properties are written through
     * {@link GenericConfigRepository#modifyProperty}. System properties are read
     * at startup and cached in this repository. After a call to this method
     * they will be used on top of any other file based properties from now on.
     * 
     */
    public static void mergeSystemProperties(Properties props) {

        if (systemProps == null) {
            systemProps = new Properties();
        }
        // Given properties go in first, then the current JVM properties are laid over them so
        // runtime values win.
        Enumeration propNames = props.keys();
        while (propNames.hasMoreElements()) {
            String name = (String) propNames.nextElement();
            Object value = props.getProperty(name);
            systemProps.put(name, value);
        }
        // make sure that our runtime names are on top
        props = System.getProperties();
        propNames = props.keys();
        while (propNames.hasMoreElements()) {
            String name = (String) propNames.nextElement();
            Object value = props.getProperty(name);
            systemProps.put(name, value);
        }
        // Replaces the JVM system properties, so System.getProperty also sees the merged values.
        System.setProperties(systemProps);
    }

    public static synchronized String getAbsolutePropertyFileName(String fileName) {
        String fsep = File.separator;

        // to be portable we determine a base directory where all product
        // configurations lie in subdirectories.

        String base = System.getProperty("base.directory", ".") + fsep;
        String propsDir = System.getProperty("props.directory", base + "etc") + fsep;

        String smProductName = "sm";
        if (smProductName != null) {
            // smProductName is always "sm", so sm.props.directory decides the directory and
            // props.directory has no effect. With nothing set, "server.props" resolves to
            // "./etc/server.props".
            propsDir = System.getProperty(smProductName + ".props.directory", base + "etc") + fsep;
        }
        // license.props never gets the sm.name prefix.
        if (fileName.equals("license.props"))
            return (propsDir + fileName);

        String propname = System.getProperty("sm.name", "");
        // With sm.name "east", "server.props" becomes "east_server.props".
        if (propname.length() > 0)
            fileName = propname + "_" + fileName;
        return (propsDir + fileName);
    }

    protected static Hashtable getPropertiesCache() {
        return GenericConfigRepository.propertiesCache;
    }

    /**
     * After this, the next lookup of any file rereads it from disk.
     */
    public static void clearPropertiesCache() {
        GenericConfigRepository.propertiesCache.clear();
    }

    /**
     * Reads the file directly and bypasses the cache.
     */
    public static Properties getServerProperties() {
        return GenericConfigRepository.getPropertiesFromFile("server.props");
    }

    public static int getIntegerPropertyByRealFileName(String filename, String key, int defaultInt) {
        String result = GenericConfigRepository.getPropertyByRealFileName(filename, key, defaultInt + "");

        try {
            return (Integer.valueOf(result).intValue());
        } catch (NumberFormatException nfe) // This is just precautionary.
        {
            return defaultInt;
        }
    }

    public static synchronized String getPropertyByRealFileName(String filename, String key, String defaultValue) throws NetcoolError {

        // Removes sm.name so the unprefixed file is read, and the finally block restores it.
        // System properties are process-wide, so this holds the class lock that
        // getAbsolutePropertyFileName takes: other threads resolve names before or after, never
        // meanwhile.
        String smName = System.getProperty("sm.name");
        // turn this off if it is set, we want to use
        // the real file
        if (smName != null) {
            System.getProperties().remove("sm.name");
        }

        try {
            return GenericConfigRepository.getProperty(filename, key, defaultValue);
        } catch (NetcoolError ex) {
            throw ex;
        } finally {
            if (smName != null) {
                System.setProperty("sm.name", smName);
            }
        }
    }

}
