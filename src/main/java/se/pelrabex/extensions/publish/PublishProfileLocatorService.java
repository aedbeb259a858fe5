/*
 * Service that finds publish profiles and returns them as a list.
 */
package se.pelrabex.extensions.publish;

import java.util.List;

public interface PublishProfileLocatorService {

    List<PublishProfile> findProfiles();
}
