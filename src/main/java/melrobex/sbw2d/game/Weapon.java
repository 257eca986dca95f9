/*
 * Models a gun: fixed stats and a bullet template travel as static data, while the magazine count
 * and reload flag travel as dynamic data, alongside a local cooldown counter. fire pushes the
 * shooter back by the recoil, and for the local player it queues bulletsDischarge new bullets on
 * ClientEntity.uploadingBulletsList for the network thread to send. update counts the cooldown
 * down between shots.
 */
package melrobex.sbw2d.game;

import melrobex.sbw2d.networking.ClientEntity;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.Linkable;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Streamable;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;

public class Weapon extends Linkable implements Streamable {

	public int type = 0;
	public int maxBullets = 0;
	public int bulletsDischarge = 0;
	public int shotsPerSecond = 0;
	public int errorMargin = 0;
	public int recoil = 0;
	public int reloadTime = 0;
	public int cost = 0;
	
	public String resourceName = "";
	private int skin = -1;
	public String name = "Unnamed";
	public int bullets = 0;
	/**
	 * Ticks left before the next shot; fire sets it and each update call lowers it by one.
	 */
	public int toNextShot = 0;
	public boolean reloading = false;

	public Bullet bullet = null;

	public Weapon() {
		
		bullets = maxBullets;
		toNextShot = 0;
		reloading = false;
		
	}

	protected void update() {
		
		if(toNextShot > 0) {
			
			toNextShot -= 1;
			
		}
		
	}
	
	public void fix() {
		
		bullets = maxBullets;
		toNextShot = 0;
		reloading = false;
		
	}

	public void render(Player mainPlayer) {
	
		if (skin != -1) { // se ha già una skin
		
			ResourcesManager.getTexture(skin).bind(); // carica l'immagine precaricata in memoria
		
		} else {
		
			skin = ResourcesManager.getTexture(resourceName); // carica l'immagine e la salva in memoria
		
		}
		
		// Types 0 and 1 draw a 64-unit square and all other types a 128-unit square, both using
		// the full texture.
		if (type < 2)
			Utilities.renderRect(-32, 32, -32, 32, 0, 1, 0, 1); // renderizza l'arma
		else
			Utilities.renderRect(-64, 64, -64, 64, 0, 1, 0, 1); // renderizza l'arma
		
		
	}

	public void fire(Player player) {

		if (bullets > 0 && toNextShot <= 0) {

			try {
				
				// Pushes the shooter along (rot - 90) degrees by recoil + 0.9, truncated to int:
				// rot 90 with recoil 2 gives x += 2 and y += 0, and recoil 0 moves nothing.
				player.x += (int) (Math.cos(((player.rot - 90) / 180f * Math.PI)) * (recoil + 0.9));
				player.y += (int) (Math.sin(((player.rot - 90) / 180f * Math.PI)) * (recoil + 0.9));
				
				// Only the local player's weapon creates bullets; for other players only recoil
				// and cooldown apply.
				if(player.localPlayer) {
			
					synchronized (ClientEntity.uploadingBulletsList) {
		
						for (int i = 0; i < bulletsDischarge; i++) {
					
							// Bullets spawn 32 units opposite the recoil direction, and type 3
							// turns that angle by 10 degrees. For spread, errorMargin 10 gives rot
							// - (0..9) + 5, so a direction from rot - 4 to rot + 5.
							ClientEntity.uploadingBulletsList.add((type == 3) ? 
									bullet.newShoot(player.x - (int) (Math.cos(((player.rot - 90 - 10) / 180f * Math.PI)) * 32), 
											player.y - (int) (Math.sin(((player.rot - 90 - 10) / 180f * Math.PI)) * 32), 
													player.rot - (int) (Math.random() * errorMargin) + (errorMargin / 2), player.lastXSpeed, player.lastYSpeed) : 
											
											bullet.newShoot(player.x - (int) (Math.cos(((player.rot - 90) / 180f * Math.PI)) * 32), 
													player.y - (int) (Math.sin(((player.rot - 90) / 180f * Math.PI)) * 32), 
													player.rot - (int) (Math.random() * errorMargin) + (errorMargin / 2), player.lastXSpeed, player.lastYSpeed)
													
									);
							
						}
			
					}
					
				}
				
				// Integer division: 4 shots per second gives 5 update calls of cooldown, and 3
				// gives 6.
				toNextShot = 20 / shotsPerSecond;
				
			} catch (Exception e) {
			
				System.out.println("Error adding a new bullet for \"" + name + "\" weapon!");
			
			}
		
		}
	
	}

	@Override
	public void postStatic(DataStream stream) throws IOException {
		
		stream.writeInt(type);
		stream.postObject(resourceName);
		stream.writeInt(maxBullets);
		stream.writeInt(bulletsDischarge);
		stream.writeInt(shotsPerSecond);
		stream.writeInt(errorMargin);
		stream.writeInt(recoil);
		stream.writeInt(reloadTime);
		
		stream.post(bullet);
		
	}

	@Override
	public void postDynamic(DataStream stream) throws IOException {

		stream.writeInt(bullets);
		stream.writeBoolean(reloading);
		
	}

	@Override
	public void getStatic(DataStream stream) throws IOException {
		
		type = stream.readInt();
		resourceName = stream.getObject();
		// Makes render fetch the texture again for the new resourceName.
		skin = -1;
		maxBullets = stream.readInt();
		bulletsDischarge = stream.readInt();
		shotsPerSecond = stream.readInt();
		errorMargin = stream.readInt();
		recoil = stream.readInt();
		reloadTime = stream.readInt();
		
		// stream.get receives an existing Bullet, created here on first load, and its result
		// replaces the template.
		if(bullet == null) bullet = new Bullet();
		
		bullet = (Bullet) stream.get(bullet);
		
	}

	@Override
	public void getDynamic(DataStream stream) throws IOException {

		bullets = stream.readInt();
		reloading = stream.readBoolean();
		
	}

	@Override
	public Streamable newInstance() {
		
		return new Weapon();
		
	}

}
