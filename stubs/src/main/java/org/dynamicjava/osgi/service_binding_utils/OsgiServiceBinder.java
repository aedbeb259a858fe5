/*
 * Stand-in for the OSGi service binding utilities, which no registry here serves. bind tracks
 * the services that match the filter and calls target.methodName(T[]) with all of them whenever
 * the set changes.
 */
package org.dynamicjava.osgi.service_binding_utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class OsgiServiceBinder {

    private final BundleContext context;

    public OsgiServiceBinder(BundleContext context) {
        this.context = context;
    }

    public void bind(Object target, String methodName, ServiceFilter filter) {
        Method method = Arrays.stream(target.getClass().getMethods())
                .filter(m -> m.getName().equals(methodName) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isArray())
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No method " + methodName + "(T[]) in " + target.getClass()));
        ServiceTracker<Object, Object> tracker = new ServiceTracker<Object, Object>(context, filter.getInterfaceName(), null) {
            @Override
            public Object addingService(ServiceReference<Object> reference) {
                Object service = super.addingService(reference);
                deliver(this, service, null);
                return service;
            }

            @Override
            public void removedService(ServiceReference<Object> reference, Object service) {
                deliver(this, null, service);
                super.removedService(reference, service);
            }

            private void deliver(ServiceTracker<Object, Object> tracker, Object added, Object removed) {
                Object[] tracked = tracker.getServices();
                Object[] current = Arrays.stream(tracked == null ? new Object[0] : tracked).filter(s -> s != removed).toArray();
                if (added != null) {
                    current = Arrays.copyOf(current, current.length + 1);
                    current[current.length - 1] = added;
                }
                Object services = Array.newInstance(method.getParameterTypes()[0].getComponentType(), current.length);
                System.arraycopy(current, 0, services, 0, current.length);
                try {
                    method.invoke(target, services);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        };
        tracker.open();
    }
}
