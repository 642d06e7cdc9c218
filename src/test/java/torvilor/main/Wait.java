/*
 * Polls a condition while real network threads run: up to 500 rounds each sleep 20 ms and then run
 * the tasks queued on Robolectric's paused main looper, about 10 s in all, and the method returns
 * without error when time runs out, so callers assert the condition afterwards.
 */
package torvilor.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the network and the main looper run, as they do on a device. */
final class Wait {

    /** Runs the main looper until done holds, for ten seconds at most. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
