/*
 * Holds a value tagged by kind: kind 1 allocates a zeroed four-float array in data, and any other
 * kind leaves data null for the caller to set. copyFrom and dot read both operands as four-float
 * arrays, so both sides need float array data of length four.
 */
package app.reflection;

import java.io.Serializable;

/**
 * Tagged value holder: kind 1 holds a four-component float vector, kind 0 an arbitrary value.
 */
public class Quaternion implements Serializable {
    // x, y, z, w
    public Object data;
    public final int type;

    public Quaternion(int type) {
        this.type = type;
        switch(type) {
            case 1: {
                data = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
                break;
            }
            default:
                break;
        }
    }

    /**
     * Copies component by component into this object's own array rather than sharing the other
     * object's array.
     */
    public void copyFrom(Quaternion other) {
        float[] a = ((float[])this.data);
        float[] b = ((float[])other.data);
        a[0] = b[0];
        a[1] = b[1];
        a[2] = b[2];
        a[3] = b[3];
    }

    public float dot(Quaternion other) {
        float[] a = ((float[])this.data);
        float[] b = ((float[])other.data);
        // Plain four-term dot product; for example, (1,2,3,4) with (1,0,0,1) gives 1+4 = 5.
        return
            (a[0] * b[0]) +
            (a[1] * b[1]) +
            (a[2] * b[2]) +
            (a[3] * b[3]);
    }

    @Override
    public String toString() {
        // Only kind 0 prints data as-is; every other kind, not just 1, is formatted as four float
        // components.
        switch(type) {
            case 0:
                return String.valueOf(this.data);
            default:
                float[] data1 = ((float[])this.data);
                return ("X:" + data1[0] + " Y:" + data1[1] + " Z:" + data1[2] + " W:" + data1[3]);
        }
    }
}
