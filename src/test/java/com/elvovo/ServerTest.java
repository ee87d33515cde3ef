/*
 * Runs the app's server-backed screens end to end under Robolectric. Each test signs in or opens a
 * screen through Host, clicks real views and waits with Host.settle or Host.await after clicks
 * that reach the server. It then checks the views, the "setting" preferences, the C fields and the
 * local tables read through TableMain. setUp starts Host before opening the database, and tearDown
 * calls Host.settle before closing it. Host.next gives the intent a screen started, and Host.open
 * opens it, which is how a test follows a flow from one screen to the next.
 */
package com.elvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** The jobs that talk to the shop server, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * These are the preferences the app writes the account to (mobile, name, birth_date and
     * credit), so the tests read them back here.
     */
    private final SharedPreferences settings = app.getSharedPreferences("setting", 0);
    private TableMain db;

    @Before
    public void setUp() throws Exception {
        Host.start();
        db = new TableMain(app);
        db.open();
    }

    @After
    public void tearDown() throws Exception {
        Host.settle();
        db.close();
    }

    /**
     * Builds an explicit intent with one int extra. The tests use it for a good or news "kindex"
     * and for an order "code".
     */
    private Intent intent(Class<?> type, String key, int value) {
        return new Intent(app, type).putExtra(key, value);
    }

    /**
     * Advances the main looper's clock, so delayed tasks such as the resend countdown, the banner
     * slide and the bank result check run without real waiting.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Puts a good in the basket from its page and ends the basket; gives the new order's code. */
    private int order(int good) throws Exception {
        ViewGood page = Host.open(ViewGood.class, intent(ViewGood.class, "kindex", good));
        page.findViewById(R.id.btn_add_basket).performClick();
        Host.settle();
        ViewBasket basket = Host.open(ViewBasket.class);
        basket.findViewById(R.id.btn_end_basket).performClick();
        Host.settle();
        return Host.next(basket).getIntExtra("code", 0);
    }

    @Test
    public void signInSendsAnSmsCodeAndSavesTheAccount() throws Exception {
        Signin signin = Host.open(Signin.class, new Intent(app, Signin.class).putExtra("action", "set_mobile"));
        // Opening sign-in fetches a password code and the shop data, here six goods, before any
        // mobile is typed.
        assertNotEquals("", settings.getString("password_code", ""));
        assertEquals(6, db.takeCount("good", ""));

        ((EditText) signin.findViewById(R.id.edittext_mobile)).setText("09120000001");
        // Removing the number first makes the await below wait for a newly sent code, not one left
        // over from an earlier test.
        Host.sms.remove("09120000001");
        signin.findViewById(R.id.btn_set_mobile).performClick();
        Host.await(() -> Host.sms.containsKey("09120000001"));
        assertEquals(View.VISIBLE, signin.findViewById(R.id.lin_check_received_sms).getVisibility());
        // The resend button counts down from 1:59. Idling 120000 ms (two minutes) runs the
        // countdown out, so the button reads "Send again" and is enabled again.
        assertEquals("Send again: 1:59", Host.text(signin, R.id.btn_repeat_send));
        assertFalse(signin.findViewById(R.id.btn_repeat_send).isEnabled());
        idle(120000);
        assertEquals("Send again", Host.text(signin, R.id.btn_repeat_send));
        assertTrue(signin.findViewById(R.id.btn_repeat_send).isEnabled());

        ((EditText) signin.findViewById(R.id.edittext_sms_code)).setText(Host.sms.get("09120000001"));
        signin.findViewById(R.id.btn_check_received_sms).performClick();
        Host.settle();
        // A correct code opens Main, finishes Signin and stores the profile the server holds for
        // this number.
        assertEquals(Main.class.getName(), Host.next(signin).getComponent().getClassName());
        assertTrue(signin.isFinishing());
        assertEquals("09120000001", settings.getString("mobile", ""));
        assertEquals("Sara", settings.getString("name", ""));
        assertEquals("1990-05-01", settings.getString("birth_date", ""));
        assertEquals("482913", C.code);
    }

    @Test
    public void signInRefusesAShortMobileAndAWrongSmsCode() throws Exception {
        Signin signin = Host.open(Signin.class, new Intent(app, Signin.class).putExtra("action", "set_mobile"));
        EditText mobile = signin.findViewById(R.id.edittext_mobile);
        // This number has ten digits, one fewer than the accepted numbers. It is refused before
        // any SMS goes out, and focus goes back to the field.
        mobile.setText("0912300000");
        signin.findViewById(R.id.btn_set_mobile).performClick();
        Host.settle();
        assertTrue(mobile.hasFocus());
        assertFalse(Host.sms.containsKey("0912300000"));

        mobile.setText("09123000002");
        signin.findViewById(R.id.btn_set_mobile).performClick();
        Host.await(() -> Host.sms.containsKey("09123000002"));
        EditText code = signin.findViewById(R.id.edittext_sms_code);
        // Picks a code that can't match the sent one: 4321 when 1234 was sent, otherwise 1234.
        code.setText(Host.sms.get("09123000002").equals("1234") ? "4321" : "1234");
        signin.findViewById(R.id.btn_check_received_sms).performClick();
        Host.settle();
        assertEquals("The SMS code is not correct", Host.toast());
        assertEquals("", code.getText().toString());
        assertNull(Host.next(signin));
        assertEquals("", C.mobile);
    }

    @Test
    public void profileNeedsNameBirthDateAndLocationAndIsSaved() throws Exception {
        // The first save leaves the birth date empty. The screen then moves focus to that field
        // and saves nothing, so C.name stays "".
        Host.signIn("09123000004");
        Signin profile = Host.open(Signin.class, new Intent(app, Signin.class).putExtra("action", "save_data"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lin_save_data).getVisibility());
        ((EditText) profile.findViewById(R.id.edittext_name)).setText("Ali");
        ((EditText) profile.findViewById(R.id.edittext_location)).setText("Yazd");
        profile.findViewById(R.id.btn_save_data).performClick();
        Host.settle();
        assertTrue(profile.findViewById(R.id.edittext_birth_date).hasFocus());
        assertEquals("", C.name);

        ((EditText) profile.findViewById(R.id.edittext_birth_date)).setText("2000-01-01");
        profile.findViewById(R.id.btn_save_data).performClick();
        Host.settle();
        assertEquals("Your profile is saved", Host.toast());
        assertTrue(profile.isFinishing());
        assertEquals("Ali", settings.getString("name", ""));

        // Clearing C.name and signing in again shows that the name and location come back from the
        // server, not from memory.
        C.name = "";
        Host.signIn("09123000004");
        assertEquals("Ali", C.name);
        assertEquals("Yazd", C.location);
    }

    @Test
    public void pictureIsPickedCroppedShownUploadedAndDownloadedAtSignIn() throws Exception {
        Host.signIn("09123000005");
        Signin profile = Host.open(Signin.class, new Intent(app, Signin.class).putExtra("action", "save_data"));
        // The storage permissions let picking go ahead. The chooser ResolveInfo lets Robolectric
        // resolve the chooser intent the click starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        profile.findViewById(R.id.imageview_user_icon).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The chooser's first extra intent is the camera capture, and it carries an output target
        // for the photo.
        Intent camera = (Intent) pick.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // a gallery item with no file on the device, such as one kept in a cloud
        Uri cloud = Uri.parse("content://cloud.pictures/7");
        // The cursor's DATA column is null, so the picked uri has no file path. That result is
        // handed to request 0 before the camera photo.
        RoboCursor picked = new RoboCursor();
        picked.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        picked.setResults(new Object[][]{{null}});
        shadowOf(profile.getContentResolver()).setCursor(cloud, picked);
        profile.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(cloud));

        // An 800x600 JPEG at user_icon.jpg in external storage is the photo that request 0 with no
        // data then reads. After the crop result for request 1 it is in C.PATH, the external file
        // is gone and the view shows it.
        File taken = new File(Environment.getExternalStorageDirectory(), "user_icon.jpg");
        taken.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(taken)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        profile.onActivityResult(0, Activity.RESULT_OK, null);
        profile.onActivityResult(1, Activity.RESULT_OK, null);
        Host.settle();
        File icon = new File(C.PATH, "user_icon.jpg");
        assertTrue(icon.exists());
        assertFalse(taken.exists());
        assertNotNull(((ImageView) profile.findViewById(R.id.imageview_user_icon)).getDrawable());

        // Deleting the local icon and signing in again brings back a non-empty file, which shows
        // the picture was uploaded and is downloaded at sign-in.
        assertTrue(icon.delete());
        Host.signIn("09123000005");
        assertTrue(icon.length() > 0);
    }

    @Test
    public void homeStartSyncsTheShopDataOnlyWhenTheServerHasNew() throws Exception {
        // Opening sign-in downloads the shop data in full: 2 schools, 5 sublists, 8 news, 6 goods,
        // their pictures and the telegram and shipment_limit settings.
        Host.open(Signin.class, new Intent(app, Signin.class).putExtra("action", "set_mobile"));
        assertEquals(2, db.takeCount("school", ""));
        assertEquals(5, db.takeCount("sublist", ""));
        assertEquals(8, db.takeCount("news", ""));
        assertEquals(6, db.takeCount("good", ""));
        assertTrue(new File(C.PATH, "sublist_stationery.png").exists());
        assertTrue(new File(C.PATH, "news_about.png").exists());
        assertEquals("elvovo_shop", settings.getString("telegram", ""));
        assertEquals(500000, settings.getInt("shipment_limit", 0));

        // With nothing new on the server, opening Main leaves the emptied good table empty, so the
        // data is downloaded only when the server reports newer data.
        db.runSql("delete from good");
        Host.open(Main.class);
        assertEquals(0, db.takeCount("good", ""));
    }

    @Test
    public void bannersSlideShowTheirPicturesAndOpenTheirLinks() throws Exception {
        // downloadData fills the tables and pictures directly. Deleting one banner picture then
        // checks that Main fetches a missing picture again.
        C.downloadData(db, app);
        assertTrue(new File(C.PATH, "news_banner1.png").delete());
        Main main = Host.open(Main.class);
        ViewPager pager = main.findViewById(R.id.viewpager);
        LinearLayout dots = main.findViewById(R.id.lin_arrow);
        // Two banners give two pages and one dot for each.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        Host.await(() -> new File(C.PATH, "news_banner1.png").exists());

        // 8000 ms of idle slides the pager to page 1 and lights the second dot.
        idle(8000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.circle_arrow_light, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

        // instantiateItem builds page 0. Its image holds a decoded bitmap, and a click starts a
        // view intent for the banner's link, which resolves to the app's own Begin activity.
        View banner = (View) pager.getAdapter().instantiateItem(pager, 0);
        ImageView image = banner.findViewById(R.id.image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        image.performClick();
        Intent link = Host.next(main);
        assertEquals("http://www.shop.example/show/1", link.getDataString());
        assertEquals(Begin.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    @Test
    public void goodsRowChangesTheCountAddsToBasketLikesAndOpensTheGood() throws Exception {
        Host.signIn("09120000004");
        ListGood list = Host.open(ListGood.class, intent(ListGood.class, "kindex", 5));
        View row = ((LinearLayout) list.findViewById(R.id.lin_main)).getChildAt(0);
        EditText count = row.findViewById(R.id.edittext_dcount);
        // Two increases and one decrease leave the count field at 1.0.
        row.findViewById(R.id.btn_increase).performClick();
        row.findViewById(R.id.btn_increase).performClick();
        row.findViewById(R.id.btn_decrease).performClick();
        assertEquals("1.0", count.getText().toString());
        row.findViewById(R.id.btn_add_basket).performClick();
        Host.settle();
        assertEquals("1", Host.text(list, R.id.txt_basket_count));
        // The basket row keeps good 5's price of 150000.
        assertEquals(150000, db.searchBasket("where (good_index='5')").get(0).price);

        // Five is over the per-order limit of 3. The toast appears, and there is still only one
        // open (status 0) basket row for good 5.
        count.setText("5");
        row.findViewById(R.id.btn_add_basket).performClick();
        Host.settle();
        assertEquals("At most 3 in one order", Host.toast());
        assertEquals(1, db.takeCount("basket", "where (good_index='5') and (status='0')"));

        // A like adds a user_like row and raises the good's like_count in the local table by
        // exactly one.
        int likes = db.searchGood("where (kindex='5')", false).get(0).like_count;
        row.findViewById(R.id.imageview_like).performClick();
        Host.settle();
        assertEquals(1, db.takeCount("user_like", ""));
        assertEquals(likes + 1, db.searchGood("where (kindex='5')", false).get(0).like_count);

        // The comment icon opens ViewGood with action "comment", and the more button opens it with
        // the good's kindex.
        row.findViewById(R.id.imageview_comment).performClick();
        Intent comment = Host.next(list);
        assertEquals(ViewGood.class.getName(), comment.getComponent().getClassName());
        assertEquals("comment", comment.getStringExtra("action"));
        row.findViewById(R.id.btn_more).performClick();
        assertEquals(5, Host.next(list).getIntExtra("kindex", 0));
    }

    @Test
    public void goodPageShowsThePriceAndLikesBookmarksAndAddsToBasket() throws Exception {
        Host.signIn("09120000004");
        ViewGood page = Host.open(ViewGood.class, intent(ViewGood.class, "kindex", 3));
        assertEquals("Bags", Host.text(page, R.id.txt_header));
        assertEquals("School backpack", Host.text(page, R.id.txt_name));
        // The description joins the text, the discount, the offer end and the price, with the
        // price grouped by commas.
        assertEquals("Light backpack with two pockets\nDiscount: 15.0%\nOffer ends: 2099-12-31 23:59:59\nPrice: 382,500 Toman",
                Host.text(page, R.id.txt_des));
        assertEquals(1, ((ViewPager) page.findViewById(R.id.viewpager)).getAdapter().getCount());

        // The bookmark is checked with no settle, while the like count is checked only after the
        // server call settles.
        page.findViewById(R.id.imageview_bookmark).performClick();
        assertEquals(1, db.takeCount("user_bookmark", "where (good_index='3')"));
        int likes = Integer.parseInt(Host.text(page, R.id.txt_like_count));
        page.findViewById(R.id.imageview_like).performClick();
        Host.settle();
        assertEquals(String.valueOf(likes + 1), Host.text(page, R.id.txt_like_count));

        // Adding from the good page opens ViewBasket and leaves one open basket row for good 3.
        page.findViewById(R.id.btn_add_basket).performClick();
        Host.settle();
        assertEquals(ViewBasket.class.getName(), Host.next(page).getComponent().getClassName());
        assertEquals(1, db.takeCount("basket", "where (good_index='3') and (status='0')"));
    }

    @Test
    public void commentsAreShownAndPostedWithAProfile() throws Exception {
        // This account has no profile yet, so trying to comment opens the profile screen with
        // action "save_data".
        Host.signIn("09123000016");
        ViewGood page = Host.open(ViewGood.class, intent(ViewGood.class, "kindex", 6));
        page.findViewById(R.id.btn_user_comment).performClick();
        assertEquals("save_data", Host.next(page).getStringExtra("action"));

        Host.signIn("09120000004");
        page = Host.open(ViewGood.class, intent(ViewGood.class, "kindex", 6).putExtra("action", "comment"));
        // With action "comment", the comment box shows only after a delay, which the 2100 ms of
        // idle covers.
        idle(2100);
        assertEquals(View.VISIBLE, page.findViewById(R.id.lin_comment).getVisibility());
        ((EditText) page.findViewById(R.id.edittext_user_comment)).setText("Straight and light");
        page.findViewById(R.id.btn_user_comment).performClick();
        Host.settle();
        assertEquals("Your comment is saved", Host.toast());
        assertEquals(View.GONE, page.findViewById(R.id.lin_comment).getVisibility());

        page = Host.open(ViewGood.class, intent(ViewGood.class, "kindex", 6));
        assertNotEquals("0", Host.text(page, R.id.txt_comment_count));
        page.findViewById(R.id.imageview_comment).performClick();
        // Comments are listed as the writer's name, then the text, each on its own line. Omid is
        // the name of the account signed in above.
        String shown = Host.texts(page.findViewById(R.id.lin_user_comment));
        assertTrue(shown, shown.contains("Omid\nStraight and light\n"));
    }

    @Test
    public void basketIsSyncedAndEndedIntoAnOrderWithItsSchool() throws Exception {
        // Ending a basket without a profile shows a toast and opens the profile screen.
        Host.signIn("09123000017");
        ViewGood page = Host.open(ViewGood.class, intent(ViewGood.class, "kindex", 2));
        page.findViewById(R.id.btn_add_basket).performClick();
        Host.settle();
        ViewBasket basket = Host.open(ViewBasket.class);
        basket.findViewById(R.id.btn_end_basket).performClick();
        assertEquals("Please complete your profile first", Host.toast());
        assertEquals("save_data", Host.next(basket).getStringExtra("action"));

        Host.signIn("09120000003");
        for (int good : new int[]{2, 5}) {
            page = Host.open(ViewGood.class, intent(ViewGood.class, "kindex", good));
            page.findViewById(R.id.btn_add_basket).performClick();
            Host.settle();
        }
        // After the local basket rows are deleted, reopening the basket still shows three rows, so
        // ViewBasket refills them from the server.
        db.runSql("delete from basket");
        basket = Host.open(ViewBasket.class);
        LinearLayout rows = basket.findViewById(R.id.lin_main);
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(2).findViewById(R.id.lin_delete).performClick();
        Host.settle();
        assertEquals(2, rows.getChildCount());

        // The school chooser lists the 2 schools, and picking position 0 gives Hafez school. The
        // class chooser has 6 entries, and position 1 is class 2.
        basket.findViewById(R.id.btn_school_index).performClick();
        ListView choices = basket.findViewById(R.id.listview);
        assertEquals(2, choices.getAdapter().getCount());
        choices.performItemClick(null, 0, 0);
        assertEquals("Hafez school", Host.text(basket, R.id.btn_school_index));
        basket.findViewById(R.id.btn_school_num).performClick();
        assertEquals(6, choices.getAdapter().getCount());
        choices.performItemClick(null, 1, 1);
        assertEquals("class 2", Host.text(basket, R.id.btn_school_num));

        basket.findViewById(R.id.btn_end_basket).performClick();
        Host.settle();
        int code = Host.next(basket).getIntExtra("code", 0);
        // Opening ViewBasket with a code shows that order: the code as the header, a summary
        // ending in the school and class, and the bank payment button.
        ViewBasket order = Host.open(ViewBasket.class, intent(ViewBasket.class, "code", code));
        assertEquals(String.valueOf(code), Host.text(order, R.id.txt_header));
        assertTrue(Host.text(order, R.id.txt_sum_price).endsWith("School: Hafez school\nClass: 2"));
        assertEquals(View.VISIBLE, order.findViewById(R.id.btn_variz).getVisibility());
    }

    @Test
    public void orderIsPaidFromCreditOrByBankOrCancelled() throws Exception {
        Host.signIn("09120000001");
        int credit = C.credit;
        // Credit payment cuts C.credit by 4500 + 20000 = 24500 and sets the order's status to 3.
        // The open basket row for good 5 stays at status 0, so only the order's rows change.
        // Reopening the screen the payment started leaves the status at 3.
        int code = order(2);
        Host.open(ViewGood.class, intent(ViewGood.class, "kindex", 5)).findViewById(R.id.btn_add_basket).performClick();
        Host.settle();
        ViewBasket order = Host.open(ViewBasket.class, intent(ViewBasket.class, "code", code));
        assertEquals(View.GONE, order.findViewById(R.id.btn_add_credit).getVisibility());
        order.findViewById(R.id.btn_end_basket_credit).performClick();
        Host.settle();
        assertEquals(credit - 4500 - 20000, C.credit);
        assertEquals(C.credit, settings.getInt("credit", 0));
        assertEquals(3, db.searchBasket("where (code='" + code + "')").get(0).status);
        assertEquals(1, db.takeCount("basket", "where (good_index='5') and (status='0')"));
        Host.open(ViewBasket.class, Host.next(order));
        assertEquals(3, db.searchBasket("where (code='" + code + "')").get(0).status);

        code = order(2);
        order = Host.open(ViewBasket.class, intent(ViewBasket.class, "code", code));
        // The bank button, then the screen it starts, set this order's status to 2.
        order.findViewById(R.id.btn_variz).performClick();
        Host.settle();
        Host.open(ViewBasket.class, Host.next(order));
        assertEquals(2, db.searchBasket("where (code='" + code + "')").get(0).status);

        code = order(2);
        order = Host.open(ViewBasket.class, intent(ViewBasket.class, "code", code));
        order.findViewById(R.id.btn_cancel_basket).performClick();
        Host.settle();
        assertEquals("The order is cancelled", Host.toast());
        // Cancelling sets the order's status to 4.
        assertEquals(4, db.searchBasket("where (code='" + code + "')").get(0).status);
    }

    @Test
    public void creditShortOfTheOrderOpensCreditForTheDifference() throws Exception {
        Host.signIn("09120000002");
        // This account's credit is below the order total, so the credit-payment button is hidden.
        // The asserted price is the total minus the credit: 4500 + 20000 - 10000 = 14500, which
        // Credit fills into its price field.
        int code = order(2);
        ViewBasket order = Host.open(ViewBasket.class, intent(ViewBasket.class, "code", code));
        assertEquals(View.GONE, order.findViewById(R.id.btn_end_basket_credit).getVisibility());
        order.findViewById(R.id.btn_add_credit).performClick();
        Intent credit = Host.next(order);
        assertEquals(4500 + 20000 - 10000, credit.getIntExtra("price", 0));

        Credit screen = Host.open(Credit.class, credit);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lin_price).getVisibility());
        assertEquals("14500", Host.text(screen, R.id.edittext_price));
    }

    @Test
    public void ordersAndArchiveAreSyncedWithTheirStatus() throws Exception {
        Host.signIn("09120000005");
        int waiting = order(2);
        int cancelled = order(2);
        ViewBasket order = Host.open(ViewBasket.class, intent(ViewBasket.class, "code", cancelled));
        order.findViewById(R.id.btn_cancel_basket).performClick();
        Host.settle();
        // Once the local basket table is emptied, both lists must come from the server. The open
        // list holds only the waiting order, and the archive holds the cancelled one.
        db.runSql("delete from basket");

        ListBasket orders = Host.open(ListBasket.class, new Intent(app, ListBasket.class).putExtra("action", "list_basket"));
        ListView list = orders.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        Row row = (Row) list.getAdapter().getItem(0);
        assertEquals("Order number: " + waiting, row.des);
        assertEquals("Awaiting payment", row.value);
        list.performItemClick(null, 0, 0);
        assertEquals(waiting, Host.next(orders).getIntExtra("code", 0));

        ListBasket archive = Host.open(ListBasket.class, new Intent(app, ListBasket.class).putExtra("action", "basket_archive"));
        assertEquals("Order archive", Host.text(archive, R.id.txt_header));
        assertEquals("Cancelled", ((Row) ((ListView) archive.findViewById(R.id.listview)).getAdapter().getItem(0)).value);
    }

    @Test
    public void creditIsShownCopiedReturnedAndToppedUpByTheBank() throws Exception {
        // With no account signed in, asking to return credit only shows a toast.
        Credit empty = Host.open(Credit.class);
        empty.findViewById(R.id.lin_banner_return).performClick();
        assertEquals("You have no credit", Host.toast());

        Host.signIn("09120000001");
        Credit credit = Host.open(Credit.class);
        // The credit is shown with English digit grouping, and tapping the code banner copies
        // 482913 to the clipboard.
        assertEquals(String.format(Locale.ENGLISH, "%,d Toman", C.credit), Host.text(credit, R.id.txt_credit));
        assertEquals("482913", Host.text(credit, R.id.txt_code));
        credit.findViewById(R.id.lin_banner_code).performClick();
        assertEquals("482913", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("The code is copied", Host.toast());

        credit.findViewById(R.id.lin_banner_return).performClick();
        Host.settle();
        assertEquals("Your request is sent", Host.toast());
        // The return request reaches the server, since its text appears in Host.output.
        assertTrue(Host.output.toString().contains("credit return request from 09120000001"));

        credit.findViewById(R.id.lin_banner_bank).performClick();
        ((EditText) credit.findViewById(R.id.edittext_price)).setText("5000");
        // The bank button loads a URL carrying password_code and the typed price. Result URLs are
        // then loaded by hand, and 600 ms of idle lets the screen react to each one.
        credit.findViewById(R.id.btn_bank_mabna).performClick();
        WebView bank = credit.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, bank.getVisibility());
        assertEquals("https://www.market.example/bank?action=mabna&password_code=" + C.password_code + "&price=5000", bank.getUrl());
        bank.loadUrl("http://www.market.example/bank?result=cancel");
        idle(600);
        assertEquals("The payment was not completed", Host.toast());

        bank.setVisibility(View.VISIBLE);
        // An ok result with credit=77000 sets both C.credit and the stored credit to 77000 and
        // hides the web view.
        bank.loadUrl("http://www.market.example/bank?result=ok&credit=77000");
        idle(600);
        assertEquals("Your credit is added", Host.toast());
        assertEquals(View.GONE, bank.getVisibility());
        assertEquals("77,000 Toman", Host.text(credit, R.id.txt_credit));
        assertEquals(77000, settings.getInt("credit", 0));

        // After the web view closes, 3000 ms of idle shows no toast and leaves the hand-set credit
        // of 1000 alone, so no result is handled twice.
        int toasts = ShadowToast.shownToastCount();
        C.credit = 1000;
        settings.edit().putInt("credit", 1000).commit();
        idle(3000);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1000, C.credit);
        assertEquals(1000, settings.getInt("credit", 0));
    }

    @Test
    public void newsPageIsFetchedWithItsPictures() throws Exception {
        // News 4 is fetched with its text and two pictures. The second picture's file is
        // downloaded and shown in place of the blank drawable.
        ViewNews news = Host.open(ViewNews.class, intent(ViewNews.class, "kindex", 4));
        assertEquals("Back to school", Host.text(news, R.id.txt_header));
        assertEquals("New notebooks, pens and bags are in.\nShop before the rush.", Host.text(news, R.id.txt_des));
        LinearLayout images = news.findViewById(R.id.lin_image);
        assertEquals(2, images.getChildCount());
        assertTrue(new File(C.PATH, "news_school2.png").exists());
        assertNotEquals(R.drawable.blank, shadowOf(((ImageView) images.getChildAt(1)).getDrawable()).getCreatedFromResId());

        // News 99 exists only in the local table. Opening it shows its note, and the table still
        // holds exactly one row for it.
        News old = new News();
        old.note = "Summer sale";
        old.kindex = 99;
        db.addNews(old);
        news = Host.open(ViewNews.class, intent(ViewNews.class, "kindex", 99));
        assertEquals("Summer sale", Host.text(news, R.id.txt_header));
        assertEquals(1, db.takeCount("news", "where (kindex='99')"));
    }
}
