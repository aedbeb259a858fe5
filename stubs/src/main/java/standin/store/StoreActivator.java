/*
 * Stand-in for the program's store extension, which is not part of this source: local
 * repositories are directories, and a server is the stand-in repository server (standin.server).
 */
package standin.store;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;

public class StoreActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        Store store = new Store();
        context.registerService(MTStore.class, store, null);
        context.registerService(MTConnectionFactory.class, new ConnectionFactory(store), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
