/*
 * Declares the renderer side of a print job: its image list and kind, drawing before and after the
 * job starts, waiting for pages, and stopping its sub threads.
 */
package epson.print.service;

import epson.print.EPImageList;
import epson.print.screen.PrintSetting;

public interface RenderingController {
    EPImageList getImageList();

    PrintSetting.Kind getKind();

    void drawBeforeStartJob() throws LocalInterrupt;

    void startDrawAfterStartJob(int page);

    void waitPage(int count, int page) throws Exception;

    void interruptSubThreads();

    void joinSubThread(long time);

}
