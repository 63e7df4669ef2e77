package app.diskcache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/** An open read of an entry's committed file; it stays readable if the entry is replaced or evicted. */
public final class Snapshot extends FileInputStream {
	public Snapshot(File cleanFile) throws FileNotFoundException {
		super(cleanFile);
	}
}
