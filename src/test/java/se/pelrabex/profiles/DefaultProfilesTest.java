/*
 * Starts the whole program once through Main.main from a temporary install directory whose
 * default-profiles folder holds an application profile, two repository configurations and a web
 * profile, while a colour profile is named by URL in 2conciliate.properties. The tests then check
 * the copies in the settings directory and query DefaultProfiles, the application profile's
 * preferences and the RepositoryManager's menus. All tests share the state of that one start; one
 * of them moves the served colour file away and moves it back in a finally block.
 */
package se.pelrabex.profiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.AppData;
import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.Main;
import galvovan.TestSupport;
import galvovan.repository.manager.RepositoryManager;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.profiles.DefaultProfiles.ProfileType;

/**
 * The default profiles of an install directory, loaded by the program's start.
 */
class DefaultProfilesTest {

    static Path settings;
    static Path locked;
    /**
     * The colour profile's source, which the properties file names by its file URI.
     */
    static Path served;
    static RepositoryManager manager;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.freshHome();
        Path install = Files.createTempDirectory("install");
        Path profiles = Files.createDirectories(install.resolve("default-profiles"));
        locked = Files.createTempDirectory("locked");
        // Backslashes become forward slashes so no backslash is written into the file; the
        // expected path in the preference test is built the same way.
        Files.writeString(profiles.resolve("locked.mtp"), "LocalRepositoryPath=" + locked.toString().replace("\\", "/")
                + "\nLocalRepositoryPath.editable=false\nLocalRepositoryBackupEnabled=false\nLocalRepositoryRestoreEnabled=false\n"
                + "LocalRepositoryFolderViewEnabled=false\nLocalRepositoryRestoreDemoEnabled=false\n");
        // With uuid abc this configuration is expected to be filed as config/abc.mtc.
        Files.writeString(profiles.resolve("repository.mtc"), "<repository-profile uuid=\"abc\"/>");
        // A uuid that climbs out of the folder; the copy test checks that no escaped.mtc appears
        // in the settings directory's parent.
        Files.writeString(profiles.resolve("escape.mtc"), "<repository-profile uuid=\"../../escaped\"/>");
        Files.writeString(profiles.resolve("site.publishx"), "title=Site\n");
        served = Files.writeString(install.resolve("served.clr"), "colors");
        Files.writeString(install.resolve("2conciliate.properties"), "defaultColorProfile=" + served.toUri() + "\n");
        // user.dir points at the temporary install directory, from which the tests expect the
        // profiles to be copied.
        System.setProperty("user.dir", install.toString());
        Main.main(new String[0]);
        manager = TestSupport.find(RepositoryManager.class);
        // Read only after Main.main has run.
        settings = Path.of(System.getProperty(AppData.SETTINGS));
    }

    @Test
    void installDirectoryProfilesAreCopiedAndConfigurationsFiledByUuid() {
        // escape.mtc is left out of this list; only its filing outside the folder is checked.
        for (String name : new String[]{"locked.mtp", "repository.mtc", "site.publishx"}) {
            assertTrue(Files.exists(settings.resolve("default-profiles").resolve(name)), name);
        }
        assertTrue(Files.exists(settings.resolve("config/abc.mtc")));
        assertFalse(Files.exists(settings.resolve("../escaped.mtc")));
    }

    @Test
    void profileNamedByUrlIsFetchedAndEachTypeIsFound() throws Exception {
        DefaultProfiles profiles = new DefaultProfiles();
        Path colors = settings.resolve("default-profiles/served.clr");
        assertEquals("colors", Files.readString(colors));
        // The colour profile resolves to the copy named like its source, served.clr, whose content
        // the line above checks.
        assertEquals(colors.toFile(), profiles.getDefaultProfile(ProfileType.COLOR_PROFILE));
        assertEquals("locked.mtp", profiles.getDefaultProfile(ProfileType.APPLICATION_PROFILE).getName());
        assertEquals("site.publishx", profiles.getDefaultProfile(ProfileType.WEB_PROFILE).getName());
        // Two .mtc files were installed, so only the extension is checked.
        assertTrue(profiles.getDefaultProfile(ProfileType.REPOSITORY_CONFIGURATION).getName().endsWith(".mtc"));
    }

    @Test
    void aSourceThatCannotBeOpenedLeavesTheProfileAndNotAnEarlierBackup() throws Exception {
        Path colors = settings.resolve("default-profiles/served.clr");
        // Seeds a backup with other content; with the source moved away, loading must leave the
        // copy holding "colors" and must not bring the backup back.
        Files.writeString(colors.resolveSibling("served.clr.bak"), "older");
        Path moved = Files.move(served, served.resolveSibling("moved.clr"));
        try {
            new DefaultProfiles().loadDefaultProfiles();
        } finally {
            // Moves the source back so that served stays valid for any test that runs later.
            Files.move(moved, served);
        }
        assertEquals("colors", Files.readString(colors));
    }

    @Test
    void applicationProfileLocksPreferencesAndSetsSwitches() throws Exception {
        ApplicationProfileDudemeister profile = ApplicationProfileDudemeister.instance();
        // The locked profile marks LocalRepositoryPath not editable, so this value is expected to
        // be ignored and the locked path kept.
        profile.setPreference(ApplicationPreference.LocalRepositoryPath, "/elsewhere");
        assertEquals(locked.toString().replace("\\", "/"), profile.getLocalRepositoryPath());
        assertFalse(profile.getEditability(ApplicationPreference.LocalRepositoryPath));
        assertFalse(profile.isLocalRepositoryBackupEnabled());
        assertFalse(profile.isLocalRepositoryRestoreEnabled());
        // Restore has a false switch but no .editable=false line, so this change is expected to
        // take effect.
        profile.setPreference(ApplicationPreference.LocalRepositoryRestoreEnabled, "true");
        assertTrue(profile.isLocalRepositoryRestoreEnabled());
    }

    @Test
    void profileSwitchesHideMenuEntriesAndTheLockedPathIsNotEditable() throws Exception {
        for (String hidden : new String[]{"New folder...", "Rename folder...", "Remove folder...", "Backup repositories...", "Restore repositories...", "Restore demo repository"}) {
            // The six entries expected to be gone, given the four switches set false in
            // locked.mtp.
            assertNull(TestSupport.menuItem(manager, hidden), hidden);
        }
        Component[] tools = TestSupport.menuItem(manager, "Settings...").getParent().getComponents();
        assertEquals(List.of("Administration tool...", JPopupMenu.Separator.class), List.of(((JMenuItem) tools[0]).getText(), tools[1].getClass()));
        TestSupport.clickMenu(manager, "Settings...");
        // The path field of the settings dialog is expected to be disabled; Cancel then closes the
        // dialog.
        assertFalse(TestSupport.find(JTextField.class).isEnabled());
        TestSupport.click("Cancel");
    }
}
