package cz.belnonix.utils;

/**
 * Class describes one configuration file of application.
 * Both paths are relative to context root of application.
 */
public class ConfigFileDescriptor {

    /**
     * path of template configuration file within installation source
     */
    private String sourcePath;
    /**
     * path of configuration file within installed application
     */
    private String targetPath;

    public ConfigFileDescriptor(String sourcePath, String targetPath) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    /**
     * getter for sourcePath
     * @return String
     */
    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * getter for targetPath
     * @return String
     */
    public String getTargetPath() {
        return targetPath;
    }
}
