package GUI;

/**
 * Tab statiche che la NavigationBar costruisce da sola (gli ID della struttura dei tab).
 */
public enum StaticViews {
	/**
	 * Constant names are tab IDs of the tab structure; the NavigationBar builds these tabs itself.
	 */
	HOME, RICERCA, PREFERITI, PLUS
}
