/*
 * Shows a dialog that reads and writes a 72-byte card title and runs a rewrite keyed by a card
 * key, all against myuOpenMain.CArd through new ICIFmc8k instances. SetTitle decodes a 72-byte
 * block into the text field. The apply button encodes the field back into 72 bytes in the same two
 * formats: UTF-16LE text ended by a zero pair, or exactly 48 uppercase hex digits in ASCII.
 * Closing the window disconnects the card and clears myuOpenMain.CTDialog, which the quit button
 * disposes.
 */
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class CardTitleDlg extends JDialog {

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JLabel jLabelTitle = null;
	private JButton jButtonSet = null;
	private JLabel jLabelSp = null;
	private JButton jButtonQuit = null;
	private JLabel jLabelSp2 = null;
	private JTextField jTextFieldCardTitle = null;
	private JButton jButtonRORewrite = null;
	private JLabel jLabelSp3 = null;

	/**
	 * Fills the title field from a 72-byte block, and any other length leaves the field unchanged.
	 * It must be called after construction, since initialize creates the field. The first pass
	 * counts bytes in '0'-'9' and 'A'-'F' up to the first zero byte; exactly 48 of them selects
	 * ASCII, and anything else is read as UTF-16LE.
	 */
	public void SetTitle(byte data[]) {
		int len;

		if (data.length != 72)
			return;

		int i;
		int cnt = 0;
		for (i = 0; i < 72; i++) {
			if (data[i] == 0)
				break;
			if ((data[i] >= 0x30) && (data[i] <= 0x39))
				cnt++;
			if ((data[i] >= 0x41) && (data[i] <= 0x46))
				cnt++;
		}
		// Example: 48 uppercase hex digits followed by 24 zeros stops at i = 48 with cnt = 48, so
		// those 48 bytes are shown as ASCII. Only the count is tested, so other bytes may sit
		// among the digits, and lowercase a-f is not counted.
		if (cnt == 48) { // アスキー
			len = i;
			byte buf[] = new byte[len];
			for (i = 0; i < len; i++)
				buf[i] = data[i];
			try {
				jTextFieldCardTitle.setText(new String(buf, "US-ASCII"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		// The pair test at even offsets means a single zero byte inside a character does not end
		// the text, and len counts two-byte units up to 36. Example: 41 00 42 00 00 00 gives len =
		// 2 and the text AB (there cnt was 1, since data[1] is zero). A title filling all 36 units
		// needs no terminator.
		for (i = 0; i < 36; i++) {
			if (data[i * 2] == 0 && data[i * 2 + 1] == 0)
				break;
		}
		len = i;
		byte buf[] = new byte[len * 2];
		for (i = 0; i < len; i++) {
			buf[i * 2] = data[i * 2];
			buf[i * 2 + 1] = data[i * 2 + 1];
		}
		try {
			jTextFieldCardTitle.setText(new String(buf, "UTF-16LE"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public CardTitleDlg(Frame pf, boolean b) {
		super(pf, b);
		initialize();
	}

	/**
	 * As in CSPDlg, cleanup runs after normal handling, and a failed disconnect is ignored so
	 * myuOpenMain.CTDialog is still cleared.
	 */
	protected void processWindowEvent(java.awt.event.WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSED) {
			if (myuOpenMain.CArd != null)
				try {
					myuOpenMain.CArd.disconnect(false);
				} catch (Exception e1) {
				}
			myuOpenMain.CTDialog = null;
		}
	}

	private void initialize() {
		// 460 by 110 gives room for the title label with three buttons and spacers on the first
		// row and the text field below.
		this.setSize(460, 110);
		this.setTitle("myuOpen");
		this.setContentPane(getJContentPane());
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jLabelSp3 = new JLabel();
			jLabelSp3.setText("");
			jLabelSp3.setPreferredSize(new Dimension(10, 26));
			jLabelSp2 = new JLabel();
			jLabelSp2.setText("");
			jLabelSp2.setPreferredSize(new Dimension(310, 6));
			jLabelSp = new JLabel();
			jLabelSp.setText("");
			jLabelSp.setPreferredSize(new Dimension(10, 26));
			jLabelTitle = new JLabel();
			jLabelTitle.setText("カードタイトル");
			jLabelTitle.setPreferredSize(new Dimension(120, 26));
			jContentPane = new JPanel();
			jContentPane.setLayout(new FlowLayout());
			jContentPane.add(jLabelTitle, null);
			jContentPane.add(getJButtonSet(), null);
			jContentPane.add(jLabelSp, null);
			jContentPane.add(getJButtonRORewrite(), null);
			jContentPane.add(jLabelSp3, null);
			jContentPane.add(getJButtonQuit(), null);
			// The 310-by-6 spacer cannot follow the buttons, so it wraps to a row of its own and
			// adds a 6-pixel gap; the 400-wide field cannot share that row and starts the next
			// one.
			jContentPane.add(jLabelSp2, null);
			jContentPane.add(getJTextFieldCardTitle(), null);
		}
		return jContentPane;
	}

	private JButton getJButtonSet() {
		if (jButtonSet == null) {
			jButtonSet = new JButton();
			jButtonSet.setPreferredSize(new Dimension(85, 26));
			jButtonSet.setText("適用");
			jButtonSet.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Component parent = jButtonSet.getParent();
					// The wait cursor stays until a branch below restores it, and each branch does
					// so before its modal message, since that message blocks until dismissed.
					parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					try {
						ICIF icif = new ICIFmc8k();
						// UTF-16LE uses two bytes per character here, so titles of up to 36
						// characters fit in 72 bytes. Longer text is accepted only as ASCII with
						// exactly 48 characters in '0'-'9' or 'A'-'F'; a 48-digit string is 96
						// bytes in UTF-16LE but 48 in ASCII.
						byte[] name = jTextFieldCardTitle.getText().getBytes(
								"UTF-16LE");
						if (name.length > 72) { //カードタイトルが長すぎる
							name = jTextFieldCardTitle.getText().getBytes(
									"US-ASCII");

							//16進数チェック
							int cnt = 0;
							for (int i = 0; i < name.length; i++) {
								if ((name[i] >= 0x30) && (name[i] <= 0x39))
									cnt++;
								if ((name[i] >= 0x41) && (name[i] <= 0x46))
									cnt++;
							}
							if (cnt != 48) {
								parent.setCursor(Cursor.getDefaultCursor());
								JOptionPane.showMessageDialog(parent, "長すぎます",
										"myuOpen", JOptionPane.WARNING_MESSAGE);
								return;
							}
						}
						// Copies the encoded bytes and zero-fills the rest, which gives SetTitle
						// its terminator: a 10-character title becomes 20 bytes plus 52 zeros.
						// Bytes beyond index 71 are not copied.
						byte[] title = new byte[72];
						for (int i = 0; i < 72; i++) { //必要な時だけ0埋め
							if (i < name.length)
								title[i] = name[i];
							else
								title[i] = 0;
						}
						// A non-null result from ICTitle counts as success, with false passed as
						// the last argument.
						if (icif.ICTitle(myuOpenMain.CArd, title, false) != null) {
							parent.setCursor(Cursor.getDefaultCursor());
							JOptionPane.showMessageDialog(parent, "成功!",
									"myuOpen",
									JOptionPane.INFORMATION_MESSAGE);
						} else {
							parent.setCursor(Cursor.getDefaultCursor());
							JOptionPane.showMessageDialog(parent, RC
									.GetMessage(), "myuOpen",
									JOptionPane.WARNING_MESSAGE);
						}
					} catch (Exception e1) {
						parent.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(parent, e1.toString(), "myuOpen",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		}
		return jButtonSet;
	}

	private JButton getJButtonQuit() {
		if (jButtonQuit == null) {
			jButtonQuit = new JButton();
			jButtonQuit.setPreferredSize(new Dimension(85, 26));
			jButtonQuit.setText("終了");
			jButtonQuit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Depends on myuOpenMain.CTDialog referring to this dialog, and disposal leads
					// to the WINDOW_CLOSED cleanup above.
					myuOpenMain.CTDialog.dispose();
				}
			});
		}
		return jButtonQuit;
	}

	private JTextField getJTextFieldCardTitle() {
		if (jTextFieldCardTitle == null) {
			jTextFieldCardTitle = new JTextField();
			jTextFieldCardTitle.setPreferredSize(new Dimension(400, 26));
			// Input methods are enabled so non-ASCII titles can be typed, and the UTF-16LE
			// encoding can hold them.
			jTextFieldCardTitle.enableInputMethods(true);
		}
		return jTextFieldCardTitle;
	}

	private JButton getJButtonRORewrite() {
		if (jButtonRORewrite == null) {
			jButtonRORewrite = new JButton();
			jButtonRORewrite.setPreferredSize(new Dimension(85, 26));
			jButtonRORewrite.setText("RO\uff98\uff97\uff72\uff84");
			jButtonRORewrite.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Component parent = jButtonRORewrite.getParent();
					// The card key is typed into a password field shown inside a confirm dialog,
					// and any result other than OK, including closing it, ends with no message.
					JPasswordField passwordField = new JPasswordField();
					passwordField.enableInputMethods(true);
					int result = JOptionPane.showConfirmDialog(parent,
							passwordField, "カード鍵",
							JOptionPane.OK_CANCEL_OPTION);
					if (result != JOptionPane.OK_OPTION)
						return;

					// An empty key is refused with a warning before any ICIFmc8k call is made.
					char cardkey[] = passwordField.getPassword();
					if (cardkey.length == 0) {
						JOptionPane.showMessageDialog(parent,
								"カード鍵が入力されていません", "myuOpen",
								JOptionPane.WARNING_MESSAGE);
						return;
					}

					try {
						parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						// A false result from ICRewrite shows a warning and returns; every exit
						// path restores the default cursor before its blocking message dialog.
						if (!new ICIFmc8k().ICRewrite(myuOpenMain.CArd, new String(cardkey))) {
							parent.setCursor(Cursor.getDefaultCursor());
							JOptionPane.showMessageDialog(parent, RC
									.GetMessage(), "myuOpen",
									JOptionPane.WARNING_MESSAGE);
							return;
						}
					} catch (Exception e1) {
						parent.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(parent, e1.toString(), "myuOpen",
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Reached only when ICRewrite returned true without throwing.
					parent.setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(parent, "成功!", "myuOpen",
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
		return jButtonRORewrite;
	}

}
