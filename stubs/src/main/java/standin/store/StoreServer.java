/*
 * Stand-in store: the local server, whose repositories are the local repository directories,
 * or, with a connection, the stand-in repository server.
 */
package standin.store;

import galvovan.ApplicationProfileDudemeister;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTHsbColorTransformer;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.store.MTServer;

public class StoreServer implements MTServer {

    private final ServerConnection connection;

    StoreServer(ServerConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean isLocal() {
        return connection == null;
    }

    @Override
    public List<MTRepositoryHeader> findRepositoryHeaders() throws MTAccessException {
        if (connection != null) {
            return connection.lines("/repositories").stream().map(title -> new RepositoryHeader(connection, title)).collect(Collectors.toList());
        }
        File[] directories = new File(ApplicationProfileDudemeister.instance().getLocalRepositoryPath())
                .listFiles(file -> new File(file, Store.REPOSITORY_FILE).isFile());
        return Arrays.stream(directories == null ? new File[0] : directories).map(file -> new RepositoryHeader(null, file.getName())).collect(Collectors.toList());
    }

    @Override
    public MTRgbColorTransformer createRgbColorTransformer(Color color) {
        return new RgbTransformer(color);
    }

    @Override
    public MTHsbColorTransformer createHsbColorTransformer(float hue, float saturation, float brightness) {
        return new HsbTransformer(hue, saturation, brightness);
    }

    record RgbTransformer(Color color) implements MTRgbColorTransformer {

        @Override
        public Color getColor() {
            return color;
        }
    }

    record HsbTransformer(float hue, float saturation, float brightness) implements MTHsbColorTransformer {

        @Override
        public float getHue() {
            return hue;
        }

        @Override
        public float getSaturation() {
            return saturation;
        }

        @Override
        public float getBrightness() {
            return brightness;
        }
    }
}
