package com.ellenor.ribab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android would, with Robolectric as the host, and prints the texts of the screen it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof TextView text) System.out.println(text.getText().length() > 0 ? text.getText() : text.getHint());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
}
