/*
 * Holds the status and bytes of a read, stored through acceptParameter; run is empty here.
 */
package model.onRunable;

public class OnReadRunnable implements Runnable {

    /**
     * Stays -1 until acceptParameter is called.
     */
    public int status = -1;
    public byte[] value = null;

    public void acceptParameter(int status, byte[] value) {
        this.value = value;
        this.status = status;
    }
    @Override
    public void run() {
    }
}
