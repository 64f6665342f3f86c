import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Transform;

/**
 * One rail of the course, kept as the line along its top from one end to the other. Collision
 * zones 20 to 29 are rail faces, and zone - 20 picks the rail. While the rider grinds, update pulls
 * the contact point onto that line, so the rider slides along the rail, not off its side.
 */
public class Checkpoint {

    private float startX;
    private float startY;
    private float startZ;
    // The end minus the start, and its squared length.
    private float alongX;
    private float alongY;
    private float alongZ;
    private float lengthSq;

    /**
     * Six shorts: the start x, y, z, then the end x, y, z, in world units.
     */
    public Checkpoint(DataInputStream in) throws IOException {
        startX = in.readShort();
        startY = in.readShort();
        startZ = in.readShort();
        alongX = in.readShort() - startX;
        alongY = in.readShort() - startY;
        alongZ = in.readShort() - startZ;
        lengthSq = alongX * alongX + alongY * alongY + alongZ * alongZ;
    }

    /**
     * Moves point to the nearest place on the rail, clamped to its ends; the caller then snaps the
     * rider there. The rider's transform t is not needed: the rail changes only the point, and
     * Player2.getTransform rebuilds t on every call anyway.
     */
    public void update(Vector3 point, Transform t) {
        // The projection of the point on the rail, over the squared length: 0 at the start, 1 at
        // the end. A rail from (0,0,0) to (10,0,0) and the point (4,3,0) give 40 / 100 = 0.4, so
        // the point becomes (4,0,0).
        float share = ((point.vecX - startX) * alongX + (point.vecY - startY) * alongY
            + (point.vecZ - startZ) * alongZ) / lengthSq;
        // Clamped so a point beyond either end stays on the rail's end, not on its extension.
        if (share < 0) {
            share = 0;
        } else if (share > 1) {
            share = 1;
        }
        point.set(startX + alongX * share, startY + alongY * share, startZ + alongZ * share);
    }
}
