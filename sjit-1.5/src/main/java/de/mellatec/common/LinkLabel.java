package de.mellatec.common;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

/**
 * A label that opens a web page in the default browser when it is clicked (if the desktop
 * supports browsing).
 */
public class LinkLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	/**
	 * @param text
	 * 		The label text
	 * @param url
	 * 		The web page to open
	 */
	public LinkLabel(String text, String url) {

		super(text);
		setForeground(Color.BLUE);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// Both checks come first because getDesktop throws where it is unsupported;
					// there a click does nothing.
					if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
						Desktop.getDesktop().browse(new URI(url));
				} catch (Exception ex) {
					System.err.println("cannot open " + url + ": " + ex.toString());
				}
			}
		});
	}
}
