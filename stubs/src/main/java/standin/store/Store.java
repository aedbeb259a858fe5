/*
 * Stand-in store. A local repository is a directory holding repository.properties with
 * format=1; each other regular file in it is an item. Opening a connection makes it the open
 * repository, which publish, scripts and tasks read; closing it clears that.
 */
package standin.store;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;

public class Store implements MTStore {

    static final String REPOSITORY_FILE = "repository.properties";
    static final String FORMAT = "1";

    private final StoreServer localServer = new StoreServer(null);
    private StoreServer connectedServer;
    private OpenRepository openRepository;

    @Override
    public synchronized MTServer getServer() {
        return connectedServer != null ? connectedServer : localServer;
    }

    synchronized void setConnectedServer(StoreServer server) {
        connectedServer = server;
    }

    public synchronized OpenRepository getOpenRepository() {
        return openRepository;
    }

    /**
     * The registered store's open repository, for the other stand-in extensions.
     */
    public static OpenRepository openRepository() throws MTAccessException {
        OpenRepository repository = ((Store) ExtensionFramework.getStore()).getOpenRepository();
        if (repository == null) {
            throw new MTAccessException("No repository is open");
        }
        return repository;
    }

    synchronized void setOpenRepository(OpenRepository repository) {
        openRepository = repository;
    }

    synchronized void closed(OpenRepository repository) {
        if (openRepository == repository) {
            openRepository = null;
        }
    }

    @Override
    public void createLocalRepository(File directory) throws IOException {
        if (directory.exists() || !directory.mkdirs()) {
            throw new IOException("Can not create repository " + directory);
        }
        try (Writer out = new FileWriter(new File(directory, REPOSITORY_FILE))) {
            out.write("format=" + FORMAT + "\n");
        }
    }
}
