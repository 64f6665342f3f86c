/*
 * Keeps a world position and a row-major 4x4 matrix whose rotation block is written by aimAt,
 * setRotation or a subclass, and whose translation column, indices 3, 7 and 11, is copied in by
 * getTransform only after a setter clears matrixValid. readTransform and readVertices load a pose
 * and a flat list of short vertex coordinates from a stream. The vertex accessors clamp indices
 * into that list and can blend two neighbouring points. The scratch vectors are protected so
 * subclasses reuse them; Player2 reads tmpSide after building its own frame.
 */
import java.io.DataInputStream;

import javax.microedition.m3g.Transform;

/**
 * Position plus a row-major 4x4 matrix. matrixValid false means the translation must be rewritten
 * before the next getTransform.
 */
public class Point3 {

    /**
     * Flat x,y,z triples; null until readVertices allocates it.
     */
    private float[] vertices;
    protected Vector3 tmpDir;
    protected Vector3 tmpSide;
    protected Vector3 tmpDelta;
    protected Transform transform;
    protected float posX = 0.0f;
    protected float posY = 0.0f;
    protected float posZ = 0.0f;
    protected float[] matrix;
    protected boolean matrixValid;

    public Point3() {
        tmpDir = new Vector3();
        tmpSide = new Vector3();
        tmpDelta = new Vector3();
        transform = new Transform();
        transform.setIdentity();
        matrix = new float[16];
        matrix[0] = matrix[5] = matrix[10] = 1;
        // Indices 12 to 14 are the bottom row in row-major order; translation lives at 3, 7 and
        // 11.
        matrix[12] = 0;
        matrix[13] = 0;
        matrix[14] = 0;
        matrix[15] = 1;
        matrixValid = false;
    }

    public void setPosition(float fx, float fy, float fz) {
        this.posX = fx;
        this.posY = fy;
        this.posZ = fz;
        matrixValid = false;
    }

    public void setPositionFrom(Vector3 copy) {
        posX = copy.vecX;
        posY = copy.vecY;
        posZ = copy.vecZ;
        matrixValid = false;
    }

    public void getPosition(Vector3 copy) {
        copy.set(posX, posY, posZ);
    }

    /**
     * Returns one shared Transform, rebuilt only after a change.
     */
    protected Transform getTransform() {
        if (!matrixValid) {
            matrix[3] = posX;
            matrix[7] = posY;
            matrix[11] = posZ;
            transform.set(matrix);
            matrixValid = true;
        }
        return transform;
    }

    /**
     * Negated third column, the opposite of the z axis.
     */
    public void getBackward(Vector3 backward) {
        backward.set(-matrix[2], -matrix[6], -matrix[10]);
    }

    /**
     * Up (0,0,1) with dest along +x gives side (0,1,0) and dir (0,0,-1), so the columns become x
     * (0,-1,0), y (0,0,1) and z (-1,0,0).
     */
    public void aimAt(Point3 dest, float upX, float upY, float upZ) {
        tmpDir.set(upX, upY, upZ);
        tmpDir.normalize();

        float dx = dest.posX - posX;
        float dy = dest.posY - posY;
        float dz = dest.posZ - posZ;
        tmpDelta.set(dx, dy, dz);
        tmpDelta.normalize();

        tmpSide.assign(tmpDir);
        tmpSide.cross(tmpDelta);
        tmpSide.normalize();
        tmpDir.assign(tmpSide);
        tmpDir.cross(tmpDelta);
        tmpDir.normalize();

        // the z axis points away from dest
        matrix[0] = -tmpSide.vecX;
        matrix[4] = -tmpSide.vecY;
        matrix[8] = -tmpSide.vecZ;
        matrix[2] = -tmpDelta.vecX;
        matrix[6] = -tmpDelta.vecY;
        matrix[10] = -tmpDelta.vecZ;
        matrix[1] = -tmpDir.vecX;
        matrix[5] = -tmpDir.vecY;
        matrix[9] = -tmpDir.vecZ;
        matrixValid = false;
    }

    /**
     * Converts a unit quaternion (x, y, z, w) into the rotation block and leaves translation
     * alone; (0,0,0,1) yields identity.
     */
    public void setRotation(float x, float y, float z, float w) {
        float x2 = x + x;
        float y2 = y + y;
        float z2 = z + z;
        float xw2 = x2 * w;
        float yw2 = y2 * w;
        float zw2 = z2 * w;
        float xx2 = x2 * x;
        float xy2 = y2 * x;
        float xz2 = z2 * x;
        float yy2 = y2 * y;
        float yz2 = z2 * y;
        float zz2 = z2 * z;
        matrix[0] = 1 - (yy2 + zz2);
        matrix[1] = xy2 - zw2;
        matrix[2] = xz2 + yw2;
        matrix[4] = xy2 + zw2;
        matrix[5] = 1 - (xx2 + zz2);
        matrix[6] = yz2 - xw2;
        matrix[8] = xz2 - yw2;
        matrix[9] = yz2 + xw2;
        matrix[10] = 1 - (xx2 + yy2);
        matrixValid = false;
    }

    /**
     * Squared to skip a square root; compare against squared radii.
     */
    public float distanceSquared(Point3 station) {
        float dx = station.posX - posX;
        float dy = station.posY - posY;
        float dz = station.posZ - posZ;
        return (dx * dx + dy * dy + dz * dz);
    }

    public float distanceSquaredXY(Point3 dest) {
        float dx = dest.posX - posX;
        float dy = dest.posY - posY;
        return dx * dx + dy * dy;
    }

    /**
     * Three position floats, then quaternion x, y, z, w; a failure after the position keeps the
     * new position with the old rotation.
     */
    public void readTransform(DataInputStream in) {
        try {
            setPosition(in.readFloat(), in.readFloat(), in.readFloat());
            setRotation(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
        } catch (Exception e) {
        }
    }

    public void readVertices(DataInputStream in) {
        try {
            // A short count n, then 3n shorts, so 10 gives 30 values; a failure mid-loop leaves
            // the new, partly filled array, and the stream is closed only after a full read.
            vertices = new float[in.readShort() * 3];
            for (int i = 0; i < vertices.length; ++i) {
                vertices[i] = in.readShort();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public int getVertexCount() {
        if (vertices != null) {
            return vertices.length / 3;
        } else {
            return 0;
        }
    }

    /**
     * Out-of-range indices clamp to the first or last vertex.
     */
    public void getVertex(int index, Vector3 vertex) {
        if (vertices != null) {
            int i = index * 3;
            if (i < 0) {
                i = 0;
            } else if (i >= vertices.length) {
                i = vertices.length - 3;
            }
            vertex.set(vertices[i++], vertices[i++], vertices[i]);
        } else {
            vertex.set(0, 0, 0);
        }
    }

    /**
     * Blends vertex i toward vertex i+1 by fraction. Clamping to length-6 needs at least two
     * vertices; for example, 10 vertices cap i at vertex 8.
     */
    public void getInterpolatedVertex(int index, float fraction, Vector3 vertex) {
        float x;
        float y;
        float z;
        if (vertices != null) {
            int i = index * 3;
            if (i < 0) {
                i = 0;
            } else if (i > vertices.length - 6) {
                i = vertices.length - 6;
            }
            int i2 = i + 3;
            x = vertices[i++];
            // x values 10 and 20 with fraction 0.25 give 12.5; fraction is not clamped, so values
            // outside 0..1 extrapolate.
            x += (vertices[i2++] - x) * fraction;
            y = vertices[i++];
            y += (vertices[i2++] - y) * fraction;
            z = vertices[i];
            z += (vertices[i2] - z) * fraction;
            vertex.set(x, y, z);
        } else {
            vertex.set(0, 0, 0);
        }
    }

    /**
     * Clamps like getVertex, then setPosition marks the translation dirty.
     */
    public void setPositionToVertex(int index) {
        if (vertices != null) {
            int i = index * 3;
            if (i < 0) {
                i = 0;
            } else if (i > vertices.length - 3) {
                i = vertices.length - 3;
            }
            setPosition(vertices[i++], vertices[i++], vertices[i]);
        } else {
            setPosition(0, 0, 0);
        }
    }
}
