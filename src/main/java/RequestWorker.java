/**
 * Runs one NetRequest at a time on a thread that the constructor starts; the constructor also
 * zeroes the shared byte counter. Every 50 ms the loop looks for a request given through
 * setRequest. It runs the request when the worker is idle and either not throttled or forced, then
 * passes it to NetUtil.processResponse unless the worker was stopped or the result is 42, and
 * clears it. stop or stopRequested ends the loop, and activeThreads counts the loops still
 * running.
 */
public final class RequestWorker implements Runnable {

    public static boolean throttled = false;
    private NetRequest request = null;
    public volatile boolean stopped = false;
    public volatile boolean stopRequested = false;
    public boolean busy = false;
    public boolean forceRun = false;
    public int result = -1;
    public static volatile int activeThreads = 0;
    public static int bytesTransferred = 0;
    public static long lastSendTime = 0;
    public static long requestStartTime = 0;

    public RequestWorker() {
        bytesTransferred = 0;
        stopRequested = false;
        new Thread(this).start();
    }

    public final void setRequest(NetRequest req) {
        this.stopped = false;
        this.request = req;
    }

    public final void stop() {
        this.stopped = true;
    }

    public final void run() {
        activeThreads++;
        while (!this.stopped) {
            if (this.request != null && (!throttled || this.forceRun) && !this.busy) {
                this.busy = true;
                requestStartTime = System.currentTimeMillis();
                this.result = this.request.execute();
                if (!(this.stopped || this.result == 42)) {
                    NetUtil.processResponse(this.request);
                }
                this.result = -1;
                this.busy = false;
                this.request = null;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            if (this.stopRequested) {
                this.stopped = true;
            }
        }
        activeThreads--;
    }
}
