/*
 * Hosts a particle simulation and drives it once per display frame. Attaching starts a
 * self-reposting runnable that invalidates the view, and each resulting onDraw advances the
 * simulation one step before painting it. Size changes reseed the particles with the screen
 * density. Touches steer the particles through the pointer methods.
 */
package com.melvorio.qdapp.ui.particle;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ParticleView extends View {

    private final ParticleEngine engine = new ParticleEngine();

    private final Runnable invalidator = new Runnable() {
        @Override
        public void run() {
            invalidate();
            // Reposting for the next animation frame keeps the loop running. The removeCallbacks
            // call on detach is what stops it.
            postOnAnimation(this);
        }
    };

    public ParticleView(Context context) {
        super(context);
        init();
    }

    public ParticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(false);
        setFocusable(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float density = getResources().getDisplayMetrics().density;
        // Particles are created here, so nothing is drawn until the view has a size.
        engine.resize(w, h, density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The simulation advances one step per drawn frame, so its speed follows the frame rate.
        engine.update();
        engine.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postOnAnimation(invalidator);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(invalidator);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                engine.setPointer(event.getX(), event.getY());
                // Returning true on ACTION_DOWN is what makes the view receive the MOVE, UP and
                // CANCEL events that follow.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                engine.clearPointer();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
