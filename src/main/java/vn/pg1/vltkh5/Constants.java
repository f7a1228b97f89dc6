/*
 * Looks up the app's resources by name at run time and posts the page's script errors as plain
 * text to LOG_SERVER_URL. All three lookups go through getResourceId, which searches only the
 * app's own package, while every post shares one OkHttp client.
 */
package vn.pg1.vltkh5;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Constants {
    /**
     * Where SendPostRequest posts the page's script errors: a path on the game's own host.
     */
    public static String LOG_SERVER_URL = "https://id.game.example/log";

    /**
     * One client serves every post, so its connection pool and dispatcher threads are reused
     * instead of being built per log line.
     */
    private static final OkHttpClient sHttpClient = new OkHttpClient();

    public static int getLayout(Context context, String name) {
        return getResourceId(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getResourceId(context, name, "id");
    }

    public static String getString(Context context, String name) {
        return context.getString(getResourceId(context, name, "string"));
    }

    /**
     * getIdentifier returns 0 when no resource has that name and type, and getString then hands 0
     * to Context.getString, which throws Resources.NotFoundException.
     */
    private static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static void SendPostRequest(String log) {
        // enqueue posts off the UI thread, so the page's callback returns at once.
        Request request = new Request.Builder()
                .url(LOG_SERVER_URL)
                .post(RequestBody.create(log, MediaType.get("text/plain; charset=utf-8")))
                .build();
        // A failed post is only logged and never retried; on success the body goes unread and
        // closing the response frees its connection.
        sHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("swordvn0000", "SendPostRequest failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
