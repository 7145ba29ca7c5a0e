/*
 * Robolectric tests of DrtMain against a DrtServiceStandIn server started for each test: catalogue
 * sync and pruning at start-up, record queries by level and race type, ad-unit storage and
 * record-data parsing. Each new DrtMain syncs at construction, and what it stores in the app's
 * SQLite database is seen by later DrtMain objects within the same test.
 */
package com.melmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melmelor.standin.DrtServiceStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrtMainTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private DrtServiceStandIn service;

	@Before
	public void setUp() throws Exception {
		service = new DrtServiceStandIn(0);
		System.setProperty("drt.service.url", service.url());
	}

	@After
	public void tearDown() {
		service.stop();
	}

	@SuppressWarnings("unchecked")
	private static List<DrtRecord> records(DrtMain main, int level, String raceType) {
		return (List<DrtRecord>) main.GetRecords(level, raceType).result;
	}

	/**
	 * Joins the keys with spaces in GetRecords order, so assertions check both which records
	 * appear and their order.
	 */
	private static String keys(DrtMain main, int level, String raceType) {
		String keys = "";
		for (DrtRecord record : records(main, level, raceType)) {
			keys += record.record_key + " ";
		}
		return keys.trim();
	}

	/**
	 * A record the server does not know, at level 1 and race type 400; its time places it after
	 * the synced records, and its other fields keep their defaults.
	 */
	private static DrtRecord stored(String key, int time) {
		DrtRecord record = new DrtRecord();
		record.record_key = key;
		record.record_time = time;
		record.record_level = 1;
		record.race_type = "400";
		record.car_name = key;
		return record;
	}

	@Test
	public void catalogueIsSyncedOnStart() {
		DrtMain main = new DrtMain(context);
		assertFalse(main.hasError);
		assertEquals("L1-400-02 L1-400-01", keys(main, 1, "400"));
		assertEquals("L2-800-01", keys(main, 2, "800")); // the hidden record is not listed

		DrtDataSource db = new DrtDataSource(context);
		// Seeds SQLite directly: two records the server lacks, one of them bought, a purchase of a
		// listed record, and data for a record the server hides.
		db.addRecord(stored("OLD", 20000));
		db.addRecord(stored("OLD-BOUGHT", 21000));
		db.AddPurchaseInfo("GPA.9", "OLD-BOUGHT");
		db.AddPurchaseInfo("GPA.8", "L1-400-02");
		db.addRecordData("L2-800-02", "{}"); // held, no longer listed
		db.close();
		main = new DrtMain(context); // same data version: the stored list stays
		assertEquals("L1-400-02 L1-400-01 OLD OLD-BOUGHT", keys(main, 1, "400"));
		// L2-800-02 is listed again once its data is held, even though the server hides it.
		assertEquals("L2-800-02 L2-800-01", keys(main, 2, "800"));

		// A new data version makes the next DrtMain resync: OLD, unknown to the server and
		// unbought, is dropped, while OLD-BOUGHT stays because a purchase refers to it.
		service.dataVersion = 3;
		main = new DrtMain(context);
		assertEquals("L1-400-02 L1-400-01 OLD-BOUGHT", keys(main, 1, "400"));
		service.stop(); // the version and the installation id are read back from SQLite
		DrtMain offline = new DrtMain(context);
		assertEquals(3, offline.appDataVersion);
		// The installation id survives restarts instead of being made anew.
		assertEquals(main.installationId, offline.installationId);
	}

	@Test
	public void getRecordsGivesLevelAndRaceTypeByTime() {
		DrtMain main = new DrtMain(context);
		// Fetching one record's data first sets hasData to 1 for it, while the other record stays
		// at 0.
		main.GetRecordData("L1-800-02");
		List<DrtRecord> records = records(main, 1, "800");
		assertEquals(2, records.size());
		assertEquals("L1-800-01", records.get(0).record_key);
		assertEquals(4, records.get(0).record_payment_type);
		assertEquals(0, records.get(0).hasData);
		assertEquals("L1-800-02", records.get(1).record_key);
		assertEquals("Orange Bolt", records.get(1).car_name);
		assertEquals(4, records.get(1).car_id);
		assertEquals(16950, records.get(1).record_time);
		assertTrue(records.get(1).record_best_seller);
		assertFalse(records.get(1).record_new);
		assertEquals(1, records.get(1).hasData);
		// A level with no records gives a null result, not an empty list.
		assertNull(main.GetRecords(3, "400").result);
	}

	@Test
	public void adUnitsAreFetchedAndStored() {
		// result is true on success, and the next DrtMain has the stored units in adUnits.
		assertEquals(true, new DrtMain(context).GetAdUnits().result);
		AdUnits units = new DrtMain(context).adUnits;
		assertTrue(units.GetUnitState(8, false));
		assertFalse(units.GetUnitState(5, true));
		assertTrue(units.GetUnitState(7, true)); // not held: the default
	}

	@Test
	public void recordDataThatDoesNotParseIsFlagged() {
		// Valid JSON lacking the expected fields and text that is not JSON both end in hasErrors
		// rather than an exception.
		assertTrue(new DrtRecordData("{\"result_key\":\"L1-400-01\"}").hasErrors);
		assertTrue(new DrtRecordData("not json").hasErrors);
	}
}
