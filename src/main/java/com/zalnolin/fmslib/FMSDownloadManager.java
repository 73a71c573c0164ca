/*
 * Queues file downloads in a SQLite database and fetches them on background threads, copying each
 * fetched body to every destination queued for its source. Callers pass FMSDownload batches to
 * addDownloads, which stores rows in the downloads table and registers callbacks in an in-memory
 * map keyed by the normalized source URL. queueNewDownloads then moves a bounded selection of rows
 * into active_downloads and starts one fetch per source that is not already in flight. Each fetch
 * thread serves the active rows of its source, returns leftover rows to the queue, fires the
 * callbacks and calls queueNewDownloads again, so the queue drains as fetches finish. Changes to
 * the callback map happen while holding the instance's lock, and a restart turns rows left active
 * back into queued ones.
 */
package com.zalnolin.fmslib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * FMSDownloadManager provides a simple API for queueing up downloads
 * of large files. Queued downloads are presisted in a sqlite DB so
 *  they will be resumed if the app is stopped and restarted before
 *  they are completed.
 * This class uses a singleton pattern.
 */
public class FMSDownloadManager {
    /**
     * Built lazily on the first call to sharedDownloadManager(), which the fetch threads also use
     * to reach queueNewDownloads.
     */
    private static FMSDownloadManager sharedDownloadManager = null;

    public static FMSDownloadManager sharedDownloadManager() {
        if (sharedDownloadManager == null) {
            sharedDownloadManager = new  FMSDownloadManager();
        }
        return sharedDownloadManager;
    }

    /**
     * Column list shared by every copy between downloads, work and active_downloads, so inserts
     * and selects line up column for column.
     */
    private static final String databaseColumns = "sourceURL, destinationURL, priority, requestHeaders";

    private static final int downloadTaskCountMin = 2;
    /**
     * Caps work plus active rows, but only lower-priority rows are held back by it; UserInitiated
     * and higher rows are taken on every pass regardless.
     */
    private static final int downloadTaskCountMax = 10;

    private SQLiteDatabase database;
    private SQLiteStatement insertStatement;
    private OkHttpClient client;

    /**
     * Per-source state keyed by the normalized source URL string; it lives only in memory, so
     * callbacks do not survive a restart while the queued rows do.
     */
    private HashMap<String, DownloadState> downloads;

    /**
     * Stored as the ordinal, 0 for Background up to 4 for UserInteractive, so reordering the
     * constants changes the meaning of persisted rows and of the threshold in queueNewDownloads.
     */
    public enum FMSDownloadPriority {
        FMSDownloadPriorityBackground,
        FMSDownloadPriorityUtility,
        FMSDownloadPriorityDefault,
        FMSDownloadPriorityUserInitiated,
        FMSDownloadPriorityUserInteractive
    }

    /**
     * A failed fetch calls only exceptionHandler, passing the exception that ended it, on the
     * fetch's own thread.
     */
    public interface FMSDownloadManagerSimpleCallbackHandler {
        public void completionHandler();
        public void downloadedHandler();
        public void exceptionHandler(Exception e);

    }

    public static class FMSDownload {
        Uri sourceURL;
        Uri destinationURL;
        FMSDownloadPriority priority;
        JSONObject requestHeaders;

        FMSDownloadManagerSimpleCallbackHandler callbackHandler;

        /**
         * With null headers, as the two shorter constructors pass, keySet() throws and the catch
         * leaves requestHeaders empty, so the row stores "{}" and the request gets no extra
         * headers.
         */
        private void init(Uri source, Uri destination, FMSDownloadPriority downloadPriority, Map<String, String> headers, FMSDownloadManagerSimpleCallbackHandler callback) {
            sourceURL = source;
            destinationURL = destination;
            priority = downloadPriority;
            requestHeaders = new JSONObject();
            callbackHandler = callback;

            try {
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    requestHeaders.put(key, value);
                }
            } catch (Exception ignore) {}
        }

        public FMSDownload(Uri source, Uri destination) {
            init(source, destination, FMSDownloadPriority.FMSDownloadPriorityDefault, null, null);
        }

        public FMSDownload(Uri source, Uri destination, FMSDownloadPriority downloadPriority) {
            init(source, destination, downloadPriority, null, null);
        }

        public FMSDownload(Uri source, Uri destination, FMSDownloadPriority downloadPriority, Map<String, String> headers) {
            init (source, destination, downloadPriority, headers, null);
        }

        public FMSDownload(Uri source, Uri destination, FMSDownloadPriority downloadPriority, Map<String, String> headers, FMSDownloadManagerSimpleCallbackHandler callback) {
            init (source, destination, downloadPriority, headers, callback);
        }
    }

    /**
     * Holds the callbacks waiting for the next completed or failed fetch of one source, and
     * request, which is set just before a fetch starts and cleared under the lock when it ends, so
     * queueNewDownloads never starts a second fetch for the source meanwhile.
     */
    private class DownloadState {
        ArrayList<FMSDownloadManagerSimpleCallbackHandler>   callbacks = new ArrayList<>();
        Request request  = null;
    }

    private FMSDownloadManager() {

        // The database sits in the app's files directory, so queued rows outlive the process.
        File databasePath = new File(FMSApplication.appContext().getFilesDir(), "DownloadManager.sqlitedb");
        database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);

        // Both tables share one schema so rows can move between them with the same column list;
        // each gets one index per listed column, named table_column.
        String[] tables = { "downloads", "active_downloads" };
        final String[] columnNames = {"sourceURL", "destinationURL", "priority"};
        for (String table : tables) {
            database.execSQL("create table if not exists " + table + " (sourceURL text nonnull, destinationURL text nonnull, priority int nonnull, requestHeaders blob)");
            for (String columnName : columnNames) {
                database.execSQL("create index if not exists " + table + "_" + columnName + " on " + table + " (" + columnName + ")");
            }
        }

        // No fetch of this run serves the rows a stopped run left active: they go back to the
        // queue, and the next pass fetches them again.
        database.execSQL("insert into downloads (" + databaseColumns + ") select " + databaseColumns + " from active_downloads");
        database.execSQL("delete from active_downloads");

        // Compiled once and reused by addDownload for every row; its bindings are cleared before
        // each use.
        insertStatement = database.compileStatement("insert into downloads (sourceURL, destinationURL, priority, requestHeaders) values (?,?,?,?)");

        client = FMSApplication.getInstance().sharedHttpClient();

        downloads = new HashMap<>();
    }

    private void addDownload(FMSDownload download) {
        // Statement parameters are 1-based, so columnIndex runs 0 to 3 for bindings 1 to 4, in
        // databaseColumns order.
        int columnIndex = 0;
        // Kept as its request names it (request.urlString()), so the fetch finds its rows and
        // callbacks. A source that cannot be requested fails the batch here, before it is stored.
        HttpUrl sourceHttpURL = HttpUrl.parse(download.sourceURL.toString());
        if (sourceHttpURL == null) {
            throw new IllegalArgumentException("unexpected url: " + download.sourceURL);
        }
        String sourceURL      = sourceHttpURL.toString();
        String destinationURL = download.destinationURL.toString();
        // Headers are stored as JSON text; queueNewDownloads parses them back when it builds the
        // request.
        String requestHeaders = download.requestHeaders.toString();
        insertStatement.clearBindings();
        insertStatement.bindString(1+columnIndex++, sourceURL);
        insertStatement.bindString(1+columnIndex++, destinationURL);
        // Stored as the ordinal; for example UserInitiated becomes 3, which the queue compares
        // against its threshold.
        insertStatement.bindLong(1+columnIndex++, download.priority.ordinal());
        insertStatement.bindString(1+columnIndex++, requestHeaders);
        insertStatement.execute();

        // Several FMSDownloads with the same source share one state, so a single fetch serves all
        // their destinations and fires all their callbacks.
        if (!downloads.containsKey(sourceURL)) {
            downloads.put(sourceURL,new DownloadState());
        }
        DownloadState d = downloads.get(sourceURL);
        if (download.callbackHandler != null) {
            d.callbacks.add(download.callbackHandler);
        }
    }

    /**
     * addDownloads adds the list of downloads to the queue
     * (persisted to disk) and starts any that are not currently
     * being downloaded.
     * @param downloads - list of downloads to be added
     */
    public synchronized void addDownloads(List<FMSDownload> downloads) {

        // One transaction covers the whole batch: any exception, such as an unparsable source,
        // rolls back every row of the batch and is only printed, so the caller sees no error.
        try {
            database.beginTransaction();
            for (FMSDownload download : downloads) {
                addDownload(download);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            database.endTransaction();
        }
        // Runs whether or not the batch was stored, so it also starts rows still waiting from
        // earlier batches.
        queueNewDownloads();
    }

    /**
     * queueNewDownloads - starts new download requests as needed.
     */
    private synchronized void queueNewDownloads() {
        // Building work, removing its rows from downloads and copying them into active_downloads
        // commit together, so a row moves from queued to active in a single commit.
        database.beginTransaction();
        try {
            // work is a scratch table holding this pass's chosen rows; it is dropped first in case
            // one remains.
            database.execSQL("drop table if exists work");

            // Ordinal 3, so UserInitiated and UserInteractive rows all enter work on every pass
            // without counting against the cap.
            int priorityThreshold = FMSDownloadPriority.FMSDownloadPriorityUserInitiated.ordinal();
            String initWork = "create table work as "
                    +"select " + databaseColumns + " "
                    +"from downloads "
                    +"where priority >= " + priorityThreshold;
            database.execSQL(initWork);

            int workCount    = 0;
            Cursor workCursor = database.rawQuery("select count(*) from work", null);
            if (workCursor.moveToFirst()) {
                workCount = workCursor.getInt(0);
            }
            workCursor.close();

            Cursor activeCursor = database.rawQuery("select count(*) from active_downloads", null);
            int activeCount = 0;
            if (activeCursor.moveToFirst()) {
                activeCount = activeCursor.getInt(0);
            }
            activeCursor.close();

            // Example: 3 high-priority rows plus 4 active rows give 7 pending, so at most 3 lower
            // rows join, highest priority first and then lowest rowID; at 10 or more pending none
            // join.
            int pendingCount = workCount + activeCount;
            if (pendingCount < downloadTaskCountMax) {
                String extendWorksQuery = "insert into work (" + databaseColumns + ") "
                        +"select " + databaseColumns + " "
                        +"from downloads "
                        +"where priority < " + priorityThreshold + " "
                        +"order by priority desc, rowID limit " + (downloadTaskCountMax-pendingCount);
                database.execSQL(extendWorksQuery);
            }

            // Pulls in every other queued row for a chosen source, whatever its priority, so one
            // fetch serves all its destinations. Rows already in work are copied a second time;
            // the fetch reads distinct destinations and deletes by source and destination, so both
            // copies are served and removed together.
            database.execSQL("insert into work (" + databaseColumns + ") "
                    +"select " + databaseColumns + " "
                    +"from downloads "
                    +"where sourceURL in (select distinct sourceURL from work)" );

            // Chosen sources leave the queue entirely; from here their rows exist only in work and
            // then active_downloads.
            database.execSQL("delete from downloads "
                    +"where sourceURL in (select distinct sourceURL from work)");

            Cursor workURLs = database.rawQuery("select distinct sourceURL from work", null);
            if (workURLs.moveToFirst()) {
                do {
                    String sourceURLString = workURLs.getString(0);

                    Request.Builder builder = new Request.Builder();
                    builder.url(sourceURLString);

                    DownloadState d = downloads.get(sourceURLString);
                    if (d == null) {
                        // rows persisted by an earlier run have no in-memory state yet
                        d = new DownloadState();
                        downloads.put(sourceURLString, d);
                    }
                    // A source already being fetched is not requested again; its new rows still reach
                    // active_downloads and are served if present when that fetch reads its
                    // destinations, else they go back to the queue when it ends.
                    if (d.request == null) {
                        FMSLog.d("Queueing new download for " + sourceURLString);

                        String[] whereArgs = {sourceURLString};

                        // Only the first distinct headers value is used, so if destinations of one
                        // source were added with different headers, only one set is sent;
                        // malformed JSON leaves the request without extra headers.
                        Cursor headersCursor = database.rawQuery("select distinct requestHeaders from work where requestHeaders is not null and sourceURL = ?", whereArgs);
                        if (headersCursor.moveToFirst()) {
                            try {
                                String requestHeadersJSONString = headersCursor.getString(0);
                                JSONObject requestHeadersJSONObject = new JSONObject(requestHeadersJSONString);

                                for (Iterator<String> keyIter = requestHeadersJSONObject.keys(); keyIter.hasNext(); ) {
                                    String key = keyIter.next();
                                    String value = requestHeadersJSONObject.optString(key);
                                    builder.addHeader(key, value);
                                }
                            } catch (Exception ignore) {}
                        }
                        headersCursor.close();

                        // request is set before the thread starts, so a later pass sees this
                        // source as in flight.
                        d.request = builder.build();
                        executeRequest(d.request);
                    } else {
                        FMSLog.d("Not queueing new download for " + sourceURLString);
                    }

                } while (workURLs.moveToNext());
            }
            workURLs.close();
            // Every chosen row goes to active_downloads, including rows for sources already in
            // flight, and all of them count toward the next pass's active total.
            database.execSQL("insert into active_downloads (" + databaseColumns + ") "
                    +"select " + databaseColumns + " "
                    +"from work" );
            database.execSQL("drop table work");

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Runs one blocking OkHttp call on a new thread per source; there is no pool, so the number of
     * concurrent fetches is bounded only by what queueNewDownloads selects.
     */
    private void executeRequest(final Request request) {
        new Thread(() -> {
            try {
                Response response = client.newCall(request).execute();
                // A non-success status fails the download like an exception, in the else below.
                if (response.isSuccessful()) {
                    // The body is written once to a temp file in the cache directory and then
                    // copied to each destination, so several destinations cost one network fetch.
                    File tempFile = File.createTempFile("fms", null, FMSApplication.appContext().getCacheDir());
                    InputStream httpIn  = response.body().byteStream();
                    BufferedInputStream httpBufferedIn = new BufferedInputStream(httpIn);

                    BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(tempFile));
                    byte[] httpBuffer = new byte[1024];
                    int bytesRead;
                    while((bytesRead = httpBufferedIn.read(httpBuffer)) != -1) {
                        fileOut.write(httpBuffer, 0, bytesRead);
                        fileOut.flush();
                    }
                    httpBufferedIn.close();
                    fileOut.close();
                    httpIn.close();

                    String[] whereArgs = { request.urlString() };
                    Cursor destinationURLCursor = database.rawQuery("select distinct destinationURL from active_downloads where sourceURL = ?", whereArgs);
                    if (destinationURLCursor.moveToFirst()) {
                        do {
                            Uri destinationURL = Uri.parse(destinationURLCursor.getString(0));
                            // Only file-scheme destinations are written; a row with another scheme
                            // gets nothing written, yet its row is deleted and the source still
                            // reports success. A destination without a scheme throws here, which
                            // fails the whole download.
                            if (destinationURL.getScheme().equals("file")) {
                                File destinationFile = new File(destinationURL.getPath());
                                // An existing destination is deleted and rewritten from the temp
                                // file rather than appended to.
                                if (destinationFile.exists()) {
                                    destinationFile.delete();
                                }
                                destinationFile.getParentFile().mkdirs();

                                InputStream fileIn  = new FileInputStream(tempFile);
                                BufferedInputStream fileBufferedIn = new BufferedInputStream(fileIn);

                                BufferedOutputStream destinationFileOut = new BufferedOutputStream(new FileOutputStream(destinationFile));
                                while((bytesRead = fileBufferedIn.read(httpBuffer)) != -1) {
                                    destinationFileOut.write(httpBuffer, 0, bytesRead);
                                    destinationFileOut.flush();
                                }
                                fileBufferedIn.close();
                                destinationFileOut.close();
                                fileIn.close();
                            }
                            // Only the rows this fetch served are deleted.
                            database.execSQL("delete from active_downloads where sourceURL = ? and destinationURL = ?",
                                    new String[] { request.urlString(), destinationURLCursor.getString(0) });
                        } while (destinationURLCursor.moveToNext());
                    }
                    destinationURLCursor.close();
                    tempFile.delete();

                    // Locked so moving leftover rows and swapping callbacks cannot interleave with
                    // addDownloads or queueNewDownloads.
                    synchronized (FMSDownloadManager.this) {
                        // Rows added for this source after its destinations were read go back to the
                        // queue, so the pass below fetches them again.
                        database.execSQL("insert into downloads (" + databaseColumns + ") select " + databaseColumns + " from active_downloads where sourceURL = ?", whereArgs);
                        database.execSQL("delete from active_downloads where sourceURL = ?", whereArgs);

                        DownloadState downloadState = downloads.get(request.urlString());
                        if (downloadState != null) {
                            // Each callback gets downloadedHandler then completionHandler, on this
                            // background thread, once: a later download of the source has its own.
                            ArrayList<FMSDownloadManagerSimpleCallbackHandler> callbacks = downloadState.callbacks;
                            downloadState.callbacks = new ArrayList<>();
                            // Clearing request lets the queueNewDownloads call at the end start a
                            // fresh fetch for any rows moved back above.
                            downloadState.request = null;
                            for (FMSDownloadManagerSimpleCallbackHandler callbackHandler : callbacks ) {
                                callbackHandler.downloadedHandler();
                                callbackHandler.completionHandler();
                            }
                        }
                    }
                } else {
                    response.body().close();
                    // Closing the body releases the connection before the failure is raised into
                    // the catch below.
                    throw new IOException("Download failed with status " + response.code() + ": " + request.urlString());
                }
            } catch (Exception e) {
                // Any failure, including one partway through copying, lands here; destination rows
                // already served were deleted in the loop, and the rest are removed below.
                e.printStackTrace();
                synchronized (FMSDownloadManager.this) {
                    // A failed download is dropped, so it no longer counts as active; adding it again
                    // fetches it anew.
                    database.execSQL("delete from active_downloads where sourceURL = ?", new String[] { request.urlString() });
                    DownloadState downloadState = downloads.get(request.urlString());
                    if (downloadState != null) {
                        ArrayList<FMSDownloadManagerSimpleCallbackHandler> callbacks = downloadState.callbacks;
                        downloadState.callbacks = new ArrayList<>();
                        downloadState.request = null;
                        for (FMSDownloadManagerSimpleCallbackHandler callbackHandler : callbacks ) {
                            callbackHandler.exceptionHandler(e);
                        }
                    }
                }
            }
            // Runs after every fetch, success or failure, so freed slots and returned rows are
            // picked up; the call takes the instance lock through the synchronized method.
            sharedDownloadManager().queueNewDownloads();
        }).start();
    }
}
