/*
 * Resolves application preferences from three layers: a profile taken from the default profiles, a
 * per-user properties file in the settings directory, and the defaults in ApplicationPreference.
 * One shared instance holds both files' contents, and initProfile replaces that instance,
 * re-reading both files. The listener registry is static and survives the replacement.
 * setPreference updates the user layer in memory, writes the whole file, then notifies listeners,
 * and the is... methods turn resolved strings into booleans.
 */
package galvovan;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.profiles.DefaultProfiles;
import se.pelrabex.profiles.DefaultProfiles.ProfileType;

/**
 * The application profile (*.mtp): preference names as keys, and "Name.editable=false" to lock
 * one. A locked preference takes the profile's value; otherwise the user's saved value wins over
 * the profile's, and the profile's over the default.
 */
public class ApplicationProfileDudemeister {

    /**
     * Static, so listeners registered once keep receiving events after initProfile swaps the
     * instance.
     */
    private static final PropertyChangeSupport changes = new PropertyChangeSupport(ApplicationProfileDudemeister.class);

    private static ApplicationProfileDudemeister instance;

    private final Properties profile;
    /**
     * Read when an instance is built, so the user file is read again on each initProfile but not
     * after outside edits to it.
     */
    private final Properties userPreferences = load(getUserPreferencesFile());

    private ApplicationProfileDudemeister(Properties profile) {
        this.profile = profile;
    }

    /**
     * (Re)reads the application profile from the default profiles.
     */
    public static synchronized void initProfile() {
        instance = new ApplicationProfileDudemeister(load(new DefaultProfiles().getDefaultProfile(ProfileType.APPLICATION_PROFILE)));
    }

    public static synchronized ApplicationProfileDudemeister instance() {
        if (instance == null) {
            initProfile();
        }
        return instance;
    }

    /**
     * Told of every preference the user saves, with the preference's name.
     */
    public static void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public boolean getEditability(ApplicationPreference preference) {
        // Only the exact string "false" locks a preference. A missing entry or any other value,
        // such as "FALSE", leaves it editable.
        return !"false".equals(profile.getProperty(preference.name() + ".editable"));
    }

    public String getPreference(ApplicationPreference preference) {
        // Example: a profile with LocalRepositoryEnabled=false and
        // LocalRepositoryEnabled.editable=false yields "false" even when the user saved "true".
        // Without the lock, the user's "true" wins.
        if (getEditability(preference)) {
            String value = userPreferences.getProperty(preference.name());
            if (value != null) {
                return value;
            }
        }
        // Reached when the preference is locked or the user saved nothing. LocalRepositoryPath has
        // a null default, so this can return null.
        return profile.getProperty(preference.name(), preference.getDefaultValue());
    }

    /**
     * Saves the user's value of an editable preference.
     */
    public void setPreference(ApplicationPreference preference, String value) throws IOException {
        File file = getUserPreferencesFile();
        // Memory is updated before the write, so getPreference on this instance returns the new
        // value even if writing the file then fails.
        userPreferences.setProperty(preference.name(), value);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            userPreferences.store(out, null);
        }
        // The old value is passed as null, so the event fires even when the same value is saved
        // again.
        changes.firePropertyChange(preference.name(), null, value);
    }

    public String getLocalRepositoryPath() {
        String path = getPreference(ApplicationPreference.LocalRepositoryPath);
        // Falls back to repositoriesPath from the application properties when neither layer sets a
        // path.
        return path != null ? path : ApplicationProperties.getProperty("repositoriesPath");
    }

    public boolean isLocalRepositoryEnabled() {
        // parseBoolean turns null, and anything other than "true" in any case, into false.
        return Boolean.parseBoolean(getPreference(ApplicationPreference.LocalRepositoryEnabled));
    }

    public boolean isLocalRepositoryFolderViewEnabled() {
        return Boolean.parseBoolean(getPreference(ApplicationPreference.LocalRepositoryFolderViewEnabled));
    }

    public boolean isLocalRepositoryBackupEnabled() {
        return Boolean.parseBoolean(getPreference(ApplicationPreference.LocalRepositoryBackupEnabled));
    }

    public boolean isLocalRepositoryRestoreEnabled() {
        return Boolean.parseBoolean(getPreference(ApplicationPreference.LocalRepositoryRestoreEnabled));
    }

    public boolean isLocalRepositoryRestoreDemoEnabled() {
        return Boolean.parseBoolean(getPreference(ApplicationPreference.LocalRepositoryRestoreDemoEnabled));
    }

    private static File getUserPreferencesFile() {
        // When the settings property is unset, the file has no parent and resolves against the
        // working directory.
        return new File(System.getProperty(AppData.SETTINGS), "preferences.properties");
    }

    private static Properties load(File file) {
        Properties properties = new Properties();
        // A missing file gives empty properties, and a read failure is logged, not thrown.
        if (file != null && file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException ex) {
                Logger.getLogger(ApplicationProfileDudemeister.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return properties;
    }
}
