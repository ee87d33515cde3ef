/*
 * Runs the home screen: a self-advancing banner carousel, a side drawer menu, shortcut buttons and
 * a background sync. onCreate opens the TableMain database and builds one banner page and one
 * indicator dot per news row of kind 'banner'. It schedules the carousel on the main-thread
 * handler and, when a network is available, starts DataTask to call C.downloadData and upload any
 * saved error log. onClick maps each button and menu id to an activity launch, an external link or
 * the two-step sign-out. The context field doubles as a liveness flag: onDestroy sets it to null
 * and the delayed runnables stop when they see it.
 */
package com.elvovo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

import okhttp3.FormBody;

public class Main extends AppCompatActivity {

    private TableMain db;
    private Context context=this;
    private final Activity activity=this;
    /**
     * Holds the sync task only when one was started; it stays null when offline, which is why
     * onDestroy tests it before cancelling.
     */
    private Main.DataTask data = null;

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread and may touch views.
     */
    private final Handler handler=new Handler();

    /**
     * Index of the dot currently drawn lit; it starts at 0 because dot 0 is lit when the dots are
     * created.
     */
    private int current_banner_position =0;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //open local database
        db=new TableMain(context);
        db.open();

        setContentView(R.layout.main);

        findViewById(R.id.lin_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.lin_back).setVisibility(View.GONE);

        //load banner

        List<News> list=db.searchNews("where (kind='banner')");
        // Parallel arrays: slot i holds the d1 and smalldes values of the i-th banner row, and
        // their length also sets the number of dots and pages.
        final String[] banner_arr=new String[list.size()];
        final String[] smallDescriptions=new String[list.size()];

        for (int i=0;i<list.size();i++){
            banner_arr[i]=list.get(i).d1;
            smallDescriptions[i]=list.get(i).smalldes;
        }

        //load arrows
        //change main color of arrow for selected item
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                (int)getResources().getDimension(R.dimen.radius), (int)getResources().getDimension(R.dimen.radius));
        // One params object is shared by all dots: each is radius by radius in size with a
        // radius-wide left margin.
        params.setMargins((int)getResources().getDimension(R.dimen.radius),0,0,0);

        final ImageView[] arrow=new ImageView[banner_arr.length];
        for (int i=0;i<banner_arr.length;i++){
            arrow[i]=new ImageView(context);

            if (i==0){
                arrow[i].setImageResource(R.drawable.circle_arrow_light);
            }else{
                arrow[i].setImageResource(R.drawable.circle_arrow);
            }

            arrow[i].setLayoutParams(params);

            ((LinearLayout)findViewById(R.id.lin_arrow)).addView(arrow[i]);
        }

        final MainPager pager=new MainPager(context,banner_arr,smallDescriptions,"news");
        final ViewPager viewpager=findViewById(R.id.viewpager);
        viewpager.setAdapter(pager);
        viewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // With no banners the dot array is empty, so the indexing below would fail; the
                // guard skips it.
                if (banner_arr.length==0){
                    return;
                }

                // Dims the previous dot and lights the new one, e.g. going from page 2 to page 3
                // dims arrow[2] and lights arrow[3], then remembers 3.
                arrow[current_banner_position].setImageResource(R.drawable.circle_arrow);
                arrow[position].setImageResource(R.drawable.circle_arrow_light);

                current_banner_position=position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While a page scrolls, ancestor views are asked not to intercept the touch
                // stream, so the horizontal drag stays with the pager.
                viewpager.getParent().requestDisallowInterceptTouchEvent(true);
            }
        });

        //resize viewpager
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams layoutParams = viewpager.getLayoutParams();
        // Height is a third of the screen width, e.g. a 1080 px wide screen gives a 360 px tall
        // banner.
        layoutParams.height = metrics.widthPixels/3;
        viewpager.setLayoutParams(layoutParams);

        //slide view pager
        viewpager.setTag(0);
        // The pager's tag carries the auto-slide state: the last page it selected, starting at 0,
        // or -1 once the user has touched the pager.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // After onDestroy context is null; returning without reposting ends the loop.
                if (context==null){
                    return;
                }

                int page=(int)viewpager.getTag();
                // A touch set the tag to -1, so auto-sliding stops for good rather than pausing.
                if (page==-1){
                    return;
                }

                page++;
                // Wraps to the first page, e.g. with 3 banners the selected pages run 1, 2, 0, 1.
                if (page==banner_arr.length){
                    page=0;
                }

                viewpager.setCurrentItem(page);
                viewpager.setTag(page);

                // Reposts itself, so a page change happens every 8000 ms until one of the returns
                // above is taken.
                handler.postDelayed(this,8000);
            }
        },8000);

        viewpager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN stops the slideshow, and returning false leaves the event for
                // the pager to handle, so swiping still works.
                if (event.getAction()== MotionEvent.ACTION_DOWN){
                    viewpager.setTag(-1);
                }
                return false;
            }
        });

        //set app font
        Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_header)),Func.getTypeface(context));

        //sync data
        if (Func.isNetworkAvailable(Main.this)) {
            // The task is started only when Func.isNetworkAvailable is true; offline the user gets
            // a toast and no sync runs this time.
            data = new Main.DataTask();
            data.execute(0);
        }else{
            C.showToast(activity,getString(R.string.no_internet));
        }
    }

    @Override
    public void onDestroy(){

        if (data!=null) {
            // cancel(true) marks the task cancelled and may interrupt the thread running
            // doInBackground.
            data.cancel(true);
        }
        // closed in AsyncTask's serial queue, once the tasks before it are done with db
        AsyncTask.execute(db::close);
        // Nulling context stops the carousel and sign-out scroll runnables still queued on
        // handler.
        context=null;

        super.onDestroy();
    }

    @Override
    public void onResume(){
        //refresh number of basket at every start activity
        int basket_count=db.takeCount("basket","where (status='0')");
        ((TextView)findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));

        //refresh user information in menu
        String s=C.mobile+"\n"+C.name;
        ((TextView)findViewById(R.id.txt_user_mobile)).setText(s);

        super.onResume();
    }

    @Override
    public void onBackPressed(){

        // Back first closes the end-side drawer if it is open; only a back press with the drawer
        // closed leaves the screen.
        if (((DrawerLayout)findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.END)){
            ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.END);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Every if tests the clicked id independently, and several ids share a target, e.g. lin_basket
     * and menu_basket both open ViewBasket.
     */
    public void onClick(View v){

        if (v.getId()==R.id.lin_back){
            onBackPressed();
        }

        if (v.getId()==R.id.lin_banner_credit){
            Intent intent=new Intent(context,Credit.class);
            startActivity(intent);
        }

        if (v.getId()==R.id.lin_banner_store){
            Intent intent=new Intent(context,ListSublist.class);
            // Store codes 0 to 3 select the header and the goods filter in ListSublist.
            intent.putExtra("store",0);
            startActivity(intent);
        }

        if (v.getId()==R.id.lin_banner_school){
            Intent intent=new Intent(context,ListSublist.class);
            intent.putExtra("store",1);
            startActivity(intent);
        }

        if (v.getId()==R.id.lin_banner_sum){
            Intent intent=new Intent(context,ListSublist.class);
            intent.putExtra("store",2);
            startActivity(intent);
        }

        if (v.getId()==R.id.lin_banner_resturant){
            Intent intent=new Intent(context,ListSublist.class);
            intent.putExtra("store",3);
            startActivity(intent);
        }

        if (v.getId()==R.id.lin_menu){
            ((DrawerLayout)findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END);
        }

        if ((v.getId()==R.id.imageview_edit) || (v.getId()==R.id.txt_user_mobile)){

            Intent intent=new Intent(context,Signin.class);
            intent.putExtra("action","save_data");
            startActivity(intent);
        }

        if (v.getId()==R.id.menu_sublist){
            // No store extra is sent, so ListSublist falls back to -1 and counts goods across all
            // stores.
            Intent intent=new Intent(context,ListSublist.class);
            startActivity(intent);
        }

        if (v.getId()==R.id.menu_list_basket){
            Intent intent=new Intent(context,ListBasket.class);
            intent.putExtra("action","list_basket");
            startActivity(intent);
        }

        if (v.getId()==R.id.menu_newest){
            Intent intent=new Intent(context,ListGood.class);
            intent.putExtra("action","newest");
            startActivity(intent);
        }

        if (v.getId()==R.id.menu_most_sell){
            Intent intent=new Intent(context,ListGood.class);
            intent.putExtra("action","most_sell");
            startActivity(intent);
        }

        if ((v.getId()==R.id.menu_basket_archive) || (v.getId()==R.id.lin_banner_basket_archive)){
            Intent intent=new Intent(context,ListBasket.class);
            intent.putExtra("action","basket_archive");
            startActivity(intent);
        }

        if (v.getId()==R.id.menu_message){
            Intent intent=new Intent(context,ListMessage.class);
            startActivity(intent);
        }

        if (v.getId()==R.id.menu_news){
            Intent intent=new Intent(context,ListNews.class);
            intent.putExtra("kind","news");
            startActivity(intent);
        }

        if (v.getId()==R.id.menu_support){
            Intent intent=new Intent(context,ListNews.class);
            intent.putExtra("kind","support");
            startActivity(intent);
        }

        if (v.getId()==R.id.menu_about){
            Intent intent=new Intent(context,ViewNews.class);
            // Fixed kindex values 1, 2 and 3 open the about, contact and law entries in ViewNews.
            intent.putExtra("kindex",1);
            startActivity(intent);
        }

        if (v.getId()==R.id.menu_contact){
            Intent intent=new Intent(context,ViewNews.class);
            intent.putExtra("kindex",2);
            startActivity(intent);
        }

        if (v.getId()==R.id.menu_telegram){

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain="+C.telegram));
            // resolveActivity returns null when no installed app can handle the link; the tap is
            // then ignored instead of startActivity throwing.
            if (intent.resolveActivity(getPackageManager()) != null){
                startActivity(intent);
            }
        }

        if (v.getId()==R.id.menu_instagram){

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/"+ C.instagram));
            if (intent.resolveActivity(getPackageManager()) != null){
                startActivity(intent);
            }
        }

        if (v.getId()==R.id.menu_law){
            Intent intent=new Intent(context,ViewNews.class);
            intent.putExtra("kindex",3);
            startActivity(intent);
        }

        if (v.getId()==R.id.menu_signout){
            // First step of sign-out: the confirm text and ok/cancel buttons appear in place of
            // the sign-out item; cancel reverses exactly these four visibility changes.
            findViewById(R.id.menu_signout_alert).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_signout_ok).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_signout_cancel).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_signout).setVisibility(View.GONE);

            // After 512 ms the menu scroll view jumps to the bottom so the newly shown buttons are
            // in view; the context check skips this if the activity has been destroyed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (context==null){
                        return;
                    }
                    ((ScrollView)findViewById(R.id.scrollview_menu)).fullScroll(View.FOCUS_DOWN);
                }
            },512);
        }

        if (v.getId()==R.id.menu_signout_cancel){
            findViewById(R.id.menu_signout_alert).setVisibility(View.GONE);
            findViewById(R.id.menu_signout_ok).setVisibility(View.GONE);
            findViewById(R.id.menu_signout_cancel).setVisibility(View.GONE);
            findViewById(R.id.menu_signout).setVisibility(View.VISIBLE);
        }

        if (v.getId()==R.id.menu_signout_ok){

            // Confirmed sign-out clears the four user tables, resets each user field in C to an
            // empty string or 0, writes those same values over the stored ones in the setting
            // preferences, removes the cached user icon and closes the home screen.
            db.runSql("delete from message");
            db.runSql("delete from basket");
            db.runSql("delete from user_bookmark");
            db.runSql("delete from user_like");

            C.password_code ="";
            C.mobile="";
            C.name="";
            C.sheba="";
            C.location="";
            C.code="";
            C.used_code="";
            C.birth_date="";
            C.credit=0;

            SharedPreferences.Editor editor=getSharedPreferences("setting",MODE_PRIVATE).edit();
            editor.putString("password_code", C.password_code);
            editor.putString("mobile", C.mobile);
            editor.putString("name", C.name);
            editor.putString("sheba", C.sheba);
            editor.putString("location", C.location);
            editor.putString("code", C.code);
            editor.putString("used_code", C.used_code);
            editor.putString("birth_date", C.birth_date);
            editor.putInt("credit", C.credit);
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // cleared values when it returns.
            editor.apply();

            //remove user icon
            File file=new File(C.PATH+"/user_icon.jpg");
            if (file.exists()){
                file.delete();
            }


            finish();
        }

        if ((v.getId()==R.id.lin_bookmark) || (v.getId()==R.id.menu_bookmark)){
            Intent intent=new Intent(context,ListGood.class);
            intent.putExtra("action","bookmark");
            startActivity(intent);
        }

        if (v.getId()==R.id.lin_search){
            Intent intent=new Intent(context,ListGood.class);
            intent.putExtra("action","search");
            startActivity(intent);
        }

        if ((v.getId()==R.id.lin_basket) || (v.getId()==R.id.menu_basket)){
            Intent intent=new Intent(context,ViewBasket.class);
            startActivity(intent);
        }

        if ((v.getId()==R.id.lin_end_cdate) || (v.getId()==R.id.menu_end_cdate) || (v.getId()==R.id.lin_banner_end_cdate)){
            Intent intent=new Intent(context,ListGood.class);
            intent.putExtra("action","end_cdate");
            startActivity(intent);
        }
    }

    /**
     * Runs on a background thread: first C.downloadData with the shared db, then the error-log
     * upload; it always returns true and defines no onPostExecute, so nothing runs back on the UI
     * thread.
     */
    private class DataTask extends AsyncTask<Integer, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Integer... args) {

            //download data
            C.downloadData(db,Main.this);

            //send error log
            try {
                File f = new File(C.PATH + "/error.txt");
                if (f.exists()) {
                    StringBuilder text = new StringBuilder();
                    // The whole file is read line by line, with each line re-terminated by '\n'.
                    BufferedReader br = new BufferedReader(new FileReader(f));
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                    String err=text.toString();
                    // An empty file is neither sent nor deleted.
                    if (err.length()>0){
                        Log.d("msg","sending error log...");

                        FormBody.Builder formBuilder = new FormBody.Builder();
                        formBuilder.add("action", "debug");
                        formBuilder.add("password_code", C.password_code);
                        formBuilder.add("description", err);
                        formBuilder.add("title", getString(R.string.app));
                        String result = Func.sendData(formBuilder.build(), "https://www.debug-host.example/debug.php");
                        // The log file is deleted only when the server replies exactly ok; any
                        // other reply keeps it for the next sync.
                        if (result.equals("ok")) {
                            f.delete();
                        }

                    }
                }
            } catch (Exception e) {
                // Any failure, from reading the file to sending it, is logged and swallowed,
                // leaving the file in place for a later attempt.
                Log.e("msg", "error", e);
            }

            return true;
        }
    }
}
