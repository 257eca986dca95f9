/*
 * Keeps a global registry where an integer link id maps to an object, so ids sent over the network
 * can be resolved back to menus and weapons.
 */
package melrobex.sbw2d.service;

import java.util.ArrayList;

public class Linkable
{
	private static ArrayList<Linkable> linkablesList = new ArrayList<Linkable>();
	private int linkId;
	
	public void setLinkId(int newLinkId)
	{
		// For example, setLinkId(5) on an empty list adds six nulls and then fills index 5.
		linkablesList.ensureCapacity(newLinkId);
		
		//Grows the list so the requested slot exists
		while(linkablesList.size() <= newLinkId)
			linkablesList.add(null);
		
		linkablesList.set(newLinkId, this);
		this.linkId = newLinkId;
	}
	
	public void newLinkId()
	{
		// The new id is the last index, so ids are handed out in call order.
		linkablesList.add(this);
		this.linkId = linkablesList.size() - 1;
	}
	
	/**
	 * Compares by identity and returns the object's index, or -1 if it is not registered.
	 */
	public static int getLinkable(Linkable object)
	{
		int i = 0;
		
		for(Linkable link: linkablesList)
		{
			if(object == link)
				return i;
			
			i++;
		}
		
		return -1;
	}
	
	public static Linkable getLinkable(int linkId)
	{
		if(linkId < 0 || linkId >= linkablesList.size())
			return null;
		
		return linkablesList.get(linkId);
	}
	
	public int getLinkId()
	{
		return this.linkId;
	}
}
