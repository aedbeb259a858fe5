/*
 * Receives a task's progress step by step, its log lines, and its end as finished, aborted or an
 * exception; isUserAborting is polled.
 */
package se.pelrabex.extensions.ui;

public interface ProgressCallback {

    void startProgress(int steps);

    void startStep(int step, String description, boolean indeterminate);

    void stepProgress(int percent);

    void stepDescription(String description);

    void finished();

    boolean isUserAborting();

    void aborted();

    void exception(Exception ex);

    void log(String message);

    boolean isGUI();

    void logWarning(String message);
}
