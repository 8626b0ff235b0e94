package se.obvonia.android.mobitime.patternticket.TicketBlobbService;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.TimeZone;

import se.obvonia.android.events.TicketBadgeClickEvent;
import se.obvonia.android.events.TicketCountChangedEvent;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Activities.TicketListActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.util.XUtils;

public class TicketBlobbService extends Service implements View.OnClickListener
{
	public enum EState
	{
		DEFLATED, INFLATING, INFLATED, DEFLATING
	}

	public class LocalBinder extends Binder
	{
		public TicketBlobbService getService()
		{
			return TicketBlobbService.this;
		}
	}

	private static final long ANIMATION_DURATION = 300;
	private static final int BLOBB_SIZE_DP = 64;
	private static final int MARGIN_DP = 16;

	private final IBinder binder = new LocalBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable refresh = new Runnable()
	{
		@Override
		public void run()
		{
			fetchPatternTickets(true);
		}
	};

	private WindowManager windowManager;
	private WindowManager.LayoutParams params;
	private View blobbView;
	private TextView tvTicketCount;
	private TextView tvValidEnd;
	private View progressBar;
	private ValueAnimator animator;
	private boolean viewsAdded;
	private int visibility = View.VISIBLE;
	private boolean overlayHidden;
	private boolean inNoTicketBlobbActivity;
	private boolean loading;
	private EState state = EState.DEFLATED;
	private Region region;
	private boolean useRegionTimeZone;
	private int ticketCount;
	private PatternTicketPreview nextEnding;

	@Override
	public void onCreate()
	{
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		EventBus.getDefault().register(this);
		fetchPatternTickets(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		addViewsToWindowManager();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacks(refresh);
		EventBus.getDefault().unregister(this);
		cancelAnimation();
		if (viewsAdded)
		{
			windowManager.removeView(blobbView);
			viewsAdded = false;
		}
		super.onDestroy();
	}

	public void onEventMainThread(TicketCountChangedEvent event)
	{
		fetchPatternTickets(event.async);
	}

	public void addViewsToWindowManager()
	{
		if (viewsAdded || !MobiTimeApplication.canDrawOverlays(this))
		{
			return;
		}
		if (blobbView == null)
		{
			blobbView = LayoutInflater.from(this).inflate(R.layout.ticket_blobb, null);
			tvTicketCount = (TextView) blobbView.findViewById(R.id.tvTicketCount);
			tvValidEnd = (TextView) blobbView.findViewById(R.id.tvValidEnd);
			progressBar = blobbView.findViewById(R.id.progressBar);
			blobbView.setOnClickListener(this);
		}
		int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.START;
		params.x = getPositionX();
		params.y = getPositionY(state == EState.INFLATED || state == EState.INFLATING);
		windowManager.addView(blobbView, params);
		viewsAdded = true;
		updateView();
	}

	public void setRegion(Region region)
	{
		this.region = region;
	}

	public void setUseRegionTimeZone(boolean useRegionTimeZone)
	{
		this.useRegionTimeZone = useRegionTimeZone;
		updateView();
	}

	public void setVisibility(int visibility)
	{
		this.visibility = visibility;
		updateView();
	}

	public void onResume()
	{
		addViewsToWindowManager();
		fetchPatternTickets(true);
	}

	public void onPause()
	{
		handler.removeCallbacks(refresh);
	}

	public void hideOverlayView()
	{
		overlayHidden = true;
		updateView();
	}

	public void showOverlayView()
	{
		overlayHidden = false;
		updateView();
	}

	public void onEnterNoTicketBlobbActivity()
	{
		inNoTicketBlobbActivity = true;
		updateView();
	}

	public void onExitFromNoTicketBlobbActivity()
	{
		inNoTicketBlobbActivity = false;
		updateView();
	}

	public void startLoadingAnimation()
	{
		loading = true;
		updateView();
	}

	public void stopLoadingAnimation()
	{
		loading = false;
		updateView();
	}

	@Override
	public void onClick(View v)
	{
		if (state == EState.INFLATED || state == EState.INFLATING)
		{
			state = EState.DEFLATING;
			EventBus.getDefault().post(new TicketBadgeClickEvent(state));
			return;
		}
		state = EState.INFLATING;
		EventBus.getDefault().post(new TicketBadgeClickEvent(state));
		Intent intent = new Intent(this, TicketListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (region != null)
		{
			intent.putExtra("key_region_id", region.regionId);
			intent.putExtra("key_region", region);
		}
		startActivity(intent);
	}

	public void animateToTicketPosition(Runnable onEnd)
	{
		animateTo(true, onEnd);
	}

	public void animateToStartPosition(Runnable onEnd)
	{
		animateTo(false, onEnd);
	}

	private void animateTo(final boolean ticketPosition, final Runnable onEnd)
	{
		cancelAnimation();
		state = ticketPosition ? EState.INFLATING : EState.DEFLATING;
		if (!viewsAdded)
		{
			onAnimationDone(ticketPosition, onEnd);
			return;
		}
		animator = ValueAnimator.ofInt(params.y, getPositionY(ticketPosition));
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				params.y = (Integer) animation.getAnimatedValue();
				if (viewsAdded)
				{
					windowManager.updateViewLayout(blobbView, params);
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				onAnimationDone(ticketPosition, onEnd);
			}
		});
		animator.start();
	}

	private void onAnimationDone(boolean ticketPosition, Runnable onEnd)
	{
		animator = null;
		state = ticketPosition ? EState.INFLATED : EState.DEFLATED;
		if (onEnd != null)
		{
			onEnd.run();
		}
	}

	private void cancelAnimation()
	{
		if (animator != null)
		{
			animator.removeAllListeners();
			animator.cancel();
			animator = null;
		}
	}

	private int getPositionX()
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.widthPixels - (int) ((BLOBB_SIZE_DP + MARGIN_DP) * dm.density);
	}

	private int getPositionY(boolean ticketPosition)
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (ticketPosition)
		{
			return (int) (MARGIN_DP * dm.density);
		}
		return dm.heightPixels - (int) ((BLOBB_SIZE_DP + 4 * MARGIN_DP) * dm.density);
	}

	public void fetchPatternTickets(boolean async)
	{
		Runnable load = new Runnable()
		{
			@Override
			public void run()
			{
				final List<PatternTicketPreview> previews = PatternTicketPreview.getPreviews(MobiTimeDBOpenHelper.getInstance(), null);
				int count = 0;
				PatternTicketPreview next = null;
				for (PatternTicketPreview preview : previews)
				{
					if (preview.shouldBeCountedAsActiveTicket())
					{
						count++;
						if (preview.isValid() && (next == null || preview.validend < next.validend))
						{
							next = preview;
						}
					}
				}
				final int newCount = count;
				final PatternTicketPreview newNextEnding = next;
				final long delay = getNextExpiresTime(previews);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						ticketCount = newCount;
						nextEnding = newNextEnding;
						updateView();
						handler.removeCallbacks(refresh);
						if (delay != Long.MAX_VALUE)
						{
							handler.postDelayed(refresh, delay);
						}
					}
				});
			}
		};
		if (async)
		{
			Async.startWithRunnable(load);
		}
		else
		{
			load.run();
		}
	}

	private void updateView()
	{
		if (!viewsAdded)
		{
			return;
		}
		boolean show = visibility == View.VISIBLE && !overlayHidden && !inNoTicketBlobbActivity;
		blobbView.setVisibility(show ? View.VISIBLE : View.GONE);
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		tvTicketCount.setText(String.valueOf(ticketCount));
		tvTicketCount.setVisibility(ticketCount > 0 ? View.VISIBLE : View.GONE);
		if (nextEnding != null)
		{
			TimeZone tz = useRegionTimeZone ? RegionTimeZone.getTimeZoneForRegion(region) : TimeZone.getDefault();
			tvValidEnd.setText(PatternTicketPreview.getValidText(0, nextEnding.validend, true, tz));
			tvValidEnd.setVisibility(View.VISIBLE);
		}
		else
		{
			tvValidEnd.setVisibility(View.GONE);
		}
	}

	/**
	 * Time in ms from now until the next ticket becomes valid or stops being valid,
	 * Long.MAX_VALUE when no ticket will change.
	 */
	public static long getNextExpiresTime(List<PatternTicketPreview> previews)
	{
		long now = XUtils.getTime();
		long next = Long.MAX_VALUE;
		for (PatternTicketPreview preview : previews)
		{
			long time;
			if (preview.isValid())
			{
				time = preview.validend;
			}
			else if (preview.isValidInFuture())
			{
				time = preview.isActivated() ? preview.validstart : preview.realLastActivation;
			}
			else
			{
				continue;
			}
			if (time > now && time < next)
			{
				next = time;
			}
		}
		return next == Long.MAX_VALUE ? next : next - now;
	}
}
