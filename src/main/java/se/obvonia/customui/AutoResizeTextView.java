/*
 * A text view that shrinks its font until the text fits the view's measured content area. Text,
 * size, typeface, line and caps changes all call adjustTextSize. It searches integer pixel sizes
 * between a minimum (12sp by default) and a maximum (the requested text size). It sets the chosen
 * size on the superclass. The size tester measures the displayed text with a scratch TextPaint at
 * each candidate size.
 */
package se.obvonia.customui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;

import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.customui.XViews.XTextView;

public class AutoResizeTextView extends XTextView {
	
	private static final int NO_LINE_LIMIT = -1;
	
	private int _maxLines;
	private float _spacingMult = 1;
	private float _spacingAdd = 0.0f;
	private float _minTextSize;
	private float _maxTextSize;

	private final RectF _availableSpaceRect = new RectF();
	private final SizeTester _sizeTester;
	
	private boolean _initialized = false;
	
	private TextPaint _paint;
	private int _widthLimit;


    private Region region;
    private int[] colorIndexes;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	/**
	 * Field initializers run only after super() returns, but _maxLines has none. So a value set by
	 * an overridden setter during super() is kept, and 0 means no limit was set. adjustTextSize
	 * does nothing until _initialized is set at the end.
	 */
	public AutoResizeTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		if (_maxLines == 0) {
			_maxLines = NO_LINE_LIMIT;
		}

		_minTextSize = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());

		
		// The size from the layout attributes becomes the upper bound for the search.
		_maxTextSize = getTextSize();
		
		_paint = new TextPaint(getPaint());

		// Returns -1 when the text at the suggested size fits in availableSpace, and 1 when it
		// does not. A single line is measured as font spacing by text width. Several lines are
		// laid out with StaticLayout at _widthLimit; they fail when they exceed max lines, and
		// otherwise their width is the widest line.
		_sizeTester = new SizeTester() {
			final RectF textRect = new RectF();
			
			
			// Step:
			// 1. Get bounds
			// 2. If the width will fit inside the view, then just return -1.
			// 3. if the width will not fit inside given view, then return 1.
			
			@Override
			public int onTestSize(int suggestedSize, RectF availableSpace) {
				_paint.setTextSize(suggestedSize);
				
				// Measures the text as displayed, for example after all-caps is applied, not the
				// raw text.
				TransformationMethod method = getTransformationMethod();	
	            String text;
	            if (method != null) {
	                text = method.getTransformation(getText(), AutoResizeTextView.this).toString();
	            } else {
	                text = getText().toString();
	            }
				
				boolean singleline = getMaxLines() == 1;
				
				if (singleline) {
					textRect.bottom = _paint.getFontSpacing();

					textRect.right = _paint.measureText(text);
				} else {
					StaticLayout layout = new StaticLayout(text, _paint, _widthLimit, Layout.Alignment.ALIGN_NORMAL, _spacingMult, _spacingAdd, true);
					
					if (getMaxLines() != NO_LINE_LIMIT) {
						if (layout.getLineCount() > getMaxLines()) {
							return 1;
						}
					}	
					
					textRect.bottom = layout.getHeight();
					int maxWidth = -1;
					for (int i = 0; i < layout.getLineCount(); i++) {
						if (maxWidth < layout.getLineRight(i) - layout.getLineLeft(i)) {
							maxWidth = (int) layout.getLineRight(i) - (int) layout.getLineLeft(i);
						}
					}
					
					textRect.right = maxWidth;
				}				
				
				textRect.offsetTo(0, 0);
				if (availableSpace.contains(textRect)) {
					// yay, this one fits in
					return -1;
				} else {
					// this one is too big
					return 1;
				}
			}
		};
		_initialized = true;
	}

	@Override
	public void setAllCaps(boolean allCaps) {
		super.setAllCaps(allCaps);
		adjustTextSize();
	}
	
	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
		adjustTextSize();
	}


	@Override
	public void setTextSize(float size) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		_maxLines = maxLines;
		adjustTextSize();
	}

	@Override
	public int getMaxLines() {
		return _maxLines;
	}

	@Override
	public void setSingleLine() {
		super.setSingleLine();
		_maxLines = 1;
		adjustTextSize();
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		if (singleLine) {
			_maxLines = 1;
		} else {
			_maxLines = NO_LINE_LIMIT;
		}
		adjustTextSize();
	}
	@Override
	public void setLines(int lines) {
		super.setLines(lines);
		_maxLines = lines;
		adjustTextSize();
	}
	@Override
	public void setTextSize(int unit, float size) {
		Context c = getContext();
		Resources r;

		if (c == null)
			r = Resources.getSystem();
		else
			r = c.getResources();
		_maxTextSize = TypedValue.applyDimension(unit, size,
				r.getDisplayMetrics());
		adjustTextSize();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		_spacingMult = mult;
		_spacingAdd = add;
	}

	public void setMinTextSize(float minTextSize) {
		_minTextSize = minTextSize;
		adjustTextSize();
	}

	/**
	 * Skipped until the view has a positive content width, that is, before the first measure pass.
	 * The paint is copied again so that typeface and size changes are measured.
	 */
	private void adjustTextSize() {
		if (!_initialized) {
			return;
		}

		int startSize = (int) _minTextSize;
		int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom()
				- getCompoundPaddingTop();
		_widthLimit = getMeasuredWidth() - getCompoundPaddingLeft()
				- getCompoundPaddingRight();
		if (_widthLimit <= 0)
			return;

		_paint = new TextPaint(getPaint());
	
		_availableSpaceRect.right = _widthLimit;
		_availableSpaceRect.bottom = heightLimit;
		superSetTextSize(startSize);
		
	}

	private void superSetTextSize(int startSize) {	
		int textSize = binarySearch(startSize, (int) _maxTextSize, _sizeTester, _availableSpaceRect);
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	// Method for finding the appropriate size to make text so that it will fit inside the view.
	private int binarySearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {	
		int lastBest = start;
		int lo = start;
		int hi = end - 1;
		int mid = 0;
		while (lo <= hi) {
			mid = (lo + hi) >>> 1;
			int midValCmp = sizeTester.onTestSize(mid, availableSpace);
			if (midValCmp < 0) {
				lastBest = lo;
				lo = mid + 1;
			} else if (midValCmp > 0) {
				hi = mid - 1;
				lastBest = hi;
			} else {
				return mid;
			}
		}
		
		return lastBest;
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		adjustTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only adjust if we have changed size
		if (!(w == oldw && h == oldh)){
            adjustTextSize();
		}

	}
	
	private interface SizeTester {
		public int onTestSize(int suggestedSize, RectF availableSpace);
	}

}
