/*
 * Runs a small HTTP server for as long as the screen lives. initContentView builds the page, wraps
 * this activity in a context that catches shelf intents, and starts the server. An accept thread
 * hands each socket to a thread pool, where serve parses one request through RequestStream and
 * lets Transceiver answer into a CountingStream. Shelf changes reported from those worker threads
 * are posted to the main thread. onDestroy closes the server socket, which ends the accept loop,
 * and stops the pool.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.wifi.util.Transceiver;
import com.torsaza.framework.os.android.util.PluginUtil;

import java.io.BufferedInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * WiFi transfer: while this screen is open the phone serves its files to a browser on the same
 * network. It listens on a port of its own, shows the address to type into the browser, and hands
 * each connection to Transceiver, which reads the request and answers it (pages, file lists,
 * uploads, deletes and renames). Books uploaded or deleted that way are added to or removed from
 * the shelf.
 */
public class WifiActivity extends BaseActivity {

    /**
     * port tried first; when it is taken a free one is used.
     */
    public static final int DEFAULT_PORT = 8888;

    private ServerSocket serverSocket;
    private Thread acceptThread;
    private ExecutorService workers;
    private TextView addressView;
    private TextView statusView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * the context given to Transceiver: the shelf intents it sends (kr://bookshelf:1977/add|del)
     * are done here, other intents go on as usual.
     */
    private Context transceiverContext;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle(getString(R.string.TBI_OpenWifi));
        // Keeps the screen on so the phone does not sleep while a browser is using it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 16 dp in pixels, e.g. 32 at density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(pad, pad, pad, pad);
        TextView tips = new TextView(this);
        tips.setText("请将电脑和手机连接到同一个WiFi网络，然后在电脑浏览器中输入以下地址：");
        page.addView(tips);
        addressView = new TextView(this);
        addressView.setTextSize(22);
        addressView.setPadding(0, pad, 0, pad);
        page.addView(addressView);
        statusView = new TextView(this);
        page.addView(statusView);
        TextView warn = new TextView(this);
        warn.setPadding(0, pad, 0, 0);
        warn.setText("传输过程中请不要关闭此页面");
        page.addView(warn);
        setContentView(page);

        // Built before startServer, since worker threads use it as soon as the first connection
        // comes in.
        transceiverContext = new ContextWrapper(this) {
            @Override
            public void startActivity(Intent intent) {
                if (!handleShelfIntent(intent)) {
                    super.startActivity(intent);
                }
            }
        };
        startServer();
    }

    private void startServer() {
        try {
            try {
                serverSocket = new ServerSocket(DEFAULT_PORT);
            } catch (IOException e) {
                // Port 0 lets the system pick a free port, so the address shown then carries that
                // port instead of 8888.
                serverSocket = new ServerSocket(0);
            }
        } catch (IOException e) {
            // With no socket at all, the error is shown and no pool or thread is started;
            // onDestroy copes with the null fields.
            addressView.setText("");
            statusView.setText("无法开启WiFi传输：" + e.getMessage());
            return;
        }
        String ip = getLocalIpAddress();
        // Without a network address the loopback address is shown, and the status says there is no
        // WiFi.
        addressView.setText("http://" + (ip != null ? ip : "127.0.0.1") + ":" + serverSocket.getLocalPort());
        statusView.setText(ip != null ? "WiFi传输已开启" : "未连接WiFi网络");
        workers = Executors.newCachedThreadPool();
        // A local copy, because onDestroy sets the field to null while this thread may still be
        // looping.
        final ServerSocket server = serverSocket;
        acceptThread = new Thread("wifi-transfer") {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        // Blocks until a browser connects; closing the socket in onDestroy makes
                        // it throw and ends the loop.
                        final Socket socket = server.accept();
                        workers.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        // closed when the screen goes
                        break;
                    } catch (RuntimeException e) {
                        // The pool rejects new work after shutdownNow, which also ends the loop.
                        break;
                    }
                }
            }
        };
        acceptThread.start();
    }

    /**
     * answers one request on the connection and closes it. Transceiver gets the request cut at the
     * end of its body (Content-Length), so it never waits for bytes that do not come; a request it
     * answers with nothing (a missing file) gets 404.
     */
    private void serve(Socket socket) {
        try {
            InputStream in = new RequestStream(new BufferedInputStream(socket.getInputStream()));
            CountingStream out = new CountingStream(socket.getOutputStream());
            Transceiver transceiver = new Transceiver(transceiverContext);
            // Head, then body, then reply: parseBody reads only what follows the empty line, where
            // RequestStream switches from the head to the counted body.
            transceiver.parseHead(in);
            transceiver.parseBody(in);
            transceiver.sendmsg(out);
            // Nothing written means Transceiver gave no answer, so a fixed 404 goes out; its
            // Content-Length of 9 is the length of Not Found.
            if (out.count == 0) {
                out.write(("HTTP/1.1 404 Not Found\r\nConnection: close\r\n"
                        + "Content-Type: text/plain; charset=utf-8\r\nContent-Length: 9\r\n\r\nNot Found").getBytes("utf-8"));
            }
            out.flush();
        } catch (Exception e) {
            // An error ends only this connection; the socket is closed in finally in every case.
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * One HTTP request: the head up to its empty line, then Content-Length bytes of body, then the
     * end. available() counts the body bytes still to come, and a read of the body fills the whole
     * buffer it can, as Transceiver reads a form body in one read of available() bytes.
     */
    private static final class RequestStream extends InputStream {
        private final InputStream in;
        /**
         * True until CR LF CR LF is seen or the input ends.
         */
        private boolean inHead = true;
        /**
         * How much of CR LF CR LF has been matched so far, 0 to 4.
         */
        private int tail;
        /**
         * The head line being read, without its CR.
         */
        private final StringBuilder line = new StringBuilder();
        /**
         * The last Content-Length value in the head; 0 when there is none or it is not a number.
         */
        private long bodyLength;
        /**
         * Body bytes not yet returned; set only when the head ends.
         */
        private long left;

        RequestStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            // In the body, reads give -1 once left reaches 0, even if the socket holds more.
            if (!inHead) {
                if (left <= 0) {
                    return -1;
                }
                int c = in.read();
                if (c >= 0) {
                    left--;
                }
                return c;
            }
            int c = in.read();
            // An early end of input leaves the head state with left still 0, so later reads give
            // -1.
            if (c < 0) {
                inHead = false;
                return c;
            }
            headByte(c);
            return c;
        }

        private void headByte(int c) {
            if (c == '\n') {
                String l = line.toString().trim();
                int colon = l.indexOf(':');
                // Header names compare case-insensitively; a repeated Content-Length keeps the
                // last value.
                if (colon > 0 && l.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    try {
                        bodyLength = Long.parseLong(l.substring(colon + 1).trim());
                    } catch (NumberFormatException e) {
                        bodyLength = 0;
                    }
                }
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
            // the head ends with CR LF CR LF
            tail = (c == (tail % 2 == 0 ? '\r' : '\n')) ? tail + 1 : (c == '\r' ? 1 : 0);
            // Even tail wants CR, odd wants LF, and a CR that breaks the run restarts at 1. For x
            // CR LF CR LF, tail goes 0, 1, 2, 3, 4; by then the Content-Length line has already
            // ended at an earlier LF, so left gets its value.
            if (tail == 4) {
                inHead = false;
                left = bodyLength;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = 0;
            // Head bytes go through read() one at a time so headByte sees each; when the head ends
            // partway through, the same call goes on into the body.
            while (n < len && inHead) {
                int c = read();
                if (c < 0) {
                    return n == 0 ? -1 : n;
                }
                b[off + n++] = (byte) c;
            }
            // Fills up to len or the rest of the body, looping over short socket reads; e.g. len
            // 8192 with a 200-byte head and Content-Length 50 returns 250 once all of it has
            // arrived.
            int want = (int) Math.min(len - n, left);
            while (want > 0) {
                int r = in.read(b, off + n, want);
                if (r < 0) {
                    // A socket that ends early is treated as a finished body.
                    left = 0;
                    break;
                }
                n += r;
                left -= r;
                want -= r;
            }
            // Gives -1 only when nothing was read for a non-empty request; len 0 gives 0.
            return n == 0 && len > 0 ? -1 : n;
        }

        @Override
        public int available() throws IOException {
            // left is a long, capped to fit an int.
            return inHead ? in.available() : (int) Math.min(Integer.MAX_VALUE, left);
        }
    }

    /** Counts the bytes written, to see whether Transceiver answered at all. */
    private static final class CountingStream extends FilterOutputStream {
        long count;

        CountingStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }
    }

    /**
     * adds an uploaded book to the shelf or removes a deleted one.
     *
     * @return false when the intent is not a shelf intent
     */
    private boolean handleShelfIntent(Intent intent) {
        // Called on a worker thread, through transceiverContext.
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"kr".equals(uri.getScheme()) || !"bookshelf".equals(uri.getHost())) {
            return false;
        }
        final String path = uri.getQueryParameter("id");
        final String action = uri.getPath();
        // A shelf intent without an id or an action still counts as handled, so it never reaches
        // the system.
        if (path == null || action == null) {
            return true;
        }
        // The shelf and the status view are changed on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The action is the URI path, matched by its ending.
                if (action.endsWith("/add")) {
                    // Only files the reader can open go on the shelf; other uploads are left
                    // alone.
                    if (isBook(path)) {
                        UIFactory.addToShelf(WifiActivity.this, path);
                        statusView.setText("已接收：" + FileInfo.getFileName(path));
                    }
                } else if (action.endsWith("/del")) {
                    // addToShelf refreshes the shelf itself, delFromShelf does not
                    if (UIFactory.delFromShelf(WifiActivity.this, path) && ApplicationInfo.nbookShelfPage != null) {
                        ApplicationInfo.nbookShelfPage.refresh();
                    }
                }
            }
        });
        return true;
    }

    private static boolean isBook(String path) {
        String ext = FileInfo.getFileExeName(path);
        // Upper-cased in Locale.US so the user's locale cannot change the letters compared; a path
        // with no extension is never a book.
        return ext != null && (KJFileFactory.isKJFile(ext.toUpperCase(Locale.US)) || PluginUtil.isSupported(path));
    }

    /**
     * @return the WiFi address of the phone, or another IPv4 address of it, or null
     */
    private String getLocalIpAddress() {
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null && wifi.getConnectionInfo() != null) {
                int ip = wifi.getConnectionInfo().getIpAddress();
                if (ip != 0) {
                    return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
                }
            }
        } catch (Exception e) {
            // fall through to the interfaces
        }
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            // Otherwise the first non-loopback IPv4 address in interface order, which may belong
            // to a network other than WiFi.
            while (nis != null && nis.hasMoreElements()) {
                Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no address
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        if (serverSocket != null) {
            try {
                // Closing makes accept throw, which ends the accept thread.
                serverSocket.close();
            } catch (IOException e) {
                // ignore
            }
            serverSocket = null;
        }
        if (workers != null) {
            // Interrupts the workers still running and refuses new ones.
            workers.shutdownNow();
            workers = null;
        }
        acceptThread = null;
        super.onDestroy();
    }
}
