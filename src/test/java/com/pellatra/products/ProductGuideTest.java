/*
 * Robolectric tests for the product guide screen. Each test builds a fresh ProductGuideActivity
 * through open(), then checks its texts, its images, and the dialogs, intents and toasts its
 * buttons produce. The tests treat the order of images() as author photo, product picture, then
 * QR. save() drives the whole QR export: the button click, the ACTION_CREATE_DOCUMENT request, the
 * chosen result fed back, a join on the named copy thread, and a main-looper idle so the toast
 * posted after the copy is visible. IncompleteProducts swaps in a cut-down products.json to
 * exercise the fallback line.
 */
package com.pellatra.products;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import cn.pellatra.uppertooling.PhoneStart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductGuideTest {
    /**
     * setup() runs create, start and resume, so the layout is complete before any assertion reads
     * it.
     */
    ProductGuideActivity open() {
        return Robolectric.buildActivity(ProductGuideActivity.class).setup().get();
    }

    /**
     * Collects every ImageView under the window's decor view through PhoneStart.views into a fresh
     * list. Later tests index into this list by position, so its order matters.
     */
    static List<ImageView> images(ProductGuideActivity guide) {
        return PhoneStart.views(guide.getWindow().getDecorView(), ImageView.class, new ArrayList<ImageView>());
    }

    @Test
    public void pageShowsAuthorOtherProductsWebsiteAndQr() {
        ProductGuideActivity guide = open();
        List<String> texts = PhoneStart.texts(guide);
        assertTrue(texts.contains("关于作者"));
        assertTrue(texts.contains("驾驶工位"));
        assertTrue(texts.contains("水平仪"));
        // Absence is checked as strictly as presence: the page must not carry this line.
        assertFalse(texts.contains("当前正在使用的工具。"));
        assertTrue(texts.contains("https://apps.example/"));
        List<String> shown = new ArrayList<>();
        for (ImageView image : images(guide)) {
            shown.add(image.getContentDescription().toString());
        }
        // Comparing descriptions in order pins both the count and the sequence of the three
        // pictures, so an extra or reordered image fails here.
        assertEquals(List.of("老周", "驾驶工位界面", "老周自愿打赏收款码"), shown);
    }

    @Test
    public void productImageOpensEnlarged() {
        ProductGuideActivity guide = open();
        // Index 1 is the product picture, by the order checked above. Its click must open an
        // AlertDialog titled with that picture's description.
        images(guide).get(1).performClick();
        assertEquals("驾驶工位界面", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void websiteOpensInBrowserElseToast() {
        ProductGuideActivity guide = open();
        PhoneStart.find(guide, "打开官方下载网站").performClick();
        Intent browser = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://apps.example/", browser.getDataString());
        // checkActivities(true) makes later starts with no resolvable activity throw. The second
        // click therefore takes the no-browser branch and must show the copy-the-address toast
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PhoneStart.find(guide, "打开官方下载网站").performClick();
        assertEquals("请复制网址到浏览器打开", ShadowToast.getTextOfLatestToast());
    }

    /** Picks a save place for the QR and waits for the copy thread to report. */
    void save(ProductGuideActivity guide, int result, Uri place) throws Exception {
        PhoneStart.find(guide, "保存收款码").performClick();
        // The request code 88 ties the picker's reply back to the guide's result handling.
        ShadowActivity.IntentForResult asked = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals(88, asked.requestCode);
        // A null place gives a null data intent, as a picker closed without a choice would.
        shadowOf(guide).receiveResult(asked.intent, result, place == null ? null : new Intent().setData(place));
        // The copy runs on a thread named support-qr-save. join waits up to 30 s for it, then
        // idling the main looper runs the toast it posts. When no such thread exists, as on
        // cancel, nothing is joined.
        Thread copy = PhoneStart.thread("support-qr-save");
        if (copy != null) copy.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrIsSavedWherePicked() throws Exception {
        ProductGuideActivity guide = open();
        File file = File.createTempFile("support-qr", ".png");
        save(guide, Activity.RESULT_OK, Uri.fromFile(file));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // Byte-for-byte equality with the bundled asset shows the copy neither truncates nor
        // alters the image.
        try (InputStream qr = guide.getAssets().open("aming-products/support-qr.png")) {
            assertArrayEquals(qr.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    /** An output stream whose provider reports its write error only on close. */
    public static final class FailingClose extends ByteArrayOutputStream {
        @Override
        public void close() throws IOException {
            throw new IOException("disk full");
        }
    }

    @Test
    public void unwritablePlaceFailsAndCancelWritesNothing() throws Exception {
        ProductGuideActivity guide = open();
        // A file under a directory that does not exist cannot be opened for writing, which gives
        // the failure toast.
        save(guide, Activity.RESULT_OK, Uri.fromFile(new File("/nonexistent-dir/qr.png")));
        assertEquals("保存未完成", ShadowToast.getTextOfLatestToast());
        // Resetting between phases keeps the previous save's toasts out of the next count and
        // latest-toast check.
        ShadowToast.reset();
        // A provider that reports its write error only on close gets the failure toast alone.
        Uri provider = Uri.parse("content://qr.provider/qr.png");
        shadowOf(guide.getContentResolver()).registerOutputStream(provider, new FailingClose());
        save(guide, Activity.RESULT_OK, provider);
        // Exactly one toast means no success toast appeared before the close failure was reported.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("保存未完成", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        File file = File.createTempFile("support-qr", ".png");
        // On cancel no toast may appear and the picked file must stay at length 0.
        save(guide, Activity.RESULT_CANCELED, Uri.fromFile(file));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, file.length());
    }

    @Test
    public void backClosesThePage() {
        ProductGuideActivity guide = open();
        PhoneStart.find(guide, "返回").performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    @Config(shadows = IncompleteProducts.class)
    public void incompleteJsonGivesTheFallbackLine() {
        List<String> texts = PhoneStart.texts(open());
        // With every key but author_title missing, the last text on the page is the fallback line,
        // and no product name is shown.
        assertEquals("介绍暂时无法打开", texts.get(texts.size() - 1));
        assertFalse(texts.contains("驾驶工位"));
    }

    /** Serves a products.json that lacks every key but the first. */
    @Implements(AssetManager.class)
    public static class IncompleteProducts extends ShadowArscAssetManager14 {
        @RealObject AssetManager assets;

        @Implementation
        protected InputStream open(String fileName) throws IOException {
            if (fileName.equals("pellatra-products/products.json")) {
                return new ByteArrayInputStream("{\"author_title\":\"关于作者\"}".getBytes("UTF-8"));
            }
            return assets.open(fileName, AssetManager.ACCESS_STREAMING);
        }
    }
}
