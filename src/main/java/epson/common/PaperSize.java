/*
 * Looks up paper measurements by a numeric size code and caches the plain width and height in two
 * public fields. Every lookup builds a fresh MediaInfo.PaperSize_constants table, reads the
 * Info_paper entry for the code, copies out the values it needs, then calls destructor on the
 * table. The _boder, _boderLess and margin getters return their values without storing them.
 */
package epson.common;

import epson.print.widgets.MediaInfo;

public class PaperSize {
	/**
	 * Replaced on every lookup, so it refers to the table from the most recent call, after
	 * destructor has already run on it.
	 */
	MediaInfo.AbstractInfo_size mInfo;
	public int mWidth;
	public int mHeight;
	
	/**
	 * Leaves both sizes at zero and mInfo null until setPaperSize is called.
	 */
	public PaperSize() {
		mWidth = 0;
		mHeight = 0;
	}
	
	public PaperSize(int code) {
		mInfo = new MediaInfo.PaperSize_constants();
		
		Info_paper mInfo_paper = mInfo.getStringId(code);
		
		mWidth = mInfo_paper.getPaper_width();
		mHeight = mInfo_paper.getPaper_height();
		
		mInfo.destructor();
	}
	
	/**
	 * Same lookup as the code constructor, so one instance can be re-pointed at another size.
	 */
	public void setPaperSize(int code) {
		mInfo = new MediaInfo.PaperSize_constants();
		
		Info_paper mInfo_paper = mInfo.getStringId(code);
		
		mWidth = mInfo_paper.getPaper_width();
		mHeight = mInfo_paper.getPaper_height();
		
		mInfo.destructor();
	}
	
	/**
	 * Returns a new two-element array with the _boder width at index 0 and the _boder height at
	 * index 1; mWidth and mHeight are left as they were.
	 */
	public int [] getPaperSizeBoder(int code){
		int []size = new int [2];
		
		mInfo = new MediaInfo.PaperSize_constants();
		
		Info_paper mInfo_paper = mInfo.getStringId(code);
		
		size[0] = mInfo_paper.getPaper_width_boder();
		size[1] = mInfo_paper.getPaper_height_boder();
		
		mInfo.destructor();
		
		return size;
	}
	
	public int getWidth_boder(int code){
		int width;
		
		mInfo = new MediaInfo.PaperSize_constants();
		
		Info_paper mInfo_paper = mInfo.getStringId(code);
		
		width = mInfo_paper.getPaper_width_boder();
		
		mInfo.destructor();
		
		return width;
	}
	
	public int getHeight_boder(int code){
		int height;
		
		mInfo = new MediaInfo.PaperSize_constants();
		
		Info_paper mInfo_paper = mInfo.getStringId(code);
		
		height = mInfo_paper.getPaper_height_boder();
		
		mInfo.destructor();
		
		return height;
	}
	
	public int getWidth_boderLess(int code){
		int width;
		
		mInfo = new MediaInfo.PaperSize_constants();
		
		Info_paper mInfo_paper = mInfo.getStringId(code);
		
		width = mInfo_paper.getPaper_width_boderless();
		
		mInfo.destructor();
		
		return width;
	}
	
	public int getHeight_boderLess(int code){
		int height;
		
		mInfo = new MediaInfo.PaperSize_constants();
		
		Info_paper mInfo_paper = mInfo.getStringId(code);
		
		height = mInfo_paper.getPaper_height_boderless();
		
		mInfo.destructor();
		
		return height;
	}
	
	public int getTopMargin(int code){
		int topMargin;
		mInfo = new MediaInfo.PaperSize_constants();
		Info_paper mInfo_paper = mInfo.getStringId(code);
		
		topMargin = mInfo_paper.getTopMargin();
		mInfo.destructor();
		
		// The sign is dropped, so a stored margin of -3 and one of 3 both return 3.
		return Math.abs(topMargin);
	}
	
	public int getLeftMargin(int code){
		int leftMargin;
		mInfo = new MediaInfo.PaperSize_constants();
		Info_paper mInfo_paper = mInfo.getStringId(code);
		
		leftMargin = mInfo_paper.getLeftMargin();
		mInfo.destructor();
		
		// As with the top margin, a stored -5 returns 5.
		return Math.abs(leftMargin);
	}
	
	/**
	 * Returns the value cached by the last code lookup, not a fresh read from the table.
	 */
	public int getHeightPaper() {
		return mHeight;
	}

	public int getWidthPaper() {
		return mWidth;
	}
}
