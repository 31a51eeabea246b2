/*
 * Dialog that changes the card key of the card in myuOpenMain.CArd. The change button checks the
 * three password fields in order: the old key is present, both new entries are present, and the
 * new entries are equal. Only then does it call ICIFmc8k.ICChangeCardKey. A false result shows
 * RC.GetMessage() and an exception shows its text; in both cases the dialog stays open for another
 * try. Closing the window disconnects the shared card and clears myuOpenMain.KCDialog.
 */
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class KeyChangeDlg extends JDialog {

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JButton jButtonQuit = null;
	private JLabel jLabelBefore = null;
	private JLabel jLabelAfter1 = null;
	private JPasswordField jPasswordFieldBefore = null;
	private JPasswordField jPasswordFieldAfter1 = null;
	private JPasswordField jPasswordFieldAfter2 = null;
	private JLabel jLabelTitle = null;
	private JLabel jLabelSep = null;
	private JButton jButtonChange = null;
	private JLabel jLabelSp = null;

	/**
	 * @param owner
	 */
	public KeyChangeDlg(Frame owner, boolean modal) {
		super(owner, modal);
		initialize();
	}
	
	/**
	 * On WINDOW_CLOSED, which dispose() from the quit button produces, the card is disconnected
	 * without a reset and errors from that call are ignored. The static reference is then cleared.
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if(e.getID() == WindowEvent.WINDOW_CLOSED){
			if(myuOpenMain.CArd != null){
				try {
					myuOpenMain.CArd.disconnect(false);
				} catch (Exception ee) {
				}
			}
			myuOpenMain.KCDialog = null;
		}
	}

	/**
	 *  This method initializes this
	 *
	 */
	private void initialize() {
        this.setSize(300, 220);
        this.setTitle("myuOpen");
        this.setContentPane(getJContentPane());
	}

	/**
	 *  This method initializes jContentPane
	 *
	 * 	@return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Builds the panel once, in FlowLayout add order in a 300-wide window: first the title and
		// quit button, then the old-key row. The blank 280-wide jLabelSep cannot share a row, so
		// the new-key rows start below it. The 50-wide jLabelSp takes the place of a label, which
		// lines the confirmation field up under the first new-key field.
		if (jContentPane == null) {
			jLabelSp = new JLabel();
			jLabelSp.setText("");
			jLabelSp.setPreferredSize(new Dimension(50, 26));
			jLabelSep = new JLabel();
			jLabelSep.setText("");
			jLabelSep.setPreferredSize(new Dimension(280, 20));
			jLabelTitle = new JLabel();
			jLabelTitle.setText("カード鍵変更");
			jLabelTitle.setPreferredSize(new Dimension(160, 26));
			jLabelAfter1 = new JLabel();
			jLabelAfter1.setText("変更後");
			jLabelAfter1.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelAfter1.setHorizontalTextPosition(SwingConstants.CENTER);
			jLabelAfter1.setPreferredSize(new Dimension(50, 26));
			jLabelBefore = new JLabel();
			jLabelBefore.setText("変更前");
			jLabelBefore.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelBefore.setHorizontalTextPosition(SwingConstants.CENTER);
			jLabelBefore.setPreferredSize(new Dimension(50, 26));
			jContentPane = new JPanel();
			jContentPane.setLayout(new FlowLayout());
			jContentPane.add(jLabelTitle, null);
			jContentPane.add(getJButtonQuit(), null);
			jContentPane.add(jLabelBefore, null);
			jContentPane.add(getJPasswordFieldBefore(), null);
			jContentPane.add(jLabelSep, null);
			jContentPane.add(jLabelAfter1, null);
			jContentPane.add(getJPasswordFieldAfter1(), null);
			jContentPane.add(jLabelSp, null);
			jContentPane.add(getJPasswordFieldAfter2(), null);
			jContentPane.add(getJButtonChange(), null);
		}
		return jContentPane;
	}

	/**
	 *  This method initializes jButtonQuit
	 *
	 * 	@return javax.swing.JButton
	 */
	private JButton getJButtonQuit() {
		if (jButtonQuit == null) {
			jButtonQuit = new JButton();
			jButtonQuit.setPreferredSize(new Dimension(80, 26));
			jButtonQuit.setText("終了");
			jButtonQuit.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
	    	    	// Disposes the dialog stored in myuOpenMain.KCDialog; the card disconnect
	    	    	// follows from processWindowEvent.
	    	    	myuOpenMain.KCDialog.dispose();
				}
			});
		}
		return jButtonQuit;
	}

	/**
	 *  This method initializes jPasswordFieldBefore
	 *
	 * 	@return javax.swing.JPasswordField
	 */
	private JPasswordField getJPasswordFieldBefore() {
		if (jPasswordFieldBefore == null) {
			jPasswordFieldBefore = new JPasswordField();
			jPasswordFieldBefore.setPreferredSize(new Dimension(200, 26));
			// JPasswordField turns input methods off by default; enabling them lets the key be
			// typed through an input method editor, and both new-key fields do the same.
			jPasswordFieldBefore.enableInputMethods(true);
		}
		return jPasswordFieldBefore;
	}

	/**
	 *  This method initializes jPasswordFieldAfter1
	 *
	 * 	@return javax.swing.JPasswordField
	 */
	private JPasswordField getJPasswordFieldAfter1() {
		if (jPasswordFieldAfter1 == null) {
			jPasswordFieldAfter1 = new JPasswordField();
			jPasswordFieldAfter1.setPreferredSize(new Dimension(200, 26));
			jPasswordFieldAfter1.enableInputMethods(true);
		}
		return jPasswordFieldAfter1;
	}

	/**
	 *  This method initializes jPasswordFieldAfter2
	 *
	 * 	@return javax.swing.JPasswordField
	 */
	private JPasswordField getJPasswordFieldAfter2() {
		if (jPasswordFieldAfter2 == null) {
			jPasswordFieldAfter2 = new JPasswordField();
			jPasswordFieldAfter2.setPreferredSize(new Dimension(200, 26));
			jPasswordFieldAfter2.enableInputMethods(true);
		}
		return jPasswordFieldAfter2;
	}

	/**
	 *  This method initializes jButtonChange
	 *
	 * 	@return javax.swing.JButton
	 */
	private JButton getJButtonChange() {
		if (jButtonChange == null) {
			jButtonChange = new JButton();
			jButtonChange.setPreferredSize(new Dimension(80, 26));
			jButtonChange.setText("変更");
			jButtonChange.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
		    		// The content pane is the parent for the messages and for the wait cursor.
		    		Component p = jButtonChange.getParent();

		    		// Each check warns and returns before the card is touched, in this order:
		    		// empty old key, either new entry empty, new entries different.
		    		char[] oldpw = jPasswordFieldBefore.getPassword();
			    	if(oldpw.length == 0){
			    	    JOptionPane.showMessageDialog(p, "変更前のカード鍵が入力されていません", "myuOpen", JOptionPane.WARNING_MESSAGE);
			    	    return;
			    	}
			    	
					char[] pw1 = jPasswordFieldAfter1.getPassword();
					char[] pw2 = jPasswordFieldAfter2.getPassword();
			    	if(pw1.length == 0 || pw2.length == 0){
			    	    JOptionPane.showMessageDialog(p, "変更後のカード鍵が入力されていません", "myuOpen", JOptionPane.WARNING_MESSAGE);
			    	    return;
			    	}
			    	String newpw = new String(pw1);
			    	// The comparison is exact, including case and spaces, so for example abc and
			    	// "abc " are rejected as a mismatch.
			    	if(!newpw.equals(new String(pw2))){
			    	    JOptionPane.showMessageDialog(p, "変更後のカード鍵が不一致です", "myuOpen", JOptionPane.WARNING_MESSAGE);
			    	    return;
			    	}

			    	String oldkey = new String(oldpw);
			    	
			    	// The wait cursor stays while the card is in use; each exit restores the
			    	// default cursor before its blocking message.
			    	p.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			    	try {
						ICIF icif = new ICIFmc8k();
				    	// Both keys reach the card as Strings. On a false result the reason comes
				    	// from RC, and all fields keep their contents for a retry.
				    	if(!icif.ICChangeCardKey(myuOpenMain.CArd, oldkey, newpw)) {
				    		p.setCursor(Cursor.getDefaultCursor());
				    	    JOptionPane.showMessageDialog(p, RC.GetMessage(), "myuOpen", JOptionPane.WARNING_MESSAGE);
				    	    return;
				    	}
			    	}
			    	catch (Exception ee) {
			    		// The exception is shown by its toString text; unlike the format dialog,
			    		// this dialog is not disposed here, so the card stays connected.
			    		p.setCursor(Cursor.getDefaultCursor());
			    	    JOptionPane.showMessageDialog(p, ee.toString(), "myuOpen", JOptionPane.ERROR_MESSAGE);
			    	    return;
					}
			    	// On success all three fields stay filled and the dialog stays open.
			    	p.setCursor(Cursor.getDefaultCursor());
		    	    JOptionPane.showMessageDialog(p, "成功!", "myuOpen", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
		return jButtonChange;
	}

}  //  @jve:decl-index=0:visual-constraint="10,10"
