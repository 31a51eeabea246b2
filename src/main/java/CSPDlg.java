/*
 * Builds a card-management dialog, modal when b is true, whose buttons pass work to static methods
 * of myuOpenIC and give the content pane as the parent component. Each control is made lazily by
 * its getter the first time getJContentPane asks for it. The order of the add calls sets the
 * FlowLayout reading order, with empty labels and thin dark panels serving as spacers and rules.
 * The dialog shares state with myuOpenMain: the quit button disposes whatever myuOpenMain.CPDialog
 * refers to, and closing the window disconnects myuOpenMain.CArd and clears that field.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CSPDlg extends JDialog {

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JButton jButtonView = null;
	private JLabel jLabelSp = null;
	private JButton jButtonQuit = null;
	private JLabel jLabelUserPIN = null;
	private JTextField jTextFieldDESkey = null;
	private Panel split_panel1 = null;
	private JButton jButtonUnblock = null;
	private JButton jButtonPinChange = null;
	private JLabel jLabelSP3 = null;
	private JLabel jLabelSP4 = null;
	private Panel split_panel2 = null;
	private JLabel jLabelPKCS12 = null;
	private JButton jButtonImport = null;
	private Panel split_panel3 = null;
	private JButton jButtonRORewrite = null;
	private JLabel jLabelSP5 = null;
	private JLabel jLabelSP6 = null;
	private JLabel jLabelSP7 = null;
	private JLabel jLabelSP8 = null;
	private JLabel jLabelSP9 = null;

	/**
	 * pf becomes the owner frame and b the modality flag given to JDialog, and initialize runs at
	 * once so the content pane exists before the dialog is shown.
	 */
	public CSPDlg(Frame pf, boolean b) {
		super(pf, b);
		initialize();
	}

	/**
	 * The superclass call runs first so normal window handling, including listener dispatch,
	 * happens before the cleanup. On WINDOW_CLOSED, which dispose() produces, the connection in
	 * myuOpenMain.CArd is disconnected with argument false, and any exception is discarded so that
	 * myuOpenMain.CPDialog is still reset to null.
	 */
	protected void processWindowEvent(java.awt.event.WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSED) {
			if (myuOpenMain.CArd != null)
				try {
					myuOpenMain.CArd.disconnect(false);
				} catch (Exception e1) {
				}
			myuOpenMain.CPDialog = null;
		}
	}

	private void initialize() {
		// 480 by 240 is the width the FlowLayout wraps against, and two of the 450-wide spacer
		// labels or 470-wide rules cannot share a row at this size, which is what splits the
		// controls into bands.
		this.setSize(480, 240);
		this.setTitle("myuOpen");
		this.setContentPane(getJContentPane());
	}

	private JPanel getJContentPane() {
		// Built only on the first call, and later calls return the same panel. The spacer labels
		// have empty text and matter only for their preferred sizes: the 450-by-10 ones fill a
		// whole row and add vertical gaps, while the 26-high ones pad horizontally between
		// buttons.
		if (jContentPane == null) {
			jLabelSP9 = new JLabel();
			jLabelSP9.setText("");
			jLabelSP9.setPreferredSize(new Dimension(450, 10));
			jLabelSP8 = new JLabel();
			jLabelSP8.setText("");
			jLabelSP8.setPreferredSize(new Dimension(450, 10));
			jLabelSP7 = new JLabel();
			jLabelSP7.setText("");
			jLabelSP7.setPreferredSize(new Dimension(450, 10));
			jLabelSP6 = new JLabel();
			jLabelSP6.setText("");
			jLabelSP6.setPreferredSize(new Dimension(100, 26));
			jLabelSP5 = new JLabel();
			jLabelSP5.setText("");
			jLabelSP5.setPreferredSize(new Dimension(40, 26));
			jLabelPKCS12 = new JLabel();
			jLabelPKCS12.setText("PKCS#12");
			jLabelPKCS12.setPreferredSize(new Dimension(70, 26));
			jLabelSP4 = new JLabel();
			jLabelSP4.setText("");
			jLabelSP4.setPreferredSize(new Dimension(200, 26));
			jLabelSP3 = new JLabel();
			jLabelSP3.setText("");
			jLabelSP3.setPreferredSize(new Dimension(10, 26));
			jLabelUserPIN = new JLabel();
			jLabelUserPIN.setText("User PIN");
			jLabelUserPIN.setForeground(new Color(51, 51, 51));
			jLabelUserPIN.setBackground(new Color(238, 238, 238));
			jLabelUserPIN.setPreferredSize(new Dimension(450, 18));
			jLabelSp = new JLabel();
			jLabelSp.setText("");
			jLabelSp.setPreferredSize(new Dimension(200, 26));
			jContentPane = new JPanel();
			// FlowLayout keeps each component at its preferred size and wraps when a row is full,
			// so the add order below is the on-screen order. The first row is the view button, a
			// 200-wide gap and quit: 100 + 200 + 100 = 400 pixels plus gaps, which fits inside
			// 480.
			jContentPane.setLayout(new FlowLayout());
			jContentPane.add(getJButtonView(), null);
			jContentPane.add(jLabelSp, null);
			jContentPane.add(getJButtonQuit(), null);
			jContentPane.add(jLabelSP7, null);
			// The bands that follow are a rule, the User PIN label and text field with the unblock
			// and PIN-change buttons, another rule, and then the PKCS#12 label and import button
			// sharing a row with a 1-pixel vertical divider and the RORewrite button.
			jContentPane.add(getSplit_panel1(), null);
			jContentPane.add(jLabelUserPIN, null);
			jContentPane.add(getJTextFieldDESkey(), null);
			jContentPane.add(getJButtonUnblock(), null);
			jContentPane.add(jLabelSP3, null);
			jContentPane.add(getJButtonPinChange(), null);
			jContentPane.add(jLabelSP4, null);
			jContentPane.add(jLabelSP8, null);
			jContentPane.add(getSplit_panel2(), null);
			jContentPane.add(jLabelSP9, null);
			jContentPane.add(jLabelPKCS12, null);
			jContentPane.add(getJButtonImport(), null);
			jContentPane.add(jLabelSP5, null);
			jContentPane.add(getSplit_panel3(), null);
			jContentPane.add(jLabelSP6, null);
			jContentPane.add(getJButtonRORewrite(), null);
		}
		return jContentPane;
	}

	/**
	 * Created once, and the handler gives myuOpenIC.View the button's parent, which is the content
	 * pane after the add in getJContentPane.
	 */
	private JButton getJButtonView() {
		if (jButtonView == null) {
			jButtonView = new JButton();
			jButtonView.setPreferredSize(new Dimension(100, 26));
			jButtonView.setText("証明書表示");
			jButtonView.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					myuOpenIC.View(jButtonView.getParent());
				}
			});
		}
		return jButtonView;
	}

	private JButton getJButtonQuit() {
		if (jButtonQuit == null) {
			jButtonQuit = new JButton();
			jButtonQuit.setPreferredSize(new Dimension(100, 26));
			jButtonQuit.setText("終了");
			jButtonQuit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Disposes the dialog that myuOpenMain.CPDialog refers to rather than this, so
					// it relies on that field pointing at this dialog; disposal then triggers the
					// WINDOW_CLOSED cleanup in processWindowEvent.
					myuOpenMain.CPDialog.dispose();
				}
			});
		}
		return jButtonQuit;
	}

	/**
	 * Takes the text typed under the User PIN label; it starts empty, and input methods are
	 * enabled so IME composition works in it.
	 */
	private JTextField getJTextFieldDESkey() {
		if (jTextFieldDESkey == null) {
			jTextFieldDESkey = new JTextField();
			jTextFieldDESkey.setPreferredSize(new Dimension(450, 26));
			jTextFieldDESkey.enableInputMethods(true);
		}
		return jTextFieldDESkey;
	}

	/**
	 * A 470-by-1 dark gray panel drawn as a horizontal rule between bands; no children are added
	 * to it.
	 */
	private Panel getSplit_panel1() {
		if (split_panel1 == null) {
			split_panel1 = new Panel();
			split_panel1.setLayout(new GridBagLayout());
			split_panel1.setBackground(Color.darkGray);
			split_panel1.setPreferredSize(new Dimension(470, 1));
		}
		return split_panel1;
	}

	private JButton getJButtonUnblock() {
		if (jButtonUnblock == null) {
			jButtonUnblock = new JButton();
			jButtonUnblock.setPreferredSize(new Dimension(100, 26));
			jButtonUnblock.setText("\uff8c\uff9e\uff9b\uff6f\uff78解除");
			jButtonUnblock.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The text field itself is passed, not its current text, so myuOpenIC.Unblock
					// receives the component along with the parent.
					myuOpenIC.Unblock(jButtonUnblock.getParent(),
							jTextFieldDESkey);
				}
			});
		}
		return jButtonUnblock;
	}

	private JButton getJButtonPinChange() {
		if (jButtonPinChange == null) {
			jButtonPinChange = new JButton();
			jButtonPinChange.setPreferredSize(new Dimension(100, 26));
			jButtonPinChange.setText("PIN変更");
			jButtonPinChange.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					myuOpenIC.PinChange(jButtonPinChange.getParent());
				}
			});
		}
		return jButtonPinChange;
	}

	/**
	 * Same shape as the first rule, separating the PIN band from the PKCS#12 band.
	 */
	private Panel getSplit_panel2() {
		if (split_panel2 == null) {
			split_panel2 = new Panel();
			split_panel2.setLayout(new GridBagLayout());
			split_panel2.setBackground(Color.darkGray);
			split_panel2.setPreferredSize(new Dimension(470, 1));
		}
		return split_panel2;
	}

	private JButton getJButtonImport() {
		if (jButtonImport == null) {
			jButtonImport = new JButton();
			jButtonImport.setPreferredSize(new Dimension(100, 26));
			jButtonImport.setText("インポート");
			jButtonImport.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					myuOpenIC.Import(jButtonImport.getParent());
				}
			});
		}
		return jButtonImport;
	}

	/**
	 * Unlike the other two rules, this one is 1 wide and 26 high, the height of a button, so it
	 * draws a vertical divider inside the import row.
	 */
	private Panel getSplit_panel3() {
		if (split_panel3 == null) {
			split_panel3 = new Panel();
			split_panel3.setLayout(new GridBagLayout());
			split_panel3.setBackground(Color.darkGray);
			split_panel3.setPreferredSize(new Dimension(1, 26));
		}
		return split_panel3;
	}

	/**
	 * As with the other buttons, the handler gives the content pane as parent to
	 * myuOpenIC.RORewrite.
	 */
	private JButton getJButtonRORewrite() {
		if (jButtonRORewrite == null) {
			jButtonRORewrite = new JButton();
			jButtonRORewrite.setPreferredSize(new Dimension(100, 26));
			jButtonRORewrite.setText("RO\uff98\uff97\uff72\uff84");
			jButtonRORewrite.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					myuOpenIC.RORewrite(jButtonRORewrite.getParent());
				}
			});
		}
		return jButtonRORewrite;
	}

}
