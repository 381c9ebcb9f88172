/*
 * Reports a name, a success flag and an image name together.
 */
package com.d.a.callback;

public interface NamedCallback {
    void onNamed(String name, boolean success, String imageName);
}
