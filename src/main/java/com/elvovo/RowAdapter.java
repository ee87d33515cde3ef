/*
 * Renders Row objects into R.layout.row views. Name, value and description each show only when
 * non-empty, and the icon shows only when it is set. Both callback buttons are always hidden.
 * Views are recycled through a Holder stored in the view tag, so lookups and font setup happen
 * only when a view is first inflated.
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

class RowAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * The reference is final but the list is not, so callers add or clear rows in place and the
     * adapter always reads this same list.
     */
    public final List<Row> arr = new ArrayList<>(0);

    RowAdapter(Context context) {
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
    public View getView(int position, View row_view, ViewGroup parent) {
        final Row row = arr.get(position);

        Holder holder;
        // A new view is inflated only when nothing is recycled; fonts are applied once here, not
        // on every bind.
        if (row_view == null) {
            holder = new Holder();
            row_view = inflater.inflate(R.layout.row, null);
            holder.imageview_icon = row_view.findViewById(R.id.imageview_icon);
            holder.txt_des = row_view.findViewById(R.id.txt_des);
            holder.txt_name = row_view.findViewById(R.id.txt_name);
            holder.txt_value = row_view.findViewById(R.id.txt_value);
            holder.btn_callback = row_view.findViewById(R.id.btn_callback);
            holder.btn_callback_second = row_view.findViewById(R.id.btn_callback_second);

            Func.setFont(context, holder.txt_name, C.FONT_FARSI);
            Func.setFont(context, holder.txt_des, C.FONT_FARSI);
            Func.setFont(context, holder.txt_value, C.FONT_FARSI);
            Func.setFont(context, holder.btn_callback, C.FONT_FARSI);
            Func.setFont(context, holder.btn_callback_second, C.FONT_FARSI);
            row_view.setTag(holder);
        } else {
            holder = (Holder) row_view.getTag();
        }
        holder.txt_name.setText(row.name);

        // Empty strings are hidden with GONE so the row collapses instead of leaving blank space;
        // because every branch sets visibility, recycled views cannot keep stale state.
        if (row.name.length() > 0) {
            holder.txt_name.setVisibility(View.VISIBLE);
            holder.txt_name.setText(row.name);
        } else {
            holder.txt_name.setVisibility(View.GONE);
        }


        if (row.value.length() > 0) {
            holder.txt_value.setVisibility(View.VISIBLE);
            holder.txt_value.setText(row.value);
        } else {
            holder.txt_value.setVisibility(View.GONE);
        }

        if (row.des.length() > 0) {
            holder.txt_des.setVisibility(View.VISIBLE);
            holder.txt_des.setText(row.des);
        } else {
            holder.txt_des.setVisibility(View.GONE);
        }


        // Both buttons are hidden for every row; the callback fields of Row are not read here.
        holder.btn_callback.setVisibility(View.GONE);
        holder.btn_callback_second.setVisibility(View.GONE);

        // Without an icon the image view is removed from the layout, not only cleared.
        if (row.icon != null) {
            holder.imageview_icon.setImageBitmap(row.icon);
            holder.imageview_icon.setVisibility(View.VISIBLE);
        } else {
            holder.imageview_icon.setVisibility(View.GONE);
        }

        return row_view;
    }

    private static class Holder {
        ImageView imageview_icon;

        TextView txt_name;
        TextView txt_value;
        TextView txt_des;

        TextView btn_callback;
        TextView btn_callback_second;
    }
}
