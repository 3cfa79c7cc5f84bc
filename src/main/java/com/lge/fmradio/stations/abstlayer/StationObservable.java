package com.lge.fmradio.stations.abstlayer;

import android.os.Message;
import android.os.Messenger;

/**
 * this interface is for observing stations.
 */
public interface StationObservable{ 
 
   /**
     * notify stations observers.
     *
     * @param msg message
     */
    public void notifyObservers(final Message msg);
 
    /**
     * add an observer
     * @param sender
     * @param msgr
     */
    public void addObserver(final String sender, final Messenger msgr);
 
    /**
     * remove an observer
     * @param msgr
     */
    public void removeObserver(final Messenger msgr);
}
