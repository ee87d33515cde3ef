/*
 * Lists the entries of one news kind, taken from the "kind" intent extra, and opens the chosen
 * entry in ViewNews. onCreate opens the TableMain database, sets the header for the kinds "news"
 * and "support", and turns each News row into a Row holding its note and kindex. The click handler
 * reads kindex back from that same adapter list. onResume refreshes the basket badge through the
 * still-open database, onClick launches the toolbar targets, and onDestroy closes the database.
 */
package com.elvovo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class ListNews extends AppCompatActivity {

    private TableMain db;
    private Context context=this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //open local database
        db=new TableMain(context);
        db.open();

        //get kind from intent
        String kind=getIntent().getStringExtra("kind");

        setContentView(R.layout.list_news);
        // A kind other than news or support leaves the header text as the layout sets it; the kind
        // value is still used in the query below.
        if (kind.equals("news")) {
            ((TextView) findViewById(R.id.txt_header)).setText(R.string.news);

        }else if (kind.equals("support")){
            ((TextView) findViewById(R.id.txt_header)).setText(R.string.support);
        }

        final RowAdapter adapter=new RowAdapter(context);

        // The kind goes straight into the where clause, and rows come back highest kindex first,
        // e.g. stored kindex values 3, 9 and 5 are listed as 9, 5, 3.
        List<News> list=db.searchNews("where (kind='"+kind+"') order by kindex desc");
        for (int i=0;i<list.size();i++){
            // Only note and kindex are copied: note becomes the visible name and kindex is kept so
            // the click handler can pass it on.
            Row row=new Row();
            News news=list.get(i);
            row.name=news.note;
            row.kindex=news.kindex;
            adapter.arr.add(row);
        }

        ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent=new Intent(context,ViewNews.class);
                // Position indexes adapter.arr directly, which matches the display because rows
                // were added in display order and no header views are added to the list.
                intent.putExtra("kindex",adapter.arr.get(position).kindex);
                startActivity(intent);
            }
        });
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);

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
