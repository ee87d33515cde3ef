/*
 * Shows the stored credit balance and the user's code, along with a rotating banner pager built
 * from local news rows of kind 'banner'. It offers three actions: top up through a bank payment
 * page in the WebView, ask the server to return the credit, or copy the code. A top-up loads a
 * payment URL built from C.password_code and the entered price. A runnable polling every 512 ms
 * reads the WebView's current URL; on result=ok it takes the new balance from the URL, saves it
 * under "credit" in the "setting" preferences and redraws it. The banner advances every 8 seconds
 * until the first touch.
 */
package com.elvovo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public class Credit extends AppCompatActivity {

    /**
     * Local database, opened in onCreate and closed in onDestroy; it supplies the banner rows and
     * the basket badge count.
     */
    private TableMain db;
    private final Activity activity = this;
    /**
     * Set to null in onDestroy; both posted runnables and ReturnCreditTask.onPostExecute check it
     * to stop work once the activity is gone.
     */
    private Context context = this;
    /**
     * Kept so onDestroy can cancel a credit-return request that is still running.
     */
    private ReturnCreditTask return_credit = null;
    /**
     * Main-thread handler that runs both repeating runnables: the banner rotation and the payment
     * URL poll.
     */
    private final Handler handler = new Handler();
    /**
     * Index of the currently highlighted dot, so onPageSelected knows which one to dim.
     */
    private int current_banner_position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new TableMain(this.context);
        db.open();
        setContentView(R.layout.credit);
        // A nonzero "price" extra means the caller wants a top-up of that amount: the field is
        // prefilled and the bank banner is clicked, which onClick answers by showing the price
        // panel.
        int price = getIntent().getIntExtra("price",0);
        if(price != 0) {
            ((EditText) this.findViewById(R.id.edittext_price)).setText(String.valueOf(price));
            this.findViewById(R.id.lin_banner_bank).performClick();
        }
        ((TextView) this.findViewById(R.id.txt_header)).setText(R.string.banner_credit);
        // Formats with English digit grouping, e.g. 1234567 becomes "1,234,567", followed by the
        // currency label C.moni.
        String credit = NumberFormat.getInstance(Locale.ENGLISH).format(C.credit)+" "+C.moni;
        ((TextView) this.findViewById(R.id.txt_credit)).setText(credit);
        ((TextView) this.findViewById(R.id.txt_code)).setText(C.code);
        // Each banner row supplies its image field d1 and its caption smalldes; the two arrays
        // stay index-aligned for the pager.
        List<News> list = db.searchNews("where (kind='banner')");
        final String[] banner_arr = new String[list.size()];
        String[] smalldes_arr = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            banner_arr[i] = list.get(i).d1;
            smalldes_arr[i] = list.get(i).smalldes;
        }
        // Square dot indicators, one radius dimension wide and high, each with a left margin of
        // the same size.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int)this.getResources().getDimension(R.dimen.radius),
                (int)this.getResources().getDimension(R.dimen.radius));
        params.setMargins((int)this.getResources().getDimension(R.dimen.radius), 0, 0, 0);
        // One dot per banner; dot 0 starts highlighted to match the pager's first page.
        final ImageView[] arrow= new ImageView[banner_arr.length];
        for (int i = 0; i < banner_arr.length; i++) {
            arrow[i]=new ImageView(this.context);
            if(i==0) {
                arrow[i].setImageResource(R.drawable.circle_arrow_light);
            }else {
                arrow[i].setImageResource(R.drawable.circle_arrow);
            }
            arrow[i].setLayoutParams(params);
            ((LinearLayout) this.findViewById(R.id.lin_arrow)).addView(arrow[i]);
        }
        MainPager viewPagerAdapter = new MainPager(this.context,banner_arr, smalldes_arr, "news");
        final ViewPager viewpager = findViewById(R.id.viewpager);
        viewpager.setAdapter(viewPagerAdapter);
        viewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                // With no banners there are no dots, so indexing arrow would fail.
                if (banner_arr.length == 0) {
                    return;
                }
                arrow[current_banner_position].setImageResource(R.drawable.circle_arrow);
                arrow[position].setImageResource(R.drawable.circle_arrow_light);
                current_banner_position = position;
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the parent from taking over the horizontal swipe while the pager scrolls.
                viewpager.getParent().requestDisallowInterceptTouchEvent(true);
            }
        });
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams layoutParams = viewpager.getLayoutParams();
        // Keeps a 3:1 banner shape, e.g. a 1080-pixel-wide screen gives a 360-pixel-tall pager.
        layoutParams.height = metrics.widthPixels / 3;
        viewpager.setLayoutParams(layoutParams);
        // The tag holds the auto-rotation page; -1 means a touch has stopped rotation.
        viewpager.setTag(0);
        // Advances one page every 8 seconds and wraps around: with 3 banners, page 2 becomes 3,
        // which equals the length, so it resets to 0. It re-posts itself only while context is set
        // and the tag is not -1.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(context==null) {
                    return;
                }
                int page = (int)viewpager.getTag();
                if(page==-1) {
                    return;
                }
                page++;
                if(page == banner_arr.length) {
                    page=0;
                }
                viewpager.setCurrentItem(page);
                viewpager.setTag(page);
                handler.postDelayed(this, 8000);
            }
        }, 8000);
        viewpager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch-down ends auto-rotation for the life of the activity; returning false
                // still lets the pager handle the swipe.
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    viewpager.setTag(-1);
                }
                return false;
            }
        });
        ((WebView) this.findViewById(R.id.webview)).setWebViewClient(new HelloWebViewClient());
        // Polls the WebView URL every 512 ms for the result the payment page redirects to; it runs
        // whether or not a payment is open and stops only once context is null.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if(context==null) {
                    return;
                }
                WebView webview = findViewById(R.id.webview);
                String url= webview.getUrl();
                if(url != null) {
                    if(url.contains("result=ok")) {
                        C.showToast(activity,getString(R.string.bank_done));
                        // The page is cleared and hidden so the user is back on the credit screen.
                        webview.loadUrl("");
                        webview.setVisibility(View.GONE);
                        // Takes the balance from the segment after the first "credit=", e.g.
                        // "...result=ok&credit=5000" gives 5000; anything other than a plain
                        // integer there makes parseInt throw.
                        C.credit=Integer.parseInt(
                                url.split("credit=")[1]);
                        // Persists the balance so it survives a restart, then shows it in the same
                        // format as onCreate.
                        SharedPreferences.Editor editor = getSharedPreferences("setting", MODE_PRIVATE).edit();
                        editor.putInt("credit", C.credit);
                        editor.apply();
                        String credit = NumberFormat.getInstance(Locale.ENGLISH).format(C.credit)+" "+C.moni;
                        ((TextView) findViewById(R.id.txt_credit)).setText(credit);
                    }else if(url.contains("result=cancel")) {
                        C.showToast(activity,getString(R.string.bank_error));
                        webview.loadUrl("");
                        webview.setVisibility(View.GONE);
                    }
                }
                handler.postDelayed(this, 512);
            }
        });
        Func.applyTypeface(Func.getParentView(this.findViewById(R.id.txt_header)), Func.getTypeface(this.context));
    }

    /**
     * Returning false makes the WebView load every URL it navigates to itself instead of handing
     * it to another app.
     */
    private static class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Nulling context below is what ends both handler loops and keeps the task's onPostExecute
        // from touching views.
        db.close();
        if (this.return_credit != null) {
            this.return_credit.cancel(true);
        }
        this.context=null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Refreshes the basket badge each time this screen returns, counting basket rows with
        // status '0'.
        int basket_count = db.takeCount(
                "basket", "where (status='0')");
        ((TextView) this.findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the payment page, then the price panel, and only then leaves the
        // activity.
        if (this.findViewById(R.id.webview).getVisibility()==View.VISIBLE) {
            this.findViewById(R.id.webview).setVisibility(View.GONE);
            return;
        }else if (this.findViewById(R.id.lin_price).getVisibility()==View.VISIBLE) {
            this.findViewById(R.id.lin_price).setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Handles clicks by view id with separate ifs rather than else-ifs; lin_back runs
     * onBackPressed and then falls through the other checks without matching.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.lin_back) {
            this.onBackPressed();
        }
        if(
                v.getId()==R.id.btn_bank_mabna ||
                v.getId()==R.id.btn_bank_fanavacard
            ) {
                String credit_str = ((EditText)this.findViewById(R.id.edittext_price)).getText().toString();
                // An empty amount only moves focus to the field and loads nothing.
                if(credit_str.length()==0) {
                    findViewById(R.id.edittext_price).requestFocus();
                    return;
                }
            // A non-numeric or out-of-range amount makes parseInt throw here.
            int price=Integer.parseInt(credit_str);
            // All cookies are cleared before each payment so the bank page starts without an
            // earlier session; the sync calls push the removal through on older platforms.
            CookieSyncManager
                    .createInstance(this.context).startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().stopSync();
            CookieSyncManager.getInstance().sync();
            ((WebView)this.findViewById(R.id.webview)).getSettings().setJavaScriptEnabled(true);
            ((WebView)this.findViewById(R.id.webview)).setWebViewClient(new WebViewClient());
            // The button picks the gateway; both URLs carry C.password_code and the integer price
            // and differ only in action.
            if(v.getId()==R.id.btn_bank_mabna) {
                ((WebView) this.findViewById(R.id.webview)).
                        loadUrl("https://www.market.example/bank?action=mabna&password_code=" +
                                C.password_code + "&price=" + price);
            }else if(v.getId()==R.id.btn_bank_fanavacard) {
                    ((WebView) this.findViewById(R.id.webview)).
                            loadUrl("https://www.market.example/bank?action=fanavacard&password_code=" +
                                    C.password_code + "&price=" + price);
            }
            // Once the WebView is visible, onBackPressed hides it before doing anything else.
            this.findViewById(R.id.webview).setVisibility(View.VISIBLE);
            this.findViewById(R.id.lin_price).setVisibility(View.GONE);
        }
        if(v.getId()==R.id.lin_banner_bank) {
            this.findViewById(R.id.lin_price).setVisibility(View.VISIBLE);
        }
        if(v.getId()==R.id.lin_banner_return) {
            // A zero balance has nothing to return, so no request is sent.
            if (C.credit == 0) {
                C.showToast(this.activity, this.getString(R.string.no_credit));
                return;
            }
            // The request text joins the banner_return label with the formatted balance and
            // currency, e.g. ": 5,000" plus C.moni.
            String des = this.getString(R.string.banner_return)+": "+
                    NumberFormat.getInstance(Locale.ENGLISH).format(C.credit)+" "+C.moni;
            if (Func.isNetworkAvailable(this.context)) {
                // Only the latest task is kept for cancelling; tapping again starts another.
                this.return_credit = new ReturnCreditTask(des);
                this.return_credit.execute(0);
            } else {
                C.showToast(this.activity, this.getString(R.string.no_internet));
            }
        }
        if(v.getId()==R.id.lin_banner_code) {
            // Copies C.code as plain text so the user can paste it elsewhere.
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("code",C.code);
            clipboard.setPrimaryClip(clip);
            C.showToast(this.activity, this.getString(R.string.code_copied));
        }
        if (v.getId() == R.id.lin_bookmark) {
            Intent intent = new Intent(this.context, ListGood.class);
            intent.putExtra("action", "bookmark");
            this.startActivity(intent);
        }
        if (v.getId() == R.id.lin_search) {
            Intent intent = new Intent(this.context, ListGood.class);
            intent.putExtra("action", "search");
            this.startActivity(intent);
        }
        if (v.getId() == R.id.lin_basket) {
            this.startActivity(new Intent(this.context, ViewBasket.class));
        }
        if (v.getId() == R.id.lin_home) {
            this.startActivity(new Intent(this.context, Main.class));
        }
        if (v.getId() == R.id.lin_end_cdate) {
            Intent intent = new Intent(this.context, ListGood.class);
            intent.putExtra("action", "end_cdate");
            this.startActivity(intent);
        }
    }

    /**
     * Sends the credit-return request off the main thread, showing a progress view while it runs
     * and a toast on success.
     */
    private class ReturnCreditTask extends AsyncTask<Integer, Integer, Boolean> {
        private final String des;
        ReturnCreditTask(String des) {
            this.des = des;
        }
        @Override
        protected Boolean doInBackground(Integer... arg0) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "comment");
            builder.add("password_code",C.password_code);
            builder.add("des",des);
            builder.add("kind","1");
            // Counts as success only when the server answers exactly "ok"; any other reply just
            // hides the progress with no message.
            String str = Func.sendData(builder.build());
            if(str.equals("ok")) {
                return true;
            }else {
                return false;
            }
        }
        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // The activity may have been destroyed while the request ran; if so, its views are
            // left alone.
            if(context==null) {
                return;
            }
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (result) {
                C.showToast(activity, getString(R.string.return_done));
            }
        }
    }
}
