/*
 * Supplies the installer's rules for one web application's configuration: three property-file path
 * pairs, a check that an installation root holds those property files, and per-key handling that
 * prompts on the console and emits finished key=value lines. isSpecial keeps state across calls:
 * the app resources directory, the office-client answer and the temp-directory answer are each
 * asked for the first time they are needed and reused once set, so whichever matching key arrives
 * first triggers the prompt. The Install object given at construction supplies the target webapp
 * directory and URL context that shape the default names.
 */
package cz.belnonix.utils;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ItrivioConfiguration implements Configuration{

    /**
     * Base directory for the location keys; stays null until one of them needs it, then
     * setAppResourcesPath fills it.
     */
    private File appResourcesFile;
    /**
     * Null until the first temp-location key asks the user; afterwards both temp-location keys
     * reuse the answer.
     */
    private Boolean useAppResourcesForTempOffice = null;
    /**
     * Null until one of the three office keys asks; that single answer then drives
     * office.client.enabled, office.client.url and soffice.connection.string.
     */
    private Boolean officeClientEnabled = null;
    /**
     * Each descriptor pairs a path under WEB-INF/classes/installProps with the same file name
     * directly under WEB-INF/classes.
     */
    private List<ConfigFileDescriptor> listOfConfigFiles = new ArrayList<>();
    private Install mainInstallProcess;

    public ItrivioConfiguration(Install mainInstallProcess) {
        listOfConfigFiles.add(new ConfigFileDescriptor("WEB-INF/classes/installProps/database.properties","WEB-INF/classes/database.properties"));
        listOfConfigFiles.add(new ConfigFileDescriptor("WEB-INF/classes/installProps/mail.properties","WEB-INF/classes/mail.properties"));
        listOfConfigFiles.add(new ConfigFileDescriptor("WEB-INF/classes/installProps/settings.properties","WEB-INF/classes/settings.properties"));

        this.mainInstallProcess = mainInstallProcess;
    }

    @Override
    public List<ConfigFileDescriptor> getConfigFiles() {
        // Returns the list itself rather than a copy, so changes made by a caller affect this
        // configuration.
        return listOfConfigFiles;
    }

    @Override
    public boolean checkRootDir(File rootDir) {
        // Paths are built from the absolute root so any message prints a full location.
        String rootDirPath = rootDir.getAbsolutePath();
        File settingsPropsFile = Paths.get(rootDirPath,"WEB-INF","classes", "settings.properties").toFile();
        File mailPropsFile = Paths.get(rootDirPath, "WEB-INF", "classes","mail.properties").toFile();
        File databasePropsFile = Paths.get(rootDirPath,"WEB-INF","classes","database.properties").toFile();

        // All three files must exist as regular files; checking stops at the first missing one,
        // prints its path and returns false.
        if(!(settingsPropsFile.exists() && settingsPropsFile.isFile())){
            System.out.println("Root dir does not contain file '"+settingsPropsFile.getAbsolutePath()+"', probably invalid installation directory.");
            return false;
        }

        if(!(mailPropsFile.exists() && mailPropsFile.isFile())){
            System.out.println("Root dir does not contain file '"+mailPropsFile.getAbsolutePath()+"', probably invalid installation directory.");
            return false;
        }

        if(!(databasePropsFile.exists() && databasePropsFile.isFile())){
            System.out.println("Root dir does not contain file '"+databasePropsFile.getAbsolutePath()+"', probably invalid installation directory.");
            return false;
        }

        return true;
    }

    /**
     * Proposes a directory next to the webapp directory as the default and lets the user accept or
     * replace it. For example, a target dir /srv/webapps/shop with context shop yields
     * /srv/webapps/app_resources_shop, while context ROOT yields /srv/webapps/app_resources.
     */
    private void setAppResourcesPath(){
        File installDir = mainInstallProcess.getTargetWebappDir();

        String defaultValue;
        // A target directory with no parent, such as a filesystem root, gives an empty default.
        if(installDir.getParentFile() != null ) {
            if (mainInstallProcess.getUrlContext().equals("ROOT")) {
                defaultValue = Paths.get(installDir.getParentFile().getAbsolutePath(), "app_resources").toFile().getAbsolutePath();
            } else {
                defaultValue = Paths.get(installDir.getParentFile().getAbsolutePath(), "app_resources_" + mainInstallProcess.getUrlContext()).toFile().getAbsolutePath();
            }

        }else {
            defaultValue = "";
        }

        defaultValue = ConsoleInputReader.correctPathSlash(defaultValue);

        System.out.print("Specify common app resources directory path (will be as base path for properties image.repository.location, template.repository.location and filemanager.location) ["+defaultValue+"]: ");
        appResourcesFile = ConsoleInputReader.specifyDirAndValidate(defaultValue, true, true, false, true,false);
    }
    /**
     * Returns true when it has written this key's line to outLines itself; false writes nothing
     * and leaves the key unhandled, which happens for unknown keys and for the temp-location keys
     * when the joined directory is declined.
     */
    @Override
    public boolean isSpecial(String key, String value, List<String> outLines) {

        switch (key){
            case "db.jdbcURL": {

                System.out.print("Specify database type [mariadb]: ");
                String dbType = ConsoleInputReader.readString("mariadb");

                System.out.print("Specify database hostname [localhost]: ");
                String dbHost = ConsoleInputReader.readString("localhost");

                System.out.print("Specify database port [3306]: ");
                String dbPort = ConsoleInputReader.readString("3306");

                String defaultDbName = "itrivio";
                // Non-ROOT contexts get an underscore and the context appended to the default
                // name, so context shop adds _shop.
                if (!mainInstallProcess.getUrlContext().equals("ROOT")) {
                    defaultDbName = "itrivio_" + mainInstallProcess.getUrlContext();
                }

                System.out.print("Specify database name [" + defaultDbName + "]: ");
                String dbName = ConsoleInputReader.readString(defaultDbName);

                String dbUrl = "jdbc:"+dbType+"://"+dbHost+":"+dbPort+"/"+dbName;
                System.out.println(key + "=" + dbUrl);
                outLines.add(key + "=" + dbUrl);

                return true;
            }


            case "version": {
                // Copied through unchanged without prompting.
                System.out.println(key + "=" + value);
                outLines.add(key + "=" + value);
                return true;
            }

            case "filemanager.location":{
                // Whichever of the three location keys comes first triggers the app resources
                // prompt; the others reuse the chosen directory.
                if(appResourcesFile == null){
                    setAppResourcesPath();
                }

                File filemanagerDir = Paths.get(appResourcesFile.getAbsolutePath(),"filemanager").toFile();
                // The directory is created before its path is written; this path, unlike templates
                // and images, gets a trailing slash.
                filemanagerDir.mkdirs();
                String fileManagerDirString = ConsoleInputReader.addEndSlashIfMissing(ConsoleInputReader.correctPathSlash(filemanagerDir.getAbsolutePath()));
                System.out.println(key + "=" + fileManagerDirString);
                outLines.add(key + "=" + fileManagerDirString);
                return true;
            }

            case "template.repository.location":{
                if(appResourcesFile == null){
                    setAppResourcesPath();
                }
                File templateDir = Paths.get(appResourcesFile.getAbsolutePath(),"templates").toFile();
                templateDir.mkdirs();
                String templateDirString = ConsoleInputReader.correctPathSlash(templateDir.getAbsolutePath());

                System.out.println(key + "=" + templateDirString);
                outLines.add(key + "=" + templateDirString);
                return true;
            }

            case "image.repository.location":{
                if(appResourcesFile == null){
                    setAppResourcesPath();
                }
                File imageDir = Paths.get(appResourcesFile.getAbsolutePath(),"images").toFile();
                imageDir.mkdirs();
                String imageDirString = ConsoleInputReader.correctPathSlash(imageDir.getAbsolutePath());

                System.out.println(key + "=" + imageDirString);
                outLines.add(key + "=" + imageDirString);
                return true;
            }

            case "office.client.enabled":{

                // The answer is shared, so only the first of the three office keys prompts.
                if(officeClientEnabled == null) {
                    System.out.print("Do you want use Acme LibreOffice Remote Server? (y/n) [n] ");
                    officeClientEnabled = ConsoleInputReader.readBoolean(false);
                }

                System.out.println(key + "=" + officeClientEnabled);
                outLines.add(key + "=" + officeClientEnabled);
                return true;
            }
            case "office.client.url":{
                if(officeClientEnabled == null) {
                    System.out.print("Do you want use Acme LibreOffice Remote Server? (y/n) [n] ");
                    officeClientEnabled = ConsoleInputReader.readBoolean(false);
                }

                // When enabled the user may edit the URL with the template value as default; when
                // disabled the template value is written as is.
                if(officeClientEnabled){
                    System.out.print(key + " [" +value+"]: ");
                    outLines.add(key + "=" + ConsoleInputReader.readString(value));
                }else{
                    System.out.println(key + "=" +value);
                    outLines.add(key + "=" + value);
                }

                return true;
            }

            case "soffice.connection.string":{
                if(officeClientEnabled == null) {
                    System.out.print("Do you want use Acme LibreOffice Remote Server? (y/n) [n] ");
                    officeClientEnabled = ConsoleInputReader.readBoolean(false);
                }

                // The reverse of office.client.url: when enabled the template value is kept,
                // otherwise the user is prompted with it as the default.
                if(officeClientEnabled){
                    System.out.println(key + "=" + value);
                    outLines.add(key + "=" + value);
                }else{
                    System.out.print(key + " [" +value+"]: ");
                    outLines.add(key + "=" + ConsoleInputReader.readString(value));
                }

                return true;
            }

            // Both temp keys share one answer and one sofficeTemp directory under app resources,
            // written with a trailing slash.
            case "jetty.document.conversion.temp.location":
            case "soffice.document.conversion.temp.location":{

                if(useAppResourcesForTempOffice == null) {
                    System.out.print("Do you want use joined soffice directory? (y/n) [y] ");
                    useAppResourcesForTempOffice = ConsoleInputReader.readBoolean(true);
                }

                if (useAppResourcesForTempOffice) {

                    if(appResourcesFile == null){
                        setAppResourcesPath();
                    }

                    File sofficeTempDir = Paths.get(appResourcesFile.getAbsolutePath(), "sofficeTemp").toFile();
                    sofficeTempDir.mkdirs();
                    String sofficeDirString = ConsoleInputReader.addEndSlashIfMissing(ConsoleInputReader.correctPathSlash(sofficeTempDir.getAbsolutePath()));
                    System.out.println(key + "=" + sofficeDirString);
                    outLines.add(key + "=" + sofficeDirString);
                    return true;
                }else{
                    // Declining writes no line and reports the key as not handled.
                    return false;
                }

            }


            // Any other key is reported as not handled.
            default:
                return false;
        }
    }

    @Override
    public String getStartOfNonimportantConfig() {
        return "NON SPECIFIC SETTINGS";
    }
}
