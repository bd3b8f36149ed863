// Stand-in for the phone: Robolectric is the app's Android host here. It starts the two services' stand-in,
// opens the app as the user does, holds a BookTag to it and prints what the screen shows and what was recorded.
// Run by the README's start command (mvn test -Dtest=Phone ...); no test, so plain mvn test leaves it out.
package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import uk.ac.evvibex.uwlstudentapp.education.ScanActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static final byte[] UID = {(byte) 0xA1, (byte) 0xB2, 0x0C, (byte) 0xD4, 0x05, 0x16, 0x04, (byte) 0xE0};

    @Test
    public void start() throws Exception {
        LibraryServer server = serve();
        try {
            nfc(System.getProperty("nfc", "on"));
            ActivityController<? extends Activity> phone = launch(System.getProperty("link"));
            Activity activity = phone.get();
            View button = cancelButton(activity);
            System.out.println("Screen: " + (button == null ? "no button" : "button " + ((TextView) button).getText()));
            BookTag tag = null;
            if (System.getProperty("tag") != null) {
                String afi = System.getProperty("tag");
                String book = System.getProperty("book", "BOOK-0001");
                tag = afi.equals("other") ? new BookTag(UID, 0, book, false)
                        : new BookTag(UID, Integer.parseInt(afi, 16), book, true);
                hold(phone, tag);
            }
            if ("cancel".equals(System.getProperty("press")) && button != null) {
                button.performClick();
            } else if ("back".equals(System.getProperty("press"))) {
                activity.onBackPressed();
            }
            settle(server, 0);
            server.records.forEach(record -> System.out.println("Recorded: " + record));
            if (tag != null) {
                System.out.println("Tag AFI afterwards: " + String.format("%02X", tag.afi));
            }
            messages().forEach(message -> System.out.println("Message shown: " + message));
            System.out.println("Activity finished: " + activity.isFinishing());
        } finally {
            server.stop();
        }
    }

    /** Starts the services' stand-in and points the app's settings at it. */
    public static LibraryServer serve() throws Exception {
        LibraryServer server = new LibraryServer();
        System.setProperty("checkout.url", server.url(LibraryServer.CHECKOUT));
        System.setProperty("profiles.url", server.url(LibraryServer.PROFILES));
        return server;
    }

    /** The phone's NFC: on, off or absent. */
    public static void nfc(String mode) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(!mode.equals("absent"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, !mode.equals("absent"));
        if (!mode.equals("absent")) {
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(mode.equals("on"));
        }
    }

    /** Opens a deep link as the phone does, through the manifest's filters; with none, opens ScanActivity bare. */
    public static ActivityController<? extends Activity> launch(String link) throws ClassNotFoundException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class);
        Class<? extends Activity> target = ScanActivity.class;
        if (link != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalArgumentException("No activity handles " + link);
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            target = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        }
        return Robolectric.buildActivity(target, intent).setup();
    }

    /** Holds a tag to the phone: the tag discovered intent of the foreground dispatch. */
    public static void hold(ActivityController<? extends Activity> phone, BookTag tag) {
        phone.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag));
    }

    /** Waits, at most about 10 s, for the profile service to answer past its first `before` exchanges. */
    public static void settle(LibraryServer server, long before) throws InterruptedException {
        await(() -> server.profileExchanges() > before);
        for (int i = 0; i < 10; i++) {  // lets the app handle the answer on its main thread
            idle();
        }
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(20);
    }

    /** The screen's Cancel button, or null where the activity closed before showing it. */
    public static View cancelButton(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildCount() == 0 ? null : ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Every message shown: the app's own toasts carry a TextView, plain ones their text. */
    public static List<String> messages() {
        List<String> shown = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View view = toast.getView();
            shown.add(view instanceof ViewGroup ? ((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString()
                    : ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        return shown;
    }
}
