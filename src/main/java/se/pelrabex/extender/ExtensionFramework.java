/*
 * Embeds one Felix OSGi framework in static state and starts the program's extensions in it. init
 * must run before anything else, since getContext and every service lookup go through the
 * framework field. startExtensions finds BundleActivators with ServiceLoader, starts each against
 * the framework's bundle context and records those that started. close stops them in reverse
 * order, then stops the framework and clears the field so init can run again.
 */
package se.pelrabex.extender;

import galvovan.AppData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.FileInstallListener;

/**
 * The embedded OSGi framework. Extensions are the BundleActivators that ServiceLoader finds on
 * the class path; each registers its services in the framework's context.
 */
public class ExtensionFramework {

    /**
     * Null before init and after close; init and close both guard it with the class lock.
     */
    private static Felix framework;

    private static final List<BundleActivator> extensions = new ArrayList<>();

    public static synchronized void init() {
        if (framework != null) {
            return;
        }
        Map<String, String> config = new HashMap<>();
        // If the property is unset, the parent is null, so the cache falls back to felix-cache in
        // the working directory.
        config.put(Constants.FRAMEWORK_STORAGE, new File(System.getProperty(AppData.LOCAL_PROPERTY), "felix-cache").getAbsolutePath());
        // Felix clears this cache when the new instance first initializes, so bundles cached by
        // earlier runs are dropped.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // the program registers its own icon: URL handler
        config.put("felix.service.urlhandlers", "false");
        try {
            framework = new Felix(config);
            framework.start();
        } catch (BundleException ex) {
            throw new IllegalStateException("The extension framework did not start", ex);
        }
    }

    /**
     * Starts every extension, reporting to the registered FileInstallListeners.
     */
    public static void startExtensions() {
        List<FileInstallListener> listeners = getServices(FileInstallListener.class);
        listeners.forEach(FileInstallListener::scanStarted);
        List<BundleActivator> found = new ArrayList<>();
        ServiceLoader.load(BundleActivator.class).forEach(found::add);
        for (int i = 0; i < found.size(); i++) {
            BundleActivator extension = found.get(i);
            try {
                // A failing extension is logged and skipped, so the rest still start, and close
                // never stops it because it is not added to the list.
                extension.start(getContext());
                extensions.add(extension);
            } catch (Exception ex) {
                Logger.getLogger(ExtensionFramework.class.getName()).log(Level.SEVERE, "Extension did not start: " + extension, ex);
            }
            // Reported after every extension, whether it started or failed: with three found, the
            // values are 33, 66, then 100.
            int percent = (i + 1) * 100 / found.size();
            listeners.forEach(listener -> listener.progress(percent, extension.getClass().getName()));
        }
        listeners.forEach(FileInstallListener::scanStopped);
    }

    public static BundleContext getContext() {
        return framework.getBundleContext();
    }

    public static MTStore getStore() {
        return getService(MTStore.class);
    }

    public static <T> T getService(Class<T> cls) {
        ServiceReference<T> reference = getContext().getServiceReference(cls);
        // Null when no service of the type is registered.
        return reference == null ? null : getContext().getService(reference);
    }

    public static <T> List<T> getServices(Class<T> cls) {
        List<T> services = new ArrayList<>();
        try {
            for (ServiceReference<T> reference : getContext().getServiceReferences(cls, null)) {
                services.add(getContext().getService(reference));
            }
        } catch (InvalidSyntaxException ex) {
            // Only a filter can be malformed, and the filter passed here is null.
            throw new IllegalArgumentException(ex);
        }
        return services;
    }

    public static ServiceTracker createServiceTracker(String className) {
        return new ServiceTracker(getContext(), className, null);
    }

    /**
     * Stops the extensions, last started first, and the framework.
     */
    public static synchronized void close() {
        if (framework == null) {
            return;
        }
        // Reversing in place gives last-started-first order; the list is cleared right after, so
        // its order does not matter afterwards.
        Collections.reverse(extensions);
        for (BundleActivator extension : extensions) {
            try {
                extension.stop(getContext());
            } catch (Exception ex) {
                Logger.getLogger(ExtensionFramework.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        extensions.clear();
        try {
            framework.stop();
            // Waits at most ten seconds; the field is nulled afterwards even on timeout or
            // failure.
            framework.waitForStop(10000);
        } catch (BundleException | InterruptedException ex) {
            Logger.getLogger(ExtensionFramework.class.getName()).log(Level.WARNING, null, ex);
        }
        framework = null;
    }
}
