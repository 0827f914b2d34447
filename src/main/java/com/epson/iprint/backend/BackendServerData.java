/*
 * Serializable holders for parsed backend responses: menu data with its raw and Base64-decoded
 * setting file, and notification entries with identifier, link and type.
 */
package com.epson.iprint.backend;

import java.io.Serializable;

/**
 * サーバーとやり取りするデータたち
 */
public class BackendServerData implements Serializable {

    /**
     * serverから返ってきたmenu_data,JSON内容解析したもの
     */
    public static class BackendMenuData implements Serializable {

        public String publishDate;
        public String settingFile;
        public String decodedSettingFile;
    }
    /**
     * SP 通知情報データ
     */
    public static class BackendInfoData implements Serializable {

        public String url;
        public String contentsId;
        public String informationType;
    }

}
