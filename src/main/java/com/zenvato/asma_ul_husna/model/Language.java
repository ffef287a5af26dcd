/*
 * Gson model for one entry of the stored languages array. isDefault maps the "default" key and
 * stays false when that key is absent.
 */
package com.zenvato.asma_ul_husna.model;

import com.google.gson.annotations.SerializedName;

public class Language {
    @SerializedName("id")
    public String id;

    @SerializedName("label")
    public String label;

    @SerializedName("audio")
    public String audio;

    @SerializedName("default")
    public boolean isDefault = false;
}
