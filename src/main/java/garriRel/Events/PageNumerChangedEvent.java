/*
 * Event that carries one int, fixed at construction and read back through getNewNumber; it has no
 * setter.
 */
package garriRel.Events;

import java.util.EventObject;

public class PageNumerChangedEvent extends EventObject{
	private int newNunber = 0;
	
	public PageNumerChangedEvent(Object source, int newNumber) {
		super(source);
		newNunber = newNumber;
	}
	
	public int getNewNumber(){
		return newNunber;
	}
}
