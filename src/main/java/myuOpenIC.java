/*
 * Static actions on the IC card held in myuOpenMain.CArd, each driven by Swing dialogs against a
 * parent component: showing the stored certificate with its hashes, importing an RSA key and
 * certificate from a PKCS#12 file, changing the PIN, unblocking the PIN with a hexadecimal code,
 * and rebuilding card data with the card key. Each action that needs input collects it first, sets
 * a wait cursor, then calls a new ICIFmc8k. A false or null result from that layer is reported
 * with RC.GetMessage(), an exception with its toString(). The cursor is set back to default before
 * each message dialog is shown.
 */
import java.awt.Component;
import java.awt.Cursor;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

class myuOpenIC {

/**
 * 証明書の内容を表示します
 *
 * @parm cp 親コンポーネント
 */
	static void View(Component cp){
		// Wait cursor on the parent during card access; each exit path below resets it to default
		// before showing its dialog.
		cp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		ICIF icif;
		byte EncodedCert[];

		try {
			icif = new ICIFmc8k();
			// A null result means the card layer reported failure, so its message comes from
			// RC.GetMessage(); the same pattern is used for each false return from ICIF below.
			EncodedCert = icif.ICGetCert(myuOpenMain.CArd);
			if(EncodedCert==null){
				cp.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(cp,RC.GetMessage(),"myuOpen",JOptionPane.WARNING_MESSAGE);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,e.toString(),"myuOpen",JOptionPane.ERROR_MESSAGE);
			return;
		}
		// An empty array means the card holds no certificate.
		if(EncodedCert.length==0){
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,"証明書はありません","myuOpen",JOptionPane.WARNING_MESSAGE);
			return;
		}else if(EncodedCert[0]!=0x30){
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,"圧縮形式の証明書のため表示できません","myuOpen",JOptionPane.WARNING_MESSAGE);
			return;
		}

		X509Certificate cert = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(EncodedCert));
			StringBuilder sb = new StringBuilder(1024);

			sb.append("発行元(Issuer)\n");
			sb.append(cert.getIssuerX500Principal().getName());
			sb.append("\n発行先(Subject)\n");
			sb.append(cert.getSubjectX500Principal().getName());
			sb.append("\nシリアル(16進数)\n");
			sb.append(cert.getSerialNumber().toString(16));
			sb.append("\n\n証明書のハッシュ値(SHA1)\n");
			int hash;
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(cert.getEncoded());
			byte[] digest = md.digest();
			// SHA-1 digests are 20 bytes. Each byte is made unsigned and printed as two lowercase
			// hex digits: -1 becomes 255 and prints ff, 10 prints 0a with the padding zero. Bytes
			// are joined by spaces, with none after the last.
			for(int i=0 ; i<20 ; i++){
				hash = digest[i];
				if(hash<0){
					hash+=256;
				}
				if(hash<16){
					sb.append("0");
				}
				sb.append(Integer.toHexString(hash));
				if(i!=19){
					sb.append(" ");
				}
			}

			sb.append("\n証明書のハッシュ値(MD5)\n");
			md = MessageDigest.getInstance("MD5");
			md.update(cert.getEncoded());
			digest = md.digest();
			// Same formatting for the 16-byte MD5 digest, with no space after byte 15.
			for(int i=0 ; i<16 ; i++){
				hash = digest[i];
				if(hash<0){
					hash+=256;
				}
				if(hash<16){
					sb.append("0");
				}
				sb.append(Integer.toHexString(hash));
				if(i!=15){
					sb.append(" ");
				}
			}

			sb.append("\n\n有効期間の開始　");
			sb.append(cert.getNotBefore().toString());
			sb.append("\n有効期間の終了　");
			sb.append(cert.getNotAfter().toString());

			// 1行48文字で折り返す
			String str = sb.toString();
			StringBuilder sb2 = new StringBuilder(1024);
			// j counts characters since the last newline; when it reaches width a newline is
			// inserted and the count restarts, so a 100-character line becomes lines of 48, 48 and
			// 4.
			int j=0;
			final int width = 48;
			for(int i=0 ; i<str.length() ; i++){
				final char chr = str.charAt(i);
				if(chr=='\n'){
					j=0;
				}else{
					j++;
				}
				sb2.append(chr);
				if(j==width){
					j=0;
					sb2.append('\n');
				}

			}
			str = sb2.toString();
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,str,"myuOpen",JOptionPane.INFORMATION_MESSAGE);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,e.toString(),"myuOpen",JOptionPane.ERROR_MESSAGE);
			return;
		}

	}

/**
 * ICカードに秘密鍵と証明書をインポートします
 *
 * @parm cp 親コンポーネント
 */
	static void Import(Component cp){
		int ChoiceResult;
	    KeyStore ks = null;
	    X509Certificate cert;
	    RSAPrivateKey key;

		/* pfx or p12 */
		JFileChooser fc = new JFileChooser();
		// Only .pfx and .p12 files are offered by default.
		fc.setFileFilter(new FileNameExtensionFilter("PKCS#12", "pfx", "p12"));

		ChoiceResult = fc.showOpenDialog(cp);
		// Cancel or error ends silently.
		if(ChoiceResult!=JFileChooser.APPROVE_OPTION){
			//CANCELorERROR
			return;
		}

		/* PinInput */
		JPasswordField   PinInput = new JPasswordField();
		// JPasswordField disables input methods by default; this turns them back on for the
		// password entry.
		PinInput.enableInputMethods(true);
		ChoiceResult = JOptionPane.showConfirmDialog(cp,PinInput, "PKCS#12 パスワード",JOptionPane.OK_CANCEL_OPTION);
		if(ChoiceResult!=JOptionPane.OK_OPTION){
			//CANCELorERROR
			return;
		}
		cp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		try {
			ks = KeyStore.getInstance("pkcs12");
		} catch (KeyStoreException e) {
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,"JAVAがPKCS#12形式のストアをサポートしていません","myuOpen",JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Try-with-resources closes the file whether loading succeeds or fails.
		try (FileInputStream in = new FileInputStream(fc.getSelectedFile().getPath())) {
			// KeyStore.load reports a wrong password as an IOException, which is why that type is
			// mapped to the wrong-password message while any other exception is shown as a read
			// failure.
			ks.load(in, PinInput.getPassword());
		} catch (IOException e) {
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,"パスワードが正しくありません","myuOpen",JOptionPane.WARNING_MESSAGE);
			return;
		} catch (Exception e) {
			cp.setCursor(Cursor.getDefaultCursor());
			e.printStackTrace();
			JOptionPane.showMessageDialog(cp,"PKCS#12形式の読み込みに失敗しました","myuOpen",JOptionPane.WARNING_MESSAGE);
			return;
		}

		try {
			// A store with other than one entry only produces a warning; processing continues with
			// whichever alias the enumeration returns first.
			if(ks.size()!=1){
				JOptionPane.showMessageDialog(cp,"KeyStore size()!=1","myuOpen",JOptionPane.WARNING_MESSAGE);
			}
			String alias = ks.aliases().nextElement();
			if(! ks.getCertificate(alias).getType().equals("X.509")){
				cp.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(cp,"証明書がX.509形式ではありません","myuOpen",JOptionPane.WARNING_MESSAGE);
				return;
			}
			cert = (X509Certificate)ks.getCertificate(alias);
			// The private key entry is unlocked with the same PKCS#12 password that opened the
			// store.
			key = (RSAPrivateKey)ks.getKey(alias, PinInput.getPassword());
			if(! key.getAlgorithm().equals("RSA")){
				cp.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(cp,"公開鍵暗号のアルゴリズムがRSAではありません","myuOpen",JOptionPane.WARNING_MESSAGE);
				return;
			}
			// BigInteger.toByteArray is two's complement, so a modulus with its top bit set gains
			// a leading zero byte: a full 1024-bit modulus gives 129 bytes, a 512-bit one 65. Only
			// 512- and 1024-bit keys, with or without that byte, pass.
			if(key.getModulus().toByteArray().length == 64){
				//512bitCard OK
			}else if(key.getModulus().toByteArray().length == 65){
	            // 512bit + 符号バイト OK
	        }else if(key.getModulus().toByteArray().length == 128){
	            // 1024bitCard OK
	        }else if(key.getModulus().toByteArray().length == 129){
	            // 1024bit + 符号バイト OK
	        }else{
				cp.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(cp,"サポートされない鍵長です","myuOpen",JOptionPane.WARNING_MESSAGE);
				return;
			}

			/* PinInput */
			cp.setCursor(Cursor.getDefaultCursor());
			PinInput = new JPasswordField();
			PinInput.enableInputMethods(true);
			ChoiceResult = JOptionPane.showConfirmDialog(cp,PinInput, "ICカードのPIN" ,JOptionPane.OK_CANCEL_OPTION);
			if(ChoiceResult!=JOptionPane.OK_OPTION){
				//CANCELorERROR
				return;
			}
			cp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			ICIF icif = new ICIFmc8k();

			// The key is written before the certificate, and the certificate is written only after
			// the key import succeeds.
			if(! icif.ICImportKey(myuOpenMain.CArd, cert, key, new String(PinInput.getPassword()))){
				cp.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(cp,RC.GetMessage(),"myuOpen",JOptionPane.WARNING_MESSAGE);
				return;
			}

			if(! icif.ICImportCert(myuOpenMain.CArd, cert)){
				cp.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(cp,RC.GetMessage(),"myuOpen",JOptionPane.WARNING_MESSAGE);
				return;
			}

			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,"成功!","myuOpen",JOptionPane.INFORMATION_MESSAGE);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,e.toString(),"myuOpen",JOptionPane.ERROR_MESSAGE);
			return;
		}

	}

/**
 * PINの変更を行います
 *
 * @parm cp 親コンポーネント
 */
	static void PinChange(Component cp){
		int ChoiceResult;

		/* OldPinInput */
		JPasswordField OldPinInput = new JPasswordField();
		OldPinInput.enableInputMethods(true);
		ChoiceResult = JOptionPane.showConfirmDialog(cp, OldPinInput, "現在のPIN", JOptionPane.OK_CANCEL_OPTION);
		if(ChoiceResult!=JOptionPane.OK_OPTION){
			//CANCELorERROR
			return;
		}

		/* NewPinInput */
		JPasswordField NewPinInput = new JPasswordField();
		NewPinInput.enableInputMethods(true);
		ChoiceResult = JOptionPane.showConfirmDialog(cp,NewPinInput, "新しいPIN" ,JOptionPane.OK_CANCEL_OPTION);
		if(ChoiceResult!=JOptionPane.OK_OPTION){
			//CANCELorERROR
			return;
		}
		cp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		try {
			ICIF icif = new ICIFmc8k();
			if(! icif.ICChangePin(myuOpenMain.CArd, new String(OldPinInput.getPassword()), new String(NewPinInput.getPassword()))){
				cp.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(cp,RC.GetMessage(),"myuOpen",JOptionPane.WARNING_MESSAGE);
				return;
			}
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,"成功!","myuOpen",JOptionPane.INFORMATION_MESSAGE);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,e.toString(),"myuOpen",JOptionPane.ERROR_MESSAGE);
			return;
		}
	}

/**
 * PINのブロックの解除を行います
 *
 * @parm cp 親コンポーネント
 * @parm TextFieldUnBlockCode ブロック解除用のコードのテキストフィールド
 */
	static void Unblock(Component cp, JTextField TextFieldUnBlockCode){
		cp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Upper-casing first lets a-f count as hex digits and makes g-z fail the invalid-letter
		// check below.
		String UnblockCode = TextFieldUnBlockCode.getText().toUpperCase();
		ICIF icif;
		// Holds the 24-byte unblock key assembled from 48 hex digits; it starts at all zeros so
		// each byte builds up from its two digits.
		byte[] UnBlock = new byte[24];
		int i,j;

		for(j=0;j<24;j++){UnBlock[j]=0;}
		try {
			byte UnBlockCodeChar[] = UnblockCode.getBytes("US-ASCII");
			j=0;
			// Each hex digit fills one nibble: j counts digits read, and byte j/2 is multiplied by
			// 16 before the digit is added, so "1F" gives 1 and then 1*16+15 = 31. Characters that
			// are neither hex digits nor letters, such as spaces or dashes, are skipped; non-ASCII
			// characters come out of getBytes as '?' and are skipped too.
			for(i=0;i<UnBlockCodeChar.length;i++){
				// Once 48 digits have been read j stays at 48, and later digits are not stored.
				if(UnBlockCodeChar[i]>=48 && UnBlockCodeChar[i]<=57 && j<48 ){
					UnBlock[j/2]= (byte) (UnBlock[j/2]*16 + (UnBlockCodeChar[i]-48) );
					j++;
				}
				if(UnBlockCodeChar[i]>=65 && UnBlockCodeChar[i]<=70 && j<48 ){
					UnBlock[j/2]= (byte) (UnBlock[j/2]*16 + (10 + (UnBlockCodeChar[i]-65) ) );
					j++;
				}
				// Letters G to Z are rejected with a message rather than skipped.
				if(UnBlockCodeChar[i]>70 && UnBlockCodeChar[i]<=90){
					cp.setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(cp,"不正な文字が含まれています","myuOpen",JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			// Fewer than 48 digits leaves the key incomplete, and it is refused before the card is
			// accessed.
			if(j!=48){
				cp.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(cp,"ブロック解除の鍵は24バイトの16進数です","myuOpen",JOptionPane.WARNING_MESSAGE);
				return;
			}

			icif = new ICIFmc8k();

			// Passes the parsed 24-byte key and a fixed string to the card layer.
			if(!icif.ICUnblock(myuOpenMain.CArd, UnBlock, "iCanal")){
				cp.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(cp,RC.GetMessage(),"myuOpen",JOptionPane.WARNING_MESSAGE);
				return;
			}

			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,"成功!","myuOpen",JOptionPane.INFORMATION_MESSAGE);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,e.toString(),"myuOpen",JOptionPane.ERROR_MESSAGE);
			return;
		}

	}

/**
 * カードの情報の再構築を行います
 *
 * @parm cp 親コンポーネント
 */
	static void RORewrite(Component cp){
		int ChoiceResult;
		ICIF icif;

		/* PasswordInput */
		JPasswordField PasswordInput = new JPasswordField();
		PasswordInput.enableInputMethods(true);
		ChoiceResult = JOptionPane.showConfirmDialog(cp,PasswordInput, "カード鍵",JOptionPane.OK_CANCEL_OPTION);
		if(ChoiceResult!=JOptionPane.OK_OPTION){
			//CANCELorERROR
			return;
		}
		// An empty card key is rejected before the wait cursor is set or the card is accessed.
		if(PasswordInput.getPassword().length==0){
		  JOptionPane.showMessageDialog(cp,"カード鍵が入力されていません","myuOpen",JOptionPane.WARNING_MESSAGE);
		  return;
		}

		try {
			cp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			icif = new ICIFmc8k();

			// A false result means the rebuild failed on the card; the reason comes from
			// RC.GetMessage().
			if(icif.ICRewrite(myuOpenMain.CArd, new String(PasswordInput.getPassword())) == false){
				cp.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(cp,RC.GetMessage(),"myuOpen",JOptionPane.WARNING_MESSAGE);
				return;
			}

		} catch (Exception e) {
			cp.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(cp,e.toString(),"myuOpen",JOptionPane.ERROR_MESSAGE);
			return;
		}

		cp.setCursor(Cursor.getDefaultCursor());
		JOptionPane.showMessageDialog(cp,"成功!","myuOpen",JOptionPane.INFORMATION_MESSAGE);
		return;
	}

}
