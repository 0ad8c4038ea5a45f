package garriRel.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

	
	
	/**
	 * Gets the value in tag.
	 *
	 * @param list the NodeList
	 * @return String containing the Node value.
	 */
	public static String getValueInTag(NodeList list){
		// Only the first child of the first node is read; an empty list or a childless node gives
		// "".
		if (list.getLength()>0){
			NodeList childs=list.item(0).getChildNodes();
			if (childs.getLength()>0){
				return getValueInTag(childs.item(0));
			}
		}
		return "";
	}
	
	/**
	 * Gets the value in tag.
	 *
	 * @param node the Node
	 * @return String containing the Node value.
	 */
	public static String getValueInTag(Node node){
		// Element nodes have a null node value, so an element child yields null here.
		return node.getNodeValue();
	}

	
	
	/**
	 * Gets the requested attributes out of a DOM element.
	 *
	 * @param el the Element of the DOM
	 * @param attributesName Array containing the names of the attributes to extract 
	 * @return Array containing the attributes values
	 */
	public static String[] getAttributesOutOfElement(Element el, String... attributesName) {
		String[] ret = new String[attributesName.length];

		for (int i=0; i<attributesName.length; i++) {
			// DOM returns "" for a missing attribute, so no entry is null.
			ret[i] = el.getAttribute(attributesName[i]);
		}

		return ret;
	}


	/**
	 * Gets the list out of node.
	 *
	 * @param list the NodeList
	 * @param elementsName the elements name
	 * @param attributes the attributes
	 * @return the list out of node
	 */
	public static List<List<String>> getListOutOfNode(NodeList list,String elementsName,String[] attributes){
		List<List<String>> ret=new ArrayList<List<String>>();
		if (list.getLength()>0){
			// The first node must be an Element or the cast throws; matches are searched at every
			// depth below it.
			NodeList childs=((Element) list.item(0)).getElementsByTagName(elementsName);
			if (childs.getLength()>0){
				for (int i=0;i<childs.getLength();i++){
					Node node=childs.item(i);
					List<String> l=new ArrayList<String>();	
					// Each inner list follows the order of attributes, with "" for any attribute
					// that is missing.
					for (String att:attributes){
						String val=((Element)node).getAttribute(att);
						l.add(val);
					}
					ret.add(l);
				}
			}
		}
		return ret;
	}

	public static List<Node> nodeListToListOfNodes(NodeList list){
		List<Node> ret=new ArrayList<Node>();
		// Copies the list as it stands now; later changes to a live NodeList are not reflected.
		int len=list.getLength();
		for (int i=0;i<len;i++){
			ret.add(list.item(i));
		}
		return ret;
	}


}
