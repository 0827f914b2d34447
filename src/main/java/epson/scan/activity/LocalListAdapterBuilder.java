package epson.scan.activity;

import android.content.Context;
import android.widget.ListAdapter;

import java.io.Serializable;

/**
 * Intent Extra の Serializable 経由で ListAdapter を生成するためのファクトリークラス。
 */
public interface LocalListAdapterBuilder extends Serializable {
    /**
     * Must not return null, or the detail activity throws.
     */
    ListAdapter build(Context context);
}
