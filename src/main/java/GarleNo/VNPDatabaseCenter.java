/*
 * Keeps the app's local SQLite data on top of DatabaseCenter: settings mirrored in a concurrent
 * in-memory map, headings from the config, editions with an ownership flag, downloaded PDF blocks,
 * favourites and a list of mobile operators. getInstance replaces a plain DatabaseCenter singleton
 * with this subclass, and its Helper runs CREATE TABLE IF NOT EXISTS for every table each time the
 * file is opened. Settings are read only from the map; the constructor fills it and setSetting
 * keeps it in step with the table. User data such as the session, purchased editions and
 * favourites comes from addresses stored as settings and is fetched with synchronous ContentCenter
 * requests, which block the caller until they finish.
 */
package GarleNo;

import Configs.ConfigsWithDefaults;

import VNPObjects.Edizione;
import VNPObjects.Pagina;
import VNPObjects.Testata;
import VNPObjects.Thumbable;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Database.DatabaseCenter;
import garriRel.Database.DbHelper;
import garriRel.Helper.Develop;
import garriRel.Utils.RGBColor;
import garriRel.Utils.TypesUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mio.prova.corcomo2.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Database dell'app: settings (tenuti anche in memoria), testate, edizioni, blocchi PDF, preferiti
 * e operatori mobili con Content-Length errato.
 */
public class VNPDatabaseCenter extends DatabaseCenter {

	/**
	 * Settings key under which getSession stores the session text; invalidateSession deletes it.
	 */
	private static final String SESSION = "__SESSION";
	/**
	 * Shared empty argument array for statements without placeholders; no code here writes to it.
	 */
	private static final Object[] NO_ARGS = new Object[0];

	/**
	 * Copy of the Settings table, keyed by SET_Key, with values already converted by valueOf.
	 * ConcurrentHashMap rejects null values, so a null setting is removed rather than stored.
	 */
	private final Map<String, Object> settings = new ConcurrentHashMap<String, Object>();
	/**
	 * Cache for getTestateWithLabel; syncTestate sets it back to null so the next read rebuilds it
	 * from the table.
	 */
	private List<Testata> testate = null;

	/**
	 * synchronized so that two threads cannot each create a new instance at the same time.
	 */
	public static synchronized VNPDatabaseCenter getInstance() {
		// Un DatabaseCenter base creato prima (da FilesystemManager) viene sostituito da questo.
		if (!(instance instanceof VNPDatabaseCenter)) new VNPDatabaseCenter();
		return (VNPDatabaseCenter) instance;
	}

	protected VNPDatabaseCenter() {
		super(Helper.class);
		// Loads every stored setting once; later getSetting calls read only the map, never this
		// table.
		Cursor c = rawQuery("SELECT SET_Key, SET_Value, SET_Class FROM Settings", null);
		while (c.moveToNext()) settings.put(c.getString(0), valueOf(c.getString(1), c.getString(2)));
		c.close();
	}

	public static class Helper extends DbHelper {

		/**
		 * Every table the app uses; onOpen creates each one that does not exist yet.
		 */
		private static final Class[] TABLES = {Settings.class, Testate.class, Edizioni.class, PdfBlocks.class, Preferiti.class, Operatori.class};

		public Helper(Context context, String name, SQLiteDatabase.CursorFactory factory, Integer version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			super.onCreate(db);
			// Delegates to onOpen, so new files and existing files get the same tables.
			onOpen(db);
		}

		/**
		 * Anche all'apertura: un file creato dal DatabaseCenter base ha solo la tabella Files.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			// The replaceFirst makes each statement safe to repeat on every open, because existing
			// tables and their rows are left as they are. For the same reason, a column added to
			// an enum is not added to a table that already exists.
			for (Class table : TABLES) db.execSQL(createFromEnum(table).replaceFirst("CREATE TABLE", "CREATE TABLE IF NOT EXISTS"));
		}
	}

	/**
	 * Each constant names a column and getInit gives its SQL type and constraints; an _EXTRA
	 * constant carries a UNIQUE table constraint instead of a column type.
	 */
	public enum Settings implements DbHelperCreator {
		SET_Key("CHAR(254) PRIMARY KEY"), SET_Value("TEXT"), SET_Class("VARCHAR(100)");
		private final String init;
		Settings(String init) { this.init = init; }
		@Override
		public String getInit() { return init; }
	}

	public enum Testate implements DbHelperCreator {
		/**
		 * AUTOINCREMENT IDs follow insertion order, and getTestateWithLabel sorts on them to keep
		 * the config order.
		 */
		TES_ID("INTEGER PRIMARY KEY AUTOINCREMENT"), TES_Dir("CHAR(254)"), TES_Label("TEXT"), TES_HomePurchase("INTEGER");
		private final String init;
		Testate(String init) { this.init = init; }
		@Override
		public String getInit() { return init; }
	}

	/**
	 * Le colonne dopo EDI_ hanno i nomi dei campi del JSON di un'edizione.
	 */
	public enum Edizioni implements DbHelperCreator {
		/**
		 * The UNIQUE pair lets saveOrUpdate use INSERT OR IGNORE to keep exactly one row per
		 * edition of each heading.
		 */
		EDI_ID("INTEGER PRIMARY KEY AUTOINCREMENT"), EDI_key("CHAR(254)"), EDI_testata("CHAR(254)"), EDI_label("TEXT"), EDI_description("TEXT"), EDI_thumb("TEXT"), EDI_price("TEXT"), EDI_consultabile("TEXT"), EDI_homePurchase("TEXT"), EDI_lastPage("TEXT"), EDI_owned("INTEGER DEFAULT 0"), _EXTRA("UNIQUE(EDI_key, EDI_testata)");
		private final String init;
		Edizioni(String init) { this.init = init; }
		@Override
		public String getInit() { return init; }
	}

	public enum PdfBlocks implements DbHelperCreator {
		/**
		 * Because of the UNIQUE key, addPdfBlock's INSERT OR REPLACE overwrites a block index that
		 * is saved a second time.
		 */
		PDF_ID("INTEGER PRIMARY KEY AUTOINCREMENT"), PDF_Key("CHAR(254)"), PDF_Testata("CHAR(254)"), PDF_Block("INTEGER"), PDF_Path("TEXT"), PDF_Size("INTEGER"), _EXTRA("UNIQUE(PDF_Key, PDF_Testata, PDF_Block)");
		private final String init;
		PdfBlocks(String init) { this.init = init; }
		@Override
		public String getInit() { return init; }
	}

	/**
	 * PRE_Page 0 per un'edizione preferita.
	 */
	public enum Preferiti implements DbHelperCreator {
		/**
		 * PRE_Page is part of the UNIQUE key, so an edition and several of its pages can all be
		 * favourites at once.
		 */
		PRE_ID("INTEGER PRIMARY KEY AUTOINCREMENT"), PRE_Key("CHAR(254)"), PRE_Testata("CHAR(254)"), PRE_Label("TEXT"), PRE_Thumb("TEXT"), PRE_Page("INTEGER"), _EXTRA("UNIQUE(PRE_Key, PRE_Testata, PRE_Page)");
		private final String init;
		Preferiti(String init) { this.init = init; }
		@Override
		public String getInit() { return init; }
	}

	public enum Operatori implements DbHelperCreator {
		OPE_ID("INTEGER PRIMARY KEY AUTOINCREMENT"), OPE_Name("TEXT"), OPE_Mcc("TEXT"), OPE_Mnc("TEXT");
		private final String init;
		Operatori(String init) { this.init = init; }
		@Override
		public String getInit() { return init; }
	}

	/* ---------------- Settings ---------------- */

	public Object getSetting(String key) {
		return getSetting(key, null);
	}

	public Object getSetting(String key, Object defaultValue) {
		// A null key returns the default without touching the map, because ConcurrentHashMap.get
		// throws on a null key.
		Object value = key == null ? null : settings.get(key);
		return value != null ? value : defaultValue;
	}

	public Object getSetting(ConfigsWithDefaults config) {
		return getSetting(config.getKey(), config.getDefault());
	}

	/**
	 * Salva il valore con il nome della sua classe; in memoria va il valore come verra' riletto
	 * (un Boolean torna String). Un valore null cancella la chiave.
	 */
	public void setSetting(String key, Object value) {
		if (value == null) {
			execSQL("DELETE FROM Settings WHERE SET_Key = ?", new Object[]{key});
			settings.remove(key);
			return;
		}
		String className = value.getClass().getName();
		// INSERT OR REPLACE on the primary key overwrites any earlier value stored under the same
		// key.
		execSQL("INSERT OR REPLACE INTO Settings (SET_Key, SET_Value, SET_Class) VALUES (?,?,?)", new Object[]{key, value.toString(), className});
		// The map gets the value as valueOf would rebuild it after a restart. For example, Integer
		// 5 is stored as "5" with class java.lang.Integer and read back as Integer 5, so memory
		// and a later reload hold the same type.
		settings.put(key, valueOf(value.toString(), className));
	}

	private static Object valueOf(String text, String className) {
		try {
			// A class without a case here, or text that fails to parse (for example "abc" marked
			// as INTEGER), gives the raw text back.
			switch (ClassesEnum.getClassEnumFromString(className)) {
				case RGBCOLOR: return new RGBColor(text);
				case INTEGER: return Integer.valueOf(text);
				case FLOAT: return Float.valueOf(text);
				case DOUBLE: return Double.valueOf(text);
				case LONG: return Long.valueOf(text);
				case JSONARRAY: return new JSONArray(text);
				default: return text;
			}
		} catch (Exception e) {
			return text;
		}
	}

	public boolean changeEditionLayoutOnTop() {
		// String.valueOf turns a missing setting into "null", which parses as false; only "true",
		// in any letter case, gives true.
		return Boolean.parseBoolean(String.valueOf(getSetting("changeEditionLayoutOnTop")));
	}

	public int getNumeroColonneArticoli(Context context) {
		String value = String.valueOf(getSetting("numeroColonneArticoli"));
		// Numeric text is truncated, so "2.7" gives 2 columns. Otherwise the deviceType resource
		// decides: 1 column for SMARTPHONE, 2 for any other value.
		if (TypesUtils.isNumeric(value)) return (int) Float.parseFloat(value);
		return context.getResources().getString(R.string.deviceType).equals("SMARTPHONE") ? 1 : 2;
	}

	/* ---------------- Sessione e utente ---------------- */

	/**
	 * La sessione salvata, altrimenti scaricata (una volta) dall'url GetSession e salvata.
	 */
	public synchronized String getSession() {
		String session = (String) getSetting(SESSION);
		String url = getSetting(ConfigsWithDefaults.GETSESSION).toString();
		// A stored session is reused without a request. A null or blank response stores nothing,
		// so the next call asks the server again.
		if (session == null && !url.equals("")) {
			ContentRequest request = new ContentRequest(url, MIME.TEXT);
			request.syncRequest = true;
			Object result = ContentCenter.getInstance().newRequest(request);
			if (result != null && !result.toString().trim().equals("")) setSetting(SESSION, session = result.toString().trim());
		}
		// Never returns null: having no session gives "".
		return session == null ? "" : session;
	}

	public void invalidateSession() {
		// Passing null deletes the key from both the table and the map, so the next getSession
		// call asks the server for a new session.
		setSetting(SESSION, null);
	}

	public void cleanUserTraces() {
		// Edition rows and PDF blocks stay, but ownership and all favourites are cleared; the MAX
		// in saveOrUpdate can never reset ownership this way.
		execSQL("UPDATE Edizioni SET EDI_owned = 0", NO_ARGS);
		execSQL("DELETE FROM Preferiti", NO_ARGS);
	}

	/**
	 * Scarica (sincrono) la lista JSON dell'utente dall'url del setting ($1 = userId cifrato).
	 */
	private JSONArray fetchUserList(String setting) {
		String url = getSetting(setting, "").toString();
		if (url.equals("")) return null;
		try {
			// $1 becomes the URL-encoded encrypted user ID; any exception here makes the list
			// unavailable and returns null.
			url = url.replace("$1", URLEncoder.encode(User.getInstance().getEncryptedUserID(), "UTF-8"));
		} catch (Exception e) {
			return null;
		}
		ContentRequest request = new ContentRequest(url, MIME.JSON);
		request.syncRequest = true;
		Object result = ContentCenter.getInstance().newRequest(request);
		// Only a JSON wrapper that holds an array is accepted; an object, plain text or a failed
		// request is logged and treated like a missing address.
		if (result instanceof ContentRequestJSONCallback.JSONWrapper && ((ContentRequestJSONCallback.JSONWrapper) result).getWrappedObject() instanceof JSONArray)
			return ((ContentRequestJSONCallback.JSONWrapper) result).getArray();
		Develop.log(getClass(), "Lista non disponibile: " + setting);
		return null;
	}

	/**
	 * Le edizioni acquistate dall'utente (urlEdizioniAcquistate: array di JSON di edizioni).
	 */
	public void syncDownloadedEditions() {
		JSONArray list = fetchUserList("urlEdizioniAcquistate");
		// Checking list != null in the loop condition turns a missing list into a no-op.
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			if (o == null) continue;
			// The wrapped heading supplies only the directory for the lookup.
			Testata wrapped = Testata.getWrappedTestata(o.optString("testata"));
			Edizione edition = findEdition(o.optString("key"), wrapped.getDirectory());
			// An edition not yet stored is built from the JSON, using the stored heading whose
			// directory matches or else the wrapped one; a known edition is updated from the JSON
			// instead.
			if (edition == null) {
				Testata heading = getTestata(wrapped);
				edition = new Edizione(o.optString("key"), "", o, heading != null ? heading : wrapped, "");
			} else edition.updateFromJSON(o);
			// Both paths end here, so every listed edition is saved as owned.
			addToOwnedEditions(edition);
		}
	}

	/**
	 * Sostituisce i preferiti con quelli dell'utente (urlPreferiti: array di {key, testata, label,
	 * thumb, page}; page assente o 0 per un'edizione).
	 */
	public void syncPreferiti() {
		JSONArray list = fetchUserList("urlPreferiti");
		// Returning before the DELETE keeps the local favourites when the list cannot be fetched;
		// an empty array does clear them.
		if (list == null) return;
		execSQL("DELETE FROM Preferiti", NO_ARGS);
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			// Missing fields become "" and a missing page becomes 0, which marks an edition
			// favourite. A repeated key, heading and page replaces the earlier row, so the last
			// occurrence wins.
			if (o != null) execSQL("INSERT OR REPLACE INTO Preferiti (PRE_Key, PRE_Testata, PRE_Label, PRE_Thumb, PRE_Page) VALUES (?,?,?,?,?)",
					new Object[]{o.optString("key"), o.optString("testata"), o.optString("label"), o.optString("thumb"), o.optInt("page", 0)});
		}
	}

	/**
	 * Edizioni e pagine preferite, nell'ordine ricevuto.
	 */
	public List<Thumbable> getPreferiti() {
		List<Thumbable> list = new ArrayList<Thumbable>();
		// PRE_ID follows insertion order, which is the order of the list received in
		// syncPreferiti.
		Cursor c = rawQuery("SELECT PRE_Key, PRE_Testata, PRE_Label, PRE_Thumb, PRE_Page FROM Preferiti ORDER BY PRE_ID", null);
		while (c.moveToNext()) {
			// A stored edition supplies its own label and fields; otherwise a minimal edition is
			// built from the favourite row.
			Edizione edition = findEdition(c.getString(0), c.getString(1));
			if (edition == null) {
				Testata heading = getTestata(Testata.getWrappedTestata(c.getString(1)));
				// L'etichetta di una pagina preferita e' della pagina, non dell'edizione
				edition = new Edizione(c.getString(0), c.getInt(4) > 0 ? "" : c.getString(2), null, heading != null ? heading : Testata.getWrappedTestata(c.getString(1)), "");
			}
			// A page above 0 gives a Pagina of that edition carrying the saved thumb. Otherwise
			// the edition itself is added, and its thumb is replaced only when a non-empty thumb
			// was saved.
			if (c.getInt(4) > 0) list.add(new Pagina(edition, c.getInt(4), c.getString(3), "", ""));
			else {
				if (!c.getString(3).equals("")) edition.setThumbUrl(c.getString(3));
				list.add(edition);
			}
		}
		c.close();
		return list;
	}

	/**
	 * Toglie dai preferiti l'edizione o la pagina (solo in locale).
	 */
	public void removePreferito(Thumbable preferito) {
		// A Pagina is matched by its edition's key and heading plus its page number; any other
		// object is treated as an Edizione with page 0, as syncPreferiti stores edition
		// favourites.
		Edizione edition = preferito instanceof Pagina ? ((Pagina) preferito).getEdizione() : (Edizione) preferito;
		int page = preferito instanceof Pagina ? ((Pagina) preferito).getPageNumber() : 0;
		execSQL("DELETE FROM Preferiti WHERE PRE_Key = ? AND PRE_Testata = ? AND PRE_Page = ?", new Object[]{edition.getKey(), edition.getHeading().getDirectory(), page});
	}

	/* ---------------- Testate ---------------- */

	/**
	 * Sostituisce le testate con le righe del config (dir, label, homePurchase). null quando il
	 * server ha risposto checksum "ok": restano quelle salvate.
	 */
	public synchronized void syncTestate(List<List<String>> rows) {
		// null keeps the stored rows; an empty list deletes them all.
		if (rows == null) return;
		execSQL("DELETE FROM Testate", NO_ARGS);
		for (List<String> row : rows)
			execSQL("INSERT INTO Testate (TES_Dir, TES_Label, TES_HomePurchase) VALUES (?,?,?)", new Object[]{row.get(0), row.get(1), Boolean.parseBoolean(row.get(2)) ? 1 : 0});
		// Clearing the cache makes the next getTestateWithLabel call read the new rows.
		testate = null;
	}

	/**
	 * Le testate nell'ordine del config.
	 */
	public synchronized List<Testata> getTestateWithLabel() {
		if (testate == null) {
			List<Testata> list = new ArrayList<Testata>();
			Cursor c = rawQuery("SELECT TES_Dir, TES_Label, TES_HomePurchase FROM Testate ORDER BY TES_ID", null);
			while (c.moveToNext()) list.add(new Testata(c.getString(0), c.getString(1), c.getInt(2) == 1));
			c.close();
			testate = list;
		}
		// Every caller gets the same cached list object until syncTestate clears it.
		return testate;
	}

	public Testata getTestata(Testata wrapped) {
		for (Testata testata : getTestateWithLabel())
			if (testata.getDirectory().equals(wrapped.getDirectory())) return testata;
		return null;
	}

	/* ---------------- Edizioni ---------------- */

	public Edizione getEdition(Testata wrapped, Edizione e) {
		// Uses only the key of e and the directory of wrapped; the result is a new object read
		// from the table, or null.
		return findEdition(e.getKey(), wrapped.getDirectory());
	}

	private Edizione findEdition(String key, String dir) {
		Edizione edition = null;
		Cursor c = rawQuery("SELECT * FROM Edizioni WHERE EDI_key = ? AND EDI_testata = ?", new String[]{key, dir});
		if (c.moveToFirst()) {
			Map<String, Object> fields = new HashMap<String, Object>();
			for (int i = 0; i < c.getColumnCount(); i++)
				if (!c.isNull(i)) fields.put(c.getColumnName(i).substring(4), c.getString(i));
			Testata heading = getTestata(Testata.getWrappedTestata(dir));
			edition = new Edizione(key, "", new JSONObject(fields), heading != null ? heading : Testata.getWrappedTestata(dir), "");
			// Ownership is set after construction from the stored 0/1 column.
			edition.setOwned(c.getInt(c.getColumnIndex(Edizioni.EDI_owned.name())) == 1);
		}
		c.close();
		return edition;
	}

	/**
	 * Scrive la riga di un'Edizione (DatabaseElement.save). owned qui puo' solo passare a 1, cosi'
	 * una copia vecchia non perde un acquisto; lo azzera cleanUserTraces.
	 */
	@Override
	public void saveOrUpdate(Object object) {
		if (!(object instanceof Edizione)) return;
		Edizione e = (Edizione) object;
		String dir = e.getHeading().getDirectory();
		// Creates the row only if it is missing, so the UPDATE below always has exactly one row to
		// change.
		execSQL("INSERT OR IGNORE INTO Edizioni (EDI_key, EDI_testata) VALUES (?,?)", new Object[]{e.getKey(), dir});
		// Example for EDI_owned: stored 1 saved with 0 gives MAX(1,0)=1, and stored 0 saved with 1
		// gives 1. Every other column is overwritten, and the flags are stored as "true" or
		// "false".
		execSQL("UPDATE Edizioni SET EDI_label = ?, EDI_description = ?, EDI_thumb = ?, EDI_price = ?, EDI_consultabile = ?, EDI_homePurchase = ?, EDI_lastPage = ?, EDI_owned = MAX(EDI_owned, ?) WHERE EDI_key = ? AND EDI_testata = ?",
				new Object[]{e.getLabel(), e.getDescription(), e.getThumbUrl(), e.getProductPrice(), String.valueOf(e.isConsultabile()), String.valueOf(e.isHomePurchaseEnabled()), String.valueOf(e.getLastPage()), e.isOwned() ? 1 : 0, e.getKey(), dir});
	}

	public void addToOwnedEditions(Edizione e) {
		// The flag is set on the object first so that saveOrUpdate passes 1 to the MAX.
		e.setOwned(true);
		saveOrUpdate(e);
	}

	public void addPdfBlock(Edizione e, int blockIndex, String path, int blockSize) {
		execSQL("INSERT OR REPLACE INTO PdfBlocks (PDF_Key, PDF_Testata, PDF_Block, PDF_Path, PDF_Size) VALUES (?,?,?,?,?)", new Object[]{e.getKey(), e.getHeading().getDirectory(), blockIndex, path, blockSize});
	}

	public int getPdfBlocksCount(Edizione e) {
		return queryInt("SELECT COUNT(*) FROM PdfBlocks WHERE PDF_Key = ? AND PDF_Testata = ?", e);
	}

	/**
	 * La dimensione del primo blocco salvato, 0 se non ce ne sono.
	 */
	public int getPdfBlockSize(Edizione e) {
		// The lowest PDF_ID is the first block that was saved, which is not necessarily block
		// index 0.
		return queryInt("SELECT PDF_Size FROM PdfBlocks WHERE PDF_Key = ? AND PDF_Testata = ? ORDER BY PDF_ID LIMIT 1", e);
	}

	private int queryInt(String sql, Edizione e) {
		Cursor c = rawQuery(sql, new String[]{e.getKey(), e.getHeading().getDirectory()});
		// No matching row gives 0.
		int value = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return value;
	}

	/**
	 * true quando l'edizione date della testata sectionName ha i blocchi PDF di tutte le pagine.
	 */
	public boolean isCompletedDownload(String sectionName, String date) {
		// date is used as the edition key and sectionName as the heading directory.
		Edizione e = findEdition(date, sectionName);
		// Example: 5 blocks of size 4 give 20, which covers lastPage 20 but not 21. An unknown
		// edition, or lastPage 0, never counts as complete.
		return e != null && e.getLastPage() > 0 && e.getPdfBlocksCount() * e.getDownloadedPdfBlockSize() >= e.getLastPage();
	}

	/* ---------------- Operatori ---------------- */

	/**
	 * Righe (name, mcc, mnc) dal config; null quando il config non e' cambiato.
	 */
	public void syncWrongMobileOperators(List<List<String>> rows) {
		// null keeps the stored operators; an empty list deletes them all.
		if (rows == null) return;
		execSQL("DELETE FROM Operatori", NO_ARGS);
		for (List<String> row : rows)
			execSQL("INSERT INTO Operatori (OPE_Name, OPE_Mcc, OPE_Mnc) VALUES (?,?,?)", new Object[]{row.get(0), row.get(1), row.get(2)});
	}

	/**
	 * Gli operatori salvati, nella forma di ContentCenter.setWrongMobileOperators.
	 */
	public List<Hashtable<String, String>> getWrongMobileOperators() {
		List<Hashtable<String, String>> list = new ArrayList<Hashtable<String, String>>();
		// Rows come back in insertion order, each as a map with the keys name, mcc and mnc; an
		// empty table gives an empty list.
		Cursor c = rawQuery("SELECT OPE_Name, OPE_Mcc, OPE_Mnc FROM Operatori ORDER BY OPE_ID", null);
		while (c.moveToNext()) {
			Hashtable<String, String> operator = new Hashtable<String, String>();
			operator.put("name", c.getString(0));
			operator.put("mcc", c.getString(1));
			operator.put("mnc", c.getString(2));
			list.add(operator);
		}
		c.close();
		return list;
	}
}
