package cyvazo.photo.android.app.addquick.ads;

/**
 * The ad mode the start screen sets: 1 when ads show, 3 when they do not.
 */
public final class AdDisplay {

    private static int mode = 1;

    private AdDisplay() {
    }

    public static void setMode(int value) {
        mode = value;
    }
}
