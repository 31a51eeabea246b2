/*
 * Dialog that formats the smart card held in myuOpenMain.CArd with a newly generated 24-byte key,
 * then shows that key in hex. Pressing the format button asks for the current card key. It then
 * calls ICIFmc8k.GenerateDesKey and ICFormat, passing the state of the read-only check box. A
 * failure shows RC.GetMessage() or the exception text and disposes the dialog. A success writes
 * the key into the text field and leaves the dialog open. Closing the window disconnects the
 * shared card and clears myuOpenMain.FMDialog, so disposing the dialog also releases the card.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class FormatDlg extends JDialog {

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JLabel jLabelTitle = null;
	private JButton jButtonOK = null;
	private JButton jButtonCancel = null;
	private JLabel jLabelSP = null;
	private JCheckBox jCheckBoxReadOnly = null;
	private JLabel jLabelVSP2 = null;
	private JTextField jTextFieldAdminKey = null;

	/**
	 * @param owner
	 */
	public FormatDlg(Frame owner, boolean modal) {
		super(owner, modal);
		initialize();
	}
	
	/**
	 * Runs after the normal window handling. On WINDOW_CLOSED, which dispose() produces, the card
	 * is disconnected with disconnect(false), so it is not reset, and any exception from that call
	 * is ignored. The static dialog reference is then cleared.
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
			myuOpenMain.FMDialog = null;
		}
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
        this.setSize(450, 170);
        this.setTitle("myuOpen");
        this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Builds the panel once. FlowLayout places components in the order they are added and
		// wraps when a row is full, so the blank labels act as spacers. jLabelSP separates the two
		// buttons, and the 360-wide jLabelVSP2 cannot fit beside them in the 450-wide window,
		// which pushes the check box onto a later row.
		if (jContentPane == null) {
			jLabelVSP2 = new JLabel();
			jLabelVSP2.setText("");
			jLabelVSP2.setPreferredSize(new Dimension(360, 4));
			jLabelSP = new JLabel();
			jLabelSP.setText("");
			jLabelSP.setPreferredSize(new Dimension(110, 26));
			jLabelTitle = new JLabel();
			jLabelTitle.setText("BaseCSP 管理者鍵");
			jLabelTitle.setPreferredSize(new Dimension(360, 25));
			jContentPane = new JPanel();
			jContentPane.setLayout(new FlowLayout());
			jContentPane.add(getJButtonOK(), null);
			jContentPane.add(jLabelSP, null);
			jContentPane.add(getJButtonCancel(), null);
			jContentPane.add(jLabelVSP2, null);
			jContentPane.add(getJCheckBoxReadOnly(), null);
			jContentPane.add(jLabelTitle, null);
			jContentPane.add(getJTextFieldAdminKey(), null);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jButtonOK
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonOK() {
		if (jButtonOK == null) {
			jButtonOK = new JButton();
			jButtonOK.setPreferredSize(new Dimension(120, 26));
			jButtonOK.setText("フォーマット");
			jButtonOK.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
		    		// The content pane is the parent for every message below and for the wait
		    		// cursor.
		    		Component p = jButtonOK.getParent();

	    			JPasswordField	pw = new JPasswordField();

					pw.enableInputMethods(true);
					
					// Any answer other than OK, including closing the prompt, abandons the format
					// before the card is touched.
					if(JOptionPane.showConfirmDialog(p, pw, "カード鍵", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
					
					char[] oldpw = pw.getPassword();
					// An empty card key is rejected with a warning before any card access.
					if(oldpw.length == 0){
			    	    JOptionPane.showMessageDialog(p, "カード鍵が入力されていません", "myuOpen", JOptionPane.WARNING_MESSAGE);
			    	    return;
					}
					// Receives the new key: GenerateDesKey fills these 24 bytes in place, the same
					// array goes to ICFormat, and it is printed afterwards.
					byte[] mdes = new byte[24];
					
					boolean readOnly = jCheckBoxReadOnly.isSelected();
					// The wait cursor stays while the card is in use; each exit below restores the
					// default cursor before its message dialog blocks.
					p.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					try {
						ICIF icif = new ICIFmc8k();
						
						icif.GenerateDesKey(mdes);
				    	if(!icif.ICFormat(myuOpenMain.CArd, new String(oldpw), mdes, readOnly)) {
				    		p.setCursor(Cursor.getDefaultCursor());
				    	    JOptionPane.showMessageDialog(p, RC.GetMessage(), "myuOpen", JOptionPane.WARNING_MESSAGE);
				    	    // On a false result the dialog is disposed, which through
				    	    // processWindowEvent also disconnects the card; the exception path
				    	    // below does the same.
				    	    myuOpenMain.FMDialog.dispose();
				    	    return;
				    	}
					}
			    	catch (Exception ee) {
			    		p.setCursor(Cursor.getDefaultCursor());
			    	    JOptionPane.showMessageDialog(p, ee.toString(), "myuOpen", JOptionPane.ERROR_MESSAGE);
			    	    myuOpenMain.FMDialog.dispose();
			    	    return;
					}
					
					// Prints the 24 key bytes as 12 space-separated groups of four uppercase hex
					// digits. %02X prints a negative byte as its unsigned value, so bytes 0x1A and
					// (byte)0xFF give the group 1AFF.
					jTextFieldAdminKey.setText(String.format("%02X%02X %02X%02X %02X%02X %02X%02X %02X%02X %02X%02X %02X%02X %02X%02X %02X%02X %02X%02X %02X%02X %02X%02X", 
			                mdes[0], mdes[1], mdes[2], mdes[3], mdes[4], mdes[5], mdes[6], mdes[7], mdes[8], mdes[9], mdes[10], mdes[11],
			                mdes[12], mdes[13], mdes[14], mdes[15], mdes[16], mdes[17], mdes[18], mdes[19], mdes[20], mdes[21], mdes[22], mdes[23]));
					jTextFieldAdminKey.enableInputMethods(false);
					
			    	p.setCursor(Cursor.getDefaultCursor());
		    	    JOptionPane.showMessageDialog(p, "成功!", "myuOpen", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
		return jButtonOK;
	}

	/**
	 * This method initializes jButtonCancel
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonCancel() {
		// Only disposes the dialog; the card disconnect then happens in processWindowEvent.
		if (jButtonCancel == null) {
			jButtonCancel = new JButton();
			jButtonCancel.setPreferredSize(new Dimension(120, 26));
			jButtonCancel.setText("終了");
			jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
	    	    	myuOpenMain.FMDialog.dispose();
				}
			});
		}
		return jButtonCancel;
	}

	/**
	 * This method initializes jCheckBoxReadOnly
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getJCheckBoxReadOnly() {
		// The second size and text calls replace the first, so the box is 200 wide and shows the
		// later label.
		if (jCheckBoxReadOnly == null) {
			jCheckBoxReadOnly = new JCheckBox();
			jCheckBoxReadOnly.setPreferredSize(new Dimension(260, 26));
			jCheckBoxReadOnly.setText("リードオンリー化");
			jCheckBoxReadOnly.setPreferredSize(new Dimension(200, 26));
			jCheckBoxReadOnly.setText("Read Only フォーマット");
		}
		return jCheckBoxReadOnly;
	}

	/**
	 * This method initializes jTextFieldAdminKey
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextFieldAdminKey() {
		// Empty until a format succeeds; each success overwrites it, so only the last key
		// generated in this dialog is shown.
		if (jTextFieldAdminKey == null) {
			jTextFieldAdminKey = new JTextField();
			jTextFieldAdminKey.setPreferredSize(new Dimension(420, 26));
			jTextFieldAdminKey.setEnabled(true);
			jTextFieldAdminKey.setBackground(new Color(238, 238, 238));
			jTextFieldAdminKey.setFont(new Font("Dialog", Font.PLAIN, 10));
			jTextFieldAdminKey.setEditable(true);
		}
		return jTextFieldAdminKey;
	}

}  //  @jve:decl-index=0:visual-constraint="-10,-10"
