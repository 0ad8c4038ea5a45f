package garriRel.ContentCenter.Listeners;

/**
 * Common superinterface of the download callbacks.
 */
public interface ContentRequestCallback {

}
