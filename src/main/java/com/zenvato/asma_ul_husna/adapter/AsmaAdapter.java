/*
 * Fills a RecyclerView with one row per entry of a JSON array, which the constructor reads once
 * from a raw resource. Each bind loads the GIF asset named after the row position into the row
 * image. It then sets the favorite and downloaded icons from AppUtils lookups and records the
 * position whose id matches the item PlayerService is currently on. A row click turns that row's
 * JSON entry into an Asma with Gson and passes it to the listener given at construction.
 */
package com.zenvato.asma_ul_husna.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvato.asma_ul_husna.PlayerService;
import com.zenvato.asma_ul_husna.R;
import com.zenvato.asma_ul_husna.model.Asma;
import com.zenvato.asma_ul_husna.util.AppUtils;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AsmaAdapter extends RecyclerView.Adapter<AsmaViewHolder> {

    /**
     * Parsed once in the constructor. Row positions index straight into it, so row N shows entry N
     * and image N.gif.
     */
    private JSONArray asmaArray;
    private Context context;
    /**
     * Starts at -1 and changes only when a bound row's id equals the player's current media id, so
     * it holds the last such row bound, not a clicked row.
     */
    public int selectedPosition = -1;
    private final OnAsmaClickListener listener;

    public AsmaAdapter(Context context, OnAsmaClickListener listener) {
        this.context = context;
        try {
            // Reads the whole raw resource as UTF-8 before closing the stream. Any read or parse
            // failure is only printed and leaves asmaArray unassigned.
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
    public AsmaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(AsmaViewHolder holder, int position) {
        bindAsma(holder, position);
    }

    public void bindAsma(AsmaViewHolder holder, final int position) {
        try {
            // Screens at least 1000 pixels wide load the GIF at its own size. Narrower screens get
            // it scaled and cropped to a 200x200 square.
            if(context.getResources().getDisplayMetrics().widthPixels >= 1000) {
                // The asset name comes from the zero-based position, not from the entry's id:
                // position 0 loads 0.gif.
                Picasso.with(context)
                        .load("file:///android_asset/"+position+".gif")
                        .into(holder.image);
            }
            else {
                Picasso.with(context)
                        .load("file:///android_asset/"+position+".gif")
                        .resize(200, 200)
                        .centerCrop()
                        .into(holder.image);
            }
            JSONObject asmaObject = (JSONObject) asmaArray.get(position);
            int id = asmaObject.getInt("id");
            // Hidden on every bind because holders are reused and may come back from a row that
            // showed it.
            holder.equalizerIcon.setVisibility(View.GONE);
            PlayerService playerService = PlayerService.getInstance();
            // The null checks let rows bind before the service exists or while it has no current
            // item.
            if(playerService != null && playerService.currentItem != null && playerService.currentItem.mediaId == id) {
                selectedPosition = position;
            }
            // Both icons are set either way, so a recycled holder never keeps the previous row's
            // marks. Each lookup parses shared preferences on every bind.
            holder.favoriteIcon.setVisibility(AppUtils.isFavorite(context, id) ? View.VISIBLE : View.GONE);
            holder.downloadIcon.setVisibility(AppUtils.isDownloaded(context, id) ? View.VISIBLE : View.GONE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The Asma is built at click time from the stored entry. Any conversion
                        // failure is swallowed, and then the listener is not called.
                        listener.onAsmaSelected(new Gson().fromJson((asmaArray.get(position)).toString(), Asma.class));
                    }
                    catch (Exception e) {}
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AsmaViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_asma, parent, false);
        AsmaViewHolder holder = new AsmaViewHolder(view);
        return holder;
    }

    public interface OnAsmaClickListener {
        void onAsmaSelected(Asma asma);
    }
}
