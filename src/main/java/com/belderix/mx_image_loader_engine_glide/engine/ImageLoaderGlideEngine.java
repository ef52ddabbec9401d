/*
 * Loads images into ImageView instances through Glide from URL strings, resource ids or files, and
 * also controls GIF playback, request pausing, caches and shutdown. The public display overloads
 * only prepare their arguments. Radius overloads build a DisplayConfig when the radius is
 * positive, and activity and context overloads check their owner and pick a RequestManager. Every
 * path ends in one private display that takes a RequestBuilder. That method applies options from
 * RequestOptionFactory and an optional thumbnail, then preloads, loads with a blur listener, or
 * loads straight into the view. init must run first, because the overloads without an owner, the
 * cache calls and release all use the stored mContext.
 */
package com.belderix.mx_image_loader_engine_glide.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.belderix.config.DisplayConfig;
import com.belderix.factory.DisplayConfigFactory;
import com.belderix.interfaces.IImageLoader;
import com.belderix.mx_image_loader_engine_glide.factory.RequestOptionFactory;
import com.belderix.mx_image_loader_engine_glide.transform.BlurTransformation;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageLoaderGlideEngine implements IImageLoader {
    /**
     * Set by init and used by every overload without an Activity or Context argument, by the
     * private display for options and blur, and by all cache, pause and release calls; it stays
     * null until init runs.
     */
    private Context mContext;
    /**
     * True from init until release's teardown actually runs on the main thread; release does
     * nothing while it is false.
     */
    private boolean isInit = false;
    private RequestListener mRequestListener;

    /**
     * url 适配
     *
     * @param url 原始url
     * @return 结果 Url
     */
    private String adapt(String url) {

        // A null URL is mapped to an empty string instead of being passed on to Glide.
        if (url == null) {

            return "";
        }
        //若包含 assets://
        if (url.startsWith("assets://")) {
            return url.replace("assets://", "file:///android_asset/");
        } else if (url.startsWith("/")) {
            // 若包含 /
            return "file://" + url;
        }
        // Other schemes, such as http or content URLs, pass through unchanged.
        return url;
    }

    /**
     * 生成一个config模板
     *
     * @param radius 圆角半径
     * @return config 模板
     */
    private DisplayConfig generateDisplayConfig(
            int radius, int radiusDircetion) {
        // Builds a config carrying only the corner radius and its direction; every other
        // DisplayConfig setting keeps the builder's defaults.
        DisplayConfig.Builder builder
                = new DisplayConfig.Builder();

        builder.radius(radius);
        builder.radiusDircetion(radiusDircetion);
        return builder.build();
    }

    public void display(
            ImageView imageView,
            String url) {
        // -1 means no rounding, because the radius overloads turn any radius of zero or less into
        // a null config.
        display(imageView, url, -1);
    }

    public void display(
            ImageView imageView,
            String url,
            int radius) {
        // Rounding without a direction argument uses the fixed direction value 4369, the same
        // default that every radius overload in this class passes.
        display(imageView, url, radius, 4369);
    }

    public void display(
            ImageView imageView,
            String url,
            int radius, int radiusDircetion) {

        DisplayConfig displayConfig = null;
        // Only a positive radius creates a config: radius 8 yields a config with radius 8 and the
        // given direction, while 0 or -1 leaves it null and the image loads with no options at
        // all.
        if (radius > 0) {
            displayConfig = generateDisplayConfig(radius, radiusDircetion);
        }
        display(imageView, url, displayConfig);
    }

    public void display(
            ImageView imageView,
            String url,
            DisplayConfig op) {
        // Uses the context stored by init, so this overload depends on init having run.
        display(Glide.with(mContext), url, imageView, op);
    }

    public void display(
            Activity activity,
            ImageView imageView,
            String url) {

        display(
                activity,
                imageView,
                url, -1);
    }

    public void display(
            Activity activity,
            ImageView imageView,
            String url,
            DisplayConfig op) {
        // Loads for a missing, finishing or destroyed activity are dropped without any callback,
        // so no RequestManager is requested for it.
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()) {
            return;
        }
        // Binding to the activity ties the request to that activity's lifecycle in Glide.
        display(Glide.with(activity), url, imageView, op);
    }

    public void display(Activity activity,
                        ImageView imageView,
                        String url,
                        int radius) {
        display(activity, imageView, url, radius, 4369);
    }

    public void display(
            Activity activity,
            ImageView imageView,
            String url,
            int radius,
            int radiusDircetion) {
        DisplayConfig displayConfig = null;
        if (radius > 0) {
            displayConfig = generateDisplayConfig(radius, radiusDircetion);
        }
        display(activity, imageView, url, displayConfig);
    }

    public void display(
            Context context,
            ImageView imageView,
            String url) {
        display(
                context,
                imageView,
                url,
                -1);
    }


    public void display(
            Context context,
            ImageView imageView,
            String url,
            DisplayConfig op) {
        // The given context decides which lifecycle Glide ties the request to.
        display(Glide.with(context), url, imageView, op);
    }

    public void display(Context context,
                        ImageView imageView,
                        String url,
                        int radius) {
        display(context, imageView, url, radius, 4369);

    }

    public void display(
            Context context,
            ImageView imageView,
            String url,
            int radius,
            int radiusDircetion) {
        DisplayConfig displayConfig = null;
        if (radius > 0) {
            displayConfig = generateDisplayConfig(radius, radiusDircetion);
        }
        display(context, imageView, url, displayConfig);
    }

    public void display(
            ImageView imageView,
            int resId) {
        display(imageView, resId, -1);
    }

    public void display(
            ImageView imageView,
            int resId,
            int radius) {
        display(imageView, resId, radius, 4369);
    }

    public void display(
            ImageView imageView,
            int resId,
            int radius,
            int radiusDircetion) {

        DisplayConfig displayConfig = null;
        if (radius > 0) {
            displayConfig = generateDisplayConfig(radius, radiusDircetion);
        }
        display(imageView, resId, displayConfig);
    }

    public void display(
            ImageView imageView,
            int resId,
            DisplayConfig op) {
        // The builder type follows the config: GIF configs decode as GIF, configs with an effect
        // output view decode as Bitmap so the blur listener receives a Bitmap, and anything else
        // uses Glide's default drawable load; GIF wins when both are set.
        display(
                op != null && op.isGif()
                        ? Glide.with(mContext).asGif().load(resId)
                        : op != null && op.getEffectOutputView() != null
                        ? Glide.with(mContext).asBitmap().load(resId)
                        : Glide.with(mContext).load(resId),
                imageView,
                op);
    }

    public void display(
            Activity activity,
            ImageView imageView,
            int resId) {
        display(
                activity,
                imageView,
                resId, -1);
    }

    public void display(
            Activity activity,
            ImageView imageView,
            int resId,
            DisplayConfig op) {
        // Finishing or destroyed activities are skipped silently, so no load starts for a view
        // that is going away.
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()) {
            return;
        }
        // Same builder choice as the stored-context variant, but bound to the activity's
        // lifecycle.
        display(
                op != null && op.isGif()
                        ? Glide.with(activity).asGif().load(resId)
                        : op != null && op.getEffectOutputView() != null
                        ? Glide.with(activity).asBitmap().load(resId)
                        : Glide.with(activity).load(resId),
                imageView,
                op);
    }

    public void display(
            Activity activity,
            ImageView imageView,
            int resId,
            int radius) {
        display(activity, imageView, resId, radius, 4369);
    }

    public void display(
            Activity activity,
            ImageView imageView,
            int resId,
            int radius,
            int radiusDircetion) {

        DisplayConfig displayConfig = null;
        if (radius > 0) {
            displayConfig = generateDisplayConfig(radius, radiusDircetion);
        }
        display(activity, imageView, resId, displayConfig);
    }

    public void display(
            Context context,
            ImageView imageView,
            int resId) {
        display(context, imageView, resId, -1);
    }

    public void display(
            Context context,
            ImageView imageView,
            int resId,
            DisplayConfig op) {
        // Only null is rejected here; unlike the activity variants, no finishing or destroyed
        // check is made.
        if (context == null) {
            return;
        }
        display(
                op != null && op.isGif()
                        ? Glide.with(context).asGif().load(resId)
                        : op != null && op.getEffectOutputView() != null
                        ? Glide.with(context).asBitmap().load(resId)
                        : Glide.with(context).load(resId),
                imageView,
                op);
    }

    public void display(
            Context context,
            ImageView imageView,
            int resId,
            int radius) {
        display(context, imageView, resId, radius, 4369);
    }

    public void display(
            Context context,
            ImageView imageView,
            int resId,
            int radius,
            int radiusDircetion) {

        DisplayConfig displayConfig = null;
        if (radius > 0) {
            displayConfig = generateDisplayConfig(radius, radiusDircetion);
        }
        display(context, imageView, resId, displayConfig);
    }

    public void display(
            ImageView imageView,
            File file) {
        display(imageView, file, -1);
    }

    public void display(
            ImageView imageView,
            File file,
            DisplayConfig op) {
        // Files follow the same rule as resource ids: GIF first, then Bitmap when a blur output
        // view exists, otherwise Glide's default load.
        display(
                op != null && op.isGif()
                        ? Glide.with(mContext).asGif().load(file)
                        : op != null && op.getEffectOutputView() != null
                        ? Glide.with(mContext).asBitmap().load(file)
                        : Glide.with(mContext).load(file),
                imageView,
                op);
    }

    public void display(
            ImageView imageView,
            File file,
            int radius) {
        display(imageView, file, radius, 4369);
    }

    public void display(
            ImageView imageView,
            File file,
            int radius,
            int radiusDircetion) {

        DisplayConfig displayConfig = null;
        if (radius > 0) {
            displayConfig = generateDisplayConfig(radius, radiusDircetion);
        }
        display(imageView, file, displayConfig);
    }

    public void display(
            Activity activity,
            ImageView imageView,
            File file) {
        display(
                activity, imageView,
                file,
                -1);
    }

    public void display(Activity activity,
                        ImageView imageView,
                        File file,
                        DisplayConfig op) {
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()) {
            return;
        }
        display(
                op != null && op.isGif()
                        ? Glide.with(activity).asGif().load(file)
                        : op != null && op.getEffectOutputView() != null
                        ? Glide.with(activity).asBitmap().load(file)
                        : Glide.with(activity).load(file),
                imageView,
                op);
    }

    public void display(
            Activity activity,
            ImageView imageView,
            File file,
            int radius) {
        display(activity, imageView, file, radius, 4369);
    }

    public void display(
            Activity activity,
            ImageView imageView,
            File file,
            int radius,
            int radiusDircetion) {

        DisplayConfig displayConfig = null;
        if (radius > 0) {
            displayConfig = generateDisplayConfig(radius, radiusDircetion);
        }
        display(activity, imageView, file, displayConfig);
    }

    public void display(
            Context context,
            ImageView imageView,
            File file) {
        display(context, imageView, file, -1);
    }

    public void display(
            Context context,
            ImageView imageView,
            File file,
            DisplayConfig op) {
        if (context == null) {
            return;
        }
        display(
                op != null && op.isGif()
                        ? Glide.with(context).asGif().load(file)
                        : op != null && op.getEffectOutputView() != null
                        ? Glide.with(context).asBitmap().load(file)
                        : Glide.with(context).load(file),
                imageView,
                op);
    }

    public void display(
            Context context,
            ImageView imageView,
            File file,
            int radius) {
        display(context, imageView, file, radius, 4369);
    }

    public void display(
            Context context,
            ImageView imageView,
            File file,
            int radius,
            int radiusDircetion) {

        DisplayConfig displayConfig = null;
        if (radius > 0) {
            displayConfig = generateDisplayConfig(radius, radiusDircetion);
        }
        display(context, imageView, file, displayConfig);
    }


    /**
     * Unlike the resource and file paths, URLs decode as Bitmap even without a config; a config
     * with an effect output view also gets Bitmap, which the blur listener needs, and only isGif
     * switches to GIF decoding.
     */
    private void display(
            RequestManager requestManager,
            String url,
            ImageView imageView,
            DisplayConfig op) {


        RequestBuilder requestBuilder;
        if (op == null) {
            requestBuilder = requestManager.asBitmap();
        } else if (op.isGif()) {
            requestBuilder = requestManager.asGif();
        } else {
            requestBuilder = requestManager.asBitmap();
        }

        // The URL is first passed through adapt, so asset and absolute-path strings reach Glide as
        // file URIs.
        requestBuilder.load(adapt(url));
        display(requestBuilder, imageView, op);
    }

    /**
     * Display a picture in a view using glide
     */
    private void display(
            RequestBuilder requestBuilder,
            ImageView imageView,
            DisplayConfig op) {

        // The view is read back through this reference before each into call; with a null view the
        // method returns before any options or listeners are built.
        WeakReference<ImageView> imageViewWeakReference = new WeakReference<>(imageView);
        if (imageViewWeakReference.get() == null) {
            return;
        }
        // Without a config, the request goes straight into the view with Glide's defaults and
        // skips the factory, thumbnail, preload and blur steps.
        if (op == null) {
            if (imageViewWeakReference.get() != null) {
                requestBuilder.into(imageViewWeakReference.get());
            }
            return;
        }

        // RequestOptionFactory maps the DisplayConfig to Glide RequestOptions; a null result means
        // no extra options are applied.
        DisplayConfigFactory displayConfigFactory = new RequestOptionFactory(mContext);
        RequestOptions requestOptions = (RequestOptions) displayConfigFactory.toTargetConfig(op);
        if (requestOptions != null) {
            requestBuilder.apply(requestOptions);
        }

        // A thumbnail of 0 means none; a positive value such as 0.25 asks Glide to show a
        // quarter-size version first, and a negative value throws before the request starts.
        if (op.getThumbnail() != 0f) {
            if (op.getThumbnail() < 0f) {
                throw new IllegalArgumentException("thumbnail value cannot a minus value");
            }
            requestBuilder.thumbnail(op.getThumbnail());
        }

        // Preload takes priority over the blur target: the image is fetched into Glide's caches
        // but nothing is put into the view.
        if (op.isPreLoad()) {

            requestBuilder.preload();
        } else if (op.getEffectOutputView() != null) {

            // The listener only adds the blur side effect; both callbacks return false, so Glide
            // still handles failures and sets the loaded resource into the ImageView as usual.
            RequestListener requestListener = new RequestListener() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {

                    return false;
                }

                @Override
                public boolean onResourceReady(final Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

                    // Blur runs only for Bitmap results delivered to an ImageView target, which is
                    // why the callers choose asBitmap when an effect output view exists; GIF and
                    // drawable results pass through untouched.
                    if (resource instanceof Bitmap && target instanceof ImageViewTarget) {
                        final ImageViewTarget ivTarget = (ImageViewTarget) target;
                        final View view = ivTarget.getView();

                        // output view not measured yet: blur once it is about to be drawn
                        if (op.getEffectOutputView().getMeasuredHeight() == 0) {

                            // An output view with height 0 has not been measured yet, so the blur
                            // waits for its next pre-draw pass; if the observer is no longer
                            // alive, no blur is applied for this load.
                            ViewTreeObserver vto = op.getEffectOutputView().getViewTreeObserver();

                            if (vto.isAlive()) {
                                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        // The listener removes itself first so the blur runs once
                                        // per load rather than on every frame; returning false
                                        // cancels this drawing pass.
                                        op.getEffectOutputView().getViewTreeObserver().removeOnPreDrawListener(this);
                                        // 画面渲染完成
                                        BlurTransformation blurTransformation = new BlurTransformation(mContext
                                                , Glide.get(mContext).getBitmapPool()
                                                , op.getBlurRadius(), op.getBlurSample());

                                        // A new BlurTransformation is built for each load from
                                        // Glide's bitmap pool and the config's blur radius and
                                        // sample, then draws the blurred bitmap into the output
                                        // view using the source view.
                                        blurTransformation.transformToView((Bitmap) resource, view, op.getEffectOutputView());
                                        return false;
                                    }
                                });
                            }
                        } else {

                            //如果获取到view的高度，直接进行高斯模糊计算
                            BlurTransformation blurTransformation = new BlurTransformation(mContext
                                    , Glide.get(mContext).getBitmapPool()
                                    , op.getBlurRadius(), op.getBlurSample());

                            // Same blur call, run at once because the output view already has a
                            // measured height.
                            blurTransformation.transformToView((Bitmap) resource, view, op.getEffectOutputView());
                        }

                    }
                    return false;
                }
            };

            // The listener is attached before into, because into is what starts the request.
            if (imageViewWeakReference.get() != null) {
                requestBuilder
                        .listener(requestListener)
                        .into(imageViewWeakReference.get());
            }

        } else {

            if (imageViewWeakReference.get() != null) {
                requestBuilder.into(imageViewWeakReference.get());
            }
        }

    }

    public void startGif(ImageView imageView) {
        // Playback calls act only when the view currently shows a GifDrawable, so they do nothing
        // on plain bitmaps or empty views.
        if (imageView.getDrawable() != null && imageView.getDrawable() instanceof GifDrawable) {
            ((GifDrawable) imageView.getDrawable()).start();
        }
    }

    public void stopGif(ImageView imageView) {
        if (imageView.getDrawable() != null && imageView.getDrawable() instanceof GifDrawable) {
            ((GifDrawable) imageView.getDrawable()).stop();
        }
    }

    /**
     * recycle is called on the drawable, which stays set on the view afterwards.
     */
    public void recycleGif(ImageView imageView) {
        if (imageView.getDrawable() != null && imageView.getDrawable() instanceof GifDrawable) {
            ((GifDrawable) imageView.getDrawable()).recycle();
        }
    }

    public void cancel(ImageView imageView) {
        // Clears any request and resource that Glide holds for this view, through the
        // RequestManager for the stored context.
        Glide.with(mContext).clear(imageView);
    }

    public void pauseRequest() {
        // Pausing and resuming affect only the RequestManager that Glide.with returns for
        // mContext; requests started through other activities or contexts may be tracked by a
        // different manager.
        Glide.with(mContext).pauseRequests();
    }

    public void resumeRequest() {
        Glide.with(mContext).resumeRequests();
    }

    public void clearMemoryCache() {
        // Glide expects memory clearing on the main thread, which is why release routes this call
        // there.
        Glide.get(mContext).clearMemory();
    }

    public void clearDiskCache() {
        // Disk cache clearing runs on a new background thread because Glide rejects this call on
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(mContext).clearDiskCache();
            }
        }).start();
    }

    public void onTrimMemory(final int level) {

        // Forwards the system trim level so that Glide can shrink its memory caches to match.
        Glide.get(mContext).onTrimMemory(level);
    }

    public void onLowMemory() {
        Glide.get(mContext).onLowMemory();
    }

    /**
     * Must be called before the display overloads without an owner and before any cache, pause or
     * release call.
     */
    public void init(Context context) {
        mContext = context;
        // The memory category is set on the application-wide Glide instance, while mContext keeps
        // the context exactly as it was passed.
        Glide.get(context.getApplicationContext()).setMemoryCategory(MemoryCategory.NORMAL);
        this.isInit = true;
    }

    public void release() {
        if (this.isInit) {
            // Teardown must run on the main thread; when called from another thread it is posted
            // to the main looper, and isInit stays true until that runnable runs.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                clearMemoryCache();
                // onDestroy on the RequestManager for mContext stops and clears the requests it
                // tracks.
                Glide.with(mContext).onDestroy();
                this.isInit = false;
            } else {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        clearMemoryCache();
                        Glide.with(mContext).onDestroy();
                        isInit = false;
                    }
                });
            }
        }
    }
}
