// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class Camera extends Node {

    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        // No checks here; the real one rejects non-positive arguments.
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
