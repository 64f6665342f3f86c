// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
// Keeps the transform it is given; nothing reads it back.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private final Transform transform = new Transform();

    Transformable() {
    }

    public void setTransform(Transform transform) {
        if (transform == null) {
            this.transform.setIdentity();
        } else {
            this.transform.set(transform);
        }
    }
}
