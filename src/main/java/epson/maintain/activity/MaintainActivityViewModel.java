/*
 * Holds two flags in a ViewModel so they survive activity recreation.
 */
package epson.maintain.activity;

import androidx.lifecycle.ViewModel;

public class MaintainActivityViewModel extends ViewModel {

    public boolean mCancelButtonHasBeenSelected = false;
    public boolean mIsSubscribedPrinter = false;
}
