/*
 * Drives the messaging service directly with hand-built push messages. A message with action
 * "message" must leave a row in the message table, a picture file named after its image and a
 * notification that opens ListMessage. A message with any other action must leave the table empty
 * and post no notification. Each test gets a fresh service in setUp after Host.start, and reads
 * the table through a TableMain opened there and closed in tearDown.
 */
package com.elvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Push messages, delivered to the app's messaging service as Firebase delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric shadows this manager, so the tests can read back every notification the service
     * posted.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private MainFirebaseMessagingService service;
    private TableMain db;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // setupService runs the service's create step, so it is ready for callbacks before any
        // test calls onNewToken or onMessageReceived.
        service = Robolectric.setupService(MainFirebaseMessagingService.class);
        db = new TableMain(app);
        db.open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Only the action changes between tests. The image name welcome.png is what later shows up as
     * the file message_welcome.png under C.PATH.
     */
    private static RemoteMessage message(String action) {
        return new RemoteMessage.Builder("shop@fcm.googleapis.com")
                .addData("action", action)
                .addData("des", "Sale=Half price today")
                .addData("cdate", "2026-12-01 10:00:00")
                .addData("image", "welcome.png")
                .build();
    }

    @Test
    public void messageIsStoredNotifiedAndListedWithItsPicture() throws Exception {
        service.onNewToken("token-1");
        // The token is expected in the "setting" preferences under google_id.
        assertEquals("token-1", app.getSharedPreferences("setting", 0).getString("google_id", ""));

        service.onMessageReceived(message("message"));
        // An empty where clause makes takeCount count the whole message table, so 1 means exactly
        // this one message was stored.
        assertEquals(1, db.takeCount("message", ""));
        assertTrue(new File(C.PATH, "message_welcome.png").length() > 0);
        // get(0) relies on this message's notification being the first one posted in the test.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(ListMessage.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        ListMessage messages = Host.open(ListMessage.class);
        ListView list = messages.findViewById(R.id.listview);
        // Passing a null convertView makes the adapter build the first row from scratch. Its
        // picture view is visible because the downloaded file exists.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageview_bitmap).getVisibility());
    }

    @Test
    public void otherActionsAreNeitherStoredNorNotified() {
        service.onMessageReceived(message("news"));
        assertEquals(0, db.takeCount("message", ""));
        // A size of 0 means no notification was posted at all.
        assertEquals(0, shadowOf(notifications).size());
    }
}
