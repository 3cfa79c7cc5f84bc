/*
 * Declares one accessor through which implementers expose their Record instance.
 */
package com.lge.fmradio.abstlayer;

import com.lge.fmradio.record.Record;

public interface RecordingInterface {
    Record getRecord();
}
