/*
 * Checks that an UltimateVideoEntry written into a Parcel and read back keeps the values set on
 * it.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UltimateVideoEntryTest {
	@Test
	public void survivesAParcelRoundTrip() {
		UltimateVideoEntry entry = new UltimateVideoEntry();
		entry.setAuthor("vid123");
		entry.setVideoId("A title");
		entry.setTimestamp(12345678901L);
		entry.setRating(7);
		entry.setExtraInfo("like");
		entry.setSubscriberCount(42L);
		entry.setPlayOrder(9);

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(entry, 0);
		// Writing leaves the position at the end of the data, so without rewinding, readParcelable
		// would read past what was written.
		parcel.setDataPosition(0);
		UltimateVideoEntry copy = parcel.readParcelable(UltimateVideoEntry.class.getClassLoader());
		parcel.recycle();

		assertEquals("vid123", copy.getAuthor());
		assertEquals("A title", copy.getVideoId());
		assertEquals(12345678901L, copy.getTimestamp());
		assertEquals(7, copy.getRating());
		assertEquals("like", copy.getExtraInfo());
		assertEquals(42L, copy.getSubscriberCount());
		// The stream URL is never set, yet the copy must give an empty string for it, not null.
		assertEquals("", copy.getStreamUrl());
	}
}
