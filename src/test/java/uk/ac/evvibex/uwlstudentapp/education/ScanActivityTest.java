/*
 * Robolectric tests that drive ScanActivity the way a user would, through the Phone helpers,
 * against a LibraryServer on loopback that the app reaches through the checkout.url and
 * profiles.url system properties. Each test starts a fresh server with NFC on, so loans persist
 * between scans within one test but not across tests. scan() launches the deep link, delivers the
 * tag-discovered intent and then waits for a new profile-service exchange before returning the
 * activity. The assertions read the server's exchange log and its recorded profile requests, and
 * the last entry of each belongs to the most recent scan.
 */
package uk.ac.evvibex.uwlstudentapp.education;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

import stubs.BookTag;
import stubs.LibraryServer;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanActivityTest.ShadowTagConnection.class)
public class ScanActivityTest {
    /**
     * The checkout UserIdentifier must begin with this student ID (see checksBookOutAndMarksTag).
     */
    private static final String LINK = "studentapp://scan?studentId=21345678";
    private LibraryServer server;

    @Before
    public void startServices() throws Exception {
        server = Phone.serve();
        Phone.nfc("on");
        // The counter is static and outlives each test, so it is reset here; each test's final
        // check of zero then covers only the connections that test made.
        ShadowTagConnection.open = 0;
    }

    @After
    public void stopServices() {
        server.stop();
    }

    /** Opens the link, holds the tag to the phone if there is one, and waits for the result to be recorded. */
    private ScanActivity scan(String link, BookTag tag) throws Exception {
        // This is counted before the launch so that settle waits for an exchange made by this scan
        // rather than an earlier one. For example, a second scan in the same test passes 1 and
        // returns once a second exchange is logged, or after about 10 s.
        long before = server.profileExchanges();
        ActivityController<? extends Activity> phone = Phone.launch(link);
        if (tag != null) {
            Phone.hold(phone, tag);
        }
        Phone.settle(server, before);
        return (ScanActivity) phone.get();
    }

    /** Robolectric's tag connection, counting those that the app leaves open. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class ShadowTagConnection extends ShadowBasicTagTechnology {
        /**
         * Net count of open connections. close() lowers it only while isConnected() reports a
         * connection, so a close that finds none leaves the count unchanged.
         */
        static int open;

        @Override
        @Implementation
        protected void connect() throws IOException {
            open++;
            super.connect();
        }

        @Override
        @Implementation
        protected void close() {
            if (isConnected()) {
                open--;
            }
            super.close();
        }
    }

    /** Threads of the executors that the app starts, still alive. */
    private static long workers() {
        // Executors' default thread factory names its threads "pool-N-thread-M". Comparing the
        // count before and after a scan therefore shows whether the app's executor threads have
        // ended.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    private String lastExchange() {
        return server.exchanges.get(server.exchanges.size() - 1);
    }

    private String lastRecorded() {
        // records holds only requests that carried a studentID other than "null", so this reads
        // the latest of those.
        return server.records.get(server.records.size() - 1).get("message").getAsString();
    }

    @Test
    public void opensFromDeepLinkReadyToScan() throws Exception {
        ActivityController<? extends Activity> phone = Phone.launch(LINK);
        View cancel = Phone.cancelButton(phone.get());
        assertTrue(phone.get() instanceof ScanActivity);
        assertEquals("Cancel", ((TextView) cancel).getText().toString());
        assertTrue(Phone.messages().get(0).startsWith("Place your mobile device on the back cover of the book"));
        assertSame(phone.get(), shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).getEnabledActivity());
    }

    @Test
    public void startErrorsAreRecordedAndClose() throws Exception {
        // A null link makes Phone.launch start ScanActivity bare. The server answers
        // {"success":false} and keeps nothing, which is why this check reads lastExchange rather
        // than lastRecorded.
        assertTrue(scan(null, null).isFinishing());
        assertTrue(lastExchange().contains("Error:No deep link data found.") && lastExchange().endsWith("{\"success\":false}"));
        assertTrue(Phone.messages().contains("Checkout failed. Try again."));
        // "off" keeps the adapter but disables it. "absent" also removes the NFC hardware and the
        // system feature.
        Phone.nfc("off");
        assertTrue(scan(LINK, null).isFinishing());
        assertTrue(lastRecorded().startsWith("Error:NFC is disabled."));
        Phone.nfc("absent");
        assertTrue(scan(LINK, null).isFinishing());
        assertEquals("Error:NFC is not supported on this device.", lastRecorded());
    }

    @Test
    public void checksBookOutAndMarksTag() throws Exception {
        // The tag starts with AFI 0x07, and the test expects the app to rewrite it to 0xCC.
        BookTag tag = new BookTag(Phone.UID, 0x07, "BOOK-0001", true);
        long workers = workers();
        ScanActivity activity = scan(LINK, tag);
        Phone.await(() -> workers() <= workers);
        assertTrue(workers() <= workers);
        assertEquals((byte) 0xCC, tag.afi);
        // Base64.DEFAULT turns the 32 tag bytes into 44 characters plus a trailing newline. The
        // exchange log holds the JSON text, where that newline appears as the escape \n.
        assertTrue(server.exchanges.get(0).contains("\"UserIdentifier\":\"21345678"
                + Base64.encodeToString(tag.blocks, Base64.DEFAULT).replace("\n", "\\n") + "\""));
        assertEquals("Book checked out successfully", lastRecorded());
        assertEquals("BOOK-0001", server.records.get(0).get("ItemIdentifier").getAsString());
        assertTrue(activity.isFinishing());
        // Bytes are printed in array order, high nibble first, so {A1, B2, 0C, ...} gives
        // "A1B20CD4051604E0".
        assertEquals("A1B20CD4051604E0", activity.bytesToHex(Phone.UID));

        // The same tag now carries the AFI written by the first scan.
        scan(LINK, tag);
        assertEquals("Error: Book already checked out.", lastRecorded());
        BookTag silent = new BookTag(Phone.UID, 0x07, "BOOK-0005", true);
        silent.answers = false;
        scan(LINK, silent);
        assertEquals("Error:Your book has not checked out, please try again.", lastRecorded());
        // Every connection these scans opened, including the one that got no answer, must have
        // been closed.
        assertEquals(0, ShadowTagConnection.open);
    }

    @Test
    public void checksDeskIssuedBookInUntilNoRenewalsLeft() throws Exception {
        BookTag tag = new BookTag(Phone.UID, 0xC2, "BOOK-0002", true);
        // The server traces these three scans as a new loan, then its single renewal, then
        // NO_MORE_RENEWALS.
        scan(LINK, tag);
        assertEquals("Book checked in successfully", lastRecorded());
        scan(LINK, tag);
        scan(LINK, tag);
        assertEquals("Error: Book already checked out..", lastRecorded());
        assertEquals(0, ShadowTagConnection.open);
    }

    @Test
    public void refusesUnknownBookAndMissingStudent() throws Exception {
        // An empty identifier leaves every block zero. The server cuts the item at the first NUL,
        // gets an empty item and answers ITEM_NOT_FOUND.
        scan(LINK, new BookTag(Phone.UID, 0x07, "", true));
        assertEquals("APIError: ITEM_NOT_FOUND", lastRecorded());
        assertTrue(scan("studentapp://scan", new BookTag(Phone.UID, 0x07, "BOOK-0003", true)).isFinishing());
        assertEquals("Student ID is missing in the deep link. Please try again", lastRecorded());
    }

    @Test
    public void refusesTagWithoutNfcV() throws Exception {
        ActivityController<? extends Activity> phone = Phone.launch(LINK);
        Phone.hold(phone, new BookTag(Phone.UID, 0x07, "BOOK-0004", false));
        // A fixed sleep is used because no exchange is expected; settle would wait out its whole
        // timeout.
        Thread.sleep(200);
        assertTrue(Phone.messages().contains("This NFC tag is not compatible."));
        assertTrue(server.exchanges.isEmpty());
    }

    @Test
    public void cancelAndBackAreRecordedAndClose() throws Exception {
        ActivityController<? extends Activity> phone = Phone.launch(LINK);
        Phone.cancelButton(phone.get()).performClick();
        // The second argument counts the profile exchanges already made: 0 here, and 1 after the
        // cancel.
        Phone.settle(server, 0);
        assertTrue(phone.get().isFinishing());
        phone = Phone.launch(LINK);
        phone.get().onBackPressed();
        Phone.settle(server, 1);
        assertTrue(phone.get().isFinishing());
        assertEquals(2, server.records.stream().filter(r -> r.get("message").getAsString().equals("cancel_button")).count());
    }
}
