/*
 * Times wall-clock milliseconds between start and stop, and runs a task on a new thread after a
 * delay using a one-shot Timer.
 */
package storeroom.util;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class CTimer {
    long startT, stopT;

    public void start() {
        startT = Calendar.getInstance().getTimeInMillis();
    }

    public void stop() {
        stopT=Calendar.getInstance().getTimeInMillis();
    }
    
    public long measure() {
        // Expects start before stop; a field never set stays zero.
        return stopT-startT;
    }
    
    public long measureInSecond() {
        // Integer division truncates, so 1999 ms gives 1.
        return measure()/1000;
    }

    public void delayRun(final Runnable runnable, int delayTime) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Thread(runnable).start();
                // Stops this call's own timer (not this task)
                timer.cancel();
            }
        }, delayTime);
    }

}
