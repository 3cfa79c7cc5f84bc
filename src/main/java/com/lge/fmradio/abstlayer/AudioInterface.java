/*
 * Declares one accessor through which implementers expose their FmAudio instance.
 */
package com.lge.fmradio.abstlayer;

import com.lge.fmradio.audio.FmAudio;

public interface AudioInterface {
    FmAudio getFmAudio();
}
