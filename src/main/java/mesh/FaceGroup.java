package mesh;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

/** One face group of an OBJ model: its index lists and the buffers made from them. */
public final class FaceGroup {
	public Vector vertexIndices;
	public Vector texCoordIndices;
	public Vector normalIndices;
	public FloatBuffer normalBuffer;
	public ShortBuffer indexBuffer;
}
