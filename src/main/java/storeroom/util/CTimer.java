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
        return stopT-startT;
    }
    
    public long measureInSecond() {
        return measure()/1000;
    }

    Timer timer = new Timer();
    public void delayRun(final Runnable runnable, int delayTime) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Thread(runnable).start();
                // Stops the owning timer (not this task)
                CTimer.this.timer.cancel();
            }
        }, delayTime);
    }

}
