/*
 * Runs a small 2D simulation of coloured dots that drift, bounce off the view edges and are pulled
 * toward a touch point, and paints them with fading lines between nearby dots. A host calls resize
 * first, which stores the size and creates all particles, and then calls update and draw once per
 * frame. Until resize gives a non-zero size, draw does nothing. setPointer and clearPointer switch
 * the pull on and off, and the same pointer state also adds lines from the touch point. The inner
 * Particle class reads the engine's width, height and random.
 */
package com.melvorio.qdapp.ui.particle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleEngine {
    private static final float CONNECTION_THRESHOLD_DP = 110f;
    private static final float POINTER_LINK_RADIUS = 175f;
    private static final float INFLUENCE_RADIUS = 240f;
    private static final float MAX_SPEED = 2.55f;
    private static final float DAMPING = 0.995f;
    private static final int[][] PALETTE = {
            {37, 99, 235},
            {16, 185, 129},
            {124, 58, 237},
            {244, 114, 182}
    };

    private final List<Particle> particles = new ArrayList<>();
    private final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerLinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();

    private int width = 0;
    private int height = 0;
    private float densityFactor = 1f;

    private float pointerX = -1f;
    private float pointerY = -1f;
    private boolean pointerActive = false;

    public void resize(int newWidth, int newHeight, float density) {
        width = newWidth;
        height = newHeight;
        densityFactor = density;
        // The count is the area divided by 15000 on screens with density 2 or more, else by 20000,
        // and is kept between 30 and 80. For example, 1080×1920 at density 3 gives 138, which is
        // capped to 80, and 400×300 at density 1 gives 6, which is raised to 30.
        int targetCount = Math.max(30, Math.min(80, (width * height) / (density >= 2f ? 15000 : 20000)));
        // Each resize throws away all particles and scatters new ones, so particle state does not
        // carry over a size change.
        particles.clear();
        for (int i = 0; i < targetCount; i++) {
            particles.add(new Particle(true));
        }
    }

    public void setPointer(float x, float y) {
        pointerX = x;
        pointerY = y;
        pointerActive = true;
    }

    public void clearPointer() {
        pointerActive = false;
    }

    public void update() {
        for (Particle particle : particles) {
            particle.update(pointerActive, pointerX, pointerY);
        }
    }

    public void draw(Canvas canvas) {
        if (width == 0 || height == 0) return;

        // The white fill covers the last frame, so moving dots leave no trails.
        canvas.drawColor(0xFFFFFFFF);
        drawConnections(canvas);
        for (Particle particle : particles) {
            particle.draw(canvas, particlePaint);
        }
    }

    private void drawConnections(Canvas canvas) {
        // The link distance scales with density. At density 2 it is 220 px, so the squared limit
        // is 48,400.
        float threshold = CONNECTION_THRESHOLD_DP * densityFactor;
        float thresholdSq = threshold * threshold;

        for (int i = 0; i < particles.size(); i++) {
            Particle a = particles.get(i);
            // Starting j at i + 1 visits each pair once. At 80 particles that is 3,160 checks per
            // frame.
            for (int j = i + 1; j < particles.size(); j++) {
                Particle b = particles.get(j);
                float dx = a.x - b.x;
                float dy = a.y - b.y;
                float distanceSquared = dx * dx + dy * dy;
                if (distanceSquared >= thresholdSq) {
                    continue;
                }

                float distance = (float) Math.sqrt(distanceSquared);
                // The fade goes from 1 for touching dots to 0 at the threshold. With a threshold
                // of 110 and a distance of 55, the factor is 0.5, so alpha is 90 and the stroke is
                // 1.5 px.
                float alphaFactor = 1f - distance / threshold;
                int alpha = (int) (alphaFactor * 180f);
                linkPaint.setColor(Color.argb(alpha, 99, 102, 241));
                linkPaint.setStrokeWidth(0.7f + alphaFactor * 1.6f);
                canvas.drawLine(a.x, a.y, b.x, b.y, linkPaint);
            }
        }

        // Lines to the pointer are drawn only while a touch is held.
        if (!pointerActive || pointerX < 0 || pointerY < 0) {
            return;
        }

        float pointerLinkThreshold = POINTER_LINK_RADIUS * densityFactor;
        float pointerLinkThresholdSq = pointerLinkThreshold * pointerLinkThreshold;
        for (Particle particle : particles) {
            float dx = pointerX - particle.x;
            float dy = pointerY - particle.y;
            float distanceSquared = dx * dx + dy * dy;
            if (distanceSquared >= pointerLinkThresholdSq) {
                continue;
            }

            float distance = (float) Math.sqrt(distanceSquared);
            // At half the pointer radius, the factor is 0.5, so alpha is 100 and the stroke is
            // 1.325 px.
            float alphaFactor = 1f - distance / pointerLinkThreshold;
            int alpha = (int) (alphaFactor * 200f);
            pointerLinkPaint.setColor(Color.argb(alpha, 37, 99, 235));
            pointerLinkPaint.setStrokeWidth(0.65f + alphaFactor * 1.35f);
            canvas.drawLine(pointerX, pointerY, particle.x, particle.y, pointerLinkPaint);
        }
    }

    private class Particle {
        float x;
        float y;
        float vx;
        float vy;
        /**
         * freeVx and freeVy hold the cruising velocity that the particle drifts back to once the
         * pointer is released.
         */
        float freeVx;
        float freeVy;
        float radius;
        int[] color;
        /**
         * depth scales the alpha in draw, from 0.7 to 1.0.
         */
        float depth;

        Particle(boolean randomPosition) {
            reset(randomPosition);
        }

        void reset(boolean randomPosition) {
            if (randomPosition) {
                x = random.nextFloat() * width;
            } else {
                // When randomPosition is false, the particle starts on the left or right edge at a
                // random height.
                x = random.nextBoolean() ? 0 : width;
            }
            y = random.nextFloat() * height;

            float angle = random.nextFloat() * (float) (2 * Math.PI);
            // The speed ranges from 0.34 to 0.96 px per update, and its direction is uniform over
            // the full circle.
            float speed = 0.34f + random.nextFloat() * 0.62f;
            vx = (float) (Math.cos(angle) * speed);
            vy = (float) (Math.sin(angle) * speed);
            freeVx = vx;
            freeVy = vy;
            radius = 1.8f + random.nextFloat() * 2.2f;
            color = PALETTE[random.nextInt(PALETTE.length)];
            depth = 0.7f + random.nextFloat() * 0.3f;
        }

        void update(boolean pointerActive, float pointerX, float pointerY) {
            if (pointerActive) {
                float dx = pointerX - x;
                float dy = pointerY - y;
                float distanceSquared = dx * dx + dy * dy;
                float influenceRadiusSq = INFLUENCE_RADIUS * INFLUENCE_RADIUS;
                // The distanceSquared > 0 check avoids dividing by zero when the particle sits
                // exactly on the pointer. This radius is in raw pixels and does not scale with
                // density.
                if (distanceSquared > 0 && distanceSquared < influenceRadiusSq) {
                    float distance = (float) Math.sqrt(distanceSquared);
                    // The pull is 0.078 per update at the pointer and falls linearly to 0 at 240
                    // px.
                    float force = (1f - distance / INFLUENCE_RADIUS) * 0.078f;
                    vx += (dx / distance) * force;
                    vy += (dy / distance) * force;
                }
            } else {
                // With no pointer, each update closes 1.8% of the gap back to the cruising
                // velocity.
                vx += (freeVx - vx) * 0.018f;
                vy += (freeVy - vy) * 0.018f;
            }

            vx *= DAMPING;
            vy *= DAMPING;

            float speed = (float) Math.sqrt(vx * vx + vy * vy);
            // Rescaling by MAX_SPEED / speed keeps the direction and caps only the magnitude.
            if (speed > MAX_SPEED) {
                vx = (vx / speed) * MAX_SPEED;
                vy = (vy / speed) * MAX_SPEED;
            }

            x += vx;
            y += vy;

            // On a wall hit, the particle is clamped inside and both the actual and cruising
            // velocity are turned inward. If only vx flipped, the easing would steer it back into
            // the wall.
            if (x <= radius) {
                x = radius;
                vx = Math.abs(vx);
                freeVx = Math.abs(freeVx);
            } else if (x >= width - radius) {
                x = width - radius;
                vx = -Math.abs(vx);
                freeVx = -Math.abs(freeVx);
            }

            if (y <= radius) {
                y = radius;
                vy = Math.abs(vy);
                freeVy = Math.abs(freeVy);
            } else if (y >= height - radius) {
                y = height - radius;
                vy = -Math.abs(vy);
                freeVy = -Math.abs(freeVy);
            }
        }

        void draw(Canvas canvas, Paint paint) {
            // The alpha runs from 178 to 255, depending on depth.
            int alpha = (int) (255 * depth);
            paint.setColor(Color.argb(alpha, color[0], color[1], color[2]));
            canvas.drawCircle(x, y, radius, paint);
        }
    }
}
