/*
 * Checks ParticleEngine through reflection, reading its private particles list and each particle's
 * float x and y. One test checks the count after each resize, and the other runs 3000 updates in a
 * 120 by 90 view, with a pointer at the origin during steps 1000 to 1999, asserting every particle
 * stays inside.
 */
package com.melvorio.qdapp.ui.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParticleEngineTest {
    private static List<?> particles(ParticleEngine engine) throws Exception {
        // getDeclaredField finds only fields declared on ParticleEngine itself, so renaming the
        // field fails with NoSuchFieldException.
        Field field = ParticleEngine.class.getDeclaredField("particles");
        field.setAccessible(true);
        return (List<?>) field.get(engine);
    }

    private static float coordinate(Object particle, String name) throws Exception {
        Field field = particle.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(particle);
    }

    @Test
    public void particleCountFollowsTheAreaWithinThirtyToEighty() throws Exception {
        ParticleEngine engine = new ParticleEngine();
        engine.resize(1000, 1000, 1f);
        assertEquals(50, particles(engine).size());
        engine.resize(1000, 1000, 2f);
        assertEquals(66, particles(engine).size());
        engine.resize(1080, 1920, 3f);
        // 80 is the upper bound in the test name, and 38 expects the lower bound of 30.
        assertEquals(80, particles(engine).size());
        engine.resize(400, 600, 1f);
        assertEquals(30, particles(engine).size());
    }

    @Test
    public void particlesStayInsideTheViewAsTheyMove() throws Exception {
        ParticleEngine engine = new ParticleEngine();
        engine.resize(120, 90, 1f);
        for (int step = 0; step < 3000; step++) {
            if (step == 1000) engine.setPointer(0f, 0f);
            if (step == 2000) engine.clearPointer();
            engine.update();
            for (Object particle : particles(engine)) {
                float x = coordinate(particle, "x");
                float y = coordinate(particle, "y");
                // The message carries the offending coordinates.
                assertTrue(x + "," + y, x >= 0 && x <= 120 && y >= 0 && y <= 90);
            }
        }
    }
}
