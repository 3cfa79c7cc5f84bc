package com.lge.fmradio.stations.abstlayer;

import com.lge.fmradio.stations.Station;

/**
 * hide lower layer of saved stations. 
 */
public interface StationStoreInterface {
 
   /**
     * @param station
     *               station will be removed from saved and set.
     */
    public abstract void unsave(final Station station);
 
    /**
     * @param station
     *               station will be saved to saved and set.
     */
    public abstract void save(final Station station);
 
    public boolean isSaved(final Station station);
 
    /**
     * Unlike save, this changes only the set and not the saved list.
     */
    public abstract void saveOnlyInSet(final Station station);
 
    /**
     * Unlike unsave, this changes only the set and not the saved list.
     */
    public abstract void unsaveOnlyInSet(final Station station);
}
