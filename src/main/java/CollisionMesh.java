/*
 * Loads a triangle mesh and a grid of per-cell face lists from two resource streams, then finds
 * the triangle under a point and its height there. load runs the steps in order: loadVertices
 * fills vertices, faces and the bounds, computePlanes turns each face into a plane, and loadGrid
 * reads the cells that findFaceAt searches. findFaceAt stores the probe position in hitX and hitY,
 * and intersectFace reads them back, so it answers for the latest successful findFaceAt. A face
 * offset indexes both faces and planes, since each stores four entries per face.
 */
import java.io.DataInputStream;

public class CollisionMesh {
    /**
     * Four ints per face: three vertex offsets already multiplied by 3, so each points straight at
     * a vertex's first coordinate, then one byte value that intersectFace returns.
     */
    private int[] faces;
    /**
     * Four floats per face, in step with faces: unit normal x, y, z and the constant d, so that
     * normal · p + d = 0 for points on the face.
     */
    private float[] planes;
    private int[] vertices;
    /**
     * The bounds start at 0 and only widen, so each range always includes 0; minZ and maxZ track
     * the second vertex coordinate.
     */
    private int minX;
    private int maxX;
    private int minZ;
    private int maxZ;
    private int spanX;
    private int spanZ;
    /**
     * Face offsets per grid cell, stored row by row with gridWidth cells per row.
     */
    private int[][] cells;
    private float hitX;
    private float hitY;
    private int gridWidth;
    private int gridHeight;

    /**
     * An exception from a step ends load and skips the later steps; loadVertices and loadGrid also
     * catch their own stream errors and keep what they read so far.
     */
    public void load() {
        try {
            this.loadVertices();
            this.computePlanes();
            this.loadGrid();
        } catch (Exception ex) {

        }

    }

    private void loadVertices() {
        try {
            DataInputStream stream = ResourceLoader.openStream(-2147483620, "r");
            short count = stream.readShort();
            this.vertices = new int[count * 3];
            int index = 0;

            while(index < count * 3) {
                short x = stream.readShort();
                short y = stream.readShort();
                short z = stream.readShort();
                this.vertices[index++] = x;
                this.vertices[index++] = y;
                this.vertices[index++] = z;
                if (x < this.minX) {
                    this.minX = x;
                }

                if (x > this.maxX) {
                    this.maxX = x;
                }

                if (y < this.minZ) {
                    this.minZ = y;
                }

                if (y > this.maxZ) {
                    this.maxZ = y;
                }
            }

            // The +1 counts both ends, e.g. minX -50 and maxX 49 give spanX 100.
            this.spanX = this.maxX - this.minX + 1;
            this.spanZ = this.maxZ - this.minZ + 1;
            count = stream.readShort();
            this.faces = new int[count * 4];
            index = 0;

            for(int face = 0; face < count; ++face) {
                // Times 3 turns a vertex number into its offset, e.g. vertex 5 starts at
                // vertices[15].
                this.faces[index++] = stream.readShort() * 3;
                this.faces[index++] = stream.readShort() * 3;
                this.faces[index++] = stream.readShort() * 3;
                this.faces[index++] = stream.readByte();
            }

            stream.close();
        } catch (Exception ignored) {
        }

    }

    private void computePlanes() {
        this.planes = new float[this.faces.length];
        Vector3 origin = new Vector3();
        Vector3 edge1 = new Vector3();
        Vector3 edge2 = new Vector3();
        int planeIndex = 0;
        int faceIndex = 0;

        while(faceIndex < this.faces.length) {
            int first = this.faces[faceIndex++];
            int second = this.faces[faceIndex++];
            int third = this.faces[faceIndex++];
            faceIndex++;
            float x0 = (float)this.vertices[first++];
            float y0 = (float)this.vertices[first++];
            float z0 = (float)this.vertices[first];
            float x1 = (float)this.vertices[second++];
            float y1 = (float)this.vertices[second++];
            float z1 = (float)this.vertices[second];
            float x2 = (float)this.vertices[third++];
            float y2 = (float)this.vertices[third++];
            float z2 = (float)this.vertices[third];
            origin.set(x0, y0, z0);
            // The normal's sign follows the vertex order, and a degenerate triangle gives a zero
            // cross product that normalize leaves at zero.
            edge1.set(x1 - x0, y1 - y0, z1 - z0);
            edge2.set(x2 - x0, y2 - y0, z2 - z0);
            edge1.cross(edge2);
            edge1.normalize();
            this.planes[planeIndex++] = edge1.vecX;
            this.planes[planeIndex++] = edge1.vecY;
            this.planes[planeIndex++] = edge1.vecZ;
            // d is minus normal · v0, so all three vertices satisfy normal · p + d = 0.
            this.planes[planeIndex++] = -edge1.dot(origin);
        }

    }

    private void loadGrid() {
        try {
            DataInputStream stream = ResourceLoader.openStream(-2147483621, "r");
            this.gridWidth = stream.readShort();
            this.gridHeight = stream.readShort();
            this.cells = new int[this.gridWidth * this.gridHeight][];

            for(int cell = 0; cell < this.gridWidth * this.gridHeight; ++cell) {
                short count = stream.readShort();
                this.cells[cell] = new int[count];
                if (count > 0) {
                    for(int i = 0; i < count; ++i) {
                        this.cells[cell][i] = stream.readShort();
                    }
                }
            }
            stream.close();
        } catch (Exception ignored) {
        }

    }

    /**
     * Scales the offset from the minimum into grid units. With both minimums -50, spans 100 and a
     * 4x4 grid, (0, 30) gives column 50*4/100 = 2 and row 80*4/100 = 3, so index 3*4 + 2 = 14.
     * Positions outside the loaded bounds give indexes outside cells.
     */
    private int cellIndex(int x, int y) {
        x -= this.minX;
        y -= this.minZ;
        x = x * this.gridWidth / this.spanX;
        return y * this.gridHeight / this.spanZ * this.gridWidth + x;
    }

    /**
     * Truncates the probe's first two coordinates to int, tests only the faces listed in that grid
     * cell, and returns the offset of the first triangle containing the point, or -1. Points on an
     * edge count as inside.
     */
    public int findFaceAt(Vector3 position) {
        int x = (int)position.vecX;
        int y = (int)position.vecY;

        for(int face : this.cells[this.cellIndex(x, y)]) {
            int first = this.faces[face++];
            int second = this.faces[face++];
            int x0 = this.vertices[first];
            int y0 = this.vertices[first + 1];
            int x1 = this.vertices[second];
            int y1 = this.vertices[second + 1];
            // point-in-triangle test on the projection, one edge at a time
            if ((x - x0) * (y0 - y1) + (y - y0) * (x1 - x0) >= 0) {
                // Example: corners (0,0), (10,0), (0,10) and point (2,2) give edge values 20, 60
                // and 20, all non-negative, so it is a hit; the same triangle listed in the
                // opposite order gives negative values and fails.
                int third = this.faces[face];
                int x2 = this.vertices[third];
                int y2 = this.vertices[third + 1];
                if ((x - x1) * (y1 - y2) + (y - y1) * (x2 - x1) >= 0) {
                    if ((x - x2) * (y2 - y0) + (y - y2) * (x0 - x2) >= 0) {
                        this.hitX = position.vecX;
                        this.hitY = position.vecY;
                        // face has moved two past the face's first entry, so this is its starting
                        // offset.
                        return face - 2;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Writes the plane normal into normal and the stored hit into point, with the third coordinate
     * solved from the plane as -(d + nx*x + ny*y) / nz. Returns the face's fourth entry; for -1 it
     * returns -1 and leaves both vectors as they were.
     */
    public int intersectFace(int face, Vector3 point, Vector3 normal) {
        if (face != -1) {
            float normalX = this.planes[face++];
            float normalY = this.planes[face++];
            float normalZ = this.planes[face++];
            float distance = this.planes[face];
            normal.set(normalX, normalY, normalZ);
            float termX = normalX * this.hitX;
            float termY = normalY * this.hitY;
            point.set(this.hitX, this.hitY, -(distance + termX + termY) / normalZ);
            return this.faces[face];
        } else {
            return -1;
        }
    }
}
