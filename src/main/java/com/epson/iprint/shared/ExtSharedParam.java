/*
 * Holds the scan parameters that another app passes in a request's extras: sizes in pixels,
 * resolutions, output folder and file name, scan type and mode, and the caller's package name.
 * Either setParam copies all fields at once and marks the object as filled; keys that are missing
 * read as 0 for numbers and null for strings, so 0 signals a value that was not supplied.
 */
package com.epson.iprint.shared;

import android.content.Intent;
import android.os.Bundle;

/**
 *  拡張アプリからの連携印刷・連携スキャン時にIntentで引き渡されるパラメータを管理するクラス<br>
 *  連携印刷は、SharedParamPhotoクラスを使用すること<br>
 *  連携スキャンは、SharedParamScanクラスを使用すること<br>
 * @see SharedParamPhoto
 * @see SharedParamScan
 */

public class ExtSharedParam {
	/**
	 * Becomes true after either setParam call and never returns to false.
	 */
	private boolean isValid = false;
	private int scan_type = 0;
	private int pixel_main = 0;
	private int pixel_sub = 0;
	private int res_main = 0;
	private int res_sub = 0;
	private String folder_name = null;
	private String file_name  = null;
	private int scan_mode = 0;

	private String package_name = null;

  	public ExtSharedParam(){

  	}

	/**
	 * 引数で渡されたBundleオブジェクトから、連携印刷・連携スキャンで使用するパラメータを取り出す。
	 * @param bundle 拡張アプリからのIntentより得られたBundleオブジェクト
	 */
	public void setParam( Bundle bundle ) {
		// Every key is read on each call, so a second call overwrites all earlier values,
		// including with 0 or null when a key is absent; the bundle itself must not be null.
		this.scan_type = bundle.getInt("SCAN_TYPE");
		this.pixel_main = bundle.getInt("PIXEL_MAIN");
		this.pixel_sub = bundle.getInt("PIXEL_SUB");
		this.res_main = bundle.getInt("RES_MAIN");
		this.res_sub = bundle.getInt("RES_SUB");
		this.folder_name = bundle.getString("FOLDER_NAME");
		this.file_name= bundle.getString("FILE_NAME");
		this.scan_mode = bundle.getInt("SCAN_MODE");
		this.package_name = bundle.getString("PACKAGE_NAME");
		this.isValid = true;
	}

	/**
	 * 引数で渡されたIntentオブジェクトから、連携印刷・連携スキャンで使用するパラメータを取り出す。
	 * @param intent 拡張アプリからのIntentオブジェクト
	 */
	public void setParam( Intent intent ) {
		// Same reading as the Bundle variant, using the intent's extras, so an intent without
		// extras cannot be read.
		Bundle bundle = intent.getExtras();
		this.scan_type = bundle.getInt("SCAN_TYPE");
		this.pixel_main = bundle.getInt("PIXEL_MAIN");
		this.pixel_sub = bundle.getInt("PIXEL_SUB");
		this.res_main = bundle.getInt("RES_MAIN");
		this.res_sub = bundle.getInt("RES_SUB");
		this.folder_name = bundle.getString("FOLDER_NAME");
		this.file_name= bundle.getString("FILE_NAME");
		this.scan_mode = bundle.getInt("SCAN_MODE");
		this.package_name = bundle.getString("PACKAGE_NAME");
		this.isValid = true;
	}

	/**
	 * Bundleオブジェクトから値が取得されているかを判定
	 * @return true : 取得済み, false : 未取得
	 */
	public boolean isAvailable() {
		return isValid;
	}

    /**
     * スキャン形式<br>
     *
     * @return スキャン形式<br>
     *        値0 によりスキャンのパラメータ値を取得できなかったことを表す。<br>
     *        既定値は 0 が設定されている。
     */
	public int getScan_type() {
		return scan_type;
	}

    /**
     * ピクセル主方向サイズ<br>
     *        値0 によりスキャンのパラメータ値を取得できなかったことを表す。<br>
     *        既定値は 0 が設定されている。
     *
     * @return ピクセル主方向サイズ<br>
     */
	public int getPixel_main() {
		return pixel_main;
	}

    /**
     * ピクセル副方向サイズ<br>
     *        値0 によりスキャンのパラメータ値を取得できなかったことを表す。<br>
     *        既定値は 0 が設定されている。
     *
     * @return ピクセル副方向サイズ<br>
     */
	public int getPixel_sub() {
		return pixel_sub;
	}

    /**
     * 解像度・主方向サイズ[dpi]<br>
     *        値0 によりスキャンのパラメータ値を取得できなかったことを表す。<br>
     *        既定値は 0 が設定されている。
     *
     * @return 解像度・主方向サイズ[dpi]<br>
     */
	public int getRes_main() {
		return res_main;
	}

    /**
     * 解像度・副方向サイズ[dpi]<br>
     *        値0 によりスキャンのパラメータ値を取得できなかったことを表す。<br>
     *        既定値は 0 が設定されている。
     *
     * @return 解像度・副方向サイズ[dpi]<br>
     *
     */
	public int getRes_sub() {
		return res_sub;
	}

    /**
     * スキャン保存フォルダパス<br>
     *
     * @return 保存フォルダパス<br>
     *
     */
	public String getFolder_name() {
		// Null when FOLDER_NAME was not supplied; the activity then returns scan results as
		// provider URIs instead of copying files.
		return folder_name;
	}

    /**
     * スキャン保存ファイル名<br>
     *
     * @return スキャン保存ファイル名<br>
     *
     */
	public String getFile_name() {
		return file_name;
	}

    /**
     * スキャンモード<br>
     *        書き込みはなし（参照のみ）<br>
     *
     * @return スキャンモード<br>
     *
     */
	public int getScan_mode() {
		return scan_mode;
	}

	/**
	 * パッケージ名<br>
	 *
	 * @return パッケージ名
	 */
	public String getPackage_name() {
		// Taken from the PACKAGE_NAME key; the activity grants read access on scan result URIs to
		// this package.
		return package_name;
	}

}
