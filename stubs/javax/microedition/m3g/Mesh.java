// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
// Mesh extends Group here (not in the real API) so that the one node the stand-in World answers
// for a user ID can be cast to either Mesh or Group. It has one submesh whose Appearance holds a
// Texture2D.
package javax.microedition.m3g;

public class Mesh extends Group {

    private final Appearance appearance = new Appearance();

    Mesh(int userID) {
        setUserID(userID);
        appearance.setTexture(0, new Texture2D());
    }

    public int getSubmeshCount() {
        return 1;
    }

    public Appearance getAppearance(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException();
        }
        return appearance;
    }

    Object3D[] refs() {
        return new Object3D[] {appearance};
    }
}
