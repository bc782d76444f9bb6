package task;

/**
 * A worker thread. start() runs execute() on the new thread, execute() does the work in
 * perform() on the calling thread, and launch() runs the whole on a new thread. Subclasses
 * override execute() or perform().
 */
public class RepeatingTask extends Thread {

    @Override
    public void run() {
        execute();
    }

    public void execute() {
        perform();
    }

    public void perform() {
    }

    public void launch() {
        start();
    }
}
