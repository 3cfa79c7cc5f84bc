/*
 * Fixed settings of the time-machine buffer: a 240000 ms recording cap and two AAC files under the
 * internal FM Radio directory, picked by index 0 or 1.
 */
package com.lge.fmradio.record;

import com.lge.fmradio.util.StorageUtil;

public class TimeMachineInfo {

    public static final int RECORD_MAX_TIME = 240000;  // 240 sec

    public static final String DIR_PATH = StorageUtil.INTERNAL_DIR_PATH + "/FM Radio/";

    public static final String[] FILE_NAME = { "time_machine_1.aac",
                                               "time_machine_2.aac" };

    public static final int FIRST_FILE_INDEX  = 0;
    public static final int SECOND_FILE_INDEX = 1;

}
