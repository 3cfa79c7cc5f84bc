package com.lge.fmradio.stations.abstlayer;

import com.lge.fmradio.stations.Station;

import java.util.Collection;

/**
 * hide lower layer of favorite stations. 
 */
public interface FavoriteStationInterface {
 
   /**
     * @param station
     *               target station to change favorite status of
     * @param isFavorite
     *               if true, mark as favorite. if false, unmark.
     */
    public abstract void updateFavorite(final Station station, boolean isFavorite);

    /**
     * Same as the two-argument form, but also passes a position value pos.
     */
    public abstract void updateFavorite(final Station station, boolean isFavorite,int pos);
 
    /**
     * Variant that names the station by an int frequency instead of a Station object.
     */
    public abstract void updateFavorite(final int frequency, boolean isFavorite, int pos);

    public Collection<Station> favoriteStationList();
 
    /**
     * Check this before marking another station as favorite.
     */
    public boolean isFavoriteFull();
}
