// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private boolean depthTest = true;
    private boolean depthWrite = true;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        // Any int is kept; the real one rejects unknown modes.
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }
}
