// Stand-in for Google Maps' MapsInitializer (a Play services library that draws map tiles on a
// device). With no tiles and no Play services there is nothing to load; it only needs a context.
package com.google.android.gms.maps;

import android.content.Context;

import java.util.Objects;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
        Objects.requireNonNull(context, "context");
    }
}
