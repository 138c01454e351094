/*
 * Interactively builds an installation's application.properties from a template file, one property
 * at a time. The constructor registers a single template-to-target file pair. checkRootDir accepts
 * a directory only when three marker files are present. isSpecial is called with each key and
 * value; for the keys it handles it prompts on the console, derives defaults from the Install
 * object's URL context and target directories, appends the line to outLines and returns true, and
 * for any other key it returns false. Two yes/no answers are asked once and then reused by every
 * related key.
 */
package cz.belnonix.utils;

import java.io.File;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

public class CompetentConfiguration implements Configuration {

    /**
     * Supplies the URL context and the target directories from which the defaults for the database
     * name, user, password, log, resource and base paths are derived.
     */
    private Install mainInstallProcess;
    /**
     * Null means not asked yet. The first of the three office keys asks the question, and the
     * stored answer then drives all three keys.
     */
    private Boolean officeClientEnabled = null;
    /**
     * Null until the first iTrivio key is seen. The answer is then reused for all twelve iTrivio
     * keys, so the question is asked at most once per instance.
     */
    private Boolean competentItrivioIntegrationEnabled = null;

    public CompetentConfiguration(Install mainInstallProcess) {
        // The field initializer for listOfConfigFiles runs before the constructor body, so the
        // list already exists here even though it is declared further down.
        listOfConfigFiles.add(new ConfigFileDescriptor("WEB-INF/classes/production_properties/application-full-install.properties", "WEB-INF/classes/application.properties"));

        this.mainInstallProcess = mainInstallProcess;
    }

    /**
     * Holds one descriptor pairing the production template path with the target
     * application.properties path, both relative to the application root.
     */
    private List<ConfigFileDescriptor> listOfConfigFiles = new ArrayList<>();

    /**
     * Method returns list of configuration files relative to
     * installed application root folder
     * are to be used as template and do modifications. Names are
     * relative to context root of instaled application.
     * Second entry is relative path to target filename.
     */
    @Override
    public List<ConfigFileDescriptor> getConfigFiles() {
        // Returns the live list rather than a copy, so a caller that changes it changes this
        // object's state.
        return listOfConfigFiles;
    }

    /**
     * Method checks if given directory contains files that
     * says for virtual application (e.g. template) existence.
     * If given directory contains files expected application template,
     * true is returned.
     *
     * @param rootDir    Directory we check
     *                   existing application (template).
     * @returns true if given directory is root directory
     * of existing application (template)
     */
    @Override
    public boolean checkRootDir(File rootDir) {
        String rootDirPath = rootDir.getAbsolutePath();

        // The three marker paths are resolved against the absolute form of rootDir, so a relative
        // rootDir is checked against the working directory.
        File applicationPropsFile = Paths.get(rootDirPath, "WEB-INF", "classes", "application.properties").toFile();
        File globalsFile = Paths.get(rootDirPath, "globals.js").toFile();
        File trbVersionSettings = Paths.get(rootDirPath, "assets", "js", "trb-version-setting.js").toFile();

        // The check fails when the path is missing or is a directory. The method returns at the
        // first marker that fails, so only that marker is reported.
        if(!applicationPropsFile.exists() || !applicationPropsFile.isFile()) {
            System.out.println("Root dir does not contain file '" +applicationPropsFile.getAbsolutePath() + "', probably invalid installation directory.");
            return false;
        }

        if(!globalsFile.exists() || !globalsFile.isFile()) {
            System.out.println("Root dir does not contain file '" +globalsFile.getAbsolutePath() + "', probably invalid installation directory.");
            return false;
        }

        if(!trbVersionSettings.exists() || !trbVersionSettings.isFile()) {
            System.out.println("Root dir does not contain file '" +trbVersionSettings.getAbsolutePath() + "', probably invalid installation directory.");
            return false;
        }

        // Reached only when all three markers are regular files.
        return true;
    }

    @Override
    public boolean isSpecial(String key, String value, List<String> outLines) {
        // Switching on a String throws NullPointerException when key is null, so key must be
        // non-null.
        switch(key) {
            case "competentItrivioIntegration.enabled":
            case "competentItrivioIntegration.userCreatorItrivioUserId":
            case "competentItrivioIntegration.newActivitySubtypeId":
            case "competentItrivioIntegration.itrivioCompanyUrlContext":
            case "competentItrivioIntegration.auth.userId":
            case "competentItrivioIntegration.auth.key":
            case "competentItrivioIntegration.url":
            case "competentItrivioIntegration.newActivityTargetFolderId":
            case "competentItrivioIntegration.linkUrl":
            case "competentItrivioIntegration.newUserSubtypeId":
            case "competentItrivioIntegration.auth.environment":
            case "competentItrivioIntegration.itrivioCompanyId": {
                // Whichever iTrivio key appears first triggers the prompt, and the default answer
                // is no.
                if(competentItrivioIntegrationEnabled == null) {
                    System.out.print("Do you want to enable iTrivio integration? (y/n) [n] ");
                    competentItrivioIntegrationEnabled = ConsoleInputReader.readBoolean(false);
                }

                // The enabled key is always rewritten with the answer, for example
                // competentItrivioIntegration.enabled=false.
                if(key.equals("competentItrivioIntegration.enabled")) {
                    System.out.println(key + "=" + competentItrivioIntegrationEnabled);
                    outLines.add(key + "=" + competentItrivioIntegrationEnabled);
                    return true;
                }

                // When the integration is enabled, the remaining keys return false and are not
                // written here. When it is disabled, they are written unchanged from the template.
                // The Boolean is unboxed, and it is non-null because it was set just above.
                if(competentItrivioIntegrationEnabled) {
                    return false;
                }
                System.out.println(key + "=" + value);
                outLines.add(key + "=" + value);
                return true;
            }
            // This behaves the opposite way to app.office.client.url: when the remote server is
            // chosen, the template connection string is kept, and otherwise the method returns
            // false.
            case "soffice.connection.string": {
                if(officeClientEnabled == null) {
                    System.out.print("Do you want use Belnonix LibreOffice Remote Server? (y/n) [n] ");
                    officeClientEnabled = ConsoleInputReader.readBoolean(false);
                }
                if(officeClientEnabled) {
                    System.out.println(key + "=" + value);
                    outLines.add(key + "=" + value);
                    return true;
                }
                return false;
            }
            case "app.office.client.url": {
                if(officeClientEnabled == null) {
                    System.out.print("Do you want use Belnonix LibreOffice Remote Server? (y/n) [n] ");
                    officeClientEnabled = ConsoleInputReader.readBoolean(false);
                }
                if(officeClientEnabled) {
                    //remote office server is used, url is
                    //taken from actual application (template)
                    return false;
                }
                System.out.println(key + "=" + value);
                outLines.add(key + "=" + value);
                return true;
            }
            // Always written, with the stored answer in place of the template value.
            case "app.office.client.enabled": {
                if(officeClientEnabled == null) {
                    System.out.print("Do you want use Belnonix LibreOffice Remote Server? (y/n) [n] ");
                    officeClientEnabled = ConsoleInputReader.readBoolean(false);
                }
                System.out.println(key + "=" + officeClientEnabled);
                outLines.add(key + "=" + officeClientEnabled);
                return true;
            }
            case "spring.jmx.default-domain": {
                // With URL context crm this writes spring.jmx.default-domain=competent_crm. ROOT
                // is not special-cased here, so it gives competent_ROOT.
                String outLine = key + "=competent_" + mainInstallProcess.getUrlContext();
                System.out.println(outLine);
                outLines.add(outLine);
                return true;
            }
            case "spring.datasource.password": {
                // For ROOT in any letter case the default is competentPWD, and for crm it is
                // competentPWD_crm. The value that is finally entered is not echoed to the
                // console.
                String tempValue = "competent" + (mainInstallProcess.getUrlContext().equalsIgnoreCase("ROOT") ? "PWD" : ("PWD_" + mainInstallProcess.getUrlContext()));
                System.out.print(key + " [" + tempValue + "]: ");
                outLines.add(key + "=" + ConsoleInputReader.readString(tempValue));
                return true;
            }
            case "spring.datasource.url": {
                System.out.print("Specify database type [mariadb]: ");
                String dbType = ConsoleInputReader.readString("mariadb");

                System.out.print("Specify database hostname [localhost]: ");
                String dbHost = ConsoleInputReader.readString("localhost");

                System.out.print("Specify database port [3306]: ");
                String dbPort = ConsoleInputReader.readString("3306");

                String defaultDbName = "competent";
                // The comparison here is case-sensitive, unlike the username and password cases,
                // so a context of root gives the database name competent_root.
                if(!mainInstallProcess.getUrlContext().equals("ROOT")) {
                    defaultDbName = "competent_" + mainInstallProcess.getUrlContext();
                }
                System.out.print("Specify database name [" + defaultDbName + "]: ");
                String dbName = ConsoleInputReader.readString(defaultDbName);

                String dbUrl = "jdbc:" + dbType + "://" + dbHost + ":" + dbPort + "/" + dbName;

                System.out.println(key + "=" + dbUrl);
                outLines.add(key + "=" + dbUrl);
                return true;
            }
            case "spring.datasource.username": {
                // For ROOT the default is competent, and for context crm it is competent_crm.
                String tempValue = "competent" + (mainInstallProcess.getUrlContext().equalsIgnoreCase("ROOT") ? "" : ("_" + mainInstallProcess.getUrlContext()));
                System.out.print(key + " [" + tempValue + "]: ");
                outLines.add(key + "=" + ConsoleInputReader.readString(tempValue));
                return true;
            }
            case "server.port": {
                // The template line is kept but turned into a comment with a leading '#', so the
                // port setting is inactive in the output.
                String outLine = "#" + key + "=" + value;
                System.out.println(outLine);
                outLines.add(outLine);
                return true;
            }
            case "app.environment": {
                // Uses the same default rule as spring.datasource.username.
                String tempValue = "competent" + (mainInstallProcess.getUrlContext().equalsIgnoreCase("ROOT") ? "" : ("_" + mainInstallProcess.getUrlContext()));
                System.out.print(key + " [" + tempValue + "]: ");
                outLines.add(key + "=" + ConsoleInputReader.readString(tempValue));
                return true;
            }
            case "jwt.secret": {
                // default secret generated with a cryptographically strong generator
                String tempValue = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
                System.out.print(key + " [" + tempValue + "]: ");
                outLines.add(key + "=" + ConsoleInputReader.readString(tempValue));
                return true;
            }
            case "logging.path": {
                // The default sits beside the webapp directory. If the target webapp dir is
                // /opt/tomcat/webapps and the context is crm, the default is /opt/tomcat/logs_crm.
                // A directory with no parent falls back to the template value.
                String defaultValue;
                File webappDir = mainInstallProcess.getTargetWebappDir();
                if (webappDir.getParentFile() != null) {
                    if (mainInstallProcess.getUrlContext().equals("ROOT")) {
                        defaultValue = Paths.get(webappDir.getParentFile().getAbsolutePath(), "logs").toFile().getAbsolutePath();
                    } else {
                        defaultValue = Paths.get(webappDir.getParentFile().getAbsolutePath(), "logs_" + mainInstallProcess.getUrlContext()).toFile().getAbsolutePath();
                    }
                } else {
                    defaultValue = value;
                }

                String path = ConsoleInputReader.correctPathSlash(defaultValue);

                System.out.print("Specify path of the directory '" + key + "' [" + path + "]: ");
                File appLoggingPathFile = ConsoleInputReader.specifyDirAndValidate(path, true, true, false, true, false);
                String folderName = ConsoleInputReader.correctPathSlash(appLoggingPathFile.getAbsolutePath());
                // The written value always ends with a slash, which is added when it is missing.
                folderName = ConsoleInputReader.addEndSlashIfMissing(folderName);
                outLines.add(key + "=" + folderName);
                return true;
            }
            case "app.resources.path": {
                // This follows the same default rule as logging.path, with app_resources or
                // app_resources_<context> as the folder name.
                String defaultValue;
                File webappDir = mainInstallProcess.getTargetWebappDir();
                if (webappDir.getParentFile() != null) {
                    if (mainInstallProcess.getUrlContext().equals("ROOT")) {
                        defaultValue = Paths.get(webappDir.getParentFile().getAbsolutePath(), "app_resources").toFile().getAbsolutePath();
                    } else {
                        defaultValue = Paths.get(webappDir.getParentFile().getAbsolutePath(), "app_resources_" + mainInstallProcess.getUrlContext()).toFile().getAbsolutePath();
                    }
                } else {
                    defaultValue = value;
                }

                String path = ConsoleInputReader.correctPathSlash(defaultValue);
                System.out.print("Specify path of the directory '" + key + "' [" + path + "]: ");
                File appResourcePathFile = ConsoleInputReader.specifyDirAndValidate(path, true, true, false, true, false);
                String folderName = ConsoleInputReader.correctPathSlash(appResourcePathFile.getAbsolutePath());
                folderName = ConsoleInputReader.addEndSlashIfMissing(folderName);
                outLines.add(key + "=" + folderName);
                return true;
            }
            case "app.base.path": {
                // The default is the target context directory itself. The validation flags differ
                // from the two path cases above.
                String path = ConsoleInputReader.correctPathSlash(mainInstallProcess.getTargetContextDir().getAbsolutePath());
                System.out.print("Specify path of the directory '" + key + "' [" + path + "]: ");
                File appBasePathFile = ConsoleInputReader.specifyDirAndValidate(path, true, true, true, false, false);
                String folderName = ConsoleInputReader.correctPathSlash(appBasePathFile.getAbsolutePath());
                folderName = ConsoleInputReader.addEndSlashIfMissing(folderName);
                outLines.add(key + "=" + folderName);
                return true;
            }
            case "app.hostname": {
                // When the context is not ROOT, it is appended as a path segment. For example,
                // host:8080 with context crm becomes host:8080/crm/, and a value already ending in
                // '/' does not get a doubled slash. For ROOT the method returns false.
                if(!mainInstallProcess.getUrlContext().equals("ROOT")) {
                    String defaultValue = value + (value.endsWith("/") ? "" : "/") + mainInstallProcess.getUrlContext() + "/";

                    System.out.print(key + " [" + defaultValue + "]: ");

                    outLines.add(key + "=" + ConsoleInputReader.readString(defaultValue));
                    return true;
                } else {
                    return false;
                }
            }
        }
        // Keys not listed in the switch are left untouched and report false.
        return false;
    }

    @Override
    public String getStartOfNonimportantConfig() {
        // Returns the same constant text on every call.
        return "LESS SPECIFIC SETTINGS";
    }
}
