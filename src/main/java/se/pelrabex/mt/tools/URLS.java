package se.pelrabex.mt.tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

public class URLS {

    /**
     * For URLs the program writes itself: a malformed one is a programming error.
     */
    public static URL createURL(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException ex) {
            // Unchecked, so callers that pass fixed URLs need no try block.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Resolves "icon:t24/name.png" to the class path image /icons/t24/name.png. Registered in
     * META-INF/services, so every URL in the program knows the scheme.
     */
    public static class IconHandlerProvider extends URLStreamHandlerProvider {

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            // Returning null leaves other schemes to other providers or the built-in handlers.
            if (!"icon".equals(protocol)) {
                return null;
            }
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // For example, icon:t24/name.png has the path t24/name.png, which resolves to
                    // /icons/t24/name.png.
                    URL image = URLS.class.getResource("/icons/" + url.getPath());
                    if (image == null) {
                        // A missing image fails like a missing file instead of yielding a null
                        // connection.
                        throw new FileNotFoundException(url.toString());
                    }
                    return image.openConnection();
                }
            };
        }
    }
}
