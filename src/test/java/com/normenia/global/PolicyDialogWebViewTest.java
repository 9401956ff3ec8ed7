/*
 * Robolectric tests for PolicyDialogWebView: each test opens the dialog through show() with a
 * "url" argument, then reads its text view to check which text was picked. A url of "1" must give
 * the terms text in a full-width, scrollable window that is restored after activity recreation,
 * and any other value gives the privacy text. The cancel image and the back key must dismiss the
 * dialog and remove its fragment, while an outside touch must not.
 */
package com.normenia.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.davinder.kdis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PolicyDialogWebViewTest {
    private static final String TAG = "policy";

    /**
     * JUnit makes a new test instance per method, so each test gets its own activity; setup()
     * drives it to resumed so the dialog transaction can be committed at once.
     */
    private final ActivityController<FragmentActivity> controller =
            Robolectric.buildActivity(FragmentActivity.class).setup();

    /** Opens the dialog as the README's example does. */
    private PolicyDialogWebView show(String url) {
        FragmentActivity activity = controller.get();
        PolicyDialogWebView dialog = new PolicyDialogWebView();
        Bundle args = new Bundle();
        args.putString("url", url);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
        // Running the pending transaction synchronously makes getDialog() non-null on return, and
        // idling the main looper runs the posted work that actually shows the window.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String text(PolicyDialogWebView fragment) {
        return ((TextView) fragment.getDialog().findViewById(R.id.Policy_wevView)).getText().toString();
    }

    @Test
    public void termsOpenFullWidthScrollAndSurviveRecreation() {
        PolicyDialogWebView fragment = show("1");
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(fragment).startsWith("Terms & Conditons\n"));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
        // The text view's direct parent is expected to be a ScrollView; canScrollVertically(1) is
        // true only if the content extends below the visible area.
        ScrollView scroll = (ScrollView) dialog.findViewById(R.id.Policy_wevView).getParent();
        assertTrue(scroll.canScrollVertically(1));

        String before = text(fragment);
        // Recreation rebuilds the activity and its fragment manager restores the fragment, so it
        // is found again by TAG on the new activity.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        PolicyDialogWebView again = (PolicyDialogWebView)
                controller.get().getSupportFragmentManager().findFragmentByTag(TAG);
        assertTrue(again.getDialog().isShowing());
        assertEquals(before, text(again));
    }

    @Test
    public void anyOtherUrlShowsThePrivacyPolicy() {
        assertTrue(text(show("2")).startsWith("Privacy Policy\n"));
    }

    @Test
    public void cancelImageAndBackKeyCloseButATouchOutsideDoesNot() {
        PolicyDialogWebView fragment = show("1");
        Dialog dialog = fragment.getDialog();
        long now = SystemClock.uptimeMillis();
        // ACTION_OUTSIDE at (-10, -10) lies outside the window, so the dialog staying open shows
        // outside touches do not cancel it.
        dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.cancel_img).performClick();
        // Dismissal goes through a fragment transaction, which must run before the fragment can be
        // absent from the manager.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        assertFalse(dialog.isShowing());
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(TAG));

        dialog = show("2").getDialog();
        // Both events are sent because Dialog acts on the back key's up event after tracking its
        // down event.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        assertFalse(dialog.isShowing());
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(TAG));
    }
}
