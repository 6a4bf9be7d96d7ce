/*
 * Builds WelcomeActivity from the package's launcher intent and checks that its window shows "Sign
 * up" and "Log in". It then saves a PNG of the screen under target and clicks the login button,
 * expecting LoginActivity to start next.
 */
package com.zalsalor.jwquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: the launcher activity as Android starts it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestBase {

    @Test
    public void launcherShowsSignupAndLogin() throws Exception {
        Intent launch = MyApplication.getAppContext().getPackageManager()
                .getLaunchIntentForPackage(MyApplication.getAppContext().getPackageName());
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        List<String> shown = texts(root);
        System.out.println("Screen texts: " + shown);
        assertTrue(shown.contains("Sign up"));
        assertTrue(shown.contains("Log in"));

        // The root view has its laid-out size once setup() has run, and the class's NATIVE
        // graphics mode makes drawing into this bitmap give real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");

        activity.findViewById(R.id.btnLogin).performClick();
        // Robolectric records started activities instead of opening them, so the click is checked
        // by the component of the next recorded intent.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
