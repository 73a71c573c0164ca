package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

import com.zalnolin.fmslib.R;

/**
 * Hosts a root FMSFragment in the rootFragment container and sends Back to it first.
 */
public class FMSFragmentActivity extends FMSActivity {
    private FMSFragment rootFragment;

    /**
     * @return the fragment shown at the root; FMSRootFragment unless a subclass gives another.
     */
    protected FMSFragment createRootFragment() {
        return new FMSRootFragment();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.rootFragment);
        setContentView(container);

        if (savedInstanceState == null) {
            rootFragment = createRootFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.rootFragment, rootFragment).commitNow();
        } else {
            rootFragment = (FMSFragment) getSupportFragmentManager().findFragmentById(R.id.rootFragment);
        }
        rootFragment.setFragmentActivity(this);
    }

    public FMSFragment getRootFragment() {
        return rootFragment;
    }

    @Override
    public void onBackPressed() {
        if (rootFragment == null || !rootFragment.handleBackButton(true)) {
            super.onBackPressed();
        }
    }
}
