// Stand-in for the phone's JSR-184 3D API (javax.microedition.m3g): not the real renderer; it
// draws nothing. Only the members the game calls.
// Transform does real math: a 4x4 float matrix, row-major as in the real API (m[row * 4 + col]);
// the post* methods multiply on the right, as the real ones do.
package javax.microedition.m3g;

public class Transform {

    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1 : 0;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    /** this = this * transform */
    public void postMultiply(Transform transform) {
        post(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        post(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        post(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    /** Rotation by angle degrees, counter-clockwise about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a non-zero angle is ignored here; the real API throws
        // IllegalArgumentException.
        if (angle == 0 || len == 0) {
            return;
        }
        float x = ax / len;
        float y = ay / len;
        float z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1 - c;
        post(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1});
    }

    private void post(float[] b) {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                m[r * 4 + c] = a[r * 4] * b[c] + a[r * 4 + 1] * b[4 + c]
                        + a[r * 4 + 2] * b[8 + c] + a[r * 4 + 3] * b[12 + c];
            }
        }
    }
}
