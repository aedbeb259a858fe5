package galvovan;

/**
 * The preferences an application profile can set or lock, with their defaults.
 */
public enum ApplicationPreference {

    /**
     * Null means no default; the repositories path then comes from repositoriesPath in
     * 2conciliate.properties.
     */
    LocalRepositoryPath(null),
    LocalRepositoryEnabled("true"),
    LocalRepositoryFolderViewEnabled("true"),
    LocalRepositoryBackupEnabled("true"),
    LocalRepositoryRestoreEnabled("true"),
    LocalRepositoryRestoreDemoEnabled("true");

    private final String defaultValue;

    ApplicationPreference(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
