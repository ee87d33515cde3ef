/*
 * Holds app-wide state as static fields and the routines that fill it. onCreate installs a crash
 * handler, sets PATH to the external files directory and copies the "setting" SharedPreferences
 * into the static fields, so other code must run after it. downloadData posts to the server
 * through Func.sendData, reads "key~value" lines into those fields and saves them back, then, when
 * the server flags ask, clears and refills TableMain's school, sublist, news and good tables,
 * fetching missing images into PATH. The other helpers map order status to text, show a custom
 * toast and post notifications whose counter is kept in the same preferences.
 */
package com.elvovo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class C extends Application {
    private static final boolean is_test = false;
    public static final String FONT_FARSI = "shabnam.ttf";
    public static final String MAIN_URL = "https://www.shop.example";
    public final static String SEND_URL = MAIN_URL + "/admin/server";

    /**
     * One field separator for every server line, e.g. "credit~1200" or a full good record.
     */
    public static final String SEPARATOR = "~";
    public static final String NEWLINE = "\n";
    /**
     * Marks line breaks inside server text; downloadData turns it into NEWLINE in news and good
     * descriptions.
     */
    public static final String LINE_BREAK = "::";

    /**
     * Empty until onCreate sets it; the crash file, downloaded images and the isInPath base all
     * build on it.
     */
    public static String PATH = "";

    /**
     * Each field mirrors the preference key of the same name in "setting", loaded in onCreate;
     * downloadData refreshes telegram, instagram, moni, used_code, cdate, credit, shipment and
     * shipment_limit and writes those back.
     */
    public static String password_code = "";
    public static String mobile = "";
    public static String name = "";
    public static String location = "";
    public static String code = "";
    public static String used_code = "";
    public static String sheba = "";
    public static String birth_date = "";
    public static String cdate = "";
    public static String moni = "";
    public static String telegram = "";
    public static String instagram = "";
    public static String google_id = "";
    public static int credit = 0;
    public static int shipment = 0;
    public static int shipment_limit = 0;

    /**
     * Builds a report: the exception's toString, then for each stack frame of the cause, or of the
     * exception itself when there is no cause, a blank line and "file>>method>>line", e.g.
     * "Main.java>>onCreate>>42".
     */
    private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            StringBuilder text = new StringBuilder(e.toString());
            StackTraceElement[] stackTraceElements;
            if (e.getCause() != null) {
                stackTraceElements = e.getCause().getStackTrace();
            } else {
                stackTraceElements = e.getStackTrace();
            }
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                text.append("\n\n");
                text.append(stackTraceElement.getFileName());
                text.append(">>");
                text.append(stackTraceElement.getMethodName());
                text.append(">>");
                text.append(stackTraceElement.getLineNumber());
            }

            String full_error = text.toString();
            // FileOutputStream without append truncates, so error.txt holds only the latest crash;
            // a failed write is only logged.
            try {
                File error = new File(PATH + "/error.txt");
                error.createNewFile();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(error));
                outputStreamWriter.write(full_error);
                outputStreamWriter.close();
            } catch (Exception ex) {
                Log.e("msg", "error", ex);
            }
            // Exits whether or not the file was written, so the process ends here instead of going
            // on to the default crash handling.
            System.exit(0);
        }
    };

    @Override
    public void onCreate() {
        // Installed first so that failures later in this method also reach it.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // requireNonNull throws when getExternalFilesDir returns null, which happens when shared
        // storage is unavailable.
        PATH = Objects.requireNonNull(getExternalFilesDir(null)).toString();

        // Absent keys give "" or 0, so on a first run mobile is empty, which Begin uses to send
        // the user to sign in.
        SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
        password_code = preferences.getString("password_code", "");

        mobile = preferences.getString("mobile", "");
        name = preferences.getString("name", "");
        location = preferences.getString("location", "");
        code = preferences.getString("code", "");
        used_code = preferences.getString("used_code", "");
        sheba = preferences.getString("sheba", "");
        birth_date = preferences.getString("birth_date", "");
        cdate = preferences.getString("cdate", "");
        moni = preferences.getString("moni", "");
        instagram = preferences.getString("instagram", "");
        telegram = preferences.getString("telegram", "");
        google_id = preferences.getString("google_id", "");

        credit = preferences.getInt("credit", 0);
        shipment = preferences.getInt("shipment", 0);
        shipment_limit = preferences.getInt("shipment_limit", 0);
        // Restoring the counter keeps notification ids and PendingIntent request codes rising
        // across restarts instead of starting again at 0.
        pending_intent_counter = preferences.getInt("pending_intent_counter", 0);
        super.onCreate();
    }

    /**
     * Each status from 1 to 4 maps to its own string resource; any other value, including 0,
     * returns "".
     */
    public static String basketStatusName(Context context, int status) {
        String res = "";
        if (status == 1) res = context.getString(R.string.status1);
        if (status == 2) res = context.getString(R.string.status2);
        if (status == 3) res = context.getString(R.string.status3);
        if (status == 4) res = context.getString(R.string.status4);
        return res;
    }

    /**
     * Inflates the alert layout as the toast's view; text over 40 characters gets LENGTH_LONG, so
     * 41 characters show long and 40 show short.
     */
    public static void showToast(Activity activity, String text) {
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.alert, null);
        Toast toast = new Toast(activity.getBaseContext());
        toast.setView(layout);
        if (text.length() > 40)
            toast.setDuration(Toast.LENGTH_LONG);
        else
            toast.setDuration(Toast.LENGTH_SHORT);
        TextView textView = toast.getView().findViewById(R.id.txt_toast);
        textView.setText(text);
        Typeface tf = Func.getTypeface(activity.getBaseContext());
        ViewGroup viewGroup = Func.getParentView(toast.getView());
        Func.applyTypeface(viewGroup, tf);
        toast.show();
    }

    /**
     * Raised twice per notification, once for the PendingIntent request code and once for the
     * notification id: starting from 4, the request code is 4, the id is 5 and 6 is saved.
     */
    private static int pending_intent_counter = 0;

    public static void sendNotification(Context context, Message message, Intent intent) {
// Use NotificationCompat.Builder to set up our notification.
        String NOTIFICATION_CHANNEL_ID = context.getString(R.string.app) + "_id";
        // The channel id is the app name string plus "_id", and the app name itself is the
        // channel's visible name.
        String channelName = context.getString(R.string.app);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_HIGH;

        // Channels exist only from API 26; on older versions the compat builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            mChannel.setDescription(NOTIFICATION_CHANNEL_ID);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{120, 240, 120});
            mChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.statusbar);
        // message.des must hold "title=description": "Sale=Half price" gives title "Sale" and
        // small text "Half price". Without "=" the array has one element and index 1 throws; text
        // after a second "=" is not shown.
        String str_des[] = message.des.split("=");
        remoteViews.setTextViewText(R.id.txt_title, str_des[0]);
        remoteViews.setTextViewText(R.id.txt_smalldes, str_des[1]);

        // A new request code per call keeps this PendingIntent from being matched to an earlier
        // one with an equal intent.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, pending_intent_counter++, intent, 0);

        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setTicker(context.getString(R.string.app))
                .setSmallIcon(R.drawable.status)
                .setContent(remoteViews)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(null).build();

        mNotificationManager.notify(pending_intent_counter++, notification);

        // The counter is saved after every notification so the next start resumes from it.
        SharedPreferences.Editor editor = context.getSharedPreferences("setting", MODE_PRIVATE).edit();
        editor.putInt("pending_intent_counter", pending_intent_counter);
        editor.apply();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and requires the target to
     * start with PATH plus a separator: with PATH "/d/files", "/d/files/sublist_a.png" passes
     * while "/d/files2/a.png" and "/d/files/../x" do not. An IOException counts as outside.
     */
    private static boolean isInPath(File file) {
        try {
            String base = new File(PATH).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends action "data" with password_code and expects newline-separated "key~value" lines. An
     * empty reply changes nothing and, with both flags left at 0, makes no further requests.
     */
    public static void downloadData(TableMain table, Context context) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("action", "data");
        formBuilder.add("password_code", password_code);
        RequestBody requestBody = formBuilder.build();

        String data_str = Func.sendData(requestBody);
        int is_new_data = 0;
        int is_new_good = 0;
        if (data_str.length() > 0) {
            String[] data_array = data_str.split("\n");
            for (int i = 0; i < data_array.length; i++) {
                // The default split drops trailing empty fields; the refill pass below uses limit
                // -1 to keep them.
                String[] tmp = data_array[i].split(SEPARATOR);
                if (tmp[0].equals("telegram")) telegram = tmp[1];
                if (tmp[0].equals("instagram")) instagram = tmp[1];
                if (tmp[0].equals("moni")) moni = tmp[1];
                if (tmp[0].equals("used_code")) used_code = tmp[1];
                if (tmp[0].equals("cdate")) cdate = tmp[1];
                // Numeric settings go through Integer.parseInt, so "credit~1200" sets credit to
                // 1200 and a non-numeric value throws out of this method.
                if (tmp[0].equals("credit"))
                    credit = Integer.parseInt(tmp[1]);
                if (tmp[0].equals("shipment"))
                    shipment = Integer.parseInt(tmp[1]);
                if (tmp[0].equals("shipment_limit"))
                    shipment_limit = Integer.parseInt(tmp[1]);
                // The flags are local to this call; only the value 1, as in "is_new_data~1",
                // triggers a table refresh below.
                if (tmp[0].equals("is_new_data"))
                    is_new_data = Integer.parseInt(tmp[1]);
                if (tmp[0].equals("is_new_good"))
                    is_new_good = Integer.parseInt(tmp[1]);
            }
            // Only the server-supplied settings are written back; mobile, name and the others keep
            // their stored values.
            SharedPreferences sharedPreferences = context.getSharedPreferences("setting", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("telegram", telegram);
            editor.putString("instagram", instagram);
            editor.putInt("credit", credit);
            editor.putInt("shipment", shipment);
            editor.putInt("shipment_limit", shipment_limit);
            editor.putString("moni", moni);
            editor.putString("cdate", cdate);
            editor.putString("used_code", used_code);
            editor.apply();
            // The refill is a second pass over the same lines; sublist and school are emptied
            // first so the server's rows replace the old ones.
            if (is_new_data == 1) {
                Log.d("msg", "save data");
                table.runSql("delete from sublist");
                table.runSql("delete from school");
                for (int i = 0; i < data_array.length; i++) {
                    // Limit -1 keeps trailing empty fields, so "sublist~Toys~3~7~" still has five
                    // parts, with an empty image that the check below skips.
                    String[] tmp = data_array[i].split(SEPARATOR, -1);
                    // School lines carry name, class_count, des and kindex in fields 1 to 4.
                    if (tmp[0].equals("school")) {
                        School s = new School();
                        s.name = tmp[1];
                        s.class_count = Integer.parseInt(tmp[2]);
                        s.des = tmp[3];
                        s.kindex = Integer.parseInt(tmp[4]);
                        table.addSchool(s);
                    }
                    if (tmp[0].equals("sublist")) {
                        Sublist s = new Sublist();
                        s.name = tmp[1];
                        s.sort_index = Integer.parseInt(tmp[2]);
                        s.kindex = Integer.parseInt(tmp[3]);
                        s.image = tmp[4];
                        // Images are saved as PATH/sublist_<image> and fetched from the server's
                        // sublist image folder only when isInPath accepts the file and it does not
                        // yet exist, so a stored file is never refreshed.
                        if (s.image.length() > 0) {
                            File fl = new File(C.PATH + "/" + "sublist_" + s.image);
                            if (isInPath(fl) && !fl.exists())
                                Func.downloadFile(C.MAIN_URL + "/images/sublist/" + s.image, fl.getAbsolutePath());
                        }
                        table.addSublist(s);
                    }
                }
            }
        }
        // News is fetched only when the first reply set is_new_data to 1, and this request carries
        // no password_code.
        if (is_new_data == 1) {
            Log.d("msg", "download news");
            FormBody.Builder formBuilder2 = new FormBody.Builder();
            formBuilder2.add("action", "news");
            RequestBody requestBody2 = formBuilder2.build();

            data_str = Func.sendData(requestBody2);
            if (data_str.length() > 0) {
                // The table is emptied only after a non-empty reply, so a failed fetch keeps the
                // old news.
                table.runSql("delete from news");
                String[] data_array = data_str.split("\n");
                for (int i = 0; i < data_array.length; i++) {
                    String[] tmp = data_array[i].split(SEPARATOR);
                    // A news line needs 15 fields: note, des, d1, smalldes, kind, d2 to d9, then
                    // kindex at index 14; d1 also names the image saved as PATH/news_<d1>.
                    if (tmp[0].equals("news")) {
                        News s = new News();
                        s.note = tmp[1];
                        s.des = tmp[2];
                        s.d1 = tmp[3];
                        s.smalldes = tmp[4];
                        s.kind = tmp[5];
                        s.d2 = tmp[6];
                        s.d3 = tmp[7];
                        s.d4 = tmp[8];
                        s.d5 = tmp[9];
                        s.d6 = tmp[10];
                        s.d7 = tmp[11];
                        s.d8 = tmp[12];
                        s.d9 = tmp[13];
                        s.kindex = Integer.parseInt(tmp[14]);

                        // For example "a::b" becomes "a" and "b" on two lines.
                        s.des = s.des.replace(C.LINE_BREAK, C.NEWLINE);
                        if (s.d1.length() > 0) {
                            File fl = new File(C.PATH + "/" + "news_" + s.d1);
                            if (isInPath(fl) && !fl.exists())
                                Func.downloadFile(C.MAIN_URL + "/images/news/" + s.d1, fl.getAbsolutePath());
                        }
                        table.addNews(s);
                    }
                }
            }
        }
        // Goods are fetched with password_code whenever is_new_good is 1, independent of
        // is_new_data.
        if (is_new_good == 1) {
            Log.d("msg", "download good");
            FormBody.Builder formBuilder3 = new FormBody.Builder();
            formBuilder3.add("action", "good");
            formBuilder3.add("password_code", password_code);
            RequestBody requestBody3 = formBuilder3.build();

            data_str = Func.sendData(requestBody3);
            if (data_str.length() > 0) {
                // Emptied only after a non-empty reply, so a failed fetch keeps the old goods.
                table.runSql("delete from good");
                String[] data_array = data_str.split("\n");
                for (int i = 0; i < data_array.length; i++) {
                    String[] tmp = data_array[i].split(SEPARATOR);
                    // A good line needs 29 fields, indexes 0 to 28; fields 3, 4, 5, 15, 16, 18,
                    // 19, 20, 22 and 26 are integers and 23 and 25 are decimals. A bad number
                    // throws after the good table was emptied, leaving only the rows added so far.
                    if (tmp[0].equals("good")) {
                        Good g = new Good();
                        g.name = tmp[1];
                        g.des = tmp[2];
                        g.dcount = Integer.parseInt(tmp[3]);
                        g.sublist_index = Integer.parseInt(tmp[4]);
                        g.price = Integer.parseInt(tmp[5]);
                        g.d1 = tmp[6];
                        g.d2 = tmp[7];
                        g.d3 = tmp[8];
                        g.d4 = tmp[9];
                        g.d5 = tmp[10];
                        g.d6 = tmp[11];
                        g.d7 = tmp[12];
                        g.d8 = tmp[13];
                        g.d9 = tmp[14];
                        g.sell_count = Integer.parseInt(tmp[15]);
                        g.like_count = Integer.parseInt(tmp[16]);
                        g.end_cdate = tmp[17];
                        g.kindex = Integer.parseInt(tmp[18]);
                        g.comment_count = Integer.parseInt(tmp[19]);
                        g.store = Integer.parseInt(tmp[20]);
                        g.brand = tmp[21];
                        g.sort_index = Integer.parseInt(tmp[22]);

                        g.discount = Double.parseDouble(tmp[23]);
                        g.box = tmp[24];
                        g.discount_cdate = Double.parseDouble(tmp[25]);
                        g.sell_limit = Integer.parseInt(tmp[26]);

                        g.des = g.des.replace(C.LINE_BREAK, C.NEWLINE);
                        table.addGood(g);
                    }
                }
            }
        }
    }
}
