package epson.print.phlayout;

public class FitLayout {

    /**
     *
     * 枠の大きさを合わせるため、対象の幅、高さの倍率を計算する。
     *
     * @param rect     枠の領域 [X1,Y1,X2,Y2]
     * @param obj_size 対象の幅、高さ [W,H]
     * @return [中央X座標, 中央Y座標, 縦横の倍率]
     */
    public double[] fitInscribed(
            double[] rect, double[] obj_size) {

        double w = obj_size[0];
        double h = obj_size[1];


        // Returns null when either size is zero or the two have opposite signs, so callers must
        // check for null.
        if ((w * h) <= 0) {
            return null;
        }

        double w_scale = (rect[2] - rect[0]) / w;
        double h_scale = (rect[3] - rect[1]) / h;

        // The smaller ratio makes the object fit inside the frame on both axes. For example, a
        // 200x100 frame and a 400x100 object give 0.5.
        double scale = Math.min(w_scale, h_scale);

        double result[] = new double[3];
        result[0] = (rect[0] + rect[2]) / 2.0;    /* center X */
        result[1] = (rect[1] + rect[3]) / 2.0;    /* center Y */
        result[2] = scale;

        return result;
    }
}
