/*
 * Launches the app to its login screen with the stub server running, renders that screen's window
 * at a fixed phone size into a PNG and lists its texts on standard output.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the stub server and the app's launcher under Robolectric,
 * prints the texts of the screen that shows and leaves a screenshot in target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void start() throws Exception
    {
        Activity screen = AppDriver.startAtLogin(AppDriver.start());
        View root = screen.getWindow().getDecorView();
        // Measured and laid out by hand at exactly 1080 by 1920 before drawing, since the bitmap
        // is drawn at the sizes that layout sets.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            // PNG is lossless, so Android ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        printTexts(root);
    }

    /**
     * Depth first in child order: every TextView, EditText and Button among them, is printed when
     * its own visibility is VISIBLE, with its hint in brackets when one is set, and the children
     * of any ViewGroup are searched whatever that group's visibility.
     */
    private static void printTexts(View view)
    {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
        {
            TextView text = (TextView)view;
            System.out.println("  " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                printTexts(((ViewGroup)view).getChildAt(i));
    }
}
