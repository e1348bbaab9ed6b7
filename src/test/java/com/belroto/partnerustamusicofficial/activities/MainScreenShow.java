/*
 * Runs the app against a local Server on a fixed 360x640dp xhdpi screen, with native graphics so
 * that views really draw. It waits until the avatar, the first home row and that row's thumbnail
 * have images, then prints the visible texts and saves the screen as a PNG. It reuses
 * MainActivityTest's start and waitUntil, but runs its own server, because MainActivityTest's
 * setUp does not run for this class.
 */
package com.belroto.partnerustamusicofficial.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroto.partnerustamusicofficial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubserver.Server;

/**
 * The app's start: runs the stand-in server and MainActivity in Robolectric, prints the texts the
 * main screen shows and writes its picture to target/main-screen.png. Not part of the test suite:
 * mvn -B -ntp test -Dtest=MainScreenShow -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenShow {

    @Test
    public void show() throws Exception {
        Server server = Server.start(0);
        server.useAsProxy();
        // Unlike MainActivityTest.startServer, nothing here removes the video ads key, so the ads
        // answer keeps it.
        ActivityController<MainActivity> controller = MainActivityTest.start(null, 60000);
        final MainActivity activity = controller.get();
        MainActivityTest.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The first list with this id in the view tree.
                ViewGroup home = (ViewGroup) activity.findViewById(R.id.listVideos);
                return activity.imgAvatar.getDrawable() != null && home.getChildCount() > 0
                        && ((ImageView) home.getChildAt(0).findViewById(R.id.imgThumbnail)).getDrawable() != null;
            }
        });

        View screen = activity.getWindow().getDecorView();
        System.out.println("Main screen of " + activity.getString(R.string.app_name) + ":");
        print(screen);
        // The bitmap matches the decor view: at xhdpi, 360dp by 640dp comes to 720 by 1280 px.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        // PNG is lossless, so the quality value of 100 has no effect.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: target/main-screen.png");
        controller.pause().stop().destroy();
        server.stop();
    }

    /** The texts of the views on screen, top to bottom as laid out. */
    static void print(View view) {
        // A view that is hidden or clipped entirely off screen is skipped together with all its
        // children, because the method returns before recursing.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
