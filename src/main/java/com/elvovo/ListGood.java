/*
 * Shows goods from the local database in one of several modes chosen by Intent extras: a live
 * search list, or a vertical list of good cards. onCreate turns the extras into a SQL clause
 * string, then either wires a TextWatcher that fills a RowAdapter or starts ListGoodTask, which
 * inflates one card per good off the UI thread and hands the views to onPostExecute to attach and
 * to start image downloads. Card buttons change local bookmark, like and basket tables and start
 * AddBasketTask or LikeTask, which post to the server through Func.sendData and record the reply
 * in db. All tasks share db, opened in onCreate, and check context, which onDestroy clears, before
 * touching views.
 */
package com.elvovo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public class ListGood extends AppCompatActivity {

    /**
     * Cleared in onDestroy; every onPostExecute below returns early when it is null, so finished
     * tasks do not touch a destroyed screen.
     */
    private Context context = this;
    /**
     * Kept apart from context, which becomes null in onDestroy; used as the target for toasts.
     */
    private final Activity activity = this;
    /**
     * Opened in onCreate and closed in onDestroy; queried both on the UI thread and inside the
     * background parts of the tasks.
     */
    private TableMain db;
    /**
     * Holds only the most recently started basket task; onDestroy cancels that one, and earlier
     * ones are no longer referenced.
     */
    private AddBasketTask add_basket = null;
    /**
     * Holds only the most recently started like task, cancelled in onDestroy.
     */
    private LikeTask like = null;
    /**
     * Used to delay the search box focus request.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // db must be open before any query in this method and before onResume reads the basket
        // count.
        db = new TableMain(context);
        db.open();
        setContentView(R.layout.list_good);
        Intent intent = getIntent();
        // A kindex or sublist_index of 0 means no such filter, and a store of -1 means no store
        // filter.
        int kindex = intent.getIntExtra("kindex", 0);
        int sublist_index = intent.getIntExtra("sublist_index", 0);
        int store = intent.getIntExtra("store", -1);
        String action = intent.getStringExtra("action");
        // A missing action becomes the empty string, so the equals calls below cannot throw.
        if (action == null) {
            action = "";
        }
        // Default clause; later blocks overwrite it in order, so kindex takes priority over
        // sublist_index and store, and those take priority over action.
        String where = "where (kindex='0')";
        boolean bookmark = false;
        if (action != null) {
            if (action.equals("search")) {
                // Search mode hides the header and menu and shows the search box instead.
                findViewById(R.id.txt_header).setVisibility(View.GONE);
                findViewById(R.id.lin_menu).setVisibility(View.GONE);
                findViewById(R.id.imageview_arm).setVisibility(View.INVISIBLE);
                findViewById(R.id.edittext_search).setVisibility(View.VISIBLE);
                // Focus goes to the search box 512 ms later, posted through handler, not during
                // onCreate.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        findViewById(R.id.edittext_search).requestFocus();
                    }
                }, 512);
            } else if (action.equals("most_sell")) {
                ((TextView) findViewById(R.id.txt_header)).setText(R.string.most_sell);
                where = "order by sell_count desc limit 0,40";
            } else if (action.equals("newest")) {
                ((TextView) findViewById(R.id.txt_header)).setText(R.string.newest);
                where = "order by kindex desc limit 0,40";
            } else if (action.equals("end_cdate")) {
                ((TextView) findViewById(R.id.txt_header)).setText(R.string.menu_end_cdate);
                where = "where (end_cdate>='" + C.cdate + "') order by kindex desc";
            } else if (action.equals("bookmark")) {
                ((TextView) findViewById(R.id.txt_header)).setText(R.string.bookmark);
                // Builds an OR chain from every bookmark row; for bookmarks on goods 5 and 9 the
                // clause becomes "where ((kindex='5') or (kindex='9')) order by kindex asc". With
                // no bookmarks, where keeps its default.
                List<Bookmark> arr_bookmark = db.searchBookmark("");
                String where_good = "";
                for (int i = 0; i < arr_bookmark.size(); i++) {
                    if (where_good.length() > 0) {
                        where_good += " or ";
                    }
                    where_good += "(kindex='" + arr_bookmark.get(i).good_index + "')";
                }
                if (where_good.length() > 0) {
                    where = "where (" + where_good + ") order by kindex asc";
                }
                // Tells ListGoodTask to show the no-bookmark panel when the list comes back empty.
                bookmark = true;
            }
        }
        if (sublist_index != 0) {
            String sublist_name = "";
            // get(0) needs a sublist row with this kindex; with none it throws.
            List<Sublist> arr_sublist = db.searchSublist("where (kindex='" + sublist_index + "')", false);
            sublist_name = arr_sublist.get(0).name;
            where = "where (sublist_index='" + sublist_index + "') order by sort_index asc";
            // A store value narrows the sublist filter; values 0 to 3 also add a label to the
            // header, and any other value filters without a label.
            if (store != -1) {
                where = "where ((sublist_index='" + sublist_index + "') and (store='" + store + "')) order by sort_index asc";
                if (store == 0) {
                    sublist_name += " - " + getString(R.string.banner_store);
                } else if (store == 1) {
                    sublist_name += " - " + getString(R.string.banner_school);
                } else if (store == 2) {
                    sublist_name += " - " + getString(R.string.banner_sum);
                } else if (store == 3) {
                    sublist_name += " - " + getString(R.string.banner_resturant);
                }
            }
            ((TextView) findViewById(R.id.txt_header)).setText(sublist_name);
        } else if (store != -1) {
            // Store alone sets the header to one of four labels; any store other than 0 to 3
            // leaves the header empty but still filters by it.
            String banner = "";
            if (store == 0) {
                banner = getString(R.string.banner_store);
            } else if (store == 1) {
                banner = getString(R.string.banner_school);
            } else if (store == 2) {
                banner = getString(R.string.banner_sum);
            } else if (store == 3) {
                banner = getString(R.string.banner_resturant);
            }
            ((TextView) findViewById(R.id.txt_header)).setText(banner);
            where = "where (store='" + store + "') order by sort_index asc";
        }
        if (kindex != 0) {
            where = "where (kindex='" + kindex + "')";
            String good_name = "";
            // get(0) needs a good with this kindex; with none it throws.
            List<Good> arr_good = db.searchGood("where (kindex='" + kindex + "')", false);
            good_name = arr_good.get(0).name;
            ((TextView) findViewById(R.id.txt_header)).setText(good_name);
        }
        if (action.equals("search")) {
            // Search mode: the TextWatcher fills the adapter's arr, and tapping a row reopens this
            // activity with that good's kindex, which shows a single card.
            final RowAdapter adapter = new RowAdapter(context);
            ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
            ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(context, ListGood.class);
                    intent.putExtra("kindex", adapter.arr.get(i).kindex);
                    startActivity(intent);
                }
            });
            ((ListView) findViewById(R.id.listview)).setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.edittext_search)).addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence str, int start, int before, int count) {
                    String search = str.toString();
                    // Digits are converted before matching, so the kindex comparison sees the
                    // converted digits.
                    search = Func.convertPersianToEnglishDigits(search);
                    // Cleared on every change, so input of two characters or fewer leaves the list
                    // empty.
                    adapter.arr.clear();
                    if (search.length() > 2) {
                        // quotes are doubled so the typed text cannot break the SQL literal
                        String sql_search = search.replace("'", "''");
                        // Matches a name substring or an exact kindex, at most 40 rows ordered by
                        // sort_index.
                        List<Good> arr_good = db.searchGood("where ((name like '%" + sql_search + "%') or (kindex='" + sql_search + "')) order by sort_index asc limit 0,40", false);
                        for (int i = 0; i < arr_good.size(); i++) {
                            Row row = new Row();
                            Good good = arr_good.get(i);
                            row.name = good.name;
                            // Description is the name of the good's sublist; it stays unset when
                            // no sublist row matches.
                            List<Sublist> arr_sublist = db.searchSublist("where (kindex='" + good.sublist_index + "')", false);
                            if (arr_sublist.size() > 0) {
                                row.des = arr_sublist.get(0).name;
                            }
                            double discount = good.discount;
                            // A positive discount_cdate replaces the base discount.
                            if (good.discount_cdate > 0) {
                                discount = good.discount_cdate;
                            }
                            int price = good.price;
                            // The cast truncates: price 12000 with discount 15 gives 12000 - 1800
                            // = 10200; price 999 with discount 10 gives 999 - 99 = 900, since 99.9
                            // becomes 99.
                            int sell_price = price - (int) (price * discount / 100);
                            // English locale grouping, so 10200 shows as "10,200" followed by
                            // C.moni.
                            row.value = NumberFormat.getInstance(Locale.ENGLISH).format(sell_price) + " " + C.moni;
                            row.kindex = good.kindex;
                            adapter.arr.add(row);
                        }
                    }
                    ((BaseAdapter) ((ListView) findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
                }

                public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                }
            });
        } else if (!action.equals("search")) {
            // Every non-search mode runs ListGoodTask with the composed clause; lin_main is filled
            // only when it finishes.
            new ListGoodTask(findViewById(R.id.lin_main), where, bookmark).execute(0);
        }
        // Typeface is applied to the whole parent of the header, not just the header.
        Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_header)), Func.getTypeface(context));
    }

    @Override
    public void onDestroy() {
        // Only the latest basket and like tasks are cancelled; after cancel, AsyncTask does not
        // call their onPostExecute.
        if (add_basket != null) {
            add_basket.cancel(true);
        }
        if (like != null) {
            like.cancel(true);
        }
        // closed in AsyncTask's serial queue, once the tasks before it are done with db
        AsyncTask.execute(db::close);
        // Tasks that are not cancelled here, such as ListGoodTask and DownloadImageTask, see this
        // null and skip their UI updates.
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Counted on every resume, so returning from the basket or a good screen shows the current
        // number of open basket rows (status 0).
        int basket_count = db.takeCount("basket", "where (status='0')");
        ((TextView) findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));
        super.onResume();
    }

    /**
     * Dispatches on the clicked view's id; bookmark, search and end_cdate reopen this activity
     * with the matching action extra, while basket and home open other screens.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.lin_back) {
            onBackPressed();
        }
        if (view.getId() == R.id.lin_bookmark) {
            Intent intent = new Intent(context, ListGood.class);
            intent.putExtra("action", "bookmark");
            startActivity(intent);
        }
        if (view.getId() == R.id.lin_search) {
            Intent intent = new Intent(context, ListGood.class);
            intent.putExtra("action", "search");
            startActivity(intent);
        }
        if (view.getId() == R.id.lin_basket) {
            Intent intent = new Intent(context, ViewBasket.class);
            startActivity(intent);
        }
        if (view.getId() == R.id.lin_home) {
            Intent intent = new Intent(context, Main.class);
            startActivity(intent);
        }
        if (view.getId() == R.id.lin_end_cdate) {
            Intent intent = new Intent(context, ListGood.class);
            intent.putExtra("action", "end_cdate");
            startActivity(intent);
        }
    }

    /**
     * Downloads one good image into C.PATH as "good_" plus the image name, decodes it, and sets it
     * on the card's ImageView.
     */
    private class DownloadImageTask extends AsyncTask<Integer, Integer, Bitmap> {
        private final ImageView imageview;
        private final String imageName;

        DownloadImageTask(ImageView imageview, String imageName) {
            this.imageview = imageview;
            this.imageName = imageName;
        }

        protected Bitmap doInBackground(Integer... integers) {
            File file = new File(C.PATH + "/good_" + imageName);
            Func.downloadFile("http://www.store.example/images/good/" + imageName, file.getAbsolutePath());
            Bitmap bitmap = null;
            // bitmap stays null when no file exists after the download attempt, and onPostExecute
            // then leaves the image unchanged.
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap bitmap) {
            // Skips the image update once the activity has been destroyed.
            if (context == null) {
                return;
            }
            if (bitmap != null) {
                imageview.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Builds one card view per good matching where, in the background, and returns them for
     * onPostExecute to attach in order.
     */
    private class ListGoodTask extends AsyncTask<Integer, Integer, List<View>> {
        private final LinearLayout lin_main;
        private final String where;
        private final boolean bookmark;

        ListGoodTask(LinearLayout lin_main, String where, boolean bookmark) {
            this.lin_main = lin_main;
            this.where = where;
            this.bookmark = bookmark;
        }

        protected List<View> doInBackground(Integer... integers) {
            List<Good> arr = db.searchGood(where, true);
            List<View> good_views = new ArrayList<>(0);
            for (int i = 0; i < arr.size(); i++) {
                final Good good = arr.get(i);
                // Inflated with lin_main as parent only for layout params; attachment waits until
                // onPostExecute.
                final View view = getLayoutInflater().inflate(R.layout.good, lin_main, false);
                Func.applyTypeface(view, Func.getTypeface(ListGood.this));
                LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Every card except the first gets a top margin, which spaces the cards apart.
                if (i != 0) {
                    layout_params.setMargins(0, (int) getResources().getDimension(R.dimen.margin), 0, 0);
                }
                view.setLayoutParams(layout_params);
                String good_name = good.name;
                ((TextView) view.findViewById(R.id.txt_name)).setText(good_name);
                int price = good.price;
                double discount = good.discount;
                // As in search, a positive discount_cdate replaces the base discount.
                if (good.discount_cdate > 0) {
                    discount = good.discount_cdate;
                }
                // price keeps the old price only when a discount applies
                int sell_price = price;
                // Price 5000 with discount 20 gives sell_price 4000 and keeps 5000 as the
                // struck-through old price; with no discount, price becomes 0 and the old price is
                // hidden.
                if (discount > 0) {
                    sell_price = price - (int) (price * discount / 100);
                    price = good.price;
                } else {
                    price = 0;
                }
                String str_sell_price = NumberFormat.getInstance(Locale.ENGLISH).format(sell_price) + " " + C.moni;
                ((TextView) view.findViewById(R.id.txt_price)).setText(str_sell_price);
                ((TextView) view.findViewById(R.id.txt_box)).setText(good.box);
                if (price != 0) {
                    String old_price = NumberFormat.getInstance(Locale.ENGLISH).format(price);
                    ((TextView) view.findViewById(R.id.txt_old_price)).setText(old_price);
                    ((TextView) view.findViewById(R.id.txt_old_price)).setPaintFlags(((TextView) view.findViewById(R.id.txt_old_price)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    view.findViewById(R.id.txt_old_price).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.txt_old_price).setVisibility(View.GONE);
                }
                // Prefills the quantity with the first open basket row for this good, shown as a
                // double, so 2 appears as "2.0"; with no row it shows "0.0".
                List<Basket> arr_basket = db.searchBasket("where ((good_index='" + good.kindex + "') and (status='0'))");
                double dcount = 0;
                if (arr_basket.size() > 0) {
                    dcount = arr_basket.get(0).dcount;
                }
                ((EditText) view.findViewById(R.id.edittext_dcount)).setText(String.valueOf(dcount));
                // The tag carries the image name when no icon is stored and an empty string
                // otherwise; onPostExecute reads it to decide whether to download.
                if (good.icon != null) {
                    ((ImageView) view.findViewById(R.id.imageview_icon)).setImageBitmap(good.icon);
                    view.setTag("");
                } else {
                    view.setTag(good.d1);
                }
                // Adds one, with empty text read as 0, and caps the result at the good's stock
                // dcount; text that is not a number makes parseDouble throw.
                view.findViewById(R.id.btn_increase).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String str = ((EditText) view.findViewById(R.id.edittext_dcount)).getText().toString();
                        if (str.length() == 0) {
                            str = "0";
                        }
                        double d = Double.parseDouble(str);
                        d++;
                        if (d > good.dcount) {
                            d = good.dcount;
                        }
                        ((EditText) view.findViewById(R.id.edittext_dcount)).setText(String.valueOf(d));
                    }
                });
                // Subtracts one and floors at 0.
                view.findViewById(R.id.btn_decrease).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String str = ((EditText) view.findViewById(R.id.edittext_dcount)).getText().toString();
                        if (str.length() == 0) {
                            str = "0";
                        }
                        double d = Double.parseDouble(str);
                        d--;
                        if (d < 0) {
                            d = 0;
                        }
                        ((EditText) view.findViewById(R.id.edittext_dcount)).setText(String.valueOf(d));
                    }
                });
                // A zero quantity only moves focus to the field; otherwise the request needs a
                // network connection and replaces add_basket with a new task.
                view.findViewById(R.id.btn_add_basket).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String str = ((EditText) view.findViewById(R.id.edittext_dcount)).getText().toString();
                        if (str.length() == 0) {
                            str = "0";
                        }
                        double dcount = Double.parseDouble(str);
                        if (dcount == 0) {
                            view.findViewById(R.id.edittext_dcount).requestFocus();
                        } else {
                            if (Func.isNetworkAvailable(context)) {
                                add_basket = new AddBasketTask(good.kindex, dcount);
                                add_basket.execute(0);
                            } else {
                                C.showToast(activity, getString(R.string.no_internet));
                            }
                        }
                    }
                });
                // Goods with no stock or no price hide the add button and show the not-available
                // text.
                if (good.dcount == 0 || good.price == 0) {
                    view.findViewById(R.id.btn_add_basket).setVisibility(View.GONE);
                    view.findViewById(R.id.txt_not_exists).setVisibility(View.VISIBLE);
                }
                // Opens the good's detail screen.
                view.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ViewGood.class);
                        intent.putExtra("kindex", good.kindex);
                        startActivity(intent);
                    }
                });
                // Opens the same detail screen with the comment action.
                view.findViewById(R.id.imageview_comment).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ViewGood.class);
                        intent.putExtra("kindex", good.kindex);
                        intent.putExtra("action", "comment");
                        startActivity(intent);
                    }
                });
                // Toggles the bookmark only in the local table and swaps the icon to match; no
                // server call is made.
                view.findViewById(R.id.imageview_bookmark).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int count = db.takeCount("user_bookmark", "where (good_index='" + good.kindex + "')");
                        if (count > 0) {
                            db.runSql("delete from user_bookmark where (good_index='" + good.kindex + "')");
                            ((ImageView) view.findViewById(R.id.imageview_bookmark)).setImageResource(R.drawable.bookmark);
                        } else if (count == 0) {
                            Bookmark bookmark = new Bookmark();
                            bookmark.good_index = good.kindex;
                            db.addBookmark(bookmark);
                            ((ImageView) view.findViewById(R.id.imageview_bookmark)).setImageResource(R.drawable.bookmarked);
                        }
                    }
                });
                // Toggles the like locally first, then reports it through LikeTask when online;
                // offline, the local change stays and nothing is sent.
                view.findViewById(R.id.imageview_like).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        boolean is_like = false;
                        int count = db.takeCount("user_like", "where (good_index='" + good.kindex + "')");
                        if (count > 0) {
                            db.runSql("delete from user_like where (good_index='" + good.kindex + "')");
                            ((ImageView) view.findViewById(R.id.imageview_like)).setImageResource(R.drawable.like);
                        } else if (count == 0) {
                            is_like = true;
                            Like obj = new Like();
                            obj.good_index = good.kindex;
                            db.addLike(obj);
                            ((ImageView) view.findViewById(R.id.imageview_like)).setImageResource(R.drawable.liked);
                        }
                        if (Func.isNetworkAvailable(context)) {
                            ListGood.this.like = new LikeTask(is_like, good.kindex);
                            ListGood.this.like.execute(0);
                        }
                    }
                });
                // Initial like and bookmark icons reflect the local tables at the time the card is
                // built.
                if (db.takeCount("user_like", "where (good_index='" + good.kindex + "')") > 0) {
                    ((ImageView) view.findViewById(R.id.imageview_like)).setImageResource(R.drawable.liked);
                } else {
                    ((ImageView) view.findViewById(R.id.imageview_like)).setImageResource(R.drawable.like);
                }
                if (db.takeCount("user_bookmark", "where (good_index='" + good.kindex + "')") > 0) {
                    ((ImageView) view.findViewById(R.id.imageview_bookmark)).setImageResource(R.drawable.bookmarked);
                } else {
                    ((ImageView) view.findViewById(R.id.imageview_bookmark)).setImageResource(R.drawable.bookmark);
                }
                good_views.add(view);
            }
            return good_views;
        }

        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, showing the shared progress view.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected void onPostExecute(List<View> good_views) {
            if (context == null) {
                return;
            }
            findViewById(R.id.progress).setVisibility(View.GONE);
            // Old cards are removed first, so a rerun replaces the list instead of appending.
            lin_main.removeAllViews();
            for (int j = 0; j < good_views.size(); j++) {
                View view = good_views.get(j);
                lin_main.addView(view);
                // A non-empty tag means the icon must be downloaded; one DownloadImageTask starts
                // per such card, and only when a network is available.
                String imageId = (String) view.getTag();
                if (imageId.length() > 0) {
                    if (Func.isNetworkAvailable(context)) {
                        new DownloadImageTask(view.findViewById(R.id.imageview_icon), imageId).execute(0);
                    }
                }
            }
            if (bookmark) {
                // Only bookmark mode shows the empty panel; other modes leave the empty list
                // blank.
                if (good_views.size() == 0) {
                    findViewById(R.id.lin_no_bookmark).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sends a quantity for one good to the server and, on "ok", stores it as the good's open
     * basket row.
     */
    private class AddBasketTask extends AsyncTask<Integer, Integer, String> {
        private final int good_index;
        private final double dcount;

        AddBasketTask(int good_index, double dcount) {
            this.good_index = good_index;
            this.dcount = dcount;
        }

        protected String doInBackground(Integer... arr) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "add_basket");
            builder.add("password_code", C.password_code);
            builder.add("dcount", String.valueOf(dcount));
            builder.add("good_index", String.valueOf(good_index));
            // The reply is a "~"-separated string: status, then on "ok" the price, the cdate and
            // the basket kindex.
            String data = Func.sendData(builder.build());
            // An empty reply leaves status empty, and onPostExecute then shows nothing.
            String status = "";
            if (data.length() > 0) {
                String[] key_values = data.split("~");
                status = key_values[0];
                if (status.equals("ok")) {
                    // The new quantity replaces this good's open basket row instead of being added
                    // to it.
                    db.runSql("delete from basket where ((good_index='" + good_index + "') and (status='0'))");
                    Basket obj = new Basket();
                    obj.good_index = good_index;
                    obj.dcount = dcount;
                    // Missing or non-numeric fields after "ok" make parseInt or the array access
                    // throw in the background.
                    obj.price = Integer.parseInt(key_values[1]);
                    obj.cdate = key_values[2];
                    obj.kindex = Integer.parseInt(key_values[3]);
                    db.addBasket(obj);
                }
            }
            return status;
        }

        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected void onPostExecute(String status) {
            if (context == null) {
                return;
            }
            findViewById(R.id.progress).setVisibility(View.GONE);
            // On "ok" the header count is refreshed; any other non-empty status text is shown as a
            // toast.
            if (status.equals("ok")) {
                int basket_count = db.takeCount("basket", "where (status='0')");
                ((TextView) findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));
            } else if (status.length() > 0) {
                C.showToast(activity, status);
            }
        }
    }

    /**
     * Reports a like or dislike for one good and stores the server's like count in the local good
     * row.
     */
    private class LikeTask extends AsyncTask<Integer, Integer, Boolean> {
        private final boolean like;
        private final int good_index;

        LikeTask(boolean like, int good_index) {
            this.like = like;
            this.good_index = good_index;
        }

        protected Boolean doInBackground(Integer... arr) {
            FormBody.Builder builder = new FormBody.Builder();
            // The action follows the local toggle result: "like" when a like was just added,
            // "dislike" when one was removed.
            if (like) {
                builder.add("action", "like");
            } else {
                builder.add("action", "dislike");
            }
            builder.add("good_index", String.valueOf(good_index));
            String data = Func.sendData(builder.build());
            if (data.length() > 0) {
                String[] key_values = data.split("~");
                String status = key_values[0];
                if (status.equals("ok")) {
                    // The second reply field is the new like count; a missing or non-numeric field
                    // throws here.
                    int count = Integer.parseInt(key_values[1]);
                    db.runSql("update good set like_count='" + count + "' where (kindex='" + good_index + "')");
                    return true;
                }
            }
            // An empty or non-ok reply changes nothing locally; onPostExecute ignores the result
            // and only hides the progress view.
            return false;
        }

        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected void onPostExecute(Boolean flag) {
            if (context == null) {
                return;
            }
            findViewById(R.id.progress).setVisibility(View.GONE);
        }
    }

}
