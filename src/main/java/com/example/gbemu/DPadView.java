/*
 * Turns a touch on a square cross into four direction flags and draws them. onTouchEvent measures
 * the touch from the view's centre, and update stores the flags and tells the listener only when
 * they change. onDraw colours each arm from those flags. Finger-up, cancel and setPressed(false)
 * all go through update to release everything.
 */
package com.example.gbemu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Touch direction pad: a plain cross whose directions follow the touch point. */
public class DPadView extends View {
    public interface Listener {
        void onDPadChanged(boolean up, boolean down, boolean left, boolean right);
    }

    /** Touches closer to the centre than this share of the half-size press nothing. */
    private static final float DEAD_ZONE = 0.25f;
    /**
     * A direction is pressed while its axis holds at least cos(67.5°) of the distance, so each of
     * the eight 45° sectors gives one direction or a diagonal pair.
     */
    private static final float AXIS_SHARE = 0.383f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    private boolean up, down, left, right;

    public DPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // half is the radius of the largest centred square, so in a 200×200 view the dead zone
            // is 25 px.
            float half = Math.min(getWidth(), getHeight()) / 2f;
            float dx = e.getX() - getWidth() / 2f;
            float dy = e.getY() - getHeight() / 2f;
            float distance = (float) Math.hypot(dx, dy);
            // A view not yet laid out has half 0 and presses nothing.
            if (half <= 0 || distance < half * DEAD_ZONE) {
                update(false, false, false, false);
            } else {
                // Each axis must reach 0.383 of the distance. A touch at (190,100) in a 200×200
                // view gives dx 90, dy 0 and share 34.5, so right only; (180,20) gives dx 80, dy
                // −80, distance 113 and share 43.3, so up and right.
                float share = distance * AXIS_SHARE;
                update(dy <= -share, dy >= share, dx <= -share, dx >= share);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            update(false, false, false, false);
        }
        // While enabled it returns true for every action, so the pad keeps receiving the rest of
        // the gesture; when disabled it returns false and changes nothing.
        return true;
    }

    /** MainActivity releases the pad with setPressed(false) when it releases all inputs. */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (!pressed) update(false, false, false, false);
    }

    private void update(boolean u, boolean d, boolean l, boolean r) {
        // Unchanged flags neither redraw nor call the listener, so moving inside one sector
        // reports nothing.
        if (u == up && d == down && l == left && r == right) return;
        up = u;
        down = d;
        left = l;
        right = r;
        invalidate();
        if (listener != null) listener.onDPadChanged(u, d, l, r);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // The arm is a third of the shorter side, so the centre square plus two arms spans that
        // full side.
        float arm = Math.min(w, h) / 3f;
        float cx = w / 2f, cy = h / 2f;
        int idle = getContext().getColor(isEnabled() ? R.color.accent_blue : R.color.charcoal);
        int pressed = getContext().getColor(R.color.royal_gold);
        paint.setColor(idle);
        canvas.drawRect(cx - arm / 2f, cy - arm / 2f, cx + arm / 2f, cy + arm / 2f, paint);
        drawArm(canvas, up ? pressed : idle, arm, cx - arm / 2f, cy - arm * 1.5f);
        drawArm(canvas, down ? pressed : idle, arm, cx - arm / 2f, cy + arm / 2f);
        drawArm(canvas, left ? pressed : idle, arm, cx - arm * 1.5f, cy - arm / 2f);
        drawArm(canvas, right ? pressed : idle, arm, cx + arm / 2f, cy - arm / 2f);
    }

    private void drawArm(Canvas canvas, int color, float arm, float x, float y) {
        paint.setColor(color);
        canvas.drawRect(x, y, x + arm, y + arm, paint);
    }
}
