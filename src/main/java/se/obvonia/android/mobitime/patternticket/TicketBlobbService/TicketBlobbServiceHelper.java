/*
 * Binds the ticket bubble service and forwards calls to it from a screen. When the connection
 * arrives it makes the service visible, resumes it, then calls the default listener and then the
 * per-call listener. Every forwarding method checks whether the service is connected and does
 * nothing when it is not. So calls made before the connection, or after a disconnect, are dropped
 * rather than queued. onCreate must run before bind, because bind passes the connection object
 * that only onCreate builds.
 */
package se.obvonia.android.mobitime.patternticket.TicketBlobbService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.ViewGroup;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class TicketBlobbServiceHelper
{
	public interface IOnServiceConnected
	{
		void onConnected();
	}
	private boolean isBound;
	private TicketBlobbService ticketBlobbService;
	private ServiceConnection serviceConnection;
	private IOnServiceConnected listener;
	/**
	 * Kept across unbind. Only the per-call listener is cleared there, so this one fires again on
	 * every later connection.
	 */
	private IOnServiceConnected defaultListener;
	/**
	 * Minimum time in milliseconds the loading animation should appear to run;
	 * stopLoadingAnimation compares elapsed time against it.
	 */
	private static final long MIN_DURATION = 1000;
	/**
	 * Zero until startLoadingAnimation runs. Until then the elapsed time is huge, so a stop runs
	 * without delay.
	 */
	private long started = 0;
	
	public void setDefaultListener(IOnServiceConnected defaultListener)
	{
		this.defaultListener = defaultListener;
	}
	
	public void onCreate()
	{
		onCreate(null);
	}
		
	public void onCreate(IOnServiceConnected listener)
	{
		this.listener = listener;
		serviceConnection = new ServiceConnection()
		{

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// The cast assumes the binder is the service's own LocalBinder, which holds only
				// for a service bound in the same process.
				ticketBlobbService = ((TicketBlobbService.LocalBinder) service).getService();
				ticketBlobbService.setVisibility(ViewGroup.VISIBLE);
				ticketBlobbService.onResume();
				
				if(defaultListener != null)
				{
					defaultListener.onConnected();
				}

				if(TicketBlobbServiceHelper.this.listener != null)
				{
					TicketBlobbServiceHelper.this.listener.onConnected();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Clearing the reference turns every forwarding method into a no-op until the next
				// connection. isBound stays true, so unbind still unbinds.
				ticketBlobbService = null;
			}
		};
	}
	
	public void bind(Context context)
	{
			context.bindService(new Intent(context, TicketBlobbService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			// Set without checking the result of bindService, so unbind will call unbindService
			// even if binding was refused.
			isBound = true;
	}

	public void setRegion(Region region)
	{
		if(ticketBlobbService != null)
		{
			ticketBlobbService.setRegion(region);
		}

	}

	public void onPause()
	{
		if(ticketBlobbService != null)
		{
			ticketBlobbService.onPause();
		}
	}

	public void onResume()
	{
		if(ticketBlobbService != null)
		{
			ticketBlobbService.onResume();
		}
	}

	public void setUseRegionTimeZone(boolean useRegionTimeZone)
	{
		if(ticketBlobbService != null)
		{
			ticketBlobbService.setUseRegionTimeZone(useRegionTimeZone);
		}

	}
	public void addViews()
	{
		if(ticketBlobbService != null)
		{
			ticketBlobbService.addViewsToWindowManager();
		}
	}

	public void unbind(Context context)
	{
		if(isBound)
		{
			context.unbindService(serviceConnection);
			isBound = false;
		}
		// Cleared even when nothing was bound, so a later connection reaches only the default
		// listener.
		listener = null;
	}

	public TicketBlobbService getTicketBlobbService()
	{
		return ticketBlobbService;
	}

	public void dismiss()
	{
		if(ticketBlobbService != null)
		{
			ticketBlobbService.animateToStartPosition(null);
		}

	}


	public void setVisibility(int view_visible)
	{
		if(ticketBlobbService != null)
		{
			ticketBlobbService.setVisibility(view_visible);
		}

	}


	public void showTicketList()
	{
		if(ticketBlobbService != null)
		{
			// Passes a null view into the service's click handler to trigger the same action as a
			// tap on the bubble.
			ticketBlobbService.onClick(null);
		}

	}

	public void animateTicketBlobbToTicketListPosition()
	{
		if(ticketBlobbService != null)
		{
			ticketBlobbService.animateToTicketPosition(null);
		}

	}

	public void onEnterNoTicketBlobbActivity()
	{
		if(ticketBlobbService != null)
		{
			ticketBlobbService.onEnterNoTicketBlobbActivity();
		}

	}

	public void onExitFromNoTicketBlobbActivity()
	{
		if(ticketBlobbService != null)
		{
			ticketBlobbService.onExitFromNoTicketBlobbActivity();
		}

	}

	public void hideOverlayView()
	{
		if(ticketBlobbService != null)
		{
			ticketBlobbService.hideOverlayView();
		}

	}


	public void showOverlayView()
	{
		if(ticketBlobbService != null)
		{
			ticketBlobbService.showOverlayView();
		}

	}

	public void animateTicketBlobbToStartPosition()
	{
		if(ticketBlobbService != null)
		{
			ticketBlobbService.animateToStartPosition(null);
		}

	}

	public void stopLoadingAnimation()
	{
		if(ticketBlobbService != null)
		{
			// Milliseconds since the animation was started.
			long l = System.currentTimeMillis() - started;

			// Stopping early waits the full minimum, and stopping late waits nothing. For example,
			// 300 ms elapsed gives 300 < 1000, so a 1000 ms delay; 1500 ms elapsed gives a 0
			// delay.
			long min_duration = l >= MIN_DURATION ? 0 : MIN_DURATION;

			Async.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ticketBlobbService.stopLoadingAnimation();
				}
			}, min_duration);

		}

	}

	public void startLoadingAnimation()
	{
		if(ticketBlobbService != null)
		{

			Async.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The start time is taken on the UI thread when the animation actually starts,
					// not when it was requested.
					started = System.currentTimeMillis();
					ticketBlobbService.startLoadingAnimation();
				}
			});


		}
	}
}
