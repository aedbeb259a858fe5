/*
 * Installs default profiles (application, color, web and repository configuration files) into a
 * per-user settings folder and later picks one per type for the caller. loadDefaultProfiles fills
 * the folder: under Web Start it downloads each type from the codebase, otherwise it downloads
 * from URLs held in application properties and then copies every file of the working directory's
 * "default-profiles" folder over. copyProfile does each download with a backup and a temporary
 * file, and repository configurations are also copied under their uuid into the settings "config"
 * folder. getDefaultProfile only reads the folder that loading filled, so loading should run
 * first.
 */
package se.pelrabex.profiles;

import galvovan.AppData;
import galvovan.Application;
import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.mt.tools.file.FileUtil;

public class DefaultProfiles {

    /**
     * Ties each kind of profile to the application property holding its source URL and to the file
     * suffix used both to name and to find its local copy.
     */
    public enum ProfileType {

        APPLICATION_PROFILE("applicationProfile",".mtp"),
        COLOR_PROFILE("defaultColorProfile",".clr"),
        WEB_PROFILE("defaultWebProfile",".publishx"),
        REPOSITORY_CONFIGURATION("defaultRepositoryConfiguration",".mtc");

        private String property;

        private String suffix;

        ProfileType(String property, String suffix) {
            this.property = property;
            this.suffix = suffix;

        }

        public String getSuffix() {
            return suffix;
        }

        public String getProperty() {
            return property;
        }
    }

    /**
     * Per-user target folder; when the application has a base URL uuid it gets its own subfolder,
     * so different base URLs never share copies.
     */
    private static final File profilesDir = new File(System.getProperty(AppData.SETTINGS), "default-profiles" +
        Application.getBaseUrlUuid().map(baseUrlUuid -> String.format("/%s", baseUrlUuid)).orElse(""));
    /**
     * Profiles shipped beside the program, relative to the working directory; these win in
     * getDefaultProfile.
     */
    private static final File installDir = new File(System.getProperty("user.dir"), "default-profiles");

    private static final boolean onlyInstalldirProfiles = System.getProperty("only-installdir-profiles", "false").equals("true");

    /**
     * Creates the target folder up front, as getDefaultProfile lists it and copyProfile writes
     * into it without creating it.
     */
    public DefaultProfiles() {
        profilesDir.mkdirs();
    }

    public void loadDefaultProfiles() {
        if (Application.isWebStart()) {

            try {
                // A configured base URL takes precedence over the JNLP codebase; a malformed one
                // becomes a RuntimeException from getURL and is not caught here.
                URL codeBase = Application.getBaseUrl().isPresent() ? getURL(Application.getBaseUrl().get())
                        : ((BasicService)ServiceManager.lookup("javax.jnlp.BasicService")).getCodeBase();
                for (ProfileType type : ProfileType.values()) {
                    try {
                    loadFromProperties(type, codeBase);}
                    catch (MalformedURLException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    }
                }
                // Web Start skips the property URLs and the install folder; only when the JNLP
                // service is unavailable does control fall through to the desktop path below.
                return;
            }
            catch (UnavailableServiceException ex) {
                Logger.getLogger(DefaultProfiles.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // A malformed URL for one type is logged and the remaining types are still tried.
        for (ProfileType type : ProfileType.values()) {
            try {
                 loadFromProperties(type);
            }
            catch (MalformedURLException ex) {
                       Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            }
        }

        if (installDir.exists()) {

            for (File file : installDir.listFiles()) {
                try {
                    // Install-folder files keep their names and overwrite any same-named copy,
                    // including one just downloaded from a property URL.
                    File profile = new File(profilesDir, file.getName());
                    FileUtil.copy(file, profile);
                    // Same treatment a downloaded repository configuration gets in copyProfile, so
                    // its uuid copy is refreshed too.
                    if (profile.getName().endsWith(".mtc")) {
                        copyRepositoryConfiguration(profile);
                    }
                }
                catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }

            }
        }
    }

    private URL getURL(String url) {
        try {
            return new URL(url);
        }
        catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Three lookups in falling priority: the settings copy of a matching install-folder profile,
     * the file named after the property URL (case-insensitive), then the first file with the
     * type's suffix in listing order; null when all fail.
     */
    public File getDefaultProfile(ProfileType type) {
        try {
            File found = findMatchingProfileInInstallDir(type);
            if (found != null)
                return found;
        }
        catch (Exception ex) {
           Logger.getLogger(DefaultProfiles.class.getName()).log(Level.SEVERE, "Failed to find default profile", ex);
        }

        try {
            String profile = ApplicationProperties.getProperty(type.getProperty(),null);
            if (profile != null) {
                String fileName = nameFromURL(new URL(profile)) + type.getSuffix();
                if (profilesDir.exists()) {
                    try (Stream<Path> stream = Files.list(profilesDir.toPath())) {
                        Path found = stream.filter((path) -> path.getFileName().toString().equalsIgnoreCase(fileName)).findFirst().orElse(null);
                        if (found != null)
                            return found.toFile();
                    }
                }
            }
        }
        catch (Exception ex) {
            Logger.getLogger(DefaultProfiles.class.getName()).log(Level.SEVERE, "Failed to find default profile", ex);
        }

        // Files.listFiles order is unspecified, so with several candidates the chosen one may
        // vary.
        if (profilesDir.exists()) {
            for (File file : profilesDir.listFiles()) {
                if (file.isFile() && file.getName().endsWith(type.getSuffix())) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Only the file name is taken from the install folder; the returned file is the copy in the
     * settings folder, so a shipped profile that was never copied yields null.
     */
    private File findMatchingProfileInInstallDir(ProfileType type) throws IOException {
        Path profileInInstallDir = findProfileFileInDir(installDir.toPath(), type);
        if (profileInInstallDir == null)
            return null;

        // Files.list throws if the settings folder is missing; getDefaultProfile catches that and
        // moves to the next lookup.
        try (Stream<Path> stream = Files.list(profilesDir.toPath())) {
            return stream.filter((path) -> path.getFileName().equals(profileInInstallDir.getFileName())).findFirst().map(Path::toFile).orElse(null);
        }
    }

    private Path findProfileFileInDir(Path dir, ProfileType type) throws IOException {
        if (!Files.exists(dir))
            return null;

        try (Stream<Path> stream = Files.list(dir)) {
            return stream.filter((path) -> path.getFileName().toString().endsWith(type.getSuffix())).findFirst().orElse(null);
        }
    }

    /**
     * A type without a property is silently skipped; the local name is the URL's last path segment
     * without its extension.
     */
    private void loadFromProperties(ProfileType type) throws MalformedURLException {
        String urlStr = ApplicationProperties.getProperty(type.getProperty());
        if (urlStr != null) {
            Logger.getLogger(getClass().getName()).log(Level.INFO, String.format("Attempting to use '%s' as %s",urlStr,type.name()));
            URL url = new URL(urlStr);
            copyProfile(url, type,nameFromURL(url));
        }
    }

     /**
      * Downloads a fixed file name, property key plus suffix, from a "default-profiles" folder
      * under the codebase.
      */
     private void loadFromProperties(ProfileType type,URL codeBase) throws MalformedURLException {
        String urlStr = type.getProperty()+type.getSuffix();
        if (urlStr != null) {
           try {
               // With codebase path "/app/" and COLOR_PROFILE the resolved path is
               // "/app/default-profiles/defaultColorProfile.clr", stored locally as
               // defaultColorProfile.clr.
               URL url = codeBase.toURI().resolve(codeBase.getPath()+"default-profiles/"+urlStr).toURL();
               Logger.getLogger(getClass().getName()).log(Level.INFO, String.format("Attempting to use '%s' as %s",url.toString(),type.name()));
               copyProfile(url, type,nameFromURL(url));
           }
           catch (URISyntaxException ex) {
               Logger.getLogger(DefaultProfiles.class.getName()).log(Level.SEVERE, null, ex);
           }
        }
    }

/**
 * Keeps the previous copy as name+suffix+".bak" and writes new content to a "~" file first, so a
 * failed download leaves either the old file or the backup.
 */
private void copyProfile(URL source, ProfileType type,String name) {
    File profile = new File(profilesDir, name+type.getSuffix());
    File profileBak = new File(profilesDir, name+type.getSuffix()+".bak");
    try {
        // Before an existing application profile is replaced, a missing repPath file is recreated
        // from it when its local repository path is marked not editable.
        if (type == ProfileType.APPLICATION_PROFILE) {
            File repPathFile = new File(System.getProperty("user.home"),"/.2conciliate/repPath");
            if (!repPathFile.exists()) {
                if (profile.exists()) {
                    ApplicationProfileDudemeister.initProfile();
                    ApplicationProfileDudemeister applicationProfile = ApplicationProfileDudemeister.instance();
                    if (!applicationProfile.getEditability(ApplicationPreference.LocalRepositoryPath)) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, String.format("No repPath file found ('%s'). Will try to create one from last application profile.", repPathFile.getCanonicalPath()));
                        String path = applicationProfile.getLocalRepositoryPath();
                        try {
                            repPathFile.getParentFile().mkdirs();
                            repPathFile.createNewFile();
                            try (BufferedWriter buf = new BufferedWriter(new FileWriter(repPathFile))) {
                                buf.append(path);
                            }
                        }
                        catch (IOException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                        }
                    }
                }
            }
        }
        // Opening the source before any file is touched means an unreachable URL leaves the
        // existing profile in place.
        InputStream sourceStream = source.openStream();
        File tempProfile = null;
        // With no earlier copy, the download goes straight into the final file and no backup is
        // made.
        if (!profile.exists()) {
            profile.createNewFile();
            tempProfile = profile;
        }
        else {
            if (profileBak.exists()) {
                profileBak.delete();
            }
            // An older backup is deleted first so the rename has a free target.
            profile.renameTo(profileBak);
            tempProfile = new File(profilesDir, name+type.getSuffix()+"~");
            if (tempProfile.exists())
                tempProfile.delete();
            tempProfile.createNewFile();
        }
        FileUtil.copy(sourceStream, tempProfile);
        // Only the replace path wrote to a temporary file, which now takes the final name.
        if (tempProfile != profile) {
            tempProfile.renameTo(profile);
        }
    }
    catch (IOException ex) {
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Something went wrong, trying to use backup if it exists.", ex);
        // Only a profile that was moved aside is restored; a backup left by an earlier run is not.
        if (profileBak.exists() && !profile.exists()) {
            profileBak.renameTo(profile);
        }
    }

    // Runs even when the download failed, so the restored backup or earlier copy is still mirrored
    // into the config folder.
    if (type == ProfileType.REPOSITORY_CONFIGURATION) {
        copyRepositoryConfiguration(profile);
    }

}

    /**
     * Takes the text after the last "/" and drops from the last "." on; "a/b.c.mtp" gives "b.c",
     * and a segment without a dot throws StringIndexOutOfBoundsException.
     */
    private static String nameFromURL(URL url) {
        String s = url.toString();
        s = s.substring(s.lastIndexOf("/")+1);
        s = s.substring(0,s.lastIndexOf("."));
        return s;
    }

    /**
     * Copies the whole file to config/<uuid>.mtc, using the uuid of the first "repository-profile"
     * element only; failures, including a missing uuid attribute, end in the log.
     */
    private void copyRepositoryConfiguration(File profile) {
        File localDir = new File(System.getProperty(AppData.SETTINGS) + "/config");
        if (!localDir.exists())
            localDir.mkdirs();
        try (FileReader fr = new FileReader(profile)) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Turns off external entity loading while reading the downloaded XML.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLEventReader reader = factory.createXMLEventReader(fr);
            XMLEvent evt = null;
            while (reader.hasNext()) {
                evt = reader.nextEvent();
                if (evt.isStartElement() && "repository-profile".equals(evt.asStartElement().getName().getLocalPart())) {
                    String uuid = evt.asStartElement().getAttributeByName(QName.valueOf("uuid")).getValue();
                    File target = new File(localDir, uuid+".mtc");
                    // A uuid such as "../x" resolves outside the config folder, so nothing is
                    // written for that file.
                    if (!isInsideDir(localDir, target)) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, String.format("Ignoring repository profile with uuid '%s' outside of '%s'", uuid, localDir));
                        break;
                    }
                    FileUtil.copy(profile, target);
                    break;
                }
            }
        }
        catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Compares canonical paths by name components, so ".." and links are resolved and a sibling
     * like "config2" does not count as inside "config".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
    }



}
