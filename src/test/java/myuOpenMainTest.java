/*
 * Starts the program with no card and checks the main window: its title, buttons, icon and version
 * label. It also checks that 終了 and the close box each dispose the window, and that every job
 * button warns of a missing card instead of opening a dialog.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** The program's start and its main window, with no card in the reader. */
class myuOpenMainTest {

	@Test
	void startShowsTheMainWindowAndQuitEndsIt() throws Exception {
		myuOpenMain.main(new String[0]);
		myuMainFrame f = Gui.window(myuMainFrame.class);
		assertEquals("myuOpen", f.getTitle());
		for (String b : new String[] {"カード鍵変更", "終了", "フォーマット", "ｶｰﾄﾞﾀｲﾄﾙ", "CSP"})
			assertNotNull(Gui.find(f, JButton.class, b), b);
		boolean icon = false, version = false;
		for (Component c : f.getContentPane().getComponents())
			if (c instanceof JLabel) {
				icon |= ((JLabel) c).getIcon() != null;
				version |= "Ver 2.1.0.1".equals(((JLabel) c).getText());
			}
		assertTrue(icon && version);
		Gui.click(f, "終了");
		Gui.until("the window to close", () -> !f.isDisplayable());

		// The close box does the same.
		myuOpenMain.main(new String[0]);
		Gui.closeBox(Gui.window(myuMainFrame.class));
	}

	@Test
	void eachButtonWarnsWithoutACard() {
		// Connect would find a card still in the reader and open a dialog instead of warning.
		Gui.until("no card in the reader", () -> !Gui.present());
		myuOpenMain.main(new String[0]);
		for (String b : new String[] {"カード鍵変更", "フォーマット", "ｶｰﾄﾞﾀｲﾄﾙ", "CSP"}) {
			Gui.click(myuOpenMain.MFrame, b);
			assertEquals("ICカードが見つかりません", Gui.answer(null), b);
		}
		assertNull(myuOpenMain.KCDialog);
		// This class has no teardown, so the window is disposed by hand.
		myuOpenMain.MFrame.dispose();
	}
}
