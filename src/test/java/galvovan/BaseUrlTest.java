/*
 * Starts the program in this JVM with -open and a -b base URL that points at a local server, then
 * waits for the manager window. The profiles fetched from that URL must land in a settings folder
 * named by the name-based UUID of the URL's bytes. The repository configuration must appear under
 * config, and the publish profile service must list the remote profile titled "Remote web".
 */
package galvovan;

import static galvovan.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.repository.manager.RepositoryManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;

class BaseUrlTest {

    @Test
    void openFetchesTheProfilesFromTheBaseUrl() throws Exception {
        TestSupport.freshHome();
        String base = "http://localhost:" + TestSupport.startServer() + "/";
        Main.main(new String[]{"-open", "-b " + base});
        find(RepositoryManager.class);

        Path settings = Path.of(System.getProperty(AppData.SETTINGS));
        Path profiles = settings.resolve("default-profiles").resolve(UUID.nameUUIDFromBytes(base.getBytes()).toString());
        for (String name : List.of("applicationProfile.mtp", "defaultColorProfile.clr", "defaultWebProfile.publishx", "defaultRepositoryConfiguration.mtc")) {
            assertTrue(Files.exists(profiles.resolve(name)), name);
        }
        assertTrue(Files.exists(settings.resolve("config/9b8e7d6c-1a2b-4c3d-8e9f-0a1b2c3d4e5f.mtc")));
        List<PublishProfile> found = ExtensionFramework.getService(PublishProfileLocatorService.class).findProfiles();
        assertTrue(found.stream().anyMatch(p -> p.getTitle().equals("Remote web")));
    }
}
