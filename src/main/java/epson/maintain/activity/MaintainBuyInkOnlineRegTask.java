/*
 * Resolves a web URI for the buy-ink, nozzle-check guidance or registration page on a background
 * task and publishes it to observers as a LiveData event. Each loadData call first runs
 * MaintainActivity.disableSimpleApAndWait with the printer address in doInBackground, then builds
 * the URI, and onPostExecute passes it to setUriEvent. The ready flag is cleared in onPreExecute
 * and set again only after the URI is published, so getReady reports whether a load is in
 * progress.
 */
package epson.maintain.activity;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import epson.common.EventWrapper;
import epson.common.RxAsynctask;
import epson.print.Util.BuyInkUrl;

public class MaintainBuyInkOnlineRegTask extends AndroidViewModel {

    public static final int URL_BUY_INK = 1;
    public static final int URL_NOZZLE_CHECK = 2;

    /**
     * Starts true and is false only between onPreExecute and onPostExecute of a load.
     */
    private boolean mState = true;
    public void setReady(boolean state) { mState = state; }
    public boolean getReady() { return mState; }

    /**
     * Created lazily by whichever of setUriEvent or getUriEvent runs first, so the observer and
     * the publisher share one instance.
     */
    private MutableLiveData<EventWrapper<Uri>> mUriEvent;

    public MaintainBuyInkOnlineRegTask(Application application){
        super(application);
    }

    public void setUriEvent(Uri uri){
        if (mUriEvent == null) {
            mUriEvent = new MutableLiveData<>();
        }
        mUriEvent.setValue(new EventWrapper<>(uri));
    }
    public MutableLiveData<EventWrapper<Uri>> getUriEvent(){
        if (mUriEvent == null) {
            mUriEvent = new MutableLiveData<>();
        }
        return mUriEvent;
    }

    public void loadData(int name, String printer_ip) {
        final Context context = getApplication();
        new RxAsynctask<Void, Void, Uri>(){
            @Override
            protected void onPreExecute(){
                setReady(false);
            }
            @Override
            protected Uri doInBackground(Void... voids){
                // disable WFD
                MaintainActivity.disableSimpleApAndWait(context, printer_ip);
                // Any value other than URL_NOZZLE_CHECK selects the buy-ink URI, not just
                // URL_BUY_INK: name 2 gives nozzle guidance, while 1 or 0 both give buy ink.
                if (name != URL_NOZZLE_CHECK) {
                    return BuyInkUrl.getBuyInkUri(context);
                }
                return BuyInkUrl.getNozzleCheckGuidanceUri(context);
            }
            @Override
            protected void onPostExecute(Uri uri) {
                setUriEvent(uri);
                setReady(true);
            }
        }.execute();
    }

    public void loadData(String printer_ip) {
        final Context context = getApplication();
        new RxAsynctask<Void, Void, Uri>(){
            @Override
            protected void onPreExecute(){
                setReady(false);
            }
            @Override
            protected Uri doInBackground(Void... voids){
                // disable WFD
                MaintainActivity.disableSimpleApAndWait(context, printer_ip);
                // Registration variant: the URI comes from BuyInkUrl.urlSupport with the
                // "eRegistration" key and is parsed into a Uri.
                return Uri.parse(BuyInkUrl.urlSupport(context, "eRegistration"));
            }
            @Override
            protected void onPostExecute(Uri uri) {
                setUriEvent(uri);
                setReady(true);
            }
        }.execute();
    }
}
