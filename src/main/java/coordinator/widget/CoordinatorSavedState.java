/*
 * Saved instance state that adds a sparse array of per-child Parcelables, keyed by int, on top of
 * the base saved state. writeToParcel writes the entry count, then the key array, then the value
 * array. The parcel constructor reads them back in that order and pairs the i-th key with the i-th
 * value.
 */
package coordinator.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public final class CoordinatorSavedState extends savedstate.SavedStateBase {

    public static final Parcelable.Creator<CoordinatorSavedState> CREATOR = new savedstate.SavedStateCreator(8);
    public  SparseArray sparseItems;

    public CoordinatorSavedState(Parcel source, ClassLoader classLoader) {
        super(source, classLoader);
        // The count is read first because readIntArray needs an array of exactly the written
        // length to fill.
        int[] list = new int[source.readInt()];
        source.readIntArray(list);
        Parcelable[] nestedParcelables = source.readParcelableArray(classLoader);
        sparseItems = new SparseArray(list.length);
        for(int i = 0; i < list.length; i++) {
            // keyAt iterates keys in ascending order on writing, so append receives them already
            // sorted.
            sparseItems.append(list[i], nestedParcelables[i]);
        }
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // A null sparseItems, as left by the superState constructor, is written as zero entries.
        int size = (sparseItems != null)? sparseItems.size(): 0;
        out.writeInt(size);
        int[] list = new int[size];
        Parcelable[] nestedParcelables = new Parcelable[size];
        for(int i = 0; i < size; i++) {
            list[i] = sparseItems.keyAt(i);
            nestedParcelables[i] = ((Parcelable) sparseItems.valueAt(i));
        }
        out.writeIntArray(list);
        out.writeParcelableArray(nestedParcelables, flags);
    }

    public CoordinatorSavedState(Parcelable superState) {
        super(superState);
    }

}
