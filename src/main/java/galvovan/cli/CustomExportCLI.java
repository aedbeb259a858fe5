/*
 * Runs a publish profile from the command line through services found in the plugin framework. A
 * caller first picks a profile with setProfileFile or setProfileName; both fill the shared profile
 * and service fields from services collected by waitForServices. export then passes that pair, the
 * constructor's parameters and a console progress reporter to the service's publish. CliFileUpload
 * is an upload target that copies the result into a local directory after clearing matching old
 * entries.
 */
package galvovan.cli;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.tools.file.FileUtil;

public class CustomExportCLI 
{
    private MTStore store;
    
    /**
     * Set together by the setProfile methods; export refuses to run while either is null.
     */
    private PublishService service;
    private PublishProfile profile;
    
    /**
     * String options copied into the property map on every export.
     */
    private final Map<String, String> parameters;
    
    public CustomExportCLI(Map<String,String> parameters)
    {
        store = ExtensionFramework.getStore();
        this.parameters = parameters;
        
        ServiceTracker st = ExtensionFramework.createServiceTracker( PublishService.class.getName() );
        st.open();
    }
    
    /**
     * Takes the first publish service that reports it can import the file, and replaces both
     * fields with that service and its imported profile. A PublishProfileException from any
     * service stops the search and is rethrown unchecked, so later services are not tried. If no
     * service accepts the file, an unchecked exception naming the file is thrown.
     */
    public void setProfileFile(File profileFile) throws Exception
    {   
        if (!profileFile.exists()) throw new IllegalArgumentException("file does not exist: " + profileFile);
        
        for (PublishService svc : waitForServices(PublishService.class)) {
            try {
                if (!svc.isImportCompatible(profileFile)) continue;
                service = svc;
                profile = svc.importProfile(profileFile);
                return;
            } catch (PublishProfileException ex) {
                throw new RuntimeException(ex);
            }
        }
        
        throw new RuntimeException("Could not find a PublishService for the profile '"+profileFile+"'");
    }
    
    /**
     * Opens a fresh tracker for the class and blocks up to 60 seconds until at least one service
     * is tracked. It then returns a snapshot of every tracked service, cast unchecked to T. The
     * tracker is closed on all paths, and an interrupt during the wait yields an empty list.
     */
    private <T> List<T> waitForServices(Class<T> cls) {
        List<T> result = new ArrayList<>();
        ServiceTracker st = ExtensionFramework.createServiceTracker( cls.getName() );
        st.open();
        try {
            st.waitForService(60000);
            // With nothing tracked, the given empty array is returned, so the list stays empty.
            for (Object s : st.getServices(new Object[0])) result.add((T) s);
        }
        catch(InterruptedException e) {
            return result;
        }
        finally {
            st.close();
        }
        return result;
    }
    
    /**
     * Scans every profile from every locator for a title equal to name ignoring case, so "Report"
     * matches "REPORT". On a match, the first compatible publish service is kept and the method
     * returns. If no service is compatible, the match is logged, profile is cleared and the scan
     * continues, so a same-titled profile from another locator can still succeed.
     */
    public void setProfileName(String name) throws Exception
    {
        for (PublishProfileLocatorService locator : waitForServices(PublishProfileLocatorService.class)) {
            for (PublishProfile prof : locator.findProfiles()) {
                if (prof.getTitle().compareToIgnoreCase(name) == 0) {
                    profile = prof;

                    // Services are fetched again for each matching title, so each match can wait
                    // up to 60 seconds when no publish service is registered.
                    for (PublishService svc : waitForServices(PublishService.class)) {
                        try {
                            if (!svc.isCompatible(profile)) continue;
                            service = svc;
                            return;
                        } catch (PublishProfileException ex) {
                            throw new RuntimeException(ex);
                        }
                    }

                    Logger.getLogger(CustomExportCLI.class.getName()).log(Level.SEVERE, "Found a profile, but no service is compatible with it!");
                    profile = null; 
                }           
            }
        }
        
        throw new RuntimeException("Could not find profile with name: " + name);
    }
    
    public void export(UploadProfile outputDir) throws MTAccessException, CustomPublishException, IOException
    {
        if (profile == null) throw new IllegalStateException("No profile selected, setProfile...() must be called first");
        if (service == null) throw new IllegalStateException("No service, setProfile...() must be called first");
        
        // The parameters are copied into a fresh Object-valued map on each call, so the caller's
        // map itself is not handed to the service.
        Map<String,Object> props = new HashMap<>();
        props.putAll(parameters);
        
        service.publish(profile, outputDir, new ProgressCallback() {
            private int steps;
            private int nextPercent;
            
            public void startProgress(int steps) {
                this.steps = steps;
            }

            // Steps are numbered from 1 against the total from startProgress, so step 0 of 3
            // prints (1/3). Resetting nextPercent here restarts the percent marks for each step.
            public void startStep(int step, String description, boolean indeterminate) {
                nextPercent = 10;
                System.out.format("%n%s (%d/%d) %s %n", description, step+1, steps, new Date().toString());
            }

            // Prints every multiple of ten reached since the last call. A value of 35 prints "10%
            // 20% 30% ", a later 100 prints 40 through 100, and a lower value prints nothing.
            public void stepProgress(int percent) {
                while (percent >= nextPercent)
                {
                    System.out.print(nextPercent + "% ");
                    nextPercent+=10;
                }
            }

            public void stepDescription(String description) {
            }

            public void finished() {
            }

            // Always false, so this callback never asks the publish to stop.
            public boolean isUserAborting() {
                return false;
            }

            public void aborted() {
                System.out.println("User aborted");
            }

            public void exception(Exception ex) {
                System.out.println("Exception occurred: " + ex.getMessage());
            }

            public void log(String message) {
                System.out.println("Log: " + message);
            }

            public boolean isGUI() {
                return false;
            }

            public void logWarning(String message) {
                System.out.println("WARNING: " + message);
            }
        }, props);
    }
    
  
    /**
     * Upload target that publishes by copying the built output into a local directory. Its ID is
     * 0, it cannot be saved or removed, and it names no upload service.
     */
    public static class CliFileUpload implements UploadProfile 
    {
        private File output;

        public CliFileUpload(File output) {
            this.output = output;
        }

        public long getID() {
            return 0;
        }

        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public void save() throws IOException {
            throw new UnsupportedOperationException("Not supported yet."); 
        }

        @Override
        public void remove() throws IOException {
            throw new UnsupportedOperationException("Not supported yet."); 
        }

        @Override
        public String getTitle() {
            return "CLI File Upload";
        }

        @Override
        public String getDescription() {
            return "CLI File Upload";
        }

        /**
         * File URL of the output directory; a conversion failure is logged and yields null.
         */
        @Override
        public URL getURL() {
            try {
                return output.toURI().toURL();
            } catch (MalformedURLException ex) {
                Logger.getLogger(CustomExportCLI.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }

        /**
         * Cleanup is best effort. Any failure while removing old entries is logged at INFO, and
         * the copy still runs.
         */
        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress) throws UploadException, IOException {
            try {
                Logger.getLogger(CliFileUpload.class.getName()).log(Level.INFO, "Removing previous publications");
                removePreviousPublished(removeExistingFilter);
            } catch (Exception ex) {
                Logger.getLogger(CliFileUpload.class.getName()).log(Level.INFO, "Failed to remove previous publications", ex);
            }
            FileUtil.copyOverwriteDirectory(source, output);
        }
        
        @Override
        public Class<? extends UploadService> getUploadService(){
            return null;
        }
        
        @Override
        public boolean isWebbable(){
            return false;
        }
        
        @Override 
        public boolean isBrowsable() {
            return false;
        }
        
        @Override
        public URL getBrowsableURL() throws MalformedURLException {            
            throw new UnsupportedOperationException("Not supported.");
        }
        
        /**
         * Only direct children of output are tested, each with its path and bare file name.
         * Matches are collected before any deletion, so the directory stream is closed first. A
         * missing output directory makes Files.list throw, which upload logs.
         */
        private void removePreviousPublished(BiFunction<Path, String, Boolean> removeExistingFilter) throws IOException {
            List<Path> removeFiles;
            try (Stream<Path> files = Files.list(output.toPath())) {
                removeFiles = files
                    .filter(path -> removeExistingFilter.apply(path, path.getFileName().toString()))
                    .collect(Collectors.toList());
            }

            // Regular files are deleted one by one and directories recursively through deltree;
            // entries that are neither are left.
            for (Path p : removeFiles) {
                if (Files.isRegularFile(p)) {
                    Files.delete(p);
                } 
                if (Files.isDirectory(p)) {
                    FileUtil.deltree(p.toFile());
                }
            }
        }
    }
}
