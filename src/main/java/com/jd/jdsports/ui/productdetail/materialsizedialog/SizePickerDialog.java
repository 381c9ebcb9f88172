/*
 * Presents a size chooser dialog with one SizeButton per label in a FlowLayout, with its layout
 * chosen by mode. Mode 0 is full-screen with a floating action button that closes it. Mode 1 is a
 * full-screen wishlist picker with a close button and, when sizeOptions is given, a spinner of
 * wishlists. Any other mode is a plain dialog with its button hidden. On Lollipop and later,
 * showing runs a circular reveal; dismissing runs a circular hide before the real dismiss, except
 * in mode 2. Clicking an enabled size reports its index to the listener, plus the chosen wishlist
 * id in mode 1. As a LoadCallback, it fills the spinner once a triggered wishlist fetch completes.
 */
package com.jd.jdsports.ui.productdetail.materialsizedialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewAnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.sdk.error.ApiResult;
import com.d.a.callback.LoadCallback;
import com.shop.app.data.wishlist.WishList;
import com.shop.app.data.wishlist.WishListManager;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import java.util.List;

public class SizePickerDialog implements OnClickListener, LoadCallback {

	private Dialog dialog;
	private View revealView;
	private FlowLayout chipCloud;
	/**
	 * 0, 1 and 2 are branched on; any other value takes the plain-dialog layout, and its reveal
	 * matches mode 1.
	 */
	private final int mode;
	/**
	 * Origin of the reveal; in mode 0, setup shifts centerY by the button's height.
	 */
	private int centerX, centerY;
	/**
	 * Used only by the back-press style of dismiss, which shrinks toward this point.
	 */
	private int revealX, revealY;
	private final String[] sizeLabels;
	/**
	 * Parallel to sizeLabels and indexed by button position; null enables every size, and a
	 * non-null array must be at least as long as sizeLabels.
	 */
	private final boolean[] enabledFlags;
	private final String productTitle;
	private final String titleSuffix;
    private final String titleExtra;
	private final OnSizeSelectedListener listener;
	private FloatingActionButton fab;
    private LinearLayout loadingLayout;

    /**
     * Spinner positions index into this list, both when filling the spinner and when reading the
     * chosen id.
     */
    private List<WishList> sizeOptions;
    private Spinner sizeSpinner;

    public interface OnSizeSelectedListener {
	    public void onSizeSelected(int index, String wishListItemId);
	}

	public SizePickerDialog(Context context, int mode, int centerX, int centerY, int revealX, int revealY,
			String[] sizeLabels, boolean[] enabledFlags,
			 Bitmap viewBitmap, String productTitle,
			String titleSuffix,
			 String titleExtra,
			 OnSizeSelectedListener listener, List<WishList> sizeOptions) {
		// All fields must be assigned before setup runs, because setup reads mode, the labels, the
		// titles and sizeOptions.
		this.mode = mode;
		this.centerX = centerX;
		this.centerY = centerY;
		this.revealX = revealX;
		this.revealY = revealY;
		this.sizeLabels = sizeLabels;
		this.enabledFlags = enabledFlags;
		this.productTitle = productTitle;
		this.titleSuffix = titleSuffix;
        this.titleExtra = titleExtra;
		this.listener = listener;
        this.sizeOptions = sizeOptions;
		setup(context, viewBitmap);
	}

	/**
	 * Each branch must set the content view before any findViewById below.
	 */
	private void setup(Context context, Bitmap viewBitmap) {
		// DIALOG
        if (mode == 0) {
            dialog = new Dialog(context, R.style.FullScreenDialog);
            dialog.setContentView(R.layout.dialog_with_fab);
            loadingLayout = (LinearLayout) dialog.findViewById(R.id.loading_layout);

        } else if (mode == 1){
            dialog = new Dialog(context, R.style.FullScreenDialog);
            dialog.setContentView(R.layout.wishlist_size_dialog);
            loadingLayout = (LinearLayout) dialog.findViewById(R.id.loading_layout);
            ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.wishlist_size_picker_close_button);

            // When sizeOptions is null, the wishlist container stays hidden and sizeSpinner
            // remains null.
            if(sizeOptions!=null){
                RelativeLayout wishlistDialogContainer = (RelativeLayout)dialog.findViewById(R.id.size_picker_wishlist_container);
                wishlistDialogContainer.setVisibility(View.VISIBLE);
                sizeSpinner = (Spinner) dialog.findViewById(R.id.size_picker_wishlist_spinner);

                // A single option with a known customer URL triggers a wishlist fetch, and the
                // spinner is filled only when onWishListsLoaded arrives. Otherwise it is filled straight
                // away.
                if(sizeOptions.size()==1 &&
                        CustomerApplication.getInstance().getCustomerUrl()!=null) {
                    WishListManager.getInstance().fetchWishLists(this,
                            CustomerApplication.getInstance().getCustomerUrl());
                    // The loading overlay stays visible until onWishListsLoaded hides it.
                    setLoading(true);
                }else{
                    populateSizeSpinner();
                }
            }

            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button dismisses in back-press style, shrinking toward
                    // revealX/revealY.
                    dismissDialog(true);
                }
            });
        } else {
            dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_with_fab);
            loadingLayout = (LinearLayout) dialog.findViewById(R.id.loading_layout);
            fab = (FloatingActionButton) dialog.findViewById(R.id.fab);
            fab.setVisibility(View.GONE);
        }
		// ColorDrawable(0) is fully transparent, so the window paints nothing behind the layout's
		// own views.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		revealView = dialog.findViewById(R.id.reveal_view);

        chipCloud = (FlowLayout) dialog.findViewById(R.id.chip_cloud);
		TextView title = (TextView) dialog.findViewById(R.id.size_picker_product_title);
		// A null or empty title hides the view; a non-empty titleSuffix replaces the title text
		// with DeviceUtil.formatPrice of the suffix and extra.
		if (productTitle == null || productTitle.isEmpty()) {
			title.setVisibility(View.GONE);
		} else {
			title.setText(productTitle);

            if (titleSuffix != null && !titleSuffix.isEmpty()) {
                title.setText(DeviceUtil.formatPrice(context, titleSuffix, titleExtra, false));
            }
		}
		int n = 0;
		// n is both the button's index, later returned by getIndex in onClick, and the position
		// checked in enabledFlags.
		for (String label : sizeLabels) {
			SizeButton button = new SizeButton(context, label, n);
			// Disabled sizes get no click listener, so they can never report a selection.
			if (enabledFlags != null && !enabledFlags[n]) {
				button.setInactive(context);
			} else {
				button.setOnClickListener(this);
			}
			LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// LinearLayout.LayoutParams extends MarginLayoutParams, which FlowLayout casts to;
			// each chip gets a 2dp margin on every side.
			int margin = DeviceUtil.dpToPx(2);
			params.setMargins(margin, margin, margin, margin);
			button.setLayoutParams(params);
			chipCloud.addView(button);
			n++;
		}


		if (mode == 0) {
            fab = (FloatingActionButton) dialog.findViewById(R.id.fab);
            fab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(false);
                }
            });
            centerY += fab.getHeight();
        }

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The back key is consumed on both down and up, but dismisses only on up, so one
				// press dismisses once.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						dismissDialog(false);
					}
					return true;
				}
				return false;
			}
		});
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Below Lollipop there is no reveal, and the reveal view shows as laid out.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					animateReveal();
				}
			}
		});
	}



	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void animateReveal() {
		Animator revealAnimator;
		if (mode == 0) {
			// The radius is the distance from the view's corner to the centre; for example,
			// centerX 300 and centerY 400 give 500. The origin is lowered by half the button
			// height.
			float finalRadius = (float) Math.hypot(centerX, centerY);
            int increase = fab.getHeight()/2;
			revealView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			revealAnimator = ViewAnimationUtils.createCircularReveal(revealView, centerX, centerY + increase, 0, finalRadius);

			revealAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// The hardware layer lasts only for the animation; afterwards the button turns
					// 45 degrees over 150 ms.
					revealView.setLayerType(View.LAYER_TYPE_NONE, null);
					ViewCompat.animate(fab).rotation(45.0f).withLayer().setDuration(150L).start();
				}
			});

		} else if (mode == 2){
            // Here x holds the height and y the width, so the reveal grows from the decor view's
            // middle to its diagonal; 1080 by 1920 gives centre (540, 960) and a radius of about
            // 2203.
            int x = dialog.getWindow().getDecorView().getHeight();
            int y = dialog.getWindow().getDecorView().getWidth();
            float finalRadius = (float) Math.hypot(y, x);

            revealAnimator = ViewAnimationUtils.createCircularReveal(revealView, y / 2, x / 2, 0.0f, finalRadius);
        } else {
            // Double the corner distance; 300 and 400 give 1000.
            float finalRadius = (float) Math.hypot(centerX, centerY)*2.0f;

            revealAnimator = ViewAnimationUtils.createCircularReveal(revealView, centerX, centerY, 0.0f, finalRadius);
        }
		revealAnimator.setDuration(500);

		revealAnimator.start();
	}

	public void show() {
		dialog.show();
	}

	public void dismissDialog(boolean asBackPress) {
		// Mode 2 and pre-Lollipop devices dismiss at once; otherwise animateDismiss calls dismiss
		// when its animation ends.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mode != 2) {
			animateDismiss(asBackPress);
		} else {
			dialog.dismiss();
		}
		if (mode == 0) {
			// The button rotates back while the hide animation runs.
			ViewCompat.animate(fab).rotation(0.0f).withLayer().setDuration(300L).start();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void animateDismiss(boolean asBackPress) {
		Animator anim;
		// The start radius is the single corner distance in both styles, even where the reveal
		// used twice that.
		if (asBackPress) {
			float radius = (float) Math.hypot(centerX, centerY);
			anim = ViewAnimationUtils.createCircularReveal(revealView, revealX, revealY, radius, 0);
		} else {
			// In mode 0, the hide mirrors the reveal's origin, lowered by half the button height.
			int increase = mode == 0 ? fab.getHeight()/2 : 0;
			float radius = (float) Math.hypot(centerX, centerY);
			anim = ViewAnimationUtils.createCircularReveal(revealView, centerX, centerY + increase, radius, 0);
		}
		anim.addListener(new AnimatorListenerAdapter() {
                             @Override
                             public void onAnimationEnd(Animator animation) {
                                 super.onAnimationEnd(animation);
                                 // The dialog is dismissed only after the shrink completes, so the
                                 // animation stays visible.
                                 dialog.dismiss();
                             }
                         }
		);
		anim.start();
	}

	@Override
	public void onClick(View v) {
        // The cast holds because only SizeButtons are given this listener.
        SizeButton view = (SizeButton) v;
		if (listener != null) {
			// Only the wishlist picker (mode 1) has a wishlist spinner to take an id from
            if(mode==1) {
                // The wishlist id is taken from sizeOptions at the spinner's selected position.
                String itemId = sizeOptions.get(sizeSpinner.getSelectedItemPosition()).getId();
                listener.onSizeSelected(view.getIndex(), itemId);
            }else{
                listener.onSizeSelected(view.getIndex(),null);
            }
		}
	}

    /**
     * Every mode's layout provides loading_layout, so this works in all modes.
     */
    public void setLoading(boolean loading){
        if(loading){
            loadingLayout.setVisibility(View.VISIBLE);
        }else{
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWishListUpdated(boolean success, ApiResult result) {

    }

    /**
     * Fills the spinner regardless of success, using the sizeOptions list held since construction.
     */
    @Override
    public void onWishListsLoaded(boolean success, ApiResult result) {
        setLoading(false);
        populateSizeSpinner();
    }

    @Override
    public void onWishListCreated(boolean success, ApiResult result) {

    }

    @Override
    public void onWishListDeleted(boolean success, ApiResult result) {

    }

    private void populateSizeSpinner(){
        // Labels keep the order of sizeOptions, so spinner positions map directly back to list
        // entries.
        String[] wishListLabels = new String[sizeOptions.size()];
        for(int i = 0; i<sizeOptions.size(); i++){
            wishListLabels[i] = sizeOptions.get(i).getLabel();
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(sizeSpinner.getContext(),
                R.layout.wish_list_spinner_list_item, wishListLabels);
        dataAdapter.setDropDownViewResource(R.layout.wish_list_spinner_list_item_dropdown);
        sizeSpinner.setAdapter(dataAdapter);
    }
}
