/*
 * Tests SponsorActivity against the IabHelper billing class and the local NotifyServer. Each test
 * gets a freshly set-up activity, and purchases go through buy(), which waits for the toast the
 * activity shows. IabHelper.paid and the JVM proxy properties are process-wide static state, so
 * restore() must undo them before the next test.
 */
package it.talbelor.tsutag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import app.example.NotifyServer;
import com.sun.net.httpserver.HttpServer;
import it.talbelor.tsutag.utility.vending.IabHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SponsorActivityTest {
    private SponsorActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(SponsorActivity.class).setup().get();
    }

    @After
    public void restore() {
        IabHelper.paid = false;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Waits up to 100 rounds of 50 ms, about 5 s, idling the main looper each round so results
     * posted from other threads get delivered. Returns the latest toast text, or null if none
     * appeared.
     */
    private String buy(String email) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        activity.findViewById(R.id.buy_bt).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listsProductsAndEnablesBuy() {
        SpinnerAdapter adapter = ((Spinner) activity.findViewById(R.id.item)).getAdapter();
        assertEquals(2, adapter.getCount());
        // The expected order, 3D then 2D, is the insertion order of IabHelper's product table.
        // getView shows the title; getDropDownView shows the price followed by sponsot_buy_period.
        String[] titles = {"TsuTag sponsor 3D", "TsuTag sponsor 2D"}, prices = {"€2.99", "€1.99"};
        for (int i = 0; i < 2; i++) {
            TextView row = (TextView) adapter.getView(i, null, new FrameLayout(activity)).findViewById(R.id.title);
            assertEquals(titles[i], row.getText().toString());
            row = (TextView) adapter.getDropDownView(i, null, new FrameLayout(activity)).findViewById(R.id.price);
            assertEquals(prices[i] + activity.getString(R.string.sponsot_buy_period), row.getText().toString());
        }
        assertTrue(activity.findViewById(R.id.buy_bt).isEnabled());
    }

    @Test
    public void emptyEmailOrUnpaidPurchaseToasts() {
        assertEquals(activity.getString(R.string.sponsor_buy_email_empty), buy("  "));
        // ShadowToast keeps the last toast, so without this reset the second buy() would return
        // the first message at once.
        ShadowToast.reset();
        assertEquals(activity.getString(R.string.sponsor_buy_failed), buy("me@example.org"));
    }

    @Test
    public void paidPurchaseNotifiesTheServer() throws Exception {
        IabHelper.paid = true;
        HttpServer server = NotifyServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 0 lets the server take any free port. The proxy properties route the app's HTTP
        // request for the notify URL to that port.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        PrintStream stdout = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // The server prints the notification line on System.out, so stdout is captured with
        // autoflush until the purchase finishes.
        System.setOut(new PrintStream(seen, true));
        try {
            ((Spinner) activity.findViewById(R.id.item)).setSelection(1);
            assertEquals(activity.getString(R.string.sponsor_buy_success), buy("me+tag@example.org"));
        } finally {
            System.setOut(stdout);
            server.stop(0);
        }
        // URLDecoder turns a bare + into a space, so this passes only if the plus sign in the
        // email reached the server percent-encoded.
        assertTrue(seen.toString(), seen.toString().contains("type=tts2d email=me+tag@example.org"));
    }

    @Test
    public void paidPurchaseWithNoServerFails() throws Exception {
        IabHelper.paid = true;
        // Binding and then closing a socket gives a port that was free a moment ago, so the proxy
        // connection is refused and the purchase must report failure.
        ServerSocket free = new ServerSocket(0);
        free.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
        assertEquals(activity.getString(R.string.sponsor_buy_failed), buy("me@example.org"));
    }

    public static class ResultFragment extends Fragment {
        int requestCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
        }
    }

    @Test
    public void activityResultsGoToTheHelperThenSuper() {
        final int[] handled = {0};
        // Returning false means the helper did not handle the result, so the activity must pass it
        // on to super, which delivers it to the fragment.
        activity.mHelper = new IabHelper(activity, "") {
            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                handled[0] = requestCode;
                return false;
            }
        };
        ResultFragment fragment = new ResultFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "result").commitNow();
        fragment.startActivityForResult(new Intent(), 7);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The support library rewrites a fragment's request code, putting the fragment's index in
        // the upper 16 bits. The helper therefore sees 7 only in the low 16 bits, while the
        // fragment gets 7 back.
        assertEquals(7, handled[0] & 0xffff);
        assertEquals(7, fragment.requestCode);
    }
}
