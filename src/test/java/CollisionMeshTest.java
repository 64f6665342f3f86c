import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CollisionMesh on the generated course (files 27 and 28, tools/MakeData.java): the face under a
 * point, its zone and the ground height there. The snow falls 1 in 4 from z 3300 at y 0.
 */
public class CollisionMeshTest {
    static CollisionMesh mesh;

    @BeforeClass
    public static void load() throws Exception {
        Game.start(); // the resource pack
        mesh = new CollisionMesh();
        mesh.load();
    }

    @Test
    public void zonesHeightsAndUpwardNormalsAlongTheCourse() {
        int[][] spots = { // x, y, zone, height
            {-700, 300, 1, 3225}, {-200, 1700, 1, 2875}, // snow, both halves of one quad
            {-100, 2000, 2, 2925},  // kicker, halfway up its 250
            {100, 4800, 30, 2140},  // box, 40 over the snow
            {0, 6000, 20, 1840},    // rail 20
            {20, 8000, 21, 1340},   // rail 21
            {500, 8000, 1, 1300},   // snow beside it
            {1200, 6000, 31, 3800}, // top of the side wall, 2000 up
            {0, 12500, 1, 400},     // the flat after the slope
        };
        for (int[] s : spots) {
            String at = s[0] + "," + s[1];
            // The probe sits at z 0, below every expected height.
            int face = mesh.findFaceAt(new Vector3(s[0], s[1], 0));
            assertNotEquals(at, -1, face);
            Vector3 point = new Vector3(), normal = new Vector3();
            // The slope makes the numbers: y 300 gives 3300 - 300 / 4 = 3225, and y 2000 gives
            // 2800 plus half the 250 kicker, 2925.
            assertEquals(at, s[2], mesh.intersectFace(face, point, normal));
            assertEquals(at, s[3], point.vecZ, 0.5f);
            // On the 1 in 4 slope the unit normal's z is 4 / sqrt(17), about 0.97.
            assertTrue(at + " normal up", normal.vecZ > 0.9f);
        }
    }
}
