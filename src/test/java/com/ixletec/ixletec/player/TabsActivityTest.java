/*
 * Robolectric tests drive TabsActivity against local stub servers: a CompanyServer started before
 * each test on a port the system picks, and in one test a paired DesktopServer over plain HTTP.
 * Each test pushes a session into the static SessionManager, builds the activity, then polls the
 * main looper until the tab lists, which fill asynchronously, reach an expected row count. Rows
 * are compared as "title / detail" strings read back through each list's adapter. The click
 * helpers idle the main looper after acting, so posted UI work has run before the next assertion.
 * @After stops the server and removes every session so that no test inherits another's sign-in.
 */
package com.ixletec.ixletec.player;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.model.ItemType;
import com.ixletec.ixletec.player.model.PrototypeItem;
import com.ixletec.ixletec.player.widget.CustomViewPager;
import com.ixletec.protostyle.session.IxletecSession;
import com.ixletec.protostyle.session.LocalSession;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.ProtostyleServerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.CompanyServer;
import stubs.server.DesktopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabs of the signed-in session, against the company service replacement. */
@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {

    private CompanyServer company;
    private String cloud;

    @Before
    public void startServers() throws Exception {
        company = new CompanyServer(new File("stubs/data/company"));
        // Port 0 lets the system choose a free port; start returns the port actually bound.
        cloud = "127.0.0.1:" + start(company);
    }

    /**
     * Shared with the empty-listing test, which restarts the company stub on a different data
     * root.
     */
    private static int start(CompanyServer server) throws Exception {
        return server.start("127.0.0.1", 0, new File(CompanyServer.KEYSTORE), CompanyServer.KEYSTORE_PASSWORD.toCharArray());
    }

    @After
    public void stopServersAndSignOut() {
        company.stop();
        // SessionManager is static and outlives the activity, so sessions left here would leak
        // into the next test in the same JVM.
        for (Session s : SessionManager.getAllSessions()) {
            SessionManager.removeSession(s, false);
        }
    }

    /**
     * Obtains a real token from the stub's password sign-in endpoint, so the activity's later
     * requests authenticate exactly as they would after a user signs in. setup() takes the
     * activity through create, start and resume.
     */
    private static ActivityController<TabsActivity> signInAndOpenTabs(String host) throws Exception {
        IxletecSession session = new IxletecSession();
        session.setHost(host);
        session.setAuthToken(ProtostyleServerUtil.getAuthenticationToken("demo@example.com", "demo-password",
                "https://" + host + CompanyServer.PASSWORD_SIGN_IN_PATH));
        SessionManager.pushSession(session, true);
        return Robolectric.buildActivity(TabsActivity.class).setup();
    }

    /**
     * Each pass idles the main looper so results posted from background loads are delivered, then
     * sleeps 10 ms to let network threads progress; the final assert re-checks the condition so a
     * timeout fails with the message instead of returning silently.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("not reached in 20 s", condition.getAsBoolean());
    }

    private static ListView list(TabsActivity activity, int tab) {
        View page = TabsActivity.getPagerAdapter(activity).getFragment(tab).getView();
        // Null until the fragment has created its view; rows then returns an empty list, which
        // keeps waitFor polling rather than throwing.
        return page == null ? null : (ListView) page.findViewById(R.id.item_list);
    }

    /** The rows of a tab as the user reads them: "title / detail". */
    private static List<String> rows(TabsActivity activity, int tab) {
        List<String> rows = new ArrayList<>();
        ListView list = list(activity, tab);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh row on each call,
            // so reading rows never reuses on-screen views.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " / "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    private static void clickTab(TabsActivity activity, int tab) {
        // Child 0 of the sliding tabs view is the strip that holds one clickable view per tab, in
        // page order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickRow(TabsActivity activity, int tab, int row) {
        ListView list = list(activity, tab);
        // The row position is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsListTheSessionsItemsAndATapOpensThePrototype() throws Exception {
        TabsActivity activity = signInAndOpenTabs(cloud).get();
        // Tab 0 lists projects with their prototype count, tab 1 lists prototypes with their
        // project as detail, and tab 2 lists shared links.
        waitFor(() -> rows(activity, 0).size() == 1);
        assertEquals("[demo / 1 prototypes]", rows(activity, 0).toString());

        clickTab(activity, 1);
        waitFor(() -> rows(activity, 1).size() == 1);
        assertEquals("[index / demo]", rows(activity, 1).toString());
        clickRow(activity, 1, 0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProtostyleActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://" + cloud + "/demo/index.xml", player.getStringExtra(ProtostyleActivity.uriExtra));
        assertEquals("index", player.getStringExtra(ProtostyleActivity.nameExtra));

        clickTab(activity, 2);
        waitFor(() -> rows(activity, 2).size() == 1);
        assertTrue(rows(activity, 2).get(0).startsWith("xwelcome / "));
        clickRow(activity, 2, 0);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("ixletec://share/xwelcome", link.getDataString());
    }

    @Test
    public void tabsListAPairedDesktopsFolderAndATapOpensAPrototype() throws Exception {
        DesktopServer desktop = new DesktopServer(new File("stubs/data/desktop"));
        String desk = "127.0.0.1:" + desktop.start("127.0.0.1", 0);
        try {
            // Pairing POSTs a device name; the JSON reply carries the token the desktop then
            // accepts.
            HttpURLConnection pairing = (HttpURLConnection) new URL("http://" + desk + "/api/devices").openConnection();
            pairing.setDoOutput(true);
            pairing.getOutputStream().write("{\"name\":\"phone\"}".getBytes(StandardCharsets.UTF_8));
            LocalSession session = new LocalSession();
            session.setHost(desk);
            // The regex keeps only the captured value, e.g. {"token":"abc"} becomes abc; because .
            // does not match line breaks, this relies on the reply sitting on one line.
            session.setAuthToken(IOUtil.read(pairing.getInputStream()).replaceAll(".*\"token\"\\s*:\\s*\"([^\"]+)\".*", "$1"));
            SessionManager.pushSession(session, true);
            TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
            waitFor(() -> rows(activity, 0).size() == 1);
            assertEquals("[desktop / 1 prototypes]", rows(activity, 0).toString());
            // Tapping a project opens it in place: the same tab 0 list now shows the project's
            // prototypes instead of starting an activity.
            clickRow(activity, 0, 0);
            assertEquals("[index / desktop]", rows(activity, 0).toString());
            clickRow(activity, 0, 0);
            Intent player = shadowOf(activity).getNextStartedActivity();
            assertEquals(ProtostyleActivity.class.getName(), player.getComponent().getClassName());
            // The desktop session yields an http URI with no project folder, unlike the https
            // company URI.
            assertEquals("http://" + desk + "/index.xml", player.getStringExtra(ProtostyleActivity.uriExtra));
        } finally {
            desktop.stop();
        }
    }

    @Test
    public void backAndTheCurrentTabLeaveAnOpenProject() throws Exception {
        ActivityController<TabsActivity> controller = signInAndOpenTabs(cloud);
        TabsActivity activity = controller.get();
        waitFor(() -> rows(activity, 0).size() == 1);
        clickRow(activity, 0, 0);
        assertEquals("[index / demo]", rows(activity, 0).toString());
        // Back first closes the open project and restores the project list without finishing the
        // activity.
        activity.onBackPressed();
        assertEquals("[demo / 1 prototypes]", rows(activity, 0).toString());
        assertTrue(!activity.isFinishing());

        clickRow(activity, 0, 0);
        // Tapping the tab that is already selected also closes the open project; only then does
        // back finish the activity.
        clickTab(activity, 0);
        assertEquals("[demo / 1 prototypes]", rows(activity, 0).toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void itemBroadcastsUpdateTheLists() throws Exception {
        TabsActivity activity = signInAndOpenTabs(cloud).get();
        waitFor(() -> rows(activity, 1).size() == 1);
        // Added items are expected to append to tab 1 and raise the project count on tab 0 from 1
        // to 2.
        PrototypeItem added = new PrototypeItem(ItemType.USER, "extra", "Extra", "demo", null, "https://" + cloud + "/demo/extra.xml", null, 0);
        TabsActivity.broadcastItemEvent(activity, TabsActivity.ACTION_ITEM_ADDED, added);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[index / demo, Extra / demo]", rows(activity, 1).toString());
        assertEquals("[demo / 2 prototypes]", rows(activity, 0).toString());

        // The same object is re-broadcast with a new name; the row must be replaced in place, not
        // added a second time.
        added.name = "Renamed";
        TabsActivity.broadcastItemEvent(activity, TabsActivity.ACTION_ITEM_UPDATED, added);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[index / demo, Renamed / demo]", rows(activity, 1).toString());

        // Deleting removes the row and brings the project count back to 1 prototype.
        TabsActivity.broadcastItemEvent(activity, TabsActivity.ACTION_ITEM_DELETED, added);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[index / demo]", rows(activity, 1).toString());
        assertEquals("[demo / 1 prototypes]", rows(activity, 0).toString());
    }

    @Test
    public void tabStateSurvivesRecreation() throws Exception {
        ActivityController<TabsActivity> controller = signInAndOpenTabs(cloud);
        // Before recreation, tab 0 has the demo project open and tab 1 is selected.
        waitFor(() -> rows(controller.get(), 0).size() == 1);
        clickRow(controller.get(), 0, 0);
        clickTab(controller.get(), 1);
        waitFor(() -> rows(controller.get(), 1).size() == 1);

        controller.recreate();
        TabsActivity activity = controller.get();
        // The wait needs both getSavedState to return null and tab 0 to have reloaded, so the
        // assertions below run only once the restored state has been applied.
        waitFor(() -> TabsActivity.getSavedState(activity) == null && rows(activity, 0).size() == 1);
        assertEquals(1, ((CustomViewPager) activity.findViewById(R.id.tabs_pager)).getCurrentItem());
        assertEquals("[index / demo]", rows(activity, 0).toString());
    }

    @Test
    public void anEmptyListingShowsAnEmptyPage() throws Exception {
        // A data root holding only the accounts file lets sign-in succeed while every listing
        // comes back empty.
        File root = Files.createTempDirectory("empty-company").toFile();
        Files.copy(new File("stubs/data/company/accounts.properties").toPath(), new File(root, "accounts.properties").toPath());
        company.stop();
        company = new CompanyServer(root);
        TabsActivity activity = signInAndOpenTabs("127.0.0.1:" + start(company)).get();
        // Fragment 0's view already exists after setup(), so the empty text view can be taken
        // before waiting.
        TextView emptyText = (TextView) TabsActivity.getPagerAdapter(activity).getFragment(0).getView().findViewById(R.id.empty_text);
        waitFor(() -> emptyText.getText().toString().equals(activity.getString(R.string.tab_empty)));
        assertEquals(View.VISIBLE, emptyText.getVisibility());
        assertEquals(0, list(activity, 0).getAdapter().getCount());
    }
}
