package queue;

import java.util.concurrent.ConcurrentLinkedQueue;

import job.PrintCommand;

import printer.PrinterThread;

/**
 * The commands waiting for the printer. The first use of this class starts the one PrinterThread on
 * a thread of its own, which takes the commands in order.
 */
public final class PrintQueue {
    public static ConcurrentLinkedQueue<PrintCommand> commands = new ConcurrentLinkedQueue<>();
    /**
     * 1: PrinterThread logs each command.
     */
    public static int debugMode = 0;
    public static final PrintQueue instance = new PrintQueue();

    private PrintQueue() {
        Thread thread = new Thread(new PrinterThread(), "PrinterThread");
        thread.setDaemon(true);
        thread.start();
    }
}
