import java.awt.Component;
import java.awt.Cursor;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * The program's start. Holds the main window, the open dialog of each kind and the card that the
 * open dialog works on; the dialogs are modal, so they share the one CArd.
 */
public class myuOpenMain {

	static Card CArd = null;
	static myuMainFrame MFrame = null;
	static KeyChangeDlg KCDialog = null;
	static FormatDlg FMDialog = null;
	static CardTitleDlg CTDialog = null;
	static CSPDlg CPDialog = null;

	public static void main(String[] args) {
		MFrame = new myuMainFrame();
		// The close box disposes the window as 終了 does, and the program ends with it.
		MFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		MFrame.setVisible(true);
	}

/**
 * ICカードに接続します。カードのない時と失敗した時はメッセージを出して false を返します
 *
 * @parm cp 親コンポーネント
 */
	private static boolean Connect(Component cp){
		cp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			List<CardTerminal> list = TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT);
			if(list.isEmpty()){
				cp.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(cp,"ICカードが見つかりません","myuOpen",JOptionPane.WARNING_MESSAGE);
				return false;
			}
			CArd = list.get(0).connect("*");
		} catch (Exception e) {
			e.printStackTrace();
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,e.toString(),"myuOpen",JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * The close box disposes the dialog as its 終了 button does, so its WINDOW_CLOSED handler
	 * disconnects the card. Returns when the modal dialog is closed.
	 */
	private static void Show(Component cp, JDialog dlg){
		dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		cp.setCursor(Cursor.getDefaultCursor());
		dlg.setVisible(true);
	}

	static void Open_KCDialog(Component cp){
		if(!Connect(cp)) return;
		KCDialog = new KeyChangeDlg(MFrame, true);
		Show(cp, KCDialog);
	}

	static void Open_FMDialog(Component cp){
		if(!Connect(cp)) return;
		FMDialog = new FormatDlg(MFrame, true);
		Show(cp, FMDialog);
	}

	static void Open_CTDialog(Component cp){
		byte title[];

		if(!Connect(cp)) return;
		try {
			title = new ICIFmc8k().ICTitle(CArd, null, true);
			// A failed read shows RC's message in place of the dialog.
			if(title==null){
				cp.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(cp,RC.GetMessage(),"myuOpen",JOptionPane.WARNING_MESSAGE);
				CArd.disconnect(false);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,e.toString(),"myuOpen",JOptionPane.ERROR_MESSAGE);
			return;
		}
		CTDialog = new CardTitleDlg(MFrame, true);
		CTDialog.SetTitle(title);
		Show(cp, CTDialog);
	}

	static void Open_CPDialog(Component cp){
		if(!Connect(cp)) return;
		CPDialog = new CSPDlg(MFrame, true);
		Show(cp, CPDialog);
	}
}
