/*
 * Opens the form page from the left menu and exercises the formattach actions against the test
 * backend. The tests attach a gallery picture, whose reply carries a small preview while a larger
 * file is kept for sending, attach the last known location, read and clear attachments, post the
 * form as multipart, and start a camera with a writable content URI. Helpers fake an installed app
 * for an intent, serve the picked image through the content resolver, simulate a location fix, and
 * find links and the form's fragment by scanning page HTML. The outcome of each tap is read as the
 * last URL the page's WebView loaded, the script the app ran.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/** Job 7: formattach (img with preview, geolocuser, get, unset) and the multipart post. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

    /**
     * Set anew before each test by openForm.
     */
    private ActMain activity;
    /**
     * Assigned again whenever the form is looked up, since a post reloads the content and may show
     * it in another WebView.
     */
    private WebView page;

    /** Starts the app and opens the form page from the left menu, as a user does. */
    @Before
    public void openForm() throws Exception {
        // FileProvider keeps its roots in a static cache that would outlive the last test's data directory
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Host.startBackend();
        activity = Host.launch(null).get();
        WebView menu = activity.findViewById(R.id.leftMenu);
        // The menu fills asynchronously; tapping before its HTML holds the form link would find no
        // link.
        Host.idleUntil(() -> Host.html(menu) != null && Host.html(menu).contains("/apimobile/form"));
        Host.tap(menu, link(menu, "Form"));
        // Polls until a visible content fragment shows the form, assigning page as a side effect.
        Host.idleUntil(() -> (page = formView()) != null);
    }

    @Test
    public void pictureFromGalleryRepliesWithPreviewAndIsSentAtParamSize() throws Exception {
        String reply = attachPicture();
        // Strips the "javascript:neg.formattachreply(" prefix and the trailing ");" (2
        // characters), leaving the JSON argument.
        JSONObject item = new JSONObject(reply.substring("javascript:neg.formattachreply(".length(), reply.length() - 2));
        assertEquals("img", item.getString("type"));
        String preview = item.getJSONObject("result").getString("preview");
        assertTrue(preview.startsWith("data:image/jpg;base64,"));
        // The preview is a data URL; the text after the first comma is the base64 JPEG.
        byte[] jpeg = Base64.decode(preview.substring(preview.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap shown = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // the file a post sends is sized by param.send (400x300), the preview by param.preview (80x60)
        Bitmap sent = BitmapFactory.decodeFile(form().formattach.file("photo").getPath());
        // All four sizes go into one string, so a failure shows them all; the 800x600 source keeps
        // its 4:3 ratio at both 80x60 and 400x300.
        assertEquals("80x60 400x300", shown.getWidth() + "x" + shown.getHeight() + " " + sent.getWidth() + "x" + sent.getHeight());
    }

    @Test
    public void locationRepliesWithLastKnownLocation() {
        String reply = attachLocation();
        assertTrue(reply, reply.contains("\"lat\":\"52.52\""));
        assertTrue(reply.contains("\"lng\":\"13.4\""));
        assertTrue(reply.contains("\"accuracy\":\"12.0\""));
    }

    @Test
    public void getAndUnset() {
        attachLocation();
        // After a location attach, get replies with an object holding a pos entry.
        assertTrue(tapLink("Show attachments").contains("\"pos\":{"));
        // unset replies with null, and a get afterwards replies with an empty object.
        assertEquals("javascript:neg.formattachreply(null);", tapLink("Remove attachments"));
        assertEquals("javascript:neg.formattachreply({});", tapLink("Show attachments"));
    }

    @Test
    public void postSendsAttachmentsAsMultipart() throws Exception {
        // lastFiles is static on the backend and outlives earlier tests, so it is emptied first
        // and the size check counts only this post.
        BackendServer.lastFiles = List.of();
        attachPicture();
        attachLocation();
        tapLink("Send (with attachments: multipart)");
        // The page after the post lists what the backend received; waiting for "photo: file" means
        // the multipart request arrived.
        Host.idleUntil(() -> (page = formView()) != null && Host.html(page).contains("photo: file"));

        Map<String, String> fields = BackendServer.lastFields;
        assertEquals("Hello", fields.get("title"));
        assertEquals("sent from the app", fields.get("note"));
        // The location arrives flattened into bracketed field names under pos.
        assertEquals("52.52", fields.get("pos[lat]"));
        assertEquals("13.4", fields.get("pos[lng]"));
        assertEquals("12.0", fields.get("pos[accuracy]"));
        assertEquals(1, BackendServer.lastFiles.size());
        assertEquals("photo", BackendServer.lastFiles.get(0).field());
        assertTrue(BackendServer.lastFiles.get(0).fileName().endsWith("_resized.jpg"));
        assertTrue(BackendServer.lastFiles.get(0).size() > 0);
        // No resized copy may stay in the cache directory after the post; a null from listFiles
        // counts as none.
        File[] left = activity.getCacheDir().listFiles((dir, name) -> name.endsWith("_resized.jpg"));
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void cameraWritesThePictureThroughAContentUri() {
        // With a camera app installed the chooser lists it, and item 0 picks it.
        install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "org.example.camera", "Camera");
        tapLink("Attach a picture");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output extra must be a content URI, and the write-permission flag lets the camera
        // app write the picture into it.
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    }

    /** An app that the intent resolves to is installed. */
    private void install(Intent intent, String packageName, String label) {
        // Builds the entry the package manager returns for the intent: package, activity name,
        // application info and a label for the chooser.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = packageName;
        app.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** A gallery app is installed; the user picks it in the chooser and it returns an image. */
    private String attachPicture() throws Exception {
        install(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "org.example.gallery", "Gallery");
        Uri image = Uri.parse("content://org.example.gallery/images/1");
        // The gallery's image is an 800x600 PNG in the files directory; the resolver shadow opens
        // a fresh stream on it for each read of the content URI.
        File png = new File(activity.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(image, () -> {
            try {
                return new FileInputStream(png);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });

        tapLink("Attach a picture");
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Picks the gallery as the chooser's first item; the started intent is then checked and
        // answered below.
        shadowOf(chooser).clickOnItem(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        // Hands the image URI back as the gallery's result, as a real pick would.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(image));
        // The reply comes after the image is decoded and scaled, so the helper waits until the
        // page has loaded the reply script.
        Host.idleUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:neg.formattachreply("));
        return shadowOf(page).getLastLoadedUrl();
    }

    /** The device knows where it is; the app has the location permission. */
    private String attachLocation() {
        // The permission is granted before the fix is simulated, so the attach action can read the
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.4);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return tapLink("Attach my location");
    }

    /** Taps the page's link with that text; returns the script the app ran in the page. */
    private String tapLink(String text) {
        Host.tap(page, link(page, text));
        // The last URL the page loaded is the reply script that the tap produced.
        return shadowOf(page).getLastLoadedUrl();
    }

    private static String link(WebView view, String text) {
        // Matches an anchor with a single-quoted href followed directly by the text; the text is
        // quoted, so the parentheses and colon in "Send (with attachments: multipart)" match
        // literally.
        Matcher m = Pattern.compile("href='([^']+)'>" + Pattern.quote(text) + "<").matcher(Host.html(view));
        // The link text is the failure message, which names a missing link.
        assertTrue(text, m.find());
        return m.group(1);
    }

    /** The content fragment on screen showing the form page, and its WebView. */
    private FrgContent form() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Several content fragments may exist, so only visible ones with a WebView are
            // checked.
            if (f instanceof FrgContent && f.isVisible() && ((FrgContent) f).webContent != null) {
                String html = Host.html(((FrgContent) f).webContent);
                // The form page is recognised by its "Attach a picture" link.
                if (html != null && html.contains("Attach a picture")) return (FrgContent) f;
            }
        }
        return null;
    }

    private WebView formView() {
        // Returns null until a fragment shows the form, which lets callers poll with it.
        return form() == null ? null : form().webContent;
    }
}
