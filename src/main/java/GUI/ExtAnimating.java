package GUI;

/**
 * L'oggetto che aderisce a questa interfaccia ha un metodo che verrà chiamato mentre sta eseguendo l'animazione
 */
public interface ExtAnimating {
    /**
     * @param value The current animation value
     */
    public void animating(float value);
}
