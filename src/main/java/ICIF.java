/*
 * Abstract set of smart-card operations on a javax.smartcardio Card: key generation, card-key
 * change, format, certificate and private-key import, PIN change and unblock, and a title read or
 * write. The dialogs create ICIFmc8k as the concrete type. When a boolean method returns false,
 * they show RC.GetMessage() as the reason.
 */
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import javax.smartcardio.Card;

public abstract class ICIF {
	/**
	 * The format dialog passes a 24-byte array and reads the key back from it after this call.
	 */
	public abstract void GenerateDesKey(byte[] newkey) throws Exception;

	public abstract boolean ICChangeCardKey(Card card, String oldKey, String newKey) throws Exception;

	public abstract boolean ICFormat(Card card, String oldKey, byte[] newkey, boolean readOnly) throws Exception;

	public abstract boolean ICRewrite(Card card, String key) throws Exception;

	public abstract boolean ICImportCert(Card card, X509Certificate cert) throws Exception;

	public abstract byte[] ICGetCert(Card card) throws Exception;

	public abstract byte[] ICTitle(Card card, byte[] title, boolean read) throws Exception;

	public abstract boolean ICImportKey(Card card, X509Certificate cert, RSAPrivateKey privateKey, String pin) throws Exception;

	public abstract boolean ICChangePin(Card card, String oldPin, String newPin) throws Exception;

	public abstract boolean ICUnblock(Card card, byte[] unblockKey, String newPin) throws Exception;
}
