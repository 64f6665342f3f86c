// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
// Reads the named resource (IOException when it is missing) but does not parse it: hands back
// one empty World, which makes up a node for each user ID it is asked for.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {

    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            byte[] buf = new byte[512];
            while (in.read(buf) != -1) {
            }
        } finally {
            in.close();
        }
        return new Object3D[] {new World()};
    }
}
