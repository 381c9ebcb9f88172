// Stand-in for the Crashlytics kit under its plain name (the same class as com.b.a.a_2):
// handed to Fabric.with; records, sends nothing.
package com.crashlytics.android;

public class Crashlytics extends com.b.a.a_2 {
}
