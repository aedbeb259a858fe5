package galvovan;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.server.RepositoryServer;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Starts the program in a separate java process, and finds and drives the components of the
 * running program's windows.
 */
public final class TestSupport {

    /**
     * status is the exit value; output holds standard output and error together.
     */
    public record Result(int status, String output) {
    }

    /**
     * A new empty home for the program, set as user.home of this JVM.
     */
    public static Path freshHome() throws Exception {
        Path home = Files.createTempDirectory("home");
        // Sets user.home for the whole JVM, so a program started later in this JVM finds an empty
        // home.
        System.setProperty("user.home", home.toString());
        return home;
    }

    /**
     * Runs galvovan.Main with the arguments from the repository root, with user.home at home.
     */
    public static Result runMain(Path home, String... args) throws Exception {
        return runJava(Map.of(), home, Main.class, args);
    }

    /**
     * Runs the class's main in a separate java process, with the variables added to its environment.
     */
    public static Result runJava(Map<String, String> env, Path home, Class<?> main, String... args) throws Exception {
        // Same java and class path as this JVM. The -Duser.home option goes before the class name
        // so it is a JVM option and not a program argument.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, main.getName()));
        command.addAll(Arrays.asList(args));
        // Output goes to a file, so a child that prints a lot never waits on a full pipe.
        File log = Files.createTempFile("main", ".log").toFile();
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
        // Added to the inherited environment; the same names are overwritten.
        builder.environment().putAll(env);
        Process process = builder.start();
        // A child still running after 120 seconds is killed, and the test fails with its log.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("Main did not end: " + Files.readString(log.toPath()));
        }
        return new Result(process.exitValue(), Files.readString(log.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * Starts the stand-in repository server on the example root in this JVM, on a free port.
     */
    public static int startServer() throws Exception {
        int port;
        // Port 0 asks for any free port; the socket is closed again so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server root path is relative to the working directory.
        RepositoryServer.main(new String[]{"stubs/server-root", String.valueOf(port)});
        return port;
    }

    /**
     * The item with the text in the window's menu bar, or null.
     */
    public static JMenuItem menuItem(JFrame frame, String text) throws Exception {
        List<JMenuItem> found = new ArrayList<>();
        onEdt(() -> {
            JMenuBar bar = frame.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                // Only the direct items of each top menu are searched; items in submenus are not
                // found.
                for (Component item : bar.getMenu(i).getMenuComponents()) {
                    if (item instanceof JMenuItem menuItem && text.equals(menuItem.getText())) {
                        found.add(menuItem);
                    }
                }
            }
        });
        // The first match in menu order wins.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Clicks the enabled menu item later on the event thread, as it may open a modal dialog.
     */
    public static void clickMenu(JFrame frame, String text) throws Exception {
        JMenuItem item = menuItem(frame, text);
        assertTrue(item != null && item.isEnabled(), text);
        SwingUtilities.invokeLater(item::doClick);
    }

    /**
     * Waits up to 20 seconds for a showing component of the type that the test accepts, in any
     * window.
     */
    public static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
        // 200 tries with 100 ms between them, about 20 seconds.
        for (int i = 0; i < 200; i++) {
            List<T> found = new ArrayList<>();
            // Windows are walked on the event thread so the component tree does not change during
            // the walk.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing()) {
                        collect(window, type, test, found);
                    }
                }
            });
            if (!found.isEmpty()) {
                // The first match in window order, then depth first.
                return found.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No showing " + type.getSimpleName());
    }

    public static <T extends Component> T find(Class<T> type) throws Exception {
        return find(type, c -> true);
    }

    /**
     * Clicks the showing button with the text, on the event thread, and returns at once.
     */
    public static void click(String text) throws Exception {
        AbstractButton button = find(AbstractButton.class, b -> text.equals(b.getText()));
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Waits up to 10 seconds for the condition, and fails if it does not come true.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        // At most 100 waits of 100 ms; the check after the loop decides, so a condition that turns
        // true at the end still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    public static void onEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    private static <T extends Component> void collect(Component component, Class<T> type, Predicate<T> test, List<T> found) {
        // Each component must be showing itself, so hidden children of a showing window are
        // skipped.
        if (type.isInstance(component) && component.isShowing() && test.test(type.cast(component))) {
            found.add(type.cast(component));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                collect(child, type, test, found);
            }
        }
    }
}
