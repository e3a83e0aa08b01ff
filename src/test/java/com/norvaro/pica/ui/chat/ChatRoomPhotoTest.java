/*
 * Covers photo messages in a chat room end to end. JPEGs written into the DCIM folder of emulated
 * external storage are returned to the room's album pick and pass through the edit screen. There
 * they are compressed, uploaded and sent to the peer as an http link ending in ?type(1), whose
 * bytes the test downloads and checks. Other tests cover a received link being downloaded and
 * opened in the image viewer, several picks going through one edit pager, and files shared from
 * another app's provider going through the friend chooser. One test takes the network away so the
 * upload fails, then retries it from the row's button.
 */
package com.norvaro.pica.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.ChatRooms;
import com.norvaro.pica.Friends;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.ui.ChatRoomActivity;
import com.norvaro.pica.ui.ShowImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A photo from the album, given a quality, is uploaded and sent; the other side downloads and shows it;
 * several photos are picked at once; photos shared from another app are sent to the friend chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomPhotoTest {

    @After
    public void leaveTheChatRooms() {
        ChatRooms.closeAll();
    }

    /** A photo of that size in the album. */
    private static File photo(String name, int width, int height) throws Exception {
        // A name may include a subfolder, as in the sharing test, which is why the parent
        // directories are created first.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        photo.getParentFile().mkdirs();
        // A blank RGB image of the given size is enough, since the tests only compare widths,
        // shapes and bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        return photo;
    }

    /** Picks a 640x480 photo from the album, chooses High quality and sends it; the chat room is left in the background. */
    private static void pickPhoto(ChatRoomActivity room) throws Exception {
        File photo = photo("steppe.jpg", 640, 480);
        ChatRooms.menu(room, R.string.choose_from_album);
        ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        // The plain started-activity queue is popped too, so the next getNextStartedActivity
        // returns the edit screen started after the pick result.
        shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The room is paused while the picker would be in front, and the caller resumes it after
        // the edit screen finishes.
        ChatRooms.pause(room);
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Activity edit = AppDriver.start(shadowOf(room).getNextStartedActivity());
        edit.findViewById(R.id.high_check).performClick();
        edit.findViewById(R.id.done_button).performClick();
        // The edit screen finishes once compression is done, so finishing is polled for up to ten
        // seconds.
        ChatRooms.waitUntil("the photo compressed", 10000, edit::isFinishing);
    }

    /** The body of the sent photo's message: its state prefix and path. */
    private static String photoBody(Activity room) {
        // Own messages (type 0) with a mime type are the photo rows; the first one's body is
        // returned, or an empty string when there is none.
        try (Cursor c = room.getContentResolver().query(Imps.Messages.CONTENT_URI, new String[] {"body"},
                "type=0 AND mime_type IS NOT NULL", null, null)) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    @Test
    public void aPhotoOfTheChosenQualityIsUploadedSentAndDownloadedByTheOtherSide() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Bat");
        String me = DatabaseUtils.getUserPhone(main.getContentResolver()) + "@chat.messenger.example";
        Peer anu = Peer.register(Stubs.newNumber(), "Anu");
        anu.send(me, "Send me a photo");
        ChatRoomActivity room = ChatRooms.open(main, "Send me a photo");

        pickPhoto(room);
        ChatRooms.resume(room);
        // While the upload runs, the body starts with upload or will_upload, and the wait ends
        // once it has neither prefix.
        ChatRooms.waitUntil("the photo uploaded", 20000, () -> !photoBody(room).matches("(will_)?upload.*"));
        String body = anu.nextMessage(10000);
        byte[] uploaded = sent(body);
        // High quality keeps the 640-pixel width, so the uploaded photo was not scaled down.
        assertTrue(ImageIO.read(new ByteArrayInputStream(uploaded)).getWidth() == 640);

        // Echoing the same link back makes the room receive a photo message that points at the
        // uploaded file.
        anu.send(me, body);
        final ListView messages = ChatRooms.messages(room);
        // Three rows are expected: the peer's text, the sent photo, and the received photo at
        // index 2.
        ChatRooms.waitUntil("the received photo", 10000, () -> messages.getChildCount() == 3);
        messages.getChildAt(2).findViewById(R.id.btnMediaDownload).performClick();
        // The thumbnail is clicked on every poll, and the wait ends only when a click starts an
        // activity, which the test takes to mean the download is done.
        ChatRooms.waitUntil("the photo downloaded", 20000, () -> {
            messages.getChildAt(2).findViewById(R.id.media_thumbnail).performClick();
            return shadowOf(room).peekNextStartedActivity() != null;
        });
        Intent show = shadowOf(room).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), show.getComponent().getClassName());
        // The downloaded file must equal the uploaded bytes exactly.
        assertArrayEquals(uploaded, Files.readAllBytes(new File(show.getStringExtra("filePath")).toPath()));
        AppDriver.start(show);
        anu.close();
    }

    /** The bytes of the photo a sent message's body links to. */
    private static byte[] sent(String body) throws Exception {
        // The body must end in ?type(1), and everything from the first ? onward is cut off before
        // the file is fetched, so a body of the form X?type(1) is read from X.
        assertTrue(body, body.matches("http://.*\\?type\\(1\\)"));
        try (InputStream in = new URL(body.substring(0, body.indexOf('?'))).openStream()) {
            return in.readAllBytes();
        }
    }

    private static int sentWidth(String body) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(sent(body))).getWidth();
    }

    @Test
    public void severalPhotosPickedAtOnceAreEachSent() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Bat");
        Peer anu = Peer.register(Stubs.newNumber(), "Anu");
        anu.send(DatabaseUtils.getUserPhone(main.getContentResolver()) + "@chat.messenger.example", "Photos?");
        ChatRoomActivity room = ChatRooms.open(main, "Photos?");
        // The two picks have different widths, so each sent photo can be told apart by its width
        // alone.
        ClipData picked = ClipData.newRawUri(null, Uri.fromFile(photo("wide.jpg", 640, 480)));
        picked.addItem(new ClipData.Item(Uri.fromFile(photo("tall.jpg", 300, 400))));
        ChatRooms.menu(room, R.string.choose_from_album);
        ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        shadowOf(room).getNextStartedActivity();
        // The album pick must allow multiple selection, and the two photos come back in the
        // result's clip data rather than its data URI.
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ChatRooms.pause(room);
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, result);
        Activity edit = AppDriver.start(shadowOf(room).getNextStartedActivity());
        // The pager has one page per picked photo, and done is pressed here without choosing a
        // quality.
        assertEquals(2, ((ViewPager) edit.findViewById(R.id.pager)).getAdapter().getCount());
        edit.findViewById(R.id.done_button).performClick();
        ChatRooms.waitUntil("the photos compressed", 10000, edit::isFinishing);
        ChatRooms.resume(room);
        // sentPhotos only counts bodies that start with /, so this waits until both rows have
        // reached that state.
        ChatRooms.waitUntil("both photos uploaded", 20000, () -> sentPhotos(room).size() == 2);
        // The order in which the two uploads reach the peer is not fixed, so the widths are
        // compared as a set.
        assertEquals(new HashSet<>(Arrays.asList(640, 300)),
                new HashSet<>(Arrays.asList(sentWidth(anu.nextMessage(20000)), sentWidth(anu.nextMessage(20000)))));
        // the sender sees both photos
        final ListView messages = ChatRooms.messages(room);
        ChatRooms.waitUntil("the sent photos shown", 10000, () -> {
            int shown = 0;
            for (int i = 0; i < messages.getChildCount(); i++) {
                ImageView thumb = messages.getChildAt(i).findViewById(R.id.media_thumbnail);
                // A thumbnail counts only when it is shown and has a drawable set, so an empty
                // placeholder does not count.
                if (thumb.isShown() && thumb.getDrawable() != null) shown++;
            }
            return shown == 2;
        });
        anu.close();
    }

    /** Another app's file provider: of the asked columns only the openable ones (no file path), and the stream. */
    public static class SharingApp extends ContentProvider {
        private static File file(Uri uri) {
            // A URI path such as /a/photo.jpg maps to DCIM/a/photo.jpg under external storage.
            return new File(Environment.getExternalStorageDirectory(), "DCIM" + uri.getPath());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Arrays.asList throws on a null projection, so callers of this provider must name the
            // columns they want.
            List<String> columns = new ArrayList<>(Arrays.asList(projection));
            columns.retainAll(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
            MatrixCursor c = new MatrixCursor(columns.toArray(new String[0]));
            MatrixCursor.RowBuilder row = c.newRow();
            for (String column : columns) {
                // SIZE gets the file length and every other kept column gets the file name, so
                // both shared files report the name photo.jpg.
                row.add(column.equals(OpenableColumns.SIZE) ? file(uri).length() : file(uri).getName());
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The remaining answers are fixed: every URI is a JPEG, and inserts, deletes and updates
         * change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** The path and thumbnail of each uploaded photo the user sent, oldest first. */
    private static List<String[]> sentPhotos(Activity screen) {
        List<String[]> photos = new ArrayList<>();
        try (Cursor c = screen.getContentResolver().query(Imps.Messages.CONTENT_URI, new String[] {"body", "quote"},
                "type=0 AND mime_type IS NOT NULL AND body LIKE '/%'", null, "date")) {
            while (c.moveToNext()) {
                photos.add(new String[] {c.getString(0), c.getString(1)});
            }
        }
        return photos;
    }

    @Test
    public void photosSharedFromAnotherAppUnderOneNameAreEachSentToTheChosenFriend() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Bat");
        Peer anu = Friends.add(main, "Anu");
        // Both files share the name photo.jpg in different folders, so the test also checks that
        // the second copy does not replace the first.
        File[] shared = {photo("a/photo.jpg", 320, 240), photo("b/photo.jpg", 240, 320)};
        // Registers the provider under the authority the share URIs use.
        Robolectric.setupContentProvider(SharingApp.class, "com.example.gallery.files");
        for (File photo : shared) {
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("content://com.example.gallery.files/" + photo.getParentFile().getName() + "/photo.jpg"));
            // The share intent is resolved against the app's manifest to find the activity that
            // handles image sends, and that class is then started explicitly.
            ActivityInfo handler = main.getPackageManager().resolveActivity(share, 0).activityInfo;
            // The handler leads on to the friend chooser, which must list only the one added
            // friend.
            Activity choose = AppDriver.follow(AppDriver.start(share.setClassName(handler.packageName, handler.name)));
            ListView friends = choose.findViewById(R.id.listView);
            assertEquals(Arrays.asList("Anu"), AppDriver.texts(friends));
            friends.performItemClick(friends.getChildAt(0), 0, friends.getItemIdAtPosition(0));
            ChatRooms.follow(choose);
            // Sent photos accumulate, so the first share waits for one uploaded row and the second
            // for two.
            int uploaded = photo == shared[0] ? 1 : 2;
            ChatRooms.waitUntil("the photo uploaded", 20000, () -> sentPhotos(main).size() == uploaded);
            assertArrayEquals(Files.readAllBytes(photo.toPath()), sent(anu.nextMessage(10000)));
        }
        // each keeps its own copy and thumbnail: the first wide, the second tall
        List<String[]> photos = sentPhotos(main);
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Files.readAllBytes(shared[i].toPath()), Files.readAllBytes(new File(photos.get(i)[0]).toPath()));
            BufferedImage thumb = ImageIO.read(new File(photos.get(i)[1]));
            // For i == 0 the thumbnail must be wider than tall, from the 320x240 photo, and for i
            // == 1 taller than wide, from the 240x320 photo.
            assertEquals(i == 0, thumb.getWidth() > thumb.getHeight());
        }
        anu.close();
    }

    @Test
    public void aPhotoThatCantBeUploadedOfflineIsSentByItsRetryButton() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Bat");
        Peer anu = Peer.register(Stubs.newNumber(), "Anu");
        anu.send(DatabaseUtils.getUserPhone(main.getContentResolver()) + "@chat.messenger.example", "Photo?");
        ChatRoomActivity room = ChatRooms.open(main, "Photo?");
        ConnectivityManager cm = (ConnectivityManager) room.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network reads as offline, and the earlier info is kept so it can be
        // restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        pickPhoto(room);
        ChatRooms.resume(room);
        final ListView messages = ChatRooms.messages(room);
        ChatRooms.waitUntil("the photo's row", 10000, () -> messages.getChildCount() == 2
                && messages.getChildAt(1).findViewById(R.id.btnMediaDownload).getVisibility() == View.VISIBLE);
        assertEquals(room.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // Nothing may reach the peer while the device is offline.
        assertNull(anu.nextMessage(1000));

        shadowOf(cm).setActiveNetworkInfo(online);
        messages.getChildAt(1).findViewById(R.id.btnMediaDownload).performClick();
        // This wait only runs until the body stops starting with upload.
        ChatRooms.waitUntil("the photo uploaded", 20000, () -> !photoBody(room).startsWith("upload"));
        String body = anu.nextMessage(10000);
        assertTrue(body, body.matches("http://.*\\?type\\(1\\)"));
        anu.close();
    }
}
