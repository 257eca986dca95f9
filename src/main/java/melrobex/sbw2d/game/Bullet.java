/*
 * A Bullet serves both as a bullet type and as a flying shot. newShoot copies the type's
 * resourceName, speed, damage and life into a new Bullet aimed from a given point. update moves it
 * one tick and ages it, and render draws it as an 8 by 8 square turned by rot. Through Streamable
 * the type fields form the static part and the position, velocity, rot and age form the dynamic
 * part, each read back in the order it is written.
 */
package melrobex.sbw2d.game;

import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Streamable;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;

import org.lwjgl.opengl.GL11;

public final class Bullet implements Streamable {

	public String resourceName = "";
	public int speed = 0;
	public int damage = 0;
	public int life = 0; // tick di volo

	public double x = 0, y = 0, xSpeed = 0, ySpeed = 0;
	public int rot = 0;
	public int age = 0;
	private int skin = -1;

	/**
	 * Resets only the flight state; the type fields stay.
	 */
	public void fix() {

		x = 0;
		y = 0;
		xSpeed = 0;
		ySpeed = 0;
		rot = 0;
		age = 0;

	}

	// nuovo proiettile con i dati di questo, che si allontana dal giocatore lungo la sua mira
	public Bullet newShoot(int x, int y, int rot, int xSpeed, int ySpeed) {

		Bullet shoot = new Bullet();

		shoot.resourceName = resourceName;
		shoot.speed = speed;
		shoot.damage = damage;
		shoot.life = life;

		shoot.x = x;
		shoot.y = y;
		shoot.rot = rot;
		// The shooter's step is added to the bullet's own speed. E.g. speed 10, rot 90 and no
		// shooter step give xSpeed -10 and ySpeed 0; rot 0 gives ySpeed +10, with xSpeed 0 up to
		// rounding.
		shoot.xSpeed = xSpeed - Math.cos((rot - 90) / 180f * Math.PI) * speed;
		shoot.ySpeed = ySpeed - Math.sin((rot - 90) / 180f * Math.PI) * speed;

		return shoot;

	}

	// un tick di volo: false quando il proiettile ha finito la sua vita
	public boolean update() {

		x += xSpeed;
		y += ySpeed;

		// Pre-increment: with life 3 the bullet moves on three updates and the third returns
		// false; life 0 or less ends on the first update.
		return ++age < life;

	}

	public void render(Player mainPlayer) {

		GL11.glPushMatrix(); {

			Utilities.globalTranslate(mainPlayer, x, y);

			GL11.glRotated(rot, 0, 0, 1);

			// The texture name is resolved to an id on the first render and bound from then on.
			if (skin != -1) {

				ResourcesManager.getTexture(skin).bind();

			} else {

				skin = ResourcesManager.getTexture(resourceName);

			}

			Utilities.renderRect(-4, 4, -4, 4, 0, 1, 0, 1);

		} GL11.glPopMatrix();

	}

	@Override
	public void postStatic(DataStream stream) throws IOException {

		stream.postObject(resourceName);
		stream.writeInt(speed);
		stream.writeInt(damage);
		stream.writeInt(life);

	}

	@Override
	public void postDynamic(DataStream stream) throws IOException {

		stream.writeDouble(x);
		stream.writeDouble(y);
		stream.writeDouble(xSpeed);
		stream.writeDouble(ySpeed);
		stream.writeInt(rot);
		stream.writeInt(age);

	}

	@Override
	public void getStatic(DataStream stream) throws IOException {

		resourceName = stream.getObject();
		speed = stream.readInt();
		damage = stream.readInt();
		life = stream.readInt();

	}

	@Override
	public void getDynamic(DataStream stream) throws IOException {

		x = stream.readDouble();
		y = stream.readDouble();
		xSpeed = stream.readDouble();
		ySpeed = stream.readDouble();
		rot = stream.readInt();
		age = stream.readInt();

	}

	@Override
	public Streamable newInstance() {
		return new Bullet();
	}

}
