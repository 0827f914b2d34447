package epson.print;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

/**
 * Base of the app's screens: back handling from ActivityOnBackImpl and the action bar of the
 * app theme, which setActionBar fills with the screen title and the home up button.
 */
public abstract class ActivityIACommon extends ActivityOnBackImpl {

    /**
     * @param titleId        resource id of the title shown in the action bar
     * @param isShowHomeUpId true shows the home up button
     */
    protected void setActionBar(final int titleId, boolean isShowHomeUpId) {
        setActionBar(getResources().getString(titleId), isShowHomeUpId);
    }

    /**
     * @param title          title shown in the action bar
     * @param isShowHomeUpId true shows the home up button; false leaves it as it is
     */
    protected void setActionBar(final String title, boolean isShowHomeUpId) {
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isShowHomeUpId) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The home up button behaves like the back key.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns to the home screen, closing the screens above it.
     */
    protected void gotoHome() {
        Intent intent = new Intent();
        intent.setClassName(this, "epson.print.IprintHome");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
