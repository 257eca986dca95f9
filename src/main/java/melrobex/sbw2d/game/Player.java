/*
 * A player as both game object and network record. update steps the weapon's cooldown, and render
 * draws a 64 by 64 sprite at the world position, turned by rot, with the weapon ahead of it.
 * Nickname, energy, money and weapon form the static part; x, y and rot form the dynamic part.
 * lastXSpeed, lastYSpeed and localPlayer are not streamed.
 */
package melrobex.sbw2d.game;

import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Streamable;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;

import org.lwjgl.opengl.GL11;

public final class Player implements Streamable {

	public int x = 0, y = 0, rot = 0;
	/**
	 * Set by ClientMain each tick to that tick's step, zero when no key is held.
	 */
	public int lastXSpeed = 0, lastYSpeed = 0;
	public int energy = 100;
	public int money = 0;
	public String nickname = "Unnamed";
	/**
	 * Never streamed; ClientTest expects it true for the client's own player.
	 */
	public boolean localPlayer = false;

	public Weapon holdingWeapon = null;
	private int skin = -1;

	public void update() {

		if (holdingWeapon != null) {

			holdingWeapon.update(); // tempo di ricarica dell'arma

		}

	}

	public void render(Player mainPlayer) {

		GL11.glPushMatrix(); {

			Utilities.globalTranslate(mainPlayer, x, y);

			// Turned after the translation, so the sprite rotates around its own centre.
			GL11.glRotated(rot, 0, 0, 1);

			if (skin != -1) {

				ResourcesManager.getTexture(skin).bind();

			} else {

				skin = ResourcesManager.getTexture("player.png");

			}

			Utilities.renderRect(-32, 32, -32, 32, 0, 1, 0, 1);

			if (holdingWeapon != null) {

				// Applied after the rotation, so the 32-pixel shift follows the aim; the matrix
				// pop below undoes it.
				GL11.glTranslated(0, 32, 0); // l'arma sta davanti al giocatore, dove mira

				holdingWeapon.render(mainPlayer);

			}

		} GL11.glPopMatrix();

	}

	// energia e soldi sono del server: viaggiano nella parte statica, mai in quella dinamica
	@Override
	public void postStatic(DataStream stream) throws IOException {

		stream.postObject(nickname);
		stream.writeInt(energy);
		stream.writeInt(money);
		// The weapon goes in nested through post and comes back through get with a new Weapon, so
		// this order must match getStatic.
		stream.post(holdingWeapon);

	}

	@Override
	public void postDynamic(DataStream stream) throws IOException {

		stream.writeInt(x);
		stream.writeInt(y);
		stream.writeInt(rot);

	}

	@Override
	public void getStatic(DataStream stream) throws IOException {

		nickname = stream.getObject();
		energy = stream.readInt();
		money = stream.readInt();
		holdingWeapon = (Weapon) stream.get(new Weapon());

	}

	@Override
	public void getDynamic(DataStream stream) throws IOException {

		x = stream.readInt();
		y = stream.readInt();
		rot = stream.readInt();

	}

	@Override
	public Streamable newInstance() {
		return new Player();
	}

}
