/*
 * Starts the app either by forwarding a deep link or by playing a splash sequence. A VIEW intent
 * whose URI path has two or more segments goes to ListGood: the second-to-last segment picks the
 * extra name and the last segment, parsed as an int, is its value, and the activity finishes
 * without a layout. Any other launch shows the splash layout, opens TableMain and chains property
 * animations, each started from the previous one's end listener, ending in Signin or Main.
 * onDestroy closes the table and nulls context, which each listener checks before going on.
 */
package com.elvovo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class Begin extends AppCompatActivity {
    /**
     * Holds this activity until onDestroy sets it to null; the animation listeners read null as
     * the sign that the activity is gone.
     */
    private Context context = this;
    /**
     * Stays null when a deep link ends onCreate early, which is why onDestroy checks it before
     * closing.
     */
    private TableMain table;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These zero defaults are never sent: each value is put in an extra only after being
        // parsed from the URI.
        int good_index = 0;
        int sublist_index = 0;
        int store_index = 0;
        Intent it = getIntent();
        // Only VIEW intents carrying a URI count as deep links; a launcher start falls through to
        // the splash screen.
        if (Intent.ACTION_VIEW.equals(it.getAction())) {
            Uri data = it.getData();
            if (data != null) {
                // A path with fewer than two segments, such as "/show", is not routed and also
                // falls through to the splash.
                if (data.getPathSegments().size() >= 2) {
                    // For path "/show/42" the segments are ["show", "42"], so c is "show" and 42
                    // is sent as "kindex". A non-numeric last segment makes Integer.parseInt throw
                    // NumberFormatException.
                    String c = data.getPathSegments().get(data.getPathSegments().size() - 2);
                    if (c.equals("show")) {
                        good_index = Integer.parseInt(Objects.requireNonNull(data.getLastPathSegment()));
                        Intent intent = new Intent(context, ListGood.class);
                        intent.putExtra("kindex", good_index);
                        startActivity(intent);
                    } else if (c.equals("sublist")) {
                        sublist_index = Integer.parseInt(Objects.requireNonNull(data.getLastPathSegment()));
                        Intent intent = new Intent(context, ListGood.class);
                        intent.putExtra("sublist_index", sublist_index);
                        startActivity(intent);
                    } else if (c.equals("store")) {
                        store_index = Integer.parseInt(Objects.requireNonNull(data.getLastPathSegment()));
                        Intent intent = new Intent(context, ListGood.class);
                        intent.putExtra("store", store_index);
                        startActivity(intent);
                    }
                    // Reached for every path of two or more segments, so an unmatched one such as
                    // "/other/5" closes the activity without opening anything.
                    finish();
                    return;
                }
            }
        }

        setContentView(R.layout.begin);
        // Opened here and closed in onDestroy; no other code in this class uses it.
        table = new TableMain(context);
        table.open();

        final View imageview_arm = findViewById(R.id.imageview_arm);
        final View txt_app = findViewById(R.id.txt_app);
        final View txt_url = findViewById(R.id.txt_url);

        // This 8 ms step acts as a near-instant jump to the start pose: eight times the size,
        // shifted 1000 px right and 1000 px up, fully transparent. Each later step begins only in
        // the previous step's onAnimationEnd, so the order is fixed.
        imageview_arm.animate().setDuration(8).scaleX(8).scaleY(8).translationX(1000).translationY(-1000).alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        //check to see if activity is not destroyed
                        if (context == null) {
                            return;
                        }
                        // Visibility is set only once the image sits at its off-screen start pose;
                        // it then flies back to normal size and place over 1024 ms.
                        imageview_arm.clearAnimation();
                        imageview_arm.setVisibility(View.VISIBLE);
                        imageview_arm.animate().setDuration(1024).scaleX(1).scaleY(1).translationX(0).translationY(0).alpha(1)
                                .setListener(new AnimatorListenerAdapter() {
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        if (context == null) {
                                            return;
                                        }
                                        imageview_arm.clearAnimation();
                                        // Same two-step pattern for txt_app: an 8 ms jump 8 px
                                        // down and transparent, then a 512 ms slide up and fade
                                        // in.
                                        txt_app.animate().setDuration(8).translationY(8).alpha(0).setListener(new AnimatorListenerAdapter() {
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                if (context == null) {
                                                    return;
                                                }
                                                txt_app.clearAnimation();
                                                txt_app.setVisibility(View.VISIBLE);
                                                txt_app.animate().setDuration(512).translationY(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                                                    public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        if (context == null) {
                                                            return;
                                                        }
                                                        txt_app.clearAnimation();
                                                        // txt_url follows with a 256 ms return, so the
                                                        // visible sequence lasts about 1.8 seconds: 1024 +
                                                        // 512 + 256 ms plus three 8 ms jumps.
                                                        txt_url.animate().setDuration(8).translationY(8).alpha(0).setListener(new AnimatorListenerAdapter() {
                                                            public void onAnimationEnd(Animator animation) {
                                                                super.onAnimationEnd(animation);
                                                                if (context == null) {
                                                                    return;
                                                                }
                                                                txt_url.clearAnimation();
                                                                txt_url.setVisibility(View.VISIBLE);
                                                                txt_url.animate().setDuration(256).translationY(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                                                                    public void onAnimationEnd(Animator animation) {
                                                                        super.onAnimationEnd(animation);
                                                                        // Skipped after onDestroy, so no next screen is
                                                                        // opened for a destroyed activity.
                                                                        if (context == null) {
                                                                            return;
                                                                        }
                                                                        txt_url.clearAnimation();
                                                                        Intent intent;
                                                                        // C.mobile is empty when no "mobile" value is stored
                                                                        // in the "setting" preferences, so a first run goes
                                                                        // to Signin with action "set_mobile"; otherwise Main
                                                                        // opens.
                                                                        if (C.mobile.length() == 0) {
                                                                            intent = new Intent(context, Signin.class);
                                                                            intent.putExtra("action", "set_mobile");
                                                                        } else intent = new Intent(context, Main.class);
                                                                        startActivity(intent);
                                                                        // Removes the splash from the back stack, so Back
                                                                        // from the next screen does not return to it.
                                                                        finish();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                    }
                });

        // Runs as soon as the chain is scheduled, not after it ends; the typeface from Func is
        // applied through the view group Func.getParentView returns for txt_url.
        Typeface tf = Func.getTypeface(context);
        ViewGroup viewGroup = Func.getParentView(findViewById(R.id.txt_url));
        Func.applyTypeface(viewGroup, tf);
    }

    @Override
    public void onDestroy() {
        if (table != null) table.close();
        // With context cleared, any listener still pending returns at its null check instead of
        // starting the next animation or activity.
        context = null;
        super.onDestroy();
    }
}
