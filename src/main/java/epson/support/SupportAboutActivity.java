/*
 * Shows the about screen: a version line built from package info and build strings and, only when
 * Utils.isSimplifiedChinese() is true, a registration number, a heading and an underlined address
 * that opens through ACTION_VIEW. In other locales those three views are hidden but keep their
 * space.
 */
package epson.support;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import epson.common.Utils;
import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.Util.ViewUtils;

public class SupportAboutActivity extends ActivityIACommon implements View.OnClickListener{
    private static final String CHINA_REGISTRATION_NUMBER = "APP备案编号: 沪ICP备14007641号-13A";
    private static final String CHINA_LINKAGE_APP_HEAD = "查询链接: ";
    private static final String URL_CHINA_LINKAGE_APP = "https://beian.miit.gov.cn/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_about);
        setActionBar(R.string.tv_help_about, true);
        ViewUtils.setWindowInsets(this);

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName()
                    , PackageManager.GET_META_DATA);
            String version = getResources().getString(R.string.about_ver);
            // Format is about_ver, a space, versionName, then build_type and build_count joined
            // inside parentheses.
            version = version + " " + info.versionName + " (" + getString(R.string.build_type) + getString(R.string.build_count) + ")";
            TextView textVersion = (TextView) findViewById(R.id.version);
            textVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version view keeps its layout text.
            e.printStackTrace();
        }

        TextView textViewRegistrationNumber = findViewById(R.id.registration_number);
        TextView textViewLinkAppToGovt = findViewById(R.id.app_linkage_to_govt);
        TextView textViewAppToGovtHead = findViewById(R.id.app_linkage_to_govt_head);

        SpannableString SpanStringUrl = new SpannableString(URL_CHINA_LINKAGE_APP);

        // Underlines the whole address, index 0 to its length, so it reads as a link.
        SpanStringUrl.setSpan(new UnderlineSpan(), 0, SpanStringUrl.length(), 0);

        if(Utils.isSimplifiedChinese()){
            textViewRegistrationNumber.setText(CHINA_REGISTRATION_NUMBER);
            textViewRegistrationNumber.setVisibility(View.VISIBLE);
            
            textViewAppToGovtHead.setText(CHINA_LINKAGE_APP_HEAD);
            textViewAppToGovtHead.setVisibility(View.VISIBLE);
            textViewLinkAppToGovt.setText(SpanStringUrl);
            textViewLinkAppToGovt.setVisibility(View.VISIBLE);
            textViewLinkAppToGovt.setClickable(true);
            // The link uses its own listener; the class's onClick is not attached to it.
            textViewLinkAppToGovt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(URL_CHINA_LINKAGE_APP));
                    startActivity(intent);
                }
            });
        }else {
            // INVISIBLE rather than GONE, so the layout keeps their space; clickable is also
            // cleared on the link.
            textViewRegistrationNumber.setVisibility(View.INVISIBLE);
            textViewAppToGovtHead.setVisibility(View.INVISIBLE);
            textViewLinkAppToGovt.setVisibility(View.INVISIBLE);
            textViewLinkAppToGovt.setClickable(false);
        }
    }

    @Override
    public void onClick(View v) {
    }
}
