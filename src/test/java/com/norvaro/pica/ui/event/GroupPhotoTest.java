/*
 * Creates a group and uses a second account to read the group record from the server. The test
 * answers the camera request by writing a JPEG to the requested output path and runs the crop
 * screen itself. It then waits until the record's photo hash is set and the photo is served as
 * image/jpeg. Removing the photo must clear the hash, stop the photo being served and delete the
 * temporary file. MediaScanner is registered under the MediaStore authority before the camera
 * step, so media-store calls made during the flow have a provider to reach.
 */
package com.norvaro.pica.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.net.Uri;
import android.provider.MediaStore;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.ui.PhotoCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

/** The admin changes the group photo with the camera, then removes it. */
@RunWith(RobolectricTestRunner.class)
public class GroupPhotoTest extends EventScreens {

    @Test
    public void theAdminChangesThenRemovesTheGroupPhoto() throws Exception {
        String number = Stubs.newNumber();
        Activity main = SignedIn.main(number, "Khulan");
        StudentEventGroupProfileActivity profile = EventDriver.createGroup(main, "Ravens");
        String gid = profile.myGroupInfo.myGroupID;
        // Reading the record as another account shows what the server holds, not what the user's
        // client cached.
        Peer other = Peer.register(Stubs.newNumber(), "Other");
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

        profile.imgBgProfile.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The shot is an 800×600 RGB JPEG written where EXTRA_OUTPUT points, with parent
        // directories created first, as a camera would do.
        BufferedImage shot = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        shot.getGraphics().setColor(Color.ORANGE);
        shot.getGraphics().fillRect(0, 0, 800, 600);
        File out = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        out.getParentFile().mkdirs();
        ImageIO.write(shot, "jpg", out);
        // The result carries null data, so only the file at the output path holds the shot.
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // A successful capture makes the profile start cropping for a result. The test starts
        // PhotoCropActivity from that intent, presses OK and hands its result code and intent
        // back.
        ShadowActivity.IntentForResult cropping = shadowOf(profile).getNextStartedActivityForResult();
        PhotoCropActivity crop = (PhotoCropActivity) AppDriver.start(cropping.intent);
        crop.findViewById(R.id.btn_ok).performClick();
        shadowOf(profile).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The upload and record update are asynchronous, so the test waits up to 30 s for a
        // non-empty profilehash.
        AppDriver.waitUntil("the new hash in the group record", 30000, () -> hash(other, number).length() > 0);
        assertEquals("image/jpeg", photoType(gid));

        profile.imgBgProfile.performClick();
        // The photo dialog's remove option clears the photo without any new shot.
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_remove).performClick();
        AppDriver.waitUntil("the hash cleared", 30000, () -> hash(other, number).isEmpty());
        // Once removed, the photo request no longer answers 200, so photoType returns null.
        assertNull(photoType(gid));
        assertFalse(new File(com.norvaro.pica.global.GlobalConstrants.AVATAR_DIR_PATH + "mygroupprofile_photo_tmp").exists());
    }

    /** The device's media scanner: Android has it scan the camera's output file (target SDK below 30). */
    public static class MediaScanner extends ContentProvider {
        /**
         * The path is returned as a file Uri under EXTRA_STREAM, and it is the only call handled.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        /**
         * Returning true makes the provider usable; the remaining operations return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Any failure of the query is rethrown as an AssertionError, so a wait on this hash fails the
     * test at once.
     */
    private static String hash(Peer peer, String number) {
        try {
            return EventDriver.event(peer, "s_event_groupinfo_by_member", "phone", "976" + number).get("profilehash");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The content type the web stand-in serves for the group's photo, null when it has none. */
    private static String photoType(String gid) throws Exception {
        // The medium-size photo is requested for the user name "group" followed by the id. Any
        // status other than 200 means no photo.
        HttpURLConnection c = (HttpURLConnection) new URL("http://test.messenger.example/YOUR_SECRET_PATH/getphoto.php?username=group" + gid + "&type=medium").openConnection();
        if (c.getResponseCode() != 200) {
            return null;
        }
        // The body is read in full before the content type is reported.
        try (InputStream in = c.getInputStream()) {
            in.readAllBytes();
        }
        return c.getContentType();
    }
}
