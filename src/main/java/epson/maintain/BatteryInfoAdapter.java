package epson.maintain;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import epson.print.R;

import java.util.ArrayList;



public class BatteryInfoAdapter extends ArrayAdapter<BatteryInfoAdapter.BatteryInfoList> {
    private int mResourceId;
    private LayoutInflater mInflater;
    private ArrayList<BatteryInfoList> mItems;

    public BatteryInfoAdapter(Context context, int resourceId,
                              ArrayList<BatteryInfoList> items) {
        super(context, resourceId, items);
        mResourceId = resourceId;
        mItems = items;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so the list only displays information and rows never react to
        // clicks.
        boolean value_return = false;
        return value_return;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // view generation
        if (convertView == null) {
            // A recycled view is reused as it is, so every field below must be set on each call,
            // even when its value is empty.
            convertView = mInflater.inflate(mResourceId, null);
        }

        BatteryInfoList temp = mItems.get(position);

        // status name
        TextView battery_status_name = (TextView) convertView.findViewById(R.id.bt_name);
        battery_status_name.setText(temp.getBatteryName());

        // status percentage
        TextView battery_status_percentage = (TextView) convertView.findViewById(R.id.bt_percentage);
        // This is null for a battery in the unknown state, which also clears any text left over
        // from a recycled row.
        battery_status_percentage.setText(temp.getBatteryStatusPercentage());

        // status icon
        ImageView battery_status_icon = (ImageView) convertView.findViewById(R.id.bt_status_icon);
        battery_status_icon.setImageResource(temp.getBatteryStatusIcon());

        return convertView;
    }

    /**
     * Battery Information List.
     */
    static class BatteryInfoList {

        private String mBatteryName = null;
        private String mBatteryPercentage = null;
        private int mBatteryStatusIcon = 0;

        /**
         * get battery name.
         *
         * @return battery name.
         */
        String getBatteryName() {
            return this.mBatteryName;
        }

        /**
         * set battery name.
         *
         * @param battery_name battery name.
         */
        void setBatteryStatusName(String battery_name) {
            this.mBatteryName = battery_name;
        }

        /**
         * get battery percentage.
         *
         * @return battery percentage.
         */
        String getBatteryStatusPercentage() {
            return this.mBatteryPercentage;
        }

        /**
         * set battery percentage.
         *
         * @param batteryPercentage battery percentage
         */
        void setBatteryStatusPercentage(String batteryPercentage) {
            this.mBatteryPercentage = batteryPercentage;
        }

        /**
         * get battery status icon.
         *
         * @return battery status icon.
         */
        int getBatteryStatusIcon() {
            return this.mBatteryStatusIcon;
        }

        /**
         * set battery status icon.
         *
         * @param batteryStatusIcon battery status icon.
         */
        void setBatteryStatusIcon(int batteryStatusIcon) {
            this.mBatteryStatusIcon = batteryStatusIcon;
        }
    }

    /**
     * Battery information management.
     */
    public static class BatteryInfoManager {

        /**
         * Show battery information in ListView.
         *
         * @param activity the activity which called this method
         * @param numberOfBattery the number of battery.
         * @param batteryPresence battery presence.
         * @param rechargeable whether it is rechargeable battery.
         * @param percentage battery percentage.
         */
        public static void showBatteryList(Activity activity, int numberOfBattery, int batteryPresence,
                                           int[] rechargeable, int[] percentage) {
            // rechargeable and percentage are indexed per battery, so both need at least
            // numberOfBattery elements. With zero or fewer batteries no rows are built.
            ArrayList<BatteryInfoList> batteryInfoList = new ArrayList<BatteryInfoList>();

            for (int i = 0; i < numberOfBattery; i++) {
                BatteryInfoList primaryBatteryInfoList = new BatteryInfoList();

                setBatteryName(activity, primaryBatteryInfoList, numberOfBattery, i);
                setBatteryPercentage(activity, primaryBatteryInfoList, batteryPresence, rechargeable[i], percentage[i]);
                setBatteryIcon(activity, primaryBatteryInfoList, batteryPresence, rechargeable[i], percentage[i]);

                batteryInfoList.add(primaryBatteryInfoList);
            }

            BatteryInfoAdapter adapter_bt = new BatteryInfoAdapter(activity, R.layout.maintain_battery_info,
                    batteryInfoList);

            showListView(activity, adapter_bt);
        }

        /**
         * Clear battery information from ListView.
         */
        public static void clearBatteryList(Activity activity) {
            View commentPowerText = activity.findViewById(R.id.bt_PowerText);
            // Hides the power note and passes a null adapter, which empties the list and sets its
            // height to 0.
            commentPowerText.setVisibility(View.GONE);

            showListView(activity, null);
        }

        /**
         * Set battery name.
         *
         * @param context the context.
         * @param primaryBatteryInfoList list content.
         * @param numberOfBattery the number of battery.
         * @param item number which is built in battery.
         */
        static void setBatteryName(Context context, BatteryInfoList primaryBatteryInfoList,
                                   int numberOfBattery, int item) {
            // A single battery gets the bare label. With several, the 0-based item is shown
            // 1-based, so item 0 reads as the label plus " 1".
            if (numberOfBattery == 1) { // if only one battery,
                primaryBatteryInfoList.setBatteryStatusName(context.getString(R.string.bi_remain)); // Remaining Battery
            } else {
                primaryBatteryInfoList.setBatteryStatusName(context.getString(R.string.bi_remain) + " "
                        + (item + 1)); // Remaining Battery 1
            }
        }

        /**
         * Set battery percentage.
         *
         * @param context the context.
         * @param primaryBatteryInfoList list content.
         * @param batteryPresence battery presence.
         * @param rechargeable whether it is rechargeable battery.
         * @param percentage battery percentage.
         */
        static void setBatteryPercentage(Context context, BatteryInfoList primaryBatteryInfoList,
                                         int batteryPresence, int rechargeable, int percentage) {
            // Unknown batteries get no percentage text, so the value stays null. Known ones show 0
            // to 100 inclusive as, for example, "42 %". Any other value, such as -1, shows the
            // no-percentage string.
            if (!batteryIsUnknown(batteryPresence, rechargeable)) {
                if (0 <= percentage && percentage <= 100) {
                    primaryBatteryInfoList.setBatteryStatusPercentage(percentage + " %");
                } else {
                    primaryBatteryInfoList.setBatteryStatusPercentage(context.getString(R.string.bi_no_percentage));
                }
            }
        }

        /**
         * Set battery status icon.
         *
         * @param activity the activity which called this method
         * @param primaryBatteryInfoList list content.
         * @param batteryPresence battery presence.
         * @param rechargeable whether it is rechargeable battery.
         * @param percentage battery percentage.
         */
        static void setBatteryIcon(Activity activity, BatteryInfoList primaryBatteryInfoList, int batteryPresence,
                                   int rechargeable, int percentage) {
            int percentageForIcon;
            String rechargeableString;
            String iconName;
            int iconId;

            if (batteryIsUnknown(batteryPresence, rechargeable)) {
                primaryBatteryInfoList.setBatteryStatusIcon(R.drawable.bi_not_inserted);

            } else {
                // The buckets are 76–100 to 100, 51–75 to 89, 26–50 to 59 and 1–25 to 39. 0,
                // negative values and values over 100 all map to 0.
                if (100 >= percentage && 76 <= percentage) {
                    percentageForIcon = 100;
                } else if (76 > percentage && 51 <= percentage) {
                    percentageForIcon = 89;
                } else if (51 > percentage && 26 <= percentage) {
                    percentageForIcon = 59;
                } else if (26 > percentage && 0 < percentage) {
                    percentageForIcon = 39;
                } else {
                    percentageForIcon = 0 ;
                }

                // 1: rechargeable battery
                if (1 == rechargeable) {
                    rechargeableString = "charge";
                } else {
                    rechargeableString = "running";
                }

                // The icon is looked up by name: percentage 60 on a rechargeable battery gives
                // "bi_charge_89". Drawables with these names are referenced only through this
                // string. getIdentifier returns 0 when no such resource exists.
                iconName = String.format("bi_%s_%d", rechargeableString, percentageForIcon);
                iconId = activity.getResources().getIdentifier(iconName, "drawable", activity.getPackageName());
                primaryBatteryInfoList.setBatteryStatusIcon(iconId);
            }
        }

        /**
         * Show the power comment text.
         *
         * @param activity the activity which called this method
         */
        public static void showPowerText(Activity activity) {
            View comment = activity.findViewById(R.id.bt_PowerText);
            comment.setVisibility(View.VISIBLE);
        }

        /**
         * Show battery information in ListView.
         *
         * @param activity the activity which called this method
         * @param adapter the list adapter to set to the list view.
         */
        static void showListView(Activity activity, BatteryInfoAdapter adapter) {
            ListView batteryList = (ListView) activity.findViewById(R.id.battery_list);
            // The height is set explicitly rather than derived from the content, so it must be
            // recomputed after every adapter change.
            batteryList.setAdapter(adapter);
            setListViewHeight(batteryList);
        }

        /**
         * Set current height to the input ListView.
         *
         * @param listview ListView instance.
         */
        static void setListViewHeight(ListView listview) {
            // Sizes the list to its full content: the sum of each row's height plus one divider
            // between each pair of rows. For example, 3 rows of 48 px with 2 px dividers give 144
            // + 2 × 2 = 148 px.
            ListAdapter listAdapter = listview.getAdapter();
            ViewGroup.LayoutParams params = listview.getLayoutParams();
            int totalHeight = 0;
            View item = null;

            if (listAdapter == null) {
                params.height = 0;
            } else {
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    // Each row is built fresh and measured with unspecified width and height, so
                    // it takes its natural size regardless of the list width.
                    item = listAdapter.getView(i, null, listview);
                    item.measure(0, 0);
                    totalHeight += item.getMeasuredHeight();
                }
                params.height = totalHeight + (listview.getDividerHeight() * (listAdapter.getCount() - 1));
            }
            listview.setLayoutParams(params);
            listview.requestLayout();
        }

        /**
         * check if battery presence is known.
         *
         * @param batteryPresence battery presence.
         * @param rechargeable whether it is rechargeable battery.
         * @return the check result.
         */
        static boolean batteryIsUnknown(int batteryPresence, int rechargeable) {
            // presence 0: no battery, rechargeable 2: unknown
            if (0 == batteryPresence
                    || 2 == rechargeable) {
                // Presence 0 or rechargeable 2 marks the battery as unknown. The percentage text
                // and the icon both use this check, so they always agree.
                return true;
            } else {
                return false;
            }
        }
    }
}
