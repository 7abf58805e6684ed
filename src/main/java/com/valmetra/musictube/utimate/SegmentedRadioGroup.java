package com.valmetra.musictube.utimate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The tab strip of the search, channel and video screens: a RadioGroup whose RadioButtons are
 * the segments, laid out and styled by its layout.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
