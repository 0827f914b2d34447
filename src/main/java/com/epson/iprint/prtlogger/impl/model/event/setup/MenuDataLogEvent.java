/*
 * Records a menu data error for analytics. The setup result and menu data version are stored at
 * construction, while the route is looked up from BackendCommonUtility each time getRoute runs. A
 * missing result or route yields an empty string instead of null.
 */
package com.epson.iprint.prtlogger.impl.model.event.setup;

import com.epson.iprint.backend.BackendCommonUtility;
import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.iprint.prtlogger.model.SetUpResult;
import com.epson.iprint.prtlogger.model.event.tap.CommonTapModel;
import com.epson.iprint.prtlogger.model.event.tap.MenuDataLogModel;

public class MenuDataLogEvent implements MenuDataLogModel {
    private final SetUpResult mSetUpResult;
    private final String mMenuDataVersion;

    public MenuDataLogEvent(SetUpResult setUpResult, String menuDataVersion){
        this.mSetUpResult = setUpResult;
        this.mMenuDataVersion = menuDataVersion;
    }

    @Override
    public String getActionID() {
        return AnalyticsData.ACTION_ID_MENU_DATA_ERROR;
    }

    @Override
    public String getDescription() {
        // A null result gives an empty string, so the logged description is never null.
        if(mSetUpResult != null){
            return mSetUpResult.name;
        }
        return "";
    }

    @Override
    public String getRoute() {
        // The route comes from shared backend state at read time, so it reflects whatever route is
        // current then, not when the event was created.
        if(BackendCommonUtility.getRouteMenuData() != null){
            return BackendCommonUtility.getRouteMenuData().name;
        }
        return "";
    }

    @Override
    public String getMenuDataVersion() {
        // Unlike description and route, the version is passed through without a null check.
        return mMenuDataVersion;
    }

    @Override
    public CommonTapModel getCommonTapModel() {
        // No common tap data is attached to this event; callers must handle null.
        return null;
    }
}
