package com.velnenor.email;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The start command (see README): starts the manifest's MAIN/LAUNCHER activity with the
 * Application under Robolectric as the launcher would, prints the texts on screen and saves the
 * screen as target/screen.png. Not part of the test suite; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void start() throws Exception {
        String launcher = findLauncher();
        if (launcher == null) {
            System.out.println("No MAIN/LAUNCHER activity in src/main/AndroidManifest.xml");
            return;
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(launcher).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The launcher activity " + launcher + " is not in the build yet"
                    + " (README: what is out of the build)");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velnenor.email", launcher);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Activity shown = activity;
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println(launcher + " started " + next.getComponent().getClassName());
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("Screen of " + shown.getClass().getName() + ":");
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static String findLauncher() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element manifest = factory.newDocumentBuilder().parse(new File("src/main/AndroidManifest.xml"))
                .getDocumentElement();
        String pkg = manifest.getAttribute("package");
        NodeList activities = manifest.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            boolean main = false;
            boolean launcher = false;
            NodeList actions = activity.getElementsByTagName("action");
            for (int j = 0; j < actions.getLength(); j++) {
                main |= "android.intent.action.MAIN".equals(
                        ((Element) actions.item(j)).getAttributeNS(ANDROID, "name"));
            }
            NodeList categories = activity.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                launcher |= "android.intent.category.LAUNCHER".equals(
                        ((Element) categories.item(j)).getAttributeNS(ANDROID, "name"));
            }
            if (main && launcher) {
                String name = activity.getAttributeNS(ANDROID, "name");
                return name.startsWith(".") ? pkg + name : name;
            }
        }
        return null;
    }
}
