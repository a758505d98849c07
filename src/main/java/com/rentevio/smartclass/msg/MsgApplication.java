package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 应用管理消息。action: 0 列出应用（回复带 apps），1 启动，2 停止，3 卸载 packageName。
 */
public class MsgApplication extends Msg {
    public int action;
    public AppInfo[] apps;
    public String packageName;

    public static class AppInfo {
        public String packageName;
        public String name;
        /**
         * Base64 编码的 PNG 图标
         */
        public String icon;
        public String version;
        public boolean deletable;
    }
}
