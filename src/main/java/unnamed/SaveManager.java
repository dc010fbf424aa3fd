/*
 * Persists every registered Saveable into record 1 of the record store named RPS, opening and
 * closing the store around each operation. The constructor creates the store if needed and adds an
 * empty first record, so hasSave reports false until save has written data. save and load walk the
 * registered objects in registration order, so the same objects must be registered in the same
 * order before loading.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SaveManager {
	public static SaveManager instance;

	public RecordStore store;
	public Vector persistables;

	private SaveManager() {
		persistables = new Vector();

		try {
			store = RecordStore.openRecordStore("RPS", true);
		} catch(Exception ex) {
			store = null;
			ex.printStackTrace();

			return;
		}

		// The first record added to a new store gets ID 1, which every other method reads or
		// overwrites with setRecord.
		try {
			if(store.getNumRecords() < 1)
				store.addRecord(null, 0, 0);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		try {
			store.closeRecordStore();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public static SaveManager getInstance() {
		if(instance == null)
			instance = new SaveManager();
		return instance;
	}

	public final boolean hasSave() {
		try {
			store = RecordStore.openRecordStore("RPS", false);
		} catch(Exception ex) {
			return false;
		}

		ByteArrayInputStream bis = null;

		try {
			byte[] data = store.getRecord(1);

			if(data != null)
				bis = new ByteArrayInputStream(data);
		} catch(Exception ex) {
		}

		boolean hasSave = false;

		if(bis != null) {
			// An empty record gives either a null array or no readable byte, and both count as no
			// save.
			if(bis.read() != -1)
				hasSave = true;

			try {
				bis.close();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		try {
			store.closeRecordStore();
		} catch(Exception ex) {
		}

		return hasSave;
	}

	public final void register(Saveable o) {
		persistables.addElement(o);
	}

	public final void save() {
		try {
			store = RecordStore.openRecordStore("RPS", false);
		} catch(Exception ex) {
			store = null;
			ex.printStackTrace();

			return;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// no write errors
		for(int i = 0; i < persistables.size(); i++)
			((Saveable)persistables.elementAt(i)).write(new DataOutputStream(bos));

		try {
			// All objects write into one shared byte stream, so the record holds their data back
			// to back with no separators.
			store.setRecord(1, bos.toByteArray(), 0, bos.size());
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		try {
			bos.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		try {
			store.closeRecordStore();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void load() {
		try {
			store = RecordStore.openRecordStore("RPS", false);
		} catch(Exception ex) {
			ex.printStackTrace();

			return;
		}

		ByteArrayInputStream bis = null;

		try {
			bis = new ByteArrayInputStream(store.getRecord(1));
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		// no read errors
		for(int i = 0; i < persistables.size(); i++)
			((Saveable)persistables.elementAt(i)).read(new DataInputStream(bis));

		try {
			bis.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		try {
			store.closeRecordStore();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Drops the singleton, so the next getInstance reopens the store and starts with no registered
	 * objects.
	 */
	public static void reset() {
		instance = null;
	}
}
