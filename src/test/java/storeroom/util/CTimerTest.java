/*
 * Checks that CTimer runs every delayed task, including one scheduled after earlier ones have
 * already fired.
 */
package storeroom.util;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// delayed runs: each one runs, however many came before
public class CTimerTest {

    @Test(timeout = 10000)
    public void everyDelayedRunRunsAlsoAfterAnEarlierOne() throws Exception {
        CTimer timer = new CTimer();
        final CountDownLatch ran = new CountDownLatch(3);
        Runnable count = new Runnable() {
            public void run() {
                ran.countDown();
            }
        };
        timer.delayRun(count, 10);
        timer.delayRun(count, 100);
        // Waits until the first two runs have counted down, so the third delay is scheduled only
        // after those runs have finished.
        while (ran.getCount() > 1) {
            Thread.sleep(10);
        }
        timer.delayRun(count, 10);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
