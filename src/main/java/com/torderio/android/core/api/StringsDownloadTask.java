/*
 * Runs on a background thread: it fetches the first URL's body as text, reads it as a flat list,
 * pairs the list into key and text, and stores the map for langCode through DaoManager. The result
 * is true only when the fetch, the parse and the store all succeed.
 */
package com.torderio.android.core.api;

import android.content.Context;
import android.os.AsyncTask;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.util.StringMapParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Downloads one language's strings file (its <string> elements alternate key and text) and stores it. */
public final class StringsDownloadTask extends AsyncTask<String, Void, Boolean> {
    private final Context context;
    private final String langCode;

    public StringsDownloadTask(Context context, String langCode) {
        // Holds the application context when there is one, so the task does not keep an activity
        // alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.langCode = langCode;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        String body = ApiClient.fetchString(urls[0]);
        if (body == null)
            return false;
        try {
            List<String> list = StringMapParser.readStringList(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            Map<String, String> strings = new LinkedHashMap<>();
            // An odd-length list drops its last entry: ["a","A","b"] stores only a=A.
            // LinkedHashMap keeps the file's order, and a repeated key keeps its last text.
            for (int i = 0; i + 1 < list.size(); i += 2)
                strings.put(list.get(i), list.get(i + 1));
            DaoManager.getInstance(context).addStringsToDB(langCode, strings);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
