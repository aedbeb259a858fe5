/*
 * A publish profile as seen through this type: just its title.
 */
package se.pelrabex.extensions.publish;

public interface PublishProfile {

    String getTitle();
}
