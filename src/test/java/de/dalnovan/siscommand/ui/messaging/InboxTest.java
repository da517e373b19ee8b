/*
 * Tests the messaging screens against a MessagingFixture whose local server serves a folder of
 * messages: the messages tab, a message's detail, its images in a gallery, the channel filter,
 * swipe deletion, pull to refresh and the channel list. Before each test the fixture fetches an
 * update, the main screen opens with the framework marked initialised, and the message list is
 * found inside the tab's child fragments. After each test the library is released and the server
 * stopped. Rows are read by laying the list out at a fixed 480 by 800 first. Loading that runs off
 * the main thread is awaited by bounded polls that idle the main looper between tries.
 */
package de.dalnovan.siscommand.ui.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.SISService;
import de.dalnovan.siscommand.activities.GalleryActivity;
import de.dalnovan.siscommand.fragments.ChannelsFragments;
import de.dalnovan.siscommand.helpers.TouchImageView;
import de.dalnovan.siscommand.helpers.UtilsHelpers;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.sisframework.SISApplication;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.sfl.messaging.MessagingFixture;
import de.dalnovan.sisframework.utils.SISInitializationListenersHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** The messages tab of the main screen, a message's detail and its images full screen. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private MessagingFixture m;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void startMainScreen() throws Exception {
        m = new MessagingFixture("server-messaging");
        // The messages are fetched before the main screen exists, so the list shows them on its
        // first load.
        m.update();
        main = startMain(m);
        // MessageListFragment is a child of whatever fragment sits in content_main, which is what
        // fragment() searches.
        list = (RecyclerView) fragment(main, MessageListFragment.class).getView().findViewById(R.id.rv_reports);
    }

    /**
     * The library and the framework are process-wide: the next test's would otherwise share this
     * test's leftovers (its server answering a late update, taken in by this library).
     */
    @After
    public void stopFramework() {
        m.library.release();
        m.framework.server.stop();
    }

    @Test
    public void tappingAMessageShowsItWithItsImagesAndMarksItRead() throws Exception {
        // Both messages in list order; the first is still unread, so its badge is shown.
        assertEquals(List.of("Road closed", "Concert"), titles(list));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_new_message_badge).getVisibility());

        // The click starts MessageDetailActivity, which is then built from that started intent.
        row(list, 0).performClick();
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Road closed", text(detail.findViewById(R.id.tv_message_title)));
        // The date's format is not pinned down; only the year is checked.
        assertTrue(text(detail.findViewById(R.id.tv_message_date)).contains("2024"));
        assertEquals("The bridge is closed today.", text(detail.findViewById(R.id.tv_message_body)));
        // Opening the detail marks the message read in the library.
        assertTrue(m.library.getBroadcastMessage("b1").isRead());
        ViewPager images = detail.findViewById(R.id.vp_message_images);
        ImageView image = images.getChildAt(0).findViewById(R.id.imageview);
        // loaded waits up to about 5 s; 8 is the pixel width of the bitmap the server's image
        // decodes to.
        assertEquals(8, loaded(image).getWidth());
        // On the third image the pager drops the first page, and back again.
        images.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        images.setCurrentItem(0);
        ShadowLooper.idleMainLooper();

        // The click on the image starts GalleryActivity, built from the intent the detail started.
        image.performClick();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        View page = ((ViewPager) gallery.findViewById(R.id.pager)).getChildAt(0);
        assertEquals(8, loaded((TouchImageView) page.findViewById(R.id.imageview)).getWidth());
        // The gallery page shows the image's caption under it.
        assertEquals("The bridge", text(page.findViewById(R.id.captionView)));
    }

    @Test
    public void theMessagesTabShowsItsPagesAgainAfterAnotherTab() {
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(R.id.action_settings);
        ShadowLooper.idleMainLooper();
        navigation.setSelectedItemId(R.id.action_messages);
        ShadowLooper.idleMainLooper();
        // After another tab, the messages pager holds its two page views again.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vp_message_report)).getChildCount());
    }

    @Test
    public void theChannelFilterNarrowsTheListToTheChosenChannels() {
        // The filter is an options menu item that opens a PopupMenu; All is checked before any
        // choice.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_filter));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(item(popup, "All").isChecked());

        // Calls the popup's listener as a tap on the Events item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item(popup, "Events"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Concert"), titles(list));
        // The one row left is labelled with its channel.
        assertEquals("Events", text(row(list, 0).findViewById(R.id.tv_track_list_item_channel)));

        // Each opening of the filter builds the popup again from the selection.
        shadowOf(main).clickMenuItem(R.id.action_filter);
        popup = ShadowPopupMenu.getLatestPopupMenu();
        // The rebuilt popup has the last choice checked.
        assertTrue(item(popup, "Events").isChecked());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item(popup, "All"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Road closed", "Concert"), titles(list));
    }

    @Test
    public void swipingAMessageAwayDeletesItAndPullingRefreshesTheList() throws Exception {
        // Concert is the second row; the drag starts at its vertical middle and moves 380 px left,
        // from x 400 to x 20.
        View concert = row(list, 1);
        drag(list, concert.getTop() + concert.getHeight() / 2f, -380, 0);
        assertEquals(List.of("Road closed"), titles(list));
        // The swipe deletes the message from the library, not only from the list.
        assertNull(m.library.getBroadcastMessage("b2"));

        // Removed elsewhere; the list learns it when pulled down.
        m.library.removeMessage(m.library.getBroadcastMessage("b1"));
        SwipeRefreshLayout pull = (SwipeRefreshLayout) list.getParent();
        // Dragging 600 px down from y 20 over the refresh layout starts a refresh.
        drag(pull, 20, 0, 600);
        assertTrue(pull.isRefreshing());
        // The widget calls its listener when its spinner animation ends, which only drawing runs.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        ShadowLooper.idleMainLooper();
        // After the listener reloads, the spinner is off and the list is empty, because both
        // messages are gone.
        assertEquals(false, pull.isRefreshing());
        assertEquals(List.of(), titles(list));
    }

    @Test
    public void theChannelListShowsUnreadCountsAndATappedChannelOpensTheMessages() throws Exception {
        // With b1 read, News shows no badge, while Events, the tab title and its single unread
        // message show 1.
        m.library.markMessageAsRead(m.library.getBroadcastMessage("b1"));
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, ChannelsFragments.getInstance()).commitNow();
        RecyclerView channels = ChannelsFragments.getInstance().getView().findViewById(R.id.my_recycler_view);
        // Polls up to 100 times, 50 ms apart, about 5 s, until both channels are loaded.
        for (int i = 0; i < 100 && channels.getAdapter().getItemCount() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("News", text(row(channels, 0).findViewById(R.id.channelName)));
        assertEquals(View.GONE, row(channels, 0).findViewById(R.id.unreadBadgeLayout).getVisibility());
        assertEquals("Events", text(row(channels, 1).findViewById(R.id.channelName)));
        assertEquals("1", text(row(channels, 1).findViewById(R.id.textunread)));
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        assertEquals("Messages (1)", navigation.getMenu().findItem(R.id.action_messages).getTitle().toString());

        row(channels, 1).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping a channel puts MessageReportHolderFragment into content_main.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof MessageReportHolderFragment);
    }

    /** The main screen as it opens once the app is activated and its framework initialised. */
    static MainActivity startMain(MessagingFixture m) throws Exception {
        UtilsHelpers.setActivated(m.framework.app, true);
        // The app's service would initialise the framework again behind the licence check, which
        // can't be passed here: the application is told that initialisation is done instead.
        shadowOf(m.framework.app).declareComponentUnbindable(new ComponentName(m.framework.app, SISService.class));
        // The application's private initialisation helper is reached by reflection and set to OK,
        // so the application reports its framework as initialised.
        Field helper = SISApplication.class.getDeclaredField("mSISInitializationListenersHelper");
        helper.setAccessible(true);
        ((SISInitializationListenersHelper) helper.get(m.framework.app)).setInitializationStatus(SISStatus.OK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup posted to the main looper before the screen is returned.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Returns the first child fragment of content_main's fragment that has the given type, or
     * fails with its simple name.
     */
    static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().findFragmentById(R.id.content_main).getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Lays the list out first, since view holders exist only for positions that fit; a position
     * beyond 800 px of rows has no holder and fails here.
     */
    static View row(RecyclerView list, int position) {
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads every adapter item's title through row, so all items must fit in the 480 by 800
     * layout.
     */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(row(list, i).findViewById(R.id.tv_track_list_item_title)));
        }
        return titles;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Exact specs give the view a fixed 480 by 800 px, independent of the activity's window.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /**
     * Matches by title with contentEquals, because getTitle is a CharSequence; the first match
     * wins, and no match fails the test.
     */
    private static MenuItem item(PopupMenu popup, String title) {
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (title.contentEquals(popup.getMenu().getItem(i).getTitle())) {
                return popup.getMenu().getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The image once the binary handler has served it (bounded wait). */
    private static Bitmap loaded(ImageView image) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about 5 s; if the drawable is still no BitmapDrawable, the
        // cast fails the test.
        for (int i = 0; i < 100 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** A finger put down on view at height y, moved by (dx, dy) and lifted. */
    private static void drag(View view, float y, float dx, float dy) {
        // x stays at 400 within the 480 px width; only dx moves it.
        float x = 400;
        long t = SystemClock.uptimeMillis();
        // Twelve events share the down time t: the down, ten moves 10 ms apart, each a tenth of
        // (dx, dy), and the up at t + 120; with dx -380 the moves go to x 362, 324 and so on down
        // to 20.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 10; k++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x + dx * k / 10, y + dy * k / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Advances the looper's clock by 2 s and runs what falls due, so swipe and refresh
        // animations end before the test checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
