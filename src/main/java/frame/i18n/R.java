package frame.i18n;

/**语言包键名*/
public class R {
    ///==主窗口
    //--相关
    public static final String title_mainFrame = "title.mainFrame";

    ///==通用弹窗
    //--按钮
    public static final String btn_ok = "btn.ok";

    ///==串口设置弹窗
    //--下拉框
    public static final String portSettingDlg_port = "portSettingDlg.port";
    public static final String portSettingDlg_baud = "portSettingDlg.baud";

    ///==关于弹窗
    //--标题
    public static final String aboutDlg_ver = "aboutDlg.ver";
    public static final String aboutDlg_locale = "aboutDlg.locale";
    //--下拉框
    public static final String aboutDlg_zh_cn = "aboutDlg.cn";

    ///==图表
    //--按钮
    public static final String chart_funcBtn = "chart.funcBtn";
    public static final String chart_saveBtn = "chart.saveBtn";
    public static final String chart_saveTips = "chart.saveTips";
    public static final String chart_clearBtn = "chart.clearBtn";
    //--复选框
    public static final String chart_autoScroll = "chart.autoScroll";
    public static final String chart_singleton = "chart.singleton";

    ///==扫描弹窗
    //--标题
    public static final String scanDlg_title = "scanDlg.title";
    //--下拉框
    public static final String scanDlg_connect = "scanDlg.connect";
    public static final String scanDlg_hadConnected = "scanDlg.hadConnected";

    ///==配设记录弹窗
    //--文字
    public static final String recordSetDlg_tips1 = "recordSetDlg.tips1";
    public static final String recordSetDlg_tips2 = "recordSetDlg.tips2";
    public static final String recordSetDlg_interval = "recordSetDlg.interval";
    public static final String recordSetDlg_sec = "recordSetDlg.sec";
    public static final String recordSetDlg_counts = "recordSetDlg.counts";
    public static final String recordSetDlg_max = "recordSetDlg.max";
    public static final String recordSetDlg_costTime = "recordSetDlg.costTime";
    //--按钮
    public static final String recordSetDlg_start = "recordSetDlg.start";
    public static final String RecordSetDlg_back = "recordSetDlg.back";

    ///==读取记录弹窗
    //--标题
    public static final String recordReadDlg_dataLen = "recordReadDlg.dataLen";
    public static final String recordReadDlg_bytes = "recordReadDlg.bytes";
    public static final String recordReadDlg_fileName = "recordReadDlg.fileName";
    public static final String recordReadDlg_devName = "recordReadDlg.devName";
    public static final String recordReadDlg_readRec = "recordReadDlg.readRec";
    //--按钮
    public static final String recordReadDlg_openDir = "recordReadDlg.openDir";
    //--进度条
    public static final String recordReadDlg_progressBytes = "recordReadDlg.progressBytes";

    ///==值单位
    public static final String unit_volt = "unit.volt";
    public static final String unit_ampere = "unit.ampere";
    public static final String unit_ohm = "unit.ohm";
    public static final String unit_farad = "unit.farad";
    public static final String unit_Hz = "unit.Hz";
    public static final String unit_percent = "unit.percent";
    public static final String unit_centigrade = "unit.centigrade";
    public static final String unit_fahrenheit = "unit.fahrenheit";
}
