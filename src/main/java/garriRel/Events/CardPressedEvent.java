/*
 * Event that carries a pressed card view of layout type T. The card index stays 0 unless
 * setCardIndex is called after the event is built.
 */
package garriRel.Events;

import android.widget.RelativeLayout;

import java.util.EventObject;

public class CardPressedEvent<T extends RelativeLayout> extends EventObject {
    private T item = null;
    private int cardIndex = 0;


    public CardPressedEvent(Object source, T card) {
        super(source);
        item = card;
    }

    public T getItem() {
        return item;
    }

    public void setCardIndex(int index) {
        cardIndex = index;
    }

    public int getCardIndex(){
        return cardIndex;
    }
}
