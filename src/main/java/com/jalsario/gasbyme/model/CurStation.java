/*
 * Wraps a cursor of station rows so it can be walked in an order other than the stored one. When
 * built with a location, it sorts rows by distance and records, for each logical position, which
 * underlying row to read. Every move method goes through moveToPosition, which maps the position
 * and keeps its own position in mPos. A separate cache of Station objects, filled by
 * fillCacheOverlays or fillCacheStations, must be filled before getModel or getModels is called.
 */
package com.jalsario.gasbyme.model;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.location.Location;
import android.util.Log;

import com.jalsario.gasbyme.bitsandbobs.DistanceStationComparator;
import com.jalsario.gasbyme.bitsandbobs.Utils;
import com.jalsario.gasbyme.dbs.DBA_Stations;

import java.util.Arrays;

public class CurStation extends CursorWrapper{

    /**
     * Reference point for distance sorting, set only by the second constructor.
     */
    private Location myloc = null;
    /**
     * Maps a logical position to an underlying row when sorted; when unsorted only its length is
     * used, as the row count.
     */
    private int[] filterMap = null;
    /**
     * Stays null until one of the fillCache methods runs.
     */
    private Station[] stations;
    /**
     * Logical position: -1 before the first row, count after the last.
     */
    private int mPos = -1;

    private boolean sorted = false;

    public CurStation(Cursor c) {
        super(c);
        filterMap = new int[c.getCount()];
    }

    // rows are ordered by distance from myloc
    public CurStation(Cursor c, Location myloc) {
        super(c);
        filterMap = new int[c.getCount()];
        this.myloc = myloc;
        sortCursor(c);
    }

    /**
     * The cache is indexed by underlying row, so a sorted position goes through filterMap first;
     * for example, pos 0 with filterMap [2,0,1] returns stations[2].
     */
    public final Station getModel(int pos){
        return stations[sorted ? filterMap[pos] : pos];
    }

    /**
     * Only valid after fillCacheOverlays; entries built by fillCacheStations are plain Station
     * objects and the cast throws ClassCastException.
     */
    public final MarkerOverlayItem[] getModels(){
        MarkerOverlayItem[] marks = new MarkerOverlayItem[stations.length];
        for(int i=0; i<marks.length; i++){
            marks[i] = (MarkerOverlayItem) stations[i];
        }
        return marks;
    }

    /**
     * Rebuilds the cache, storing each row at c's own position; the name comes from the row when
     * DBA_Stations.COL_NAME is set, otherwise it is looked up by type in real_names.
     */
    public void fillCacheOverlays(final Cursor c, String[] real_names, int[] real_name_ids){

        stations = new Station[c.getCount()];
        // Rewinds so the loop starts at the first row.
        c.moveToPosition(-1);

        while (c.moveToNext()) {
            MarkerOverlayItem marker;

            double marker_lat = c.getDouble(DBA_Stations.COL_LAT);
            double marker_lng = c.getDouble(DBA_Stations.COL_LNG);
            int id_name = c.getInt(DBA_Stations.COL_TYPE);
            int icon_res = Utils.marker_images[Utils.getBrandImageId(id_name)];
            Location _loc = new Location("");
            _loc.setLatitude(marker_lat);
            _loc.setLongitude(marker_lng);
            String name;
            if (DBA_Stations.COL_NAME != null) {
                name = c.getString(DBA_Stations.COL_NAME);
            } else {
                name = Utils.getRealName(real_names, real_name_ids, id_name);
            }
            String snippet = c.getString(DBA_Stations.COL_ADDRESS);
            int _id = c.getInt(DBA_Stations.COL_ID);

            marker = new MarkerOverlayItem(_loc, name, snippet, _id, id_name, icon_res);
            stations[c.getPosition()] = marker;
        }
    }

    /**
     * Same walk as fillCacheOverlays but builds plain Station objects; without a name column the
     * name stays null.
     */
    public void fillCacheStations(final Cursor c){

        stations = new Station[c.getCount()];
        c.moveToPosition(-1);

        while (c.moveToNext()) {

            int id_name = c.getInt(DBA_Stations.COL_TYPE);
            String snippet = c.getString(DBA_Stations.COL_ADDRESS);
            int _id = c.getInt(DBA_Stations.COL_ID);
            Station station = new Station();
            station.set_type(id_name);
            String name;
            if (DBA_Stations.COL_NAME != null) {
                name = c.getString(DBA_Stations.COL_NAME);
                station.set_name(name);
            }

            station.set_loc(c.getDouble(DBA_Stations.COL_LAT), c.getDouble(DBA_Stations.COL_LNG));
            station.set_id(_id);
            station.set_address(snippet);

            stations[c.getPosition()] = station;
        }
    }

    /**
     * Reads every row's coordinates into DistHolders, sorts them by distance from myloc and writes
     * the original row positions into filterMap; an empty cursor leaves sorted false.
     */
    private void sortCursor(final Cursor c){
        Log.e("i", "sortCursor 11111");
        if(c.getCount()>0) {
            if (!c.isFirst()) {
                c.moveToPosition(-1);
            }

            DistHolder[] dists = new DistHolder[c.getCount()];
            Log.e("i", "sortCursor 222222222");
            int i = 0;
            while (c.moveToNext()) {
                DistHolder dist = new DistHolder();
                dist.pos = c.getPosition();
                dist.loc = new Location("");
                dist.loc.setLatitude(c.getDouble(DBA_Stations.COL_LAT));
                dist.loc.setLongitude(c.getDouble(DBA_Stations.COL_LNG));
                dists[i++] = dist;
            }
            Log.e("i", "sortCursor 3333333333");
            Log.e("i", "cursor wrapper TURN ON " + getCount() + " : " + myloc.getLatitude() + ", " + myloc.getLongitude());
            DistanceStationComparator comp = new DistanceStationComparator(myloc);
            Arrays.sort(dists, comp);

            // If row 2 is closest, then row 0, then row 1, filterMap becomes [2,0,1].
            for (int z = 0; z < dists.length; z++) {
                if (dists[z] != null) {
                    filterMap[z] = dists[z].pos;
                }
            }

            sorted = true;
        }
    }

    @Override
    public int getCount() {
        return filterMap.length;
    }

    @Override
    public boolean moveToPosition(int position) {

        // Out-of-range requests clamp mPos to -1 or count and leave the wrapped cursor where it
        // was.
        if (position < 0 || position >= filterMap.length) {
            mPos = position < 0 ? -1 : filterMap.length;
            return false;
        }
        // mPos changes only if the wrapped cursor actually moved.
        boolean result = super.moveToPosition(sorted ? filterMap[position] : position);
        if (result) {
            mPos = position;
        }
        return result;
    }

    @Override
    public final boolean move(int offset) {
        return moveToPosition(mPos + offset);
    }

    @Override
    public final boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public final boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public final boolean moveToNext() {
        return moveToPosition(mPos + 1);
    }

    @Override
    public final boolean moveToPrevious() {
        return moveToPosition(mPos - 1);
    }

    /**
     * returns whether the cursor's offset is first element or not.
     */
    @Override
    public final boolean isFirst() {
        return mPos == 0 && getCount() != 0;
    }

    @Override
    public final boolean isLast() {
        int cnt = getCount();
        return mPos == (cnt - 1) && cnt != 0;
    }

    /**
     * returns whether the cursor's offset is before first element or not.
     */
    @Override
    public final boolean isBeforeFirst() {
        // An empty cursor counts as both before the first and after the last row.
        return getCount() == 0||mPos == -1;
    }

    /**
     * returns whether the cursor's offset is after last element or not.
     */
    @Override
    public final boolean isAfterLast() {
        return  getCount() == 0||mPos == getCount();
    }

    @Override
    public int getPosition() {
        return mPos;
    }


}
