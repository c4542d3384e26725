/*
 * Holds region, city and area records that Gson fills from short JSON keys, nested three levels
 * deep. The deepCopy methods rebuild the tree from the top down, so a copied region holds new City
 * and Area objects rather than sharing them with its source.
 */
package com.syvonix.lib.applet.picker.linkage.model

import com.google.gson.annotations.SerializedName

data class RegionModel(
    @SerializedName("n")
    val name: String = "",
    @SerializedName("pc")
    val postalCode: String = "",
    @SerializedName("ac")
    val areaCode: String = "",
    @SerializedName("c")
    val city: List<City> = ArrayList()
) {
    /** Copies this region together with copies of all its cities. */
    fun deepCopy(): RegionModel {
        return RegionModel(name, postalCode, areaCode, city.map { it.deepCopy() } as MutableList<City>)
    }

    /**
     * Holds one city of a region; RegionLinkageProvider shows its area list in the third wheel.
     */
    data class City(
        @SerializedName("n")
        val name: String = "",
        @SerializedName("pc")
        val postalCode: String = "",
        @SerializedName("ac")
        val areaCode: String = "",
        @SerializedName("a")
        val area: List<Area> = ArrayList()
    ) {
        /** Copies this city together with copies of all its areas. */
        fun deepCopy(): City {
            return City(name, postalCode, areaCode, area.map { it.deepCopy() } as MutableList<Area>)
        }

        data class Area(
            @SerializedName("n")
            val name: String = "",
            @SerializedName("pc")
            val postalCode: String = "",
            @SerializedName("ac")
            val areaCode: String = ""
        ) {
            /**
             * Needs no nested copying, because an Area holds only strings.
             */
            fun deepCopy(): Area {
                return Area(name, postalCode, areaCode)
            }
        }
    }
}
