/*
 * Loads a game mode from a YAML file with SnakeYAML into a fresh GameMode and copies its weapon,
 * bullet and menu lists here. It then gives every menu and then every weapon the next id in the
 * Linkable registry, so their ids follow file order, and calls fix() on the weapons and bullets.
 * If the file cannot be read, the error is printed and the lists stay null.
 */
package melrobex.sbw2d.service;

import melrobex.sbw2d.game.Bullet;
import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.Weapon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public final class GameMode
{
	public ArrayList<Weapon> 	weapons;
	public ArrayList<Bullet> 	bullets;
	public ArrayList<Menu> 		menus;
	
	//Costruttore blank
	public GameMode(){}
	
	//Costruttore con caricamento da file
	public GameMode(String filename)
	{
		try
		{
			File gameFile			= new File(filename);
			FileInputStream stream	= new FileInputStream(gameFile);
			// The buffer is sized from the file length, and the file is read in a single read
			// call.
			byte[] buffer			= new byte[(int) gameFile.length()];
			
			stream.read(buffer);
			stream.close();
			
			// SnakeYAML builds the GameMode through the blank constructor and its setters.
			Yaml yaml			= new Yaml(new Constructor(GameMode.class));
			GameMode loaded		= yaml.load(new String(buffer));

			weapons = loaded.weapons;
			bullets = loaded.bullets;
			menus = loaded.menus;
			
			for(Menu menu: menus)
				menu.newLinkId();
			
			for(Weapon weapon: weapons)
			{
				weapon.fix();
				weapon.newLinkId();
			}
			
			for(Bullet bullet: bullets)
				bullet.fix();
		}
		catch(IOException e)
		{
			System.err.println("Error loading \"" + filename + "\" gamemode!");
			e.printStackTrace();
		}
	}
	
	public void setBullets(ArrayList<Bullet> newBullets)
	{
		this.bullets = newBullets;
	}
}
