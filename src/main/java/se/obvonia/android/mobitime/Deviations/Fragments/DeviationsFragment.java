/*
 * Shows the deviations for one region in an expandable list. onCreateView binds the views, reads
 * the region id from the arguments and starts a FetchDeviationsTask with this fragment as its
 * listener, while the card stays hidden and a loading animation runs. The task reports back
 * through onSuccess, which hands the array to a new DeviationAdapter, or through onError, which
 * shows a message. Each deviation is one group with exactly one child. The group row shows the
 * header, the time text, the body while collapsed and a grid of images built after layout; the
 * child row shows the body and the web links. The adapter's first and last fields hold the visible
 * range shared between getGroupView and the posted image-building runnables.
 */
package se.obvonia.android.mobitime.Deviations.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import se.obvonia.android.events.OnLanguageChangeEvent;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.Deviations.Models.Deviation;
import se.obvonia.android.mobitime.Deviations.Tasks.FetchDeviationsTask;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.internalweblink.Models.WebLink;
import se.obvonia.customui.FallbackImageView;

public class DeviationsFragment extends XFragment implements FetchDeviationsTask.IOnDownloaded
{
	/**
	 * Kept so a language change can invalidate the whole layout.
	 */
	private View rootView;

	/**
	 * Read from the arguments; passed both to the fetch task and to every image view when its
	 * resource is set.
	 */
	private int region;

	@BindView(R.id.tvNoDeviations)
	protected TextView tvNoDeviations;
	@BindView(R.id.expandableList)
	protected ExpandableListView list;
	@BindView(R.id.cardView)
	protected View cardView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.deviations_fragment_layout, container, false);
		ButterKnife.bind(this, view);

		rootView = view;
		// Stays invisible until addDeviations runs, so an empty card is not shown while loading.
		cardView.setVisibility(View.INVISIBLE);

		// The fragment must be created with arguments; otherwise getArguments returns null and
		// this line throws.
		region = getArguments().getInt("key_region_id");

		fetchDeviations();
		return view;
	}

	private void fetchDeviations()
	{
		startLoadingAnimation();
		// The region is boxed for the task; the result comes back through onSuccess or onError.
		new FetchDeviationsTask(this).execute(Integer.valueOf(region));
	}

	public void onEventMainThread(OnLanguageChangeEvent arg)
	{
		// Only redraws the existing views; no data is fetched again.
		rootView.invalidate();
	}

	/**
	 * Add all deviations to the listview
	 *
	 * @param deviations
	 *            all deviations for this region
	 */
	private void addDeviations(Deviation[] deviations)
	{
		// Show no deviations, or added deviations
		if (deviations != null && deviations.length > 0)
		{
			// A null or empty array takes the else branch, and any adapter already set is left as
			// it is.
			tvNoDeviations.setVisibility(View.GONE);
			DeviationAdapter s = new DeviationAdapter(CompatHelper.getContext(this), deviations);
			list.setAdapter(s);
		}
		else
		{
			tvNoDeviations.setVisibility(View.VISIBLE);
		}

		// Shown in both branches, so the card appears with either the list or the no-deviations
		// text.
		cardView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onSuccess(FetchDeviationsTask.DeviationData data)
	{
		stopLoadingAnimation();

		// The loading animation is stopped in every case, but the list is only filled while the
		// fragment is attached, because the adapter needs the fragment's context and resources.
		if(isAdded())
			addDeviations(data.deviations);
	}

	@Override
	public void onError(Exception exception)
	{
		stopLoadingAnimation();
		// addDeviations is not called here, so the card stays invisible after an error.
		showMessage(DialogMessages.getErrorMessage(exception), true);
	}

	/**
	 * Maps the deviation array onto an expandable list: group i and its single child both show
	 * deviations[i], and rows alternate between two colours.
	 */
	private class DeviationAdapter extends BaseExpandableListAdapter
	{
		private Deviation[] deviations;
		private Context context;
		private int rowColorA;
		private int rowColorB;

		public DeviationAdapter(Context context, Deviation[] deviations)
		{
			this.deviations = deviations;
			this.context = context;
			// Both colours are resolved once here instead of on every bind.
			rowColorA = ContextCompat.getColor(context, R.color.row_color_1);
			rowColorB = ContextCompat.getColor(context, R.color.row_color_2);
		}

		@Override
		public int getChildrenCount(int i)
		{
			// Every group has exactly one child, which holds the full body and the links.
			return 1;
		}

		@Override
		public int getGroupCount()
		{
			return deviations.length;
		}

		@Override
		public Object getChild(int i, int i1)
		{
			// The child index is ignored, so the child and its group return the same deviation.
			return deviations[i];
		}

		@Override
		public long getChildId(int i, int i1)
		{
			return i1;
		}

		@Override
		public Object getGroup(int i)
		{
			return deviations[i];
		}

		@Override
		public long getGroupId(int i)
		{
			return i;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		/**
		 * Last visible range read from the list; starting at 0 to Integer.MAX_VALUE makes every
		 * position count as visible until updateFirstAndLast has run.
		 */
		int first = 0;
		int last = Integer.MAX_VALUE;

		private final class ViewHolderGroup
		{
			public final TextView title;
			public final ImageView arrow;
			public final TextView time;
			public final View background;
			public final TextView message;
			public final LinearLayout gridContainer;
			public final TextView lines;

			public ViewHolderGroup(View view)
			{
				title = (TextView)view.findViewById(R.id.textView);
				arrow = (ImageView)view.findViewById(R.id.expand_collase);
				time = (TextView)view.findViewById(R.id.textView2);
				background = view.findViewById(R.id.background);
				message = (TextView)view.findViewById(R.id.tvMessage);
				gridContainer = (LinearLayout)view.findViewById(R.id.gridContainer);
				lines = (TextView)view.findViewById(R.id.tvLines);
			}

			/**
			 * Fingerprint of the row's title and body text, compared before and after rebinding to
			 * tell whether a recycled row now shows different text.
			 */
			public int hashCode()
			{
				return title.getText().hashCode() ^ message.getText().hashCode();
			}
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup)
		{
			// Stays 0 for a freshly inflated row, which has no previous text to compare against.
			int oldHashCode = 0;
			ViewHolderGroup holder;

			if (view == null)
			{
				view = LayoutInflater.from(context).inflate(R.layout.deviations_header_row, viewGroup, false);
				holder = new ViewHolderGroup(view);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolderGroup)view.getTag();
				oldHashCode = holder.hashCode();
			}

			// Even groups use rowColorA and odd groups rowColorB; group 3, for example, gets
			// rowColorB.
			if (groupPosition % 2 == 0)
				holder.background.setBackgroundColor(rowColorA);
			else
				holder.background.setBackgroundColor(rowColorB);

			final Deviation dev = deviations[groupPosition];
			String header = dev.header;

			holder.arrow.setVisibility(View.VISIBLE);

			if (isExpanded)
			{
				// When expanded, the body is hidden in the header because the child row already
				// shows it.
				holder.message.setVisibility(View.GONE);

				holder.arrow.setImageResource(R.mipmap.ic_collapse_arrow);

			}
			else
			{
				holder.message.setVisibility(View.VISIBLE);
				holder.arrow.setImageResource(R.mipmap.ic_expand_arrow);
			}

			holder.message.setText(dev.body);
			holder.title.setText(header);
			holder.time.setText(context.getString(R.string.tr_16_608) + " " + dev.timeIntervalText);

			final ViewHolderGroup finalHolder = holder;
			// Tags the container with the deviation being bound, so a runnable posted for an
			// earlier bind of this recycled row can see it is stale and return.
			holder.gridContainer.setTag(dev);

			// Rebuilds the images only when the deviation has an image list and either the text
			// fingerprint changed or the position lies outside the last known range; with first 2
			// and last 8, group 10 is rebuilt even if its text is unchanged.
			if ((oldHashCode != holder.hashCode() || !(groupPosition <= last && groupPosition >= first)) && dev.imageList != null)
			{
				finalHolder.gridContainer.removeAllViews();
				// Clears the old images and line text at once so a recycled row does not show them
				// while the rebuild waits.
				finalHolder.lines.setText("");

				// We run this later, so the measuredWidth will have value
				finalHolder.gridContainer.post(new Runnable()
				{
					public void run()
					{
						// Identity check: if the row was rebound to another deviation before this
						// ran, that newer bind owns the container.
						if (finalHolder.gridContainer.getTag() != dev)
							return;

						finalHolder.gridContainer.removeAllViews();
						// Refreshes the visible range through another post, so the new values only
						// affect later binds.
						updateFirstAndLast();
						finalHolder.gridContainer.setVisibility(View.VISIBLE);
						// Posting the work lets the container be measured first, so this width is
						// available.
						int maxWidth = finalHolder.gridContainer.getMeasuredWidth();
						LinearLayout layout = null;
						StringBuilder lineBuilder = new StringBuilder();

						if (dev.imageList.length > 0)
						{
							// Add all images to this view.
							int offset = 0;

							for (Deviation.Image img : dev.imageList)
							{
								// Images without a path are not drawn; their alt texts are joined
								// with commas into the lines text, so alt texts "1" and "4" give
								// "1, 4".
								if (img.path == null)
								{
									if (lineBuilder.length() > 0)
										lineBuilder.append(", ");

									lineBuilder.append(img.altText);
									continue;
								}

								FallbackImageView imageView = new FallbackImageView(context);
								imageView.setAdjustViewBounds(true);

								// The height is fixed at 30 dp and the width keeps the image's
								// aspect ratio; a 60x30 image at density 2 gets a height of 60 px
								// and a width of 120 px.
								float aspectRatio = (float)img.width / img.height;

								int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
								int width = (int)(height * aspectRatio);

								// Sums the widths on the current row; once the sum reaches
								// maxWidth a new row is started with this image. With maxWidth 300
								// and widths of 120, the sums are 120, 240 and then 360, so the
								// third image opens a second row and the sum restarts at 120.
								offset += width;

								if (layout == null || offset >= maxWidth)
								{
									layout = new LinearLayout(context);
									layout.setOrientation(LinearLayout.HORIZONTAL);
									layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
									finalHolder.gridContainer.addView(layout);
									offset = width;
								}

								// Asks for the image at the computed pixel size, such as the path
								// followed by "/120x60.jpg".
								String resourcePath = img.path + "/" + width + "x" + height + ".jpg";
								imageView.setResource(region, resourcePath, true);
								imageView.setContentDescription(img.altText);
								imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
								imageView.setScaleType(ImageView.ScaleType.FIT_XY);
								layout.addView(imageView);
							}
						}
						else
						{
							finalHolder.gridContainer.setVisibility(View.GONE);
						}

						// The lines text is shown only when some image had no path.
						if (lineBuilder.length() > 0)
						{
							finalHolder.lines.setVisibility(View.VISIBLE);
							finalHolder.lines.setText(lineBuilder.toString());
						}
						else
						{
							finalHolder.lines.setVisibility(View.GONE);
						}
					}
				});

			}
			else if (dev.imageList == null)
			{
				// With no image list at all, both image areas are hidden. When a list exists but
				// no rebuild is needed, the row keeps what it showed before.
				holder.gridContainer.setVisibility(View.GONE);
				holder.lines.setVisibility(View.GONE);
			}

			return view;
		}

		/**
		 * Gives the posted runnable in updateFirstAndLast access to the fragment's list.
		 */
		final DeviationsFragment getFragment()
		{
			return DeviationsFragment.this;
		}

		private void updateFirstAndLast()
		{
			list.post(new Runnable()
			{

				@Override
				public void run()
				{
					// Read on the list's message queue, after any pending layout has run.
					first = getFragment().list.getFirstVisiblePosition();
					last = getFragment().list.getLastVisiblePosition();
				}
			});
		}

		private final class ViewHolderChild
		{
			public final TextView message;
			public final LinearLayout weblinkContainer;
			public final View background;

			public ViewHolderChild(View view)
			{
				message = (TextView)view.findViewById(R.id.textView1);
				weblinkContainer = (LinearLayout)view.findViewById(R.id.mainContents);
				background = view.findViewById(R.id.background);
			}
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup)
		{
			// Child rows are recycled through the holder in the view's tag, like group rows.
			LayoutInflater inflater = LayoutInflater.from(context);
			ViewHolderChild holder;

			if (view == null)
			{
				view = inflater.inflate(R.layout.deviations_child_row, viewGroup, false);
				holder = new ViewHolderChild(view);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolderChild)view.getTag();
			}

			if (groupPosition % 2 == 0)
				holder.background.setBackgroundColor(rowColorA);
			else
				holder.background.setBackgroundColor(rowColorB);

			Deviation info = deviations[groupPosition];

			holder.message.setText(info.body);
			// Cleared on every bind so links from an earlier deviation do not pile up in a
			// recycled row.
			holder.weblinkContainer.removeAllViews();

			if (info.webLinkList != null)
			{
				for (WebLink link : info.webLinkList)
				{
					View row = inflater.inflate(R.layout.weblink_row, holder.weblinkContainer, false);
					TextView tv = (TextView)row.findViewById(R.id.label);

					// Both spans cover the whole label: URLSpan makes it open link.url when tapped
					// through LinkMovementMethod, and the colour span keeps the TextView's default
					// colour in place of the link colour.
					SpannableString spannable = new SpannableString(link.label);
					spannable.setSpan(new URLSpan(link.url), 0, link.label.length(), 0);
					spannable.setSpan(new ForegroundColorSpan(tv.getTextColors().getDefaultColor()), 0, link.label.length(), 0);

					tv.setMovementMethod(LinkMovementMethod.getInstance());
					tv.setText(spannable);

					holder.weblinkContainer.addView(row);
				}
			}

			return view;
		}

		@Override
		public boolean isChildSelectable(int i, int i1)
		{
			// Children cannot be selected; the links still react to taps through their movement
			// method.
			return false;
		}
	}
}
