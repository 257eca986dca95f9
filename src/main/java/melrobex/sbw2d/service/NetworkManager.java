/*
 * Tracks client streams in two lists: a slot list whose indexes stay fixed as registration ids,
 * with null for free slots, and a compact list of live streams that callers loop over for
 * broadcasts.
 */
package melrobex.sbw2d.service;

import java.util.ArrayList;

public final class NetworkManager
{
	private static ArrayList<DataStream> clientStreamsList = new ArrayList<DataStream>();
	private static ArrayList<DataStream> validClientStreamsList = new ArrayList<DataStream>();
	
	public static int registerClient(DataStream out)
	{
		// The chosen index must already exist in the list, since ArrayList.set cannot add
		// elements.
		int i = Utilities.firstEmpty(clientStreamsList);
		
		clientStreamsList.set(i, out);
		validClientStreamsList.add(out);
		
		if(Utilities.debugLevel >= 4)
			System.out.println("Registred player" + i + "!");
		
		return i;
	}
	
	public static void unregisterClient(int registerId)
	{
		// Removes the matching stream from the live list, then frees the slot so the id can be
		// reused.
		validClientStreamsList.remove(clientStreamsList.get(registerId));
		clientStreamsList.set(registerId, null);
		
		if(Utilities.debugLevel >= 4)
			System.out.println("Unregistred player" + registerId + "!");
	}
	
	public static ArrayList<DataStream> getStreamsList()
	{
		// Returns the live list itself, so later register and unregister calls change what callers
		// see.
		return validClientStreamsList;
	}
}
