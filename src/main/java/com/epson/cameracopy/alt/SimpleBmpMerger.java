/*
 * Concatenates several BMP images into one output BMP file. The first file from the iterator fixes
 * the output's width and bits per pixel. The image data of each later file is then appended to the
 * output through BmpFileInfo, and each of those later files is deleted once its data is copied.
 * When every file is appended, the header is rewritten and the output's write channel is closed.
 */
package com.epson.cameracopy.alt;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

public class SimpleBmpMerger {

	public SimpleBmpMerger() {

	}

	/**
	 * Returns false on an empty iterator, on an unreadable BMP, on a width that differs from the
	 * output, or on a failed transfer or header update; the first input file stays on disk.
	 */
	public static boolean margeBmpFile(String saveFileName, Iterator<File>it) {
		if (!it.hasNext()) {
			System.out.println("no bmp file");
			return false;
		}
		File file = it.next();
		BmpFileInfo infoBm;
		infoBm = new BmpFileInfo();
		if (!infoBm.readParams(file.toString())) {
			System.out.println("<" +file.toString() + "> bmp format error");
			return false;
		}

		BmpFileInfo	srcBmpInfo = BmpFileInfo.createH0Instance(
				infoBm.getWidth(),
				infoBm.getBitPerPixel(),
				saveFileName);

		if (!srcBmpInfo.prepareAppendData())
			return false;


		if (!infoBm.transferImageData(srcBmpInfo)) {
			return false;
		}

		boolean res = false;
		try {

			while (true) {
				if (!it.hasNext()) {
					break;
				}
				file = it.next();
				infoBm = new BmpFileInfo();
				if (!infoBm.readParams(file.toString())) {
					System.out.println("<" +file.toString() + "> bmp format error");
					return false;
				}
				// Only the width is compared, so every appended image must have exactly as many
				// pixels per row as the first one.
				if (infoBm.getWidth() != srcBmpInfo.getWidth()) {
					System.out.println("width not correspond");
					return false;
				}

				if (!infoBm.transferImageData(srcBmpInfo)) {

					return false;
				}
				file.delete();
			}

			// The header is updated only after the loop has appended every file; the finally block
			// closes the channel on this path and also on the early returns inside the loop.
			res = srcBmpInfo.updateHeader();
		} finally {
			srcBmpInfo.closeWriteableChannel();
		}
		if (!res) {
			return false;
		}

		System.out.println("convert done.");

		return true;
	}

	public static void main(final String[] args) {
		final LinkedList<File> l = new LinkedList<File>();
		// for testing

		l.addFirst(new File("c:/tmp/bo0.bmp"));
		// addFirst prepends, so the iterator yields bo8 first and bo0 last, and bo8 sets the
		// output width.
		l.addFirst(new File("c:/tmp/bo1.bmp"));
		l.addFirst(new File("c:/tmp/bo2.bmp"));
		l.addFirst(new File("c:/tmp/bo3.bmp"));
		l.addFirst(new File("c:/tmp/bo4.bmp"));
		l.addFirst(new File("c:/tmp/bo5.bmp"));
		l.addFirst(new File("c:/tmp/bo6.bmp"));
		l.addFirst(new File("c:/tmp/bo7.bmp"));
		l.addFirst(new File("c:/tmp/bo8.bmp"));

		if (margeBmpFile("c:/tmp/tbo-all.bmp", l.iterator()) == true) {
			System.out.println("marge ok.");
		} else {
			System.out.println("marge failed");
		}
	}

}
