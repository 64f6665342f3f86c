// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
// Base of every scene object: a user ID, lookup by ID through the references, no animation.
package javax.microedition.m3g;

public abstract class Object3D {

    private int userID;

    Object3D() {
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** Nothing is animated: always 0. */
    public int animate(int time) {
        return 0;
    }

    public int getReferences(Object3D[] references) {
        Object3D[] r = refs();
        if (references != null) {
            // A short array gives IndexOutOfBoundsException here; the real API throws
            // IllegalArgumentException.
            System.arraycopy(r, 0, references, 0, r.length);
        }
        return r.length;
    }

    /** This object if the ID matches, else the first match among the references, else null. */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Object3D[] r = refs();
        for (int i = 0; i < r.length; i++) {
            Object3D found = r[i].find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The objects this one refers to directly; none by default. */
    Object3D[] refs() {
        return new Object3D[0];
    }
}
