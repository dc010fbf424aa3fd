/*
 * Checks the save layer with the shared Settings, CounterStore and SaveManager singletons: a save
 * written to the "RPS" record store and read back, how CounterStore.increment splits counts by the
 * lock and timer rules, and that each Settings flag setter leaves the other flags as they were.
 * Each test reads counters before changing them, so results hold whatever earlier tests left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    @Test
    public void settingsAndCountsWrittenToRpsAreReadBack() throws Exception {
        Phone.wipeRecords();
        // Records are wiped and the manager reset before registering, so hasSave starts false.
        SaveManager.reset();
        SaveManager saves = SaveManager.getInstance();
        saves.register(Settings.getInstance());
        saves.register(CounterStore.getInstance());
        assertFalse("a new store holds no save", saves.hasSave());

        Settings settings = Settings.getInstance();
        settings.resetDefaults();
        settings.setVibrationEnabled(true);
        settings.setSoundEnabled(false);
        settings.setVolume((byte) 40);
        // The count is read before incrementing, so the check after load compares against this
        // value and not against zero.
        int wins = CounterStore.getInstance().getCounters(2).total[0];
        CounterStore.getInstance().increment(2, 0);
        saves.save();
        assertTrue(saves.hasSave());

        RecordStore store = RecordStore.openRecordStore("RPS", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // One record of 2 + 3 * 9 * 4 = 110 bytes.
        assertEquals("two settings bytes, then 3 levels x 9 counts", 2 + 3 * 9 * 4, record.length);
        // The first byte holds the flags as set above, the second the volume 40.
        assertEquals((byte) 0xC8, record[0]);
        assertEquals(40, record[1]);

        // Changing settings and counts after the save means load must overwrite both: the count
        // comes back as wins + 1, not wins + 2.
        settings.resetDefaults();
        CounterStore.getInstance().increment(2, 0);
        saves.load();
        assertTrue(settings.isVibrationEnabled());
        assertFalse(settings.isSoundEnabled());
        assertEquals(wins + 1, CounterStore.getInstance().getCounters(2).total[0]);
    }

    @Test
    public void countsGoByTheRulesOfTheGame() {
        Settings settings = Settings.getInstance();
        settings.setLockEnabled(true);
        settings.setTimerEnabled(false);
        CounterStore.Counts counts = CounterStore.getInstance().getCounters(1);
        // counts is the same object read again after increment, so these fields show the change
        // directly.
        int total = counts.total[2], locked = counts.locked[2], timed = counts.timed[2];
        CounterStore.getInstance().increment(1, 2);
        assertEquals(total + 1, counts.total[2]);
        assertEquals("lock rule on", locked + 1, counts.locked[2]);
        assertEquals("timer off", timed, counts.timed[2]);
    }

    @Test
    public void settingsFlagsKeepTheOtherBits() {
        Settings settings = Settings.getInstance();
        settings.resetDefaults();
        assertTrue(settings.isSoundEnabled() && settings.isTimerEnabled()
                && settings.isTutorialEnabled());
        assertFalse(settings.isVibrationEnabled() || settings.isLockEnabled());
        settings.setTutorialEnabled(false);
        settings.setVibrationEnabled(true);
        assertTrue(settings.isSoundEnabled() && settings.isTimerEnabled()
                && settings.isVibrationEnabled());
        assertFalse(settings.isTutorialEnabled());
        // Flag changes leave the language at 0.
        assertEquals(0, settings.getLanguage());
    }
}
