/*
 * Builds vertex and texture-coordinate arrays for drawing flat, hemispherical and spherical video,
 * and classifies a frame by comparing its halves. Calibration data is read once from the asset
 * udata.bin into a ThumbnailLoader, and getPanoramaTexCoords derives per-mode coordinates from the
 * first entry of its durations list. buildSphereVertices lays out a sphere as one triangle strip
 * of 3-float positions. buildPanoramaVertices lays out texture positions with the same vertex
 * count for the same w and h. buildPanoramaTexCoords reads sphere-strip positions to compute
 * per-row projective weights. classifyBitmap shrinks a frame to 64x64 and returns a status code.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import se.meltafen.vrtv.VRTVApplication;

public abstract class PanoramaGeometry {
    /**
     * Stays null until loadCalibration has opened the asset.
     */
    public static ThumbnailLoader calibration;
    public static MeshData geometryCache;
    public static boolean cacheReady = false;

    public static void loadCalibration() {
        try {
            if (calibration == null) {
                InputStream input = VRTVApplication.context.getAssets().open("udata.bin");
                ThumbnailLoader loader = new ThumbnailLoader();
                loader.thumbnailCache = new ArrayList<>();
                loader.durations = new ArrayList<>();
                loader.heights = input;
                // Assigned before loadModelData runs, so later calls skip loading whether or not
                // that load completes.
                calibration = loader;
                loader.loadModelData();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 1 returns the calibration array as is. Modes 2 and 3 swap u and v, and every other mode
     * keeps the axes. Modes 3 and 5 map into the right half of the texture and the rest into the
     * left half. Only the first two of each vertex's four floats are changed.
     */
    public static float[] getPanoramaTexCoords(int mode)
    {
        if(calibration == null) {
            loadCalibration();
        }

        if (mode == 1) {
            if(calibration == null) {
              loadCalibration();
            }

            // Returns the stored list element itself, not a copy, so a caller that writes into it
            // changes the cached calibration data.
            return (float[]) ((ArrayList) calibration.durations).get(0);

        }

        float[] texCoords;
        int i;
        // modes 3 and 5 sample the right half of the texture
        boolean rightHalf = mode == 3 || mode == 5;
        float tlbrOffset  = rightHalf ? 0.5f : 0f;

        texCoords = (float[]) ((ArrayList) calibration.durations).get(0);
        float[] target = new float[texCoords.length];
        // Example: a source u of 0.4 becomes 0.4*0.5+0.5 = 0.7 in mode 5 and 0.4*0.5 = 0.2 in mode
        // 4, with v unchanged.
        if (mode != 2 && mode != 3) {
            for(i=0;i<texCoords.length/4;++i) {
                int idx = i*4;
                target[idx]   = texCoords  [idx  ] *.5f  + tlbrOffset;
                target[idx+1] = texCoords  [idx+1] *1f + 0f;
                target[idx+2] = texCoords  [idx+2];
                target[idx+3] = texCoords  [idx+3];
            }
        } else {
            // swap u and v, flipping v
            for(i=0;i<texCoords.length/4;++i)
            {
                int idx = i*4;
                // Example for mode 3: a source pair (0.2, 0.8) becomes u = 0.8*0.5+0.5 = 0.9 and v
                // = 1-0.2 = 0.8.
                target[idx]   = texCoords [idx+1] * .5f + tlbrOffset;
                target[idx+1] = (1f - texCoords [idx  ]) * 1f  + 0f;
                target[idx+2] = texCoords [idx+2];
                target[idx+3] = texCoords [idx+3];
            }
        }
        return target;
    }

    /**
     * Two triangles covering clip space from -1 to 1, three floats per vertex.
     */
    public static final float[] quadVerts = {
      -1.0f, 1.0f, 0.0f,
      -1.0f, -1.0f, 0.0f,
      1.0f, 1.0f, 0.0f,
      -1.0f, -1.0f, 0.0f,
      1.0f, -1.0f, 0.0f,
      1.0f, 1.0f, 0.0f
    };

    /**
     * Four floats (u, v, 0, 1) per vertex in the same vertex order as quadVerts, with v = 0 at the
     * quad's top edge (y = 1).
     */
    public static final float[] fullTexCoords = {
        0.0f, 0.0f, 0.0f, 1f,
        0.0f, 1f, 0.0f, 1f,
        1f, 0.0f, 0.0f, 1f,

        0.0f, 1f, 0.0f, 1f,
        1f, 1f, 0.0f, 1f,
        1f, 0.0f, 0.0f, 1f
    };

    /**
     * Same six vertices as fullTexCoords, but u only spans 0 to 0.5; the following arrays restrict
     * u or v to one half in the same way.
     */
    public static final float[] leftHalfTexCoords = {
            0.0f, 0.0f, 0.0f, 1f,
            0.0f, 1f, 0.0f, 1f,
            0.5f, 0.0f, 0.0f, 1f,

            0.0f, 1f, 0.0f, 1f,
            0.5f, 1f, 0.0f, 1f,
            0.5f, 0.0f, 0.0f, 1f
    };

    public static final float[] rightHalfTexCoords = {
            0.5f, 0.0f, 0.0f, 1f,
            0.5f, 1f, 0.0f, 1f,
            1f, 0.0f, 0.0f, 1f,

            0.5f, 1f, 0.0f, 1f,
            1f, 1f, 0.0f, 1f,
            1f, 0.0f, 0.0f, 1f
    };

    public static final float[] bottomHalfTexCoords = {
            0.0f, 0.5f, 0.0f, 1f,
            0.0f, 1f, 0.0f, 1f,
            1f, 0.5f, 0.0f, 1f,

            0.0f, 1f, 0.0f, 1f,
            1f, 1f, 0.0f, 1f,
            1f, 0.5f, 0.0f, 1f
    };

    public static final float[] topHalfTexCoords = {
            0.0f, 0.0f, 0.0f, 1f,
            0.0f, 0.5f, 0.0f, 1f,
            1f, 0.0f, 0.0f, 1f,

            0.0f, 0.5f, 0.0f, 1f,
            1f, 0.5f, 0.0f, 1f,
            1f, 0.0f, 0.0f, 1f
    };

    /**
     * verts must be a buildSphereVertices strip made with the same w and h, because rows are
     * located by that layout. The output has four floats per vertex, (u*q, v, 0, q), with one
     * weight q for a row's top vertices and another for its bottom vertices.
     */
    public static float[] buildPanoramaTexCoords(int w, int h, int mode, boolean flipped, float[] verts) {
        int horizLines = h-1;
        int innerLines = h-2;
        // Each row holds 2*w vertices, and every row but the last adds two joining vertices. For w
        // = 3 and h = 3 that gives (1*2 + 3*2*2)*4 = 56 floats.
        int noverts = (innerLines*2 + w*2*horizLines)*4;
        float[] tex = new float[noverts];
        float uStep = 0, vStep = 0, tlbrOffsetU = 0, tlbrOffsetV = 0;
        // Mode 0 spans the whole texture. Otherwise a flipped layout halves u and a normal one
        // halves v, and mode 2 offsets the halved axis by 0.5.
        if(mode == 0)
        {
            uStep = (1f)/(w-1);
            vStep = (1f)/(h-1);
        } else if (flipped){
            uStep = (1f*.5f)/(w-1);
            vStep = (1f)/(h-1);
            if(mode == 2) {
                tlbrOffsetU = 0.5f;
            } else {
                tlbrOffsetU = 0f;
            }
        } else {
            uStep = (1f)/(w-1);
            vStep = (1f*.5f)/(h-1);
            if(mode == 2) {
                tlbrOffsetV = 0.5f;
            } else {
                tlbrOffsetV = 0f;
            }

        }
        int hr = 0;
        int vi = 0;
        while (hr < horizLines)
        {
            int stride = w+1;
            // A sphere row takes (w+1)*2 vertices of 3 floats, so vp2 is the float offset of the
            // row's first top vertex. row+1, row+2 and row+3 index the first bottom, second top
            // and second bottom vertices.
            int vp2 = hr*6*stride;
            int row = hr*2*stride;
            int vp2_1 = (row+1)*3;

            float lAB = distanceBetween(verts, (row+2)*3, vp2);
            float lCD = distanceBetween(verts, (row+3)*3, vp2_1);

            // Height of the isosceles trapezoid whose parallel sides are lAB and lCD and whose leg
            // runs from the first top to the first bottom vertex.
            float triHeight = (float)Math.sqrt(Math.pow(distanceBetween(verts, vp2_1, vp2), 2.0)-Math.pow((lCD-lAB)/2.0f,2.0));

            // projective weights from the intersection of the trapezoid's diagonals
            float aY = -lAB/2.0f;
            float cY = -lCD/2.0f;
            float dx1 = triHeight - 0.0f;
            float dy1 = lAB/2.0f - cY;
            float dx2 = 0.0f - triHeight;
            float crossA = (lCD/2.0f - aY) * dx2;
            float denom = crossA - dx1*dy1;
            float topQ;
            float bottomQ;
            // The trapezoid is placed with lAB centred at x = 0 and lCD centred at x = triHeight,
            // and s and t locate where its diagonals cross. If the lines are parallel or the
            // crossing is outside either diagonal, both weights fall back to 1. For a rectangle,
            // lAB equals lCD, offY is 0, s and t both come out 0.5, and both weights are 2.
            if (denom != 0.0f) {
                float offY = aY - cY;
                float s = (crossA - dx1*offY) / denom;
                if (s > 0.0f && s < 1.0f) {
                    float t = (dy1*dx2 - dx2*offY) / denom;
                    if (t > 0.0f && t < 1.0f) {
                        topQ = 1.0f / (1.0f - t);
                        bottomQ = 1.0f / t;
                        String.format("y = %d, q:{ %.3f, %.3f, %.3f, %.3f }", hr, topQ, 1.0f / (1.0f - s), bottomQ, 1.0f / s);
                    } else {
                        topQ = 1.0f;
                        bottomQ = 1.0f;
                    }
                } else {
                    topQ = 1.0f;
                    bottomQ = 1.0f;
                }
            } else {
                topQ = 1.0f;
                bottomQ = 1.0f;
            }

            int i;
            for(i=0; i<w-1; ++i)
            {
                // u is scaled by the row's weight and the weight is stored as the fourth value,
                // but v is stored unscaled.
                float u = i*uStep + tlbrOffsetU;
                tex[vi] = u * topQ;
                tex[vi+1] = hr*vStep + tlbrOffsetV;
                tex[vi+2] = 0f;
                tex[vi+3] = topQ;
                tex[vi+4] = u * bottomQ;
                tex[vi+5] = (hr+1)*vStep + tlbrOffsetV;
                tex[vi+6] = 0f;
                tex[vi+7] = bottomQ;
                vi += 8;
            }

            // Writes the last column, i = w-1, outside the loop, then advances hr to the next row.
            int current = hr;
            float u = i*uStep + tlbrOffsetU;
            tex[vi] = u * topQ;
            tex[vi+1] = current*vStep + tlbrOffsetV;
            tex[vi+2] = 0f;
            tex[vi+3] = topQ;
            tex[vi+4] = u * bottomQ;
            hr = current + 1;
            float v = hr*vStep + tlbrOffsetV;
            tex[vi+5] = v;
            tex[vi+6] = 0f;
            tex[vi+7] = bottomQ;

            // degenerate vertices joining this strip to the next one
            if(current < innerLines)
            {
                // The first joining vertex repeats the last bottom position, and the second sits
                // at column 0 (u = tlbrOffsetU) of the next row's top. Both carry weight 1.
                tex[vi+8] = u;
                tex[vi+9] = v;
                tex[vi+10] = 1f;
                tex[vi+11] = 1f;
                tex[vi+12] = tlbrOffsetU;
                tex[vi+13] = v;
                tex[vi+14] = 1f;
                tex[vi+15] = 1f;
                vi += 16;
            } else {
                vi += 8;
            }
        }
        String.format("Generated panocords, verts.length %d, noverts %d, real: %d", noverts, noverts, noverts / 2);
        return tex;
    }

    /**
     * x and y are float offsets of two 3-float points in vertices, and the result is their
     * Euclidean distance.
     */
    public static float distanceBetween(float[] vertices, int x, int y ) {
        float[] A = { vertices[x], vertices[x+1], vertices[x+2] };
        float[] B = { vertices[y], vertices[y+1], vertices[y+2] };
        return (float)Math.sqrt(Math.pow(B[0] - A[0], 2)+
          Math.pow(B[1] - A[1], 2) +
          Math.pow(B[2] - A[2], 2)
        );
    }

    /**
     * Builds a triangle strip of texture positions for a hemisphere
     * projected onto the texture, four floats per vertex.
     */
    public static float[] buildPanoramaVertices(int w, int h, int modeInt, boolean flipped)
    {
        int rows = h - 1;
        int innerRows = h - 2;
        float[] nverts = new float[(innerRows * 2 + w * 2 * rows) * 4];
        float cx = 0.5f;
        float cy;
        float rx;
        float ry;
        // Mode 0 centres a circle of radius 0.5 on the whole texture. A flipped layout uses the
        // left half (centre 0.25) or, in mode 2, the right half (centre 0.75), with rx 0.25 and ry
        // 0.5. Otherwise it uses the top half (cy 0.25) or, in mode 2, the bottom half (cy 0.75),
        // with rx 0.5 and ry 0.25.
        if (modeInt == 0) {
            ry = 0.5f;
            cy = 0.5f;
            rx = 0.5f;
            cx = 0.5f;
        } else {
            cy = 0.75f;
            rx = 0.25f;
            if (flipped) {
                if (modeInt == 2) {
                    ry = 0.5f;
                    cx = 0.75f;
                    cy = 0.5f;
                } else {
                    ry = 0.5f;
                    cy = 0.5f;
                    cx = 0.25f;
                }
            } else {
                if (modeInt == 2) {
                    ry = 0.25f;
                } else {
                    ry = 0.25f;
                    cy = 0.25f;
                }
                rx = 0.5f;
            }
        }
        int cols = w - 1;
        // theta runs from pi to 2*pi across columns, so cos(theta) goes from -1 to 1, and phi runs
        // from -pi/2 to pi/2 down the rows. Example in mode 0: column 0 at phi = 0 gives x =
        // -1*0.5+0.5 = 0 and y = 0.5.
        float thetaStep = 3.1415927f / cols;
        float phiStep = 3.1415927f / rows;
        int v = 0;
        int vp = 0;
        while (v < rows) {
            int col;
            for (col = 0; col < cols; col++) {
                double theta = col * thetaStep + 3.1415927f;
                float cosTheta = (float) Math.cos(theta);
                double phi = v * phiStep + -1.5707964f;
                nverts[vp] = (float) Math.cos(phi) * cosTheta * rx + cx;
                nverts[vp + 1] = (float) Math.sin(phi) * ry + cy;
                nverts[vp + 2] = 0.0f;
                nverts[vp + 3] = 1.0f;
                float cosTheta2 = (float) Math.cos(theta);
                double nextPhi = (v + 1) * phiStep + -1.5707964f;
                nverts[vp + 4] = cosTheta2 * (float) Math.cos(nextPhi) * rx + cx;
                nverts[vp + 5] = (float) Math.sin(nextPhi) * ry + cy;
                nverts[vp + 6] = 0.0f;
                nverts[vp + 7] = 1.0f;
                vp += 8;
            }
            // After the loop, col equals cols, so this last column uses theta = 2*pi.
            int current = v;
            double theta = col * thetaStep + 3.1415927f;
            float cosTheta = (float) Math.cos(theta);
            v = current + 1;
            double nextPhi = v * phiStep + -1.5707964f;
            nverts[vp] = cosTheta * (float) Math.cos(current * phiStep + -1.5707964f) * rx + cx;
            nverts[vp + 1] = (float) Math.sin(current * phiStep + -1.5707964f) * ry + cy;
            nverts[vp + 2] = 0.0f;
            nverts[vp + 3] = 1.0f;
            float cosTheta2 = (float) Math.cos(theta);
            nverts[vp + 4] = (float) Math.cos(nextPhi) * cosTheta2 * rx + cx;
            nverts[vp + 5] = (float) Math.sin(nextPhi) * ry + cy;
            nverts[vp + 6] = 0.0f;
            nverts[vp + 7] = 1.0f;
            // degenerate vertices joining this strip to the next one
            if (current < innerRows) {
                nverts[vp + 8] = (float) Math.cos(theta) * (float) Math.cos(nextPhi) * rx + cx;
                nverts[vp + 9] = (float) Math.sin(nextPhi) * ry + cy;
                nverts[vp + 10] = 1.0f;
                nverts[vp + 11] = 1.0f;
                // cos(pi) is -1, which puts this vertex at column 0 of the next row.
                nverts[vp + 12] = (float) Math.cos(3.1415927f) * (float) Math.cos(nextPhi) * rx + cx;
                nverts[vp + 13] = (float) Math.sin(nextPhi) * ry + cy;
                nverts[vp + 14] = 1.0f;
                nverts[vp + 15] = 1.0f;
                vp += 16;
            } else {
                vp += 8;
            }
        }
        return nverts;
    }

    /**
     * Builds a triangle strip of sphere positions spanning the given
     * horizontal arc, three floats per vertex.
     */
    public static float[] buildSphereVertices(int w, int h, float arc)
    {
        // phiStep is negative, so rows run from phi = pi/2 (y = 1) down to phi = -pi/2 (y = -1) on
        // a unit sphere.
        int rows = h - 1;
        float phiStep = -3.1415927f / rows;
        // The arc is centred on theta = -pi/2, where an equator point is (0, 0, -1). Example: with
        // arc = pi, theta spans -pi to 0.
        float thetaStart = -1.5707964f - arc / 2.0f;
        int cols = w - 1;
        float thetaStep = arc / cols;
        int innerRows = h - 2;
        int noverts = (innerRows * 2 + w * 2 * rows) * 3;
        float[] verts = new float[noverts];
        int vp = 0;
        int nextRow;
        for (int v = 0; v < rows; v = nextRow) {
            int col;
            for (col = 0; col < cols; col++) {
                double theta = col * thetaStep + thetaStart;
                float cosTheta = (float) Math.cos(theta);
                double phi = v * phiStep + 1.5707964f;
                verts[vp] = cosTheta * (float) Math.cos(phi);
                verts[vp + 1] = (float) Math.sin(phi);
                verts[vp + 2] = (float) Math.sin(theta) * (float) Math.cos(phi);
                float cosTheta2 = (float) Math.cos(theta);
                double nextPhi = (v + 1) * phiStep + 1.5707964f;
                verts[vp + 3] = cosTheta2 * (float) Math.cos(nextPhi);
                verts[vp + 4] = (float) Math.sin(nextPhi);
                verts[vp + 5] = (float) Math.sin(theta) * (float) Math.cos(nextPhi);
                vp += 6;
            }
            double theta = col * thetaStep + thetaStart;
            float cosTheta = (float) Math.cos(theta);
            double phi = v * phiStep + 1.5707964f;
            verts[vp] = cosTheta * (float) Math.cos(phi);
            verts[vp + 1] = (float) Math.sin(phi);
            verts[vp + 2] = (float) Math.sin(theta) * (float) Math.cos(phi);
            float cosTheta2 = (float) Math.cos(theta);
            nextRow = v + 1;
            double nextPhi = nextRow * phiStep + 1.5707964f;
            verts[vp + 3] = cosTheta2 * (float) Math.cos(nextPhi);
            verts[vp + 4] = (float) Math.sin(nextPhi);
            float sinTheta = (float) Math.sin(theta);
            verts[vp + 5] = (float) Math.cos(nextPhi) * sinTheta;
            // degenerate vertices joining this strip to the next one
            if (v < innerRows) {
                float cosTheta3 = (float) Math.cos(theta);
                verts[vp + 6] = (float) Math.cos(nextPhi) * cosTheta3;
                verts[vp + 7] = (float) Math.sin(nextPhi);
                verts[vp + 8] = (float) Math.sin(theta) * (float) Math.cos(nextPhi);
                // The second joining vertex sits at the first column of the next row, matching
                // where that row's strip begins.
                double startTheta = thetaStart;
                float cosStart = (float) Math.cos(startTheta);
                verts[vp + 9] = (float) Math.cos(nextPhi) * cosStart;
                verts[vp + 10] = (float) Math.sin(nextPhi);
                verts[vp + 11] = (float) Math.sin(startTheta) * (float) Math.cos(nextPhi);
                vp += 12;
            } else {
                vp += 6;
            }
        }
        String.format("Generated sphere, verts.length %d, noverts %d, real: %d", noverts, noverts, noverts / 3);
        return verts;
    }

    /**
     * Returns code 1 by default, 3 when left and right halves match closely, and 4 when top and
     * bottom halves do. Colours are first stretched between the darkest and brightest pixels so
     * that overall brightness does not drive the score.
     */
    public static StatusMessages classifyBitmap(Bitmap bitmap) {
        int[] pixels = new int[64*64];
        int bwidth = bitmap.getWidth();
        int bheight = bitmap.getHeight();
        // scale source to 64x64
        float scale = 64;
        bwidth = bitmap.getWidth();bheight = bitmap.getHeight();
        Matrix m = new Matrix();
        m.postScale(scale/((float)bwidth),scale/((float)bheight));
        // The scale factors map the whole source onto about 64x64, and the ARGB_8888 copy gives
        // getPixels a known pixel format before the intermediate is recycled.
        Bitmap endBmp = Bitmap.createBitmap(bitmap, 0, 0, bwidth, bheight, m, false);
        Bitmap scaled = endBmp.copy(Bitmap.Config.ARGB_8888, false);
        endBmp.recycle();

        scaled.getPixels(pixels, 0, 64, 0, 0, 64, 64);

        // find the darkest and the brightest pixel
        ColorMath.ColorVector min = new ColorMath.ColorVector(1.0f);
        ColorMath.ColorVector max = new ColorMath.ColorVector(0f);
        ColorMath.ColorVector target;
        ColorMath.ColorVector source;
        int i;
        for(i=0;i<64*64;++i)
        {
            target = colorFromPixel(pixels[i]);
            // The test is "not brighter than", so a pixel tied with the current minimum replaces
            // it.
            if(!(target.luminance() > min.luminance()))
                min = target;
            if(target.luminance() > max.luminance())
                max = target;
        }

        ColorRanges.ColorRange range = new ColorRanges.ColorRange(min, max);
        // compare each pixel with the one half a side away, horizontally and vertically
        ColorMath.ColorVector horizontalSum  = new ColorMath.ColorVector(0f);
        ColorMath.ColorVector verticalSum = new ColorMath.ColorVector(0f);
        ColorMath.ColorVector tempcross = new ColorMath.ColorVector(0f);
        for(int y=0;y<64;++y)
        {
            for(int x=0;x<64;++x)
            {
                i = x+y*64;
                target = normalizeColor(pixels[i], range);
                if(x<32)
                {
                    source = normalizeColor(pixels[i+32], range);
                    // Parallel colours give a zero cross product, so matching halves keep a sum small.
                    target.cross(source,tempcross); tempcross.normalize(tempcross); horizontalSum.add(tempcross);
                }
                if(y<32)
                {
                    source = normalizeColor(pixels[x+(y+32)*64], range);
                    target.cross(source,tempcross); tempcross.normalize(tempcross); verticalSum.add(tempcross);
                }
            }
        }
        // Each direction compares 32 columns (or rows) by 64, which is 2048 pairs, so dividing by
        // that gives the mean cross product.
        float diff = 32*32*2f;
        float[] horizontalValues = horizontalSum.values;
        horizontalValues[0] /= diff;
        horizontalValues[1] /= diff;
        horizontalValues[2] /= diff;
        float horizontalScore = (horizontalValues[0] + horizontalValues[1] + horizontalValues[2])/3;
        float[] verticalValues = verticalSum.values;
        verticalValues[0]/=diff;
        verticalValues[1]/=diff;
        verticalValues[2]/=diff;
        float verticalScore = (verticalValues[0] + verticalValues[1] + verticalValues[2])/3;

        // 3 when the left and right halves are alike, 4 when the top and bottom halves are
        StatusMessages me = new StatusMessages();
        me.code = 1;
        // Example: horizontal 0.01 and vertical 0.02 give 3; horizontal 0.03 and vertical 0.01
        // give 4; equal scores of 0.01 fail the strict comparison and give 4.
        if(horizontalScore<.025f && horizontalScore < verticalScore)
        {
            me.code = 3;
        } else if(verticalScore<.025f)
        {
            me.code = 4;
        }
        return me;
    }


    /**
     * Channels are scaled from 0..255 to 0..1, and alpha is ignored.
     */
    public static ColorMath.ColorVector colorFromPixel(int pixel)
    {
        float r = (float)Color.red(pixel)/255f;
        float g = (float)Color.green(pixel)/255f;
        float b = (float)Color.blue(pixel)/255f;
        ColorMath.ColorVector target = new ColorMath.ColorVector(21, false);
        target.values = new float[]{r, g, b};
        return target;
    }


    /**
     * Each channel is mapped from the range's min..max onto 0..1. For example, min 0.2, max 0.6
     * and value 0.4 give 0.5. A channel with zero spread is only shifted by its minimum.
     */
    public static ColorMath.ColorVector normalizeColor(int pixel, ColorRanges.ColorRange colorRange)
    {

        ColorMath.ColorVector v = colorFromPixel(pixel);

        float[] min = colorRange.min.values;
        float[] max = colorRange.max.values;
        float[] diff = {max[0]-min[0], max[1]-min[1], max[2]-min[2]};
        float[] mix = v.values;
        mix[0] -= min[0];
        mix[1] -= min[1];
        mix[2] -= min[2];
        for(int i=0;i<3;++i)
            if(diff[i] != 0.0f)
                mix[i] /= diff[i];

        return v;
    }

}
