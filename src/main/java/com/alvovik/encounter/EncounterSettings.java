/*
 * Holds the tunable values for each encounter type: a pick weight, mob pools keyed by dimension,
 * two-number ranges, time limits, and lists of merchant offers, treasure items and traveler
 * requests. parse builds a fresh instance from one JSON object, reading one sub-object per
 * encounter and passing the Json helpers the same defaults the fields start with. Pool entries
 * that name no item or target are dropped, and numeric merchant fields are raised to at least 1.
 * mobsFor is the lookup for both mob tables, trying the dimension's own list before a shared
 * default list.
 */
package com.alvovik.encounter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alvovik.quest.QuestPools;
import com.alvovik.quest.RewardPools;
import com.alvovik.util.Json;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tunable numbers and pools for the encounters, parsed from one JSON object.
 */
public final class EncounterSettings {
	/**
	 * parse fills this for every EncounterType. A type missing from the weights object gets 0, and
	 * negative weights are raised to 0.
	 */
	public final Map<EncounterType, Integer> weights = new EnumMap<>(EncounterType.class);

	// ambush
	public final Map<String, List<String>> ambushMobs = new HashMap<>();
	/**
	 * Two-number ranges like this one are read with Json.range, which is given the same pair as
	 * the field's initial value.
	 */
	public int[] ambushCount = {3, 6};
	/**
	 * Kept as a double, unlike the integer ranges.
	 */
	public double ambushCoinsPerMob = 8;
	public int ambushSeconds = 300;

	// elite
	public final Map<String, List<String>> eliteMobs = new HashMap<>();
	/**
	 * Multipliers that default to triple health and one and a half times damage.
	 */
	public double eliteHealth = 3.0;
	public double eliteDamage = 1.5;
	public int[] eliteCoins = {80, 160};
	public int eliteSeconds = 600;

	// treasure
	public int[] treasureDistance = {40, 120};
	public int[] treasureCoins = {40, 120};
	public int[] treasureRolls = {1, 3};
	public final List<RewardPools.Entry> treasureItems = new ArrayList<>();
	public int treasureSeconds = 900;

	// merchant
	public int merchantSeconds = 300;
	public int[] merchantOfferCount = {3, 5};
	public final List<MerchantEntry> merchantOffers = new ArrayList<>();

	// travelers
	public int travelerSeconds = 300;
	public final List<QuestPools.Entry> travelerRequests = new ArrayList<>();

	// stranger
	public int strangerOfferSeconds = 60;
	public int strangerBonusPercent = 50;

	public static EncounterSettings parse(JsonObject root) {
		EncounterSettings s = new EncounterSettings();

		JsonObject w = Json.obj(root, "weights");
		for (EncounterType t : EncounterType.values()) {
			s.weights.put(t, Math.max(0, Json.i(w, t.id, 0)));
		}

		JsonObject ambush = Json.obj(root, "ambush");
		readMobs(Json.obj(ambush, "mobs"), s.ambushMobs);
		s.ambushCount = Json.range(ambush, "count", 3, 6);
		s.ambushCoinsPerMob = Json.d(ambush, "coins_per_mob", 8);
		s.ambushSeconds = Json.i(ambush, "time_limit_seconds", 300);

		JsonObject elite = Json.obj(root, "elite");
		readMobs(Json.obj(elite, "mobs"), s.eliteMobs);
		s.eliteHealth = Json.d(elite, "health_multiplier", 3.0);
		s.eliteDamage = Json.d(elite, "damage_multiplier", 1.5);
		s.eliteCoins = Json.range(elite, "coins", 80, 160);
		s.eliteSeconds = Json.i(elite, "time_limit_seconds", 600);

		JsonObject treasure = Json.obj(root, "treasure");
		s.treasureDistance = Json.range(treasure, "distance", 40, 120);
		s.treasureCoins = Json.range(treasure, "coins", 40, 120);
		s.treasureRolls = Json.range(treasure, "item_rolls", 1, 3);
		s.treasureSeconds = Json.i(treasure, "time_limit_seconds", 900);
		for (JsonObject o : Json.objects(Json.arr(treasure, "items"))) {
			RewardPools.Entry e = RewardPools.Entry.parse(o);
			if (!e.item().isEmpty()) s.treasureItems.add(e);
		}

		JsonObject merchant = Json.obj(root, "merchant");
		s.merchantSeconds = Json.i(merchant, "stay_seconds", 300);
		s.merchantOfferCount = Json.range(merchant, "offer_count", 3, 5);
		for (JsonObject o : Json.objects(Json.arr(merchant, "offers"))) {
			// An offer is a sale when it has a sells key; otherwise its item comes from buys, and
			// when both keys are present sells wins. Each number is raised to at least 1, so a
			// price of 0 becomes 1 and a missing weight becomes 10.
			boolean sells = o.has("sells");
			String item = Json.str(o, sells ? "sells" : "buys", "");
			if (item.isEmpty()) continue;
			s.merchantOffers.add(new MerchantEntry(
					item,
					Math.max(1, Json.i(o, "count", 1)),
					Math.max(1, Json.i(o, "price", 10)),
					Math.max(1, Json.i(o, "max_uses", 3)),
					sells,
					Math.max(1, Json.i(o, "weight", 10))));
		}

		JsonObject traveler = Json.obj(root, "lost_traveler");
		s.travelerSeconds = Json.i(traveler, "time_limit_seconds", 300);
		for (JsonObject o : Json.objects(Json.arr(traveler, "requests"))) {
			QuestPools.Entry e = QuestPools.Entry.parse(o);
			if (!e.target().isEmpty()) s.travelerRequests.add(e);
		}

		JsonObject stranger = Json.obj(root, "stranger");
		s.strangerOfferSeconds = Json.i(stranger, "offer_seconds", 60);
		s.strangerBonusPercent = Json.i(stranger, "bonus_percent", 50);
		return s;
	}

	/**
	 * Each key gets its own list. A value that is not an array stores an empty list, and any array
	 * element that getAsString rejects is skipped. An empty list later makes mobsFor fall back to
	 * the default entry.
	 */
	private static void readMobs(JsonObject o, Map<String, List<String>> out) {
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			List<String> mobs = new ArrayList<>();
			if (e.getValue().isJsonArray()) {
				for (JsonElement m : e.getValue().getAsJsonArray()) {
					try { mobs.add(m.getAsString()); } catch (RuntimeException ignored) {}
				}
			}
			out.put(e.getKey(), mobs);
		}
	}

	/** Mob pool for a dimension, falling back to the default list. */
	public List<String> mobsFor(Map<String, List<String>> table, String dimension) {
		List<String> list = table.get(dimension);
		// A dimension with no list, or an empty one, uses the default entry; with no default the
		// result is an empty immutable list. For example, a dimension not listed in the table gets
		// the default entry's mobs.
		if (list == null || list.isEmpty()) list = table.getOrDefault("default", List.of());
		return list;
	}

	/**
	 * One merchant row, where sells tells whether the merchant sells the item or buys it. parse
	 * has already raised the numbers to at least 1.
	 */
	public record MerchantEntry(String item, int count, int price, int maxUses, boolean sells, int weight) {}
}
