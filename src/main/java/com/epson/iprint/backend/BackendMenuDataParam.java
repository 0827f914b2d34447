/*
 * Carries the saved menu data publish date, read at construction, as the download's query
 * parameter.
 */
package com.epson.iprint.backend;

public class BackendMenuDataParam {

    // クエリパラメータ
    String publishDate;

    BackendMenuDataParam() {
        publishDate = BackendCommonUtility.getPublishDateMenuData();
    }
}
