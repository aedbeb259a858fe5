/*
 * Declares an empty interface with no methods of its own.
 */
package se.pelrabex.extensions.datasources;

public interface DataSourceFactory {
}
