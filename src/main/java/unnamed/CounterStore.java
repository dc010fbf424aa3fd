/*
 * Keeps one shared set of result counters for three levels, each split into three result slots,
 * and saves or restores them as a flat run of ints through the Saveable write and read methods.
 * increment always bumps the total and also the locked and timed tallies when the current Settings
 * enable them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CounterStore implements Saveable {
	public static class Counts {
		public int[] total;
		public int[] locked;
		public int[] timed;

		public Counts() {
			total = new int[3];
			locked = new int[3];
			timed = new int[3];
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

	/**
	 * Writes 27 ints per level, 81 in all, level by level and within a level total, then locked,
	 * then timed; read must follow the same order.
	 */
	public final void write(DataOutputStream out) {
		try {
			for(int i = 0; i < counters.length; i++) {
				for(int j = 0; j < 3; j++)
					out.writeInt(counters[i].total[j]);
				for(int j = 0; j < 3; j++)
					out.writeInt(counters[i].locked[j]);
				for(int j = 0; j < 3; j++)
					out.writeInt(counters[i].timed[j]);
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
					counters[i].locked[j] = in.readInt();
				for(int j = 0; j < 3; j++)
					counters[i].timed[j] = in.readInt();
			}
		} catch(IOException ex) {
			// On a short or failing stream, counters read so far keep their new values and the
			// rest keep their old ones.
			return;
		}
	}

	public final Counts getCounters(int level) {
		return counters[level];
	}

	/**
	 * level and result must both be 0 to 2, or the array access throws.
	 */
	public final void increment(int level, int result) {
		counters[level].total[result]++;

		if(Settings.getInstance().isLockEnabled())
			counters[level].locked[result]++;
		if(Settings.getInstance().isTimerEnabled())
			counters[level].timed[result]++;
	}

}
