package app.media;

import java.nio.FloatBuffer;

/**
 * Plain field holder with no logic; fields start at Java defaults (null, 0, false).
 */
public final class MeshData {
	public FloatBuffer vertexBuffer;
	public FloatBuffer texCoordBuffer;
    public int count;
	public String name;
	public float[] modelMatrix;
	public float[] projectionMatrix;
	public boolean enabled;
	public float scale;
}
