/*
 * Drives ImageLoaderGlideEngine through IImageLoader under Robolectric and checks what ends up in
 * real views. It looks at decoded pixels, rounded corners, GIF drawables, blurred backgrounds,
 * request tags and Glide's caches. Each test starts from init in setUp and ends with
 * Glide.tearDown, the disk cache size reset and the local HTTP server stopped, so no Glide state
 * carries over. Pictures are generated as 100 x 100 PNGs or a two-frame GIF and are served from a
 * loopback HttpServer when a url is needed. Helpers poll the main looper until a condition holds
 * and read Glide internals by reflection.
 */
package com.belderix.mx_image_loader_engine_glide.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belderix.config.DisplayConfig;
import com.belderix.config.InitConfig;
import com.belderix.interfaces.IImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.R;
import com.bumptech.glide.load.engine.cache.MemoryCache;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.SingleRequest;
import com.bumptech.glide.request.ThumbnailRequestCoordinator;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Native graphics mode gives real bitmap pixels, which the getPixel checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderGlideEngineTest {
    /**
     * Opaque colours; the generated images have no alpha, so decoded pixels compare equal to
     * these.
     */
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    private final Context context = RuntimeEnvironment.getApplication();
    private final IImageLoader engine = new ImageLoaderGlideEngine();
    /**
     * Counts requests that reach the local HTTP server, so a test can prove that a second display
     * came from cache.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;

    @Before
    public void setUp() {
        engine.init(context);
    }

    @After
    public void tearDown() {
        // Glide is torn down and the cache size reset, so the next setUp builds a fresh Glide with
        // the default size.
        Glide.tearDown();
        InitConfig.setDefaultDiskCacheSize(100);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void initLetsImageViewOnlyOverloadsLoadAnAbsolutePath() throws Exception {
        ImageView view = view();
        // The overload without a host loads a plain file path.
        engine.display(view, png(RED, RED).getAbsolutePath());
        assertEquals(RED, shown(view).getPixel(50, 50));
    }

    @Test
    public void glideModulePutsDiskCacheInExternalCacheDirSizedFromInitConfig() throws Exception {
        // Glide reads the size only when it is built, so the running instance is torn down before
        // the size changes and init builds it again.
        Glide.tearDown();
        InitConfig.setDefaultDiskCacheSize(7);
        engine.init(context);
        Object engineField = field(Glide.get(context), "engine");
        Object provider = field(engineField, "diskCacheProvider");
        Method getDiskCache = provider.getClass().getDeclaredMethod("getDiskCache");
        getDiskCache.setAccessible(true);
        Object diskCache = getDiskCache.invoke(provider);
        // 7 MB in bytes, 7340032.
        assertEquals(7L * 1024 * 1024, field(diskCache, "maxSize"));
        // The cache lives in image_manager_disk_cache under the external cache dir.
        assertEquals(diskCacheDir(), field(diskCache, "directory"));
    }

    @Test
    public void urlsAreAdaptedAndHttpUrlShows() throws Exception {
        String url = serve(png(RED, RED));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView http = view();
        engine.display(activity, http, url);
        assertEquals(RED, shown(http).getPixel(50, 50));
        // An http url reaches Glide unchanged as the request model.
        assertEquals(url, model(http));

        ImageView asset = view();
        engine.display(context, asset, "assets://pic.png");
        assertEquals("file:///android_asset/pic.png", model(asset));

        ImageView none = view();
        engine.display(none, (String) null);
        // A null url becomes an empty model rather than being skipped.
        assertEquals("", model(none));

        ImageView skipped = view();
        // The same view gets all three calls; with no request tag afterwards, each display was
        // skipped.
        engine.display(finishing(), skipped, url);
        engine.display(destroyed(), skipped, url);
        engine.display((Activity) null, skipped, url);
        assertNull(request(skipped));
    }

    @Test
    public void resourceIdShowsAndIsSkippedForGoneActivityOrNullContext() throws Exception {
        ImageView view = view();
        engine.display(Robolectric.buildActivity(Activity.class).setup().get(), view,
                android.R.drawable.star_big_on);
        // Only checks that something was set, whatever drawable type the resource decodes to.
        await(() -> view.getDrawable() != null);

        ImageView skipped = view();
        engine.display(finishing(), skipped, android.R.drawable.star_big_on);
        engine.display(destroyed(), skipped, android.R.drawable.star_big_on);
        engine.display((Context) null, skipped, android.R.drawable.star_big_on);
        assertNull(request(skipped));
    }

    @Test
    public void fileShowsAndIsSkippedForGoneActivityOrNullContext() throws Exception {
        File file = png(RED, BLUE);
        ImageView view = view();
        engine.display(context, view, file);
        // x 75 lies in the blue right half, so the file was decoded as written.
        assertEquals(BLUE, shown(view).getPixel(75, 50));

        ImageView skipped = view();
        engine.display(finishing(), skipped, file);
        engine.display(destroyed(), skipped, file);
        engine.display((Context) null, skipped, file);
        assertNull(request(skipped));
    }

    @Test
    public void radiusRoundsAllFourCornersByDefault() throws Exception {
        ImageView view = view();
        // Radius 20 with the default mask 4369 rounds every corner.
        engine.display(view, png(RED, RED), 20);
        Bitmap bitmap = shown(view);
        // Clipped corner pixels come out fully transparent while the centre stays red.
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
        assertEquals(0, Color.alpha(bitmap.getPixel(99, 0)));
        assertEquals(0, Color.alpha(bitmap.getPixel(99, 99)));
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 99)));
        assertEquals(RED, bitmap.getPixel(50, 50));
    }

    @Test
    public void radiusDircetionMaskLeavesItsZeroCornersSquare() throws Exception {
        ImageView view = view();
        // only top-right rounded
        engine.display(view, png(RED, RED), 20, 0x0100);
        Bitmap bitmap = shown(view);
        // Corners with a zero digit keep the original red pixel.
        assertEquals(RED, bitmap.getPixel(0, 0));
        assertEquals(0, Color.alpha(bitmap.getPixel(99, 0)));
        assertEquals(RED, bitmap.getPixel(99, 99));
        assertEquals(RED, bitmap.getPixel(0, 99));
    }

    @Test
    public void gifIsAnimatedAndStartStopRecycleReachIt() throws Exception {
        ImageView view = view();
        // a GIF runs only while its view is shown
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        engine.display(view, gif(), new DisplayConfig.Builder().gif(true).build());
        // GIF decoding finishes later, so the test waits for the GifDrawable.
        await(() -> view.getDrawable() instanceof GifDrawable);
        GifDrawable gif = (GifDrawable) view.getDrawable();
        assertEquals(2, gif.getFrameCount());
        engine.stopGif(view);
        assertFalse(gif.isRunning());
        engine.startGif(view);
        assertTrue(gif.isRunning());
        engine.recycleGif(view);
        // Recycling frees the first frame bitmap.
        assertNull(gif.getFirstFrame());

        ImageView plain = view();
        // A view with no drawable must take all three calls without failing.
        engine.startGif(plain);
        engine.stopGif(plain);
        engine.recycleGif(plain);
        assertNull(plain.getDrawable());
    }

    @Test
    public void thumbnailIsRequestedWhenPositiveAndRejectedWhenNegative() throws Exception {
        File file = png(RED, RED);
        ImageView thumb = view();
        engine.display(thumb, file, new DisplayConfig.Builder().thumbnail(0.25f).build());
        // 0.25 wraps the full request and a thumbnail request in a coordinator.
        assertTrue(request(thumb) instanceof ThumbnailRequestCoordinator);

        ImageView none = view();
        engine.display(none, file, new DisplayConfig.Builder().thumbnail(0f).build());
        // Zero asks for no thumbnail, leaving a single request.
        assertTrue(request(none) instanceof SingleRequest);

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () ->
                engine.display(view(), file, new DisplayConfig.Builder().thumbnail(-1f).build()));
        // The message is checked word for word as the engine writes it.
        assertEquals("thumbnail value cannot a minus value", e.getMessage());
    }

    @Test
    public void preloadFillsCachesWithoutTouchingTheView() throws Exception {
        String url = serve(png(RED, RED));
        ImageView preloaded = view();
        // preLoad fetches into Glide's caches but never sets the view's drawable.
        engine.display(preloaded, url, new DisplayConfig.Builder().preLoad(true).build());
        MemoryCache memoryCache = memoryCache();
        await(() -> memoryCache.getCurrentSize() > 0);
        assertNull(preloaded.getDrawable());

        ImageView later = view();
        engine.display(later, url);
        assertEquals(RED, shown(later).getPixel(50, 50));
        // Only one HTTP hit, so the second display was served from cache.
        assertEquals(1, hits.get());
    }

    @Test
    public void blurGoesIntoMeasuredOutputViewWhileImageViewStaysSharp() throws Exception {
        View output = measured();
        ImageView view = view();
        // The ImageView gets the sharp picture and the output view's background gets a blurred
        // copy.
        engine.display(view, png(RED, BLUE).getAbsolutePath(),
                new DisplayConfig.Builder().effectOutputView(output).build());
        Bitmap sharp = shown(view);
        // Column 49 red and column 50 blue show that the edge stayed sharp in the ImageView.
        assertEquals(RED, sharp.getPixel(49, 50));
        assertEquals(BLUE, sharp.getPixel(50, 50));
        // the default blurSample 4 shrinks the 100 pixel wide view's copy to 25
        assertBlurred(output, 25);

        View fileOutput = measured();
        engine.display(view(), png(RED, BLUE),
                new DisplayConfig.Builder().effectOutputView(fileOutput).build());
        // The blur arrives asynchronously here, so the test waits for the background.
        await(() -> fileOutput.getBackground() != null);
        assertBlurred(fileOutput, 25);

        View resOutput = measured();
        engine.display(view(), android.R.drawable.star_big_on,
                new DisplayConfig.Builder().effectOutputView(resOutput).build());
        // A resource id also ends in a blurred BitmapDrawable background.
        await(() -> resOutput.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void blurWaitsForPreDrawOfUnmeasuredOutputView() throws Exception {
        // Never measured, so its measured size is 0 when the picture arrives.
        View output = new View(context);
        ImageView view = view();
        engine.display(view, png(RED, BLUE).getAbsolutePath(),
                new DisplayConfig.Builder().effectOutputView(output).blurSample(1).build());
        shown(view);
        // No blur yet: it waits for the output view's next pre-draw.
        assertNull(output.getBackground());
        measure(output);
        // Firing pre-draw after measuring runs the pending blur; sample 1 keeps the full 100 pixel
        // width.
        output.getViewTreeObserver().dispatchOnPreDraw();
        assertBlurred(output, 100);
    }

    @Test
    public void cancelDropsTheLoadAndPauseHoldsItUntilResume() throws Exception {
        File file = png(RED, RED);
        ImageView cancelled = view();
        engine.display(cancelled, file);
        // Cancelled before the main looper runs, so this load never reaches the view.
        engine.cancel(cancelled);

        engine.pauseRequest();
        ImageView paused = view();
        engine.display(paused, file);
        // Gives both views half a second in which nothing may arrive.
        settle();
        assertNull(cancelled.getDrawable());
        assertNull(paused.getDrawable());
        engine.resumeRequest();
        // Resuming starts the paused request, and its picture shows.
        assertEquals(RED, shown(paused).getPixel(50, 50));
    }

    @Test
    public void cachesAreClearedAndTrimmedThroughGlide() throws Exception {
        File file = png(RED, RED);
        cacheInMemory(file);
        engine.clearMemoryCache();
        assertEquals(0, memoryCache().getCurrentSize());

        cacheInMemory(file);
        engine.onLowMemory();
        assertEquals(0, memoryCache().getCurrentSize());

        cacheInMemory(file);
        engine.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // RUNNING_LOW leaves the memory cache filled; BACKGROUND empties it.
        assertTrue(memoryCache().getCurrentSize() > 0);
        engine.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals(0, memoryCache().getCurrentSize());

        // Earlier loads in this test wrote files to the disk cache.
        assertTrue(diskCacheDir().list().length > 0);
        engine.clearDiskCache();
        // Disk clearing may finish later; a removed directory and an empty one both pass.
        await(() -> !diskCacheDir().exists() || diskCacheDir().list().length == 0);
    }

    @Test
    public void releaseClearsMemoryAndStopsRequestsOnTheMainThreadOnly() throws Exception {
        File file = png(RED, RED);
        cacheInMemory(file);
        engine.pauseRequest();
        ImageView pending = view();
        engine.display(pending, file);
        // Release empties memory and drops the paused request, so resuming below shows nothing.
        engine.release();
        assertEquals(0, memoryCache().getCurrentSize());
        engine.resumeRequest();
        settle();
        assertNull(pending.getDrawable());
        // A second release must not fail.
        engine.release();

        // A fresh Glide, so the memory cache is filled again from a clean state.
        Glide.tearDown();
        engine.init(context);
        cacheInMemory(file);
        // Release from a worker thread.
        Thread thread = new Thread(engine::release);
        thread.start();
        thread.join();
        // Off the main thread nothing is cleared at once; the work runs when the main looper
        // idles.
        assertTrue(memoryCache().getCurrentSize() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, memoryCache().getCurrentSize());
    }

    /** Just right of the colour edge, the blurred copy blends red into the blue. */
    private void assertBlurred(View output, int width) {
        Bitmap blurred = ((BitmapDrawable) output.getBackground()).getBitmap();
        assertEquals(width, blurred.getWidth());
        // x = width * 11 / 20 sits just right of the middle edge, 13 of 25 or 55 of 100; both red
        // and blue there mean the colours were mixed.
        int pixel = blurred.getPixel(width * 11 / 20, blurred.getHeight() / 2);
        assertTrue(Color.red(pixel) > 0 && Color.blue(pixel) > 0);
    }

    private void cacheInMemory(File file) throws Exception {
        ImageView view = view();
        engine.display(view, file);
        shown(view);
        // Cancel releases the view's hold, so Glide keeps the bitmap in its memory cache, which
        // the assert checks.
        engine.cancel(view);
        assertTrue(memoryCache().getCurrentSize() > 0);
    }

    private ImageView view() {
        ImageView view = new ImageView(context);
        // Fixed layout params give Glide a 100 x 100 target size without a layout pass.
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        return view;
    }

    private View measured() {
        return measure(new View(context));
    }

    private static View measure(View view) {
        // EXACTLY 100 in both directions yields a measured size of 100 x 100.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        return view;
    }

    private Activity finishing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.finish();
        return activity;
    }

    private Activity destroyed() {
        // Runs the activity through destroy before handing it out.
        return Robolectric.buildActivity(Activity.class).setup().destroy().get();
    }

    private static Bitmap shown(ImageView view) throws Exception {
        // Waits for the decoded BitmapDrawable, then returns its bitmap.
        await(() -> view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static Object request(ImageView view) {
        // Glide keeps a view's request under this tag; null means no load began.
        return view.getTag(R.id.glide_custom_view_target_tag);
    }

    private static Object model(ImageView view) throws Exception {
        // Reads the model field, which is found only on a single request, not on a thumbnail
        // coordinator.
        return field(request(view), "model");
    }

    private MemoryCache memoryCache() throws Exception {
        return (MemoryCache) field(Glide.get(context), "memoryCache");
    }

    private File diskCacheDir() {
        return new File(context.getExternalCacheDir(), "image_manager_disk_cache");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Fails after 10 seconds of polling.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs the main-thread work Glide posted, then sleeps so background decoding can
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void settle() throws InterruptedException {
        // Polls for 500 ms, letting any pending work happen, for checks that something did not.
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    /** A 100 x 100 PNG whose left half is left and right half is right. */
    private File png(int left, int right) throws Exception {
        // Written to the app's cache directory.
        File file = File.createTempFile("pic", ".png", context.getCacheDir());
        ImageIO.write(image(left, right), "png", file);
        return file;
    }

    /** A GIF of two frames, red then blue. */
    private File gif() throws Exception {
        File file = File.createTempFile("anim", ".gif", context.getCacheDir());
        // Uses the first GIF writer ImageIO offers; each writeToSequence call adds one frame.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(image(RED, RED), null, null), null);
            writer.writeToSequence(new IIOImage(image(BLUE, BLUE), null, null), null);
            writer.endWriteSequence();
        }
        return file;
    }

    private static BufferedImage image(int left, int right) {
        // TYPE_INT_RGB has no alpha; x below 50 gets left, the rest gets right.
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                image.setRGB(x, y, x < 50 ? left : right);
            }
        }
        return image;
    }

    private String serve(File file) throws Exception {
        byte[] body = Files.readAllBytes(file.toPath());
        // Port 0 lets the system choose a free loopback port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same picture with status 200 and counts one hit.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The handler ignores the path, so /pic.png only names the picture.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
    }
}
