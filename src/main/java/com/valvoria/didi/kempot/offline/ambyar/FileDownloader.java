/*
 * A static map of cancel times is shared between onStartCommand, which runs on the main thread,
 * and onHandleIntent, which runs queued requests one by one on the worker thread. A download
 * checks that map before it starts and after each read. Each stage goes out as a broadcast:
 * DOWNLOADING, then repeated PROGRESS, then CANCELLED, DOWNLOADED or ERROR.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI at a time over HTTP, into the partial path first and then to TO_PATH, and
 * tells of each step in a local broadcast that carries the request's extras. CANCEL is acted on in
 * onStartCommand, on the main thread, so it reaches the download that is running.
 */
public class FileDownloader extends IntentService {

    /**
     * CANCEL intents are queued like any other, but onHandleIntent returns on them; only
     * onStartCommand acts on them.
     */
    private static final String ACTION_CANCEL = "com.valvoria.didi.kempot.offline.ambyar.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.valvoria.didi.kempot.offline.ambyar.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.valvoria.didi.kempot.offline.ambyar.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.valvoria.didi.kempot.offline.ambyar.extra.TIMESTAMP";

    /**
     * When each URI was last cancelled. A download asked for at or before that time stops.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A target of song.mp3 downloads into song.mp3.part in the same directory.
     */
    static String partialPath(String path) {
        return path + ".part";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP counts from the moment it arrives, so it stops every
            // request stamped earlier, including one already running. For example, a cancel at
            // 5000 stops requests stamped 5000 or less, while a request stamped 5001 runs. The map
            // is concurrent because the worker reads it meanwhile.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long requested) {
        Long cancelled = cancelTimes.get(uri);
        // Because of >=, a cancel stamped in the same millisecond as the request still wins.
        return cancelled != null && cancelled >= requested;
    }

    /**
     * A broadcast of the given name with all of the request's extras.
     */
    private static Intent reply(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Putting all the request's extras back lets a receiver match a reply by FROM_URI or
        // TO_PATH.
        return intent.putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        // A request without TIMESTAMP is stamped when it is handled, so only cancels from that
        // moment on stop it.
        long requested = request.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        // A request cancelled while it waited in the queue is dropped before any connection opens,
        // and no DOWNLOADING is sent.
        if (isCancelled(uri, requested)) {
            send(reply(request, "CANCELLED"));
            return;
        }
        send(reply(request, "DOWNLOADING"));
        File partial = new File(partialPath(target.getPath()));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts as success; any other code, such as 404, becomes an ERROR whose
            // message begins with "HTTP 404".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra(
                    "com.valvoria.didi.kempot.offline.ambyar.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped, so "audio/mpeg; charset=x" is compared as "audio/mpeg". The
            // comparison is exact and case-sensitive.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and that value goes out as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            // The streams close when this block ends, before the rename, so the partial file is
            // complete when it is moved.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check follows each read, so a chunk read after a cancel is never
                // written.
                while ((count = in.read(buffer)) != -1 && !isCancelled(uri, requested)) {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most four progress reports a second.
                    if (System.currentTimeMillis() - lastReport >= 250) {
                        // lastReport starts at 0, so the first chunk always produces a report.
                        lastReport = System.currentTimeMillis();
                        send(reply(request, "PROGRESS")
                                .putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.PROGRESS_BYTES", done)
                                .putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // After a cancel during the copy, the partial file goes and any existing target is
            // left as it was.
            if (isCancelled(uri, requested)) {
                partial.delete();
                send(reply(request, "CANCELLED"));
                return;
            }
            target.delete();
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to move " + partial + " to " + target);
            }
            send(reply(request, "DOWNLOADED"));
        } catch (IOException e) {
            // Any IOException, including a bad URL or a failed rename, leaves no partial file
            // behind.
            partial.delete();
            send(reply(request, "ERROR")
                    .putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                // This runs on every path, including the cancel return inside the try.
                connection.disconnect();
            }
        }
    }
}
