/*
 * Resolves the local and roaming data directories for one application version, creating them on
 * first use and migrating data into them from the newest older version found beside them. Base
 * directories come from system properties when those are set, otherwise from platform lookups, and
 * each versioned directory is a child named by the version string. After construction the same
 * properties are overwritten to point at the versioned directories, and settings and repository
 * paths are published as well, so other code can read these locations from system properties.
 */
package galvovan;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.tools.Version;

public class AppData {

    /**
     * Read as an optional override for the local base before construction, then replaced with the
     * versioned local directory.
     */
    public static final String LOCAL_PROPERTY = "2c8.appdata.local";
    public static final String ROAMING_PROPERTY = "2c8.appdata.roaming";
    public static final String SETTINGS = "2c8.appdata.settings";
    /**
     * When unset, the repository root defaults to a repos directory under the roaming base, not
     * under the versioned directory.
     */
    public static final String REPOS_PROPERTY = "2c8.appdata.repos";
    private final String userHome;
    private final File currentRoaming;
    private final File currentLocal;

    public AppData(Version version) {
        userHome = System.getProperty("user.home");

        // initialize AppData base directories
        File localBase;
        // An explicit property takes precedence over the platform lookup.
        if (System.getProperty(LOCAL_PROPERTY, null) != null) {
            localBase = new File(System.getProperty(LOCAL_PROPERTY));
        } else {
            localBase = findLocalBase();
        }
        localBase.mkdirs();
        File roamingBase;
        if (System.getProperty(ROAMING_PROPERTY, null) != null) {
            roamingBase = new File(System.getProperty(ROAMING_PROPERTY));
        } else {
            roamingBase = findRoamingBase();
        }
        roamingBase.mkdirs();

        // current roaming/local...
        currentRoaming = new File(roamingBase, version.toString());
        currentLocal = new File(localBase, version.toString());

        AppDataMigrator migrator = new AppDataMigrator();

        // Migration runs only when the versioned directory did not exist yet, so it happens once
        // per version. The source is the last entry of the ascending list, which is the newest
        // older version: with 1.0, 1.2 and 2.0 present and version 1.5, the list is [1.0, 1.2] and
        // 1.2 is used. With no older directory, null is passed.
        if (!currentRoaming.exists()) {
            currentRoaming.mkdirs();
            List<File> previousDirectories = findVersionDirectories(roamingBase, version);
            Path previous = previousDirectories.isEmpty() ? null : previousDirectories.get(previousDirectories.size() - 1).toPath();
            migrator.migrateRoamingData(previous, currentRoaming.toPath());
        }

        if (!currentLocal.exists()) {
            currentLocal.mkdirs();
            List<File> previousDirectories = findVersionDirectories(localBase, version);
            Path previous = previousDirectories.isEmpty() ? null : previousDirectories.get(previousDirectories.size() - 1).toPath();
            migrator.migrateLocalData(previous, currentLocal.toPath());
        }

        File defaultRepos;
        if (System.getProperty(REPOS_PROPERTY, null) == null) {
            defaultRepos = new File(roamingBase, "repos");
        } else {
            defaultRepos = new File(System.getProperty(REPOS_PROPERTY));
        }

        // make sure that global variable exists
        System.setProperty(LOCAL_PROPERTY, currentLocal.getAbsolutePath());
        System.setProperty(ROAMING_PROPERTY, currentRoaming.getAbsolutePath());
        System.setProperty(SETTINGS, new File(currentRoaming, "settings").getAbsolutePath());
        System.setProperty(REPOS_PROPERTY, defaultRepos.getAbsolutePath());

        Logger.getLogger(AppData.class.getName()).log(Level.INFO, "AppData:\n\t2c8.appdata.local={0}\n\t2c8.appdata.roaming={1}", new Object[]{System.getProperty(LOCAL_PROPERTY), System.getProperty(ROAMING_PROPERTY)});
    }

    public File getRoaming() {
        return currentRoaming;
    }

    public File getLocal() {
        return currentLocal;
    }

    private File findLocalBase() {
        // On Windows the candidates are tried in order: the environment variable, then user-home
        // relative paths, then fixed C: paths built from user.name, then the older Application
        // Data locations. The first parent that exists gets a fixed subdirectory. Otherwise, or
        // when none exists, a hidden directory in the user home is used.
        if (Application.WINDOWS) {
            String path = System.getenv("LOCALAPPDATA");
            if (path != null) {
                File appData = new File(path);
                if (appData.exists()) {
                    return new File(appData, "2conciliate");
                }
            }
            File appData = new File(userHome, "AppData/Local");
            if (appData.exists()) {
                return new File(appData, "2conciliate");
            }
            path = "C:/Users/%s/AppData/Local";
            appData = new File(String.format(path, System.getProperty("user.name")));
            if (appData.exists()) {
                return new File(appData, "2conciliate");
            }

            appData = new File(userHome, "Application Data");
            if (appData.exists()) {
                return new File(appData, "2conciliate");
            }
            path = "C:/Documents and settings/%s/Application Data";
            appData = new File(String.format(path, System.getProperty("user.name")));
            if (appData.exists()) {
                return new File(appData, "2conciliate");
            }
        }
        return new File(userHome, ".2conciliate/local");
    }

    private File findRoamingBase() {
        // Same fallback order as findLocalBase, but without the older Application Data candidates.
        if (Application.WINDOWS) {
            String path = System.getenv("APPDATA");
            if (path != null) {
                File appData = new File(System.getenv("APPDATA"));
                if (appData.exists()) {
                    return new File(appData, "2conciliate");
                }
            }
            File appData = new File(userHome, "AppData/Roaming");
            if (appData.exists()) {
                return new File(appData, "2conciliate");
            }
            path = "C:/Users/%s/AppData/Roaming";
            appData = new File(String.format(path, System.getProperty("user.name")));
            if (appData.exists()) {
                return new File(appData, "2conciliate");
            }
        }
        
        return new File(userHome, ".2conciliate/roaming");
    }

    /**
     * Returns the subdirectories of base whose names parse as versions strictly older than
     * currentVersion, sorted oldest first. It leaves out plain files, names for which
     * Version.valueOf returns null, and the current or newer versions. listFiles returns null for
     * a missing or unreadable base, which gives an empty list.
     */
    public static List<File> findVersionDirectories(File base, Version currentVersion) {
        List<File> result = new ArrayList<>();
        File[] files = base.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    Version version = Version.valueOf(file.getName());
                    if (version != null && version.compareTo(currentVersion) < 0) {
                        result.add(file);
                    }
                }
            }
        }
        // sort directories by version, oldest first
        result.sort((f1, f2) -> {
            // Re-parsing cannot give null here, because only names that parsed were added to the
            // list.
            Version v1 = Version.valueOf(f1.getName());
            Version v2 = Version.valueOf(f2.getName());
            return v1.compareTo(v2);
        });
        return result;
    }
}
