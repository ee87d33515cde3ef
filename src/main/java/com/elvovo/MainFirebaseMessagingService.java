/*
 * Handles push messages from Firebase Cloud Messaging. A new token goes into the static field
 * C.google_id and is also saved in the private "setting" preferences. A payload whose "action" is
 * "message" becomes a Message and is stored through TableMain. Its image, if it has one, is
 * downloaded into C.PATH, but only when the resolved path stays inside that folder. A notification
 * then opens ListMessage. Any exception is logged and dropped, so a bad payload never crashes the
 * service.
 */
package com.elvovo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class MainFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String google_id) {
        super.onNewToken(google_id);

        // The token is kept in memory for immediate use and persisted so it survives restarts;
        // apply() writes asynchronously.
        C.google_id = google_id;
        SharedPreferences mSharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("google_id", C.google_id);
        editor.apply();
        Log.d("msg", "new google_id: " + google_id);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("msg", "firebase message_row: " + remoteMessage.getData().toString());
        try {
            Context context = getBaseContext();

            JSONObject jo = new JSONObject(remoteMessage.getData());
            // Payloads with any other action are ignored; a missing key makes getString throw a
            // JSONException, which the catch below logs.
            if (jo.getString("action").equals("message")) {

                Message message = new Message();
                // Replaces one two-character sequence in the text with its first character before
                // the text is stored.
                message.des = jo.getString("des").replace("\u0645\u0640", "\u0645");
                message.cdate = jo.getString("cdate");
                message.image = jo.getString("image");


                TableMain tableMain = new TableMain(context);
                // The table must be opened before addMessage and is closed right after, before the
                // slower download starts.
                tableMain.open();
                tableMain.addMessage(message);

                tableMain.close();

                // An empty image name means the message has no attachment, so nothing is
                // downloaded.
                if (message.image.length() > 0) {
                    File file = new File(C.PATH + "/message_" + message.image);

                    // A name such as "../x" would resolve outside C.PATH; such files are skipped
                    // rather than written.
                    if (isInsideFolder(new File(C.PATH), file)) {
                        Func.downloadFile("http://www.shop-server.example/message/" + message.image, file.getAbsolutePath());
                    }
                }

                Intent intent = new Intent(context, ListMessage.class);
                // The notification is sent whether or not the download succeeded.
                C.sendNotification(context, message, intent);


            }
        } catch (Exception e) {
            Log.e("msg", "error", e);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first; the trailing
     * separator keeps "/a/files2/x" from matching base "/a/files". An IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

}
