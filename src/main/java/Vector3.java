/**
 * Mutable vector of three floats whose operations change the receiver in place. Before the
 * arithmetic, most methods call snapZero on the receiver and on the argument, setting components
 * within ±1e-5 to exactly 0, so passing a vector to dot, cross, add or subtract can change it as
 * well. normalize keeps a near-zero vector at zero and clears huge components afterwards.
 */
public class Vector3 {
    public float vecX;
    public float vecY;
    public float vecZ;

    public Vector3() {
        this.vecZ = this.vecY = this.vecX = 0.0F;
    }

    public Vector3(float x, float y, float z) {
        this.set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.vecX = x;
        this.vecY = y;
        this.vecZ = z;
    }

    public void assign(Vector3 other) {
        this.vecX = other.vecX;
        this.vecY = other.vecY;
        this.vecZ = other.vecZ;
    }

    /**
     * All three results are computed before any field is written, so each uses the original
     * components of this.
     */
    public void cross(Vector3 other) {
        this.snapZero();
        other.snapZero();
        float crossX = this.vecY * other.vecZ - this.vecZ * other.vecY;
        float crossY = this.vecZ * other.vecX - this.vecX * other.vecZ;
        float crossZ = this.vecX * other.vecY - this.vecY * other.vecX;
        this.vecX = crossX;
        this.vecY = crossY;
        this.vecZ = crossZ;
    }

    public float dot(Vector3 other) {
        this.snapZero();
        other.snapZero();
        return this.vecX * other.vecX + this.vecY * other.vecY + this.vecZ * other.vecZ;
    }

    public void add(Vector3 other) {
        this.snapZero();
        other.snapZero();
        this.vecX += other.vecX;
        this.vecY += other.vecY;
        this.vecZ += other.vecZ;
    }

    public void subtract(Vector3 other) {
        this.snapZero();
        other.snapZero();
        this.vecX -= other.vecX;
        this.vecY -= other.vecY;
        this.vecZ -= other.vecZ;
    }

    /**
     * The bounds are exclusive, so a component of exactly 1e-5 is kept.
     */
    public void snapZero() {
        if (this.vecX < 1.0E-5F && this.vecX > -1.0E-5F) {
            this.vecX = 0.0F;
        }

        if (this.vecY < 1.0E-5F && this.vecY > -1.0E-5F) {
            this.vecY = 0.0F;
        }

        if (this.vecZ < 1.0E-5F && this.vecZ > -1.0E-5F) {
            this.vecZ = 0.0F;
        }

    }

    /**
     * Infinities are caught as well; a NaN component is left unchanged, because both comparisons
     * are false for it.
     */
    public void zeroLarge() {
        if (this.vecX < -1.0E16F || this.vecX > 1.0E16F) {
            this.vecX = 0.0F;
        }

        if (this.vecY < -1.0E16F || this.vecY > 1.0E16F) {
            this.vecY = 0.0F;
        }

        if (this.vecZ < -1.0E16F || this.vecZ > 1.0E16F) {
            this.vecZ = 0.0F;
        }

    }

    public void scale(float factor) {
        this.snapZero();
        // A factor within ±1e-5 turns the vector into zero.
        if (factor < 1.0E-5F && factor > -1.0E-5F) {
            factor = 0.0F;
        }

        this.vecX *= factor;
        this.vecY *= factor;
        this.vecZ *= factor;
    }

    public void normalize() {
        this.snapZero();
        float length;
        // A length below 1e-5 is replaced by 1, so a zero vector stays zero instead of turning
        // into NaN.
        if ((length = (float)Math.sqrt(this.vecX * this.vecX + this.vecY * this.vecY + this.vecZ * this.vecZ)) < 1.0E-5F) {
            length = 1.0F;
        }

        this.vecX /= length;
        this.vecY /= length;
        this.vecZ /= length;
        this.zeroLarge();
    }

    public float length() {
        this.snapZero();
        return (float)Math.sqrt(this.vecX * this.vecX + this.vecY * this.vecY + this.vecZ * this.vecZ);
    }
}
