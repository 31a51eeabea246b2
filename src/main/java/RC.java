/**
 * Keeps the result of the last card operation in static fields and turns it into a Japanese
 * message. Check maps a card status word to an ERROR_ code, while Set and Success store a code
 * directly. GetMessage reports whatever was stored last, so it must be read before the next
 * operation overwrites it.
 */
public class RC {

	public static final int ERROR_SUCCESS                    = 0x0000;	// 成功
	public static final int ERROR_FAIL                       = 0x0001;	// 失敗
	public static final int ERROR_SECURITY_VIOLATION         = 0x0002;	// アクセス権がない
	public static final int ERROR_NOT_ENOUGH_EEPROM          = 0x0003; 	// EEPROMの容量が足りない
	public static final int ERROR_INVALID_PARAM              = 0x0004; 	// 不正なパラメータです
	public static final int ERROR_NOT_SUPPORT_KEYSIZE        = 0x0005; 	// サポートされない鍵長
	public static final int ERROR_CHV_BLOCKED                = 0x0006;	// PIN 無効
	public static final int ERROR_UNEXPECTED                 = 0x0007;	// 想定外のエラー
	public static final int ERROR_PIN_LENGTH                 = 0x0008;	// PIN 長さ不正
	public static final int ERROR_WRONG_CHV                  = 0x0009;	// PIN 不一致
	public static final int ERROR_NOT_SUPPORT_PUBLICKEY      = 0x000A;	// サポートされない公開鍵長

	/**
	 * Tries left, from the low four bits of a status word; only Check sets it.
	 */
	private static int nRemain;

	private static int status;
	/**
	 * Only Check stores this, so after Set the error text shows the previous word.
	 */
	private static int SW;

	/**
	 * ERROR_UNEXPECTED and ERROR_NOT_SUPPORT_PUBLICKEY have no case, so they fall to the default,
	 * which prints SW in hex.
	 */
	public static String GetMessage(){
		switch(status){
		case ERROR_SUCCESS:
			return "エラーはありません";
		case ERROR_FAIL:
			return "エラー "+Integer.toHexString(SW);
		case ERROR_SECURITY_VIOLATION:
			return "アクセス権がありません";
		case ERROR_NOT_ENOUGH_EEPROM:
			return "ICカードの容量が足りません";
		case ERROR_NOT_SUPPORT_KEYSIZE:
			return "サポートされない鍵長です";
		case ERROR_INVALID_PARAM:
			return "不正なパラメータです";
		case ERROR_WRONG_CHV:
			return "PINが誤りです　　残り"+Integer.toString(nRemain)+"回";
		case ERROR_PIN_LENGTH:
			return "PINの長さが不正です";
		case ERROR_CHV_BLOCKED:
			return "カードがブロック状態です";
		default:
			return "エラー "+Integer.toHexString(SW);
		}
	}
	
	/**
	 * For example, 0x63C2 stores nRemain 2 and ERROR_WRONG_CHV. 0x63C0 does the same, then
	 * line-order overrides it to ERROR_CHV_BLOCKED.
	 */
	public static boolean Check(int sw){
		SW = sw;
		if(sw==0x9000){
			status = ERROR_SUCCESS;
			return true;
		}
		status = ERROR_FAIL;
		if(sw==0x6982) status = ERROR_SECURITY_VIOLATION;
		if((sw&0xFFF0)==0x63C0){
			nRemain = sw&0x000F;
			status = ERROR_WRONG_CHV;
		}
		if(sw==0x63C0) status = ERROR_CHV_BLOCKED;
		if(sw==0x6502) status = ERROR_NOT_ENOUGH_EEPROM;
		if(sw==0x6983) status = ERROR_CHV_BLOCKED;
		if(sw==0x6984) status = ERROR_CHV_BLOCKED;
		return false;
	}
	
	/**
	 * Treats esw as success, so the stored SW becomes 0x9000 rather than esw.
	 */
	public static boolean Check(int sw, int esw){
		if(sw==esw) sw = 0x9000;
		return Check(sw);
	}
	
	public static boolean Set(int sts){
		status = sts;
		if(status == ERROR_SUCCESS) return true;
		return false;
	}
	
	public static byte[] Set(int sts, byte[] b){
		status = sts;
		return b;
	}
	
	public static boolean Success(){
		status = ERROR_SUCCESS;
		return true;
	}
	
	public static byte[] Success(byte[] b){
		status = ERROR_SUCCESS;
		return b;
	}
}
