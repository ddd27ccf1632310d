/*
 * Launches MainActivity under Robolectric on a 360 by 640 dp xhdpi screen. It prints the toolbar
 * title, the visible drawer entries, the tabs with the selected one marked, and every shown task
 * name inside the pager. It then draws the decor view into a bitmap. Native graphics mode is what
 * lets that drawing produce real pixels.
 */
package com.calsato.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calsato.android.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.jj.wancheng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's host here: starts MainActivity, the launcher, in Robolectric and prints what its
 * screen shows, then writes it to target/screen.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs work posted during startup so the views are filled before they are read.
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden menu items are skipped, so only entries a user could see are printed.
            if (menu.getItem(i).isVisible()) {
                System.out.println("Drawer: " + menu.getItem(i).getTitle());
            }
        }
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (selected)" : ""));
        }
        printTasks(activity.findViewById(R.id.pager));
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; the 360 dp width at xhdpi's 2 pixels
        // per dp is 720 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does in a Maven build, or
        // FileOutputStream throws. Try-with-resources closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTasks(View view) {
        // The same pre-order walk as AppFixture.views, printing each match instead of collecting
        // it; a matching view must be a TextView.
        if (view.getId() == R.id.task_name && view.isShown()) {
            System.out.println("Task: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTasks(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
