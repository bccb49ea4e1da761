// Stand-in for the native peer-link library (GNSocket): one TCP connection to the peer named by
// the system property gnsocket.peer (host:port), instead of the relay of the real app.
package aldaza.com.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A frame each way, as DataOutputStream writes it: writeUTF(clientId), writeInt(index),
 * writeInt(n) and n bytes of the message (UTF-8), writeInt(m) and m bytes of data (-1: none).
 * The message is NUL-separated key:value pairs; "header" names it.
 */
public class GNSocket {
    public interface GNTcpDataListener {
        boolean OnEvent(String clientId, int index, int event);

        boolean OnRecvData(String clientId, int index, String header, HashMap<String, String> map,
                           byte[] data) throws IOException;
    }

    private static final String TAG = "GNSocket";
    private static final List<GNTcpDataListener> observers = new CopyOnWriteArrayList<>();
    private static Socket socket;
    private static String connectedPeer;
    private static DataOutputStream output;

    public static void addTcpDataObserver(GNTcpDataListener listener) {
        observers.add(listener);
        connect();
    }

    public static void removeTcpDataObserver(GNTcpDataListener listener) {
        observers.remove(listener);
    }

    /** 2: connected to the peer */
    public static int GetTeamlinkState() {
        return connect() ? 2 : 0;
    }

    public static void SendMsgByStun(String clientId, int index, String msg, int len) {
        send(clientId, index, msg, len, null, -1);
    }

    public static void SendFileDataByStun(String clientId, int index, String msg, int len, byte[] data, int dataLen) {
        send(clientId, index, msg, len, data, dataLen);
    }

    private static synchronized void send(String clientId, int index, String msg, int len, byte[] data, int dataLen) {
        if (!connect()) {
            Log.w(TAG, "offline, dropped: " + msg);
            return;
        }
        try {
            byte[] text = msg.substring(0, len).getBytes(StandardCharsets.UTF_8);
            output.writeUTF(clientId);
            output.writeInt(index);
            output.writeInt(text.length);
            output.write(text);
            if (data == null) {
                output.writeInt(-1);
            } else {
                output.writeInt(dataLen);
                output.write(data, 0, dataLen);
            }
            output.flush();
        } catch (IOException e) {
            Log.w(TAG, "send failed: " + msg, e);
        }
    }

    /** Connects on first use, and again when gnsocket.peer names another peer. */
    private static synchronized boolean connect() {
        String peer = System.getProperty("gnsocket.peer");
        if (socket != null && peer != null && peer.equals(connectedPeer)) {
            return true;
        }
        closeQuietly(socket);
        socket = null;
        if (peer == null || peer.lastIndexOf(':') < 0) {
            return false;
        }
        int colon = peer.lastIndexOf(':');
        try {
            Socket opened = new Socket();
            opened.connect(new InetSocketAddress(peer.substring(0, colon), Integer.parseInt(peer.substring(colon + 1))), 3000);
            socket = opened;
            connectedPeer = peer;
            output = new DataOutputStream(opened.getOutputStream());
            Thread reader = new Thread(() -> read(opened), "GNSocket-reader");
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (IOException | NumberFormatException e) {
            Log.w(TAG, "peer " + peer + " unreachable", e);
            return false;
        }
    }

    private static void read(Socket from) {
        Handler main = new Handler(Looper.getMainLooper());
        Set<String> seen = new LinkedHashSet<>();
        try {
            DataInputStream input = new DataInputStream(from.getInputStream());
            while (true) {
                String clientId = input.readUTF();
                int index = input.readInt();
                byte[] text = new byte[input.readInt()];
                input.readFully(text);
                int dataLen = input.readInt();
                byte[] data = null;
                if (dataLen >= 0) {
                    data = new byte[dataLen];
                    input.readFully(data);
                }
                HashMap<String, String> map = new HashMap<>();
                for (String pair : new String(text, StandardCharsets.UTF_8).split("\u0000")) {
                    int colon = pair.indexOf(':');
                    if (colon >= 0) {
                        map.put(pair.substring(0, colon), pair.substring(colon + 1));
                    }
                }
                seen.add(index + ":" + clientId);
                final byte[] frameData = data;
                main.post(() -> deliver(clientId, index, map, frameData));
            }
        } catch (IOException e) {
            Log.i(TAG, "peer closed: " + e);
        }
        synchronized (GNSocket.class) {
            if (socket == from) {
                socket = null;
            }
        }
        closeQuietly(from);
        for (String key : seen) {
            int colon = key.indexOf(':');
            int index = Integer.parseInt(key.substring(0, colon));
            String clientId = key.substring(colon + 1);
            main.post(() -> {
                for (GNTcpDataListener listener : observers) {
                    listener.OnEvent(clientId, index, 0);
                }
            });
        }
    }

    private static void deliver(String clientId, int index, HashMap<String, String> map, byte[] data) {
        String header = map.get("header");
        for (GNTcpDataListener listener : observers) {
            try {
                if (listener.OnRecvData(clientId, index, header == null ? "" : header, map, data)) {
                    return;
                }
            } catch (IOException e) {
                Log.w(TAG, "observer failed on " + header, e);
            }
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }
}
