/*
 * Stands for looking at the device's screen under Robolectric: writes a PNG of a window as it is
 * drawn and prints the text a user can see on it (every shown, non-empty TextView inside the
 * window, in layout order). Drawing is real only under {@code @GraphicsMode(GraphicsMode.Mode.NATIVE)};
 * idle the main looper first so the window is laid out.
 */
package stubs.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Screen {
    private Screen() {
    }

    /** The activity's window: writes png and returns the visible text, which it also prints. */
    public static String capture(Activity activity, File png) throws IOException {
        return capture(activity.getWindow().getDecorView(), png);
    }

    /** Any window's root view (a dialog's decor view, for instance). */
    public static String capture(View root, File png) throws IOException {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            int w = root.getResources().getDisplayMetrics().widthPixels;
            int h = root.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(root, new Rect(0, 0, root.getWidth(), root.getHeight()), text);
        System.out.println("Screen " + png + " (" + root.getWidth() + "x" + root.getHeight() + "), visible text:");
        System.out.print(text);
        return text.toString();
    }

    private static void collectText(View view, Rect window, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence s = ((TextView) view).getText();
            Rect r = new Rect();
            if (s != null && s.toString().trim().length() > 0 && view.getGlobalVisibleRect(r)
                    && Rect.intersects(r, window)) {
                text.append(s.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), window, text);
            }
        }
    }
}
