/*
 * Shows a spinning 360-degree view of the product whose SKU is in the arguments. onCreateView asks
 * SearchManager2 for product extras; onProductsJson receives them, loads frame URLs into the
 * SpinningImageView, starts a background thread that ticks the view without pause and attaches
 * gestures. A touch stops the spin, scrolls step frames and flings set direction and speed. A
 * ProgressThread posts a rising counter to a static handler, which hides the shared progress bar
 * and stops the thread at 100. onDestroy interrupts the spin thread and releases the activity
 * cache.
 */
package com.jd.jdsports;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cache.activity.ActivityCache;
import com.cache.memory.MemoryCache;
import com.d.a.callback.ProductsCallback;
import com.app.sdk.error.ApiResult;
import com.shop.product.model.ProductReview;
import com.shop.app.model.content.SearchManager2;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.RangeListener;
import com.jd.jdsports.ui.ProgressSpinnerGrey;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.util.image.SpinningImageView;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Spin360Fragment extends Fragment implements ProductsCallback, RangeListener 
{
	private FragmentManager fragmentManager;
	private FragmentActivity activity;
	private View rootView;
	private SpinningImageView spinView;
	/**
	 * Per-direction step counters used by onScroll; each keeps its own state and neither is reset
	 * when the direction changes.
	 */
	private int leftScrollCount;
	private int rightScrollCount;
	/**
	 * Absolute horizontal fling velocity in pixels per second, turned into spins per second by
	 * updateSpinSpeed.
	 */
	private float flingSpeed;
	/**
	 * Passed to ResizedImageUrls; onCreate turns it off on displays at or below high density.
	 */
	boolean highResEnabled = true;
	/**
	 * Static, so the URL list is shared by every instance of this fragment.
	 */
	private static List<String> imageUrls;
	private Thread spinThread;
	/**
	 * Built without a Looper argument, so it is bound to the thread that initialises this class.
	 * It acts only on total 100: with frameDelay 40 and startFrame 0 that is the 101st message,
	 * about four seconds after the thread starts.
	 */
	static final Handler progressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			int total = bundle.getInt("total");
			if(total == 100)
			{
				progressBar.setVisibility(View.GONE);
				progressThread.setRunning(0);
			}
		}
	};
	
	/**
	 * Static so the static handler can reach them; each new ProgressThread or bar replaces the one
	 * before.
	 */
	private static ProgressThread progressThread;
	private static ProgressBar progressBar;
	private int frameDelay = 40; //Milliseconds - default 40 - time interval in between the frame advances in the progress bar
	private int startFrame=0; //Integer - default 0 - frame value that progress bar will start at
	private double progressPercent= 0.00;

	View.OnClickListener backClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			fragmentManager.popBackStack();
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		activity = getActivity();
		fragmentManager = activity.getSupportFragmentManager();
		super.onCreate(savedInstanceState);
		
		rootView = inflater.inflate(R.layout.fragment_360_gallery, container, false);
		String sku = getArguments().getString("SKU");
		
		SearchManager2.getInstance().loadProductExtras(this, sku);
		
		progressBar = (ProgressSpinnerGrey) rootView.findViewById(R.id.spinning_image_progress);
		progressBar.setVisibility(View.VISIBLE);
		
		AnalyticsTracker.getInstance().trackScreen("360 Spin");
		
		return rootView;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);

        // Disable hi-res images on small displays (e.g. ~hdpi)
        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH)
        {
        	highResEnabled = false;
        }
    }
    
    /**
     * Only search is shown on this screen; findItem results are used without null checks, so the
     * host's menu must hold all five ids.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
    	super.onCreateOptionsMenu(menu, inflater);
    	
    	menu.findItem(R.id.menu_search).setVisible(true);
		menu.findItem(R.id.menu_wishlist).setVisible(false);
		menu.findItem(R.id.menu_share).setVisible(false);
		menu.findItem(R.id.menu_clear).setVisible(false);
		menu.findItem(R.id.menu_done).setVisible(false);
    }

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// Only an interrupt ends the tick loop, so without this it would keep running after the
    	// fragment is gone; spinThread stays null if frames never loaded, which stopSpinThread
    	// allows for.
    	stopSpinThread();
    	
    	ActivityCache.release(getActivity());
    }

    @Override
    public void onLowMemory()
    {
    	MemoryCache.clear();
    }

    /**
     * Calls tick repeatedly on a background thread, with no pause, until stopSpinThread interrupts
     * it.
     */
    private void startSpinThread()
    {
    	spinThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while(!Thread.currentThread().isInterrupted())
				{
					spinView.tick();
				}
			}		
		});
    	spinThread.start();
    }
    
    /**
     * The loop sees the interrupt on its next check and ends; the thread is not joined.
     */
    private void stopSpinThread()
    {
    	if(spinThread != null)
    	{
    		if(spinThread.isAlive())
    		{
    			spinThread.interrupt();
    		}
    	}
    }

	/**
	 * Maps fling speed to spins per second in bands checked in rising order: 1200 falls in 1100 to
	 * 1500 and gives 1.5, 2000 gives 4, and anything from 2400 up gives 12.
	 */
	private void updateSpinSpeed(float value)
	{
		if (value < 100)
		{
			spinView.setSpinsPerSec(0.1f);			
		}
		
		else if (value >= 100 && value < 200)
		{
			spinView.setSpinsPerSec(0.2f);			
		}
		
		else if (value >= 200 && value < 300)
		{
			spinView.setSpinsPerSec(0.3f);			
		}
		
		else if (value >= 300 && value < 500)
		{
			spinView.setSpinsPerSec(0.5f);			
		}
		
		else if (value >= 500 && value < 800)
		{
			spinView.setSpinsPerSec(0.8f);			
		}
		
		else if (value >= 800 && value < 1100)
		{
			spinView.setSpinsPerSec(1);			
		}
		
		else if (value >= 1100 && value < 1500)
		{
			spinView.setSpinsPerSec(1.5f);			
		}
		
		else if (value >= 1500 && value < 1800)
		{
			spinView.setSpinsPerSec(2);			
		}
		
		else if (value >= 1800 && value < 2100)
		{
			spinView.setSpinsPerSec(4);			
		}
		
		else if (value >= 2100 && value < 2400)
		{
			spinView.setSpinsPerSec(8);			
		}
		
		else
		{
			spinView.setSpinsPerSec(12);			
		}
	}

	@Override
	public void onRangeChanged(int endValue, int value)
	{
		// This fragment is handed to loadFrames as its RangeListener. The last index, endValue
		// minus 1, counts as 100 percent, otherwise value over endValue: endValue 36 with value 18
		// gives 50.0, and value 35 gives 100.
		if(endValue - 1 == value)
		{
			progressPercent = 100.0;
		}
		else
		{
			double endValueDouble = Double.valueOf(endValue);
			double valueDouble = Double.valueOf(value);
			
			progressPercent = (valueDouble / endValueDouble) * 100.0;
		}
	}
	
	private void attachGestures()
	{
		final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Every touch first stops the spin, so a scroll or fling starts from rest.
				spinView.setSpinsPerSec(0);
				
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{	
				// distanceX is the previous x minus the current x, so a positive value means the
				// finger moved left and steps direction -1. The counter goes to 2 on the first
				// event with a step, to 3 on the next, then 4 resets it to 0 with a step, so steps
				// fall on events 1, 3, 4, 6, 7 and so on.
				if(distanceX > 0)
				{
                	if (leftScrollCount == 0)
                	{
                		leftScrollCount++;
                		
                		spinView.setDirection(-1);
        				spinView.advanceFrame();
                	}
                	
        			if (leftScrollCount > 0)
        			{
        				leftScrollCount++;
        			}
                	
        			if (leftScrollCount == 4)
        			{
        				leftScrollCount = 0;
        				
        				spinView.setDirection(-1);
        				spinView.advanceFrame();
        			}
				}
				
				else if(distanceX < 0)
				{	
		        	if (rightScrollCount == 0)
		        	{
		        		rightScrollCount++;
		        		
		        		spinView.setDirection(1);
	    				spinView.advanceFrame();
		        	}
		        	
		        	if (rightScrollCount > 0)
		        	{
		        		rightScrollCount++;
		        	}
		        	
		        	if (rightScrollCount == 4)
		        	{
		        		rightScrollCount = 0;

		        		spinView.setDirection(1);
	    				spinView.advanceFrame();
		        	}
				}

				return true;
			}
			
		    @Override
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		    {
		    	flingSpeed = Math.abs(velocityX);
		    	
	        	try
	        	{
	        		// More than 250 pixels of vertical travel ignores the fling; otherwise over 2
	        		// pixels of horizontal travel and speed above 100 set direction from the
	        		// finger's way and speed via updateSpinSpeed. The catch swallows any exception
	        		// from reading the events, such as a null e1.
	        		if (Math.abs(e1.getY() - e2.getY()) > 250)
	        		{
	        			return false;
	        		}
	        		
	        		if(e1.getX() - e2.getX() > 2 && flingSpeed > 100)
	        		{
	        			spinView.setDirection(-1);
	        			updateSpinSpeed(flingSpeed);
	        		}
	        		
	        		else if(e2.getX() - e1.getX() > 2 && flingSpeed > 100)
	        		{
	        			spinView.setDirection(1);
	        			updateSpinSpeed(flingSpeed);
	        		}
	        	}
	        	catch (Exception e)
	        	{
	        		// nothing
	        	}
		        return super.onFling(e1, e2, velocityX, velocityY);
		    }
		});
		
		rootView.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
				{
	        	}
			    else if(event.getAction() == MotionEvent.ACTION_CANCEL)
			    {
			    }
				
				// Every touch event goes to the gesture detector, whose answer decides whether the
				// view consumes it.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	
	
    @Override
	public void onProductsError(boolean success, String code)
    {
		
	}

	@Override
	public void onProductDetail(boolean success, ApiResult result, JSONObject product)
	{

	}

	@Override
	public void onProducts(boolean success, List<ProductReview> products, ApiResult result)
	{

	}

	@Override
	public void onProductsJson(boolean success, JSONArray products, ApiResult resources) 
	{
		// Views are used only while added, since the answer can arrive after the fragment is gone.
		// On success spinView must be found before startSpinThread, whose loop calls tick on it,
		// and before attachGestures; the bar is hidden at once here as well as by the handler.
		if(isAdded())
		{
			if(success)
			{
				if (imageUrls == null)
			    {
					imageUrls = new ArrayList<String>();
			    }
				else
				{
					imageUrls.clear();
				}

				// URL
				imageUrls = new ResizedImageUrls(products, getActivity(), highResEnabled).getThumbnailUrls();
			    spinView = (SpinningImageView) rootView.findViewById(R.id.image);
			        	        	
			    progressThread = new ProgressThread(progressHandler);
			    progressThread.start();
			        	        
			    spinView.loadFrames(imageUrls, this);
	        	startSpinThread();
			    attachGestures();
			    
			    progressBar.setVisibility(View.GONE);
			}
			else
			{
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	
    /**
     * Counts up from startFrame, sending the count to the handler every frameDelay milliseconds
     * while mFinished stays 1; setRunning(0) from the handler ends the loop after the current
     * pass. An interrupt during sleep is only printed and counting goes on.
     */
    private class ProgressThread extends Thread
    {
		// Class variables
    	Handler mHandler;
    	int mFinished;
    	int startVal;
    	
    	ProgressThread(Handler h)
    	{
    		mHandler = h;
    	}
    	
    	public void run()
    	{
    		mFinished=1; //loop runs while this stays 1
    		startVal=startFrame;
    		
    		while(mFinished==1)
    		{
    			try
    			{
    				Thread.sleep(frameDelay);
    			}
    			catch(InterruptedException e)
    			{
    				e.printStackTrace();
    			}
    			//Send message to the handler:
    			Message msg = mHandler.obtainMessage();
    			Bundle b = new Bundle();
    			b.putInt("total", startVal);
    			msg.setData(b);
    			mHandler.sendMessage(msg);
    			startVal++;
    		}
    	}
    	
    	public void setRunning(int stop)
    	{
    		mFinished=stop;
    	}
    }
}
