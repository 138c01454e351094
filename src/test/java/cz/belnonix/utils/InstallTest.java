/*
 * Exercises the installer end to end by starting it in a separate JVM whose working directory is a
 * fresh install folder, piping a scripted list of answers into its standard input, and then
 * checking its output, its exit status and the files left in a sibling webapps folder and the temp
 * root. Each test gets new install and webapps folders from setUp, may pack a stub application
 * into a war or zip with archive, and builds its answers with concat and blanks. Update tests
 * first seed webapps/ROOT through installedContext, so the installer finds existing properties to
 * merge.
 */
package cz.belnonix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the installer in a child JVM from a temp install dir beside a temp webapps dir, answering
 * its prompts on standard input.
 */
public class InstallTest {

    /**
     * Stub trees are made absolute so the paths stay valid when passed as answers to the child
     * process, whose working directory is installDir rather than this JVM's.
     */
    private static final File COMPETENT = new File("stubs/competent").getAbsoluteFile();
    private static final File ITRIVIO = new File("stubs/itrivio").getAbsoluteFile();
    /**
     * Relative to a context root; used both for the installed file and for the stub's own copy.
     */
    private static final String COMPETENT_PROPS = "WEB-INF/classes/application.properties";

    /**
     * Each test gets a fresh root that JUnit deletes afterwards, and the child JVM's
     * java.io.tmpdir is pointed at it as well.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File installDir;
    private File webappsDir;

    /**
     * The two folders are siblings under the temp root, so defaults the tests expect, such as
     * logs_shop or app_resources, land in the parent of installDir.
     */
    @Before
    public void setUp() throws IOException {
        installDir = temp.newFolder("install");
        webappsDir = temp.newFolder("webapps");
    }

    /**
     * Shortcut for a run that must exit with status 0.
     */
    private String install(String... answers) throws Exception {
        return install(0, answers);
    }

    /**
     * Runs Install.main with the answers one a line, checks that it ends with the given status and
     * returns its output.
     */
    private String install(int status, String... answers) throws Exception {
        // The child reuses this JVM's classpath to load Install and its libraries; merging stderr
        // into stdout means one read captures the whole transcript and no unread error pipe can
        // fill up.
        Process process = new ProcessBuilder("java", "-Djava.io.tmpdir=" + temp.getRoot(), "-cp", System.getProperty("java.class.path"),
                "cz.belnonix.utils.Install")
                .directory(installDir).redirectErrorStream(true).start();
        // All answers are written at once and the stream is closed, so the child sees end of input
        // after the last one; the trailing newline completes the final line, e.g. "c","exit"
        // becomes "c\nexit\n".
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", answers) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Output is read to its end before waitFor, so the child can never block on a full output
        // pipe while this thread waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The transcript is the assertion message, so a wrong exit status shows everything the
        // installer printed.
        assertEquals(output, status, process.waitFor());
        return output;
    }

    /**
     * setIncludeRootFolder(false) puts the stub's files at the archive root, e.g. WEB-INF/web.xml
     * rather than competent/WEB-INF/web.xml.
     */
    private File archive(File dir, String name) throws IOException {
        File archive = new File(temp.getRoot(), name);
        ZipParameters parameters = new ZipParameters();
        parameters.setIncludeRootFolder(false);
        try (ZipFile zipFile = new ZipFile(archive)) {
            zipFile.addFolder(dir, parameters);
        }
        return archive;
    }

    private static String read(File dir, String path) throws IOException {
        return FileUtils.readFileToString(new File(dir, path), StandardCharsets.UTF_8);
    }

    /**
     * An empty line is how the tests take a prompt's default.
     */
    private static String[] blanks(int count) {
        String[] answers = new String[count];
        Arrays.fill(answers, "");
        return answers;
    }

    /**
     * Flattens the answer groups in their given order into one array.
     */
    private static String[] concat(String[]... parts) {
        return Arrays.stream(parts).flatMap(Arrays::stream).toArray(String[]::new);
    }

    @Test
    public void newCompetentInstallFromWar() throws Exception {
        File war = archive(COMPETENT, "app.war");
        // Picks competent, a new installation and a war, then gives its path; the answer "shop" is
        // the context name, which the database names and paths below are derived from.
        String output = install(concat(
                new String[] {"c", "n", "w", war.getPath(), "", "shop", ""},
                // database type, host, port, name, user, password, environment, jwt secret, hostname
                blanks(9),
                // logging and resources paths, each created, then the base path
                blanks(5),
                // no office server, soffice connection string, then the integration enabled
                new String[] {"", "", "y"},
                // the other integration keys, app.report.params and the marker question
                blanks(13)));
        assertTrue(output, output.contains("Installation successfully completed!"));

        File context = new File(webappsDir, "shop");
        // Expected paths are canonical, so a temp root reached through a symbolic link still
        // matches what the properties hold.
        String root = temp.getRoot().getCanonicalPath();
        List<String> props = Files.readAllLines(new File(context, COMPETENT_PROPS).toPath());
        // Name, user, password and JMX domain all derive from the context name, e.g. shop gives
        // competent_shop and competentPWD_shop.
        assertTrue(props.contains("spring.datasource.url=jdbc:mariadb://localhost:3306/competent_shop"));
        assertTrue(props.contains("spring.datasource.username=competent_shop"));
        assertTrue(props.contains("spring.datasource.password=competentPWD_shop"));
        assertTrue(props.contains("spring.jmx.default-domain=competent_shop"));
        assertTrue(props.contains("#server.port=8080"));
        assertTrue(props.contains("app.hostname=http://localhost:8080/shop/"));
        assertTrue(props.contains("logging.path=" + root + "/logs_shop/"));
        assertTrue(props.contains("app.resources.path=" + root + "/app_resources_shop/"));
        assertTrue(props.contains("app.base.path=" + context.getCanonicalPath() + "/"));
        assertTrue(new File(root, "logs_shop").isDirectory());
        assertTrue(new File(root, "app_resources_shop").isDirectory());
        // The blank office answer yields enabled=false, while the "y" answer turns the integration
        // on.
        assertTrue(props.contains("app.office.client.enabled=false"));
        assertTrue(props.contains("competentItrivioIntegration.enabled=true"));
        assertTrue(props.contains("app.report.params=format=pdf"));
        // The page size keeps the template value 20 and, by the next check, is never asked for on
        // a new install.
        assertTrue(props.contains("app.page.size=20"));
        assertFalse(output, output.contains("app.page.size ["));
    }

    @Test
    public void newItrivioInstallFromZip() throws Exception {
        File zip = archive(ITRIVIO, "app.zip");
        // Picks itrivio, new, zip; the context name is left blank, and the files are expected in
        // webapps/ROOT.
        String output = install(concat(
                new String[] {"i", "n", "z", zip.getPath(), "", "", ""},
                // database type, host, port, name and user, then the mail host
                blanks(6),
                // app resources dir created, no office server, soffice connection string, joined
                // soffice dir and the marker question
                blanks(6)));
        assertTrue(output, output.contains("Installation successfully completed!"));
        // The version line must stand alone, ended by the platform line separator.
        assertTrue(output, output.contains("version=5.1" + System.lineSeparator()));

        File classes = new File(webappsDir, "ROOT/WEB-INF/classes");
        File resources = new File(temp.getRoot().getCanonicalFile(), "app_resources");
        // The explicit "\n" also checks that each substituted line ends with a Unix newline.
        assertTrue(read(classes, "database.properties").contains("db.jdbcURL=jdbc:mariadb://localhost:3306/itrivio\n"));
        assertTrue(read(classes, "mail.properties").contains("mail.smtp.host=localhost\n"));
        List<String> settings = Files.readAllLines(new File(classes, "settings.properties").toPath());
        // Trailing slashes differ by key: filemanager and sofficeTemp end with one, templates and
        // images do not.
        assertTrue(settings.contains("filemanager.location=" + resources + "/filemanager/"));
        assertTrue(settings.contains("template.repository.location=" + resources + "/templates"));
        assertTrue(settings.contains("image.repository.location=" + resources + "/images"));
        assertTrue(settings.contains("jetty.document.conversion.temp.location=" + resources + "/sofficeTemp/"));
        assertTrue(settings.contains("soffice.document.conversion.temp.location=" + resources + "/sofficeTemp/"));
        // Each configured subfolder must also have been created.
        for (String dir : new String[] {"filemanager", "templates", "images", "sofficeTemp"}) {
            assertTrue(dir, new File(resources, dir).isDirectory());
        }
    }

    @Test
    public void newInstallFromDirectoryDeletesOldContext() throws Exception {
        File context = new File(webappsDir, "ROOT");
        FileUtils.write(new File(context, "old.txt"), "old", StandardCharsets.UTF_8);
        // Answers pick competent, new, a directory source and the stub path; the run ends at
        // "exit", yet the old ROOT content must already be replaced by the stub.
        String output = install("c", "n", "d", COMPETENT.getPath(), "", "", "d", "exit");
        assertTrue(output, output.contains("User wants to exit!"));
        assertFalse(new File(context, "old.txt").exists());
        assertTrue(new File(context, "globals.js").isFile());
    }

    /**
     * Makes webapps/ROOT an installed application whose properties lack app.report.params, hold
     * another app.page.size, a jwt.secret with non-ASCII characters and a backslash, and a key the
     * template dropped.
     */
    private File installedContext() throws IOException {
        File context = new File(webappsDir, "ROOT");
        FileUtils.copyDirectory(COMPETENT, context);
        // Each replace needs the exact template text; if a target string is absent the text stays
        // as it was and the update tests fail for the wrong reason.
        String current = read(COMPETENT, "WEB-INF/classes/production_properties/application-full-install.properties")
                .replace("app.report.params=format=pdf\n", "")
                .replace("app.page.size=20", "app.page.size=50")
                .replace("jwt.secret=changeit", "jwt.secret=Žluť C:\\data") + "old.key=1\n";
        // Written as UTF-8 so Ž and ť survive the round trip.
        FileUtils.write(new File(context, COMPETENT_PROPS), current, StandardCharsets.UTF_8);
        return context;
    }

    @Test
    public void updateWithBackupDir() throws Exception {
        File context = installedContext();
        FileUtils.write(new File(context, "old.txt"), "old", StandardCharsets.UTF_8);
        File backup = temp.newFolder("backup");
        // "format=csv" is expected to become the value of the key missing from the installed file.
        String output = install("c", "u", "d", COMPETENT.getPath(), "", "", backup.getPath(), "format=csv", "");
        assertTrue(output, output.contains("Update successfully completed!"));
        // Keys found only in the installed file are listed in brackets in the output.
        assertTrue(output, output.contains("[old.key]"));

        assertTrue(new File(backup, "old.txt").isFile());
        assertTrue(read(backup, COMPETENT_PROPS).contains("old.key=1"));
        assertFalse(new File(context, "old.txt").exists());
        List<String> props = Files.readAllLines(new File(context, COMPETENT_PROPS).toPath());
        // Installed values such as 50 and the non-ASCII, backslash secret survive, while old.key
        // is dropped.
        assertTrue(props.contains("app.page.size=50"));
        assertTrue(props.contains("jwt.secret=Žluť C:\\data"));
        assertTrue(props.contains("app.report.params=format=csv"));
        assertFalse(props.contains("old.key=1"));
    }

    @Test
    public void updateWithoutBackupCancelledKeepsInstallationFile() throws Exception {
        File context = installedContext();
        FileUtils.write(new File(context, "old.txt"), "old", StandardCharsets.UTF_8);
        // Skipping the backup and answering "c" must end the run with status 1.
        String output = install(1, "c", "u", "d", COMPETENT.getPath(), "", "", "", "", "c");
        assertTrue(output, output.contains("Installation cancelled!"));
        assertFalse(output, output.contains("successfully completed!"));
        assertTrue(output, output.contains("Copying temp files from"));
        assertTrue(output, output.contains("app.page.size=50"));
        assertTrue(output, output.contains("[old.key]"));
        assertFalse(new File(context, "old.txt").exists());
        // After cancelling, the context already holds the stub's template unchanged, while the old
        // values appear only in the output.
        assertEquals(read(COMPETENT, COMPETENT_PROPS), read(context, COMPETENT_PROPS));
    }

    @Test
    public void rejectedAnswersAreAskedAgain() throws Exception {
        // "x" is rejected and the question repeated; "c" is then accepted, and "exit" ends the
        // run.
        String output = install("x", "c", "exit");
        assertTrue(output, output.contains("Invalid character... "));
        assertTrue(output, output.contains("Is it (n)ew installation or (u)pdate?"));

        output = install("i", "n", "d", COMPETENT.getPath(), "exit");
        assertTrue(output, output.contains("Root dir does not contain file"));
        // A limit of -1 keeps trailing pieces, so three pieces mean the source prompt was printed
        // exactly twice.
        assertTrue(output, output.split("Specify installation source dir", -1).length == 3);
    }
}
