package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for the receipt printer, a device that isn't rebuilt here: a TCP server on a loopback
 * port that takes one connection (one send) at a time, keeps its bytes in sends for the example and
 * the tests to read, and answers each status request DLE EOT n (16, 4, n) with the status byte 0x12
 * (online, paper present).
 */
public final class StandInPrinter {
    public final ServerSocket server;
    public final LinkedBlockingQueue<byte[]> sends = new LinkedBlockingQueue<>();

    /**
     * Listens on port, or on a free one when port is 0.
     */
    public StandInPrinter(int port) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    serve(this.server.accept());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket socket) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try (socket) {
            InputStream in = socket.getInputStream();
            int before = -1;
            int last = -1;
            for (int b; (b = in.read()) != -1; before = last, last = b) {
                received.write(b);
                if (before == 16 && last == 4) {
                    socket.getOutputStream().write(0x12);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.sends.add(received.toByteArray());
    }
}
