package app.holder;

/**
 * Carries one value out of a block, such as the disk-cache Editor or Snapshot in ResourceWrapper.
 * The kind and flag of the constructor select nothing here.
 */
public final class FontRequestHolder {
	public Object value;

	public FontRequestHolder(int kind, boolean flag) {
	}

	public Object get() {
		return value;
	}
}
