// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Texture2D texture;

    Appearance() {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    /** Only texture unit 0 is kept. */
    void setTexture(int index, Texture2D texture) {
        // Any index replaces unit 0 here; the real Appearance keeps one texture per unit.
        this.texture = texture;
    }

    public Texture2D getTexture(int index) {
        return index == 0 ? texture : null;
    }

    Object3D[] refs() {
        int n = 0;
        Object3D[] r = new Object3D[3];
        if (polygonMode != null) {
            r[n++] = polygonMode;
        }
        if (compositingMode != null) {
            r[n++] = compositingMode;
        }
        if (texture != null) {
            r[n++] = texture;
        }
        Object3D[] out = new Object3D[n];
        System.arraycopy(r, 0, out, 0, n);
        return out;
    }
}
