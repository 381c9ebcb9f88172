/*
 * Builds URLs for an image resizing service from JSON image data, where each resizingService
 * carries an href template and properties that name the width and height parameters. getSizeParams
 * pulls those parameter names out, and buildUrl appends them to the href's base with pixel values.
 * Each constructor fills different fields: primary, small and large URLs; thumbnails; one sized
 * URL; a primary URL only; or a primary URL from a QueryUrlBuilder. Fields a constructor does not
 * set stay null.
 */
package com.jd.jdsports.util.image;

import android.content.Context;

import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.privirio.meshapi.objects.QueryUrlBuilder;

public class ResizedImageUrls {

	private String primaryUrl;
	private String sizedUrl;
	private List<String> smallUrls;
	private List<String> largeUrls;
	private List<String> thumbnailUrls;

	public ResizedImageUrls(JSONObject primaryImage, JSONArray images, Context context, boolean highRes) {
		smallUrls = new ArrayList<String>();
		largeUrls = new ArrayList<String>();

		try {
			// Without a resizingService on the primary image, only the gallery images add small
			// and large URLs.
			if (!primaryImage.isNull("resizingService")) {
				JSONObject resizingService = primaryImage.getJSONObject("resizingService");
				String href = resizingService.optString("href");
				String[] sizeParams = getSizeParams(resizingService.optJSONObject("properties"), href);

				// Screen size and highRes together select the primary sizes: 550/1100 or 400/500
				// on smaller screens, 900/1200 or 500/1000 on large ones.
				if (!DeviceUtil.isTablet(context)) {
					if (highRes) {
						primaryUrl = buildUrl(href, sizeParams, FasciaConfig.productListingHighResWidth, FasciaConfig.productListingHighResHeight);
						smallUrls.add(buildUrl(href, sizeParams, 550, 550));
						largeUrls.add(buildUrl(href, sizeParams, 1100, 1100));
					} else {
						primaryUrl = buildUrl(href, sizeParams, FasciaConfig.productListingLowResWidth, FasciaConfig.productListingLowResHeight);
						smallUrls.add(buildUrl(href, sizeParams, 400, 400));
						largeUrls.add(buildUrl(href, sizeParams, 500, 500));
					}
				} else if (highRes) {
					primaryUrl = buildUrl(href, sizeParams, FasciaConfig.productListingHighResWidth, FasciaConfig.productListingHighResHeight);
					smallUrls.add(buildUrl(href, sizeParams, 900, 900));
					largeUrls.add(buildUrl(href, sizeParams, 1200, 1200));
				} else {
					primaryUrl = buildUrl(href, sizeParams, FasciaConfig.productListingLowResWidth, FasciaConfig.productListingLowResHeight);
					smallUrls.add(buildUrl(href, sizeParams, 500, 500));
					largeUrls.add(buildUrl(href, sizeParams, 1000, 1000));
				}
			}

			// Gallery sizes depend only on highRes, not on tablet. Each image adds one small and
			// one large URL, so both lists stay the same length.
			for (int i = 0; i < images.length(); i++) {
				JSONObject resizingService = images.getJSONObject(i).getJSONObject("resizingService");
				JSONObject properties = resizingService.optJSONObject("properties");
				String href = resizingService.optString("href");

				String[] sizeParams = getSizeParams(properties, href);

				if (highRes) {
					smallUrls.add(buildUrl(href, sizeParams, 550, 550));
					largeUrls.add(buildUrl(href, sizeParams, 1100, 1100));
				} else {
					smallUrls.add(buildUrl(href, sizeParams, 400, 400));
					largeUrls.add(buildUrl(href, sizeParams, 500, 500));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ResizedImageUrls(JSONArray images, Context context, boolean highRes) {
		thumbnailUrls = new ArrayList<String>();

		// Only JSONException is caught per item, so a bad entry is skipped; other exceptions, such
		// as those from getSizeParams, leave the constructor.
		for (int i = 0; i < images.length(); i++) {
			try {
				JSONObject resizingService = images.getJSONObject(i).getJSONObject("resizingService");
				JSONObject properties = resizingService.optJSONObject("properties");
				String href = resizingService.optString("href");

				String[] sizeParams = getSizeParams(properties, href);
				if (!DeviceUtil.isTablet(context)) {
					if(highRes) {
						thumbnailUrls.add(buildUrl(href, sizeParams, 500, 500));
					} else {
						thumbnailUrls.add(buildUrl(href, sizeParams, 400, 400));
					}
				} else {
					if(highRes) {
						thumbnailUrls.add(buildUrl(href, sizeParams, 700, 700));
					} else {
						thumbnailUrls.add(buildUrl(href, sizeParams, 500, 500));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ResizedImageUrls(JSONObject images, int landScapeWidth, int landScapeHeight) {

		try {
			if (!images.isNull("resizingService")) {
				JSONObject resizingService = images.getJSONObject("resizingService");
				String href = resizingService.optString("href");
				String[] sizeParams = getSizeParams(resizingService.optJSONObject("properties"), href);
				// A height of 0 gives a width-only URL; otherwise only the height is used and the
				// width is ignored.
				if (landScapeHeight == 0) {
					sizedUrl =  buildUrl(href, sizeParams, landScapeWidth, 0);
				} else {
					sizedUrl =  buildUrl(href, sizeParams, 0, landScapeHeight);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ResizedImageUrls(JSONObject images, boolean highRes) {

		try {
			if (!images.isNull("resizingService")) {
				JSONObject resizingService = images.getJSONObject("resizingService");
				String href = resizingService.optString("href");
				String[] sizeParams = getSizeParams(resizingService.optJSONObject("properties"), href);

				if (highRes) {
					primaryUrl = buildUrl(href, sizeParams, FasciaConfig.productListingHighResWidth, FasciaConfig.productListingHighResHeight);
				} else {
					primaryUrl = buildUrl(href, sizeParams, FasciaConfig.productListingLowResWidth, FasciaConfig.productListingLowResHeight);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ResizedImageUrls(QueryUrlBuilder builder, boolean highRes) {
		int width = highRes ? FasciaConfig.productListingHighResWidth : FasciaConfig.productListingLowResWidth;
		primaryUrl = builder.buildPageUrl(width, false);
	}

	public static String[] getSizeParams(JSONObject dimensions, String href) {
		// The name prefix is the text from two characters after the first "{" up to the first "*".
		// For href "img{?x*}" it is "x", and a width property "x/w" splits on "x/" to give "w". A
		// missing brace or star, a value without the separator, or null properties throws
		// something other than JSONException. A JSONException leaves the remaining entries null.
		String resizingServiceExtent = href.substring(href.indexOf("{") + 2, href.indexOf("*"));
		String[] dimensionsList = new String[2];
		try {
			dimensionsList[0] = dimensions.getString("width").split(resizingServiceExtent + "/")[1];
			dimensionsList[1] = dimensions.getString("height").split(resizingServiceExtent + "/")[1];
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dimensionsList;
	}

	public static String buildUrl(String href, String[] dimensionsList, int width, int height) {
		// Everything before the first "{" is kept, then "&name=value" pairs are appended. For href
		// "img{?x*}", names {"w","h"} and 400x400, the result is "img&w=400&h=400". If both sizes
		// are 0, the first branch wins and the URL carries width only.
		String filename = href.substring(0, href.indexOf("{"));

		//If height set to 0, build url containing width only
		if (height == 0) {
			filename = filename + "&" + dimensionsList[0] + "=" + width;
		//Else if width set to 0, build url containing height only
		} else if (width == 0) {
			filename = filename + "&" + dimensionsList[1] + "=" + height;
		//Else build url containing height and width
		} else {
			filename = filename + "&" + dimensionsList[0] + "=" + width + "&" +  dimensionsList[1] + "=" + height;
		}

		return filename;
	}

	public String getPrimaryUrl() {
		return primaryUrl;
	}

	public String getSizedUrl() {
		return sizedUrl;
	}

	public List<String> getSmallUrls() {
		return smallUrls;
	}

	public List<String> getLargeUrls() {
		return largeUrls;
	}

	public List<String> getThumbnailUrls() {
		return thumbnailUrls;
	}

}
