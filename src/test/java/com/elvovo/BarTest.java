/*
 * Checks that every visible text in the top bar of Main and of ListMessage fits on one line, fully
 * on screen. The screen is 360 by 640 dp at xhdpi, drawn with native graphics so the font is
 * really measured.
 */
package com.elvovo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The bars on a phone-wide screen, laid out with the real font. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BarTest {

    private static void assertWhole(View view) {
        // Views that are not VISIBLE are skipped along with their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) assertWhole(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView && view.getId() != R.id.txt_header) {
            TextView text = (TextView) view;
            Rect shown = new Rect();
            text.getGlobalVisibleRect(shown);
            assertEquals(text.getText() + " on one line", 1, text.getLineCount());
            // The visible rectangle must be as wide as the view, so neither the screen nor a
            // parent clips it.
            assertEquals(text.getText() + " shown whole", text.getWidth(), shown.width());
            // The view's width must equal its text's measured width rounded up, so the text is not
            // cut short.
            assertEquals(text.getText() + " fits", text.getWidth(), (int) Math.ceil(text.getPaint().measureText(text.getText().toString())));
        }
    }

    @Test
    public void barWordsAndBasketCountShowWholeOnAPhone() throws Exception {
        Host.start();
        for (Class<? extends Activity> type : new Class[]{Main.class, ListMessage.class}) {
            Activity screen = Host.open(type);
            ((TextView) screen.findViewById(R.id.txt_basket_count)).setText("12");
            // Lets layout run again for the new text before anything is measured.
            Host.settle();
            // The header's grandparent is the bar, checked as a whole.
            assertWhole((View) screen.findViewById(R.id.txt_header).getParent().getParent());
        }
    }
}
