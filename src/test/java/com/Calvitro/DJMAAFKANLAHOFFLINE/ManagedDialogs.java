package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's managed dialogs as a device has them: Robolectric's own prepare a dialog only when
 * they create it and don't dismiss a removed one, so this hands them to the framework's code.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Framework.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void showDialog(int id) {
		reflector(Framework.class, activity).showDialog(id);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(Framework.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(Framework.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Framework {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void showDialog(int id);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
