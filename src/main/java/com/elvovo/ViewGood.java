/*
 * Shows one good's detail screen, looked up by the kindex intent extra in the local TableMain
 * database, and lets the user like, bookmark, comment on and add the good to the basket. onCreate
 * fills the name, category header, description with discount and final price, image pager and
 * like, bookmark and comment counts, then starts DownloadCommentTask, which fills comment_arr from
 * the server. onClick routes taps by view id. Likes and bookmarks change local tables at once,
 * while the like, comment and basket actions post forms through Func.sendData on AsyncTasks that
 * report back in onPostExecute. The tasks are kept in fields so onDestroy can cancel them, and
 * context is nulled there so late callbacks return early.
 */
package com.elvovo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public
class ViewGood extends AppCompatActivity
{
    /**
     * Set to null in onDestroy; the delayed runnable and each task's onPostExecute test it to skip
     * UI work once the screen is gone.
     */
    private Context context = this;
    /**
     * Stays non-null after onDestroy and is what C.showToast receives.
     */
    private final Activity activity = this;

    /**
     * Key of the shown good, read from the intent with default 0; every query, task and toggle on
     * this screen uses it.
     */
    private int kindex;

    private TableMain db;

    /**
     * Task fields are kept so onDestroy can cancel them; a new tap replaces the reference, so only
     * the latest task of each kind is cancelled.
     */
    private AddBasketTask add_basket = null;
    private CommentTask comment = null;
    private LikeTask like = null;
    private DownloadCommentTask download = null;

    /**
     * Raw comment lines as received from the server; synchronized because DownloadCommentTask adds
     * to it on a worker thread while onClick reads it on the UI thread.
     */
    private final List<String> comment_arr = Collections.synchronizedList(new ArrayList<String>(0));
    /**
     * Index of the highlighted dot, so onPageSelected can dim it before lighting the newly
     * selected one.
     */
    private int current_banner_position = 0;
    //**********************************************************************************************
    @Override
    protected
    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The database opened here stays open until onDestroy queues its close, and the tasks
        // write through it.
        db = new TableMain(context);
        db.open();

        setContentView(R.layout.view_good);

        Intent intent = getIntent();
        kindex = intent.getIntExtra("kindex",0);

        // An "action" extra of "comment" opens the comment panel about two seconds after start by
        // clicking its icon; that click builds the list from comment_arr, so comments the download
        // task has not added by then are not shown.
        if (intent.getStringExtra("action") != null && intent.getStringExtra("action").equals("comment"))
        {
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    // Returns if the activity was destroyed before the delay ran.
                    if (context == null) {return;}
                    findViewById(R.id.imageview_comment).performClick();
                }
            }, 2048);
        }

        // If no good row has this kindex, the screen shows a new Good with its default field
        // values.
        Good good = new Good();
        if (db.takeCount("good","where (kindex='"+kindex+"')") > 0)
        {
            good = db.searchGood("where (kindex='"+kindex+"')",true).get(0);
        }

        ((TextView) findViewById(R.id.txt_name)).setText(good.name);

        // The header stays empty when the good's sublist row is missing.
        String sublist_name = "";
        if (db.takeCount("sublist","where (kindex='"+good.sublist_index+"')") > 0)
        {
            Sublist sublist = db.searchSublist("where (kindex='"+good.sublist_index+"')",false).get(0);
            sublist_name = sublist.name;
        }

        ((TextView) findViewById(R.id.txt_header)).setText(sublist_name);

        String des = good.des;
        // The newline only separates the text from the lines below, so an empty description adds
        // none.
        if (des.length() > 0) {des += "\n";}

        // discount_cdate, when above zero, replaces the plain discount; both are percentages.
        double discount = good.discount;
        if (good.discount_cdate > 0) {discount = good.discount_cdate;}

        if (discount != 0.0)
        {
            des += getString(R.string.discount)+": "+discount+"%";
            des+= "\n";
        }

        if (good.end_cdate.length() != 0)
        {
            des += getString(R.string.discount_end_cdate)+": "+good.end_cdate;
            des+= "\n";
        }

        // The discount amount is floored before subtracting: price 999 with 15% gives 999*15/100 =
        // 149.85, floored to 149, so 850 is shown.
        int price = good.price;
        price = price - ((int) Math.floor(price*discount/100.0));

        des += getString(R.string.good_price)+": ";
        // The English locale groups digits with commas, so 1234567 shows as 1,234,567 whatever the
        // device language.
        des+= NumberFormat.getInstance(Locale.ENGLISH).format(price);
        des+= " "+C.moni;

        ((TextView) findViewById(R.id.txt_des)).setText(des);

        // Add-to-basket appears only when the good has a positive price and a positive dcount.
        findViewById(R.id.btn_add_basket).setVisibility(View.GONE);

        if (good.price > 0 && good.dcount > 0)
        {
            findViewById(R.id.btn_add_basket).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.txt_like_count)).setText(String.valueOf(good.like_count));

        // The like icon reflects whether a user_like row exists locally for this good, not the
        // server's state.
        boolean like = false;
        if (db.takeCount("user_like","where (good_index='"+good.kindex+"')") > 0)
        {
            like = true;
        }

        if (like)
        {
            ((ImageView) findViewById(R.id.imageview_like)).setImageResource(R.drawable.liked);
        }
        else
        {
            ((ImageView) findViewById(R.id.imageview_like)).setImageResource(R.drawable.like);
        }

        ((TextView) findViewById(R.id.txt_comment_count)).setText(String.valueOf(good.comment_count));

        // Like the like icon, the bookmark icon comes only from the local user_bookmark table.
        boolean bookmarked = false;
        if (db.takeCount("user_bookmark","where (good_index='"+good.kindex+"')") > 0)
        {
            bookmarked = true;
        }

        if (bookmarked)
        {
            ((ImageView) findViewById(R.id.imageview_bookmark)).setImageResource(R.drawable.bookmarked);
        }
        else
        {
            ((ImageView) findViewById(R.id.imageview_bookmark)).setImageResource(R.drawable.bookmark);
        }

        // The banner slots d1 to d9 are counted first to size the array, and only non-empty ones
        // are kept.
        int banner_count = 0;

        if (good.d1.length() > 0) {banner_count++;}
        if (good.d2.length() > 0) {banner_count++;}
        if (good.d3.length() > 0) {banner_count++;}
        if (good.d4.length() > 0) {banner_count++;}
        if (good.d5.length() > 0) {banner_count++;}
        if (good.d6.length() > 0) {banner_count++;}
        if (good.d7.length() > 0) {banner_count++;}
        if (good.d8.length() > 0) {banner_count++;}
        if (good.d9.length() > 0) {banner_count++;}

        final String[] banner_arr = new String[banner_count];
        // Nothing is ever assigned to this array, so MainPager receives banner_count null titles.
        String[] banner_title_arr = new String[banner_count];
        // Reset for reuse as the next free index: with only d2 and d5 set, d2 goes to index 0 and
        // d5 to index 1. d1 can write index 0 directly because it is always first, and d9 needs no
        // increment because it is last.
        banner_count = 0;

        if (good.d1.length() > 0) {banner_arr[0] = good.d1;                     banner_count++;}
        if (good.d2.length() > 0) {banner_arr[banner_count] = good.d2;          banner_count++;}
        if (good.d3.length() > 0) {banner_arr[banner_count] = good.d3;          banner_count++;}
        if (good.d4.length() > 0) {banner_arr[banner_count] = good.d4;          banner_count++;}
        if (good.d5.length() > 0) {banner_arr[banner_count] = good.d5;          banner_count++;}
        if (good.d6.length() > 0) {banner_arr[banner_count] = good.d6;          banner_count++;}
        if (good.d7.length() > 0) {banner_arr[banner_count] = good.d7;          banner_count++;}
        if (good.d8.length() > 0) {banner_arr[banner_count] = good.d8;          banner_count++;}
        if (good.d9.length() > 0) {banner_arr[banner_count] = good.d9;}

        // Each dot is a square the size of the radius dimension, with that same size as its left
        // margin.
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.radius),(int) getResources().getDimension(R.dimen.radius));
        arrowParams.setMargins((int) getResources().getDimension(R.dimen.radius),0,0,0);

        final ImageView[] arrow = new ImageView[banner_arr.length];

        ((LinearLayout) findViewById(R.id.lin_arrow)).removeAllViews();

        // One dot is made per banner; the first starts highlighted to match page 0.
        for (int i=0;i<banner_arr.length;i++)
        {
            arrow[i] = new ImageView(context);
            if (i == 0)
            {
                arrow[i].setImageResource(R.drawable.circle_arrow_light);
            }
            else
            {
                arrow[i].setImageResource(R.drawable.circle_arrow);
            }

            arrow[i].setLayoutParams(arrowParams);
            ((LinearLayout) findViewById(R.id.lin_arrow)).addView(arrow[i]);
        }

        final MainPager adapter = new MainPager(context,banner_arr,banner_title_arr,"good");

        final ViewPager viewpager = findViewById(R.id.viewpager);
        viewpager.setAdapter(adapter);

        viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public
            void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // While the pager scrolls, its parent is asked not to intercept touches, so a
                // horizontal swipe stays with the pager.
                viewpager.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onPageSelected(int pos)
            {
                // With no banners there are no dots to update.
                if (banner_arr.length == 0) {return;}

                arrow[current_banner_position].setImageResource(R.drawable.circle_arrow);
                arrow[pos].setImageResource(R.drawable.circle_arrow_light);

                current_banner_position = pos;
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ViewGroup.LayoutParams mainParam = viewpager.getLayoutParams();
        // The pager height is half the screen width, so a 1080 px wide screen gives a 540 px tall
        // banner.
        mainParam.height = metrics.widthPixels / 2;
        viewpager.setLayoutParams(mainParam);

        // The typeface is applied to the whole parent of the header view, not just the header.
        Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_header)),Func.getTypeface(context));

        // Comments load only when online; otherwise comment_arr stays empty and the stored
        // comment_count stays on screen.
        if (Func.isNetworkAvailable(context))
        {
            download = new DownloadCommentTask(kindex);
            download.execute(0);
        }
    }
    //**********************************************************************************************
    @Override
    public
    void onResume()
    {
        // Recounted on every resume so the badge reflects basket changes made on other screens
        // such as ViewBasket; only status '0' rows are counted.
        int count = db.takeCount("basket","where (status='0')");
        ((TextView) findViewById(R.id.txt_basket_count)).setText(String.valueOf(count));
        super.onResume();
    }
    //**********************************************************************************************
    @Override
    public
    void onDestroy()
    {
        // A cancelled AsyncTask does not run onPostExecute. A doInBackground already running
        // still writes through db, so db is closed after it.
        if (add_basket != null)
        {
            add_basket.cancel(true);
        }

        if (like != null)
        {
            like.cancel(true);
        }

        if (comment != null)
        {
            comment.cancel(true);
        }

        if (download != null)
        {
            download.cancel(true);
        }

        // closed in AsyncTask's serial queue, once the tasks before it are done with db
        AsyncTask.execute(db::close);
        // Nulling context after the close is queued marks the screen as gone for the delayed
        // runnable and the task callbacks.
        context = null;
        super.onDestroy();
    }
    //**********************************************************************************************
    @Override
    public
    void onBackPressed()
    {
        // Back first closes an open comment panel and only leaves the screen when the panel is
        // already hidden.
        if (findViewById(R.id.lin_comment).getVisibility() == View.VISIBLE)
        {
            findViewById(R.id.lin_comment).setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }
    //**********************************************************************************************
    public
    void onClick(View v)
    {
        // Each branch tests one view id; the ifs are separate, but a view has one id, so at most
        // one branch runs per tap.
        if (v.getId() == R.id.lin_back)
        {
            onBackPressed();
        }

        if (v.getId() == R.id.imageview_comment)
        {
            findViewById(R.id.lin_comment).setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.edittext_user_comment)).setText("");

            LinearLayout layout = findViewById(R.id.lin_user_comment);
            layout.removeAllViews();

            // The panel is rebuilt from comment_arr on every open, so it shows whatever the
            // download task has added so far.
            if (comment_arr.size() > 0)
            {
                for (int i=0;i<comment_arr.size();i++)
                {
                    View comment = getLayoutInflater().inflate(R.layout.comment, layout, false);
                    Func.applyTypeface(comment,Func.getTypeface(context));

                    // Field 0 is the "comment" tag, 1 the text with "::" standing for line breaks,
                    // 2 a date of which characters 2 through 15 are shown, and 3 a note.
                    String[] arr = comment_arr.get(i).split("~");

                    ((TextView) comment.findViewById(R.id.txt_des)).setText(arr[1].replace("::","\n"));
                    ((TextView) comment.findViewById(R.id.txt_cdate)).setText(arr[2].substring(2,16));
                    ((TextView) comment.findViewById(R.id.txt_note)).setText(arr[3]);
                    layout.addView(comment);
                }
            }
        }

        if (v.getId() == R.id.btn_user_comment)
        {
            // An empty C.name sends the user to Signin with action save_data instead of posting
            // the comment.
            if (C.name.length() == 0)
            {
                Intent intent = new Intent(context,Signin.class);
                intent.putExtra("action","save_data");
                startActivity(intent);
                return;
            }

            String des = ((EditText) findViewById(R.id.edittext_user_comment)).getText().toString();

            // Empty text is not sent; focus returns to the field instead.
            if (des.length() == 0)
            {
                findViewById(R.id.edittext_user_comment).requestFocus();
                return;
            }

            if (Func.isNetworkAvailable(context))
            {
                comment = new CommentTask(des,kindex);
                comment.execute(0);
            }
            else
            {
                C.showToast(activity,getString(R.string.no_internet));
            }
        }

        if (v.getId() == R.id.btn_add_basket)
        {
            if (Func.isNetworkAvailable(context))
            {
                add_basket = new AddBasketTask(kindex);
                add_basket.execute(0);
            }
            else
            {
                C.showToast(activity,getString(R.string.no_internet));
            }
        }

        if (v.getId() == R.id.imageview_bookmark)
        {
            // The bookmark toggles only in the local table, with no server call; a count above
            // zero deletes every matching row.
            int count = db.takeCount("user_bookmark","where (good_index='"+kindex+"')");

            if (count > 0)
            {
                db.runSql("delete from user_bookmark where (good_index='"+kindex+"')");
                ((ImageView) findViewById(R.id.imageview_bookmark)).setImageResource(R.drawable.bookmark);
            }
            else
            if (count == 0)
            {
                Bookmark bookmark = new Bookmark();
                bookmark.good_index = kindex;

                db.addBookmark(bookmark);
                ((ImageView) findViewById(R.id.imageview_bookmark)).setImageResource(R.drawable.bookmarked);
            }
        }

        if (v.getId() == R.id.imageview_like)
        {
            // The local like row toggles first, and the boolean carries the new state to LikeTask.
            boolean like = false;
            int count = db.takeCount("user_like","where (good_index='"+kindex+"')");

            if (count > 0)
            {
                like = false;

                db.runSql("delete from user_like where (good_index='"+kindex+"')");
                ((ImageView) findViewById(R.id.imageview_like)).setImageResource(R.drawable.like);
            }
            else
            if (count == 0)
            {
                like = true;

                Like like_obj = new Like();
                like_obj.good_index = kindex;

                db.addLike(like_obj);
                ((ImageView) findViewById(R.id.imageview_like)).setImageResource(R.drawable.liked);
            }

            // Offline, the local toggle stands but the server is not told and the like count label
            // stays unchanged.
            if (Func.isNetworkAvailable(context))
            {
                // this.like is the task field, shadowed in this block by the local boolean.
                this.like = new LikeTask(like,kindex);
                this.like.execute(0);
            }
        }

        // The remaining branches open other screens, passing ListGood an "action" extra that
        // selects what it lists.
        if (v.getId() == R.id.lin_bookmark)
        {
            Intent intent = new Intent(context,ListGood.class);
            intent.putExtra("action","bookmark");
            startActivity(intent);
        }

        if (v.getId() == R.id.lin_search)
        {
            Intent intent = new Intent(context,ListGood.class);
            intent.putExtra("action","search");
            startActivity(intent);
        }

        if (v.getId() == R.id.lin_basket)
        {
            startActivity(new Intent(context,ViewBasket.class));
        }

        if (v.getId() == R.id.lin_home)
        {
            startActivity(new Intent(context,Main.class));
        }

        if (v.getId() == R.id.lin_end_cdate)
        {
            Intent intent = new Intent(context,ListGood.class);
            intent.putExtra("action","end_cdate");
            startActivity(intent);
        }
    }
    //**********************************************************************************************
    private
    class LikeTask extends AsyncTask<Integer,Integer,Boolean>
    {
        /**
         * The new like state to report: true posts action "like", false posts "dislike".
         */
        private final boolean like;
        private final int good_index;

        /**
         * The server's like total, written in doInBackground and read in onPostExecute.
         */
        private int like_count;

        LikeTask(boolean like, int good_index)
        {
            this.like = like;
            this.good_index = good_index;
        }

        @Override
        protected
        Boolean doInBackground(Integer... param)
        {
            FormBody.Builder builder = new FormBody.Builder();

            if (like)
            {
                builder.add("action", "like");
            }
            else
            {
                builder.add("action", "dislike");
            }

            builder.add("good_index", String.valueOf(good_index));

            // A reply of "ok~count" is success; an empty reply or any other first field returns
            // false and leaves the label as it was.
            String result = Func.sendData(builder.build());

            if (result.length() > 0)
            {
                String[] array = result.split("~");

                if (array[0].equals("ok"))
                {
                    // The count is also stored in the local good row so reopening the screen shows
                    // it; a non-numeric count throws NumberFormatException.
                    like_count = Integer.parseInt(array[1]);

                    db.runSql("update good set like_count='"+like_count+"' where (kindex='"+good_index+"')");
                    return true;
                }
            }

            return false;
        }

        @Override
        protected
        void onPreExecute()
        {
            // The shared progress view is shown here and hidden again in onPostExecute.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected
        void onPostExecute(Boolean result)
        {
            // After onDestroy, context is null and the result is dropped.
            if (context == null) {return;}
            findViewById(R.id.progress).setVisibility(View.GONE);

            if (result)
            {
                ((TextView) findViewById(R.id.txt_like_count)).setText(String.valueOf(like_count));
            }
        }
    }
    //**********************************************************************************************
    private
    class DownloadCommentTask extends AsyncTask<Integer,Integer,Boolean>
    {
        private final int good_index;

        DownloadCommentTask(int good_index)
        {
            this.good_index = good_index;
        }

        @Override
        protected
        Boolean doInBackground(Integer... param)
        {
            FormBody.Builder builder = new FormBody.Builder();
            // The "good" request returns newline-separated lines, and only lines whose first "~"
            // field is "comment" are kept.
            builder.add("action", "good");
            builder.add("password_code", C.password_code);
            builder.add("kindex",String.valueOf(good_index));

            String result = Func.sendData(builder.build());

            if (result.length() > 0)
            {
                String[] array = result.split("\n");

                for (int i=0;i<array.length;i++)
                {
                    String[] fields = array[i].split("~");
                    if (fields[0].equals("comment"))
                    {
                        comment_arr.add(array[i]);
                    }
                }

                // Any non-empty reply counts as success, even with no comment lines, in which case
                // the count label becomes 0.
                return true;
            }

            return false;
        }

        @Override
        protected
        void onPostExecute(Boolean result)
        {
            if (context == null) {return;}

            // The label shows the number of downloaded comments, replacing the stored
            // comment_count shown by onCreate.
            if (result) ((TextView) findViewById(R.id.txt_comment_count)).setText(String.valueOf(comment_arr.size()));
        }
    }
    //**********************************************************************************************
    private
    class AddBasketTask extends AsyncTask<Integer,Integer,String>
    {
        private final int good_index;

        AddBasketTask(int good_index)
        {
            this.good_index = good_index;
        }

        @Override
        protected
        String doInBackground(Integer... param)
        {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "add_basket");
            builder.add("password_code", C.password_code);
            // Each tap adds exactly one unit.
            builder.add("dcount", "1");
            builder.add("good_index", String.valueOf(good_index));

            String result = Func.sendData(builder.build());

            if (result.length() > 0)
            {
                String[] array = result.split("~");
                // On success the reply is "ok~price~cdate~kindex". The new basket row takes those
                // values with dcount 1 and replaces this good's existing status '0' row. Otherwise
                // the first field is returned as a message.
                result = array[0];

                if (result.equals("ok"))
                {
                    db.runSql("delete from basket where ((good_index='"+good_index+"') and (status='0'))");
                    Basket basket = new Basket();
                    basket.good_index = good_index;
                    basket.dcount = 1;
                    basket.price = Integer.parseInt(array[1]);
                    basket.cdate = array[2];
                    basket.kindex = Integer.parseInt(array[3]);

                    db.addBasket(basket);
                    return "ok";
                }

                return result;
            }

            return "";
        }

        @Override
        protected
        void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected
        void onPostExecute(String result)
        {
            // Once the activity is destroyed, neither the progress view nor the basket screen is
            // touched.
            if (context == null) {return;}
            findViewById(R.id.progress).setVisibility(View.GONE);

            // "ok" opens the basket. Any other non-empty text is the server's first field and is
            // shown as a toast. An empty result means no reply and shows nothing.
            if (result.equals("ok"))
            {
                Intent intent = new Intent(context,ViewBasket.class);
                startActivity(intent);
            }
            else
            if (result.length() > 0)
            {
                C.showToast(activity,result);
            }
        }
    }
    //**********************************************************************************************
    private
    class CommentTask extends AsyncTask<Integer,Integer,Boolean>
    {
        private final String des;
        private final int good_index;

        CommentTask(String des,int good_index)
        {
            this.des = des;
            this.good_index = good_index;
        }

        @Override
        protected
        Boolean doInBackground(Integer... param)
        {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "comment");
            builder.add("password_code", C.password_code);
            builder.add("des", des);
            // kind is always "0" for comments sent from this screen.
            builder.add("kind", "0");
            builder.add("good_index", String.valueOf(good_index));

            String result = Func.sendData(builder.build());

            // Only a reply of exactly "ok" is success; anything else leaves the panel open with
            // its typed text and shows no message.
            if (result.equals("ok"))
            {
                return true;
            }

            return false;
        }

        @Override
        protected
        void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected
        void onPostExecute(Boolean result)
        {
            if (context == null) {return;}
            findViewById(R.id.progress).setVisibility(View.GONE);

            // The posted comment is not added to comment_arr, so the panel shows it only after
            // comments are downloaded again.
            if (result)
            {
                findViewById(R.id.lin_comment).setVisibility(View.GONE);
                C.showToast(activity,getString(R.string.comment_saved));
            }
        }
    }
    //**********************************************************************************************
}
