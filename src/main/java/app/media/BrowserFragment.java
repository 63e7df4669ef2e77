package app.media;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cache.ImageCache;
import org.videolan.libvlc.util.MediaBrowser;
import se.meltafen.vrtv.DisplayActivity;
import se.meltafen.vrtv.MainActivity;
import se.meltafen.vrtv.R;
import se.meltafen.vrtv.RegularPlayerActivity;

/**
 * The browser of MainActivity: the root (storage, typed addresses and discovered shares), folder
 * listings and the detail view of a media item, from which it starts the players.
 */
public class BrowserFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	/** Root-level items added by the user, such as a typed address. */
	private static final ArrayList<MediaItem> stack = new ArrayList<>();

	public Activity activity;
	public ActivityListener host;
	public ViewGroup container;
	public View listView;
	public View detailView;
	public ArrayAdapter<MediaItem> adapter;
	public final ArrayList<MediaItem> mediaItems = new ArrayList<>();
	/** The item last opened: a folder being listed or the file whose detail is shown. */
	public MediaItem selected;
	/** The file whose detail is shown. */
	public MediaItem selectedItem;
	public boolean detailDismissed;
	public final Status status = new Status();
	public FileBrowser fileBrowser;
	/** Takes the discovered network shares into the root while it is listed. */
	private MediaBrowserListener shareListener;

	/** The status line of the detail view. */
	public static final class Status {
		public String text;
	}

	public static List<MediaItem> getStack() {
		return stack;
	}

	public static boolean isReady(ActivityListener host) {
		return host instanceof MainActivity && ((MainActivity) host).initialized;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		activity = getActivity();
		host = (ActivityListener) activity;
		container = new FrameLayout(activity);
		ListView list = new ListView(activity);
		list.setOnItemClickListener(this);
		listView = list;
		container.addView(listView);
		detailView = inflater.inflate(R.layout.browser_detail, container, false);
		detailView.findViewById(R.id.detail_play_vr).setOnClickListener(this);
		detailView.findViewById(R.id.detail_play_2d).setOnClickListener(this);
		fileBrowser = new FileBrowser(activity, new MediaBrowserListener(this));
		shareListener = new MediaBrowserListener(this);
		if (activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
			activity.requestPermissions(new String[] { "android.permission.READ_EXTERNAL_STORAGE" }, 1);
		// Without a launched item onStart lists the root.
		MediaItem launched = ((MainActivity) activity).currentMedia;
		if (launched != null) {
			navigate(null, true);
			selectItem(launched, false);
		}
		return container;
	}

	/** Lists the root while it is shown; MainActivity.onStop released the share discovery, which starts again. */
	@Override
	public void onStart() {
		super.onStart();
		if (selected == null)
			navigate(null, true);
	}

	/** Lists the item's folder; a null item or root lists the root. */
	public void navigate(MediaItem item, boolean root) {
		List<MediaBrowser.EventListener> shareListeners = NetworkShareBrowser.getInstance().listener.listeners;
		shareListeners.remove(shareListener);
		mediaItems.clear();
		if (root || item == null) {
			item = null;
			mediaItems.add(new MediaItem(Environment.getExternalStorageDirectory().getPath(), "Storage", MediaItem.DIRECTORY, false, null));
			mediaItems.addAll(stack);
			mediaItems.addAll(NetworkShareBrowser.discoveredItems);
			shareListeners.add(shareListener);
		} else {
			ArrayList listing = fileBrowser.listDirectory(item);
			if (listing != null)
				mediaItems.addAll(listing);
		}
		selected = item;
		adapter = new MediaListAdapter(activity, mediaItems);
		((ListView) listView).setAdapter(adapter);
	}

	/** Opens a folder or shows a file's detail; addToStack also keeps the item in the root. */
	public void selectItem(MediaItem item, boolean addToStack) {
		if (addToStack) {
			if (!stack.contains(item))
				stack.add(item);
			navigate(item, false);
		} else if (item.type == MediaItem.DIRECTORY) {
			navigate(item.uri == null ? null : item, false);
		} else {
			selected = item;
			showItem(item);
		}
	}

	/** Shows the item's detail; its thumbnail and status (cleared until then) are loaded when it is newly shown. */
	public void showItem(MediaItem item) {
		boolean shown = item == selectedItem && container.indexOfChild(detailView) != -1;
		if (!shown)
			status.text = null;
		selectedItem = item;
		((TextView) detailView.findViewById(R.id.detail_title)).setText(item.title);
		((TextView) detailView.findViewById(R.id.detail_status)).setText(status.text);
		if (shown)
			return;
		container.addView(detailView);
		new ImageLoadTask(this, item, detailView, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new ImageView[] { (ImageView) detailView.findViewById(R.id.detail_thumbnail) });
	}

	public void refresh() {
		navigate(selected != null && selected.type != MediaItem.DIRECTORY ? selected.parent : selected, false);
	}

	/** Discovers the network shares again and lists the root. */
	public void reload() {
		NetworkShareBrowser.release();
		navigate(null, true);
	}

	/** A login dialog closed without an answer: leave the location it was for. */
	public void onDialogClosed(Object result, boolean cancelled) {
		if (cancelled)
			navigate(null, true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// An item of the root stack, such as a typed share, opens as the location it was added as.
		MediaItem item = adapter.getItem(position);
		selectItem(item, stack.contains(item));
	}

	/** Starts the detail's item in the VR player or the 2D player. */
	@Override
	public void onClick(View button) {
		MediaItem item = selectedItem;
		Intent intent = new Intent(activity, button.getId() == R.id.detail_play_vr ? DisplayActivity.class : RegularPlayerActivity.class);
		intent.putExtra("dataSourceMD", item);
		MediaSettings saved = ImageCache.getInstance().get(item.uri);
		if (saved != null) {
			intent.putExtra("projectionType", saved.projectionType);
			intent.putExtra("screenType", saved.screenType);
			intent.putExtra("videoType", saved.videoType);
			intent.putExtra("lastPos", saved.lastPos);
		}
		intent.putExtra("vrmode", PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_startinvr", false));
		startActivity(intent);
	}

	/** The SRT files beside a local video that share its base name ("film.srt", "film.en.srt"). */
	public static String[] findSubtitles(android.content.Context context, String url) {
		android.net.Uri uri = android.net.Uri.parse(url);
		if (uri.getScheme() != null && !"file".equals(uri.getScheme()) || uri.getPath() == null)
			return new String[0];
		java.io.File video = new java.io.File(uri.getPath());
		String name = video.getName();
		String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
		java.io.File[] files = video.getParentFile() == null ? null : video.getParentFile().listFiles();
		List<String> found = new ArrayList<>();
		if (files != null)
			for (java.io.File file : files)
				if (file.getName().startsWith(base + ".") && file.getName().toLowerCase().endsWith(".srt"))
					found.add(file.getPath());
		return found.toArray(new String[0]);
	}
}
