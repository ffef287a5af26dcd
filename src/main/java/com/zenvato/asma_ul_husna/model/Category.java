/*
 * Gson model pairing a numeric id with a title.
 */
package com.zenvato.asma_ul_husna.model;

import com.google.gson.annotations.SerializedName;

public class Category {
    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;
}
