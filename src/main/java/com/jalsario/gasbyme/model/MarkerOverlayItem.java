/*
 * A Station built from one cursor row, carrying a map icon resource and display state: whether the
 * user chose to hide it, whether it lies in wider bounds, and the zoom level at which it was
 * added.
 */
package com.jalsario.gasbyme.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class MarkerOverlayItem extends Station{

    private Boolean choseToHide = null;
    private boolean isInBiggerBounds = false;

    private Integer zoomLevelItWasAdded = null;

    private int icon_res;

    /**
     * Fills Station's protected fields directly and keeps the given Location object.
     */
    public MarkerOverlayItem(Location loc, String name, String snippet, int id, int id_brand, int icon_res) {

        this.loc = loc;
        this._id = id;
        this.type = id_brand;
        this.name = name;
        this.address = snippet;
        this.icon_res = icon_res;
    }

    public void setChoseToHide(Boolean newValue){
        this.choseToHide = newValue;
    }

    public void setIsInBiggerBounds(boolean newValue){
        this.isInBiggerBounds = newValue;
    }

    /**
     * Stores only the whole zoom level, so 14.7 becomes 14; null clears it.
     */
    public void setZoomLevelAdded(Double newVal){
        if(newVal == null){
            this.zoomLevelItWasAdded = null;
        }else{
            this.zoomLevelItWasAdded = (int)Math.floor(newVal);
        }
    }

    public Boolean isChoseToHide(){
        return choseToHide;
    }

    public Integer getZoomLevelAdded(){
        return zoomLevelItWasAdded;
    }

    public int getIconRes(){
        return icon_res;
    }

    /**
     * Builds a new LatLng from loc on each call, so loc must be set.
     */
    public LatLng getPosition(){
        return new LatLng(loc.getLatitude(),loc.getLongitude());
    }

    public Location getLocation(){
        return loc;
    }

    public boolean isInBiggerBounds(){
        return isInBiggerBounds;
    }
}
