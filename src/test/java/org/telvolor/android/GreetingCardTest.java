package org.telvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telvolor.android.AccountJobsTest.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.telvolor.AppHost;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.common.Defs;
import org.telvolor.data.CardInfo;
import org.telvolor.data.Pebble;
import org.telvolor.utils.StringUtil;
import org.telvolor.widget.LinearListView;

/** Sending a greeting card for a pebble's photo. */
@RunWith(RobolectricTestRunner.class)
public class GreetingCardTest {
    /**
     * Replaced in every setUp by the implementation returned from AppHost.start, cast so its
     * account and greeting-card services can be called directly.
     */
    private ServiceCenterImpl center;

    @Before
    public void setUp() throws Exception {
        center = (ServiceCenterImpl) AppHost.start();
        // Registers the stub provider under the "contacts" authority, so the people/N URIs handed
        // back by pick resolve to Contacts.query.
        Robolectric.buildContentProvider(Contacts.class).create("contacts");
    }

    @After
    public void tearDown() {
        // Stopping the host after each test lets the next setUp start a fresh service center.
        AppHost.stop();
    }

    @Test
    public void aCardForAPebblesPhotoReachesTheServer() {
        String name = AccountJobsTest.name("card");
        // Signup runs asynchronously and its callback is ignored. The 10 s wait on isLogined
        // ensures the sender name is known before the card opens.
        center.getAccountService().signup(name, "secret", name + "@example.com", (k, v) -> { });
        assertTrue(AppHost.waitFor(center.getAccountService()::isLogined, 10000));
        Pebble pebble = SyncJobsTest.post(center, "Rex - Walk").pebble;
        PostGreetingCard card = open(new CardInfo(pebble, pebble.medias().get(0), null));
        // With an account logged in, row 1 shows the account name as plain text, unlike the
        // editable sender row in the second test.
        assertEquals(name, field(row(card, 1), android.R.id.text1));

        // Contact 7 is the stub contact that has an e-mail; the returned address is later hashed
        // to look up the cards sent to it.
        String bob = pick(card, 7);
        assertEquals("Bob", field(row(card, 3), android.R.id.text1));
        ((TextView) card.findViewById(R.id.message)).setText("Happy walks!");
        ((CheckBox) card.findViewById(R.id.cc_to_sender)).setChecked(true);
        // Sending completes in the background, so the test waits for the success alert, dismisses
        // it, and only then expects the activity to finish.
        card.findViewById(R.id.btn_ok).performClick();
        assertTrue(AppHost.waitFor(() -> message().equals(text(R.string.greeting_card_send_success)), 10000));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(AppHost.waitFor(card::isFinishing, 2000));

        AtomicReference<List<CardInfo>> sent = new AtomicReference<List<CardInfo>>();
        // The list is requested with the MD5 of the picked e-mail, and the callback stores it for
        // the wait below.
        center.getGreetingCardService().topList(StringUtil.MD5Encode(bob), (k, cards) -> sent.set(cards));
        assertTrue(AppHost.waitFor(() -> sent.get() != null, 10000));
        // The first returned card must carry both the typed message and the URL of the pebble's
        // first media.
        assertEquals("Happy walks!", sent.get().get(0).message());
        assertEquals(pebble.medias().get(0).url(), sent.get().get(0).url());

        // Another sender's list is fetched, not the one held from Bob.
        String nobody = StringUtil.MD5Encode("nobody@example.com");
        AtomicReference<String> fetched = new AtomicReference<String>();
        // The call must return null, and the callback's key must equal the new hash. The wait
        // fails after 10 s if the key is never set or differs.
        assertNull(center.getGreetingCardService().topList(nobody, (k, cards) -> fetched.set(k)));
        assertTrue(AppHost.waitFor(() -> nobody.equals(fetched.get()), 10000));
    }

    @Test
    public void theFormChecksSenderRecipientsAndEmails() {
        Pebble pebble = SyncJobsTest.post(center, "Max - Fetch").pebble;
        PostGreetingCard card = open(new CardInfo(pebble, pebble.medias().get(0), null));
        assertEquals(R.id.recipient_edit, row(card, 1).getId()); // no stored sender: the row is edited

        // Pressing OK on an empty form must do two things: flag the sender name field and raise
        // the no-recipient alert.
        card.findViewById(R.id.btn_ok).performClick();
        assertEquals(text(R.string.greeting_card_invalid_sender_name), ((TextView) row(card, 1).findViewById(R.id.name)).getError().toString());
        assertEquals(text(R.string.greeting_card_no_recipient), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The alert's positive button starts the contact picker; idling lets that start be
        // recorded before it is read.
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

        pick(card, 8); // Carol has no e-mail address
        ((TextView) row(card, 1).findViewById(R.id.name)).setText("Ann");
        ((TextView) row(card, 1).findViewById(R.id.email)).setText("ann@example.com");
        // With a valid sender and a recipient lacking an e-mail, sending must stop on the
        // recipient. Row 3 turns into an edit row with the invalid-email error, and the activity
        // stays open.
        card.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(R.id.recipient_edit, row(card, 3).getId());
        assertEquals(text(R.string.greeting_card_invalid_email), ((TextView) row(card, 3).findViewById(R.id.email)).getError().toString());
        assertFalse(card.isFinishing());
    }

    // helpers

    private static PostGreetingCard open(CardInfo info) {
        // setup() runs the activity through create, start and resume with the card info extra; the
        // idle that follows lets the list build its rows.
        PostGreetingCard card = Robolectric.buildActivity(PostGreetingCard.class,
                new Intent(Defs.POST_GREETING_CARD).putExtra(PostGreetingCard.CARD_INFO, info)).setup().get();
        idle();
        return card;
    }

    /** The row at an adapter position: 1 the sender, 3.. the recipients, then "add a recipient". */
    private static android.view.View row(PostGreetingCard card, int position) {
        // The adapter's items are the row views themselves, so the cast yields the row on screen.
        return (android.view.View) ((LinearListView) card.findViewById(R.id.list)).getAdapter().getItem(position);
    }

    private static String field(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps "add a recipient" and picks a contact of the stub provider; returns its e-mail. */
    private static String pick(PostGreetingCard card, int contact) {
        LinearListView list = (LinearListView) card.findViewById(R.id.list);
        // The add row is taken as the third item from the end, so its index moves as recipients
        // are added. For example, with 6 items it is position 3.
        int add = list.getAdapter().getCount() - 3;
        row(card, add).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(card).getNextStartedActivityForResult();
        assertNotNull(picker);
        // The result is delivered against the very intent the activity started, which routes the
        // picked people/N URI to the activity's result handling.
        shadowOf(card).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://contacts/people/" + contact)));
        idle();
        // Maps contact ids 7 and 8 onto EMAILS indexes 0 and 1; any other id runs outside the
        // array.
        return Contacts.EMAILS[contact - 7];
    }

    /** Runs the main looper past LinearListView's 100 ms rebuild delay. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private static String message() {
        // Yields the message only when the latest dialog is an AlertDialog and an empty string
        // otherwise, so polling waits never hit a failed cast while no alert is up.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()) : "";
    }

    /** The old contacts provider, holding Bob (7, with an e-mail) and Carol (8, without). */
    public static class Contacts extends ContentProvider {
        /**
         * Indexed by contact id minus 7, the same offset pick uses.
         */
        static final String[] NAMES = {"Bob", "Carol"};
        static final String[] EMAILS = {"bob@example.com", null};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] cols, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as its columns; addRow throws if a row's
            // length differs from the projection's.
            MatrixCursor c = new MatrixCursor(cols);
            // A people/N path answers one row of id and name. Every other path answers a single
            // row for contact 7 with its e-mail, so e-mail lookups only ever find that one
            // address.
            if (uri.getPath().startsWith("/people/")) {
                // parseInt throws on a non-numeric last segment, and ids outside 7..8 run outside
                // NAMES.
                int id = Integer.parseInt(uri.getLastPathSegment());
                c.addRow(new Object[] {id, NAMES[id - 7]});
            } else {
                c.addRow(new Object[] {7, 1, EMAILS[0]});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
