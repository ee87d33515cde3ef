/*
 * Shows the sublists that hold at least one good, optionally narrowed to one store given by the
 * "store" intent extra, where -1 means every store. onCreate sets the header from the store code,
 * attaches an empty RowAdapter and starts count_thread. That thread reads sublists by sort_index,
 * counts goods for each through the shared TableMain instance and posts every non-empty one to the
 * UI thread for appending. A tap forwards the sublist kindex and the store to ListGood, and
 * onDestroy waits for the thread before closing the database both use.
 */
package com.elvovo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class ListSublist extends AppCompatActivity {

    private TableMain db;
    private Context context=this;
    /**
     * Started at the end of onCreate and joined in onDestroy; it is the only code here that
     * queries db off the UI thread.
     */
    private Thread count_thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db=new TableMain(context);
        db.open();

        // -1 is the default when no extra is sent, as with Main's sublist menu entry; Main's
        // banner buttons send 0 to 3.
        final int store=getIntent().getIntExtra("store",-1);

        setContentView(R.layout.list_sublist);
        // Fallback title, kept for -1 or any code outside 0 to 3.
        String banner_name=getString(R.string.sublist);
        if (store==0){
            banner_name=getString(R.string.banner_store);
        }else if (store==1){
            banner_name=getString(R.string.banner_school);
        }else if (store==2){
            banner_name=getString(R.string.banner_sum);
        }else if (store==3){
            banner_name=getString(R.string.banner_resturant);
        }
        ((TextView)findViewById(R.id.txt_header)).setText(banner_name);

        final RowAdapter adapter=new RowAdapter(context);

        final ListView listview=findViewById(R.id.listview);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                Intent intent=new Intent(context,ListGood.class);
                // pos indexes adapter.arr, which is changed only on the UI thread, so it matches
                // the rows the ListView is showing.
                intent.putExtra("sublist_index",adapter.arr.get(pos).kindex);
                intent.putExtra("store",store);
                startActivity(intent);
            }
        });
        listview.setAdapter(adapter);

        count_thread=new Thread(new Runnable() {
            @Override
            public void run() {

                List<Sublist> list=db.searchSublist("order by sort_index asc",true);
                for (int i=0;i<list.size();i++){

                    // A fresh final Row per sublist, because each posted Runnable captures and
                    // adds its own row, possibly after the loop has moved on.
                    final Row row=new Row();

                    Sublist sublist=list.get(i);

                    int count;
                    // With store -1 the count spans all stores; otherwise both columns must match,
                    // e.g. store 2 and sublist kindex 7 give where ((store='2') and
                    // (sublist_index='7')).
                    if (store==-1){
                        count=db.takeCount("good","where (sublist_index='"+sublist.kindex+"')");
                    }else{
                        count=db.takeCount("good","where ((store='"+store+"') and (sublist_index='"+sublist.kindex+"'))");
                    }

                    // Sublists with no goods are skipped, so if every count is 0 or there are no
                    // sublists the no-sublist panel keeps its layout visibility.
                    if (count!=0) {
                        row.kindex = sublist.kindex;
                        row.name = sublist.name;
                        row.icon = sublist.icon;
                        row.value = count + " " + getString(R.string.sublist_dcount);


                        // The add and notifyDataSetChanged run on the UI thread, where the
                        // ListView reads the list, and each row appears as soon as its count is
                        // known.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.arr.add(row);
                                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
                                findViewById(R.id.lin_no_sublist).setVisibility(View.GONE);
                            }
                        });

                    }
                }

            }
        });
        count_thread.start();

        //set app font
        Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_header)),Func.getTypeface(context));
    }

    @Override
    public void onDestroy(){

        // the counting thread still queries db
        try {
            // join waits on the calling thread until the counting loop has finished; an interrupt
            // is only logged and the database is closed anyway.
            count_thread.join();
        } catch (InterruptedException e) {
            Log.e("msg", "error", e);
        }
        db.close();
        context=null;

        super.onDestroy();
    }

    @Override
    public void onResume(){
        //refresh number of basket at every start activity
        int basket_count=db.takeCount("basket","where (status='0')");
        ((TextView)findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));

        super.onResume();
    }

    public void onClick(View v){
        if (v.getId()==R.id.lin_back){
            onBackPressed();
        }

        if (v.getId()==R.id.lin_bookmark){
            Intent intent=new Intent(context,ListGood.class);
            intent.putExtra("action","bookmark");
            startActivity(intent);
        }

        if (v.getId()==R.id.lin_search){
            Intent intent=new Intent(context,ListGood.class);
            intent.putExtra("action","search");
            startActivity(intent);
        }

        if (v.getId()==R.id.lin_basket){
            Intent intent=new Intent(context,ViewBasket.class);
            startActivity(intent);
        }

        if (v.getId()==R.id.lin_home){
            Intent intent=new Intent(context,Main.class);
            startActivity(intent);
        }

        if (v.getId()==R.id.lin_end_cdate){
            Intent intent=new Intent(context,ListGood.class);
            intent.putExtra("action","end_cdate");
            startActivity(intent);
        }
    }
}
