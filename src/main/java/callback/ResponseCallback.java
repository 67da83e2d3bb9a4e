package callback;

import job.PrintCommand;

import util.DataCallback;

/**
 * The reply callback of type 82.
 */
public class ResponseCallback extends DataCallback {
    public ResponseCallback(int what, PrintCommand command) {
        super(what, command);
    }
}
