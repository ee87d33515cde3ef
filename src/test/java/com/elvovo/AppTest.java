/*
 * Robolectric tests that drive the app's screens against a separately running shop server and a
 * real database. Before each test, Host.start points the app at the server and creates the
 * manifest's providers, then a TableMain is opened and passed to C.downloadData. After each test,
 * background work is settled before the database closes. Each test opens screens with Host.open,
 * acts on their views, then checks the next started intent through Host.next or checks view text
 * and visibility.
 */
package com.elvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The jobs the app does on its own data; the data comes from the stand-in server's sync. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The Robolectric application, shared by the database, preferences and intents of every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private TableMain db;

    @Before
    public void setUp() throws Exception {
        Host.start();
        db = new TableMain(app);
        db.open();
        C.downloadData(db, app);
    }

    @After
    public void tearDown() throws Exception {
        // Waits for queued background tasks first, so none of them touches the database after it
        // closes.
        Host.settle();
        db.close();
    }

    private Intent intent(Class<?> type) {
        return new Intent(app, type);
    }

    private static List<String> goodNames(ListGood list) {
        // Each row in lin_main carries a txt_name, and the names come back in row order so lists
        // can be compared in order.
        LinearLayout lin_main = list.findViewById(R.id.lin_main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lin_main.getChildCount(); i++) {
            names.add(((TextView) lin_main.getChildAt(i).findViewById(R.id.txt_name)).getText().toString());
        }
        return names;
    }

    // runs the drawer's slide, which Robolectric leaves to a drawing that never comes
    private static void slide(DrawerLayout drawer) {
        // Twenty steps of 50 ms advance the clock one second in all. computeScroll then moves the
        // drawer's scroller by the time each step added.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    private void addBasket(int good_index, int price, double dcount) {
        // Each call adds one basket row at a fixed creation time, with price per unit and dcount
        // units.
        Basket basket = new Basket();
        basket.good_index = good_index;
        basket.price = price;
        basket.dcount = dcount;
        basket.cdate = "2026-12-01 10:00:00";
        db.addBasket(basket);
    }

    @Test
    public void launchOpensSigninWithoutMobileAndMainWithTheSavedOne() throws Exception {
        Begin begin = Robolectric.buildActivity(Begin.class).setup().get();
        // Two seconds of main-looper time let Begin's posted work run before its started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = Host.next(begin);
        assertEquals(Signin.class.getName(), next.getComponent().getClassName());
        assertEquals("set_mobile", next.getStringExtra("action"));
        assertTrue(begin.isFinishing());

        // commit writes synchronously, so the values are stored before onCreate runs again.
        app.getSharedPreferences("setting", 0).edit().putString("mobile", "09120000001").putString("google_id", "token").commit();
        ((C) app).onCreate();
        // Confirms the rerun picked up the saved google_id before Begin is launched again.
        assertEquals("token", C.google_id);
        begin = Robolectric.buildActivity(Begin.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Main.class.getName(), Host.next(begin).getComponent().getClassName());
    }

    @Test
    public void deepLinksOpenTheGoodCategoryOrStore() {
        // Each pair is a path under C.MAIN_URL and the int extra it must become.
        String[][] links = {{"show/3", "kindex"}, {"sublist/2", "sublist_index"}, {"store/1", "store"}};
        for (String[] link : links) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(C.MAIN_URL + "/" + link[0]));
            // First checks that the manifest routes the link to Begin, then launches Begin with it
            // directly.
            assertEquals(Begin.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            Begin begin = Robolectric.buildActivity(Begin.class, view).setup().get();
            Intent next = Host.next(begin);
            assertEquals(ListGood.class.getName(), next.getComponent().getClassName());
            // The number after the slash is the expected value: show/3 gives kindex 3, and -1
            // marks a missing extra.
            assertEquals(Integer.parseInt(link[0].split("/")[1]), next.getIntExtra(link[1], -1));
            assertTrue(begin.isFinishing());
        }
    }

    @Test
    public void homeMenuOpensEveryScreenAndShowsTheUser() throws Exception {
        // One basket row, so the basket badge reads 1.
        addBasket(2, 4500, 1);
        C.mobile = "09120000001";
        C.name = "Sara";
        Main main = Host.open(Main.class);
        assertEquals("09120000001\nSara", Host.text(main, R.id.txt_user_mobile));
        assertEquals("1", Host.text(main, R.id.txt_basket_count));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // lin_menu opens the drawer at the END edge, and the slide is stepped by hand before the
        // drawer is checked.
        main.findViewById(R.id.lin_menu).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        // Back closes the open drawer rather than leaving Main.
        main.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));

        // Each row lists the view clicked, the screen it must start, an extra key and that extra's
        // expected value. A null value means the key is absent.
        Object[][] items = {
                {R.id.menu_sublist, ListSublist.class, "store", null},
                {R.id.lin_banner_school, ListSublist.class, "store", 1},
                {R.id.menu_newest, ListGood.class, "action", "newest"},
                {R.id.menu_most_sell, ListGood.class, "action", "most_sell"},
                {R.id.lin_banner_end_cdate, ListGood.class, "action", "end_cdate"},
                {R.id.menu_bookmark, ListGood.class, "action", "bookmark"},
                {R.id.lin_search, ListGood.class, "action", "search"},
                {R.id.menu_basket, ViewBasket.class, "code", null},
                {R.id.menu_list_basket, ListBasket.class, "action", "list_basket"},
                {R.id.lin_banner_basket_archive, ListBasket.class, "action", "basket_archive"},
                {R.id.menu_message, ListMessage.class, "kind", null},
                {R.id.menu_news, ListNews.class, "kind", "news"},
                {R.id.menu_support, ListNews.class, "kind", "support"},
                {R.id.menu_about, ViewNews.class, "kindex", 1},
                {R.id.menu_contact, ViewNews.class, "kindex", 2},
                {R.id.menu_law, ViewNews.class, "kindex", 3},
                {R.id.lin_banner_credit, Credit.class, "price", null},
                {R.id.imageview_edit, Signin.class, "action", "save_data"},
        };
        for (Object[] item : items) {
            main.findViewById((Integer) item[0]).performClick();
            Intent next = Host.next(main);
            assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
            // getExtras is null when no extra was put, which counts as the expected null.
            assertEquals(item[3], next.getExtras() == null ? null : next.getExtras().get((String) item[2]));
        }

        // Registering an activity for this tg address makes it resolvable, so the click has
        // something to start. Only the address is compared.
        Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=elvovo_shop"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.telegram.messenger";
        info.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(telegram, info);
        main.findViewById(R.id.menu_telegram).performClick();
        assertEquals(telegram.getData(), Host.next(main).getData());
    }

    @Test
    public void signOutClearsTheAccount() throws Exception {
        // Seeds everything sign-out must clear: the saved mobile and credit, the static fields, a
        // basket row, a bookmark and the user icon file.
        app.getSharedPreferences("setting", 0).edit().putString("mobile", "09120000001").putInt("credit", 500).commit();
        C.mobile = "09120000001";
        C.credit = 500;
        addBasket(2, 4500, 1);
        Bookmark bookmark = new Bookmark();
        bookmark.good_index = 2;
        db.addBookmark(bookmark);
        File icon = new File(C.PATH, "user_icon.jpg");
        // createNewFile returns false if the icon already exists, so the test fails rather than
        // run on a leftover file.
        assertTrue(icon.createNewFile());

        Main main = Host.open(Main.class);
        // The first click only reveals the confirm item, and the second click performs the
        // sign-out.
        main.findViewById(R.id.menu_signout).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_signout_ok).getVisibility());
        main.findViewById(R.id.menu_signout_ok).performClick();

        assertEquals(0, db.takeCount("basket", ""));
        assertEquals(0, db.takeCount("user_bookmark", ""));
        assertEquals("", C.mobile);
        // The mobile is stored as empty rather than removed, so the null default is not returned.
        assertEquals("", app.getSharedPreferences("setting", 0).getString("mobile", null));
        assertEquals(0, app.getSharedPreferences("setting", 0).getInt("credit", -1));
        assertFalse(icon.exists());
        assertTrue(main.isFinishing());
    }

    @Test
    public void crashIsLoggedAndSentAtTheNextHomeStart() throws Exception {
        SecurityManager system = System.getSecurityManager();
        // Allows every permission but refuses exit. The handler's System.exit therefore becomes a
        // SecurityException and the test JVM survives.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            // Calls the app's default handler directly on this thread, as a crash would.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("broken"));
            fail("the app did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit", exit.getMessage());
        } finally {
            // Restored in finally so that a failing assertion cannot leave exits blocked.
            System.setSecurityManager(system);
        }
        File error = new File(C.PATH, "error.txt");
        assertTrue(new String(Files.readAllBytes(error.toPath())).startsWith("java.lang.IllegalStateException: broken"));

        Host.open(Main.class);
        // Opening Main must send the saved log and then delete the file, and await polls until the
        // file is gone.
        Host.await(() -> !error.exists());
        // The report's text must appear among the server output lines that Host collects.
        assertTrue(Host.output.toString().contains("java.lang.IllegalStateException: broken"));
    }

    @Test
    public void categoriesListTheirGoodsCountAndOpenTheGoods() throws Exception {
        ListSublist all = Host.open(ListSublist.class);
        ListView list = all.findViewById(R.id.listview);
        // The rows load in the background, so await waits for all four categories.
        Host.await(() -> list.getAdapter().getCount() == 4);
        Row first = (Row) list.getAdapter().getItem(0);
        assertEquals("Stationery", first.name);
        assertEquals("3 goods", first.value);
        assertNotNull(first.icon);
        assertEquals(View.GONE, all.findViewById(R.id.lin_no_sublist).getVisibility());

        // store 3 limits the list to that store's categories and puts its name in the header.
        ListSublist food = Host.open(ListSublist.class, intent(ListSublist.class).putExtra("store", 3));
        ListView food_list = food.findViewById(R.id.listview);
        Host.await(() -> food_list.getAdapter().getCount() == 1);
        assertEquals("Restaurant", Host.text(food, R.id.txt_header));
        food_list.performItemClick(null, 0, 0);
        Intent next = Host.next(food);
        // Clicking the only row passes its sublist_index on and keeps the store.
        assertEquals(4, next.getIntExtra("sublist_index", 0));
        assertEquals(3, next.getIntExtra("store", -1));
    }

    @Test
    public void goodsListsFollowTheirKind() throws Exception {
        // Each case holds the intent, the expected header, then the expected good names in order.
        // A case with only two entries expects an empty list.
        Object[][] cases = {
                {intent(ListGood.class).putExtra("sublist_index", 1), "Stationery", "Notebook 100 sheets", "Blue pen", "Ruler 30 cm"},
                {intent(ListGood.class).putExtra("sublist_index", 1).putExtra("store", 0), "Stationery - Store", "Notebook 100 sheets", "Ruler 30 cm"},
                {intent(ListGood.class).putExtra("store", 1), "School", "School backpack", "Blue pen"},
                {intent(ListGood.class).putExtra("kindex", 5), "Pizza", "Pizza"},
                {intent(ListGood.class).putExtra("action", "newest"), "Newest", "Ruler 30 cm", "Pizza", "Rice 10 kg", "School backpack", "Blue pen", "Notebook 100 sheets"},
                {intent(ListGood.class).putExtra("action", "most_sell"), "Best sellers", "Rice 10 kg", "Blue pen", "Pizza", "Notebook 100 sheets", "Ruler 30 cm", "School backpack"},
                {intent(ListGood.class).putExtra("action", "end_cdate"), "Offers", "School backpack"},
                {intent(ListGood.class).putExtra("action", "bookmark"), "Bookmarks"},
        };
        for (Object[] kind : cases) {
            ListGood list = Host.open(ListGood.class, (Intent) kind[0]);
            assertEquals(kind[1], Host.text(list, R.id.txt_header));
            // subList(2, length) is the names part of the case. The newest and most_sell cases
            // hold the same six goods in different orders, so order is checked.
            assertEquals(Arrays.asList(kind).subList(2, kind.length), goodNames(list));
        }
        ListGood bookmarks = Host.open(ListGood.class, intent(ListGood.class).putExtra("action", "bookmark"));
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.lin_no_bookmark).getVisibility());

        ListGood rice = Host.open(ListGood.class, intent(ListGood.class).putExtra("kindex", 4));
        View row = ((LinearLayout) rice.findViewById(R.id.lin_main)).getChildAt(0);
        // The good with kindex 4 cannot be added to the basket and shows the not-exists text
        // instead.
        assertEquals(View.GONE, row.findViewById(R.id.btn_add_basket).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_not_exists).getVisibility());
        ListGood pen = Host.open(ListGood.class, intent(ListGood.class).putExtra("kindex", 2));
        row = ((LinearLayout) pen.findViewById(R.id.lin_main)).getChildAt(0);
        // Prices use comma grouping, and the old price is shown without the currency word.
        assertEquals("4,500 Toman", ((TextView) row.findViewById(R.id.txt_price)).getText().toString());
        assertEquals("5,000", ((TextView) row.findViewById(R.id.txt_old_price)).getText().toString());

        // the list is left before its goods are read in the background
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Uncaught exceptions from any thread are collected instead of ending the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        CountDownLatch busy = new CountDownLatch(1);
        // Host runs AsyncTask work on one thread, so this task, held on the latch, makes every
        // later task wait.
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The list's background read is queued behind the blocking task, and the activity is
        // destroyed before that read runs.
        Robolectric.buildActivity(ListGood.class, intent(ListGood.class).putExtra("sublist_index", 1)).setup().destroy();
        // Releasing the latch lets the read run after destroy, and settle drains the queue.
        busy.countDown();
        Host.settle();
        assertEquals(List.of(), crashes);
    }

    @Test
    public void searchFiltersFromThreeCharactersWithPersianDigits() throws Exception {
        ListGood search = Host.open(ListGood.class, intent(ListGood.class).putExtra("action", "search"));
        assertEquals(View.VISIBLE, search.findViewById(R.id.edittext_search).getVisibility());
        ListView list = search.findViewById(R.id.listview);
        EditText field = search.findViewById(R.id.edittext_search);
        // Two characters are below the three-character threshold, so nothing is listed.
        field.setText("No");
        assertEquals(0, list.getAdapter().getCount());
        // The Persian digits U+06F1, U+06F0, U+06F0 are read as 100 and match one good.
        field.setText("\u06F1\u06F0\u06F0");
        assertEquals(1, list.getAdapter().getCount());
        Row row = (Row) list.getAdapter().getItem(0);
        assertEquals("Notebook 100 sheets", row.name);
        // des holds the good's category and value holds its price.
        assertEquals("Stationery", row.des);
        assertEquals("12,000 Toman", row.value);
        list.performItemClick(null, 0, 0);
        assertEquals(1, Host.next(search).getIntExtra("kindex", 0));
    }

    @Test
    public void bookmarkToggleOnAGoodsRow() throws Exception {
        ListGood list = Host.open(ListGood.class, intent(ListGood.class).putExtra("kindex", 2));
        // The pen row's bookmark icon shows its state through the drawable resource it was created
        // from.
        ImageView bookmark = ((LinearLayout) list.findViewById(R.id.lin_main)).getChildAt(0).findViewById(R.id.imageview_bookmark);
        bookmark.performClick();
        assertEquals(R.drawable.bookmarked, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        ListGood bookmarks = Host.open(ListGood.class, intent(ListGood.class).putExtra("action", "bookmark"));
        assertEquals(Arrays.asList("Blue pen"), goodNames(bookmarks));
        assertEquals(View.GONE, bookmarks.findViewById(R.id.lin_no_bookmark).getVisibility());

        // A second click on the same row removes the bookmark, restores the icon and empties
        // user_bookmark.
        bookmark.performClick();
        assertEquals(R.drawable.bookmark, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        assertEquals(0, db.takeCount("user_bookmark", ""));
    }

    @Test
    public void basketShowsItsRowsSumsAndShipmentBelowTheLimit() throws Exception {
        // Two pens at 4,500 make 9,000. With 382,500 that gives 391,500, which is below the
        // shipment limit, so the 20,000 shipment brings the total to 411,500.
        addBasket(2, 4500, 2);
        addBasket(3, 382500, 1);
        ViewBasket basket = Host.open(ViewBasket.class);
        LinearLayout rows = basket.findViewById(R.id.lin_main);
        // Three children for two basket rows, with the pen row at index 1.
        assertEquals(3, rows.getChildCount());
        assertEquals("9,000", ((TextView) rows.getChildAt(1).findViewById(R.id.txt_sum)).getText().toString());
        assertEquals("Shipment: 20,000 Toman\nTotal: 411,500 Toman", Host.text(basket, R.id.txt_sum_price));
        assertEquals(View.VISIBLE, basket.findViewById(R.id.btn_end_basket).getVisibility());
        assertEquals(View.VISIBLE, basket.findViewById(R.id.btn_school_index).getVisibility());
        assertEquals(View.GONE, basket.findViewById(R.id.lin_no_basket).getVisibility());

        // Cleared so the second case sums only its own row.
        db.runSql("delete from basket");
        addBasket(3, 382500, 2);
        basket = Host.open(ViewBasket.class);
        // Two at 382,500 make 765,000, which is above the limit, so no shipment line is shown.
        assertEquals("Total: 765,000 Toman", Host.text(basket, R.id.txt_sum_price));
    }

    @Test
    public void newsListOpensTheNews() throws Exception {
        ListNews news = Host.open(ListNews.class, intent(ListNews.class).putExtra("kind", "news"));
        assertEquals("News", Host.text(news, R.id.txt_header));
        ListView list = news.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Free shipment", ((Row) list.getAdapter().getItem(0)).name);
        // Position 1 opens the second item, whose kindex is 4.
        list.performItemClick(null, 1, 1);
        assertEquals(4, Host.next(news).getIntExtra("kindex", 0));
    }

    @Test
    public void messagesAreListedWithTheEmptyNotice() throws Exception {
        ListMessage empty = Host.open(ListMessage.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.lin_no_message).getVisibility());

        Message message = new Message();
        // The '=' splits the title from the text, and the row shows them on two lines.
        message.des = "Sale=Half price today";
        message.cdate = "2026-12-01 10:00:00";
        db.addMessage(message);
        ListMessage messages = Host.open(ListMessage.class);
        assertEquals(View.GONE, messages.findViewById(R.id.lin_no_message).getVisibility());
        ListView list = messages.findViewById(R.id.listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sale\nHalf price today", ((TextView) row.findViewById(R.id.txt_des)).getText().toString());
        // The date loses its first two year digits and its seconds.
        assertEquals("26-12-01 10:00", ((TextView) row.findViewById(R.id.txt_cdate)).getText().toString());
    }
}
