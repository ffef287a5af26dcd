/*
 * Shows the same raw JSON array of names as a drawer list of numbered rows. Each bind converts the
 * entry to an Asma with Gson, sets the number and roman text, and marks the row selected if it is
 * the stored selection. A click moves the selection: it notifies the old and new rows so both
 * rebind with their new selected state, then passes the view and Asma to the listener.
 */
package com.zenvato.asma_ul_husna.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvato.asma_ul_husna.R;
import com.zenvato.asma_ul_husna.model.Asma;
import com.google.gson.Gson;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {
    /**
     * Read once from the raw resource in the constructor. Each position maps to the entry at the
     * same index.
     */
    private JSONArray asmaArray;
    private DrawerAdapter.OnDrawerItemClickListener listener;
    /**
     * Position of the row last clicked; -1 until the first click.
     */
    private int selectedPosition = -1;

    public DrawerAdapter(Context context, DrawerAdapter.OnDrawerItemClickListener listener) {
        try {
            InputStream asmaJson = context.getResources().openRawResource(R.raw.asma_json);
            asmaArray = new JSONArray(IOUtils.toString(asmaJson, "UTF-8"));
            asmaJson.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return asmaArray.length();
    }

    @Override
    public DrawerAdapter.DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DrawerAdapter.DrawerViewHolder holder, int position) {
        bindDrawerItem(holder, position);
    }

    public void bindDrawerItem(DrawerAdapter.DrawerViewHolder holder, final int position) {
        try {
            // Each bind builds a fresh Gson and Asma. The click handler captures this instance, so
            // a click reports the entry bound to this holder.
            final Asma asma = new Gson().fromJson((asmaArray.get(position)).toString(), Asma.class);
            // Ids above zero show as a numbered label, e.g. id 3 becomes "3.". Zero or negative
            // ids leave the number blank.
            holder.setNumber(asma.id > 0 ? asma.id+"." : "");
            holder.setRoman(asma.roman);
            // Set both ways so a recycled holder drops a highlight left from another row.
            holder.itemView.setSelected(selectedPosition == position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Refresh the previously selected row and the newly selected one
                    notifyItemChanged(selectedPosition);
                    // The old row is notified before the field changes, and the new one after.
                    // That way both rows rebind: one loses its highlight and the other gains it.
                    selectedPosition = position;
                    notifyItemChanged(selectedPosition);
                    listener.onItemClick(view, asma);
                }
            });
        }
        catch (JSONException e) {
            // Only the JSONException from reading the array is caught here. A Gson parse error is
            // unchecked and passes to the caller.
            e.printStackTrace();
        }
    }

    public DrawerAdapter.DrawerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_asma_drawer, parent, false);
        DrawerAdapter.DrawerViewHolder holder = new DrawerAdapter.DrawerViewHolder(view);
        return holder;
    }

    public interface OnDrawerItemClickListener {
        void onItemClick(View view, Asma asma);
    }

    /**
     * Keeps its two text views private and exposes setters, so the adapter only deals in strings.
     */
    public static class DrawerViewHolder extends RecyclerView.ViewHolder {
        private TextView number;
        private TextView roman;

        public DrawerViewHolder(View view) {
            super(view);
            number = (TextView) view.findViewById(R.id.asma_number);
            roman = (TextView) view.findViewById(R.id.asma_roman);
        }

        public void setRoman(String roman) {
            this.roman.setText(roman);
        }

        public void setNumber(String number) {
            this.number.setText(number);
        }
    }
}
