/*
 * Implements RenderingController for image lists that are ready before printing starts, so it
 * starts no rendering thread and its waitPage, startDrawAfterStartJob, interruptSubThreads and
 * joinSubThread do nothing. drawBeforeStartJob is the only step that does work: when APF mode or
 * sharpness is set, it replaces the list with one produced by ApfEpImageAdapter. Callers should
 * therefore read getImageList after drawBeforeStartJob.
 */
package epson.print.service;

import com.epson.iprint.apf.ApfEpImageAdapter;

import epson.print.EPImageList;
import epson.print.screen.PrintSetting;

public class LegacyRenderingController implements RenderingController {

    //============ override =============
    @Override
    public void startDrawAfterStartJob(int layoutMulti) {
        // do nothing
    }

    @Override
    public void drawBeforeStartJob() throws LocalInterrupt {
            if (mEpImageList.apfModeInPrinting != 0 || mEpImageList.getSharpness() != 0) {
                final EPImageList orgImageList = mEpImageList;
                EPImageList newImageList = ApfEpImageAdapter.getApfImageList(
                        mEpsonService.getLocalApplicationContext(), orgImageList, mEpsonService);
                // Cancellation is checked after the conversion, so a cancelled job throws
                // LocalInterrupt instead of using the new list. A null result raises
                // IllegalStateException.
                if( mEpsonService.getCancelPrinting() ){
                    throw new LocalInterrupt();
                }
                if(newImageList == null) {
                    throw new IllegalStateException();
                }
                // 元のRenderingModeを引き継ぐ
                newImageList.setRenderingMode(orgImageList.getRenderingMode());
                // The stored list is replaced only after both checks pass; on any failure the
                // original list stays in place.
                mEpImageList = newImageList;
            }
    }

    @Override
    public void waitPage(int startPage, int endPage) throws Exception {
        // do nothing
    }

    @Override
    public EPImageList getImageList() {
        return mEpImageList;
    }

    @Override
    public void interruptSubThreads() {
        // do nothing
    }

    @Override
    public void joinSubThread(long millis) {
        // do nothing
    }

    @Override
    public PrintSetting.Kind getKind() {
        return mKind;
    }

    PrintService mEpsonService;
    EPImageList mEpImageList;
    PrintSetting.Kind mKind;
    public LegacyRenderingController(PrintService ps, EPImageList imageList, PrintSetting.Kind kind) {
        mEpsonService = ps;
        mEpImageList = imageList;
        mKind = kind;
    }

}
