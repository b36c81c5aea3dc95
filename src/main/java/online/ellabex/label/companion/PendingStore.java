/*
 * Keeps a persistent SQLite queue of pending capture uploads, each row pointing at an image file
 * on disk. add records a capture with its task snapshot and chosen action, and list returns them
 * oldest first for processing. markAdvanced flags a row in place, and remove deletes both the row
 * and its file. PendingCapture is the immutable row form, converting to ContentValues for inserts
 * and back from a Cursor.
 */
package online.ellabex.label.companion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class PendingStore extends SQLiteOpenHelper {

    PendingStore(Context context) {
        // Schema version 2; opening a version 1 database runs onUpgrade to add the price column.
        super(context, "android_capture_queue.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE pending_captures ("
                + "id TEXT PRIMARY KEY,"
                + "assignment_id TEXT NOT NULL,"
                + "task_json TEXT NOT NULL,"
                + "action TEXT NOT NULL,"
                + "selection INTEGER NOT NULL,"
                + "operation TEXT NOT NULL,"
                + "price TEXT NOT NULL DEFAULT '',"
                + "file_path TEXT NOT NULL,"
                + "request_id TEXT NOT NULL,"
                + "advanced INTEGER NOT NULL DEFAULT 0,"
                + "created_at INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // An existing table cannot gain a NOT NULL column without a default, so old rows get
            // an empty price.
            database.execSQL("ALTER TABLE pending_captures ADD COLUMN price TEXT NOT NULL DEFAULT ''");
        }
    }

    PendingCapture add(
            String assignmentId,
            String taskJson,
            String action,
            int selection,
            String operation,
            String price,
            File file,
            boolean advanced,
            String requestId
    ) {
        // Null prices are stored as empty strings to satisfy the NOT NULL column. The timestamp
        // set here later drives list ordering.
        PendingCapture capture = new PendingCapture(
                UUID.randomUUID().toString(),
                assignmentId,
                taskJson,
                action,
                selection,
                operation,
                price == null ? "" : price,
                file.getAbsolutePath(),
                requestId,
                advanced,
                System.currentTimeMillis()
        );
        // Throws on a constraint failure, such as a missing NOT NULL value, instead of silently
        // returning -1.
        getWritableDatabase().insertOrThrow("pending_captures", null, capture.values());
        return capture;
    }

    List<PendingCapture> list() {
        List<PendingCapture> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(
                "pending_captures",
                null,
                null,
                null,
                null,
                null,
                "created_at ASC")) {
            // Rows come back oldest first by created_at; an empty table yields an empty list.
            while (cursor.moveToNext()) {
                items.add(PendingCapture.from(cursor));
            }
        }
        return items;
    }

    void markAdvanced(String id) {
        ContentValues values = new ContentValues();
        values.put("advanced", 1);
        // Updates nothing if no row has this id.
        getWritableDatabase().update("pending_captures", values, "id = ?", new String[]{id});
    }

    void remove(PendingCapture capture) {
        // The row is deleted before the file. If the file is already gone or is not a regular
        // file, only the row is removed.
        getWritableDatabase().delete("pending_captures", "id = ?", new String[]{capture.id});
        File file = new File(capture.filePath);
        if (file.isFile()) {
            file.delete();
        }
    }

    static final class PendingCapture {
        final String id;
        final String assignmentId;
        final String taskJson;
        final String action;
        final int selection;
        final String operation;
        final String price;
        final String filePath;
        final String requestId;
        final boolean advanced;
        final long createdAt;

        PendingCapture(
                String id,
                String assignmentId,
                String taskJson,
                String action,
                int selection,
                String operation,
                String price,
                String filePath,
                String requestId,
                boolean advanced,
                long createdAt
        ) {
            this.id = id;
            this.assignmentId = assignmentId;
            this.taskJson = taskJson;
            this.action = action;
            this.selection = selection;
            this.operation = operation;
            this.price = price;
            this.filePath = filePath;
            this.requestId = requestId;
            this.advanced = advanced;
            this.createdAt = createdAt;
        }

        ContentValues values() {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("assignment_id", assignmentId);
            values.put("task_json", taskJson);
            values.put("action", action);
            values.put("selection", selection);
            values.put("operation", operation);
            values.put("price", price);
            values.put("file_path", filePath);
            values.put("request_id", requestId);
            // SQLite has no boolean type, so the flag is stored as 1 or 0; from reads only 1 as
            // true.
            values.put("advanced", advanced ? 1 : 0);
            values.put("created_at", createdAt);
            return values;
        }

        /**
         * Looks columns up by name, so it throws IllegalArgumentException if the cursor lacks any
         * of them.
         */
        static PendingCapture from(Cursor cursor) {
            return new PendingCapture(
                    cursor.getString(cursor.getColumnIndexOrThrow("id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("assignment_id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("task_json")),
                    cursor.getString(cursor.getColumnIndexOrThrow("action")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("selection")),
                    cursor.getString(cursor.getColumnIndexOrThrow("operation")),
                    cursor.getString(cursor.getColumnIndexOrThrow("price")),
                    cursor.getString(cursor.getColumnIndexOrThrow("file_path")),
                    cursor.getString(cursor.getColumnIndexOrThrow("request_id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("advanced")) == 1,
                    cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
            );
        }
    }
}
