/*
 * Declares frequency range bounds, validation of user input and a way to obtain a valid frequency.
 */
package com.lge.fmradio.abstlayer;

public interface FreqInterface {
    int getFreqMin();

    int getFreqMax();

    boolean isValidFreqByUser(int frequency);

    int getValidFreq(int frequency);
}
