package garriRel.Database;

/**
 * Base for objects persisted through DatabaseCenter.
 */
public class DatabaseElement {

    /**
     * Salva il DatabaseElement nel database.
     */
    public void save() {
        DatabaseCenter.getInstance().saveOrUpdate(this);
    }

}
