package com.velnenor.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The start command (see README): starts the manifest's MAIN/LAUNCHER activity with the
 * Application under Robolectric as the launcher would, prints the texts on screen and saves the
 * screen as target/screen.png. Not part of the test suite; run it with -Dtest=StartApp.
 * With -Dscreen=inbox, message or drawer it first saves an account with folders and two messages
 * in the provider, then shows that screen (opening the first message, or the drawer) and saves
 * it as target/screen-NAME.png.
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
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            saveAccountWithMessages();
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
        layOut(root);
        if (screen.equals("message")) {
            ListView list = (ListView) shown.findViewById(android.R.id.list);
            // The first message's row comes under its date header.
            list.performItemClick(list.getChildAt(1), list.getFirstVisiblePosition() + 1,
                    list.getAdapter().getItemId(list.getFirstVisiblePosition() + 1));
        } else if (screen.equals("drawer")) {
            ((DrawerLayout) shown.findViewById(R.id.drawer_layout))
                    .openDrawer(GravityCompat.START, false);
        }
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        layOut(root);
        System.out.println("Screen of " + shown.getClass().getName() + ":");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(screen.isEmpty() ? "target/screen.png"
                : "target/screen-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** An account as setup and the first sync leave it: folders and two inbox messages. */
    private static void saveAccountWithMessages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.displayName = "Ann";
        account.emailAddress = "ann@example.com";
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setFromUri("imap+ssl+://ann:secret@mail.example.com:993");
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.setConnection("smtp", "smtp.example.com", 465, 1);
        account.save(context);
        long inbox = 0;
        String[] names = { "Inbox", "Archive", "Sent", "Trash" };
        int[] types = { 0, 1, 5, 6 };
        for (int i = 0; i < names.length; i++) {
            Mailbox box = new Mailbox();
            box.accountKey = account.id;
            box.type = types[i];
            box.displayName = names[i];
            box.serverId = names[i];
            box.syncedFolder = true;
            box.save(context);
            inbox = i == 0 ? box.id : inbox;
        }
        String[][] messages = {
                { "Lunch on Friday", "Shall we meet at noon?" },
                { "Quarterly report", "The figures are attached." } };
        for (int i = 0; i < messages.length; i++) {
            EmailContent.Message m = new EmailContent.Message();
            m.accountKey = account.id;
            m.mailboxKey = inbox;
            m.subject = messages[i][0];
            m.text = messages[i][1];
            m.displayName = "Bob";
            m.from = "bob@example.com";
            m.to = "ann@example.com";
            m.timeStamp = System.currentTimeMillis() - i * 3600000L;
            m.mFlagLoaded = 1;
            m.save(context);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Robolectric draws no web page: a message body is printed from the HTML it was given.
        if (view instanceof WebView && Shadows.shadowOf((WebView) view)
                .getLastLoadDataWithBaseURL() != null) {
            System.out.println("  " + Shadows.shadowOf((WebView) view).getLastLoadDataWithBaseURL()
                    .data.replaceAll("(?s)<style.*?</style>|<[^>]*>", " ").trim());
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
