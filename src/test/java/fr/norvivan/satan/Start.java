package fr.norvivan.satan;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

/**
 * Starts one screen the way the host does: `mvn -q test -Dtest=Start -Dscreen=Audio44158`.
 * Serves stubs/www on localhost:8000 while it runs, prints the texts the screen shows and saves
 * a screenshot as target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio44158");
        Process server = new ProcessBuilder("python3", "-m", "http.server", "8000", "--bind", "127.0.0.1",
                "--directory", "stubs/www").redirectErrorStream(true).redirectOutput(new File("target/www.log")).start();
        try {
            // Polls at most 100 times at 100 ms, about ten seconds; if the server never listens,
            // the loop simply ends and the screen runs anyway.
            for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
            // The host's player knows every source as a five-second track.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
            Host.start();
            // The property must be a simple class name in this package; an unknown name throws
            // ClassNotFoundException and a non-Activity throws ClassCastException, both before
            // anything is drawn.
            Class<? extends Activity> type = Class.forName("fr.norvivan.satan." + screen).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            Host.pump();
            View root = activity.getWindow().getDecorView();
            // The decor view is measured exactly and laid out by hand at the same 480x800 as the
            // bitmap, so the drawing fills the image rather than using an unlaid size.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/" + screen + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getPath());
        } finally {
            server.destroy();
        }
    }

    /**
     * Any exception while connecting counts as not listening; a successful socket is closed at
     * once by try-with-resources.
     */
    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 8000)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void print(View view) {
        // Returning before the children means a hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
