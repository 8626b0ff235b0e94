/*
 * Binds the views of the booking layout to fields of BookCallableTraficFragment and sends clicks
 * on seven of them to the fragment's handler methods. The constructor looks up each view in the
 * given root and stores it in the fragment. For each clickable view it also keeps its own
 * reference, so that unbind can later remove the listener. unbind reverses the constructor's work,
 * and it can run only once for each binding.
 */
package se.obvonia.android.mobitime.callabableTraffic.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.XViews.XAutoClickImageButton;

public class BookCallableTraficFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a non-null value means the bindings are still live.
   */
  private BookCallableTraficFragment target;

  /**
   * These references are held only so that unbind can remove the click listeners. The tvTerms view
   * has no field on the fragment, so this class holds its only reference.
   */
  private View btnLoginLogoutView;
  private View btnCompleteBookingView;
  private View btnShowOrderView;
  private View btnDecreaseView;
  private View btnIncreaseView;
  private View customerContainerView;
  private View tvTermsView;

  public BookCallableTraficFragment_ViewBinding(final BookCallableTraficFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws an IllegalStateException that includes this description string when
    // the id is not found under source. A layout missing any of these views therefore fails during
    // binding instead of leaving a null field.
    view = Utils.findRequiredView(source, R.id.btnLoginLogout, "field 'btnLoginLogout' and method 'onLoginLogoutClick'");
    // castView throws if the found view is not a Button, so the layout and the field type must
    // agree.
    target.btnLoginLogout = Utils.castView(view, R.id.btnLoginLogout, "field 'btnLoginLogout'", Button.class);
    btnLoginLogoutView = view;
    // DebouncingOnClickListener ignores a click that arrives while a previous debounced click is
    // still being handled, so a double tap calls the handler only once. The handler receives the
    // clicked view as p0.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginLogoutClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCompleteBooking, "field 'btnCompleteBooking' and method 'onCompleteBookingClick'");
    target.btnCompleteBooking = Utils.castView(view, R.id.btnCompleteBooking, "field 'btnCompleteBooking'", Button.class);
    btnCompleteBookingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompleteBookingClick(p0);
      }
    });
    // This button is wired to the same handler as btnLoginLogout. That handler can only tell which
    // one was clicked from the view it receives.
    view = Utils.findRequiredView(source, R.id.btnShowOrder, "field 'btnShowOrder' and method 'onLoginLogoutClick'");
    target.btnShowOrder = Utils.castView(view, R.id.btnShowOrder, "field 'btnShowOrder'", Button.class);
    btnShowOrderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginLogoutClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDecrease, "field 'btnDecrease' and method 'onDecreaseGroupCountClick'");
    // The increase and decrease controls are cast to XAutoClickImageButton rather than Button.
    target.btnDecrease = Utils.castView(view, R.id.btnDecrease, "field 'btnDecrease'", XAutoClickImageButton.class);
    btnDecreaseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDecreaseGroupCountClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnIncrease, "field 'btnIncrease' and method 'onIncreaseGroupCountClick'");
    target.btnIncrease = Utils.castView(view, R.id.btnIncrease, "field 'btnIncrease'", XAutoClickImageButton.class);
    btnIncreaseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncreaseGroupCountClick(p0);
      }
    });
    // Views without a click handler are found and cast in a single call and need no reference
    // here.
    target.tvGroupCount = Utils.findRequiredViewAsType(source, R.id.tvGroupCount, "field 'tvGroupCount'", TextView.class);
    target.tvPerson = Utils.findRequiredViewAsType(source, R.id.tvPerson, "field 'tvPerson'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvCompleteOrderMsg = Utils.findRequiredViewAsType(source, R.id.tvCompleteOrderMsg, "field 'tvCompleteOrderMsg'", TextView.class);
    target.tvLoginInformation = Utils.findRequiredViewAsType(source, R.id.tvLoginInformation, "field 'tvLoginInformation'", TextView.class);
    target.tvTermsText = Utils.findRequiredViewAsType(source, R.id.tvTermsText, "field 'tvTermsText'", TextView.class);
    // The customerContainer id is bound to the field llCustomerInformation. A click on it also
    // goes to onLoginLogoutClick.
    view = Utils.findRequiredView(source, R.id.customerContainer, "field 'llCustomerInformation' and method 'onLoginLogoutClick'");
    target.llCustomerInformation = Utils.castView(view, R.id.customerContainer, "field 'llCustomerInformation'", LinearLayout.class);
    customerContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginLogoutClick(p0);
      }
    });
    target.tableLinkContainer = Utils.findRequiredViewAsType(source, R.id.linkContainer, "field 'tableLinkContainer'", TableLayout.class);
    target.tvCustomer = Utils.findRequiredViewAsType(source, R.id.tvCustomer, "field 'tvCustomer'", TextView.class);
    target.tvPhoneNumber = Utils.findRequiredViewAsType(source, R.id.tvPhoneNumber, "field 'tvPhoneNumber'", TextView.class);
    target.tvWarning = Utils.findRequiredViewAsType(source, R.id.tvWarning, "field 'tvWarning'", TextView.class);
    target.tvMaxCountDesc = Utils.findRequiredViewAsType(source, R.id.tvMaxCountDesc, "field 'tvMaxCountDesc'", TextView.class);
    // Only a listener is attached here, because the fragment has no field for tvTerms.
    view = Utils.findRequiredView(source, R.id.tvTerms, "method 'onTermsClick'");
    tvTermsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTermsClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    BookCallableTraficFragment target = this.target;
    // A second call to unbind throws here. Clearing target first is what makes that check work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields lets the fragment outlive its layout without holding on to the
    // old views.
    target.btnLoginLogout = null;
    target.btnCompleteBooking = null;
    target.btnShowOrder = null;
    target.btnDecrease = null;
    target.btnIncrease = null;
    target.tvGroupCount = null;
    target.tvPerson = null;
    target.tvDate = null;
    target.tvCompleteOrderMsg = null;
    target.tvLoginInformation = null;
    target.tvTermsText = null;
    target.llCustomerInformation = null;
    target.tableLinkContainer = null;
    target.tvCustomer = null;
    target.tvPhoneNumber = null;
    target.tvWarning = null;
    target.tvMaxCountDesc = null;

    // Each listener is an anonymous class that captures target. Removing them stops the views from
    // keeping the fragment reachable and from calling into it after unbind.
    btnLoginLogoutView.setOnClickListener(null);
    btnLoginLogoutView = null;
    btnCompleteBookingView.setOnClickListener(null);
    btnCompleteBookingView = null;
    btnShowOrderView.setOnClickListener(null);
    btnShowOrderView = null;
    btnDecreaseView.setOnClickListener(null);
    btnDecreaseView = null;
    btnIncreaseView.setOnClickListener(null);
    btnIncreaseView = null;
    customerContainerView.setOnClickListener(null);
    customerContainerView = null;
    tvTermsView.setOnClickListener(null);
    tvTermsView = null;
  }
}
