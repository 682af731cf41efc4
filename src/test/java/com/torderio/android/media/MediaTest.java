/*
 * Checks the media gallery: online photos, local photos, viewing, sharing, deleting and taking a
 * picture with the camera. Setup registers a player, stores that player's session, starts the SDK
 * with no features, and empties the SDK's photo folder, so every test starts from a known gallery.
 * open() starts TordeRioActivity with dialog type MEDIA and flushes the main looper so the tab
 * fragments exist. The helpers then pull the online page and the local grid out of them. Photos
 * are real PNG files written with ImageIO, and native graphics mode lets the tests decode them and
 * compare their sizes.
 */
package com.torderio.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.torderio.android.DeviceMediaStore;
import com.torderio.android.TestBackend;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.upload.MediaUploader;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.util.AppConfig;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.home.SignInTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/** Media gallery jobs G1-G2: the host opens TordeRioActivity with DialogType MEDIA, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    /**
     * Robolectric's application for this test; the preferences, the content resolver and the
     * package manager all come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences session = AppPreferences.getInstance().init(app);
    /**
     * The registered player's access token, reused for the backend calls that make groups and
     * upload photos.
     */
    private String token;
    /**
     * The SDK's local photo folder for this package, taken from AppConfig's format string.
     */
    private File photoDir;
    /**
     * Set by open(); reads the activities the gallery starts and the fragments it adds.
     */
    private TordeRioActivity host;

    @Before
    public void startGame() throws Exception {
        TestBackend.start();
        // Installs the test's media store, which the last step of g1 asks for open cursors.
        DeviceMediaStore.install();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject[] reply = new JSONObject[1];
        // nanoTime makes the username unique, so each test gets a fresh player and an empty online
        // gallery.
        ApiClient.getInstance().init(game).register("test", "media" + System.nanoTime(), "pw", "mia@mail.test", "Mia",
                r -> reply[0] = r, e -> { throw new AssertionError(e); });
        TestBackend.await(() -> reply[0] != null);
        JSONObject t = reply[0].getJSONObject("data").getJSONObject("torderio");
        token = t.getString("access_token");
        session.setAccessToken(token);
        session.setUserId(t.getString("userId"));
        session.markLoggedIn();
        TordeRioSDK.getInstance().initTordeRioSDK(game, new String[0], "{}");
        // The SDK has started once its service start line shows up in the log.
        TestBackend.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> "Start SDK Service".equals(l.msg)));
        photoDir = new File(String.format(AppConfig.PHOTO_DIR_FORMAT, app.getPackageName()));
        File[] left = photoDir.listFiles();
        // Files left by an earlier test would be listed by the grid and break the exact path
        // assertions; listFiles gives null when the folder does not exist yet.
        for (int i = 0; left != null && i < left.length; i++) left[i].delete();
    }

    private MediaTabsFragment open() {
        Intent intent = new Intent(app, TordeRioActivity.class).putExtra("com.torderio.android.DialogType", "MEDIA");
        host = Robolectric.buildActivity(TordeRioActivity.class, intent).setup().get();
        // Runs the pending fragment transactions, so the MEDIA fragment and its tabs are attached
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (MediaTabsFragment) host.getFragmentManager().findFragmentByTag("MEDIA");
    }

    /**
     * Gives the first child page of the requested type and fails the test when the tab is not
     * shown.
     */
    private static <T> T page(MediaTabsFragment media, Class<T> type) {
        for (android.app.Fragment f : media.getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private static File png(File f, int side) throws Exception {
        // Writes a black square PNG of the given side, so a photo's width tells which file it came
        // from.
        ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    @Test
    public void g1_galleryListsOnlineAndLocalPhotos_viewsSharesAndDeletes() throws Exception {
        // Photos the player sent to a group of the companion app: 21, listed newest first in pages of 20.
        String group = TestBackend.call(token, "groups/create", "name=Trip").getString("topicId"), first = null, newest = null;
        // Uploads 21 photos to the group; after the loop, first holds the URL of the oldest and
        // newest that of the last.
        for (int i = 0; i < 21; i++) {
            newest = new JSONObject(MediaUploader.upload(png(File.createTempFile("online", ".png"), 4).getPath(), "image", token, group))
                    .getJSONObject("data").getString("url");
            if (first == null) first = newest;
        }
        photoDir.mkdirs();
        File other = png(new File(photoDir, "other.png"), 6);
        File local = png(new File(photoDir, "local.png"), 4);
        MediaTabsFragment media = open();
        Bitmap head = DrawableUtils.decodeBase64Bitmap(DaoManager.getInstance(app).getImageByName("head_media.png"));
        // The avatar must show the DAO's head_media.png, decoded from base64, pixel for pixel.
        assertTrue(head.sameAs(((BitmapDrawable) media.avatarView.getDrawable()).getBitmap()));
        OnlinePhotoFragment online = page(media, OnlinePhotoFragment.class);
        PhotoGridFragment grid = page(media, PhotoGridFragment.class);
        // The first page holds 20 of the 21 photos, newest first.
        TestBackend.await(() -> online.photos.size() == 20);
        assertEquals(newest, online.photos.get(0).getUrl());
        // Asks for the next page, which holds only the oldest photo.
        online.loadMore();
        TestBackend.await(() -> online.photos.size() == 21);
        assertEquals(first, online.photos.get(20).getUrl());
        // Compared as sets because the order of the local files is not fixed.
        assertEquals(Set.of(local.getAbsolutePath(), other.getAbsolutePath()), Set.copyOf(grid.photoPaths));
        // Each cell shows its own photo, decoded or from the thumbnail cache.
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < 2; i++) {
                ImageView thumb = SignInTest.find(grid.adapter.getView(i, null, null), ImageView.class);
                TestBackend.await(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null);
                // The two local files are 4 and 6 pixels wide, so a thumbnail from the wrong cell
                // gets the wrong width.
                int side = grid.photoPaths.get(i).equals(local.getAbsolutePath()) ? 4 : 6;
                assertEquals(side, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
            }

        // Tapping the first online photo adds the viewer fragment to the host.
        online.photoGrid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.getFragmentManager().findFragmentByTag("PHOTO_VIEWER"));

        // The companion app takes shared photos.
        ComponentName poster = new ComponentName("com.ralbetec.torderio", "com.ralbetec.torderio.Post");
        IntentFilter post = new IntentFilter("com.ralbetec.torderio.action.POST");
        // Without the default category and the content scheme, the share intent, which carries a
        // content URI, would not match this filter.
        post.addCategory(Intent.CATEGORY_DEFAULT);
        post.addDataScheme("content");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(poster);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(poster, post);
        int at = grid.photoPaths.indexOf(local.getAbsolutePath());
        // A long press on the local photo's cell opens a menu whose item 0 shares and item 1
        // deletes.
        grid.onItemLongClick(null, null, at, at);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals("com.ralbetec.torderio.action.POST", share.getAction());
        // The shared photo is passed as the intent's data URI.
        assertNotNull(share.getData());
        // Binding the cells and sharing leave no media store cursor open.
        assertEquals(0, DeviceMediaStore.openCursors());

        grid.onItemLongClick(null, null, at, at);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Deleting removes the file from disk and its path from the grid, leaving only the other
        // file.
        assertFalse(local.exists());
        assertEquals(List.of(other.getAbsolutePath()), grid.photoPaths);
    }

    @Test
    public void g2_cameraTakesPhotoThatTheGalleryLists() throws Exception {
        MediaTabsFragment media = open();
        // The camera button is private, so it is read by reflection.
        Field camera = MediaTabsFragment.class.getDeclaredField("cameraButton");
        camera.setAccessible(true);
        ((View) camera.get(media)).performClick();
        // Tapping the camera finishes the host at once and starts the system's capture intent.
        assertTrue(host.isFinishing());
        Intent capture = shadowOf(host).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The host's camera answers by writing the photo where it was asked to.
        File photo = png(File.createTempFile("shot", ".png"), 4);
        // Writes the PNG bytes to the EXTRA_OUTPUT URI of the capture intent, as a camera app
        // would.
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        // A fresh gallery must find the captured file in the photo folder.
        List<String> listed = page(open(), PhotoGridFragment.class).photoPaths;
        assertEquals(1, listed.size());
        // Equal byte lengths show that the listed file is the one the camera wrote.
        assertEquals(photo.length(), new File(listed.get(0)).length());
    }
}
