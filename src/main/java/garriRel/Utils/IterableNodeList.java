package garriRel.Utils;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class IterableNodeList.
 * This typed list provides the ability to iterate in a node list
 * with the for( x : list ) syntax
 */
public class IterableNodeList implements Iterable<Node>{
	
	/** The index count. */
	private final int index=-1;
	
	/** The node list. */
	private NodeList nodeList=null;

    /** The number of items in the list. */
    public int length=0;
	
	/**
	 * Instantiates a new iterabile node list.
	 *
	 * @param n the n
	 */
	public IterableNodeList(NodeList n){
		nodeList=n;
		// length is fixed at construction, while the iterator reads getLength on every call.
		length=nodeList.getLength();
	}
	
	/**
	 * Gets the node list.
	 *
	 * @return the node list
	 */
	public NodeList getNodeList(){
		return nodeList;
	}
	@Override
	public Iterator<Node> iterator() {
		// Each call gives a fresh iterator starting at the first node.
		return new NodeIterator(nodeList);
	}
	
	/**
	 * The Class NodeIterator.
	 */
	public class NodeIterator implements Iterator<Node> {
	
		/** The node list. */
		private NodeList nodeList=null;
		
		/** The index. */
		private int index=-1;
	
		/**
		 * Instantiates a new node iterator.
		 *
		 * @param nodeList the node list
		 */
		public NodeIterator(NodeList nodeList) {
			this.nodeList = nodeList;
		}
	   
		@Override
	    public boolean hasNext() {
	    	// index is the last position returned, -1 before the first call.
	    	return nodeList.getLength() > index+1;
	    }
	    
	    @Override
	    public Node next() {
	    	index++;
	        // Past the end, DOM item returns null rather than throwing.
	        return nodeList.item(index);
	    }
	    
	    /**
	     * This does nothing; the list is left unchanged.
	     */
	    @Override
	    public void remove() {
	    }
	 
	}

}
