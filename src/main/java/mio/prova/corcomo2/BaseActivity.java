package mio.prova.corcomo2;

import android.app.Activity;
import android.os.Bundle;

import garriRel.Helper.UniversalGetter;

/**
 * Base delle Activity dell'applicazione: registra l'Activity in primo piano in {@link UniversalGetter}.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that code run inside it already finds this Activity.
		UniversalGetter.setInstancer(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again because another Activity may have taken over while this one was in the
		// background.
		UniversalGetter.setInstancer(this);
	}
}
