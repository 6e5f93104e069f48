// Stand-in for the game server that backend.start_command launches; it is no game server. It
// listens on TCP port 31121 (the default backend.port), accepts and closes each connection, and
// exits when it reads the line "stop" on standard input.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInServer {
    public static void main(String[] args) throws Exception {
        ServerSocket listener = new ServerSocket(31121);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try (Socket connection = listener.accept()) {
                    // Closed at once: a connect is all the plugin's probe needs.
                } catch (Exception e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("Stand-in game server listening on port 31121; type stop to end it.");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.trim().equals("stop")) break;
        }
        listener.close();
    }
}
