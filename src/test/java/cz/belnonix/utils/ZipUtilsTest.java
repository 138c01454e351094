/*
 * Checks that a folder zipped with ZipUtils.zip and extracted again with ZipUtils.unzip gives back
 * its files with the same text content.
 */
package cz.belnonix.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void zipThenUnzipGivesBackFiles() throws Exception {
        File source = temp.newFolder("app");
        FileUtils.write(new File(source, "WEB-INF/web.xml"), "<web-app/>", StandardCharsets.UTF_8);
        File zip = new File(temp.getRoot(), "app.zip");
        ZipUtils.zip(source, zip);

        File target = new File(temp.getRoot(), "out");
        ZipUtils.unzip(zip, target, true);
        // The file comes back under app/, so zip keeps the source folder itself as the archive's
        // top level.
        assertEquals("<web-app/>", FileUtils.readFileToString(new File(target, "app/WEB-INF/web.xml"), StandardCharsets.UTF_8));
    }
}
