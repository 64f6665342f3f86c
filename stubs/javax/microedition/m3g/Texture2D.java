// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    public static final int FUNC_REPLACE = 228;

    private int blending = 227; // FUNC_MODULATE, the real default

    Texture2D() {
    }

    public void setBlending(int func) {
        blending = func;
    }
}
