package com.jd.jdsports;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.womens.R;

public class ApiUpgradeDialog extends DialogFragment
{
    /**
     * Values travel in the arguments bundle so they survive the dialog being recreated.
     */
    static ApiUpgradeDialog newInstance(boolean forced, String message)
    {
    	ApiUpgradeDialog f = new ApiUpgradeDialog();

        // Pass params as arguments
        Bundle args = new Bundle();
        args.putBoolean("forced", forced);
        args.putString("message", message);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get params
        final boolean forced = getArguments().getBoolean("forced");
        final String message = getArguments().getString("message"); 
        
        // Set text and button action
        builder.setTitle(getString(R.string.api_version_title));
        builder.setMessage(message);
        
        builder.setPositiveButton(R.string.api_version_upgrade, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                	MainActivity.getInstance().upgradeApp();
                }
            }
        );
        
        // A forced upgrade gets no cancel button, and Back or a tap outside does not close it, so
        // the only way on is upgrade.
        setCancelable(!forced);
        if (!forced)
        {
	        builder.setNegativeButton(R.string.api_version_cancel, new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int which)
	                {
	                	MainActivity.getInstance().skipUpgrade();
	                	
	                	// skipUpgrade runs before the dialog is dismissed.
	                	dismiss();
	                }
	            }
	        );
        }
        
        // Analytics
		AnalyticsTracker.getInstance().trackScreen("Upgrade screen");
        
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        
        return dialog;
    }
}
