/*
 * Keeps the ten newest chat lines, newest first, and caches their joined text until the next post;
 * after posting "A" then "B", getMessages returns "B\nA\n".
 */
package melrobex.sbw2d.service;

public final class ChatLogger
{
	private static String[]	lastMessages	= new String[10];
	private static String	messagesList	= null;
	
	public static String getMessages()
	{
		if(messagesList == null)
		{
			messagesList = "";
			
			for(int i = 0; i < lastMessages.length; i++)
				if(lastMessages[i] != null)
					messagesList += lastMessages[i] + "\n";
		}
		
		return messagesList;
	}
	
	public static String lastMessage()
	{
		// Before any post, this stores and returns an empty string rather than null.
		if(lastMessages[0] == null)
			lastMessages[0] = "";
		
		return lastMessages[0];
	}
	
	public static void postMessage(String message)
	{
		// Each shift drops the oldest line off the end of the array.
		for(int i = lastMessages.length - 1; i > 0; i--)
			lastMessages[i] = lastMessages[i - 1];
		
		lastMessages[0] = message;
		// Clearing the cache makes the next getMessages rebuild the joined text.
		messagesList = null;
	}
}
