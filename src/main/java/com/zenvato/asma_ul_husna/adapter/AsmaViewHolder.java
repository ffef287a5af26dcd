/*
 * Finds the row image and the favorite, download and equalizer icons once from the row layout, so
 * AsmaAdapter can set them on each bind without searching the view again.
 */
package com.zenvato.asma_ul_husna.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.zenvato.asma_ul_husna.R;

public class AsmaViewHolder extends RecyclerView.ViewHolder {
    public ImageView image, favoriteIcon, downloadIcon, equalizerIcon;

    public AsmaViewHolder(View view) {
        super(view);
        this.image = (ImageView) view.findViewById(R.id.asmaimageview);
        this.favoriteIcon = (ImageView) view.findViewById(R.id.imgFavorite);
        this.downloadIcon = (ImageView) view.findViewById(R.id.imgDownload);
        this.equalizerIcon = (ImageView) view.findViewById(R.id.imgEqualizer);
    }
}
