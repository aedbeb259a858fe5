/*
 * Runs a script file; any failure surfaces as a thrown exception.
 */
package se.pelrabex.extensions.actions;

import java.io.File;

/**
 * Runs script files.
 */
public interface Actions {

    void execute(File file) throws Exception;
}
