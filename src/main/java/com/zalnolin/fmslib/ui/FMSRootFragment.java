/*
 * Shows a fixed layout as a fragment and carries no state or behaviour of its own.
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolin.fmslib.R;

/// Placeholder root fragment that shows the fms_root_fragment layout.

public final class FMSRootFragment extends FMSFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		// Passing false leaves attaching the view to the fragment manager, which adds it to the
		// container.
		return inflater.inflate(R.layout.fms_root_fragment, container, false);
	}
}
