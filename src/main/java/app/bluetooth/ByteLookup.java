package app.bluetooth;

import app.functional.Transform;

public final class ByteLookup implements Transform {
    public final byte[] table;

    public ByteLookup(byte[] table) {
        this.table = table;
    }

    @Override
    public final Object apply(Object idx) {
        // Input must be a non-null Integer within the table; for example, a stored -1 yields 255.
        int index = (Integer) idx;
        // Unsigned value of the byte at the given index
        return table[index] & 0xff;
    }
}
