/*
 * A mutable 3D float vector used for motion math. It provides dot product, projection, full and
 * XY-plane lengths, and rotations about each axis with radian angles. The rotate methods return
 * new vectors and leave this one unchanged. Only the private multLocal scales in place, and
 * project uses it on a fresh copy.
 */
package com.zalrafen.driviantasks;

public class Vector implements Cloneable {
    /**
     * Public and mutable, so shared instances can be changed by any holder.
     */
    public float x, y, z;

    public Vector() {
        super();
        x = 0;
        y = 0;
        z = 0;
    }

    public Vector(float x, float y, float z) {
        super();
        set(x, y, z);
    }

    private Vector(Vector v) {
        super();
        set(v);
    }

    /**
     * The array must have at least three elements, read as x, y, z.
     */
    public Vector(float[] v) {
        super();
        set(v);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private void set(Vector vect) {
        x = vect.x;
        y = vect.y;
        z = vect.z;
    }

    private void set(float[] v) {
        x = v[0];
        y = v[1];
        z = v[2];
    }

    public float dot(Vector vec) {
        // A null argument gives 0 instead of throwing.
        if (vec == null)
            return 0;
        return x * vec.x + y * vec.y + z * vec.z;
    }

    /**
     * Projects this vector onto vec as (this·vec / |vec|²)·vec. For example, (2,3,0) onto (1,0,0)
     * gives (2,0,0). A zero vec divides by zero, so the float components become non-finite rather
     * than throwing.
     */
    public Vector project(Vector vec) {
        float dotVal = this.dot(vec);
        float lenSquare = vec.lengthSquared();
        return new Vector(vec).multLocal(dotVal / lenSquare);
    }

    private float lengthSquared() {
        return this.x * this.x + this.y * this.y + this.z * this.z;
    }

    public float length() {
        return (float) Math.sqrt(this.lengthSquared());
    }

    private float lengthXYSquared() {
        return this.x * this.x + this.y * this.y;
    }

    public float lengthXY() {
        return (float) Math.sqrt(this.lengthXYSquared());
    }

    private Vector multLocal(float scalar) {
        this.x *= scalar;
        this.y *= scalar;
        this.z *= scalar;
        return this;
    }

    /**
     * Rotates counterclockwise in the XY plane by the angle in radians and keeps z. For example,
     * (1,0,0) at π/2 becomes (0,1,0).
     */
    public Vector rotateByHeading(float fAngle) {
        float newX, newY, newZ;
        double angle = fAngle;

        newX = (float) (x * Math.cos(angle) - y * Math.sin(angle));
        newY = (float) (y * Math.cos(angle) + x * Math.sin(angle));
        newZ = z;

        return new Vector(newX, newY, newZ);
    }

    /**
     * Rotates in the XY plane in the opposite direction to rotateByHeading. For example, (1,0,0)
     * at π/2 becomes (0,−1,0).
     */
    public Vector rotateZ(float fAngle) {
        float newX, newY, newZ;
        double angle = fAngle;

        newX = (float) (x * Math.cos(angle) + y * Math.sin(angle));
        newY = (float) (x * -Math.sin(angle) + y * Math.cos(angle));
        newZ = z;

        return new Vector(newX, newY, newZ);
    }

    public Vector rotateY(float fAngle) {
        float newX, newY, newZ;
        double angle = fAngle;

        // Rotates in the XZ plane. For example, (1,0,0) at π/2 becomes (0,0,1).
        newX = (float) (x * Math.cos(angle) - z * Math.sin(angle));
        newY = y;
        newZ = (float) (z * Math.cos(angle) + x * Math.sin(angle));

        return new Vector(newX, newY, newZ);
    }

    public Vector rotateX(float fAngle) {
        float newX, newY, newZ;
        double angle = fAngle;

        newX = x;
        // Rotates in the YZ plane. For example, (0,1,0) at π/2 becomes (0,0,1).
        newY = (float) (y * Math.cos(angle) - z * Math.sin(angle));
        newZ = (float) (z * Math.cos(angle) + y * Math.sin(angle));

        return new Vector(newX, newY, newZ);
    }
}
