package com.lge.fmradio.stations.abstlayer;

import com.lge.fmradio.stations.FmRadioStationNameDatabaseHelper;
import com.lge.fmradio.stations.Station;

import java.util.ArrayList;

/**
 * Hides the lower layer of the current station.
 */
public interface CurrentStationInterface {

    /**
     * @param station
     *                specify the target station.
     * @param editedName
     *                new edited name
     */
    public abstract void editNameByUser(final Station station, final String editedName);

    /**
     * @param station
     *                specify the target station.
     * @param originalFreq
     *                frequency before the edit
     * @param editedFreq
     *                new edited frequency
     */
    public abstract void editFreqByUser(final Station station, final int originalFreq,
            final int editedFreq);

    /**
     * get current station.
     *
     * @return current station
     */
    public abstract Station currentStation();

    /**
     * get last played station.
     *
     * @return last played station
     */
    public abstract Station getLastPlayedStation();

    /**
     * set current Status of current Station when user changed freq
     */
    void setCurrentStatus(boolean isFmOn, Station currentStation, Boolean record);    

    /**
     * set current station name and frequency
     */
    void updateEdit(Station station, boolean on);

    /**
     * set current station name
     */
    void updateName(Station editedStation);

    /**
     * get areaList
     */
    ArrayList<String> getAreaList();

    /**
     * get station name
     */
    String getStationName(String area, int freq);

    /**
     * get stationDatabase
     */
    FmRadioStationNameDatabaseHelper getStationDatabaseHelper();

    /**
     * Lets the current-station layer react when the system is short on memory; what it releases is
     * left to the implementation.
     */
    void onLowMemory();

	/**
	 * Takes the same int frequency type as editFreqByUser and getStationName.
	 */
	boolean isSameFrequency(int freq);
}
