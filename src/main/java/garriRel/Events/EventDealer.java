package garriRel.Events;

/**
 * Interfaccia di cui deve fare un implement() una classe che vuole gestire gli eventi
 */
public interface EventDealer {
    /**
     * Elenco di tutte le classi "registrate" presso l'EventDealer
     */
    public EventListenerList listenersList = new EventListenerList();
}
