package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void resources() {
		assertEquals("Music Tube Ultimate", RuntimeEnvironment.getApplication().getString(com.valmetra.musictube.ultimate.R.string.app_name));
	}
}
