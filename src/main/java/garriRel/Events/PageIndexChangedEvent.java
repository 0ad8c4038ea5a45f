/*
 * Event that carries a new page index, fixed at construction and read back through getNewNumber.
 */
package garriRel.Events;

import java.util.EventObject;

public class PageIndexChangedEvent extends EventObject{
	private int newNunber = 0;
	
	public PageIndexChangedEvent(Object source, int newNumber) {
		super(source);
		newNunber = newNumber;
	}
	
	public int getNewNumber(){
		return newNunber;
	}
}
