/*
 * Builds the main window: a 300 by 230 frame whose content pane holds five buttons and three
 * labels in a centered flow layout. The constructor calls initialize, which builds the pane
 * through lazy getters that each create their component on first call and return the same instance
 * afterwards. Four buttons pass their parent panel to a dialog-opening static method of
 * myuOpenMain and then set that panel's cursor back to the default. The quit button disposes the
 * frame stored in myuOpenMain.MFrame.
 */
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class myuMainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until getJContentPane first builds it; that getter is reached only through
	 * initialize.
	 */
	private JPanel jContentPane = null;
	private JButton jButtonCardKeyChange = null;
	private JButton jButtonQuit = null;
	private JButton jButtonFormat = null;
	private JButton jButtonCardTitle = null;
	private JButton jButtonCSP = null;
	private JLabel jLabelIcon = null;
	private JLabel jLabelVersion = null;
	private JLabel jLabelmyuOpen = null;
	private JLabel jLabelSP = null;
	/**
	 * This method initializes jButtonCardKeyChange
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonCardKeyChange() {
		if (jButtonCardKeyChange == null) {
			jButtonCardKeyChange = new JButton();
			jButtonCardKeyChange.setPreferredSize(new Dimension(120, 26));
			jButtonCardKeyChange.setText("カード鍵変更");
			jButtonCardKeyChange.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The parent is the content pane; the dialog is opened against it and its
					// cursor is reset afterwards.
					Component cp = jButtonCardKeyChange.getParent();
					myuOpenMain.Open_KCDialog(cp);
					// Runs after Open_KCDialog returns, so whatever cursor the panel has at that
					// point, such as a wait cursor, is replaced by the default.
					cp.setCursor(Cursor.getDefaultCursor());
				}
			});
		}
		return jButtonCardKeyChange;
	}
	/**
	 * This method initializes jButtonQuit
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonQuit() {
		if (jButtonQuit == null) {
			jButtonQuit = new JButton();
			jButtonQuit.setPreferredSize(new Dimension(120, 26));
			jButtonQuit.setText("終了");
			jButtonQuit.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Disposes the frame held in the static myuOpenMain.MFrame rather than this
					// directly; they are the same window only if the caller stored this frame
					// there.
					myuOpenMain.MFrame.dispose();
				}
			});
		}
		return jButtonQuit;
	}
	/**
	 * This method initializes jButtonFormat
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonFormat() {
		if (jButtonFormat == null) {
			jButtonFormat = new JButton();
			jButtonFormat.setPreferredSize(new Dimension(120, 26));
			jButtonFormat.setText("フォーマット");
			jButtonFormat.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Same pattern as the card key button: open the dialog against the parent,
					// then restore its default cursor.
					Component cp = jButtonFormat.getParent();
					myuOpenMain.Open_FMDialog(cp);
					cp.setCursor(Cursor.getDefaultCursor());
				}
			});
		}
		return jButtonFormat;
	}
	/**
	 * This method initializes jButtonCardTitle
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonCardTitle() {
		if (jButtonCardTitle == null) {
			jButtonCardTitle = new JButton();
			jButtonCardTitle.setPreferredSize(new Dimension(120, 26));
			jButtonCardTitle.setText("ｶｰﾄﾞﾀｲﾄﾙ");
			jButtonCardTitle.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Component cp = jButtonCardTitle.getParent();
					myuOpenMain.Open_CTDialog(cp);
					cp.setCursor(Cursor.getDefaultCursor());
				}
			});
		}
		return jButtonCardTitle;
	}
	/**
	 * This method initializes jButtonCSP
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonCSP() {
		if (jButtonCSP == null) {
			jButtonCSP = new JButton();
			jButtonCSP.setPreferredSize(new Dimension(120, 26));
			jButtonCSP.setText("CSP");
			jButtonCSP.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Component cp = jButtonCSP.getParent();
					myuOpenMain.Open_CPDialog(cp);
					cp.setCursor(Cursor.getDefaultCursor());
				}
			});
		}
		return jButtonCSP;
	}

	/**
	 * This is the default constructor
	 */
	public myuMainFrame() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
        // At this width two 120-pixel components fit on one flow row but three do not, which gives
        // the two-column arrangement built in getJContentPane.
        this.setSize(300, 230);
        this.setContentPane(getJContentPane());
        this.setTitle("myuOpen");
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jLabelSP = new JLabel();
			jLabelSP.setText("");
			// Empty label used as a spacer: at 280 pixels wide it cannot share a row, so it forces
			// a 4-pixel-high break after the first button pair.
			jLabelSP.setPreferredSize(new Dimension(280, 4));
			jLabelmyuOpen = new JLabel();
			jLabelmyuOpen.setText("myuOpen");
			jLabelmyuOpen.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelmyuOpen.setPreferredSize(new Dimension(120, 48));
			jLabelVersion = new JLabel();
			jLabelVersion.setText("Ver 2.1.0.1");
			jLabelVersion.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelVersion.setPreferredSize(new Dimension(120, 48));
			jLabelIcon = new JLabel();
			jLabelIcon.setText("");
			// Icon image is loaded from the root of the classpath through this class.
			jLabelIcon.setIcon(new ImageIcon(getClass().getResource("/myuOpen.png")));
			jLabelIcon.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelIcon.setPreferredSize(new Dimension(120, 48));
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.CENTER);
			jContentPane = new JPanel();
			jContentPane.setLayout(flowLayout);
			// The order of adding decides the layout: two per row gives card key change and quit,
			// the spacer, format and the name label, card title and the icon, CSP and the version
			// label.
			jContentPane.add(getJButtonCardKeyChange(), null);
			jContentPane.add(getJButtonQuit(), null);
			jContentPane.add(jLabelSP, null);
			jContentPane.add(getJButtonFormat(), null);
			jContentPane.add(jLabelmyuOpen, null);
			jContentPane.add(getJButtonCardTitle(), null);
			jContentPane.add(jLabelIcon, null);
			jContentPane.add(getJButtonCSP(), null);
			jContentPane.add(jLabelVersion, null);
		}
		return jContentPane;
	}
}
