/*
 * Tests GenericConfigRepository against files in a temporary directory named by the
 * sm.props.directory system property. It covers writing and removing a key, defaults for missing
 * files, keys and bad numbers, the sm.name file-name prefix, and the timed reload of the cache.
 * The cache is static, so each test clears it before and after; otherwise files read by one test
 * would carry into the next.
 */
package com.velvedex.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenericConfigRepositoryTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so this snapshot is taken before that test changes
     * any system property, and the After method restores it.
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    @Before
    public void pointAtTemporaryDirectory()
    {
        System.setProperty("sm.props.directory", dir.getRoot().getPath());
        GenericConfigRepository.clearPropertiesCache();
    }

    @After
    public void restoreSystemProperties()
    {
        System.setProperties(saved);
        GenericConfigRepository.clearPropertiesCache();
    }

    @Test
    public void setValueIsReadBackUnderThePrefixAndKeptInTheFileUntilRemoved() throws Exception
    {
        // Keys are passed without a prefix but stored in the file as sm.security.host, as the
        // check on the raw file below shows.
        GenericConfigRepository.setProperty("server.props", "security.host", "example");

        assertEquals("example", GenericConfigRepository.getProperty("server.props", "security.host", "none"));
        Properties file = new Properties();
        file.load(Files.newInputStream(new File(dir.getRoot(), "server.props").toPath()));
        assertEquals("example", file.getProperty("sm.security.host"));

        GenericConfigRepository.removeProperty("server.props", "security.host");
        assertEquals("none", GenericConfigRepository.getProperty("server.props", "security.host", "none"));
        // Removing the key must not leave a server.props.bak copy beside the file.
        assertFalse(new File(dir.getRoot(), "server.props.bak").exists());
    }

    @Test
    public void missingFileKeyOrNumberGivesTheDefault() throws Exception
    {
        assertEquals("dflt", GenericConfigRepository.getProperty("absent.props", "key", "dflt"));
        Files.write(new File(dir.getRoot(), "server.props").toPath(), "sm.cache.refresh=10s\nsm.port=99\n".getBytes());
        // Cleared again after writing, so the reads below see this file's content.
        GenericConfigRepository.clearPropertiesCache();

        // The value 10s is not an integer, so the default 7 comes back instead of an error.
        assertEquals(7, GenericConfigRepository.getIntegerProperty("server.props", "cache.refresh", 7));
        assertEquals(99, GenericConfigRepository.getIntegerProperty("server.props", "port", 7));
        assertEquals("dflt", GenericConfigRepository.getProperty("server.props", "other", "dflt"));
        assertTrue(GenericConfigRepository.getBooleanProperty("server.props", "flag", true));
    }

    @Test
    public void smNamePrefixesTheFileNameButNotTheLicenceFile() throws Exception
    {
        System.setProperty("sm.name", "east");
        String base = dir.getRoot().getPath() + File.separator;

        // With sm.name set, file names gain the prefix east_, but license.props keeps its plain
        // name.
        assertEquals(base + "east_server.props", GenericConfigRepository.getAbsolutePropertyFileName("server.props"));
        assertEquals(base + "license.props", GenericConfigRepository.getAbsolutePropertyFileName("license.props"));

        // the prefixed file and the real one are read and cached apart
        write("east_server.props", "sm.host=east");
        write("server.props", "sm.host=real");
        assertEquals("east", GenericConfigRepository.getProperty("server.props", "host", "none"));
        // getPropertyByRealFileName skips the prefix and reads server.props itself. Each file is
        // cached under its own name, so the two values stay apart.
        assertEquals("real", GenericConfigRepository.getPropertyByRealFileName("server.props", "host", "none"));
        assertEquals("east", System.getProperty("sm.name"));
    }

    @Test
    public void onceTheReloadPeriodHasPassedEveryFileIsReadAgain() throws Exception
    {
        write("a.props", "sm.key=a1");
        write("b.props", "sm.key=b1");
        assertEquals("a1", GenericConfigRepository.getProperty("a.props", "key", "none"));
        assertEquals("b1", GenericConfigRepository.getProperty("b.props", "key", "none"));
        write("a.props", "sm.key=a2");
        write("b.props", "sm.key=b2");
        // Still the old value: reads come from the cache until the reload period has passed.
        assertEquals("a1", GenericConfigRepository.getProperty("a.props", "key", "none"));

        // Moves the last reload time back past the period instead of waiting. The read of a.props
        // then resets that time, so b.props showing b2 proves the one reload refreshed every file.
        GenericConfigRepository.lastReloadTime -= GenericConfigRepository.reloadPeriod + 1;
        assertEquals("a2", GenericConfigRepository.getProperty("a.props", "key", "none"));
        assertEquals("b2", GenericConfigRepository.getProperty("b.props", "key", "none"));
    }

    private void write(String file, String line) throws Exception
    {
        Files.write(new File(dir.getRoot(), file).toPath(), (line + "\n").getBytes());
    }
}
