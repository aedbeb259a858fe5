/*
 * Stand-in for the program's actions extension, which is not part of this source: scripts run
 * with the javax.script engine for their extension (Nashorn for .js) with "store" bound to the
 * store, and one command line task, list-items.
 */
package standin.actions;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.actions.CommandLineTask;
import standin.store.Store;

public class ActionsActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(Actions.class, ActionsActivator::execute, null);
        context.registerService(CommandLineTask.class, new ListItemsTask(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }

    private static void execute(File file) throws Exception {
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        ScriptEngine engine = new ScriptEngineManager().getEngineByExtension(extension);
        if (engine == null) {
            throw new IllegalArgumentException("No script engine for " + file);
        }
        engine.put("store", ExtensionFramework.getStore());
        try (Reader script = Files.newBufferedReader(file.toPath())) {
            engine.eval(script);
        }
    }

    /**
     * Writes the open repository's item names, one a line, to the file named by -o, or else to
     * standard output.
     */
    static class ListItemsTask implements CommandLineTask {

        @Override
        public String getId() {
            return "list-items";
        }

        @Override
        public void run(CommandLine cmd) throws Exception {
            String items = String.join(System.lineSeparator(), Store.openRepository().getItems());
            if (cmd.hasOption("o")) {
                Files.writeString(Path.of(cmd.getOptionValue("o")), items + System.lineSeparator());
            } else {
                System.out.println(items);
            }
        }
    }
}
