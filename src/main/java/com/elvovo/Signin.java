/*
 * Runs two sign-in screens, chosen by the "action" extra: registering a mobile number that is then
 * confirmed with an SMS code, and editing profile fields. Each network call runs in an AsyncTask
 * subclass that posts a FormBody through Func.sendData; on success it copies the reply into static
 * fields of C and into the "setting" shared preferences. A successful set-mobile call swaps the
 * layout to the SMS-code entry and starts a countdown on the handler that keeps the repeat-send
 * button disabled. The avatar passes through pick, resize, crop, copy and upload, driven by
 * onActivityResult request codes 0 and 1.
 */
package com.elvovo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.FormBody;

public class Signin extends AppCompatActivity {
    /**
     * Set to null in onDestroy; every onPostExecute checks it, so a task finishing after the
     * activity is gone skips its view updates.
     */
    private Context context = this;
    private final Activity activity = this;

    /**
     * Task references are kept so onDestroy can cancel them; a new click replaces the reference
     * without cancelling the earlier task.
     */
    private SaveDataTask save_data = null;
    private SetMobileTask set_mobile = null;
    private CheckReceivedSMSTask check_received_sms = null;
    private UploadTask upload = null;
    private DataTask data = null;

    /**
     * Built when the activity is constructed on the main thread, so the countdown runnable runs on
     * the UI thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Seconds left before a new code may be requested; SetMobileTask sets it to 120 on success.
     */
    private int repeat_send_counter = 0;
    /**
     * Each run lowers the counter by one, shows the remaining time greyed out and reschedules
     * itself one second later; at zero it restores the label and black colour, enables the button
     * and stops. Starting from 120, the runs show 119 down to 0, and the next run enables the
     * button, about 120 seconds after the start.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if (repeat_send_counter > 0) {
                repeat_send_counter--;

                String txt = getString(R.string.repeat_send) + ": ";
                // Remaining seconds are formatted by Func.converNumberIntoTime and appended after
                // the label.
                txt += Func.converNumberIntoTime(repeat_send_counter);
                ((TextView) findViewById(R.id.btn_repeat_send)).setText(txt);
                ((TextView) findViewById(R.id.btn_repeat_send)).setTextColor(getResources().getColor(R.color.line));
                findViewById(R.id.btn_repeat_send).setEnabled(false);

            }
            else if (repeat_send_counter == 0) {
                ((TextView) findViewById(R.id.btn_repeat_send)).setText(R.string.repeat_send);
                ((TextView) findViewById(R.id.btn_repeat_send)).setTextColor(getResources().getColor(R.color.black));
                findViewById(R.id.btn_repeat_send).setEnabled(true);
                return;
            }
            // Reached from the positive branch; the zero branch returns before this line, which is
            // what ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    private TableMain db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened here and used by onResume and DataTask; onDestroy closes it.
        db = new TableMain(context);
        db.open();

        setContentView(R.layout.signin);

        // A missing extra falls back to the mobile flow; any other unknown value changes no
        // section's visibility.
        String action = getIntent().getStringExtra("action");
        if (action == null) action = "set_mobile";

        if (action.equals("set_mobile")) {
            findViewById(R.id.lin_set_mobile).setVisibility(View.VISIBLE);
            findViewById(R.id.imageview_set_mobile_back).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_set_mobile).setVisibility(View.VISIBLE);
        }
        else if (action.equals("save_data")) {
            findViewById(R.id.imageview_save_data_back).setVisibility(View.VISIBLE);
            findViewById(R.id.imageview_save_data).setVisibility(View.VISIBLE);
            findViewById(R.id.imageview_user_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_save_data).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_save_data).setVisibility(View.VISIBLE);


            // The save-data header shows a description followed by the code stored in C.used_code.
            String txt = getString(R.string.save_data_des)+"\n";
            txt += getString(R.string.used_code)+": "+ C.used_code;

            ((TextView) findViewById(R.id.txt_code)).setText(txt);
        }

        ((EditText) findViewById(R.id.edittext_name)).setText(C.name);
        ((EditText) findViewById(R.id.edittext_location)).setText(C.location);
        ((EditText) findViewById(R.id.edittext_sheba)).setText(C.sheba);
        ((EditText) findViewById(R.id.edittext_birth_date)).setText(C.birth_date);

        // The avatar lives at C.PATH/user_icon.jpg; if present it is shown with rounded corners of
        // radius 200.
        File file = new File(C.PATH + "/user_icon.jpg");
        if (file.exists()) {
            Bitmap bitmap = Func.getRoundedCornerBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), 200);
            ((ImageView) findViewById(R.id.imageview_user_icon)).setImageBitmap(bitmap);
        }

        // Data is fetched only in the mobile flow and only when a network is available.
        if (action.equals("set_mobile") && Func.isNetworkAvailable(context)) {
            data = new DataTask();
            data.execute(0);
        }

        // The token arrives asynchronously; DataTask and SetMobileTask read C.google_id, so a
        // request sent before this listener fires carries whatever value it held then.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                C.google_id = instanceIdResult.getToken();
                Log.d("msg", "google_id received");
            }
        });

        // set typeface
        View parentView = Func.getParentView(findViewById(R.id.txt_header));
        Func.applyTypeface(parentView, Func.getTypeface(context));
    }
    @Override
    public void onDestroy() {
        // Stops the countdown so no pending tick touches views after destruction.
        handler.removeCallbacks(runnable);
        if (data != null) data.cancel(true);
        if (save_data != null) save_data.cancel(true);
        if (set_mobile != null) set_mobile.cancel(true);
        if (check_received_sms != null) check_received_sms.cancel(true);
        if (upload != null) upload.cancel(true);
        // closed in AsyncTask's serial queue, once the tasks before it are done with db
        AsyncTask.execute(db::close);
        // Clearing context is the signal the onPostExecute checks rely on.
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Counts basket rows whose status is '0' and refreshes the badge on every resume, so
        // changes made in other screens show on return.
        int count = db.takeCount("basket", "where (status='0')");
        ((TextView) findViewById(R.id.txt_basket_count)).setText( String.valueOf(count) );

        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 comes from the avatar click, which asks for read and write storage
        // together; the picker opens only if both are granted.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startCameraGalleryIntent();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scratch file in the external storage root shared by the picker, the resize, the crop
        // output and the final copy.
        File tempFile = new File(Environment.getExternalStorageDirectory().getPath() + "/user_icon.jpg");

        // Request 0 is the picker result. If nothing was written to tempFile, the image is taken
        // from the returned URI: its file path is read from the MediaStore DATA column and the
        // file is moved into tempFile.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (!tempFile.exists()) {
                Uri uri = data.getData();
                String[] projection = { MediaStore.Images.Media.DATA };

                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(projection[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                // A missing path or file ends the flow silently with no message.
                if (picturePath == null) return;
                File currentFile = new File(picturePath);
                if (!currentFile.exists()) return;

                try {
                    // Failures are only logged; the existence check below then decides whether to
                    // go on.
                    Func.moveFile(currentFile.getAbsolutePath(), tempFile.getAbsolutePath());
                }
                catch (Exception e) {
                    Log.e("msg", "error", e);
                }
            }
            // Stops when neither the picker nor the move produced the scratch file.
            if (!tempFile.exists()) return;

            Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), null);
            // Scales the image to a size of 400 dp in pixels, computed by Func.dipToPixels.
            bitmap = Func.resizeBitmap(bitmap, Func.dipToPixels(context, 400));

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(tempFile.getAbsolutePath());
                // Overwrites tempFile with the resized JPEG at quality 100, so the crop step reads
                // the smaller image.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();
            }
            catch (Exception e) {
                Log.e("msg", "error", e);
            }

            // Requests a square 1:1 crop at 280 by 280, written back into tempFile through
            // EXTRA_OUTPUT rather than returned as data.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            Uri inputUri;
            // Above API 23 the input is a FileProvider content URI under "com.elvovo.provider",
            // with read and write granted to "com.android.camera" and flagged on the intent; older
            // versions pass a plain file URI.
            if (Build.VERSION.SDK_INT > 23) {
                inputUri = FileProvider.getUriForFile(context, "com.elvovo.provider", tempFile);
                grantUriPermission("com.android.camera", inputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            else {
                inputUri = Uri.fromFile(tempFile);
            }
            cropIntent.setDataAndType(inputUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 280);
            cropIntent.putExtra("outputY", 280);
            cropIntent.putExtra("return-data", false);

            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));

            // When no activity handles the crop action the chain stops here, leaving the resized
            // file in tempFile and the avatar unchanged.
            if (cropIntent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(cropIntent, 1);
        }
        // Request 1 is the crop result: the cropped scratch file is copied into C.PATH, the
        // scratch copy deleted, and the new avatar shown and uploaded.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (!tempFile.exists()) return;

            // move tempFile to PATH
            File file = new File(C.PATH + "/user_icon.jpg");
            Func.copyFile(tempFile, file);
            tempFile.delete();

            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
            bitmap = Func.getRoundedCornerBitmap(bitmap, 200);

            ((ImageView) findViewById(R.id.imageview_user_icon)).setImageBitmap(bitmap);

            // Without a network the new avatar is kept locally and only a toast is shown; no
            // upload is retried later.
            if (Func.isNetworkAvailable(context)) {
                upload = new UploadTask();
                upload.execute();
            }
            else C.showToast(activity, getString(R.string.no_internet));
        }
    }

    /**
     * Click handler for every button in the layout, dispatched by view id; the checks are separate
     * ifs, and each id matches at most one.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.lin_back)
            onBackPressed();

        if (v.getId() == R.id.imageview_user_icon) {
            // Both storage permissions must be held; if either is missing both are requested with
            // code 1, answered in onRequestPermissionsResult.
            boolean granted = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            granted &= (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if (granted) startCameraGalleryIntent();
            else {
                ActivityCompat.requestPermissions(activity, new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

        if (v.getId() == R.id.btn_set_mobile) {
            String code = ((EditText) findViewById(R.id.edittext_set_mobile_code)).getText().toString();

            String mobile = ((EditText) findViewById(R.id.edittext_mobile)).getText().toString();

            // The mobile number must be exactly 11 characters, otherwise the field gets focus; the
            // code field is sent unchecked and may be empty.
            if (mobile.length() != 11) {
                findViewById(R.id.edittext_mobile).requestFocus();
                return;
            }

            if (Func.isNetworkAvailable(context)) {
                set_mobile = new SetMobileTask(mobile, code);
                set_mobile.execute(0);
            } else C.showToast(activity, getString(R.string.no_internet));
        }

        if (v.getId() == R.id.btn_save_data) {
            String name = ((EditText) findViewById(R.id.edittext_name)).getText().toString();
            // Name, birth date and location must be non-empty, checked in that order, and the
            // first empty one gets focus; sheba and code may be empty.
            if (name.length() == 0) {
                findViewById(R.id.edittext_name).requestFocus();
                return;
            }

            String birth_date = ((EditText) findViewById(R.id.edittext_birth_date)).getText().toString();
            if (birth_date.length() == 0) {
                findViewById(R.id.edittext_birth_date).requestFocus();
                return;
            }

            String location = ((EditText) findViewById(R.id.edittext_location)).getText().toString();
            if (location.length() == 0) {
                findViewById(R.id.edittext_location).requestFocus();
                return;
            }

            String sheba = ((EditText) findViewById(R.id.edittext_sheba)).getText().toString();
            String code = ((EditText) findViewById(R.id.edittext_save_data_code)).getText().toString();


            if (Func.isNetworkAvailable(context)) {
                save_data = new SaveDataTask(name, birth_date, location, sheba, code);
                save_data.execute(0);
            }
            else C.showToast(activity, getString(R.string.no_internet));
        }
        if (v.getId() == R.id.btn_check_received_sms) {
            String sms_code = ((EditText) findViewById(R.id.edittext_sms_code)).getText().toString();

            // The SMS code must be exactly 4 characters.
            if (sms_code.length() != 4) {
                findViewById(R.id.edittext_sms_code).requestFocus();
                return;
            }

            // The number is read again from the mobile field; it is not sent to the server but
            // stored into C.mobile when the check succeeds.
            String mobile = ((EditText) findViewById(R.id.edittext_mobile)).getText().toString();

            if (Func.isNetworkAvailable(context)) {
                check_received_sms = new CheckReceivedSMSTask(mobile, sms_code);
                check_received_sms.execute(0);
            } else C.showToast(activity, getString(R.string.no_internet));
        }

        // Returns to number entry and stops the countdown; the button stays disabled until another
        // successful SetMobileTask restarts it.
        if (v.getId() == R.id.btn_repeat_send) {
            handler.removeCallbacks(runnable);

            findViewById(R.id.lin_set_mobile).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_set_mobile).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_check_received_sms).setVisibility(View.GONE);
            findViewById(R.id.btn_check_received_sms).setVisibility(View.GONE);
            findViewById(R.id.btn_repeat_send).setEnabled(false);
        }

        // The bookmark, search and end_cdate buttons all open ListGood, told apart by the "action"
        // extra.
        if (v.getId() == R.id.lin_bookmark) {
            Intent intent = new Intent(context, ListGood.class);
            intent.putExtra("action", "bookmark");
            startActivity(intent);
        }
        if (v.getId() == R.id.lin_search) {
            Intent intent = new Intent(context, ListGood.class);
            intent.putExtra("action", "search");
            startActivity(intent);
        }
        if (v.getId() == R.id.lin_basket) {
            Intent intent = new Intent(context, ViewBasket.class);
            startActivity(intent);
        }
        if (v.getId() == R.id.lin_home) {
            Intent intent = new Intent(context, Main.class);
            startActivity(intent);
        }
        if (v.getId() == R.id.lin_end_cdate) {
            Intent intent = new Intent(context, ListGood.class);
            intent.putExtra("action", "end_cdate");
            startActivity(intent);
        }
    }

    /**
     * The scratch path is handed to Func.cameraGalleryIntent; the result comes back to
     * onActivityResult as request 0, and nothing opens if no app resolves the intent.
     */
    private void startCameraGalleryIntent() {
        File tempFile = new File(Environment.getExternalStorageDirectory().getPath() + "/user_icon.jpg");
        Intent intent = Func.cameraGalleryIntent(context, tempFile.getAbsolutePath());
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivityForResult(intent, 0);
    }

    /**
     * Static, so it keeps no reference to the activity; the upload result is not checked and true
     * is returned regardless.
     */
    private static class UploadTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... integers) {
            File file = new File(C.PATH + "/user_icon.jpg");
            // The password_code is passed as a query parameter on the upload URL, so the upload
            // depends on it being set.
            Func.uploadFileTo(C.SEND_URL + "?action=upload&kind=user&password_code="+C.password_code, file);

            return true;
        }
    }
    /**
     * Inner class so it can reach db and getSharedPreferences; fetches a password_code when none
     * is held, then downloads data into db.
     */
    private class DataTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... integers) {
            // download password_code
            if (C.password_code.length() == 0) {
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("action", "password_code");
                builder.add("google_id", C.google_id);
                String str = Func.sendData(builder.build());

                // An empty reply skips the update; a reply like "ok~abc" splits into ["ok", "abc"]
                // and sets password_code to "abc", while any other first part leaves it empty.
                if (str.length() > 0) {
                    String[] parts = str.split("~");
                    if (parts[0].equals("ok")) {
                        C.password_code = parts[1];

                        // Stored under "password_code" in the "setting" preferences so the next
                        // start already has it.
                        SharedPreferences mSharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putString("password_code", C.password_code);
                        editor.apply();
                    }
                }
            }
            Log.d("msg", "C.password_code set: " + (C.password_code.length() > 0));

            // Runs whether or not the password fetch succeeded.
            C.downloadData(db, Signin.this);

            return true;
        }
    }
    private class SetMobileTask extends AsyncTask<Integer, Integer, Boolean> {
        private final String mobile;
        private final String code;
        SetMobileTask(String mobile, String code) {
            this.mobile = mobile;
            this.code = code;
        }
        @Override
        protected Boolean doInBackground(Integer... integers) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "set_mobile");
            builder.add("password_code", C.password_code);
            builder.add("google_id", C.google_id);
            builder.add("code", code);
            builder.add("mobile", mobile);
            String str = Func.sendData(builder.build());

            // Only the exact reply "ok" counts as success; anything else leaves the screen on
            // number entry with no message.
            if (str.equals("ok")) return true;
            else return false;
        }
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request; every task shows the same spinner.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // The spinner is hidden on both success and failure, but only while the activity is
            // alive.
            if (context == null) return;
            findViewById(R.id.progress).setVisibility(View.GONE);

            if (result) {
                findViewById(R.id.lin_set_mobile).setVisibility(View.GONE);
                findViewById(R.id.btn_set_mobile).setVisibility(View.GONE);
                findViewById(R.id.lin_check_received_sms).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_check_received_sms).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_repeat_send).setEnabled(false);

                // Removing callbacks before posting keeps a second success from running two
                // countdown chains, which would lower the counter twice per second.
                repeat_send_counter = 120;
                ((EditText) findViewById(R.id.edittext_sms_code)).setText("");

                handler.removeCallbacks(runnable);
                handler.post(runnable);
            }
        }
    }
    private class SaveDataTask extends AsyncTask<Integer, Integer, Boolean> {
        private final String name;
        private final String birth_date;
        private final String location;
        private final String sheba;
        private final String code;

        SaveDataTask(String name, String birth_date, String location, String sheba, String code) {
            this.name = name;
            this.birth_date = birth_date;
            this.location = location;
            this.sheba = sheba;
            this.code = code;
        }
        @Override
        protected Boolean doInBackground(Integer... integers) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "save_data");
            builder.add("password_code", C.password_code);
            builder.add("name", name);
            builder.add("birth_date", birth_date);
            builder.add("location", location);
            builder.add("sheba", sheba);
            builder.add("code", code);
            String str = Func.sendData(builder.build());

            // On success the entered values, including the code as used_code, become C fields and
            // are persisted, so the next start shows them.
            if (str.equals("ok")) {
                C.name = name;
                C.birth_date = birth_date;
                C.location = location;
                C.sheba = sheba;
                C.used_code = code;

                // save user data into shared preferences
                SharedPreferences mSharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString("location", C.location);
                editor.putString("birth_date", C.birth_date);
                editor.putString("name", C.name);
                editor.putString("sheba", C.sheba);
                editor.putString("used_code", C.used_code);
                editor.apply();
                return true;
            }
            else return false;
        }
        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (context == null) return;
            findViewById(R.id.progress).setVisibility(View.GONE);

            if (result) {
                C.showToast(activity, getString(R.string.save_data_done));
                // Closes the screen after a success toast; on failure the form stays open with no
                // message.
                finish();
            }
        }
    }
    private class CheckReceivedSMSTask extends AsyncTask<Integer, Integer, Boolean> {
        private final String mobile;
        private final String sms_code;
        CheckReceivedSMSTask(String mobile, String sms_code) {
            this.mobile = mobile;
            this.sms_code = sms_code;
        }
        @Override
        protected Boolean doInBackground(Integer... integers) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "check_received_sms");
            builder.add("password_code", C.password_code);
            builder.add("sms_code", sms_code);

            String str = Func.sendData(builder.build());
            // An empty reply or the server's invalid-code reply fails without parsing.
            if (str.length() == 0) return false;
            if (str.equals("invealid.sms_code")) return false;

            // A success reply has nine "~"-separated fields: ok, name, code, icon file name,
            // password_code, birth date, location, sheba, credit; the credit field must parse as
            // an int.
            String[] arrStr = str.split("~");

            if (arrStr[0].equals("ok")) {
                C.name = arrStr[1];
                C.code = arrStr[2];
                String user_icon = arrStr[3];
                C.password_code = arrStr[4];
                C.birth_date = arrStr[5];
                C.location = arrStr[6];
                C.sheba = arrStr[7];
                C.credit = Integer.parseInt(arrStr[8]);
                C.mobile = mobile;
                // Every occurrence of "IR" is removed from sheba before it is stored.
                C.sheba = C.sheba.replace("IR", "");

                // save user data into shared preferences
                SharedPreferences mSharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString("mobile", C.mobile);
                editor.putString("name", C.name);
                editor.putString("code", C.code);
                editor.putString("password_code", C.password_code);
                editor.putString("location", C.location);
                editor.putString("birth_date", C.birth_date);
                editor.putString("sheba", C.sheba);
                // Credit is saved with putInt while the other fields are strings.
                editor.putInt("credit", C.credit);
                editor.apply();

                // An empty icon name skips the download and keeps any local avatar; otherwise the
                // server image replaces C.PATH/user_icon.jpg.
                if (user_icon.length() > 0) {
                    File file = new File(C.PATH + "/user_icon.jpg");
                    Func.downloadFile("http://www.shop.example/images/user/" + user_icon, file.getAbsolutePath());
                }
                return true;
            }
            else return false;
        }
        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(final Boolean result) {
            if (context == null) return;
            findViewById(R.id.progress).setVisibility(View.GONE);

            // A failure clears the code field and shows a toast so the user can retype; success
            // opens Main and closes this screen.
            if (!result) {
                ((EditText) findViewById(R.id.edittext_sms_code)).setText("");
                C.showToast(activity, getString(R.string.incorrect_sms_code));
            }
            else if (result) {
                Intent intent = new Intent(context, Main.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
