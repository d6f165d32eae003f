package f.a.a.a.a.connectivity;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ColorUtils {

    /**
     * Parses a colour such as "#RRGGBB" or "red"; an empty or unknown value gives the fallback.
     */
    public static int parseColor(String color, int fallback) {
        if (color == null || color.isEmpty()) {
            return fallback;
        }
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Replaces, in a mutable bitmap, every pixel whose alpha, red, green and blue each lie within
     * the tolerance of the original colour.
     */
    public static void replaceColor(Bitmap bitmap, int originalColor, int replaceColor, int tolerance) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // The pixels are read once, changed in the array and written back in one call.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            if (Math.abs(Color.alpha(pixel) - Color.alpha(originalColor)) <= tolerance
                    && Math.abs(Color.red(pixel) - Color.red(originalColor)) <= tolerance
                    && Math.abs(Color.green(pixel) - Color.green(originalColor)) <= tolerance
                    && Math.abs(Color.blue(pixel) - Color.blue(originalColor)) <= tolerance) {
                pixels[i] = replaceColor;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
