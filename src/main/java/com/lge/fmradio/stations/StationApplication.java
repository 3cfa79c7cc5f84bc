/*
 * Serves as the app-wide holder of station data. It keeps an in-memory set of saved stations
 * mirrored to the content provider through StationStore, a lazily loaded current station, and a
 * dispatcher that tells registered Messenger observers when station data changes. Saved-list and
 * edit calls change the shared Station objects first, then the store, then call notifyObservers.
 * Favorites are not cached and are read from the provider on each query. onCreate creates the
 * store and dispatcher that the other members use, and on Korean-region devices it also opens the
 * area station-name database.
 */
package com.lge.fmradio.stations;

import android.app.Application;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import com.lge.fmradio.FmStationListActivity;
import com.lge.fmradio.R;
import com.lge.fmradio.abstlayer.FmRadioAppCommand;
import com.lge.fmradio.stations.abstlayer.CurrentStationInterface;
import com.lge.fmradio.stations.abstlayer.FavoriteStationInterface;
import com.lge.fmradio.stations.abstlayer.StationListInterface;
import com.lge.fmradio.stations.abstlayer.StationObservable;
import com.lge.fmradio.stations.abstlayer.StationStoreInterface;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.internal.hardware.fmradio.MultiDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

public class StationApplication extends Application implements
        CurrentStationInterface, FavoriteStationInterface, StationListInterface,
        StationStoreInterface, StationObservable {
    private static final String T = StationApplication.class.getSimpleName();

    /**
     * Number of favorite slots; favorite indexes run from 0 to 11.
     */
    public static final int MAX_FAVORITE_CELLS = 12;

    MultiDispatcher dispatchHandler = null;
    public FmRadioStationNameDatabaseHelper stationAreaDbHelper = null;

    private ArrayList<String> areaList = null;

    protected StationStore store;
    private Station mCurrentStation = null;

    /**
     * Null until initializeSavedStations runs; ordered by frequency, because Station.compareTo
     * compares frequencies.
     */
    private SortedSet<Station> savedStations = null;

    private Toast toast = null;

    /**
     * Lowest band frequency in hundredths of a MHz, used when no station is saved: 76.0 MHz in
     * Japan and 87.5 MHz elsewhere.
     */
    private static int FREQ_MIN = DeviceStatusCheckUtil.isCountryJP() ? 7600 : 8750;

    @Override
    public ArrayList<String> getAreaList() {
        return areaList;
    }

    @Override
    public String getStationName(final String areaName, final int frequency) {
        return stationAreaDbHelper.getStationName(areaName, frequency);
    }

    @Override
    public FmRadioStationNameDatabaseHelper getStationDatabaseHelper() {
        return stationAreaDbHelper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FMLog.d(T, "onCreate()");

        store = new StationStore(this);
        dispatchHandler = new MultiDispatcher("StationApplication");

        // The area database is set up only for this region; elsewhere stationAreaDbHelper and
        // areaList stay null.
        if (DeviceStatusCheckUtil.isRegionKR()) {
            stationAreaDbHelper = new FmRadioStationNameDatabaseHelper(this);
            try {
                if (stationAreaDbHelper != null) {
                    stationAreaDbHelper.createDataBase();
                    stationAreaDbHelper.openDataBase();
                    areaList = stationAreaDbHelper.getAreaList();
                    String notListedString = getString(R.string.not_listed);
                    // The not-listed entry goes to position 0 unless the list from the database
                    // already starts with it.
                    if (areaList != null && !notListedString.equals(areaList.get(0))) {
                        areaList.add(0, notListedString);
                    }
                }
            } catch (IOException ioe) {
                // Failures are only logged, and startup continues with whatever areaList was set
                // before the failure, possibly null.
                FMLog.e(T, "onCreate " + ioe.getMessage());
            } catch (SQLiteException sqle) {
                FMLog.e(T, "onCreate " + sqle.getMessage());
            }
        }


        // Loads saved stations from the provider at startup, so later list calls read from memory.
        initializeSavedStations();
    }

    /*
     * ************************************************************************* *
     * StationObservable Members *
     * *************************************************************************
     */

    public void addObserver(String name, Messenger observer) {
        dispatchHandler.addObserver(name, observer);
    }


    public void removeObserver(Messenger observer) {
        dispatchHandler.removeObserver(observer);
    }

    @Override
    public void onLowMemory() {
        // Clears dead weak references from the shared station cache before the framework handles
        // the event.
        Station.collectUnusedStations();
        super.onLowMemory();
    }

    /*
     * ************************************************************************* *
     * CurrentStationInterface Members *
     * *************************************************************************
     */
    protected void updateCurrentStatus(boolean power, Station station, boolean record) {
        store.updateCurrentStatus(power, station, record);
    }


    /**
     * @brief Gets the station from database that was played at last time.
     *
     * @return the last station
     */
    public Station getLastPlayedStation() {
        // Goes through newStation, so the result is the shared instance for that frequency; with
        // no status row the frequency is the band minimum.
        return Station.newStation(this, store.queryLastFrequency());
    }


    /**
     * @brief Gets the current station. If none has been set yet, the station
     *        that was played at last time is loaded from the database.
     *
     * @return current station
     */
    public synchronized Station currentStation() {
        synchronized (this) {
            if (mCurrentStation != null) {
                return mCurrentStation;
            }
        }

        // The loaded station is kept, so later calls return the same object until setCurrentStatus
        // replaces it.
        mCurrentStation = getLastPlayedStation();
        return mCurrentStation;
    }


    public void setCurrentStatus(boolean power, Station station, Boolean record) {
        synchronized (this) {
            // A station at a different frequency replaces the current one; an object at the same
            // frequency is ignored, because equals compares frequency only.
            if (station != null && !station.equals(currentStation())) {
                mCurrentStation = station;
            }

            // After a frequency edit, the list screen sets this static flag so that the passed
            // object is taken even when its frequency equals the current one. The flag is reset,
            // so this applies once.
            if (station != null && FmStationListActivity.sFrequencyEdited == true) {
                mCurrentStation = station;
                FmStationListActivity.sFrequencyEdited = false;
            }
        }

        // Writes power, current station and record state to the status row on every call, even
        // when station was null and the current station did not change.
        updateCurrentStatus(power, mCurrentStation, record);
    }

    /*
     * ************************************************************************* *
     * SavedStations Members *
     * *************************************************************************
     */
    private synchronized void initializeSavedStations() {
        // Builds the set only once; later calls only log.
        if (savedStations == null) {
            savedStations = new TreeSet<Station>();
            for (final Station savedStation : store.queryAllStations()) {
                savedStations.add(savedStation);
            }
        }

        // The saved list is logged only on userdebug builds.
        if (Build.FINGERPRINT.contains("userdebug")) {
            for (Station station : savedStations) {
                FMLog.i(T, "[FmRadio]savedStations list " + station.toString());
            }
        }
    }


    /*
     * ************************************************************************* *
     * StationListInterface Members *
     * *************************************************************************
     */
    public void save(final Station station) {
        initializeSavedStations();
        // TreeSet.add returns false for a station already present by frequency, so the provider
        // insert and the notification happen only for new stations. A favorite change on a station
        // that is already saved is written by the caller's later updateFavorite.
        if (savedStations.add(station)) {
            store.insertStation(station);
            notifyObservers();
        }
    }

    /**
     * When the set exists, the provider row is deleted only if the station was in the set; when
     * the set was never built, the row is deleted and observers are told in every case. clear()
     * wipes the shared object's name and favorite state, so other holders see it as unsaved.
     */
    public void unsave(final Station station) {
        if (savedStations != null) {
            if (savedStations.remove(station)) {
                store.deleteStation(station);
                station.clear();
                notifyObservers();
            }
        } else {
            store.deleteStation(station);
            station.clear();
            notifyObservers();
        }
    }

    /**
     * Changes only the in-memory set; the provider and observers are not touched.
     */
    public void saveOnlyInSet(final Station station) {
        savedStations.add(station);
    }


    public void unsaveOnlyInSet(final Station station) {
        savedStations.remove(station);
    }



    public boolean isSaved(final Station station) {
        initializeSavedStations();
        final boolean issaved = savedStations.contains(station);
        FMLog.i(T, "[FmRadio]isSaved " + issaved);
        return issaved;
    }


    /**
     * Returns the live set, not a copy, so a caller that modifies it changes the saved list
     * directly.
     */
    public Collection<Station> savedStationList() {
        initializeSavedStations();
        return savedStations;
    }


    public int getSavedCount() {
        return savedStationList().size();
    }

    public boolean isAnyStationSaved() {
        return savedStationList().size() > 0;
    }

    /*
     * ************************************************************************* *
     * Favorite Members *
     * *************************************************************************
     */
    public Collection<Station> favoriteStationList() {

        // Read from the provider on each call and already ordered by favorite index.
        return store.queryFavoriteStations();
    }

    public boolean isSameFrequency(int freq) {
        // Linear scan of the saved set by frequency; savedStations must already be initialized.
        for (Station item : savedStations) {
            if (freq == item.getFrequency()) {

                return true;
            }
        }
        return false;
    }

    public boolean isFavoriteFull() {

        // Counts favorite rows by querying the provider each time.
        return store.queryFavoriteStations().size() == MAX_FAVORITE_CELLS;
    }


    public void updateFavorite(final Station station, boolean on) {
        // When the slots are full, a toast is shown and the station is left unchanged, but the
        // final updateFavorite still writes its current favorite state and notifies observers.
        if (on && isFavoriteFull()) {
            showToastBox(R.string.favorite_pull_pop_up);
        } else {
            if (on) {
                // pick the first favorite index not taken yet
                boolean[] favoriteIndexStatus = new boolean[MAX_FAVORITE_CELLS];
                for (int i = 0; i < MAX_FAVORITE_CELLS; i++) {
                    favoriteIndexStatus[i] = false;
                }

                // Marks the slots used by stored favorites. With favorites at 0, 1 and 3, the scan
                // below picks 2; if no slot is free, candidateIndex stays 0.
                Collection<Station> favoriteStations = favoriteStationList();
                for (Station favoriteStation : favoriteStations) {
                    favoriteIndexStatus[favoriteStation.getFavoriteIndex()] = true;
                }

                int candidateIndex = 0;
                for (int i = 0; i < MAX_FAVORITE_CELLS; i++) {
                    if (!favoriteIndexStatus[i]) {
                        candidateIndex = i;
                        break;
                    }
                }

                station.setFavorite(true, candidateIndex);

                // Inserts the station row if it was not saved yet; an existing row gets the new
                // favorite state through updateFavorite at the end.
                save(station);
            } else {
                station.setFavorite(false);
            }
        }

        updateFavorite(station);
    }

    public void updateEdit(final Station station, boolean on) {
        station.setEdit(on);
        store.updateEdit(station);
        notifyObservers();
    }

    /**
     * Uses the caller's slot index as given and refuses a station that is already a favorite,
     * comparing by frequency.
     */
    public void updateFavorite(final Station station, boolean on, int index) {

        if (on && isFavoriteFull()) {
            showToastBox(R.string.favorite_pull_pop_up);
        } else {
            if (on) {
                if (!favoriteStationList().contains(station)) {
                    station.setFavorite(true, index);
                    save(station);
                } else {
                    showToastBox(R.string.exist_favorite_db);
                }
            } else {
                station.setFavorite(false);
            }
        }

        updateFavorite(station);
    }


    /**
     * Resolves the frequency to the shared instance first, so the change is seen by every holder
     * of that station.
     */
    public void updateFavorite(int frequency, boolean on, int index) {
        final Station station = Station.newStation(this, frequency);
        updateFavorite(station, on, index);
    }

    public void updateFavorite(final Station station) {
        store.updateFavorite(station);
        notifyObservers();
    }

    public void updateName(final Station station) {
        store.updateName(station);
        notifyObservers();
    }

    public void editNameByUser(final Station station, final String name) {
        // The provider and observers are touched only if the name actually changed.
        if (station.setNameByUser(name)) {
            store.updateName(station);
            notifyObservers();
        }
    }


    public void editFreqByUser(final Station station, final int oldFreq, final int newFreq) {
        // Updates only the in-memory object and notifies observers; no store call is made here.
        if (station.setFrequencyByUser(oldFreq, newFreq)) {
            notifyObservers();
        }
    }

    /*
     * Clear saved station list
     */

    public void clearSavedStations() {
        if (savedStations != null) {
            // Stations are cleared before the set is emptied, because other screens may still hold
            // these shared objects.
            for (final Station station : savedStations) {
                station.clear();
            }
            savedStations.clear();
        }

        // Drops cache entries whose stations are already unreachable; stations still held stay
        // registered.
        Station.collectUnusedStations();

        store.deleteAllStations();
        notifyObservers();
    }


    // observable
    public void notifyObservers() {
        // Observers get one STATION_CHANGED message, identified by the command's ordinal, with no
        // data about which station changed.
        Message m = Message.obtain(dispatchHandler, FmRadioAppCommand.STATION_CHANGED.ordinal());
        dispatchHandler.sendMessage(m);
    }


    // observable
    public void notifyObservers(Message message) {
        dispatchHandler.sendMessage(message);
    }


    public int getFirstSavedFrequency() {
        try {
            // The set is ordered by frequency, so first() is the lowest saved frequency. An empty
            // set throws NoSuchElementException, which yields FREQ_MIN.
            return savedStations.first().getFrequency();
        } catch (NoSuchElementException ex) {
            return FREQ_MIN;
        }
    }

    private void showToastBox(int id) {
        // While the activity count is above zero, the toast request goes to observers with the
        // string resource id in arg1. Otherwise a Toast is shown directly, and the previous one is
        // cancelled so toasts do not queue.
        if (DeviceStatusCheckUtil.sActivityCount > 0) {
            Message m = Message.obtain(dispatchHandler, FmRadioAppCommand.TOAST_DISPLAY.ordinal());
            m.arg1 = id;
            this.dispatchHandler.sendMessage(m);
        } else {
            if (this.toast != null) {
                this.toast.cancel();
            }
            this.toast = Toast.makeText(StationApplication.this, this.getResources().getString(id),
                    Toast.LENGTH_SHORT);
            this.toast.show();
        }
    }
}
