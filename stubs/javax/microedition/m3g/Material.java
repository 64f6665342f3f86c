// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class Material extends Object3D {

    // Indexed by the target bit: AMBIENT 1024, DIFFUSE 2048, EMISSIVE 4096, SPECULAR 8192.
    private final int[] colors = new int[4];

    public Material() {
    }

    public void setColor(int target, int argb) {
        // Other bits are ignored; the real one rejects them.
        for (int i = 0; i < 4; i++) {
            if ((target & (1024 << i)) != 0) {
                colors[i] = argb;
            }
        }
    }
}
