/*
 * Finds the app's launcher activities by asking the package manager for MAIN/LAUNCHER intents in
 * this package, fails unless the requested screen is among them, and starts it with that launch
 * intent. Host then runs the services it started, the decor view is laid out at its own size, and
 * its title and view tree are printed, one line per view. The decor is drawn into an ARGB bitmap
 * under native graphics and written as a PNG.
 */
package com.obdarix.suaraburungkenari;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts one launcher screen as the device would, prints what it shows and writes a screenshot to
 * target/NAME.png. Surefire's default includes skip it; run it with
 * mvn -q test -Dtest=ShowScreen -Dscreen=Audioplayer_1583729164_3f5a1636be
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {
    @Test
    public void show() throws Exception {
        // Taken from the system property "screen", with this screen when none is given.
        String name = System.getProperty("screen", "Audioplayer_1583423759_c20a9e679f");
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<String> launchers = new ArrayList<String>();
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launch, 0)) {
            // Keeps the simple class name, after the last dot.
            launchers.add(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
        }
        assertTrue(name + " is not one of the launcher screens " + launchers, launchers.contains(name));
        // Makes the launch intent explicit for the chosen screen; its class is loaded from that
        // component.
        launch.setClassName(host.app, getClass().getPackage().getName() + "." + name);
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        host.run();
        View decor = screen.getWindow().getDecorView();
        // Measured and laid out at the decor's current size so the printed bounds are final.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());

        System.out.println("title: " + screen.getTitle());
        dump(decor, "");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/" + name + ".png");
    }

    private static void dump(View view, String indent) {
        // An id prints as "#entryName"; views without one print none.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Each line reads "Type #id [left,top widthxheight] "text"", indented two spaces per level
        // of depth.
        System.out.println(indent + view.getClass().getSimpleName() + id + " [" + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight() + "]" + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
