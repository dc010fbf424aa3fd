package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CounterStore implements Saveable {
	public static class Counts {
		public int[] total;
		public int[] hints;
		public int[] autoSave;

		public Counts() {
			total = new int[3];
			hints = new int[3];
			autoSave = new int[3];
		}
	}

	private static CounterStore instance = null;
	private Counts[] counters;

	private CounterStore() {
		counters = new Counts[3];
		for(int i = 0; i < 3; i++)
			counters[i] = new Counts();
	}

	public static CounterStore getInstance() {
		if(instance == null)
			instance = new CounterStore();
		return instance;
	}

	public final void write(DataOutputStream out) {
		try {
			for(int i = 0; i < counters.length; i++) {
				for(int j = 0; j < 3; j++)
					out.writeInt(counters[i].total[j]);
				for(int j = 0; j < 3; j++)
					out.writeInt(counters[i].hints[j]);
				for(int j = 0; j < 3; j++)
					out.writeInt(counters[i].autoSave[j]);
			}
		} catch(IOException ex) {
			return;
		}
	}

	public final void read(DataInputStream in) {
		try {
			for(int i = 0; i < counters.length; i++) {
				for(int j = 0; j < 3; j++)
					counters[i].total[j] = in.readInt();
				for(int j = 0; j < 3; j++)
					counters[i].hints[j] = in.readInt();
				for(int j = 0; j < 3; j++)
					counters[i].autoSave[j] = in.readInt();
			}
		} catch(IOException ex) {
			return;
		}
	}

	public final Counts getCounters(int level) {
		return counters[level];
	}

	public final void increment(int level, int result) {
		counters[level].total[result]++;

		if(Settings.getInstance().isLockEnabled())
			counters[level].hints[result]++;
		if(Settings.getInstance().isTimerEnabled())
			counters[level].autoSave[result]++;
	}

}
