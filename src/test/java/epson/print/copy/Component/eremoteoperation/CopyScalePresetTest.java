/*
 * Checks that the sizes parsed from a copy options answer decide which scale presets are offered,
 * with the parsed size list passed straight into ScaleOptions.
 */
package epson.print.copy.Component.eremoteoperation;

import static epson.print.copy.Component.eremoteoperation.ERemoteOperation.ERemoteParam.*;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The copy scale presets come from the paper sizes the printer offers: a preset is offered only
 * when the printer has both its sizes; sizes the app does not know are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyScalePresetTest {

    @Test
    public void presetsNeedBothPaperSizes() throws Exception {
        ERemoteCopy.ERemoteCopyOptionsResult options = new ERemoteCopy().new ERemoteCopyOptionsResult(
                new JSONObject().put("print-media-size-options", "iso_a4_210x297mm, iso_a5_148x210mm, custom_99x99mm"));
        // The comma-separated option string yields A4 and A5 in the order given; custom_99x99mm
        // does not appear in the list.
        ArrayList<ERemoteOperation.ERemoteParam> sizes = options.parameter_options(print_media_size);
        assertEquals(Arrays.asList(iso_a4_210x297mm, iso_a5_148x210mm), sizes);
        // With A4 and A5 both present, the A5-to-A4 and A4-to-A5 presets follow the three presets
        // that need no size, and no other size pair appears.
        assertEquals(Arrays.asList(x_scale_autofit, x_scale_fullsize, x_scale_custom, x_scale_a5_to_a4, x_scale_a4_to_a5),
                options.new ScaleOptions(sizes).scale_options());
    }
}
