// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class Background extends Object3D {

    private boolean colorClear = true;
    private boolean depthClear = true;

    public Background() {
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }
}
