/*
 * Binds ticket-type cards in a stacked card view. Each card shows a background image, a headline,
 * a price and a column of selection rows built from the ticket type's tree of children, counts and
 * prices. The per-card selection lists in allSelections are read and changed in place by bind code
 * and click handlers, while ticketTypeListener supplies texts and buy settings and opens the
 * pickers those rows lead to. Taps on a card's header, image, overlay or bottom strip go through
 * onItemClick to the parent stack, which expands or collapses cards. The view holder then animates
 * colors, shadows, clipping and heights. The purchase button opens the next unanswered row it
 * finds on the card, and otherwise passes the selections to the listener's buy callback.
 */
package se.obvonia.android.mobitime.TicketWizards.Adapters;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.TicketWizards.Interfaces.ITicketWizardListener;
import se.obvonia.android.mobitime.TicketWizards.Models.BuySettings;
import se.obvonia.android.mobitime.TicketWizards.Models.SingleChoiseItem;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketTypeSelection;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionPreferences;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.customui.FallbackImageView;
import se.obvonia.customui.TriangleShapeView;
import se.obvonia.customui.XViews.XRelativeLayout;
import se.obvonia.customui.XViews.XScrollView;
import se.obvonia.customui.cardstackview.CustomAnimatorAdapter;
import se.obvonia.customui.cardstackview.CustomCardStackView;
import se.obvonia.customui.cardstackview.CustomStackAdapter;

/**
 * onCreateView sizes each holder and bindView fills it. The public helpers at the end act on every
 * holder the parent stack currently holds.
 */
public class TicketTypeStackAdapter extends CustomStackAdapter<TicketType> {
    /**
     * Offset added to a level number to tag count rows, so the count row at level 2 gets tag 5002
     * and cannot clash with the child-choice row tagged with plain 2.
     * showNextUninitializedLevelOrBuy finds rows by these two kinds of tag.
     */
    private static int COUNT_TAG = 5000;
    private OnAnimationListener animationChangeListener;
    private ITicketWizardListener ticketTypeListener;
    /**
     * Running counter handed out as the view id of each inflated description TextView; it keeps
     * growing across binds and is never reset.
     */
    private int id = 0;
    /**
     * Alpha for the description and check icon of count and price rows that cannot be tapped; rows
     * that open a picker are set to 1.0 instead.
     */
    public static final float DISABLED_ALPHA = 0.784313725f;
    /**
     * Lower bound for the collapsed card height computed in onCreateView; it is written straight
     * into the item's layout height.
     */
    private int minHeaderSize;
    private CustomCardStackView parent;
    /**
     * One selection list per card position, indexed by level: entry 0 belongs to the card's own
     * type, entry 1 to the first child choice, and so on, as getImage, getLevel and addLevel index
     * it. addLevel and addCount change entries and append to these lists directly, so the caller's
     * lists see every change.
     */
    private List<List<TicketTypeSelection>> allSelections;
    private Region region;

    public TicketTypeStackAdapter(Context context, CustomCardStackView parent, Region region, int minHeaderSize, List<TicketTypeSelection> selections, ITicketWizardListener ticketTypeListener, OnAnimationListener animationChangeListener, List<List<TicketTypeSelection>> allSelections) {
        super(context);
        this.animationChangeListener = animationChangeListener;
        this.minHeaderSize = minHeaderSize;
        this.region = region;
        this.allSelections = allSelections;
        this.parent = parent;
        this.ticketTypeListener = ticketTypeListener;
    }

    /**
     * Every holder is created with the stack's current height, so the collapsed size is fixed when
     * the view is created, not when it is bound.
     */
    @Override
    protected CustomCardStackView.ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View v = getLayoutInflater().inflate(R.layout.ticket_type_fragment_layout2, parent, false);
        int itemCount = getItemCount();
        // Treats an empty adapter as one item so the division below never divides by zero.
        if (itemCount == 0) {
            itemCount = 1;
        }
        CustomCardStackView cardStackView = (CustomCardStackView) parent;
        int totalGaps = cardStackView.getOverlapGaps();
        int totalLength = cardStackView.getHeight();
        // Splits the stack height evenly and adds two overlap gaps. For example, height 1200, 4
        // items and a gap of 20 give 300 + 40 = 340.
        int collapsedHeaderHeight = (totalLength / itemCount) + totalGaps * 2;

        // Clamps up to minHeaderSize, so with a minimum of 400 the 340 above becomes 400, while a
        // computed 450 stays 450.
        int padding = collapsedHeaderHeight < minHeaderSize ? minHeaderSize : collapsedHeaderHeight;
        // The full stack height becomes the holder's expanded size and the clamped value its
        // collapsed size.
        TicketTypeViewHolder viewHolder = new TicketTypeViewHolder(v, totalLength, padding);
        viewHolder.setMinMaxHeight(padding, totalLength);

        // The cast relies on the stack giving its children its own LayoutParams type; the item
        // starts at collapsed height.
        CustomCardStackView.LayoutParams layoutParams = (CustomCardStackView.LayoutParams) viewHolder.itemView.getLayoutParams();
        layoutParams.height = padding;
        layoutParams.setMinHeight(padding);
        return viewHolder;
    }

    /**
     * Builds an asset path sized to the screen width, with the height derived from the image's
     * aspect ratio. For example, a 1600x900 image on a 1080-wide screen gives a ratio of about
     * 1.778 and a truncated height of 607, so the path ends in "1080x607.jpg". A null image leaves
     * the current background as it was.
     */
    private void setImageBackground(TicketType.Image image, final TicketTypeViewHolder ticketTypeViewHolder) {
        if (image != null) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int assetsWidth = 0 + size.x;
            int assetsHeight = size.y;

            float rawAspectRatio = (float) image.width / image.height;
            int assetsHeightAspectRatio = (int) (assetsWidth / rawAspectRatio);
            String imgAssetPath = String.format("%s/%sx%s.jpg", image.path, assetsWidth, assetsHeightAspectRatio);
            // Alignment 0, 2 and 1 pick top, bottom and center crop; any other value keeps
            // whatever content mode the view already had.
            if (image.alignment == 0) {
                ticketTypeViewHolder.imgBackground.setContentMode(FallbackImageView.ContentMode.TOP_CROP);
            } else if (image.alignment == 2) {
                ticketTypeViewHolder.imgBackground.setContentMode(FallbackImageView.ContentMode.BOTTOM_CROP);
            } else if (image.alignment == 1) {
                ticketTypeViewHolder.imgBackground.setContentMode(FallbackImageView.ContentMode.CENTER_CROP);
            }
            ticketTypeViewHolder.imgBackground.setResource(region.regionId, imgAssetPath, true);
        }
    }


    /**
     * Rebuilds one card from scratch: the background from the deepest chosen level, click handlers
     * that toggle expansion, the headline and product texts, and the selection rows through
     * addTicketType.
     */
    @Override
    public void bindView(final TicketType ticketType, final int position, final CustomCardStackView.ViewHolder viewHolder) {

        final TicketTypeViewHolder ticketTypeViewHolder = (TicketTypeViewHolder) viewHolder;
        LayoutInflater vi = getLayoutInflater();
        // Within range this is the stored list itself. Otherwise it is a new one-entry list that
        // is not kept in allSelections.
        final List<TicketTypeSelection> selections = getSelectionForPosition(position);

        ticketTypeViewHolder.imgBackground.setAdjustViewBounds(false);
        setImageBackground(getImage(ticketType, selections), ticketTypeViewHolder);

        // The overlay and bottom strip pass this position unchanged, while the header and image
        // handlers below toggle it.
        setupHiddenOverlay(ticketTypeViewHolder, position);
        ticketTypeViewHolder.headerInfoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tapping the card that is already selected passes -1, which collapses it in
                // onItemClick; tapping any other card makes that card the selection.
                int position_ = parent.getSelectPosition() == position ? -1 : position;
                onItemClick(ticketTypeViewHolder, position_);
            }
        });

        ticketTypeViewHolder.imgBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int position_ = parent.getSelectPosition() == position ? -1 : position;
                onItemClick(ticketTypeViewHolder, position_);
            }
        });

        int textColor = RegionColorExtractor.getColor(region, 37);
        ticketTypeViewHolder.tvRegionHeadline.setTextColor(textColor);
        ticketTypeViewHolder.tvPrice.setTextColor(textColor);
        // Collapsed cards sit raised at translation Z 5; onItemExpand drops the expanded card to
        // 0.
        ViewCompat.setTranslationZ(ticketTypeViewHolder.rootView, 5);

        ticketTypeViewHolder.tvRegionHeadline.setText(ticketTypeListener.getNameForType(ticketType, null));
        ticketTypeViewHolder.tvRegionHeadline.setContentDescription(ticketTypeListener.getNameForType(ticketType, null));
        // Rows are built before the product info is requested, so level entries that addTicketType
        // appends to a stored list are already there when getProductInformation reads the same
        // list.
        addTicketType(vi, ticketType, position, ticketTypeViewHolder);
        String productInfo = ticketTypeListener.getProductInformation(selections);
        ticketTypeViewHolder.tvProductInfo.setText(productInfo);
        RunSafe.setDebugContentDescription(String.format("%s-backgroundImage", ticketTypeListener.getNameForType(ticketType, null)), ticketTypeViewHolder.imgBackground);
        ticketTypeViewHolder.tvProductInfo.setContentDescription(productInfo);


        // A null product text uses INVISIBLE rather than GONE, so the header keeps its layout
        // space.
        if (productInfo != null)
            ticketTypeViewHolder.tvProductInfo.setVisibility(View.VISIBLE);
        else
            ticketTypeViewHolder.tvProductInfo.setVisibility(View.INVISIBLE);


        ticketTypeViewHolder.btnPurchase.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onPurchaseClick(selections, ticketTypeViewHolder);
            }
        });
    }


    // Uses the image of the deepest selected level that has one; stops at the first level that cannot be resolved.
    private TicketType.Image getImage(TicketType ticketType, List<TicketTypeSelection> selections) {
        // The first try returns null when ticketType itself is null, and then setImageBackground
        // leaves the background untouched.
        TicketType type;
        TicketType.Image theImage;
        try {
            type = ticketType;
            theImage = type.image;
        } catch (Exception e) {
            return null;
        }
        try {
            // Starts at index 1 because entry 0 is the card's own type, whose image is the
            // starting value. A level without its own image keeps the nearest ancestor's image,
            // and an exception partway returns the best image found so far.
            for (int i = 1; i < selections.size(); i++) {
                TicketTypeSelection sel = selections.get(i);
                type = TicketWizardActivity.getLevel(type.childs, sel.selection);
                if (type.image != null)
                    theImage = type.image;
            }
        } catch (Exception e) {
        }
        return theImage;
    }

    /**
     * Works on the currently selected card; when no holder is expanded, the request defaults to
     * activating directly.
     */
    public void onShowInformationClick(){

        List<TicketTypeSelection> selections = getSelectionForPosition(parent.getSelectPosition());
        TicketTypeViewHolder currentViewholder = (TicketTypeViewHolder) parent.getCurrentViewholder();
        boolean activateTicketDirectly;
        // With no expanded holder there is no activate toggle to read.
        if(currentViewholder == null)
            activateTicketDirectly = true;
        else {
            activateTicketDirectly = shouldActivateTicketDirectly(currentViewholder.btnActivate);
        }

        ticketTypeListener.showInformation(selections, activateTicketDirectly);

    }
    /**
     * The purchase button never buys straight away; it first walks the card's unanswered rows.
     */
    private void onPurchaseClick(List<TicketTypeSelection> selections, final TicketTypeViewHolder ticketTypeViewHolder) {
        showNextUninitializedLevelOrBuy(selections, ticketTypeViewHolder);
    }

    /**
     * Resets every holder the stack has: it scrolls each back to the top, raises it again, and
     * enables scrolling and hides the overlay only for expandedPosition. The position counter also
     * advances for holders of other types, so indexes stay aligned with the stack.
     */
    public void onSelectionReset(int expandedPosition) {
        int position = 0;
        for (CustomCardStackView.ViewHolder holder : parent.getViewHolders()) {
            if (holder instanceof TicketTypeViewHolder) {
                TicketTypeViewHolder ticketHolder = (TicketTypeViewHolder) holder;
                ticketHolder.scrollView.scrollTo(0, 0);
                ViewCompat.setTranslationZ(ticketHolder.rootView, 5);
                boolean isExpanded = position == expandedPosition;
                ticketHolder.scrollView.setScrollingEnabled(isExpanded);
                final int visiblity = isExpanded ? View.GONE : View.VISIBLE;
                ticketHolder.hiddenOverlay.setVisibility(visiblity);
                // After this, tapping any card's overlay or bottom strip reports expandedPosition
                // rather than that card's own position.
                setupHiddenOverlay(ticketHolder, expandedPosition);
            }
            position++;
        }
    }

    /**
     * The overlay and bottom strip share one listener, which passes the position unchanged and
     * never toggles it to -1.
     */
    private void setupHiddenOverlay(final TicketTypeViewHolder ticketTypeViewHolder, final int position) {
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TicketTypeStackAdapter.this.onItemClick(ticketTypeViewHolder, position);
            }
        };
        ticketTypeViewHolder.hiddenOverlay.setOnClickListener(onClick);
        ticketTypeViewHolder.bottomClickable.setOnClickListener(onClick);
    }

    /**
     * Ignored when there is only one card or while the stack refuses clicks. A card that is
     * already expanded is told to start collapsing first, then holders are reset and the new
     * selection is stored. A position of -1 matches no holder, so every card is left collapsed.
     */
    private void onItemClick(CustomCardStackView.ViewHolder ticketTypeViewHolder, final int position) {
        if (getItemCount() > 1 && parent.canBeClicked()) {
            CustomCardStackView.ViewHolder currentViewholder = parent.getCurrentViewholder();
            boolean wasExpanded = currentViewholder != null;
            if (wasExpanded)
                currentViewholder.onPreItemExpand(false);
            onSelectionReset(position);
            parent.setSelectPosition(position);
            // The stack is handed the previously expanded holder when there was one, and otherwise
            // the tapped holder.
            parent.performItemClick(wasExpanded ? currentViewholder : ticketTypeViewHolder);
        }
    }


    /**
     * First pass: finds the first level still marked -1 whose row is on this card (tagged with the
     * level number), simulates a tap on it to open its picker, and stops. Levels with no matching
     * row are skipped.
     */
    private void showNextUninitializedLevelOrBuy(List<TicketTypeSelection> selections, final TicketTypeViewHolder ticketTypeViewHolder) {
        for (final TicketTypeSelection sel : selections) {
            if (sel.selection == -1) {
                View selection = ticketTypeViewHolder.rootView.findViewWithTag(sel.level);
                if (selection != null) {
                    selection.performClick();
                    return;
                }
            }
        }
        // Second pass: when the last entry has no count picked, opens the count row. Count rows
        // are added one level below the last entry, so a last entry at level 2 is found under tag
        // 2 + 1 + 5000 = 5003.
        if (selections.size() > 0) {
            TicketTypeSelection lastSelection = selections.get(selections.size() - 1);
            if (lastSelection.countIndex < 0) {
                View selection = ticketTypeViewHolder.rootView.findViewWithTag((lastSelection.level + 1) + COUNT_TAG);
                if (selection != null) {
                    selection.performClick();
                    return;
                }
            }
        }

        // Reached only when no unanswered row could be found on the card, so the buy callback
        // receives the current activation choice.
        boolean activateDirectly = shouldActivateTicketDirectly(ticketTypeViewHolder.btnActivate);
        ticketTypeListener.onBuy(selections, activateDirectly);
    }


    /**
     * An out-of-range position, including -1 when nothing is selected, falls back to card 0's
     * list. With no lists at all, a new empty list is returned that is not stored anywhere.
     */
    public List<TicketTypeSelection> getSelectionsFor(int position) {
        try {
            return allSelections.get(position);
        } catch (IndexOutOfBoundsException e) {
            // Only an index error is caught here, so a null allSelections is not handled by this
            // fallback.
            if (allSelections.size() > 0) {
                return allSelections.get(0);
            }
        }
        return new ArrayList<>();
    }

    public List<TicketTypeSelection> getSelectionsForCurrent() {
        return getSelectionsFor(parent.getSelectPosition());
    }

    /**
     * Unlike getSelectionsFor, a failure here yields a new one-entry list for level 0 of this
     * position, not card 0's list; any exception, including a null allSelections, is caught.
     */
    private List<TicketTypeSelection> getSelectionForPosition(final int position) {
        List<TicketTypeSelection> selections;
        try {
            selections = allSelections.get(position);
        } catch (Exception ex) {
            selections = new ArrayList<>();
            selections.add(new TicketTypeSelection(region.regionId, position, 0, position, -1));
        }
        return selections;
    }

    private void setHelpText(final List<TicketTypeSelection> selections, TicketTypeViewHolder ticketTypeViewHolder) {
        String helpText = ticketTypeListener.getActivateText(selections, shouldActivateTicketDirectly(selections, ticketTypeViewHolder.btnActivate));
        setHelpText(helpText, ticketTypeViewHolder);
    }

    /**
     * A null text hides both the help message and the whole activate layout, so clearing the help
     * also removes the toggle area.
     */
    private void setHelpText(String text, TicketTypeViewHolder ticketTypeViewHolder) {
        ticketTypeViewHolder.tvActivateDirectlyHelpMessage.setText(text);
        if (text != null) {
            ticketTypeViewHolder.tvActivateDirectlyHelpMessage.setVisibility(View.VISIBLE);
            ticketTypeViewHolder.activateLayout.setVisibility(View.VISIBLE);
        } else {
            ticketTypeViewHolder.tvActivateDirectlyHelpMessage.setVisibility(View.GONE);
            ticketTypeViewHolder.activateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the selections of the currently selected card, not necessarily the card that owns this
     * button.
     */
    private boolean shouldActivateTicketDirectly(CompoundButton btnActivate) {
        List<TicketTypeSelection> selections = getSelectionsForCurrent();
        return shouldActivateTicketDirectly(selections, btnActivate);
    }

    /**
     * A visible toggle means "activate later" when checked, so directly means unchecked. When the
     * toggle is hidden, the buy settings' default decides, and missing settings give false.
     */
    private boolean shouldActivateTicketDirectly(List<TicketTypeSelection> selections, CompoundButton btnActivate) {
        BuySettings buySettings = ticketTypeListener.getBuySettings(selections);
        if (btnActivate.getVisibility() == View.VISIBLE) {
            return !btnActivate.isChecked();
        } else {
            return buySettings != null && !buySettings.default_activate_manually;
        }
    }

    private void setToggleButtonChecked(CompoundButton btnActivate, boolean checked) {
        btnActivate.setChecked(checked);
    }

    /**
     * Returns the stored entry when the list is long enough. Otherwise it returns a new entry
     * built from the arguments that is not added to the list; each caller here passes -1.
     * Exceptions are printed and give null.
     */
    private TicketTypeSelection getLevel(int position, int level, int countIndex) {
        try {
            List<TicketTypeSelection> ticketTypeSelections = getSelectionsFor(position);
            if (ticketTypeSelections != null && level < ticketTypeSelections.size())
                return ticketTypeSelections.get(level);
            else {
                TicketTypeSelection pendingSelection = new TicketTypeSelection(region.regionId, position, level, countIndex, -1);
                return pendingSelection;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * An existing entry is changed in place; otherwise a new entry is appended, and in both cases
     * the change shows through allSelections.
     */
    private TicketTypeSelection addLevel(int position, int level, int selection) {
        TicketTypeSelection ticketTypeSelection;
        List<TicketTypeSelection> levels = getSelectionsFor(position);

        if (level < levels.size()) {
            ticketTypeSelection = levels.get(level);
            ticketTypeSelection.selection = selection;
        } else {
            ticketTypeSelection = new TicketTypeSelection(region.regionId, position, level, selection, -1);
            levels.add(ticketTypeSelection);
        }
        return ticketTypeSelection;
    }

    /**
     * The toggle is offered only when buy settings exist, buy_before_valid_time is non-zero, and
     * the card is not still waiting on a count choice. In every other case the layout stays
     * visible but the toggle and its field are hidden.
     */
    private void setupActivateButton(BuySettings buySettings, final TicketTypeViewHolder ticketTypeViewHolder, final List<TicketTypeSelection> selections, TicketType.Count count) {
        // With no entries the count index counts as -1, so a ticket type that has a count hides
        // the toggle.
        int countIndex = selections.size() > 0 ? selections.get(selections.size() - 1).countIndex : -1;

        // Waiting on a count means a count exists and the last entry's countIndex is still -1.
        if (buySettings != null && buySettings.buy_before_valid_time != 0 && !(count != null && countIndex == -1)) {

            // When hidden by default, shouldActivateTicketDirectly falls back to
            // default_activate_manually because the toggle is no longer visible.
            if (buySettings.default_activate_hidden) {
                ticketTypeViewHolder.activateLayout.setVisibility(View.VISIBLE);
                ticketTypeViewHolder.btnActivate.setVisibility(View.GONE);
                ticketTypeViewHolder.activateTil.setVisibility(View.GONE);
            } else {
                ticketTypeViewHolder.activateLayout.setVisibility(View.VISIBLE);
            }

            setHelpText(selections, ticketTypeViewHolder);

            // Registered now so that user toggles before the posted runnable runs still update the
            // help text and the preference.
            ticketTypeViewHolder.btnActivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setHelpText(selections, ticketTypeViewHolder);
                    onActivateDirectlyChanged(!isChecked);
                }
            });

            // Tapping the field or its inner edit text flips the toggle. setChecked also fires the
            // checked-change listener above when the state changes.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ticketTypeViewHolder.btnActivate.isChecked()) {
                        setToggleButtonChecked(ticketTypeViewHolder.btnActivate, false);
                    } else {
                        setToggleButtonChecked(ticketTypeViewHolder.btnActivate, true);
                    }
                    setHelpText(selections, ticketTypeViewHolder);
                    onActivateDirectlyChanged(!ticketTypeViewHolder.btnActivate.isChecked());
                }
            };

            ticketTypeViewHolder.activateTil.setOnClickListener(onClickListener);
            final View et = ticketTypeViewHolder.activateTil.findViewById(R.id.etSelection);
            et.setOnClickListener(onClickListener);


            // The region's stored preference, given the settings' default, sets the toggle's
            // starting state.
            final boolean buyManualPreference = region.preferences.shouldActivateTicketManually(buySettings.default_activate_manually);

            // Posted to the button's queue, so it runs after this bind returns. The initial state
            // is set, and then the checked-change listener is registered again.
            ticketTypeViewHolder.btnActivate.post(new Runnable() {
                @Override
                public void run() {
                    if (buyManualPreference) {
                        setToggleButtonChecked(ticketTypeViewHolder.btnActivate, true);
                        setHelpText(selections, ticketTypeViewHolder);
                    } else {
                        setToggleButtonChecked(ticketTypeViewHolder.btnActivate, false);
                        setHelpText(selections, ticketTypeViewHolder);
                    }
                    ticketTypeViewHolder.btnActivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            setHelpText(selections, ticketTypeViewHolder);
                            onActivateDirectlyChanged(!isChecked);
                        }
                    });
                }
            });
        } else {

            // Without the toggle the layout can still carry the help text, which setHelpText shows
            // or hides.
            ticketTypeViewHolder.activateLayout.setVisibility(View.VISIBLE);
            ticketTypeViewHolder.btnActivate.setVisibility(View.GONE);
            ticketTypeViewHolder.activateTil.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the container first so that rebinding a reused holder does not stack old rows under
     * new ones. Types with children get the header price and recursive child rows; childless types
     * with prices get count and price rows at level 1.
     */
    private void addTicketType(LayoutInflater vi, TicketType ticketType, int position, final TicketTypeViewHolder ticketTypeViewHolder) {

        // The price row waits for a count choice whenever a count exists.
        ticketTypeViewHolder.ticketTypeContainer.removeAllViews();

        if (ticketType != null) {
            List<TicketTypeSelection> selections = getSelectionsFor(position);
            BuySettings buySettings = ticketTypeListener.getBuySettings(selections);
            TicketType.Count count = ticketType.count;

            setupActivateButton(buySettings, ticketTypeViewHolder, selections, count);

            if (ticketType.childs != null && ticketType.childs.length > 0) {
                int level = 1;
                // A new scratch list is passed, so the default-price walk never touches the stored
                // selections.
                addDefaultPrice(ticketTypeViewHolder, vi, ticketType, position, level, new ArrayList<TicketTypeSelection>());
                TicketTypeSelection ticketSelection = getLevel(position, level, -1);
                // A size of at most 1 means only the card's own entry exists, so the level-1 entry
                // is appended for later rows and the purchase walk. A longer list keeps its
                // existing level 1.
                if (selections.size() <= 1) {
                    selections.add(ticketSelection);
                }
                int selection = ticketSelection.selection;
                TicketType childTicketType = TicketWizardActivity.getTicketType(ticketType.childs, selection);
                addChildTicketType(ticketTypeViewHolder, vi, position, childTicketType, ticketType, level);
            } else if (ticketType != null && ticketType.prices != null) {
                addDefaultPrice(ticketTypeViewHolder, vi, ticketType, position, 1, new ArrayList<TicketTypeSelection>());
                // The last entry decides whether a count has been picked; a countIndex of 0 or
                // more lets the price row appear.
                TicketTypeSelection ts = selections.get(selections.size() - 1);
                int level = 1;
                if (count != null) {
                    addCount(ticketTypeViewHolder, vi, level, count, null, selections);
                    if (ts.countIndex >= 0) {
                        addPrices(ticketTypeViewHolder, vi, level, ticketType.prices, null, ticketType.desc, selections, count);
                    }
                } else {
                    addPrices(ticketTypeViewHolder, vi, level, ticketType.prices, null, ticketType.desc, selections, null);
                }
            }
        }
    }

    /**
     * Follows the first child down until a type has prices or no children, recording an entry per
     * step in the scratch list. For example, card, then child 0 without prices, then a grandchild
     * with prices records levels 1 and 2, and the header price is asked for with those entries.
     */
    private void addDefaultPrice(final TicketTypeViewHolder ticketTypeViewHolder, LayoutInflater vi, final TicketType ticketType, int position, int level, List<TicketTypeSelection> selections) {
        if (ticketType.prices == null && ticketType.childs != null && ticketType.childs.length > 0) {
            TicketType newTicketType = ticketType.childs[0];
            selections.add(new TicketTypeSelection(region.regionId, position, level, 0, -1));
            addDefaultPrice(ticketTypeViewHolder, vi, newTicketType, position, level + 1, selections);
        } else {
            JourneyPrice[] prices = ticketType.prices;
            TicketType.Count count = ticketType.count;
            String text = ticketTypeListener.getPriceText(prices, selections, true, count, true);
            ticketTypeViewHolder.tvPrice.setText(text);
        }
    }


    /**
     * Rows open their pickers only on the expanded card; collapsed cards ignore taps on them.
     */
    private boolean canBeClicked(final TicketTypeViewHolder holder) {
        return holder.isExpanded;
    }

    /**
     * Writes the choice into the region's preferences, an object shared by all cards, and then
     * tells the listener.
     */
    private void onActivateDirectlyChanged(boolean activateDirectly) {
        region.preferences.manually_activate_ticket_state = activateDirectly ? RegionPreferences.ACTIVATION_STATE_DIRECTLY : RegionPreferences.ACTIVATION_STATE_MANUALLY;
        if (this.ticketTypeListener != null)
            this.ticketTypeListener.onActivateLaterChanged(activateDirectly);
    }


    /**
     * Adds one row for choosing among the parent type's children, plus a divider, and then
     * recurses one level deeper. Inside this method parent is the parent ticket type, hiding the
     * stack view field.
     */
    private void addChildTicketType(final TicketTypeViewHolder holder, LayoutInflater vi, final int position, TicketType child, final TicketType parent, final int level) {
        View v = vi.inflate(R.layout.ticket_type_selection_layout2, holder.ticketTypeContainer, false);
        final TextView tvDesc = (TextView) v.findViewById(R.id.tvDesc);
        final ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
        holder.ticketTypeContainer.addView(v, holder.ticketTypeContainer.getChildCount());
        View divider = vi.inflate(R.layout.ticket_type_divider, holder.ticketTypeContainer, false);
        holder.ticketTypeContainer.addView(divider);
        String listName = parent.child_list_name;
        Context context = vi.getContext();


        // Without a list name from the data, a resource string is used in the header.
        if (listName == null) {
            listName = context.getString(R.string.tr_16_128);
        }
        String selectHeader = context.getString(R.string.tr_16_775);
        selectHeader = String.format(selectHeader, listName);
        final String header = selectHeader;
        int childCount = parent.childs.length;
        final SingleChoiseItem[] items;
        items = new SingleChoiseItem[childCount];
        // Picker items follow the order of parent.childs, so a picked index maps straight to a
        // child index.
        for (int i = 0; i < childCount; i++) {

            SingleChoiseItem choiseItem = new SingleChoiseItem();
            choiseItem.text = parent.childs[i].name;
            choiseItem.subText = parent.childs[i].shortInfo;
            items[i] = choiseItem;
        }

        tvDesc.setId(id++);
        // Tagged with the bare level number, which the purchase walk looks up.
        v.setTag(level);
        final boolean specialButtonVisibility = parent.linkToJourneyPlanner();
        final boolean isMultiSelection = parent.isMultiSelection();

        String description = ticketTypeListener.getNameForType(child, header);
        tvDesc.setText(description);
        tvDesc.setContentDescription(description);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extra = null;
                // Journey-planner types get extra bundle entries for a special button in the
                // picker.
                if (specialButtonVisibility) {
                    extra = new Bundle();
                    Context context = view.getContext();
                    extra.putBoolean("key_special_button_visible", true);
                    extra.putString("key_special_button_label", context.getString(R.string.tr_16_625));
                    extra.putString("key_special_button_help_text", context.getString(R.string.tr_16_394));
                }

                if (canBeClicked(holder)) {
                    showSelection(header, items, parent.desc, level, extra, isMultiSelection);
                }
            }
        });

        // A single child is chosen automatically: the row shows its name, the level is stored as
        // index 0, and the background switches to that child's image when it has one.
        if (childCount == 1) {
            tvDesc.setText(items[0].text);
            tvDesc.setContentDescription(items[0].text);
            child = parent.childs[0];
            addLevel(position, level, 0);
            setImageBackground(child.image, holder);
        }
        int nextLevel = level + 1;
        // Read after any automatic choice, so the check icon reflects it; entries that are not
        // valid get a dimmed icon instead.
        TicketTypeSelection ticketTypeSelection = getLevel(position, level, -1);
        List<TicketTypeSelection> selections = getSelectionsFor(position);
        if (ticketTypeSelection.isValidSelection()) {

            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_checked_white);
            BrandHelper.BrandDrawable(drawable, RegionColorExtractor.getColor(region, 37));
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setAlpha(0.8f);
        }

        // Deeper levels get an entry for nextLevel, appended as -1 if none exists, before
        // recursing. A type reported as having more levels but with no children adds nothing
        // further.
        if (TicketWizardActivity.hasMoreLevels(child)) {
            if (child.childs != null && child.childs.length > 0) {
                int levelSelection;
                if (selections.size() <= nextLevel) {
                    TicketTypeSelection addLevel = addLevel(position, nextLevel, -1);
                    levelSelection = addLevel.selection;
                } else {
                    TicketTypeSelection ticketTypeSelection2 = getLevel(position, nextLevel, -1);
                    levelSelection = ticketTypeSelection2.selection;
                }

                TicketType type = TicketWizardActivity.getTicketType(child.childs, levelSelection);
                addChildTicketType(holder, vi, position, type, child, nextLevel);
            }
        } else {
            // At a leaf, a count row comes first and the price row follows only once this level's
            // entry has a count index; empty price text hides this row's divider instead of adding
            // a price row.
            TicketType.Count count = child != null ? child.count : null;
            if (count != null) {
                addCount(holder, vi, nextLevel, count, null, selections);
                if (ticketTypeSelection.countIndex >= 0) {
                    JourneyPrice[] prices = child.prices;
                    String desc = child.desc;
                    String priceText = ticketTypeListener.getPriceText(prices, selections, false, count);
                    if (priceText.equals("")) {
                        divider.setVisibility(View.GONE);
                    } else
                        addPrices(holder, vi, nextLevel, prices, null, desc, selections, count);
                }
            } else {
                // Without a count, the price row is added unless the listener's price text is
                // empty.
                JourneyPrice[] prices = child != null ? child.prices : null;
                String desc = child != null ? child.desc : null;
                String priceText = ticketTypeListener.getPriceText(prices, selections, false, count);
                if (priceText.equals("")) {
                    divider.setVisibility(View.GONE);
                } else
                    addPrices(holder, vi, nextLevel, prices, null, desc, selections, count);
            }
        }
    }


    /**
     * Adds a row for picking a count, tagged level + COUNT_TAG. It can be tapped only when there
     * is more than one option, and is followed by a divider once the selection is valid.
     */
    private void addCount(final TicketTypeViewHolder holder, LayoutInflater vi, final int level, final TicketType.Count count, String titleOverride, List<TicketTypeSelection> selections) {
        if (count.list.length == 1) {
            // Runs before the hidden check, so a hidden single-option count still counts as chosen
            // on the last entry.
            TicketTypeSelection selection = selections.get(selections.size() - 1);
            selection.countIndex = 0;
        }
        // Hidden counts add no row at all.
        if (count.hidden)
            return;
        final int tagId = level + COUNT_TAG;
        View v = vi.inflate(R.layout.ticket_type_selection_layout2, holder.ticketTypeContainer, false);
        final TextView tvDesc = v.findViewById(R.id.tvDesc);
        final ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
        Context context = vi.getContext();
        String description = context.getString(R.string.tr_16_775);
        description = String.format(description, count.name);
        LogUtils.d(description);
        tvDesc.setId(id++);
        v.setTag(tagId);
        final String title = description;


        tvDesc.setText(ticketTypeListener.getCountText(count, selections, title));
        boolean hasValidCountSelection = ticketTypeListener.hasValidCountSelection(count, selections);
        float alpha = DISABLED_ALPHA;


        if (count.list.length > 0) {
            // The cast picks the String overload; null hides the help message and the activate
            // layout.
            setHelpText((String) null, holder);

            if (hasValidCountSelection) {
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_checked_white);
                BrandHelper.BrandDrawable(drawable, RegionColorExtractor.getColor(region, 37));
                imageView.setImageDrawable(drawable);
            }
            // A single option is already chosen above, so its row stays dimmed and has no click
            // handler.
            boolean enabled = count.list.length > 1;
            if (enabled) {
                alpha = 1.0f;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (canBeClicked(holder)) {
                            ticketTypeListener.showCountSelection(count, level, title);
                        }
                    }

                });
            }
        } else {
            holder.activateLayout.setVisibility(View.GONE);
        }
        tvDesc.setAlpha(alpha);
        imageView.setAlpha(alpha);
        holder.ticketTypeContainer.addView(v, holder.ticketTypeContainer.getChildCount());
        // The divider appears only after a valid count, and the price row follows it when one is
        // added.
        if (hasValidCountSelection) {
            View divider = vi.inflate(R.layout.ticket_type_divider, holder.ticketTypeContainer, false);
            holder.ticketTypeContainer.addView(divider);
        }
    }


    /**
     * Adds the price row. It opens the price picker when there is more than one price or more than
     * one ticket may be bought, and then replaces the header price.
     */
    private void addPrices(final TicketTypeViewHolder ticketTypeViewHolder, LayoutInflater vi, final int level, final JourneyPrice[] prices, String titleOverride, final String desc, List<TicketTypeSelection> selections, TicketType.Count count) {
        View v = vi.inflate(R.layout.ticket_type_selection_layout2, ticketTypeViewHolder.ticketTypeContainer, false);
        final TextView tvDesc = v.findViewById(R.id.tvDesc);
        final ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
        BuySettings buySettings = ticketTypeListener.getBuySettings(selections);

        Context context = vi.getContext();

        String description = titleOverride;
        if (description == null) {
            if (buySettings.buy_count_max > 1) {
                description = context.getString(R.string.tr_16_715);
            } else {
                description = String.format("%s %s", context.getString(R.string.tr_0_1), context.getString(R.string.tr_16_391).toLowerCase());
            }
        }
        tvDesc.setId(id++);
        tvDesc.setText(ticketTypeListener.getPriceText(prices, selections, false, count));
        tvDesc.setContentDescription(ticketTypeListener.getPriceText(prices, selections, false, count));
        float alpha = DISABLED_ALPHA;
        // A row with no prices hides the activate layout, undoing what setupActivateButton showed.
        if (prices != null && prices.length > 0) {
            setHelpText(selections, ticketTypeViewHolder);
            if (ticketTypeListener.hasValidPriceSelection(prices)) {
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_checked_white);
                BrandHelper.BrandDrawable(drawable, RegionColorExtractor.getColor(region, 37));
                imageView.setImageDrawable(drawable);

                RunSafe.setDebugContentDescription(R.string.runsafe_priceoptions, imageView);
            }
            // A single price with a maximum buy count of 1 leaves nothing to pick, so the row
            // stays dimmed and cannot be tapped.
            if (prices.length > 1 || buySettings.buy_count_max > 1) {
                final String title = description;

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (canBeClicked(ticketTypeViewHolder)) {
                            ticketTypeListener.showPriceSelection(prices, level, title, desc);
                        }
                    }
                });
                alpha = 1.0f;
            }
        } else {
            ticketTypeViewHolder.activateLayout.setVisibility(View.GONE);
        }
        tvDesc.setAlpha(alpha);
        imageView.setAlpha(alpha);

        ticketTypeViewHolder.ticketTypeContainer.addView(v, ticketTypeViewHolder.ticketTypeContainer.getChildCount());
        // Replaces the header price from addDefaultPrice with one computed from these selections,
        // unless the text is null.
        String priceText = ticketTypeListener.getPriceText(prices, selections, true, null, true);
        if (priceText != null)
            ticketTypeViewHolder.tvPrice.setText(priceText);
    }


    /**
     * The description rides along under "key_desc", creating the bundle when none was passed;
     * selectionId carries the level so the listener knows which entry the pick belongs to.
     */
    private void showSelection(String title, SingleChoiseItem[] items, String desc, int selectionId, Bundle extras, boolean multiSelection) {
        if (desc != null) {
            if (extras == null)
                extras = new Bundle();
            extras.putString("key_desc", desc);
        }
        ticketTypeListener.showSelection(title, items, selectionId, extras, multiSelection);
    }

    /**
     * Called at the end of onPreItemExpand and onPostItemExpand, once each, with the same
     * expanding flag.
     */
    public interface OnAnimationListener {
        void onPreAnimationExpand(CustomCardStackView.ViewHolder holder, boolean isExpanding);

        void onPostAnimationEnd(CustomCardStackView.ViewHolder holder, boolean isExpanding);
    }

    /**
     * Holds the bound views of one card and switches it between its collapsed size and the full
     * stack height around the stack's expand callbacks.
     */
    public class TicketTypeViewHolder extends CustomCardStackView.ViewHolder {

        public final XRelativeLayout rootView;
        /**
         * Set by onItemExpand and read by canBeClicked to gate row taps.
         */
        private boolean isExpanded;
        /**
         * Makes initImageViewHeight run its body once, on the first layout pass.
         */
        boolean firstRun = true;
        @BindView(R.id.headerInfoView)
        protected View headerInfoView;
        @BindView(R.id.imgBackground)
        protected FallbackImageView imgBackground;
        @BindView(R.id.above_shadow)
        protected View topShadow;
        @BindView(R.id.tvRegionHeadline)
        protected TextView tvRegionHeadline;

        @BindView(R.id.scrollView)
        protected XScrollView scrollView;

        @BindView(R.id.hiddenOverlay)
        protected View hiddenOverlay;


        @BindView(R.id.triangleShapeView)
        protected TriangleShapeView triangleShapeView;

        @BindView(R.id.tvProductInfo)
        protected TextView tvProductInfo;


        @BindView(R.id.tvActivateDirectlyHelpMessage)
        protected TextView tvActivateDirectlyHelpMessage;

        @BindView(R.id.btnActivate)
        protected CompoundButton btnActivate;

        @BindView(R.id.activateLayout)
        protected View activateLayout;

        @BindView(R.id.activateTil)
        protected View activateTil;

        @BindView(R.id.llTicketTypeContainer)
        protected LinearLayout ticketTypeContainer;

        @BindView(R.id.contentContainer)
        protected ViewGroup containerContent;

        @BindView(R.id.cardView)
        protected CardView cardView;

        @BindView(R.id.backgroundContainer)
        protected ViewGroup imageContainer;


        @BindView(R.id.urbanBuyButton)
        protected Button btnPurchase;

        @BindView(R.id.tvPrice)
        protected TextView tvPrice;
        @BindView(R.id.bottomClickable)
        protected View bottomClickable;

        /**
         * Fixed at creation: the stack height, and the clamped collapsed height from onCreateView.
         */
        private final int expanded_size;
        private final int collapsed_size;

        public TicketTypeViewHolder(View v, int expanded_size, int collapsed_size) {
            super(v);
            this.expanded_size = expanded_size;
            this.collapsed_size = collapsed_size;
            rootView = (XRelativeLayout) v;
            ButterKnife.bind(this, v);
            rootView.setOverrideColor(true, 0);
            this.tvPrice.setText("");


            // The listener stays registered for every layout pass; firstRun makes only the first
            // one act, once the header has a measured height.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    initImageViewHeight();
                }
            });
        }

        /**
         * Sizes the background to the collapsed share of the card and hides the triangle until the
         * card expands.
         */
        private void initImageViewHeight() {
            if (firstRun) {

                firstRun = false;
                int heightToCollapsedImageView = getHeightToCollapsedImageView();
                imgBackground.getLayoutParams().height = heightToCollapsedImageView;
                imgBackground.setMinimumHeight(heightToCollapsedImageView);
                imgBackground.requestLayout();
                triangleShapeView.setVisibility(View.GONE);
            }
        }

        /**
         * A duration of 0 when the stack has no animator makes every change below instant.
         */
        private int getDuration() {
            CustomAnimatorAdapter animatorAdapter = parent.getmAnimatorAdapter();
            return animatorAdapter != null ? animatorAdapter.getDuration() : 0;
        }


        private void removeShadowEffect() {
            tvPrice.setShadowLayer(0, 0, 0, 0);
            tvPrice.setShadowLayer(0, 0, 0, 0);
            tvProductInfo.setShadowLayer(0, 0, 0, 0);
            tvRegionHeadline.setShadowLayer(0, 0, 0, 0);

        }

        /**
         * One radius value from DrawUtils serves as blur radius and both offsets.
         */
        private void addShadowEffect() {
            float radius = DrawUtils.getImageSizeRaw(1);
            tvPrice.setShadowLayer(radius, radius, radius, Color.BLACK);
            tvProductInfo.setShadowLayer(radius, radius, radius, Color.BLACK);
            tvRegionHeadline.setShadowLayer(radius, radius, radius, Color.BLACK);
        }

        /**
         * The headline color runs from the region color to white when expanding and back when
         * collapsing, animated as ARGB unless the duration is 0.
         */
        @Override
        public void onPreItemExpand(boolean isExpanding) {
            super.onPreItemExpand(isExpanding);
            int color = RegionColorExtractor.getColor(region, 37);
            int startColor = isExpanding ? color : Color.WHITE;
            int endColor = isExpanding ? Color.WHITE : color;
            int duration = getDuration();
            boolean noAnimation = duration == 0;
            if (noAnimation) {
                tvRegionHeadline.setTextColor(endColor);
            } else {
                ObjectAnimator anim = ObjectAnimator.ofInt(tvRegionHeadline, "textColor", startColor, endColor);
                anim.setEvaluator(new ArgbEvaluator());

                anim.start();
            }
            // Expanding: full height, triangle and text shadows on, price and product info fading
            // out, content no longer pinned below the header, no clip, and a background image that
            // wraps its content.
            if (isExpanding) {

                triangleShapeView.setVisibility(View.VISIBLE);
                rootView.getLayoutParams().height = expanded_size;
                addShadowEffect();

                if (!noAnimation)
                    TransitionManager.beginDelayedTransition(containerContent);

                if (!noAnimation) {
                    tvPrice.setAlpha(1);
                    tvProductInfo.setAlpha(1);
                    tvPrice.animate().alpha(0).start();
                    tvProductInfo.animate().alpha(0).start();
                } else {
                    tvProductInfo.setAlpha(0);
                    tvPrice.setAlpha(0);
                }

                RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) containerContent.getLayoutParams();
                // A value of 0 for the BELOW rule clears it, letting the content overlap the
                // header.
                layoutParams3.addRule(RelativeLayout.BELOW, 0);
                containerContent.setLayoutParams(layoutParams3);
                rootView.setClippingMask(null);
                rootView.requestLayout();

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imgBackground.setLayoutParams(params);

            } else {
                // Collapsing: the overlay is back, the content is pinned below the header, and a
                // rounded clip is built from the card bounds.
                triangleShapeView.setVisibility(View.GONE);
                ViewCompat.setTranslationZ(rootView, 5);
                hiddenOverlay.setVisibility(View.VISIBLE);
                removeShadowEffect();
                if (!noAnimation)
                    TransitionManager.beginDelayedTransition(containerContent);

                if (!noAnimation) {
                    this.tvPrice.setAlpha(0);
                    tvProductInfo.setAlpha(0);
                    tvPrice.animate().alpha(1).start();
                    tvProductInfo.animate().alpha(1).start();
                } else {
                    this.tvPrice.setAlpha(1);
                    tvProductInfo.setAlpha(1);
                }
                this.tvPrice.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) containerContent.getLayoutParams();
                layoutParams2.addRule(RelativeLayout.BELOW, R.id.headerInfoView);
                containerContent.setLayoutParams(layoutParams2);

                rootView.setOverrideColor(true, 0);
                final Path mClipPath = new Path();
                int cornerRadius = (int) DrawUtils.getImageSizeRaw(16);
                // Uses the card view's current bounds, read before the pending layout changes take
                // effect.
                int t = cardView.getTop(); // get top
                int l = cardView.getLeft(); // get left
                int r = cardView.getRight(); // get right
                int b = cardView.getBottom(); // get bottom
                RectF rect = new RectF(l, t, r, b);
                mClipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
                rootView.setClippingMask(mClipPath);

                int heightToCollapsedImageView = getHeightToCollapsedImageView();
                imgBackground.getLayoutParams().height = heightToCollapsedImageView;
                imgBackground.requestLayout();
            }

            // Notified after this holder's own changes are applied.
            if (animationChangeListener != null)
                animationChangeListener.onPreAnimationExpand(this, isExpanding);
        }

        /**
         * Takes the smaller of 300dp in pixels and the per-card share minus the header. At
         * densityDpi 480 the cap is 900; a stack of 2400 with 4 cards and a 200 header gives 400,
         * which is returned.
         */
        private int getHeightToCollapsedImageView() {
            int requestedImageHeight = Math.round(300 * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
            int calculatedHeight = parent.getTotalLength() / getItemCount() - headerInfoView.getMeasuredHeight();
            return calculatedHeight <= requestedImageHeight ? calculatedHeight : requestedImageHeight;
        }

        /**
         * After a collapse finishes, the card shrinks to its collapsed size and the clip is
         * dropped. After an expand, the already faded price is set to GONE.
         */
        @Override
        public void onPostItemExpand(boolean isExpanding) {
            super.onPostItemExpand(isExpanding);
            if (!isExpanding) {
                rootView.getLayoutParams().height = collapsed_size;
                rootView.requestLayout();
                hiddenOverlay.setVisibility(View.VISIBLE);
                rootView.setClippingMask(null);
            } else {
                this.tvPrice.setVisibility(View.GONE);
            }


            if (animationChangeListener != null)
                animationChangeListener.onPostAnimationEnd(this, isExpanding);
        }

        /**
         * Records the state for canBeClicked and allows scrolling only while expanded; the
         * expanded card loses its color override, overlay and raised Z.
         */
        @Override
        public void onItemExpand(boolean b) {
            this.isExpanded = b;
            scrollView.setScrollingEnabled(b);
            if (b) {
                rootView.setOverrideColor(false, 0);
                hiddenOverlay.setVisibility(View.GONE);
                ViewCompat.setTranslationZ(rootView, 0);
            }
        }

        @Override
        public void onAnimationStateChange(int state, boolean willBeSelected) {
            super.onAnimationStateChange(state, willBeSelected);
        }


    }

    /**
     * A single view type, so every holder is a TicketTypeViewHolder; the casts below rely on this.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.ticket_type_fragment_layout2;
    }


    /**
     * Narrows up to numBottomShow non-selected cards in a widening ladder. For example, with 5
     * holders, 3 shown and card 0 selected, the step is 0.2 / 3, so cards 1, 2 and 3 get about
     * 0.867, 0.933 and 1.0 and card 4 is left as it was.
     */
    public void scaleDownItems() {

        List<CustomCardStackView.ViewHolder> viewHolders = parent.getViewHolders();
        int count = viewHolders.size();
        int numBottomShow = parent.getNumBottomShow();
        // With no more cards than shown slots, the ladder has count - 1 steps, so 3 cards and 3
        // slots give a step of 0.1 and scales of 0.9 and 1.0.
        int maxScale = count <= numBottomShow ? count - 1 : numBottomShow;
        float scaleMultiplier = 1.0f - 0.8f;
        // A single card gives maxScale 0, which is replaced by 1 to avoid dividing by zero.
        float widthScaleMultiplier = scaleMultiplier / (maxScale == 0 ? 1 : maxScale);
        int scaledCount = 0;
        for (int i = 0; i < count; i++) {
            if (i != parent.getSelectPosition() && scaledCount < numBottomShow) {
                TicketTypeViewHolder ticketTypeViewHolder = (TicketTypeViewHolder) viewHolders.get(i);
                scaledCount++;
                ticketTypeViewHolder.cardView.setScaleX(0.8f + widthScaleMultiplier * scaledCount);
            }
        }
    }


    /**
     * Restores full width on every holder, including the selected one.
     */
    public void scaleUpItems() {
        List<CustomCardStackView.ViewHolder> viewHolders = parent.getViewHolders();
        int count = viewHolders.size();
        for (int i = 0; i < count; i++) {
            TicketTypeViewHolder ticketTypeViewHolder = (TicketTypeViewHolder) viewHolders.get(i);
            ticketTypeViewHolder.cardView.setScaleX(1f);
        }
    }


    /**
     * Raises the elevation and hides the top shadow of non-selected cards.
     */
    public void removeTopShadows() {
        List<CustomCardStackView.ViewHolder> viewHolders = parent.getViewHolders();
        int count = viewHolders.size();
        int maxShadowCount = parent.getNumBottomShow();
        for (int i = 0; i < count; i++) {
            if (i != parent.getSelectPosition()) {
                // This check is the same for every holder, so either all non-selected cards change
                // or none do.
                if (maxShadowCount > 0) {
                    TicketTypeViewHolder ticketTypeViewHolder = (TicketTypeViewHolder) viewHolders.get(i);
                    ticketTypeViewHolder.cardView.setElevation(20);
                    ticketTypeViewHolder.topShadow.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Undoes removeTopShadows on every holder, including the selected one.
     */
    public void addTopShadows() {
        List<CustomCardStackView.ViewHolder> viewHolders = parent.getViewHolders();
        int count = viewHolders.size();
        for (int i = 0; i < count; i++) {
            TicketTypeViewHolder ticketTypeViewHolder = (TicketTypeViewHolder) viewHolders.get(i);
            ticketTypeViewHolder.cardView.setElevation(0);
            ticketTypeViewHolder.topShadow.setVisibility(View.VISIBLE);
        }
    }
}
