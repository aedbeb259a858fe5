/*
 * Stand-in for the program's publish extension, which is not part of this source: it offers the
 * default web profile and publishes the open repository as one index.html page.
 */
package standin.publish;

import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.profiles.DefaultProfiles;

public class PublishActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        PublishProfileLocatorService locator = () -> {
            java.io.File file = new DefaultProfiles().getDefaultProfile(DefaultProfiles.ProfileType.WEB_PROFILE);
            return file == null ? List.<PublishProfile>of() : List.<PublishProfile>of(new WebPublishService.WebProfile(file));
        };
        context.registerService(PublishProfileLocatorService.class, locator, null);
        context.registerService(PublishService.class, new WebPublishService(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
