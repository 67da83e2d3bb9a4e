package util;

import android.os.Message;

import com.bumptech.glide.Utils;

import java.util.Arrays;

import job.PrintCommand;

/**
 * Takes the printer's reply to a command: logs it and sends it to command.handler as a Message with
 * what and obj = the reply bytes.
 */
public class DataCallback {
    private final int what;
    private final PrintCommand command;

    public DataCallback(int what, PrintCommand command) {
        this.what = what;
        this.command = command;
    }

    public void onReply(byte[] reply) {
        Utils.logDebug("DataCallback", "reply " + this.what + "   " + Arrays.toString(reply));
        if (this.command.handler != null) {
            this.command.handler.sendMessage(Message.obtain(this.command.handler, this.what, reply));
        }
    }
}
