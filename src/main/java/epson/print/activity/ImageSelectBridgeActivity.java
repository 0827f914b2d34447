/*
 * Image selection screen that, after the base setup, switches to the epson_blue background when
 * mColorBase equals 713.
 */
package epson.print.activity;

import android.os.Bundle;

import com.epson.mobilephone.util.imageselect.print.imgsel.ImageSelectActivity;

import epson.print.R;

public class ImageSelectBridgeActivity extends ImageSelectActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if( mColorBase == 713){
            setBackgroundColor(R.color.epson_blue);
        }
    }

}
