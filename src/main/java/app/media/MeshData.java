/*
 * Plain holder for one mesh's vertex and texture-coordinate buffers, its texture id and its
 * placement values.
 */
package app.media;

import java.nio.FloatBuffer;

public final class MeshData {
	public FloatBuffer vertexBuffer;
	public FloatBuffer texCoordBuffer;
    public int textureId;
	public String name;
	public float[] translation;
	public float[] scale;
	public boolean enabled;
	public float headPosition;
}
