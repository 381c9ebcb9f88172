/*
 * Callback told which MainActivity screen state is now the current one.
 */
package com.jd.jdsports.callbacks;

import com.jd.jdsports.MainActivity;

public interface ScreenChangeListener {

    void onScreenChanged(MainActivity.ScreenState index);

}
