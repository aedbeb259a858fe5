package se.pelrabex.extensions.actions;

/**
 * A task that the command line runs by its id (-ex).
 */
public interface CommandLineTask {

    /**
     * The value that the command line's -ex option names to select this task.
     */
    String getId();

    void run(CommandLine cmd) throws Exception;

    /**
     * A read-only view of the parsed command line options.
     */
    interface CommandLine {

        boolean hasOption(String option);

        String getOptionValue(String option);
    }
}
