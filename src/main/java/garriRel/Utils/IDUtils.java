package garriRel.Utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Class IDUtils.
 * Class containing utilities to handle Unique IDs across the Framework.
 */
public class IDUtils {

    /**
     * Atomic Integer to handle allocation of IDs
     */
	private final static AtomicInteger atomicInteger=new AtomicInteger();

    /**
	 * Returns a Unique ID.
	 * @return a new Unique ID Number
	 */
	public synchronized static int getNewID(){
		// The shared sequence starts at 1 and wraps to negative after Integer.MAX_VALUE.
		return atomicInteger.incrementAndGet();
	}
	
	// ------------------------------------------------------------------------

	/**
	 * Number of allocations.
	 */
	private AtomicInteger atomicIntegerInstanced=null;

    /**
     * Instantiates a new id utils.
     */
	private IDUtils() {
		//Start numbering from 1
		atomicIntegerInstanced = new AtomicInteger(0);
	}

    /**
     * Instantiates a new id allocator.
     *
     * @param startNumber the start number
     */
	private IDUtils(int startNumber) {
		// The first nextID call returns startNumber + 1.
		this.atomicIntegerInstanced = new AtomicInteger(startNumber);
	}
	
	/**
	 * Next id.
	 *
	 * @return the int
	 */
	public synchronized int nextID() {
	    // Each instance counts on its own, apart from getNewID.
	    return atomicIntegerInstanced.incrementAndGet(); 
	}
	
}
