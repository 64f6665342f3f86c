/*
 * Checks Point3's transform for a point that is only positioned, and the vertex path it reads from
 * a stream and interpolates. path() writes the layout readVertices reads: a short vertex count,
 * then three shorts per vertex.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Point3, the base of the course's pieces, the rider and the camera path: its matrix and its path. */
public class Point3Test {

    @Test
    public void aPointOnlyPlacedKeepsItsSizeAndFacesAlongTheAxes() {
        Point3 p = new Point3();
        p.setPosition(10, 20, 30);
        // The transform is rebuilt before a direction is read, so getBackward sees a position with
        // no rotation or scale and gives -1 on z.
        p.getTransform();
        Vector3 back = new Vector3();
        p.getBackward(back);
        assertEquals(-1, back.vecZ, 0);
    }

    static Point3 path(int... xyz) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Six values give a count of two vertices.
        out.writeShort(xyz.length / 3);
        for (int v : xyz) out.writeShort(v);
        Point3 p = new Point3();
        p.readVertices(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return p;
    }

    @Test
    public void interpolationBlendsTheSegmentAskedForUpToTheLastOne() throws Exception {
        Vector3 v = new Vector3();
        // Halfway between (0,0,0) and (100,200,300) gives x 50 and z 150.
        path(0, 0, 0, 100, 200, 300).getInterpolatedVertex(0, 0.5f, v);
        assertEquals(50, v.vecX, 0);
        assertEquals(150, v.vecZ, 0);
        Point3 p = path(0, 0, 0, 100, 0, 0, 100, 100, 0);
        // Segment 1 runs from (100,0,0) to (100,100,0), so t 0.5 gives (100,50,0).
        p.getInterpolatedVertex(1, 0.5f, v);
        assertEquals(100, v.vecX, 0);
        assertEquals(50, v.vecY, 0);
        // Index 5 on a three-vertex path is clamped to segment 1, so y is again 50.
        p.getInterpolatedVertex(5, 0.5f, v); // past the end: the last segment
        assertEquals(50, v.vecY, 0);
    }
}
