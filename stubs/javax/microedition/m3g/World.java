// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
// The scene Loader hands back. find(id) answers every ID (other than the world's own) with one
// Mesh, which is also a Group, made on first request and kept as a child, so the same ID always
// gives the same node.
package javax.microedition.m3g;

public class World extends Group {

    World() {
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        if (found == null) {
            Mesh mesh = new Mesh(userID);
            children.addElement(mesh);
            found = mesh;
        }
        return found;
    }
}
