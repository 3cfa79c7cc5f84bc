/*
 * Models one FM station and keeps at most one live object per frequency. newStation looks a
 * frequency up in a static table of weak references and creates and registers a new object only
 * when none is alive, so every caller holding that frequency shares and mutates the same instance.
 * Equality, hashing and ordering all use the frequency alone, so sorted sets treat two objects
 * with the same frequency as one entry. Parcelling writes just the frequency, and reading resolves
 * it through the same table. Names and formatted frequencies get their digits swapped for native
 * digits when the default locale language is Arabic or Farsi.
 */
package com.lge.fmradio.stations;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.lge.fmradio.R;
import com.lge.fmradio.util.Conveniences;
import com.lge.fmradio.util.FMLog;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Locale;

/**
 * @brief The class has information of radio station.
 */
public class Station implements Parcelable, Comparable<Station> {
    private static final String T = "Station";

    /**
     * Unparcelling returns the live shared instance for the written frequency, or null when no
     * instance for that frequency is still reachable in this process; no other field is read from
     * the parcel.
     */
    public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
        @Override
        public Station createFromParcel(final Parcel source) {
            return getUsedStation(source.readInt());
        }

        @Override
        public Station[] newArray(final int size) {
            return new Station[size];
        }
    };

    /**
     * Keyed by frequency. Weak references let stations that nobody holds be garbage collected,
     * which leaves cleared entries that getUsedStation and collectUnusedStations prune.
     */
    private static SparseArray<WeakReference<Station>> usedStations = new SparseArray<WeakReference<Station>>();

    int frequency;
    String name;

    boolean favorite;
    /**
     * Set only by the full newStation factory from a database row; nothing in this class reads it.
     */
    int stationIndex;
    int favoriteIndex;

    /**
     * True once the user has named the station; while it is set, setName ignores names passed to
     * it.
     */
    boolean edit;
    private boolean checked = false;

    /**
     * Constructor for registered stations, reached through newStation; stationIndex keeps its
     * default of 0.
     */
    private Station(int frequency) {
        this.frequency = frequency;
        this.name = "";

        this.favorite = false;
        this.favoriteIndex = 0;

        this.edit = false;
    }

    private Station(int frequency, String name, boolean favorite, int favoriteIndex, boolean edit) {
        this.frequency = frequency;
        this.name = name;

        this.favorite = favorite;
        this.favoriteIndex = favoriteIndex;

        this.edit = edit;
    }

    /**
     * Resets user data but keeps the frequency, so a shared instance still matches its cache entry
     * after it leaves the saved list.
     */
    void clear() {
        this.name = "";

        this.favorite = false;
        this.favoriteIndex = 0;

        this.edit = false;
    }

    /**
     * Gets the station frequency.
     *
     * @return frequency
     */
    public int getFrequency() {
        return this.frequency;
    }

    public String getFrequencyString() {
        // The frequency is held in hundredths of a MHz: 8750 becomes 87.5 and then "87.5".
        // String.format uses the default locale, so the decimal separator may not be a dot.
        String freq = String.format("%.1f", this.frequency / 100.0);
        return localizeNumbers(freq);
    }

    public String getFrequencyStringWithUnit(Resources res) {
        final String mhzText = res.getString(R.string.MHz_text);

        // unit goes first for right-to-left languages
        if (Conveniences.isR2LLanguage()) {
            return mhzText + " " + getFrequencyString();
        } else {
            return getFrequencyString() + " " + mhzText;
        }
    }


    /**
     * @brief Gets a name of station.
     *
     * @return name
     */
    public String getName() {

        return this.name;
    }


    /**
     * @brief Sets a name of station unless the name was edited by the user.
     *
     * @param name
     */
    public void setName(final String name) {
        // An edited name wins over names given here until setNameByUser clears the flag with an
        // empty name.
        if (this.edit) {
            return;
        }

        // digits are localized for Arabic and Farsi
        String newName = name;
        if (newName == null) {
            newName = "";
        }

        this.name = localizeNumbers(newName);
    }

    /**
     * Returns true only if the localized name differs from the current one; setting "Jazz" twice
     * returns false the second time and leaves edit unchanged. An empty name turns the edit flag
     * off, so setName can rename the station again.
     */
    public boolean setNameByUser(final String name) {
        // digits are localized for Arabic and Farsi
        String newName = name;
        if (newName == null) {
            newName = "";
        }
        newName = localizeNumbers(newName);

        if (!this.name.equals(newName)) {
            this.name = newName;
        } else {
            return false;
        }

        if ("".equals(newName)) {
            this.edit = false;
        } else {
            this.edit = true;
        }
        return true;
    }


    /**
     * Returns false when the frequency is unchanged; only this object is updated.
     */
    public boolean setFrequencyByUser(final int oldFreq, final int freq) {

        if (this.frequency != freq) {
            this.frequency = freq;
        } else {
            return false;
        }
        return true;
    }


    public void setEdit(boolean set) {
        this.edit = set;
    }


    public boolean isEdit() {
        return this.edit;
    }


    /**
     * @brief Gets favorite mode as a boolean.
     * @return if favorite mode is on, the true is returned, or not, the false is returned.
     */
    public boolean isFavorite() {
        return this.favorite;
    }


    /**
     * @brief Sets favorite mode with the favorite index zero.
     *
     * @param favorite on or off
     */
    public void setFavorite(boolean favorite) {
        setFavorite(favorite, 0);
    }


    /**
     * The index is stored whatever the flag, so setFavorite(false) through the one-argument
     * overload also resets the index to 0.
     */
    public void setFavorite(boolean favorite, int index) {
        this.favoriteIndex = index;

        if (favorite) {
            setFavoriteOn();
        } else {
            setFavoriteOff();
        }
    }


    /**
     * @brief Gets favorite index.
     * @return favorite index
     */
    public int getFavoriteIndex() {
        return this.favoriteIndex;
    }

    public void setFavoriteIndex(int index) {
        this.favoriteIndex = index;
    }


    /**
     * @brief Sets favorite mode on.
     */
    private void setFavoriteOn() {
        this.favorite = true;
    }


    /**
     * @brief Sets favorite mode off.
     */
    private void setFavoriteOff() {
        this.favorite = false;
    }

    /**
     * @brief Show station information to String.
     *
     * @return String
     */
    @Override
    public String toString() {
        // Ends with Object's identity hash rather than the frequency-based hashCode, so log lines
        // show whether two entries are the same shared object.
        return "[" + this.frequency + "|" + this.name + "|" + this.favorite + "|"
                + super.hashCode() + "]";
    }

    /**
     * @brief Compares two Station Objects in this Application.
     *
     * @param station
     * @return true or false
     */
    @Override
    public boolean equals(Object station) {
        // Only frequency decides equality; name, favorite and edit state are ignored. This matches
        // hashCode and compareTo, so hash and tree collections agree.
        if (this == station) {
            return true;
        }
        if (!(station instanceof Station)) {
            return false;
        }
        Station s = (Station) station;
        if (this.frequency != s.frequency) {
            return false;
        }
        return true;
    }


    @Override
    public int hashCode() {
        return Integer.hashCode(frequency);
    }


    /**
     * @brief Compares two Station Objects(frequency) in this Application.
     *
     * @param another
     * @return -1, 0 or 1
     */
    @Override
    public int compareTo(Station another) {
        // Ascending by frequency and consistent with equals, so a TreeSet holds at most one
        // station per frequency.
        if (this.frequency < another.frequency) {
            return -1;
        } else if (this.frequency == another.frequency) {
            return 0;
        } else {
            return 1;
        }
    }


    /**
     * @brief Describes the parcel contents.
     *
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * @brief Writes only the frequency; the station is looked up again when read.
     *
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.frequency);
    }


    /**
     * Overwrites any earlier entry for this frequency, so it is called only after newStation has
     * found no live station for it.
     */
    private void use() {
        usedStations.put(frequency, new WeakReference<Station>(this));
    }

    /**
     * Returns the live instance or null. A cleared reference is removed on the way, so the table
     * keeps no dead entry for that frequency.
     */
    static synchronized Station getUsedStation(int frequency) {
        WeakReference<Station> used = usedStations.get(frequency);

        if (used != null && used.get() != null) {
            return used.get();
        } else if (used != null) {
            usedStations.remove(frequency);
        }

        return null;
    }

    /**
     * Walks from the end so that removeAt does not shift entries not yet visited.
     */
    static synchronized void collectUnusedStations() {
        int size = usedStations.size();
        for (int i = size - 1; i >= 0; i--) {
            if (usedStations.valueAt(i).get() == null) {
                usedStations.removeAt(i);
            }
        }
    }

    /**
     * Drops only the cache entry; objects already handed out keep working, but a later newStation
     * for this frequency builds a fresh instance.
     */
    public static synchronized void remove(int frequency) {
        usedStations.remove(frequency);
    }

    public static synchronized void listUpUsedStations() {
        int size = usedStations.size();
        for (int i = size - 1; i >= 0; i--) {
            WeakReference<Station> used = usedStations.valueAt(i);
            if (used.get() != null) {
                Station station = used.get();
                FMLog.i(T, "[FmRadio]listUpUsedStations " + " freq "
                        + station.getFrequency() + " name " + station.getName());
            }
        }
    }

    /**
     * Synchronized on the class lock along with the other static members, so two threads asking
     * for the same unregistered frequency cannot register two objects. The context argument is not
     * used.
     */
    public static synchronized Station newStation(Context context, int intFreq) {
        Station station = getUsedStation(intFreq);
        if (station == null) {
            station = new Station(intFreq);

            station.use();
        }
        return station;
    }


    public static synchronized Station newStation(Context context, int intFreq, String name,
            int stationIndex, boolean favorite, int favoriteIndex, boolean edit) {

        // Reuses the shared instance when one exists and overwrites all its stored fields, so
        // every holder of that station sees the values passed here, such as those just read from
        // the database.
        Station station = newStation(context, intFreq);
        station.name = name;
        station.favorite = favorite;
        station.stationIndex = stationIndex;
        station.favoriteIndex = favoriteIndex;
        station.edit = edit;

        return station;
    }


    public static class StationComparator implements Comparator<Station> {
        public StationComparator() {
        }


        @Override
        public int compare(Station object1, Station object2) {
            return object1.compareTo(object2);
        }


        @Override
        public boolean equals(Object object) {
            return object instanceof StationComparator;
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public static Station newDummyStation() {
        return newDummyStation(0, "", 0, false, 0, false);
    }

    /**
     * Bypasses the cache. The object is not registered, so parcelling it round-trips to whatever
     * registered station has its frequency, or to null.
     */
    public static Station newDummyStation(int intFreq, String name, int stationIndex,
            boolean favorite, int favoriteIndex, boolean edit) {

        return new Station(intFreq, name, favorite, favoriteIndex, edit);
    }

    /**
     * Reads the language code of the default locale at call time, so a locale change affects names
     * set afterwards but not ones already stored.
     */
    private String localizeNumbers(final String str) {
        if ("ar".equals(Locale.getDefault().getLanguage())) {
            return convertArabNum(str);
        } else if ("fa".equals(Locale.getDefault().getLanguage())) {
            return convertFarsiNum(str);
        } else {
            return str;
        }
    }

    private String convertFarsiNum(String str) {
        return convertNum(str, 0x6F0);
    }

    private String convertArabNum(String str) {
        return convertNum(str, 0x660);
    }

    /**
     * A digit with value d becomes the character baseAscii + d, so each digit in "87.5" is
     * replaced and the dot is kept. Character.digit returns -1 for non-digits, which are copied
     * unchanged. It also accepts digits from other scripts, so converting a string twice gives the
     * same result. The result is trimmed, so leading and trailing whitespace is dropped.
     */
    private String convertNum(String str, int baseAscii) {
        if (str == null) {
            return "";
        }
        char[] reserveStr = new char[str.length()];
        int index;
        for (int i = 0; i < str.length(); i++) {
            index = Character.digit(str.charAt(i), 10);
            if (index >= 0 && index <= 9) {
                reserveStr[i] = (char) (index + baseAscii);
            } else {
                reserveStr[i] = str.charAt(i);
            }
        }
        String changedStr = new String(reserveStr);
        changedStr = changedStr.trim();
        return changedStr;
    }

}
