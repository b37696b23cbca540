/*
 * Writes two int slots through SaveData, saves twice, then opens the record store to see which
 * records hold what.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** SaveData's records in the emulator's record store: slots, dirty flags and the decimal parse. */
public class SaveDataTest {

	@BeforeClass
	public static void startEmulator() {
		Phone.start();
	}

	@Test
	public void intSlotsLiveInRecordsThreeToSixAndOnlyDirtySlotsAreWritten() throws Exception {
		SaveData data = new SaveData();
		data.setInt(1, 42);
		data.setInt(3, 7);
		data.save();
		// Writing the cache directly does not mark slot 0 dirty, so the second save leaves record
		// 3 at "0".
		data.intCache[0] = 9;
		data.save();
		RecordStore store = RecordStore.openRecordStore("mightswo", false);
		assertEquals(7, store.getNumRecords());
		// Slot i is kept as decimal text in record i + 3, so slot 1 is in record 4 and slot 3 in
		// record 6.
		assertEquals("42", new String(store.getRecord(4)));
		assertEquals("7", new String(store.getRecord(6)));
		assertEquals("0", new String(store.getRecord(3)));
		SaveData read = new SaveData();
		assertEquals(0, read.intCache[0]);
		assertEquals(42, read.intCache[1]);
		assertEquals(0, read.intCache[2]);
		assertEquals(7, read.intCache[3]);
		// readInt takes a record id and parses that record's text.
		assertEquals(42, read.readInt(4));
	}
}
