package mio.prova.corcomo2;

import VNPObjects.Edizione;
import VNPObjects.Testata;

import garriRel.Helper.Develop;

/**
 * Tiene lo stato per le statistiche (schermata, testata ed edizione correnti). Il servizio di analytics
 * non fa parte di questo progetto: ogni evento viene scritto nel log con {@link Develop#log}.
 */
public class AnalyticsTracker {

	public static final String OPEN_NEWSSTAND = "open_newsstand";
	public static final String CHANGE_TAB = "change_tab";
	public static final String CHANGE_SECTION = "change_section";
	public static final String OPEN_ARTICLE = "open_article";
	public static final String OPEN_MULTIMEDIA = "open_multimedia";
	public static final String END_CHECKOUT_HOME = "end_checkout_home";
	public static final String END_CHECKOUT_SHOP = "end_checkout_shop";
	public static final String CHECKOUT_COMPLETED = "completed";
	public static final String CHECKOUT_CANCELED = "canceled";

	private static AnalyticsTracker instance = null;

	private String screenName = null;
	private Testata currentHeading = null;
	private Edizione currentEdition = null;

	/**
	 * The single instance is created lazily; synchronized prevents two threads from each creating
	 * one.
	 */
	public static synchronized AnalyticsTracker getInstance() {
		if (instance == null)
			instance = new AnalyticsTracker();
		return instance;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
		Develop.log(this.getClass(), "screen=" + screenName);
	}

	public void setCurrentHeading(Testata heading) {
		this.currentHeading = heading;
	}

	/** L'edizione corrente porta con sé anche la sua testata. */
	public void setCurrentEdition(Edizione edition) {
		this.currentEdition = edition;
		// The heading is replaced only when the edition has one. Passing null clears the edition
		// but keeps the previous heading.
		if (edition != null && edition.getHeading() != null)
			this.currentHeading = edition.getHeading();
	}

	public void trackAction(String action, String label) {
		// Logs an empty edition even when a current edition is set.
		track(action, label, null);
	}

	/** Come {@link #trackAction} ma riferito all'edizione corrente. */
	public void trackEditionAction(String action, String label) {
		track(action, label, currentEdition);
	}

	private void track(String action, String label, Edizione edition) {
		// A null heading logs as "", while a null screen logs as "null".
		Develop.log(this.getClass(), "screen=" + screenName + " action=" + action + " label=" + label
				+ " heading=" + (currentHeading != null ? currentHeading.getLabel() : "")
				+ " edition=" + (edition != null ? edition.getKey() : ""));
	}
}
