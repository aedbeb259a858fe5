/*
 * Stand-in store: a connection to a local repository directory.
 */
package standin.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

public class LocalConnection implements MTRepositoryConnection, OpenRepository {

    private final Store store;
    private final File directory;

    LocalConnection(Store store, File directory) {
        this.store = store;
        this.directory = directory;
    }

    @Override
    public boolean isCurrentVersion() {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(directory, Store.REPOSITORY_FILE))) {
            properties.load(in);
        } catch (IOException ex) {
            return false;
        }
        return Store.FORMAT.equals(properties.getProperty("format"));
    }

    @Override
    public void open() throws MTAccessException {
        if (!new File(directory, Store.REPOSITORY_FILE).isFile()) {
            throw new MTAccessException("Not a repository: " + directory);
        }
        store.setOpenRepository(this);
    }

    @Override
    public void close() {
        store.closed(this);
    }

    @Override
    public String getTitle() {
        return directory.getName();
    }

    @Override
    public List<String> getItems() {
        File[] files = directory.listFiles(file -> file.isFile() && !file.getName().equals(Store.REPOSITORY_FILE));
        return Arrays.stream(files).map(File::getName).sorted().collect(Collectors.toList());
    }
}
