package se.obvonia.android.mobitime.journey.Activities;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;

public class JourneyDetailsActivity_ViewBinding extends ActivityX_ViewBinding {
  private JourneyDetailsActivity target;

  public JourneyDetailsActivity_ViewBinding(JourneyDetailsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public JourneyDetailsActivity_ViewBinding(JourneyDetailsActivity target, View source) {
    super(target, source);

    this.target = target;

    target.indexLayout = Utils.findRequiredViewAsType(source, R.id.journeyIndexLayout, "field 'indexLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    JourneyDetailsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.indexLayout = null;

    super.unbind();
  }
}
