/*
 * Checks what DaoManager serves after the SDK starts, along with ConversationManager's message
 * cache, all on a Robolectric activity. The image test reads the expected names from the SDK's
 * bundled "images" resource, calls initialize, waits for the image table to fill, then decodes
 * every image. The string test stores one key in two languages. The history test resets the
 * ConversationManager singleton, then saves a topic and its messages.
 */
package com.torderio.android.chat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.util.DrawableUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics makes Robolectric decode real bitmaps, so nine-patch chunks and drawable bitmaps
 * can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DaoManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static List<String> namesInDataFile() throws Exception {
        List<String> names = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                TordeRioSDK.class.getResourceAsStream("images")))) {
            // Each name is the text before the first '|'. A line without '|' makes indexOf return
            // -1, and substring then throws.
            for (String line; (line = r.readLine()) != null; ) names.add(line.substring(0, line.indexOf('|')));
        }
        return names;
    }

    @Test
    public void initializeSeedsEveryImageAndEachDecodes() throws Exception {
        List<String> names = namesInDataFile();
        TordeRioSDK.getInstance().initialize(activity, new String[0]);
        DaoManager dao = DaoManager.getInstance(activity);
        // Seeding can finish after initialize returns, so the count is polled up to 100 times at
        // 50 ms intervals, about 5 s at most, before the exact comparison.
        for (int i = 0; i < 100 && dao.getImageDao().count() < names.size(); i++) Thread.sleep(50);
        assertEquals(names.size(), dao.getImageDao().count());
        assertTrue(names.containsAll(Arrays.asList("com_torderio_btn_white.9.png", "ic_logout.png")));
        for (String name : names) {
            // A nine-patch must keep its chunk through the base64 round trip. Other images are
            // only required to end up as a bitmap in a view.
            if (name.endsWith(".9.png")) {
                Bitmap bitmap = DrawableUtils.decodeBase64Bitmap(dao.getImageByName(name));
                assertTrue(name, NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk()));
            } else {
                ImageView view = new ImageView(activity);
                DrawableUtils.setImageByName(view, dao, name);
                assertNotNull(name, ((BitmapDrawable) view.getDrawable()).getBitmap());
            }
        }
        // An unknown name yields null rather than an exception.
        assertNull(dao.getImageByName("no_such_image.png"));
    }

    @Test
    public void stringsAreStoredPerLanguage() {
        DaoManager dao = DaoManager.getInstance(activity);
        dao.addStringsToDB("fr", Collections.singletonMap("cancel", "Annuler"));
        dao.addStringsToDB("en", Collections.singletonMap("cancel", "Cancel"));
        assertEquals("Annuler", dao.getStringByKey("cancel", "fr"));
        assertEquals("Cancel", dao.getStringByKey("cancel", "en"));
        // A key missing from the store still yields a non-null value.
        assertNotNull(dao.getStringByKey("no_such_key", "fr"));
    }

    @Test
    public void cachedHistoryReturnsSavedMessagesInOrder() throws Exception {
        Field instance = ConversationManager.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        // Clearing the private static singleton makes getInstance build a fresh manager bound to
        // this activity.
        instance.set(null, null);
        ConversationManager manager = ConversationManager.getInstance(activity);
        TopicEntity topic = new TopicEntity();
        topic.setTopicId("topic-1");
        topic.setType("group");
        manager.addTopicToDB(topic);

        TextMessage first = new TextMessage();
        first.setType("text");
        first.setMessageId("m1");
        first.setText("hello");
        StickerMessage second = new StickerMessage("sticker-9");
        second.setType("sticky");
        second.setMessageId("m2");
        manager.addMessageToDB(first, 0, "topic-1");
        manager.addMessageToDB(second, 1, "topic-1");
        // Saving m1 again must not add a row: the history holds two messages, in the order they
        // were added, and m2 keeps status 1.
        manager.addMessageToDB(first, 0, "topic-1");

        List<Message> history = manager.getCachedChatHistory("topic-1", 0);
        assertEquals(2, history.size());
        assertEquals("hello", ((TextMessage) history.get(0)).getText());
        assertEquals("sticker-9", ((StickerMessage) history.get(1)).getStickerId());
        assertEquals(1, history.get(1).getStatus());
    }
}
