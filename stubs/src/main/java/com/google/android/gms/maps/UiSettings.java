// Stand-in for the Maps SDK's UiSettings: the two control switches the app turns on.
package com.google.android.gms.maps;

public final class UiSettings {

    boolean first;
    boolean second;

    public void a(boolean enabled) {
        first = enabled;
    }

    public void b(boolean enabled) {
        second = enabled;
    }
}
