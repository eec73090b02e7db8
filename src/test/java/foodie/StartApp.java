/*
 * Robolectric run that starts the home activity with AppTestRule applied and waits until the front
 * page holds more than one child. It then prints the store name, the text of each front-page block
 * and the drawer entries. Finally it renders the window's decor view into a PNG under target. The
 * texts helper walks a view tree depth-first and collects the non-empty texts of visible
 * TextViews, separated by slashes.
 */
package foodie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordalio.Foodie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import foodie.apiresponses.category.Children;
import foodie.home.HomeActivity;
import foodie.testing.AppTestRule;

/**
 * The start command (README): opens the launcher as a user opens the app, against the replacement servers, waits
 * for the front page, prints what the screen shows and writes target/start-screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Test
    public void start() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup frontPage = home.findViewById(R.id.frontPageContent);
        // The loops below start at index 1, so the first child is never counted as a block; more
        // than one child means at least one block has arrived.
        AppTestRule.waitUntil("the front page", () -> frontPage.getChildCount() > 1);

        System.out.println("Store: " + ((TextView) home.findViewById(R.id.storeName)).getText());
        System.out.println("Front page blocks: " + (frontPage.getChildCount() - 1));
        for (int i = 1; i < frontPage.getChildCount(); i++) {
            System.out.println("  " + texts(frontPage.getChildAt(i), new StringBuilder()).toString().trim());
        }
        ListAdapter drawer = ((ListView) home.findViewById(R.id.left_drawer)).getAdapter();
        System.out.print("Drawer:");
        // The null check covers a drawer list that has no adapter yet; Children entries print
        // their name, anything else its toString.
        for (int i = 0; drawer != null && i < drawer.getCount(); i++) {
            Object item = drawer.getItem(i);
            System.out.print(" | " + (item instanceof Children ? ((Children) item).getName() : item));
        }
        System.out.println();

        View screen = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the @Config qualifiers fix; a
        // zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        // Creates target when it is missing, so the output stream can open the file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // An invisible or gone view adds nothing, and neither does its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append(" / ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
