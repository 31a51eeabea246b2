/*
 * Runs each job of the program end to end on a new card. Before each test Gui.insert puts a card
 * with card key 1234 in the reader and main opens the main window. Afterwards every window is
 * disposed and the card is taken out, so keys, files and tries never carry over between tests.
 * Tests press buttons by their text and check the message each box shows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each job from the program's start, on a new stand-in card in the virtual reader. */
class JobsTest {

	/**
	 * Status 63C2: a key starts with three tries, so one wrong entry leaves two.
	 */
	static final String WRONG = "PINが誤りです　　残り2回";
	static File p12;
	Process card;

	@BeforeAll
	static void keystore() throws Exception {
		p12 = new File(Files.createTempDirectory("myuOpen").toFile(), "user.p12");
		// The running JDK's keytool makes a self-signed 1024-bit RSA key under alias user, with
		// password secret for both store and key. The three SAN names add to the certificate's
		// size, which certificateImportAndView needs to be above 512 bytes.
		Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "user", "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=myuOpen Test",
				"-validity", "30", "-storetype", "PKCS12", "-keystore", p12.getPath(),
				"-storepass", "secret", "-keypass", "secret", "-ext",
				"SAN=dns:card-one.myuopen.test,dns:card-two.myuopen.test,dns:card-three.myuopen.test")
				.inheritIO().start();
		assertEquals(0, k.waitFor());
	}

	@BeforeEach
	void start() throws Exception {
		// Gui.insert first waits for the reader to be empty, so the last test's card is gone
		// before this one comes in.
		card = Gui.insert();
		myuOpenMain.main(new String[0]);
	}

	@AfterEach
	void stop() throws Exception {
		// Queued on the event thread, since a modal dialog may be holding it. The card field stays
		// null when insert failed, which leaves nothing to remove.
		for (Window w : Window.getWindows()) SwingUtilities.invokeLater(w::dispose);
		if (card != null) Gui.remove(card);
	}

	/**
	 * Connect runs before each dialog is made, so with no card this times out in Gui.window
	 * instead of returning a dialog.
	 */
	static <T extends Window> T open(String button, Class<T> dialog) {
		Gui.click(myuOpenMain.MFrame, button);
		return Gui.window(dialog);
	}

	/** Formats the card through its dialog and returns the admin key that the dialog shows. */
	static String format(String cardkey) {
		FormatDlg d = open("フォーマット", FormatDlg.class);
		Gui.click(d, "フォーマット");
		// The prompt is known by its title; a wrong key gives WRONG instead.
		assertEquals("カード鍵", Gui.answer(cardkey));
		assertEquals("成功!", Gui.answer(null));
		String key = Gui.find(d, JTextField.class, null).getText();
		Gui.quit(d);
		return key;
	}

	/**
	 * Fills the dialog's text fields in content-pane order, one text each, and leaves later fields
	 * as they are. It is queued like a click, so it takes effect before a click queued after it.
	 */
	static void type(Window w, String... texts) {
		SwingUtilities.invokeLater(() -> {
			int i = 0;
			for (Component c : ((JDialog) w).getContentPane().getComponents())
				if (c instanceof JTextField && i < texts.length) ((JTextField) c).setText(texts[i++]);
		});
	}

	@Test
	void formatShowsTheAdminKey() {
		// Twelve groups of four uppercase hex digits make 48 digits, the 24 bytes that
		// unblockRefusesABadKey asks for.
		assertTrue(format("1234").matches("([0-9A-F]{4} ){11}[0-9A-F]{4}"));
		Gui.until("the dialog to close", () -> myuOpenMain.FMDialog == null);
	}

	@Test
	void formatWithWrongCardKeyClosesTheDialog() {
		FormatDlg d = open("フォーマット", FormatDlg.class);
		Gui.click(d, "フォーマット");
		// 9999 uses one of the card key's three tries, so the next box is WRONG and the dialog
		// closes without 終了.
		Gui.answer("9999");
		assertEquals(WRONG, Gui.answer(null));
		Gui.until("the dialog to close", () -> myuOpenMain.FMDialog == null);
	}

	@Test
	void keyChange() {
		KeyChangeDlg d = open("カード鍵変更", KeyChangeDlg.class);
		type(d, "1234", "5678", "5678");
		Gui.click(d, "変更");
		assertEquals("成功!", Gui.answer(null));
		// The old key is gone, the new one opens the card.
		Gui.click(d, "変更");
		assertEquals(WRONG, Gui.answer(null));
		// Sets the key back to 1234; the right key also restores the tries that the failed attempt
		// used.
		type(d, "5678", "1234", "1234");
		Gui.click(d, "変更");
		assertEquals("成功!", Gui.answer(null));
		Gui.quit(d);
		Gui.until("the dialog to close", () -> myuOpenMain.KCDialog == null);
	}

	@Test
	void keyChangeChecksItsEntriesFirst() {
		KeyChangeDlg d = open("カード鍵変更", KeyChangeDlg.class);
		Gui.click(d, "変更");
		assertEquals("変更前のカード鍵が入力されていません", Gui.answer(null));
		// Two texts leave the third field empty, so the new-key check fails.
		type(d, "1234", "5678");
		Gui.click(d, "変更");
		assertEquals("変更後のカード鍵が入力されていません", Gui.answer(null));
		type(d, "1234", "5678", "5679");
		Gui.click(d, "変更");
		assertEquals("変更後のカード鍵が不一致です", Gui.answer(null));
		Gui.quit(d);
	}

	@Test
	void cardTitleIsWrittenAndReadBack() {
		format("1234");
		CardTitleDlg d = open("ｶｰﾄﾞﾀｲﾄﾙ", CardTitleDlg.class);
		assertEquals("", Gui.find(d, JTextField.class, null).getText());
		type(d, "経理部のカード");
		Gui.click(d, "適用");
		assertEquals("成功!", Gui.answer(null));
		Gui.quit(d);
		Gui.until("the dialog to close", () -> myuOpenMain.CTDialog == null);
		d = open("ｶｰﾄﾞﾀｲﾄﾙ", CardTitleDlg.class);
		assertEquals("経理部のカード", Gui.find(d, JTextField.class, null).getText());
		// The close box ends the dialog as 終了 does.
		Gui.closeBox(d);
		Gui.until("the dialog to close", () -> myuOpenMain.CTDialog == null);
	}

	@Test
	void cardTitleOfHexDigitsIsKeptAsAsciiAndLongerTextRefused() {
		String hex = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
		format("1234");
		CardTitleDlg d = open("ｶｰﾄﾞﾀｲﾄﾙ", CardTitleDlg.class);
		// Refused before anything is written; the next text replaces it in the same field.
		type(d, "この題名は三十六文字を超えるので、カードの七十二バイトに収まりません。長すぎる。");
		Gui.click(d, "適用");
		assertEquals("長すぎます", Gui.answer(null));
		type(d, hex);
		Gui.click(d, "適用");
		assertEquals("成功!", Gui.answer(null));
		Gui.quit(d);
		d = open("ｶｰﾄﾞﾀｲﾄﾙ", CardTitleDlg.class);
		assertEquals(hex, Gui.find(d, JTextField.class, null).getText());
		Gui.quit(d);
	}

	@Test
	void cardTitleOfAnUnformattedCardShowsTheFailedRead() {
		// No dialog opens, so the main window's button is clicked directly. A new card holds no
		// files yet, so reading the title gets status 6A82.
		Gui.click(myuOpenMain.MFrame, "ｶｰﾄﾞﾀｲﾄﾙ");
		assertEquals("エラー 6a82", Gui.answer(null));
		assertNull(myuOpenMain.CTDialog);
	}

	@Test
	void roRewriteChecksTheCardKey() {
		format("1234");
		CardTitleDlg t = open("ｶｰﾄﾞﾀｲﾄﾙ", CardTitleDlg.class);
		// 0000 is a wrong card key and uses one try; 1234 then succeeds and restores the tries.
		Gui.click(t, "RO\uff98\uff97\uff72\uff84");
		Gui.answer("0000");
		assertEquals(WRONG, Gui.answer(null));
		Gui.click(t, "RO\uff98\uff97\uff72\uff84");
		Gui.answer("1234");
		assertEquals("成功!", Gui.answer(null));
		Gui.quit(t);
		CSPDlg c = open("CSP", CSPDlg.class);
		Gui.click(c, "RO\uff98\uff97\uff72\uff84");
		Gui.answer("1234");
		assertEquals("成功!", Gui.answer(null));
		Gui.quit(c);
	}

	@Test
	void certificateImportAndView() throws Exception {
		format("1234");
		CSPDlg d = open("CSP", CSPDlg.class);
		Gui.click(d, "証明書表示");
		assertEquals("証明書はありません", Gui.answer(null));

		Gui.click(d, "インポート");
		JFileChooser fc = Gui.showing(JFileChooser.class);
		// The chooser is modal, so the file is chosen and approved on the event thread.
		SwingUtilities.invokeLater(() -> {
			fc.setSelectedFile(p12);
			fc.approveSelection();
		});
		assertEquals("PKCS#12 パスワード", Gui.answer("secret"));
		// iCanal is the user PIN that a new format sets, as userPinChange shows.
		assertEquals("ICカードのPIN", Gui.answer("iCanal"));
		assertEquals("成功!", Gui.answer(null));

		KeyStore ks = KeyStore.getInstance("pkcs12");
		ks.load(new FileInputStream(p12), "secret".toCharArray());
		byte[] encoded = ((X509Certificate) ks.getCertificate("user")).getEncoded();
		assertTrue(encoded.length > 512, "the certificate takes two blocks on the card");
		// 20 digest bytes at three characters each make 60; substring(1) drops the leading space,
		// leaving 59.
		StringBuilder sha1 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(encoded))
			sha1.append(String.format(" %02x", b));
		Gui.click(d, "証明書表示");
		String view = Gui.answer(null);
		assertTrue(view.startsWith("発行元(Issuer)\nCN=myuOpen Test\n発行先(Subject)\nCN=myuOpen Test\n"), view);
		// 59 characters of hash wrap after the 48th.
		assertTrue(view.contains(sha1.substring(1, 49) + "\n" + sha1.substring(49) + "\n"), view);
		Gui.quit(d);
		Gui.until("the dialog to close", () -> myuOpenMain.CPDialog == null);
	}

	static String pinChange(CSPDlg d, String old, String pin) {
		Gui.click(d, "PIN変更");
		assertEquals("現在のPIN", Gui.answer(old));
		assertEquals("新しいPIN", Gui.answer(pin));
		return Gui.answer(null);
	}

	@Test
	void userPinChange() {
		format("1234");
		CSPDlg d = open("CSP", CSPDlg.class);
		assertEquals("成功!", pinChange(d, "iCanal", "abcd"));
		assertEquals(WRONG, pinChange(d, "iCanal", "efgh"));
		Gui.quit(d);
	}

	@Test
	void unblockWithTheAdminKeyOfTheFormat() {
		String key = format("1234");
		CSPDlg d = open("CSP", CSPDlg.class);
		// Tries go 3, 2, 1; the third wrong PIN leaves 0, reported as blocked, and a fourth is
		// refused without counting.
		String[] tries = {WRONG, "PINが誤りです　　残り1回", "カードがブロック状態です", "カードがブロック状態です"};
		for (String t : tries) assertEquals(t, pinChange(d, "xxxx", "abcd"));
		// The key is typed in lowercase, and the unblock still succeeds.
		type(d, key.toLowerCase());
		Gui.click(d, "\uff8c\uff9e\uff9b\uff6f\uff78解除");
		assertEquals("成功!", Gui.answer(null));
		// The PIN is back to iCanal.
		assertEquals("成功!", pinChange(d, "iCanal", "abcd"));
		Gui.quit(d);
	}

	@Test
	void unblockRefusesABadKey() {
		format("1234");
		CSPDlg d = open("CSP", CSPDlg.class);
		// First a non-hex G, then only 8 bytes, then 24 well-formed bytes that are not the admin
		// key, which the card refuses in external authentication with 6300.
		String[][] cases = {
				{"0123 4567 89AB CDEF 0123 4567 89AB CDEF 0123 4567 89AB CDEG", "不正な文字が含まれています"},
				{"0123 4567 89AB CDEF", "ブロック解除の鍵は24バイトの16進数です"},
				{"0123 4567 89AB CDEF 0123 4567 89AB CDEF 0123 4567 89AB CDEF", "エラー 6300"}};
		for (String[] c : cases) {
			type(d, c[0]);
			Gui.click(d, "\uff8c\uff9e\uff9b\uff6f\uff78解除");
			assertEquals(c[1], Gui.answer(null));
		}
		Gui.quit(d);
	}
}
