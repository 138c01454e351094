/*
 * Wraps zip4j to pack a file or folder into an archive and to extract an archive into a directory,
 * turning every ZipException into an unchecked RuntimeException. Neither method returns a result;
 * a failure surfaces only as an exception.
 */
package cz.belnonix.utils;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

public class ZipUtils {

    /**
     * Uses DEFLATE at normal level; a source that is neither a file nor a directory, such as a
     * missing path, adds nothing and raises no error.
     */
    public static void zip(File source, File zipFilePath){
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParameters.setCompressionLevel(CompressionLevel.NORMAL);

            if(source.isFile()) {
                zipFile.addFile(source, zipParameters);
            }else if(source.isDirectory()){
                zipFile.addFolder(source, zipParameters);
            }
        } catch (ZipException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Refuses encrypted archives, since no password can be passed, and a destination that exists
     * but is not a directory; with createTargetDir false a missing destination goes to extractAll
     * as is.
     */
    public static void unzip(File targetZipFilePath, File destinationFolderPath, boolean createTargetDir){

        try {
            ZipFile zipFile = new ZipFile(targetZipFilePath);
            if(zipFile.isEncrypted()){
                throw new RuntimeException("Zip is password protected, but no password was not provided!");
            }

            if(destinationFolderPath.exists() && !destinationFolderPath.isDirectory()){
                throw new RuntimeException("Destination is not directory!");
            }

            if(createTargetDir) {
                destinationFolderPath.mkdirs();
            }

            zipFile.extractAll(destinationFolderPath.getAbsolutePath());
        } catch (ZipException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs both operations on fixed local paths: zips a folder, zips a single file, then extracts
     * that second archive into their shared parent directory.
     */
    public static void main(String[] args){
        zip(new File("C:/TEMP/instalator_test/ZIPF2"), new File("C:/TEMP/instalator_test/ROOT-standard2.war"));

        zip(new File("C:/TEMP/instalator_test/ZIPF/index.html"), new File("C:/TEMP/instalator_test/ROOT-standard22.zip"));
        unzip(new File("C:/TEMP/instalator_test/ROOT-standard22.zip"),new File("C:/TEMP/instalator_test/"),true);
    }
}
