/*
 * Declares access to the saved stations: listing them, counting them, finding the first saved
 * frequency, checking whether any exist, and clearing them.
 */
package com.lge.fmradio.stations.abstlayer;

import com.lge.fmradio.stations.Station;

import java.util.Collection;

/**
 * hide lower layer of saved stations. 
 */
public interface StationListInterface {

    public Collection<Station> savedStationList();
 
    public int getFirstSavedFrequency();
 
    public int getSavedCount() ;
 
    public void clearSavedStations();

    public boolean isAnyStationSaved();
}
