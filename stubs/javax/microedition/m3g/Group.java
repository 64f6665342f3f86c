// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
// A node holding child nodes (the stand-in World adds them; the game adds none).
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    final Vector<Node> children = new Vector<Node>();

    Group() {
    }

    Object3D[] refs() {
        Object3D[] r = new Object3D[children.size()];
        children.copyInto(r);
        return r;
    }
}
