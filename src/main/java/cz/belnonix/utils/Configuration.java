package cz.belnonix.utils;

import java.io.File;
import java.util.List;

/**
 * Interface represents class with definition about
 * configuration files and its way of merging with
 * configuration files of template web application.
 */
public interface Configuration {

    /**
     * Method compares key by key, row by row, key in template application's
     * configuration file with key in user defined new application's configuration file.
     * If configuration key is different in this Configuration class implementation,
     * true is expected. If configuration key is standard, same for all installations,
     * false is expected.
     */
    boolean isSpecial(String key, String value, List<String> outLines);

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
    boolean checkRootDir(File rootDir);


    /**
     * Method returns list of configuration files relative to
     * installed application root folder
     * are to be used as template and do modifications. Names are
     * relative to context root of instaled application.
     * Second entry is relative path to target filename.
     */
    List<ConfigFileDescriptor> getConfigFiles();

    /**
     * Method returns string of newly started configuration entries
     * which usually contains less important entries.
     */
    String getStartOfNonimportantConfig();
}
