package widget;

import android.app.ActionBar;
import android.widget.Toolbar;

/** The toolbar of a support action bar with its title and display options. */
public class ToolbarActionBar {
	public final Toolbar toolbar;
	public int displayOptions = ActionBar.DISPLAY_SHOW_TITLE;
	public boolean titleSet;
	public CharSequence title;

	public ToolbarActionBar(Toolbar toolbar) {
		this.toolbar = toolbar;
	}

	public void setDisplayOptions(int options) {
		displayOptions = options;
		toolbar.setTitle((options & ActionBar.DISPLAY_SHOW_TITLE) != 0 ? title : null);
	}
}
