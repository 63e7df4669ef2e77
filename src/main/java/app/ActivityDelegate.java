package app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.Toolbar;

import widget.ToolbarActionBar;

/** The support action bar of a BaseActivity: its toolbar and the container that holds it. */
public class ActivityDelegate {
	public final Context context;
	public final Object decorToolbar;
	public final Container containerView;
	public boolean displayHomeAsUpSet;

	public ActivityDelegate(Context context) {
		this.context = context;
		Toolbar toolbar = new Toolbar(context);
		decorToolbar = new ToolbarActionBar(toolbar);
		containerView = new Container(context);
		containerView.addView(toolbar);
	}

	/** The bar's container, whose background is the bar's colour. */
	public static class Container extends FrameLayout {
		public Container(Context context) {
			super(context);
		}

		public void setPrimaryBackground(Drawable background) {
			setBackground(background);
		}
	}
}
