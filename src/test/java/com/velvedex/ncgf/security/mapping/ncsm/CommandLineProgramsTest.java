/*
 * Runs three command-line programs in-process and checks what they do. ResyncAdminUser reads
 * passwords from a replaced System.in and rewrites the encrypted admin password in a temporary
 * copy of server.props. AntOnceProcessing prints a login verdict, which is captured from a
 * replaced System.out. UserFilter is matched against lists of role names. Before each test the
 * copy is made with a stale password appended and the config cache is cleared; after each test the
 * standard streams, the system properties and the cache are put back.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvedex.common.config.GenericConfigRepository;
import com.velvedex.common.security.NetcoolUserSecurityMgr;
import com.velvedex.common.security.UserIfc;
import com.velvedex.common.util.Encrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ResyncAdminUser, AntOnceProcessing and UserFilter as run from the command line. */
public class CommandLineProgramsTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Properties saved = (Properties) System.getProperties().clone();
    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private File props;

    @Before
    public void copyServerPropsWithAStalePassword() throws Exception
    {
        System.clearProperty("ncsm.store");
        System.setProperty("sm.props.directory", dir.getRoot().getPath());
        // Clears the cache so the next lookup uses the directory just set rather than a result
        // cached by an earlier test.
        GenericConfigRepository.clearPropertiesCache();
        props = new File(dir.getRoot(), "server.props");
        // This is a relative path, so the tests must run with the project root as the working
        // directory.
        Files.copy(new File("etc/sm/server.props").toPath(), props.toPath());
        // the later line wins: server.props no longer holds the Security Manager's password
        Files.write(props.toPath(), ("\nsm.security.admin.password=" + new Encrypt().encrypt("stale") + "\n").getBytes(),
                StandardOpenOption.APPEND);
    }

    @After
    public void restore()
    {
        System.setIn(in);
        System.setOut(out);
        System.setProperties(saved);
        // Cleared again so the next test does not see properties read from this test's temporary
        // folder.
        GenericConfigRepository.clearPropertiesCache();
    }

    private String storedPassword() throws Exception
    {
        Properties p = new Properties();
        try (InputStream s = Files.newInputStream(props.toPath()))
        {
            p.load(s);
        }
        // Reads the file fresh with java.util.Properties, where a repeated key keeps its last
        // value. The result is therefore whatever the program last wrote, or the appended stale
        // value if it wrote nothing.
        return new Encrypt().decrypt(p.getProperty("sm.security.admin.password"));
    }

    private static void resync(String stdin, String... args)
    {
        // The first stdin line answers the prompt for the current password; in the tests below, a
        // second line gives the new password when the resync argument is absent.
        System.setIn(new ByteArrayInputStream(stdin.getBytes()));
        ResyncAdminUser.main(args);
    }

    private static UserIfc login(String password) throws Exception
    {
        return NetcoolUserSecurityMgr.getInstance("http://any").login(1, "admin", password);
    }

    @Test
    public void resyncStoresTheCurrentPasswordEncrypted() throws Exception
    {
        // With the resync argument only the current password is read, and it must replace the
        // stale value appended in setup.
        resync("netcool\n", "resync");
        assertEquals("netcool", storedPassword());
    }

    @Test
    public void newPasswordIsSetInTheSecurityManagerAndStored() throws Exception
    {
        // There is no argument here, so both lines are read: the current password netcool, then
        // newpass1.
        resync("netcool\nnewpass1\n");
        try
        {
            assertEquals("newpass1", storedPassword());
        }
        finally
        {
            // the login proves the Security Manager took it; put back the seed for the other tests
            login("newpass1").updatePassword("netcool");
        }
    }

    @Test
    public void wrongCurrentPasswordChangesNothing() throws Exception
    {
        resync("wrong\nnewpass1\n");
        // The stale value stays in the file, and the login with netcool that follows must still
        // succeed, so the Security Manager kept its password.
        assertEquals("stale", storedPassword());
        login("netcool");
    }

    private String antOnce() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, so the captured bytes hold all the output by the time main returns.
        // System.out is restored right after so that assertion output reaches the real console.
        System.setOut(new PrintStream(bytes, true));
        AntOnceProcessing.main(new String[0]);
        System.setOut(out);
        return bytes.toString().trim();
    }

    @Test
    public void antOnceDeniesLoginWhileAnXmlFileWaitsAtAnyDepth() throws Exception
    {
        System.setProperty("catalina.base", dir.newFolder("base").getPath());
        // The files go in a nested sub folder, so the search must look below the antonce directory
        // itself.
        File antonce = dir.newFolder("etc", "guifoundation", "antonce", "sub");
        new File(antonce, "readme.txt").createNewFile();
        // A file that is not XML still allows login.
        assertEquals("ALLOW LOGIN", antOnce());

        new File(antonce, "users.xml").createNewFile();
        // One .xml file, one level down, turns the verdict to deny.
        assertEquals("DENY LOGIN", antOnce());
    }

    @Test
    public void userFilterMatchesAnyOfItsRoleTerms() throws Exception
    {
        // Terms joined by OR match if any one of them matches.
        assertTrue(new UserFilter("role='ncw_admin' OR role='ncw_user'").match(Arrays.asList("ncw_user")));
        // Spaces inside the quotes are trimmed before the comparison.
        assertTrue(new UserFilter("role=' ncw_user '").match(Arrays.asList("ncw_user")));
        assertFalse(new UserFilter("role='ncw_admin'").match(Arrays.asList("ncw_user")));
        // Even when both roles are held, a filter using AND gives false.
        assertFalse(new UserFilter("role='ncw_user' AND role='ncw_admin'").match(Arrays.asList("ncw_user", "ncw_admin")));
        // Only the key role is recognised; roles gives false.
        assertFalse(new UserFilter("roles='ncw_user'").match(Arrays.asList("ncw_user")));
        // An empty quoted role matches nothing, not even an empty role name.
        assertFalse(new UserFilter("role=''").match(Arrays.asList("")));
        // Running main with no arguments must not throw.
        UserFilter.main(new String[0]);
    }
}
