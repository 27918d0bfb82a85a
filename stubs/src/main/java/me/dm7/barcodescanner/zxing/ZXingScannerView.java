// Stand-in for the forked dm7 ZXingScannerView (me.dm7.barcodescanner.zxing): built on dm7 core 1.9.8, decodes with zxing core.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;

/**
 * Decodes barcodes from camera preview frames with a zxing MultiFormatReader, either over the
 * whole frame or cropped to the viewfinder's framing rectangle mapped onto the frame. A decoded
 * result is posted to the main thread, where the handler is cleared and the preview stopped before
 * the handler receives it, so setResultHandler must be called again to keep scanning. A frame with
 * no code requests the next preview frame instead. The framing rectangle comes from the dm7
 * viewfinder unless both anchor views are set, in which case it spans the full width between the
 * bottom of the top anchor and the top of the bottom anchor. Frame, mask and result-border drawing
 * are switched through the private viewfinder subclass.
 */
public class ZXingScannerView extends BarcodeScannerView {

    private static final String TAG = "ZXingScannerView";
    private static final int BEEP_DURATION_MS = 150;

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final MultiFormatReader mMultiFormatReader = new MultiFormatReader();
    private volatile ResultHandler mResultHandler;
    // The camera set up by the base view, null while stopped.
    private volatile CameraWrapper mCameraWrapper;
    private boolean mScanning;

    // Assigned from the base constructor (createViewFinderView), so it must have no initializer.
    private FinderView mFinderView;

    private boolean mFrameEnabled = true;
    private boolean mDrawMask = true;
    private boolean mBeepOnResult;
    private boolean mPaintBordersOnResult;
    private int mResultBorderColor;
    private boolean mResultBorderShown;
    private View mTopAnchor;
    private View mBottomAnchor;

    public ZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    @Override
    protected IViewFinder createViewFinderView(Context context) {
        mFinderView = new FinderView(context);
        return mFinderView;
    }

    public void setEnableFrame(boolean enable) {
        mFrameEnabled = enable;
        mFinderView.invalidate();
    }

    public void setBeepOnResult(boolean beep) {
        mBeepOnResult = beep;
    }

    public void setDrawLaser(boolean drawLaser) {
        setLaserEnabled(drawLaser);
    }

    public void setDrawMask(boolean drawMask) {
        mDrawMask = drawMask;
        mFinderView.invalidate();
    }

    public void setPaintFrameBordersOnResult(boolean paint, int color) {
        mPaintBordersOnResult = paint;
        mResultBorderColor = color;
    }

    public void setFramingRectAnchors(View top, View bottom) {
        mTopAnchor = top;
        mBottomAnchor = bottom;
        mFinderView.invalidate();
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        setSquareViewFinder(keepAspectRatio);
    }

    public void setPureBarcode(boolean pureBarcode) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (pureBarcode) {
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        }
        mMultiFormatReader.setHints(hints);
    }

    /**
     * false covers the preview with the colour until the next camera is set up; true removes the
     * cover.
     */
    public void setEnableFrameDraw(boolean enable, int color) {
        setForeground(enable ? null : new ColorDrawable(color));
    }

    @Override
    public void startCamera(int cameraId) {
        mScanning = true;
        mResultBorderShown = false;
        mFinderView.invalidate();
        super.startCamera(cameraId);
    }

    /** The base view already opens the camera on its own handler thread. */
    public void startCameraOnThread() {
        startCamera();
    }

    @Override
    public void setupCameraPreview(CameraWrapper cameraWrapper) {
        super.setupCameraPreview(cameraWrapper);
        mCameraWrapper = cameraWrapper;
        if (cameraWrapper != null) {
            setEnableFrameDraw(true, 0);
        }
    }

    @Override
    public void stopCamera() {
        mScanning = false;
        mCameraWrapper = null;
        super.stopCamera();
    }

    public void stopCamera(boolean fill, int color) {
        stopCamera();
        if (fill) {
            setEnableFrameDraw(false, color);
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mResultHandler == null) {
            return;
        }
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            int width = size.width;
            int height = size.height;

            if (DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                int rotationCount = getFrameRotationCount();
                if (rotationCount == 1 || rotationCount == 3) {
                    data = getRotatedData(data, camera);
                    int tmp = width;
                    width = height;
                    height = tmp;
                }
            }

            Result rawResult = null;
            try {
                rawResult = mMultiFormatReader.decodeWithState(
                        new BinaryBitmap(new HybridBinarizer(buildLuminanceSource(data, width, height))));
            } catch (ReaderException re) {
                // no code in this frame
            } finally {
                mMultiFormatReader.reset();
            }

            if (rawResult != null) {
                deliverResult(rawResult);
            } else {
                camera.setOneShotPreviewCallback(this);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    // The preview orientation is known only for a camera the base view set up on this device.
    private int getFrameRotationCount() {
        if (mCameraWrapper == null || Camera.getNumberOfCameras() == 0) {
            return 0;
        }
        return getRotationCount();
    }

    // Scans the framing rectangle (mapped from the view onto the frame) when a frame is shown or
    // anchored, otherwise the whole frame.
    private PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = null;
        if (mFrameEnabled || mTopAnchor != null) {
            Rect framingRect = mFinderView.getFramingRect();
            int viewWidth = mFinderView.getWidth();
            int viewHeight = mFinderView.getHeight();
            if (framingRect != null && viewWidth > 0 && viewHeight > 0) {
                rect = new Rect(framingRect.left * width / viewWidth, framingRect.top * height / viewHeight,
                        framingRect.right * width / viewWidth, framingRect.bottom * height / viewHeight);
                if (!rect.intersect(0, 0, width, height)) {
                    rect = null;
                }
            }
        }
        if (rect == null) {
            return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(),
                rect.height(), false);
    }

    private void deliverResult(final Result rawResult) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // One result per handler, as the published view: set the handler again to scan on.
                ResultHandler resultHandler = mResultHandler;
                mResultHandler = null;
                stopCameraPreview();
                if (resultHandler != null) {
                    if (mPaintBordersOnResult) {
                        mResultBorderShown = true;
                        mFinderView.invalidate();
                    }
                    if (mBeepOnResult) {
                        beep();
                    }
                    resultHandler.handleResult(rawResult);
                }
            }
        });
    }

    private void beep() {
        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                tone.release();
            }
        }, BEEP_DURATION_MS * 2);
    }

    // The dm7 viewfinder with the frame, mask, anchors and result border of this view applied.
    private class FinderView extends ViewFinderView {

        FinderView(Context context) {
            super(context);
        }

        @Override
        public Rect getFramingRect() {
            if (mTopAnchor != null && mBottomAnchor != null) {
                int[] here = new int[2];
                int[] top = new int[2];
                int[] bottom = new int[2];
                getLocationInWindow(here);
                mTopAnchor.getLocationInWindow(top);
                mBottomAnchor.getLocationInWindow(bottom);
                int rectTop = top[1] + mTopAnchor.getHeight() - here[1];
                int rectBottom = bottom[1] - here[1];
                if (getWidth() > 0 && rectBottom > rectTop) {
                    return new Rect(0, rectTop, getWidth(), rectBottom);
                }
            }
            return super.getFramingRect();
        }

        @Override
        public void drawViewFinderMask(Canvas canvas) {
            if (mDrawMask) {
                super.drawViewFinderMask(canvas);
            }
        }

        @Override
        public void drawViewFinderBorder(Canvas canvas) {
            if (!mFrameEnabled) {
                return;
            }
            if (mResultBorderShown) {
                int color = mBorderPaint.getColor();
                mBorderPaint.setColor(mResultBorderColor);
                super.drawViewFinderBorder(canvas);
                mBorderPaint.setColor(color);
            } else {
                super.drawViewFinderBorder(canvas);
            }
        }
    }
}
