/*
 * Shows the locally stored messages in a list ordered by ascending kindex, scrolled to the last
 * row so the highest kindex is in view. onCreate opens the TableMain database, fills a
 * MessageAdapter from db.searchMessage, gives every row the same bundled icon and toggles an
 * empty-state panel. onResume reuses the open database to refresh the basket badge from rows with
 * status '0', and onClick turns toolbar taps into activity launches. The database stays open from
 * onCreate until onDestroy closes it.
 */
package com.elvovo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ListMessage extends AppCompatActivity {

    private TableMain db;
    private Context context=this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //open local database
        db=new TableMain(context);
        db.open();

        setContentView(R.layout.list_message);
        ((TextView)findViewById(R.id.txt_header)).setText(R.string.message);

        //prepare default image
        Bitmap thumb_bmp= BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

        final MessageAdapter adapter=new MessageAdapter(context);
        // The adapter's initial list is cleared and then replaced outright by the query result, so
        // the rows shown are exactly what searchMessage returns, in ascending kindex order.
        adapter.arr.clear();
        adapter.arr=db.searchMessage("order by kindex asc",true);

        //set default image in adapter
        for (int i=0;i< adapter.arr.size();i++){
            // The bitmap is decoded once above and the same instance is assigned to each row; an
            // empty result leaves this loop with nothing to do.
            adapter.arr.get(i).icon=thumb_bmp;
        }

        ((ListView)findViewById(R.id.listview)).setAdapter(adapter);
        ((ListView)findViewById(R.id.listview)).setSelection(((ListView)findViewById(R.id.listview)).getCount()-1);

        // The empty-state panel is shown only when the query returned no rows; with one or more
        // messages it is removed from layout with GONE.
        if (adapter.arr.size()==0){
            findViewById(R.id.lin_no_message).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.lin_no_message).setVisibility(View.GONE);
        }

        //set app font
        Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_header)),Func.getTypeface(context));
    }

    @Override
    public void onDestroy(){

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

    /**
     * Each branch compares the clicked view's id on its own, so an id matching none of them does
     * nothing; bookmark, search and end_cdate all open ListGood and differ only in the action
     * extra.
     */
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
