package se.pelrabex.mt.tools.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    /**
     * Copies the source directory's contents into the target directory, replacing files of the
     * same name.
     */
    public static void copyOverwriteDirectory(File source, File target) throws IOException {
        // The mkdirs result is not checked; it is false also when the directory already exists.
        target.mkdirs();
        File[] files = source.listFiles();
        // listFiles returns null for a non-directory or on an I/O error; both become an
        // IOException.
        if (files == null) {
            throw new IOException("Not a directory: " + source);
        }
        for (File file : files) {
            File copy = new File(target, file.getName());
            if (file.isDirectory()) {
                // Files in target that source lacks are kept, so this merges rather than mirrors.
                copyOverwriteDirectory(file, copy);
            } else {
                copy(file, copy);
            }
        }
    }

    /**
     * Deletes the file or directory with everything in it.
     */
    public static void deltree(File file) throws IOException {
        // A plain file lists as null and goes straight to deletion. Children go first because a
        // non-empty directory cannot be deleted.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deltree(child);
            }
        }
        // A file that is already gone is not an error.
        Files.deleteIfExists(file.toPath());
    }

    public static void copy(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies the stream into the file and closes the stream.
     */
    public static void copy(InputStream source, File target) throws IOException {
        // The stream is closed even when copying fails.
        try (InputStream in = source) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
