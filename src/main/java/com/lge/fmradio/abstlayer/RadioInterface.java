/*
 * Declares one accessor through which implementers expose their FmRadio model.
 */
package com.lge.fmradio.abstlayer;

import com.lge.fmradio.model.FmRadio;

public interface RadioInterface {
    FmRadio getFmRadio();
}
