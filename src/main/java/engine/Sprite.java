/*
 * A base class holding a sprite's position, scale and visibility; subclasses provide draw and the
 * per-frame onAnimate.
 */
package engine;

import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * Something drawn at a pixel position in a Scene. The Scene calls update once per frame, which
 * hands the frame time to onAnimate, and draws the sprite while it is visible.
 */
public abstract class Sprite {
    /**
     * Final and reused: setters copy coordinates in, so the caller's PointF can change later
     * without moving the sprite.
     */
    private final PointF position = new PointF();
    private float scale = 1f;
    private boolean visible = true;

    public abstract void draw(Canvas canvas);

    protected abstract void onAnimate(float deltaTime);

    public void update(float deltaTime) {
        // The base adds nothing to the frame step; all motion comes from onAnimate.
        onAnimate(deltaTime);
    }

    public void cancelAnimations() {
    }

    public PointF getPosition() {
        // This returns the live object, so changing it moves the sprite.
        return position;
    }

    public void setPosition(PointF point) {
        position.set(point);
    }

    public void setPixelPosition(float x, float y) {
        position.set(x, y);
    }

    public void moveTo(PointF point) {
        // Moves at once, in the same way as setPosition.
        position.set(point);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
