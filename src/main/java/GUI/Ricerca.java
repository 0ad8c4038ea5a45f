/*
 * Builds a scrolling vertical form with a text field, a spinner of headings, two date fields, a
 * type field and a search button. newField appends each field to the form as it is called, so the
 * order of the calls sets the order on screen. The spinner's labels are built in the same order as
 * listaTestate, which lets cerca turn the selected position back into a heading directory. cerca
 * reads every field as raw text, hides the keyboard and passes the strings to the navigation bar.
 */
package GUI;

import VNPObjects.Testata;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import garriRel.Helper.Develop;
import garriRel.Utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import mio.prova.corcomo2.GarleNoAndroidActivity;
import mio.prova.corcomo2.VNPApplication;

/**
 * Tab di ricerca avanzata: testo, testata, intervallo di date e tipo.
 * Il bottone manda la ricerca alla NavigationBar, che apre i risultati in un WebViewTab.
 */
public class Ricerca extends Tab {

	private EditText query = null;
	private Spinner testate = null;
	private EditText dal = null;
	private EditText al = null;
	private EditText tipo = null;
	/**
	 * Index-aligned with the spinner labels, and read again in cerca.
	 */
	private List<Testata> listaTestate = null;

	public Ricerca(Context context) {
		super(context, "ricerca");
		init();
	}

	@Override
	public void init() {
		VNPDatabaseCenter databaseInstance = VNPDatabaseCenter.getInstance();
		LinearLayout form = new LinearLayout(getContext());
		form.setOrientation(LinearLayout.VERTICAL);
		int padding = UnitUtils.dpToPX(16);
		form.setPadding(padding, padding, padding, padding);

		// Each hint comes from a setting, with the Italian default used when the setting is
		// missing.
		query = newField(form, databaseInstance.getSetting("strRicercaTesto", "Testo da cercare").toString(), InputType.TYPE_CLASS_TEXT);

		listaTestate = databaseInstance.getTestateWithLabel();
		List<String> labels = new ArrayList<String>();
		for (Testata testata : listaTestate) {
			// Heading labels may hold HTML, so Html.fromHtml reduces them to plain text for the
			// spinner.
			labels.add(Html.fromHtml(testata.getLabel()).toString());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		testate = new Spinner(getContext());
		testate.setAdapter(adapter);
		form.addView(testate, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The date variation only picks a date keyboard: the text is not parsed or checked here
		// and is sent exactly as typed.
		int dateType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
		dal = newField(form, databaseInstance.getSetting("strRicercaDal", "Dal (gg/mm/aaaa)").toString(), dateType);
		al = newField(form, databaseInstance.getSetting("strRicercaAl", "Al (gg/mm/aaaa)").toString(), dateType);
		tipo = newField(form, databaseInstance.getSetting("strRicercaTipo", "Tipo").toString(), InputType.TYPE_CLASS_TEXT);

		Button cerca = new Button(getContext());
		cerca.setText(databaseInstance.getSetting("strCerca", "Cerca").toString());
		cerca.setTypeface(VNPApplication.getInstance().getFont());
		cerca.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cerca();
			}
		});
		form.addView(cerca, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(form);
		addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The field is appended to the form before it is returned, so callers only need to keep the
	 * reference.
	 */
	private EditText newField(LinearLayout form, String hint, int inputType) {
		EditText field = new EditText(getContext());
		field.setHint(hint);
		field.setInputType(inputType);
		field.setSingleLine(true);
		field.setTypeface(VNPApplication.getInstance().getFont());
		form.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return field;
	}

	/**
	 * Manda i valori del form alla NavigationBar, che apre la pagina dei risultati
	 */
	private void cerca() {
		// An empty spinner returns -1 here, and the bounds check then sends an empty heading.
		int position = testate.getSelectedItemPosition();
		String testata = position >= 0 && position < listaTestate.size() ? listaTestate.get(position).getDirectory() : "";
		Develop.log(this.getClass(), "RICERCA " + query.getText() + " " + testata + " " + dal.getText() + " " + al.getText() + " " + tipo.getText());
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is closed through this view's window token before the results are opened.
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
		// Empty fields are passed as empty strings, for example a search with no dates sends ""
		// for both dal and al.
		GarleNoAndroidActivity.getInstance().getNavigationBar().pushSearchResult(query.getText().toString(), testata,
				dal.getText().toString(), al.getText().toString(), tipo.getText().toString());
	}
}
