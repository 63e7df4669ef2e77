package app.bravedor.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The overlay that RenderContext hands to each scene object when it draws an eye. It shows the VR
 * dialog: a panel DISTANCE ahead in the scene with a title, a message and a row of buttons along
 * its bottom quarter, drawn for each eye. The button the head points at is highlighted; the
 * trigger (a tap on the GvrView, the controller's click) chooses it.
 */
public class Widget {
    static final float HALF_WIDTH = 1f;
    static final float HALF_HEIGHT = 0.5f;
    static final float DISTANCE = 2f;
    /** A triangle strip: x, y, z and the texture coordinates (the shader flips t) per vertex. */
    private static final float[] QUAD = {
            -HALF_WIDTH, HALF_HEIGHT, -DISTANCE, 0f, 1f,
            -HALF_WIDTH, -HALF_HEIGHT, -DISTANCE, 0f, 0f,
            HALF_WIDTH, HALF_HEIGHT, -DISTANCE, 1f, 1f,
            HALF_WIDTH, -HALF_HEIGHT, -DISTANCE, 1f, 0f};

    public String title;
    public String message;
    public String[] buttons;
    /** Told the chosen button; null while no dialog is shown. */
    public ActionListener listener;
    /** The highlighted button, -1 for none. */
    public int pointed = -1;
    private boolean changed;
    private int texture;
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private final float[] mvp = new float[16];

    public synchronized void showDialog(String title, String message, String[] buttons, ActionListener listener) {
        this.title = title;
        this.message = message;
        this.buttons = buttons;
        this.listener = listener;
        changed = true;
    }

    /**
     * The trigger. With a dialog shown it closes the dialog and hands its listener the button that
     * headView points at (pointing at none does nothing), and returns true; else false.
     */
    public boolean onTrigger(float[] headView) {
        ActionListener chosen;
        int which;
        synchronized (this) {
            if (listener == null) {
                return false;
            }
            which = buttonAt(headView);
            if (which < 0) {
                return true;
            }
            chosen = listener;
            listener = null;
        }
        chosen.onAction(which);
        return true;
    }

    /** Where the head's line of sight (its -z axis: minus the view's third row) meets the buttons. */
    int buttonAt(float[] headView) {
        float z = -headView[10];
        if (z >= 0f) {
            return -1;
        }
        float x = -headView[2] * DISTANCE / -z;
        float y = -headView[6] * DISTANCE / -z;
        if (x < -HALF_WIDTH || x >= HALF_WIDTH || y < -HALF_HEIGHT || y > -HALF_HEIGHT / 2) {
            return -1;
        }
        return (int) ((x + HALF_WIDTH) / (2 * HALF_WIDTH) * buttons.length);
    }

    /** Draws the dialog, while one is shown, for the eye that context is drawing. */
    public void draw(RenderContext context) {
        synchronized (this) {
            if (listener == null) {
                return;
            }
            int at = buttonAt(context.headTracker.headView);
            if (changed || at != pointed) {
                pointed = at;
                changed = false;
                upload();
            }
        }
        ShaderProgram material = context.getMaterial("EnvironmentMaterial");
        Matrix.multiplyMM(mvp, 0, context.perspectiveMatrix, 0, context.eyeMatrix, 0);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glUseProgram(material.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(material.textureSampler, 0);
        GLES20.glUniformMatrix4fv(material.mvpMatrixUniform, 1, false, mvp, 0);
        GLES20.glVertexAttribPointer(material.positionAttrib, 3, GLES20.GL_FLOAT, false, 20, quad.position(0));
        GLES20.glVertexAttribPointer(material.textureCoordAttrib, 2, GLES20.GL_FLOAT, false, 20, quad.position(3));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Paints the dialog into its texture. */
    private void upload() {
        Bitmap bitmap = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(30f);
        canvas.drawText(title, 20f, 44f, paint);
        paint.setTextSize(20f);
        float y = 90f;
        for (String line : message.split("\n")) {
            canvas.drawText(line, 20f, y, paint);
            y += 28f;
        }
        float width = 512f / buttons.length;
        for (int i = 0; i < buttons.length; i++) {
            paint.setColor(i == pointed ? Color.rgb(0, 150, 136) : Color.GRAY);
            canvas.drawRect(i * width + 8f, 200f, (i + 1) * width - 8f, 248f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(buttons[i], i * width + 24f, 232f, paint);
        }
        if (texture == 0) {
            texture = RenderContext.newTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
    }
}
