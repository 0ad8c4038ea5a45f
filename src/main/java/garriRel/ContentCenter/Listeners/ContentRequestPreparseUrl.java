/*
 * Hook that rewrites a request URL and returns the string to use instead.
 */
package garriRel.ContentCenter.Listeners;

public interface ContentRequestPreparseUrl {
    String preparseUrl(String in);
}
