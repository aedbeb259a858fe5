package galvovan;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Copies the data of the newest older version into a new version's directory. Nothing happens
 * when there is no older version.
 */
public class AppDataMigrator {

    public void migrateRoamingData(Path previous, Path current) {
        migrate(previous, current);
    }

    public void migrateLocalData(Path previous, Path current) {
        migrate(previous, current);
    }

    private void migrate(Path previous, Path current) {
        // A null previous means there is no older version, so nothing is copied or logged.
        if (previous == null) {
            return;
        }
        Logger.getLogger(AppDataMigrator.class.getName()).log(Level.INFO, "Migrating {0} to {1}", new Object[]{previous, current});
        try {
            // An IOException is only logged, so the caller goes on with whatever part was copied.
            FileUtil.copyOverwriteDirectory(previous.toFile(), current.toFile());
        } catch (IOException ex) {
            Logger.getLogger(AppDataMigrator.class.getName()).log(Level.SEVERE, "Migration failed", ex);
        }
    }
}
