// Stand-in for Google Maps' UiSettings (a Play services library that draws map tiles on a device;
// here there are no tiles or controls, only the setting kept).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
