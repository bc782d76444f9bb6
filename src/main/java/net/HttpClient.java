package net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One TCP connection to the tracking server, spoken as lines: a request line out, a reply line
 * back.
 */
public class HttpClient {
    int timeout = 10000;
    Socket socket;
    Writer writer;
    BufferedReader reader;

    public void setTimeout(int ms) {
        timeout = ms;
    }

    public boolean connect(String host, int port) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            return true;
        }
        catch (IOException | RuntimeException e) {
            close();
            return false;
        }
    }

    public void send(String line) {
        try {
            writer.write(line + "\n");
            writer.flush();
        }
        catch (IOException ignored) {
        }
    }

    /**
     * The reply line, "" when the server closed without one, or the error that ended the wait.
     */
    public String readLine() {
        try {
            String line = reader.readLine();
            return (line == null) ? "" : line;
        }
        catch (IOException e) {
            return e.toString();
        }
    }

    public void close() {
        try {
            if (socket != null)
                socket.close();
        }
        catch (IOException ignored) {
        }
    }
}
