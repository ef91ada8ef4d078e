// Stand-in for the GNSS receiver (a device): listens on PORT on this machine, sends the bytes of
// FILE (a capture of the receiver's output) to each client that connects, then holds the
// connection until the client closes it.
// Run: java stubs/Receiver.java PORT FILE
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class Receiver {
    public static void main(String[] args) throws IOException {
        byte[] capture = Files.readAllBytes(Path.of(args[1]));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Receiver on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> {
                    try (client) {
                        client.getOutputStream().write(capture);
                        client.getInputStream().transferTo(OutputStream.nullOutputStream());
                    } catch (IOException ignored) {
                    }
                }).start();
            }
        }
    }
}
