package melrobex.sbw2d;

import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.Player;

public final class ClientMain
{
	public static Player	mainPlayer		= null;
	public static Menu		openMenu		= null;
	public static int		plannedMenu		= -1;			//link id to request, -1: none
	public static boolean	moneyEnabled	= false;
	
	//Gives the local player its start, a random spawn point
	public static void setPlayerData(Player player)
	{
		player.x = (int) (Math.random() * 500 - 250);
		player.y = (int) (Math.random() * 500 - 250);
	}
}
