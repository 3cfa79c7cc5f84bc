/*
 * Declares one accessor through which implementers expose their TimeMachine instance.
 */
package com.lge.fmradio.abstlayer;

import com.lge.fmradio.record.TimeMachine;

public interface TimeMachineInterface {
    TimeMachine getTimeMachine();
}
