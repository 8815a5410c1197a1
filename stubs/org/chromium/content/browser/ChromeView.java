// Stand-in for the web renderer's ChromeView (not served by any registry): a view that "loads" a
// URL on the next turns of the main looper, attached to a window or not, and draws it as a page,
// with the calls the tab switcher makes. It fetches nothing.
package org.chromium.content.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class ChromeView extends View {
    /**
     * Takes the SurfaceTexture the page renders into while the page is shown through GL.
     */
    public interface ExternalSurfaceTextureOwner {
        void onNewSurfaceTexture(SurfaceTexture surfaceTexture, boolean isReady);

        void onSurfaceTextureIsReady();
    }

    /**
     * Told when a page has loaded and when its first frame is rendered.
     */
    public interface PageListener {
        void onPageFinished(ChromeView view);

        void onPageRendered(ChromeView view);
    }

    private final boolean mUseTextureView;
    // The renderer loads background tabs too: loads go to the main looper, not the view's queue.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mUrl = "";
    private int mProgress;
    private boolean mRendered;
    private int mLoadGeneration;
    private PageListener mPageListener;
    private ExternalSurfaceTextureOwner mSurfaceTextureOwner;
    private SurfaceTexture mSurfaceTexture;

    public ChromeView(Context context, boolean useTextureView) {
        super(context);
        mUseTextureView = useTextureView;
        mPaint.setTextSize(32);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setPageListener(PageListener listener) {
        mPageListener = listener;
    }

    /**
     * Starts loading: progress is 0 now, the page finishes on a later turn of the looper and its
     * first frame is rendered on the turn after.
     */
    public void loadUrl(String url) {
        final int generation = ++mLoadGeneration;
        mUrl = url;
        mProgress = 0;
        mRendered = false;
        invalidate();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mLoadGeneration) return;
                mProgress = 100;
                invalidate();
                if (mPageListener != null) mPageListener.onPageFinished(ChromeView.this);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mLoadGeneration) return;
                        mRendered = true;
                        if (mSurfaceTextureOwner != null) {
                            mSurfaceTextureOwner.onSurfaceTextureIsReady();
                        }
                        if (mPageListener != null) mPageListener.onPageRendered(ChromeView.this);
                    }
                });
            }
        });
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * @return load progress, 0 to 100.
     */
    public int getProgress() {
        return mProgress;
    }

    public boolean isReady() {
        return mProgress >= 100;
    }

    public boolean isLoadingAndRenderingDone() {
        return isReady() && mRendered;
    }

    public boolean useTextureView() {
        return mUseTextureView;
    }

    /**
     * With an owner the page renders into a SurfaceTexture handed to it; with null it renders to
     * this view again and the texture is released.
     */
    public void setExternalSurfaceTextureOwner(ExternalSurfaceTextureOwner owner) {
        if (owner == mSurfaceTextureOwner) return;
        if (mSurfaceTextureOwner != null) {
            mSurfaceTextureOwner.onNewSurfaceTexture(null, false);
        }
        mSurfaceTextureOwner = owner;
        if (owner == null) {
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
            invalidate();
            return;
        }
        if (mSurfaceTexture == null) {
            mSurfaceTexture = new SurfaceTexture(false);
        }
        owner.onNewSurfaceTexture(mSurfaceTexture, mRendered);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        mPaint.setColor(Color.rgb(0x20, 0x21, 0x24));
        canvas.drawText(mProgress < 100 ? "Loading " + mUrl : mUrl, 24, 64, mPaint);
    }
}
