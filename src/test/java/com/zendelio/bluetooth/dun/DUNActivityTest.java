package com.zendelio.bluetooth.dun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DUNActivityTest {

	private static DUNActivity launch() {
		return Robolectric.buildActivity(DUNActivity.class).setup().get();
	}

	private static void assertScreen(DUNActivity activity, int layoutId) {
		for (int id : new int[] { R.id.notice_layout, R.id.prepare_layout, R.id.wait_layout, R.id.connecting_layout }) {
			assertEquals(id == layoutId ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
		}
	}

	private static String text(DUNActivity activity, int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	// job 1
	@Test
	public void noticeShowsUntilNeverIsTickedAndYesIsPressed() {
		DUNActivity activity = launch();
		assertScreen(activity, R.id.notice_layout);
		activity.findViewById(R.id.notice_Yes).performClick();
		assertScreen(activity, R.id.prepare_layout);
		assertEquals(activity.getString(R.string.prepare_welcome), text(activity, R.id.prepare_state_textview));
		assertScreen(launch(), R.id.notice_layout);

		activity = launch();
		((CheckBox) activity.findViewById(R.id.never_checkbox)).setChecked(true);
		activity.findViewById(R.id.notice_Yes).performClick();
		DUNActivity second = launch();
		assertScreen(second, R.id.prepare_layout);
		assertEquals(activity.getString(R.string.prepare_welcome), text(second, R.id.prepare_state_textview));
	}

	@Test
	public void noOnTheNoticeClosesTheApp() {
		DUNActivity activity = launch();
		activity.findViewById(R.id.notice_No).performClick();
		assertTrue(activity.isFinishing());
	}
}
