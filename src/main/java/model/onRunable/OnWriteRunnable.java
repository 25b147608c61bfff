/*
 * Holds a write's status, stored through acceptParameter; run is empty here.
 */
package model.onRunable;

public class OnWriteRunnable implements Runnable {

    public int status;

    public void acceptParameter(int status) {
        this.status = status;
    }

    @Override
    public void run() {
    }
}
