/*
 * Builds a horizontal tab bar from a JSON tab list in the settings store, and puts the matching
 * tab view into a caller-supplied RelativeLayout when a button is pressed. Construction only reads
 * settings. The buttons are built on the first onLayout, once the bar's width is known, and then
 * viewReady highlights the first button and opens its tab. When the showable entries would be
 * narrower than the minimum width, the bar keeps componentsNumber-1 real buttons, adds a "Plus"
 * button and collects the remaining IDs for a PlusSelector overlay. activeButton, activeTab and
 * previousTab are shared state: the click and open methods move the highlight, and setActiveView
 * removes and unloads the current tab before adding the new one.
 */
package GUI;

import Configs.ConfigsWithDefaults;
import Configs.DeviceInfo;

import VNPObjects.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import garriRel.ContentCenter.ContentCenter;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;

import java.util.ArrayList;
import java.util.List;

import mio.prova.corcomo2.AnalyticsTracker;
import mio.prova.corcomo2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementazione che si occupa della Navigation Bar<br>
 * 
 */
public class NavigationBar extends RelativeLayout implements View.OnClickListener {

	private final ImageView background = null;
	private ContentCenter contentCenterInstance = null;
	/**
	 * Container owned by the caller where tab views are added and removed; the bar itself holds
	 * only the buttons.
	 */
	private RelativeLayout swapper = null;
	private EqualSpaceLayout buttonsContainer = null;
	private VNPDatabaseCenter databaseInstance = null;
	/**
	 * Tab entries, each read for "ID", "Visible" and "Type", and for web tabs also
	 * "NavigationBarVisible" and "OpenExternalUrlInNewWindow".
	 */
	private JSONArray structure = null;
	/**
	 * Minimum pixel width per button; init overwrites this default from settings.
	 */
	private int minimumWidth = 80;

	/**
	 * Guards initButtons so the buttons are built once, even though onLayout runs on every layout
	 * pass.
	 */
	private boolean initDone = false;
	/**
	 * Button currently highlighted; null until viewReady finds at least one button.
	 */
	private NavigationButton activeButton = null;

	/**
	 * Lista di bottoni contenuti nella barra
	 */
	private List<NavigationButton> buttons = new ArrayList<NavigationButton>();
	/**
	 * Lista di bottoni oltre la larghezza massima della barra
	 */
	private ArrayList<String> outOfBoundsButtons = new ArrayList<String>();
	/**
	 * activeTab is the view now in swapper; previousTab is the tab left under an open
	 * PlusSelector, restored when Plus is pressed again.
	 */
	private Tab activeTab = null;
	private Tab previousTab = null;

	public NavigationBar(Context context, AttributeSet attrs, int defStyle,
			RelativeLayout swapper) {
		super(context, attrs, defStyle);
		init(swapper);
	}

	public NavigationBar(Context context, AttributeSet attrs,
			RelativeLayout swapper) {
		super(context, attrs);
		init(swapper);
	}

	/**
	 * Costruttore che chiama init
	 * 
	 * @param context
	 * @param swapper
	 */
	public NavigationBar(Context context, RelativeLayout swapper) {
		super(context);
		init(swapper);
	}

	/**
	 * Si occupa di inizializzare tutto cio che riguarda la barra e i bottoni
	 * 
	 * @param tabSwapper
	 */
	private void init(RelativeLayout tabSwapper) {
		this.databaseInstance = VNPDatabaseCenter.getInstance();
		// The setting is stored as a Float and truncated with intValue.
		minimumWidth = ((Float) databaseInstance.getSetting(ConfigsWithDefaults.TABBAR_HOME_MINWIDTH)).intValue();
		// Tablets with scale density 2 get 40 extra pixels per button, e.g. 80 becomes 120.
		if (DeviceInfo.isTablet() && DeviceInfo.getScaleDensity() == 2) {
			minimumWidth += 40;
		}
		this.swapper = tabSwapper;

		this.contentCenterInstance = ContentCenter.getInstance();
		this.setBackgroundResource(R.drawable.btn_black);
		// Both flags must be true to replace the default drawable; the stored colour uses a "0x"
		// prefix, rewritten to "#" for Color.parseColor, e.g. "0xFF000000" becomes "#FF000000".
		if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()) && Boolean.parseBoolean(databaseInstance.getSetting("tabBarCustomEnabled").toString()))
			this.setBackgroundColor(Color.parseColor(databaseInstance.getSetting("tabBarBackground").toString().replaceAll("0x", "#")));
		this.structure = (JSONArray) databaseInstance.getSetting(ConfigsWithDefaults.TABSSTRUCTURE);
	}

	/**
	 * Conta i tab visibili e mostrabili presenti nella struttura
	 * @return numero di tab visibili
	 */
	private int getVisibleComponentsInStructure() {
		int visibleComponents = 0;
		JSONObject view = null;
		for (int i = 0; i < structure.length(); i++) {
			try {
				view = structure.getJSONObject(i);
				Develop.log(getClass(), view.getString("ID") + " " + view.getBoolean("Visible") + " " + view.toString());
				if (view.getBoolean("Visible")) {
					// An entry counts when its ID names a StaticViews constant or its Type is
					// "web"; an entry missing a key is logged and skipped.
					if (isStaticAndShowable(view.getString("ID")) || view.getString("Type").equalsIgnoreCase("web")) {
						visibleComponents++;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return visibleComponents;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Buttons are built before the children are laid out; by the time onLayout runs getWidth
		// is set, so the first pass can size the buttons.
		initButtons();
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Controlla se il tab/bottoni è statico o dinamico
	 * @param name
	 * @return
	 */
	private boolean isStaticAndShowable(String name) {
		boolean result = false;
		try {
			// valueOf throws for unknown names and the exception is caught, giving false;
			// upper-casing lets "home" match a HOME constant.
			StaticViews.valueOf(name.toUpperCase());
			result = true;
		} catch(Exception e) {}
		return result;
	}

	/** 
	 * Inizializza i bottoni aggiungendoli al container contenuti nella barra
	 */
	private void initButtons() {
		if (!initDone) {
			initDone = true;
			buttonsContainer = new EqualSpaceLayout(this.getContext());
			this.addView(buttonsContainer,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
			);

			boolean plusAdded = false;
			// Example: width 480 with 8 showable entries gives sizeElement 60; below a minimum of
			// 80 this becomes componentsNumber 6, sizeElement 80 and cutout true, so 5 real
			// buttons plus Plus are built.
			int componentsNumber = 1;
			int sizeElement = ((getWidth()/getVisibleComponentsInStructure()));
			boolean cutout = false;

			if (sizeElement < minimumWidth) {
				componentsNumber = getWidth()/minimumWidth;
				sizeElement = getWidth()/componentsNumber;
				cutout = true;
			}

			JSONObject view;
			Log.e("ASD", "CUTOUT " + cutout + " " + sizeElement + " " + getWidth() + " " + getVisibleComponentsInStructure());
			for (int i = 0; i < structure.length(); i++) {
				try {
					view = structure.getJSONObject(i);
					//Su dispositivi amazon il negozio non viene mostrato.
					if (view.getString("ID").equalsIgnoreCase("shop") && DeviceInfo.getManufacturer().equalsIgnoreCase("amazon")) {
						continue;
					}

					//Taglio la barra in caso sia più alta di componentsNumber, il numero max di bottoni necessario.
					if (buttons.size() >= componentsNumber-1 && cutout) {
						// The first entry reached at the cut creates the single Plus button; that
						// entry, like every later showable one, goes into outOfBoundsButtons for
						// the selector instead of getting its own button.
						if (buttons.size() >= componentsNumber-1 && !plusAdded) {
							plusAdded = true;
							NavigationButton navButton = new NavigationButton(getContext(), "Plus");
							navButton.setOnClickListener(this);
							LayoutParams paramsImage = new LayoutParams(100, LayoutParams.MATCH_PARENT);
							paramsImage.addRule(CENTER_HORIZONTAL);
							buttonsContainer.addView(navButton, paramsImage);
							// Plus is stored in buttons too, so when the bar is cut it takes the
							// last index.
							buttons.add(navButton);
							if (view.getBoolean("Visible") && (isStaticAndShowable(view.getString("ID")) || view.getString("Type").equalsIgnoreCase("web"))) {
								outOfBoundsButtons.add(view.getString("ID"));
							}
						} else {
							if (view.getBoolean("Visible") && (isStaticAndShowable(view.getString("ID")) || view.getString("Type").equalsIgnoreCase("web"))) {
								outOfBoundsButtons.add(view.getString("ID"));
							}
						}
					} else {
						// Same showable test as in getVisibleComponentsInStructure, so button
						// indices follow the order of showable entries.
						if (view.getBoolean("Visible") && (isStaticAndShowable(view.getString("ID")) || view.getString("Type").equalsIgnoreCase("web"))) {
							NavigationButton navButton = new NavigationButton(getContext(), view.getString("ID"));
							navButton.setOnClickListener(this);
							LayoutParams paramsImage = new LayoutParams(100, LayoutParams.MATCH_PARENT);
							paramsImage.addRule(CENTER_HORIZONTAL);
							buttonsContainer.addView(navButton, paramsImage);
							buttons.add(navButton);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Highlights the first button and opens its tab once all buttons exist.
			viewReady();

		}
	}

	/**
	 * Returns the buttons index of a matching showable tab (hidden entries, and Shop on Amazon
	 * devices, have no button and are not counted), or 0 when none matches. Past the bar's cut the
	 * index reaches Plus or beyond, which callers clamp.
	 */
	private int getViewWithID(String ID) {
		JSONObject view = null;
		int index = 0;
		for (int i = 0; i < structure.length(); i++) {
			try {
				view = structure.getJSONObject(i);
				if (view.getString("ID").equalsIgnoreCase("shop") && DeviceInfo.getManufacturer().equalsIgnoreCase("amazon")) {
					continue;
				}
				Develop.log(getClass(), view.getString("ID") + " " + view.getBoolean("Visible") + " " + view.toString());
				if (view.getBoolean("Visible") && (isStaticAndShowable(view.getString("ID")) || view.getString("Type").equalsIgnoreCase("web"))) {
					if (view.getString("ID").equalsIgnoreCase(ID)) {
						// The index counts only showable entries, so up to the cut it equals the
						// button position, e.g. [home, hidden entry, shop] puts shop at 1.
						return index;
					}
					index++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// An unmatched ID gives 0, so callers highlight the first button.
		return 0;
	}

	/**
	 * Ottiene il primo bottone attivo
	 * @return Bottone attivo
	 */
	private int getFirstActiveView() {
		// Every path returns 0, the first button's index; the loop only logs entries up to the
		// first showable one.
		JSONObject view = null;
		for (int i = 0; i < structure.length(); i++) {
			try {
				view = structure.getJSONObject(i);
				Develop.log(getClass(), view.getString("ID") + " " + view.getBoolean("Visible") + " " + view.toString());
				if (view.getBoolean("Visible")) {
					// The first showable entry is the first button.
					if (isStaticAndShowable(view.getString("ID"))) {
						return 0;
					} else if (view.getString("Type").equalsIgnoreCase("web")) {
						return 0;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * Clears any old highlight, highlights button 0 and opens its tab through the one-argument
	 * setActiveView, which also records analytics; with no buttons the bounds check skips all of
	 * it.
	 */
	public void viewReady() {
		if (activeButton != null) {
			activeButton.setBackgroundDrawable(null);
			if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
				activeButton.setBackgroundColor(Color.TRANSPARENT);
		}

		int index = getFirstActiveView();
		if (index >= 0 && index < buttons.size()) {
			NavigationButton nav = buttons.get(index);
			nav.setBackgroundResource(R.drawable.circulargradient);
			if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
				nav.setBackgroundColor(Color.parseColor(databaseInstance.getSetting("tabBarItemSelectedBackground").toString().replaceAll("0x", "#")));
			activeButton = nav;
			// The button's tag holds its tab ID, which the findViewWithTag("Plus") lookups
			// elsewhere also rely on.
			setActiveView((String) nav.getTag());
		}
	}
	
	/**
	 * Scarica la tab attiva
	 */
	public void unloadActiveTab() {
		// The activeTab reference is kept after removal and unload.
		if (activeTab != null) {
			swapper.removeView(activeTab);
			activeTab.unload();
		}
	}

	/**
	 * Imposta la tab che l'utente ha selezionato
	 * @param ID Tab id
	 */
	public void setActiveView(String ID) {
		// The first selection, made while no screen name is set yet, is tracked as opening the
		// newsstand; later ones as a tab change, using the "strTab"+ID setting as the title.
		if (AnalyticsTracker.getInstance().getScreenName() == null) {
			AnalyticsTracker.getInstance().setScreenName((String) databaseInstance.getSetting("strTab" + ID));
			AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.OPEN_NEWSSTAND, "");
		} else {
			AnalyticsTracker.getInstance().setScreenName((String) databaseInstance.getSetting("strTab" + ID));
			AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.CHANGE_TAB, (String) databaseInstance.getSetting("strTab" + ID));
		}
		
		setActiveView(ID, null);
	}
	
	/**
	 * Imposta la tab attiva
	 * @param ID Tab id
	 * @param extra oggetto da associare alla tab web
	 */
	public void setActiveView(String ID, Object extra) {

		// Selecting Plus keeps the current tab in place so the selector can sit on top of it. Any
		// other ID also removes and unloads the selector and the tab under it.
		if (activeTab != null && !ID.equalsIgnoreCase("plus")) {
			if (activeTab instanceof PlusSelector) {
				swapper.removeView(previousTab);
				if (previousTab != null) previousTab.unload();
			}
			swapper.removeView(activeTab);
			activeTab.unload();
		}

		JSONObject view = null;
		for (int i = 0; i < structure.length(); i++) {
			try {
				view = structure.getJSONObject(i);
				Develop.log(getClass(), "TABS: " + view.getString("ID"));
				// ID matching here is case-sensitive, unlike the Plus and shop checks; if no entry
				// matches, the old tab has already been removed and nothing new is added.
				if (view.getString("ID").equals(ID)) {
					Log.e("DFS", ID + view.getString("Type"));
					// "static" entries build a fixed view chosen by ID; every other Type becomes a
					// WebViewTab.
					if (view.getString("Type").equals("static")) {
						if (ID.equalsIgnoreCase("home")) {
							Home home = new Home(getContext());
							// Each tab sets the activity orientation it asks for before it is
							// added.
							UniversalGetter.getActivity().setRequestedOrientation(home.getRequestedOrientatin());
							LayoutParams params = new LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
							swapper.addView(home, params);
							activeTab = home;
						}
						if (ID.equalsIgnoreCase("ricerca")) {
							Ricerca ricerca = new Ricerca(getContext());
							UniversalGetter.getActivity().setRequestedOrientation(ricerca.getRequestedOrientatin());
							LayoutParams params = new LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
							swapper.addView(ricerca, params);
							activeTab = ricerca;
						}
						if (ID.equalsIgnoreCase("preferiti")) {
							Preferiti preferiti = new Preferiti(getContext());
							UniversalGetter.getActivity().setRequestedOrientation(preferiti.getRequestedOrientatin());
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
							swapper.addView(preferiti, params);
							activeTab = preferiti;
						}
						if (ID.equalsIgnoreCase("plus")) {
							//Controllo selettore.
							if (activeTab instanceof PlusSelector) {
								swapper.removeView(activeTab);
								activeTab.unload();
								activeTab = previousTab;
							} else {

								PlusSelector select = new PlusSelector(getContext());
								if (Boolean.parseBoolean(VNPDatabaseCenter.getInstance().getSetting("customGraphicEnabled").toString()) && Boolean.parseBoolean(VNPDatabaseCenter.getInstance().getSetting("tabBarCustomEnabled").toString()))
									select.setBackgroundColor(Color.parseColor(databaseInstance.getSetting("tabBarBackground").toString().replaceAll("0x", "#")));
							
								// The selector gets the overflow IDs and this bar; onClick treats
								// LinearLayout views as the selector's items.
								select.pushButtons(outOfBoundsButtons, this);
								UniversalGetter.getActivity().setRequestedOrientation(select.getRequestedOrientatin());
								LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
								swapper.addView(select, params);
								// Remembers the tab under the selector so it can be restored or
								// unloaded later.
								previousTab = activeTab;
								activeTab = select;
							}
						}
					} else {
						if (ID.equalsIgnoreCase("homeweb")) {
							Home home = new Home(getContext());
						}
						WebViewTab webview = new WebViewTab(this.getContext(), ID);
						// The flags are strings: "true" shows the navigation bar, and "true" or
						// "browser" opens external URLs in a new window.
						webview.setShowNavigationBar(view.getString("NavigationBarVisible").equals("true"));
						webview.setBackgroundColor(Color.WHITE);
						webview.setOpenExternalUrlInNewWindow(view.getString("OpenExternalUrlInNewWindow").equals("true") || view.getString("OpenExternalUrlInNewWindow").equals("browser"));
						UniversalGetter.getActivity().setRequestedOrientation(webview.getRequestedOrientatin());
						LayoutParams params = new LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						swapper.addView(webview, params);
						// Extra data is bound before load, e.g. the edition passed by buyEdition.
						webview.bindObject(extra);
						webview.load();
						activeTab = webview;
					}
				}
			} catch (JSONException e) {
				// A missing key, such as a web entry without "NavigationBarVisible", throws before
				// addView, so that tab is not shown and the loop moves on.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Catch invocato quando un bottone viene premuto
	 * 
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Only views of exactly LinearLayout class take this branch; NavigationButtons go to the
		// else branch.
		if (v.getClass() == LinearLayout.class) {
			//PlusSelector
			activeButton.setBackgroundDrawable(null);
			if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
				activeButton.setBackgroundColor(Color.TRANSPARENT);

			if (this.findViewWithTag("Plus") != null) {
				this.findViewWithTag("Plus").setBackgroundResource(R.drawable.circulargradient);
				if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
					this.findViewWithTag("Plus").setBackgroundColor(Color.parseColor(databaseInstance.getSetting("tabBarItemSelectedBackground").toString().replaceAll("0x", "#")));
			}

			setActiveView((String) v.getTag());
		} else {

			NavigationButton nav = (NavigationButton) v;
			String ID = (String) nav.getTag();
			// A normal button clears both the Plus highlight and the old active button, then
			// becomes the active button.
			if (!ID.equalsIgnoreCase("plus")) {

				if (this.findViewWithTag("Plus") != null) {
					this.findViewWithTag("Plus").setBackgroundDrawable(null);
				}

				if (activeButton != null) {
					activeButton.setBackgroundDrawable(null);
					if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
						activeButton.setBackgroundColor(Color.TRANSPARENT);
				}
				nav.setBackgroundResource(R.drawable.circulargradient);
				if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
					nav.setBackgroundColor(Color.parseColor(databaseInstance.getSetting("tabBarItemSelectedBackground").toString().replaceAll("0x", "#")));
				activeButton = nav;
			} else {
				// Pressing Plus highlights Plus but leaves activeButton on the previous button, so
				// a later normal click clears that one and the Plus tag separately.
				activeButton.setBackgroundDrawable(null);
				if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
					activeButton.setBackgroundColor(Color.TRANSPARENT);

				if (this.findViewWithTag("Plus") != null) {
					this.findViewWithTag("Plus").setBackgroundResource(R.drawable.circulargradient);
					if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
						this.findViewWithTag("Plus").setBackgroundColor(Color.parseColor(databaseInstance.getSetting("tabBarItemSelectedBackground").toString().replaceAll("0x", "#")));
				}
			}
			// For "Plus" this opens or closes the selector instead of replacing the tab.
			setActiveView(ID);
		}
	}

	/**
	 * Invia in ricerca avanzata i risultati
	 * @param query
	 * @param testata
	 * @param dal
	 * @param al
	 * @param type
	 */
	public void pushSearchResult(String query, String testata, String dal, String al, String type) {
		// Replaces the current tab, which must exist, with a web tab named "risultatiRicerca" that
		// carries the search parameters; the button highlight is left as it is.
		swapper.removeView(activeTab);
		activeTab.unload();

		// Results follow the device sensor whatever orientation the previous tab asked for.
		UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		WebViewTab webview = new WebViewTab(getContext(), "risultatiRicerca");
		webview.setSearchInfo(query, testata, dal, al, type);
		LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		swapper.addView(webview, params);
		webview.load();
		activeTab = webview;
	}

	/**
	 *  Ricarica la tab attiva
	 */
	public void reloadActiveTab() {
		if (activeTab != null)
			activeTab.reloadTab();
	}

	public Tab getActiveTab() {
		return activeTab;
	}

	/** 
	 * Scarica la barra, rimuovendola e distruggendo tutti i bottoni al suo interno
     */
	public void unload() {
		// While the selector is open, the tab under it is also in swapper and must be unloaded as
		// well.
		if (activeTab instanceof PlusSelector && previousTab != null) {
			swapper.removeView(previousTab);
			previousTab.unload();
		}
		if (activeTab != null) {
			swapper.removeView(activeTab);
			activeTab.unload();
		}
		// Removes the buttons container; the bar keeps its button list and initDone, so onLayout
		// will not rebuild them.
		this.removeAllViews();
	}

	/**
	 * Compra una edizione
	 * @param edition
	 */
    public void buyEdition(Edizione edition) {
        if(activeButton != null)
            activeButton.setBackgroundDrawable(null);
        // Past the cut, shop's index is clamped to the last button, Plus: with 5 buttons plus Plus
        // (size 6), index 7 becomes 5.
        int index = getViewWithID("shop");
        if (index >= buttons.size()) {
        	index = buttons.size()-1;
        }
        NavigationButton nav = buttons.get(index);
        nav.setBackgroundResource(R.drawable.circulargradient);
        activeButton = nav;

        Develop.log(getClass(), "BUYEDITION " + edition.getKey());
        
        // Passes the edition as extra, bound to the shop web tab before it loads.
        setActiveView("Shop", edition);
    }

    public void openLogin() {
    	openTab("MyAccount");
    }

    public void openRegistration() {
    	// The cast holds only when the "MyAccount" entry opens as a web tab.
    	openTab("MyAccount");
    	((WebViewTab)activeTab).loadRegistration();
    }

	/**
	 * Apre la tab della id
	 * @param id del tab
	 */
    public void openTab(String id) {
    	if(activeButton != null) {
			activeButton.setBackgroundDrawable(null);
			if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
				activeButton.setBackgroundColor(Color.TRANSPARENT);
		}
		// Same clamp as buyEdition, so an overflowed tab highlights Plus.
		int index = getViewWithID(id);
		if (index >= buttons.size()) {
        	index = buttons.size()-1;
        }
		NavigationButton nav = buttons.get(index);
		nav.setBackgroundResource(R.drawable.circulargradient);
		if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
			nav.setBackgroundColor(Color.parseColor(databaseInstance.getSetting("tabBarItemSelectedBackground").toString().replaceAll("0x", "#")));
		activeButton = nav;
		// The one-argument form also records the analytics screen change.
		setActiveView(id);
    }
}
