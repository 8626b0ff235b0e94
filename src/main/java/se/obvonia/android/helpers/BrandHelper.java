/*
 * Applies one brand color set to Android widgets by tinting backgrounds, text, icons and ripples.
 * The constructor turns a flat array of colors into four ColorStateLists that the Brand* methods
 * share with `colorList`. BrandView picks the matching Brand* method from the view's runtime type.
 * On API 21 and up, most widgets also get a ripple from BrandSelector21; on older levels some get
 * a flat tint from BrandDrawable instead. The static helpers build state lists and selectors
 * without needing an instance.
 */
package se.obvonia.android.helpers;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

public class BrandHelper {
	/**
	 * A negative attribute id in a state set means that state must be absent; `EMPTY_STATE_SET`
	 * matches every state and so works as the catch-all row.
	 */
	static final int[] DISABLED_STATE_SET = new int[] {-android.R.attr.state_enabled};
	static final int[] FOCUSED_STATE_SET = new int[] {android.R.attr.state_focused};
	static final int[] ACTIVATED_STATE_SET = new int[] {android.R.attr.state_activated};
	static final int[] PRESSED_STATE_SET = new int[] {android.R.attr.state_pressed};
	static final int[] CHECKED_STATE_SET = new int[] {android.R.attr.state_checked};
	static final int[] SELECTED_STATE_SET = new int[] {android.R.attr.state_selected};
	static final int[] NOT_PRESSED_OR_FOCUSED_STATE_SET = new int[] {-android.R.attr.state_pressed, -android.R.attr.state_focused};
	static final int[] ENABLED_STATE_SET = new int[] {android.R.attr.state_enabled};
	static final int[] EMPTY_STATE_SET = new int[] {};
	
	/**
	 * These are indexes into the array given to the constructor, not colors themselves. The
	 * highest index is 18, which is why the constructor requires at least 19 entries.
	 */
	private final static int COLOR_PRIMARY = 0;
	private final static int COLOR_PRIMARY_DARK = 1;
	private final static int COLOR_PRIMARY_LIGHT = 2;
	private final static int COLOR_PRIMARY_FOCUSED = 3;
	private final static int COLOR_PRIMARY_CHECKED = 4;
	private final static int COLOR_PRIMARY_SELECTOR = 5;
	private final static int COLOR_PRIMARY_INVERSE = 6;
	private final static int COLOR_PRIMARY_DISABLED = 7;
	
	private final static int COLOR_ACCENT = 8;
	private final static int COLOR_ACCENT_LIGHT = 9;
	private final static int COLOR_ACCENT_FOCUSED = 10;
	private final static int COLOR_ACCENT_CHECKED = 11;
	private final static int COLOR_ACCENT_SELECTOR = 12;
	private final static int COLOR_ACCENT_INVERSE = 13;
	private final static int COLOR_ACCENT_DISABLED = 14;
	
	private final static int COLOR_TEXT = 15;

	private final static int COLOR_TEXT_DISABLED = 16;
	
	private final static int COLOR_PRIMARY_RIPPLE = 17;
	private final static int COLOR_ACCENT_RIPPLE = 18;
	
	/**
	 * Only the length of this array (19) is read; the constructor uses it as the minimum array
	 * size.
	 */
	private final static int[] COLOR_ITEM_LIST_IDS = {
		COLOR_PRIMARY,
		COLOR_PRIMARY_DARK,
		COLOR_PRIMARY_LIGHT,
		COLOR_PRIMARY_FOCUSED,
		COLOR_PRIMARY_CHECKED,
		COLOR_PRIMARY_SELECTOR,
		COLOR_PRIMARY_INVERSE,
		COLOR_PRIMARY_DISABLED,
		
		COLOR_ACCENT,
		COLOR_ACCENT_LIGHT,
		COLOR_ACCENT_FOCUSED,
		COLOR_ACCENT_CHECKED,
		COLOR_ACCENT_SELECTOR,
		COLOR_ACCENT_INVERSE,
		COLOR_ACCENT_DISABLED,

		COLOR_TEXT,
		COLOR_TEXT_DISABLED,

		COLOR_PRIMARY_RIPPLE,
		COLOR_ACCENT_RIPPLE
	};
	
	/**
	 * This holds the caller's array itself, so later changes the caller makes to that array show
	 * up in every Brand* call that reads from it.
	 */
	private int[] colorList;
	/**
	 * All four lists are built once in the constructor. Positions 0 to 5 of the primary and accent
	 * lists map disabled, pressed, focused, checked, selected and enabled to their colors; the
	 * text lists map only disabled and enabled.
	 */
	private ColorStateList defaultColorStateList;
	private ColorStateList accentColorStateList;
	private ColorStateList defaultInverseTextStateList;
	private ColorStateList defaultTextStateList;
	
	/**
	 * Builds the disabled color from the same RGB with alpha 68 of 255, about 27 percent opacity.
	 * Pressed and focused both use the darkened color, and the color itself is the default.
	 */
	public static ColorStateList createStateList(int color) {
		int alphaLight = Color.argb(68, Color.red(color), Color.green(color), Color.blue(color));
		int dark = ViewHelper.darken(color);
		return createStateList(alphaLight, dark, dark, color);
	}

	/**
	 * A ColorStateList returns the color of the first row that matches, so order decides
	 * conflicts. For example, a view that is both disabled and pressed gets `sDisabled`, and the
	 * empty last row catches everything else.
	 */
	public static ColorStateList createStateList(int sDisabled, int sPressed,int sFocused, int def) {
        int[][] states = new int[][]{
                DISABLED_STATE_SET,
                PRESSED_STATE_SET, 
                FOCUSED_STATE_SET, 
                EMPTY_STATE_SET};

        int[] colors = new int[]{
    		sDisabled,
    		sPressed,
    		sFocused,
    		def
        };
        return new ColorStateList(states, colors);
	}
	
	/**
	 * This tints with the color for the view's current drawable state only. It does not follow
	 * later state changes, so it must be called again after the state changes. A null view, list
	 * or background does nothing.
	 */
	public static void tintBackground(View view, ColorStateList colorState) {
		if (view != null && colorState != null) {
			int col = colorState.getColorForState(view.getDrawableState(), colorState.getDefaultColor());
			Drawable background = view.getBackground();
			if (background != null) {
				background.setColorFilter(col, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}
	
	/**
	 * The argument order (enabled-on, disabled-on, enabled-off, disabled-off) differs from the row
	 * order below, so each argument is placed by hand into the matching enabled/checked row.
	 */
	public static ColorStateList createOnOffStateList(int sEnabledOn,int sDisabledOn,int sEnabledOff,int sDisabledOff) {
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, // disabled
                new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}, // disabled
                new int[]{ android.R.attr.state_enabled, android.R.attr.state_checked}, // enabled
                new int[]{ android.R.attr.state_enabled, -android.R.attr.state_checked}  // enabled
        };

        int[] colors = new int[]{
    		sDisabledOn,
    		sDisabledOff,
    		sEnabledOn,
    		sEnabledOff
        };
        return new ColorStateList(states, colors);
	}
	
	/**
	 * Throws IllegalArgumentException when `colors` is null or has fewer than 19 entries. Extra
	 * entries are kept but never read.
	 */
	public BrandHelper(int[] colors) {
		if (colors != null && colors.length >= COLOR_ITEM_LIST_IDS.length) {
			colorList = colors;
			int[] PrimaryColors = new int[] {
				colors[COLOR_PRIMARY_DISABLED],
				colors[COLOR_PRIMARY_LIGHT],
				colors[COLOR_PRIMARY_FOCUSED],
				colors[COLOR_PRIMARY_CHECKED],
				colors[COLOR_PRIMARY_SELECTOR],
				colors[COLOR_PRIMARY]
			};
			// The row order sets the priority. A pressed, enabled view gets the pressed color
			// (`COLOR_PRIMARY_LIGHT` or `COLOR_ACCENT_LIGHT`) because pressed comes before
			// enabled. An enabled view in no other listed state falls to the last row and gets
			// `COLOR_PRIMARY` or `COLOR_ACCENT`.
			int[][] Positions = new int[][] {
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_checked},
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_enabled},
			};
			// The disabled text color keeps the RGB of `COLOR_PRIMARY_INVERSE` but takes the alpha
			// of `COLOR_PRIMARY_DISABLED`. For example, with 0x80 disabled alpha and inverse
			// 0xFFFFFFFF, disabled text becomes 0x80FFFFFF.
			int[] PrimaryInverseTextColors = new int[] {
				Color.argb(Color.alpha(colors[COLOR_PRIMARY_DISABLED]),Color.red(colors[COLOR_PRIMARY_INVERSE]),Color.green(colors[COLOR_PRIMARY_INVERSE]),Color.blue(colors[COLOR_PRIMARY_INVERSE])),
				colors[COLOR_PRIMARY_INVERSE]
			};
			
			int[][] TextStates = new int[][] {
					new int[]{-android.R.attr.state_enabled},
					new int[]{android.R.attr.state_enabled}
				};

			int[] TextColors = new int[] {
				colors[COLOR_TEXT_DISABLED],
				colors[COLOR_TEXT]
			};
			
			int[] AccentColorsStates = new int[] {
				colors[COLOR_ACCENT_DISABLED],
				colors[COLOR_ACCENT_LIGHT],
				colors[COLOR_ACCENT_FOCUSED],
				colors[COLOR_ACCENT_CHECKED],
				colors[COLOR_ACCENT_SELECTOR],
				colors[COLOR_ACCENT]
			};

			
			defaultColorStateList = new ColorStateList(Positions, PrimaryColors);
			accentColorStateList = new ColorStateList(Positions, AccentColorsStates);
			defaultInverseTextStateList = new ColorStateList(TextStates, PrimaryInverseTextColors);
			defaultTextStateList = new ColorStateList(TextStates, TextColors);
		} else {
			throw new IllegalArgumentException("ColorList need to contain " + COLOR_ITEM_LIST_IDS.length + " items");
		}
	}
	
	public static boolean isBuildLevelGreaterOrEqualTo(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	/**
	 * The cast requires an AppCompatCheckBox, and any other CheckBox throws ClassCastException.
	 * Below API 21 the background gets a flat `COLOR_ACCENT_LIGHT` tint instead of a ripple.
	 */
	public void BrandCheckbox(CheckBox check) {
		AppCompatCheckBox checkbox = (AppCompatCheckBox)check;
		checkbox.setSupportButtonTintList(accentColorStateList);
		checkbox.setTextColor(defaultTextStateList);
		if (isBuildLevelGreaterOrEqualTo(Build.VERSION_CODES.LOLLIPOP)) {
			BrandSelector21(checkbox, colorList[COLOR_ACCENT_RIPPLE]);
		} else {
			Drawable background = checkbox.getBackground();
			BrandDrawable(background, colorList[COLOR_ACCENT_LIGHT]);
		}
	}
	
	/**
	 * The background tint follows the primary state list, and the text uses the inverse text list
	 * so it stays readable on that background.
	 */
	public void BrandButton(Button button) {
		ViewCompat.setBackgroundTintList(button, defaultColorStateList);
		button.setTextColor(defaultInverseTextStateList);
		if (isBuildLevelGreaterOrEqualTo(Build.VERSION_CODES.LOLLIPOP)) {
			BrandSelector21(button, colorList[COLOR_PRIMARY_RIPPLE]);
		}
	}
	
	public void BrandEditText(EditText edit) {
		ViewCompat.setBackgroundTintList(edit, accentColorStateList);
		if (isBuildLevelGreaterOrEqualTo(Build.VERSION_CODES.LOLLIPOP)) {
			BrandSelector21(edit, colorList[COLOR_ACCENT_RIPPLE]);
		} else {
			Drawable background = edit.getBackground();
			BrandDrawable(background, colorList[COLOR_ACCENT_LIGHT]);
		}
	}

	public void BrandRadioButton(RadioButton button) {
		AppCompatRadioButton radioButton = (AppCompatRadioButton)button;
		radioButton.setSupportButtonTintList(accentColorStateList);
		radioButton.setTextColor(defaultTextStateList);
		if (isBuildLevelGreaterOrEqualTo(Build.VERSION_CODES.LOLLIPOP)) {
			BrandSelector21(radioButton, colorList[COLOR_ACCENT_RIPPLE]);
		} else {
			Drawable background = radioButton.getBackground();
			BrandDrawable(background, colorList[COLOR_ACCENT_LIGHT]);
		}
	}
	
	/**
	 * The icon is tinted with the inverse primary color so it contrasts with the primary-tinted
	 * background. As with the other casts, the view must be the AppCompat subclass.
	 */
	public void BrandImageButton(ImageButton button) {
		AppCompatImageButton imageButton = (AppCompatImageButton)button;
		imageButton.setSupportBackgroundTintList(defaultColorStateList);
		BrandDrawable(imageButton.getDrawable(), colorList[COLOR_PRIMARY_INVERSE]);
		if (isBuildLevelGreaterOrEqualTo(Build.VERSION_CODES.LOLLIPOP)) {
			BrandSelector21(imageButton, colorList[COLOR_PRIMARY_RIPPLE]);
		}
	}
	
	public void BrandImageView(ImageView view) {
		AppCompatImageView imageView = (AppCompatImageView)view;
		imageView.setSupportBackgroundTintList(defaultColorStateList);
		BrandDrawable(imageView.getDrawable(), colorList[COLOR_PRIMARY_INVERSE]);
	}
	
	public void BrandSpinner(Spinner view) {
		AppCompatSpinner spinnerView = (AppCompatSpinner)view;
		spinnerView.setSupportBackgroundTintList(accentColorStateList);
	}
	
	public void BrandTextView(TextView view) {
		ViewCompat.setBackgroundTintList(view, accentColorStateList);
		view.setTextColor(defaultTextStateList);
	}
	
	/**
	 * The navigation and overflow icons may be null; BrandDrawable skips null drawables.
	 */
	public void BrandToolbar(Toolbar toolbar) {
		toolbar.setBackgroundColor(colorList[COLOR_PRIMARY]);
		toolbar.setTitleTextColor(colorList[COLOR_PRIMARY_INVERSE]);
		toolbar.setSubtitleTextColor(colorList[COLOR_PRIMARY_INVERSE]);
		BrandDrawable(toolbar.getNavigationIcon(), colorList[COLOR_PRIMARY_INVERSE]);
		BrandDrawable(toolbar.getOverflowIcon(), colorList[COLOR_PRIMARY_INVERSE]);
	}
	
	/**
	 * The order of the checks matters because of subclassing. CheckBox and RadioButton must come
	 * before Button, EditText before TextView, ImageButton before ImageView, and Button before
	 * TextView; otherwise the more general method would catch them first.
	 */
	public void BrandView(View view) {
    	if (view instanceof CheckBox) {
    		BrandCheckbox((CheckBox) view);
    	} else if (view instanceof RadioButton) {
    		BrandRadioButton((RadioButton) view);
    	} else if (view instanceof EditText) {
    		BrandEditText((EditText)view);
    	} else if (view instanceof ImageButton) {
    		BrandImageButton((ImageButton) view);
    	} else if (view instanceof ImageView) {
    		BrandImageView((ImageView) view);
    	} else if (view instanceof Spinner) {
    		BrandSpinner((Spinner) view);
    	} else if (view instanceof Button) {
    		BrandButton((Button) view);
    	} else if (view instanceof TextView) {
    		BrandTextView((TextView) view);
    	} else if (view instanceof Toolbar) {
    		BrandToolbar((Toolbar)view);
    	} else {
    		// Any other view, including a plain ViewGroup, gets a solid `COLOR_PRIMARY`
    		// background. A null view also reaches this line and throws NullPointerException.
    		view.setBackgroundColor(colorList[COLOR_PRIMARY]);
    	}
	}


	
	/**
	 * Uses `COLOR_PRIMARY_LIGHT` as the tint.
	 */
	public void BrandDrawable(Drawable drawable) {
		BrandDrawable(drawable, colorList[COLOR_PRIMARY_LIGHT]);
	}

	/**
	 * Null drawables are ignored. Any RuntimeException from wrapping or tinting is printed and
	 * swallowed, so branding never stops the caller.
	 */
	public static void BrandDrawable(Drawable drawable, int color) {
		if (drawable != null) {
			try {
				DrawableCompat.setTint(DrawableCompat.wrap(drawable), color);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Passes 0, which is fully transparent, as the selected color.
	 */
	public static void setSelector(View view, int color) {
		setSelector(view,color,0);
	}

	/**
	 * Pressed takes priority over selected because it is added first. In any other state the
	 * background is transparent (0x00000000). The view's previous background is replaced.
	 */
	public static void setSelector(View view, int whiteColor, int color) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(whiteColor));
		stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(color));
		stateListDrawable.addState(new int[]{}, new ColorDrawable(0x00000000));
		setBackground(view, stateListDrawable);
	}
	
	/**
	 * Needs API 21 because it uses RippleDrawable; every caller checks LOLLIPOP first. If the
	 * background is already a ripple, only its color is changed. So calling this twice recolors
	 * the ripple rather than nesting one ripple inside another.
	 */
	public void BrandSelector21(View targetView, int selectedColor) {
		Drawable rippleBackground = targetView.getBackground();
		if (rippleBackground instanceof RippleDrawable) {
			((RippleDrawable) rippleBackground).setColor(ColorStateList.valueOf(selectedColor));
		} else {
			// The old background becomes the ripple's content, and there is no mask. The ripple
			// shows `selectedColor` while pressed and 0 otherwise.
			targetView.setBackground(new RippleDrawable(new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}}, new int[]{selectedColor, 0}), targetView.getBackground(), null));
		}
	}
	
    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
