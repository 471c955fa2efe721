/*
 * Builds an about-and-products screen in code from the bundled products.json asset. It shows
 * author text and a portrait, then one card per other product, then website and support sections
 * with buttons wired to GuideClickListener and TrialClickListener. The current app's own entry is
 * removed by mapping its package name to a product id. Any read or parse error ends the build and
 * appends a single fallback line. A result for request code 88 hands the chosen URI to a
 * BackgroundTask on its own thread.
 */
package com.pellatra.products;

import app.audio.InsetsPaddingListener;
import app.ui.BackgroundTask;
import app.ui.GuideClickListener;
import app.ui.GuideViews;
import app.ui.SaveResultTask;
import app.ui.TrialClickListener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductGuideActivity extends Activity {
    /**
     * Passed as the mode of SaveResultTask and of the save button's TrialClickListener.
     */
    public static final int DEFAULT_MODE = 0;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the intent and its URI must be present. The work runs on the "support-qr-save"
        // thread rather than the UI thread.
        if (requestCode == 88 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            new Thread(new BackgroundTask(this, uri, 0), "support-qr-save").start();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff0b1723);
        // Mode 1 here, where MainActivity passes 0.
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(1));
        // GuideClickListener mode 1 is the back action. The website button below uses mode 0.
        Button back = new Button(this); back.setText("返回"); root.addView(back); back.setOnClickListener(new GuideClickListener(this, 1));
        // Height 0 with weight 1 gives the scroll view all the space left under the back button.
        ScrollView scrollView = new ScrollView(this); LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); int padding = GuideViews.dp(this,20); content.setPadding(padding,padding,padding,padding); scrollView.addView(content); root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root);
        SaveResultTask saveTask = new SaveResultTask(this, DEFAULT_MODE);
        // Both streams close automatically. An exception from opening, reading or parsing,
        // including a missing key in getString, lands in the catch below. Any views already added
        // stay, and the fallback text is appended after them.
        try (
                InputStream in = getAssets().open("pellatra-products/products.json");
                ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
                // The whole asset is buffered before decoding, so a multi-byte UTF-8 character
                // split across two 4096-byte reads is still decoded correctly.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) output.write(buffer, 0, read);
                JSONObject product = new JSONObject(output.toString("UTF-8"));
                GuideViews.addTextView(this, content, product.getString("author_title"), 25, 0xff9ee5ef);
                GuideViews.loadImage(this, content, "portrait.png", "老周", false);
                GuideViews.addTextView(this, content, product.getString("author"), 17, 0xffedf5f8);
                GuideViews.addTextView(this, content, product.getString("purpose"), 17, 0xffedf5f8);
                GuideViews.addTextView(this, content, "也认识一下其他工具", 22, 0xff9ee5ef);
                GuideViews.addTextView(this, content, product.getString("training"), 16, 0xffb7ced8);
                JSONArray items = product.getJSONArray("products");
                // 试用版包名去掉 .trial 后缀，再映射为产品 id，列表中跳过当前产品
                String current = getPackageName().replaceFirst("\\.trial$", ""), currentId = switch (current) {
                    case "cn.pellatra.teamcontrol" -> "team-console"; case "cn.pellatra.transportobserver" -> "escort-station"; case "cn.pellatra.driverstation" -> "driver-station"; case "cn.pellatra.rearsteering" -> "trainer"; case "com.radarcat.review" -> "radarcat"; case "com.pellatra.floatingcamera" -> "floating-camera"; case "com.pellatra.level" -> "level"; case "com.pellatra.timegarden" -> "timegarden"; case "cn.pellatra.uppertooling" -> "upper-tooling"; default -> "";
                };
                for (int i=0;i<items.length();i++) {
                    // Two skip rules apply: the current product, and also "upper-tooling" when
                    // running as "team-console". Each remaining item gets a rounded card with its
                    // name and text. The "images" key is optional, and each image is captioned
                    // with the name plus "界面".
                    JSONObject item = items.getJSONObject(i); if (currentId.equals(item.getString("id"))) continue; if ("team-console".equals(currentId) && "upper-tooling".equals(item.getString("id"))) continue; LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(GuideViews.dp(this,14),GuideViews.dp(this,10),GuideViews.dp(this,14),GuideViews.dp(this,12)); GradientDrawable cardBackground = new GradientDrawable(); cardBackground.setColor(0xff132a38); cardBackground.setCornerRadius(GuideViews.dp(this,14)); card.setBackground(cardBackground); LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); cardParams.topMargin=GuideViews.dp(this,12); content.addView(card,cardParams); GuideViews.addTextView(this, card, item.getString("name"), 20, 0xffc2f1ec); GuideViews.addTextView(this, card, item.getString("text"), 16, 0xffedf5f8); JSONArray images = item.optJSONArray("images"); if (images != null) for (int j=0;j<images.length();j++) GuideViews.loadImage(this, card, images.getString(j), item.getString("name")+"界面", false);
                }
                // The website string is selectable so it can be copied. The button opens it
                // through GuideClickListener mode 0.
                GuideViews.addTextView(this, content, product.getString("website_title"), 22, 0xff9ee5ef); GuideViews.addTextView(this, content, product.getString("website_text"), 16, 0xffb7ced8); GuideViews.addTextView(this, content, product.getString("website"), 17, 0xff8ce5dc).setTextIsSelectable(true); Button web=new Button(this); web.setText("打开官方下载网站"); content.addView(web); web.setOnClickListener(new GuideClickListener(this, 0));
                GuideViews.addTextView(this, content, product.getString("support_title"), 22, 0xff9ee5ef); GuideViews.addTextView(this, content, product.getString("support"), 15, 0xffb7ced8); GuideViews.loadImage(this, content, "support-qr.png", "老周自愿打赏收款码", true);
                // The click goes to the SaveResultTask built before parsing began.
                Button save=new Button(this); save.setText("保存收款码"); save.setAllCaps(false); content.addView(save); save.setOnClickListener(new TrialClickListener(saveTask, DEFAULT_MODE));
            } catch (Exception ex){GuideViews.addTextView(this, content, "介绍暂时无法打开", 17, 0xffedf5f8);}
    }
}
