package com.rentevio.smartclass.student;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig
    {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.jqkjnet.meeting.councillor";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "jq_meeting";
    public static final int VERSION_CODE = 273;
    public static final String VERSION_NAME = "1.1.3";
    /** 是否启用实时批注 */
    public final static boolean ENABLE_LIVE_DRAWING = true;
    /** 是否显示主控端在线 */
    public final static boolean SHOW_MAIN_ONLINE = true;
    /** 工作目录 */
    public final static String WORK_DIRECTORY = "Meeting";

    /** 版权信息 */
    public final static String COPYRIGHT = "";

    /** 是否强制 Miracast Image Size 为 720P */
    public final static boolean FORCE_MIRACAST_720P = false;

    /** 自动更新服务器 */
    public final static String UPGRADE_URL = "";
    /** 远程设备服务器端口 */
    public static final int EC_SERVER_PORT = 37373;
    /** 远程设备查询端口 */
    public static final int EC_QUERY_PORT = EC_SERVER_PORT - 1;
    /** 智慧课堂远程设备服务器端口 */
    public static final int SC_SERVER_PORT = 20194;
    /** 智慧课堂远程设备查询端口 */
    public static final int SC_QUERY_PORT = SC_SERVER_PORT - 1;
    /** 智慧课堂聊天端口 */
    public static final int SC_CHAT_PORT = 39668;
    /**
     * 画笔默认颜色
     */
    public static final String DEFAULT_PEN_COLOR = "#00FF00";
    }
