package cz.belnonix.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

/**
 * Class for automatic installation of new instances of applications
 * Itrivio and Competent
 *
 */
public class Install {
    /**
     * Types of applications
     */
    enum AppType {
        /**
         * Itrivio application
         */
        ITRIVIO,
        /**
         * Competent application
         */
        COMPETENT
    }
    /**
     * root where installation is started
     */
    private File currentDir = Paths.get("").toFile().getAbsoluteFile();
    /**
     * concrete configuration for selected application (Itrivio/Competent)
     */
    private Configuration configuration;
    /**
     * root installation directory
     */
    private File sourceInstallDir;
    /**
     * where to install (Tomcat webapps directory in most cases)
     */
    private File targetWebappDir;
    /**
     * contextDir where app is installed
     */
    private File targetContextDir;
    /**
     * url context where app is stored. In tomcat webapps/ROOT has url /
     */
    private String urlContext;
    /**
     * version of program
     */
    private static final String VERSION = "1.3";
    /**
     * is it update or just new installation
     */
    private boolean updateMode = false;
    /**
     * type of application (Itrivio/Competent)
     */
    private AppType appType;

    /**
     * program starter
     * @param args unused
     */
    public static void main(String[] args) {
	Install installer = new Install();
	installer.start();
    }

    /**
     * getter for currentDir
     * @return File
     */
    public File getCurrentDir() {
	return currentDir;
    }

    /**
     * getter for sourceInstallDir 
     * @return File
     */
    public File getSourceInstallDir() {
	return sourceInstallDir;
    }

    /**
     * getter for targetWebappDir
     * @return File
     */
    public File getTargetWebappDir() {
	return targetWebappDir;
    }

    /**
     * getter for targetContextDir
     * @return File
     */
    public File getTargetContextDir() {
	return targetContextDir;
    }

    /**
     * getter for urlContext
     * @return String
     */
    public String getUrlContext() {
	return urlContext;
    }

    /**
     * Main method for installation wizard
     */
    private void start() {
	System.out.println(" === BELNONIX Universal Installator v " + VERSION + " === ");
	System.out.print("Specify type of app - (i)trivio or (c)ompetent [c]: ");
	char appTypeChar = ConsoleInputReader.readCharacter('c', 'c', 'i');

	switch (appTypeChar) {
	    case 'c':
		appType = AppType.COMPETENT;
		configuration = new CompetentConfiguration(this);
		break;
	    case 'i':
		appType = AppType.ITRIVIO;
		configuration = new ItrivioConfiguration(this);
		break;
	    default:
		throw new RuntimeException("Unknown app type: " + appTypeChar);
	}
	
	System.out.print("Is it (n)ew installation or (u)pdate? [u]: ");
	// true means (u)pdate, which is also the default.
	updateMode = ConsoleInputReader.readBoolean("u", "n", true);
	System.out.print("Specify installation source - (w)ar file, (d)irectory, (z)ip file [w]: ");
	char installationSource = ConsoleInputReader.readCharacter('w', 'w', 'd', 'z');
	String defaultInstallSourceDir = ConsoleInputReader.correctPathSlash(Paths.get(currentDir.getAbsolutePath(), "ROOT").toFile().getAbsolutePath());
	specifySourceInstallDir(installationSource, defaultInstallSourceDir);
	// This must run before specifyTargetWebappDir, which builds the context dir from urlContext.
	specifyUrlContext();

	// The default is "webapps" beside the working dir's parent, normalized. For example,
	// /opt/tomcat/install gives /opt/tomcat/webapps.
	String defaultTargetWebappDir = ConsoleInputReader.correctPathSlash(Paths.get(currentDir.getAbsolutePath(), "..", "webapps").normalize().toFile().getAbsolutePath());
	specifyTargetWebappDir(defaultTargetWebappDir);
	File backupDir = null;
	// Set only when the current config files are copied to a temp dir, which is deleted after success.
	File tempDir = null;
	if (updateMode) {
	    System.out.print("Specify backup dir (leave empty to skip backup): ");
	    // A null result, returned when the input is left empty, selects the temp-dir path below
	    // instead of moving files.
	    backupDir = ConsoleInputReader.specifyDirAndValidate("", true, true, false, true, true);
	    if (backupDir != null) {
		try {

		    // Each top-level entry of the context dir is moved into the backup dir, so the context
		    // dir ends up empty and every config file can later be found at backupDir/targetPath.
		    for (File file : targetContextDir.listFiles()) {
			FileUtils.moveToDirectory(file, backupDir, true);

		    }
		    System.out.println("Backup done!");
		} catch (IOException ex) {
		    throw new RuntimeException(ex);
		}
	    } else {
		try {
		    // copying configuration files to tempDir

		    backupDir = tempDir = Files.createTempDirectory("eduInstall").toFile();
		    for (ConfigFileDescriptor configFileSpec : configuration.getConfigFiles()) {
			FileUtils.copyFile(new File(targetContextDir, configFileSpec.getTargetPath()), new File(backupDir, configFileSpec.getTargetPath()));
			System.out.println("Copying temp files from '" + new File(targetContextDir, configFileSpec.getTargetPath()).getAbsolutePath() +
				"' to '" + new File(backupDir, configFileSpec.getTargetPath()).getAbsolutePath() + "' ");
		    }
		} catch (IOException e) {
		    throw new RuntimeException(e);
		}
		// This must come after the copy above, or the current settings would be lost before
		// updateAllSettings reads them.
		ConsoleInputReader.cleanDirectory(targetContextDir);
	    }


	}
	System.out.print("Copying files from '" + sourceInstallDir.getAbsolutePath() + "' to '" + targetContextDir.getAbsolutePath() + "' ... ");
	try {
	    // This also overwrites the config files with the installation's versions. The loop below
	    // then rewrites each one from its source template.
	    FileUtils.copyDirectory(sourceInstallDir, targetContextDir);
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
	System.out.println("DONE!");
	for (ConfigFileDescriptor configFileSpec : configuration.getConfigFiles()) {
	    // The template is read from the source path and the result is written to the target path,
	    // which may differ.
	    File configFileSource = Paths.get(sourceInstallDir.getAbsolutePath(), configFileSpec.getSourcePath()).toFile();
	    File configFileTarget = Paths.get(targetContextDir.getAbsolutePath(), configFileSpec.getTargetPath()).toFile();
	    if (updateMode) {
		// In update mode this file must exist, either moved into the backup dir or copied into the
		// temp dir.
		File backupConfigFileSource = Paths.get(backupDir.getAbsolutePath(), configFileSpec.getTargetPath()).toFile();
		updateAllSettings(backupConfigFileSource, configFileSource, configFileTarget);
	    } else {
		createNewSettings(configFileSource, configFileTarget);
	    }
	}
	FileUtils.deleteQuietly(tempDir);
	
	System.out.println();
	System.out.println((updateMode ? "Update" : "Installation") + " successfully completed!");

    }

    /**
     * Method that is used for directory where application is placed (usually Tomcat's webapps dir).
     * In case of new installation it checks the context folder ($webappDir/$context):
     *  - it doesn't exist - then create new
     *  - it is file (not directory) - then repeat
     *  - it isn't empty - ask whether to delete its content or choose new dir
     * In update mode the context folder is validated by configuration.checkRootDir()
     * @param defaultTargetAppDir
     */
    private void specifyTargetWebappDir(String defaultTargetAppDir) {
	File tempTargetWebappDir = null;
	File tempTargetContextDir = null;
	// targetContextDir is set only at the end of a successful pass. Every continue discards both
	// temp values and asks again.
	while (targetContextDir == null) {
	    tempTargetWebappDir = null;
	    tempTargetContextDir = null;
	    if (updateMode) {
		System.out.print("Specify dir where is app to be updated [" + defaultTargetAppDir + "]: ");
		tempTargetWebappDir = ConsoleInputReader.specifyDirAndValidate(defaultTargetAppDir, true, false, true, false, false);
		tempTargetContextDir = Paths.get(tempTargetWebappDir.getAbsolutePath(), urlContext).toFile();
		// In update mode the existing context dir must pass the app's root check, or the user is
		// asked again.
		if (!configuration.checkRootDir(tempTargetContextDir)) continue;
	    } else {
		// in case of new installation it checks if context dir is empty and if not whether 
		// to delete context or choose new one
		System.out.print("Specify dir where is app to be installed [" + defaultTargetAppDir + "]: ");
		tempTargetWebappDir = ConsoleInputReader.specifyDirAndValidate(defaultTargetAppDir, true, true, true, false, false);
		tempTargetContextDir = Paths.get(tempTargetWebappDir.getAbsolutePath(), urlContext).toFile();
		if (tempTargetContextDir.exists()) {
		    if (!tempTargetContextDir.isDirectory()) {
			System.out.println("Target Context dir " + tempTargetContextDir.getAbsolutePath() + " cannot be file! ");
			continue;
		    } else if (tempTargetContextDir.listFiles().length != 0) {
			// user has to tell whether to delete or respecify webappDir
			System.out.print("There are some files in target context folder '" + tempTargetContextDir.getAbsolutePath() + "'. " +
				"Do you want to (r)especify target webapp directory or (d)elete content of context folder? [r]: ");

			// true means (r)especify, which is also the default.
			if (ConsoleInputReader.readBoolean("r", "d", true)) {
			    // redo specifying targetWebappDir
			    continue;
			} else {
			    // delete content
			    ConsoleInputReader.cleanDirectory(tempTargetContextDir);
			}
		    }

		} else {
		    // A new installation may name a context dir that does not exist yet, so it is created
		    // here.
		    tempTargetContextDir.mkdirs();
		}
	    }
	    targetWebappDir = tempTargetWebappDir;
	    targetContextDir = tempTargetContextDir;
	}
    }

    /**
     * Method that specifies url context of application. That means usually "/" or some other folder according to destination where
     *  app will be installed
     */
    private void specifyUrlContext() {
	System.out.print("Specify url context [ROOT]: ");
	urlContext = ConsoleInputReader.readString("ROOT");
    }

    /**
     * Method that handles selection of appropriate installation source
     * Several source types are allowed - directory, war file or zip file
     * @param installationSource
     * @param defaultInstallSourceDir 
     */
    private void specifySourceInstallDir(char installationSource, String defaultInstallSourceDir) {
	File tempSourceInstallDir = null;
	// If checkRootDir rejects the result, the same source type is asked for again. For war or zip
	// this means unpacking again.
	while (sourceInstallDir == null) {
	    tempSourceInstallDir = null;
	    switch (installationSource) {
		case 'd':
		    // a directory
		    System.out.print("Specify installation source dir [" + defaultInstallSourceDir + "]: ");
		    tempSourceInstallDir = ConsoleInputReader.specifyDirAndValidate(defaultInstallSourceDir, true, false, true, false, false);
		    break;
		case 'w':
		    // by default war will be unpacked into directory "ROOT" within currentDir
		    String defaultWarFile = Paths.get(currentDir.getAbsolutePath(), "ROOT.war").toFile().getAbsolutePath();
		    System.out.print("Specify war installation file [" + defaultWarFile + "]: ");
		    File warFile = ConsoleInputReader.specifyFileByExtensionAndValidate(defaultWarFile, "war", true, false);
		    System.out.print("Specify target dir to unzip installation files [" + defaultInstallSourceDir + "]: ");
		    tempSourceInstallDir = ConsoleInputReader.specifyDirAndValidate(defaultInstallSourceDir, false, false, false, true, false);
		    // unpack war into selected directory
		    System.out.print("Unzipping, please wait ... ");
		    ZipUtils.unzip(warFile, tempSourceInstallDir, true);
		    System.out.println("DONE!");
		    break;
		case 'z':
		    // by default zip will be unpacked into directory "ROOT" within currentDir
		    String defaultZipFile = Paths.get(currentDir.getAbsolutePath(), "ROOT.zip").toFile().getAbsolutePath();
		    System.out.print("Specify zip installation file [" + defaultZipFile + "]: ");
		    File zipFile = ConsoleInputReader.specifyFileByExtensionAndValidate(defaultZipFile, "zip", true, false);
		    System.out.print("Specify target dir to unzip installation files [" + defaultInstallSourceDir + "]: ");
		    tempSourceInstallDir = ConsoleInputReader.specifyDirAndValidate(defaultInstallSourceDir, false, false, false, true, false);
		    // unpack zip into selected directory
		    System.out.print("Unzipping, please wait ... ");
		    ZipUtils.unzip(zipFile, tempSourceInstallDir, true);
		    System.out.println("DONE!");
		    break;
		default:
		    throw new RuntimeException("Unknown installation source: " + installationSource);
	    }
	    if (configuration.checkRootDir(tempSourceInstallDir)) {
		sourceInstallDir = tempSourceInstallDir;
	    }
	}
    }

    /**
     * Common method for creating new Properties based on source configFile 
     * @param inputConfigFile FileName of configuration file
     * @param outputConfigFile 
     */
    private void createNewSettings(File inputConfigFile, File outputConfigFile) {
	try {
	    System.out.println("*************************************");
	    System.out.println("Creating configuration file '" + outputConfigFile.getName() + "'");
	    System.out.println();
	    LineIterator lines = FileUtils.lineIterator(inputConfigFile, "UTF-8");
	    List<String> outLines = new ArrayList<String>();
	    try {
		boolean skip = false;
		while (lines.hasNext()) {
		    String line = lines.next();
		    String lineTrimmed = line.trim();
		    // Once skip is set it is never cleared for the rest of this file. Lines are copied
		    // without prompting, but keys still go through isSpecial.
		    if (skip) {
			if (!lineTrimmed.startsWith("#") && !lineTrimmed.equals("")) {
			    if (line.contains("=")) {
				// The limit of 2 keeps any '=' inside the value, so "url=a=b" gives key "url" and
				// value "a=b".
				String[] keyValue = line.split("=", 2);

				String key = keyValue[0].trim();
				String value = keyValue[1].trim();
				// When isSpecial returns true the line is not written here. The configuration
				// receives outLines for that key.
				if (!configuration.isSpecial(key, value, outLines)) {
				    System.out.println(line);
				    outLines.add(line);
				}
			    } else {
				throw new RuntimeException("Invalid line detected: '" + line + "'  (no =, no # and not empty)");
			    }
			} else {
			    System.out.println(line);
			    outLines.add(line);
			}
			continue;
		    }
		    if (!lineTrimmed.startsWith("#") && !lineTrimmed.equals("")) {
			if (line.contains("=")) {
			    // The limit of 2 keeps any '=' inside the value intact.
			    String[] keyValue = line.split("=", 2);

			    String key = keyValue[0].trim();
			    String value = keyValue[1].trim();
			    if (!configuration.isSpecial(key, value, outLines)) {
				System.out.print(key + " [" + value + "]: ");
				outLines.add(key + "=" + ConsoleInputReader.readString(value));
			    }
			} else {
			    throw new RuntimeException("Invalid line detected: '" + line + "'  (no =, no # and not empty)");
			}
		    } else {
			System.out.println(line);
			outLines.add(line);
			// A comment line containing the configured marker lets the user skip prompting for all
			// later keys.
			if (line.contains(configuration.getStartOfNonimportantConfig())) {
			    System.out.print("Following configuration may not need to change. Do you want to proceed in configuration? (y/n) [n]: ");
			    // The default answer is n, which turns skipping on.
			    skip = !ConsoleInputReader.readBoolean(false);
			}
		    }

		}
	    } finally {
		LineIterator.closeQuietly(lines);
	    }
	    // Lines are written as UTF-8 with "\n" endings on every platform.
	    FileUtils.writeLines(outputConfigFile, "UTF-8", outLines, "\n");
	    System.out.println("End of creating configuration file '" + outputConfigFile.getName() + "'");
	    System.out.println("*************************************");
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
	 * Common method for updating Properties
	 * first it tries to find valid value for property in current settings.
	 * If no appropriate found property from installation settings is used
	 * @param originalUpdatedConfigFile original config file that is being updated
	 * @param newInstallationConfigFile config file to update from
	 * @param outputConfigFile to which store result
	 */
    private void updateAllSettings(File originalUpdatedConfigFile, File newInstallationConfigFile, File outputConfigFile) {
	try {
	    System.out.println("*************************************");
	    System.out.println("Updating configuration file '" + outputConfigFile.getName() + "'");
	    System.out.println();
	    Properties currentProps = new Properties();
	    Map<String, String> currentPropsMap = new HashMap<String, String>();
	    InputStream currentPropsInputStream = null;
	    LineIterator lines = null;
	    List<String> outLines = new ArrayList<String>();
	    // keys that were used in new props
	    List<String> usedKeys = new ArrayList<String>();

	    try {
		currentPropsInputStream = FileUtils.openInputStream(originalUpdatedConfigFile);
		// The config files are written as raw UTF-8 lines, so they are read as UTF-8 with each
		// backslash kept as written rather than taken as an escape.
		currentProps.load(new StringReader(IOUtils.toString(currentPropsInputStream, "UTF-8").replace("\\", "\\\\")));
		// we use currentProps for update if some settings changed
		for (Map.Entry<Object, Object> prop : currentProps.entrySet()) {
		    // Properties loaded from a stream hold only String keys and values, so these casts
		    // hold.
		    currentPropsMap.put((String) prop.getKey(), (String) prop.getValue());
		}
		lines = FileUtils.lineIterator(newInstallationConfigFile, "UTF-8");
		while (lines.hasNext()) {
		    String line = lines.next();
		    String lineTrimmed = line.trim();
		    if (!lineTrimmed.startsWith("#") && !lineTrimmed.equals("")) {
			if (line.contains("=")) {
			    String[] keyValue = line.split("=", 2);

			    String key = keyValue[0].trim();
			    String value = keyValue[1].trim();
			    // A key present in the current config keeps its current value, even an empty one.
			    // Only keys new to this installation are prompted for or given to isSpecial.
			    if (!currentPropsMap.containsKey(key)) {
				if (!configuration.isSpecial(key, value, outLines)) {
				    System.out.println("********* FOLLOWING PROPERTY IS NOT IN CURRENT CONFIGURATION, PLEASE SET PROPER VALUE ************");
				    System.out.print(key + " [" + value + "]: ");
				    outLines.add(key + "=" + ConsoleInputReader.readString(value));
				}
			    } else {
				// Comments and line order come from the new file. Comments from the current file
				// are not carried over.
				System.out.println(key + "=" + currentPropsMap.get(key));
				outLines.add(key + "=" + currentPropsMap.get(key));
			    }
			    // Keys that were found, new and special alike, are recorded, so none of them shows
			    // up as leftover below.
			    usedKeys.add(key);
			} else {
			    throw new RuntimeException("Invalid line detected: '" + line + "'  (no =, no # and not empty)");
			}
		    } else {
			outLines.add(line);
			System.out.println(line);
		    }
		}
	    } finally {
		IOUtils.closeQuietly(currentPropsInputStream);
		LineIterator.closeQuietly(lines);
	    }

	    // This is the set of keys in the current config that the new file lacks. They are dropped
	    // from the output.
	    List<String> restKeys = ListUtils.subtract(new ArrayList<String>(currentPropsMap.keySet()), usedKeys);
	    if (!restKeys.isEmpty()) {
		System.out.println("These keys are not present in updated instalation and will not be transfered in updated configuration:");
		System.out.println(restKeys);
		System.out.print("Would you like to (p)roceed or (c)ancel the installation? [p]: ");
		// true means (c)ancel, and the default is proceed. On cancel, the target keeps the
		// installation's copy from the directory copy, and the installation ends here without a
		// success report. The current config file stays in the backup or temp dir.
		if (ConsoleInputReader.readBoolean("c", "p", false)) {
		    // cancelled: the updated configuration is not written
		    System.out.println("Installation cancelled! Current configuration stays in '" + originalUpdatedConfigFile.getAbsolutePath() + "'. Ending now...");
		    System.exit(1);
		}
	    }
	    FileUtils.writeLines(outputConfigFile, "UTF-8", outLines, "\n");
	    System.out.println("End of updating configuration file '" + outputConfigFile.getName() + "'");
	    System.out.println("*************************************");
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }
}
