/*
 * Gson model for one entry of the names JSON, mapping the "id", "roman" and "english" keys.
 */
package com.zenvato.asma_ul_husna.model;

import com.google.gson.annotations.SerializedName;

public class Asma {
    @SerializedName("id")
    public int id;
    @SerializedName("roman")
    public String roman;
    @SerializedName("english")
    public String english;
}
