/*
 * A menu that is both a Linkable and a Streamable: title and buttons form the static part,
 * requestMoney the dynamic one. When a button is picked, ClientMain sends its link back as the
 * next request.
 */
package melrobex.sbw2d.game;

import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.Linkable;
import melrobex.sbw2d.service.Streamable;

import java.io.IOException;
import java.util.ArrayList;

public final class Menu extends Linkable implements Streamable {

	public static final class Button {

		public String label = "";
		public int link = -1; // linkId del menu o dell'arma che apre

	}

	public String title = "";
	public ArrayList<Button> buttons = new ArrayList<Button>();
	/**
	 * ServerTest expects it to equal the requesting player's money when the menu is sent.
	 */
	public int requestMoney = 0;

	@Override
	public void postStatic(DataStream stream) throws IOException {

		stream.postObject(title);
		// The count goes before the buttons so getStatic knows how many label and link pairs to
		// read.
		stream.writeInt(buttons.size());

		for (Button button : buttons) {

			stream.postObject(button.label);
			stream.writeInt(button.link);

		}

	}

	@Override
	public void postDynamic(DataStream stream) throws IOException {

		stream.writeInt(requestMoney);

	}

	@Override
	public void getStatic(DataStream stream) throws IOException {

		title = stream.getObject();
		// A new list replaces the old one; a count of zero or less leaves it empty.
		buttons = new ArrayList<Button>();

		for (int size = stream.readInt(); size > 0; size--) {

			Button button = new Button();
			button.label = stream.getObject();
			button.link = stream.readInt();
			buttons.add(button);

		}

	}

	@Override
	public void getDynamic(DataStream stream) throws IOException {

		requestMoney = stream.readInt();

	}

	@Override
	public Streamable newInstance() {
		return new Menu();
	}

}
