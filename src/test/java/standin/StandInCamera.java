/*
 * Robolectric shadow of android.hardware.Camera that builds every frame and picture from one image
 * file. getParameters caches one Parameters object with fixed size lists and defaults;
 * setParameters replaces it. startPreview starts a daemon thread that, every FRAME_INTERVAL_MS,
 * renders the file at the preview size, converts it to NV21 and posts it to the main looper for
 * the preview callback; stopPreview clears the flag that ends both that loop and pending
 * deliveries. takePicture stops the preview, renders at the picture size, rotates by the
 * "rotation" parameter and posts the shutter, raw and jpeg callbacks on the main looper.
 */
package standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;

import javax.imageio.ImageIO;

/**
 * The phone's back camera, for the start and the tests (Robolectric's camera has no picture): a
 * Robolectric shadow of android.hardware.Camera, registered in robolectric.properties. There is a
 * back camera when `standin.camera.image` names a picture file; the camera sees that picture as a
 * phone held upright over it would. While the preview runs it delivers about ten NV21 frames a
 * second (in the sensor's landscape orientation) on the main looper, into the queued buffers; a
 * taken picture is a JPEG of the picture size, turned by the rotation the parameters ask for.
 */
@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
    /**
     * 100 ms between frames gives about ten frames a second.
     */
    private static final long FRAME_INTERVAL_MS = 100;

    /**
     * The Camera object being shadowed, passed back to every callback as the camera.
     */
    @RealObject
    private Camera realCamera;
    /**
     * Made on the first getParameters call and then shared, so later reads see the sizes set
     * earlier.
     */
    private Camera.Parameters parameters;
    private Camera.PreviewCallback callback;
    private boolean withBuffer;
    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
    /**
     * Volatile because stopPreview writes it on the caller's thread while the frame thread and
     * posted frames read it.
     */
    private volatile boolean previewing;
    private Thread frames;

    private static File scene() {
        String path = System.getProperty("standin.camera.image");
        // A missing or empty property gives null, which makes getNumberOfCameras report none.
        return path == null || path.isEmpty() ? null : new File(path);
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return scene() != null ? 1 : 0;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Orientation 90 marks a landscape sensor on an upright phone, matching the quarter turn
        // sensorImage applies.
        info.orientation = 90;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        if (parameters == null) {
            // The supported size lists are set as raw strings so Parameters parses them like a
            // device's; the defaults are the largest of each list.
            parameters = super.getParameters();
            parameters.set("preview-size-values", "640x480,320x240");
            parameters.set("picture-size-values", "1600x1200,1280x960,640x480");
            parameters.setPreviewSize(640, 480);
            parameters.setPictureSize(1600, 1200);
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters params) {
        // The caller's object becomes the cached one, so its preview size and rotation are read by
        // frames and pictures.
        parameters = params;
        super.setParameters(params);
    }

    @Implementation
    @Override
    protected synchronized void setPreviewCallback(Camera.PreviewCallback cb) {
        callback = cb;
        // Plain callback mode: each frame arrives in a new array and queued buffers are not used.
        withBuffer = false;
    }

    @Implementation
    @Override
    protected synchronized void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        callback = cb;
        // Buffer mode: each frame takes one queued buffer, and a tick with none queued delivers
        // nothing.
        withBuffer = true;
    }

    @Implementation
    @Override
    protected synchronized void addCallbackBuffer(byte[] buffer) {
        buffers.add(buffer);
    }

    @Implementation
    @Override
    protected synchronized void startPreview() {
        super.startPreview();
        // A second start while the preview runs returns here, so there is never more than one
        // frame thread per camera.
        if (previewing) {
            return;
        }
        previewing = true;
        frames = new Thread(this::deliverFrames, "StandInCamera");
        // Daemon, so a preview left running does not keep the JVM alive.
        frames.setDaemon(true);
        frames.start();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        // The loop ends after its current sleep, and frames already posted are dropped when they
        // run.
        previewing = false;
    }

    @Implementation
    @Override
    protected void release() {
        // Release stops the preview first, which ends the frame thread.
        stopPreview();
        super.release();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        // The preview stops first, so no frames arrive while the picture is taken.
        stopPreview();
        Camera.Size size = getParameters().getPictureSize();
        // The rotation comes back as a string; none means 0. Example: 1600x1200 with rotation 90
        // gives a 1200x1600 JPEG.
        String rotation = getParameters().get("rotation");
        byte[] data = null;
        try {
            BufferedImage sensor = sensorImage(size.width, size.height);
            BufferedImage picture = rotate(sensor, rotation == null ? 0 : Integer.parseInt(rotation));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, "jpeg", out);
            data = out.toByteArray();
        } catch (IOException e) {
            // On a failed read the data stays null, so shutter and raw callbacks still run but
            // jpeg does not.
            e.printStackTrace();
        }
        final byte[] picture = data;
        // All callbacks run later on the main looper, in shutter, raw, jpeg order; raw always gets
        // null data.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, realCamera);
            }
            if (jpeg != null && picture != null) {
                jpeg.onPictureTaken(picture, realCamera);
            }
        });
    }

    private void deliverFrames() {
        Handler main = new Handler(Looper.getMainLooper());
        while (previewing) {
            try {
                // The sleep comes first, so the first frame arrives about 100 ms after
                // startPreview.
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            Camera.PreviewCallback cb;
            byte[] frame;
            // Taken under the lock that the callback and buffer setters use, so callback, mode and
            // buffer are read together.
            synchronized (this) {
                cb = callback;
                if (cb == null || (withBuffer && buffers.isEmpty())) {
                    // This tick is skipped, not the loop ended, so frames resume once a callback
                    // or buffer arrives.
                    continue;
                }
                // Buffers are used oldest first.
                frame = withBuffer ? buffers.poll() : null;
            }
            // The preview size is read each tick, so a size set through setParameters applies from
            // the next frame.
            Camera.Size size = getParameters().getPreviewSize();
            try {
                byte[] nv21 = nv21(sensorImage(size.width, size.height));
                // A buffer too small, or plain mode, gets a fresh array; otherwise the frame is
                // copied into the buffer and any bytes past it are left as they were. Example:
                // 640x480 needs 460800 bytes.
                if (frame == null || frame.length < nv21.length) {
                    frame = nv21;
                } else {
                    System.arraycopy(nv21, 0, frame, 0, nv21.length);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed read ends the frame thread for good.
                return;
            }
            final byte[] delivered = frame;
            main.post(() -> {
                // Checked again on the main thread, so a stopPreview between post and run drops
                // the frame.
                if (previewing) {
                    cb.onPreviewFrame(delivered, realCamera);
                }
            });
        }
    }

    /**
     * What the landscape sensor sees: the scene turned a quarter counter-clockwise (the phone is
     * held upright), filling width x height with its middle.
     */
    private static BufferedImage sensorImage(int width, int height) throws IOException {
        // The file is read again for every frame and picture.
        BufferedImage scene = ImageIO.read(scene());
        if (scene == null) {
            throw new IOException("not a picture: " + scene());
        }
        BufferedImage turned = rotate(scene, 270);
        // The larger scale makes the image cover the whole output, cropping the overflow on the
        // other side. Example: an 800x1000 turned scene for 640x480 scales by max(0.8, 0.48) = 0.8
        // to 640x800, drawn at y = -160, so 160 rows are cut top and bottom.
        double scale = Math.max((double) width / turned.getWidth(), (double) height / turned.getHeight());
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int w = (int) Math.round(turned.getWidth() * scale);
        int h = (int) Math.round(turned.getHeight() * scale);
        g.drawImage(turned, (width - w) / 2, (height - h) / 2, w, h, null);
        g.dispose();
        return out;
    }

    /** The image turned clockwise by degrees (0, 90, 180 or 270). */
    private static BufferedImage rotate(BufferedImage src, int degrees) {
        // Normalises any multiple of 90 to 0–3 quarter turns: -90 gives 3, 450 gives 1. Integer
        // division means 100 counts as one quarter.
        int quarter = ((degrees / 90) % 4 + 4) % 4;
        if (quarter == 0) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        // An odd number of quarter turns swaps width and height.
        boolean swap = quarter % 2 == 1;
        BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        AffineTransform t = new AffineTransform();
        // Read bottom up: move the source centre to the origin, turn by quadrantRotate, then move
        // to the centre of the output.
        t.translate(out.getWidth() / 2.0, out.getHeight() / 2.0);
        t.quadrantRotate(quarter);
        t.translate(-w / 2.0, -h / 2.0);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, t, null);
        g.dispose();
        return out;
    }

    /** YUV 4:2:0 with interleaved V and U (NV21), BT.601 as OpenCV's NV21 conversion reads it. */
    private static byte[] nv21(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        // A full-size luma plane then one interleaved chroma plane of half that size: 640x480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] out = new byte[w * h * 3 / 2];
        int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < w * h; i++) {
            int r = rgb[i] >> 16 & 0xff, g = rgb[i] >> 8 & 0xff, b = rgb[i] & 0xff;
            // Luma in the 16–235 video range.
            out[i] = (byte) clamp(Math.round(16 + 0.257 * r + 0.504 * g + 0.098 * b));
        }
        // Each 2x2 block takes its chroma from its top-left pixel only, without averaging.
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                int p = rgb[y * w + x];
                int r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
                // Chroma row y/2 starts w*h + (y/2)*w into the array; with x even, V goes at x and
                // U at x+1.
                int uv = w * h + y / 2 * w + x;
                // The first of the pair is V and the second U, the NV21 order.
                out[uv] = (byte) clamp(Math.round(128 + 0.439 * r - 0.368 * g - 0.071 * b));
                out[uv + 1] = (byte) clamp(Math.round(128 - 0.148 * r - 0.291 * g + 0.439 * b));
            }
        }
        return out;
    }

    private static long clamp(long v) {
        // Keeps each rounded sample within 0–255 before the cast to byte.
        return Math.max(0, Math.min(255, v));
    }
}
