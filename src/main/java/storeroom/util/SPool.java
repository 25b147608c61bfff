/*
 * Fixed storage folder paths and the string keys for actions and extras that parts of the program
 * use to signal progress, battery level, client state and received or sent data. Senders and
 * receivers only meet when both use the same string, so each value here must stay distinct and
 * unchanged once shared. The constants carry no behaviour; they only name the keys.
 */
package storeroom.util;

public class SPool {
    /**
     * DirPath lies one folder below OWONPath, so changing one without the other breaks that
     * nesting.
     */
    public static final String DirPath = "/DATAS/OfflineFiles";
    public static final String OWONPath = "/DATAS/";

    /**
     * Listeners compare the string value, which ends in _end; the TOSAVE part of the name is not
     * in it.
     */
    public static final String ACTION_READ_PROGRESS_END_TOSAVE =
            "action_read_progress_end";      //rate 保存自外监控某个线程的读数进度
    public static final String ACTION_READ_PROGRESS_MAX =
            "action_read_progress_max";      //max标志全长
    /**
     * Unlike the actions further down, these progress keys have no dotted prefix, so they rely on
     * short values not clashing with other keys.
     */
    public static final String ACTION_READ_PROGRESS_VALUE =
            "action_read_progress_value";
    /**
     * Each progress action is paired with an extra of matching name: MAX with the full length,
     * VALUE with the count reached so far.
     */
    public static final String EXTRA_READ_PROGRESS_MAX =
            "extra_read_progress_max";
    public static final String EXTRA_READ_PROGRESS_VALUE =
            "extra_read_progress_value";
    /**
     * Carries the path of the file to open.
     */
    public static final String EXTRA_OPEN_FILE_PATH =
            "extra_open_file_path";

    public static final String ACTION_NOTIFY_IN_FLASH_RECORD =
            "com.lilliput.Multimeter.MultimeterChannelView.action_in_flash_record";

    /*  动作更新电量  */
    public static final String ACTION_BATTARY_UPDATE =
            "com.lilliput.Multimeter.MultimeterChannelView.action_battary_update";
    /**
     * Paired with ACTION_BATTARY_UPDATE above, which shares its prefix.
     */
    public static final String EXTRA_BATTARY_VALUE =
            "com.lilliput.Multimeter.MultimeterChannelView.extra_battary_value";

    public static final String EXTRA_CLIENT =
            "com.lilliput.Multimeter.MultimeterClient.extra.CLIENT";
    /**
     * CLIENT, STATE and REASON share one prefix and differ only in the final segment.
     */
    public static final String EXTRA_STATE =
            "com.lilliput.Multimeter.MultimeterClient.extra.STATE";
    /** The extra field for the reason of the state change */
    public static final String EXTRA_REASON =
            "com.lilliput.Multimeter.MultimeterClient.extra.REASON";
    /**
     * The data extras share one prefix and differ only in their suffix, so each suffix must stay
     * unique or a receiver reads the wrong field.
     */
    public static final String EXTRA_DATA_LENGTH =
            "com.lilliput.Multimeter.MultimeterClient.extra.DATA_LENGTH";
    public static final String EXTRA_DATA =
            "com.lilliput.Multimeter.MultimeterClient.extra.DATA";
    public static final String EXTRA_DATA_INDEX =
            "com.lilliput.Multimeter.MultimeterClient.extra.DATA_INDEX";
    public static final String EXTRA_DATA_MODE =
            "com.lilliput.Multimeter.MultimeterClient.extra.DATA_MODE";
    public static final String EXTRA_DATA_FUNC =
            "com.lilliput.Multimeter.MultimeterClient.extra.DATA_FUNC";
    /**
     * VALUESTRING and VALUE are separate keys, so a sender must fill whichever one its receiver
     * reads.
     */
    public static final String EXTRA_DATA_VALUESTRING =
            "com.lilliput.Multimeter.MultimeterClient.extra.DATA_VALUESTRING";
    public static final String EXTRA_DATA_UNIT =
            "com.lilliput.Multimeter.MultimeterClient.extra.DATA_UNIT";
    public static final String EXTRA_DATA_VALUE =
            "com.lilliput.Multimeter.MultimeterClient.extra.DATA_VALUE";
    public static final String EXTRA_DATA_TIME =
            "com.lilliput.Multimeter.MultimeterClient.extra.DATA_TIME";
    /** The intent action for data received. */
    public static final String ACTION_DATA_RECEIVED =
            "com.lilliput.Multimeter.MultimeterClient.action_data_received";
    /**
     * Counterpart of ACTION_DATA_RECEIVED, with the same prefix and a different final segment.
     */
    public static final String ACTION_DATA_SEND =
            "com.lilliput.Multimeter.MultimeterClient.action_data_send";
    /** The intent action for Client state changed. */
    public static final String ACTION_CLIENT_STATE_CHANGED =
            "com.lilliput.Multimeter.MultimeterClient.action_client_state_changed";
    /** The intent action for start view single channel data. */
    public static final String ACTION_VIEW_SINGLE_CHANNEL =
            "com.lilliput.Multimeter.MultimeterClient.action_view_single_channel";
    /** The intent action for start view scan channel data. */
    public static final String ACTION_VIEW_MULTI_CHANNEL =
            "com.lilliput.Multimeter.MultimeterClient.action_view_multi_channel";

    /** The intent action for start view firmware update data. */
    public static final String ACTION_VIEW_FIRMWARE_UPDATE =
            "MultimeterClient.action_view_firmware_update";



}
