/*
 * Renders a list of Message objects into R.layout.message rows. Each row shows the description, a
 * shortened date and an optional icon and picture. Inflated views are recycled through a Holder
 * kept in the view tag, so view lookups and font setup run once per view, not once per bind.
 */
package com.elvovo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class MessageAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Filled by callers; getCount and getView read it directly, so its size decides how many rows
     * the list shows.
     */
    List<Message> arr = new ArrayList<>(0);

    MessageAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arr.size();
    }

    @Override
    public Object getItem(int position) {
        return arr.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message row = arr.get(position);

        Holder holder;
        // A new view is inflated only when there is nothing to recycle; the Holder saves repeated
        // findViewById calls.
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.message, null);
            holder.imageview_icon = convertView.findViewById(R.id.imageview_icon);
            holder.imageview_bitmap = convertView.findViewById(R.id.imageview_bitmap);
            holder.txt_des = convertView.findViewById(R.id.txt_des);
            holder.txt_cdate = convertView.findViewById(R.id.txt_cdate);

            Func.setFont(context, holder.txt_des, C.FONT_FARSI);
            Func.setFont(context, holder.txt_cdate, C.FONT_FARSI);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // "=" in the stored text acts as a line separator.
        holder.txt_des.setText(row.des.replace("=", "\n"));
        // Takes characters 2 to 15, so cdate needs at least 16 characters or this throws; for a
        // value shaped yyyy-MM-dd HH:mm:ss it shows yy-MM-dd HH:mm.
        holder.txt_cdate.setText(row.cdate.substring(2, 16));

        // Both branches set visibility, so a recycled view never keeps the previous row's image.
        if (row.icon != null) {
            holder.imageview_icon.setImageBitmap(row.icon);
            holder.imageview_icon.setVisibility(View.VISIBLE);
        } else {
            holder.imageview_icon.setVisibility(View.GONE);
        }


        if (row.bitmap != null) {
            holder.imageview_bitmap.setImageBitmap(row.bitmap);
            holder.imageview_bitmap.setVisibility(View.VISIBLE);
        } else {
            holder.imageview_bitmap.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class Holder {
        ImageView imageview_icon;
        ImageView imageview_bitmap;
        TextView txt_des;
        TextView txt_cdate;
    }
}
