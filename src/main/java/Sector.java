import java.io.DataInputStream;
import java.io.IOException;

/**
 * One stretch of the course: where its mesh stands and which props lie on it. RaceScene draws the
 * sector the camera is nearest to and the two after it, and checks pickups in that sector and the
 * next.
 */
public class Sector extends Point3 {

    private int meshIndex;
    public int propCount;
    public int[] propIndices;

    /**
     * The Point3 transform (three position floats, four quaternion floats), then shorts: the mesh
     * index, the prop count and that many prop indices. A short record throws, which fails the
     * load step.
     */
    public void read(DataInputStream in) throws IOException {
        // The transform comes first in the record, so the shorts after it start at the mesh index.
        readTransform(in);
        meshIndex = in.readShort();
        propCount = in.readShort();
        // The count is a signed short, so a negative count throws here and fails the load.
        propIndices = new int[propCount];
        for (int i = 0; i < propCount; ++i) {
            propIndices[i] = in.readShort();
        }
    }

    public int getMeshIndex() {
        return meshIndex;
    }
}
