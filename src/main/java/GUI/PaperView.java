package GUI;

import VNPObjects.Edizione;
import VNPObjects.Pagina;

import GarleNo.VNPDatabaseCenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;

import java.io.File;

import mio.prova.corcomo2.AnalyticsTracker;

import org.ebookdroid.ui.viewer.ViewerActivity;

/**
 * Opens editions and PDFs in the reader (ViewerActivity) and builds the requests under which the
 * pages, thumbs and articles of an edition are saved.
 */
public class PaperView {

	private static PaperView instance = null;

	/**
	 * The handler is bound to the main looper, so openPdf's result is always handled on the UI
	 * thread, whatever thread the caller is on.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Edizione currentEdition = null;

	private PaperView() {
	}

	public static PaperView getInstance() {
		if (instance == null)
			instance = new PaperView();
		return instance;
	}

	/**
	 * @return heading label, edition key and title, for the analytics of the open edition
	 */
	public String getLabelPageFlipAction(String title) {
		if (currentEdition == null)
			return title;
		return currentEdition.getHeading().getLabel() + " - " + currentEdition.getKey() + " - " + title;
	}

	/**
	 * Opens the first page of the edition in the reader.
	 */
	public void openEdition(Edizione edition) {
		// Page number 1, with empty strings for the remaining fields.
		openPage(new Pagina(edition, 1, "", "", ""));
	}

	/**
	 * Opens the page of its edition in the reader: the saved PDF when there is one, else
	 * downloaded.
	 */
	public void openPage(Pagina page) {
		Edizione edition = page.getEdizione();
		Develop.log(this.getClass(), "Apro edizione " + edition.getKey() + " a pagina " + page.getPageNumber());
		// Set before the PDF opens so getLabelPageFlipAction reports this edition. openExternalPdf
		// leaves it unchanged.
		currentEdition = edition;
		AnalyticsTracker.getInstance().setCurrentEdition(edition);
		openPdf(downloadPage(edition, page));
	}

	public void openExternalPdf(String url) {
		ContentRequest request = new ContentRequest(url, MIME.PDF);
		request.save = ContentRequest.FileSystemStates.SAVE;
		openPdf(request);
	}

	/**
	 * Fetches the PDF on a background thread while a progress dialog is shown, then starts the
	 * reader with the file; without a file the ConnessioneAssente message is shown.
	 */
	private void openPdf(final ContentRequest request) {
		// The request is forced synchronous and run on its own thread, so the dialog stays
		// responsive.
		request.syncRequest = true;
		final ProgressDialog progress = new ProgressDialog(UniversalGetter.getContext());
		progress.setMessage((String) VNPDatabaseCenter.getInstance().getSetting("strCaricamento"));
		progress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Object result = ContentCenter.getInstance().newRequest(request);
				// Any result that isn't a File counts as unavailable.
				final File file = result instanceof File ? (File) result : null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The dialog is dismissed in both outcomes, before the toast or the
						// reader.
						progress.dismiss();
						Context context = UniversalGetter.getContext();
						if (file == null) {
							Develop.log(PaperView.class, "PDF non disponibile: " + request.url);
							Toast.makeText(context, VNPDatabaseCenter.getInstance()
									.getSetting("ConnessioneAssente", "").toString(), Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), context,
								ViewerActivity.class);
						// Starting an activity from a non-Activity context requires
						// FLAG_ACTIVITY_NEW_TASK.
						if (!(context instanceof Activity))
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				});
			}
		}).start();
	}

	/**
	 * Request of the thumb of page pageIndex + 1 (imgPaginaSpecifica: $1 key, $2 heading, $3 page).
	 */
	public static ContentRequest downloadThumb(Edizione edition, int pageIndex) {
		// pageIndex is 0-based, so index 0 requests page 1.
		return editionRequest("imgPaginaSpecifica", edition, pageIndex + 1, MIME.IMAGE);
	}

	/**
	 * Request of the PDF starting at the page (urlPaginaPdf: $1 key, $2 heading, $3 page).
	 */
	public static ContentRequest downloadPage(Edizione edition, Pagina page) {
		// The page number is used as given, because Pagina numbers start at 1.
		return editionRequest("urlPaginaPdf", edition, page.getPageNumber(), MIME.PDF);
	}

	/**
	 * Request of the articles of page pageIndex + 1 (urlArticoliPagina: $1 key, $2 heading, $3
	 * page).
	 */
	public static ContentRequest downloadArticle(Edizione edition, int pageIndex) {
		return editionRequest("urlArticoliPagina", edition, pageIndex + 1, MIME.JSON);
	}

	private static ContentRequest editionRequest(String setting, Edizione edition, int pageNumber, MIME mime) {
		ContentRequest request = new ContentRequest();
		request.url = VNPDatabaseCenter.getInstance().getSetting(setting, "").toString()
				.replace("$1", edition.getKey())
				.replace("$2", edition.getHeading().getDirectory())
				.replace("$3", String.valueOf(pageNumber));
		request.mime = mime;
		request.save = ContentRequest.FileSystemStates.SAVE;
		request.cache = ContentRequest.CacheStates.CACHE;
		return request;
	}
}
