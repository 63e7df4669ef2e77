package app.bravedor.render;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A material: compiled GL programs with their attribute and uniform locations. The screen material
 * draws the video (an external texture) on a mesh, plainly or warped, or as a full-screen quad
 * through the fisheye shaders: stereo for spherical video, overlay for the other projections. The
 * environment material draws a mesh with a 2D texture into program and its locations.
 */
public final class ShaderProgram {

    /** The texture coordinates go to the fragment as they are: s there is still multiplied by q. */
    static final String MESH_VERTEX =
            "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec4 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = aTextureCoord;\n"
            + "}\n";

    /**
     * A projective lookup of the video frame: PanoramaGeometry stores s multiplied by q (the fourth
     * component), so s / q is taken per fragment before the texture matrix applies. s and q reach
     * 1e7 near the poles, beyond mediump's range, so highp is used where the fragment shader has it.
     */
    static final String FRAME_COMMON =
            "#extension GL_OES_EGL_image_external : require\n"
            + "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
            + "precision highp float;\n"
            + "#else\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "uniform mat4 uTextureMatrix;\n"
            + "varying vec4 vTextureCoord;\n"
            + "vec2 frameCoord() {\n"
            + "    return vec2(vTextureCoord.x / vTextureCoord.w, vTextureCoord.y);\n"
            + "}\n"
            + "vec4 frameColor(vec2 st) {\n"
            + "    return vec4(texture2D(sTexture, (uTextureMatrix * vec4(st, 0.0, 1.0)).xy).rgb, 1.0);\n"
            + "}\n";

    /** The video frame as it is. */
    static final String VIDEO_FRAGMENT = FRAME_COMMON
            + "void main() {\n"
            + "    gl_FragColor = frameColor(frameCoord());\n"
            + "}\n";

    /** Zooms the texture coordinates around their centre by uScaleX and uScaleY. */
    static final String WARP_FRAGMENT = FRAME_COMMON
            + "uniform float uScaleX;\n"
            + "uniform float uScaleY;\n"
            + "void main() {\n"
            + "    gl_FragColor = frameColor((frameCoord() - 0.5) * vec2(uScaleX, uScaleY) + 0.5);\n"
            + "}\n";

    static final String QUAD_VERTEX =
            "attribute vec4 aPosition;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "}\n";

    /**
     * The view direction of the fragment: uEyePos holds the eye's frustum corners in camera space
     * (top-left, top-right, bottom-right, bottom-left, with y pointing down) and an offset,
     * uViewport the eye's viewport in pixels.
     */
    static final String FISHEYE_COMMON =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "uniform vec3 uEyePos[5];\n"
            + "uniform vec4 uViewport;\n"
            + "uniform vec4 uColor;\n"
            + "vec3 direction() {\n"
            + "    vec2 p = (gl_FragCoord.xy - uViewport.xy) / uViewport.zw;\n"
            + "    vec3 low = mix(uEyePos[0], uEyePos[1], p.x);\n"
            + "    vec3 high = mix(uEyePos[3], uEyePos[2], p.x);\n"
            + "    return normalize(mix(low, high, p.y) + uEyePos[4]);\n"
            + "}\n";

    /** Spherical video: an equirectangular frame all around the viewer, so uColor is not needed. */
    static final String STEREO_FRAGMENT = FISHEYE_COMMON
            + "void main() {\n"
            + "    vec3 d = direction();\n"
            + "    vec2 uv = vec2(atan(d.x, -d.z) / 6.2831853 + 0.5, acos(clamp(d.y, -1.0, 1.0)) / 3.1415927);\n"
            + "    gl_FragColor = texture2D(sTexture, uv);\n"
            + "}\n";

    /**
     * A fisheye frame facing -z: the image circle spans 180 degrees at uScale 1 and narrower
     * angles at larger scales; uColor fills the view outside it.
     */
    static final String OVERLAY_FRAGMENT = FISHEYE_COMMON
            + "uniform float uScale;\n"
            + "void main() {\n"
            + "    vec3 d = direction();\n"
            + "    float r = acos(clamp(-d.z, -1.0, 1.0)) / 3.1415927 * uScale;\n"
            + "    float l = length(d.xy);\n"
            + "    vec2 uv = 0.5 + (l > 0.0 ? d.xy / l : vec2(0.0)) * r;\n"
            + "    gl_FragColor = r < 0.5 ? texture2D(sTexture, uv) : uColor;\n"
            + "}\n";

    static final String ENVIRONMENT_VERTEX =
            "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = vec2(aTextureCoord.x, 1.0 - aTextureCoord.y);\n"
            + "}\n";

    static final String ENVIRONMENT_FRAGMENT =
            "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    public int program;
    public int positionAttrib;
    public int textureCoordAttrib;
    public int textureMatrixUniform;
    public int mvpMatrixUniform;
    public int textureSampler;
    /** The shaders have no fade: -1, so setting it does nothing. */
    public int fadeUniform = -1;

    public int warpProgram;
    public int warpPositionAttrib;
    public int warpTexCoordAttrib;
    public int warpTextureMatrix;
    public int warpMvpMatrix;
    public int warpSampler;
    public int warpScaleX;
    public int warpScaleY;

    public int stereoProgram;
    public int stereoPositionAttrib;
    public int stereoTextureSampler;
    public int stereoEyePosUniform;
    public int stereoViewportUniform;
    public int stereoColorUniform;

    public int overlayProgram;
    public int overlayPositionAttrib;
    public int overlayTextureSampler;
    public int overlayEyePosUniform;
    public int overlayViewportUniform;
    public int overlayColorUniform;
    public int overlayScaleUniform;

    /** The "ScreenMaterial". */
    public static ShaderProgram screenMaterial() {
        ShaderProgram m = mesh(MESH_VERTEX, VIDEO_FRAGMENT);
        m.textureMatrixUniform = GLES20.glGetUniformLocation(m.program, "uTextureMatrix");

        m.warpProgram = link(MESH_VERTEX, WARP_FRAGMENT);
        m.warpPositionAttrib = attribute(m.warpProgram, "aPosition");
        m.warpTexCoordAttrib = attribute(m.warpProgram, "aTextureCoord");
        m.warpTextureMatrix = GLES20.glGetUniformLocation(m.warpProgram, "uTextureMatrix");
        m.warpMvpMatrix = GLES20.glGetUniformLocation(m.warpProgram, "uMVPMatrix");
        m.warpSampler = GLES20.glGetUniformLocation(m.warpProgram, "sTexture");
        m.warpScaleX = GLES20.glGetUniformLocation(m.warpProgram, "uScaleX");
        m.warpScaleY = GLES20.glGetUniformLocation(m.warpProgram, "uScaleY");

        m.stereoProgram = link(QUAD_VERTEX, STEREO_FRAGMENT);
        m.stereoPositionAttrib = attribute(m.stereoProgram, "aPosition");
        m.stereoTextureSampler = GLES20.glGetUniformLocation(m.stereoProgram, "sTexture");
        m.stereoEyePosUniform = GLES20.glGetUniformLocation(m.stereoProgram, "uEyePos");
        m.stereoViewportUniform = GLES20.glGetUniformLocation(m.stereoProgram, "uViewport");
        m.stereoColorUniform = GLES20.glGetUniformLocation(m.stereoProgram, "uColor");

        m.overlayProgram = link(QUAD_VERTEX, OVERLAY_FRAGMENT);
        m.overlayPositionAttrib = attribute(m.overlayProgram, "aPosition");
        m.overlayTextureSampler = GLES20.glGetUniformLocation(m.overlayProgram, "sTexture");
        m.overlayEyePosUniform = GLES20.glGetUniformLocation(m.overlayProgram, "uEyePos");
        m.overlayViewportUniform = GLES20.glGetUniformLocation(m.overlayProgram, "uViewport");
        m.overlayColorUniform = GLES20.glGetUniformLocation(m.overlayProgram, "uColor");
        m.overlayScaleUniform = GLES20.glGetUniformLocation(m.overlayProgram, "uScale");
        return m;
    }

    /** The "EnvironmentMaterial". */
    public static ShaderProgram environmentMaterial() {
        return mesh(ENVIRONMENT_VERTEX, ENVIRONMENT_FRAGMENT);
    }

    /** A program drawing a textured mesh: position and texture coordinates, MVP matrix, sampler. */
    private static ShaderProgram mesh(String vertexSource, String fragmentSource) {
        ShaderProgram m = new ShaderProgram();
        m.program = link(vertexSource, fragmentSource);
        m.positionAttrib = attribute(m.program, "aPosition");
        m.textureCoordAttrib = attribute(m.program, "aTextureCoord");
        m.mvpMatrixUniform = GLES20.glGetUniformLocation(m.program, "uMVPMatrix");
        m.textureSampler = GLES20.glGetUniformLocation(m.program, "sTexture");
        return m;
    }

    /** The attribute's location, with its array enabled: the draw calls only set the pointers. */
    static int attribute(int program, String name) {
        int location = GLES20.glGetAttribLocation(program, name);
        if (location >= 0) {
            GLES20.glEnableVertexAttribArray(location);
        }
        return location;
    }

    static int link(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("VRTV", "Program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("VRTV", "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
