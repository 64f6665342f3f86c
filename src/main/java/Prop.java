import java.io.DataInputStream;

public class Prop extends Point3 {

    private int meshIndex;
    private int pickupValue;
    private int pickupTimer = 0;
    public int pickupIndex;

    /**
     * Reads the base transform, then two shorts: mesh index, value. A failed read keeps earlier
     * values.
     */
    public void readTransform(DataInputStream in) {
        super.readTransform(in);
        try {
            this.meshIndex = in.readShort();
            this.pickupValue = in.readShort();
        } catch (Exception e) {
        }
    }

    public int getMeshIndex() {
        return this.meshIndex;
    }
}
