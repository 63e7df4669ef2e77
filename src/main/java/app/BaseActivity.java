package app;

import android.app.Activity;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * Activity base with a support action bar: a Toolbar placed above the content and set as the
 * activity's action bar. A window without a title gets none.
 */
public class BaseActivity extends Activity {
	private ActivityDelegate supportActionBar;

	public ActivityDelegate getSupportActionBar() {
		if (supportActionBar == null && !getWindow().hasFeature(Window.FEATURE_NO_TITLE))
			supportActionBar = new ActivityDelegate(this);
		return supportActionBar;
	}

	@Override
	public void setContentView(int layoutResID) {
		if (getSupportActionBar() == null) {
			super.setContentView(layoutResID);
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(supportActionBar.containerView);
		getLayoutInflater().inflate(layoutResID, root, true);
		super.setContentView(root);
		setActionBar(((widget.ToolbarActionBar) supportActionBar.decorToolbar).toolbar);
	}
}
