package webstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the web servers the app talks to (WikiAves, xeno-canto, the app's own photo and
 * update server), which can't be reached here. An HTTP/1.1 server on 127.0.0.1 and a free port that
 * serves the files of a folder: a request's path, normalised (so "a/b/../c" and "a//c" work), plus
 * "?" and its query as sent, names the file. A folder serves its index.html; where a file is missing
 * but "name.redirect" exists, its text is sent as the Location of a redirect. GET and HEAD, with
 * Content-Length and Last-Modified; 404 for anything else. Only what the caller writes is served.
 */
public final class WebServer implements AutoCloseable {
    private final File root;
    private final ServerSocket socket;

    private WebServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "web stub");
        accept.setDaemon(true);
        accept.start();
    }

    public static WebServer start(File root) throws IOException {
        return new WebServer(root);
    }

    /** The server's address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> answer(client), "web stub client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(Socket client) {
        try (Socket c = client; OutputStream out = c.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            if (request.length < 2 || !(request[0].equals("GET") || request[0].equals("HEAD"))) {
                send(out, "405 Method Not Allowed", null, null, true);
                return;
            }
            int q = request[1].indexOf('?');
            String path = q < 0 ? request[1] : request[1].substring(0, q);
            File file = new File(root, path).toPath().normalize().toFile();
            if (file.isDirectory()) file = new File(file, "index.html");
            if (q >= 0) file = new File(file.getParentFile(), file.getName() + request[1].substring(q));
            if (!file.getCanonicalPath().startsWith(root.getPath())) {
                send(out, "404 Not Found", null, null, true);
            } else if (file.isFile()) {
                send(out, "200 OK", file, null, request[0].equals("HEAD"));
            } else if (new File(file.getPath() + ".redirect").isFile()) {
                String to = new String(Files.readAllBytes(new File(file.getPath() + ".redirect").toPath()), StandardCharsets.UTF_8).trim();
                send(out, "302 Found", null, to, true);
            } else {
                send(out, "404 Not Found", null, null, true);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void send(OutputStream out, String status, File file, String location, boolean headOnly) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(status).append("\r\nConnection: close\r\n");
        if (location != null) h.append("Location: ").append(location).append("\r\n");
        if (file != null) {
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            h.append("Content-Length: ").append(file.length()).append("\r\nLast-Modified: ")
                    .append(http.format(new Date(file.lastModified()))).append("\r\n");
        } else h.append("Content-Length: 0\r\n");
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (file != null && !headOnly) out.write(Files.readAllBytes(file.toPath()));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
