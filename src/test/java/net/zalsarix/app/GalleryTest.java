/*
 * Robolectric tests of the gallery screen, each opening ActGallery with an intent whose extras
 * name either a backend list (uri) or one image (img). A page offset and any img_start entry
 * choose the first page shown. The tests wait on the main looper while images and lists load on
 * real threads. They then check the page counter, caption and source lines, the decoded bitmap,
 * the tap that animates the bars, and the retry/close dialog after a failed load. Helpers read the
 * current pager page through its fragment tag.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Builds the launch intent with fixed title "Red" and empty source; setup() takes the activity
     * through create, start and resume before returning it, and null arguments are put as null
     * extras.
     */
    private static ActGallery open(String uri, String img, String offset) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActGallery.class)
                .putExtra("uri", uri).putExtra("img", img).putExtra("title", "Red").putExtra("source", "").putExtra("offset", offset);
        return Robolectric.buildActivity(ActGallery.class, intent).setup().get();
    }

    private static String text(ActGallery a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The current page's image view. */
    private static ImageView image(ActGallery a) {
        int pos = ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem();
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // so this finds the fragment of the current item. It throws if that page's fragment or
        // view does not exist yet.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + pos).getView().findViewById(R.id.image);
    }

    @Test
    public void thumbsFromBackendFillPager() throws Exception {
        // startBackend also sets the app's base URL, so the relative uri below resolves against
        // the local server.
        Host.startBackend();
        // Offset "1" picks the second of the list's three entries, which is why the counter reads
        // "2/3" and the caption is the green entry's.
        ActGallery a = open("/apimobile/gallery", null, "1");
        // The list arrives on a background thread, so the title changes only after the looper has
        // run its result.
        Host.idleUntil(() -> "2/3".equals(text(a, R.id.title)));
        assertEquals("Gallery from the backend", ShadowToast.getTextOfLatestToast());
        assertEquals("green", text(a, R.id.img_txt));
        assertEquals("images/green.png", text(a, R.id.img_source));
        // The bitmap is fetched separately from the list, so it is awaited on its own before its
        // width is read.
        Host.idleUntil(() -> image(a).getDrawable() != null);
        assertEquals(32, ((BitmapDrawable) image(a).getDrawable()).getBitmap().getWidth());

        // A down and an up at the same point 50 ms apart make a tap on the image, which starts an
        // animation on the top bar.
        image(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image(a).dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertNotNull(a.findViewById(R.id.rlTop).getAnimation());
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The counter follows the pager position: index 2 of three entries reads "3/3".
        assertEquals("3/3", text(a, R.id.title));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rlBottom).getVisibility());
    }

    @Test
    public void singleImageShowsAtOnce() throws Exception {
        String base = Host.startBackend();
        // With no uri, img alone makes a one-page gallery; the title extra becomes the caption,
        // and the empty source extra hides the source line.
        ActGallery a = open(null, base + "/images/red.png", null);
        // The counter is set during setup, without any wait, because no list has to be fetched.
        assertEquals("1/1", text(a, R.id.title));
        assertEquals("Red", text(a, R.id.img_txt));
        assertEquals(View.GONE, a.findViewById(R.id.img_source).getVisibility());
        // Only the bitmap still loads in the background; the null check on image() covers the
        // moment before the page view exists.
        Host.idleUntil(() -> image(a) != null && image(a).getDrawable() != null);
    }

    /** An entry with img_start "1" wins over the offset; img_desc stands in for an absent img_txt only. */
    @Test
    public void imgStartWinsOverOffset() throws Exception {
        Host.startBackend();
        // Offset "0" would pick the first entry, but the list's entry marked img_start wins, so
        // the counter ends at "2/2".
        ActGallery a = open("/apimobile/gallerystart", null, "0");
        Host.idleUntil(() -> "2/2".equals(text(a, R.id.title)));
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(0);
        // Going back to the first entry shows no caption view at all.
        assertEquals(View.GONE, a.findViewById(R.id.img_txt).getVisibility());
    }

    @Test
    public void failedLoadOffersRetryAndClose() throws Exception {
        Host.startBackend();
        // The backend serves nothing at this path, so the list load fails and the error dialog
        // appears.
        ActGallery a = open("/apimobile/none", null, null);
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button retries; the retry fails again and brings up a second dialog, which
        // is what the next wait looks for.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != first);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
