/*
 * Draws registered graphics over a camera preview, mapping camera-image coordinates to view
 * coordinates. add, remove, clear and setImageSourceInfo change shared state under one lock and
 * then request a redraw. onDraw recomputes the scale factors under the same lock before each
 * graphic draws itself through translateX and translateY.
 */
package com.dravalor.masterpasslibrary.barcodeScanner.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class GraphicOverlay extends View {
    /**
     * Guards the graphic set, image size and facing so that changes from another thread cannot
     * interleave with onDraw iterating over them.
     */
    private final Object lock = new Object();
    private int imageWidth;
    private int imageHeight;
    /**
     * These stay at 1.0 until a nonzero image size is set, so graphics draw in raw image
     * coordinates before then.
     */
    private float widthScale = 1.0f;
    private float heightScale = 1.0f;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * A HashSet gives no fixed draw order, and adding the same graphic twice has no effect.
     */
    private Set<Graphic> graphics = new HashSet<>();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public void setImageSourceInfo(int imageWidth, int imageHeight, int facing) {
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // Scale factors from image coordinates to view coordinates
            if ((imageWidth != 0) && (imageHeight != 0)) {
                // Example: a 1080x1920 view over a 480x640 image gives widthScale 2.25 and
                // heightScale 3.0.
                widthScale = getWidth() / (float) imageWidth;
                heightScale = getHeight() / (float) imageHeight;
            }

            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    public static abstract class Graphic {
        private GraphicOverlay overlay;

        protected Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        protected abstract void draw(Canvas canvas);

        protected void update() {
            overlay.postInvalidate();
        }

        float scaleX(float horizontal) {
            return horizontal * overlay.widthScale;
        }

        float scaleY(float vertical) {
            return vertical * overlay.heightScale;
        }

        // Front camera images are mirrored horizontally
        protected float translateX(float x) {
            if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Example: with view width 1080, x 100 and widthScale 2.25, the result is 1080 -
                // 225 = 855.
                return overlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        protected float translateY(float y) {
            return scaleY(y);
        }
    }
}
