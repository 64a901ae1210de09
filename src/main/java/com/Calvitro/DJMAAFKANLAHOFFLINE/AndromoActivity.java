package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the layout, the toolbar and the Up navigation to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent it can go up to.
	 */
	public static class ParentChecker {
		public ParentChecker() {
		}

		/**
		 * @param style the navigation style; every style goes up the same way
		 * @return true when one of the activity's parent class names is a built class
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			return findParentClass(activity) != null;
		}
	}

	/**
	 * The first name in getParentClassNamesArray() that loads as a class, or null. Names that do
	 * not resolve are skipped.
	 */
	private static Class<?> findParentClass(AndromoActivity activity) {
		for (String name : activity.getParentClassNamesArray()) {
			try {
				return Class.forName(name, false, activity.getClassLoader());
			}
			catch (ClassNotFoundException e) {
				// Not built: not a parent
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		}
		if (isParentReachable()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Set the layout of the screen.
	 */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * An array of class names indicating the parent activity classes.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	/**
	 * Called when the toolbar colors are known. No colors are extracted here, so nothing calls it.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
	}

	/**
	 * Called when ads may load late. There is no ad network, so nothing calls it.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		getSupportActionBar().setTitle(resId);
	}

	/**
	 * Finish the options menu after the screen inflated its own items. No common items are added.
	 * @return true, so the menu is shown
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = findParentClass(this);
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
