/*
 * Replaces the remote-debug server of the store, which can't be had here. RemoteDebugManager opens
 * a WebSocket to <apiServer as ws>/remote-debug/applet/<appId> (the server's commands come down it,
 * the applet's debug messages go up it), fetches the page list at /remote-debug/json/list and opens
 * a debug socket per page at /remote-debug/devtools/<type>/<pageId>. This small server (plain JDK
 * sockets, RFC 6455 text frames) accepts those sockets on 127.0.0.1, answers the page list from the
 * pages the debugger side registered (addPage), sends what the debugger side gives it (send) and
 * keeps every text frame received, per socket path (getReceived).
 */
package com.syvonix.stubs.debugserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DebugServer implements Closeable {

    private static final String ROOT = "/remote-debug/";
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final ServerSocket server;
    /** Debug pages: id to title, in the order they were added. */
    private final Map<String, String> pages = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final AtomicInteger nextPage = new AtomicInteger(1);
    /** Open sockets by path below /remote-debug/ (e.g. "applet/<appId>", "devtools/runtime/<id>"). */
    private final Map<String, OutputStream> open = new ConcurrentHashMap<>();
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();

    private DebugServer() throws IOException {
        server = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "debug-server");
        accept.setDaemon(true);
        accept.start();
    }

    public static DebugServer start() throws IOException {
        return new DebugServer();
    }

    /** The address to give as the store's api server. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** A page the debugger side opened; listed by json/list. Returns its id. */
    public String addPage(String title) {
        String id = "page-" + nextPage.getAndIncrement();
        pages.put(id, title);
        return id;
    }

    public boolean isOpen(String path) {
        return open.containsKey(path);
    }

    /** The text frames received on the socket at path. */
    public List<String> getReceived(String path) {
        List<String> list = received.get(path);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    /** Sends a text frame on the open socket at path. */
    public void send(String path, String text) throws IOException {
        OutputStream out = open.get(path);
        if (out == null) {
            throw new IOException("no socket open at " + path);
        }
        writeFrame(out, 0x1, text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "debug-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String path = null;
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String head = readHead(in);
            Matcher line = Pattern.compile("^GET (\\S+) HTTP").matcher(head);
            if (!line.find() || !line.group(1).startsWith(ROOT)) {
                writeHttp(out, "404 Not Found", "");
                return;
            }
            path = line.group(1).substring(ROOT.length());
            Matcher key = Pattern.compile("(?im)^Sec-WebSocket-Key:\\s*(\\S+)").matcher(head);
            if (!key.find()) {
                if (path.equals("json/list")) {
                    writeHttp(out, "200 OK", pageList());
                } else {
                    writeHttp(out, "404 Not Found", "");
                }
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key.group(1) + WS_GUID).getBytes(StandardCharsets.UTF_8)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            open.put(path, out);
            readFrames(new DataInputStream(in), out, path);
        } catch (Exception ignored) {
            // the peer went away
        } finally {
            if (path != null) {
                open.remove(path);
            }
        }
    }

    private String pageList() {
        StringBuilder json = new StringBuilder("[");
        synchronized (pages) {
            for (Map.Entry<String, String> page : pages.entrySet()) {
                if (json.length() > 1) json.append(',');
                json.append("{\"id\":\"").append(page.getKey()).append("\",\"title\":\"")
                        .append(page.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"type\":\"page\"}");
            }
        }
        return json.append(']').toString();
    }

    private void readFrames(DataInputStream in, OutputStream out, String path) throws IOException {
        while (true) {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            int opcode = b0 & 0x0f;
            long length = b1 & 0x7f;
            if (length == 126) length = in.readUnsignedShort();
            else if (length == 127) length = in.readLong();
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) in.readFully(mask);
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            if (opcode == 0x8) {
                writeFrame(out, 0x8, payload);
                return;
            } else if (opcode == 0x9) {
                writeFrame(out, 0xA, payload);
            } else if (opcode == 0x1) {
                received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>())
                        .add(new String(payload, StandardCharsets.UTF_8));
            }
        }
    }

    private static void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xff);
        } else {
            frame.write(127);
            for (int i = 7; i >= 0; i--) frame.write((int) ((long) payload.length >> (8 * i)) & 0xff);
        }
        frame.write(payload);
        synchronized (out) {
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private static void writeHttp(OutputStream out, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) break;
        }
        return head.toString();
    }
}
