/*
 * Robolectric tests that pin rules of several classes directly: the Douyin QR downloader's checks
 * on address, HTTP status, content type, size and image signature; the menu's two-column hit grid;
 * the floating ball's snapping and menu placement; the press snapshot's matching; and the pending
 * capture queue's order, file removal and upgrade from a version 1 database. The downloader is fed
 * canned HttpURLConnection answers built by serving, and both queue tests open the store on the
 * Robolectric application.
 */
package online.ellabex.label.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs that the job tests do not reach on their own. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * An address on the picture host under /aweme-qrcode/ that the first test expects to download.
     */
    private static final String QR = "https://p3.douyinpic.com/aweme-qrcode/a.png";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0};
    /**
     * JPEG start bytes. Served as image/png they are refused, yet validImageSignature accepts them
     * for image/jpeg, so the content must match the declared type.
     */
    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0};

    /**
     * Every connection the downloader asks for answers with this status, content type, declared
     * length and body, and connect and disconnect do nothing. A length of -1 is how
     * HttpURLConnection reports an unknown Content-Length.
     */
    private static DouyinQrDownloader serving(int status, String type, int length, byte[] body) {
        return new DouyinQrDownloader(url -> new HttpURLConnection(url) {
            @Override public int getResponseCode() { return status; }
            @Override public String getContentType() { return type; }
            @Override public int getContentLength() { return length; }
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        });
    }

    /**
     * fail throws AssertionError, not IOException, so a download that wrongly succeeds is not
     * swallowed by the catch. A refusal passes only when its message matches exactly.
     */
    private static void refused(DouyinQrDownloader downloader, String address, String message) {
        try {
            downloader.download(address);
            fail("accepted " + address);
        } catch (IOException refusal) {
            assertEquals(message, refusal.getMessage());
        }
    }

    @Test
    public void qrDownloadChecksStatusTypeSizeAndSignature() throws Exception {
        // "Image/PNG; charset=x" is accepted and the body comes back unchanged, so the type check
        // ignores case and parameters.
        assertArrayEquals(PNG, serving(200, "Image/PNG; charset=x", PNG.length, PNG).download(QR));
        // A 302 is refused, not treated as success, and its message carries the status code.
        refused(serving(302, "image/png", -1, PNG), QR, "抖音二维码图片请求失败（HTTP 302）");
        refused(serving(200, "text/html", -1, PNG), QR, "抖音二维码图片格式不受支持");
        // Size is refused two ways: from a declared Content-Length one byte over MAX_IMAGE_BYTES,
        // and, with the length unknown, from a body of MAX_IMAGE_BYTES + 1 bytes actually read.
        refused(serving(200, "image/png", DouyinQrDownloader.MAX_IMAGE_BYTES + 1, PNG), QR, "抖音二维码图片大小异常");
        refused(serving(200, "image/png", -1, new byte[DouyinQrDownloader.MAX_IMAGE_BYTES + 1]), QR, "抖音二维码图片大小异常");
        // An empty body with unknown length gets its own message rather than the size or signature
        // one.
        refused(serving(200, "image/png", -1, new byte[0]), QR, "抖音二维码图片为空");
        refused(serving(200, "image/png", -1, JPEG), QR, "抖音二维码图片内容校验失败");
        assertTrue(DouyinQrDownloader.validImageSignature(JPEG, "image/jpeg"));
        // WebP needs RIFF at the start and WEBP at offset 8; the same RIFF header followed by WAVE
        // fails.
        assertTrue(DouyinQrDownloader.validImageSignature("RIFF\0\0\0\0WEBP".getBytes(), "image/webp"));
        assertFalse(DouyinQrDownloader.validImageSignature("RIFF\0\0\0\0WAVE".getBytes(), "image/webp"));
    }

    @Test
    public void qrAddressMustBeHttpsOnDouyinPictureHost() throws Exception {
        // This connection would serve a valid PNG, so each refusal in the loop comes from the
        // address check alone.
        DouyinQrDownloader downloader = serving(200, "image/png", -1, PNG);
        // Refused in turn: plain http, a host that merely ends in the domain name, a path outside
        // /aweme-qrcode/, a user part before the host, and port 8443.
        for (String address : new String[]{"http://p3.douyinpic.com/aweme-qrcode/a.png",
                "https://xdouyinpic.com/aweme-qrcode/a.png", "https://p3.douyinpic.com/avatar/a.png",
                "https://u@p3.douyinpic.com/aweme-qrcode/a.png", "https://p3.douyinpic.com:8443/aweme-qrcode/a.png"}) {
            refused(downloader, address, "抖音二维码地址来源校验失败");
        }
        // A lone space counts as an empty address and has a message separate from the source
        // check.
        refused(downloader, " ", "抖音二维码地址为空");
        // The bare domain with an explicit :443 is accepted, unlike :8443 above.
        assertNotNull(DouyinQrDownloader.trustedUrl("https://douyinpic.com:443/aweme-qrcode/a.png"));
    }

    @Test
    public void menuHitTargetsFollowTheTwoColumnGrid() {
        // Rows round up, so 5 buttons in two columns take 3 rows; a negative count gives 0 rows.
        assertEquals(3, GenieHitTarget.rowCount(5));
        assertEquals(0, GenieHitTarget.rowCount(-2));
        // Density 2, width 600: buttons 265 px wide from x 28, rows 120 px high from y 196.
        assertEquals(0, GenieHitTarget.index(30, 210, 600, 2f));
        // x 330 falls in the right column, index 1 of the first row.
        assertEquals(1, GenieHitTarget.index(330, 210, 600, 2f));
        // x 300 lies past the left button's end at 28 + 265 = 293 and before the right column, so
        // it hits nothing.
        assertEquals(-1, GenieHitTarget.index(300, 210, 600, 2f));
        // y 198 is past the grid's 196 top yet hits nothing, while 210 hits.
        assertEquals(-1, GenieHitTarget.index(30, 198, 600, 2f));
        // y 330 is 14 px into the second row's band (196 + 120 = 316) and misses, as 198 did in
        // the first row; y 360 hits index 2, the second row's left button.
        assertEquals(-1, GenieHitTarget.index(30, 330, 600, 2f));
        assertEquals(2, GenieHitTarget.index(30, 360, 600, 2f));
        // With an explicit top and button count, the same point hits index 6 when there are 7
        // buttons and nothing when there are 6, so a cell past the last button is no target.
        assertEquals(6, GenieHitTarget.index(30, 680, 600, 2f, 196f, 7));
        assertEquals(-1, GenieHitTarget.index(30, 680, 600, 2f, 196f, 6));
    }

    @Test
    public void ballSnapsAndMenuStaysOnScreenBesideIt() {
        // With a 120 px ball on a 1080 px screen, x 500 snaps to the right edge 1080 - 120 = 960
        // and x 400 to the left edge 0.
        assertEquals(960, GenieGeometry.nearestSideX(500, 120, 1080));
        assertEquals(0, GenieGeometry.nearestSideX(400, 120, 1080));
        // A ball wider than the screen snaps to 0.
        assertEquals(0, GenieGeometry.nearestSideX(10, 1200, 1080));
        // With the anchor at y 572, the menu sits at the 24 px margin on both axes and is not
        // marked near the top.
        GenieGeometry.Geometry low = GenieGeometry.geometry(564, 572, 136, 540, 690, 68, 24, 720, 1280);
        assertEquals(24f, low.menuX, 0f);
        assertEquals(24f, low.menuY, 0f);
        assertFalse(low.anchorNearTop);
        GenieGeometry.Geometry high = GenieGeometry.geometry(564, 1000, 136, 540, 690, 68, 24, 720, 1280);
        // Moving the anchor down to y 1000 moves the menu down to 1068 - 758 = 310 instead of the
        // margin.
        assertEquals(1068f - 758f, high.menuY, 0f);
        assertTrue(GenieGeometry.geometry(564, 20, 136, 540, 690, 68, 24, 720, 1280).anchorNearTop);
        // Even this extreme case at the origin leaves menuX at the 24 px margin.
        assertEquals(24f, GenieGeometry.geometry(0, 0, 10, 800, 100, 0, 24, 720, 1280).menuX, 0f);
        // The ease-in-out curve passes through 0.5 at its midpoint, and snapEase reaches 1 at the
        // end.
        assertEquals(0.5f, GenieGeometry.cubicEaseInOut(0.5f), 1e-6f);
        assertEquals(1f, GenieGeometry.snapEase(1f), 1e-6f);
    }

    @Test
    public void pressSnapshotMatchesOnlyItsOwnButtonActionAndTask() {
        // create gives null for a first argument equal to the third (6 of 6), a second argument of
        // 8, or a blank task id.
        assertNull(GenieActionPressSnapshot.create(6, 1, 6, "t", "v"));
        assertNull(GenieActionPressSnapshot.create(0, 8, 6, "t", "v"));
        assertNull(GenieActionPressSnapshot.create(0, 1, 6, " ", "v"));
        GenieActionPressSnapshot press = GenieActionPressSnapshot.create(4, 5, 6, "t", "v");
        // matches takes its arguments in a different order from create: create(4, 5, 6, ...)
        // matches (4, 6, 5, ...), and changing either middle value or the last string breaks the
        // match.
        assertTrue(press.matches(4, 6, 5, "t", "v"));
        assertFalse(press.matches(4, 4, 5, "t", "v"));
        assertFalse(press.matches(4, 6, 4, "t", "v"));
        assertFalse(press.matches(4, 6, 5, "t", "v2"));
        // An equal snapshot made separately is not the active instance, so isActiveInstance
        // compares identity, not values.
        assertFalse(press.isActiveInstance(GenieActionPressSnapshot.create(4, 5, 6, "t", "v")));
    }

    @Test
    public void pendingQueueKeepsOrderAndRemovesFilesAndKeepsRequestIds() throws Exception {
        PendingStore store = new PendingStore(RuntimeEnvironment.getApplication());
        File first = File.createTempFile("first", ".png");
        PendingStore.PendingCapture older = store.add("a", "{}", "submit", 1, "create", null, first, false, "r1");
        // The pause gives the second row a later created_at, so the list order below is decided
        // rather than tied within one millisecond.
        Thread.sleep(3);
        store.add("b", "{}", "return", 4, "update", "9", File.createTempFile("second", ".png"), false, "r2");
        store.markAdvanced(older.id);
        List<PendingStore.PendingCapture> rows = store.list();
        assertEquals("a", rows.get(0).assignmentId);
        assertTrue(rows.get(0).advanced);
        // A null price is stored and read back as "".
        assertEquals("", rows.get(0).price);
        assertFalse(rows.get(1).advanced);
        assertEquals("r1", rows.get(0).requestId);
        // The third capture reuses request id r1.
        store.add("c", "{}", "submit", 1, "create", "", File.createTempFile("third", ".png"), false, "r1");
        store.remove(older);
        // Removing a capture also deletes its image file.
        assertFalse(first.exists());
        assertEquals(2, store.list().size());
        store.close();
    }

    @Test
    public void versionOneQueueGainsEmptyPrices() {
        // The database file that PendingStore opens, built here by hand in its old layout.
        File path = RuntimeEnvironment.getApplication().getDatabasePath("android_capture_queue.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The version 1 table has no price column.
        old.execSQL("CREATE TABLE pending_captures (id TEXT PRIMARY KEY, assignment_id TEXT NOT NULL,"
                + " task_json TEXT NOT NULL, action TEXT NOT NULL, selection INTEGER NOT NULL,"
                + " operation TEXT NOT NULL, file_path TEXT NOT NULL, request_id TEXT NOT NULL,"
                + " advanced INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL)");
        old.execSQL("INSERT INTO pending_captures VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"r", "a", "{}", "submit", 1, "create", "/x", "q", 1, 5});
        // Marking the file as version 1 makes PendingStore upgrade it when it opens the file.
        old.setVersion(1);
        old.close();
        PendingStore store = new PendingStore(RuntimeEnvironment.getApplication());
        // The row written before the upgrade reads back with an empty price.
        assertEquals("", store.list().get(0).price);
        store.close();
    }
}
