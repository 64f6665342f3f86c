// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    public static final int CULL_BACK = 160;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168;

    private int winding = WINDING_CCW;
    private int culling = CULL_BACK;
    private int shading = SHADE_SMOOTH;
    private boolean perspectiveCorrection;

    public PolygonMode() {
    }

    public void setWinding(int mode) {
        // These setters keep any int; the real ones reject unknown modes.
        winding = mode;
    }

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
