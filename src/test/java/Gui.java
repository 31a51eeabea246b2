import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.function.Supplier;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the program's windows from the test thread as a user does, and puts the stand-in card
 * of stubs/ into the virtual reader. Clicks go to the event thread without waiting, since most of
 * them open a modal box that holds it.
 */
class Gui {

	static final long WAIT = 30000;

	static <T> T until(String what, Supplier<T> found) {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			T t = found.get();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	static <T extends Component> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text.equals(c instanceof AbstractButton
				? ((AbstractButton) c).getText() : ((JTextComponent) c).getText())))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type, text);
				if (t != null) return t;
			}
		return null;
	}

	/** Waits for a showing window that holds a component of the given type. */
	static <T extends Component> T showing(Class<T> type) {
		return until(type.getName(), () -> {
			for (Window w : Window.getWindows()) {
				T t = w.isShowing() ? find(w, type, null) : null;
				if (t != null) return t;
			}
			return null;
		});
	}

	static <T extends Window> T window(Class<T> type) {
		return until(type.getName(), () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && type.isInstance(w)) return type.cast(w);
			return null;
		});
	}

	static void click(Container root, String text) {
		AbstractButton b = find(root, AbstractButton.class, text);
		if (b == null) throw new AssertionError("no button " + text);
		SwingUtilities.invokeLater(b::doClick);
	}

	/**
	 * Answers the message box or prompt that shows: types input into a prompt's field, presses
	 * OK, and returns the box's message, or a prompt's title.
	 */
	static String answer(String input) {
		JOptionPane p = showing(JOptionPane.class);
		JDialog d = (JDialog) SwingUtilities.getWindowAncestor(p);
		Object m = p.getMessage();
		SwingUtilities.invokeLater(() -> {
			if (m instanceof JTextComponent) ((JTextComponent) m).setText(input);
			p.setValue(JOptionPane.OK_OPTION);
		});
		until("the box to close", () -> !d.isShowing());
		return m instanceof String ? (String) m : d.getTitle();
	}

	/** Presses the 終了 button of a dialog and waits until it is gone. */
	static void quit(JDialog d) {
		click(d, "終了");
		until("the dialog to close", () -> !d.isDisplayable());
	}

	/** Closes a window with its close box and waits until it is gone. */
	static void closeBox(Window w) {
		SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		until("the window to close", () -> !w.isDisplayable());
	}

	static boolean present() {
		try {
			return !TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT).isEmpty();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Starts a new stand-in card, card key 1234, and waits until the reader holds it. */
	static Process insert() throws Exception {
		until("no card in the reader", () -> !present());
		Process card = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/VirtualCard.java").inheritIO().start();
		until("the card in the reader", Gui::present);
		return card;
	}

	static void remove(Process card) throws Exception {
		card.destroy();
		card.waitFor();
		until("the card out of the reader", () -> !present());
	}
}
