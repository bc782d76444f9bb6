// Stand-in for the live-tracking server (a server that cannot be had here): accepts each
// connection, reads one line, prints it and answers "ok". Run: java stubs/server/TrackingServer.java 8888
package server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class TrackingServer {

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            while (true) {
                try (Socket socket = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
                    System.out.println(line);
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                    out.println("ok");
                }
            }
        }
    }
}
