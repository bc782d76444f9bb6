package task;

/**
 * A worker thread: start(), launch() and execute() from another thread all run the work on this
 * thread. run() calls execute(), which calls perform() once it is on this thread, so a subclass
 * overrides execute() or perform().
 */
public class RepeatingTask extends Thread {

    @Override
    public void run() {
        execute();
    }

    public void execute() {
        if (Thread.currentThread() == this)
            perform();
        else
            start();
    }

    public void perform() {
    }

    public void launch() {
        start();
    }
}
