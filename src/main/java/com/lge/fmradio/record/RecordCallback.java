/*
 * Callbacks that RecordAPI implements and gives to RecordInterface for recording outcomes.
 */
package com.lge.fmradio.record;

public interface RecordCallback {
	public void recordSuccess();
	public void recordCancel();
	public void musicDetected();
}
