/*
 * Lists the user's baskets, one row per basket code, showing either the current ones or the
 * archive as chosen by the "action" extra ("list_basket" or "basket_archive"). Each onResume
 * builds a new adapter from the local basket table and refreshes the badge of status-0 baskets.
 * The first resume that has network also starts BasketTask, which replaces the local table with
 * the server's copy and then rebuilds the list. Tapping a row opens ViewBasket with that basket's
 * code.
 */
package com.elvovo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class ListBasket extends AppCompatActivity {

    /**
     * Used both on the UI thread and on BasketTask's background thread.
     */
    private TableMain db;
    /**
     * Expected to be one of the two values above; a missing extra makes the equals calls throw.
     */
    private String action;
    /**
     * Nulled in onDestroy so a late onPostExecute returns without touching views.
     */
    private Context context = this;
    private BasketTask basket = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.db = new TableMain(this.context);
        this.db.open();
        this.action = this.getIntent().getStringExtra("action");
        this.setContentView(R.layout.list_basket);

        if(action.equals("list_basket")) {
            ((TextView) this.findViewById(R.id.txt_header)).setText(R.string.list_basket);
        }else if(action.equals("basket_archive")) {
            ((TextView) this.findViewById(R.id.txt_header)).setText(R.string.basket_archive);
        }
        // Tag 0 means the server has not yet been asked in this activity instance; onResume sets
        // it to 1 before starting the sync, so the sync runs at most once.
        this.findViewById(R.id.listview).setTag(0);
        Func.applyTypeface(Func.getParentView(this.findViewById(R.id.txt_header)), Func.getTypeface(this.context));
    }

    @Override
    public void onDestroy() {
        if (this.basket != null) {
            this.basket.cancel(true);
        }
        // closed in AsyncTask's serial queue, once the tasks before it are done with db
        AsyncTask.execute(this.db::close);
        this.context=null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        int basket_count = this.db.takeCount(
            "basket", "where (status='0')");
        ((TextView) this.findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));
        // A new adapter on each resume; the click listener reads rows from this same instance, so
        // positions match what is shown.
        RowAdapter adapter = new RowAdapter(this.context);
        ((ListView) this.findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(context, ViewBasket.class);
                // A row's kindex holds the basket code, which is passed as the "code" extra.
                intent.putExtra("code", adapter.arr.get(position).kindex);
                startActivity(intent);
            }
        });
        ((ListView) this.findViewById(R.id.listview)).setAdapter(adapter);
        this.listBasket(adapter);
        // Without network only local data is shown and the tag stays 0, so a later resume can try
        // again.
        if ((int)this.findViewById(R.id.listview).getTag()==0 &&
            Func.isNetworkAvailable(this.context)) {
            this.findViewById(R.id.listview).setTag(1);
            this.basket = new BasketTask();
            this.basket.execute(0);
        }
        super.onResume();
    }

    public void onClick(View v) {
        if (v.getId() == R.id.lin_back) {
            this.onBackPressed();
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
     * Fetches the user's baskets from the server and rewrites the local basket table; it always
     * reports success.
     */
    private class BasketTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... arg0) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "basket");
            builder.add("password_code",C.password_code);
            String str = Func.sendData(builder.build());
            // An empty reply leaves the local table untouched; otherwise every row is deleted
            // first so the server's list fully replaces it.
            if(str.length()>0) {
                db.runSql("delete from basket");
                // Records are separated by newlines and fields by "~". Fields 1 to 10 map in order
                // to good_index, cdate, des, price, dcount, status, code, school_index, school_num
                // and kindex. Lines whose first field is not "basket" are skipped, and a shorter
                // record or a non-numeric number field throws.
                String[] basket_arr = str.split("\n");
                for (int i = 0; i < basket_arr.length; i++) {
                    String[] data_arr = basket_arr[i].split("~");
                    if (data_arr[0].equals("basket")) {
                        Basket basket = new Basket();
                        basket.good_index = Integer.parseInt(data_arr[1]);
                        basket.cdate = data_arr[2];
                        basket.des = data_arr[3];
                        basket.price = Integer.parseInt(data_arr[4]);
                        basket.dcount = Double.parseDouble(data_arr[5]);
                        basket.status = Integer.parseInt(data_arr[6]);
                        basket.code = Integer.parseInt(data_arr[7]);
                        basket.school_index = Integer.parseInt(data_arr[8]);
                        basket.school_num = Integer.parseInt(data_arr[9]);
                        basket.kindex = Integer.parseInt(data_arr[10]);
                        // The reply marks line breaks inside des as "::", since a real newline
                        // would split the record.
                        basket.des = basket.des.replace("::","\n");
                        db.addBasket(basket);
                    }
                }
            }
            return true;
        }
        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(final Boolean result) {
            if(context==null) {
                return;
            }
            findViewById(R.id.progress).setVisibility(View.GONE);
            // The result is always true here, so the list and the badge are always refreshed from
            // the new table.
            if (result) {
                listBasket((RowAdapter) ((ListView) findViewById(R.id.listview)).getAdapter());
                int basket_count = db.takeCount(
                    "basket", "where (status='0')");
                ((TextView) findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));
            }
        }
    }

    /**
     * Refills the adapter's rows in place from the local table and shows the empty-state panel
     * when nothing matches.
     */
    private void listBasket(RowAdapter adapter) {
        adapter.arr.clear();
        List<Basket> list = new ArrayList<>(0);
        // Current baskets have status 1 or 2, archived ones a status above '2'; grouping by code
        // gives one row per basket, newest code first.
        if(this.action.equals("list_basket")) {
            list = this.db.searchBasket(
                "where ((status='1') or (status='2')) group by code order by code desc");
        }else if(this.action.equals("basket_archive")) {
            list = this.db.searchBasket(
                "where (status>'2') group by code order by code desc");
        }
        for (int i = 0; i < list.size(); i++) {
            Row row = new Row();
            Basket basket = list.get(i);
            row.kindex = basket.code;
            row.des = this.getString(R.string.basket_num)+": "+basket.code;
            // C.basketStatusName turns the status number into a display name.
            row.value = C.basketStatusName(this.context, basket.status);
            // Keeps characters 2 through 15 of cdate, 14 in all; a cdate shorter than 16
            // characters throws.
            row.name = basket.cdate.substring(2,16);
            adapter.arr.add(row);
        }
        // An empty result shows the no-basket panel instead of the list.
        if (adapter.arr.size() == 0) {
            this.findViewById(R.id.lin_no_basket_list).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.lin_no_basket_list).setVisibility(View.GONE);
        }
        ((BaseAdapter) ((ListView) this.findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
    }

}
