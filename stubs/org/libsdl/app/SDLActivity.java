/*
 * Stand-in for SDL's Java activity. SDL and the native game it runs are not rebuilt here: this plain
 * stand-in keeps only what GameActivity uses, and where SDL would load the native libraries and run
 * the game's main with its arguments, it logs them through android.util.Log (tag "SDL").
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";
    protected static ViewGroup mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) Log.i(TAG, "loadLibrary " + library);
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        Log.i(TAG, "main " + String.join(" ", getArguments()));
        // The game's window is created: SDL asks the activity for an orientation that fits it.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // SDL makes this call from native code once the game creates its window; this stub calls
        // it at the end of onCreate with the display's full pixel size, and its own
        // setOrientationBis does nothing.
        setOrientationBis(metrics.widthPixels, metrics.heightPixels, false, "");
    }

    /** SDL's own choice of orientation is not stood in for; subclasses pick theirs. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {}

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }
}
