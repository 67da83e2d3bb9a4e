import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;

import device.StandInPrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import job.PrintCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.PrinterManager;

import queue.PrintQueue;

/**
 * Prints a short receipt on the stand-in printer the way a caller uses the library, and shows what
 * the printer received. Run it with: mvn -B test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    /**
     * The commands in the order they are queued, so that the loop can label the n-th send with the
     * n-th command's type.
     */
    private final List<PrintCommand> commands = new ArrayList<>();

    @Test
    public void printReceipt() throws Exception {
        StandInPrinter printer = new StandInPrinter(0);
        PrinterManager.printerPort = printer.server.getLocalPort();
        HandlerThread replyThread = new HandlerThread("replies");
        replyThread.start();
        LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
        // The reply handler runs on its own looper, so DataCallback's Message is handled while the
        // test thread blocks in poll; obj carries the reply bytes.
        Handler handler = new Handler(replyThread.getLooper(), message -> replies.add((byte[]) message.obj));

        Bitmap logo = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        add(1, null, 0, null);
        add(21, null, 0, logo);
        add(29, "Thank you for shopping", 0, null);
        add(16, "receipt 0042", 160, null);
        PrintCommand status = add(80, null, 0, null);
        // These bytes go out after the request's header, and the printer's answer to them comes
        // back through the handler.
        status.bytes = new byte[] {16, 4, 1};
        status.handler = handler;
        // The first use of PrintQueue starts its PrinterThread, which takes these commands in
        // order.
        PrintQueue.commands.addAll(this.commands);

        for (int i = 0; i < this.commands.size(); i++) {
            byte[] send = printer.sends.poll(10, TimeUnit.SECONDS);
            // Bytes 4 and 5 are the width in bytes (little-endian), times 8 for dots, and bytes 6
            // and 7 are the height: 48, 0, 40, 0 reads as 384 x 40 dots.
            String raster = send[0] == 29 && send[1] == 118 && send[2] == 48
                    ? ", GS v 0 raster " + ((send[4] & 255) + ((send[5] & 255) << 8)) * 8 + " x " + ((send[6] & 255) + ((send[7] & 255) << 8)) + " dots"
                    : ": " + Arrays.toString(send);
            System.out.println("type " + this.commands.get(i).type + " sent " + send.length + " bytes" + raster);
        }
        // Waits up to 10 s and prints null if no reply arrives; a printer that stays silent yields
        // an empty array after send's 3 s timeout.
        System.out.println("status reply: " + Arrays.toString(replies.poll(10, TimeUnit.SECONDS)));
    }

    /**
     * Records the command in this.commands only; nothing is queued until
     * PrintQueue.commands.addAll.
     */
    private PrintCommand add(int type, String text, int intValue, Bitmap bitmap) {
        PrintCommand command = new PrintCommand();
        command.type = type;
        command.text = text;
        command.intValue = intValue;
        command.bitmap = bitmap;
        this.commands.add(command);
        return command;
    }
}
