/*
 * Tests commands 80, 81 and 82, which send a zero-filled header, then the command's bytes, and
 * pass the printer's reply to the command's handler. It also checks that a missing handler only
 * logs the reply and that an unanswered request gets an empty reply without blocking later
 * commands.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import job.PrintCommand;

import org.junit.Test;

public class ReplyJobsTest extends PrinterTestBase {
    final LinkedBlockingQueue<Message> replies = new LinkedBlockingQueue<>();

    PrintCommand request(int type, byte[] bytes, boolean withHandler) {
        PrintCommand command = command(type);
        command.bytes = bytes;
        if (withHandler) {
            HandlerThread thread = new HandlerThread("replies");
            thread.start();
            // Each handler has its own HandlerThread, and the Message is copied with obtain
            // because the original is recycled once handling returns.
            command.handler = new Handler(thread.getLooper(), message -> this.replies.add(Message.obtain(message)));
        }
        return command;
    }

    @Test
    public void statusRequestsSendTheirHeaderAndReplyToTheHandler() throws Exception {
        // Each row is {type, header length, expected what}: 80 and 81 send 5 zero bytes and reply
        // as what 16, and 82 sends 19 and replies as 17.
        int[][] expected = {{80, 5, 16}, {81, 5, 16}, {82, 19, 17}};
        for (int[] type : expected) {
            byte[] send = print(request(type[0], new byte[] {16, 4, 1}, true));
            byte[] header = new byte[type[1]];
            assertArrayEquals(header, java.util.Arrays.copyOf(send, type[1]));
            assertArrayEquals(new byte[] {16, 4, 1}, java.util.Arrays.copyOfRange(send, type[1], send.length));
            Message reply = this.replies.poll(10, TimeUnit.SECONDS);
            assertEquals(type[2], reply.what);
            assertArrayEquals(new byte[] {0x12}, (byte[]) reply.obj);
        }
    }

    @Test
    public void replyWithoutHandlerIsOnlyLogged() throws Exception {
        this.thread.process(request(80, new byte[] {16, 4, 1}, false));
        // Drains the request's send, so the initialize is the next one.
        next();
        assertArrayEquals(new byte[] {27, 64}, print(command(1)));
    }

    @Test
    public void unansweredRequestGetsAnEmptyReplyAndTheQueueGoesOn() throws Exception {
        this.thread.process(request(82, new byte[] {27, 64}, true));
        // With no answer, the callback gets an empty array after send's 3 s timeout.
        assertArrayEquals(new byte[0], (byte[]) this.replies.poll(10, TimeUnit.SECONDS).obj);
        next();
        // The initialize still arrives, so the sender moved on after the timeout.
        assertArrayEquals(new byte[] {27, 64}, print(command(1)));
    }
}
