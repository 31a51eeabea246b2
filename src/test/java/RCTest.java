import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The status words that the dialogs turn into messages. */
class RCTest {

	@Test
	void statusWordsGiveTheirMessages() {
		assertFalse(RC.Check(0x63C2));
		assertEquals("PINが誤りです　　残り2回", RC.GetMessage());
		// 63C0 matches the wrong-PIN mask but means no tries are left.
		assertFalse(RC.Check(0x63C0));
		assertEquals("カードがブロック状態です", RC.GetMessage());
		assertFalse(RC.Check(0x6983));
		assertEquals("カードがブロック状態です", RC.GetMessage());
		assertFalse(RC.Check(0x6982));
		assertEquals("アクセス権がありません", RC.GetMessage());
		assertFalse(RC.Check(0x6A82));
		assertEquals("エラー 6a82", RC.GetMessage());
		// Set keeps the last word, so a failure set later reports it.
		assertFalse(RC.Set(RC.ERROR_FAIL));
		assertEquals("エラー 6a82", RC.GetMessage());
	}

	@Test
	void anExpectedWordCountsAsSuccess() {
		assertTrue(RC.Check(0x6381, 0x6381));
		assertEquals("エラーはありません", RC.GetMessage());
		assertFalse(RC.Check(0x6381, 0x9002));
	}
}
