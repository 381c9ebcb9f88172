package com.jd.jdsports.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.reporting.core.ErrorReporter;
import com.jd.jdsports.womens.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helps in discovering which features the current device has and provides easy methods accessible for calling of some
 * specialist methods.
 */
public class DeviceUtil {

	/**
	 * Starts at 1, so the first ID handed out on older platforms is 1, never 0.
	 */
	private static final AtomicInteger viewIdCounter = new AtomicInteger(1);
	/**
	 * Filled by the first call that passes a context and never reset, so the flag is read once per
	 * process.
	 */
	private static Boolean isTabletCache = null;

	/**
	 * Has Froyo (API Level 8 or 2.2)?
	 *
	 * @return <code>true</code>if Android version is Froyo or later, <code>false</code> otherwise
	 */
	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Has Gingerbread (API Level 9 or 2.3)?
	 *
	 * @return <code>true</code>if Android version is Gingerbread or later, <code>false</code> otherwise
	 */
	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Has Honeycomb (API Level 11 or 3.0)?
	 *
	 * @return <code>true</code>if Android version is Honeycomb or later, <code>false</code> otherwise
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Has Honeycomb MR1 (API Level 12 or 3.1)?
	 *
	 * @return <code>true</code>if Android version is Honeycomb MR1 or later, <code>false</code> otherwise
	 */
	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * Has KitKat (API Level 19 or 4.4)?
	 *
	 * @return <code>true</code>if Android version is KitKat or later, <code>false</code> otherwise
	 */
	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Is the device currently in tablet mode?
	 *
	 * @return <code>true</code>if device is currently using tablet layouts, <code>false</code> otherwise
	 */
	public static boolean isTablet(Context context) {
		// Once cached, the context is ignored and every later call returns the first answer.
		if (context != null && isTabletCache == null) {
			isTabletCache = context.getResources().getBoolean(R.bool.isTablet);
		}
		return Boolean.TRUE.equals(isTabletCache);
	}

	/**
	 * Might the device have removable media? Uses android.os.Build.VERSION#SDK_INT to tell which version specific
	 * methods to call.
	 *
	 * @return <code>true</code>if device might have removable media, <code>false</code> otherwise
	 */
	@TargetApi(9)
	public static boolean isExternalStorageRemovable() {

		if (DeviceUtil.hasGingerbread()) {
			return Environment.isExternalStorageRemovable();
		}

		// Assume removable
		return true;
	}

	/**
	 * Get the external app cache directory that will be in /sdcard/Android/data/com.example.app/cache/. Uses
	 * android.os.Build.VERSION#SDK_INT to tell which version specific methods to call.
	 *
	 * @param context the application context
	 * @return the external app cache directory path
	 */
	@TargetApi(8)
	public static File getCacheDir(Context context) {

		if (DeviceUtil.hasFroyo()) {
			return context.getExternalCacheDir();
		} else {
			// Before Froyo we need to construct the external cache dir ourselves
			final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
			return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
		}
	}

	/**
	 * Gets a localised array of country names.
	 *
	 * @param context the application context
	 * @return the array of country names
	 */
	public static String[] getCountryNames(Context context) {
		return context.getResources().getStringArray(R.array.country_names);
	}

	/**
	 * Get a localised country name.
	 *
	 * @param context the application context
	 * @param index the index of the country name to load
	 * @return the country name
	 */
	public static String getCountryName(Context context, int index) {
		// Positions in the names array must line up with the codes array, because indexes found in
		// one are used in the other. An index of -1 or past the end throws
		// ArrayIndexOutOfBoundsException.
		return getCountryNames(context)[index];
	}

	/**
	 * Gets a localised array of country codes.
	 *
	 * @param context the application context
	 * @return the array of country codes
	 */
	public static String[] getCountryCodes(Context context) {
		return context.getResources().getStringArray(R.array.country_codes);
	}

	/**
	 * Gets the index of a country code
	 *
	 * @param code
	 * @return the index or -1
	 */
	public static int getCountryIndex(Context context, String code) {
		// Matching ignores case and returns the first hit. A null code matches nothing and gives
		// -1.
		int index = 0;

		for (String c : getCountryCodes(context)) {
			if (c.equalsIgnoreCase(code)) {
				return index;
			}
			index++;
		}
		return -1;
	}



	/**
	 * Formats a price according to the currency.
	 *
	 * @param context the application context
	 * @param price the price ensure two decimal places
	 * @param currency the ISO 4217 currency code
	 * @param useFreeText display free text if the price is 0.00
	 * @return the formatted price
	 */
	public static String formatPrice(Context context, String price, String currency, boolean useFreeText) {
		String formattedPrice = "";

		// Only the exact string "0.00" gets the free text. "0" or "0.0" is formatted as a number.
		if (price.equals("0.00") && useFreeText) {
			formattedPrice = context.getResources().getString(R.string.value_amount_free);
		} else {
			// Separators follow the default locale, while symbol placement is fixed per currency.
			// For example, 1234.5 in GBP gives "£1,234.50" under a UK locale and "£1.234,50" under
			// a German one.
			NumberFormat priceFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
			priceFormatter.setMaximumFractionDigits(2);
			priceFormatter.setMinimumFractionDigits(2);

			// Any currency not listed here leaves the result as an empty string. Float.parseFloat
			// throws NumberFormatException for a non-numeric price.
			switch(currency) {
			case "GBP":
				formattedPrice = "£" + priceFormatter.format(Float.parseFloat(price));
				break;
			case "EUR":
				formattedPrice = "€" + priceFormatter.format(Float.parseFloat(price));
				break;
			case "DKK":
			case "SEK":
				formattedPrice = priceFormatter.format(Float.parseFloat(price)) + " kr";
				break;
			case "MYR":
				formattedPrice = "MYR " + priceFormatter.format(Float.parseFloat(price));
				break;
			case "AUD":
				formattedPrice = "$" + priceFormatter.format(Float.parseFloat(price));
				break;
			}
		}

		return formattedPrice;
	}

	/**
	 * Returns dp size in pixels
	 *
	 * @param dp the size in dp
	 * @return the converted size in pixels
	 */
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		// The cast truncates toward zero: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4 (4.5
		// truncated). Uses the system display metrics rather than those of a particular context.
		int px = (int) (dp * (displayMetrics.density));
		return px;
	}

	/**
	 * Generate a value suitable for use in View#setId(int). This value will not collide with ID values generated at
	 * build time by aapt for R.id.
	 *
	 * @return a generated ID value
	 */
	public static int generateViewId() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Compare-and-set loop. If another thread changed the counter between get and set, it
			// retries with the fresh value, so no two callers get the same ID.
			for (;;) {
				final int result = viewIdCounter.get();
				// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
				int newValue = result + 1;
				if (newValue > 0x00FFFFFF) {
					newValue = 1; // Roll over to 1, not 0.
				}
				if (viewIdCounter.compareAndSet(result, newValue)) {
					// Returns the value before the increment. At 0x00FFFFFF it returns that value
					// and resets the counter to 1.
					return result;
				}
			}
		} else {
			return View.generateViewId();
		}
	}

	/**
	 * Log exceptions to aid debugging.
	 *
	 * @param e the exception to log
	 */
	public static void logException(Exception e) {
		ErrorReporter.report(e);
	}

	/**
	 * Is the current device a Kindle Fire?
	 * 
	 * @return {@code true} if current device is a Kindle Fire, {@code false} otherwise
	 */
	public static boolean isKindleFire() {
		// Any model starting with "KF" counts, whatever the manufacturer.
		if ((Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire")) || (Build.MODEL.startsWith("KF"))) {
			return true;
		}
		return false;
	}

	/**
	 * Hide the keyboard.
	 * 
	 * @param view a view associated with the current window (can be any view)
	 */
	public static void hideKeyboard(final View view) {
		// Posted so the call runs on the view's UI thread after pending work. HIDE_NOT_ALWAYS
		// leaves the keyboard up if the user opened it explicitly.
		view.post(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
	}

	/**
	 * Enables or disables all child views for a given {@link ViewGroup}
	 *
	 * @param viewGroup the {@link ViewGroup} to enable/disable children for
	 * @param enabled {@value True} if the children are to be enabled, {@value False} otherwise
	 */
	public static void setEnabledRecursive(ViewGroup viewGroup, boolean enabled) {

		// Only descendants change; the group passed in keeps its own enabled state. Nested groups
		// are handled depth-first.
		for (int i = 0, iLast = viewGroup.getChildCount(); i < iLast; i++) {
			final View view = viewGroup.getChildAt(i);
			view.setEnabled(enabled);

			if (view instanceof ViewGroup) {
				setEnabledRecursive((ViewGroup) view, enabled);
			}
		}
	}
	
	/**
	 * Is this package installed on the phone?
	 *
	 * @param context Application context
	 * @param packageName the package to check for
	 * @return <code>true</code>if package is installed on the phone, <code>false</code> otherwise
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean installedPackage = true;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			// Only NameNotFoundException counts as "not installed"; any other exception
			// propagates.
			installedPackage = false;
		}
		return installedPackage;
	}
}
