/*
 * Loads a Wavefront OBJ mesh from a raw resource in the background and writes the unrolled
 * geometry into the shared PanoramaGeometry.geometryCache. The model name picks one of three
 * meshes, together with its texture, translation, scale and head position. Vertex, normal and
 * texture lines are gathered into flat float lists, while face lines go to
 * ResourceWrapper.parseFace, which fills the index vectors. These indices then expand positions
 * and texture coordinates into per-index buffers. Once the task finishes, onPostExecute sets
 * cacheReady on the UI thread.
 */
package app.media;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.AsyncTask;

import mesh.FaceGroup;
import app.core.ResourceWrapper;
import se.meltafen.vrtv.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

public final class ModelLoader extends AsyncTask<Void, Void, Void> {
    public final String modelName;
    public final ContextWrapper context;
    
    public ModelLoader(String modelName, ContextWrapper context) {
        this.modelName = modelName;
        this.context = context;
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        // A null name returns at once, but onPostExecute still runs and sets cacheReady.
        if(modelName == null) return null;
        int textureId = 0;

        float modelTranslation[] = {0, 0, 0};
        float modelScale[] = {1, 1, 1};
        float headPosition = 0;

        Resources resources = context.getResources();

        // Skips all work when the cache already holds a model of this name and an earlier run has
        // completed.
        if(PanoramaGeometry.geometryCache != null && PanoramaGeometry.geometryCache.name != null && PanoramaGeometry.geometryCache.name.equals(modelName) && PanoramaGeometry.cacheReady) return null;

        InputStream stream;
        // Names are matched against string resources, and any name that matches neither projector
        // string gets the sphere.
        if(modelName.equals(resources.getString(R.string.TYPE_PROJECTOR_NORMAL))) {
            stream = resources.openRawResource(R.raw.nordite_le_optim);
            modelTranslation[1] = 0.35f;
            modelTranslation[2] = -4.95f;
            modelScale[0] = 3f;
            modelScale[1] = 2.5f;
            modelScale[2] = 4.5f;
            headPosition = 0.16f;
            textureId = R.drawable.le_tex;
        }else if(modelName.equals(resources.getString(R.string.TYPE_PROJECTOR_SMALL))) {
            stream = resources.openRawResource(R.raw.mini_nordite_uv);
            modelTranslation[1] = -0.25f;
            modelTranslation[2] = -4.95f;
            modelScale[0] = 2.4f;
            modelScale[1] = 2.5f;
            modelScale[2] = 4.5f;
            headPosition = 0.15f;
            textureId = R.drawable.mini_tex;
        }else {
            stream = resources.openRawResource(R.raw.sphere_80_r1000);
            // Sphere depth is -4.5 + 1.0, which gives -3.5.
            modelTranslation[2] = -4.5f + 1.0f;
            modelScale[0] = 1.1f;
            modelScale[1] = 0.8f;
            modelScale[2] = 2.3f;
            headPosition = 0.08f;
            textureId = R.drawable.hd_tex;
        }

        MeshData sphere = PanoramaGeometry.geometryCache;
        // An enabled cache that already uses the chosen texture counts as loaded even when its
        // name differs; each branch picks its own drawable, so the texture stands for the model
        // here.
        if (sphere != null && sphere.enabled && sphere.textureId == textureId) {
            return null;
        }

        // The face index lists are filled by parseFace from each "f" line.
        ResourceWrapper mesh = new ResourceWrapper(4);
        // context, value and extra are read back below as the vertex, texture coordinate and
        // normal index lists; every element must be a Short, since each one is cast to Short.
        mesh.context = new Vector<>();
        mesh.value = new Vector<>();
        mesh.extra = new Vector<>();

        // Create a vertex buffer
        FloatBuffer vertexBuffer;
        FloatBuffer texCoordBuffer;

        Vector<FaceGroup> faceGroups = new Vector<FaceGroup>();

        float x, y, z;
        Vector<Float> fVertices = new Vector<Float>();
        Vector<Float> fNormals = new Vector<Float>();
        Vector<Float> fTexCoords = new Vector<Float>();


        InputStreamReader in = new InputStreamReader(stream);
        BufferedReader br = new BufferedReader(in);
        String line;

        try {
            while ((line = br.readLine()) != null) {
                // Face lines are tested first, and "vn" and "vt" before "v", because
                // startsWith("v") also matches the normal and texture lines.
                if (line.startsWith("f")) {
                    mesh.parseFace(line);

                } else if (line.startsWith("vn")) {
                    // The line is split on runs of spaces and parts[0] is the tag, so "vn 0 1 0"
                    // appends 0, 1 and 0; the 3*index lookups below expect three values per
                    // normal.
                    String[] parts = line.split("[ ]+");
                    for (int i = 1, n = parts.length; i < n; i++)
                        fNormals.add(Float.valueOf(parts[i]));
                } else if (line.startsWith("vt")) {
                    String[] parts = line.split("[ ]+");
                    for (int i = 1, n = parts.length; i < n; i++)
                        fTexCoords.add(Float.valueOf(parts[i]));
                } else if (line.startsWith("v")) {
                    String[] parts = line.split("[ ]+");
                    for (int i = 1, n = parts.length; i < n; i++)
                        fVertices.add(Float.valueOf(parts[i]));
                }
            }
        } catch (IOException e) {
            // On a read error the message is printed and parsing stops, keeping whatever lines
            // were already read.
            System.out.println("wtf...");
        } finally {
            try {
                br.close();
            } catch (IOException e) {
            }
        }

        // add last section of the model
        Vector faces = (Vector) mesh.context;
        if (faces != null) {
            Vector texCoordFaces = (Vector) mesh.value;
            Vector normalFaces = (Vector) mesh.extra;
            FaceGroup face = new FaceGroup();
            face.vertexIndices = faces;
            face.texCoordIndices = texCoordFaces;
            face.normalIndices = normalFaces;

            // 12 bytes per index holds three 4-byte floats; for example, 300 normal indices need
            // 3600 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(normalFaces.size() * 12);
            byteBuffer.order(ByteOrder.nativeOrder());
            face.normalBuffer = byteBuffer.asFloatBuffer();

            for (int i = 0; i < normalFaces.size(); i++) {
                // fNormals is flat, so normal index 5 reads entries 15, 16 and 17; stored indices
                // are used directly as zero-based positions.
                x = fNormals.get(3 * ((Short) (normalFaces.get(i))));
                y = fNormals.get(3 * ((Short) (normalFaces.get(i))) + 1);
                z = fNormals.get(3 * ((Short) (normalFaces.get(i))) + 2);
                face.normalBuffer.put(x);
                face.normalBuffer.put(y);
                face.normalBuffer.put(z);
            }
            face.normalBuffer.position(0);

            // Two bytes per index, matching the Short values, which keeps each index at or below
            // 32767.
            ByteBuffer byteBufferIndex = ByteBuffer.allocateDirect(faces.size() * 2);
            byteBufferIndex.order(ByteOrder.nativeOrder());
            face.indexBuffer = byteBufferIndex.asShortBuffer();

            short[] indices = new short[faces.size()];
            for (int i = 0; i < faces.size(); i++)
                indices[i] = (Short) (faces.get(i));
            face.indexBuffer.put(indices);

            // The position is rewound to 0 after filling so that readers start at the first index.
            face.indexBuffer.position(0);
            faceGroups.add(face);
        }

        // Create a vertex buffer
        ByteBuffer buffer = ByteBuffer.allocateDirect(fVertices.size() * 4);
        buffer.order(ByteOrder.nativeOrder());
        vertexBuffer = buffer.asFloatBuffer();

        float[] tempVertices = new float[fVertices.size()];
        for (int i = 0; i < fVertices.size(); i++)
            tempVertices[i] = fVertices.get(i);
        vertexBuffer.put(tempVertices);
        vertexBuffer.position(0);

        ByteBuffer byteBuf;

        // Create a normal buffer
        byteBuf = ByteBuffer.allocateDirect(fNormals.size() * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        FloatBuffer normalBuffer = byteBuf.asFloatBuffer();

        float[] tempNormals = new float[fNormals.size()];
        for (int i = 0; i < fNormals.size(); i++)
            tempNormals[i] = fNormals.get(i);
        normalBuffer.put(tempNormals);
        normalBuffer.position(0);

        // Create ordered vertex and texture coordinate buffers from the first face group
        FaceGroup faceGroup = faceGroups.get(0);

        Vector vertexIndices = faceGroup.vertexIndices;
        Vector texCoordIndices = faceGroup.texCoordIndices;

        // Create a vertex buffer
        byteBuf = ByteBuffer.allocateDirect(vertexIndices.size() * 12);
        byteBuf.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuf.asFloatBuffer();
        for (int i = 0; i < vertexIndices.size(); i++) {
            x = fVertices.get(3 * ((Short) vertexIndices.get(i)));
            y = fVertices.get(3 * ((Short) vertexIndices.get(i)) + 1);
            z = fVertices.get(3 * ((Short) vertexIndices.get(i)) + 2);
            vertexBuffer.put(x);
            vertexBuffer.put(y);
            vertexBuffer.put(z);
        }
        vertexBuffer.position(0);

        // Create a texture coord buffer
        byteBuf = ByteBuffer.allocateDirect(texCoordIndices.size() * 8);
        byteBuf.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuf.asFloatBuffer();
        for (int i = 0; i < texCoordIndices.size(); i++) {
            x = fTexCoords.get(2 * ((Short) texCoordIndices.get(i)));
            y = fTexCoords.get(2 * ((Short) texCoordIndices.get(i)) + 1);
            texCoordBuffer.put(x);
            texCoordBuffer.put(y);
        }
        texCoordBuffer.position(0);

        // The new MeshData replaces the cache.
        sphere = new MeshData();
        PanoramaGeometry.geometryCache = sphere;
        PanoramaGeometry.geometryCache.vertexBuffer = vertexBuffer;
        PanoramaGeometry.geometryCache.texCoordBuffer = texCoordBuffer;
        // name is written last; together with cacheReady it is what the first early exit checks on
        // the next run.
        PanoramaGeometry.geometryCache.textureId = textureId;
        PanoramaGeometry.geometryCache.enabled = true;
        PanoramaGeometry.geometryCache.translation = modelTranslation;
        PanoramaGeometry.geometryCache.scale = modelScale;
        PanoramaGeometry.geometryCache.headPosition = headPosition;
        PanoramaGeometry.geometryCache.name = modelName;

        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground, early returns included, so cacheReady
        // becomes true whenever the task completes.
        PanoramaGeometry.cacheReady = true;
    }
}
