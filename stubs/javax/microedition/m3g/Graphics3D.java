// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
// Every call is accepted and draws nothing.
package javax.microedition.m3g;

public class Graphics3D {

    private static Graphics3D instance;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
    }

    public void releaseTarget() {
    }

    public void clear(Background background) {
    }

    public void resetLights() {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void render(Node node, Transform transform) {
    }
}
