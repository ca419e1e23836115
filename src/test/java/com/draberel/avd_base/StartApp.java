/*
 * Runs the app under Robolectric the way its host would, for a person who wants to see what the
 * screen shows. start() brings up the loopback server, grants storage permissions, creates the
 * service and wires its binder, sets up MainActivity, then replays the first service start the
 * activity asked for. Other tests share start(), waitFor() and texts(): waitFor pumps the main
 * looper while background threads finish, and texts flattens a view tree into readable lines. The
 * static service field is overwritten by every start() call.
 */
package com.draberel.avd_base;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draberel.TestWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would, under Robolectric, and prints what the screen shows:
 * mvn -B test -Dtest=StartApp [-Durl=https://example.com/]
 * The host's part: the storage permissions are granted, AVDownloaderService is created and its
 * binder registered for bindService, and the service is started with the intent MainActivity sends.
 * The out-of-reach servers are answered on loopback by TestWeb.
 * The window is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    /**
     * Holds the controller from the most recent start() call. It is static so that tests can reach
     * the running service.
     */
    public static ServiceController<AVDownloaderService> service;

    /** Runs the main thread's due work until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition)
    {
        // The deadline is wall-clock time, so time spent inside idle() also counts toward the ten
        // seconds.
        long deadline = System.currentTimeMillis() + 10000;
        // Idling once before the first check lets work already posted to the main thread run. A
        // condition that needs only queued callbacks then passes without any sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean())
        {
            // This is checked before each sleep, so a condition still false at the deadline fails
            // with "timed out" instead of looping for ever.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try
            {
                // The sleep gives background threads time to post their results to the main
                // looper, and the next idle() runs them.
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                // The interrupt is wrapped in an unchecked exception, so neither waitFor nor its
                // callers declare it.
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts MainActivity with the given intent (null: the launcher's) after the host's part. */
    public static ActivityController<MainActivity> start(Intent intent)
    {
        // The server is started first, so any request made while the activity is set up is already
        // answered.
        TestWeb.start();
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so its checks during setup see
        // them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The service is created before the activity, so its binder is ready when the activity
        // binds.
        service = Robolectric.buildService(AVDownloaderService.class).create();
        // Robolectric hands this binder to any bindService call for the component; without it the
        // activity's binding would get no connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AVDownloaderService.class),
                service.get().onBind(new Intent(app, AVDownloaderService.class)));
        // setup() runs create, start, postCreate and resume, and makes the window visible. A null
        // intent is replaced by a plain ACTION_MAIN intent.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class,
                intent != null ? intent : new Intent(Intent.ACTION_MAIN)).setup();
        // Robolectric records startService calls instead of running them. The first recorded one
        // is replayed on the service with start id 1; if none was recorded, the service is only
        // created.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null)
        {
            service.withIntent(started).startCommand(0, 1);
        }
        // Work posted by the service start runs here, before the caller inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts of every TextView under view, one a line. */
    public static String texts(View view)
    {
        StringBuilder text = new StringBuilder();
        // A view that is INVISIBLE or GONE gives an empty string, and its children are not
        // visited, so a hidden subtree drops out entirely.
        if (view.getVisibility() != View.VISIBLE)
        {
            return "";
        }
        // An empty TextView adds no blank line. Buttons and EditTexts are TextViews too, so their
        // texts are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            text.append(((TextView) view).getText()).append('\n');
        }
        // The rows of a ListView are not read; the drawer's entries are printed from its adapter
        // instead.
        if (view instanceof ViewGroup && !(view instanceof ListView))
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        // For example, a visible group holding a visible TextView "A", a gone TextView "B" and a
        // visible empty TextView gives "A\n".
        return text.toString();
    }

    @Test
    public void startApp() throws IOException
    {
        // A null intent means the activity is started with the launcher's ACTION_MAIN intent.
        ActivityController<MainActivity> controller = start(null);
        MainActivity activity = controller.get();
        // The property is set with -Durl. Without it, the output shows the page that is open at
        // launch.
        String url = System.getProperty("url");
        if (url != null)
        {
            // The link is handed to the running app; frames stop first, or the download button's
            // endless jump on found media would keep the looper busy for ever.
            ShadowChoreographer.setPaused(true);
            // newIntent delivers the link to the activity that is already running, without
            // creating it again.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            shadowOf(Looper.getMainLooper()).idle();
        }

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The checked drawer row names the page that is currently shown.
        System.out.println("== page: " + drawer.getAdapter().getItem(drawer.getCheckedItemPosition()));
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
        {
            System.out.println("== drawer: " + drawer.getAdapter().getItem(i));
        }
        System.out.print("== screen:\n" + texts(activity.getWindow().getDecorView()));
        // This is the latest dialog created, which may already be dismissed, so it is printed only
        // while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.print("== dialog:\n" + texts(dialog.getWindow().getDecorView()));
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Under NATIVE graphics mode, draw()
        // paints real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create a
        // missing target folder.
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window saved as target/screen.png");
        // This is the test's only assertion; everything above is printed for a person to read.
        assertNotNull(activity.getMediaDetectorDialog());
    }
}
