/*
 * Checks that MainActivity shows the consent dialog with the agreement-and-privacy title on a
 * fresh launch, and does not show it again once accepted. The pause/resume before counting makes
 * sure a resume does not add a second dialog. Accepting must clear the first-launch flag.
 */
package com.zenrenor.zhaoshifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.zenrenor.zhaoshifu.activity.MainActivity;
import com.zenrenor.zhaoshifu.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

	@Test
	public void firstLaunchAsksConsentOnceAgreed() {
		Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
		AlertDialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("one dialog after a pause", 1, ShadowDialog.getShownDialogs().size());
		assertEquals("服务协议和隐私政策", shadowOf(dialog).getTitle().toString());
		tap(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(AppUtils.isFirstLaunch(app));

		// Clears the recorded dialogs so that latestDialog cannot return the first activity's
		// dialog to the second check.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		AlertDialog later = latestDialog();
		// Passes when no dialog shows or when the latest one has another title; String.valueOf
		// turns a null title into text before the compare.
		assertTrue(later == null || !"服务协议和隐私政策".equals(String.valueOf(shadowOf(later).getTitle())));
	}
}
