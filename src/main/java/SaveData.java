/*
 * Keeps six save slots in a record store as text. Records 1 and 2 hold strings, and records 3 to 6
 * hold decimal integers. The constructor opens or creates the store, adds '0' records when it has
 * fewer than six, and reads every slot into textCache and intCache. setInt changes the cache and
 * marks the slot dirty; save writes dirty slots back and clears the marks.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// 存档：通过 RecordStore 保存文本记录与整数记录
public final class SaveData {
	private RecordStore store;

	public String[] textSlots;
	public int[] intSlots;
	private String[] textCache;
	public int[] intCache;
	private boolean[] dirty;

	public SaveData() {
		textSlots = new String[0];
		intSlots = new int[0];
		textCache = new String[2];
		intCache = new int[4];
		store = null;
		try {
			store = RecordStore.openRecordStore("mightswo", true);
			if (store.getNumRecords() < 6) {
				byte[] data = new byte[] {(byte) '0'};
				for (int i = 0; i <= 6; i++) {
					store.addRecord(data, 0, data.length);
				}
			}
		} catch (Exception e) {
			//Ignored on purpose.
		}
		int rec = 1;
		for (int i = 0; i < 2; i++) {
			textCache[i] = readRecord(rec++);
		}
		for (int i = 0; i < 4; i++) {
			intCache[i] = readInt(rec++);
		}
		dirty = new boolean[6];
		for (int i = 0; i < 6; i++) {
			dirty[i] = false;
		}
	}

	public final void setInt(int index, int value) {
		intCache[index] = value;
		// Integer slot i is dirty index i + 2, after the two text slots.
		dirty[index + 2] = true;
	}

	private void writeRecord(int id, String value) {
		byte[] data = value.getBytes();
		try {
			store.setRecord(id, data, 0, data.length);
		} catch (RecordStoreException e) {
			//Ignored on purpose.
		}
	}

	private String readRecord(int id) {
		try {
			byte[] data;
			String str = "";
			// Each byte becomes one char, with no charset decoding.
			if ((data = store.getRecord(id)) != null) {
				for (int i = 0; i < data.length; i++) {
					str += (char) data[i];
				}
				return str;
			}
		} catch (RecordStoreException e) {
			return null;
		}
		// Reached when getRecord returns null for an empty record.
		return "0";
	}

	public final int readInt(int id) {
		return parseInt(readRecord(id));
	}

	private int parseInt(String str) {
		if (str == null) {
			return 0;
		}
		int ret = 0;
		for (int i = 0; i < str.length(); i++) {
			// Handles digits only, with no sign: "42" gives 42, and an empty string gives 0.
			ret = ret * 10 + (str.charAt(i) - 48);
		}
		return ret;
	}

	public final void save() {
		int rec = 0;
		int i = 0;
		for (i = 0; i < 2; i++) {
			if (dirty[rec++]) {
				// rec was already incremented, so dirty index k writes record k + 1. For example,
				// setInt(0, 5) writes "5" to record 3, which is where the constructor reads
				// intCache[0].
				writeRecord(rec, textCache[i]);
			}
		}
		for (i = 0; i < 4; i++) {
			if (dirty[rec++]) {
				writeRecord(rec, "" + intCache[i]);
			}
		}
		for (i = 0; i < 6; i++) {
			dirty[i] = false;
		}
	}

	public final void close() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			//Ignored on purpose.
		}
	}
}
