/*
 * Runs the server: it loads settings and registers the game mode, then accepts connections on a
 * background thread and gives each socket a ServerEntity. Meanwhile the main thread reads console
 * lines as administrator commands. processCommand serves both the console and players' backslash
 * chat commands. The static settings are read by both paths and by tests.
 */
package melrobex.sbw2d;

import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.networking.ServerCommands;
import melrobex.sbw2d.networking.ServerEntity;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.GameMode;
import melrobex.sbw2d.service.NetworkManager;
import melrobex.sbw2d.service.Settings;
import melrobex.sbw2d.service.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

public final class ServerMain
{
	/**
	 * Replaced by the loaded file in main; the defaults let processCommand work in tests that
	 * never run main.
	 */
	public static Settings settings = new Settings();
	
	public static void main(String[] args) throws IOException
	{
		settings = Settings.load("settings.yml");
		Utilities.debugLevel = settings.debugLevel;
		
		new GameMode(settings.gameMode);		//registers its menus and weapons as linkables
		
		final ServerSocket serverSocket = new ServerSocket(settings.serverPort);
		System.out.println("Server listening on port " + settings.serverPort + "!");
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Loops until accept throws; the ServerEntity objects are not kept here.
					while(true)
						new ServerEntity(serverSocket.accept(), settings);
				}
				catch(IOException e)
				{
					System.err.println("Error accepting connections!");
					e.printStackTrace();
				}
			}
		}).start();
		
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		
		// Stops at the end of standard input; the accept thread is not a daemon, so the process
		// keeps serving.
		while((line = console.readLine()) != null)
			processCommand(line, null, true);
	}
	
	//Runs a console command, or a chat line that started with '\', and answers its sender (the console when null)
	public static void processCommand(String command, ServerEntity sender, boolean administrator)
	{
		// Trimmed, then split on runs of spaces, so "  kill   3 " gives ["kill", "3"]; an empty
		// line gives [""] and is answered as an unknown command.
		String[] words = command.trim().split(" +");
		String answer;
		
		try
		{
			if(words[0].equals("login"))
			{
				// An empty adminPassword refuses every login. With a password set, a bare "login"
				// throws on words[1] and gets "Wrong arguments"; from the console nothing changes,
				// as it is administrator already.
				if(!"".equals(settings.adminPassword) && words[1].equals(settings.adminPassword))
				{
					if(sender != null) sender.administrator = true;
					answer = "You are now administrator!";
				}
				else answer = "Wrong password!";
			}
			else if(!words[0].equals("kill") && !words[0].equals("structure"))
				answer = "Unknown command \"" + words[0] + "\"!";
			else if(!administrator)
				answer = "You are not administrator!";
			else if(words[0].equals("kill"))
			{
				// A non-numeric id, or one past the list's end, throws and is answered by the
				// RuntimeException branch below.
				int playerId = Integer.parseInt(words[1]);
				Player player = ServerEntity.playersList.get(playerId);
				
				ServerCommands.killPlayer(NetworkManager.getStreamsList(), player, playerId, null);
				answer = player.nickname + " killed!";
			}
			else
			{
				// The seven words after the command go to Structure in order, e.g. "structure 64
				// 32 wall.png 100 10 20 45" gives x 10 and rot 45.
				ServerEntity.structuresList.add(new Structure(Integer.parseInt(words[1]), Integer.parseInt(words[2]), words[3],
						Integer.parseInt(words[4]), Integer.parseInt(words[5]), Integer.parseInt(words[6]), Integer.parseInt(words[7])));
				
				// Every connected stream is sent the whole structures list again, not only the new
				// entry.
				for(DataStream out: NetworkManager.getStreamsList())
					ServerCommands.postStructures(out, ServerEntity.structuresList);
				
				answer = "Structure added!";
			}
		}
		catch(IOException e)
		{
			answer = "Error sending \"" + words[0] + "\" to the players!";
		}
		catch(RuntimeException e)		//missing or wrong arguments, or no such player
		{
			answer = "Wrong arguments for \"" + words[0] + "\"!";
		}
		
		if(sender == null)
			System.out.println(answer);
		else
		{
			try
			{
				// The answer goes back as a chat line to that player alone; a send error is
				// ignored.
				ServerCommands.postChatMessage(sender.stream, answer);
			}
			catch(IOException e){}
		}
	}
}
