/*
 * Holds all client and server settings with their defaults. load fills them from a YAML file with
 * SnakeYAML, mapping its keys onto these public fields. A missing file, an empty document or a
 * read error each give a default Settings.
 */
package melrobex.sbw2d.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public final class Settings
{
	public String	serverAddress		= "localhost";
	public int		serverPort			= 7070;
	public String	gameMode			= "gamemode.yml";
	public String	adminPassword		= "";				//empty: nobody can log in
	public int		debugLevel			= 0;
	
	public String	nickname			= "Player";
	public String	messageOfTheDay		= "";
	public boolean	moneyEnabled		= true;
	public int		maxPlayersNumber	= 16;
	
	//Ticks of 50 milliseconds
	public int		updateTicksDelay	= 2;
	public int		payTicksDelay		= 200;
	public int		payAmount			= 100;
	public int		pingTicksDelay		= 60;
	public int		kickTicksDelay		= 200;
	
	//Settings of the file, defaults when it is missing
	public static Settings load(String filename)
	{
		File settingsFile = new File(filename);
		
		if(!settingsFile.isFile())
			return new Settings();
		
		try
		{
			FileInputStream stream	= new FileInputStream(settingsFile);
			// The whole file is read into one buffer sized from its length, then decoded with the
			// platform's default charset.
			byte[] buffer			= new byte[(int) settingsFile.length()];
			
			stream.read(buffer);
			stream.close();
			
			// Keys absent from the file keep the defaults above, since SnakeYAML builds the object
			// with its no-argument constructor.
			Settings settings = new Yaml(new Constructor(Settings.class)).load(new String(buffer));
			
			return (settings == null) ? new Settings() : settings;
		}
		catch(IOException e)
		{
			System.err.println("Error loading \"" + filename + "\" settings!");
			return new Settings();
		}
	}
}
