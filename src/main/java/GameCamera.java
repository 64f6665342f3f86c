/*
 * Pairs an M3G Camera with the transform inherited from Point3, sets its perspective from the
 * screen size, and restores its state from a stream.
 */
import java.io.DataInputStream;

import javax.microedition.m3g.Camera;

public class GameCamera
    extends Point3
{
    private Camera camera = new Camera();
    
    public void setProjection(float near, float far, float fov) {
        float h = GameMIDlet.screenHeight;
        camera.setPerspective(fov, GameMIDlet.screenWidth / h, near, far);
    }
    
    public Camera getCamera() {
        return this.camera;
    }
    
    public void readState(DataInputStream in) {
        super.readTransform(in);
        try {
            // Skips one trailing byte after the transform, and a failed read is ignored.
            in.readByte();
        } catch (Exception e) {}
    }
}
