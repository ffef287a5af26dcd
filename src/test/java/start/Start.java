/*
 * Resolves the launcher activity through the package manager, drives it through Robolectric's
 * setup lifecycle and advances the main looper's clock so posted work runs before the view tree is
 * printed. It then feeds a synthetic drag through the activity's dispatchTouchEvent, advances the
 * clock again and prints the same decor view a second time, so the two listings can be compared.
 * print walks the tree depth first and drops any view that is not VISIBLE together with its
 * children, while resourceName turns a view id into its entry name.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * The start, run by the README's start command: plays the device's part. It launches the launcher
 * activity that the manifest names, as a device would, lets it run and prints the text that the
 * screen shows, view by view.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match and throws IndexOutOfBoundsException if no activity in this
        // package answers MAIN with the LAUNCHER category.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() runs create, start, postCreate, resume and visible, so the window is attached
        // and laid out before it is read.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // Ten steps of 100 ms give one simulated second for delayed posts, such as loading or
        // animations, to run.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        System.out.println("== " + activity.getTitle() + " (" + info.activityInfo.name + ")");
        print(activity.getWindow().getDecorView(), "");

        // A finger swiped in from the left edge, as a user opens a side drawer.
        View screen = activity.getWindow().getDecorView();
        // Width and height come from the layout that setup gave the decor view; if the width is
        // zero, the move loop runs no step.
        int y = screen.getHeight() / 2;
        long time = SystemClock.uptimeMillis();
        // An x of 1 puts the touch at the very left edge, and every event shares this down time,
        // which ties them into one gesture.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, y, 0));
        // With a screen 1080 pixels wide this sends moves at 20, 40 and so on up to 540, which is
        // 27 moves, each 16 ms after the last, about one frame.
        for (int x = 20; x <= screen.getWidth() / 2; x += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            activity.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts at half the width even when the last move stopped short of it by less
        // than 20 pixels.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, screen.getWidth() / 2, y, 0));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        System.out.println("== after a swipe from the left edge");
        print(screen, "");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Ids of zero or less, such as View.NO_ID, get no name lookup.
        String id = view.getId() > 0 ? resourceName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views with neither an id nor text print no line, but their children are still printed,
        // one indent deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String resourceName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            // An id missing from the resources, as a generated one is, prints without a name
            // instead of failing the run.
            return "";
        }
    }
}
