/*
 * Stand-in publish service for *.publishx profiles (properties with a title). publish writes
 * index.html into a fresh temporary directory and hands the directory to the upload profile.
 */
package standin.publish;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import standin.store.OpenRepository;
import standin.store.Store;

public class WebPublishService implements PublishService {

    @Override
    public boolean isImportCompatible(File file) {
        return file.getName().endsWith(".publishx");
    }

    @Override
    public PublishProfile importProfile(File file) throws PublishProfileException {
        WebProfile profile = new WebProfile(file);
        if (profile.getTitle() == null) {
            throw new PublishProfileException("No title in " + file, null);
        }
        return profile;
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        return profile instanceof WebProfile;
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile upload, ProgressCallback progress, Map<String, Object> properties)
            throws MTAccessException, CustomPublishException, IOException {
        OpenRepository repository = Store.openRepository();
        progress.startProgress(2);
        progress.startStep(0, "Writing index.html", false);
        StringBuilder html = new StringBuilder("<html><head><title>").append(escape(profile.getTitle())).append("</title></head><body>\n")
                .append("<h1>").append(escape(repository.getTitle())).append("</h1>\n<ul>\n");
        for (String item : repository.getItems()) {
            html.append("<li>").append(escape(item)).append("</li>\n");
        }
        html.append("</ul>\n<ul class=\"properties\">\n");
        for (Map.Entry<String, Object> property : new TreeMap<>(properties).entrySet()) {
            html.append("<li>").append(escape(property.getKey() + "=" + property.getValue())).append("</li>\n");
        }
        html.append("</ul>\n</body></html>\n");
        Path directory = Files.createTempDirectory("publish");
        Files.writeString(directory.resolve("index.html"), html);
        progress.stepProgress(100);
        progress.startStep(1, "Uploading", false);
        try {
            upload.upload(directory.toFile(), (path, name) -> name.equals("index.html"), progress);
        } catch (UploadException ex) {
            throw new CustomPublishException("Upload failed", ex);
        }
        progress.stepProgress(100);
        progress.finished();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static class WebProfile implements PublishProfile {

        private final Properties properties = new Properties();

        WebProfile(File file) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException ex) {
                throw new IllegalArgumentException("Can not read " + file, ex);
            }
        }

        @Override
        public String getTitle() {
            return properties.getProperty("title");
        }
    }
}
