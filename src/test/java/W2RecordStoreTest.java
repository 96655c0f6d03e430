import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** W2 record store: options, money, unlocks and parts survive a restart of the MIDlet. */
public class W2RecordStoreTest {

	@Test
	public void profileSurvivesRestart() throws Exception {
		Host.w2MainMenu();
		// the cheat: money, every car, stage and mode; checkUnlocks owns the parts money reaches
		Host.keys(49, 51, 51, 49, 49);
		int[] owned = ((int[]) Host.get("GameCore", "enemySlots")).clone();
		// a part level chosen in the garage for car 0
		Host.w2Choose(2);
		Host.w2At(12);
		Host.key(-5);
		Host.w2At(16);
		Host.key(-4);
		Host.w2Ready();
		Host.key(-2);
		Host.key(-7);
		Host.w2At(12);
		int parts = Host.getInt("GameCore", "laneWidths", 0);
		Host.key(-7);
		Host.w2At(8);
		// options: mph, volume 2; back saves the whole profile
		Host.w2Choose(3);
		Host.w2At(22);
		Host.key(-5);
		Host.key(-2);
		Host.key(-4);
		Host.key(-7);
		Host.w2At(8);
		assertEquals(2, Host.record(1)[1]);
		// exit, start again
		Host.w2Choose(6);
		Host.w2At(39);
		Host.key(-2);
		Host.key(-5);
		Host.await("GameCore", "gameState", -1, 3000);
		Host.restart();
		Host.await("GameCore", "gameState", 4, 20000);

		assertEquals(false, Host.get("GameCore", "altLabelMode"));
		assertEquals(2, Host.getInt("GameCore", "cameraY"));
		assertEquals(10000000, Host.getInt("GameCore", "money"));
		assertEquals(10, Host.getInt("GameCore", "unlockedCars"));
		assertEquals(8, Host.getInt("GameCore", "unlockedStages"));
		assertEquals(4, Host.getInt("GameCore", "frameCounterOptions"));
		assertEquals(owned[0], Host.getInt("GameCore", "enemySlots", 0));
		assertEquals(parts, Host.getInt("GameCore", "laneWidths", 0));
	}
}
