/*
 * Plain data holder for a product: text fields start as empty strings and numbers as zero, so a
 * new instance has no null text, plus an optional Bitmap icon.
 */
package com.elvovo;

import android.graphics.Bitmap;

class Good {
    String name="";
    String d1="";
    String d2="";
    String d3="";
    String d4="";
    String d5="";
    String d6="";
    String d7="";
    String d8="";
    String d9="";
    String des="";
    String brand="";
    String end_cdate="";
    String box="";
    int like_count=0;
    int sublist_index=0;
    int price=0;
    int comment_count=0;
    int store = 0;
    int kindex=0;
    int sell_count=0;
    int dcount=0;
    int sort_index=0;
    double discount_cdate=0.0;
    double discount=0.0;
    double sell_limit=0.0;
    Bitmap icon = null;
}
